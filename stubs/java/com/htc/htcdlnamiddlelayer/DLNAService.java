// Stand-in for the device's DLNA middle-layer service (package com.htc.htcdlnamiddlelayer: the bound service
// com.htc.htcdlnamiddlelayer.DLNAService and its content://dlna queries): no renderer or media server is on the network
// here. A renderer the host registers is the running one, and it keeps what a controller sends it (play list, played
// item, stop); a media server the host registers shares a folder of this machine, and the service answers a client's
// server list and browse requests through the callback the client registered.
package com.htc.htcdlnamiddlelayer;

import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.htc.htcdlnainterface.IDLNAPluginService;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAMiddleLayerListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DLNAService extends Service {
    /** A renderer (TV) and what it was given: its play list and the item it plays. */
    public static final class Renderer {
        public final String id;
        public int[] pushList;
        public Bundle remotePlaylist;
        /** The item it plays (a pushed media id, or a server's content id), null when stopped. */
        public String playing;
        /** 1 stopped, 0 playing (the controller's state codes). */
        public int state = 1;

        Renderer(String id) {
            this.id = id;
        }
    }

    /** The id of a server's top container. */
    public static final String ROOT_CONTAINER = "0";

    private static final Map<String, Renderer> sRenderers = new LinkedHashMap<String, Renderer>();
    private static String sCurrent;
    /** The media servers: id to { name, shared folder }. */
    private static final Map<String, Object[]> sServers = new LinkedHashMap<String, Object[]>();
    /** The clients' callbacks, by session cookie. */
    private static final Map<Integer, List<HtcDLNAMiddleLayerListener>> sCallbacks = new LinkedHashMap<Integer, List<HtcDLNAMiddleLayerListener>>();

    /** A media server the host puts on the network: it shares the folder root under this id and name. */
    public static synchronized void registerServer(String id, String name, File root) {
        sServers.put(id, new Object[] {name, root});
    }

    public static synchronized void unregisterServer(String id) {
        sServers.remove(id);
    }

    private static synchronized List<HtcDLNAMiddleLayerListener> callbacks(int cookie) {
        List<HtcDLNAMiddleLayerListener> list = sCallbacks.get(cookie);
        return list == null ? new ArrayList<HtcDLNAMiddleLayerListener>() : new ArrayList<HtcDLNAMiddleLayerListener>(list);
    }

    /**
     * The entries of a server's container: sub-containers first, then pictures and videos, each by name; null for an
     * unknown server or container.
     */
    static List<Bundle> entriesOf(String serverId, String containerId) {
        Object[] server;
        synchronized (DLNAService.class) {
            server = sServers.get(serverId);
        }
        if (server == null || containerId == null || containerId.contains("..")) return null;
        File dir = ROOT_CONTAINER.equals(containerId) ? (File) server[1] : new File((File) server[1], containerId);
        File[] files = dir.listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        List<Bundle> containers = new ArrayList<Bundle>();
        List<Bundle> media = new ArrayList<Bundle>();
        for (File f : files) {
            Bundle e = new Bundle();
            e.putString("id", ROOT_CONTAINER.equals(containerId) ? f.getName() : containerId + "/" + f.getName());
            e.putString("name", f.getName());
            e.putBoolean("container", f.isDirectory());
            String type = typeOf(f.getName());
            if (f.isDirectory()) {
                containers.add(e);
            } else if (type != null) {
                e.putString("type", type);
                e.putString("uri", Uri.fromFile(f).toString());
                media.add(e);
            }
        }
        containers.addAll(media);
        return containers;
    }

    /** "2" a picture, "4" a video, as the DLNA service reports content types. */
    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif") || n.endsWith(".bmp")) {
            return "2";
        }
        if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv") || n.endsWith(".webm")) {
            return "4";
        }
        return null;
    }

    /** A renderer the host puts on the network: it is the one that runs now. */
    public static synchronized Renderer registerRenderer(String id) {
        Renderer r = new Renderer(id);
        sRenderers.put(id, r);
        sCurrent = id;
        return r;
    }

    public static synchronized void unregisterRenderer(String id) {
        sRenderers.remove(id);
        if (id.equals(sCurrent)) sCurrent = null;
    }

    public static synchronized Renderer getRenderer(String id) {
        return id == null ? null : sRenderers.get(id);
    }

    private final IDLNAPluginService.Stub mBinder = new IDLNAPluginService.Stub() {
        public void registerCallback(int cookie, IInterface callback) {
            synchronized (DLNAService.class) {
                if (!sCallbacks.containsKey(cookie)) sCallbacks.put(cookie, new ArrayList<HtcDLNAMiddleLayerListener>());
                if (callback instanceof HtcDLNAMiddleLayerListener) sCallbacks.get(cookie).add((HtcDLNAMiddleLayerListener) callback);
            }
        }

        public void unregisterCallback(int cookie, IInterface callback) {
            synchronized (DLNAService.class) {
                if (sCallbacks.containsKey(cookie)) sCallbacks.get(cookie).remove(callback);
            }
        }

        public void setDMCThumbSize(int cookie, String sizes) { }
        public void setFilterType(int cookie, int filter) { }
        public void reSearchDevices(int cookie) { }
        public void getRendererList(int cookie) { }

        public void getServerList(int cookie) {
            List<Bundle> servers = new ArrayList<Bundle>();
            synchronized (DLNAService.class) {
                for (Map.Entry<String, Object[]> e : sServers.entrySet()) {
                    Bundle b = new Bundle();
                    b.putString("server_id", e.getKey());
                    b.putString("server_name", (String) e.getValue()[0]);
                    servers.add(b);
                }
            }
            for (HtcDLNAMiddleLayerListener callback : callbacks(cookie)) callback.serverListNotify(servers);
        }

        public int createMediaController(int cookie, String rendererId, Bundle statusBarData) {
            return getRenderer(rendererId) == null ? 0 : 1;
        }

        public void destroyMediaController(int cookie, String rendererId) { }

        public Bundle getDMCControlStatus(int cookie, String rendererId) {
            Renderer r = getRenderer(rendererId);
            if (r == null) return null;
            Bundle b = new Bundle();
            b.putInt("play_state", r.state);
            return b;
        }

        public void getDMCControlItemInfo(int cookie, String rendererId) { }

        public Bundle getDMCContentItemDetails(int cookie, String rendererId, String serverId, String contentId) {
            return null;
        }

        public void newRemotePlaylist(int cookie, String rendererId, Bundle playlist) {
            Renderer r = getRenderer(rendererId);
            if (r == null) return;
            r.remotePlaylist = playlist;
            r.pushList = null;
        }

        public void newPushPlaylist(int cookie, String rendererId, int startIndex, int[] pushList, int filter, long interval) {
            Renderer r = getRenderer(rendererId);
            if (r == null) return;
            r.pushList = pushList;
            r.remotePlaylist = null;
        }

        public void newPushEncryptBuffer(int cookie, String rendererId, Bundle mediaInfo) { }

        /** Plays the index-th item of the play list: a pushed id, or the index-th medium of the server's container. */
        public void changePushPlaylistItem(int cookie, String rendererId, long index) {
            Renderer r = getRenderer(rendererId);
            if (r == null) return;
            if (r.pushList != null && index >= 0 && index < r.pushList.length) {
                play(r, String.valueOf(r.pushList[(int) index]));
            } else if (r.remotePlaylist != null) {
                List<Bundle> entries = entriesOf(r.remotePlaylist.getString("server_id"), r.remotePlaylist.getString("container_id"));
                int i = 0;
                for (Bundle e : entries == null ? new ArrayList<Bundle>() : entries) {
                    if (!e.getBoolean("container") && i++ == index) play(r, e.getString("id"));
                }
            }
        }

        public void changeRemotePlaylistItem(int cookie, String rendererId, String itemId) {
            Renderer r = getRenderer(rendererId);
            if (r != null) play(r, itemId);
        }

        private void play(Renderer r, String item) {
            synchronized (DLNAService.class) {
                r.playing = item;
                r.state = 0;
            }
        }

        public void switchPlaylistPrevItem(int cookie, String rendererId) { }
        public void switchPlaylistNextItem(int cookie, String rendererId) { }

        public long getPlaylistTotalCount(int cookie, String rendererId) {
            Renderer r = getRenderer(rendererId);
            return r == null || r.pushList == null ? 0 : r.pushList.length;
        }

        public long getPlaylistPlayIndex(int cookie, String rendererId) {
            return -1;
        }

        public void stop(int cookie, String rendererId) {
            Renderer r = getRenderer(rendererId);
            if (r == null) return;
            synchronized (DLNAService.class) {
                r.playing = null;
                r.state = 1;
            }
        }

        public void setSeek(int cookie, String rendererId, int timeSecs) { }

        public long getPlayPosition(int cookie, String rendererId) {
            return 0;
        }

        public void setRepeat(int cookie, String rendererId, int repeatMode) { }

        public int getDMCPhotoSlideshowState(int cookie, String rendererId) {
            return 1;
        }

        public void setDMCPhotoSlideshowState(int cookie, String rendererId, int state) { }

        public boolean isBrowsingCmdDone(int cookie, String serverId, String containerId) {
            return true;
        }

        /** Answers with the whole container (a client takes the part it asked for). */
        public void browse(int cookie, String serverId, String containerId, long firstIndex, int itemCount, long deliveryMode) {
            List<Bundle> entries = entriesOf(serverId, containerId);
            for (HtcDLNAMiddleLayerListener callback : callbacks(cookie)) callback.browseResponseNotify(serverId, containerId, entries);
        }

        public void continueBrowseDown(int cookie, String serverId, String containerId, long sid, long first, int count, int offset) { }
        public void browseCancel(int cookie, String serverId, String containerId, long sid) { }
        public void getServerThumbnail(int cookie, String serverId) { }
        public void getContentThumbnail(int cookie, String serverId, String contentId, int groupId) { }
        public void cancelContentThumbnail(int cookie, int groupId) { }
        public void imageDownload(int cookie, String serverId, String contentId) { }
        public void getDMPContentItemDetails(int cookie, String serverId, String contentId) { }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * The service's content://dlna queries, answered as types: dmr_func_get_current the running renderer,
     * dmr_func_set_current ("id") makes a registered renderer the running one ("true").
     */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            synchronized (DLNAService.class) {
                String function = uri.getLastPathSegment();
                if ("dmr_func_get_current".equals(function)) return sCurrent;
                if ("dmr_func_set_current".equals(function) && getRenderer(uri.getQueryParameter("id")) != null) {
                    sCurrent = uri.getQueryParameter("id");
                    return "true";
                }
                return null;
            }
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
