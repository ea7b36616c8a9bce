// Stand-in for the Play APK expansion zip library: reads an expansion file's entries with java.util.zip.
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    public static final class ZipEntryRO {
        public final File mFile;
        public final String mFileName;
        public final long mCRC32;
        public final long mUncompressedLength;

        ZipEntryRO(File file, ZipEntry entry) {
            mFile = file;
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mUncompressedLength = entry.getSize();
        }

        /**
         * Gives only the file's own name without its folders in this stub, while the library
         * returns the zip path as it was passed in.
         */
        public String getZipFileName() {
            return mFile.getName();
        }
    }

    private final File mFile;
    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        mZip = new ZipFile(mFile);
    }

    public ZipEntryRO[] getAllEntries() {
        List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        Enumeration<? extends ZipEntry> e = mZip.entries();
        while (e.hasMoreElements()) {
            entries.add(new ZipEntryRO(mFile, e.nextElement()));
        }
        return entries.toArray(new ZipEntryRO[entries.size()]);
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZip.getEntry(assetPath);
        return entry == null ? null : mZip.getInputStream(entry);
    }
}
