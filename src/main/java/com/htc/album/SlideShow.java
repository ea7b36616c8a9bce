package com.htc.album;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.htc.album.util.AlbumObjectManager;

import java.util.Random;

public class SlideShow extends Activity implements
                              ViewSwitcher.ViewFactory,
                              HtcMediaController.ControllerEventListener, HdmiPlugReceiver.IHdmiPlugReceiver 
{
    private static final String TAG = "SlideShow";
    private static final int DEFAULT_TRANSITION_INTERVAL = 800;  // 800 milliseconds
    private static final int DEFAULT_SLIDESHOW_INTERVAL = 3;       // 3 seconds
    
    private static final boolean IS_DEBUG = false;

    private static final int TRANSITION_RANDOM = -1;
    private static final int TRANSITION_DEFAULT = 0;
    private static final int TRANSITION_NONE = -2;
    private static final int ORIENTATION_BESTFIT = 0;

    public static final String ORIENTATION_ACTUAL_STR = "1";
    public static final String TRANSITION_NONE_STR = "-2";

    private String mBucketId;
    private int mCurrentPosition;
    private String mFolderType = null;
    private boolean mRepeat;

    // called in UI thread
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        }
    };

    private ImageSwitcher mSwitcher;

    private boolean mPosted = false;

    private boolean mIsPlaying = true;
    private int     mSlideshowInterval;
    private int     mTransitionAnimIndex; // the user specify transition index, -1-random
    /**
     * animIns and animOuts are parallel: entry i of one pairs with entry i of the other, and the
     * transition setting indexes both. Keep them the same length and order.
     */
    private static int[] animIns = new int[] {
        // the animation for full
		R.anim.fade_in,
   	    R.anim.slide_in_right,
   		R.anim.slide_in_vertical,
   		R.anim.rotate_in,
		R.anim.alpha_in,
		R.anim.rotate_shrink_in_clockwise,

        // the HTCAlbumTeasing effect 
        
   	    R.anim.transition_in,   		
    };
    private static int[] animOuts = new int[] {
        // the animation for full
		R.anim.fade_out,
   	    R.anim.slide_out_left,
   		R.anim.slide_out_vertical,
   		R.anim.rotate_out,
		R.anim.alpha_out,
		R.anim.rotate_shrink_out_clockwise,

        // the HTCAlbumTeasing effect 
        
   	    R.anim.transition_out,        
    };

    private ImageManager.IImageList mImageList;
    private SlideShowController mSlideShowController;
    private boolean mStopAndLeave = false;

    boolean mIsSettingShown = false;
    boolean mBackupIsPlayingFlag = false;
    
    private int mOrientation;

	private HdmiPlugReceiver mHdmiPlugReceiver = new HdmiPlugReceiver();
	private ImageManager.IImage mHdmiImg = null;


    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Log.i(TAG, "onCreate");

        // The screen is kept on from the start because playback starts in the playing state.
        setKeepScreenOn(true);
        
        mBucketId = getIntent().getStringExtra("bucket_id");
        mCurrentPosition = getIntent().getIntExtra("start_pos", 0);
        boolean viewSingleImage = getIntent().getBooleanExtra("viewSingleImage", false);
        Log.i(TAG, "bucket_id=" + mBucketId + ", start_pos=" + mCurrentPosition + ", viewSingleImage=" + viewSingleImage);
        // start_pos is stored one lower because the first slide is shown by loadNextImage, which
        // increments before loading. With start_pos 0 the position is -1 until the first tick runs
        // 800 ms after onResume, and then image 0 appears.
        mCurrentPosition--;
        
        mFolderType = getIntent().getStringExtra("foldertype");
        if (mFolderType == null) {
			Log.e(TAG, "mFolderType = null, change folder type to com.htc.HTCAlbum.LOCAL_FOLDER");
			mFolderType = "com.htc.HTCAlbum.LOCAL_FOLDER";
		}
	
        if (mBucketId == null) {
        	mBucketId = "com.htc.HTCAlbum.ALL_PHOTOS";
        }
        if (mImageList == null) {
        	mImageList = AlbumObjectManager.makeList(this, mBucketId, mFolderType);
        }

		if (mImageList != null) {
            // finish() only schedules closing; the rest of onCreate still runs.
            if (mImageList.getCount() <= 0) {
                // No image in the album
                finish();
            }
        }
        retrieveSettings();
        
        setContentView(R.layout.slide_show);

        // init all controls
        initLayout();
        
        mPosted = true;
        getWindow().setBackgroundDrawable(null);
        initTransitionAnimationCatch();
        System.gc();
    }

    private void retrieveSettings() {
    	String strInterval = PreferenceManager.getDefaultSharedPreferences(this).getString(
                                "slide_show_duration_setting", String.valueOf(DEFAULT_SLIDESHOW_INTERVAL));
        // Display time per slide is the user's seconds plus the transition time, e.g. the default
        // "3" gives 3*1000 + 800 = 3800 ms. A non-numeric stored value makes parseInt throw.
        mSlideshowInterval = (Integer.parseInt(strInterval) * 1000) + DEFAULT_TRANSITION_INTERVAL;
        String strIndex = PreferenceManager.getDefaultSharedPreferences(this).getString(
                                "slide_show_transition_setting",
                                String.valueOf(TRANSITION_DEFAULT));
        // -1 means random, -2 means none, and any other value indexes animIns/animOuts. That value
        // must stay below their length (7), or setTransitionAnim goes out of bounds.
        mTransitionAnimIndex = Integer.parseInt(strIndex);
        mRepeat = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                                "slide_show_repeat_setting", true);

        String strOrientation = PreferenceManager.getDefaultSharedPreferences(this).getString(
                                "slide_show_orientation_setting",
                                String.valueOf(ORIENTATION_BESTFIT));
        mOrientation = Integer.parseInt(strOrientation);
	}

    private int getRandomTransitionIndex() {
        // must init the random to avoid same value every time
        Random r = new Random(System.currentTimeMillis());
        return r.nextInt(animIns.length);
    }

    private SparseArray<Animation> mMyAnimations = new SparseArray<Animation>();
    private void initTransitionAnimationCatch() {
        for(int i=0; i<animIns.length; i++) {
            if ((mMyAnimations.indexOfKey(animIns[i]) < 0) || 
                (mMyAnimations.indexOfKey(animOuts[i]) < 0)) {
                Log.e(TAG, "Animation: " + animIns[i] + " has in SparseArray.");
            }

            mMyAnimations.put(animIns[i], AnimationUtils.loadAnimation(this, animIns[i]));
            mMyAnimations.put(animOuts[i], AnimationUtils.loadAnimation(this, animOuts[i]));
        }
    }

    private static final boolean SPECIFY_DIRECTION = true;
    private static final boolean DIRECTION_FORWARD = true;
    private static final boolean DIRECTION_BACKWARD = false;

    private int mCurAnimDuration = -1;
    private boolean mCurDirection = DIRECTION_BACKWARD;
    private boolean mCurMoveNext = !SPECIFY_DIRECTION;
    private int mCurTransitionAnimIndex = -1;
    private void setTransitionAnim(boolean direction, boolean moveNext) {
        Animation ain = null;
        Animation aout = null;

        // This reloads the cache if it is still empty.
        if (mMyAnimations.size() == 0) {
            initTransitionAnimationCatch();
        }

        if (mTransitionAnimIndex == TRANSITION_RANDOM) {
            // will random every time
            mCurAnimDuration = -1;
        } else {
            // fixed transion, test if transition has changed
            if (mCurAnimDuration != -1) { // The first time the duration == -1

                // For a fixed transition the animations are only reassigned when the index,
                // direction or moveNext changes. A value of -1 in mCurAnimDuration marks "not yet
                // set" and is forced in random mode so that a new pick is made every time.
                if (mCurDirection == direction && mCurMoveNext == moveNext
                        && mTransitionAnimIndex == mCurTransitionAnimIndex) {
                    // Nothing has been changed, so, return
                    // Saving time
                    return;
                }
            }
        }

        if (mTransitionAnimIndex == TRANSITION_NONE) {
            // No transitions
            ain = null;
            aout = null;
        } else {
            if (mTransitionAnimIndex == TRANSITION_RANDOM) {
                // Use random algorithm
                ain = mMyAnimations.get(animIns[getRandomTransitionIndex()]);
                aout = mMyAnimations.get(animOuts[getRandomTransitionIndex()]);
            } else {
                // Every caller passes DIRECTION_FORWARD, and moveNext is false only from
                // loadPreviousImage. The asymmetric transitions therefore get mirrored variants
                // only for Previous.
                if ((direction == DIRECTION_FORWARD) && (moveNext != SPECIFY_DIRECTION)) {
                    // This operation is for pressing the Previous Next button
                    switch (animIns[mTransitionAnimIndex]) {
                    case R.anim.slide_in_right:
                        ain = mMyAnimations.get(R.anim.slide_in_left);
                        aout = mMyAnimations.get(R.anim.slide_out_right);
                        break;

                    case R.anim.rotate_shrink_in_clockwise:
                        ain = mMyAnimations.get(R.anim.rotate_shrink_in_anticlockwise);
                        aout = mMyAnimations.get(R.anim.rotate_shrink_out_anticlockwise);
                        break;

                    default: // Other Animations that are symmetrical in
                             // up-down/left-right
                        ain = mMyAnimations.get(animIns[mTransitionAnimIndex]);
                        aout = mMyAnimations.get(animOuts[mTransitionAnimIndex]);
                        break;
                    }
                } else {
                    // just set it
                    ain = mMyAnimations.get(animIns[mTransitionAnimIndex]);
                    aout = mMyAnimations.get(animOuts[mTransitionAnimIndex]);
                }
            }
        }

        // The cached Animation objects are shared, so this overrides their resource duration to
        // 800 ms for every later use.
        if (ain != null) {
            ain.setDuration(DEFAULT_TRANSITION_INTERVAL);
        }
        if (aout != null) {
            aout.setDuration(DEFAULT_TRANSITION_INTERVAL);
        }
        // A null animation here means the switch happens with no transition.
        mSwitcher.setInAnimation(ain);
        mSwitcher.setOutAnimation(aout);

        // remember
        mCurTransitionAnimIndex = mTransitionAnimIndex;
        mCurDirection = direction;
        mCurMoveNext = moveNext;
        mCurAnimDuration = DEFAULT_TRANSITION_INTERVAL;
    }

    private void initLayout() {
        mSwitcher = (ImageSwitcher)findViewById(R.id.switcher);
        mSwitcher.setOnTouchListener(mOnTouchListener);
        mSwitcher.setFactory(this);
        attachMediaController();
    }
     
    private void attachMediaController() {
        mSlideShowController = new SlideShowController(this, 0, mIsPlaying);
        mSlideShowController.setControllerEventListener(this);
        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                                                         ViewGroup.LayoutParams.WRAP_CONTENT);
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        p.addRule(RelativeLayout.CENTER_HORIZONTAL);
        p.width = ViewGroup.LayoutParams.FILL_PARENT;

        RelativeLayout rootLayout = (RelativeLayout)findViewById(R.id.root);
        rootLayout.addView(mSlideShowController, p);

        mSlideShowController.setPrevNextListeners(new View.OnClickListener() {
            public void onClick(View v) {
                // Next is ignored at the last image without repeat. The controller is re-shown
                // either way.
                if (mRepeat || mCurrentPosition < mImageList.getCount() - 1) {
                    loadNextImage();
                }
                mSlideShowController.show();
            }
        }, new View.OnClickListener() {
            public void onClick(View v) {
                // The position is -1 before the first slide, which this blocks. Wrapping from 0
                // without repeat is prevented only by the button being disabled in
                // updatePrevNextButtons.
                if (mCurrentPosition >= 0) {
                    loadPreviousImage();
                }
                mSlideShowController.show();
            }
        });
    }

    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mSlideShowController != null) {
                    mSlideShowController.updateController();
                }
            }
            // Returning false lets the switcher keep handling the touch.
            return false;
        }
    };

	
	@Override
	public void OnHdmiPlugReceiver(HdmiPlugReceiver caller, int bIsPluged) {
	
		// Plug events are ignored before the controller exists or while the HDMI manager is not
		// resumed.
		if (null == mSlideShowController) {
			Log.d(TAG,"[HTCAlbum][SlideShow][OnHdmiPlugReceiver]-slidecontrol:0 bIsPluged:" +  bIsPluged);
			return;
		}
		if (false == HdmiAlbumLib.GetMgr().mbResume) {
			Log.d(TAG,"[HTCAlbum][SlideShow][OnHdmiPlugReceiver]-Resume:0 bIsPluged:" +  bIsPluged);
			return;
		}		
		
		
		// 1 means plugged and anything else means unplugged. A zero result from
		// OnActivityStatusChange leaves the UI unchanged.
		if (1 == bIsPluged) {
			int res = HdmiAlbumLib.GetMgr().OnActivityStatusChange(7, 2);
			if (0 == res) {
				Log.d(TAG,"[HTCAlbum][SlideShow][OnHdmiPlugReceiver]-OnActivityStatusChange:0 bIsPluged:" +  bIsPluged);
				return;
			}
			// When playing, doPauseResume is called twice; when paused, it is called once.
			if (true == mSlideShowController.IsPlaying()) {
				mSlideShowController.doPauseResume();
			}
            
            mSlideShowController.doPauseResume();
            chageUIFromSlideShowToHDMI();
            HdmiAlbumLib.GetMgr().SetSuitableTVResolution();
            
			Log.d(TAG,"[HTCAlbum][SlideShow][OnHdmiPlugReceiver]-1 bIsPluged:" +  bIsPluged);
		}
		else {
			int res = HdmiAlbumLib.GetMgr().OnActivityStatusChange(8, 2);
			if (0 == res) {
				Log.d(TAG,"[HTCAlbum][SlideShow][OnHdmiPlugReceiver]-OnActivityStatusChange:0 bIsPluged:" +  bIsPluged);
				return;
			}
			if (true == mSlideShowController.IsPlaying()) {
				
				mSlideShowController.doPauseResume();
			}

            // This restores the last image sent to HDMI onto the device screen.
            changeUIFromHDMIToSlideShow(mHdmiImg);
            
			Log.d(TAG,"[HTCAlbum][SlideShow][OnHdmiPlugReceiver]-1 bIsPluged:" +  bIsPluged);
		}
	}
	
    private boolean mIsHdmiUI = false;
	private void chageUIFromSlideShowToHDMI() {
		// mIsHdmiUI keeps this from running more than once per switch. The local image is cleared
		// while output goes to HDMI.
		if (true != mIsHdmiUI) {
			ClearSwitcherImage();
			if (null != mSlideShowController) {
			    mSlideShowController.show(0);
			}
			mIsHdmiUI = true;
		}
	}

    private void changeUIFromHDMIToSlideShow(ImageManager.IImage hmiImg) {
        if (mIsHdmiUI) {
            if (hmiImg != null) {
                LoadImageToSwitcher(hmiImg);
            }

            if (null != mSlideShowController) {
                mSlideShowController.hide();
            }
            mIsHdmiUI = false;
        }
    }
    
    public void ClearSwitcherImage() 
    {
    	if (mSwitcher !=null)
    	{
    		mSwitcher.setImageDrawable(null);
    		mSwitcher.invalidate();
    	}
    }
	 

    @Override
    protected void onResume() {
    	Log.d(TAG,"[HTCAlbum][SlideShow][onResume]: Begin");
        super.onResume();
        Util.memUsageTrace("SlideShow::onResume");
        mStopAndLeave = false;
        // While playing, the controller stays hidden and the next slide comes 800 ms after resume.
        // When paused, the controller is shown unless a configuration change is still pending.
        if (mIsPlaying) {
            mSlideShowController.doPlay(false); // false means not showing
                                                // controller first
            post(DEFAULT_TRANSITION_INTERVAL);
        } else {
            if (mNeedToWaitForConfigChanged == false) {
                mSlideShowController.show();
            }
        }
        isPaused = false;
		HdmiAlbumLib.GetMgr().OnActivityStatusChange(2, 2); 
        
        HdmiAlbumLib.GetMgr().SetSuitableTVResolution();
        
        Log.d(TAG,"[HTCAlbum][SlideShow][onResume]: End");
    }

    private boolean isPaused = false;
    private boolean mNeedToWaitForConfigChanged = false;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mSlideShowController != null) {
            if (isPaused == true) {
                mNeedToWaitForConfigChanged = true;
            } else {
                // A configuration change that arrives while paused sets a flag. onResume then
                // skips showing the controller, and the next change after resuming shows it
                // instead.
                if (mNeedToWaitForConfigChanged == true) {
                    mNeedToWaitForConfigChanged = false;
                    mSlideShowController.show();
                }
            }
        }
    }
    
    @Override
    protected void onPause(){
    	Log.d(TAG,"[HTCAlbum][SlideShow][onPause]: Begin");
        super.onPause();
        Util.memUsageTrace("SlideShow::onPause");
		HdmiAlbumLib.GetMgr().OnActivityStatusChange(9, 2); 
        // Setting mStopAndLeave after cancelling makes post() and loadImage do nothing until
        // onResume clears it.
        cancelPost();
        mStopAndLeave = true;
        mSlideShowController.doPause();
        
        // mIsPlaying goes back to the value saved when settings were opened, so onResume continues
        // in that state.
        if (mIsSettingShown == true) {
            // a message box before setting will restore
            // pausing status
            mIsPlaying = mBackupIsPlayingFlag;
            mIsSettingShown = false;
        }
        
        mSwitcher.destroyDrawingCache();
        HdmiAlbumLib.GetMgr().OnActivityStatusChange(3, 2); 
        
        // hide mediacontroller if needed
        if (mSlideShowController.isShowing()) {
            mSlideShowController.hideWithoutAnim();
        }
        isPaused = true;
        
        Log.d(TAG,"[HTCAlbum][SlideShow][onPause]: End");
    }
    
    @Override    
    protected void onStop() {
        super.onStop();
        
        Log.i(TAG, "onStop");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		HdmiAlbumLib.GetMgr().OnActivityStatusChange(4, 2);		
    }
    
    @Override    
	protected void onStart() {
		super.onStart();
		Log.i(TAG, "onStart");
		// The activity is held in landscape while visible. onStop releases the lock.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);


		HdmiAlbumLib.GetMgr().OnActivityStatusChange(1, 2);
        // The plug receiver is registered only when the HDMI manager is initialized. If a cable is
        // already attached, the HDMI UI is used from the start.
        if (HdmiAlbumLib.GetMgr().mInit && mHdmiPlugReceiver != null) {
            mHdmiPlugReceiver.InitInstance(this, this);
            if (true == HdmiAlbumLib.GetMgr().IsHdmiConnection()) {
                chageUIFromSlideShowToHDMI();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.i(TAG, "onDestory");
        // Pending ticks are removed before mSwitcher is nulled, because the runnable uses it.
        cancelPost();

        if (mSwitcher != null) {
            // The bitmaps of both switcher children are recycled before the views are dropped.
            for (int i1 = 0; i1 < mSwitcher.getChildCount(); ++i1) {
                View aView = mSwitcher.getChildAt(i1);
                if (aView != null && aView instanceof ImageView) {
                    ReleaseBitmap((ImageView) aView);
                }
            }
            mSwitcher.removeAllViews();
            mSwitcher = null;
        }
        if (mImageList != null) {
            mImageList.deactivate();
            mImageList.closeCursor();
            mImageList = null;
        }
        
        System.gc();
        
		HdmiAlbumLib.GetMgr().OnActivityStatusChange(5, 2);        
        if (mHdmiPlugReceiver != null) {
            mHdmiPlugReceiver.DeInitInstance();
        }
		mHdmiImg = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuItem item = menu.add(R.string.menu_options);
        item.setIcon(CustomizationMenuItem.getDrawableIcon_Settings());

        return true;
    }

	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mSlideShowController.isShowing()) {
            mSlideShowController.hide();
        }
        return super.onPrepareOptionsMenu(menu);
    }

@Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The item was added without an id, so it is matched by its title.
        if (item.getTitle().equals(getString(R.string.menu_options))) {
            Intent intent = new Intent();
            intent.setClassName(this, AlbumSettings.class.getName());
        
            startActivity(intent);
            mIsSettingShown = true;
            mBackupIsPlayingFlag = mIsPlaying;
        }
        return true;
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:		
				mSlideShowController.show();
				break;

			default:
				break;
			}
		// D-pad keys reveal the controller but are still passed on.
		return super.onKeyDown(keyCode, event);	
	}
		
    private void cancelPost() {
        mHandler.removeCallbacks(mNextImageRunnable);
        mPosted = false;
    }

    private void post(int time) {
        // Once the activity has paused, nothing is posted.
        if (!mStopAndLeave) {
            mHandler.postDelayed(mNextImageRunnable, time);
            mPosted = true;
        }
    }

    private void updatePrevNextButtons() {
        // With repeat both buttons stay enabled. Otherwise they are disabled at the first and last
        // positions.
        if (!mRepeat && mCurrentPosition <= 0) {
            mSlideShowController.enablePrevBtn(false);
        } else {
            mSlideShowController.enablePrevBtn(true);
        }

        if (!mRepeat && mCurrentPosition >= mImageList.getCount() - 1) {
            mSlideShowController.enableNextBtn(false);
        } else {
            mSlideShowController.enableNextBtn(true);
        }
    }
    
    private void loadImage(boolean direction, boolean moveNext) {
        if (mStopAndLeave) {
            return;
        }
        ImageManager.IImage image = mImageList.getImageAt(mCurrentPosition);
        if(image == null)   return;
        // If this is a locked DRM file, or a video, skip.
        if ( (image.isDrm() == true && ((ImageManager.DrmMedia)image).getDrmType() != 1) || (image.isVideo() == true)) { 
        	int nNewPosition = mCurrentPosition;
            do {
            	nNewPosition += moveNext?1:-1;
            	if (nNewPosition >= mImageList.getCount()) {
            		if(mRepeat == false)
            			mIsPlaying = false;
            		nNewPosition = 0;
            	}
            	if(nNewPosition < 0) {
            		nNewPosition = mImageList.getCount()-1;
            	}
            	image = mImageList.getImageAt(nNewPosition);
            	if(image == null) return;
            	// If this is a locked DRM file, or a video, skip.
            	// If there is only one DRM file, always repeat itself.
            } while ( ((image.isDrm() == true && ((ImageManager.DrmMedia)image).getDrmType() != 1) || (image.isVideo() == true)) && (nNewPosition != mCurrentPosition) ); 

            mCurrentPosition = nNewPosition; 
        }

        Log.d(TAG, "show " + mCurrentPosition + "th image.");

        // Settings are reread for every slide so that changes made in the settings screen take
        // effect without restarting.
        retrieveSettings();

        // try to load image into mSwitcher
        setTransitionAnim(direction, moveNext);
        updatePrevNextButtons();

        try {
			if (HdmiAlbumLib.GetMgr().IsHdmiConnection() == false) {
				// A null argument is passed because the image is loaded right after.
				changeUIFromHDMIToSlideShow(null);
				mHdmiImg = null;
				LoadImageToSwitcher(image);
			} else {
				HdmiAlbumLib.GetMgr().RunEnableIfNecessary(2);
                
                chageUIFromSlideShowToHDMI();
				
				mHdmiImg = image;
				HdmiAlbumLib.GetMgr().loadImageToHdmi(image);
			}

            if (mIsPlaying) {
                post(mSlideshowInterval);
            } else {
                if (null != mSlideShowController) {
                    mSlideShowController.doPause();
                    mSlideShowController.show();
                }
            }
            // this code cannot be put before ImageView.setImageResource()
            ((ImageView)mSwitcher.getCurrentView()).setScaleType(ImageView.ScaleType.FIT_CENTER);
        } catch (Exception e) {
            Log.e(TAG, "error: " + e.getMessage());
            // we want to skip this image and load the next one
            post(mSlideshowInterval);
        }
    }

	protected void LoadImageToSwitcher(ImageManager.IImage image) {
		int h = image.getHeight();
		int w = image.getWidth();
        Bitmap mTempBmp = null;
        Bitmap rotateImg = null;

        boolean bRotate = shouldRotate(h,w);        
        if ( (mOrientation == ORIENTATION_BESTFIT) && 
             (bRotate == true) ) {

            mTempBmp = image.thumbBitmap();

            // rotate bitmp and free tmp bitmap 
            if (getWindowManager().getDefaultDisplay().getOrientation() == Surface.ROTATION_0) {
                rotateImg = ImageManager.rotate(mTempBmp, 90);
            } else {
                rotateImg = ImageManager.rotate(mTempBmp, -90);               
            }

            // ImageSwitcher fills its hidden next view and then swaps it in. Recycling that view's
            // old bitmap first never touches the bitmap on screen.
            ReleaseNextViewOnSwitcher();
            mSwitcher.setImageDrawable(new BitmapDrawable(rotateImg));

            mTempBmp.recycle();
        } else {
        	ReleaseNextViewOnSwitcher();
            mSwitcher.setImageDrawable(new BitmapDrawable(image.thumbBitmap()));
        }
	}

    private boolean shouldRotate(int h, int w) { // add this judgment because the aspect ratio of photos isn't always the same
        // should set rotation or not, depend on screen's width and height
        boolean bRotate = false;
        int screenH = getWindowManager().getDefaultDisplay().getHeight();
        int screenW = getWindowManager().getDefaultDisplay().getWidth();

        // This is true only when the photo and the screen differ in orientation. A 3000x2000 photo
        // (h < w) on an 800-high, 480-wide screen rotates, while a square photo never does.
        if (h > w) {
            if (screenH < screenW) {
                bRotate = true;
            }
        } else if (h < w) {
            if (screenH > screenW) {
                bRotate = true;
            }
        }
        return bRotate;
    }
    
    private Runnable mNextImageRunnable = new Runnable() {
        public void run() {
            if (!mStopAndLeave) {
                // Without repeat at the last position, the final tick wraps to image 0 and stays
                // paused there. With 5 images, position 4 becomes 0.
                if (mRepeat || mCurrentPosition < mImageList.getCount() - 1) {
                    loadNextImage();
                } else {
                    // stop playing and let it stop
                    mIsPlaying = false; // cleanup to make sure post() can be called later
                    mSlideShowController.doPause();
                    loadNextImage(); // shows the next image but posts no further one,
                    // because mIsPlaying is false
                    mSlideShowController.show();
                }
            }
        }
    };

    private void loadNextImage() {
        if (++mCurrentPosition >= mImageList.getCount()) {
            mCurrentPosition = 0;
        }

        // The pending tick is removed first so that a button press during playback does not leave
        // two runnables queued.
        if (mIsPlaying) {
            cancelPost();
        }
        loadImage(DIRECTION_FORWARD, SPECIFY_DIRECTION);
    }

    private void loadPreviousImage() {
        // This wraps from the first image to the last.
        if (mCurrentPosition == 0) {
            mCurrentPosition = mImageList.getCount() - 1;
        } else {
            --mCurrentPosition;
        }
        if (mIsPlaying) {
            cancelPost();
        }
        loadImage(DIRECTION_FORWARD, !SPECIFY_DIRECTION);
    }

    @Override
    public View makeView() {
        ImageView ret = new ImageView(this);
        ret.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // This drawing cache is released in onPause through destroyDrawingCache.
        ret.setDrawingCacheEnabled(true);

        // diable mSwitcher's background to improve performance
        ret.setBackgroundDrawable(null);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        ret.setLayoutParams(p);
        return ret;
    }

    @Override
    public void onFfwdTarget() {
    }

    @Override
    public void onGoBack() {
        finish();
    }

    /**
     * The screen is kept on only while playing.
     */
    @Override
    public void onPauseTarget() {
        mIsPlaying = false;
        setKeepScreenOn(mIsPlaying);

        cancelPost();
    }

    @Override
    public boolean onPlayTarget() {
        mIsPlaying = true;
        setKeepScreenOn(mIsPlaying);

        // Play advances immediately instead of waiting one interval.
        loadNextImage();
        return true;
    }

    @Override
    public void onRewTarget() {
    }

    @Override
    public void onSettings() {
    }

    @Override
    public void onPlaybackMode() {
    }

    private void ReleaseBitmap(ImageView aView) {
        Drawable dw = aView.getDrawable();
        if (null != dw && dw instanceof BitmapDrawable) {
            Bitmap bmp = ((BitmapDrawable)dw).getBitmap();
            if (null != bmp) {
                // A bitmap that is already recycled is skipped.
                if (false == bmp.isRecycled()) {
                    bmp.recycle();
                }
            }
        }
    }

    private void ReleaseNextViewOnSwitcher() {
        View aView = mSwitcher.getNextView();
        if (null != aView && aView instanceof ImageView) {
            ReleaseBitmap((ImageView)aView);
        }
    }

    private void setKeepScreenOn(boolean IsScreenOn) {
        if (IsScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onVideoSoundEffect(View v) {
    }

    @Override
    public void onFinishInflate(int resourceId, View v) {
    }   
}
