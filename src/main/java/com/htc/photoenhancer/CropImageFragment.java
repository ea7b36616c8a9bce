/*
 * Lets a caller crop a picture. The result comes back as a bitmap in the result intent, a file at
 * an output Uri, a wallpaper or a temporary JPEG. onCreate reads the intent extras and runs one
 * setup method per crop type to fill the aspect, output-size, scale and destination fields.
 * onResume posts mLoadBitmapRunnable; its preview load ends in the controller callback, which
 * shows the bitmap in CropImageView and, after optional face detection, has AddHVRunnable place
 * HighlightView frames. onOk crops on a worker thread, from the full-size source via mappedRect or
 * from the static preview mBitmap, while mCroppedImageLock guards mCroppedImage against release().
 */
package com.htc.photoenhancer;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.PhotoEffect.FaceInfo;
import com.htc.album.imagelib.ImageLib;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.FaceDetector;
import com.htc.photoenhancer.Effect.IEffectControllerCallback;
import com.htc.photoenhancer.Effect.IFaceDetectionCallback;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;
import com.htc.photoenhancer.utility.PresetStore;
import com.htc.photoenhancer.utility.SystemUiController;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The host activity must be a ThemeCropImageActivity, because setupActionBar casts to it. The
 * footer and Done button are looked up in the activity, not in this fragment's view, so the
 * activity layout must contain R.id.footer and R.id.done.
 */
public class CropImageFragment extends Fragment {

	private static final String LOG_TAG = CropImageFragment.class
			.getSimpleName();

	private HtcProgressDialog mFaceDetectionDialog = null;
	private HtcProgressDialog mSavingProgressDialog = null;
	/**
	 * Created in onCreateView on the main looper. onResume, the preview callback and the face
	 * callback all post to it, so it must exist before onResume runs, which the fragment lifecycle
	 * ensures.
	 */
	private Handler mMainThreadHandler;

	CropImageView mImageView;
	ContentResolver mContentResolver;

	/**
	 * Set to true by the save thread in onOk. CropImageView.onTouchEvent returns false while it is
	 * set, so frames cannot be dragged during a save.
	 */
	private boolean mSaving;

	/**
	 * The frame whose rectangle is cropped. AddHVRunnable sets it when exactly one frame exists;
	 * otherwise CropImageView sets it on ACTION_UP once the user picks one face. onOk finishes
	 * without a result if it is still null.
	 */
	HighlightView mCrop;
	Bitmap mCroppedImage;

	private boolean mScale;
	/**
	 * True when face detection produced more than one frame. While true, Done stays disabled and
	 * touches only move focus, until a release on a frame picks it and clears this flag.
	 */
	private boolean mWaitingToPick;

	/**
	 * Becomes true only after a result has been written or handed back. onDestroy reads it to
	 * decide whether to show the contact-icon toast.
	 */
	private boolean mImageSaved;

	/**
	 * Aspect and output sizes come from the crop-type setup methods. A value of 0 in either aspect
	 * field means the frame is not locked to a ratio. A value of 0 in either output field means
	 * the crop keeps its own pixel size.
	 */
	private int mAspectX;
	private int mAspectY;
	private int mOutputX;
	private int mOutputY;
	/**
	 * Optional starting frame size from the "frameX"/"frameY" extras. makeDefault uses it only
	 * when both are positive and fit inside the aspect-fitted area.
	 */
	private int mCropFrameX;
	private int mCropFrameY;

	private Bitmap.CompressFormat mSaveFormat = Bitmap.CompressFormat.JPEG;
	private Uri mOutputUri = null;
	private boolean mOutputWithDBUpdate = false;
	private boolean mDoFaceDetection = false;
	private boolean mCircleCrop = false;
	/**
	 * Handed to Camera_Util.transform when a raw-bitmap crop is scaled to mOutputX by mOutputY.
	 */
	private boolean mScaleUp = true; // do we need to scale up the cropped
										// image
	private boolean mIsOnClickDone = false;
	/**
	 * When bIsNewZoe is set, cropFromSource reads the "ZJPG" entry at mZoeIndex through
	 * HtcZoeExtractor instead of opening mTargetUri directly.
	 */
	private boolean bIsNewZoe = false;
	private int mZoeIndex = -1;
	/**
	 * onResume sets this to 5, onPause sets it to 3 and onDestroy sets it to 4.
	 * mLoadBitmapRunnable does nothing at 4 and shows its wait dialog only at 5.
	 */
	private short mActivityState = 3;

	// used for mCroppedImage
	private final Object mCroppedImageLock = new Object();
	private Toast cropToast = null;
	private Toast mLoadFailToast = null;

	/**
	 * Defaults to the user-defined crop type when the extras carry no "cropType". CropUserDefine
	 * may switch it to the contact-icon type after the switch in onCreate has already run, so that
	 * change only affects the later checks in onOk and onDestroy.
	 */
	private int mCropType = 32513;
	private boolean mToastCropResult = false;

	private boolean mReturnData = false;

	/*
	 * represent the source image Uri
	 */
	private Uri mTargetUri = null;
	private String mType = null;
	private boolean mEnableKDDIResizeCrop = false;
	private Rect mKDDIReturnRegion = null;
	/**
	 * Starts true, so the first run of mLoadBitmapRunnable always requests a preview.
	 * createListAndThumb may recompute it by comparing the media row with mOldPath, mOldSize and
	 * mOldDegree.
	 */
	private boolean mIsImageChanged = true;
	private String mOldPath = null;
	private long mOldSize = 0;
	/**
	 * Comes from the "degree" extra and is Integer.MIN_VALUE when that extra is absent. onOk
	 * treats that value as "use the image file's own degree".
	 */
	private int mOldDegree = 0;
	/**
	 * True from the preview request until onLoadPreviewDone runs on the main thread. While it is
	 * true, the action-bar back button does nothing.
	 */
	private boolean mIsDecodingImage = false;

	private HtcFooter mFooter = null;
	private HtcFooterButton mDoneBtn = null;
	private HtcFooterButton mCancelBtn = null;
	/**
	 * Static so that CropImageView, a static nested class, can re-set it during drags. release()
	 * recycles it and sets it to null, so a second instance would lose its preview.
	 */
	static Bitmap mBitmap;
	private ImageInfo mImageInfo;
	private ImageFile mImageFile;
	private EffectController mEffectController;
	private ImageBufferController mImageBufferController;
	private EffectControllerCallback<CropImageFragment> mCallback;
	/**
	 * Taken from the fragment arguments. When it is set, the image file, the bounds decode in
	 * mappedRect and the crop in cropFromSource all read this path instead of mTargetUri.
	 */
	private String mTempFilePath = null;

	/*
	 * if set, we should use bitmap instance rather than uri
	 */
	private boolean mRawBitmapAsSource = false;

