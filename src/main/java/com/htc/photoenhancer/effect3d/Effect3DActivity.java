/*
 * Hosts one of two 3D effect fragments, chosen by the "effect_type" extra, over a screen-fitted
 * preview of the source image, and keeps a progress dialog up until the renderer reports its first
 * frame. When a save finishes, it copies the source file's last-modified time onto the saved file
 * and has the media scanner index it. Scan completion then returns the path, URI and save type to
 * the caller in a result Intent, which the fragment tagged "main" may amend first. The fragment is
 * added only on first creation and is retained and found again by tag afterwards.
 */
package com.htc.photoenhancer.effect3d;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.DuoEffectBaseActivity;
import com.htc.photoenhancer.PEHandler;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.widget.IRendererCallback;

import java.nio.ByteBuffer;

public class Effect3DActivity extends DuoEffectBaseActivity
							  implements PEHandler.IOwnerStatusCallback,
							             IRendererCallback {		
	private static final String LOG_TAG = "Effect3DActivity";
	
	/**
	 * -1 means the extra was missing; 0 selects ForegrounderFragment and 1 selects
	 * DimensionPlusFragment.
	 */
	private int mEffectType = -1;
	private String mSaveFileType = "image";
	
	private ImageView mImageView;
	
	private Bitmap mSrcBitmap = null;
	
	@Override
	protected void onCreateInternal(Bundle savedInstanceState) {
		mEffectType = getIntent().getIntExtra("effect_type", -1);
		// finish() does not end this method: the layout and preview are still built, and
		// setupFragment's default branch then adds no fragment for -1.
		if (mEffectType == -1) {
			Log.w(LOG_TAG, "Unknown effect type!");
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
		
		setContentView(R.layout.specific_enhancer_fragment_activity);
		initView();
				
		DialogUtils.showProgressDialog(getFragmentManager(), false);
		
		// After recreation the retained fragment comes back through the FragmentManager, so adding
		// it again here would create a second "main" fragment.
		if (savedInstanceState == null) {
			setupFragment();	
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the preview bitmap; the guard skips one that is already recycled.
		if ( mSrcBitmap != null && !mSrcBitmap.isRecycled() ) {
			mSrcBitmap.recycle();
		}
		mSrcBitmap = null;		
		DialogUtils.dismissProgressDialog(getFragmentManager());
	}
	
	@Override
	public void OnFileSaveCompleted(String mimeType, boolean success,
			String savedPath) {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(LOG_TAG, "OnFileSaveCompleted, mimeType: " + mimeType +
					", success: " + success + ", savedPath: " + savedPath);
		}
		DialogUtils.dismissProgressDialog(getFragmentManager());
		if ("video/*".equals(mimeType)) {
			mSaveFileType = "video";
		}
		if (success) {
			// The saved file takes the source file's timestamp before it is scanned.
			long lastModified = PEUtils.getLastModified(mSrcFilePath);
			PEUtils.setLastModified(savedPath, lastModified);
			// The scan listener, not this method, sets the activity result and finishes.
			FileSaveUtils.scanFile(this.getApplicationContext(), savedPath, mimeType,
					mOnScanCompletedListener);
		} else {
			Toast.makeText(this, R.string.refocus_save_fail, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onReadyToSave(ByteBuffer result, String srcFilePath,
			String saveFilePath, int width, int height) {
		// Do nothing
	}

	/**
	 * Need to implement IOwnerStatusCallback
	 */
	@Override
	public boolean isOwnerFinishing() {
		return this.isFinishing();
	}
	
	@Override
	public void OnFirstFrameDrawn() {
		if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
			Log.d(LOG_TAG, "OnFirstFrameDrawn");
		}
		// Hiding the preview and dismissing the dialog are posted to the UI thread, whichever
		// thread the renderer calls from.
		runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mImageView.setVisibility(View.GONE);
					DialogUtils.dismissProgressDialog(getFragmentManager());
				}
		});
	}
	
	///////////////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////////////
	private void initView() {
    	mImageView = (ImageView) findViewById(R.id.src_image);
    	mSrcBitmap = ImageUtil.createFitScreenSizeBitmap(this, mSrcFilePath);
    	mImageView.setImageBitmap(mSrcBitmap);
    	mImageView.setVisibility(View.VISIBLE);
	}
	
	private void setupFragment() {
		Fragment fragment = null;
		
		switch(mEffectType) {
		case 0:
			fragment = new ForegrounderFragment();
			break;
		case 1:
			fragment = new DimensionPlusFragment();
			break;
		default:
			Log.w(LOG_TAG, "Unknown effect type: " + mEffectType);
			return;
		}
		// The fragment receives the launching Intent's extras unchanged.
		fragment.setArguments(getIntent().getExtras());
		fragment.setRetainInstance(true);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.fragment_container, fragment, "main");
		ft.commit();
	}

	private Effect3DBaseFragment getEffect3DBaseFragment() {
		// Finds the fragment added under "main"; the result is null when no fragment was added,
		// for example for an unknown effect type.
		return (Effect3DBaseFragment) getFragmentManager().findFragmentByTag("main");
	}
	
	private void setResult(String saveType, String path, Uri uri) {
		// Setting the result and calling finish are moved onto the UI thread, whichever thread
		// delivers the scan callback.
		runOnUiThread(new SetResultRunnable(saveType, path, uri));
	}
	
	///////////////////////////////////////////////////////////////
	// Inner classes
	///////////////////////////////////////////////////////////////	
	private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
		
		@Override
		public void onScanCompleted(final String path, final Uri uri) {
			if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
				Log.d(LOG_TAG, "onScanCompleted: " + path + ", uri: " + uri);
			}
			// Uses the save type recorded by OnFileSaveCompleted for this save.
			setResult(mSaveFileType, path, uri);
		}
	};
	
	private class SetResultRunnable implements Runnable {
		private Uri mUri;
		private String mFilePath;
		private String mSaveType;
		
		public SetResultRunnable(String saveType, String path, Uri uri) {
			mSaveType = saveType;
			mFilePath = path;
			mUri = uri;
		}
		
		@Override
		public void run() {
			Intent retIntent = new Intent();
			retIntent.putExtra("SaveType", mSaveType);
			retIntent.putExtra("FilePath", mFilePath);
			// Stores null under "UriString" when the scan produced no URI.
			retIntent.putExtra("UriString",	mUri != null ? mUri.toString() : null);
			
			// The fragment amends the Intent before setResult, so any extras it adds reach the
			// caller.
			getEffect3DBaseFragment().modifyResultData(retIntent);
			setResult(RESULT_OK, retIntent);
			finish();
		}
	}
}
