package com.htc.inteabm.collecitonpicker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.htc.inteabm.BaseActivity;
import com.htc.inteabm.MultiPhotoSelectActivity;
import com.htc.inteabm.tagdb.TabManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.visual_search.R;
import com.htc.visual_search.g;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the photos chosen on the search result screen into a tag album: the media manager's albums
 * are listed, a tap adds the photos to that album, and "New album" makes one from them. The
 * photos come as positions in the search's image list (PositivePhotos), with the rejected ones
 * (NegativePhotos) stored against the tag.
 */
public class MMCollectionPickerActivity extends BaseActivity {
    public static final String PositivePhotos = "positive_photos";
    public static final String NegativePhotos = "negative_photos";

    Context mContext;
    TabManager tm;
    int tag_type;
    ArrayList Positive_photos;
    ArrayList Negative_photos;
    ArrayList All_image_ID;
    List mCollectionList;
    ArrayList videoCoverPath = new ArrayList();
    ArrayList videoThumbnail = new ArrayList();
    ArrayList shouldRemovedFile = new ArrayList();
    HtcProgressDialog UniversalHtcProgressDialog;
    Handler mUIhHandler;
    private MediaManager mMediaManager;
    private MMCollectionPickerActivity$ImageAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        tm = new TabManager(this);
        Intent intent = getIntent();
        tag_type = intent.getIntExtra("Tag_type", 0);
        Positive_photos = intent.getIntegerArrayListExtra(PositivePhotos);
        Negative_photos = intent.getIntegerArrayListExtra(NegativePhotos);
        if (Positive_photos == null) Positive_photos = new ArrayList();
        if (Negative_photos == null) Negative_photos = new ArrayList();
        All_image_ID = MultiPhotoSelectActivity.All_image_ID != null ? MultiPhotoSelectActivity.All_image_ID : new ArrayList();
        UniversalHtcProgressDialog = new HtcProgressDialog(this);
        UniversalHtcProgressDialog.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        Button newAlbum = new Button(this);
        newAlbum.setText(R.string.title_new_collection_dialog);
        newAlbum.setOnClickListener(v -> showNewAlbumDialog());
        layout.addView(newAlbum);
        ListView list = new ListView(this);
        mAdapter = new MMCollectionPickerActivity$ImageAdapter(this);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this::onAlbumClick);
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        mUIhHandler = new Handler(Looper.getMainLooper(), (Message msg) -> {
            mAdapter.notifyDataSetChanged();
            return true;
        });

        final MediaManager mediaManager = new MediaManager(this);
        mediaManager.setMMServiceStatusListener(new ServiceStatus(mediaManager));
        mediaManager.connect();
    }

    /** Starts listing the albums once the media manager is connected. */
    private class ServiceStatus implements MediaManager.onMMServiceStatusListener {
        private final MediaManager mManager;

        ServiceStatus(MediaManager manager) {
            mManager = manager;
        }

        @Override
        public void onServiceConnected() {
            if (isDestroyed()) return;
            mMediaManager = mManager;
            mManager.setGroupInfoChangeListener(new MMCollectionPickerActivity$9(MMCollectionPickerActivity.this));
            Bundle option = new Bundle();
            option.putBoolean("key_boolean_request_collection_name", true);
            option.putBoolean("key_boolean_enable_coverlist", true);
            option.putInt("KEY_INTEGER_ALBUMS_FILTER", 2);
            mManager.startGrouping(0, 0x3FF, 7, option);
        }

        @Override
        public void onServiceDisconnected() {
            mMediaManager = null;
        }

        @Override
        public void onServiceConnectionError(String errorReason) {
            mMediaManager = null;
        }
    }

    /** A tag album's id is its collection id without the three-letter prefix ("tag42" is 42). */
    private void onAlbumClick(AdapterView<?> parent, View view, int position, long id) {
        Collection collection = (Collection) mAdapter.getItem(position);
        if (collection == null) return;
        new MMCollectionPickerActivity$SaveExistTagTask(this).execute(collection.getName(), collection.getId().substring(3));
    }

    private void showNewAlbumDialog() {
        final EditText name = new EditText(this);
        name.setHint(R.string.edittext_new_album);
        new HtcAlertDialog.Builder(this)
                .setTitle(R.string.title_new_collection_dialog)
                .setView(name)
                .setPositiveButton(g.button_ok, (DialogInterface dialog, int which) -> {
                    if (name.getText().length() > 0) {
                        new MMCollectionPickerActivity$SaveNewTagTask(this).execute(name.getText().toString());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create().show();
    }

    void showSaveCompleteToast() {
        Toast.makeText(this, g.vs_photos_added_to_album, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mMediaManager != null) {
            mMediaManager.setGroupInfoChangeListener(null);
            mMediaManager.disConnect();
            mMediaManager = null;
        }
        UniversalHtcProgressDialog.dismiss();
        super.onDestroy();
    }
}
