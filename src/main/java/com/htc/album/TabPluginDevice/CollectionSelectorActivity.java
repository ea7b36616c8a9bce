/*
 * Builds a multiple-choice list of album names in onCreate, with each row's position matching the
 * same index in mAlbums, and pre-checks each row from that album's stored visibility. onDone reads
 * the check states back by that shared index, splits the albums into shown and hidden lists and
 * writes both through AlbumUtils before finishing.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.htc.album.R;
import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.retriever.album.AlbumRetriever;
import com.htc.mediamanager.retriever.album.AlbumUtils;

import java.util.ArrayList;

/**
 * Show/hide albums: the device's albums with a check on each shown one. Done stores the choice
 * (the albums table the album list is filtered by) and returns RESULT_OK; back leaves all as it
 * was. With key_exclude_non_physical_albums, albums that are no folder (online, multi-folder) are
 * not offered.
 */
public class CollectionSelectorActivity extends Activity {
    /**
     * Albums in row order: the list view's positions index this list directly, so it must not
     * change once the adapter is set.
     */
    private final ArrayList<Collection> mAlbums = new ArrayList<Collection>();
    private ListView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean excludeNonPhysical = getIntent().getBooleanExtra("key_exclude_non_physical_albums", false);
        // A null result leaves mAlbums empty, so the list has no rows and Done writes two empty
        // lists.
        ArrayList<Collection> all = AlbumRetriever.getCollectionList(this, 1023, null, null, null);
        if (all != null) {
            for (Collection c : all) {
                // The type filter runs only when the extra is true; the default false keeps every
                // retrieved album.
                if (excludeNonPhysical && (AlbumUtils.isOnlineAlbum(c.getCollectionType())
                        || AlbumUtils.isMultiFolderAlbum(c.getCollectionType()))) continue;
                mAlbums.add(c);
            }
        }
        ArrayList<String> names = new ArrayList<String>();
        for (Collection c : mAlbums) names.add(c.getName());

        mList = new ListView(this);
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));
        // Rows start from each album's stored visibility, so pressing Done without touching
        // anything writes the same state back.
        for (int i = 0; i < mAlbums.size(); i++) mList.setItemChecked(i, mAlbums.get(i).getVisibility());

        Button done = new Button(this);
        done.setText(R.string.footer_bar_done);
        done.setOnClickListener(v -> onDone());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(mList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void onDone() {
        ArrayList<Collection> shown = new ArrayList<Collection>();
        ArrayList<Collection> hidden = new ArrayList<Collection>();
        // Each album lands in exactly one of the two lists, so both visibility calls below are
        // needed to store the whole choice.
        for (int i = 0; i < mAlbums.size(); i++) {
            (mList.isItemChecked(i) ? shown : hidden).add(mAlbums.get(i));
        }
        AlbumUtils.setAlbumVisibility(getContentResolver(), shown, true);
        AlbumUtils.setAlbumVisibility(getContentResolver(), hidden, false);
        setResult(RESULT_OK);
        finish();
    }
}
