package com.htc.studio.image.features;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import imgfeature.DedupTag;
import imgfeature.Features;

/**
 * Computes an image's features. The de-duplication features are three 64-bit perceptual hashes of
 * the image scaled down: a difference hash by rows (hash0), by columns (hash1) and an average hash
 * (hash2). Equal pictures in other sizes or encodings get equal or near hashes.
 */
public class FeaturesExtraction {
    /** Returns null when the file is no readable image. The type (4: de-duplication) selects nothing else here. */
    public Features extractFeatureFromBitmap2Pb(int type, String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / 64);
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) {
            return null;
        }
        Bitmap small = Bitmap.createScaledBitmap(decoded, 9, 9, true);
        int[][] gray = new int[9][9];
        long sum = 0;
        for (int y = 0; y < 9; y++) {
            for (int x = 0; x < 9; x++) {
                int p = small.getPixel(x, y);
                gray[y][x] = (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
                if (x < 8 && y < 8) {
                    sum += gray[y][x];
                }
            }
        }
        long mean = sum / 64;
        long rows = 0, columns = 0, average = 0;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                rows = (rows << 1) | (gray[y][x] > gray[y][x + 1] ? 1 : 0);
                columns = (columns << 1) | (gray[y][x] > gray[y + 1][x] ? 1 : 0);
                average = (average << 1) | (gray[y][x] > mean ? 1 : 0);
            }
        }
        if (small != decoded) {
            small.recycle();
        }
        decoded.recycle();
        return new Features(new DedupTag(rows, columns, average));
    }
}
