/*
 * A horizontal row holding a 128-pixel square cover and a single-line name, bound by the list's
 * layout binder from a GalleryMedia and its drawable; reset and onBitmapReleased clear it for
 * reuse.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

/** A list row of one collection: its cover and its name (a picker's row offers no more). */
public class AlbumListViewSingleItem extends LinearLayout implements ILayoutBinder {
    protected final boolean mIsPicker;
    private final ImageView mCover;
    private final TextView mName;
    private ISunnyScene mScene = null;

    public AlbumListViewSingleItem(Activity activity, boolean isPicker) {
        super(activity);
        mIsPicker = isPicker;
        mCover = new ImageView(activity);
        mCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mCover, new LayoutParams(128, 128));
        mName = new TextView(activity);
        mName.setSingleLine(true);
        addView(mName, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** The scene the row's taps go to. */
    public void setSunnySceneReference(ISunnyScene scene) {
        mScene = scene;
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
        // A null media leaves the name empty; the drawable is set even when it is null.
        mName.setText(media == null ? null : media.getDisplayName());
        mCover.setImageDrawable(bitmapDrawable);
    }

    @Override
    public void onBitmapReleased() {
        // Only the image is dropped, so the name stays while the bitmap is released.
        mCover.setImageDrawable(null);
    }

    @Override
    public void removeFromParent() {
        // Detaches only when the parent is a ViewGroup; a row with no parent is left as it is.
        if (getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) getParent()).removeView(this);
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        // 0 for a plain row; AlbumItemRow reports 2.
        return 0;
    }

    @Override
    public void reset() {
        mName.setText(null);
        mCover.setImageDrawable(null);
    }
}
