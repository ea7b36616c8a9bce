/*
 * Shows a modal bubble list of white-balance modes anchored to a view, checks the mode that
 * matches a preset's current values, and reports a picked mode to the listener. showMenu creates
 * the popup, adapter and click listener once and reuses them. On every call it recomputes the
 * selection from the preset and sizes the popup to its widest row. Row i reads its menu id, label,
 * icon, temp and tint from the PEConst arrays at index i. mSelection holds a menu id, not a row
 * position, and both updateSelection and the click listener write it.
 */
package com.htc.photoenhancer.filters;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.lib1.cc.widget.ListPopupBubbleWindow;
import com.htc.photoenhancer.Effect.EffectStore;
import com.htc.photoenhancer.Effect.Preset;
import com.htc.photoenhancer.PEConst;
import com.htc.photoenhancer.R;

public class WhiteBalancePopup {

	public static interface OnItemSelectListener {
		/**
		 * nSelect is a value from WHITEBALANCE_MODE_MENU_ID rather than the row position, and icon
		 * is a drawable resource id.
		 */
		void onItemSelected(final int nSelect, int temp, int tint, int icon);
	}

	private final Context mContext;

	private ListPopupBubbleWindow mTopPopup = null;
	private FilterMenuAdapter mMenuAdapter = null;
	private ItemClickListener mItemClickListener = null;
	private final OnItemSelectListener mListener;

	/**
	 * Menu id of the selected mode; it is 0 when the preset's values match no mode.
	 */
	private int mSelection = 0;

	public WhiteBalancePopup(Context c, OnItemSelectListener l) {
		mContext = c;
		mListener = l;
	}

	public void showMenu(View v, Preset preset) {
		if (mTopPopup == null) {
			mTopPopup = new ListPopupBubbleWindow(mContext);
		}

		if (mMenuAdapter == null) {
			mMenuAdapter = new FilterMenuAdapter(mContext);
			mMenuAdapter.onCreate();
		}

		if (mItemClickListener == null) {
			mItemClickListener = new ItemClickListener();
		}

		// Recomputed on each call so that reopening the menu shows the preset's current values.
		updateSelection(preset);
		mMenuAdapter.setSelection(mSelection);

		mTopPopup.setAdapter(mMenuAdapter);
		mTopPopup.setModal(true);
		mTopPopup.setOnItemClickListener(mItemClickListener);

		// The width is the widest measured row capped at the display width in pixels; for example,
		// a 900 px row on a 720 px screen gives 720.
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		final int mPopupMaxWidth = dm.widthPixels;
		mTopPopup.setContentWidth(Math.min(measureContentWidth(mMenuAdapter),
				mPopupMaxWidth));
		mTopPopup.setInputMethodMode(2);
		mTopPopup.setAnchorView(v);
		mTopPopup.show();
	}

	/**
	 * Shows the popup again only if it is already open; a closed popup stays closed.
	 */
	public void onConfigurationChanged() {
		if (mTopPopup != null && mTopPopup.isShowing()) {
			mTopPopup.show();
		}
	}

