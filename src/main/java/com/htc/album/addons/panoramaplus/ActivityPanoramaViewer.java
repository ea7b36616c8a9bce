/*
 * Decodes the image behind the intent's data uri and shows it in an ImageView inside a horizontal
 * scroller, so that a wide image can be panned sideways. onCreate builds the views before loading.
 * A missing uri or a failed decode finishes the activity before any image is set. The bitmap stays
 * in mBitmap for getPanorama.
 */
package com.htc.album.addons.panoramaplus;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.htc.album.AlbumUtility.Log;

import java.io.InputStream;

/**
 * Shows a panorama (the intent's data) at the screen's height, to be scrolled across.
 */
public class ActivityPanoramaViewer extends Activity {
    private static final String TAG = "ActivityPanoramaViewer";
    private ImageView mImageView = null;
    private Bitmap mBitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        mImageView = new ImageView(this);
        // With adjustViewBounds, the view's width can follow the bitmap's aspect ratio at the
        // scroller's full height. FIT_START pins the image to the left edge.
        mImageView.setAdjustViewBounds(true);
        mImageView.setScaleType(ImageView.ScaleType.FIT_START);
        scroller.addView(mImageView, new HorizontalScrollView.LayoutParams(
                HorizontalScrollView.LayoutParams.WRAP_CONTENT, HorizontalScrollView.LayoutParams.MATCH_PARENT));
        setContentView(scroller);

        Uri uri = getIntent() == null ? null : getIntent().getData();
        mBitmap = uri == null ? null : load(uri);
        if (mBitmap == null) {
            Log.w(TAG, "[onCreate] no panorama: " + uri);
            finish();
            return;
        }
        mImageView.setImageBitmap(mBitmap);
    }

    private Bitmap load(Uri uri) {
        // decodeStream reads the whole image at full size. An unopenable uri, a null stream,
        // undecodable data or any exception each give null, and try-with-resources closes the
        // stream.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.w(TAG, "[load] " + e);
            return null;
        }
    }

    /** The panorama shown, or null. */
    public Bitmap getPanorama() {
        return mBitmap;
    }

    @Override
    protected void onDestroy() {
        // Clearing the drawable drops the view's hold on the bitmap before teardown.
        if (mImageView != null) mImageView.setImageDrawable(null);
        super.onDestroy();
    }
}
