/*
 * Holds one list item's section number and separator flags for the HtcListItemSeparable queries.
 * Two items separate unless both are this type with equal section ids.
 */
package com.htc.album.widget;

import com.htc.widget.HtcListItemSeparable;

public class HtcListItemSectionItem implements HtcListItemSeparable {
	private int		mSectionId;
	/**
	 * Starts true, so the separator is drawn until setShouldDraw(false) is called.
	 */
	private boolean mShouldDraw = true;
	private boolean mStartsBlack;
	private boolean mEndsBlack;

	public HtcListItemSectionItem(int sectNum) {
		mSectionId 		= sectNum;
		mStartsBlack 	= false;
		mEndsBlack 		= false;
	}
	
	public HtcListItemSectionItem(int sectNum, boolean sBlack, boolean eBlack) {
		mSectionId = sectNum;
		mStartsBlack= sBlack;
		mEndsBlack	= eBlack;
	}

	public void setSectionId(int sectNum) {
		mSectionId = sectNum;
	}

	/**
	 * Sets whether the separator should be drawn on this item.
	 */
	public void setShouldDraw(boolean should) {
		mShouldDraw = should;
	}

	@Override
	public boolean shouldDrawOnThis() {
		return mShouldDraw;
	}

	@Override
	public boolean shouldSeparate(Object listitem) {
		// Null and other types keep this true and always separate. Example: ids 3 and 3 give
		// false, 3 and 4 give true.
		boolean should = true;
		if (listitem == null)
			;
		else if (listitem instanceof HtcListItemSectionItem) {
			HtcListItemSectionItem other = (HtcListItemSectionItem) listitem;
			should = (other.mSectionId != mSectionId);
		}
		return should;
	}

	@Override
	public boolean startsBlack() {
		return mStartsBlack;
	}

	@Override
	public boolean endsBlack() {
		return mEndsBlack;
	}
}
