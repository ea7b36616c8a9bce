/*
 * Lets the user cut a region out of a photo by drawing strokes, then hands the cut, the full image
 * or a mask key back to the caller. The image path comes from the gallery picker, from the
 * launching intent when the LaunchBy3DViewer extra is set, or from saved state. initCut decodes
 * the image to fit the screen and starts a CutandPasteController and a DualLensController under
 * per-instance keys. Finished strokes are mapped back to unscaled view coordinates and sent to the
 * controller as add or remove constraints. Controller callbacks are wrapped in Runnables and
 * posted to CutHandler, which runs them on the thread that built the activity and updates the
 * shared image, selection and dialog state. deinitCut in onDestroy unregisters both callbacks.
 */
package com.htc.photoenhancer.cutpaste;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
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
import com.htc.photoenhancer.BI.BIRecorder;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.Gesture.widget.GestureEditView;
import com.htc.photoenhancer.Gesture.widget.GestureTrackingView;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.cutpaste.controller.CutandPasteController;
import com.htc.photoenhancer.cutpaste.controller.ICutandPasteCallback;
import com.htc.photoenhancer.dualLens.DualLensController;
import com.htc.photoenhancer.dualLens.IDualLensCallback;
import com.htc.photoenhancer.Gesture.Gesture.IMoveGesture;
import com.htc.photoenhancer.Gesture.Gesture.ITrackGesture;
import com.htc.photoenhancer.Gesture.Gesture.IZoomGesture;
import com.htc.photoenhancer.Gesture.Gesture.SimpleOnMoveGestureListener;
import com.htc.photoenhancer.Gesture.Gesture.SimpleOnTrackGestureListener;
import com.htc.photoenhancer.Gesture.Gesture.SimpleOnZoomGestureListener;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.graphics.ColorFilterStateDrawable;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.utility.SystemUiController;
import com.htc.photoenhancer.utility.SystemUiController.OnVisibilityChangeListener;
import com.htc.photoenhancer.widget.ToolBox;
import com.htc.photoenhancer.widget.ToolBoxLayout;

import java.io.File;
import java.util.List;
import java.util.UUID;

/**
 * Holds the editing mode, whether a selection exists and the displayed bitmap. The toolbox,
 * gesture listeners and CutHandler runnables all read and change this state, so it must stay
 * consistent across them.
 */
public class CutActivity extends BaseActivity {
    
	private static final String TAG         	          				= "CutActivity";

	private static final String EXTRA_FILEPATH       					= "INPUT_IMAGE_PATH";
    private static final String ACION_EVALUATION     				    = "com.htc.photoenhancer.STUDIO_CNP_EVALUATION";

    /**
     * Stroke modes: MODE_ADD grows the selection, MODE_SUB shrinks it, and MODE_MOVE turns drags
     * and pinches into pan and zoom of the edit view instead of strokes.
     */
    private static final int    MODE_ADD               					= 0;
    private static final int    MODE_SUB                				= 1;
    private static final int    MODE_MOVE                				= 2;
    
    /**
     * Bundle key under which onSaveInstanceState stores mSrcFilePath so onCreate can restore it
     * after a rotation or process restart.
     */
    private static final String EXTRA_SRC_FILE             				= "extra_src_file";
    
    
    /**
     * The tracking view receives all touch input through mGestureHelper and draws the stroke in
     * progress. The edit view below it shows the scaled image and keeps the pan and zoom used to
     * map strokes back.
     */
    private GestureTrackingView m_trackingView;
    private GestureEditView     m_editView;
    /**
     * Request code for the gallery picker. onActivityResult rejects any other code.
     */
    private final static int    LAUNCH_GALLERY_PICKER                   = 1000;

    private String              mSrcFilePath;                           // for save instance
    
    private SystemUiController  mSystemUiController;
    /**
     * Set each time the progress dialog is shown, to whether the system UI was hidden at that
     * moment, so hideProgressingDialog can hide it again afterwards.
     */
    private boolean             mHideSystemUiAfterDialog                = false;
    private ActionBarContainer  mActionContainer                        = null;
    private ActionBarText       mActionItemCut                          = null;
    private ActionBarItemView   mActionItemNext                         = null;
    private int                 orientation                             = 0;
    
    /**
     * When true, touch begin and end and the init completion are reported to the controller as
     * evaluation events. Nothing here sets it, so it stays false unless this code changes.
     */
    private boolean 			mbEvaluationMode 				        = false;

    /**
     * Output size given to the controller and used as the pixel size of the mask byte buffers in
     * updateImageView. initCut replaces these defaults with ImageUtil.getImageSaveSize.
     */
    private int                 mImageExportedWidth                     = 1920;
    private int                 mImageExportedHeight                    = 1080;

    /**
     * On-screen size of the image, fitted to the screen by calculateImageViewSize. Stroke points
     * are normalised to this size before they go to the controller.
     */
    private int                 mImageViewWidth                         = 1920;
    private int                 mImageViewHeight                        = 1080;

    /**
     * Width divided by height of the preferred original size. Set in initCut and read by
     * calculateImageViewSize.
     */
    private float               mAspectRatio;
    
    /**
     * The full-size image currently shown. This activity owns it: each update recycles the
     * previous bitmap before replacing it, and refreshImageView only draws scaled copies of it.
     */
    private Bitmap              mSaveBitmap;
    /**
     * True once a constraint result carried both image buffers. Cleared only by onResetAction. It
     * decides what the next button does and whether subtract and reset are enabled.
     */
    private boolean             mbSelectRegion                          = false;

    private HtcImageButton      mImageButton;
    private View                mToolBoxContainer;
    private ToolBoxLayout       mToolBoxLayout;
    private ToolBox             mToolBox;

    private ImageView           mResetIcon;
    private ImageView           mAddIcon;
    private ImageView           mSubtractIcon;
    private ImageView           mSelectIcon;
    private ImageView           mHideSystemUiIcon;
    
    private GestureHelper       mGestureHelper;

    /**
     * True when launched with a non-empty 3D mask path. enableSavePasteButton keeps the next
     * button disabled until the first selection arrives, then clears this flag.
     */
    private boolean             mHasMaskAtFirstLaunch                   = false;
    private String              m3DMaskFilePath;
    private int                 mMode                                   = MODE_ADD;
    private HtcProgressDialog   mHtcProgressDialog;

