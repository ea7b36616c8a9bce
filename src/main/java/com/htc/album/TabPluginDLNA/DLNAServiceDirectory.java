package com.htc.album.TabPluginDLNA;

import java.util.ArrayList;

/**
 * The path of directories browsed on a media server, from its top directory down, and which of
 * them is shown. It travels in intents as "directory_info": the shown index as a string, then
 * four strings per directory (id, name, parent id, entry count).
 */
public class DLNAServiceDirectory {
    private final ArrayList<DLNADirectoryInfo> mPath = new ArrayList<DLNADirectoryInfo>();
    private int mCurrent = -1;

    /** Goes one directory down: it becomes the last of the path and the one shown. */
    public void push(DLNADirectoryInfo directory) {
        mPath.add(directory);
        mCurrent = mPath.size() - 1;
    }

    /** The directory shown (null: none). */
    public DLNADirectoryInfo getCurrent() {
        return mCurrent < 0 ? null : mPath.get(mCurrent);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList exportDirectories() {
        ArrayList list = new ArrayList();
        list.add(Integer.toString(mCurrent));
        for (DLNADirectoryInfo dir : mPath) {
            list.add(dir.mID);
            list.add(dir.mName);
            list.add(dir.mParentID);
            list.add(Integer.toString(dir.mChildCount));
        }
        return list;
    }

    /**
     * The path read back from "directory_info" (null or empty: no directories). The shown index
     * is clamped to the path.
     */
    public static DLNAServiceDirectory importDirectories(ArrayList<?> list) {
        DLNAServiceDirectory result = new DLNAServiceDirectory();
        if (list == null || list.isEmpty()) return result;
        for (int i = 1; i + 3 < list.size(); i += 4) {
            result.mPath.add(new DLNADirectoryInfo((String) list.get(i), (String) list.get(i + 1),
                    (String) list.get(i + 2), Integer.parseInt((String) list.get(i + 3))));
        }
        int current = Integer.parseInt((String) list.get(0));
        result.mCurrent = Math.max(-1, Math.min(current, result.mPath.size() - 1));
        return result;
    }

    /** The path of directory names, "/a/b/" ("/" for none). */
    public static String exportDirectoriesToStringURI(ArrayList<Object> list) {
        StringBuilder uri = new StringBuilder("/");
        if (list != null) {
            for (int i = 2; i < list.size(); i += 4) {
                uri.append(list.get(i)).append('/');
            }
        }
        return uri.toString();
    }
}
