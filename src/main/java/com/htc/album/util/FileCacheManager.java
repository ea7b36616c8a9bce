/*
 * Keeps a directory of cached files under a byte budget, with a running total of their sizes held
 * in memory and in an 8-byte file inside that directory. Callers report each new file through
 * insert. Once the total reaches the 20 MiB cap, the directory is rescanned into a list ordered by
 * modification time, and the oldest files are deleted until the total is at most 15 MiB. touch
 * moves a file's time forward so it is evicted later, and final_write saves a total that has only
 * changed in memory.
 */
package com.htc.album.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class FileCacheManager {
    static final String tag = "FileCacheManager";

    /**
     * One cached file as found by a scan: its path, its last-modified time in milliseconds and its
     * length in bytes.
     */
    class FileInfo {
        String path;
        long time;
        long len;

        FileInfo(String f, long t, long n) {
            path = f;
            time = t;
            len = n;
        }
    }

    /**
     * Files in oldest-first order. Only scan_total builds this list, so it stays null until the
     * first scan.
     */
    ArrayList<FileInfo> list;
    long MAX_TOTAL = 20 * 1024 * 1024;
    /**
     * Eviction stops at this low-water mark: 20 MiB * 3/4 = 15,728,640 bytes, which leaves room
     * for more inserts before the next rescan.
     */
    long MAX_TOTAL2 = MAX_TOTAL * 3 / 4;
    long total;

    String path, file_total;
    File file;

    FileInputStream fis;
    FileOutputStream fos;
    ByteBuffer buf;

    /**
     * Set when the total has changed but not been written to disk, so final_write knows whether to
     * save it.
     */
    boolean update;

    public FileCacheManager(String _path) {
        path = _path;
        file_total = path + "/.total";
        buf = ByteBuffer.allocate(32);

        read_total();
        update = false;
        Log.d(tag, "fcm " + path + " total = " + total);
    }

    public void final_write() {
        if (update) {
            write_total();
        }
    }

    public void insert(String str, int nbytes) {
        total += nbytes;
        Log.d(tag, "insert total = [ " + MAX_TOTAL2 + " / " + total + " / "
                + MAX_TOTAL + " ]");

        // Below the cap, the new total is only marked dirty. Example: a total of 19 MiB plus a 2
        // MiB insert gives 21 MiB, which runs the rescan and eviction.
        if (total < MAX_TOTAL) {
            update = true;
        } else {
            // over the limit: rescan and drop the oldest files
            scan_total();
            // The rescan replaces the running total with the real on-disk size. Deleting index 0
            // each time removes the oldest remaining file.
            while (total > MAX_TOTAL2)
                delete(0);
            write_total();
        }
    }

    public void touch(String name) {
        file = new File(name);
        if (!file.exists()) {
            Log.d("demo", "touch error " + name);
        } else {
            // A fresh modification time moves this file toward the end of the next scan's
            // ordering, so older files are evicted first.
            file.setLastModified(sys_time());
        }
    }

    // ----------------------------------------------------------

    void delete(int i) {
        FileInfo finfo = list.get(i);
        if (finfo != null) {
            // The total drops by the recorded length before the entry leaves the list and the file
            // is deleted.
            total -= finfo.len;
            list.remove(i);

            File f1 = new File(finfo.path);
            f1.delete();
            Log.w(tag, "delete [ " + MAX_TOTAL2 + " / " + total + " / "
                    + MAX_TOTAL + " ] path = " + finfo.path);
        }
    }

    // ----------------------------------------------------------

    void read_total() {
        file = new File(file_total);
        // With no saved total, a full scan rebuilds it and writes it, so later constructions can
        // read it instead of scanning.
        if (!file.exists()) {
            scan_total();
            write_total();
        } else {
            try {
                fis = new FileInputStream(file);
                buf.rewind();
                fis.read(buf.array(), 0, 8);
                fis.close();

                // Reads the long at offset 0 in ByteBuffer's default big-endian order, matching
                // write_total. Any failure sets the total to 0.
                total = buf.getLong(0);
            } catch (Exception ex) {
                Log.d(tag, ex.toString());
                total = 0;
            }
        }
    }

    void write_total() {
        long old_time = sys_time();
        try {
            fos = new FileOutputStream(file_total);
            // The absolute putLong does not move the buffer position.
            buf.putLong(0, total);
            buf.rewind();
            fos.write(buf.array(), 0, 8);
            fos.close();

            Log.d(tag, "write total = " + total);
        } catch (Exception ex) {
            Log.d(tag, ex.toString());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    Log.d(tag, e.toString());
                }
            }
        }
        update = false;
        long new_time = sys_time();
        Log.w(tag, "write_total() time = " + (new_time - old_time) + " ms");
    }

    void scan_total() {
        list = new ArrayList<FileInfo>();
        total = 0;
        long old_time = sys_time();
        enumerate(path, list);

        long new_time = sys_time();
        Log.d(tag, "scan total = " + total + " files = " + list.size()
                + " enumerate time = " + (new_time - old_time) + " ms");
    }

    void enumerate(String path, ArrayList<FileInfo> list) {
        File f = new File(path);
        if (f.isDirectory()) {
            String[] ss = f.list();
            if (ss != null) {
                for (int i = 0; i < ss.length; i++) {
                    // Names that start with a dot are skipped, so the .total file stays out of
                    // both the count and eviction.
                    if (ss[i].charAt(0) != '.') {
                        enumerate(path + "/" + ss[i], list);
                    }
                }
            }
        } else {
            insert(list, new FileInfo(path, f.lastModified(), f.length()));
        }
    }

    // keeps the list sorted by modification time, oldest first
    void insert(ArrayList<FileInfo> list, FileInfo x) {
        // Finds the first entry that is strictly newer, so equal times go after existing entries.
        // Example: with times 10, 20, 20, 30, a new 20 lands at index 3.
        int i = 0;
        while (i < list.size()) {
            FileInfo y = list.get(i);
            if (y.time > x.time)
                break;
            i++;
        }
        list.add(i, x);
        // Because of this addition, a scan builds the total, which scan_total first reset to 0.
        total += x.len;
    }

    // ----------------------------------------------------------

    static long sys_time() {
        return System.currentTimeMillis();
    }

}
