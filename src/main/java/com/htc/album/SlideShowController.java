/*
 * Drives an on-screen slide show command bar. It inflates the controller layout and wires the back
 * and play/pause buttons, plus previous/next buttons that may be hidden. It tracks whether the
 * show is playing in mIsPlaying. Play state changes from doPlay, doPause or doPauseResume are
 * reported to mEventListener and shown on the pause button by updatePausePlay. Visibility is kept
 * in mShowing: show arms a delayed MSG_FADE_OUT on mHandler that calls hide, and while the bar is
 * shown updatePausePlay keeps reposting MSG_UPDATE_DELAY every 200 ms. When an HDMI connection is
 * reported, show uses no timeout and hide and hideWithoutAnim do nothing, so the bar stays up.
 */
package com.htc.album;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;

public class SlideShowController extends HtcMediaController {
	
	/**
	 * Message codes handled by mHandler: fade-out hides the bar, and update-delay repaints the
	 * play/pause icon.
	 */
	private static final int MSG_FADE_OUT = 1;
	private static final int MSG_UPDATE_DELAY = 3;

	private final String TAG = "SlideShowController";
	/**
	 * Set from the constructor argument and forced true by initFloatingWindow. doPlay and doPause
	 * change it only on a real state change, so listener callbacks are not repeated.
	 */
	private boolean mIsPlaying = false;
	
