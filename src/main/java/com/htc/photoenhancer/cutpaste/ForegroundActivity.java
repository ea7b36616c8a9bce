/*
 * Lets the user mark the foreground of the dual-lens controller's main image by drawing strokes,
 * then closes with RESULT_OK or RESULT_CANCELED. onCreate reads two controller keys from the
 * intent, builds the action bar, toolbox and gesture views, registers a callback with the
 * cut-and-paste controller and loads the image. Each finished stroke is mapped into image space
 * and sent to the controller as an add or remove constraint. Results come back through the
 * callback, are posted to ForegroundHandler and are shown by updateImageView and refreshImageView.
 * mMode, set by the toolbox icons, decides whether a drag draws a stroke or pans the picture.
 */
package com.htc.photoenhancer.cutpaste;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.Gesture.widget.GestureEditView;
import com.htc.photoenhancer.Gesture.widget.GestureTrackingView;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.cutpaste.controller.CutandPasteController;
import com.htc.photoenhancer.cutpaste.controller.ICutandPasteCallback;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.Gesture.Gesture;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;

import java.util.List;

public class ForegroundActivity extends BaseActivity {

	/**
	 * Holds the stroke being drawn and receives every gesture through GestureHelper; it is cleared
	 * when a new stroke begins and when a constraint result arrives.
	 */
	private GestureTrackingView m_trackingView;
	private GestureEditView m_editView;
	private GestureHelper mGestureHelper;
	private SystemUiController mSystemUiController;
	private HtcProgressDialog mHtcProgressDialog;
	/**
	 * True when the system UI was hidden at the moment the progress dialog opened, so
	 * hideProgressingDialog hides it again afterwards.
	 */
	private boolean mHideSystemUiAfterDialog = false;

	// Actionbar
	private ActionBarContainer mActionContainer = null;
	private ActionBarText mActionItemForeground = null;
	private ActionBarItemView mActionItemNext = null;

	private int orientation = Configuration.ORIENTATION_UNDEFINED;

	/**
	 * Both keys come from the launching intent and stay null if it has no extras; every controller
	 * lookup below uses them.
	 */
	private String mDualLenControllerKey = null;
	private String mPasteControllerKey = null;

	/**
	 * Width and height used to decode the controller's result arrays; initForeground replaces
	 * these defaults with ImageUtil.getImageSaveSize's result.
	 */
	private int mImageExportedWidth = 1920; // unit is pixel
	private int mImageExportedHeight = 1080; // unit is pixel
	/**
	 * On-screen picture size from calculateImageViewSize; every shown bitmap is scaled to it and
	 * it is sent with each constraint.
	 */
	private int mImageViewWidth = 1920;
	private int mImageViewHeight = 1080;
	private float mAspectRatio;
	private ForegroundHandler mForegroundHandler = null;
	/**
	 * Full-resolution bitmap last shown; refreshImageView scales a copy of it for display, so it
	 * must stay unrecycled while current.
	 */
	private Bitmap mSaveBitmap;
	private Toast mToast;

	/**
	 * Set once a constraint result has been shown and cleared by reset; it gates the next button
	 * and the reset icon.
	 */
	private boolean mbSelectRegion = false;

	// toolbox
	private ToolBoxLayout mToolBoxLayout;
	private ToolBox mToolBox;
	private View mToolBoxContainer;
	private ImageView mResetIcon;
	private ImageView mSelectIcon;
	private ImageView mAddIcon;
	private ImageView mSubtractIcon;
	private ImageView mHideSystemUiIcon;
	private HtcImageButton mImageButton;

