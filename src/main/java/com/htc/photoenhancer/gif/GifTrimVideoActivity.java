/*
 * Previews a GIF built from the frames held by the shared FrameController singleton and lets the
 * user trim it with a trim bar before moving on to the save screen. Trimmer callbacks post
 * messages to a main-thread Handler. That Handler records the start and end frame indices, stops
 * playback when a mark is grabbed, and on release trims the controller's frames and restarts
 * playback. onResume reapplies the stored range and starts playing, and onPause stops playback.
 * The Next button runs a background task that checks frames exist, then opens GifSaveActivity.
 * Tapping the preview toggles the action bar, trim bar and system UI together.
 */
package com.htc.photoenhancer.gif;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarItemView;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.gif.control.Frame;
import com.htc.photoenhancer.gif.control.FrameController;
import com.htc.photoenhancer.utility.SystemUiController;

import java.util.ArrayList;

/**
 * Implements OnTrimmerTouchListener so the Trimmer can report mark grabs, drags and releases to
 * this activity.
 */
public class GifTrimVideoActivity extends GifBaseActivity implements OnTrimmerTouchListener {

    private GifViewer mGifViewer;
    private RelativeLayout mTrimbarLayout;
    private Trimmer mTrimmer;
    private ActionBarText mActionText = null;
    private ActionBarContainer mActionContainer = null;
    private ActionBarItemView mActionItemNext = null;
    private HtcProgressDialog myProgressDialog;

    /**
     * Inclusive frame indices of the kept range. They are written by initTrimmer and by drag
     * messages, and read on resume, on mark release and on Next. They are narrowed to int whenever
     * they are passed to FrameController.trim.
     */
    private long mTrimmerStartIndex = 0;
    private long mTrimmerEndIndex = 0;

    /**
     * Index into the GifConst size lists; nothing shown changes it from 0.
     */
    private int mSizeMode = 0;
    /**
     * Remembers current visibility so each tap on the preview can flip it.
     */
    private boolean mbShowControls = true;
    private SystemUiController mSystemUiController;
    private int orientation = 0;

    private static final String TAG = "GifTrimVideoActivity";

    /**
     * INVISIBLE, not GONE, keeps the trim bar's layout space, so hiding it does not reflow the
     * preview.
     */
    private void showHideControls(boolean bShow) {
        Log.d(TAG, "showHideControls: " + bShow);
        mbShowControls = bShow;
        if (bShow) {
            getActionBar().show();
            mTrimbarLayout.setVisibility(View.VISIBLE);
            if (mSystemUiController!=null) mSystemUiController.show();
        } else {
            getActionBar().hide();
            mTrimbarLayout.setVisibility(View.INVISIBLE);
            if (mSystemUiController!=null) mSystemUiController.hide();
        }
    }

    /**
     * The result depends only on orientation and the current size mode, so every frame index gets
     * the same size.
     */
    private int getGifFrameWidth(int frameIndex) {
        int W = getGifFrameWidth(frameIndex, mSizeMode);
        return W;
    }

    private int getGifFrameHeight(int frameIndex) {
        int H = getGifFrameHeight(frameIndex, mSizeMode);
        return H;
    }

    /**
     * Landscape takes width and height from their own lists at sizeMode; portrait swaps the two
     * lists, so a W×H landscape size becomes H×W.
     */
    private int getGifFrameWidth(int frameIndex, int sizeMode) {
        int W = (FrameController.getInstance().isLandscape(this))?
                GifConst.SIZE_WIDTH_LIST[sizeMode] : GifConst.SIZE_HEIGHT_LIST[sizeMode];
        return W;
    }

    private int getGifFrameHeight(int frameIndex, int sizeMode) {
        int H = (FrameController.getInstance().isLandscape(this))?
                GifConst.SIZE_HEIGHT_LIST[sizeMode] : GifConst.SIZE_WIDTH_LIST[sizeMode];
        return H;
    }

