package com.htc.imagematch.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class StaticUtils {

    /** Joins the ids with the separator: 4 and 5 with "','" give "4','5". */
    public static String joinLong(String separator, long[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(separator);
            sb.append(values[i]);
        }
        return sb.toString();
    }

    public static long[] toLongs(List<Long> values) {
        long[] result = new long[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        return result;
    }

    /**
     * A cloud doc id starts with its service type, "type:rest". Returns -1 for a local photo (no
     * doc id) or a doc id without a leading type.
     */
    public static int getServiceTypeFromDocId(String docId) {
        if (docId == null) return -1;
        int end = docId.indexOf(':');
        if (end <= 0) return -1;
        try {
            return Integer.parseInt(docId.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static void writeToFile(InputStream in, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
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
}