	// 0: add, 1: remove, 2: preview (move/zoom)
	private int mMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null state means the activity was recreated; it closes with RESULT_CANCELED
		// instead of rebuilding its views.
		if (savedInstanceState != null) {
			Log.d("ForegroundActivity", "onCreate, restart case.");
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// System UI visibility drives the controls through showHideControls.
			mSystemUiController = new SystemUiController(getWindow()
					.getDecorView());
			mSystemUiController
					.setOnVisibilityChangeListener(new SystemUiController.OnVisibilityChangeListener() {
						@Override
						public void onVisibilityChange(boolean visible) {
							showHideControls(visible);
						}
					});
			setContentView(R.layout.specific_enhancer_foreground);
			// The keys must be read before any controller lookup below; the callback is registered
			// before initForeground so the face-mask request it starts can report back.
			getIntentParams(getIntent());
			initActionBar();
			initView();
			initToolbox();
			initGesture(m_trackingView);
			CutandPasteController.getInstatnce(mPasteControllerKey)
					.regCutandPasteCallback(mCutandPasteCallback);
			// Message 0 on toastHanler shows the hint toast.
			toastHanler.sendEmptyMessage(0);
			// reLayout reads mbSelectRegion, still false here, so the next button and reset icon
			// start disabled.
			orientation = getResources().getConfiguration().orientation;
			reLayout(orientation);
			initForeground();
		}
	}

	/**
	 * The fit-screen button is the inverse of the toolbox and action bar: it appears only while
	 * system UI is hidden, and tapping it shows the UI again.
	 */
	private void showHideControls(boolean show) {
		Log.d("ForegroundActivity", "[showHideControls]");
		if (show) {
			mImageButton.setVisibility(View.INVISIBLE);
			mToolBoxContainer.setVisibility(View.VISIBLE);
			getActionBar().show();
		} else {
			mToolBoxContainer.setVisibility(View.INVISIBLE);
			mImageButton.setVisibility(View.VISIBLE);
			getActionBar().hide();
		}
	}

	private void getIntentParams(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			mDualLenControllerKey = intent.getExtras().getString(
					"DualLenControllerKey");
			mPasteControllerKey = intent.getExtras().getString(
					"PasteControllerKey");
		}
	}

	private void initForeground() {
		Log.d("ForegroundActivity", "initForeground start");
		mForegroundHandler = new ForegroundHandler();
		// Without a key or an initialized engine nothing is loaded, only logged; the handler above
		// is created either way.
		if (mDualLenControllerKey != null
				&& DualLensController.getInstance(mDualLenControllerKey).isInit()) {
			byte[] aryImage = DualLensController.getInstance(
					mDualLenControllerKey).getMainImage();
			int imageOriWidth = DualLensController.getInstance(
					mDualLenControllerKey).getOriginalMainImageWidth();
			int imageOriHeight = DualLensController.getInstance(
					mDualLenControllerKey).getOriginalMainImageHeight();
			// Example: a 4000x3000 original gives 1.333, so the landscape 1920x1080 box is passed;
			// a 3000x4000 one gives 0.75 and gets the portrait 1080x1920 box.
			mAspectRatio = (float) (imageOriWidth)
					/ (float) (imageOriHeight);
			int[] saveSize;
			if (mAspectRatio >= 1.0f) {
				saveSize = ImageUtil.getImageSaveSize(
						1920,
						1080, imageOriWidth,
						imageOriHeight);
			} else {
				saveSize = ImageUtil.getImageSaveSize(
						1080,
						1920, imageOriWidth,
						imageOriHeight);
			}
			mImageExportedWidth = saveSize[0];
			mImageExportedHeight = saveSize[1];
			Log.d("ForegroundActivity", String.format(
					"initForeground: mImageSaveWidth = %d, "
							+ "mImageSaveHeight = %d", mImageExportedWidth,
					mImageExportedHeight));

			// The view size must be known before updateImageView, because refreshImageView scales
			// to it.
			calculateImageViewSize();
			updateImageView(aryImage, imageOriWidth, imageOriHeight);

			// Clears any previous selection, then requests the face mask; its bitmap arrives
			// through onGetFaceMaskImageComplete and replaces the shown image.
			CutandPasteController.getInstatnce(mPasteControllerKey)
					.resetSelectionPart();
			CutandPasteController.getInstatnce(mPasteControllerKey)
					.getFaceMaskImage();
		} else {
			Log.d("ForegroundActivity", "Duallen engine doesn't init");
		}
		Log.d("ForegroundActivity", "initPaste end");
	}

	/**
	 * Fits the image to the real screen at mAspectRatio: it first tries full screen width and, if
	 * the implied height is too tall, uses full height. Example: on a 1080x1920 screen with ratio
	 * 1.333, height 1080 / 1.333 = 810 fits, giving 1080x810; on a 1920x1080 screen with ratio
	 * 0.75, height 2560 exceeds 1080, so width becomes 1080 * 0.75 = 810, giving 810x1080.
	 */
	private void calculateImageViewSize() {
		Point p = PEUtils.getRealScreenSize(this);
		int screenWidth = p.x;
		int screenHeight = p.y;
		mImageViewHeight = (int) (screenWidth / mAspectRatio);
		if (mImageViewHeight <= screenHeight) {
			mImageViewWidth = screenWidth;
		} else {
			mImageViewWidth = (int) (screenHeight * mAspectRatio);
			mImageViewHeight = screenHeight;
		}

		Log.d("ForegroundActivity", String.format("calculateImageViewSize: "
				+ "mImageViewWidth = %d, " + "mImageViewHeight = %d",
				mImageViewWidth, mImageViewHeight));
	}

	/**
	 * Builds the shown picture from two arrays of the same size, the first decoded with
	 * createNewBitmap and the background with createBitmap, then merged; if either bitmap cannot
	 * be made nothing changes and false is returned. Only imageBytebuf is null-checked here.
	 */
	private boolean updateImageView(byte[] imageBytebuf, byte[] imageBg,
			int nWidth, int nHeight) {
		Log.d("ForegroundActivity", "updateImageView:");
		boolean ret = false;
		if (imageBytebuf != null) {
			Bitmap bitmap = ImageUtil.createNewBitmap(imageBytebuf, nWidth,
					nHeight);
			Bitmap bitmapBg = ImageUtil.createBitmap(imageBg, nWidth, nHeight);
			if (bitmap != null && bitmapBg != null) {
				Log.d("ForegroundActivity", "updateImageView success.");
				// The previous full-resolution bitmap is recycled before the merged one replaces
				// it.
				if (mSaveBitmap != null && !mSaveBitmap.isRecycled()) {
					mSaveBitmap.recycle();
				}
				mSaveBitmap = ImageUtil.mergeImages(bitmap, bitmapBg,
						255);
				refreshImageView(false);
				ret = true;
			}
		} else {
			Log.w("ForegroundActivity", "updateImageView fail. "
					+ "imageBytebuf is null");
		}
		return ret;
	}

	/**
	 * Decodes one array at the given size and makes it the shown bitmap; returns false and leaves
	 * the view unchanged on null input or a failed decode.
	 */
	private boolean updateImageView(byte[] imageBytebuf, int nWidth, int nHeight) {
		Log.d("ForegroundActivity", "updateImageView:");
		boolean ret = false;
		if (imageBytebuf != null) {
			Bitmap bitmap = ImageUtil.createBitmap(imageBytebuf, nWidth,
					nHeight);
			if (bitmap != null) {
				Log.d("ForegroundActivity", "updateImageView success.");
				Bitmap mSaveBitmap = this.mSaveBitmap;
				this.mSaveBitmap = bitmap;
				refreshImageView(false);
				ret = true;
			}
		} else {
			Log.w("ForegroundActivity", "updateImageView fail. "
					+ "imageBytebuf is null");
		}
		return ret;
	}

	/**
	 * Takes over the given bitmap as mSaveBitmap after recycling the previous one; null only logs
	 * and returns false.
	 */
	private boolean updateImageView(Bitmap bitmap) {
		Log.d("ForegroundActivity", "updateImageView:");
		boolean ret = false;
		if (bitmap != null) {
			if (bitmap != null) {
				Log.d("ForegroundActivity", "updateImageView success.");
				if (mSaveBitmap != null && !mSaveBitmap.isRecycled()) {
					mSaveBitmap.recycle();
				}
				mSaveBitmap = bitmap;
				refreshImageView(false);
				ret = true;
			}
		} else {
			Log.w("ForegroundActivity", "updateImageView fail. "
					+ "imageBytebuf is null");
		}
		return ret;
	};

	/**
	 * isReset goes to the edit view; only a configuration change passes true, every image update
	 * passes false. Each call makes a new scaled copy, then lays the tracking view out centered
	 * and filling its parent.
	 */
	private void refreshImageView(boolean isReset) {
		if (mSaveBitmap == null) {
			Log.w("ForegroundActivity", "refreshImageView fail. "
					+ "SaveBitmap is null");
		} else {
			Bitmap scaledBitmap = Bitmap.createScaledBitmap(mSaveBitmap, mImageViewWidth,
					mImageViewHeight, true);
			m_editView.setBitmap(scaledBitmap, isReset);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			m_trackingView.setLayoutParams(params);
		}
	}

	private void initView() {
		Log.d("ForegroundActivity", "initView");
		mToast = Toast.makeText(this,
				getResources().getString(R.string.foreground_page_toast),
				Toast.LENGTH_LONG);
		mImageButton = (HtcImageButton) findViewById(R.id.foreground_show_ui);
		mImageButton.setImageResource(R.drawable.drawing_board_btn_fit_screen);
		mImageButton.setContentDescription(getResources().getString(
				R.string.photo_enhancer_content_description_full_screen_toggle));
		// Starts GONE; showHideControls makes it visible while system UI is hidden.
		mImageButton.setVisibility(View.GONE);
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ForegroundActivity", "Click cut_show_ui_done");
				mSystemUiController.show();
			}
		});
		m_trackingView = (GestureTrackingView) findViewById(R.id.tracking_view);
		m_editView = (GestureEditView) findViewById(R.id.edit_view);
	}

	/**
	 * All three listeners attach to the tracking view; the edit view only receives pan and zoom
	 * from them.
	 */
	private void initGesture(View gestureView) {
		mGestureHelper = new GestureHelper(gestureView);
		mGestureHelper
				.listenMoveGesture(new Gesture.SimpleOnMoveGestureListener() {
					@Override
					public boolean onGestureProgress(Gesture.IMoveGesture gesture) {
						// isManualModeEnabled returns true, so only preview mode pans, with the
						// offsets negated; in add or remove mode the finger position extends the
						// drawn stroke.
						if (mMode == 2
								|| !isManualModeEnabled()) {
							m_editView.setMoving(-gesture.getOffsetX(),
									-gesture.getOffsetY());
						} else
							m_trackingView.trackingUpdate(gesture.getX(),
									gesture.getY());
						return true;
					}
				});
		mGestureHelper.listenZoomGesture(new Gesture.SimpleOnZoomGestureListener() {
			@Override
			public boolean onGestureProgress(Gesture.IZoomGesture gesture) {
				// Zoom applies only in preview mode; in add or remove mode a pinch does nothing.
				if (mMode == 2)
					m_editView.setZoom(gesture.getFocusX(),
							gesture.getFocusY(), gesture.getZoomFactor());
				return true;
			}
		});
		mGestureHelper
				.listenTrackGesture(new Gesture.SimpleOnTrackGestureListener() {
					@Override
					public boolean onGestureBegin(Gesture.ITrackGesture gesture) {
						// Each new stroke starts from an empty tracking view.
						m_trackingView.cleanView();
						return true;
					}

					@Override
					public void onGestureEnd(Gesture.ITrackGesture gesture) {
						// Preview mode sends nothing to the controller.
						if (mMode != 2
								&& isManualModeEnabled()) {
							m_trackingView.setProcessing();

							// Drops a still-queued result message so an older constraint result
							// cannot be shown over this stroke's.
							mForegroundHandler
									.removeMessages(2000);
							float scaledX = m_editView.getScaledX();
							float scaledY = m_editView.getScaledY();
							float scaledRadio = m_editView.getScaledRadio();

							// map the track points from view space to image space
							List<PointF> scaledPointList = gesture
									.getTrackPoints();
							// Example: with offset 100 and ratio 2, a touch at x 500 maps to (500
							// - 100) / 2 = 200 in the unscaled picture. The points are changed in
							// place in the gesture's own list.
							int count = scaledPointList.size();
							for (int i = 0; i < count; i++) {
								scaledPointList.get(i).x = (scaledPointList
										.get(i).x - scaledX)
										/ scaledRadio;
								scaledPointList.get(i).y = (scaledPointList
										.get(i).y - scaledY)
										/ scaledRadio;
							}
							// The dialog stays up until OnSetContrainsCompletedRunnable calls
							// hideProgressingDialog.
							showProgressingDialog(getResources().getString(
									R.string.enhancer_comm_st_processing));
							// Mode 0 adds the stroke, mode 1 removes it; the points go with the
							// scale and the view size.
							if (mMode == 0) {
								CutandPasteController
										.getInstatnce(mPasteControllerKey)
										.addContrains(scaledPointList,
												scaledRadio, mImageViewWidth,
												mImageViewHeight);
							} else if (mMode == 1) {
								CutandPasteController
										.getInstatnce(mPasteControllerKey)
										.removeContrains(scaledPointList,
												scaledRadio, mImageViewWidth,
												mImageViewHeight);
							}
						}
					}
				});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The same instance handles the rotation: the view size is recomputed for the new screen
		// and the image redrawn with isReset true.
		super.onConfigurationChanged(newConfig);
		Log.d("ForegroundActivity", "orientation " + newConfig.orientation);
		orientation = newConfig.orientation;
		reLayout(orientation);
		calculateImageViewSize();
		refreshImageView(true);

	}

	private void reLayout(int orientation) {
		enableSavePasteButton(mbSelectRegion);
	}

	/**
	 * Focusability follows the enabled state for both controls.
	 */
	private void enableSavePasteButton(boolean bEnable) {
		mActionItemNext.setEnabled(bEnable);
		mActionItemNext.setFocusable(bEnable);
		mResetIcon.setEnabled(bEnable);
		mResetIcon.setFocusable(bEnable);
	}

	/**
	 * Does nothing to a dialog never created or already dismissed, then re-hides system UI if it
	 * was hidden when the dialog opened.
	 */
	private void hideProgressingDialog() {
		if (mHtcProgressDialog != null && mHtcProgressDialog.isShowing()) {
			mHtcProgressDialog.dismiss();
		}
		if (mHideSystemUiAfterDialog) {
			mSystemUiController.hide();
		}
	}

	/**
	 * The dialog is created once, non-cancelable, and reused; each call first records whether
	 * system UI is hidden.
	 */
	private void showProgressingDialog(String message) {
		if (mHtcProgressDialog == null) {
			mHtcProgressDialog = new HtcProgressDialog(
					ForegroundActivity.this);
			mHtcProgressDialog.setCancelable(false);
			mHtcProgressDialog.setCanceledOnTouchOutside(false);
		}
		mHideSystemUiAfterDialog = !mSystemUiController.isVisible();
		mHtcProgressDialog.setMessage(message);
		mHtcProgressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mHtcProgressDialog.show();
	}

	@Override
	protected void onPause() {
		Log.d("ForegroundActivity", " onPause");
		hidenToast();
		// The dialog is dismissed only when finishing; a plain pause leaves it showing.
		if (isFinishing())
			hideProgressingDialog();

		super.onPause();
	}

	/**
	 * Drops a pending show request, then posts a cancel, so a show queued in onCreate cannot run
	 * after it.
	 */
	private void hidenToast() {
		if (toastHanler != null) {
			if (toastHanler.hasMessages(0))
				toastHanler.removeMessages(0);
			toastHanler.sendEmptyMessage(1);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters under the same key used for registration in onCreate.
		CutandPasteController.getInstatnce(mPasteControllerKey)
				.unregCutandPasteCallback(mCutandPasteCallback);
		hidenToast();
	}

	/**
	 * Controller results are forwarded to ForegroundHandler instead of touching views here; the
	 * mask, add and remove callbacks share one path, with type 1 or 2. The empty methods ignore
	 * their events.
	 */
	private ICutandPasteCallback mCutandPasteCallback = new ICutandPasteCallback() {

		@Override
		public void onGetForegroundImageComplete(Bitmap bitmap) {
		}

		@Override
		public void onGetMaskImageComplete(byte[] aryBgImage, byte[] aryImage,
				String key) {
			mForegroundHandler.onSetContrainsCompleted(
					1, aryBgImage, aryImage);
		}

		@Override
		public void onResetImageCompleted(Bitmap bitmap) {
			mForegroundHandler.onResetImageCompleted(bitmap);
		}

		@Override
		public void onGetFaceMaskImageComplete(Bitmap bitmap) {
			mForegroundHandler.onGetFaceMaskImageComplete(bitmap);
		}

		@Override
		public void onAddConstrainDone(byte[] aryBgImage, byte[] aryImage,
				String key) {
			mForegroundHandler.onSetContrainsCompleted(
					1, aryBgImage, aryImage);
		}

		@Override
		public void onRemoveConstrainDone(byte[] aryBgImage, byte[] aryImage,
				String key) {
			mForegroundHandler.onSetContrainsCompleted(
					2, aryBgImage, aryImage);
		}

		@Override
		public void onFaceDetectionCompleted(Bitmap bitmap) {
		}

		@Override
		public void onSaveCutImageCompleted(boolean isSuccessful,
				String oriFilePath, String key, float ratio) {
		}

		@Override
		public void onCutandPasteInited(int numOfLayers) {
		}

		@Override
		public void onSaveFullImageCompleted(boolean isSuccessful) {
		}

	};

	/**
	 * Runs the Runnable in each message's obj on the thread that created this handler, the one
	 * running initForeground; messages without obj are ignored. Only code 2000 is ever removed, so
	 * queued constraint results collapse to the latest while 2001 and 2002 always run.
	 */
	private class ForegroundHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.obj != null) {
				Runnable runnbale = (Runnable) msg.obj;
				runnbale.run();
			}
		}

		public void onSetContrainsCompleted(int type, byte[] aryBgImage,
				byte[] aryImage) {
			// Any constraint result still queued is replaced by this one.
			removeMessages(2000);
			Message msg = obtainMessage(
					2000,
					new OnSetContrainsCompletedRunnable(type, aryBgImage,
							aryImage));
			msg.sendToTarget();
		}

		public void onGetFaceMaskImageComplete(Bitmap bitmap) {
			Message msg = obtainMessage(
					2001,
					new OnGetFaceMaskImageCompleteRunnable(bitmap));
			msg.sendToTarget();
		}

		public void onResetImageCompleted(Bitmap bitmap) {
			Message msg = obtainMessage(
					2002,
					new OnUpdateImageViewRunnable(bitmap));
			msg.sendToTarget();
		}

		/**
		 * Holds the result arrays until run, where they are decoded at the export size, not the
		 * view size.
		 */
		public class OnSetContrainsCompletedRunnable implements Runnable {
			private int mType;
			private byte[] mAryBgImage;
			private byte[] mAryImage;

			public OnSetContrainsCompletedRunnable(int type,
					byte[] aryBgImage, byte[] aryImage) {
				mType = type;
				mAryBgImage = aryBgImage;
				mAryImage = aryImage;
			}

			@Override
			public void run() {
				Log.d("ForegroundActivity", "MSG_PROCESSING_COMPLETED:");
				// The stroke is cleared whether or not a result arrived.
				m_trackingView.cleanView();
				// If either array is null the picture and selection state stay as they were, but
				// the dialog is still dismissed below.
				if (mAryBgImage != null && mAryImage != null) {
					Log.d("ForegroundActivity",
							"Mask Image:" + mAryImage.length + " W:"
									+ mImageExportedWidth + " H:"
									+ mImageExportedHeight);
					updateImageView(mAryImage, mAryBgImage,
							mImageExportedWidth, mImageExportedHeight);
					mbSelectRegion = true;
					// Subtract becomes usable only after the first successful result; reset
					// disables it again.
					mSubtractIcon.setEnabled(true);
					enableSavePasteButton(mbSelectRegion);
				}
				hideProgressingDialog();
			}
		}

		public class OnGetFaceMaskImageCompleteRunnable implements
				Runnable {

			private Bitmap mBitmap;

			public OnGetFaceMaskImageCompleteRunnable(Bitmap bitmap) {
				mBitmap = bitmap;
			}

			@Override
			public void run() {
				Log.d("ForegroundActivity",
						"MSG_ON_GET_FACE_MASK_IMAGE_COMPLETED:");
				// Shows the face-mask bitmap, which becomes mSaveBitmap.
				updateImageView(mBitmap);
			}
		}

		private class OnUpdateImageViewRunnable implements Runnable {

			private Bitmap mBitmap;

			public OnUpdateImageViewRunnable(Bitmap bitmap) {
				mBitmap = bitmap;
			}

			@Override
			public void run() {
				Log.d("ForegroundActivity", "OnSetFaceMarkCompletedRunnable:");
				// Shows the bitmap returned after a reset, which becomes mSaveBitmap.
				updateImageView(mBitmap);
			}
		}
	}

	/**
	 * Clears the selected state of the four tool icons; reset has no selected state.
	 */
	private void resetToolboxItemView() {
		mSelectIcon.setSelected(false);
		mAddIcon.setSelected(false);
		mSubtractIcon.setSelected(false);
		mHideSystemUiIcon.setSelected(false);
	}

	/**
	 * Leaves exactly one of the four tool icons selected.
	 */
	private void setCurrentSelectedToolboxItem(ImageView current) {
		resetToolboxItemView();
		current.setSelected(true);
	}

	/**
	 * Returns true, so the gesture listeners' checks depend on mMode alone.
	 */
	private boolean isManualModeEnabled() {
		return true;
	}

	private void initToolbox() {
		mToolBoxContainer = findViewById(R.id.toolbox_container);
		mToolBoxLayout = (ToolBoxLayout) findViewById(R.id.toolbox);
		mToolBox = mToolBoxLayout.getToolBoxContent();
		mResetIcon = (ImageView) mToolBox.findViewById(R.id.reset);
		// The drawable is mutated before wrapping so its colour filters do not reach other users
		// of the same resource.
		ColorFilterStateDrawable d = new ColorFilterStateDrawable(mResetIcon
				.getDrawable().mutate());
		// Enabled uses the standard toolbox filter; the negated attribute matches the disabled
		// state, which multiplies by the disable colour.
		d.addState(new int[] { android.R.attr.state_enabled },
				ToolBox.getToolBoxIconColorFilter(this));
		d.addState(new int[] { -android.R.attr.state_enabled },
				new PorterDuffColorFilter(
						CustSkinnable.getColor_Disable(this),
						PorterDuff.Mode.MULTIPLY));
		mResetIcon.setImageDrawable(d);
		mResetIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ForegroundActivity", "[onClick] reset");
				// The reset image comes back through onResetImageCompleted; the local state below
				// is cleared at once without waiting for it.
				CutandPasteController.getInstatnce(mPasteControllerKey)
						.resetImage(true);
				mbSelectRegion = false;
				// Subtract is disabled below, so if it was the active tool the mode falls back to
				// add.
				if (mSubtractIcon.isSelected()) {
					setCurrentSelectedToolboxItem(mAddIcon);
					mMode = 0;
				}
				mSubtractIcon.setEnabled(false);
				enableSavePasteButton(false);
			}
		});

		mSelectIcon = (ImageView) mToolBox.findViewById(R.id.select);
		ColorFilterStateDrawable d1 = new ColorFilterStateDrawable(mSelectIcon
				.getDrawable().mutate());
		// Selected icons get the theme colour, unselected ones the standard filter; add, subtract
		// and hide-system-UI use the same pattern.
		d1.addState(new int[] { android.R.attr.state_selected },
				new PorterDuffColorFilter(
						CustSkinnable.getColor_Theme(this),
						PorterDuff.Mode.SRC_ATOP));
		d1.addState(new int[] { -android.R.attr.state_selected },
				ToolBox.getToolBoxIconColorFilter(this));
		mSelectIcon.setImageDrawable(d1);
		mSelectIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ForegroundActivity",
						"[initActionBar] handpreview onclick");
				// Preview mode: drags pan and pinches zoom the picture.
				mMode = 2;
				setCurrentSelectedToolboxItem(mSelectIcon);

			}
		});

		mAddIcon = (ImageView) mToolBox.findViewById(R.id.add);
		ColorFilterStateDrawable d2 = new ColorFilterStateDrawable(mAddIcon
				.getDrawable().mutate());
		d2.addState(new int[] { android.R.attr.state_selected },
				new PorterDuffColorFilter(
						CustSkinnable.getColor_Theme(this),
						PorterDuff.Mode.SRC_ATOP));
		d2.addState(new int[] { -android.R.attr.state_selected },
				ToolBox.getToolBoxIconColorFilter(this));
		mAddIcon.setImageDrawable(d2);
		// Add starts selected to match mMode's initial value 0.
		mAddIcon.setSelected(true);
		mAddIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ForegroundActivity",
						"[initActionBar] brushpreview onclick");
				mMode = 0;
				setCurrentSelectedToolboxItem(mAddIcon);
			}
		});

		mSubtractIcon = (ImageView) mToolBox.findViewById(R.id.subtract);
		ColorFilterStateDrawable d3 = new ColorFilterStateDrawable(
				mSubtractIcon.getDrawable().mutate());
		d3.addState(new int[] { android.R.attr.state_selected },
				new PorterDuffColorFilter(
						CustSkinnable.getColor_Theme(this),
						PorterDuff.Mode.SRC_ATOP));
		// Subtract has three looks: theme colour when selected, standard filter when unselected
		// and enabled, disable colour when disabled.
		d3.addState(new int[] { -android.R.attr.state_selected,
				android.R.attr.state_enabled },
				ToolBox.getToolBoxIconColorFilter(this));
		d3.addState(new int[] { -android.R.attr.state_enabled },
				new PorterDuffColorFilter(
						CustSkinnable.getColor_Disable(this),
						PorterDuff.Mode.MULTIPLY));
		mSubtractIcon.setImageDrawable(d3);
		// Stays disabled until a constraint result arrives.
		mSubtractIcon.setEnabled(false);
		mSubtractIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ForegroundActivity",
						"[initActionBar] eraserhpreview onclick");
				mMode = 1;
				setCurrentSelectedToolboxItem(mSubtractIcon);
			}
		});

		mHideSystemUiIcon = (ImageView) mToolBox
				.findViewById(R.id.hide_system_ui);
		ColorFilterStateDrawable d4 = new ColorFilterStateDrawable(
				mHideSystemUiIcon.getDrawable().mutate());
		d4.addState(new int[] { android.R.attr.state_selected },
				new PorterDuffColorFilter(
						CustSkinnable.getColor_Theme(this),
						PorterDuff.Mode.SRC_ATOP));
		d4.addState(new int[] { -android.R.attr.state_selected },
				ToolBox.getToolBoxIconColorFilter(this));
		mHideSystemUiIcon.setImageDrawable(d4);
		mHideSystemUiIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hides the system UI through mSystemUiController; the fit-screen button brings it
				// back.
				mSystemUiController.hide();
			}
		});
	}

	@Override
	protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
		mActionContainer = actionBarContainer;
		mActionContainer.removeAllViews();
		mActionContainer.setBackUpEnabled(true);
		mActionContainer.setBackUpOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d("ForegroundActivity", "[onClick] actionbar: back");
				// Back closes with RESULT_CANCELED and no data.
				setResult(Activity.RESULT_CANCELED, null);
				finish();
			}
		});

		if (mActionItemForeground == null) {
			mActionItemForeground = new ActionBarText(this);
			mActionItemForeground.setPrimaryText(getResources().getString(
					R.string.photo_enhancer_foreground_actionbar_left_text));
			mActionItemForeground.setSecondaryVisibility(View.GONE);
		}
		mActionContainer.addStartView(mActionItemForeground);

		mActionItemNext = new ActionBarItemView(this);
		mActionItemNext.setIcon(R.drawable.icon_btn_next_dark);
		mActionItemNext.setContentDescription(getResources().getString(
				R.string.enhancer_comm_next));
		mActionItemNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("ForegroundActivity", "[onClick] done");
				// Next closes with RESULT_OK and an empty intent.
				Intent data = new Intent();
				setResult(RESULT_OK, data);
				finish();
			}
		});
		mActionContainer.addEndView(mActionItemNext);
	}

	// 0: show the toast, 1: hide it
	private Handler toastHanler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 0 shows the hint toast, 1 cancels it; other codes do nothing.
			switch (msg.what) {
			case 0:
				if (mToast != null)
					mToast.show();
				break;
			case 1:
				if (mToast != null)
					mToast.cancel();
				break;
			default:
				break;
			}
		}
	};
}