    /**
     * Returns false without reinitialising if already playing. Otherwise it converts the NORMAL
     * speed duration from seconds to milliseconds and plays forward.
     */
    private boolean startGifPlayer() {
        Log.d(TAG, "startGifPlayer +++");
        boolean ret = false;
        
        if (mGifViewer.isPlaying()) {
            Log.d(TAG, "startGifPlayer fail. GIF is playing");
            ret = false;

        } else {
            final int DURRATION = (int)(FrameController.getInstance().speed2Duration(FrameController.Speed.NORMAL) * 1000);
            mGifViewer.init(this.getGifFrameWidth(0), this.getGifFrameHeight(0), DURRATION, FrameController.Loop.FORWARD, 5);
            mGifViewer.start();
            ret = true;
        }
        return ret;
    }

    /**
     * deinit after stop pairs with the init in startGifPlayer, so the next start can initialise
     * the viewer again.
     */
    private boolean stopGifPlayer() {
        Log.d(TAG, "stopGifPlayer +++");
        mGifViewer.stop();
        mGifViewer.deinit();
        return true;
    }

    /**
     * Dereferences mTrimmer, created in initView, and mActionItemNext, created in
     * setupActionBarInternal, so both must exist first. The default range covers every frame: for
     * 40 frames the end index is 39 and the distance offset is 20000/40 = 500. The empty branch
     * sets duration 0 and never divides by the frame count.
     */
    private void initTrimmer() {
        ArrayList<Frame> frames = FrameController.getInstance().getAllFrames(FrameController.Loop.FORWARD);
        if (frames != null && frames.size() > 0) {
            mActionItemNext.setEnabled(true);
            mActionItemNext.setFocusable(true);
            mTrimmer.setEnabled(true);
            int frameSize = frames.size();
            int distanceoffset = (int) (20000.0f / frameSize);
            mTrimmer.setDistanceoffset(distanceoffset);
            mTrimmerStartIndex = 0;
            mTrimmerEndIndex = frameSize - 1;
            Log.d(TAG, "initTrimmer(). Frame size " + frameSize);
            mTrimmer.setDuration(frameSize);
        } else {
            mActionItemNext.setEnabled(false);
            mActionItemNext.setFocusable(false);
            mTrimmer.setEnabled(false);
            mTrimmerStartIndex = 0;
            mTrimmerEndIndex = 0;

            Log.e(TAG, "initTrimmer() fail. Frame is empty.");
            mTrimmer.setDuration(0);
        }
        mTrimmer.setShowPlayedProgress(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() +++");

        // Window features must be requested before setContentView, or Android throws. Overlay mode
        // lets the action bar float over the preview, so hiding it does not resize the content.
        requestWindowFeature (Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mSystemUiController = new SystemUiController(this.getWindow().getDecorView());
        mSystemUiController.enableSystemGestureChecking(true);

        
        setContentView(R.layout.specific_enhancer_gif_trim_page);

        initActionBar();
        // initView must precede initListener and initTrimmer, which dereference the views and
        // Trimmer it creates.
        initView();
        initListener();
        initTrimmer();

        orientation = this.getResources().getConfiguration().orientation;
        showHideControls(true);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy() +++");
        // Dismissing a showing dialog before the activity goes away avoids a leaked window.
        if(myProgressDialog != null && myProgressDialog.isShowing()){
            myProgressDialog.dismiss();
            myProgressDialog = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume() +++");
        super.onResume();
        // Reapplies the stored range before playing, so after returning from another screen the
        // preview shows only the kept frames. On first resume this is the full range from
        // initTrimmer, or 0..0 when there are no frames.
        FrameController.getInstance().trim((int)mTrimmerStartIndex, (int)mTrimmerEndIndex);
        startGifPlayer();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause() +++");
        stopGifPlayer();
        super.onPause();
    }

    private void initView() {
        mGifViewer = (GifViewer) findViewById(R.id.trim_video_container);
        mTrimbarLayout = (RelativeLayout) findViewById(R.id.trim_bar);
        mTrimmer = new Trimmer(this, false);
        
        // Non-cancelable so the user cannot dismiss it while LunchSavePage is running.
        myProgressDialog = new HtcProgressDialog(this);
        myProgressDialog.setMessage(getResources().getString(R.string.enhancer_comm_va_wait));
        myProgressDialog.setCancelable(false);
        myProgressDialog.setCanceledOnTouchOutside(false);
      
    }

    private void initListener() {
        mGifViewer.setOnTouchListener(mGifViewerTouchListener);
        mTrimmer.setTrimmerListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "orientation " + newConfig.orientation);

        orientation = newConfig.orientation;
    }

    /**
     * Each callback drops any queued message of its own type, so only the latest position is
     * handled. It packs isMarkIn into arg1 (1 or 0) and the position, narrowed to int, into arg2.
     */
    @Override
    public void onStartMarkTagTouch(boolean isMarkIn, long pos) {
        Log.d(TAG, "onStartMarkTagTouch " + isMarkIn + ", " + pos);
        final int MSG_ID = MSG_TRIMBAR_TOUCH_START;
        mHandler.removeMessages(MSG_ID);
        Message msg = Message.obtain();
        msg.what = MSG_ID;
        msg.arg1 = (isMarkIn) ?1:0;
        msg.arg2 = (int)pos;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onStopMarkTagTouch(boolean isMarkIn, long pos) {
        Log.d(TAG, "onStopMarkTagTouch " + isMarkIn + ", " + pos);
        final int MSG_ID = MSG_TRIMBAR_TOUCH_STOP;
        mHandler.removeMessages(MSG_ID);
        Message msg = Message.obtain();
        msg.what = MSG_ID;
        msg.arg1 = (isMarkIn) ?1:0;
        msg.arg2 = (int)pos;
        mHandler.sendMessage(msg);
    }

    @Override
    public boolean onMarkChanged(boolean isMarkIn, long pos) {
        Log.d(TAG, "onMarkChanged " + isMarkIn + ", " + pos);
        final int MSG_ID = MSG_TRIMBAR_MOVING;
        mHandler.removeMessages(MSG_ID);
        Message msg = Message.obtain();
        msg.what = MSG_ID;
        msg.arg1 = (isMarkIn) ?1:0;
        msg.arg2 = (int)pos;
        mHandler.sendMessage(msg);
        // Always accepts the move; the range is only checked when the mark is released.
        return true;
    }

    /**
     * Created as a field during construction on the main thread, so messages run on the UI thread
     * and all index and playback changes happen there in order.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            boolean markin;
            long pos;

            switch (msg.what) {
                case MSG_TRIMBAR_TOUCH_START:
                    markin = (msg.arg1 == 1)? true : false;
                    pos = msg.arg2;
                    Log.d(TAG, "MSG_TRIMBAR_TOUCH_START: " + markin + ", " + pos);
                    // Playback stops as soon as a mark is grabbed, so the player is not running
                    // while the range is being changed.
                    stopGifPlayer();
                    break;

                case MSG_TRIMBAR_TOUCH_STOP:
                    long diff = mTrimmerEndIndex - mTrimmerStartIndex;
                    Log.d(TAG, "MSG_TRIMBAR_TOUCH_STOP: " + mTrimmerStartIndex + ", " + mTrimmerEndIndex + ", " + diff);

                    // Equal indices pass here, so a one-frame range still previews. For example,
                    // start 3 and end 3 give diff 0, but the Next button rejects that same range.
                    if (diff >= 0) {
                        mActionItemNext.setEnabled(true);
                        mActionItemNext.setFocusable(true);

                        FrameController.getInstance().trim((int)mTrimmerStartIndex, (int)mTrimmerEndIndex);
                        startGifPlayer();

                    } else {
                        mActionItemNext.setEnabled(false);
                        mActionItemNext.setFocusable(false);
                    }
                    break;

                case MSG_TRIMBAR_MOVING:
                    markin = (msg.arg1 == 1)? true : false;
                    pos = msg.arg2;
                    Log.d(TAG, "MSG_TRIMBAR_MOVING: " + markin + ", " + pos);

                    if (markin) {
                        // No clamping is done here, so the start can pass the end during a drag;
                        // that case is caught when the mark is released.
                        mTrimmerStartIndex = pos;
                    } else {
                        mTrimmerEndIndex = pos;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Shows the wait dialog, checks in the background that frames exist, opens GifSaveActivity on
     * success, and dismisses the dialog either way.
     */
    private class LunchSavePage extends AsyncTask<Object, Object, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The isShowing check keeps a second run from showing the dialog twice.
            if ((myProgressDialog != null) && (!myProgressDialog.isShowing())) {
                myProgressDialog.show();
            }
        }
        @Override
        protected Boolean doInBackground(Object... arg0) {
            boolean result = false;
            ArrayList<Frame> frames = FrameController.getInstance().getAllFrames(FrameController.Loop.FORWARD);
            if (frames != null && frames.size() > 0) {
                result = true;
                if (frames.size() > 2) {
                    int frameSize = frames.size();
                    for (int i = 0; i < frameSize; i++) {
                    }
                }

            } else {
                Log.e(TAG, "Start TrimSave fail. All frame is empty");
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Intent intentActivity = new Intent();
                intentActivity.setClass(GifTrimVideoActivity.this, GifSaveActivity.class);
                GifTrimVideoActivity.this.startActivity(intentActivity);
            } else {
                Log.d(TAG, "[LunchSavePage] frames lunch fail");
            }
            if ((myProgressDialog != null) && myProgressDialog.isShowing()) {
                myProgressDialog.dismiss();
            }
        }
    }

    private View.OnTouchListener mGifViewerTouchListener = new View.OnTouchListener() {
        // Tracks whether a down was seen so that only a completed down-then-up press on the
        // preview toggles the controls.
        private Object eventLockObject = new Object();
        private boolean isDownEvent = false;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setDownEvent(true);
                break;

            case MotionEvent.ACTION_UP:
                if (getDownEvent()) {
                    showHideControls(!mbShowControls);
                }
                setDownEvent(false);
                break;
            }

            // Consuming every event, ACTION_DOWN included, is what makes the view keep delivering
            // the matching ACTION_UP.
            return true;
        }

