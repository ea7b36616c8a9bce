// Stand-in for the device's DLNA service (the media servers it finds on the network): none is reachable here; a server the host registers shares a folder of this machine.
package com.htc.htcdlnainterface;

import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DLNAMediaServers {
    /** The id of a server's top container. */
    public static final String ROOT_CONTAINER = "0";
    /** Content types as the DLNA service reports them: "2" a picture, "4" a video. */
    public static final String TYPE_IMAGE = "2";
    public static final String TYPE_VIDEO = "4";

    public static final class Server {
        public final String id;
        public final String name;
        final File root;

        Server(String id, String name, File root) {
            this.id = id;
            this.name = name;
            this.root = root;
        }
    }

    /** One entry of a container: a sub-container, or a medium with its type and URI. */
    public static final class Entry {
        public final String id;
        public final String name;
        public final boolean container;
        public final String type;
        public final String uri;

        Entry(String id, String name, boolean container, String type, String uri) {
            this.id = id;
            this.name = name;
            this.container = container;
            this.type = type;
            this.uri = uri;
        }
    }

    private static final Map<String, Server> sServers = new LinkedHashMap<String, Server>();

    private DLNAMediaServers() {
    }

    /** A server that shares the folder root under this id and name. */
    public static synchronized void register(String id, String name, File root) {
        sServers.put(id, new Server(id, name, root));
    }

    public static synchronized void unregister(String id) {
        sServers.remove(id);
    }

    /** The servers found now, in the order they appeared. */
    public static synchronized List<Server> getServers() {
        return new ArrayList<Server>(sServers.values());
    }

    /**
     * The entries of a container: sub-containers first, then images and videos, each by name.
     * An unknown server or container gives null (the browse fails).
     */
    public static List<Entry> browse(String serverId, String containerId) {
        Server server;
        synchronized (DLNAMediaServers.class) {
            server = sServers.get(serverId);
        }
        if (server == null || containerId == null || containerId.contains("..")) return null;
        File dir = ROOT_CONTAINER.equals(containerId) ? server.root : new File(server.root, containerId);
        File[] files = dir.listFiles();
        if (files == null) return null;
        Arrays.sort(files);
        List<Entry> containers = new ArrayList<Entry>();
        List<Entry> media = new ArrayList<Entry>();
        for (File f : files) {
            String id = ROOT_CONTAINER.equals(containerId) ? f.getName() : containerId + "/" + f.getName();
            if (f.isDirectory()) {
                containers.add(new Entry(id, f.getName(), true, null, null));
            } else {
                String type = typeOf(f.getName());
                if (type != null) media.add(new Entry(id, f.getName(), false, type, Uri.fromFile(f).toString()));
            }
        }
        containers.addAll(media);
        return containers;
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif") || n.endsWith(".bmp")) {
            return TYPE_IMAGE;
        }
        if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv") || n.endsWith(".webm")) {
            return TYPE_VIDEO;
        }
        return null;
    }
}
