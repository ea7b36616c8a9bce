/*
 * Holds the fixed table of drawer entries and the value type for one row: an Item, an icon id and
 * up to two string ids. The constructor chooses the row's ViewType from which text ids are
 * non-zero. As listed, every entry passes 0 as its secondary id, so all six rows are ONE_LINE.
 */
package com.htc.photoenhancer.drawer;

import com.htc.photoenhancer.R;

public final class DrawerListData {

	/**
	 * Array order is display order; the adapter takes positions from this array and ids from Item
	 * ordinals.
	 */
	static final DrawerListData[] DATAS = {
		new DrawerListData(Item.HOME, 
				R.drawable.icon_btn_set_as_home_light, 
				R.string.photo_enhancer_title_home, 
				0),
		new DrawerListData(Item.RECENTLY_USED, 
				R.drawable.icon_btn_postpone_light, 
				R.string.photo_enhancer_title_recently_used,
				0),
		new DrawerListData(Item.BASIC_EDITS, 
				R.drawable.icon_btn_edit_light, 
				R.string.photo_enhancer_title_basic_edits, 
				0),
		new DrawerListData(Item.PHOTO_BOOTH, 
				R.drawable.icon_btn_photo_booth_light,
				R.string.photo_enhancer_title_photo_booth,
				0),
		new DrawerListData(Item.EFFECTS, 
				R.drawable.icon_btn_effect_light, 
				R.string.actionbar_title_name_effects,
				0),
		new DrawerListData(Item.TOUCH_UP, 
				R.drawable.icon_btn_beautify_light, 
				R.string.retouch_effect_beautify,
				0),
	};

	public static enum Item { HOME, RECENTLY_USED, BASIC_EDITS, PHOTO_BOOTH, EFFECTS, TOUCH_UP }
	/**
	 * Ordinals serve as adapter view types, so adding a value changes getViewTypeCount and the
	 * recycle pools.
	 */
	enum ViewType { ONE_LINE, TWO_LINE, SEPARATOR }

	private Item mItem;
	private ViewType mViewType;
	private int mIconResId;
	private int mTextPrimaryResId;
	private int mTextSecondaryResId;

	public DrawerListData(
			final Item item, 
			final int iconResId, 
			final int textPrimaryResId, 
			final int textSecondaryResId) {
		mItem = item;
		mIconResId = iconResId;
		mTextPrimaryResId = textPrimaryResId;
		mTextSecondaryResId = textSecondaryResId;
		// Zero means no string. For example (HOME, icon, title, 0) gives ONE_LINE, and only both
		// ids non-zero gives TWO_LINE. A zero primary with a non-zero secondary is still ONE_LINE.
		if (textPrimaryResId != 0 && textSecondaryResId != 0) {
			mViewType = ViewType.TWO_LINE;
		}
		else {
			mViewType = ViewType.ONE_LINE;
		}
	}

	public Item getItem() { return mItem; }
	public ViewType getViewType() { return mViewType; }
	public int getIconResId() { return mIconResId; }
	public int getTextPrimaryResId() { return mTextPrimaryResId; }
	public int getTextSecondaryResId() { return mTextSecondaryResId; }
	public int getTextSeperatorResId() { 
		// Separators have no separate label field and reuse the primary text id, so this accessor
		// refuses every other type.
		if (mViewType != ViewType.SEPARATOR) {
			throw new UnsupportedOperationException("Only " + ViewType.SEPARATOR + " can use this method.");
		}
		return mTextPrimaryResId; 
	}

}
