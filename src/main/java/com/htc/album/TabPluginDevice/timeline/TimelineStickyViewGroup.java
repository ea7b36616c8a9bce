/*
 * Wraps a timeline item view under a date header in a vertical layout, so the item can lead its
 * group. Binding sets the header from the media's sort base, shown as a long date, and then hands
 * the same call on to the wrapped item. Bitmap release, reset, focus, selection and indicator mode
 * are forwarded in the same way. setHeightRatio makes the item's height follow the width on each
 * measure.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

/**
 * The first item of a timeline group (under the host's sticky menu): a header with the group's
 * date above the item. The item itself stays the wrapped view item, to which binding is handed on.
 */
public class TimelineStickyViewGroup extends LinearLayout implements IItemLayoutBinder {
    private final ILayoutBinder mItem;
    private final TextView mHeader;
    /** The item's height as a share of its width (0: the item's own height). */
    private float mHeightRatio = 0.f;

    public TimelineStickyViewGroup(Context context, ILayoutBinder item, IStickyMenuCallback stickyMenuCallback) {
        super(context);
        setOrientation(VERTICAL);
        mItem = item;
        mHeader = new TextView(context);
        addView(mHeader, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The wrapped item's main view is added as the second child, below the header.
        addView(item.getMainView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setHeightRatio(float ratio) {
        mHeightRatio = ratio;
        // A new ratio changes the item's height, so a layout pass is requested.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mHeightRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The item's layout params are changed before the layout measures, so the ratio takes
            // effect in this same pass. E.g. a width of 1080 with a ratio of 0.75 gives 810 px.
            mItem.getMainView().getLayoutParams().height = (int) (width * mHeightRatio);
        } else {
            // A ratio of 0 or less returns the item to its own height.
            mItem.getMainView().getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
        // The sort base is read as milliseconds for the Date; a null media clears the header.
        mHeader.setText(media == null ? "" : android.text.format.DateFormat.getLongDateFormat(context)
                .format(new java.util.Date(media.getSortBase())));
        mItem.bindMedia(context, position, media, bitmapDrawable);
    }

    @Override
    public void onBitmapReleased() {
        mItem.onBitmapReleased();
    }

    @Override
    public void removeFromParent() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        // Reports the wrapped item's identity, so the host treats the group as that kind of item.
        return mItem.viewIdentity();
    }

    @Override
    public void reset() {
        mHeader.setText("");
        mItem.reset();
    }

    @Override
    public void setFocused(boolean focused) {
        // These calls reach the item only when it implements the wider interface; otherwise they
        // are dropped.
        if (mItem instanceof IItemLayoutBinder) ((IItemLayoutBinder) mItem).setFocused(focused);
    }

    @Override
    public void setItemSelected(boolean selected) {
        if (mItem instanceof IItemLayoutBinder) ((IItemLayoutBinder) mItem).setItemSelected(selected);
    }

    @Override
    public void setMode(IndicatorImage.INDICATOR_MODE mode) {
        if (mItem instanceof IItemLayoutBinder) ((IItemLayoutBinder) mItem).setMode(mode);
    }
}
