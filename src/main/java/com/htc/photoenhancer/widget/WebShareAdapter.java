/*
 * Builds the rows of a share dialog from arrays of string resource ids. Row 0 is a non-selectable
 * description. Rows 1 and 2 are radio rows with a primary and an optional secondary string, and
 * row 1 is drawn checked. For rows 0 to 2 a new view is inflated on every call.
 */
package com.htc.photoenhancer.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.photoenhancer.R;

public class WebShareAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	/**
	 * Each inner array holds string resource ids: the first is the main text, and an optional
	 * second is the secondary text.
	 */
	protected int[][] mStringOptions; //skip RadioButton @ position == 0
	
	public WebShareAdapter(Context context, int[][] stringOptions) {
		mInflater = LayoutInflater.from(context);
		mStringOptions = stringOptions;
	}

	/**because skip RadioButton @ position == 0*/
	@Override
	public boolean isEnabled(int position) {
		return position == 0 ? false : super.isEnabled(position);
	}
	
	@Override
	public int getCount() {
		return mStringOptions.length;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data object; getView reads the text straight from mStringOptions.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows 0 to 2 ignore convertView and inflate one of two layouts each time.
		switch(position) {
			case 0:
				convertView = mInflater.inflate(R.layout.common_enhancer_web_share_description, parent, false);
				
				TextView description = (TextView)convertView.findViewById(R.id.dlg_decription);
				description.setText(mStringOptions[position][0]);
				break;
		
			case 1:
			case 2:
				convertView = mInflater.inflate(R.layout.common_enhancer_web_share_dialog, parent, false);
				
				HtcListItem2LineText item2LineText = (HtcListItem2LineText) convertView.findViewById(R.id.dlg_options);
				HtcRadioButton radioButton = (HtcRadioButton) convertView.findViewById(R.id.dlg_radio_button);
				// The radio button is made neither focusable nor clickable, so taps go to the list
				// row and the checked state comes only from the position check below.
				radioButton.setFocusable(false);
				radioButton.setClickable(false);
				
				item2LineText.setPrimaryText(mStringOptions[position][0]);
				// A second resource id shows a multi-line secondary text; without one the
				// secondary line is set to GONE.
				if(mStringOptions[position].length>1) {
					item2LineText.setSecondaryTextVisibility(View.VISIBLE);
					item2LineText.setSecondaryText(mStringOptions[position][1]);
					item2LineText.setSecondaryTextSingleLine(false);
				} else {
					item2LineText.setSecondaryTextVisibility(View.GONE);
				}
				
				// Row 1 is always drawn checked; the adapter keeps no selection state.
				if(position == 1) radioButton.setChecked(true);
				break;

			// Positions past 2 return convertView as it was passed in.
			default:
				break;
		}
		
		return convertView;
	}

}
