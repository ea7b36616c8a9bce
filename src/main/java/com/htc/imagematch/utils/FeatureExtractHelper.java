package com.htc.imagematch.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.protobuf.ByteString;
import com.htc.imagematch.Feature;
import com.htc.imagematch.database.FeatureDBContract;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Extracts a photo's feature and stores it in the feature database. The feature is the photo
 * shrunk to a 16 x 11 grey image (176 bytes), one per photo, packed in an IxdadexTag.
 */
public class FeatureExtractHelper {
    static final int FEATURE_WIDTH = 16;
    static final int FEATURE_HEIGHT = 11;

    private final Context mContext;

    public FeatureExtractHelper(Context context) {
        mContext = context;
    }

    static byte[] serializedTagOf(Bitmap bitmap) {
        Bitmap small = Bitmap.createScaledBitmap(bitmap, FEATURE_WIDTH, FEATURE_HEIGHT, true);
        byte[] feature = new byte[FEATURE_WIDTH * FEATURE_HEIGHT];
        for (int y = 0; y < FEATURE_HEIGHT; y++) {
            for (int x = 0; x < FEATURE_WIDTH; x++) {
                int c = small.getPixel(x, y);
                feature[y * FEATURE_WIDTH + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        return Feature.IxdadexTag.newBuilder().setNumFaces(0)
                .addFeatures(ByteString.copyFrom(feature)).build().toByteArray();
    }

    /** The photo's serialized feature, or null when the file cannot be decoded. */
    public byte[] getSerializedIxdadexTag(String path) {
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        return bitmap == null ? null : serializedTagOf(bitmap);
    }

    private long insert(ContentValues values) {
        values.put("state", FeatureDBContract.State.NEW.toString());
        Uri row = mContext.getContentResolver().insert(FeatureDBContract.CONTENT_URI, values);
        return row == null ? -1 : ContentUris.parseId(row);
    }

    /** Extracts the media store photo's feature; returns its feature row id, or -1. */
    public long extractImageLocal(long imageId) {
        String path = null;
        Cursor cursor = mContext.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId),
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) path = cursor.getString(0);
            cursor.close();
        }
        byte[] tag = getSerializedIxdadexTag(path);
        if (tag == null) return -1;
        ContentValues values = new ContentValues();
        values.put("image_id", imageId);
        values.put("path", path);
        values.put("ixdadex_tag", tag);
        return insert(values);
    }

    /**
     * Extracts a cloud photo's feature from its thumbnail into the row of its doc id, adding the
     * row when there is none; returns the row id, or -1.
     */
    public long extractImageCloud(ImageLoader imageLoader, String docId, String thumbnailPath, boolean isImageInfoExisted) {
        Bitmap bitmap = thumbnailPath == null ? null : imageLoader.loadImageSync(thumbnailPath);
        if (bitmap == null) return -1;
        ContentValues values = new ContentValues();
        values.put("ixdadex_tag", serializedTagOf(bitmap));
        values.put("state", FeatureDBContract.State.NEW.toString());
        String[] args = { docId };
        if (mContext.getContentResolver().update(FeatureDBContract.CONTENT_URI, values, "doc_id = ?", args) == 0) {
            values.put("doc_id", docId);
            return insert(values);
        }
        long id = -1;
        Cursor cursor = mContext.getContentResolver().query(FeatureDBContract.CONTENT_URI,
                new String[] { "_id" }, "doc_id = ?", args, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) id = cursor.getLong(0);
            cursor.close();
        }
        return id;
    }
}
