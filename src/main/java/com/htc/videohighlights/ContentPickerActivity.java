/*
 * Full-screen content picker: it inflates an overlay with Done and Cancel buttons and builds a
 * ContentPicker grid whose column count follows the screen orientation. It keeps the select-all
 * and deselect-all menu entries in step with the selection. Done saves the selection and returns
 * RESULT_OK, while Cancel, the back key and back/up just finish. createBasePicker reads
 * mViewGroup, so createContentView must have run first.
 */
package com.htc.videohighlights;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.htc.videohighlights.fragment.picker.BaseContentPicker;
import com.htc.videohighlights.fragment.picker.BasePicker;
import com.htc.videohighlights.fragment.picker.ContentPicker;
import com.htc.videohighlights.fragment.picker.BaseContentPicker.DummyAnimationChecker;
import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.resources.R;
import com.htc.videohighlights.widget.VHFooter;

public class ContentPickerActivity extends BasePickerActivity {

	static String TAG = "ContentPickerActivity";

	private ViewGroup mViewGroup;

	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		// Inflated without a parent and kept in mViewGroup, which createBasePicker later searches
		// for the content grid.
		mViewGroup = (ViewGroup) inflater.inflate(R.layout.vh_full_content_picker_overlay, null);
		VHFooter footer = (VHFooter)mViewGroup.findViewById(R.id.footer);
		if(footer != null){
			footer.ReverseLandScapeSequence(true);
		}
		mViewGroup.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				selectFaceAndFinish();
			}
		});
		mViewGroup.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				finish();
			}
		});
		return mViewGroup;
	}

	protected BasePicker createBasePicker()
	{
		Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = defaultDisplay.getRotation();
		// Portrait rotations (0 and 180) give 3 columns and landscape ones (90 and 270) give 5;
		// any other value keeps the default of 3.
		int numColumns = 3;
		switch (rotation)
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			numColumns = 3;
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			numColumns = 5;
			break;
		}

		DummyAnimationChecker options = new DummyAnimationChecker();
		ContentPicker contentPicker = new ContentPicker(this, this.getApplicationContext(), this.mPlayer, this.mViewGroup, (ContentGridView) mViewGroup.findViewById(R.id.content_view), numColumns, options, true);
		contentPicker.setForceNoCollaborateEvent(true);
		contentPicker.setScrollEnabled(true);
		return contentPicker;
	}

	protected void onBackUpClick(View view)
	{
		this.finish();
	}

	/** Done: the picked content goes into the project, then the picker closes with RESULT_OK. */
	void selectFaceAndFinish()
	{
		((BaseContentPicker) mBasePicker).save(false);
		setResult(RESULT_OK);
		finish();
	}


	public void onConfigurationChanged(Configuration newConfig)
	{
		// Same 3/5 column rule as createBasePicker, but it is chosen from the configuration
		// orientation rather than the display rotation; the grid is redrawn before the base class
		// handles the change.
		ContentPicker contentPicker = (ContentPicker) this.mBasePicker;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			contentPicker.setNumFreindContentColumns(5);
		}
		else
		{
			contentPicker.setNumFreindContentColumns(3);
		}
		contentPicker.updateView();
		super.onConfigurationChanged(newConfig);
	}


	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		boolean processed = false;
		switch (keycode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back finishes without setting a result, so the caller gets the default canceled
			// result, just as with Cancel.
			finish();
			processed = true;
			break;
		default:
			processed = super.onKeyDown(keycode, event);
			break;
		}
		return processed;
	}

	protected BasePicker.PickerListener createPickerListener() {
		// The picker is read once here, so the listener keeps using this instance even if
		// mBasePicker changes later.
		final BaseContentPicker picker = (BaseContentPicker)mBasePicker;
		return new BasePicker.PickerListener() {
			public void onSingleItemSelect(String caller, String event, Object... args) 
			{
				Log.d(TAG, caller + ", onSingleItemSelect, select = "  +picker.getSelecteditemCount()+ " , all = "  +picker.getAllItemsCount());
				updatMenu(picker);
				
			}
			public void onMultipleItemsSelect(String caller, java.util.List<String> paths, Object... args) {
			}
		};
	}
	
	private Menu mMenu;
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu. Select all is enabled only while
	 * fewer items are selected than exist, and deselect all only while at least one is selected.
	 * E.g. 4 of 4 selected disables select all and enables deselect all; 0 of 4 does the reverse.
	 */
	final void updatMenu(BaseContentPicker picker) {
		if(mMenu != null) {
			int count = mMenu.size();
			for(int i = 0;i < count;i++){
				MenuItem item = mMenu.getItem(i);
				int id = item.getItemId();
				if(id == R.id.item_selectall){
					if(picker.getSelecteditemCount() >= picker.getAllItemsCount() ) {
						//all items selected, disable item_selectall
						item.setEnabled(false);
					}else {
						item.setEnabled(true);
					} 
					continue;
					
				}else if(id == R.id.item_deselectall){
					if(picker.getSelecteditemCount() == 0 ) {
						//no item selected, disable item_deselectall
						item.setEnabled(false);
					}else {
						item.setEnabled(true);
					} 
					
					continue;
				}
			}
		}
	}
	
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		getMenuInflater().inflate(R.menu.vh_contentpicker_menu, menu);
		// Kept so that selection callbacks can later update which menu items are enabled.
		mMenu = menu;
		updatMenu((BaseContentPicker) mBasePicker);
		return true;
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false ;
		int id = item.getItemId();
		// Select all and deselect all go to the picker; any other item falls through to the base
		// class.
		if (id == R.id.item_selectall) {
			((BaseContentPicker)mBasePicker).selectAll();
			ret = true;
		}  else if(id == R.id.item_deselectall){
			((BaseContentPicker)mBasePicker).deselectAll();
			ret = true;
		}else {
			ret = super.onMenuItemSelected(featureId,item);
		}
		return ret;
	}

}
