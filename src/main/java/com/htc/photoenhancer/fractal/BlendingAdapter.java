package com.htc.photoenhancer.fractal;

import android.content.Context;
import android.view.View;

import com.htc.photoenhancer.R;
import com.htc.photoenhancer.widget.BaseImageTextAdapter;

/**
 * This adapter is for blending options
 */

public class BlendingAdapter extends BaseImageTextAdapter {

    /**
     * Blending options for Fractal Shape effect
     */
    public static final Item[] SHAPE_BLENDING_ITEMS = new Item[] {
            new Item(5, R.drawable.pe_blending_normal, R.string.photo_enhancer_effect_blending_normal),
            new Item(1, R.drawable.pe_blending_add, R.string.photo_enhancer_effect_blending_add),
            new Item(2, R.drawable.pe_blending_lighten, R.string.photo_enhancer_effect_blending_lighten),
            new Item(4, R.drawable.pe_blending_dodge, R.string.photo_enhancer_effect_blending_dodge),
            new Item(3, R.drawable.pe_blending_overlay, R.string.photo_enhancer_effect_blending_overlay)
    };

    /**
     * Blending options for Double Exposure effect
     */
    public static final Item[] DOUBLE_EXPOSURE_BLENDING_ITEMS = new Item[] {
            new Item(0, R.drawable.pe_blending_normal, R.string.photo_enhancer_effect_blending_normal),
            new Item(1, R.drawable.pe_blending_add, R.string.photo_enhancer_effect_blending_add),
            new Item(2, R.drawable.pe_blending_lighten, R.string.photo_enhancer_effect_blending_lighten),
            new Item(4, R.drawable.pe_blending_dodge, R.string.photo_enhancer_effect_blending_dodge),
            new Item(3, R.drawable.pe_blending_overlay, R.string.photo_enhancer_effect_blending_overlay)
    };

    /**
     * Options in display order. A position in this array is what mSelectPos holds, not Item.mode.
     * The caller's array is kept as given, not copied.
     */
    private Item[] mData;
    private int mSelectPos = 0;
    /**
     * Position saved by enter(), so that leave(true) can restore it.
     */
    private int mSelectPosBackUp = 0;

    public BlendingAdapter(Context context, Item[] data) {
        super(context);
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Item getItem(int position) {
        // A position outside 0..getCount()-1 throws ArrayIndexOutOfBoundsException.
        return mData[position];
    }

    @Override
    protected void setContent(int position, ImageTextViewHolder holder) {
        Item item = getItem(position);
        holder.text.setText(item.stringId);
        holder.mainImage.setImageResource(item.imageId);
        // Every cell's focus rectangle is shown; it draws only on the cell the gallery selects.
        holder.focusRect.setVisibility(View.VISIBLE);
    }

    public void setSelectionPos(int pos) {
        mSelectPos = pos;
    }

    public int getSelectionPos() {
        return mSelectPos;
    }

    /**
     * Call this before the user starts changing the selection, to save the position that undo
     * returns to.
     */
    public void enter() {
        mSelectPosBackUp = mSelectPos;
    }

    /**
     * With bUndo false the current selection stays. With true it reverts to the position saved by
     * the last enter().
     */
    public void leave(boolean bUndo) {
        if (bUndo) {
            mSelectPos = mSelectPosBackUp;
        }
    }

    /**
     * The Item represents a blending mode.
     * The mode is the value which renderer uses,
     * the imageId is for the image of the blending view,
     * the stringId is for display text of the blending view.
     */
    public static class Item {
        /**
         * This is a renderer value, not an index. The two tables above give "normal" as 5 and 0.
         */
        public int mode;
        public int imageId;
        public int stringId;

        public Item(int mode, int imageId, int stringId) {
            this.mode = mode;
            this.imageId = imageId;
            this.stringId = stringId;
        }
    }
}