        private void setDownEvent(boolean event) {
            synchronized (eventLockObject) {
                isDownEvent = event;
            }
        }

        private boolean getDownEvent() {
            synchronized (eventLockObject) {
                return isDownEvent;
            }
        }
    };

    @Override
    protected void setupActionBarInternal(ActionBarContainer actionBarContainer) {
        mActionContainer = actionBarContainer;

        mActionContainer.removeAllViews();

        // back button
        mActionContainer.setBackUpEnabled(true);
        mActionContainer.setBackUpOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        // Actionbar Text
        if (mActionText == null) {
            mActionText = new ActionBarText(this);
            mActionText.setPrimaryText(R.string.gif_trim_video_actionbar_title);
            mActionText.setSecondaryVisibility(View.GONE);
        }
        mActionContainer.addCenterView(mActionText);

        // Actionbar Next
        mActionItemNext = new ActionBarItemView(this);
        mActionItemNext.setIcon(R.drawable.icon_btn_next_dark);
        mActionItemNext.setContentDescription(getResources().getString(R.string.enhancer_comm_next));
        mActionItemNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click Next button");
                // Needs at least two frames: start 0 and end 1 give 1 and open the save page,
                // while equal indices only log an error.
                if (mTrimmerEndIndex - mTrimmerStartIndex > 0) {
                    new LunchSavePage().execute();
                } else {
                    Log.e(TAG, "Start TrimSave fail. diff < 0. " + mTrimmerEndIndex + " " + mTrimmerStartIndex);
                }
            }
        });
        mActionContainer.addEndView(mActionItemNext);
    }

    /**
     * Message codes for mHandler; they only need to differ from each other.
     */
    private static final int MSG_TRIMBAR_TOUCH_START = 1;
    private static final int MSG_TRIMBAR_TOUCH_STOP = 2;
    private static final int MSG_TRIMBAR_MOVING = 3;
}
