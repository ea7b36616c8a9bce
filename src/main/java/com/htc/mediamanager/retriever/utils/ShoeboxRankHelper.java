package com.htc.mediamanager.retriever.utils;

import android.content.Context;

import java.io.File;

/**
 * Ranks items for the choice of a collection's cover: of the shots of one event the one with more
 * detail (a larger file) ranks higher. Missing files rank 0.
 */
public class ShoeboxRankHelper {
    public ShoeboxRankHelper(Context context) {
    }

    public float getRankValue(String path) {
        if (path == null) {
            return 0f;
        }
        long size = new File(path).length();
        return size > 0 ? (float) Math.log10(size) : 0f;
    }
}
