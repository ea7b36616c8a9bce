/*
 * Shows the photos passed in the launching intent as a selectable grid and forwards the chosen
 * ones to AlbumPickerActivity. The adapter subclass keeps the Save button label in step with the
 * selected count after the initial load and after each tap. Save stops the image loader and
 * filters the items with getPositiveImageInfoWrappers. It then either launches the picker and
 * closes this screen, or shows a toast when nothing is selected.
 */
package com.htc.imagematch.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.htc.imagematch.ImageInfoWrapper;
import com.htc.imagematch.MyFrameLayout;
import com.htc.imagematch.utils.Utils;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooterTextButton;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.visual_search.R;

import java.util.ArrayList;
import java.util.List;

public class ImageStoreActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = ImageStoreActivity.class.getSimpleName();
	
	private HtcGridView mGridPhoto;
	private ImageAdapter mImageAdapter;
	private HtcFooterTextButton mBtnSave;

	@Override
	protected void setupActionBarContainer(ActionBarContainer actionBarContainer) {
		super.setupActionBarContainer(actionBarContainer);
		ActionBarText actionBarText = new ActionBarText(getApplicationContext());
		actionBarText.setPrimaryText(getString(R.string.title_activity_store));
		actionBarContainer.addView(actionBarText);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_store);
		initView();
		List<ImageInfoWrapper> selectImageInfoWrappers = (ArrayList<ImageInfoWrapper>)getIntent().getSerializableExtra("intent.selected.photos");
		// addAll is overridden below, so the Save label already shows the count the list arrives
		// with.
		this.mImageAdapter.addAll(selectImageInfoWrappers);
	}
	
	private void initView() {
		MyFrameLayout myFramelLayout = (MyFrameLayout) findViewById(R.id.frame);
        myFramelLayout.addView(new View(this));
        myFramelLayout.setInsetActionBar(true);
        myFramelLayout.setInsetStatusBar(true);
        
        this.mImageAdapter = new ImageAdapter(this);
        this.mGridPhoto = (HtcGridView) findViewById(R.id.grid_photo);
        this.mGridPhoto.setSelector(Utils.getDrawableGridViewSelector(this));
        this.mGridPhoto.setAdapter(this.mImageAdapter);
        this.mGridPhoto.setOnItemClickListener(this.mImageAdapter);
        this.mBtnSave = (HtcFooterTextButton) findViewById(R.id.btn_save);
        // The label starts at zero; the adapter's addAll sets the real count right after.
        this.mBtnSave.setText(HtcResUtil.toUpperCase(this, getString(R.string.button_save_num, 0)));
        this.mBtnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The loader is stopped and its memory cache cleared on any click routed here, before the
		// id is checked.
		if (mImageLoader != null) {
			mImageLoader.stop();
			mImageLoader.clearMemoryCache();
		}
		if (v.getId() == R.id.btn_save) {
			this.startAlbumPickerActivity(mImageAdapter.getAllItems());
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back finishes with the same fade used when moving forward, instead of the default
		// transition.
		finish();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	private void startAlbumPickerActivity(List<ImageInfoWrapper> imageInfoWrappers) {
		// Only the items that pass getPositiveImageInfoWrappers are sent on; a null or empty
		// result keeps the user here and shows a toast.
		ArrayList<ImageInfoWrapper> selectImageInfoWrappers = ImageInfoWrapper.getPositiveImageInfoWrappers(imageInfoWrappers, false);
		if (selectImageInfoWrappers != null && selectImageInfoWrappers.size() > 0) {
			Intent intent = new Intent(this, AlbumPickerActivity.class);
			intent.putExtra("intent.selected.photos", selectImageInfoWrappers);
	        startActivity(intent);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			// This screen finishes after launching the picker, so Back from the picker skips it.
			finish();
		} else {
			showToast(getString(R.string.toast_no_selected_images));
		}
	}
	
	/**
	 * Extends the shared image adapter only to refresh the Save label after each tap and each bulk
	 * load.
	 */
	private class ImageAdapter extends com.htc.imagematch.ImageAdapter {

		public ImageAdapter(Context context) {
			super(context, ImageStoreActivity.this.mImageLoader);
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			super.onItemClick(parent, view, position, id);
			// The label is rebuilt after the super call, so the count includes the change the tap
			// made.
			mBtnSave.setText(HtcResUtil.toUpperCase(ImageStoreActivity.this, getString(R.string.button_save_num, mImageAdapter.getSelectedCount())));
		}
		
		@Override
		public void addAll(List<ImageInfoWrapper> list) {
			super.addAll(list);
			mBtnSave.setText(HtcResUtil.toUpperCase(ImageStoreActivity.this, getString(R.string.button_save_num, mImageAdapter.getSelectedCount())));
		}
	}
}
