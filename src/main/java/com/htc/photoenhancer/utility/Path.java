/*
 * Joins and splits slash-separated path strings, and represents a path as a public directory plus
 * file name whose combined full path drives ordering, equality and hashing.
 */
package com.htc.photoenhancer.utility;

public class Path implements Comparable<Path> {

    /**
     * Adds a slash only when a does not already end in one, so "/sdcard" and "/sdcard/" joined
     * with "a.jpg" both give "/sdcard/a.jpg". A null or empty a returns b unchanged.
     */
    public static String combine(String a, String b) {
        if (a != null && a.length() != 0) {
            if (a.charAt(a.length() - 1) == '/') {
                return a + b;
            } else {
                return a + "/" + b;
            }
        }
        return b;
    }

    @Override
    public int compareTo(Path another) {
        if (another == null) {
            return 1;
        }
        return getFullPath().compareTo(another.getFullPath());
    }

    @Override
    public boolean equals(Object dest) {
        return (dest instanceof Path) && getFullPath().equals(((Path) dest).getFullPath());
    }

    @Override
    public int hashCode() {
        String fullPath = getFullPath();
        return fullPath == null ? 0 : fullPath.hashCode();
    }

    public static String getDirectoryPath(String filePath) {
        if (filePath == null) {
            throw new IllegalArgumentException("'fullPath' is null");
        }

        int fileLength = filePath.length();
        if ((fileLength == 0) || filePath.equals("/")) {
            return "/";
        }

        // Starting at length - 2 skips a trailing slash: "/a/b/" gives "/a", "/a.jpg" gives "/",
        // and "a.jpg" with no slash gives "".
        for (int i = fileLength - 2; i >= 0; --i) {
            if (filePath.charAt(i) == '/') {
                return i > 0 ? filePath.substring(0, i) : "/";
            }
        }
        return "";
    }

    public final String getFullPath() {
        return combine(directoryPath, fileName);
    }

    @Override
    public String toString() {
        return getFullPath();
    }

    public String directoryPath;
    public String fileName;
}
