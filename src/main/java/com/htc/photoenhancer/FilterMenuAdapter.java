/*
 * Supplies rows for a single-choice list of white-balance modes, each showing an icon, a one-line
 * label and a radio button. Row data comes from parallel arrays in PEConst indexed by position.
 * The row whose mode id equals the value given to setSelection is shown as checked. onCreate must
 * run before the list asks for views, because it creates the inflater that getView uses.
 */
package com.htc.photoenhancer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcRadioButton;

public class FilterMenuAdapter extends BaseAdapter {

	private static final String TAG = FilterMenuAdapter.class.getName();
	private Context mContext = null;
	private LayoutInflater mInflater = null; 
	/**
	 * Holds a mode id from WHITEBALANCE_MODE_MENU_ID, not a list position.
	 */
	private int mSelection = 0;

	public FilterMenuAdapter(Context context) {
		mContext = context;
	}

	public void onCreate() {
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {	
		// The count follows the label array, so the id and icon arrays, which getView indexes by
		// the same position, must be at least as long.
		return PEConst.WHITEBALANCE_MODE_MENU_RES.length;
	}

	@Override
	public Object getItem(int position) {
		return PEConst.WHITEBALANCE_MODE_MENU_ID[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so rows cannot be told apart by id.
		return 0;
	}

	public void setSelection(int selection) {
		mSelection = selection;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		
		// Recycled rows skip inflation and keep their cleared background; only the content below
		// is refreshed.
		if (convertView == null) {
			
			convertView = mInflater.inflate(
					R.layout.specific_enhancer_htc_list_item_whitebalance_menu,
					parent, false);
			convertView.setBackground(null);
		}
		
		if (convertView != null) {			

			// icon
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
			if (icon != null) {
				icon.setImageResource(PEConst.WHITEBALANCE_MODE_ICON_RES[position]);
			}
			
			// txt
			HtcListItem2LineText text = (HtcListItem2LineText) convertView
					.findViewById(R.id.txt_1x1);
			if (text != null) {
				text.setPrimaryText(PEConst.WHITEBALANCE_MODE_MENU_RES[position]);
				text.setSecondaryTextVisibility(View.GONE);
				text.setPrimaryTextStyle(R.style.darklist_primary_m);
			}			

			// radio button
			HtcRadioButton radioBtn = (HtcRadioButton) convertView
					.findViewById(R.id.radiobtn);
			if (radioBtn != null) {
				// The radio button neither takes focus nor handles clicks, so taps reach the list
				// row.
				radioBtn.setFocusable(false);
				radioBtn.setClickable(false);
				// Example: if the selection is the id stored at position 2, only that row is
				// checked. Every other row is explicitly unchecked, so a recycled view does not
				// keep an old check.
				if (mSelection == PEConst.WHITEBALANCE_MODE_MENU_ID[position]) {
					radioBtn.setChecked(true);
				} else {
					radioBtn.setChecked(false);
				}
			}
		}
		return convertView;
	}
}