    /**
     * Set when the next button returns a result in 3D viewer mode. onDestroy removes the mask
     * bitmap only while this is still false, because otherwise the caller has received its key.
     */
    private boolean             mIsClickDone                            = false;
    private boolean             mIsLaunchedBy3DViewer                   = false;
    /**
     * Created fresh in each initCut call. It stays null until then, which is how deinitCut knows
     * whether a dual lens callback was registered.
     */
    private String              mDualLenControllerKey                   = null;
    /**
     * Random per activity instance, so this screen's controller instance is separate from any
     * other instance using CutandPasteController.
     */
    private String				mCutControllerKey					    = UUID.randomUUID().toString();
    private CutHandler          mCutHandler 			                = new CutHandler();
    /**
     * Key of the latest mask bitmap reported by the controller. It is returned to a 3D viewer
     * caller, or removed in onDestroy if that caller never got it.
     */
    private String              mMaskBitmapKey				            = null;
    private BIRecorder 			mBIRecorder;
    		
    /**
     * Each controller event is forwarded to mCutHandler so the UI work runs there and not on the
     * caller's thread. Events without a body here are ignored.
     */
    private ICutandPasteCallback mCutandPasteCallback 					= new ICutandPasteCallback() {
        
		@Override
		public void onCutandPasteInited(int ret) {
			Log.d(TAG, "onCutandPasteInited");
            mCutHandler.onCutAndPasteInitCompleted();
		}

		@Override
		public void onGetForegroundImageComplete(Bitmap bitmap) {
		    
		}

		@Override
		public void onGetMaskImageComplete(byte[] mask, byte[] bg, String strMaskPath) {
		    // The initial mask is reported as type 1, like an addition. The arguments pass by
		    // position: mask fills aryBgImage, bg fills aryImage, and strMaskPath becomes the
		    // stored mask key.
		    mCutHandler.onSetContrainsCompleted(1, mask, bg, strMaskPath);
		}
		
		@Override
		public void onAddConstrainDone(byte[] mask, byte[] bg, String strMaskPath) {
			mCutHandler.onSetContrainsCompleted(1, mask, bg, strMaskPath);
		}
		
		@Override
		public void onRemoveConstrainDone(byte[] mask, byte[] bg, String strMaskPath) {
			// Removals are tagged 2, while additions and the initial mask use 1. The buffer order
			// is the same as for additions.
			mCutHandler.onSetContrainsCompleted(2, mask, bg, strMaskPath);
			
		}
		
		@Override
		public void onSaveCutImageCompleted(boolean ret, String oriSavePath, String cutSavePath, float ratio) {
			mCutHandler.onSaveCutImageCompleted(ret, oriSavePath, cutSavePath, ratio);			
		}

		@Override
		public void onSaveFullImageCompleted(boolean ret) {
		    mCutHandler.onSaveFullImageCompleted(ret);          
		}

        @Override
        public void onResetImageCompleted(Bitmap bitmap) {
            mCutHandler.onResetImageCompleted(bitmap);    
        }
		
		@Override
		public void onFaceDetectionCompleted(Bitmap bitmap) {
			mCutHandler.onFaceDetectionCompleted(bitmap);    
		}

        @Override
        public void onGetFaceMaskImageComplete(Bitmap bitmap) {
        }
	};
	
	/**
	 * Only image results are forwarded. Init and curve-type events are accepted and dropped.
	 */
	private IDualLensCallback mDualLensCallback       = new IDualLensCallback() {
        @Override
        public void onDualLensInited(String key, boolean bDualLens, int callerHashCode) {
            
        }

        @Override
        public void onGetImageCompleted(String key, boolean bDualLens, Bitmap bitmap, int callerHashCode) {
            // The dual lens controller can serve other callers, so results are accepted only when
            // the caller hash matches the one passed to asyncInit in initCut.
            if (callerHashCode == getHashCode()) {
                mCutHandler.onGetDualLensImageCompleted(bDualLens, bitmap);
            }
        }

        @Override
        public void onGetCurveTypeCompleted(String key, int callerHashCode, int curveType) {
            
        }
	};
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        {
            //force to hide status bar
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
            // requestWindowFeature has to run before setContentView, so the overlay action bar and
            // full-screen flags are set first.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            mSystemUiController = new SystemUiController(getWindow().getDecorView());
            // Each change in system UI visibility toggles this screen's own controls too, so the
            // full-screen icon and the restore button only need to hide or show the system UI.
            mSystemUiController.setOnVisibilityChangeListener(new OnVisibilityChangeListener() {
                
                @Override
                public void onVisibilityChange(boolean visible) {
                    showHideControls(visible);
                }
            });
        }

        setContentView(R.layout.specific_enhancer_cut_page);
        
        Intent intent = getIntent();
        if (null != intent) {
            if (null != intent.getExtras()) {
                try {
                    // The path and mask path are read from extras only when LaunchBy3DViewer is
                    // true. Otherwise mSrcFilePath stays empty and onCreate opens the picker.
                    mIsLaunchedBy3DViewer = intent.getBooleanExtra("LaunchBy3DViewer", false);
                    if (mIsLaunchedBy3DViewer) {
                        mSrcFilePath = intent.getStringExtra("FilePath");
                        m3DMaskFilePath = intent.getStringExtra("CONST_3DMASK_PATH");
                        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                            Log.d(TAG, "onCreate, intent not null, mSrcFilePath: " + mSrcFilePath);
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }
        
        //To restore status.
        if (null != savedInstanceState) {
            // A saved path overrides the intent, so a recreated activity reopens the image the
            // user already chose.
            mSrcFilePath = savedInstanceState.getString(EXTRA_SRC_FILE);
        }

        // Views must exist before initGesture attaches to m_trackingView and before reLayout sets
        // the state of the next button and reset icon.
        initActionBar();
        initView();
        initToolbox();
        initGesture(m_trackingView);
        
        // Any non-empty mask path counts as an existing mask, whether or not the file exists.
        mHasMaskAtFirstLaunch = TextUtils.isEmpty(m3DMaskFilePath) ? false : true;

        orientation = getResources().getConfiguration().orientation;
        reLayout(orientation);

        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "onCreate, savedInstanceState: " + savedInstanceState + ", mSrcFilePath: " + mSrcFilePath);
        }

        // A fresh start with no path opens the picker. A restore with no path does nothing,
        // because no image was chosen yet and initCut would fail. Any case with a path starts the
        // cut at once.
        if(null == savedInstanceState && TextUtils.isEmpty(mSrcFilePath)) {
            launchGalleryPicker();
        } else if(null != savedInstanceState && TextUtils.isEmpty(mSrcFilePath)) {
            //do nothing, important to avoid NPE.
        } else {
            initCut();
        }
        
        mBIRecorder = BIRecorder.getInstance();
        if (mBIRecorder != null) {
            mBIRecorder.add("copy & paste");
            mBIRecorder.writeLog(this);
        }
    }