    private CustomizationCommandBarSlideShow mCustomizationCommandBarSlideShow = null;
    /**
     * Compares the press coordinates against mRoot's left, right, top and bottom. Presses inside
     * the bar, moves, and presses while the bar is already hidden all fall through to the final
     * return false.
     */
    protected OnTouchListener mSHTouchListener = new OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                    && (mShowing == true)) {
                if ((event.getX() < mRoot.getLeft()) || (event.getX() > mRoot.getRight())
                        || (event.getY() < mRoot.getTop()) 
                        || (event.getY() > mRoot.getBottom())) {
                    // touch outside the controller hides it; the event is not consumed
                    hide();
                    return false;
                }
            }
            return false;
        }
    };

    /**
     * Marks the bar as showing before calling hide, so hide's mShowing check passes and the bar
     * starts hidden unless an HDMI connection keeps it up. The four layout params start as
     * zero-size at the origin, and setAbolouteLayoutParams can fill them in place.
     */
    public SlideShowController(Context context, int nStyle, boolean playStatus) {
        super(context, nStyle);
        mIsPlaying = playStatus;
        mShowing = true;
        hide();
        mGoBackParams = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
        mPrevParams = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
        mPauseParams = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
        mNextParams = new AbsoluteLayout.LayoutParams(0, 0, 0, 0);
    }
    
    /**
     * Inflates the slide_show_controller layout into this view and wires its buttons and the
     * outside-touch listener. It then takes focus so dispatchKeyEvent receives key events;
     * FOCUS_AFTER_DESCENDANTS lets a child such as the pause button take focus first.
     */
    protected void initFloatingWindow()
    {
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflate = (LayoutInflater) 
                     mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflate.inflate(R.layout.slide_show_controller, this, true);
        initControllerView(mRoot);
        mRoot.setOnTouchListener(mSHTouchListener);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        requestFocus();
        mIsPlaying = true;
    }
    
    /**
     * The customization helper is created once and bound to mRoot, so later calls reuse it.
     * Previous and next get their icons and are hidden only when the layout did not come from XML
     * and no listeners are installed yet. doCustomize runs after all button lookups and before
     * installPrevNextListeners.
     */
    protected void initControllerView(View v) {
        if (mCustomizationCommandBarSlideShow == null) {
            mCustomizationCommandBarSlideShow =
                                new CustomizationCommandBarSlideShow();
            mCustomizationCommandBarSlideShow.setResource(mRoot);
        }
        mGoBack = (ImageButton)v.findViewById(mCustomizationCommandBarSlideShow.getResourceId_Back());
        if (mGoBack != null) {
            mGoBack.setImageResource(R.drawable.menu_return);
            mGoBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The back button only forwards to mEventListener; with no listener, a click
                    // does nothing.
                    if(null != mEventListener){
                        mEventListener.onGoBack();
                    }
                }
            });
        }

        mPrevButton = (ImageButton)v.findViewById(mCustomizationCommandBarSlideShow.getResourceId_Previous());
        if (mPrevButton != null && !mFromXml && !mListenersSet) {
            mPrevButton.setImageResource(R.drawable.prev);
            mPrevButton.setVisibility(View.GONE);
        }

        mPauseButton = (ImageButton)v.findViewById(mCustomizationCommandBarSlideShow.getResourceId_PlayPause());
        if (mPauseButton != null) {
            mPauseButton.setImageResource(R.drawable.pause);
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
        }

        mNextButton = (ImageButton)v.findViewById(mCustomizationCommandBarSlideShow.getResourceId_Next());
        if (mNextButton != null && !mFromXml && !mListenersSet) {
            mNextButton.setImageResource(R.drawable.next);
            mNextButton.setVisibility(View.GONE);
        }

        mCustomizationCommandBarSlideShow.doCustomize();
        installPrevNextListeners();
    }

    /**
     * Orientation changes need no relayout for this bar; the call is accepted and ignored.
     */
    public void relayoutByOrientation(int nOrientation){}
    
    /**
     * With an HDMI connection a timeout of 0 is passed, which leaves the bar up with no fade-out
     * scheduled.
     */
    public void show() {
    	if(HdmiAlbumLib.GetMgr().IsHdmiConnection())
    	{
        	show(0);    		
    	}
    	else
    	{
        	show(5000); // hide automatically after 5 seconds
    	}
    }

    /**
     * Shows the bar if needed, repaints the play/pause icon and restarts the auto-hide timer. Any
     * pending fade-out is removed before the new one is sent, so repeated calls push the hide back
     * instead of stacking. A timeout of 0 only cancels the pending fade-out.
     */
    public void show(int timeout) {
        if (!mShowing) {
            mRoot.setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updatePausePlay();

        Message msg = mHandler.obtainMessage(MSG_FADE_OUT);
        mHandler.removeMessages(MSG_FADE_OUT);
        if (timeout != 0) {
            mHandler.sendMessageDelayed(msg, timeout);
            }
        }
    
	protected Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) 
        {
            switch (msg.what) 
            {
	            case MSG_FADE_OUT:
	                hide();
	                break;
	            case MSG_UPDATE_DELAY:
	                updatePausePlay();
	                break;
	            default:
	                break;
            }
        }
    };

    /**
     * Returns early when the bar is hidden or not inflated, which also ends the 200 ms refresh
     * loop once hide clears mShowing. Otherwise it shows the pause icon while playing and the play
     * icon while paused.
     */
    private void updatePausePlay() {
        if (mRoot == null || !mShowing || mPauseButton == null)
            return;

        if (mIsPlaying) {
            mPauseButton.setImageResource(R.drawable.pause);
        } else {
            mPauseButton.setImageResource(R.drawable.play);
        }
        
		// refresh the play/pause button again shortly while the controller is shown
        Message msg = mHandler.obtainMessage(MSG_UPDATE_DELAY);
        mHandler.sendMessageDelayed(msg, 200);
    }
    
    /**
     * Only a real change from playing to paused calls onPauseTarget; calling this while already
     * paused just repaints the icon.
     */
    public void doPause() {
        Log.d(TAG,"[HTCAlbum][SlideShowController][doPause]: Begin");

        if(mIsPlaying){
        	mIsPlaying = false;
            if (null != mEventListener) mEventListener.onPauseTarget();
        }
        updatePausePlay();
        Log.d(TAG,"[HTCAlbum][SlideShowController][doPause]: End");
      }

    /**
     * Mirrors doPause; passing doCallback false marks the show as playing without calling
     * onPlayTarget.
     */
    public void doPlay(boolean doCallback) {
        Log.d(TAG,"[HTCAlbum][SlideShowController][doPlay]: Begin");
        if(!mIsPlaying){
        	mIsPlaying = true;
            if (null != mEventListener && doCallback) mEventListener.onPlayTarget();
        }
        updatePausePlay();
        Log.d(TAG,"[HTCAlbum][SlideShowController][doPlay]: End");
      }
    
    /**
     * Uses the previous button found by initControllerView, so that lookup must have run and found
     * the button.
     */
    public void enablePrevBtn(boolean bEnable){
    	mPrevButton.setEnabled(bEnable);
    }
    
    public void enableNextBtn(boolean bEnable){
    	mNextButton.setEnabled(bEnable);
    }
    
    /**
     * Starts a 500 ms fade from opaque to transparent on this view while mRoot is set GONE at
     * once. hideWithoutAnim below does the same without the fade.
     */
    public void hide() {
    	if( !HdmiAlbumLib.GetMgr().IsHdmiConnection() )
    	{
	        if (mShowing) {
	            AlphaAnimation alpha = new AlphaAnimation(1.f, 0.f);
	            alpha.setDuration(500);
	            startAnimation(alpha);
	            mRoot.setVisibility(GONE);  
	            mShowing = false;
	        }
    	}
    }
    
    public void hideWithoutAnim() {
    	if( !HdmiAlbumLib.GetMgr().IsHdmiConnection() )
    	{
	        if (mShowing) {
	            mRoot.setVisibility(GONE);  
	            mShowing = false;
	        }
    	}
    }

      /**
       * Always flips the state, so each call notifies the listener of the new state; unlike
       * doPlay, the callback cannot be skipped.
       */
      protected void doPauseResume() {
        Log.d(TAG,"[HTCAlbum][SlideShowController][doPauseResume]: Begin");
        Log.d(TAG,"[HTCAlbum][SlideShowController][doPauseResume]: state Change: "+mIsPlaying+" -> "+(!mIsPlaying));
        if (mIsPlaying) {
        	mIsPlaying = false;
            if (null != mEventListener) mEventListener.onPauseTarget();   
        } else {
        	mIsPlaying = true;
            if (null != mEventListener) mEventListener.onPlayTarget();   
        }
        
        updatePausePlay();
        Log.d(TAG,"[HTCAlbum][SlideShowController][doPauseResume]: End");

      }
      
      /**
       * A shown bar is hidden at once, and a hidden one is shown with the usual HDMI-dependent
       * timeout.
       */
      public void updateController() {        
          if (mShowing) {
              hide();
          } else {
              show();
          }
      }

      AbsoluteLayout.LayoutParams mGoBackParams;
      AbsoluteLayout.LayoutParams mPrevParams;
      AbsoluteLayout.LayoutParams mPauseParams;
      AbsoluteLayout.LayoutParams mNextParams;

      /**
       * Writes the size and position into the given params and returns that same object, so one of
       * the four fields above can be reused instead of allocating a new one.
       */
      private AbsoluteLayout.LayoutParams setAbolouteLayoutParams(
              AbsoluteLayout.LayoutParams params, int width, int height, int x, int y) {
          params.width = width;
          params.height = height;
          params.x = x;
          params.y = y;
          return params;
      }

      /**
       * Headset-hook and space presses and releases with repeat count 0, and every menu key event,
       * return false without reaching the superclass, so the controller leaves them unhandled.
       * Repeated hook or space events and all other keys go to HtcMediaController.
       */
      public boolean dispatchKeyEvent(KeyEvent event) {
          int keyCode = event.getKeyCode();
          if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN &&
                  (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_SPACE)) {
              return false;   
          } else if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_UP &&
                  (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_SPACE)) {
              return false;
          } else if (keyCode == KeyEvent.KEYCODE_MENU) {
              return false;
          }

          return super.dispatchKeyEvent(event);
      }

	public boolean IsPlaying() {
		return mIsPlaying;
	  }

}
