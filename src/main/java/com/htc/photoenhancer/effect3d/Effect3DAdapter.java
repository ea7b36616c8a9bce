/*
 * Supplies an image-and-text list with entries built from two parallel resource arrays, one of
 * strings and one of drawables, paired by index. Each row shows its icon and label and makes the
 * focus rectangle visible.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.htc.photoenhancer.widget.BaseImageTextAdapter;

import java.util.ArrayList;

public class Effect3DAdapter extends BaseImageTextAdapter {
	
	public static class Effect3DAdapterItem {
		public String mString;
		public int mIconId;
	}
	
	private ArrayList<Effect3DAdapterItem> mData = new ArrayList<Effect3DAdapterItem>();
	
	public Effect3DAdapter(Context context, int StringArrayResId, int TypedArrayResId) {
		super(context);
		
		// Add string and image icon to data
		String[] strings = context.getResources().getStringArray(StringArrayResId);
		TypedArray ta = context.getResources().obtainTypedArray(TypedArrayResId);
		// The arrays must have equal lengths, for example 4 strings and 4 drawables; a mismatch
		// throws before any entry is added.
		if (strings.length != ta.length()) {
			throw new IllegalStateException("String count is not equal to drawable count!");
		}
		
		for (int i = 0, sz = strings.length; i < sz; i++) {
			Effect3DAdapterItem item = new Effect3DAdapterItem();
			item.mString = strings[i];
			// A slot that is not a resource yields id 0.
			item.mIconId = ta.getResourceId(i, 0);
			
			mData.add(item);
		}
		// Entries keep only the ids, so the TypedArray can be released once the loop ends.
		ta.recycle();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Effect3DAdapterItem getItem(int pos) {
		// A position outside 0 to getCount()-1 throws IndexOutOfBoundsException.
		return mData.get(pos);
	}
	
	@Override
	protected void setContent(int pos, ImageTextViewHolder holder) {
		final Effect3DAdapterItem item = getItem(pos);
		
		holder.mainImage.setImageResource(item.mIconId);
		holder.text.setText(item.mString);	
		holder.focusRect.setVisibility(View.VISIBLE);
	}
}
