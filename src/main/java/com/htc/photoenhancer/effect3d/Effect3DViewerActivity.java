/*
 * Shows an image with the DimensionPlus effect for viewing only. A screen-fitted preview and a
 * progress dialog cover the screen until the renderer reports its first frame; the preview is then
 * hidden, its bitmap recycled and the dialog dismissed. The fragment receives the launching
 * Intent's extras with "type" set to 1 and is added only on first creation, since it is retained
 * afterwards. The save callbacks do nothing.
 */
package com.htc.photoenhancer.effect3d;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.htc.photoenhancer.DuoEffectBaseActivity;
import com.htc.photoenhancer.PEHandler;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.widget.IRendererCallback;

import java.nio.ByteBuffer;

public class Effect3DViewerActivity extends DuoEffectBaseActivity
									implements PEHandler.IOwnerStatusCallback,
											   IRendererCallback {
	private ImageView mImageView;
	
	@Override
	protected void onCreateInternal(Bundle savedInstanceState) {		
		setContentView(R.layout.specific_enhancer_fragment_activity);
		initView();
		
		DialogUtils.showProgressDialog(getFragmentManager(), false);
		// The retained fragment is restored after recreation, so it is added only on the first
		// creation.
		if (savedInstanceState == null) {
			setupFragment();
		}
	}

	@Override
	public void OnFileSaveCompleted(String mimeType, boolean success,
			String savedPath) {
		// Do nothing.
	}

	@Override
	public void onReadyToSave(ByteBuffer result, String srcFilePath,
			String saveFilePath, int width, int height) {
		// Do nothing.
	}
	
	@Override
	public boolean isOwnerFinishing() {
		return isFinishing();
	}

	@Override
	public void OnFirstFrameDrawn() {
		// View and dialog changes are posted to the UI thread, whichever thread the renderer calls
		// from.
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The view is hidden before its bitmap is recycled.
					mImageView.setVisibility(View.GONE);
					Drawable drawable = mImageView.getDrawable();
			        // Only a BitmapDrawable holds a bitmap that can be recycled; any other
			        // drawable is left as is.
			        if(drawable instanceof BitmapDrawable){     
			        	BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;     
						Bitmap bitmap = bitmapDrawable.getBitmap();     
						bitmap.recycle();     
			        }
					DialogUtils.dismissProgressDialog(getFragmentManager());
				}
		});
	}
	
	///////////////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////////////
	private void initView() {
		mImageView = (ImageView) findViewById(R.id.src_image);
		// The preview bitmap is owned by the ImageView and is released only through
		// OnFirstFrameDrawn.
		mImageView.setImageBitmap(
				ImageUtil.createFitScreenSizeBitmap(this, mSrcFilePath));
	}
	
	private void setupFragment() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		// Create DimensionPlusFragment and pass extras in intent as is to fragment
		Fragment fragment = new DimensionPlusFragment();
		Bundle extras = this.getIntent().getExtras();
		// Adds "type" = 1 to the extras that the fragment receives.
		extras.putInt("type", 1);
		fragment.setArguments(extras);
		fragment.setRetainInstance(true);
		
		// Added without a tag, unlike Effect3DActivity, which looks its fragment up by the tag
		// "main".
		ft.add(R.id.fragment_container, fragment);
		ft.commit();
	}
}
