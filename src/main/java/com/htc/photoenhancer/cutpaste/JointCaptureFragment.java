/*
 * Runs an editor for dual-lens "joint" photos. It lets the user move, zoom and rotate the
 * extracted subject and added stickers over the main image, then saves the result. onCreate
 * accepts the source only when getDualLensImageStatus returns 1000. A small state machine then
 * walks InitialState, GetJointImageState and EditState in order, with DecodeStickerState for
 * stickers, each step advanced by callbacks from JointEngineController. All states and callbacks
 * share mCurrentState, mProperty, mImageControlMgr and mScaleRatio. updateLayoutParams must set
 * mScaleRatio before images are requested, because that ratio sizes the engine output and converts
 * layer corners back to source pixels on save.
 */
package com.htc.photoenhancer.cutpaste;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.photoenhancer.AbsEffectFragment;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.Gesture.widget.GestureTouchImageView;
import com.htc.photoenhancer.Gesture.widget.TopLayerForImageBorderView;
import com.htc.photoenhancer.PEUtils;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.cutpaste.controller.ImageControlManager;
import com.htc.photoenhancer.cutpaste.controller.ImageInfo;
import com.htc.photoenhancer.cutpaste.controller.JointEngine;
import com.htc.photoenhancer.cutpaste.controller.JointEngineController;
import com.htc.photoenhancer.dualLens.dualLensEngine;
import com.htc.photoenhancer.Gesture.Gesture;
import com.htc.photoenhancer.Gesture.GestureHelper;
import com.htc.photoenhancer.utility.DialogUtils;
import com.htc.photoenhancer.utility.FileSaveUtils;
import com.htc.photoenhancer.utility.ImageUtil;
import com.htc.photoenhancer.widget.ActionBarTitleView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The fragment registers itself as the engine listener, so init, image and save results come back
 * through the callbacks below. onGetImageCompleted and onFileSaveCompleted hand their follow-up
 * work to mMainThreadHandler, while onJointEngineInited calls the current state directly.
 */
public class JointCaptureFragment extends AbsEffectFragment implements JointEngineController.IJointEngineCallback {
    private static final String TAG = "JointCaptureFragment";
    /**
     * Request code for the sticker picker; onActivityResult only handles results carrying this
     * code.
     */
    private static final int REQUEST_PICK_STICKER = 1000;

    private GestureHelper mGestureHelper;
    private ActionBarTitleView mActionItemSave = null;
    private ActionBarItemView mActionItemHideSystemUi = null;
    private ActionBarItemView mActionItemAddSticker = null;

    private RelativeLayout mImageContainer;
    private ImageControlManager mImageControlMgr;
    private RelativeLayout.LayoutParams mImageLayoutParam;
    private TopLayerForImageBorderView mTopLayerForImageBorderView;
    private ImageView mSrcImageView;
    /**
     * Ratio of displayed size to source size, recomputed by updateLayoutParams. It sizes the
     * images requested from the engine, and save divides screen coordinates by it to get back to
     * source pixels.
     */
    private float mScaleRatio = 1.0f;
    private Bitmap mSrcBitmap;
    /**
     * -1 means the touch-down missed every resize handle. Otherwise it holds the handle index from
     * checkHitResizeButton: moves then do one-finger zoom, and two-finger zoom and rotate are
     * ignored.
     */
    private int mHitResizeButton = -1;
    private HtcImageButton mShowSystemUiBtn;

    /**
     * Stays null when the source is not a joint image, which makes onActivityCreated skip starting
     * any state.
     */
    private JointEngineController mEngineController = null;
    /**
     * Holds the engine's bitmaps and rects plus the decoded sticker; it is filled by
     * onGetImageCompleted and DecodeImageTask and released in onDestroy.
     */
    private JointImageProperty mProperty = null;
    /**
     * Set only by JointCaptureState.enter (and directly on sticker decode failure). null means no
     * state has run yet, which onActivityCreated uses to choose between a fresh start and
     * onRestart.
     */
    private JointCaptureState mCurrentState = null;


    /**
     * One instance per state, created with the fragment and reused; entering a state makes it
     * mCurrentState.
     */
    private JointCaptureState mInitialState = new InitialState();
    private JointCaptureState mGetImageState = new GetJointImageState();
    private JointCaptureState mEditState = new EditState();
    private JointCaptureState mDecodeStickerState = new DecodeStickerState();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any status other than 1000 shows the error toast and finishes the fragment.
        // mEngineController then stays null, so later lifecycle calls do no engine work.
        long nMode = dualLensEngine.getDualLensImageStatus(getSrcFilePath());
        if(1000L != nMode) {
            Log.w(TAG, "Not joint image, finish.");
            showErrorToast();
        } else {
            mEngineController = new JointEngineController(this);
            mEngineController.setOnGetImageCompleteListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.specific_enhancer_joint_capture, container, false);
        //add top layer for draw border line
        mTopLayerForImageBorderView  = (TopLayerForImageBorderView)v.findViewById(R.id.top_layer_for_focus_image_border_draw);
        mSrcImageView = (ImageView)v.findViewById(R.id.src);
        // The fitted source bitmap is decoded only once and kept across view recreation; it is
        // recycled in onDestroy.
        if(null == mSrcBitmap) {
            mSrcBitmap = ImageUtil.createFitScreenSizeBitmap(getActivity(), getSrcFilePath());
        }
        mSrcImageView.setImageBitmap(mSrcBitmap);

