/*
 * Builds the reusable view for image-and-label gallery items. The view is a vertical column: a
 * square frame stacking the main image, an overlay image and a focus frame, with a one-line label
 * below it. The holder keeps all four views and is stored as the item's tag for the base adapter's
 * reuse and setContent. The overlay and the frame start invisible, and filling the holder decides
 * whether they show.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.photoenhancer.R;

/** Gallery items made of an image (with an overlay and a focus frame) above a label. */
public abstract class BaseImageTextAdapter extends BaseTwoWayGalleryAdapter<BaseImageTextAdapter.ImageTextViewHolder> {
    public static class ImageTextViewHolder extends BaseViewHolder {
        public ImageView mainImage;
        public ImageView customImage;
        public View focusRect;
        public TextView text;
    }

    public BaseImageTextAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createView(ViewGroup parent) {
        Context context = getContext();
        int width = context.getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageTextViewHolder holder = new ImageTextViewHolder();
        FrameLayout frame = new FrameLayout(context);
        holder.mainImage = new ImageView(context);
        // CENTER_CROP fills the whole square and cuts off whatever overflows it.
        holder.mainImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.customImage = new ImageView(context);
        // The overlay image sits above the main image and stays hidden until content code shows
        // it.
        holder.customImage.setVisibility(View.INVISIBLE);
        holder.focusRect = new View(context);
        GradientDrawable border = new GradientDrawable();
        // The border is 1/24 of the item width and at least 1 px. For example, a 240 px item gets
        // a 10 px border, and a 20 px item gets 0, which is raised to 1.
        border.setStroke(Math.max(1, width / 24), Color.rgb(255, 170, 0));
        // shown on the item the gallery selects, whose adapter makes the frame visible
        StateListDrawable focus = new StateListDrawable();
        // Selected is the only state that has a drawable, so in every other state the frame draws
        // nothing even when it is visible.
        focus.addState(new int[] {android.R.attr.state_selected}, border);
        holder.focusRect.setBackground(focus);
        holder.focusRect.setVisibility(View.INVISIBLE);
        // The order of addView sets the stacking: the main image at the bottom, then the overlay,
        // then the focus frame on top. All three use the same square size.
        frame.addView(holder.mainImage, new FrameLayout.LayoutParams(width, width));
        frame.addView(holder.customImage, new FrameLayout.LayoutParams(width, width));
        frame.addView(holder.focusRect, new FrameLayout.LayoutParams(width, width));
        item.addView(frame);
        holder.text = new TextView(context);
        holder.text.setId(R.id.text);
        holder.text.setGravity(Gravity.CENTER);
        holder.text.setSingleLine(true);
        // The label is as wide as the image and held to one line, so long names do not widen the
        // item.
        item.addView(holder.text, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        item.setTag(holder);
        return item;
    }
}
