/*
 * Shows the DLNA media servers as the groups of an expandable list, each expanding to its top
 * directories, and opens a directory's media list once its entries are counted. onCreateView binds
 * the list and starts the service manager. When the service connects, the server list is
 * requested. Server lists and browse answers both come back through mServerListener and are posted
 * to the list view's thread. mServers and mDirectories are parallel lists indexed by group
 * position; they are rebuilt together on each server update and read by ServerAdapter. A tap
 * records mOpening and browses the directory; the matching answer builds the path and starts
 * DLNA_BROWSE_DMS.
 */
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
import com.htc.lib3.medialinksharedmodule.medialinkhd.CookieException;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServerStatusListener;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The media server browser: the servers the DLNA service finds (through the DLNA client), each
 * expanding to its top directories. A tapped directory opens the media list (DLNA_BROWSE_DMS) with the server and the
 * directory path in "browse_info". Back from a media list (DLNA_BROWSE_DMS_RECOVERY) expands the
 * server it came from again.
 */
public class FragmentMainExpandBrowser extends Fragment {
    private static final String TAG = "FragmentMainExpandBrowser";
    /**
     * The refresh item's id, matched in onOptionsItemSelected.
     */
    private static final int MENU_REFRESH = Menu.FIRST + 5;

    /** The id of a server's top container. */
    private static final String ROOT_CONTAINER = "0";