	/**
	 * Leaving while a preview is still decoding is ignored, so the back button has no effect until
	 * onLoadPreviewDone clears mIsDecodingImage.
	 */
	View.OnClickListener actionBarBackUpListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Log.d(LOG_TAG,
					"actionBarBackUpListener. mIsDecodingImage:"
							+ mIsDecodingImage);
			if (!mIsDecodingImage) {
				finish();
			}
		}
	};

	/**
	 * Registered in onCreate for ACTION_MEDIA_UNMOUNTED on file Uris. On a storage disconnect it
	 * unregisters itself and closes the activity unless it is already finishing. onDestroy tries
	 * to unregister again, and that second failure is only logged.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("CropImage", "onReceiveIntent " + intent.getAction());
			if (DeviceStorageManager.isStorageDisconnected(intent)) {
				try {
					getActivity().unregisterReceiver(mReceiver);
				} catch (Exception ex) {
					Log.e(LOG_TAG,
							"[onReceive] Exception: " + ex);
				}
				if (!getActivity().isFinishing()) {
					finish();
					Log.d("Finish", "crop: onReceive");
				}
			}
		}
	};

	/**
	 * Of the IEffectControllerCallback methods, only onLoadPreviewDone does any work here; every
	 * other callback is left empty.
	 */
	private static class EffectControllerCallback<Target extends CropImageFragment>
			extends
				AbsEffectControllerCallback<Target>
	{

		public EffectControllerCallback(Target target)
		{
			super(target);
		}

		public void onStorePreviewRenderResultDone() {

		}

		public void onGenerateFrameThumbnailsDone() {

		}

		public void onGenerateToolThumbnailsDone() {

		}

		public void onGenerateCropThumbnailsDone() {

		}

		/**
		 * Runs on the controller's thread. A missing preview closes the activity; otherwise all
		 * view work is posted to the main thread, because the image view may only be touched
		 * there.
		 */
		public void onLoadPreviewDone(final boolean success, Runnable postRunnable) {
			final CropImageFragment target = this.getTarget();
			if (target != null) {
				final Bitmap fb = target.mImageBufferController
						.getPreviewBitmap();
				if (fb == null) {
					target.finish();
				} else {
					Log.d(LOG_TAG,
							"mImageBufferController.getInputPreviewBitmap() with bitmap of size "
									+ fb.getWidth() + " / " + fb.getHeight());
					target.mMainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							Log.d(LOG_TAG, "QX crop log");
							target.mIsDecodingImage = false;
							// A preview different from the current static mBitmap replaces it. If
							// the controller returned the same bitmap, the existing one is shown
							// again with a different last flag.
							if ((fb != mBitmap) && (fb != null)) {

								// Handle the case that we get a new bitmap
								mBitmap = fb;

								target.mImageView.setImageBitmapResetBase(fb,
										true, false);
							} else {
								Log.d(LOG_TAG,
										"mImage is null, using mBitmap for CropImageView");
								target.mImageView.setImageBitmapResetBase(
										mBitmap, true, true);
							}

							// At scale 1 the image is centered, so a fresh preview that is not
							// zoomed sits in the middle of the view.
							if (target.mImageView.getScale() == 1F) {
								target.mImageView.center(true, true, false);
							}
							// With detection on, FaceDetectionCallback.done later posts
							// AddHVRunnable with the face rectangles. Without detection,
							// AddHVRunnable(null) goes straight to the single default frame.
							if (target.mDoFaceDetection) {
								PresetStore.AbsTouchUpPreset preset = new PresetStore.FaceDetectionOnlyPreset();
								target.mEffectController
										.detectFace(
												preset,
												2,
												target.new FaceDetectionCallback());
							} else {
								target.mMainThreadHandler
										.post(target.new AddHVRunnable(null));
							}
						}
					});
				}
			}
		}

		public void onRunRunnableDone(Runnable postRunnable) {

		}

		public void onSaveOriginalFileDone(boolean success,
				String save_path) {

		}

		public void onGetNoEffectPreviewDone(Bitmap bitmap) {

		}

		public void onSaveTempPreviewSizeImageDone(boolean success,
				String savePath) {

		}
	}

	/**
	 * Keeps only a weak reference, so the effect controller holding this callback does not keep a
	 * destroyed fragment alive. getTarget returns null once the fragment is collected, and callers
	 * check for that.
	 */
	private static abstract class AbsEffectControllerCallback<Target extends Fragment>
			implements
				IEffectControllerCallback
	{
		/**
		 * Read through getTarget on each callback. It is never replaced after construction.
		 */
		private WeakReference<Target> mWeakTarget;
		public AbsEffectControllerCallback(Target target)
		{
			mWeakTarget = new WeakReference<Target>(target);
		}
		public Target getTarget()
		{
			return mWeakTarget.get();
		}
	}
	
	/**
	 * Clear the provided canvas to transparent
	 * 
	 * @param width
	 *            Canvas width
	 * @param height
	 *            Canvas height
	 * @param canvas
	 *            The Canvas pointer
	 */
	private void fillCanvas(int width, int height, Canvas canvas) {
		// The CLEAR transfer mode erases every pixel the rectangle covers within the current clip,
		// whatever the paint colour is. cropCircle relies on this to make the area outside its
		// circle transparent.
		Paint paint = new Paint();
		paint.setColor(Color.TRANSPARENT);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawRect(0F, 0F, (float) width, (float) height, paint);
	}

	/**
	 * Map the crop rectangle to the original image rectangle.
	 * 
	 * @param imSrc
	 *            Source image
	 * @param rectSrc
	 *            crop rectangle against bitmap
	 * @param degree
	 *            degree
	 * @return mapped rectangle
	 */
	private Rect mapCropRectToOri(Bitmap imSrc, Rect rectSrc, int degree) {
		// Maps a rectangle drawn on the rotated preview back to the unrotated image by choosing
		// the corner that becomes the new top-left. Only 90, 180 and 270 are rotated; any other
		// value, including 0, returns the rectangle unchanged. A single +360 turns -90 into 270,
		// but -450 would stay out of range. Example with a 400x300 preview, degree 90 and rect
		// (100,50,250,150): anchorSrc is (250,50) and diffAnchor is (400,0). anchorFinal becomes
		// (50,150), width and height swap to 100 and 150, and the result is (50,150,150,300).
		if (degree < 0)
			degree += 360;
		Log.i(LOG_TAG, "rect " + rectSrc + " degree " + degree);
		// compute rectangle anchor in original image anchor direction
		int[] diffAnchor = { 0, 0 };
		// rectangle anchor in imSrc space
		int[] anchorSrc = { 0, 0 };

		int[] anchorFinal = { 0, 0 };

		int width = rectSrc.width();
		int height = rectSrc.height();
		// Each branch selects the source corner (anchorSrc) that lands at the origin after undoing
		// the rotation. It also selects the preview edge it is measured from (diffAnchor).
		if (degree == 90) {
			diffAnchor[0] = imSrc.getWidth();
			diffAnchor[1] = 0;
			anchorSrc[0] = rectSrc.right;
			anchorSrc[1] = rectSrc.top;
		} else if (degree == 180) {
			diffAnchor[0] = imSrc.getWidth();
			diffAnchor[1] = imSrc.getHeight();
			anchorSrc[0] = rectSrc.right;
			anchorSrc[1] = rectSrc.bottom;
		} else if (degree == 270) {
			diffAnchor[0] = 0;
			diffAnchor[1] = imSrc.getHeight();
			anchorSrc[0] = rectSrc.left;
			anchorSrc[1] = rectSrc.bottom;
		} else {
			diffAnchor[0] = 0;
			diffAnchor[1] = 0;
			anchorSrc[0] = rectSrc.left;
			anchorSrc[1] = rectSrc.top;
		}

		// For quarter turns, the x and y distances trade places and so do the width and height.
		// Half turns and no turn keep the axes.
		if (degree == 90 || degree == 270) {
			anchorFinal[0] = Math.abs(anchorSrc[1] - diffAnchor[1]);
			anchorFinal[1] = Math.abs(anchorSrc[0] - diffAnchor[0]);
			// swap width and height
			int temp = width;
			width = height;
			height = temp;
		} else {
			anchorFinal[0] = Math.abs(anchorSrc[0] - diffAnchor[0]);
			anchorFinal[1] = Math.abs(anchorSrc[1] - diffAnchor[1]);
		}

		// Rebuilt from the anchor plus the possibly swapped size, so the result always has the
		// same area as the input.
		Rect rectFinal = new Rect(anchorFinal[0], anchorFinal[1], anchorFinal[0]
				+ width, anchorFinal[1] + height);
		Log.d(LOG_TAG, "" + rectFinal);
		return rectFinal;
	}

	/**
	 * Reads every caller-supplied option from the extras. Missing integers become 0, which
	 * elsewhere means no fixed aspect or output size. A missing "scale" or "scaleUpIfNeeded"
	 * defaults to true.
	 */
	private void CropUserDefine(Bundle myExtras) {
		// Check for circle crop
		if (myExtras.getString("circleCrop") != null) {
			mCircleCrop = true;
			mAspectX = 1;
			mAspectY = 1;
		}

		// Check for output options
		mOutputUri = (Uri) myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
		// Chooses, for file-scheme outputs, whether onOk also broadcasts a media scan after
		// writing.
		mOutputWithDBUpdate = myExtras.getBoolean(
				"outputWithDBUpdate", false);

		// The output format is read only when there is an output Uri. An unknown name makes
		// valueOf throw, and onCreate's catch then closes the activity.
		if (mOutputUri != null) {
			String outputFormatName = myExtras
					.getString("outputFormat");
			if (outputFormatName != null) {
				mSaveFormat = Bitmap.CompressFormat.valueOf(outputFormatName);
			}
		}

		// Source bitmap, rect as source and related parameters
		mBitmap = (Bitmap) myExtras.getParcelable("data");
		// A bitmap passed in "data" becomes the preview itself. onOk then skips cropFromSource and
		// crops from this bitmap.
		mRawBitmapAsSource = mBitmap != null ? true : false;
		mAspectX = myExtras.getInt("aspectX");
		mAspectY = myExtras.getInt("aspectY");
		mOutputX = myExtras.getInt("outputX");
		mOutputY = myExtras.getInt("outputY");
		mCropFrameX = myExtras.getInt("frameX", 0);
		mCropFrameY = myExtras
				.getInt("frameY", 0);
		mScale = myExtras.getBoolean("scale", true);
		mScaleUp = myExtras.getBoolean(
				"scaleUpIfNeeded", true);

		// Face detection is the inverse of "noFaceDetection", so it is on unless the caller passes
		// true.
		mDoFaceDetection = (myExtras
				.getBoolean("noFaceDetection", false) == true) ? false
				: true;

		// When set, onOk hands the bitmap back in the result intent and makes no space check. The
		// crop size is also capped near 520000 bytes in cropFromSource and makeDefault.
		mReturnData = myExtras.getBoolean("return-data", false);

		Log.d(LOG_TAG, "[CropUserDefine] mRawBitmapAsSource="
				+ mRawBitmapAsSource + ", mAspectX=" + mAspectX
				+ ", mAspectY=" + mAspectY + ", mOutputX=" + mOutputX
				+ ", mOutputY=" + mOutputY + ", mScale=" + mScale
				+ ", mScaleUp=" + mScaleUp + ", mDoFaceDetection="
				+ mDoFaceDetection + ", mReturnData=" + mReturnData
				+ ", mCropFrameX=" + mCropFrameX + ", mCropFrameY="
				+ mCropFrameY);

		mEnableKDDIResizeCrop = myExtras.getBoolean(
				"enableKDDIResizeCrop", false);
		// check the caller
		ComponentName callingCn = getActivity().getCallingActivity();
		// getCallingActivity is non-null only when the activity was started for a result.
		if (callingCn != null) {
			String pkgName = callingCn.getPackageName();
			// A request from either contacts package switches to the contact-icon type, so
			// onDestroy shows the contact toast after a successful save.
			if (pkgName.equals("com.htc.contacts")
					|| pkgName.equals("com.android.htccontacts")) {
				// updating a existing contact
				mCropType = 32514;
			}
		}
	}

	/**
	 * Free-ratio crop at the crop's own size, with face detection on. Only the output Uri and
	 * DB-update flag come from the extras.
	 */
	private void CropDefault(Bundle myExtras) {
		// Check for output options
		mOutputUri = (Uri) myExtras.getParcelable(MediaStore.EXTRA_OUTPUT);
		mOutputWithDBUpdate = myExtras.getBoolean(
				"outputWithDBUpdate", false);

		mAspectX = 0;
		mAspectY = 0;
		mOutputX = 0;
		mOutputY = 0;
		mScale = true;
		mScaleUp = true;
		mDoFaceDetection = true;
	}

	private void CropContactIcon(Bundle myExtras) {
		// Do currently nothing
	}

	/**
	 * Fixed 400x400 square that is always returned as data. Because mScale is false, a raw-bitmap
	 * crop is centred by cropCenterCropBitmap instead of being scaled.
	 */
	private void CropFootprints(Bundle myExtras) {
		mAspectX = 1;
		mAspectY = 1;
		mOutputX = 400;
		mOutputY = 400;
		mScale = false;
		mScaleUp = true;
		mReturnData = true;
		mDoFaceDetection = false;
	}

	/**
	 * Locks the frame to the display's full real size in its natural orientation. That same size
	 * is also the output, so the wallpaper matches the screen pixel for pixel.
	 */
	private void CropWallpaper(Bundle myExtras) {
		Display display = getActivity().getWindowManager()
				.getDefaultDisplay();
		Point si = new Point();
		getActivity().getWindowManager().getDefaultDisplay().getRealSize(si);

		int rotation = display != null ? display.getRotation() : 0;
		// The size is reported for the current rotation. Swapping it at 90 or 270 degrees turns,
		// for example, 1920x1080 in landscape into 1080x1920, so the result does not depend on how
		// the device is held.
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			si.set(si.y, si.x);
		}

		Log.d(LOG_TAG, "CropWallpaper with size " + si);
		mAspectX = mOutputX = si.x;
		mAspectY = mOutputY = si.y;
		mScale = true;
		mScaleUp = true;
		mReturnData = false;
		mDoFaceDetection = false;
	}

	/**
	 * Produces a portrait lock-screen image written to the app-private file "lock_screen_port".
	 * Its size is the screen's shorter side by its longer side plus the navigation bar height,
	 * used for both aspect and output.
	 */
	private void CropLockScreen(Bundle myExtras) {
		int screenW = 0;
		int screenH = 0;
		int w = 0;
		int h = 0;
		Display display = ((WindowManager) getActivity().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		Point ptSize = new Point();
		display.getSize(ptSize);
		screenW = ptSize.x;
		screenH = ptSize.y;

		File f = getActivity().getFileStreamPath("lock_screen_port");
		// The shorter side becomes the width and the longer side the height, whatever the current
		// orientation, so the lock-screen image is always portrait.
		w = (screenH > screenW) ? screenW : screenH;
		h = (screenH > screenW) ? screenH : screenW;
		if (!f.getParentFile().exists()) {
			// Lock screen wallpaper file resides in internal storage
			f.getParentFile().mkdirs();
		}
		// Example: a 1080x1776 display with a 144-pixel navigation bar gives a 1080x1920 frame and
		// output.
		int navBarHeight = PEUtils.getNavBarHeight(getActivity());
		Log.d(LOG_TAG, "[CropLockScreen] screen height = " + h
				+ ", nav h = " + navBarHeight);
		// bitmap height = screen + navigator bar height
		h += navBarHeight;
		Log.d(LOG_TAG, "[CropLockScreen] bitmap height = " + h);
		mOutputX = w;
		mAspectX = w;
		mOutputY = h;
		mAspectY = h;

		mScale = true;
		mScaleUp = true;
		mReturnData = false;
		mDoFaceDetection = false;
		// A file-scheme output, which makes onOk push the crop to the lock-screen provider and
		// then write this file. insideStorage skips its storage-folder rule only for this crop
		// type.
		mOutputUri = Uri.fromFile(f);
		mOutputWithDBUpdate = myExtras.getBoolean(
				"outputWithDBUpdate", false);
	}

	private void CropPhotoWidget(Bundle myExtras) {

	}
	
	/**
	 * Done starts disabled. AddHVRunnable enables it once a single frame is chosen, and the
	 * picking code in CropImageView enables it after the user picks a face. Tapping it runs onOk.
	 */
	private void initFooter() {
		mFooter = (HtcFooter) getActivity().findViewById(R.id.footer);
		mDoneBtn = (HtcFooterButton) getActivity().findViewById(R.id.done);

		// set button status
		if (mDoneBtn != null) {
			mDoneBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onOk();
				}
			});
			mDoneBtn.setEnabled(false);
		}
	}

	/**
	 * The order of steps matters: the receiver is registered first, the extras then choose the
	 * crop-type setup, and the image file and controller are built last. Any exception during this
	 * setup closes the activity.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContentResolver = getActivity().getContentResolver();
		mImageSaved = false;
		setupReceiver();

		try {
			// Get the URI, type and parameters from the intent
			final Intent intent = getActivity().getIntent();
			mTargetUri = intent.getData();
			mType = intent.getType();

			final Bundle myExtras = intent.getExtras();
			Log.v(LOG_TAG, "extras are " + myExtras);
			// With no extras at all, the switch is skipped, and mCropType keeps its default
			// without CropUserDefine ever running.
			if (myExtras != null) {
				for (String key : myExtras.keySet()) {
					Log.v(LOG_TAG, key + " >>> " + myExtras.get(key));
				}
				mOldPath = myExtras.getString("filePath");
				// Integer.MIN_VALUE marks a missing degree. It is later passed to ImageFileFactory
				// and resolved in onOk.
				mOldDegree = myExtras.getInt("degree", Integer.MIN_VALUE);
				Log.v(LOG_TAG, " mOldPath = " + mOldPath);

				mCropType = myExtras.getInt("cropType", 32513);
				mToastCropResult = myExtras.getBoolean(
						"toast_crop_result", false);

				bIsNewZoe = intent.getExtras().getBoolean(
						"zoeAllInMp4", false);
				mZoeIndex = intent.getExtras().getInt(
						"zoePhotoIndex", -1);

				Log.d(LOG_TAG, "onCreate: intent sourceUri = " + mTargetUri);
				Log.d(LOG_TAG, "onCreate: intent srcFilePath = " + mOldPath
						+ ", rotate degree = " + mOldDegree);
				Log.d(LOG_TAG, "onCreate: intent bIsNewZoe = " + bIsNewZoe);
				Log.d(LOG_TAG, "onCreate: intent mZoeIndex = " + mZoeIndex);
				Log.d(LOG_TAG, "onCreate: intent mCropType = " + mCropType);

				// Each case fills the crop fields for one purpose. An unknown type closes the
				// activity, but the rest of onCreate still runs.
				switch (mCropType) {
					case 32512 :
						CropDefault(myExtras);
						break;
					case 32513 :
						// Crop with user defined parameters
						CropUserDefine(myExtras);
						break;
					case 32514 :
						// Crop to set contact icon
						CropContactIcon(myExtras);
						break;
					case 32515 :
						// Crop for footprints
						CropFootprints(myExtras);
						break;
					case 32516 :
						// Set as Wallpaper
						CropWallpaper(myExtras);
						break;
					case 32517 :
						// Set wallpaper for Lock Screen
						CropLockScreen(myExtras);
						break;
					case 32518 :
						// Photo Widget
						CropPhotoWidget(myExtras);
						break;
					default :
						finish();
						break;
				}
			}

			// From here on, the fragment uses the Uri returned by PEUtils.getContentUri for every
			// query and file open.
			mTargetUri = PEUtils.getContentUri(getActivity(), mTargetUri);
			mTempFilePath = getArguments().getString(
					"tempFilePath", null);
			// A temp file is opened with degree 0. A Uri source gets the caller's degree, which
			// may still be Integer.MIN_VALUE.
			if (mTempFilePath != null) {
				mImageFile = ImageFileFactory.createImageFile(getActivity(),
						null, mTempFilePath, null, 0);
			} else {
				mImageFile = ImageFileFactory.createImageFile(getActivity(),
						mTargetUri, null, null, mOldDegree);
			}
			// The controller is given the buffer controller, and onLoadPreviewDone later reads the
			// preview back from it.
			mImageBufferController = new ImageBufferController(getActivity());
			mEffectController = new EffectController();
			mCallback = new EffectControllerCallback<CropImageFragment>(this);
			// The callback is registered before init, so no controller event can arrive before it
			// is in place. release() later unregisters it and deinitialises the controller in that
			// order.
			mEffectController.registerCallback(mCallback);
			mEffectController.init(getActivity(), mImageBufferController);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to load bitmap", e);
			this.finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Reads the "_size" column, index 1 of the projection, from mTargetUri's row. It returns -1
	 * when there is no row or the query throws, and onOk passes that value on to the storage
	 * check.
	 */
	public long getSize() {
		Cursor cursor = null;
		long fileSize = -1;
		try {
			cursor = mContentResolver.query(mTargetUri, new String[] { "_id",
					"_size" }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				fileSize = cursor.getLong(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return fileSize;
	}

	/**
	 * Runs on the main thread. It checks free space, shows a saving dialog, then does the crop and
	 * delivery on the "Crop_Thread" worker.
	 */
	public void onOk() {
		// verify disk space availability
		final Bundle myExtras = getActivity().getIntent().getExtras();
		// The space check is skipped when the result goes back in the intent, or when it becomes a
		// wallpaper or lock-screen image.
		boolean checkDone = (myExtras != null
				&& (myExtras.getParcelable("data") != null || mReturnData))
				|| mCropType == 32516 || mCropType == 32517;

		if (!checkDone) {
			String fullFilePath = null;
			// if an output uri is specified, check the space of its path
			if (mOutputUri != null) {
				fullFilePath = mOutputUri.toString().substring(
						mOutputUri.getScheme().length() + 3);
			} else {
				Uri tmpTargetUri = mTargetUri;
				if (tmpTargetUri == null) {
					Log.e(LOG_TAG, "can't get file path");
					finish();
					return;
				} else {
					// Only a Uri with the "media" authority is resolved to a file path. Any other
					// authority leaves the path null, and the next check closes the activity.
					if (tmpTargetUri.getAuthority().equalsIgnoreCase("media")) {
						Cursor cursor = null;
						try {
							cursor = mContentResolver
									.query(tmpTargetUri,
											new String[]{MediaStore.MediaColumns.DATA},
											null, null, null);
							if (cursor != null && cursor.moveToFirst()) {
								fullFilePath = cursor.getString(0);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
							finish();
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
					}
				}

				if (fullFilePath == null) {
					Log.e(LOG_TAG, "can't find abs file path for uri " + tmpTargetUri);
					finish();
					return;
				}
				Log.i(LOG_TAG, "uri " + tmpTargetUri + " map to file path " + fullFilePath);
			}

			// The size to reserve is taken from the source's media row. Without a source Uri, it
			// is estimated from the crop area at 4 bytes per pixel, so 500x400 gives 800000.
			long mzoeSize = 0;
			if (mTargetUri != null) {
				mzoeSize = getSize();
			} else {
				if (null != mCrop) {
					// Crop size * 4 this is the pixel size of RGBA
					mzoeSize = mCrop.getCropRect().width()
							* mCrop.getCropRect().height() * 4;
				}
			}
			// mzoeSize 0 will handle by checkStorageFullWithSize
			boolean noSpace = PEUtils
					.checkStorageFullWithSize(mzoeSize, fullFilePath);
			if (noSpace) {
				if (cropToast == null) {
					cropToast = Toast.makeText(getActivity(),
							R.string.not_enough_space, Toast.LENGTH_SHORT);
				} else {
					cropToast.cancel();
					cropToast.setText(R.string.not_enough_space);
				}
				cropToast.show();
				return;
			}
		}

		// The dialog stays up until onStop calls closeProgressDialog, which happens after the
		// worker calls finish().
		if (!(this.isRemoving())) {
			mSavingProgressDialog = HtcProgressDialog.show(
					getActivity(),
					null,
					getResources().getString(R.string.savingImage), true, false);
		}

		// The whole body runs under mCroppedImageLock. release() in onDestroy therefore waits for
		// a running save before recycling mCroppedImage.
		Runnable r = new Runnable() {
			public void run() {
				// Check again, maybe user double click while wait processing
				synchronized (mCroppedImageLock) {
				// mIsOnClickDone is never reset. If several threads are started by repeated taps,
				// only the first one crops and delivers; the others find the flag set and do
				// nothing.
				if (!mIsOnClickDone) {
					mIsOnClickDone = true;
					mSaving = true;

					if (mCroppedImage == null) {
						if (mCrop == null) {
							Log.e(LOG_TAG, "no cropped image...");
							mImageSaved = false;
							finish();
							return;
						}
						Rect r = mCrop.getCropRect();

						// kddi customization for resize crop
						if (mEnableKDDIResizeCrop == true) {
							// The resize-crop path replaces the rectangle and also rewrites
							// mOutputX, mOutputY and mKDDIReturnRegion. A null return keeps the
							// frame's own rectangle.
							r = customizeKDDICropRegion(r, mBitmap);
							if (r == null) {
								r = mCrop.getCropRect();
							}
						}

						int width = r.width();
						int height = r.height();
						// Compute rotate degree for mapping r to mImageRect

						int degrees = 0;
						// A degree of 0 stays 0. Integer.MIN_VALUE falls back to the image file's
						// degree, raised to at least 0. Any other value is used as given.
						if (mOldDegree != 0) {
							// unset ("degree" not given, list not made): the degree the preview was loaded with
							degrees = mOldDegree != Integer.MIN_VALUE ? mOldDegree : Math.max(0, mImageFile.getDegree());
						}
						// modulo 360 in case sometimes get 630 210
						degrees = degrees % 360;
						// Java's % keeps the sign, so -90 % 360 is -90, which is lifted to 270. In
						// the same way, 630 becomes 270.
						if (degrees < 0) {
							degrees += 360;
						}

						// if mRawBitmapAsSource is set, use mBitmap as source
						if (!mRawBitmapAsSource) {
							// cropFromSource maps the frame to the full-size file. If that mapping
							// fails, it sets mRawBitmapAsSource, and the next check crops from the
							// preview instead.
							Log.d(LOG_TAG, "Crop from source");
							cropFromSource(r, degrees);
						}
						if (mRawBitmapAsSource || mCroppedImage == null) {
							Log.d(LOG_TAG,
									"cropped from on screen, corp width "
											+ width + ", height " + height);
							cropFromRawData(r);
						}
						// Circle clearing runs after either crop path. It needs the ARGB_8888
						// bitmap from cropFromRawData to keep transparency.
						if (mCircleCrop) {
							cropCircle(r);
						}
					}

					if (mCroppedImage != null && !mCroppedImage.isRecycled()) {
						if (mRawBitmapAsSource) {
							// cropped from mBitmap, need to do transform to
							// target mOutputX etc
							if (mOutputX > 0 && mOutputY > 0) {
								// Output sizing applies here only to raw-bitmap crops, because
								// cropFromSource already decoded at the output size. mScale
								// chooses between stretching and centring at natural size.
								if (mScale) {
									Log.d(LOG_TAG, "scale bitmap to "
											+ mOutputX + " " + mOutputY);
									scaledCropBitmap();
								} else {
									cropCenterCropBitmap();
								}
							}
						}
						if (mCroppedImage == null
								|| mCroppedImage.isRecycled()) {
							Log.e(LOG_TAG, "can not transform rectangle to cropped image, "
									+ "Crop image will be closed");
							finish();
							return;
						}

						Bundle myExtras = getActivity().getIntent().getExtras();
						// Returning data takes priority over every destination: the bitmap goes
						// into the result intent and nothing is written.
						if (myExtras != null
								&& (myExtras.getParcelable("data") != null || mReturnData)) {
							sendBackCropResult();
							finish();
						} else {
							int uriType = 0;
							Uri sourceUri = null;
							// Content Uris are written through the ContentResolver. File Uris are
							// written to the path that insideStorage returns, and the JPEG or PNG
							// quality is 85 either way.
							if (mOutputUri != null) {
								OutputStream outputStream = null;
								try {
									String scheme = mOutputUri.getScheme();

									// A null stream from openOutputStream writes nothing, yet the
									// result is still reported as saved.
									if (!scheme.equals("file")) {
										outputStream = mContentResolver
												.openOutputStream(mOutputUri);
										if (outputStream != null) {
											mCroppedImage.compress(
													mSaveFormat,
													85,
													outputStream);
										}
									} else {
										// For the lock-screen type, the bitmap goes to the
										// lock-screen provider first, and the file below is also
										// written.
										if (mCropType == 32517) {
											Log.d(LOG_TAG,
													"Crop lock screen, bitmap w: "
															+ mCroppedImage
																	.getWidth()
															+ ", h: "
															+ mCroppedImage
																	.getHeight());
											setLockScreenWallpaper(
													getActivity(),
													mCroppedImage);
										}
										// An IOException from insideStorage for an output outside
										// shared storage is caught below, so the save fails with
										// RESULT_CANCELED.
										if (mOutputWithDBUpdate) {
											outputStream = new FileOutputStream(insideStorage(
													mOutputUri.toString().substring(
															scheme.length() + 3)));
											mCroppedImage.compress(mSaveFormat, 85,
													outputStream);
											getActivity().sendBroadcast(new Intent(
													Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
													mOutputUri));
										} else {
											outputStream = new FileOutputStream(insideStorage(
													mOutputUri
															.toString()
															.substring(
																	scheme.length()
																			+ 3)));
											if (outputStream != null)
												mCroppedImage.compress(
														mSaveFormat,
														85,
														outputStream);
										}
									}

									// Toast the crop result
									if (mToastCropResult
											&& (uriType != 0 || outputStream != null)) {
										// The toast must be shown on the UI thread because this
										// code runs on the worker. The message names the folder
										// that holds the output file.
										getActivity().runOnUiThread(
												new Runnable() {
													public void run() {
														// Show a toast telling
														// where the result was
														// saved.
														String resultDataPath = mOutputUri
																.toString()
																.substring(
																		mOutputUri
																				.getScheme()
																				.length()
																				+ 3);
														if (resultDataPath == null) {
															Log.e(LOG_TAG,
																			"[HtcAlbum][CropImage][onOK][r]resultDataPath is null");
														} else {
															// Example: "/sdcard/DCIM/a.jpg" splits into four
															// parts, so resultFolder is "DCIM" and fullFolder is
															// "/sdcard/DCIM". A path without a parent folder
															// makes the index throw, and no toast is shown.
															String[] splits = resultDataPath
																	.split("/");
															String resultFolder = null;
															String fullFolder = null;
															try {
																resultFolder = splits[splits.length - 2];
															} catch (Exception e) {
																Log.e(LOG_TAG,
																				"[HtcAlbum][CropImage][onOK][r]resultDataPath = "
																						+ resultDataPath
																						+ ", resultFolder is null");
																return;
															}

															try {
																fullFolder = resultDataPath
																		.substring(
																				0,
																				resultDataPath
																						.lastIndexOf("/"));

																// The bare external-storage root is replaced by a
																// localised name instead of the raw path.
																if (fullFolder
																		.toLowerCase()
																		.equals("/mnt/sdcard")) {
																	fullFolder = getActivity()
																			.getResources()
																			.getString(
																					R.string.enhancer_comm_nn_other);
																}

																String saveMessageStr = getResources()
																		.getString(R.string.gif_save_dialog_saved_toast, fullFolder);

																Toast.makeText(
																		getActivity(),
																		saveMessageStr,
																		Toast.LENGTH_LONG)
																		.show();

															} catch (Exception e) {
																Log.e(LOG_TAG,
																				"[HtcAlbum][CropImage][onOK][r]can't get fullFolderPath, "
																						+ resultDataPath
																								.lastIndexOf("/"));
															}
														}
													}
												});
									}

									/*
									 * when write image successfully, set the
									 * global variable mImageSaved as true.
									 */
									mImageSaved = true;
								} catch (IOException ex) {
									// Any IOException, including insideStorage's rejection, marks
									// the save as failed, and the result below becomes
									// RESULT_CANCELED.
									mImageSaved = false;
									Log.e(LOG_TAG, "got IOException " + ex);
								} finally {
									if (outputStream != null) {
										try {
											outputStream.close();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}
								}

								Bundle extras = new Bundle();
								String scheme = mOutputUri.getScheme();
								extras.putString("filePath", mOutputUri
										.toString()
										.substring(scheme.length() + 3));
								setResult(
										mImageSaved ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
										(new Intent()).setAction(
												(uriType == 0)
														? mOutputUri.toString()
														: sourceUri.toString())
												.putExtras(extras));
							} else if (mCropType == 32516) {
								// The wallpaper path sets the bitmap through PEUtils.setWallPaper.
								// RESULT_OK is returned only if that call does not throw.
								synchronized (mCroppedImageLock) {
									if (mCroppedImage != null) {
										try {
											PEUtils.setWallPaper(
													getActivity(),
													mCroppedImage, mType);
											setResult(Activity.RESULT_OK);
										} catch (IOException ex) {
											Log.e(LOG_TAG,
													"Failed to set wallpaper.",
													ex);
											setResult(Activity.RESULT_CANCELED);
										}
									} else {
										Log.e(LOG_TAG,
												"Failed to set wallpaper NG.");
										setResult(Activity.RESULT_CANCELED);
									}
								}
							} else {
								// save return rect
								Bundle extras = new Bundle();
								// With no output Uri, the crop goes to "temp.jpg" in
								// PEConst.PH_FOLDER_PATH, and that path is returned as the intent
								// action.
								extras.putString("rect", mCrop.getCropRect().toString());

								// The source must be a media Uri with a data path. A Uri with
								// another authority, or one with no path, closes the activity.
								Uri tmpTargetUri = mTargetUri;
								String fullFilePath = null;
								if (tmpTargetUri.getAuthority()
										.equalsIgnoreCase("media")) {
									Cursor cursor = null;
									try {
										cursor = mContentResolver
												.query(tmpTargetUri,
														new String[]{MediaStore.MediaColumns.DATA},
														null, null, null);
										if (cursor != null
												&& cursor.moveToFirst()) {
											fullFilePath = cursor.getString(0);
										}
									} catch (Exception ex) {
										ex.printStackTrace();
										// set the variable mImageSaved as
										// false, for not show crop result
										// toast, since the source uri is
										// invalid
										mImageSaved = false;
										finish();
									} finally {
										if (cursor != null) {
											cursor.close();
										}
									}
								} else {
									mImageSaved = false;
									finish();
								}

								Log.d(LOG_TAG, "uri " + tmpTargetUri + " map to file path "
										+ fullFilePath);
								if (fullFilePath == null) {
									Log.e(LOG_TAG, "can't find abs file path for uri "
											+ tmpTargetUri);
									finish();
									return;
								}

								// The fixed name means each crop of this kind overwrites the
								// previous temporary result.
								File dirPath = new File(PEConst.PH_FOLDER_PATH);
								String tempCropResultFileName = "temp.jpg";
								try {
									ExifUtil.getExifData(mOldPath);

									// Store the bitmap to crop temp folder
									storeImageToFile(dirPath,
											tempCropResultFileName,
											mCroppedImage);
									Intent intent = new Intent();
									intent.setAction(PEConst.PH_FOLDER_PATH
											+ "/" + tempCropResultFileName);
									setResult(Activity.RESULT_OK, intent);
									mImageSaved = true;
								} catch (Exception ex) {
									mImageSaved = false;
									ex.printStackTrace();
								}
							}
							// Every delivery branch ends the activity here, on the worker thread.
							finish();
						}
					} else {
						Log.e(LOG_TAG,
								"can not create cropped image, Crop image will be closed");
						finish();
					}
				}
				}
			}
		};

		// A new thread is started for each tap, and mIsOnClickDone keeps all but the first from
		// doing any work.
		final Thread t = new Thread(r);
		// Add debug info
		t.setName("Crop_Thread");
		t.start();
	}

	/**
	 * A file: output that the caller names must lie inside the shared storage folder; the lock
	 * screen's own file is the one exception.
	 */
	private String insideStorage(String path) throws IOException {
		// Canonicalising resolves ".." and symbolic links before the prefix test, and the trailing
		// separator rejects sibling folders. For example, with storage at "/storage/emulated/0",
		// the path "/storage/emulated/0/a/../../x.jpg" becomes "/storage/emulated/x.jpg" and
		// throws.
		String file = new File(path).getCanonicalPath();
		if (mCropType != 32517 && !file.startsWith(
				Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator)) {
			throw new IOException("output outside the shared storage: " + path);
		}
		return file;
	}

	/**
	 * Save temp photo result to file
	 * 
	 * @param path
	 *            photo folder
	 * @param fileName
	 *            temp photo name
	 * @param bitmap
	 *            source photo
	 * @return true if the photo was written
	 */
	public boolean storeImageToFile(File path, String fileName, Bitmap bitmap) {
		// Creates the folder and file as needed and writes a quality-100 JPEG. It returns false
		// for a null bitmap, for a folder it cannot create, or for any I/O exception.
		if (bitmap != null) {
			boolean bError = false;
			FileOutputStream fileOutputStream = null;
			try {
				if ((path.isDirectory() || path.mkdirs()) == false) {
					bError = true;
				} else {
					File imageFile = new File(path, fileName);
					if (imageFile.exists() == false) {
						imageFile.createNewFile();
					}
					fileOutputStream = new FileOutputStream(imageFile);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
							fileOutputStream);
				}
			} catch (FileNotFoundException fnfEx) {
				fnfEx.printStackTrace();
				bError = true;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
				bError = true;
			} finally {
				if (null != fileOutputStream) {
					try {
						fileOutputStream.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}

			if (false == bError) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Maps a frame rectangle from preview pixels to source-file pixels. mapCropRectToOri first
	 * undoes the rotation, then the rectangle is scaled by the ratio of the two images' long sides
	 * and clipped to the source. The result can be null or empty, and cropFromSource treats either
	 * as a failed mapping.
	 */
	private Rect mappedRect(Bitmap bitmap, Rect rect, int degree) {
		if (rect == null) {
			return null;
		}
		Rect rectBitmap = mapCropRectToOri(bitmap, rect, degree);
		Rect rectSrc = null;
		Uri sourceUri = mTargetUri;
		int nImgWidth = -1;
		int nImgHeight = -1;
		try {
			ParcelFileDescriptor srcPFD = null;
			FileInputStream fis = null;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Before scale the output bitmap, we need to map the target Rect to
			// the source size bitmap
			try {
				// Only the bounds are decoded (inJustDecodeBounds), so no pixels of the full-size
				// source are loaded.
				if (mTempFilePath != null) {
					fis = new FileInputStream(mTempFilePath);
					srcPFD = ParcelFileDescriptor.dup(fis.getFD());
				} else {
					srcPFD = getActivity().getContentResolver()
							.openFileDescriptor(sourceUri, "r");
				}
				// If opening or decoding fails, the sizes stay -1. That gives a negative scale
				// factor and a clipped right edge of -1, so the width is not positive, and
				// cropFromSource falls back to the preview.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFileDescriptor(srcPFD.getFileDescriptor(),
						null, options);
				nImgWidth = options.outWidth;
				nImgHeight = options.outHeight;
			} catch (Exception e) {
				Log.e(LOG_TAG, "mappedRect error" + e);
			} finally {
				if (fis != null) {
					fis.close();
				}
				if (srcPFD != null) {
					srcPFD.close();
				}
			}

			int nWidthShown = bitmap.getWidth();
			int nHeightShown = bitmap.getHeight();
			// Compute scale factor for later mapping
			int nWorkLength = 0;
			float fScaleFactor;

			// Using the long side of each image makes the factor the same whether the rectangle
			// has been rotated back yet or not.
			if (nWidthShown < nHeightShown)
				nWorkLength = nHeightShown;
			else
				nWorkLength = nWidthShown;

			int nSaveLength = 0;

			if (nImgWidth < nImgHeight)
				nSaveLength = nImgHeight;
			else
				nSaveLength = nImgWidth;

			// Example: a 1000x750 preview and a 4000x3000 source give factor 4, so
			// (100,100,300,200) becomes (400,400,1200,800).
			fScaleFactor = (float) nSaveLength / (float) nWorkLength;

			rectSrc = new Rect((int) (rectBitmap.left * fScaleFactor),
					(int) (rectBitmap.top * fScaleFactor),
					(int) (rectBitmap.right * fScaleFactor),
					(int) (rectBitmap.bottom * fScaleFactor));
			// Truncation and rounding may push the edges slightly past the image, so each edge is
			// clamped to the source bounds.
			rectSrc.left = (rectSrc.left < 0) ? 0 : rectSrc.left;
			rectSrc.right = (rectSrc.right > nImgWidth)
					? nImgWidth
					: rectSrc.right;
			rectSrc.top = (rectSrc.top < 0) ? 0 : rectSrc.top;
			rectSrc.bottom = (rectSrc.bottom > nImgHeight)
					? nImgHeight
					: rectSrc.bottom;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rectSrc;
	}

	/**
	 * Crop image from the original source file by mapping the crop rectangle
	 * to the source size, and set member variable mCroppedImage to the cropped
	 * picture. If the rectangle cannot be mapped, mRawBitmapAsSource is set.
	 * 
	 * @param r
	 *            crop rectangle against bitmap
	 * @param degree
	 *            degree
	 */
	private void cropFromSource(Rect r, int degree) {
		// if we cannot map the rectangle to the source, set
		// mRawBitmapAsSource as true so we will try to crop from on screen
		// data
		Rect sourceSizeRect = mappedRect(mBitmap, r, degree);
		// Crops straight from the full-size file with ImageLib, then rotates the result. On an
		// unusable mapping it sets mRawBitmapAsSource and leaves mCroppedImage untouched, so onOk
		// crops from the preview.
		if (sourceSizeRect != null && sourceSizeRect.width() > 0
				&& sourceSizeRect.height() > 0) {
			ParcelFileDescriptor pfd = null;
			FileInputStream fis = null;
			FileDescriptor fd = null;
			// The file descriptor comes from one of three places: the temp file, the content Uri,
			// or the extracted "ZJPG" stream of a bIsNewZoe source. If none opens, fd stays null,
			// no crop is made, and mCroppedImage ends up null.
			if (mTempFilePath != null) {
				try {
					fis = new FileInputStream(mTempFilePath);
					fd = fis.getFD();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!bIsNewZoe) {
				ContentResolver cr = getActivity().getContentResolver();
				if (cr != null) {
					try {
						pfd = cr.openFileDescriptor(mTargetUri, "r");
						fd = pfd.getFileDescriptor();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			} else if (bIsNewZoe) {
				HtcZoeExtractor dataRetriever = new HtcZoeExtractor();
				try {
					dataRetriever.setDataSource(ImageBufferController
							.getFilePath(mTargetUri, getActivity().getBaseContext()));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fis = (FileInputStream) dataRetriever.extractHtcDataByIndex(
						"ZJPG", mZoeIndex);
				try {
					// When the extractor returns nothing, the container file itself is opened as
					// the JPEG source.
					if (fis == null) {
						File fTempFile = new File(ImageBufferController.getFilePath(
								mTargetUri, getActivity().getBaseContext()));
						fis = new FileInputStream(fTempFile);
					}
					fd = fis.getFD();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Bitmap cropMap = null;
			if (fd != null) {
				Log.v(LOG_TAG, "rectangle size " + sourceSizeRect);

				// With no fixed output size, the crop keeps its source pixel size.
				int iWidth = mOutputX;
				int iHeight = mOutputY;

				if (iWidth <= 0 || iHeight <= 0) {
					iWidth = sourceSizeRect.width();
					iHeight = sourceSizeRect.height();
				}

				// ImageLib crops the unrotated source, and the result is rotated afterwards. For
				// quarter turns the target is therefore given with width and height swapped.
				if (degree == 90 || degree == 270) {
					int temp = iWidth;
					iWidth = iHeight;
					iHeight = temp;
				}

				// Returned bitmaps are capped near 520000 bytes. For example, 1000x1000 at 2 bytes
				// per pixel is 2000000 bytes, getCropRatio returns about 0.5099, and the output
				// becomes 509x509, which is 518162 bytes.
				if (mReturnData) {
					int bytesPerPixel = 2;
					if (mCropType == 32516) {
						bytesPerPixel = 4; // ARGB_8888
					}

					int outputBytes = iWidth * iHeight * bytesPerPixel;
					int maxBytes = 520000; // Limit data size to 0.5MB

					if (outputBytes > maxBytes) {
						double ratio = getCropRatio(iWidth, iHeight,
								bytesPerPixel, maxBytes);
						Log.d(LOG_TAG, "[cropFromSource] cropRatio = "
								+ ratio);

						iWidth = (int) (iWidth * ratio);
						iHeight = (int) (iHeight * ratio);
					}

					Log.d(LOG_TAG, "[cropFromSource] outputX = "
							+ iWidth + ", outputY = " + iHeight);
				}

				// Wallpaper crops are decoded as 32-bit ARGB_8888. Every other type uses 16-bit
				// RGB_565, which halves the memory used.
				switch (mCropType) {
					case 32516 :
						cropMap = Bitmap.createBitmap(iWidth, iHeight,
								Bitmap.Config.ARGB_8888);
						ImageLib.sInstance().DoCropByFDWithColorDepth(cropMap,
								fd, sourceSizeRect, iWidth, iHeight, 32);
						break;
					default :
						cropMap = Bitmap.createBitmap(iWidth, iHeight,
								Bitmap.Config.RGB_565);
						ImageLib.sInstance().DoCropByFD(cropMap, fd,
								sourceSizeRect, iWidth, iHeight);
						break;
				}
			}

			try {
				if (pfd != null) {
					pfd.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// rotate the cropped image
			if (degree != 0 && cropMap != null) {
				// The crop is rotated about its centre with filtering. createBitmap may return the
				// same bitmap, so the old one is recycled only when a new one was made.
				Matrix matrix = new Matrix();
				matrix.setRotate(degree, (cropMap.getWidth() / 2), (cropMap.getHeight() / 2));
				mCroppedImage = Bitmap.createBitmap(cropMap, 0, 0,
						cropMap.getWidth(), cropMap.getHeight(), matrix, true);
				if (mCroppedImage != cropMap)
					cropMap.recycle();
			} else {
				mCroppedImage = cropMap;
			}
		} else {
			Log.e(LOG_TAG, "rectangle to source bitmap is invalid");
			mRawBitmapAsSource = true;
		}
	}

	/**
	 * Create a crop result bitmap from the corresponding rect of mBitmap and
	 * set it to mCroppedImage
	 * 
	 * @param r
	 *            crop rectangle
	 */
	private void cropFromRawData(Rect r) {
		// Copies the rectangle of the preview into a new bitmap of the same pixel size. The config
		// is ARGB_8888 only for circle crops, so cropCircle has an alpha channel to clear.
		int width = r.width();
		int height = r.height();
		mCroppedImage = Bitmap.createBitmap(width, height, mCircleCrop
				? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mCroppedImage);
		canvas.drawBitmap(mBitmap, r, new Rect(0, 0, width, height), null);
	}

	/**
	 * Clear everything outside the inscribed circle to transparent
	 * 
	 * @param r
	 *            crop rectangle
	 */
	private void cropCircle(Rect r) {
		// The circle's diameter is the rectangle width, centred in the bitmap. This covers the
		// whole bitmap only when the crop is square, which the circle option sets up through its
		// 1:1 aspect.
		int width = r.width();
		int height = r.height();
		Canvas canvas = new Canvas(mCroppedImage);
		Path path = new Path();
		path.addCircle((float) width / 2F, (float) height / 2F, (float) width / 2F, Path.Direction.CW);
		canvas.clipPath(path, Region.Op.DIFFERENCE);
		fillCanvas(width, height, canvas);
	}

	/**
	 * Do scale to the crop bitmap to the target size
	 */
	private void scaledCropBitmap() {
		// scale the cropped bitmap to target size
		Bitmap tmpBmp = Camera_Util
				.transform(new Matrix(), mOutputX, mOutputY, mCroppedImage,
						mScaleUp, mCircleCrop ? Bitmap.Config.ARGB_8888
								: Bitmap.Config.RGB_565);

		// Camera_Util.transform may return the same bitmap. The old one is recycled only when a
		// new one was made.
		if (tmpBmp != mCroppedImage) {
			mCroppedImage.recycle();
			mCroppedImage = null;
		}
		mCroppedImage = tmpBmp;
	}

	/**
	 * Draw the crop rectangle of mBitmap to the center of a bitmap of
	 * mOutputX x mOutputY
	 */
	private void cropCenterCropBitmap() {
		// center crop the bitmap according to rectangle
		Bitmap tmpBmp = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.RGB_565);
		// The bitmap keeps its natural pixel size and is centred in an mOutputX by mOutputY
		// canvas, using mCrop's rectangle. Example: a 400x400 output and a 300x200 crop give the
		// destination (50,100,350,300), and the rest keeps the new bitmap's initial pixels. A crop
		// larger than the output gets its edges cut off.
		final Canvas canvas = new Canvas(tmpBmp);
		Rect cropRect = mCrop.getCropRect();
		int left = (mOutputX / 2) - (cropRect.width() / 2);
		int top = (mOutputY / 2) - (cropRect.height() / 2);
		Rect dstRect = new Rect(left, top, left + cropRect.width(), top
				+ cropRect.height());
		canvas.drawBitmap(mBitmap, cropRect, dstRect, null);
		mCroppedImage = tmpBmp;
	}

	/**
	 * Send the bitmap result in bundle
	 */
	private void sendBackCropResult() {
		// The bitmap travels as the "data" extra of an "inline-data" intent. The source path and
		// Uri are added only when there is a source Uri. The four return-region corners are added
		// only when the resize crop computed them.
		try {
			Log.d(LOG_TAG, "[sendBackCropResult] bitmap = "
					+ mCroppedImage + ", w: " + mCroppedImage.getWidth()
					+ ", h: " + mCroppedImage.getHeight() + ", config: "
					+ mCroppedImage.getConfig());
			final Intent intent = new Intent("inline-data");
			intent.putExtra("data", mCroppedImage);
			if (mTargetUri != null) {
				intent.putExtra("filepath", mOldPath);
				intent.putExtra("fileuri", mTargetUri);
				if (mEnableKDDIResizeCrop == true && mKDDIReturnRegion != null) {
					intent.putExtra("returnUpperLeftX", mKDDIReturnRegion.left);
					intent.putExtra("returnUpperLeftY", mKDDIReturnRegion.top);
					intent.putExtra("returnBottomRightX", mKDDIReturnRegion.right);
					intent.putExtra("returnBottomRightY", mKDDIReturnRegion.bottom);
				}
			}
			setResult(Activity.RESULT_OK, intent);
			mImageSaved = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "[sendBackCropResult] unable to save crop result:" + e);
		}
	}

	/**
	 * The state is set to 5 before the load is posted, so mLoadBitmapRunnable shows its wait
	 * dialog.
	 */
	@Override
	public void onResume() {
		mActivityState = 5;
		super.onResume();
		PEUtils.memUsageTrace("CropImage::onResume");

		if (!mRawBitmapAsSource && (mOutputUri == null)
				&& (mCropType != 32516)) {
			boolean bImageDataError = false;
			if (bImageDataError) {
				// crop source will be corrupt empty file, just consider it like
				// bad image
				mImageSaved = false;
				showLoadFailToast();
				finish();
				return;
			}
		}

		// Load the bitmap on the main thread handler
		mMainThreadHandler.post(mLoadBitmapRunnable);
	}

	@Override
	public void onPause() {
		// State 3 stops mLoadBitmapRunnable from showing a dialog if it runs while the fragment is
		// paused.
		mActivityState = 3;
		super.onPause();
		PEUtils.memUsageTrace("CropImage::onPause");
	}

	@Override
	public void onStop() {
		// This is the only place the saving dialog is dismissed, and it happens when the worker's
		// finish() stops the activity.
		closeProgressDialog();
		super.onStop();
		Log.d(LOG_TAG, "onStop");
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		mActivityState = 4;
		// Pending loads are removed first, and state 4 makes any run already queued return at
		// once.
		mMainThreadHandler.removeCallbacks(mLoadBitmapRunnable);
		try {
			getActivity().unregisterReceiver(mReceiver);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "[onDestroy] Exception: " + ex);
		}

		release();
		super.onDestroy();
		if (mImageSaved) {
			// Set as contact icon, prompt a toast to ensure user be aware of
			// saved result
			if (mCropType == 32514)
				Toast.makeText(getActivity(),
						R.string.msg_set_as_contact_done, Toast.LENGTH_LONG)
						.show();
		}
	}

	/**
	 * Runs in this order: the crop result under the lock, then the controller (buffer, callback,
	 * deinit), then the view's bitmaps, then the shared static preview.
	 */
	private void release() {
		synchronized (mCroppedImageLock) {
			if (mCroppedImage != null) {
				if (!mCroppedImage.isRecycled())
					mCroppedImage.recycle();
				mCroppedImage = null;
			}
		}

		if (mEffectController != null) {
			mEffectController.releaseImageBuffer();
			mEffectController.unregisterCallback();
			mEffectController.deinit();
		}

		if (mImageView != null) {
			mImageView.forceRecycleBitmaps();
			mImageView = null;
		}

		if (mBitmap != null) {
			if (!mBitmap.isRecycled())
				mBitmap.recycle();
			mBitmap = null;
		}

		mLoadBitmapRunnable = null;
	}

	/**
	 * Synchronized on the fragment so that the two dialog fields are dismissed and set to null
	 * together.
	 */
	synchronized private void closeProgressDialog() {
		if (mFaceDetectionDialog != null) {
			mFaceDetectionDialog.dismiss();
			mFaceDetectionDialog = null;
		}
		if (mSavingProgressDialog != null) {
			mSavingProgressDialog.dismiss();
			mSavingProgressDialog = null;
		}
	}

	private void setupReceiver() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addDataScheme("file");
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Runs on the main thread. createListAndThumb decides whether the image changed. If it did
	 * not, only the dialog is closed. If it did, old frames are cleared and a new preview is
	 * requested, which ends in onLoadPreviewDone.
	 */
	private Runnable mLoadBitmapRunnable = new Runnable() {
		@Override
		public void run() {
			if (mActivityState == 4)
				return;
			if (mActivityState == 5) {
				try {
					mFaceDetectionDialog = HtcProgressDialog.show(getActivity(),
							null,
							getResources().getString(R.string.enhancer_comm_va_wait), true,
							true);
				} catch (WindowManager.BadTokenException e) {
					Log.e(LOG_TAG, "cropimage showDialog fail : BadTokenException");
				}
			}
			createListAndThumb();

			if (!mIsImageChanged) {
				closeProgressDialog();
			} else {
				mIsImageChanged = false;
				if (mImageView != null && mImageView.mHighlightViews != null)
					mImageView.mHighlightViews.clear();

				mIsDecodingImage = true;
				mEffectController.loadPreview(mImageFile);
			}
		}
	};

	/**
	 * Runs only while no preview bitmap exists. It compares the media row with the last recorded
	 * path, size and degree. mOldSize starts at 0, so the first check counts any non-empty file as
	 * changed.
	 */
	private void createListAndThumb() {
		Intent myExtras = getActivity().getIntent();

		if (mBitmap == null && myExtras != null) {
			Log.d(LOG_TAG, "[HTCAlbum][CropImage]: create list for uri " + mTargetUri);
			getImageInfo();

			String strDataPath = mImageInfo.getDataPath();
			mIsImageChanged = (mOldPath == null)
					|| (mOldDegree != mImageInfo.getDegreesRotated())
					|| (mOldSize != mImageInfo.getSize())
					|| (strDataPath != null && strDataPath
							.compareTo(mOldPath) != 0);

			// A change records the new values, so the next comparison is against the image just
			// loaded.
			if (mIsImageChanged) {
				mOldPath = mImageInfo.getDataPath();
				mOldSize = mImageInfo.getSize();
				mOldDegree = mImageInfo.getDegreesRotated();

				if (mBitmap != null) {
					Log.v(LOG_TAG, "thumbBitmap returned " + mBitmap + "mBitmap w"
							+ mBitmap.getWidth() + ", mBitmap h"
							+ mBitmap.getHeight());
				}
			}
		}
	}

	/**
	 * Reads the media row once and caches it in mImageInfo. Columns the provider lacks keep their
	 * default values. If mTargetUri is null, mImageInfo stays null.
	 */
	private void getImageInfo() {
		if (mImageInfo == null && mTargetUri != null) {
			Log.d(LOG_TAG, "getImageInfo, mTargetUri = " + mTargetUri);
			int nIndex = -1;
			mImageInfo = new ImageInfo();
			Cursor c = mContentResolver.query(mTargetUri, null, null, null, null);
			if (c != null && c.moveToFirst()) {
				nIndex = c.getColumnIndex(MediaStore.MediaColumns.DATA);
				if (nIndex >= 0) {
					mImageInfo.dataPath = c.getString(nIndex);
				}

				nIndex = c.getColumnIndex(MediaStore.MediaColumns.SIZE);
				if (nIndex >= 0) {
					mImageInfo.size = c.getLong(nIndex);
				}

				nIndex = c.getColumnIndex(MediaStore.Images.Media.MIME_TYPE);
				if (nIndex >= 0) {
					mImageInfo.mime = c.getString(nIndex);
				}

				nIndex = c.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
				if (nIndex >= 0) {
					mImageInfo.rotation = c.getInt(nIndex);
				}

				nIndex = c.getColumnIndex(MediaStore.Images.Media.DESCRIPTION);
				if (nIndex >= 0) {
					mImageInfo.description = c.getString(nIndex);
				}

				nIndex = c.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
				if (nIndex >= 0) {
					mImageInfo.dateTaken = c.getString(nIndex);
				}

				nIndex = c.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED);
				if (nIndex >= 0) {
					mImageInfo.dateModified = c.getString(nIndex);
				}
			}

			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Reuses one toast, cancelling the old one first, so repeated failures do not queue several
	 * messages.
	 */
	private void showLoadFailToast() {
		if (mLoadFailToast == null) {
			mLoadFailToast = Toast.makeText(getActivity(),
					R.string.unable_to_load_photo, Toast.LENGTH_SHORT);
		} else {
			mLoadFailToast.cancel();
			mLoadFailToast.setText(R.string.unable_to_load_photo);
		}
		mLoadFailToast.show();
	}

	/**
	 * Enlarges the frame by output/aspect to choose the region taken from the preview, capped at
	 * the bitmap size. It sets mOutputX and mOutputY, and records in mKDDIReturnRegion where the
	 * frame lies inside the output. Example: a 1000x800 bitmap, frame (400,300,500,400), aspect
	 * 100x100 and output 200x200 give a crop of (350,250,550,450), an output of 200x200 and a
	 * return region of (50,50,150,150).
	 */
	private Rect customizeKDDICropRegion(Rect highlightRect, Bitmap bitmap) {
		Log.d(LOG_TAG, "[HTCAlbum][CropImage][customizeKDDICropRegion]");
		if (highlightRect == null || bitmap == null) {
			Log.w(LOG_TAG, "[HTCAlbum][CropImage][customizeKDDICropRegion] illegal input parameter");
			return null;
		}
		Rect rect = new Rect();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		int highlightWidth = highlightRect.width();
		int highlightHeight = highlightRect.height();
		int retainWidth = mOutputX;
		int retainHeight = mOutputY;
		Point center = new Point(highlightWidth / 2 + highlightRect.left,
				highlightHeight / 2 + highlightRect.top);
		boolean isResizeWidthOutput = false;
		boolean isResizeHeightOutput = false;
		mKDDIReturnRegion = new Rect();

		// enlarge the highlight area by the output / aspect ratio, limited by
		// the bitmap size
		float resizeWidthRatio = (float) retainWidth / mAspectX;
		float resizeHeightRatio = (float) retainHeight / mAspectY;
		int resizeRetainWidth = (int) (highlightWidth * resizeWidthRatio);
		if (resizeRetainWidth > bitmapWidth) {
			isResizeWidthOutput = true;
			resizeRetainWidth = bitmapWidth;
		}
		int resizeRetainHeight = (int) (highlightHeight * resizeHeightRatio);
		if (resizeRetainHeight > bitmapHeight) {
			isResizeHeightOutput = true;
			resizeRetainHeight = bitmapHeight;
		}

		// The enlarged region is centred on the frame's centre, and customizeKDDIBoundaryCheck may
		// shift it back inside the bitmap afterwards.
		int cropLeft = center.x - resizeRetainWidth / 2;
		int cropRight = cropLeft + resizeRetainWidth;
		int cropTop = center.y - resizeRetainHeight / 2;
		int cropBottom = cropTop + resizeRetainHeight;
		int cropWidth = cropRight - cropLeft;
		int cropHeight = cropBottom - cropTop;

		Point output = resizeKDDIOutput(cropWidth, cropHeight, retainWidth,
				retainHeight, isResizeWidthOutput, isResizeHeightOutput,
				mKDDIReturnRegion);
		mOutputX = output.x;
		mOutputY = output.y;

		// compute the highlight region inside the output bitmap
		highlightWidth = mOutputX * highlightWidth / cropWidth;
		highlightHeight = mOutputY * highlightHeight / cropHeight;
		boolean isUpdateReturnX = false;
		boolean isUpdateReturnY = false;
		int left;
		int right;
		// On an axis that hit the bitmap size, the frame keeps its position scaled into the
		// output. On any other axis it is centred in the output, and only those axes may be moved
		// by the boundary check.
		if (isResizeWidthOutput) {
			left = highlightRect.left * mOutputX / cropWidth;
			right = left + highlightWidth;
		} else {
			isUpdateReturnX = true;
			left = (retainWidth - highlightWidth) / 2;
			right = left + highlightWidth;
		}
		int top;
		int bottom;
		if (isResizeHeightOutput) {
			top = highlightRect.top * mOutputY / cropHeight;
			bottom = top + highlightHeight;
		} else {
			isUpdateReturnY = true;
			top = (retainHeight - highlightHeight) / 2;
			bottom = top + highlightHeight;
		}
		mKDDIReturnRegion.set(left, top, right, bottom);

		Rect cropRegion = new Rect(cropLeft, cropTop, cropRight, cropBottom);
		customizeKDDIBoundaryCheck(bitmap, cropRegion, mKDDIReturnRegion,
				retainWidth, retainHeight, isUpdateReturnX, isUpdateReturnY);
		rect.set(cropRegion);
		return rect;
	}

	/**
	 * First widens or narrows the crop region about its centre to match the mOutputX:mOutputY
	 * ratio. It then shifts the region back inside the bitmap. Example: a crop of
	 * (-50,250,150,450) on a 1000-wide bitmap becomes (0,250,200,450), and an eligible return
	 * region starting at 50 moves to 0.
	 */
	private void customizeKDDIBoundaryCheck(Bitmap bitmap, Rect cropRegion,
			Rect returnRegion, int retainWidthBase, int retainHeightBase,
			boolean isUpdateReturnX, boolean isUpdateReturnY) {
		Log.d(LOG_TAG, "[HTCAlbum][CropImage][customizeKDDIBoundaryCheck]");
		if (bitmap == null || cropRegion == null) {
			Log.w(LOG_TAG, "[HTCAlbum][CropImage][customizeKDDIBoundaryCheck] illegal input parameter");
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int retainWidth = cropRegion.width();
		int retainHeight = cropRegion.height();
		boolean bIsBoundaryChange = false;
		boolean bIsAdjustReturnRegion = returnRegion != null;
		int returnTop = bIsAdjustReturnRegion ? returnRegion.top : 0;
		int returnBottom = bIsAdjustReturnRegion ? returnRegion.bottom : 0;
		int returnLeft = bIsAdjustReturnRegion ? returnRegion.left : 0;
		int returnRight = bIsAdjustReturnRegion ? returnRegion.right : 0;
		int returnWidth = bIsAdjustReturnRegion ? returnRight - returnLeft : 0;
		int returnHeight = bIsAdjustReturnRegion ? returnBottom - returnTop : 0;
		float retainWidthRatio = (float) retainWidth / retainWidthBase;
		float reatinHeightRatio = (float) retainHeight / retainHeightBase;

		// keep the crop region in the output ratio
		float outputRatio = (float) mOutputX / mOutputY;
		float retainOutputRatio = (float) cropRegion.width() / cropRegion.height();
		// Only the width changes, by half the difference on each side. For example, an output
		// ratio of 2 and a 200x200 region become 400x200.
		if (outputRatio != retainOutputRatio) {
			retainWidth = (int) (cropRegion.height() * outputRatio);
			int diffWidth = Math.round(retainWidth - cropRegion.width());
			diffWidth /= 2;
			cropRegion.set(cropRegion.left - diffWidth, cropRegion.top,
					cropRegion.right + diffWidth, cropRegion.bottom);
		}

		// move the crop region back inside the bitmap horizontally
		if (cropRegion.left < 0) {
			// The return region moves by the same shift, converted from crop pixels to output
			// pixels through the size ratio. It is then clamped so that it keeps its width.
			if (bIsAdjustReturnRegion && isUpdateReturnX) {
				bIsBoundaryChange = true;
				returnLeft += (int) (cropRegion.left / retainWidthRatio);
				if (returnLeft < 0) {
					returnLeft = 0;
				} else if (returnLeft > width - returnWidth) {
					returnLeft = width - returnWidth;
				}
				returnRight = returnLeft + returnWidth;
			}
			cropRegion.left = 0;
			cropRegion.right = (width < retainWidth) ? width : retainWidth;
		} else if (cropRegion.right > width) {
			if (bIsAdjustReturnRegion && isUpdateReturnX) {
				bIsBoundaryChange = true;
				returnRight += (int) ((cropRegion.right - width) / retainWidthRatio);
				if (returnRight > retainWidthBase) {
					returnRight = retainWidthBase;
				} else if (returnRight < returnWidth) {
					returnRight = returnWidth;
				}
				returnLeft = returnRight - returnWidth;
			}
			cropRegion.right = width;
			cropRegion.left = (width < retainWidth) ? 0 : width - retainWidth;
		}

		// move the crop region back inside the bitmap vertically
		if (cropRegion.top < 0) {
			if (bIsAdjustReturnRegion && isUpdateReturnY) {
				bIsBoundaryChange = true;
				returnTop += (int) (cropRegion.top / reatinHeightRatio);
				if (returnTop < 0) {
					returnTop = 0;
				} else if (returnTop > height - returnHeight) {
					returnTop = height - returnHeight;
				}
				returnBottom = returnTop + returnHeight;
			}
			cropRegion.top = 0;
			cropRegion.bottom = (height < retainHeight) ? height : retainHeight;
		} else if (cropRegion.bottom > height) {
			if (bIsAdjustReturnRegion && isUpdateReturnY) {
				bIsBoundaryChange = true;
				returnBottom += (int) ((cropRegion.bottom - height) / reatinHeightRatio);
				if (returnBottom > retainHeightBase) {
					returnBottom = retainHeightBase;
				} else if (returnBottom < returnHeight) {
					returnBottom = returnHeight;
				}
				returnTop = returnBottom - returnHeight;
			}
			cropRegion.bottom = height;
			cropRegion.top = (height < retainHeight) ? 0 : height - retainHeight;
		}

		if (bIsBoundaryChange) {
			returnRegion.set(returnLeft, returnTop, returnRight, returnBottom);
		}
	}

	/**
	 * Scales the cropped region's size so that it fits the requested output size, depending on
	 * which axes hit the bitmap bounds. Example: with both flags set, 1000x800 and a retain size
	 * of 200x200 give ratio 5 and an output of 200x160. With only the width flag, the height stays
	 * at the requested value and the width is scaled by the same height ratio.
	 */
	public Point resizeKDDIOutput(int width, int height, int retainWidth,
			int retainHeight, boolean isResizeWidthOutput,
			boolean isResizeHeightOutput, Rect returnRegion) {
		Log.d(LOG_TAG, "[HTCAlbum][CropImage][resizeKDDIOutput]");
		Point output = new Point(mOutputX, mOutputY);
		float ratio;
		if (isResizeWidthOutput && isResizeHeightOutput) {
			if (width > height) {
				ratio = (float) width / retainWidth;
			} else {
				ratio = (float) height / retainHeight;
			}
			if (ratio > 1F) {
				output.x = (int) (width / ratio);
				output.y = (int) (height / ratio);
			} else {
				output.x = (int) (width * ratio);
				output.y = (int) (height * ratio);
			}
		} else if (isResizeWidthOutput) {
			ratio = (float) height / retainHeight;
			output.x = (int) (width / ratio);
		} else if (isResizeHeightOutput) {
			ratio = (float) width / retainWidth;
			output.y = (int) (height / ratio);
		}
		return output;
	}

	/**
	 * Holds one media row read by getImageInfo. Only the path, size and orientation are read back,
	 * by createListAndThumb.
	 */
	private class ImageInfo {
		private String dataPath;
		private String description; // DESCRIPTION
		private long size; // SIZE
		private String mime; // MIME_TYPE
		private int rotation; // ORIENTATION
		private String dateTaken;
		private String dateModified;

		public String getDataPath() {
			return dataPath;
		}

		public long getSize() {
			return size;
		}

		public int getDegreesRotated() {
			return rotation;
		}
	}

	/**
	 * Converts each face's top-left and bottom-right corners into a rectangle. It passes null when
	 * there are no faces, and AddHVRunnable then makes the default frame.
	 */
	private class FaceDetectionCallback implements IFaceDetectionCallback {

		public void done(SparseArray<FaceDetector.Result> resultMap) {
			// currently will not implement resultMap
		}

		public void done(FaceInfo[] faceInfo) {
			Rect[] faceRect = null;
			if (faceInfo != null && faceInfo.length > 0) {
				faceRect = new Rect[faceInfo.length];
				for (int i = 0; i < faceInfo.length; ++i) {
					// Log face
					Log.d(LOG_TAG, "Item:" + i + "========================");
					Log.d(LOG_TAG,
							String.format("LeftTop %d, %d",
									faceInfo[i].mPTLeftToTop.GetPointX(),
									faceInfo[i].mPTLeftToTop.GetPointY()));
					Log.d(LOG_TAG,
							String.format("LeftBottom %d, %d",
									faceInfo[i].mPTLeftToBottom.GetPointX(),
									faceInfo[i].mPTLeftToBottom.GetPointY()));
					Log.d(LOG_TAG, String.format("RightTop %d, %d",
							faceInfo[i].mPTRightToTop.GetPointX(),
							faceInfo[i].mPTRightToTop.GetPointY()));
					Log.d(LOG_TAG,
							String.format("RightBottom %d, %d",
									faceInfo[i].mPTRightToBottom.GetPointX(),
									faceInfo[i].mPTRightToBottom.GetPointY()));
					Log.d(LOG_TAG, "==================================");
					// Rect
					faceRect[i] = new Rect();
					faceRect[i].left = faceInfo[i].mPTLeftToTop.GetPointX();
					faceRect[i].top = faceInfo[i].mPTLeftToTop.GetPointY();
					faceRect[i].right = faceInfo[i].mPTRightToBottom
							.GetPointX();
					faceRect[i].bottom = faceInfo[i].mPTRightToBottom
							.GetPointY();
				}
			}

			if (mMainThreadHandler != null) {
				mMainThreadHandler.post(new AddHVRunnable(faceRect));
			}
		}
	}

	/**
	 * Builds the crop frames on the main thread: one per face rectangle, or a single default
	 * frame. It then picks the active frame and enables or disables Done.
	 */
	private class AddHVRunnable implements Runnable {
		Rect[] mFaceRect;
		int mNumFaces;
		Matrix mImageMatrix;
		float mScale = 1F;
		RectF mUnion = null;

		public AddHVRunnable(Rect[] faceRect) {
			this.mFaceRect = faceRect;
			if (faceRect != null)
				this.mNumFaces = faceRect.length;
		}

		/**
		 * Each face gets an enlarged, non-moving frame. With several faces the user must pick one
		 * before Done is enabled.
		 */
		private void handleFace(Rect r) {
			HighlightView hv = makeHighlightView();
			int iWidth = mBitmap.getWidth();
			int iHeight = mBitmap.getHeight();
			Rect imageRect = new Rect(0, 0, iWidth, iHeight);

			RectF faceRect = PEUtils.enlargeFaceRange(imageRect, r, true);
			hv.setup(mImageMatrix, imageRect, faceRect, mCircleCrop,
					mAspectX > 0 && mAspectY > 0);

			if (mUnion == null) {
				mUnion = new RectF(faceRect);
			} else {
				mUnion.union(faceRect);
			}

			Log.d(LOG_TAG, "QX crop log 1");
			mImageView.add(hv);
		}

		private HighlightView makeHighlightView() {
			return new HighlightView(mImageView,
					mImageBufferController.getPreviewShrinkRatio());
		}

		/**
		 * Fits the largest frame of the requested aspect into the preview, shrinks it to 4/5 for
		 * portrait images unless a frame size was given, and centres it. Example: a 1000x750
		 * preview with a 1:1 aspect gives a centred 750x750 frame, (125,0,875,750).
		 */
		private void makeDefault() {
			HighlightView hv = makeHighlightView();
			int width = mBitmap.getWidth();
			int height = mBitmap.getHeight();
			Log.d(LOG_TAG, "[makeDefault] bitmap width=" + width
					+ ", height=" + height);
			Rect imageRect = new Rect(0, 0, width, height);

			// check the output size and ratio for return data
			if (mReturnData) {
				// Shrinks mOutputX and mOutputY themselves, so later crops use the capped size.
				// For example, 800x800 at 2 bytes per pixel is 1280000 bytes, and a ratio of about
				// 0.637 makes it 509x509.
				int bytesPerPixel = 2;
				if (mCropType == 32516) {
					bytesPerPixel = 4; // ARGB_8888
				}

				int outputBytes = mOutputX * mOutputY * bytesPerPixel;
				int maxBytes = 520000; // Limit data size to 0.5MB

				if (outputBytes > maxBytes) {
					double ratio = getCropRatio(mOutputX, mOutputY,
							bytesPerPixel, maxBytes);
					Log.d(LOG_TAG, "[makeDefault] cropRatio = " + ratio);

					mOutputX *= ratio;
					mOutputY *= ratio;
				}

				Log.d(LOG_TAG, "[makeDefault] mOutputX = " + mOutputX
						+ ", mOutputY = " + mOutputY);
			}

			// check output size for KDDI resize crop
			if (mEnableKDDIResizeCrop == true && mAspectX > 0 && mAspectY > 0
					&& mOutputX > 0 && mOutputY > 0) {
				// Halves the aspect until it fits inside the output. For example, an aspect of
				// 400x300 with a 150x150 output goes to 200x150, then 100x75.
				while (mAspectX > mOutputX || mAspectY > mOutputY) {
					mAspectX /= 2;
					mAspectY /= 2;
				}
			}

			int cropWidth = width;
			int cropHeight = height;
			if (mAspectX > 0 && mAspectY > 0) {
				// Fit long side into view
				if (((float) width / (float) height) < ((float) mAspectX / (float) mAspectY)) {
					// A preview narrower than the aspect keeps its full width, and the height
					// follows the aspect. Otherwise the full height is kept.
					cropWidth = width;
					cropHeight = (width * mAspectY) / mAspectX;
				} else {
					cropHeight = height;
					cropWidth = (height * mAspectX) / mAspectY;
				}
			}
			Log.d(LOG_TAG, "[makeDefault] mCropType=" + mCropType);
			// use the requested frame size, or about 4/5 of the width or
			// height for portrait images
			if (mCropFrameX > 0 && mCropFrameY > 0 && mCropFrameX <= cropWidth
					&& mCropFrameY <= cropHeight) {
				cropWidth = mCropFrameX;
				cropHeight = mCropFrameY;
			} else if (width < height) {
				cropWidth = (cropWidth * 4) / 5;
				cropHeight = (cropHeight * 4) / 5;
			}

			// A crop size of at least 1 keeps the frame from being empty when the integer division
			// rounds down to 0.
			if (cropWidth <= 0)
				cropWidth = 1;
			if (cropHeight <= 0)
				cropHeight = 1;

			int x = (width - cropWidth) / 2;
			int y = (height - cropHeight) / 2;

			RectF cropRect = new RectF(x, y, x + cropWidth, y + cropHeight);
			hv.setup(mImageMatrix, imageRect, cropRect, mCircleCrop,
					mAspectX > 0 && mAspectY > 0);
			hv.setMode(HighlightView.ModifyMode.Grow);
			mImageView.add(hv);
		}

		@Override
		public void run() {
			Log.d(LOG_TAG, "QX crop log 2");
			if (mImageBufferController == null) {
				Log.d(LOG_TAG, "null == mImageBufferController");
			} else {
				mImageMatrix = mImageView.getImageMatrix();
				// More than one face starts picking mode, in which Done stays disabled and touches
				// choose a frame.
				mWaitingToPick = mNumFaces > 1;
				if (mNumFaces > 0) {
					for (int i = 0; i < mNumFaces; i++) {
						handleFace(mFaceRect[i]);
					}
				} else {
					makeDefault();
				}
				mImageView.invalidate();
				// With exactly one frame, that frame becomes mCrop and gets focus. When face
				// detection was on, the view also zooms so the frame fills about 60% of the view.
				if (mImageView.mHighlightViews.size() == 1) {
					mImageView.mHighlightViews.get(0).setMode(
							HighlightView.ModifyMode.Grow);
					mCrop = mImageView.mHighlightViews.get(0);
					mCrop.setFocus(true);

					if (mImageView != null && mDoFaceDetection)
						mImageView.centerBasedOnHighlightViewWithoutAnim(mCrop);
				}

				closeProgressDialog();

				if (mNumFaces > 1) {
					Toast t = Toast.makeText(getActivity(), R.string.multiface_crop_help, Toast.LENGTH_SHORT);
					t.show();
				}

				mDoneBtn.setEnabled(mWaitingToPick ? false : true);
			}
		}
	}

	/**
	 * Image view that keeps the crop frames' matrices in step with zoom, pan and rotation, and
	 * routes single-finger touches to the frames. It saves a separate zoom matrix for portrait and
	 * landscape, so rotating the device brings back the view last used in that orientation.
	 */
	public static class CropImageView extends ImageViewTouchBase {
		ArrayList<HighlightView> mHighlightViews = new ArrayList<HighlightView>();
		HighlightView mMotionHighlightView = null;
		float mLastX, mLastY;
		int mMotionEdge;
		CropImageFragment mCropImage = null;

		private GestureDetector gestureScanner;

		Matrix mPortSuppMatrix = null;
		Matrix mLandSuppMatrix = null;

		/**
		 * After layout, restores the saved matrix for the new orientation, or resets to fit if
		 * none exists yet. Each frame's matrix is then copied from the image matrix so the frames
		 * stay over the same pixels.
		 */
		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

			super.onLayout(changed, left, top, right, bottom);

			// keep crop area when orientation is changed
			if (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_PORTRAIT) {

				if ( mPortSuppMatrix == null ) {
					if ( mBitmapDisplayed != null )
						setImageBitmapResetBase( mBitmapDisplayed, true, mBitmapIsThumbnail );
				} else {
					mSuppMatrix.set(mPortSuppMatrix);
					setImageBitmapResetBase( mBitmapDisplayed, false, mBitmapIsThumbnail );
				}
			} else if (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE) {

				if ( mLandSuppMatrix == null ) {
					if ( mBitmapDisplayed != null )
						setImageBitmapResetBase( mBitmapDisplayed, true, mBitmapIsThumbnail );
				} else {
					mSuppMatrix.set(mLandSuppMatrix);
					updateImageMatrix();
					setImageBitmapResetBase( mBitmapDisplayed, false, mBitmapIsThumbnail );
				}
			}

			// update mapping_matrix for clicking on the image and keeping crop
			// rectangle
			if (mBitmapDisplayed != null) {
				for (HighlightView hv : mHighlightViews) {
					hv.mMatrix.set(getImageMatrix());
					hv.invalidate();
				}
			}
		}

		/**
		 * Each matrix update is saved into the slot for the current orientation, and onLayout
		 * reads it back after a rotation.
		 */
		@Override
	    protected void updateImageMatrix() {
	        super.updateImageMatrix();
			if (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_PORTRAIT) {

				if ( mPortSuppMatrix == null )
					mPortSuppMatrix = new Matrix();
				mPortSuppMatrix.set(mSuppMatrix);
			} else if (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE) {

				if ( mLandSuppMatrix == null )
					mLandSuppMatrix = new Matrix();
				mLandSuppMatrix.set(mSuppMatrix);
			}
	    }

		public CropImageView(Context context) {
			super(context, null);
		}

		/**
		 * This constructor creates gestureScanner, which onTouchEvent needs.
		 */
		public CropImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			gestureScanner = new GestureDetector(context,
					gestureListener);
		}

		private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

			// While the user is picking among faces, a tap that lands on a frame is left to the
			// touch code. Any other tap calls performClick, which toggles the system UI through
			// the fragment's click listener.
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				boolean bTouchHightView = false;
				if (null != mHighlightViews) {
					for (int i = 0; i < mHighlightViews.size(); i++) {
						HighlightView hv = mHighlightViews.get(i);

						int edge = hv.getHit(e.getX(), e.getY());
						if (edge != 1) {
							bTouchHightView = true;
							break;
						}
					}
				}
				if (bTouchHightView && mCropImage != null
						&& mCropImage.mWaitingToPick)
					return false;
				else {
					performClick();
					return true;
				}
			}
		};

		/**
		 * Unfocused frames are drawn first and the focused one last, so the focused frame stays on
		 * top where frames overlap. A draw error in the base class skips the frames entirely.
		 */
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				super.onDraw(canvas);
			} catch (Exception e) {
				Log.e(LOG_TAG, "CropImageView draw error, ID name: "
						+ getResources().getResourceName(getId()), e);
				return;
			}
			// draw the focused highlight view last
			int viewToDraw = -1;
			for (int i = 0; i < mHighlightViews.size(); i++) {
				if (!mHighlightViews.get(i).hasFocus()) {
					mHighlightViews.get(i).draw(canvas);
				} else {
					viewToDraw = i;
				}
			}
			if (viewToDraw != -1)
				mHighlightViews.get(viewToDraw).draw(canvas);
		}

		public void add(HighlightView hv) {
			mHighlightViews.add(hv);
			invalidate();
		}

		// Give the focus to the first highlight view hit by the event.
		// This function does not change mMotionHighlightView.
		private void recomputeFocus(MotionEvent event) {
			// Clears focus on every frame, then focuses the first one under the event. getHit
			// returning anything other than 1 counts as a hit.
			int i = 0;
			for (i = 0; i < mHighlightViews.size(); i++) {
				HighlightView hv = mHighlightViews.get(i);
				hv.setFocus(false);
				hv.invalidate();
			}

			for (i = 0; i < mHighlightViews.size(); i++) {
				HighlightView hv = mHighlightViews.get(i);
				int edge = hv.getHit(event.getX(), event.getY());
				if (edge != 1) {
					if (!hv.hasFocus()) {
						hv.setFocus(true);
						hv.invalidate();
					}
					break;
				}
			}
			invalidate();
		}

		/**
		 * Panning the image moves every frame by the same offset, so the frames stay fixed to the
		 * picture.
		 */
		@Override
		protected void postTranslate(float deltaX, float deltaY) {
			super.postTranslate(deltaX, deltaY);
			for (int i = 0; i < mHighlightViews.size(); i++) {
				HighlightView hv = mHighlightViews.get(i);
				hv.mMatrix.postTranslate(deltaX, deltaY);
				hv.invalidate();
			}
		}

		/**
		 * Ignored while saving. A second finger clears handleDownEvent, so the rest of that
		 * gesture does not drag frames and is left to the base class for zoom. A single finger
		 * grabs, moves or picks a frame, and touches that miss every frame fall through to the
		 * base class.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (mCropImage == null || mCropImage.mSaving) return false;
			boolean result = false;
			boolean isSingleTapUp = gestureScanner.onTouchEvent(event);
			if (isSingleTapUp && mCropImage.mWaitingToPick)
				return result;
			boolean eventHandled = false;
			if(event.getPointerCount() > 1)
			{
				if(!mCropImage.mWaitingToPick && mMotionHighlightView != null)
					centerBasedOnHighlightView(mMotionHighlightView);
				
				handleDownEvent = false;
				Log.d(LOG_TAG, "event.getPointerCount() > 1, cancle the following touch event");
			} else {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN :
					handleDownEvent = true;
					if (mCropImage.mWaitingToPick) {
						recomputeFocus(event);
						eventHandled = true;
					} else {
						mMotionHighlightView = null;
						for (int i = 0; i < mHighlightViews.size(); i++) {
							HighlightView hv = mHighlightViews.get(i);
							// The extra true argument selects getHit's other variant. The first
							// frame hit becomes the drag target, together with the edge or area
							// that was grabbed.
							int edge = hv.getHit(event.getX(), event.getY(), true);
							if (edge != 1) {
								mMotionEdge = edge;
								mMotionHighlightView = hv;
								mLastX = event.getX();
								mLastY = event.getY();
								mMotionHighlightView.updateBoundary();
								eventHandled = true;
								break;
							}
						}
					}
					break;
				case MotionEvent.ACTION_UP :

					// Only a gesture whose down event was handled may pick a face or re-centre on
					// a frame.
					if (handleDownEvent) {
						if (mCropImage.mWaitingToPick){
							for (int i = 0; i < mHighlightViews.size(); i++) {
								HighlightView hv = mHighlightViews.get(i);
								if (hv.hasFocus()) {
									mCropImage.mCrop = hv;
									// remove the unfocused crop rectangles
									for (int j=i-1; j>=0; j--) {
										// Removes every frame before the focused one, then every
										// frame after it. For example, with four frames and focus
										// at index 2, two removals from the front and one from
										// index 1 leave only that frame.
										mHighlightViews.remove(0);
									}
									for (int k =1,hvSize = mHighlightViews.size(); k <hvSize ; k++) {
										mHighlightViews.remove(1);
									}
									hv.setMode(HighlightView.ModifyMode.Grow);
									faceZoom(hv);
									mCropImage.mWaitingToPick = false;

									mCropImage.mDoneBtn
											.setEnabled(mCropImage.mWaitingToPick ? false
													: true);
									return true;
								}
							}
						}else if (mMotionHighlightView != null){
							centerBasedOnHighlightView(mMotionHighlightView);
							eventHandled = true;
						}
					}
					break;
				case MotionEvent.ACTION_MOVE :
					if (handleDownEvent) {
						if (mCropImage.mWaitingToPick) {
							recomputeFocus(event);
							eventHandled = true;
						} else if (mMotionHighlightView != null) {
							// The shared preview is put back in the view before each drag step,
							// unless it has been recycled.
							if (CropImageFragment.mBitmap != null
									&& !CropImageFragment.mBitmap.isRecycled()) {
								setImageBitmap(CropImageFragment.mBitmap, false);
							}

							// The drag is passed as the change since the last event, so each move
							// is applied only once.
							mMotionHighlightView.handleMotion(mMotionEdge,
									event.getX() - mLastX, event.getY()
											- mLastY);
							mLastX = event.getX();
							mLastY = event.getY();
							ensureVisible(mMotionHighlightView);
							eventHandled = true;
						}
					}
					break;
			}

			// After a release the image is always re-centred. During a drag it is re-centred only
			// when it is not zoomed.
			switch (event.getAction()) {
				case MotionEvent.ACTION_UP :
					center(true, true, false);
					break;
				case MotionEvent.ACTION_MOVE :
					if (getScale() == 1f) {
						center(true, true, false);
					}
			}

			if (eventHandled) {
				result = true;
			} else {
				result = super.onTouchEvent(event);
			}
			}
			return result;
		}

		/**
		 * Every zoom step copies the new image matrix into each frame, so the frames scale with
		 * the picture.
		 */
		@Override
		protected void zoomTo(float scale, float centerX, float centerY) {
			super.zoomTo(scale, centerX, centerY);
			for (HighlightView hv : mHighlightViews) {
				hv.mMatrix.set(getImageMatrix());
				hv.invalidate();
			}
		}

		@Override
		protected void doneZoomTo() {
			if (mMotionHighlightView != null)
				ensureVisible(mMotionHighlightView);
		}

		@Override
		protected boolean usePerfectFitBitmap() {
			return false;
		}

		/**
		 * Set by a single-finger down and cleared when a second finger arrives. UP and MOVE
		 * handling depends on it.
		 */
		boolean handleDownEvent = false;

		/**
		 * Zooms, with a 300 ms animation, so the frame's larger relative side fills 60% of the
		 * view, never below scale 1. Example: a 1080x1920 view, a 540x540 frame and scale 1 give
		 * min(1.2, 2.13) = 1.2. The change of 0.2/1.2 is above 10%, so it zooms. It also zooms
		 * when an oversize frame is shown zoomed in, or to return to scale 1.
		 */
		private void centerBasedOnHighlightView(HighlightView hv) {
			Rect r = hv.mDrawRect;
			float viewWidth = getWidth();
			float viewHeight = getHeight();

			float widthRatio = viewWidth / r.width() * 0.6f;
			float heightRatio = viewHeight / r.height() * 0.6f;

			float scale = Math.min(widthRatio, heightRatio);
			scale *= getScale();
			scale = Math.max(1F, scale);
			float fDeltaScale = 0.1f;
			boolean bZoom = false;
			if(mMotionHighlightView != null)
			bZoom = mMotionHighlightView.mbOversize;
			if (Math.abs(scale - getScale()) / scale > fDeltaScale
					|| ((getScale() != 1F) && bZoom) || ((scale == 1F) && (getScale() != 1F)) )
			{
				float[] coordinates = { hv.mCropRect.centerX(), hv.mCropRect.centerY() };
				getImageMatrix().mapPoints(coordinates);
				zoomTo(scale, coordinates[0], coordinates[1], 300F);
			}
		}

		/**
		 * Pans by however far the frame sticks out of the view. The left and top overflow win over
		 * the right and bottom. For example, a frame whose left is 30 pixels past the view's left
		 * pans 30 to the right.
		 */
		private void ensureVisible(HighlightView hv) {
			Rect r = hv.mDrawRect;

			int panDeltaX1 = Math.max(0, this.getLeft() - r.left);
			int panDeltaX2 = Math.min(0, this.getRight() - r.right);

			int panDeltaY1 = Math.max(0, this.getTop() - r.top);
			int panDeltaY2 = Math.min(0, this.getBottom() - r.bottom);

			int panDeltaX = panDeltaX1 != 0 ? panDeltaX1 : panDeltaX2;
			int panDeltaY = panDeltaY1 != 0 ? panDeltaY1 : panDeltaY2;

			if (panDeltaX != 0 || panDeltaY != 0) {
				panBy(panDeltaX, panDeltaY);
			}
		}

		/**
		 * Same target scale as centerBasedOnHighlightView, but applied at once and only for a
		 * change above 10%. The frame is then panned into view.
		 */
		private void centerBasedOnHighlightViewWithoutAnim(HighlightView hv) {
			Rect r = hv.mDrawRect;

			float viewWidth = getWidth();
			float viewHeight = getHeight();

			float widthRatio = viewWidth / r.width() * 0.6f;
			float heightRatio = viewHeight / r.height() * 0.6f;
			
			float scale = Math.min(widthRatio, heightRatio);
			scale *= getScale();
			scale = Math.max(1F, scale);

			float fDeltaScale = 0.1f;
			if (Math.abs(scale - getScale()) / scale > fDeltaScale) {
				float[] coordinates = { hv.mCropRect.centerX(), hv.mCropRect.centerY() };
				getImageMatrix().mapPoints(coordinates);
				zoomTo(scale, coordinates[0], coordinates[1]);
			}
			ensureVisible(hv);
		}

		/**
		 * Zooms without animation to fit the picked face, using the same 60% rule, then pans it
		 * into view.
		 */
		private void faceZoom(HighlightView hv) {
			Rect r = hv.mDrawRect;

			float width = r.width();
			float height = r.height();

			float thisWidth = getWidth();
			float thisHeight = getHeight();

			float z1 = thisWidth / width * .6F;
			float z2 = thisHeight / height * .6F;
			float zoom = Math.min(z1, z2);
			zoom *= this.getScale();
			zoom = Math.max(1F, zoom);

			float fDeltaScale = 0.1f;
			boolean bZoom = false;
			if(mMotionHighlightView != null)
			bZoom = mMotionHighlightView.mbOversize;
			if (( Math.abs( zoom - getScale() ) / zoom ) > fDeltaScale
					|| ((getScale() != 1F) && bZoom) || ((zoom == 1F) && (getScale() != 1F)))
			{
				float[] coordinates = {hv.mCropRect.centerX(), hv.mCropRect.centerY()};
				// mapping to UI coordinates
				this.getImageMatrix().mapPoints(coordinates);

				this.zoomTo(zoom, coordinates[0], coordinates[1]);
			}
			ensureVisible(hv);
		}
	}

	/**
	 * These helpers forward to the host activity, so the result and finish calls work the same
	 * from the main thread or the save worker.
	 */
	protected void setResult(int result) {
		getActivity().setResult(result);
    }
    protected void setResult(int resultCode, Intent data) {
    	getActivity().setResult(resultCode, data);
    }
    protected void finish() {
    	getActivity().finish();
    }
    
	/**
	 * The footer follows the system UI, so the Done button is hidden whenever SystemUiController
	 * hides the bars.
	 */
	protected void onSystemUiShow() {
		mFooter.setVisibility(View.VISIBLE);
	}

	protected void onSystemUiHide() {
		mFooter.setVisibility(View.GONE);
	}

	private SystemUiController mSystemUiController = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The handler is made here, before onResume posts the load to it. The view keeps a
		// reference to this fragment so its touch code can read mWaitingToPick, mSaving and mCrop.
		mMainThreadHandler = new Handler(Looper.getMainLooper());
		View v = inflater.inflate(R.layout.specific_enhancer_cropimage_fragment, container, false);
		initFooter();
		this.mImageView = (CropImageFragment.CropImageView)v.findViewById(R.id.image);
		this.mImageView.mCropImage = this;
		this.mImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mSystemUiController.toggle();
			}
		});
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built only once the fragment view exists. The click listener set on the image view in
		// onCreateView calls it, so a tap before this point would find it still null.
		mSystemUiController = new SystemUiController(getView());
		mSystemUiController.setOnVisibilityChangeListener(new SystemUiController.OnVisibilityChangeListener() {
			@Override
			public void onVisibilityChange(boolean visible) {
				if (visible) {
					onSystemUiShow();
				} else {
					onSystemUiHide();
				}
			}
		});

		setupActionBar();
	}

	protected void setupActionBar() {
		ActionBarContainer actionBarContainer = ((ThemeCropImageActivity)getActivity()).getActionBarContainer();
		actionBarContainer.removeAllViews();
		actionBarContainer.setBackUpEnabled(true);
		actionBarContainer.setBackUpOnClickListener(actionBarBackUpListener);
		
		ActionBarText actionBarText = new ActionBarText(getActivity());
		actionBarText.setPrimaryText(R.string.transform_effect_crop);
		actionBarText.setSecondaryVisibility(View.GONE);
		actionBarContainer.addCenterView(actionBarText);
	}

	/**
	 * Returns the factor that brings x*y*bytesPerPixel down to the limit. The factor is the square
	 * root of limit/size, stepped to the next smaller double so that truncating the scaled sides
	 * cannot round up past the limit. Example: 1000x1000 at 2 bytes with a 520000 limit gives just
	 * under 0.5099.
	 */
	private double getCropRatio(int x, int y, int bytesPerPixel, int limitInBytes) {
	      double times = Math.sqrt((double) limitInBytes / (x * y * bytesPerPixel));
	      // a little trick to keep the ratio just below the bound to avoid rounding up errors
	      double times2 = Math.nextAfter(times, times-1);
	      return times2;
	}
	
	/**
	 * Writes the bitmap as PNG to the lock-screen wallpaper provider, then always sends the
	 * wallpaper-changed broadcast, even when the write failed. It returns false if opening,
	 * writing or closing throws.
	 */
	private boolean setLockScreenWallpaper(Context context,
            Bitmap bitmap) {
		final Uri URI_WALLPAPER
		= Uri.parse("content://com.htc.lockscreen.wallpaper.provider/wallpaper");
		
		final Context mContext = context;
		final ContentResolver resolver = mContext.getContentResolver();
		boolean isSuccess = false;
		ParcelFileDescriptor pfd = null;
		FileOutputStream fos = null;
		try {
			pfd = resolver.openFileDescriptor(URI_WALLPAPER, "");
			fos = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			isSuccess = true;
		} catch (Exception e) {
			Log.w(LOG_TAG, "setLockScreenWallpaper failed" + e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					isSuccess = false;
					Log.w(LOG_TAG, "setLockScreenWallpaper failed" + e);
				}
			}
		}

		// send a notification to tell the lock screen to update current wallpaper
		Intent intent = new Intent("com.htc.launcher.lockscreen.WallpaperChanged");
		context.sendBroadcast(intent);

		return isSuccess;
	}

}