    @Override
    //To save status for screen rotation.
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "onSaveInstanceState, mSrcFilePath: " + mSrcFilePath);
        }
        outState.putString(EXTRA_SRC_FILE, mSrcFilePath);
    }

    /**
     * When visible, the toolbox and action bar appear and the restore button goes invisible. When
     * hidden, the reverse happens, leaving only the restore button to bring them back.
     */
    private void showHideControls(boolean visible) {
    	Log.d(TAG, "[showHideControls]");
        if (visible) {
        	mImageButton.setVisibility(View.INVISIBLE);
            mToolBoxContainer.setVisibility(View.VISIBLE);
            getActionBar().show();
        } else {
        	mImageButton.setVisibility(View.VISIBLE);
            mToolBoxContainer.setVisibility(View.INVISIBLE);
            getActionBar().hide();
        }
    }

    @Override
    protected void onDestroy() {
        Log.e(TAG, " onDestroy");
        super.onDestroy();
        
        // A 3D viewer caller only gets the mask key through the next button. Without that click
        // the mask bitmap is removed here so it is not left behind.
        if ((!mIsClickDone && mIsLaunchedBy3DViewer)) {
            CutandPasteController.removeMaskBitmap(mMaskBitmapKey);
        }
        
        hideProgressingDialog();
        
        // Runs after the dialog is dismissed, so no progress dialog stays attached to a destroyed
        // window.
        deinitCut();
    }

    /**
     * Opens the gallery collection picker for one image, with custom title strings. The extras ask
     * for dual lens depth metadata and face marks with the selected item. The answer arrives in
     * onActivityResult under LAUNCH_GALLERY_PICKER.
     */
    private void launchGalleryPicker() {   
        Intent intent = new Intent();     
        intent.setAction("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
        intent.setType("image/*");
        intent.putExtra("customize_album_title_string_id",R.string.photo_enhancer_picker_select_an_album);
        intent.putExtra("customize_timeline_title_string_id",R.string.photo_enhancer_picker_select_an_event);
        intent.putExtra("customize_location_title_string_id",R.string.photo_enhancer_picker_select_a_location);
        intent.putExtra("customize_thumbnail_title_string_id",R.string.photo_enhancer_picker_select_a_single_item);
        intent.putExtra("customize_title_package_name", getBaseContext().getPackageName());
        // request selected item to provide dual camera metadata
        intent.putExtra("key_request_duallens_with_depth_map", true);
        // request selected item to show face marks
        intent.putExtra("key_request_media_with_face", true);
        startActivityForResult(intent, LAUNCH_GALLERY_PICKER);
    }

    /**
     * Turns the controller's two byte buffers into bitmaps of the given size, merges them at alpha
     * 255 into a new mSaveBitmap, and redraws without a view reset. Returns false, leaving the old
     * image in place, when the first buffer is null or either bitmap cannot be created.
     */
    private boolean updateImageView(byte[] imageBytebuf, byte[] imageBg, int nWidth, int nHeight) {
        Log.d(TAG, "updateImageView:");
        boolean ret = false;
        if (null != imageBytebuf) {
   			Bitmap bitmap = ImageUtil.createNewBitmap(imageBytebuf, nWidth, nHeight);
   			Bitmap bitmapBg = ImageUtil.createBitmap(imageBg, nWidth, nHeight);

   			if (null != bitmap && null != bitmapBg) {
               Log.d(TAG, "updateImageView success.");
               
               // The old full-size bitmap is recycled before the merged one replaces it, because
               // this activity owns mSaveBitmap.
               if (null != mSaveBitmap && !mSaveBitmap.isRecycled()) {
                   mSaveBitmap.recycle();
               }

               mSaveBitmap = ImageUtil.mergeImages(bitmap, bitmapBg, 255);
               refreshImageView(false);
               ret = true;
           }
        } else {
            Log.w(TAG, "updateImageView fail. imageBytebuf is null");
        }
        return ret;
    }

    /**
     * Takes ownership of the given bitmap as the new mSaveBitmap, recycling the previous one.
     * isReset is passed on to the edit view. A null bitmap returns false and changes nothing.
     */
    private boolean updateImageView(Bitmap bitmap, boolean isReset) {
        Log.d(TAG, "updateImageView:");
        boolean ret = false;
        if (null != bitmap) {

   			if (null != bitmap) {
               Log.d(TAG, "updateImageView success.");
               
               if (null != mSaveBitmap && !mSaveBitmap.isRecycled()) {
                   mSaveBitmap.recycle();
               }

               mSaveBitmap = bitmap;
               refreshImageView(isReset);
               ret = true;
           }
        } else {
            Log.w(TAG, "updateImageView fail. imageBytebuf is null");
        }
        return ret;
    }

    /**
     * Makes a new scaled copy of mSaveBitmap at the current view size on every call, so rotation
     * and new results never scale an already scaled image. The tracking view is then made to fill
     * and centre in its parent.
     */
    private void refreshImageView(boolean isReset) {
        if (mSaveBitmap == null) {
             Log.w(TAG, "refreshImageView fail. SaveBitmap is null");
        }
        else {
        	Bitmap scaledBitmap =
        	    Bitmap.createScaledBitmap(mSaveBitmap, mImageViewWidth, mImageViewHeight, true);
            m_editView.setBitmap(scaledBitmap, isReset);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            m_trackingView.setLayoutParams(params);
        }
    }

    /**
     * Fits the image to the real screen size, trying full width first. For example, a 1080x1920
     * screen and ratio 1.333 give height 1080/1.333 = 810, which fits, so the view is 1080x810. A
     * 1920x1080 screen and ratio 0.75 give height 2560, which is too tall, so the view becomes
     * 810x1080.
     */
    private void calculateImageViewSize() {
        Point p =PEUtils.getRealScreenSize(this);
        int screenWidth = p.x;
        int screenHeight = p.y;

        mImageViewHeight = (int) (screenWidth / mAspectRatio);
        if (mImageViewHeight <= screenHeight) {
            mImageViewWidth = screenWidth;
        }
        else {
            mImageViewWidth = (int)((float)screenHeight * mAspectRatio);
            mImageViewHeight = screenHeight;
        }

        Log.d(TAG, String.format("calculateImageViewSize: mImageViewWidth = %d, mImageViewHeight = %d", mImageViewWidth, mImageViewHeight));
    }
    
    /**
     * Returns true only when the image decoded and both controllers were started. A null path or a
     * missing file only logs and returns false. A failed decode also returns false but first
     * finishes the activity with RESULT_CANCELED.
     */
    private boolean initCut() {
        Log.d(TAG, "initCut start");

        if (null == mSrcFilePath) {
            Log.e(TAG, "initCut fail. srcFilePath is null");
        } else {
            File imageFile = new File(mSrcFilePath);
            if (!imageFile.exists()) {
                Log.e(TAG, "initCut fail. imageFile does not exist. " + mSrcFilePath);
            } else {
                int reqWidth = 2688;
                int reqHeight = 1520;

                // Asks for the image's size bounded by 2688x1520. The ratio is taken from this
                // preferred size, not the raw file size. For example, 2688x1520 gives about 1.768.
                int[] oriSize = ImageUtil.getPreferredOriginalSize(mSrcFilePath, reqWidth, reqHeight);
                int imageOriWidth = oriSize[0];
                int imageOriHeight = oriSize[1];

                mAspectRatio = (float)oriSize[0] / (float)oriSize[1];
                calculateImageViewSize();

                // Decodes straight to the on-screen size, so the first displayed bitmap is already
                // at view resolution.
                mSaveBitmap = ImageUtil.createBitmap(mSrcFilePath, mImageViewWidth, mImageViewHeight);
                if(null == mSaveBitmap) {
                    Log.e(TAG, "initCut fail. decode bitmap failed.");
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                else {
                    refreshImageView(false);

                    Log.d(TAG, String.format("initCut: mImageOriWidth = %d, mImageOriHeight = %d", imageOriWidth, imageOriHeight));
                    int[] saveSize = null;
                    // Square and landscape images are bounded by 1920x1080, portrait ones by
                    // 1080x1920, so the export keeps the image's orientation.
                    if (mAspectRatio >= 1.0) {
                        saveSize = ImageUtil.getImageSaveSize(1920, 1080, imageOriWidth, imageOriHeight);
                    }
                    else {
                        saveSize = ImageUtil.getImageSaveSize(1080, 1920, imageOriWidth, imageOriHeight);
                    }
                    mImageExportedWidth = saveSize[0];
                    mImageExportedHeight = saveSize[1];
                    Log.d(TAG, String.format("initCut: mImageSaveWidth = %d, mImageSaveHeight = %d", mImageExportedWidth, mImageExportedHeight));

                    mDualLenControllerKey = UUID.randomUUID().toString();
                    // The callback is registered before init, so the completion events that init
                    // triggers have a listener. In 3D viewer mode, mask saving is switched on with
                    // the given path before init runs.
                    CutandPasteController.getInstatnce(mCutControllerKey).regCutandPasteCallback(mCutandPasteCallback);
                    if(mIsLaunchedBy3DViewer) {
                        CutandPasteController.getInstatnce(mCutControllerKey).saveMaskEnabled(true, m3DMaskFilePath);
                    }
                    // The last argument is true only for a normal launch, not one from the 3D
                    // viewer. The new dual lens key is passed in too, so both controllers refer to
                    // the same instance.
                    CutandPasteController.getInstatnce(mCutControllerKey).init(this,
                                                                             mSrcFilePath,
                                                                             mImageExportedWidth,
                                                                             mImageExportedHeight,
                                                                             mDualLenControllerKey,
                                                                             0, !mIsLaunchedBy3DViewer);

                    Log.d(TAG, "initCut end");
                    
                    DualLensController.getInstance(mDualLenControllerKey).regDualLensCallback(mDualLensCallback); 
                    // The hash code passed here is the one matched against in mDualLensCallback to
                    // accept only this activity's results.
                    DualLensController.getInstance(mDualLenControllerKey).asyncInit(this, mSrcFilePath, false, 1,this.getHashCode());
                    return true;
                }
            }
        }

        return false;
    }
    
    private void deinitCut() {
        Log.d(TAG, "deinitCut start");
		// The dual lens key is set only after initCut got past decoding, so the dual lens
		// controller is touched only if it was registered. The cut controller key always exists,
		// so it is always unregistered and deinitialised.
		if(mDualLenControllerKey != null) {
		    DualLensController.getInstance(mDualLenControllerKey).unregDualLensCallback(mDualLensCallback);
		}
		CutandPasteController.getInstatnce(mCutControllerKey).unregCutandPasteCallback(mCutandPasteCallback);
		CutandPasteController.getInstatnce(mCutControllerKey).deinitInBackground();
        Log.d(TAG, "deinitCut end");
    }

    private void initView() {
        Log.d(TAG, "initView");
        m_trackingView = (GestureTrackingView) findViewById(R.id.tracking_view);
        m_editView = (GestureEditView) findViewById(R.id.edit_view);
        mImageButton = (HtcImageButton) findViewById(R.id.cut_show_ui);
        mImageButton.setImageResource(R.drawable.drawing_board_btn_fit_screen);
        mImageButton.setContentDescription(getResources().getString(R.string.photo_enhancer_content_description_full_screen_toggle));
        // The restore button starts hidden. Only showHideControls makes it visible, once the
        // system UI has been hidden.
        mImageButton.setVisibility(View.GONE);
        mImageButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only shows the system UI. The visibility listener set in onCreate is what brings
                // the controls back.
                mSystemUiController.show();
            }
        });
    }

    /**
     * All three gesture kinds are read from one view, and mMode picks whether they draw a stroke
     * or move the image.
     */
    private void initGesture(View view) {
        mGestureHelper = new GestureHelper(view);
        mGestureHelper.listenMoveGesture(new SimpleOnMoveGestureListener() {
            @Override
            public boolean onGestureProgress(IMoveGesture gesture) {
                Log.d(TAG, "Moving");

                // isManualModeEnabled is always true, so in add and subtract modes each move
                // extends the drawn stroke. In move mode the offsets are negated and applied as a
                // pan of the edit view.
                if (mMode != MODE_MOVE && isManualModeEnabled())
                {
                    m_trackingView.trackingUpdate(gesture.getX(), gesture.getY());
                }
                else {
                    m_editView.setMoving(-gesture.getOffsetX(), -gesture.getOffsetY());
                }

                return true;
            }
        });

        mGestureHelper.listenZoomGesture(new SimpleOnZoomGestureListener() {
            @Override
            public boolean onGestureProgress(IZoomGesture gesture) {
                // Pinch zoom works only in move mode, so a two-finger gesture during drawing does
                // not rescale the image.
                if (mMode == MODE_MOVE)
                    m_editView.setZoom(gesture.getFocusX(), gesture.getFocusY(), gesture.getZoomFactor());

                return true;
            }
        });

        mGestureHelper.listenTrackGesture(new SimpleOnTrackGestureListener() {
            @Override
            public boolean onGestureBegin(ITrackGesture gesture) {
                // Each new touch clears the previous stroke from the tracking view, whatever the
                // mode.
                m_trackingView.cleanView();

                if (mMode != MODE_MOVE && mbEvaluationMode)
                {
                    Log.d(TAG, "Evaluation: setUserTouchBegin");
                    CutandPasteController.getInstatnce(mCutControllerKey).setUserTouchBegin();
                }
                return true;
            }

            @Override
            public void onGestureEnd(ITrackGesture gesture) {
                // A finished stroke is sent only in add or subtract mode. In move mode the end of
                // a drag does nothing.
                if (mMode != MODE_MOVE && isManualModeEnabled())
                {
                    m_trackingView.setProcessing();
                    
                    // The edit view's current pan offset and scale are used to undo its transform
                    // before the points are sent.
                    float offsetX = m_editView.getScaledX();
                    float offsetY = m_editView.getScaledY();
                    float scale = m_editView.getScaledRadio();
                    
                    List<PointF> scaledPointList = gesture.getTrackPoints();
                    int pointCount = scaledPointList.size();
                    // Maps each point in place from screen to unscaled view coordinates: x' = (x -
                    // offsetX) / scale. For example, with offset 100 and scale 2, a touch at x =
                    // 500 becomes 200. This changes the gesture's own list.
                    for (int i = 0; i < pointCount; i++) {
                        scaledPointList.get(i).x = (scaledPointList.get(i).x - offsetX) / scale;
                        scaledPointList.get(i).y = (scaledPointList.get(i).y - offsetY) / scale;
                    }

                    // The dialog stays up until OnSetContrainsCompletedRunnable hides it, which
                    // happens whether or not the result carried images.
                    showProgressingDialog(getResources().getString(R.string.enhancer_comm_st_processing));
                    if (mbEvaluationMode)
                    {
                        Log.d(TAG, "Evaluation: setUserTouchEnd");
                        CutandPasteController.getInstatnce(mCutControllerKey).setUserTouchEnd();
                    }
                    if (mMode == MODE_ADD) {
                        // The view size goes with the points so the controller can relate view
                        // coordinates to its export-size mask.
                        CutandPasteController.getInstatnce(mCutControllerKey).addContrains(scaledPointList, scale, mImageViewWidth, mImageViewHeight);
                    } else if (mMode == MODE_SUB) {
                        CutandPasteController.getInstatnce(mCutControllerKey).removeContrains(scaledPointList, scale, mImageViewWidth, mImageViewHeight);
                    }
                }
            }
        });
    }

    /**
     * The activity handles rotation itself, so the view size is recomputed for the new screen and
     * the image is redrawn with the reset flag.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "orientation " + newConfig.orientation);
        orientation = newConfig.orientation;
        reLayout(orientation);

        calculateImageViewSize();
        refreshImageView(true);
    }
    
    /**
     * The orientation argument is not read. This only reapplies the next and reset button state
     * after a layout change.
     */
    private void reLayout(int orientation) {
        enableSavePasteButton(mbSelectRegion);
    }

    /**
     * In a normal launch the next button follows bEnable. In 3D viewer mode it is disabled only
     * while a preloaded mask exists and no selection has arrived. The first enabling call clears
     * that flag, so later calls always enable it, even after a reset. The reset icon always
     * follows bEnable.
     */
    private void enableSavePasteButton(boolean bEnable) {
        if (!mIsLaunchedBy3DViewer) {
            mActionItemNext.setEnabled(bEnable);
            mActionItemNext.setFocusable(bEnable);
        } else {
            if (mHasMaskAtFirstLaunch && !bEnable) {
                mActionItemNext.setEnabled(false);
                mActionItemNext.setFocusable(false);
            } else {
                mActionItemNext.setEnabled(true);
                mActionItemNext.setFocusable(true);
                mHasMaskAtFirstLaunch = false;
            }
        }
        mResetIcon.setEnabled(bEnable);
        mResetIcon.setFocusable(bEnable);
    }
    
    private void showHideToolboxItems() {
        // Nothing changes for a normal launch with no selection. With a selection, or in 3D viewer
        // mode, subtract is enabled exactly when a selection exists.
        if (shouldShowEditButtons()) {
            // !! don't change code sequence
            if (!mbSelectRegion && mSubtractIcon.isSelected()) {
                setCurrentSelectedToolboxItem(mAddIcon);
            }
            mSubtractIcon.setEnabled(mbSelectRegion);
        }
    }

    private boolean shouldShowEditButtons() {
        return mIsLaunchedBy3DViewer || mbSelectRegion;
    }
    
    /**
     * The single place that changes mbSelectRegion, so the buttons and the toolbox always match
     * it.
     */
    private void changeSelectRegion(boolean bSelect) {
        mbSelectRegion = bSelect;
        enableSavePasteButton(mbSelectRegion);
        showHideToolboxItems();
    }
    
    /**
     * The reset result arrives later through onResetImageCompleted and is shown with the reset
     * flag. Locally the mode goes back to add and the selection is cleared at once.
     */
    private void onResetAction() {
        CutandPasteController.getInstatnce(mCutControllerKey).resetImage(!mIsLaunchedBy3DViewer);
        mMode = MODE_ADD;
        changeSelectRegion(false);
        setCurrentSelectedToolboxItem(mAddIcon);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "onActivityResult, requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        }
        // Any non-OK result, another request code, or missing data cancels and closes this screen,
        // because it has no image to work on.
        if (Activity.RESULT_OK != resultCode || LAUNCH_GALLERY_PICKER != requestCode|| data == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            Log.d(TAG, "LAUNCH_GALLERY_PICKER:");
            Log.d(TAG, "data = " + data.toString());

            Uri selectedImageUri = data.getData();
            // The path can be null or empty. initCut rejects both, null by its check and empty
            // because no such file exists.
            mSrcFilePath = getImagePath(selectedImageUri);
            initCut();
            Toast msg = Toast.makeText(this, getResources().getString( R.string.cut_page_toast ),
                    Toast.LENGTH_SHORT);
            msg.show();
            
            Log.d(TAG, "LAUNCH_GALLERY_PICKER: finish");
        }
    }

	/**
	 * Shows the dialog and asks the controller to save the cut. The result comes back through
	 * onSaveCutImageCompleted, which hides the dialog.
	 */
	private void saveCutImage() {
        showProgressingDialog(getResources().getString(R.string.enhancer_comm_st_processing));
        Log.d(TAG, "getOrignalImage");
        CutandPasteController.getInstatnce(mCutControllerKey).saveCutImage(this,
                                                                            true, true);
	}

    /**
     * Used when the next button is pressed without a selection. OnSaveFullImageCompletedRunnable
     * finishes the activity whatever the outcome.
     */
    private void saveFullImage() {
        showProgressingDialog(getResources().getString(R.string.enhancer_comm_st_processing));
        CutandPasteController.getInstatnce(mCutControllerKey).saveFullImage(mSrcFilePath);
    }
    
    /**
     * Queries the URI with a null projection, so all columns come back, and reads column index 1
     * of the first row. Whether that column is the file path depends on the provider's column
     * order. Returns null if the query gives no cursor and an empty string if there are no rows.
     */
    private String getImagePath(Uri uri) {
        String filepath = null;
        Log.d(TAG, "[getImagePath] uri = " + uri.toString());
        
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if(cursor != null) {
            filepath = "";
            if(cursor.moveToFirst()) {
                filepath = cursor.getString(1);
            }
            if(!cursor.isClosed()) {
            	cursor.close();
            }
            
            Log.d(TAG, "[getImagePath] filepath = " + filepath);
        }
        return filepath;
    }

    private void showProgressingDialog(String message) {
        // Created once and reused. It cannot be cancelled by back or outside touches, so the user
        // cannot act until the callback that hides it arrives.
        if (mHtcProgressDialog == null) {
            mHtcProgressDialog = new HtcProgressDialog(this);
            mHtcProgressDialog.setCancelable(false);
            mHtcProgressDialog.setCanceledOnTouchOutside(false);
        }
        mHideSystemUiAfterDialog = !mSystemUiController.isVisible();
        mHtcProgressDialog.setMessage(message);
        // spinner style
        mHtcProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mHtcProgressDialog.show();
    }

    /**
     * Safe to call when no dialog exists or it is already gone. The system UI is re-hidden only if
     * it was hidden when the dialog was last shown.
     */
    private void hideProgressingDialog() {
        if (mHtcProgressDialog != null && mHtcProgressDialog.isShowing()) 
        {
            mHtcProgressDialog.dismiss();
        }

        if(mHideSystemUiAfterDialog) {
            mSystemUiController.hide();
        }
    }
    
    /**
     * Clears the highlight on the four mode icons. The reset icon shows enabled state, not
     * selection, so it is not included.
     */
    private void resetToolboxItemView() {
        mSelectIcon.setSelected(false);
        mAddIcon.setSelected(false);
        mSubtractIcon.setSelected(false);
        mHideSystemUiIcon.setSelected(false);
    }

    /**
     * Keeps exactly one toolbox icon highlighted, like a radio group.
     */
    private void setCurrentSelectedToolboxItem(View view) {
        resetToolboxItemView();
        view.setSelected(true);
    }
    
    private boolean isManualModeEnabled() {
        return true;
    }
    
    /**
     * The activity's identity hash, used to tag dual lens requests and to match their results.
     */
    private int getHashCode() {
        return hashCode();
    }
    
    private void initToolbox() {
        mToolBoxContainer = findViewById(R.id.toolbox_container);
        mToolBoxLayout = (ToolBoxLayout) findViewById(R.id.toolbox);
        mToolBox = mToolBoxLayout.getToolBoxContent();

        mResetIcon = (ImageView)mToolBox.findViewById(R.id.reset);
        // Each drawable is mutated before tinting, so the colour filters do not affect other users
        // of the same drawable resource.
        ColorFilterStateDrawable d1 = new ColorFilterStateDrawable(mResetIcon.getDrawable().mutate());
        d1.addState(new int[] { android.R.attr.state_enabled }, ToolBox.getToolBoxIconColorFilter(this));
        // The reset icon only shows enabled and disabled colours. Its state is driven by
        // enableSavePasteButton.
        d1.addState(new int[] { -android.R.attr.state_enabled }, new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), Mode.MULTIPLY));
        mResetIcon.setImageDrawable(d1);
        mResetIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
               onResetAction();
            }
        });

        mSelectIcon = (ImageView)mToolBox.findViewById(R.id.select);
        ColorFilterStateDrawable d2 = new ColorFilterStateDrawable(mSelectIcon.getDrawable().mutate());
        d2.addState(new int[] { android.R.attr.state_selected }, new PorterDuffColorFilter(CustSkinnable.getColor_Theme(this), Mode.SRC_ATOP));
        d2.addState(new int[] { -android.R.attr.state_selected }, ToolBox.getToolBoxIconColorFilter(this));
        mSelectIcon.setImageDrawable(d2);
        mSelectIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[initActionBar] handpreview onclick");
                mMode = MODE_MOVE;
                setCurrentSelectedToolboxItem(mSelectIcon);
            }
        });

        mAddIcon = (ImageView)mToolBox.findViewById(R.id.add);
        ColorFilterStateDrawable d3 = new ColorFilterStateDrawable(mAddIcon.getDrawable().mutate());
        d3.addState(new int[] { android.R.attr.state_selected }, new PorterDuffColorFilter(CustSkinnable.getColor_Theme(this), Mode.SRC_ATOP));
        d3.addState(new int[] { -android.R.attr.state_selected }, ToolBox.getToolBoxIconColorFilter(this));
        mAddIcon.setImageDrawable(d3);
        // Add starts highlighted to match the initial MODE_ADD.
        mAddIcon.setSelected(true);
         mAddIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[initActionBar] brushpreview onclick");
                mMode = MODE_ADD;
                setCurrentSelectedToolboxItem(mAddIcon);
            }
        });

        mSubtractIcon = (ImageView)mToolBox.findViewById(R.id.subtract);
        ColorFilterStateDrawable d4 = new ColorFilterStateDrawable(mSubtractIcon.getDrawable().mutate());
        d4.addState(new int[] { android.R.attr.state_selected }, new PorterDuffColorFilter(CustSkinnable.getColor_Theme(this), Mode.SRC_ATOP));
        // Subtract has three states: selected, unselected but enabled, and disabled. It starts
        // disabled because there is nothing to subtract from before a selection exists.
        d4.addState(new int[] { -android.R.attr.state_selected, android.R.attr.state_enabled }, ToolBox.getToolBoxIconColorFilter(this));
        d4.addState(new int[] { -android.R.attr.state_enabled }, new PorterDuffColorFilter(CustSkinnable.getColor_Disable(this), Mode.MULTIPLY));
        mSubtractIcon.setImageDrawable(d4);
        mSubtractIcon.setEnabled(false);
        mSubtractIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[initActionBar] eraserhpreview onclick");
                mMode = MODE_SUB;
                setCurrentSelectedToolboxItem(mSubtractIcon);
            }
        });

        mHideSystemUiIcon = (ImageView)mToolBox.findViewById(R.id.hide_system_ui);
        ColorFilterStateDrawable d5 = new ColorFilterStateDrawable(mHideSystemUiIcon.getDrawable().mutate());
        d5.addState(new int[] { android.R.attr.state_selected }, new PorterDuffColorFilter(CustSkinnable.getColor_Theme(this), Mode.SRC_ATOP));
        d5.addState(new int[] { -android.R.attr.state_selected }, ToolBox.getToolBoxIconColorFilter(this));
        mHideSystemUiIcon.setImageDrawable(d5);
        mHideSystemUiIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the system UI. The visibility listener then hides the toolbox and action
                // bar and shows the restore button.
                mSystemUiController.hide();
            }
        });

        // Applies the initial subtract state for the launch mode before any selection exists.
        showHideToolboxItems();

    }

    @Override
    protected void setupActionBarInternal(ActionBarContainer actionBar) {
        mActionContainer = actionBar;
        mActionContainer.removeAllViews();
        mActionContainer.setBackUpEnabled(true);
        mActionContainer.setBackUpOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "[actionbar onClick] ");
                // Back finishes without setting a result, so the caller gets the default cancelled
                // result.
                finish();
            }
        });

        if (mActionItemCut == null) {
            mActionItemCut = new ActionBarText(this);

            if (mIsLaunchedBy3DViewer) {
                mActionItemCut.setPrimaryText(getResources().getString(R.string.photo_enhancer_edit_actionbar_left_text));
                Toast msg = Toast.makeText(this, getResources().getString( R.string.photo_enhancer_3dmacro_cut_page_toast ),
                        Toast.LENGTH_SHORT);
                msg.show();
            } else {
                mActionItemCut.setPrimaryText(getResources().getString(R.string.photo_enhancer_cutandpaste_actionbar_left_text));
                mActionItemCut.setSecondaryVisibility(View.GONE); 
            }      
        }
        mActionContainer.addCenterView(mActionItemCut);

        mActionItemNext = new ActionBarItemView(this);
        mActionItemNext.setIcon(R.drawable.icon_btn_next_dark);
        mActionItemNext.setContentDescription(getResources().getString(R.string.enhancer_comm_next));
        mActionItemNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "[onClick] Paste");
                // Four outcomes. With a selection, a 3D viewer caller gets the mask key, and
                // otherwise the cut is saved. Without one, a 3D viewer caller gets a null key, and
                // otherwise the full image is saved.
                if(mbSelectRegion) {
                    if (mIsLaunchedBy3DViewer) {
                        // Set before finishing, so onDestroy keeps the mask bitmap that the caller
                        // is now responsible for.
                        mIsClickDone = true;
                        Bundle results = new Bundle();
                        results.putString("cut_mask_bitmap_key", mMaskBitmapKey);
                        setResult(Activity.RESULT_OK, new Intent().putExtras(results));
                        finish();
                    } else {
            	        saveCutImage();
                    }
                } else {
                    if (mIsLaunchedBy3DViewer) {
                        mIsClickDone = true;
                        Bundle results = new Bundle();
                        results.putString("cut_mask_bitmap_key", null);
                        setResult(Activity.RESULT_OK, new Intent().putExtras(results));
                        finish();
                    } else {
                        saveFullImage();
                    }
                }
            }

        });
        mActionContainer.addEndView(mActionItemNext);
    }

    /**
     * Each message carries a Runnable in obj, and the what codes only group messages so they can
     * be removed. The handler uses the looper of the thread that built the activity.
     */
    private class CutHandler extends Handler {
        public CutHandler() {
            super();
        }
        
        @Override
        public void handleMessage(Message msg) {            
            // While finishing, no UI work runs. Only InternalRunnable results get cancel(), so the
            // resources they carry can be released, and all other messages are dropped.
            if(CutActivity.this.isFinishing()) {
                if(msg != null && msg.obj != null && msg.obj instanceof InternalRunnable) {
                    InternalRunnable internalRunnable = (InternalRunnable) msg.obj;
                    internalRunnable.cancel();
                }
            } else {
                if(msg != null && msg.obj != null) {
                    // The cast relies on every message posted through this handler carrying a
                    // Runnable.
                    Runnable runnable = (Runnable) msg.obj;
                     runnable.run();
                }
            }
        }

        /**
         * Both save results share MSG_UPDATE_UI, because either one ends the screen.
         */
        private static final int MSG_UPDATE_UI = 2003;
        private static final int MSG_CUTANDPASTE_INIT_COMPLETE = 2004;
        private static final int MSG_DUALLENS_GETIMAGE_COMPLETE = 2005;
        private static final int MSG_UPDATE_CONTRAINS_COMPLETE = 2006;
        private static final int MSG_FACE_DETECTION_COMPLETE = 2007;
        private static final int MSG_RESET_COMPLETE = 2008;

        /**
         * Base for results that hold resources which must be released if the activity finishes
         * before they run.
         */
        protected abstract class InternalRunnable implements Runnable {
            public void cancel() {
                onCancelled();
            }
            
            protected abstract void onCancelled();
        }

        public void onSetContrainsCompleted(int type, byte[] aryBgImage, byte[] aryImage, String maskBitmapKey) {
            // Drops any constraint result still waiting in the queue, so only the newest selection
            // is shown when strokes finish quickly one after another.
            removeMessages(MSG_UPDATE_CONTRAINS_COMPLETE);
            Message reportErrorMessage = obtainMessage(MSG_UPDATE_CONTRAINS_COMPLETE,
                    new OnSetContrainsCompletedRunnable(type, aryBgImage, aryImage, maskBitmapKey));
            reportErrorMessage.sendToTarget();
        }

        public void onCutAndPasteInitCompleted() {
            Message reportErrorMessage = obtainMessage(MSG_CUTANDPASTE_INIT_COMPLETE, new OnCutAndPasteInitCompletedRunnable());
            reportErrorMessage.sendToTarget();
        }
        
        public void onSaveCutImageCompleted(boolean ret, String oriSavePath, String cutSavePath,float ratio) {
            Message reportErrorMessage =
                obtainMessage(MSG_UPDATE_UI, new OnSaveCutImageCompletedRunnable(ret, oriSavePath, cutSavePath, ratio));
            reportErrorMessage.sendToTarget();
        }
        
        public void onSaveFullImageCompleted(boolean ret) {
            Message reportErrorMessage =
                obtainMessage(MSG_UPDATE_UI, new OnSaveFullImageCompletedRunnable(ret));
            reportErrorMessage.sendToTarget();            
        }
        
        public void onGetDualLensImageCompleted(boolean bDualLens, Bitmap bitmap) {
            Message reportErrorMessage =
                obtainMessage(MSG_DUALLENS_GETIMAGE_COMPLETE, new OnGetDualLensImageCompletedRunnable(bDualLens, bitmap));
            reportErrorMessage.sendToTarget();            
        }
        
        public void onFaceDetectionCompleted(Bitmap bitmap) {
            Message msg = obtainMessage(MSG_FACE_DETECTION_COMPLETE, new OnUpdateImageViewRunnable(bitmap, false));
            msg.sendToTarget();  
        }

        public void onResetImageCompleted(Bitmap bitmap) {
            Message msg = obtainMessage(MSG_RESET_COMPLETE, new OnUpdateImageViewRunnable(bitmap, true));
            msg.sendToTarget(); 
        }

        /**
         * Shows a bitmap from the controller. The reset result passes true, so the edit view is
         * given the reset flag, while face detection passes false.
         */
        private class OnUpdateImageViewRunnable implements Runnable {
            private Bitmap  mBitmap;
            private boolean mResetMatrix;
            public OnUpdateImageViewRunnable(Bitmap bitmap, boolean resetMatrix) {
                mBitmap = bitmap;
                mResetMatrix = resetMatrix;
            }
            @Override
            public void run() {
                Log.d(TAG, "OnSetFaceMarkCompletedRunnable:");
                updateImageView(mBitmap, mResetMatrix);    
            }
        }



        /**
         * Applies one constraint result on the handler thread and always closes the progress
         * dialog opened when the stroke ended.
         */
        public class OnSetContrainsCompletedRunnable extends InternalRunnable {
            private int     mType;
            private byte[]  mAryBgImage;
            private byte[]  mAryImage;
            private String  mMaskBitmapKey;

            public OnSetContrainsCompletedRunnable(int type, byte[] aryBgImage, byte[] aryImage, String maskBitmapKey) {
                super();
                mType           = type;
                mAryBgImage     = aryBgImage;
                mAryImage       = aryImage;
                mMaskBitmapKey  = maskBitmapKey;
            }

            @Override
            public void run() {
                Log.d(TAG, "OnSetContrainsCompletedRunnable:");
                // The key is stored even when the buffers are null, so the next button or
                // onDestroy always acts on the latest mask.
                CutActivity.this.mMaskBitmapKey = mMaskBitmapKey;
                m_trackingView.cleanView();

                // Only a result with both buffers redraws the image at export size and marks a
                // selection. Otherwise the stroke is just cleared.
                if (null != mAryBgImage && null != mAryImage) {
                    Log.d(TAG, "Mask Image:" + mAryImage.length + " W:" + mImageExportedWidth + " H:" + mImageExportedHeight);
                    updateImageView(mAryImage, mAryBgImage, mImageExportedWidth, mImageExportedHeight);
                    changeSelectRegion(true);
                }

                hideProgressingDialog();
            }

            @Override
            protected void onCancelled(){
                // Runs instead of run when the activity is finishing, so the mask bitmap named by
                // this result is removed because it will never be shown or returned.
                CutandPasteController.removeMaskBitmap(mMaskBitmapKey);
            }
        }

        private class OnCutAndPasteInitCompletedRunnable implements Runnable {
            @Override
            public void run() {
                Log.d(TAG, "MSG_INIT_CUTANDPASTE:");

                // Evaluation mode only: registers the evaluation mask for this image and marks the
                // start of user editing once the controller is ready.
                if (mbEvaluationMode)
                {
                    Log.d(TAG, "Evaluation: setEvaluationMask");
                    CutandPasteController.getInstatnce(mCutControllerKey).setEvaluationMask(mSrcFilePath);

                    Log.d(TAG, "Evaluation: setStartUserEditing");
                    CutandPasteController.getInstatnce(mCutControllerKey).setStartUserEditing();
                }
            }
        }

        private class OnSaveCutImageCompletedRunnable implements Runnable {
            private String  mOriFilePath;
            private String  mStatusKey;
            private boolean mIsSuccessful;
            private float   mRatio;
            
            public OnSaveCutImageCompletedRunnable(boolean ret, String oriSavePath, String cutSavePath,float ratio) {
                mOriFilePath                = oriSavePath;
                mStatusKey                  = cutSavePath;
                mIsSuccessful               = ret;
                mRatio				        = ratio;
            }
            
            @Override
            public void run() {

                // On success the result is written onto the launching intent and returned.
                // cutSavePath is passed back as the status key, with the original path and the
                // ratio.
                if (mIsSuccessful) {
                    Log.d(TAG, "Save To Paste");
                    Intent intent = getIntent();         
                 	intent.putExtra("paste_object_path", "pastetmp.bin");
                 	intent.putExtra("paste_ori_path", mOriFilePath);
                 	intent.putExtra("paste_save_status_key", mStatusKey);
                    intent.putExtra("paste_save_ratio_cut", mRatio);
                    setResult(Activity.RESULT_OK, intent);
                    
                    hideProgressingDialog();
                    finish();
                } else {
                    // On failure the screen stays open, the selection is cleared and the image is
                    // reset, so the user can try again.
                    onResetAction();
                    hideProgressingDialog();
                }
            }
        }
        
        private class OnSaveFullImageCompletedRunnable implements Runnable {
            private boolean mSaveSuccess;
            public OnSaveFullImageCompletedRunnable(boolean success) {
                mSaveSuccess = success;
            }
            
            @Override
            public void run() {
                // Always finishes. The result is OK only if the save succeeded, and the ratio is
                // fixed at 1.0 because the whole image is kept.
                Intent intent = getIntent();         
                intent.putExtra("paste_object_path", "pastetmp.bin");
                intent.putExtra("paste_save_ratio_cut", 1.0f);
                setResult(mSaveSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
                hideProgressingDialog();
                finish();                             
            }
        }
        
        private class OnGetDualLensImageCompletedRunnable implements Runnable {
            private Bitmap mBitmap;
            public OnGetDualLensImageCompletedRunnable(boolean bDualLens,Bitmap bitmap) {
                mBitmap = bitmap;
            }
            @Override
            public void run() {            
            }
        }
    }
}
