/*
 * Picker for choosing clips to remove. It shows the same overlay layout as the content picker, but
 * with a RemoveClipsContentPicker whose grid uses 4 columns in portrait and 5 in landscape. Done
 * returns the selected Uris to the caller in EXTRA_STREAM with RESULT_OK; Cancel, the back key and
 * back/up finish without setting a result. The overlay insets are reapplied before the picker is
 * built and on each configuration change.
 */
package com.htc.videohighlights;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import com.htc.videohighlights.fragment.picker.RemoveClipsContentPicker;
import com.htc.videohighlights.fragment.picker.BaseContentPicker.DummyAnimationChecker;
import com.htc.videohighlights.fragment.view.ContentGridView;
import com.htc.videohighlights.layout.MyFrameLayout;
import com.htc.videohighlights.resources.R;
import com.htc.videohighlights.widget.VHFooter;

import java.util.ArrayList;

public class RemoveClipsSelectActivity extends BasePickerActivity {

	String TAG = "ClipRemoveSelectActivity";
	private ViewGroup mViewGroup;

	protected View createContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{

		mViewGroup = (ViewGroup) inflater.inflate(R.layout.vh_full_content_picker_overlay, null);
		VHFooter footer = (VHFooter)mViewGroup.findViewById(R.id.footer);
		if(footer != null){
			footer.ReverseLandScapeSequence(true);
		}
		mViewGroup.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				ArrayList<Uri> UriList;
				UriList = ((RemoveClipsContentPicker) mBasePicker ).getSelectedUris();
				Intent intent = new Intent() ;
				// The caller reads the selected Uris from the EXTRA_STREAM extra of the result
				// intent.
				intent.putExtra(Intent.EXTRA_STREAM, UriList);
				setResult(RESULT_OK, intent);
				finish();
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
		BaseContentPicker contentPicker ;
		Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int rotation = defaultDisplay.getRotation();
		// Portrait rotations give 4 columns and landscape ones give 5; any other value keeps the
		// default of 4.
		int numColumns = 4;
		switch (rotation)
		{
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			numColumns = 4;
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			numColumns = 5;
			break;
		}

		// Insets are applied before the picker is built; configMode only acts when the testover
		// view is found among the activity's views.
		configMode();
		DummyAnimationChecker options = new DummyAnimationChecker();
		contentPicker = new RemoveClipsContentPicker(this, this.getApplicationContext(), this.mPlayer
				,mViewGroup, (ContentGridView) mViewGroup.findViewById(R.id.content_view), numColumns, options ,true);
		
		contentPicker.setScrollEnabled(true);
		return contentPicker;
	}

	protected void onBackUpClick(View view)
	{
		this.finish();
	}


	public void onConfigurationChanged(Configuration newConfig)
	{
		// Both orientations reapply the insets, and only the column count differs (5 in landscape,
		// 4 otherwise); the grid is redrawn before the base class sees the change.
		ContentPicker contentPicker = (ContentPicker) this.mBasePicker;
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			configMode();
			contentPicker.setNumFreindContentColumns(5);
		}
		else
		{
			configMode();
			contentPicker.setNumFreindContentColumns(4);
		}
		contentPicker.updateView();
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Re-applies the status, action and navigation bar insets of the overlay layout.
	 */
	private void configMode(){
		MyFrameLayout testover = (MyFrameLayout) findViewById(R.id.testover);
		if(testover != null){
			testover.setInsetStatusBar(true);
			testover.setInsetActionBar(true);
			testover.setInsetNavigationBar(true);
			testover.adjustLayout();
		}
	}
	
	public boolean onKeyDown(int keycode, KeyEvent event)
	{
		boolean processed = false;

		switch (keycode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back finishes without setting a result, as Cancel does.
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
	 * Unlike the content picker, this disables both select all and deselect all whenever a menu is
	 * held, whatever the selection counts are.
	 */
	final void updatMenu(BaseContentPicker picker) {
		if(mMenu != null) {
			int count = mMenu.size();
			for(int i = 0;i < count;i++){
				MenuItem item = mMenu.getItem(i);
				int id = item.getItemId();
				if(id == R.id.item_selectall) {
						item.setEnabled(false);
				}else if(id == R.id.item_deselectall){
						item.setEnabled(false);			
				}
			}
		}
	
	}
	
	/**
	 * Inflates no menu and stores nothing, so mMenu stays null and updatMenu skips its loop.
	 */
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return true;
	}
	
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		boolean ret = false ;
		int id = item.getItemId();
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