	/**
	 * Reads the internal values of effects 1022 into temp and 1023 into tint; each stays 0 if
	 * absent, and if several effects share an id the last one wins.
	 */
	private void updateSelection(Preset preset) {
		int temp = 0;
		int tint = 0;
		
		for (final EffectStore.IEffect effect :preset.getEffects()) {					
			if ( effect != null && effect instanceof EffectStore.AbsImageFilterEffect  ) {
				final EffectStore.AbsImageFilterEffect morphoEffect = (EffectStore.AbsImageFilterEffect) effect;
				switch(morphoEffect.getEffectId()){
					case 1022:
						temp = morphoEffect.getInternalValue();
						break;
					case 1023:
						tint = morphoEffect.getInternalValue();
						break;
				}				
			}				
		}

		// Reset first so that a preset matching no mode gets 0. The first row where both temp and
		// tint are equal wins; a match at row 2 gives MENU_ID[2].
		mSelection = 0;
		for (int i = 0; i < PEConst.WHITEBALANCE_MODE_MENU_ID.length; ++i) {
			if (temp == PEConst.WHITEBALANCE_MODE_TEMP_VALUE[i] && tint == PEConst.WHITEBALANCE_MODE_TINT_VALUE[i]) {
				mSelection = PEConst.WHITEBALANCE_MODE_MENU_ID[i];
				break;
			}
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int nIndex,
				long id) {
			Log.d("WhiteBalancePopup", "ItemClickListener: nIndex = " + nIndex);
			mTopPopup.dismiss();
			
			int temp = PEConst.WHITEBALANCE_MODE_TEMP_VALUE[nIndex];
			int tint = PEConst.WHITEBALANCE_MODE_TINT_VALUE[nIndex];

			// Only the outer field changes here; the adapter's copy is refreshed the next time
			// showMenu runs.
			mSelection = PEConst.WHITEBALANCE_MODE_MENU_ID[nIndex];

			if (mListener != null) {
				mListener.onItemSelected(mSelection, temp, tint,
						PEConst.WHITEBALANCE_MODE_ICON_RES[nIndex]);
			}
		}
	}

	private class FilterMenuAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater = null;
		/**
		 * The adapter's own copy of the selected menu id, compared with each row's menu id to
		 * decide its radio state; it hides the outer field of the same name.
		 */
		private int mSelection = 0;

		public FilterMenuAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Has to run before getView, which inflates rows through mInflater.
		 */
		public void onCreate() {
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return PEConst.WHITEBALANCE_MODE_MENU_RES.length;
		}

		@Override
		public Object getItem(int nIndex) {
			return PEConst.WHITEBALANCE_MODE_MENU_ID[nIndex];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so clicks are resolved by position instead.
			return 0;
		}

		public void setSelection(int selectIndex) {
			mSelection = selectIndex;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			// Recycled views are only rebound; newly inflated rows have their background cleared.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.specific_enhancer_htc_list_item_whitebalance_menu, parent, false);
				convertView.setBackground(null);
			}

			if (convertView != null) {
				final ImageView icon = (ImageView) convertView
						.findViewById(R.id.icon);
				if (icon != null) {
					icon.setImageResource(PEConst.WHITEBALANCE_MODE_ICON_RES[pos]);
				}

				final HtcListItem2LineText txt = (HtcListItem2LineText) convertView
						.findViewById(R.id.txt_1x1);
				if (txt != null) {
					txt.setPrimaryText(PEConst.WHITEBALANCE_MODE_MENU_RES[pos]);
					txt.setSecondaryTextVisibility(View.GONE);
					txt.setPrimaryTextStyle(R.style.darklist_primary_m);
				}

				final HtcRadioButton radioBtn = (HtcRadioButton) convertView
						.findViewById(R.id.radiobtn);
				if (radioBtn != null) {
					// The radio button takes neither focus nor clicks, so taps go to the list row
					// and its item click listener.
					radioBtn.setFocusable(false);
					radioBtn.setClickable(false);
					if (mSelection == PEConst.WHITEBALANCE_MODE_MENU_ID[pos]) {
						radioBtn.setChecked(true);
					} else {
						radioBtn.setChecked(false);
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Each row is measured without size limits and the largest measured width is kept.
	 */
	private int measureContentWidth(FilterMenuAdapter adapter) {
		int maxWidth = 0;
		View itemView = null;
		int itemType = 0;

		final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		final int count = adapter.getCount();
		
		for (int i = 0; i < count; i++) {
			final int positionType = adapter.getItemViewType(i);
			if (positionType != itemType) {
				itemType = positionType;
			}
			// A null convertView makes every row a new view, so no row's measurement carries over
			// from the one before.
			itemView = adapter.getView(i, null, null);

			itemView.measure(widthMeasureSpec, heightMeasureSpec);

			maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
		}

		return maxWidth;
	}

}
