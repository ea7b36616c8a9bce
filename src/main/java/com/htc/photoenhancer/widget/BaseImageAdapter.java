/*
 * Builds the reusable view for single-image gallery items: a frame holding one square image. The
 * holder is stored as the view's tag so that the base adapter's getView can reuse the view and
 * pass the holder to setContent.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.htc.photoenhancer.R;

/** Gallery items made of one image, as the effect screens' shape lists show them. */
public abstract class BaseImageAdapter extends BaseTwoWayGalleryAdapter<BaseImageAdapter.ImageViewHolder> {
    public static class ImageViewHolder extends BaseViewHolder {
        public ImageView mainImage;
    }

    public BaseImageAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createView(ViewGroup parent) {
        Context context = getContext();
        // One dimension gives both sides of the square image.
        int width = context.getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
        FrameLayout item = new FrameLayout(context);
        ImageViewHolder holder = new ImageViewHolder();
        holder.mainImage = new ImageView(context);
        // CENTER_INSIDE scales the image down to fit inside the square without cropping; it never
        // scales an image up.
        holder.mainImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        item.addView(holder.mainImage, new FrameLayout.LayoutParams(width, width));
        // getView reuses a view only when its tag is a holder, so the view must be tagged here.
        item.setTag(holder);
        return item;
    }
}
