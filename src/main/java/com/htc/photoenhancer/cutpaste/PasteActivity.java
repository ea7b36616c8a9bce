/*
 * Lets the user paste cut-out objects or stickers onto a source photo, arrange them with gestures,
 * and save the result as a JPEG. On a fresh start, onCreate opens the cut or sticker picker and
 * asks the dual-lens controller for the source bitmap. When that bitmap arrives, the view size and
 * sample size are worked out, layer 0 is built, and the cut-and-paste controller is initialised.
 * Picker results go through pasteImage, which queues them until that initialisation reports back.
 * PasteHandler runs every controller and scanner callback on the main thread. Saving waits on the
 * pending cut-image saves, writes the file, media-scans it, broadcasts a finish intent and closes
 * the activity.
 */
package com.htc.photoenhancer.cutpaste;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.quicktips.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.settings.provider.HtcWrapSettings;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.Gesture.widget.GestureTouchImageView;
import com.htc.photoenhancer.Gesture.widget.TopLayerForImageBorderView;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.cutpaste.controller.CutandPasteController;
import com.htc.photoenhancer.cutpaste.controller.ICutandPasteCallback;
import com.htc.photoenhancer.cutpaste.controller.ImageControlManager;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.Gesture.Gesture;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ImageDataUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.UUID;

public class PasteActivity extends BaseActivity {
	static private final String TAG = "PasteActivity";

	/**
	 * Launch modes chosen by getLaunchMode from the "launchMode" extra. The mode decides which
	 * picker opens first and how PasteImageRunnable decodes a pasted file.
	 */
	private static final int LAUNCH_MODE_INSERT_STICKER = 2;
	private static final int LAUNCH_MODE_COMPOSITE_IMAGE = 3;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them.
	 */
	private static final int LAUNCH_FOREGROUND_ACTIVITY = 1001;
	private static final int LAUNCH_CUT_ACTIVITY = 1002;
	private static final int LAUNCH_STICKER_PICKER = 1003;

	/**
	 * handleMessage ignores these codes and just runs the Runnable in msg.obj. The codes matter
	 * only where removeMessages targets one, as hideDragSliderToast does with
	 * MSG_MOVE_SLIDER_EVENT.
	 */
	private static final int MSG_SAVE_COMPLETED = 2;
	private static final int MSG_SCAN_COMPLETED = 3;
	private static final int MSG_MOVE_SLIDER_EVENT = 4;
	private static final int MSG_HIDE_DRAG_SLIDER_TOAST = 5;
	private static final int MSG_PASTE_CUT_IMAGE = 7;
	private static final int MSG_GET_DUAL_LENS_IMAGE_COMPLETED = 10;
	private static final int MSG_CUTANDPASTE_INITED = 15;
	private static final int MSG_CUTANDPASTE_GET_FOREGROUND = 16;
	private static final int MSG_FACE_DETECTION_COMPLETED = 17;

	/**
	 * The same extra is read from the incoming intent and sent to CutActivity with the value
	 * "cut".
	 */
	private static final String INPUT_MODE = "launchMode";
	private static final String INPUT_CUT_MODE = "cut";
	private static final String INPUT_INSERT_STICKER = "insert_sticker";

	/**
	 * Bundle keys that keep the last pasted object across recreation, so onCreate can paste it
	 * again.
	 */
	private static final String KEY_PASTE_IMAGE_PATH = "key_paste_image_path";
	private static final String KEY_PASTE_IMAGE_ORIGINAL_PATH = "key_paste_image_original_path";
	private static final String KEY_PASTE_IMAGE_RATIO = "key_paste_image_ratio";
	/**
	 * Extras read from the launching intent and passed on to ForegroundActivity.
	 */
	private static final String KEY_FILEPATH = "FilePath";
	private static final String KEY_DUAL_LEN_CONTROLLER_KEY = "DualLenControllerKey";
	private static final String KEY_PASTE_CONTROLLER_KEY = "PasteControllerKey";
	/**
	 * Settings key of the quick-tip flag for the foreground button. It is also the flag that gets
	 * cleared once the tip is dismissed.
	 */
	private static final String FOREGROUND_KEY = "com.htc.photoenhancer.cutpaste.foreground";

	/**
	 * Action and extras of the broadcast sent by ScanCompletedRunnable just before the activity
	 * finishes.
	 */
	private static final String ACTION_FINISH = "com.htc.photoenhancer.cutpaste.finish";
	private static final String KEY_RESULT = "result";
	private static final String KEY_RESULT_FILEPATH = "filePath";
	private static final String KEY_URI = "uriString";

	private ActionBarContainer mActionContainer = null;
	private ActionBarItemView mActionItemSave = null;
	private ActionBarText mActionItemPaste = null;
	private ActionBarItemView mActionItemNext = null;

	private ImageView mUpIcon;
	private ImageView mDownIcon;
	private ImageView mForegroundIcon;

	private ImageView mHideSystemUiIcon;

	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	private int mLaunchMode = LAUNCH_MODE_COMPOSITE_IMAGE;
	private RelativeLayout mGestureLayout = null;
	private String mPasteObjectFilePath = null;
	private String mPasteObjectOriginalFilePath = null;

	/**
	 * Stay -1 until OnGetDualLensImageCompleteRunnable reads the source bitmap.
	 * calculateImageViewSize divides by these values, so it needs them set first.
	 */
	private int mImageOriWidth = -1;
	private int mImageOriHeight = -1;
	/**
	 * Size the source is scaled to and handed to the cut-and-paste controller. The bitmap size
	 * replaces these defaults through ImageUtil.getImageSaveSize.
	 */
	private int mImageSampleWidth = 1920; //sampled image width
	private int mImageSampleHeight = 1080; //sampled image height

	/**
	 * On-screen size of every layer view, fitted to the screen by calculateImageViewSize.
	 */
	private int mImageViewWidth = mImageSampleWidth; //imageview region width
	private int mImageViewHeight = mImageSampleHeight; //imageview region height
	private RelativeLayout.LayoutParams mImageLayoutParam;
	private PasteHandler mPasteHandler = new PasteHandler();

	private ImageControlManager m_ImageControlMgr; 
	byte[] mFrontImage = null;
	int mFrontImageWidth = 0;
	int mFrontImageHeight = 0;
	/**
	 * Gates pasteImage: while false, paste messages are held in PasteHandler's queue instead of
	 * being sent.
	 */
	private boolean mIsInitCompleted = false;
	private ArrayDeque<Message> mMoveMsgQueue;
	/**
	 * True while an object is being edited. Only then do taps and drags move or resize it, and
	 * resetActionBar shows the edit bar instead of the save button.
	 */
	private boolean mIsEditMode = false;
	private SystemUiController mSystemUiController;
	/**
	 * Set when a progress dialog opens while the system UI is hidden, so hideProgressingDialog
	 * hides it again afterwards.
	 */
	private boolean mHideSystemUiAfterDialog = false;
	private HtcProgressDialog mHtcProgressDialog;
	private HtcProgressDialog mHtcSaveProgressDialog; 
	private HtcImageButton mImageButton;
	private boolean mRemoveObjectAfterCancel = false;
	private QuickTipPopup mForegroundTip;
	/**
	 * Selects the shared DualLensController instance. It comes from the intent and is also passed
	 * to CutandPasteController.init and ForegroundActivity.
	 */
	private String mDualLenControllerKey = null;
	private GestureHelper mGestureHelper ;
	private int mSeekBarProgress = 0;
	private View mToolBoxContainer;
	private ToolBox mToolBox;
	private ToolBoxLayout mToolBoxLayout;
	/**
	 * -1 means no resize handle is being dragged. Otherwise it holds the value from
	 * checkHitResizeButton, which turns drags into one-finger zoom and suppresses pinch zoom and
	 * rotate.
	 */
	private int mHitResizeButton = -1;

