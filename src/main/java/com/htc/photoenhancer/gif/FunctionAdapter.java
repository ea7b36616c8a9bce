/*
 * Supplies an image-and-text list from two parallel resource arrays. The constructor pairs each
 * string with the drawable id at the same index. setContent binds an item to a view holder and
 * adds a pressed-state colour filter. setItem replaces an entry in place.
 */
package com.htc.photoenhancer.gif;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.widget.BaseImageTextAdapter;

import java.util.ArrayList;

public class FunctionAdapter extends BaseImageTextAdapter {
    private ArrayList<FunctionAdapterItem> mData = new ArrayList<FunctionAdapter.FunctionAdapterItem>();
    private Context mContext;
    public FunctionAdapter(Context context, int stringArrayResId, int drawableArrayResId) {
        super(context);
        mContext = context;
        String[] strings = context.getResources().getStringArray(stringArrayResId);
        TypedArray ta = context.getResources().obtainTypedArray(drawableArrayResId);
        // Both arrays must have the same length; otherwise construction fails with
        // IllegalStateException.
        if (strings.length != ta.length()) {
            throw new IllegalStateException("String count is not equal to drawable count!");
        }
        int length = strings.length;
        for (int i = 0; i < length; i++) {
            FunctionAdapterItem item = new FunctionAdapterItem();
            item.mString = strings[i];
            // An entry that is not a resource yields id 0.
            item.mDrawableResId = ta.getResourceId(i, 0);
            mData.add(item);
        }
        // A TypedArray must be recycled after use, and it is not read again after this.
        ta.recycle();
    }
    @Override
    public int getCount() {
        return mData.size();
    }
    @Override
    public FunctionAdapterItem getItem(int position) {
        return mData.get(position);
    }

    @Override
    protected void setContent(int position, ImageTextViewHolder holder) {
        FunctionAdapterItem item = getItem(position);
        // mutate() gives this drawable its own state, so the filter does not alter other users of
        // the same resource.
        ColorFilterStateDrawable d = new ColorFilterStateDrawable(mContext.getResources().getDrawable(item.mDrawableResId).mutate());
        d.addState(new int[]{android.R.attr.state_pressed}, new PorterDuffColorFilter(CustSkinnable.getColor_Overlay(mContext), PorterDuff.Mode.MULTIPLY));
        holder.mainImage.setImageDrawable(d);
        holder.text.setText(item.mString);
    }
    /**
     * No notify call is made; the change shows when setContent next binds this position.
     */
    public void setItem(int position, String string, int drawableResId) {
        FunctionAdapterItem item = mData.get(position);
        item.mString = string;
        item.mDrawableResId = drawableResId;
    }

    public static class FunctionAdapterItem {
        public String mString;
        public int mDrawableResId;
    }
}