    private final List<Bundle> mServers = new ArrayList<Bundle>();
    /**
     * For each group, the server's top directories (entries whose container flag is set); kept the
     * same length as mServers so that a group position indexes both lists.
     */
    private final List<List<Bundle>> mDirectories = new ArrayList<List<Bundle>>();
    /**
     * Null until connectDLNAService succeeds, and again after onDestroyView; every call through it
     * is guarded, so a failed bind leaves the list empty and taps do nothing.
     */
    private HtcDLNAServiceManager mDLNAManager = null;
    /** The directory tapped, whose entries are awaited before its media list opens: { group, child }. */
    private int[] mOpening = null;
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
                // Each expansion browses the root container again, so reopening a group fetches
                // fresh directories.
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
        connectDLNAService();
        return root;
    }

    @Override
    public void onDestroyView() {
        // Released together with the view it was bound for; refresh and browse calls after this
        // are no-ops.
        if (mDLNAManager != null) mDLNAManager.release();
        mDLNAManager = null;
        super.onDestroyView();
    }

    /** Binds the DLNA service; once it is there the servers are asked for. */
    private void connectDLNAService() {
        Activity activity = getActivity();
        try {
            // On CookieException the manager stays null, no listener is set and the header keeps
            // its layout text.
            mDLNAManager = new HtcDLNAServiceManager(activity.getApplicationContext(), android.os.Process.myPid(), 1);
        } catch (CookieException e) {
            Log.w(TAG, "[connectDLNAService] " + e);
            return;
        }
        mDLNAManager.setServerStatusListener(mServerListener);
        mDLNAManager.setDLNAServiceStatusListener(new HtcDLNAServiceManager.DLNAServiceStatusListener() {
            public void onServiceConnected() {
                // The server list can only be requested once the service is bound; the answer
                // arrives in onServerListUpdate.
                refreshServers();
            }

            public void onServiceDisconnected() {
            }
        });
        // Shown until the first server list says otherwise.
        mHeader.setText(R.string.dlna_no_server);
        mDLNAManager.connect();
    }

    private void refreshServers() {
        if (mDLNAManager != null) mDLNAManager.refreshServerList();
    }

    private final HtcDLNAServerStatusListener mServerListener = new HtcDLNAServerStatusListener() {
        public void onServerListUpdate(final List<Bundle> servers) {
            // Both callbacks are posted to the list view's thread, so the shared lists and the
            // adapter are only changed there.
            mListView.post(new Runnable() {
                public void run() {
                    showServers(servers);
                }
            });
        }

        public void onBrowseResult(final String serverId, final String containerId, final List<Bundle> entries) {
            mListView.post(new Runnable() {
                public void run() {
                    onDirectoryBrowsed(serverId, containerId, entries);
                }
            });
        }
    };

    /** Lists the servers found now; the one a media list came back from is expanded. */
    private void showServers(List<Bundle> servers) {
        // Both lists are rebuilt, which drops every loaded directory; expanded groups are reloaded
        // below.
        mServers.clear();
        mDirectories.clear();
        mServers.addAll(servers);
        // One empty directory list per server keeps getChildrenCount valid for every group before
        // any browse answer arrives.
        for (int i = 0; i < mServers.size(); i++) {
            mDirectories.add(new ArrayList<Bundle>());
        }
        mHeader.setText(mServers.isEmpty() ? R.string.dlna_no_server : R.string.dlna_media_servers);
        mAdapter.notifyDataSetChanged();

        String recoverServer = null;
        Activity activity = getActivity();
        Intent intent = activity == null ? null : activity.getIntent();
        // Applies only when the activity was started to recover from a media list; the server id
        // comes from the same browse_info bundle that openDirectory sends.
        if (intent != null && "com.htc.album.action.DLNA_BROWSE_DMS_RECOVERY".equals(intent.getAction())) {
            Bundle browse = intent.getBundleExtra("browse_info");
            recoverServer = browse == null ? null : browse.getString("server_id");
        }
        // An already expanded group gets no new expand event, so its directories are reloaded
        // here. A collapsed group whose id matches the recovered server is expanded, and
        // onGroupExpand then loads it. Example: with servers A (expanded) and B, recovering B, A
        // is reloaded and B expands.
        for (int i = 0; i < mServers.size(); i++) {
            if (mListView.isGroupExpanded(i)) loadDirectories(i);
            else if (mServers.get(i).getString("server_id").equals(recoverServer)) mListView.expandGroup(i);
        }
    }

    /** Asks for the server's top directories. */
    private void loadDirectories(int group) {
        // Cleared first so that the group shows no stale directories while the answer is awaited.
        mDirectories.get(group).clear();
        mAdapter.notifyDataSetChanged();
        if (mDLNAManager != null) {
            // Asks for the root container from index 0 with Integer.MAX_VALUE as the count, so the
            // whole top level comes in one answer.
            mDLNAManager.browse(android.os.Process.myPid(), mServers.get(group).getString("server_id"), ROOT_CONTAINER, 0, Integer.MAX_VALUE, 0);
        }
    }

    /** Asks for the tapped directory's entries; its media list opens once they are counted. */
    private void browseDirectory(int group, int child) {
        // Only the latest tap is remembered; an answer for an earlier tap no longer matches and
        // opens nothing.
        mOpening = new int[] {group, child};
        if (mDLNAManager != null) {
            mDLNAManager.browse(android.os.Process.myPid(), mServers.get(group).getString("server_id"),
                    mDirectories.get(group).get(child).getString("id"), 0, Integer.MAX_VALUE, 0);
        }
    }

    /** A browse answer: a server's top directories, or the tapped directory's entries. A failed browse shows none. */
    private void onDirectoryBrowsed(String serverId, String containerId, List<Bundle> entries) {
        // A null list is logged and then treated as empty: it gives no directories, or a media
        // list opened with 0 entries.
        if (entries == null) Log.w(TAG, "[onDirectoryBrowsed] browse failed: " + serverId + " " + containerId);
        for (int group = 0; group < mServers.size(); group++) {
            if (!mServers.get(group).getString("server_id").equals(serverId)) continue;
            // Root answers fill the group's directories; an answer for any other container belongs
            // to a tapped directory.
            if (ROOT_CONTAINER.equals(containerId)) {
                List<Bundle> dirs = mDirectories.get(group);
                dirs.clear();
                for (Bundle e : entries == null ? new ArrayList<Bundle>() : entries) {
                    // Only containers become children; a missing flag reads as false, so media
                    // items at the top level are not listed.
                    if (e.getBoolean("container")) dirs.add(e);
                }
                mAdapter.notifyDataSetChanged();
            } else if (mOpening != null && mOpening[0] == group && mOpening[1] < mDirectories.get(group).size()
                    && mDirectories.get(group).get(mOpening[1]).getString("id").equals(containerId)) {
                // The index bound and the id check make sure the group's directories were not
                // reloaded or changed since the tap. mOpening is cleared before opening, so a
                // repeated answer starts nothing.
                mOpening = null;
                openDirectory(mServers.get(group), mDirectories.get(group), containerId, entries == null ? 0 : entries.size());
            }
        }
    }

    /** Opens the media list of a server's directory (DLNA_BROWSE_DMS). */
    private void openDirectory(Bundle server, List<Bundle> dirs, String dirId, int entries) {
        // If several directories share the id, the last one's name wins; if none matches, the name
        // stays null.
        String dirName = null;
        for (Bundle d : dirs) {
            if (d.getString("id").equals(dirId)) dirName = d.getString("name");
        }
        // A two-level path: the server root, whose count is the number of top directories, then
        // the tapped directory under it. Example: three top directories and a tapped "Photos" with
        // 12 entries give ("0", server name, "", 3), then (its id, "Photos", "0", 12).
        DLNAServiceDirectory path = new DLNAServiceDirectory();
        path.push(new DLNADirectoryInfo(ROOT_CONTAINER, server.getString("server_name"), "", dirs.size()));
        path.push(new DLNADirectoryInfo(dirId, dirName, ROOT_CONTAINER, entries));

        Bundle browse = new Bundle();
        browse.putString("server_id", server.getString("server_id"));
        browse.putString("server_name", server.getString("server_name"));
        browse.putParcelableArrayList("directory_info", path.exportDirectories());
        Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_DMS");
        intent.putExtra("browse_info", browse);
        // A failure to start, such as no activity for the action, is only logged.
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
            // Only requests the list; the new one arrives through onServerListUpdate and replaces
            // the groups.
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
            // Ids are positions, so hasStableIds reports false; they shift whenever showServers
            // rebuilds the lists.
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
            return itemView(convertView, parent, mServers.get(groupPosition).getString("server_name"));
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return itemView(convertView, parent, mDirectories.get(groupPosition).get(childPosition).getString("name"));
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        private View itemView(View convertView, ViewGroup parent, String text) {
            // A recycled view is reused as it is, so the item layout's root must be a TextView.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.common_gallery_dlna_expand_listitem, parent, false));
            view.setText(text);
            return view;
        }
    }
}
