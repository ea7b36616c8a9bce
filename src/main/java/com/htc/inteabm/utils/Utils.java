/*
 * Helpers for the visual search code: debug-gated logging, a grid-item selector drawable, a theme
 * colour lookup, a collection-changed broadcast, file and stream copying, JPEG saving,
 * array-to-text joining, row appending and sorting a map by value. The stream-to-file methods all
 * go through one private copy loop; the callers open and close the input stream, and the loop
 * closes only the output. The only shared state is the static debug flag read by IsDebugVersion
 * and LogDebug.
 */
package com.htc.inteabm.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;

import com.htc.lib1.cc.util.HtcCommonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Helpers shared by the visual search screens, services and learners. */
public class Utils {
    private static final String TAG = "Utils";

    /** Preference keys of the learner's thresholds. */
    public static final String FACE_RECOMMEND_THRES = "face_recommend_thres";
    public static final String SORT_HIT_ACC_THRES = "sort_hit_acc_thres";

    /** Sent when the media manager's collections (tags) change. */
    public static final String ACTION_COLLECTION_CHANGED = "com.htc.visual_search.COLLECTION_CHANGED";

    /**
     * Starts false, and disableDebug only clears it again.
     */
    private static boolean sDebug = false;

    public static boolean IsVisualSearchEnable() {
        return true;
    }

    public static boolean IsDebugVersion() {
        return sDebug;
    }

    public static void disableDebug() {
        sDebug = false;
    }

    /**
     * Writes at debug level only while sDebug is set, but the caller has already built the message
     * string.
     */
    public static void LogDebug(String tag, String msg) {
        if (sDebug) {
            Log.d(tag, msg);
        }
    }

    /**
     * States match in the order they are added, so the pressed state must come before the empty
     * set, which matches every state and would otherwise hide it. Pressed items show a translucent
     * blue, and the context is not used.
     */
    public static Drawable getDrawableGridViewSelector(Context context) {
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0x5533B5E5));
        selector.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        return selector;
    }

    public static int getColorThemeCategory(Context context, int category) {
        return HtcCommonUtil.getCommonThemeColor(context, category);
    }

    public static void sendCollectionChangeBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_COLLECTION_CHANGED));
    }

    /**
     * Copies in 8 KB chunks until read returns no more bytes, creating or truncating dst. Only the
     * output is closed here; the caller owns the input.
     */
    private static void copy(InputStream in, File dst) throws IOException {
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /** Writes the stream (a JPEG) to the file and closes the stream. */
    public static void getJpgFileFromInputStream(String path, InputStream in) {
        // A null stream is ignored and no file is created.
        if (in == null) return;
        try {
            copy(in, new File(path));
        } catch (IOException e) {
            // The partial file is deleted so no truncated JPEG stays behind, and the error is
            // logged rather than thrown.
            Log.e(TAG, "getJpgFileFromInputStream: " + e);
            new File(path).delete();
        } finally {
            // The stream is closed in every case, including after a failed copy.
            try { in.close(); } catch (IOException e) { Log.e(TAG, e.toString()); }
        }
    }

    /**
     * Overwrites dst with the bytes of src. IO errors reach the caller, and the input is closed
     * even when the copy fails.
     */
    public static void Copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * The raw resource stream is closed here even when the copy throws.
     */
    public static void CopyFileFromRaw(Context context, int rawId, File dst) throws IOException {
        InputStream in = context.getResources().openRawResource(rawId);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Compresses at JPEG quality 90 and returns what compress returns, or false when the file
     * cannot be opened, written or closed.
     */
    public static boolean saveBitmapToFile(String path, Bitmap bitmap) {
        try {
            OutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToFile: " + e);
            return false;
        }
    }

    /** Makes the folders of the file's path. */
    public static void makeDirs(String path) {
        // A bare file name has no parent, so nothing is made.
        File parent = new File(path).getParentFile();
        if (parent != null) parent.mkdirs();
    }

    /**
     * Puts the separator only between values, so {1.0, 2.5} with a comma gives "1.0,2.5", and an
     * empty array gives "".
     */
    public static String ArrayToString(double[] values, boolean withComma) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(withComma ? "," : " ");
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static String ArrayToString(float[] values, boolean withComma) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(withComma ? "," : " ");
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /** The rows with one more row at the end. */
    public static float[][] append(float[][] rows, float[] row) {
        // A null array counts as empty, so append(null, r) gives {r}. The old rows are shared, not
        // cloned, and each call allocates a whole new outer array.
        float[][] result = new float[rows == null ? 1 : rows.length + 1][];
        if (rows != null) System.arraycopy(rows, 0, result, 0, rows.length);
        result[result.length - 1] = row;
        return result;
    }

    /** The map's entries ordered by value, ascending or descending. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static Map sortByComparator(Map map, final boolean ascending) {
        // All values must be Comparable with each other, or compare throws ClassCastException.
        List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry>() {
            public int compare(Map.Entry a, Map.Entry b) {
                int c = ((Comparable) a.getValue()).compareTo(b.getValue());
                // Descending order negates the comparison, and the stable sort keeps entries with
                // equal values in entry-set order.
                return ascending ? c : -c;
            }
        });
        // LinkedHashMap keeps insertion order, so {a=3, b=1} sorted ascending iterates b=1 and
        // then a=3.
        Map result = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
