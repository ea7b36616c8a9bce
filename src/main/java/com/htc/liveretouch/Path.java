/*
 * Splits a slash-separated path into a directory part and a file name and joins them back,
 * alongside static helpers that work on plain strings. Equality, hashing, ordering and toString
 * all go through the rejoined full path. For "/a/b/", the directory is "/a" and the name "b", so
 * the full path comes back as "/a/b".
 */
package com.htc.liveretouch;

public class Path implements Comparable<Path> {
	public final String directoryPath;
	public final String fileName;
	
	public Path(String path) {
		directoryPath = Path.getDirectoryPath(path);
		fileName = Path.getFileName(path);
	}
	
	/**
	 * A null or empty parent returns child unchanged, and a '/' is added only when parent does not
	 * already end with one.
	 */
	public static String combine(String parent, String child) {
		String out = child;
		if (parent != null && parent.length() != 0) {
			if (parent.charAt(parent.length()-1) == '/') {
				out = parent + child;
			}
			else {
				out = parent + "/" + child;
			}
		}
		
		return out; 
	}
	
	@Override
    public int compareTo(Path another) {
        if(another != null) {
            return this.getFullPath().compareTo(another.getFullPath());
        }
        else {
            // Any Path sorts after null.
            return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
    	if(o instanceof Path) {
    		return this.getFullPath().equals(((Path)o).getFullPath());
    	}
    	else {
    		return false;
    	}
    }

    @Override
    public int hashCode() {
    	return this.getFullPath().hashCode();
    }
	
	/**
	 * The scan starts at the second-to-last character, so a trailing '/' is ignored. "/a/b.txt"
	 * gives "/a", "/b" gives "/", a name with no '/' gives "", and an empty string gives "/".
	 */
	public static String getDirectoryPath(String fullPath) {
        if(fullPath == null) {
            throw new IllegalArgumentException("'fullPath' is null");
        }
        
        int length = fullPath.length();
        if(length == 0 || fullPath.equals("/")) {
            return "/";
        }
        else {
            for(int i = length - 2; i >= 0; --i) {
                if(fullPath.charAt(i) == '/') {
                    if(i > 0) {
                        return fullPath.substring(0, i);
                    }
                    else {
                        return "/";
                    }
                }
            }
            
            return "";
        }
    }
	
	public static String getFileName(String path) {
        if(path == null) {
            throw new IllegalArgumentException("'path' is null");
        }
        int length = path.length();
        for (int i = length - 2; i >= 0; --i) {
            if (path.charAt(i) == '/') {
                int start = i + 1;
                // A trailing '/' is cut off, so "/a/b/" yields "b". A path with no other '/' is
                // returned whole.
                if (path.charAt(length - 1) == '/') {
                    --length;
                }
                
                return path.substring(start, length);
            }
        }
        
        return path;
    }
	
	public final String getFullPath() {
        return Path.combine(this.directoryPath, this.fileName);
    }
	
	public static String getFileNameWithoutExtension(String path) {
        String fileName = Path.getFileName(path);
        // Only the last dot counts: "x.tar.gz" gives "x.tar", and ".rc" gives an empty string.
        int index = fileName.lastIndexOf(".");
        if(index >= 0) {
            return fileName.substring(0, index);
        }
        else {
            return fileName;
        }
    }
	
	@Override
    public String toString() {
         return this.getFullPath();
    }
}
