package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.htcdlnainterface.DLNAMediaServers;

import java.util.ArrayList;
import java.util.List;

/**
 * The media server browser: the servers the DLNA service finds, each expanding to its top
 * directories. A tapped directory opens the media list (DLNA_BROWSE_DMS) with the server and the
 * directory path in "browse_info". Back from a media list (DLNA_BROWSE_DMS_RECOVERY) expands the
 * server it came from again.
 */
public class FragmentMainExpandBrowser extends Fragment {
    private static final String TAG = "FragmentMainExpandBrowser";
    private static final int MENU_REFRESH = Menu.FIRST + 5;

    private final List<DLNAMediaServers.Server> mServers = new ArrayList<DLNAMediaServers.Server>();
    private final List<List<DLNAMediaServers.Entry>> mDirectories = new ArrayList<List<DLNAMediaServers.Entry>>();
    private ExpandableListView mListView = null;
    private TextView mHeader = null;
    private final ServerAdapter mAdapter = new ServerAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.main_gallery_dlna_expandable_browser, container, false);
        mHeader = (TextView) root.findViewById(R.id.dlna_bottom_text_id);
        mListView = (ExpandableListView) root.findViewById(R.id.dlna_expandable_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                loadDirectories(groupPosition);
            }
        });
        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                browseDirectory(groupPosition, childPosition);
                return true;
            }
        });
        refreshServers();
        return root;
    }

    /** Lists the servers found now; the one a media list came back from is expanded. */
    private void refreshServers() {
        mServers.clear();
        mDirectories.clear();
        mServers.addAll(DLNAMediaServers.getServers());
        for (int i = 0; i < mServers.size(); i++) {
            mDirectories.add(new ArrayList<DLNAMediaServers.Entry>());
        }
        mHeader.setText(mServers.isEmpty() ? R.string.dlna_no_server : R.string.dlna_media_servers);
        mAdapter.notifyDataSetChanged();

        String recoverServer = null;
        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent != null && "com.htc.album.action.DLNA_BROWSE_DMS_RECOVERY".equals(intent.getAction())) {
            Bundle browse = intent.getBundleExtra("browse_info");
            recoverServer = browse == null ? null : browse.getString("server_id");
        }
        for (int i = 0; i < mServers.size(); i++) {
            if (mServers.get(i).id.equals(recoverServer)) mListView.expandGroup(i);
        }
    }

    /** The server's top directories; a server that cannot be browsed shows none. */
    private void loadDirectories(int group) {
        List<DLNAMediaServers.Entry> dirs = mDirectories.get(group);
        dirs.clear();
        List<DLNAMediaServers.Entry> entries = DLNAMediaServers.browse(mServers.get(group).id, DLNAMediaServers.ROOT_CONTAINER);
        if (entries == null) {
            Log.w(TAG, "[loadDirectories] browse failed: " + mServers.get(group).name);
        } else {
            for (DLNAMediaServers.Entry e : entries) {
                if (e.container) dirs.add(e);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void browseDirectory(int group, int child) {
        DLNAMediaServers.Server server = mServers.get(group);
        DLNAMediaServers.Entry dir = mDirectories.get(group).get(child);
        List<DLNAMediaServers.Entry> entries = DLNAMediaServers.browse(server.id, dir.id);

        DLNAServiceDirectory path = new DLNAServiceDirectory();
        path.push(new DLNADirectoryInfo(DLNAMediaServers.ROOT_CONTAINER, server.name, "", mDirectories.get(group).size()));
        path.push(new DLNADirectoryInfo(dir.id, dir.name, DLNAMediaServers.ROOT_CONTAINER, entries == null ? 0 : entries.size()));

        Bundle browse = new Bundle();
        browse.putString("server_id", server.id);
        browse.putString("server_name", server.name);
        browse.putParcelableArrayList("directory_info", path.exportDirectories());
        Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_DMS");
        intent.putExtra("browse_info", browse);
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[browseDirectory] exception: " + e);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, R.string.refresh);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            refreshServers();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class ServerAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return mServers.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mDirectories.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mServers.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mDirectories.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            return itemView(convertView, parent, mServers.get(groupPosition).name);
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return itemView(convertView, parent, mDirectories.get(groupPosition).get(childPosition).name);
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private View itemView(View convertView, ViewGroup parent, String text) {
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.common_gallery_dlna_expand_listitem, parent, false));
            view.setText(text);
            return view;
        }
    }
}