        // A fresh manager is built with every view and released in onDestroyView, so layer views
        // never outlive their container.
        mImageControlMgr = new ImageControlManager();
        mImageControlMgr.setTopLayerForFocusImageBorderDraw(mTopLayerForImageBorderView);
        mImageContainer = (RelativeLayout)v.findViewById(R.id.image_container);
        mShowSystemUiBtn  = (HtcImageButton)v.findViewById(R.id.btn_show_ui);
        mShowSystemUiBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSystemUi();
            }
        });
        // The WRAP_CONTENT sizes are immediately replaced by updateLayoutParams. This single
        // params object is shared by the border layer and every paste layer, so a size change
        // reaches all of them.
        mImageLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        updateLayoutParams(mImageLayoutParam);
        mTopLayerForImageBorderView.setLayoutParams(mImageLayoutParam);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(null == mEngineController) {
            return;
        }
        // The first launch starts from InitialState. After the view is recreated, the current
        // state's onRestart decides how much of the engine work to redo.
        if(null == mCurrentState) {
            mInitialState.enter();
        } else {
            mCurrentState.onRestart();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageControlMgr.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The engine and mProperty bitmaps are freed only here, not in onDestroyView, so they
        // survive view recreation and let onRestart reuse them.
        if(null != mEngineController) {
            mEngineController.finalizeEngine();
            mEngineController = null;
        }
        if(null != mProperty) {
            mProperty.release();
            mProperty = null;
        }
        if(null != mSrcBitmap && !mSrcBitmap.isRecycled()) {
            mSrcBitmap.recycle();
        }
        mSrcBitmap = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputes the fitted size and mScaleRatio for the new screen shape, then pushes the
        // same params to the border layer and the manager's layers.
        updateLayoutParams(mImageLayoutParam);
        mTopLayerForImageBorderView.setLayoutParams(mImageLayoutParam);
        mImageControlMgr.setLayoutParams(mImageLayoutParam);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with a non-empty "sticker_filepath" extra reaches the current state.
        // EditState is the only state that acts on it; the others just log.
        if(requestCode == REQUEST_PICK_STICKER && resultCode == Activity.RESULT_OK) {
            if(null != data) {
                String stickerPath = data.getStringExtra("sticker_filepath");
                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
                Log.d(TAG, "Pick sticker path: "  + stickerPath);
                if(!TextUtils.isEmpty(stickerPath)) {
                    mCurrentState.onStickerSelected(stickerPath);
                } else {
                    Log.w(TAG, "sticker path is null!!");
                }
            }
        }
    }

    @Override
    protected void setupActionBar(ActionBar actionBar, ActionBarContainer actionBarContainer) {
        // The three action items are built once and reused; each setup call only adds them to the
        // container again.
        if(null == mActionItemSave) {
            mActionItemSave = new ActionBarTitleView(getActivity());
            mActionItemSave.setIconAndText(R.drawable.icon_btn_done_dark,
                    R.string.enhancer_comm_va_save, R.string.enhancer_comm_va_save);
            mActionItemSave.setEnabled(true);
            mActionItemSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When storage is full a toast is shown and nothing is saved.
                    if(PEUtils.checkStorageFullWithToast(getActivity(), getSrcFilePath())) {
                        return;
                    } else {
                        // The progress dialog stays up until the save fails or the scan-complete
                        // broadcast is sent.
                        DialogUtils.showProgressDialog(getFragmentManager(), false);
                        // Layer 0's images are walked in list order. The first entry fills
                        // mainInfo and every later entry becomes a sticker SaveInfo.
                        LinkedList<ImageInfo> imageInfo = mImageControlMgr.getImageLayer(0).getImageInfoList();
                        ArrayList<JointEngine.SaveInfo> stickerList = new ArrayList<JointEngine.SaveInfo>();
                        JointEngine.SaveInfo mainInfo = new JointEngine.SaveInfo();
                        if(null != imageInfo) {
                            Iterator<ImageInfo> iterator = imageInfo.iterator();
                            boolean isMainImg = true;
                            while(iterator.hasNext()){
                                ImageInfo info = iterator.next();
                                Matrix imageMatrix = info.getMatrix();
                                //calculate points location on real image
                                Bitmap displayBitmap = info.getDisplayBitmap();
                                // Eight x,y pairs go around the bitmap corners: top-left,
                                // top-right twice, bottom-right twice, bottom-left twice, then
                                // top-left. Pairs 0-1 and 2-3 form the top edge and pairs 4-5 and
                                // 6-7 form the right edge, which the width and height lengths
                                // below rely on.
                                float[] localPoints = new float[16];
                                localPoints[0] = 0;
                                localPoints[1] = 0;
                                localPoints[2] = displayBitmap.getWidth();
                                localPoints[3] = 0;
                                localPoints[4] = displayBitmap.getWidth();
                                localPoints[5] = 0;
                                localPoints[6] = displayBitmap.getWidth();
                                localPoints[7] = displayBitmap.getHeight();
                                localPoints[8] = displayBitmap.getWidth();
                                localPoints[9] = displayBitmap.getHeight();
                                localPoints[10] = 0;
                                localPoints[11] = displayBitmap.getHeight();
                                localPoints[12] = 0;
                                localPoints[13] = displayBitmap.getHeight();
                                localPoints[14] = 0;
                                localPoints[15] = 0;
                                // The points are now in screen coordinates, after the layer's
                                // translate, scale and rotate.
                                imageMatrix.mapPoints(localPoints);
                                //get rotation angle
                                int angle = (int)(ImageUtil.getRotationDegree(info.getMatrix())+360)%360;
                                int length = localPoints.length;
                                float realPoints[] = new float[localPoints.length];
                                StringBuilder sb = new StringBuilder();
                                int minX = Integer.MAX_VALUE;
                                int maxX = Integer.MIN_VALUE;
                                int minY = Integer.MAX_VALUE;
                                int maxY = Integer.MIN_VALUE;
                                // Dividing by mScaleRatio takes each point back to source pixels,
                                // and the loop tracks the axis-aligned bounding box of the rotated
                                // shape.
                                for (int i = 0; i < length; i++) {
                                    realPoints[i] = localPoints[i] / mScaleRatio;
                                    if ((i % 2) == 0) {
                                        if (minX > realPoints[i]) {
                                            minX = (int) realPoints[i];
                                        }
                                        if (maxX < realPoints[i]) {
                                            maxX = (int) realPoints[i];
                                        }
                                    } else {
                                        if (minY > realPoints[i]) {
                                            minY = (int) realPoints[i];
                                        }
                                        if (maxY < realPoints[i]) {
                                            maxY = (int) realPoints[i];
                                        }
                                    }
                                    sb.append("screen[").append(i).append("]: ").append(localPoints[i]).append(", real[").append(i).append("]: ").append(realPoints[i]).append("\n");
                                }
                                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                                Log.d(TAG, "points:\n" + sb.toString());
                                Log.d(TAG, "angle: " + angle + ", l: " + minX + ", t: " + minY + ", r: " + maxX + ", b: " + maxY);
                                }
                                //calculate crop rect location
                                int x = (minX+maxX)/2;
                                int y = (minY+maxY)/2;
                                int width = (int)Math.sqrt(Math.pow((realPoints[0]-realPoints[2]),2.0) + Math.pow((realPoints[1]-realPoints[3]),2.0));
                                int height = (int)Math.sqrt(Math.pow((realPoints[4]-realPoints[6]),2.0) + Math.pow((realPoints[5]-realPoints[7]),2.0));
                                int newWidth = 0;
                                int newHeight = 0;
                                // Swaps the two lengths so the longer side follows the display
                                // bitmap's own orientation. For a landscape bitmap, a computed
                                // 200x400 becomes 400x200.
                                if(displayBitmap.getWidth() > displayBitmap.getHeight()){
                                    //sticker is landscape
                                    newWidth = ((height > width) ? height : width);
                                    newHeight = ((height > width) ? width : height);
                                }else{
                                    //sticker is portrait
                                    newWidth = ((height > width) ? width : height);
                                    newHeight = ((height > width) ? height : width);
                                }
                                // The saved rect is the unrotated size centred on the box centre;
                                // the engine receives it together with angle.
                                minX = x-(newWidth/2);
                                minY = y-(newHeight/2);
                                maxX = minX + newWidth;
                                maxY = minY + newHeight;
                                if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                                Log.d(TAG, "[NEW FORMULA]centerX: " + x + ", centerY: " + y + ", width: " + newWidth + ", height: " + newHeight);
                                Log.d(TAG, "[NEW FORMULA]save left: " + minX + ", top: " + minY + ", right: " + maxX + ", bottom: " + maxY + ", angle: " + angle);
                                }

                                //save image info
                                if(isMainImg){
                                    mainInfo.mFilePath = FileSaveUtils.getJPGSavePath(getSrcFilePath());
                                    mainInfo.mLeft = minX;
                                    mainInfo.mTop = minY;
                                    mainInfo.mRight = maxX;
                                    mainInfo.mBottom = maxY;
                                    mainInfo.mAngle = angle;
                                    isMainImg = false;
                                }else{
                                    // A sticker entry carries its original bitmap's pixels in a
                                    // direct buffer, plus that bitmap's width and height, next to
                                    // the rect and angle.
                                    Bitmap stickerBmp = info.getBitmap();
                                    stickerList.add(new JointEngine.SaveInfo(
                                            info.getFilepath(), minX, minY, maxX, maxY, angle,
                                            StickerUtils.getDirectByteBufferFromBitmap(stickerBmp),
                                            stickerBmp.getWidth(), stickerBmp.getHeight()));
                                }
                            }
                        }
                        // The outcome comes back through onFileSaveCompleted.
                        mEngineController.saveJointImage(mainInfo, stickerList);
                    }
                }
            });
        }
        actionBarContainer.addLeftView(mActionItemSave);

        if(null == mActionItemHideSystemUi) {
            mActionItemHideSystemUi = new ActionBarItemView(getActivity());
            mActionItemHideSystemUi.setIcon(R.drawable.icon_btn_full_screen_dark);
            mActionItemHideSystemUi.setContentDescription(getResources().getString(R.string.photo_enhancer_content_description_full_screen_toggle));
            mActionItemHideSystemUi.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    hideSystemUi();
                }
            });
        }
        actionBarContainer.addRightView(mActionItemHideSystemUi);

        if(null == mActionItemAddSticker) {
            mActionItemAddSticker = new ActionBarItemView(getActivity());
            mActionItemAddSticker.setIcon(R.drawable.icon_btn_sticker_dark);
            mActionItemAddSticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    launchStickerPicker();
                }
            });
        }
        actionBarContainer.addRightView(mActionItemAddSticker);

    }
    @Override
    protected void onSystemUiShow() {
        // Showing the system UI brings back the action bar and hides the floating show button;
        // onSystemUiHide does the reverse.
        getActionBar().show();
        mShowSystemUiBtn.setVisibility(View.GONE);
    }
    @Override
    protected void onSystemUiHide() {
        getActionBar().hide();
        mShowSystemUiBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onJointEngineInited(boolean inited) {
        // When init fails, the user gets the error toast and the fragment closes.
        if(inited) {
            mCurrentState.onJointEngineInited();
        } else {
            Log.w(TAG, "init joint engine failed.");
            showErrorToast();
            finish();
        }
    }

    @Override
    public void onGetImageCompleted(Bitmap mainImg, byte[] subImg, int width, int height, Rect subImgRect, Rect subImgFaceRect) {
        // If the main image is missing, or the sub image is missing or has a non-positive size,
        // the toast is shown and the fragment finishes, leaving mProperty untouched.
        if(null == mainImg) {
            Log.w(TAG, "Main image is null.");
            showErrorToast();
        } else if(null == subImg || width <= 0 || height <= 0) {
            Log.w(TAG, "subImg image is null.");
            showErrorToast();
        } else {
            // The holder is reused. release recycles bitmaps from a previous result and clears the
            // sticker fields before the new values are stored.
            if(null == mProperty) {
                mProperty = new JointImageProperty();
            } else {
                mProperty.release();
            }
            mProperty.mMainImg = mainImg;
            // The raw sub-image bytes are turned into a width x height bitmap by ImageUtil.
            mProperty.mSubImg = ImageUtil.createNewBitmap(subImg, width, height);
            mProperty.mSubImgRect = subImgRect;
            mProperty.mSubImgFaceRect = subImgFaceRect;
            // The state change is posted to the main thread because it builds and changes views.
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCurrentState.onGetImageCompleted();
                }
            });
        }
    }

    @Override
    public void onFileSaveCompleted(boolean success, String filepath){
        mMainThreadHandler.post(new FileSaveCompletedRunnable(success, filepath));
    }

    /**
     * Fits lp to the screen for the source dimensions, then sets the ratio from the longer sides.
     * Example: a 4000x3000 source fitted to 1920x1440 gives 1920/4000 = 0.48.
     */
    private void updateLayoutParams(RelativeLayout.LayoutParams lp) {
        PEUtils.setLayoutParamToFitScreenSize(getActivity(), lp, getImageWidth(), getImageHeight());
        mScaleRatio = ((float)Math.max(lp.width, lp.height)) / Math.max(getImageWidth(), getImageHeight());
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
    }
    /**
     * Each call builds a new GestureHelper bound to the given view and replaces the previous one
     * in mGestureHelper.
     */
    private void initGesture(View gestureView) {
        mGestureHelper = new GestureHelper(gestureView);
        mGestureHelper.listenClickGesture(new Gesture.SimpleOnClickGestureListener() {
            @Override
            public boolean onGestureBegin(Gesture.IClickGesture gesture) {
                //get action down point
                float x = gesture.getX();
                float y = gesture.getY();
                //add for show image border line when action down
                mImageControlMgr.setActionDownWhenEditMode(x, y);

                //check if a resize button is hit
                mHitResizeButton = mImageControlMgr.checkHitResizeButton(x, y);
                return true;
            }

            @Override
            public boolean onGestureProgress(Gesture.IClickGesture gesture) {
                float x = gesture.getX();
                float y = gesture.getY();
                mImageControlMgr.setLocation(x, y);
                return true;
            }
        });

        mGestureHelper.listenMoveGesture(new Gesture.SimpleOnMoveGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IMoveGesture gesture) {
                //check original action point on hit resize button
                if ( mHitResizeButton != -1 ) {
                    mImageControlMgr.setOneFingerZoom(gesture.getX(), gesture.getY(),  mHitResizeButton);
                } else
                    mImageControlMgr.setMoving(gesture.getX(), gesture.getY());
                return true;
            }
        });

        mGestureHelper.listenZoomGesture(new Gesture.SimpleOnZoomGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IZoomGesture gesture) {
                //if state is resize, skip this gesture
                if(mHitResizeButton == -1)
                    mImageControlMgr.setZoom(gesture.getFocusX(), gesture.getFocusY(), gesture.getZoomFactor());
                return true;
            }
        });

        mGestureHelper.listenRotateGesture(new Gesture.SimpleOnRotateGestureListener() {
            @Override
            public boolean onGestureProgress(Gesture.IRotateGesture gesture) {
                if(mHitResizeButton == -1)
                    mImageControlMgr.setRotate(gesture.getFocusX(), gesture.getFocusY(), (float) gesture.getRotateAngleInDegree());
                return true;
            }
        });
    }

    /**
     * Reuses the layer view at this index or creates one: sized by the shared params, tagged with
     * its index, registered with the manager and added to the container. A new layer reads
     * proxyImg's size, so proxyImg must be non-null then. Gestures are rebound on every call.
     */
    private void initPasteLayerView(int virtualLayer, Bitmap proxyImg) {
        GestureTouchImageView pasteLayerView = mImageControlMgr.getImageLayer(virtualLayer);
        if (null == pasteLayerView) {
            pasteLayerView = new GestureTouchImageView(getActivity());
            pasteLayerView.setOrignalWH(proxyImg.getWidth(), proxyImg.getHeight());
            pasteLayerView.setTag(virtualLayer);
            pasteLayerView.setLayoutParams(mImageLayoutParam);
            mImageControlMgr.addImageLayer(virtualLayer, pasteLayerView);

            if (null != mImageContainer) {
                mImageContainer.addView(pasteLayerView);
            }
        }
        initGesture(pasteLayerView);

        if (null != proxyImg) {
            BitmapDrawable bd = new BitmapDrawable(getResources(), proxyImg);
            pasteLayerView.setBackground(bd);
        }
    }

    /**
     * Posted so the toast and finish run on the main thread whatever thread reports the error.
     */
    private void showErrorToast() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), R.string.photo_enhancer_status_non_joint, Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    /**
     * The picked path comes back in onActivityResult under REQUEST_PICK_STICKER.
     */
    private void launchStickerPicker() {
        Intent intent = new Intent(getActivity(), StickerPicker.class);
        startActivityForResult(intent, REQUEST_PICK_STICKER);
    }

    //----------------------------------------States----------------------------------------
    protected class JointCaptureState extends AbsEffectFragment.State {

        @Override
        public void enter() {
            super.enter();
            mCurrentState = this;
        }

        @Override
        public String getTagName() {
            return TAG;
        }

        /**
         * The default ignores the path; only DecodeStickerState uses it.
         */
        public void enter(String stickerPath) {
            enter();
        }

        public void onJointEngineInited() {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            Log.d(TAG, getName() + " onJointEngineInited");
        }

        public void onGetImageCompleted() {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            Log.d(TAG, getName() + " onGetImageComplete");
        }

        public void onStickerSelected(String path) {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            Log.d(TAG, getName() + " onStickerSelected, path: " + path);
        }

        public void onDecodeStickerDone() {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            Log.d(TAG, getName() + " onDecodeStickerDone");
        }

        public void onDecodeStickerFailed() {
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            Log.d(TAG, getName() + " onDecodeStickerFailed");
        }
    }

    /**
     * Shows progress and asks the engine to initialize; a successful init moves on to
     * GetJointImageState.
     */
    private class InitialState extends JointCaptureState {
        @Override
        public void enter() {
            super.enter();
            DialogUtils.showProgressDialog(getFragmentManager(), false);
            mEngineController.initializeEngine(getSrcFilePath());
        }

        @Override
        public void onJointEngineInited() {
            super.onJointEngineInited();
            mGetImageState.enter();
        }

        @Override
        public void onRestart() {
            super.onRestart();
            DialogUtils.showProgressDialog(getFragmentManager(), false);
            // After recreation, engine init is skipped when the controller reports it is ready.
            if(mEngineController.isReady()) {
                mGetImageState.enter();
            } else {
                mEngineController.initializeEngine(getSrcFilePath());
            }
        }
    }

    /**
     * Requests images scaled by mScaleRatio. onGetImageCompleted, posted after mProperty is
     * filled, then moves on to EditState.
     */
    private class GetJointImageState extends JointCaptureState {
        @Override
        public void enter() {
            super.enter();
            mEngineController.getScaledImage(mScaleRatio);
        }

        @Override
        public void onGetImageCompleted() {
            super.onGetImageCompleted();
            mEditState.enter();
        }

        @Override
        public void onRestart() {
            super.onRestart();
            // isValid also requires a non-null face rect, so a result without one asks the engine
            // again on restart.
            if(null != mProperty && mProperty.isValid()) {
                mEditState.enter();
            } else {
                DialogUtils.showProgressDialog(getFragmentManager(), false);
                mEngineController.getScaledImage(mScaleRatio);
            }
        }
    }

    /**
     * Places the subject over the main image and waits for sticker picks. onRestart rebuilds the
     * layers because the manager and its views are recreated with the view.
     */
    private class EditState extends JointCaptureState {
        @Override
        public void enter() {
            super.enter();
            enterEditMode();
        }

        @Override
        public void onRestart() {
            super.onRestart();
            enterEditMode();
        }

        @Override
        public void onStickerSelected(String path) {
            super.onStickerSelected(path);
            mDecodeStickerState.enter(path);
        }

        /**
         * Shows the main image as the background of layer 0, hides the static source view and adds
         * the subject image on top.
         */
        private void enterEditMode() {
            initPasteLayerView(0, mProperty.mMainImg);
            mSrcImageView.setVisibility(View.GONE);
            // Index of the last layer; right after initPasteLayerView(0, ...) at least one layer
            // exists, so this is 0 on a first entry.
            int virtualLayer = mImageControlMgr.getLayerSize() - 1;
            int rectWidth = mProperty.mSubImgRect.width();
            int rectHeight = mProperty.mSubImgRect.height();
            // Scale applied to the sub bitmap so it matches the subject rect in main-image pixels;
            // a 300-wide rect over a 600-wide sub bitmap gives 0.5.
            float rectRatio = (float) rectWidth / mProperty.mSubImg.getWidth();
            // Converts main-image pixels to layout pixels; a 1920-wide layout over a 960-wide main
            // image gives 2.0.
            float coordinateRatio = (float) mImageLayoutParam.width / mProperty.mMainImg.getWidth();

            //UI coordinate
            float uiCenterX = ((mProperty.mSubImgRect.left + mProperty.mSubImgRect.right) / 2) * coordinateRatio;
            float uiCenterY = ((mProperty.mSubImgRect.top + mProperty.mSubImgRect.bottom) / 2) * coordinateRatio;
            boolean bRatioChanged = false;
            Rect resultfaceRect = null;

            // A non-empty face rect is scaled by rectRatio and shifted by the subject rect's
            // top-left into main-image coordinates. Otherwise the subject rect itself is used, and
            // bRatioChanged tells addImageToLayer that no face rect applied.
            if(null != mProperty.mSubImgFaceRect &&
               0 != mProperty.mSubImgFaceRect.width() &&
               0 != mProperty.mSubImgFaceRect.height()) {
                resultfaceRect = new Rect(mProperty.mSubImgFaceRect);
                ImageUtil.scaleRect(resultfaceRect, rectRatio, rectWidth, rectHeight, 0);
                resultfaceRect.offset(mProperty.mSubImgRect.left, mProperty.mSubImgRect.top);
            } else {
                //if face rect is empty, use subject rect to set long press point
                resultfaceRect = new Rect(mProperty.mSubImgRect);
                bRatioChanged = true;
            }
            // This centre, in layout coordinates, becomes the long-press point that selects the
            // subject.
            float rectCenterX = ((resultfaceRect.left + resultfaceRect.right) / 2) * coordinateRatio;
            float rectCenterY = ((resultfaceRect.top + resultfaceRect.bottom) / 2) * coordinateRatio;

            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag)
            Log.d(TAG, "rectRatio: " + rectRatio +
                       ", coordinateRatio: " + coordinateRatio +
                       ", rectWidth: " + rectWidth + ", rectHeight: " + rectHeight +
                       ", centerX: " + uiCenterX + ", centerY:" + uiCenterY +
                       ", rectCenterX: " + rectCenterX + ", rectCenterY: " + rectCenterY);

            mImageControlMgr.addImageToLayer(mProperty.mSubImg, virtualLayer, getSrcFilePath(),
                    false, rectRatio, uiCenterX, uiCenterY, mProperty.mSubImgFaceRect,
                    bRatioChanged, new JointCaptureScalable());
            mImageControlMgr.showLayerView(virtualLayer);

            // The simulated long press selects the new subject so its border is drawn right away.
            mImageControlMgr.setLongPress(rectCenterX, rectCenterY);
            mImageControlMgr.showTopLayerForFocusImageBorderDraw();
            mImageControlMgr.saveCurrentState();
            // Closes the progress dialog that InitialState or GetJointImageState opened.
            DialogUtils.dismissProgressDialog(getFragmentManager());
        }
    }

    /**
     * Decodes a picked sticker in the background, then adds it as a new image.
     */
    private class DecodeStickerState extends JointCaptureState {
        @Override
        public void enter(String path) {
            // super.enter makes this state current before the task starts, so onPostExecute
            // reaches it.
            super.enter(path);
            decodeSticker(path);
        }

        private void decodeSticker(String path) {
            new DecodeImageTask().execute(path);
        }

        /**
         * mCurrentState stays on this state, whose onStickerSelected only logs. Together with the
         * disabled button, this allows a single sticker.
         */
        @Override
        public void onDecodeStickerDone() {
            super.onDecodeStickerDone();
            int virtualLayer = mImageControlMgr.getLayerSize() - 1;
            // The sticker's minimum size is one sixth of the sub image; a 600x900 sub image gives
            // 100x150.
            int minWidth = mProperty.mSubImg.getWidth() / 6;
            int minHeight = mProperty.mSubImg.getHeight() / 6;
            mImageControlMgr.addImageToLayer(mProperty.mSticker, virtualLayer, mProperty.mStickerPath, false, 1.0f, new StickerScalable(minWidth, minHeight));
            mImageControlMgr.showLayerView(virtualLayer);
            // A long press at the layout centre selects the newly added sticker.
            mImageControlMgr.setLongPress(mImageLayoutParam.width/2, mImageLayoutParam.height/2);
            mActionItemAddSticker.setEnabled(false);
            DialogUtils.dismissProgressDialog(getFragmentManager());
        }

        @Override
        public void onDecodeStickerFailed() {
            super.onDecodeStickerFailed();
            // Assigned directly instead of calling enter, so enterEditMode does not run again and
            // the existing layers stay as they are.
            mCurrentState = mEditState;
            DialogUtils.dismissProgressDialog(getFragmentManager());
        }
    }

    /**
     * Holds the engine output and the sticker. release recycles each bitmap not yet recycled and
     * clears every field.
     */
    private class JointImageProperty {
        private Bitmap mMainImg = null;
        private Bitmap mSubImg = null;
        private Rect mSubImgRect = null;
        private Rect mSubImgFaceRect = null;
        private String mStickerPath = null;
        private Bitmap mSticker = null;

        public boolean isValid() {
            return mMainImg != null && mSubImg != null &&
                    mSubImgRect != null && mSubImgFaceRect != null;
        }

        public void release() {
            if(null != mMainImg && !mMainImg.isRecycled()) {
                mMainImg.recycle();
            }
            mMainImg = null;
            if(null != mSubImg && !mSubImg.isRecycled()) {
                mSubImg.recycle();
            }
            mSubImg = null;
            if(null != mSticker && !mSticker.isRecycled()) {
                mSticker.recycle();
            }
            mSticker = null;
            mSubImgRect = null;
            mSubImgFaceRect = null;
            mStickerPath = null;
        }
    }

    /**
     * Blocks shrinking once the limiting side is under its minimum, and blocks growing once the
     * other side exceeds the display bitmap.
     */
    private static class StickerScalable implements ImageInfo.IScalable {
        private int mMinWidth;
        private int mMinHeight;
        public StickerScalable(int minWidth, int minHeight) {
            mMinWidth = minWidth;
            mMinHeight = minHeight;
        }

        @Override
        public boolean checkZoom(float factor, float specificBorderPoints[], int displayBitmapWidth, int displayBitmapHeight){
            return canZoom(factor, specificBorderPoints, displayBitmapWidth, displayBitmapHeight);
        }

        @Override
        public boolean checkOneFingerZoom(float factor, float specificBorderPoints[], int displayBitmapWidth, int displayBitmapHeight,
                                    PointF freezeP, float x, float y){
            return canZoom(factor, specificBorderPoints, displayBitmapWidth, displayBitmapHeight);
        }
        /**
         * Border width and height are the distances from point 0,1 to 2,3 and from 4,5 to 6,7.
         * Example: bitmap 400x200, minimums 100x50, border 80x60. Width ratio 0.2 is below height
         * ratio 0.3, so width is tested: 80 < 100 blocks shrinking. Growth is allowed because
         * height 60 <= 200.
         */
        private boolean canZoom(float factor, float specificBorderPoints[], int displayBitmapWidth, int displayBitmapHeight){
            double specificBorderWidth = Math.sqrt(Math.pow((specificBorderPoints[0]-specificBorderPoints[2]),2.0)+Math.pow((specificBorderPoints[1]-specificBorderPoints[3]),2.0));
            double specificBorderHeight = Math.sqrt(Math.pow((specificBorderPoints[4]-specificBorderPoints[6]),2.0)+Math.pow((specificBorderPoints[5]-specificBorderPoints[7]),2.0));
            double widthZoomRatio = specificBorderWidth/displayBitmapWidth;
            double heightZoomRatio = specificBorderHeight/displayBitmapHeight;

            return  !(((widthZoomRatio < heightZoomRatio)? specificBorderWidth < mMinWidth:specificBorderHeight < mMinHeight) && factor < 1) &&
                    !(((widthZoomRatio > heightZoomRatio)? specificBorderWidth > displayBitmapWidth:specificBorderHeight > displayBitmapHeight) && factor > 1);
        }
    }
    /**
     * Uses the same rule as StickerScalable, but the minimum is a tenth of the display bitmap,
     * found by integer division (500 wide gives 50). Sizes are the absolute x and y differences
     * between points 0 and 6.
     */
    private static class JointCaptureScalable implements ImageInfo.IScalable {

        @Override
        public boolean checkZoom(float factor, float specificBorderPoints[], int displayBitmapWidth, int displayBitmapHeight){
            double specificBorderWidth = Math.abs(specificBorderPoints[0]-specificBorderPoints[6]);
            double specificBorderHeight = Math.abs(specificBorderPoints[1]-specificBorderPoints[7]);
            double widthZoomRatio = specificBorderWidth/displayBitmapWidth;
            double heightZoomRatio = specificBorderHeight/displayBitmapHeight;

            return  !(((widthZoomRatio < heightZoomRatio)? specificBorderWidth < displayBitmapWidth/10:specificBorderHeight < displayBitmapHeight/10) && factor < 1) &&
                    !(((widthZoomRatio > heightZoomRatio)? specificBorderWidth > displayBitmapWidth:specificBorderHeight > displayBitmapHeight) && factor > 1);
        }
        /**
         * Gives the same answer as checkZoom; freezeP, x and y are not used.
         */
        @Override
        public boolean checkOneFingerZoom(float factor, float specificBorderPoints[], int displayBitmapWidth, int displayBitmapHeight,
                                          PointF freezeP, float x, float y){
            double specificBorderWidth = Math.abs(specificBorderPoints[0]-specificBorderPoints[6]);
            double specificBorderHeight = Math.abs(specificBorderPoints[1]-specificBorderPoints[7]);
            double widthZoomRatio = specificBorderWidth/displayBitmapWidth;
            double heightZoomRatio = specificBorderHeight/displayBitmapHeight;

            return  !(((widthZoomRatio < heightZoomRatio)? specificBorderWidth < displayBitmapWidth/10:specificBorderHeight < displayBitmapHeight/10) && factor < 1) &&
                    !(((widthZoomRatio > heightZoomRatio)? specificBorderWidth > displayBitmapWidth:specificBorderHeight > displayBitmapHeight) && factor > 1);
        }
    }

    /**
     * On success it shows a toast, copies EXIF data for the image size, copies the source's
     * last-modified time and starts a media scan; the dialog closes once the scan completes. On
     * failure it closes the dialog, shows a toast and stays in the editor.
     */
    private class FileSaveCompletedRunnable implements Runnable {
        private boolean mSuccess;
        private String mSaveFilePath;

        public FileSaveCompletedRunnable(boolean success, String filepath) {
            mSuccess = success;
            mSaveFilePath = filepath;
        }

        @Override
        public void run() {
            if (mSuccess) {
                Toast.makeText(getActivity(), R.string.refocus_save_success, Toast.LENGTH_LONG).show();
                ExifUtil.modifiedExifData(getSrcFilePath(), mSaveFilePath, getImageWidth(), getImageHeight());
                PEUtils.setLastModified(mSaveFilePath, PEUtils.getLastModified(getSrcFilePath()));
                FileSaveUtils.scanFile(getActivity().getApplicationContext(), mSaveFilePath, "image/jpeg", mOnScanCompletedListener);
            } else {
                DialogUtils.dismissProgressDialog(getFragmentManager());
                Toast.makeText(getActivity(), getResources().getString(R.string.refocus_save_fail), Toast.LENGTH_LONG).show();
            }
        }
    }
    private class ScanCompletedRunnable implements Runnable {
        private String mFilePath;
        private Uri mFileUri;
        public ScanCompletedRunnable(String filepath, Uri uri) {
            mFilePath = filepath;
            mFileUri = uri;
        }

        @Override
        public void run() {
            // The result extras are attached only when both the path and the uri are known; the
            // broadcast and finish happen either way.
            Intent intent = new Intent("com.htc.photoenhancer.jointcapture.finish");
            if(null != mFileUri && null != mFilePath) {
                Bundle bundle = new Bundle();
                bundle.putInt("result", Activity.RESULT_OK);
                bundle.putString("filePath", mFilePath);
                bundle.putString("uriString", mFileUri.toString());
                intent.putExtras(bundle);
            }
            //dismiss progress bar before broadcasting the finish
            DialogUtils.dismissProgressDialog(getFragmentManager());
            getActivity().sendBroadcast(intent);
            finish();
        }
    }

    /**
     * The scan result is posted to the main thread handler before any fragment or activity work is
     * done.
     */
    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(String filepath, Uri uri){
            mMainThreadHandler.post(new ScanCompletedRunnable(filepath, uri));
        }
    };

    /**
     * onPreExecute shows progress. doInBackground writes the path and decoded bitmap into
     * mProperty off the main thread, and onPostExecute sends done or failed to whatever state is
     * current.
     */
    private class DecodeImageTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            DialogUtils.showProgressDialog(getFragmentManager(), false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String stickerPath = params[0];
            mProperty.mStickerPath = stickerPath;
            mProperty.mSticker = StickerUtils.decodeSticker(getActivity(), stickerPath);
            return null != mProperty.mSticker;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                mCurrentState.onDecodeStickerDone();
            } else {
                mCurrentState.onDecodeStickerFailed();
            }
        }
    }
}
