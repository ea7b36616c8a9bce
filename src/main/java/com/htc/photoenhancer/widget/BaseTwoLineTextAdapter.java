/*
 * Builds the reusable view for text-only gallery items: two centred one-line labels stacked
 * vertically in a column. The holder keeps both labels, and the item stores the holder as its tag
 * for the base adapter to reuse and fill.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.photoenhancer.R;

/** Gallery items of two lines of text: a value above a name. */
public abstract class BaseTwoLineTextAdapter extends BaseTwoWayGalleryAdapter<BaseTwoLineTextAdapter.TwoLineTextViewHolder> {
    public static class TwoLineTextViewHolder extends BaseViewHolder {
        public TextView primaryText;
        public TextView secondaryText;
    }

    public BaseTwoLineTextAdapter(Context context) {
        super(context);
    }

    @Override
    protected View createView(ViewGroup parent) {
        Context context = getContext();
        int width = context.getResources().getDimensionPixelSize(R.dimen.enhancer_gallery_item_width);
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        TwoLineTextViewHolder holder = new TwoLineTextViewHolder();
        holder.primaryText = new TextView(context);
        // The fixed IDs let other code find each label inside the item.
        holder.primaryText.setId(R.id.primary_text);
        holder.secondaryText = new TextView(context);
        holder.secondaryText.setId(R.id.secondary_text);
        // Both labels get the same centring, single-line limit and item width. The primary label
        // is added first, so it sits above the secondary one.
        for (TextView t : new TextView[] {holder.primaryText, holder.secondaryText}) {
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            item.addView(t, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        item.setTag(holder);
        return item;
    }
}
