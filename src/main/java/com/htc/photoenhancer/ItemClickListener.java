/*
 * Handles a tap on a preset row by closing the popup, moving FilterTwoBar's bars to the preset's
 * temp and tint, recording the selection, notifying the value listener and setting the button
 * icon.
 */
package com.htc.photoenhancer;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

class ItemClickListener implements AdapterView.OnItemClickListener {
	final FilterTwoBar bar;

	ItemClickListener(FilterTwoBar mTwoBar) {
		bar = mTwoBar;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int nIndex, long id) {
		// dismiss the picker
		Log.d(FilterTwoBar.TAG, "ItemClickListener: nIndex = " + nIndex);
		bar.mTopPopup.dismiss();
		// The row index goes straight into the parallel preset tables, so the menu order must
		// match their order.
		int temp = PEConst.WHITEBALANCE_MODE_TEMP_VALUE[nIndex];
		int tint = PEConst.WHITEBALANCE_MODE_TINT_VALUE[nIndex];
		bar.mSelection = PEConst.WHITEBALANCE_MODE_MENU_ID[nIndex];

		bar.mFilterBar2.updateUI(tint, true);
		bar.mFilterBar1.updateUI(temp);
		if (bar.mOnValueChangeListener != null) {
			bar.mOnValueChangeListener.onValueChanged(bar.mSelection, temp, tint, true);
		}
		bar.mModeBtn.setImageResource(PEConst.WHITEBALANCE_MODE_ICON_RES[nIndex]);
	}
}
