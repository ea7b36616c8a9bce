package com.htc.album;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * The older screens' play controller (slide show, video): a bar with back, previous, play/pause
 * and next buttons that tells its ControllerEventListener what the user asked for. A controller
 * made in code builds its view in initFloatingWindow; one from XML uses its own children.
 */
public class HtcMediaController extends FrameLayout {

    /** What the controller's buttons ask of the screen. */
    public interface ControllerEventListener {
        void onGoBack();

        void onPauseTarget();

        /** True when the target plays now. */
        boolean onPlayTarget();

        void onFfwdTarget();

        void onRewTarget();

        void onSettings();

        void onPlaybackMode();

        void onVideoSoundEffect(View v);

        /** The controller's layout resourceId has been inflated as v. */
        void onFinishInflate(int resourceId, View v);
    }

    protected WindowManager mWindowManager;
    protected View mRoot;
    protected boolean mShowing;
    protected boolean mFromXml;
    protected boolean mListenersSet;
    protected boolean mUseFastForward;
    protected int mStyle;
    protected boolean mPlaying;
    protected ImageButton mGoBack;
    protected ImageButton mPrevButton;
    protected ImageButton mPauseButton;
    protected ImageButton mNextButton;
    protected ControllerEventListener mEventListener;
    protected View.OnClickListener mNextListener;
    protected View.OnClickListener mPrevListener;
    protected View.OnClickListener mPauseListener = new View.OnClickListener() {
        public void onClick(View v) {
            doPauseResume();
            show();
        }
    };
    private final Runnable mFadeOut = new Runnable() {
        public void run() {
            hide();
        }
    };

    public HtcMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRoot = this;
        mFromXml = true;
        mUseFastForward = true;
    }

    public HtcMediaController(Context context, boolean useFastForward) {
        super(context);
        mUseFastForward = useFastForward;
        initFloatingWindow();
    }

    public HtcMediaController(Context context) {
        this(context, true);
    }

    public HtcMediaController(Context context, int style) {
        super(context);
        mStyle = style;
        mUseFastForward = true;
        initFloatingWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (mRoot != null) initControllerView(mRoot);
    }

    /** Builds the controller's own view (a controller made in code). */
    protected void initFloatingWindow() {
        mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        mRoot = this;
        initControllerView(mRoot);
    }

    /** Finds the buttons in v and hands their clicks on. */
    protected void initControllerView(View v) {
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(mPauseListener);
        }
        installPrevNextListeners();
    }

    protected void installPrevNextListeners() {
        if (mNextButton != null) {
            mNextButton.setOnClickListener(mNextListener);
            mNextButton.setEnabled(mNextListener != null);
        }
        if (mPrevButton != null) {
            mPrevButton.setOnClickListener(mPrevListener);
            mPrevButton.setEnabled(mPrevListener != null);
        }
    }

    /** The actions of the next and previous buttons, which show once both are set. */
    public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
        mNextListener = next;
        mPrevListener = prev;
        mListenersSet = true;
        if (mRoot != null) {
            installPrevNextListeners();
            if (mNextButton != null && !mFromXml) mNextButton.setVisibility(View.VISIBLE);
            if (mPrevButton != null && !mFromXml) mPrevButton.setVisibility(View.VISIBLE);
        }
    }

    public void setControllerEventListener(ControllerEventListener listener) {
        mEventListener = listener;
    }

    /** Shows the controller for 3 seconds. */
    public void show() {
        show(3000);
    }

    /** Shows the controller; it hides itself after timeout ms, or stays when timeout is 0. */
    public void show(int timeout) {
        if (!mCorrectOrientation) return;
        if (!mShowing) {
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        removeCallbacks(mFadeOut);
        if (timeout != 0) postDelayed(mFadeOut, timeout);
    }

    public void hide() {
        if (mShowing) {
            removeCallbacks(mFadeOut);
            setVisibility(View.GONE);
            mShowing = false;
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /** Turns play into pause and back, and tells the listener. */
    protected void doPauseResume() {
        if (mPlaying) {
            mPlaying = false;
            if (mEventListener != null) mEventListener.onPauseTarget();
        } else {
            mPlaying = mEventListener == null || mEventListener.onPlayTarget();
        }
    }

    /** Gives the width the controller lays itself out to (the display's, on the video screen). */
    public interface LayoutParamsCallback {
        int getWidth();
    }

    protected LayoutParamsCallback mLayoutParamsCallback;
    protected boolean mCorrectOrientation = true;
    protected boolean mModeButtonEnabled = true;

    public void setLayoutParamsCallback(LayoutParamsCallback callback) {
        mLayoutParamsCallback = callback;
        if (callback != null && getLayoutParams() != null) {
            getLayoutParams().width = callback.getWidth();
            requestLayout();
        }
    }

    /** Whether the screen stands as the controller wants it; it is not shown otherwise. */
    public void setCorrectOrientation(boolean correct) {
        mCorrectOrientation = correct;
        if (!correct) hide();
    }

    public boolean getCorrectOrientation() {
        return mCorrectOrientation;
    }

    /** The controller's buttons are laid out and a listener hears them. */
    public boolean IsPlayerReady() {
        return mRoot != null && mEventListener != null;
    }

    /** The play-mode button works on the phone's screen, not on a TV. */
    public void SetModeButton(boolean enabled) {
        mModeButtonEnabled = enabled;
    }

    public void showOnUiThread(final int timeout) {
        post(new Runnable() {
            public void run() {
                show(timeout);
            }
        });
    }

    public void hideAsync() {
        post(new Runnable() {
            public void run() {
                hide();
            }
        });
    }

    /** Pauses what plays, as the pause button would. */
    public void pauseVideoPlayBack() {
        if (mPlaying) doPauseResume();
    }

    /** Asks the music player to stop, so that the video's sound is heard alone. */
    public static void sendStopMusicIntent(Context context) {
        Intent i = new Intent(Constants.INTENT_ACTION_HTC_MUSIC);
        i.putExtra(Constants.INTENT_KEY_COMMAND, Constants.INTENT_VALUE_PAUSE);
        context.sendBroadcast(i);
    }

    /** Asks the FM radio to stop. */
    public static void sendStopFMRadioIntent(Context context) {
        Intent i = new Intent(Constants.INTENT_ACTION_HTC_FMRADIO);
        i.putExtra(Constants.INTENT_KEY_COMMAND, Constants.INTENT_VALUE_PAUSE);
        context.sendBroadcast(i);
    }
}
