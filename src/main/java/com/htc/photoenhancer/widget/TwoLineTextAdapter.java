/*
 * Adapts a list of two-string items to the two-line rows of the base adapter, writing each item's
 * strings into a row holder's primary and secondary text views.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;

import java.util.List;

public class TwoLineTextAdapter extends BaseTwoLineTextAdapter {

	/**
	 * Held by reference as given; getCount and getItem read this list directly.
	 */
	private List<TwoLineTextItem> mObjects;

	public TwoLineTextAdapter(Context context, List<TwoLineTextItem> objects) {
		super(context);
		mObjects = objects;
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public TwoLineTextItem getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public void setContent(final int position, final TwoLineTextViewHolder holder) {
		final TwoLineTextItem item = getItem(position);
		holder.primaryText.setText(item.primary);
		holder.secondaryText.setText(item.secondary);
	}

	public static class TwoLineTextItem {
		public String primary;
		public String secondary;
	}
}
