/*
 * Shows a player preview on a GL texture view. onCreate sets a BasicGLSurfaceView as the content,
 * registers this activity for its renderer's SurfaceTexture callbacks and initialises the player.
 * onResume installs a player listener and loads the first video highlight collection at 1920x1080.
 * Preview starts only once both the project has loaded and a SurfaceTexture exists; whichever
 * event comes second calls startPreviewThread. PreviewThread reads mPlayer, mSurfaceTexture and
 * mSurfaceHolder straight from this activity.
 */
package com.htc.zeroediting.test;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.htc.videohighlight.mediacollection.VHMediaCollectionManager;
import com.htc.videohighlight.mediacollection.VideoHighlightCollection;
import com.htc.videohighlights.VideoHighlightBaseActivity;
import com.htc.zeroediting.ZeroEditingPreviewPlayerImpl;
import com.htc.zeroediting.ZeroEditingPreviewPlayerInterfaceV2;
import com.htc.zeroediting.ZeroEditingPreviewPlayerListener;
import com.htc.zeroediting.gl.BasicGLSurfaceView;
import com.htc.zeroediting.widgets.PreviewSurfaceView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A demo for player/moviemaker preview function <br>
 * This demo will start a player preview function.
 *
 */
public class SurfaceTextureDemoActivity extends VideoHighlightBaseActivity implements SurfaceHolder.Callback, TextureView.SurfaceTextureListener  {
	/**
	 * Also used as the log tag by PreviewThread through a static import.
	 */
	static final String  TAG = SurfaceTextureDemoActivity.class.getName();
	protected static final Logger LOG = Logger.getLogger(SurfaceTextureDemoActivity.class.getName());

	/**
	 * Created on first use by getPlayer and set back to null in onDestroy after deInit.
	 */
	ZeroEditingPreviewPlayerInterfaceV2 mPlayer = null;
	
	private PreviewSurfaceView        mSurfaceView;
	private BasicGLSurfaceView        mTextureView = null;
	/**
	 * Set when a SurfaceTexture becomes available, and cleared when it is destroyed and on each
	 * resume.
	 */
	boolean                           mHaveSurfaceTexture = false;
	/**
	 * Set to true when onLoad runs before any SurfaceTexture exists, so that
	 * onSurfaceTextureAvailable starts the preview later.
	 */
	final AtomicBoolean               mWaitSurfaceTextureToPlay = new AtomicBoolean(false);
    SurfaceTexture                    mSurfaceTexture;
    /**
     * Assigned by the PreviewThread constructor.
     */
    SurfaceHolder                     mSurfaceHolder;   
	/**
	 * Set by the listener's onLoad; startPreviewThread requires it before starting playback.
	 */
	boolean                     	  mProjectLoaded;
	private PreviewThread             mPreviewThread;

    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		mTextureView = new BasicGLSurfaceView(this);        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Render to SurfaceTexture
        setContentView(mTextureView);
        // From here on, the renderer reports SurfaceTexture events to this activity's listener
        // methods.
        mTextureView.getRenderer().setSurfaceTextureListener(this);
        
