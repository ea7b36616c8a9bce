/*
 * Copies each regular file the app lists among its databases into a mediamanager_dump folder in
 * its external files area, overwriting files of the same name.
 */
package com.htc.mediamanager.utils;

import android.content.Context;

import com.htc.mediamanager.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug aid: copies the media manager's databases to the app's external files folder.
 */
public class DumpDBUtils {
    public static void dumpDBToSdcard(Context context) {
        File target = context.getExternalFilesDir("mediamanager_dump");
        // Null when shared storage is not available, and then nothing is copied.
        if (target == null) {
            LOG.W("DumpDBUtils", "[dumpDBToSdcard] no external storage");
            return;
        }
        for (String name : context.databaseList()) {
            File from = context.getDatabasePath(name);
            if (!from.isFile()) {
                continue;
            }
            try (InputStream in = new FileInputStream(from);
                    OutputStream out = new FileOutputStream(new File(target, name))) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A file that fails is logged and skipped; the remaining files are still copied.
                LOG.W("DumpDBUtils", "[dumpDBToSdcard] " + name + ": " + e);
            }
        }
    }
}