	/**
	 * A fresh random key for each activity instance selects its own CutandPasteController.
	 * ForegroundActivity gets the same key so both work on one controller.
	 */
	private String mPasteControllerKey = UUID.randomUUID().toString();

	private Toast mDragSliderToast;
	private String mSavePath;
	private Uri mSrcUri;
	private TopLayerForImageBorderView mTopLayerForImageBorderView;
	private String mSrcFilePath;

	/**
	 * Keys of background cut-image saves reported by CutActivity. SaveFileTask waits on each one
	 * before saving, and onDestroy removes their status entries.
	 */
	private ArrayList<String> statusKeys = null;
	/**
	 * Scale reported by CutActivity for the cut image. Stickers always use 1.0.
	 */
	private float mCutImageRatio = 1.0f;

	/**
	 * Saves off the main thread and shows a non-cancellable spinner until the result is known.
	 */
	class SaveFileTask extends AsyncTask<Object, Boolean, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showSaveDialog();
		}

		@Override
		protected Boolean doInBackground(Object... arg0) {
			// Blocks until every cut image this activity pasted has finished saving. An
			// interrupted wait is only logged, and saving goes ahead anyway.
			for(int i = 0; i < statusKeys.size(); i++){
				try {
					Log.d(TAG, "status isn't clear" + statusKeys.get(i));
					CutandPasteController.getSavingCutImageStatus(statusKeys.get(i)).waitStatus();
					Log.d(TAG, "status clear");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Runs on the background thread, so reading the composited image from the manager
			// happens off the main thread.
			return saveFile();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			hidenSaveDialog();
			// Success starts the chain save-completed, then media scan, then broadcast and finish.
			// Failure only shows a toast and leaves the activity open for another try.
			if(result){
				Toast.makeText(PasteActivity.this, getResources().getString(R.string.refocus_save_success),
						Toast.LENGTH_SHORT).show();
				mPasteHandler.onSaveCompleted();
			} else {
				Toast.makeText(PasteActivity.this, getResources().getString(R.string.refocus_save_fail),
						Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Listens to ImageControlManager and forwards its layer work to this activity's
	 * CutandPasteController, selected by mPasteControllerKey.
	 */
	private ImageControlManager.IImageControlManagerCallback m_ImageControlMgrCallback = 
		new ImageControlManager.IImageControlManagerCallback() {

			@Override
			public void onFocusChanged(int seekBarLayer) {
				if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
					Log.d(TAG, "onFocusChanged, seekBarLayer = " + seekBarLayer);
				}
				updateSwapBtn();
			}

			@Override
			public void onImageCountChanged(int maxSeekBarLayer) {
				if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
					Log.d(TAG, "onImageCountChanged, maxSeekBarLayer:"+maxSeekBarLayer);
				}
			}

			@Override
			public void setOneLayerSticker(byte[] aryPasteImage, int nWidth,
					int nHeight, Point ptPaste, boolean bFlip, float fpScale,
					float fpRotate) {
				CutandPasteController.getInstatnce(mPasteControllerKey).setOneLayerSticker(aryPasteImage, nWidth, nHeight, ptPaste, bFlip, fpScale, fpRotate);
			}

			@Override
			public byte[] getCompositedImage() {
				return CutandPasteController.getInstatnce(mPasteControllerKey).getCompositedImage();
			}

			@Override
			public void setOneLayerCutOut() {
				CutandPasteController.getInstatnce(mPasteControllerKey).setOneLayerCutOut();
			}
		};

		/**
		 * Only init, foreground and face-detection results are used. Each is handed to
		 * mPasteHandler, so the work runs on the thread that created the handler (the main thread,
		 * when the activity is built there).
		 */
		private ICutandPasteCallback mCutandPasteCallback = new ICutandPasteCallback(){

			@Override
			public void onSaveCutImageCompleted(final boolean result, String srcFilePath,
					String cutFilePath, float ratio) {
			}

			@Override
			public void onCutandPasteInited(final int numOfLayers) {
				Log.d(TAG, "ICutandPasteCallback  - onCutandPasteInited");
				mPasteHandler.onCutandPasteInited(numOfLayers);
			}

			@Override
			public void onGetForegroundImageComplete(Bitmap bitmap) {
				mPasteHandler.onGetForegroundImageComplete(bitmap);
			}

			@Override
			public void onResetImageCompleted(Bitmap bitmap) {
			}

			@Override
			public void onSaveFullImageCompleted(boolean success) {
			}

			@Override
			public void onAddConstrainDone(byte[] srcImage_out,
					byte[] maskImage_out, String contentDes) {
			}

			@Override
			public void onRemoveConstrainDone(byte[] srcImage_out,
					byte[] maskImage_out, String contentDes) {
			}

			@Override
			public void onGetFaceMaskImageComplete(Bitmap bitmap) {
			}

			@Override
			public void onGetMaskImageComplete(byte[] srcImage_out,
					byte[] maskImage_out, String contentDes) {
			}

			@Override
			public void onFaceDetectionCompleted(Bitmap bitmap) {
				mPasteHandler.onFaceDetectionCompleted(bitmap);
			}
	};

	/**
	 * Runs on every layout pass. The tip is offered only when the action bar's container has no
	 * vertical offset and the foreground button is shown and enabled. showQuickTips itself checks
	 * the settings flag and whether the tip is already showing.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener () {

		@Override
		public void onGlobalLayout() {
			float action_bar_coordinate_Y = ((View) mActionContainer.getParent().getParent()).getTranslationY();
			Log.d(TAG, "action_bar_coordinate_Y=" + ((View) mActionContainer.getParent().getParent()).getTranslationY());

			if(action_bar_coordinate_Y == 0.0f && mForegroundIcon != null && mForegroundIcon.isShown() && mForegroundIcon.isEnabled()){
				showQuickTips();
			}
		}
	};	

	/**
	 * Empty paths are ignored, for example on a fresh onCreate with nothing restored. Before init
	 * completes, the paste is queued and later sent by processPendingMessage.
	 */
	private void pasteImage(String filepath, String oriPath, float cutRatio){

		if(!TextUtils.isEmpty(filepath) && !TextUtils.isEmpty(oriPath)){
			if(mIsInitCompleted){
				mPasteHandler.pasteCutImage(filepath, oriPath, cutRatio);
			} else {
				mPasteHandler.queuePasteCutImage(filepath, oriPath, cutRatio);
			}
		}
	}

	/**
	 * Reuses the view already registered for this layer, or creates, registers and attaches a new
	 * one. Each call creates a new GestureHelper on the view and replaces mGestureHelper.
	 * mImageLayoutParam must already be computed.
	 */
	private void initPasteLayerView(int virtualLayer, Bitmap bg){
		GestureTouchImageView glv = m_ImageControlMgr.getImageLayer(virtualLayer);
		if(glv == null){
			glv = new GestureTouchImageView(this);
			glv.setOrignalWH(mImageOriWidth, mImageOriHeight);
			glv.setTag(Integer.valueOf(virtualLayer));
			glv.setLayoutParams(mImageLayoutParam);
			m_ImageControlMgr.addImageLayer(virtualLayer, glv);
			if(mGestureLayout != null){
				mGestureLayout.addView(glv);
			}
		}
		initGesture(glv);
		BitmapDrawable bd = new BitmapDrawable(getResources(), bg);
		glv.setBackground(bd);
	}

	/**
	 * Must run after setContentView. It creates m_ImageControlMgr, which initListener and every
	 * later step need.
	 */
	private void initView(){
		mImageButton = (HtcImageButton) findViewById(R.id.show_ui_btn);
		mImageButton.setImageResource(R.drawable.drawing_board_btn_fit_screen);
		mImageButton.setContentDescription(getResources().getString(R.string.photo_enhancer_content_description_full_screen_toggle));
		mImageButton.setVisibility(View.GONE);
		mDragSliderToast = Toast.makeText(this, getResources().getString(R.string.paste_page_drag_slider_toast), Toast.LENGTH_LONG);
		mTopLayerForImageBorderView = (TopLayerForImageBorderView)findViewById(R.id.top_layer_for_focus_image_border_draw);
		m_ImageControlMgr = new ImageControlManager();
		m_ImageControlMgr.setTopLayerForFocusImageBorderDraw(mTopLayerForImageBorderView);

		// Save spinner that can't be cancelled or dismissed by touch, so the user can't act while
		// the file is written.
		mHtcSaveProgressDialog = new HtcProgressDialog(this);
		mHtcSaveProgressDialog.setCancelable(false);
		mHtcSaveProgressDialog.setCanceledOnTouchOutside(false);
		mHtcSaveProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mHtcSaveProgressDialog.setMessage(getResources().getString(R.string.enhancer_comm_st_processing));
		mGestureLayout = (RelativeLayout)findViewById(R.id.img_container);
	}

	private void initListener(){
		mImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Click show_ui_done");
				mSystemUiController.show();
			}
		});

		// Registers the manager callback. After this, focus and layer events reach the toolbox
		// buttons and the controller.
		m_ImageControlMgr.regImageControlManagerCallback(m_ImageControlMgrCallback);
	}

	/**
	 * The callback is registered before asyncInit so the result can't be missed. The hash code
	 * passed along lets the callback ignore results meant for other callers.
	 */
	private void initPaste(){
		Log.d(TAG, "initPaste start");
		DualLensController.getInstance(mDualLenControllerKey).regDualLensCallback(mDualLensCallback);
		DualLensController.getInstance(mDualLenControllerKey).asyncInit(this, mSrcFilePath, getHashCode());
		Log.d(TAG, "initPaste end");
	}
	/**
	 * Tap-begin on an object selects it and enters edit mode. In edit mode, tap-progress relocates
	 * and drag moves or resizes. Pinch and rotate act whenever no resize handle is held.
	 */
	private void initGesture(View v){
		mGestureHelper = new GestureHelper(v);
		mGestureHelper.listenClickGesture( new Gesture.SimpleOnClickGestureListener(){

			@Override
			public boolean onGestureProgress(Gesture.IClickGesture gesture) {
				if (mIsEditMode) {
					m_ImageControlMgr.setLocation(gesture.getX(), gesture.getY());
				}
				return true;
			}

			@Override
			public boolean onGestureBegin(Gesture.IClickGesture gesture) {
				float fX = gesture.getX();
				float fY = gesture.getY();
				// A tap that hits no object does nothing; in particular it doesn't leave edit
				// mode.
				if(m_ImageControlMgr.isHitAnyObject(fX, fY)){
					m_ImageControlMgr.setActionDown(fX, fY);
					enterEditMode();
				}
				return true;
			}
		});

		mGestureHelper.listenMoveGesture(new Gesture.OnMoveGestureListener() {

			@Override
			public boolean onGestureBegin(Gesture.IMoveGesture gesture) {
				float fX = gesture.getX();
				float fY = gesture.getY();

				if (mIsEditMode) {
					m_ImageControlMgr.setActionDownWhenEditMode(fX, fY);
					// Records which resize handle, if any, the drag started on. onGestureEnd
					// resets it to -1.
					mHitResizeButton = m_ImageControlMgr.checkHitResizeButton(fX, fY);
				}

				return true;
			}

			@Override
			public boolean onGestureProgress(Gesture.IMoveGesture gesture) {
				if (mIsEditMode) {
					Log.d(TAG,"Moving");
					// A drag that began on a resize handle scales through that handle instead of
					// moving the object.
					if(mHitResizeButton != -1){
						m_ImageControlMgr.setOneFingerZoom(gesture.getX(), gesture.getY(), mHitResizeButton);
					} else {
						m_ImageControlMgr.setMoving(gesture.getX(), gesture.getY());
					}
				}
				return true;
			}

			@Override
			public void onGestureEnd(Gesture.IMoveGesture gesture) {
				mHitResizeButton = -1;
			}
		});

		mGestureHelper.listenZoomGesture(new Gesture.SimpleOnZoomGestureListener(){

			@Override
			public boolean onGestureProgress(Gesture.IZoomGesture gesture) {
				// While a resize handle is held, pinch zoom is skipped so only one scaling path
				// acts at a time.
				if(mHitResizeButton == -1){
					m_ImageControlMgr.setZoom(gesture.getFocusX(), gesture.getFocusY(), gesture.getZoomFactor());
				}

				return true;
			}	
		});

		mGestureHelper.listenRotateGesture(new Gesture.SimpleOnRotateGestureListener(){

			@Override
			public boolean onGestureProgress(Gesture.IRotateGesture gesture) {
				if(mHitResizeButton == -1){
					m_ImageControlMgr.setRotate(gesture.getFocusX(), gesture.getFocusY(), (float)gesture.getRotateAngleInDegree());
				}

				return true;
			}
		});
	}

	/**
	 * Fits the image inside the real screen while keeping its aspect ratio. For a 4000x3000 image
	 * on a 1080x1920 screen, height = 3000*1080/4000 = 810 ≤ 1920, giving 1080x810. For 3000x4000
	 * on 1920x1080, height would be 2560 > 1080, so width = 3000*1080/4000 = 810 and height =
	 * 1080.
	 */
	private void calculateImageViewSize() {

		// real screen size
		Point p = PEUtils.getRealScreenSize(this);
		int screenWidth = p.x;
		int screenHeight = p.y;

		//deal with the difference between screen aspect ration and image's
		mImageViewHeight = mImageOriHeight * screenWidth / mImageOriWidth;
		// Integer division truncates, so the fitted side can be a pixel short of the exact ratio.
		if(mImageViewHeight <= screenHeight){
			mImageViewWidth = screenWidth;
		} else {
			mImageViewWidth = mImageOriWidth * screenHeight /  mImageOriHeight;
			mImageViewHeight = screenHeight;
		}

		Log.d(TAG, String.format("calculateImageViewSize: mImageViewWidth = %d, mImageViewHeight = %d", mImageViewWidth, mImageViewHeight));

		//image view set layout params
		mImageLayoutParam = new RelativeLayout.LayoutParams(mImageViewWidth, mImageViewHeight);
		// The result is centred, and the border overlay gets the same params so its outline lines
		// up with the layer views.
		mImageLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		mTopLayerForImageBorderView.setLayoutParams(mImageLayoutParam);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case LAUNCH_STICKER_PICKER:
			Log.d(TAG,"onActivityResult : LAUNCH_STICKER_PICKER");
			// Cancelling the picker finishes the activity only when nothing has been pasted yet.
			// With at least one paste, the existing composition stays.
			if(resultCode == RESULT_OK || m_ImageControlMgr.getPasteCount() >= 1) {
				if(resultCode==RESULT_OK && data!=null) {
					mPasteObjectFilePath = data.getStringExtra("sticker_filepath");
					Log.d(TAG,"Pick sticker path: "+mPasteObjectFilePath);
					mPasteObjectOriginalFilePath = mPasteObjectFilePath;
					// Stickers are pasted from their own file at full scale, so the original path
					// equals the paste path and the ratio is reset to 1.0.
					mCutImageRatio = 1.0f;
					Log.d(TAG, "CutandPasteController isImagePrepareCompleted == " + mIsInitCompleted);
					pasteImage(mPasteObjectFilePath, mPasteObjectOriginalFilePath, mCutImageRatio);
				}
			} else {
				finish();
			}
			break;
		case LAUNCH_CUT_ACTIVITY:
			Log.d(TAG, "onActivityResult : LAUNCH_CUT_ACTIVITY");							
			if(resultCode== RESULT_OK || m_ImageControlMgr.getPasteCount() >= 1){
				if(resultCode== RESULT_OK && data != null){
					mPasteObjectFilePath =  data.getStringExtra("paste_object_path");
					Log.d(TAG,"mPasteObjectFilePath: "+mPasteObjectFilePath);

					mPasteObjectOriginalFilePath =  data.getStringExtra("paste_ori_path");
					Log.d(TAG,"mPasteObjectOriginalFilePath: "+mPasteObjectOriginalFilePath);

					// Only a non-null status key is kept. SaveFileTask waits on every kept key
					// before saving.
					final String statusKey = data.getStringExtra("paste_save_status_key");
					if(statusKey != null){
						statusKeys.add(statusKey);
					}
					Log.d(TAG, "status key: " + statusKey);

					// Falls back to 1.0 when CutActivity sends no ratio.
					mCutImageRatio = data.getFloatExtra("paste_save_ratio_cut" , 1.0f); 
					Log.d(TAG, "mCutImageRatio: " + mCutImageRatio);

					Log.d(TAG, "CutandPasteController isImagePrepareCompleted == " + mIsInitCompleted);
					pasteImage(mPasteObjectFilePath,mPasteObjectOriginalFilePath, mCutImageRatio);
				}
			}else{
				finish();
			}

			break;
		case LAUNCH_FOREGROUND_ACTIVITY:
			Log.d(TAG, "LAUNCH_FOREGROUND_ACTIVITY: " + resultCode);
			// The spinner shown here is dismissed in OnGetForegroundImageCompleteRunnable, whether
			// or not a foreground bitmap came back.
			if(resultCode == RESULT_OK){
				showProgressingDialog(getResources().getString(
						R.string.enhancer_comm_st_processing));
				CutandPasteController.getInstatnce(mPasteControllerKey).getForegroundImage();
			}
			else
				Log.d(TAG, "FOREGROUN result not OK : keep auto mode");
			break;
		default:
			break;
		}
	}

	/**
	 * Removes all three items first, so switching modes never leaves duplicates. Edit mode shows
	 * the title at the start and Next at the end. Otherwise only Save is shown, at the end, with
	 * the back-up arrow off.
	 */
	private void resetActionBar() {

		mActionContainer.removeView(mActionItemSave);
		mActionContainer.removeView(mActionItemPaste);
		mActionContainer.removeView(mActionItemNext);
		if(mIsEditMode){
			mActionContainer.setBackUpEnabled(true);
			mActionContainer.addStartView(mActionItemPaste);
			mActionContainer.addEndView(mActionItemNext);
			updateSwapBtn();

		} else {
			mActionContainer.setBackUpEnabled(false);
			mActionContainer.addEndView(mActionItemSave);
		}
	}

	/**
	 * With a foreground layer, an object on layer 0 can only go up and any other can only go down.
	 * For example, focus layer 0 enables up and disables down. Without a foreground both are
	 * disabled. The foreground button's state is restored from its tag.
	 */
	private void updateSwapBtn() {

		if(m_ImageControlMgr.isForegroundExist()){
			int focusLayerIndex = m_ImageControlMgr.getFocusLayer();
			if(focusLayerIndex == 0){
				mUpIcon.setEnabled(true);
				mDownIcon.setEnabled(false);
			} else {
				mUpIcon.setEnabled(false);
				mDownIcon.setEnabled(true);
			}
		} else {
			mUpIcon.setEnabled(false);
			mDownIcon.setEnabled(false);
		}

		if(mForegroundIcon != null && mForegroundIcon.getTag() != null){
			mForegroundIcon.setEnabled(((Boolean)(mForegroundIcon.getTag())).booleanValue());
		}
	}

	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "[onCreate] ");
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mSystemUiController = new SystemUiController(getWindow().getDecorView());
		mSystemUiController.setOnVisibilityChangeListener(new SystemUiController.OnVisibilityChangeListener() {
			@Override
			public void onVisibilityChange(boolean visible) {
				showHideControls(visible);
			}});
		setContentView(R.layout.specific_enhancer_paste);
		// Created before any child result can arrive, because onActivityResult adds to these.
		statusKeys = new ArrayList<String>();
		mMoveMsgQueue = new ArrayDeque<Message>();
		mLaunchMode = getLaunchMode(getIntent(), LAUNCH_MODE_COMPOSITE_IMAGE);
		getIntentParams(getIntent());
		if(savedInstanceState != null){
			mPasteObjectFilePath = savedInstanceState.getString(KEY_PASTE_IMAGE_PATH);
			mPasteObjectOriginalFilePath = savedInstanceState.getString(KEY_PASTE_IMAGE_ORIGINAL_PATH);
			mCutImageRatio = savedInstanceState.getFloat(KEY_PASTE_IMAGE_RATIO);
			if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag){
				Log.d(TAG, "mPasteObjectFilePath: " + mPasteObjectFilePath);
				Log.d(TAG, "mPasteObjectOriginalFilePath: " + mPasteObjectOriginalFilePath);
				Log.d(TAG, "mCutImageRatio: " + mCutImageRatio);
			}
		}

		// Pickers open only on a fresh start with an existing source file. After recreation, the
		// restored paste paths are re-pasted instead by the final pasteImage call.
		if(savedInstanceState == null && mSrcFilePath != null){

			File imageFile = new File(mSrcFilePath);
			if(imageFile.exists()){
				if (mLaunchMode == LAUNCH_MODE_COMPOSITE_IMAGE) {
					launchCutImage();
				} else if(mLaunchMode == LAUNCH_MODE_INSERT_STICKER){
					launchStickerPicker();
				}
			} else {
				Log.e(TAG, "initPaste fail. imageFile does not exist. " + mSrcFilePath);
			}
		}

		initActionBar();
		initView();
		initToolbox();
		initListener();
		// Registered here and removed in onDestroy, so the quick-tip check stops once the activity
		// is gone.
		getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		orientation = getResources().getConfiguration().orientation;
		initPaste();
		// At this point init has only just started, so a restored paste is queued until the
		// controller reports init.
		pasteImage(mPasteObjectFilePath,mPasteObjectOriginalFilePath, mCutImageRatio);
	}

	/**
	 * Only the most recent pasted object is saved. A recreated activity re-pastes just that one.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_PASTE_IMAGE_PATH, mPasteObjectFilePath);
		outState.putString(KEY_PASTE_IMAGE_ORIGINAL_PATH, mPasteObjectOriginalFilePath);
		outState.putFloat(KEY_PASTE_IMAGE_RATIO, mCutImageRatio);
	}

	/**
	 * Only image-completed results for this activity's hash code are acted on. The other two
	 * callbacks are ignored.
	 */
	private IDualLensCallback mDualLensCallback = new IDualLensCallback() {

		@Override
		public void onGetImageCompleted(String bitmapKey, boolean isDualLens, Bitmap image, int callerHashCode) {
			if(callerHashCode == getHashCode()) {
				mPasteHandler.onGetDualLensImageCompleted(isDualLens, image);
			}
		}

		@Override
		public void onGetCurveTypeCompleted(String curveLUTKey, int callerHashCode, int curveType) {

		}

		@Override
		public void onDualLensInited(String bitmapKey, boolean isDualLens, int callerHashCode) {
		}

	};

	/**
	 * Every message carries a Runnable in obj. handleMessage runs it on the handler's thread, so
	 * callbacks from other threads touch views only from there.
	 */
	private class PasteHandler extends Handler {

		/**
		 * Paste messages obtained before init completes. They keep their target and are sent in
		 * arrival order by processPendingMessage.
		 */
		private ArrayDeque<Message> mPasteMsgQueue;
		public PasteHandler() {
			super();
			mPasteMsgQueue = new ArrayDeque<Message>();
		}

		/**
		 * Gives the saved file the source's last-modified time, then media-scans it. The scan
		 * result continues in mOnScanCompletedListener.
		 */
		private class SaveCompletedRunnable implements Runnable{
			@Override
			public void run() {
				Log.d(TAG, "[handleMessage] MSG_SAVE_COMPLETED");
				long lastModified = PEUtils.getLastModified(mSrcFilePath);
				PEUtils.setLastModified(mSavePath, lastModified);
				scanFile(mSavePath, "image/jpeg");
			}
		}

		private class ScanCompletedRunnable implements Runnable{
			private String mDstFilePath = null;
			private Uri mDstUri = null;
			public ScanCompletedRunnable(String path, Uri uri) {
				super();
				mDstFilePath = path;
				mDstUri = uri;
			}
			@Override
			public void run() {
				Log.d(TAG, "[handleMessage] ScanCompletedRunnable");
				Intent intent = new Intent(ACTION_FINISH);
				// Result extras are added only when the scan returned both a path and a URI. The
				// finish broadcast and finish() happen either way.
				if(mDstUri != null && mDstFilePath != null){
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_RESULT, Activity.RESULT_OK);
					bundle.putString(KEY_RESULT_FILEPATH, mDstFilePath);	
					bundle.putString(KEY_URI, mDstUri.toString());
					intent.putExtras(bundle);
					Log.d(TAG, String.format("ScanCompletedRunnable DstFilePath:%s DstURI %s", mDstFilePath, mDstUri.toString()));
				}
				sendBroadcast(intent);
				finish();
			}
		}

		private class HideDragSliderToastRunnable implements Runnable {

			@Override
			public void run() {
				if(mDragSliderToast != null){
					mDragSliderToast.cancel();
				}
			}
		}

		/**
		 * Adds one picked object as a new layer image, focuses it and enters edit mode.
		 */
		private class PasteImageRunnable implements Runnable {

			private String mFilePath;
			private String mOriPath;
			private float mCutRatio;

			public PasteImageRunnable(String filepath, String oriPath, float cutRatio){
				mFilePath = filepath;
				mOriPath = oriPath;
				mCutRatio = cutRatio;
			}

			@Override
			public void run() {
				// Empty paths are only logged and dropped, which covers values restored as null.
				if(TextUtils.isEmpty(mFilePath) || TextUtils.isEmpty(mOriPath)){
					Log.w(TAG, "mFilePath: " + mFilePath + ", mOriPath: " + mOriPath);
					return;
				}

				Bitmap srcBitmap = null;
				// Cut objects are read from a temp file under external storage, and stickers are
				// decoded through StickerUtils. Any other mode leaves srcBitmap null.
				if(mLaunchMode == LAUNCH_MODE_COMPOSITE_IMAGE){
					srcBitmap = getTempFile(mFilePath);
				} else if(mLaunchMode == LAUNCH_MODE_INSERT_STICKER){
					srcBitmap = StickerUtils.decodeSticker(PasteActivity.this, mFilePath);
				}
				// Targets the last layer. For example, a layer size of 2 (background plus
				// foreground) gives index 1.
				int layer = m_ImageControlMgr.getLayerSize() - 1;
				if(srcBitmap != null){
					m_ImageControlMgr.addImageToLayer(srcBitmap, layer, mOriPath, false, mCutRatio);
				}
				// Runs even if decoding failed and nothing was added.
				m_ImageControlMgr.showLayerView(layer);

				// Sends a long press at the centre of the image view, for example (540, 405) on a
				// 1080x810 view.
				m_ImageControlMgr.setLongPress(mImageViewWidth/2, mImageViewHeight/2);
				mRemoveObjectAfterCancel = true;
				enterEditMode();
			}
		}

		public void onGetDualLensImageCompleted(boolean isDualLens, Bitmap image){
			Message msg = obtainMessage(MSG_GET_DUAL_LENS_IMAGE_COMPLETED,
					new OnGetDualLensImageCompleteRunnable(isDualLens, image));
			msg.sendToTarget();

		}

		public void onCutandPasteInited(int numOfLayers){
			Message msg = obtainMessage(MSG_CUTANDPASTE_INITED, new OnCutandPasteInitedRunnable(numOfLayers));
			msg.sendToTarget();
		}

		public void pasteCutImage(String filepath, String oriPath, float cutRatio){
			getPasteCutImageMessage(filepath, oriPath, cutRatio).sendToTarget();
		}

		/**
		 * Adds the message without sending it. OnCutandPasteInitedRunnable sends it later.
		 */
		public void queuePasteCutImage(String filepath, String oriPath, float cutRatio){
			mPasteMsgQueue.add((getPasteCutImageMessage(filepath, oriPath, cutRatio)));
		}

		private Message getPasteCutImageMessage(String filepath, String oriPath, float cutRatio){
			Message msg = obtainMessage(MSG_PASTE_CUT_IMAGE, new PasteImageRunnable(filepath, oriPath, cutRatio));
			return msg;
		}
		public void onSaveCompleted(){
			Message msg = obtainMessage(MSG_SAVE_COMPLETED, new SaveCompletedRunnable());
			msg.sendToTarget();
		}	

		public void onScanCompleted(String path, Uri uri){
			Message msg = obtainMessage(MSG_SCAN_COMPLETED, new ScanCompletedRunnable(path, uri));
			msg.sendToTarget();
		}

		public void hideDragSliderToast(){
			// Pending slider-move messages are dropped first so they can't act after the toast is
			// cancelled.
			removeMessages(MSG_MOVE_SLIDER_EVENT);
			Message msg = obtainMessage(MSG_HIDE_DRAG_SLIDER_TOAST, new HideDragSliderToastRunnable());
			msg.sendToTarget();
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after finish() are discarded, including any still queued when
			// the scan completes.
			if(isFinishing()){
				return ;
			}
			if(msg != null && msg.obj != null){
				Runnable runnable = (Runnable)msg.obj;
				runnable.run();
			}
		}

		/**
		 * Turns the decoded source into sampled layer 0 and starts the cut-and-paste controller at
		 * that sample size. mBitmap must be non-null, because its size is read straight away.
		 */
		private class OnGetDualLensImageCompleteRunnable implements Runnable {
			private boolean mIsDualLens = false;
			private Bitmap mBitmap = null;

			public OnGetDualLensImageCompleteRunnable(boolean isDualLens, Bitmap bitmap) {
				mIsDualLens = isDualLens;
				mBitmap = bitmap;
			}

			@Override
			public void run() {

				mImageOriWidth = mBitmap.getWidth();
				mImageOriHeight = mBitmap.getHeight();
				if(!mIsDualLens){
				}
				Log.d(TAG, String.format("initCut: mImageOriWidth = %d, mImageOriHeight = %d", mImageOriWidth, mImageOriHeight));

				int[] saveBmpSize;

				// Landscape or square images are bounded by 1920x1080 and portrait ones by
				// 1080x1920, so the long side always gets the 1920 limit.
				if (mImageOriWidth >= mImageOriHeight) {
					saveBmpSize = ImageUtil.getImageSaveSize(
							1920,
							1080,
							mImageOriWidth, mImageOriHeight);
				} else {
					saveBmpSize = ImageUtil.getImageSaveSize(
							1080,
							1920,
							mImageOriWidth, mImageOriHeight);
				}

				mImageSampleWidth = saveBmpSize[0];
				mImageSampleHeight = saveBmpSize[1];

				Log.d(TAG, String.format("initCut: mImageSampleWidth = %d, mImageSampleHeight = %d",
						mImageSampleWidth, mImageSampleHeight));

				calculateImageViewSize();

				// Scaled without filtering to the sample size. It becomes layer 0's background,
				// stretched to the fitted view size.
				Bitmap  dstBitmap = Bitmap.createScaledBitmap(mBitmap, mImageSampleWidth, mImageSampleHeight, false);
				initPasteLayerView(0, dstBitmap);
				// The spinner stays up until OnCutandPasteInitedRunnable hides it.
				showProgressingDialog(getResources().getString(
						R.string.enhancer_comm_st_processing));
				CutandPasteController.getInstatnce(mPasteControllerKey).regCutandPasteCallback(mCutandPasteCallback);
				CutandPasteController.getInstatnce(mPasteControllerKey).init(PasteActivity.this, mSrcFilePath, mImageSampleWidth, mImageSampleHeight, mDualLenControllerKey, 1, true);
			}}

		private class OnCutandPasteInitedRunnable implements Runnable {
			private int mNumOfLayers = 0;
			public OnCutandPasteInitedRunnable(int numOfLayers) {
				mNumOfLayers = numOfLayers;
			}

			@Override
			public void run() {
				// The flag is set before the queue is flushed, so a paste arriving afterwards is
				// sent directly. Flushed messages join the end of the handler queue, so they run
				// after this runnable finishes.
				mIsInitCompleted = true;
				processPendingMessage();
				hideProgressingDialog();
			}
		}

		private void processPendingMessage(){
			Message cutPasteMsg;
			while(!mPasteMsgQueue.isEmpty()){
				cutPasteMsg = mPasteMsgQueue.remove();
				cutPasteMsg.sendToTarget();
			}

		}

		public void onGetForegroundImageComplete(Bitmap bitmap){
			Message msg = obtainMessage(MSG_CUTANDPASTE_GET_FOREGROUND, new OnGetForegroundImageCompleteRunnable(bitmap));
			msg.sendToTarget();
		}
		private class OnGetForegroundImageCompleteRunnable implements Runnable {
			private Bitmap mBitmap = null;
			public OnGetForegroundImageCompleteRunnable(Bitmap bitmap) {
				mBitmap = bitmap;
			}

			/**
			 * A null bitmap leaves the layers unchanged. Otherwise the focused image moves to
			 * layer 0 and the foreground fills layer 1. The dialog is hidden in both cases.
			 */
			@Override
			public void run() {
				if(mBitmap != null) {
					m_ImageControlMgr.moveFocusImageToLayer(0);
					initPasteLayerView(1, mBitmap);	
					updateSwapBtn();
				}
				hideProgressingDialog();
			}
		}

		public void onFaceDetectionCompleted(Bitmap bitmap){
			Message msg = obtainMessage(MSG_FACE_DETECTION_COMPLETED, new OnFaceDetectionCompletedRunnable(bitmap));
			msg.sendToTarget();
		}

		private class OnFaceDetectionCompletedRunnable implements Runnable {
			private Bitmap mBitmap = null;

			public OnFaceDetectionCompletedRunnable(Bitmap bitmap){
				mBitmap = bitmap;
			}

			@Override
			public void run() {
				// Without a detected face the foreground button is disabled for good. A non-null
				// bitmap changes nothing here.
				if(mBitmap == null){
					Log.d(TAG, "no face detected, disable foreground buttons");
					disableForegroundButtons();
				}
			}

		}

		private void disableForegroundButtons(){
			mForegroundIcon.setEnabled(false);
			// The tag is what updateSwapBtn reads back, so the button stays disabled after later
			// focus changes.
			mForegroundIcon.setTag(Boolean.valueOf(false));
		}
	}

	private Bitmap getTempFile(String filePath) {
		return ImageUtil.readBitmapFromTempFile(Environment.getExternalStorageDirectory().getPath(),filePath);
	}
	/**
	 * Clears the focus and disables all three toolbox buttons. updateSwapBtn restores them from
	 * layer state and the foreground tag on the next focus change.
	 */
	private void leaveEditMode(){
		mIsEditMode = false;
		mRemoveObjectAfterCancel = false;
		m_ImageControlMgr.clearFocusObject();
		resetActionBar();
		mUpIcon.setEnabled(false);
		mDownIcon.setEnabled(false);
		mForegroundIcon.setEnabled(false);
		m_ImageControlMgr.hideTopLayerForFocusImageBorderDraw();
	}
	private void enterEditMode(){
		mIsEditMode = true;
		resetActionBar();
		m_ImageControlMgr.showTopLayerForFocusImageBorderDraw();
		// Snapshots the manager's state at the moment editing starts.
		m_ImageControlMgr.saveCurrentState();
	}

	/**
	 * A missing or unrecognised mode leaves the given default in place.
	 */
	private int getLaunchMode(Intent intent, int defaultMode){
		if(intent != null && intent.getExtras() != null){
			String mode = intent.getStringExtra(INPUT_MODE);
			if(mode != null){
				if(mode.equals(INPUT_CUT_MODE)) {
					defaultMode = LAUNCH_MODE_COMPOSITE_IMAGE;
					Log.d(TAG, "Launch mode = "+defaultMode);
				} else if(mode.equals(INPUT_INSERT_STICKER)){
					defaultMode = LAUNCH_MODE_INSERT_STICKER;
					Log.d(TAG, "Launch mode = "+defaultMode);
				}
			}
		}
		return defaultMode;
	}

	/**
	 * Without extras, the source path, URI and dual-lens key stay null. A null source path means
	 * onCreate opens no picker.
	 */
	private void getIntentParams(Intent intent) {
		if (intent != null && intent.getExtras() != null) {
			mDualLenControllerKey = intent.getExtras().getString(KEY_DUAL_LEN_CONTROLLER_KEY);
			mSrcFilePath = intent.getStringExtra(KEY_FILEPATH);
			mSrcUri = intent.getData();
			Log.d(TAG, "Src FilePath = " + mSrcFilePath);
			Log.d(TAG, "Src URI = " + mSrcUri);
		}

	}


	private void launchStickerPicker(){
		Intent intent = new Intent(PasteActivity.this, StickerPicker.class);
		startActivityForResult(intent, LAUNCH_STICKER_PICKER);
	}

	private void launchCutImage() {
		Intent intent = new Intent(PasteActivity.this, CutActivity.class);
		intent.putExtra(INPUT_MODE, INPUT_CUT_MODE);
		startActivityForResult(intent, LAUNCH_CUT_ACTIVITY);
	}

	/**
	 * Refits the layers to the new screen size. It reuses the original image size, so the aspect
	 * ratio is unchanged.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "orientation " + newConfig.orientation);
		orientation = newConfig.orientation;
		calculateImageViewSize();
		m_ImageControlMgr.setLayoutParams(mImageLayoutParam);
	}

	/**
	 * Called from the system-UI visibility listener. When the UI hides, the fit-screen button
	 * appears so the user can show it again. When the UI shows, the action bar and toolbox come
	 * back and the button is hidden.
	 */
	private void showHideControls(boolean visible){
		Log.d(TAG, "[showHideControls]");
		if(visible){
			mImageButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

			getActionBar().show();

			if (mToolBoxContainer != null) {
				mToolBoxContainer.setVisibility(View.VISIBLE);
			}

			if (mIsEditMode) {
			} 

		} else {

			mImageButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);

			getActionBar().hide();

			if (mToolBoxContainer != null) {
				mToolBoxContainer.setVisibility(View.INVISIBLE);
			}

			if (mIsEditMode) {
			} 
		}

	}

	/**
	 * Creates one reusable dialog on first use. Whether the system UI was hidden is noted at this
	 * moment so hideProgressingDialog can restore it.
	 */
	private void showProgressingDialog(String message){
		if(mHtcProgressDialog == null){
			mHtcProgressDialog = new HtcProgressDialog(this);
			mHtcProgressDialog.setCancelable(false);
			mHtcProgressDialog.setCanceledOnTouchOutside(false);
		}
		mHideSystemUiAfterDialog = !mSystemUiController.isVisible(); 
		mHtcProgressDialog.setMessage(message);
		mHtcProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mHtcProgressDialog.show();
	}

	/**
	 * Safe to call when no dialog is showing. It also hides the drag-slider toast.
	 */
	private void hideProgressingDialog() {
		if(mHtcProgressDialog != null && mHtcProgressDialog.isShowing()){
			mHtcProgressDialog.dismiss();
		}
		if(mHideSystemUiAfterDialog){
			mSystemUiController.hide();
			mHideSystemUiAfterDialog = false;
		}
		hidenToast();
	}

	@Override
	protected void onResume() {
		Log.e(TAG, " onResme");
		super.onResume();
	}

	@Override
	protected void onPause() {
		hidenToast();
		super.onPause();
	}

	/**
	 * Callbacks are unregistered before the controller is released, so no late result reaches this
	 * finishing activity.
	 */
	private void deinitPaste(){
		Log.d(TAG, "deinitPaste start");
		if(m_ImageControlMgr!= null){
			m_ImageControlMgr.unregImageControlManagerCallback();
			m_ImageControlMgr.release();
		}
		DualLensController.getInstance(mDualLenControllerKey).unregDualLensCallback(mDualLensCallback);
		CutandPasteController.getInstatnce(mPasteControllerKey).unregCutandPasteCallback(mCutandPasteCallback);
		CutandPasteController.getInstatnce(mPasteControllerKey).deinitInBackground();
		Log.d(TAG, "deinitPaste end");
	}

	private void hidenToast(){
		if(mPasteHandler != null){
			mPasteHandler.hideDragSliderToast();
		}
	}

	/**
	 * Status entries are removed only for keys this activity collected.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getWindow().getDecorView().getViewTreeObserver()
		.removeOnGlobalLayoutListener(mGlobalLayoutListener);
		for(int i = 0; i < statusKeys.size(); i++){
			CutandPasteController.removeSavingCutImageStatus(statusKeys.get(i));
		}
		deinitPaste();
		hideProgressingDialog();
	}


	/**
	 * Scan results arrive in mOnScanCompletedListener, which continues the save-and-finish chain.
	 */
	private void scanFile(String filepath, String mimeType) {

		if(mSavePath == null || mimeType == null){
			Log.w(TAG, "scanFile fail: Argument is emtpy");
			return ;
		}
		MediaManager.scanFile(getBaseContext(),new String[] { filepath }, new String[] { mimeType },  
				mOnScanCompletedListener);
	}

	/**
	 * Copies the source's media-library data and date taken onto the new URI, then hands off to
	 * the handler to broadcast and finish.
	 */
	private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() 
	{
		@Override
		public void onScanCompleted(String path, Uri uri) { 
			Log.d(TAG, "onScanCompleted " + path);
			ArrayList<Uri> cloneDestinations = new ArrayList<Uri>();
			cloneDestinations.add(uri);

			Log.d(TAG, "cloneSources mSrcUri: " + mSrcUri);
			MediaManager.cloneSources(getBaseContext(), mSrcUri, cloneDestinations, null);
			String dateTakenString = ImageDataUtils.getImageDateTakenFromDB(getApplicationContext(), mSrcUri);
			ImageDataUtils.modifyImageDateTakenInDB(getApplicationContext(), uri, dateTakenString);

			if(mPasteHandler != null){
				mPasteHandler.onScanCompleted(path, uri);
			}
		} 

	};


	/**
	 * Both helpers check isShowing, so repeated calls are harmless.
	 */
	private void showSaveDialog() {
		if(mHtcSaveProgressDialog != null && !mHtcSaveProgressDialog.isShowing())
			mHtcSaveProgressDialog.show();        
	}

	private void hidenSaveDialog() {
		if(mHtcSaveProgressDialog != null && mHtcSaveProgressDialog.isShowing())
			mHtcSaveProgressDialog.dismiss();        
	}




	/**
	 * Returns false with no source path or no composited image. Otherwise it encodes JPEG at
	 * quality 95 into memory and writes it to a path derived from the source with a .jpg
	 * extension.
	 */
	private boolean saveFile(){
		Log.d(TAG, "[saveFile]");
		if(mSrcFilePath == null || "".equals(mSrcFilePath)){
			return false;
		}

		Bitmap saveBitmap = m_ImageControlMgr.getResultImage();

		if(saveBitmap == null){
			Log.d(TAG, "[saveFile] saveBitmap is null");
			return false;
		}

		mSavePath = FileSaveUtils.getCutPasteSavePath(mSrcFilePath,".jpg");
		File file = new File(mSavePath);

		FileOutputStream out = null;
		boolean isSuccess = false;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			saveBitmap.compress(Bitmap.CompressFormat.JPEG, 95, baos);
			// The file is only created when missing; an existing file is overwritten by the
			// stream.
			if (!file.exists()) {
				file.createNewFile();
			}
			out = new FileOutputStream(file);
			out.write(baos.toByteArray());
			isSuccess = true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		if (isSuccess) {
			int width = -1;
			int height = -1;
			if (mSavePath != null) {
				try {
					// The EXIF size written is the saved bitmap's size. An
					// EXIF failure is only logged and the save still counts as a success.
					int[] size = new int[] {saveBitmap.getWidth(), saveBitmap.getHeight()};
					if (size != null && size.length == 2) {
						width = size[0];
						height = size[1];
					}
					Log.d(TAG, "[saveFile]: modified EXIF, width=" + width + ",height=" + height);
					ExifUtil.modifiedExifData(mSrcFilePath, mSavePath, width, height);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	 * The identity hash tags dual-lens requests so mDualLensCallback can pick out its own results.
	 */
	private int getHashCode() {
		return hashCode();
	}

	/**
	 * Shown only while the settings flag is set. A user dismissal clears the flag, so the tip
	 * isn't offered again. The tip is built once, but its dismiss listener is reset on every call.
	 */
	private void showQuickTips() {
		ContentResolver contentResolver = getContentResolver();
		Resources resources = getResources();	

		boolean showTip = HtcWrapSettings.System.getQuickTipFlag(contentResolver, FOREGROUND_KEY);

		if (showTip) {
			if (mForegroundTip == null) {
				mForegroundTip = new QuickTipPopup(this);
				mForegroundTip.setText(resources.getString(R.string.photo_enhancer_foreground_selection_hint));
			}
			mForegroundTip.setOnUserDismissListener(new PopupBubbleWindow.OnUserDismissListener() {
				@Override
				public void onDismiss() {
					dismissQuicktipsInSystemSetting(FOREGROUND_KEY);
				}
			});


			if (mForegroundTip != null && !mForegroundTip.isShowing()) {
				mForegroundTip.showAsDropDown(mForegroundIcon);
			} 
		}

	}
	private void dismissQuickTips() {
		if (mForegroundTip != null && mForegroundTip.isShowing()) {
			mForegroundTip.dismiss();
		}

	}


	/**
	 * Clears the quick-tip flag in system settings for the given key.
	 */
	private void dismissQuicktipsInSystemSetting(String keyString) {
		ContentResolver contentResolver = getContentResolver();
		HtcWrapSettings.System.disableQuickTipFlag(contentResolver, keyString);
	}

	/**
	 * Each toolbox icon gets a state drawable: the toolbox tint when enabled and a multiply filter
	 * with the disable colour when not. mutate() keeps these filters from changing other users of
	 * the same drawable resource.
	 */
	private void initToolbox() {
		mToolBoxContainer = findViewById(R.id.toolbox_container);
		mToolBoxLayout = (ToolBoxLayout) findViewById(R.id.toolbox);
		mToolBox = mToolBoxLayout.getToolBoxContent();	
		mDownIcon = (ImageView)mToolBox.findViewById(R.id.down);
		ColorFilterStateDrawable stateDrawable = new ColorFilterStateDrawable(mDownIcon.getDrawable().mutate());
		stateDrawable.addState(new int[] {android.R.attr.state_enabled} , ToolBox.getToolBoxIconColorFilter(this));
		stateDrawable.addState(new int[] {-android.R.attr.state_enabled}, new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));	
		mDownIcon.setImageDrawable(stateDrawable);
		mDownIcon.setEnabled(false);
		mDownIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_ImageControlMgr.moveToLowerLayer();
				updateSwapBtn();
			}
		});
		mUpIcon = (ImageView)mToolBox.findViewById(R.id.up);
		ColorFilterStateDrawable upstateDrawable = new ColorFilterStateDrawable(mUpIcon.getDrawable().mutate());
		upstateDrawable.addState(new int[] {android.R.attr.state_enabled} , ToolBox.getToolBoxIconColorFilter(this));
		upstateDrawable.addState(new int[] {-android.R.attr.state_enabled}, new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));	
		mUpIcon.setImageDrawable(upstateDrawable);
		mUpIcon.setEnabled(false);
		mUpIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				m_ImageControlMgr.moveToUpperLayer();
				updateSwapBtn();
			}
		});
		mForegroundIcon = (ImageView)mToolBox.findViewById(R.id.foreground);
		ColorFilterStateDrawable foreStateDrawable = new ColorFilterStateDrawable(mForegroundIcon.getDrawable().mutate());
		foreStateDrawable.addState(new int[] {android.R.attr.state_enabled} , ToolBox.getToolBoxIconColorFilter(this));
		foreStateDrawable.addState(new int[] {-android.R.attr.state_enabled}, new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));	
		mForegroundIcon.setImageDrawable(foreStateDrawable);
		mForegroundIcon.setEnabled(true);
		// The tag records whether the foreground button may be enabled. disableForegroundButtons
		// sets it to false.
		mForegroundIcon.setTag(Boolean.valueOf(true));

		mForegroundIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the button dismisses the tip and clears its flag. It then opens
				// ForegroundActivity with the source path and both controller keys, so that
				// activity uses the same controllers.
				dismissQuickTips();
				dismissQuicktipsInSystemSetting(FOREGROUND_KEY);
				Log.d(TAG, "[initActionBar] froegroundpreview onclick");

				Intent intent = new Intent(PasteActivity.this, ForegroundActivity.class);
				intent.putExtra(KEY_FILEPATH, mSrcFilePath);
				intent.putExtra(KEY_DUAL_LEN_CONTROLLER_KEY, mDualLenControllerKey);
				intent.putExtra(KEY_PASTE_CONTROLLER_KEY, mPasteControllerKey);
				startActivityForResult(intent, LAUNCH_FOREGROUND_ACTIVITY);	
			}
		});

		mHideSystemUiIcon = (ImageView)mToolBox.findViewById(R.id.hide_system_ui);
		ColorFilterStateDrawable hideStateDrawable = new ColorFilterStateDrawable(mHideSystemUiIcon.getDrawable().mutate());
		hideStateDrawable.addState(new int[] {android.R.attr.state_enabled} , ToolBox.getToolBoxIconColorFilter(this));
		hideStateDrawable.addState(new int[] {-android.R.attr.state_enabled}, new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), PorterDuff.Mode.MULTIPLY));	
		mHideSystemUiIcon.setImageDrawable(hideStateDrawable);
		mHideSystemUiIcon.setEnabled(true);
		mHideSystemUiIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSystemUiController.hide();
			}
		});
	}

	/**
	 * The first bar shows back, the paste title and Next. Save is built here but only added by
	 * resetActionBar outside edit mode.
	 */
	@Override
	protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
		mActionContainer = actionBarContainer;
		mActionContainer.removeAllViews();
	
		mActionContainer.setBackUpEnabled(true);
		mActionContainer.setBackUpOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "[actionbar onClick] ");
				PasteActivity.this.finish();
			}
		});

		if(mActionItemPaste == null) {
			mActionItemPaste = new ActionBarText(this);
			mActionItemPaste.setPrimaryText(getResources().getString(
					R.string.photo_enhancer_edit_actionbar_left_text));
			mActionItemPaste.setSecondaryVisibility(View.GONE);	
		}
		mActionContainer.addStartView(mActionItemPaste);

		mActionItemNext = new ActionBarItemView(this);
		mActionItemNext.setIcon(R.drawable.icon_btn_next_dark);
		mActionItemNext.setContentDescription(getResources().getString(R.string.enhancer_comm_next));
		mActionItemNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Next only leaves edit mode; outside edit mode the tap does nothing.
				if(mIsEditMode){
					leaveEditMode();
				}
			}
		});
		mActionContainer.addEndView(mActionItemNext);

		mActionItemSave = new ActionBarItemView(this);
		mActionItemSave.setIcon(R.drawable.icon_btn_done_dark);
		mActionItemSave.setEnabled(true);
		mActionItemSave.setContentDescription(getResources().getString(R.string.enhancer_comm_va_save));
		mActionItemSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Log.d(TAG, "[onClick] save");
				// The result is set before saving starts, so it is already in place when the save
				// chain calls finish().
				setResult(Activity.RESULT_OK);	
				new SaveFileTask().execute();		
			}
		});
	}
}