	    // getPlayer creates and initialises the player if none exists, and init is then called
	    // again here with the activity.
	    mPlayer = getPlayer(this);
        try {
            mPlayer.init(this);
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            LOG.log(Level.SEVERE, null, e);
        }
        mPlayer.setDuration(10); 
	}
    
    /**
     * Returns the existing player, or creates a ZeroEditingPreviewPlayerImpl and initialises it
     * with the given context.
     */
    public ZeroEditingPreviewPlayerInterfaceV2 getPlayer(final Context a_context)
    {
	   if(mPlayer == null)
	   {
		   mPlayer = new ZeroEditingPreviewPlayerImpl();
		   mPlayer.init(a_context);
	   }
	   
	   return mPlayer;
    }
    
    @Override
	public void onResume() {
		Log.d(TAG, "onResume");
        super.onResume();
        // Cleared on every resume, so preview waits for onSurfaceTextureAvailable to set it again.
        mHaveSurfaceTexture = false;
	   	        
        mPlayer.setListener(new ZeroEditingPreviewPlayerListener() {
			
			@Override
			public void onStop() {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onStop");	
			}
			
			@Override
			public void onStart() {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onStart");			
			}
			
			@Override
			public void onSetAspectRatio(int ratio) {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onSetAspectRatio");
				// Passes the player's ratio code to setAspectRatio, which resizes the view.
				setAspectRatio(ratio);
			}			
			
			@Override
			public void onLoad() {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onLoad");
				mProjectLoaded = true;
	            // If the texture is already there, preview starts now. Otherwise the flag defers
	            // the start to onSurfaceTextureAvailable.
	            if (mHaveSurfaceTexture) {
	            	mWaitSurfaceTextureToPlay.set(false);
	                startPreviewThread();
	            } else {
	                mWaitSurfaceTextureToPlay.set(true);
	            }				
			}
			
			@Override
			public void onError(int code) {
				Log.d(TAG, "ZeroEditingPreviewPlayerListener onError:"+code);
			}

			@Override
			public int onCallback(int code, Bundle extras) {
				return 0;
			}

			@Override
			public void onDurationFinished() {
				LOG.log(Level.INFO, "Duration finished!!");
			}
        });        
        
        VHMediaCollectionManager mediaCollection = new VHMediaCollectionManager(getApplicationContext());        

        final ArrayList<VideoHighlightCollection> videoHighlightCollectionList =
                mediaCollection.getVideoHighlightCollectionList(1,
                        255 , new Bundle());

        // Only the first collection is loaded; with an empty list no load is requested here.
        if (videoHighlightCollectionList.size() > 0) {
            VideoHighlightCollection collection = videoHighlightCollectionList.get(0);           
            mPlayer.load(collection, new Point(1920, 1080));

        } else {
            LOG.log(Level.WARNING, "No event collections");
        }
	}
 
    @Override
    public void onPause() {
    	Log.d(TAG, "onPause");
        super.onPause();        
        if (mPlayer != null) {
        	// The player's preview is stopped and its video released before the preview thread's
        	// state is updated.
        	mPlayer.stopPreview();   
        	mPlayer.releaseCurrentVideo();
        }        
        if (mPreviewThread != null) {
        	mPreviewThread.stopPreviewPlayback();
        }
    }
    
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mPreviewThread != null) {
        	// quit() joins the preview thread, so that thread has ended before the player is
        	// deinitialised below.
        	mPreviewThread.quit();
        	mPreviewThread = null;
        }
        if (mPlayer != null) {
        	mPlayer.deInit();
			mPlayer = null;

        }
    }
        
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "onSurfaceTextureAvailable");
		mHaveSurfaceTexture = true;
		mSurfaceTexture = surface;
        // The project loaded before the texture arrived, so preview starts now and the flag is
        // reset.
        if (mWaitSurfaceTextureToPlay.get()) {
        	mWaitSurfaceTextureToPlay.set(false);
            startPreviewThread();
        }
	}
	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.d(TAG, "onSurfaceTextureSizeChanged");
	}
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.d(TAG, "onSurfaceTextureDestroyed");
		mHaveSurfaceTexture = false;
		return false;
	}
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		Log.d(TAG, "onSurfaceTextureUpdated");
	}
	
	@Override
    public void surfaceCreated(final SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // startPreviewThread still requires a loaded project and a SurfaceTexture before starting
        // playback.
        startPreviewThread();
    }
	
	@Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
            final int height) {
        Log.d(TAG, "surfaceChanged, format=" + format + ", width=" + width + ", height=" + height);
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    /**
     * Width is derived from the current height, and integer division truncates. With height 1080,
     * ratio 2 gives 1080*16/9 = 1920 and ratio 5 gives 1320. A MATCH_PARENT height (-1) is taken
     * as the view's laid-out height. Unknown ratios leave the width unchanged.
     */
    final void setAspectRatio(int ratio)
    {
    	FrameLayout.LayoutParams layoutParams = null;
		// A PreviewSurfaceView, when set, takes precedence over the texture view.
		if(mSurfaceView != null) {
			layoutParams = (FrameLayout.LayoutParams) mSurfaceView.getLayoutParams();
		} else if(mTextureView != null) {
			layoutParams = (FrameLayout.LayoutParams) mTextureView.getLayoutParams();
			if(layoutParams.height < 0 && mTextureView.getHeight() > 0) {
				layoutParams.height = mTextureView.getHeight();
			}
		}	
				
		switch (ratio) {
		case 5:
			layoutParams.width  = (layoutParams.height * 11) /9;
			break;
		case 2:
			layoutParams.width  = (layoutParams.height * 16) /9;
			break;
		case 1:
			layoutParams.width  = (layoutParams.height * 3) /2;
			break;
		case 3:
			layoutParams.width  = (layoutParams.height * 4) /3;
			break;
		case 4:
			layoutParams.width  = (layoutParams.height * 5) /3;
			break;

		default:
			break;
		}	
		Log.d(TAG, "setAspectRatio: " + ratio + ", size: "+layoutParams.width + "x" + layoutParams.height);
		
		// Setting the params back makes the view lay out again at the new width.
		if(mSurfaceView != null) {
			mSurfaceView.setLayoutParams(layoutParams);
		} else if(mTextureView != null) {
	       	mTextureView.setLayoutParams(layoutParams);
		}
    }
  

    /*
     * The following functions implement preview thread operations
     */

    final void startPreviewThread() {
        // The thread is created at most once until onDestroy clears it, and creating it starts it
        // immediately.
        if (mPreviewThread == null) {
            mPreviewThread = new PreviewThread(this, mSurfaceHolder);
        }
        // Both conditions must hold. For example, if onLoad fires before the texture exists, this
        // call comes later from onSurfaceTextureAvailable.
        if (mProjectLoaded && mHaveSurfaceTexture) {
        	mPreviewThread.startPreviewPlayback();
        }
    }

}
