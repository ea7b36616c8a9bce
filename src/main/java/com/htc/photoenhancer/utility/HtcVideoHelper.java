package com.htc.photoenhancer.utility;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Marks a saved MP4 as made from a selfie: appends a top-level "udta" box holding an "htcs" box
 * whose one byte is 1 (MP4 readers skip boxes they don't know).
 */
public class HtcVideoHelper {
    private static final String TAG = "HtcVideoHelper";

    public boolean writeSelfie(String path, boolean selfie) {
        byte[] box = {0, 0, 0, 17, 'u', 'd', 't', 'a', 0, 0, 0, 9, 'h', 't', 'c', 's', (byte) (selfie ? 1 : 0)};
        try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
            file.seek(file.length());
            file.write(box);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "writeSelfie " + path + ": " + e);
            return false;
        }
    }
}
