/*
 * Plays one video, chosen by the launching intent's data URI, in an HtcVideoView driven by a
 * VideoMediaController whose play, pause, back, sound-effect and inflate callbacks come back into
 * this activity. onCreate builds the controller and scans the full media list for the URI to learn
 * its position and whether it is a DRM item. onResume then starts playback, either directly or
 * after DRM checks and dialogs. onPause records the playback position and a paused flag, which
 * onSaveInstanceState keeps and playVideo uses to resume at that point. Previous/next buttons walk
 * the same list with wrap-around, and an HDMI plug receiver switches the controller between
 * display and HDMI modes.
 */
package com.htc.album;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

/**
 * Implements both listener interfaces so the media controller and the HDMI plug receiver call back
 * into this activity.
 */
public class ViewVideo extends Activity implements HtcMediaController.ControllerEventListener, HdmiPlugReceiver.IHdmiPlugReceiver
{
	static final String TAG = "ViewVideo" ;
	private final boolean IsDebug = false;
	public static final String LAUNCHER = "launcher";
	public static final String LANDSCAPE = "landscape";
	private VideoMediaController mMediaController;
	private HtcVideoView mVideoView;
	private ImageManager.IImage mVideo;
	/**
	 * Index of the current video in mAllVideos; it stays -1 when the intent URI is not in the
	 * list, and then onResume installs no previous/next listeners.
	 */
	private int mCurrentPosition = -1;
	private ImageManager.IImageList mAllVideos;
	private ContentResolver mContentResolver;
	/**
	 * Read from the "launcher" extra, default 0, and handed to every VideoMediaController this
	 * activity creates.
	 */
	private int mLauncher;
	BroadcastReceiver mReceiver;
	/**
	 * Set by onPause and onPauseTarget; while true, playVideo reopens at mPausedPlaybackPosition
	 * instead of 0, and the open-video listener clears it after showing the controller.
	 */
	private boolean mIsPaused = false;
	/**
	 * True unless the intent's "orientation" extra is exactly "sensor"; when true, onResume locks
	 * landscape and onConfigurationChanged treats only landscape as the correct orientation.
	 */
	private boolean mForceLandscape = false;
	private boolean mIsStartPlay = false;
	/**
	 * Position taken from mVideoView.getCurrentPosition(), saved under "playback_position" so a
	 * recreated activity resumes at the same point.
	 */
	int mPausedPlaybackPosition = 0;

	/**
	 * Set by the back key or by playback completion; onPause then stops playback and resets the
	 * position to 0 instead of remembering it.
	 */
	private boolean mBackKeyPressed = false;
	
	/**
	 * onConfigurationChanged shows the controller only while this is false.
	 */
	private boolean mActivityIsPaused = false;

	/**
	 * For Sound Effect
	 */
	private Toast mEffectToast;
	private HeadSetHelper mHeadSetHelper;
	private ImageButton mSoundEffectButton;
	/**
	 * Effect index passed to VideoSoundEffectHelper; 0 is the fallback used whenever the chosen
	 * effect is not enabled.
	 */
	private int mCurrentEffect;
	private VideoSoundEffectHelper mVideoSoundEffectHelper;

	/**
	 * For VideoPlayControll Cmd
	 */
	private boolean mRequestFromInside = false;

	/**
	 * For Drm
	 */
	private boolean mIsDrm = false;
	/**
	 * Playable URI built by handleDrmVideo from the DRM database row; mDrmUri below keeps the
	 * original content URI whose right is consumed.
	 */
	private Uri mDrmPlayedUri = null;
	private Uri mDrmUri;
	/**
	 * Result of checkDrmState; onResume starts a DRM video only when this is 0.
	 */
	private int mDrmState=0;
	/**
	 * Type 1 is played straight from onResume; any other type goes through showingDrmMessage.
	 */
	private int mDrmType = -1;
	/**
	 * Only the first showingDrmMessage call shows the dialog; later calls play directly.
	 */
	private boolean mShowDlg = true;
	
	// For HDMI detector
	private HdmiPlugReceiver mHdmiPlugReceiver = new HdmiPlugReceiver();
	/**
	 * Guards the two HDMI UI switches so each runs once per transition, even if the plug event
	 * repeats.
	 */
	private boolean mIsHdmiUI = false;

	/**
	 * Debounces effect changes: any pending toast and mEffectChange run are cancelled and the run
	 * is reposted 800 ms later, so three taps within 0.8 s apply and store only the last effect,
	 * while the button icon updates at once.
	 */
	private void applyNewVideoSoundEffect(int newEffect) {
		mCurrentEffect = newEffect;
		final Runnable r = mEffectChange;
		final Toast t = mEffectToast;
		final Handler h = mHandler;
		if (t != null) {
			t.cancel();
		}
		h.removeCallbacks(r);
		h.postDelayed(r, 800); // 0.8 s
		mSoundEffectButton.setImageResource(mVideoSoundEffectHelper.getIconResource(this, newEffect));
	}
	
    @Override
    public void OnHdmiPlugReceiver(HdmiPlugReceiver Caller, int bIsPluged) {
    	int nRet=0;
    	
    	if(false == HdmiAlbumLib.GetMgr().mbResume){
    		Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]- Resume:0 bIsPluged:"+bIsPluged);
    		return;
    	}
    	
    	if(null == mMediaController || false == mMediaController.IsPlayerReady() ){
    		Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]- MediaController not ready bIsPluged:"+bIsPluged);
    		return;
    	}
    	
    	boolean bHdmiConnection = HdmiAlbumLib.GetMgr().IsHdmiConnection();
    	if( 1==bIsPluged && false==bHdmiConnection ) {
    		Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]- IsHdmiConnection:"+bHdmiConnection+" bIsPluged:"+bIsPluged);
    	} else if( 0==bIsPluged && true==bHdmiConnection ) {
    		Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]- IsHdmiConnection:"+bHdmiConnection+" bIsPluged:"+bIsPluged);
    	} else{
			if( 1==bIsPluged ){
				boolean isPlaying = mVideoView.isPlaying();	
				
				// A DRM item is never kept open with HDMI attached, so plugging in finishes the
				// activity.
				if(true==mIsDrm)
				{
					finish();
					Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]-Drm file bIsPluged:"+bIsPluged);
				}
				else{
					// The UI switches only when the manager's status change returns nonzero; a
					// zero result just logs.
					nRet = HdmiAlbumLib.GetMgr().OnActivityStatusChange(7,1);
					if(0==nRet){
						Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]-OnActivityStatusChange:0 bIsPluged:"+bIsPluged);
					}else{	
						// doPauseResume is guarded by the opposite playing state on plug and
						// unplug: here it runs only when the video is not playing, below only when
						// it is.
						if(false == isPlaying){  
							mMediaController.doPauseResume();
						}
						mMediaController.SetModeButton(false);
						chageUIFromDisplayToHDMI();
						Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]-OnActivityStatusChange:0 bIsPluged:"+bIsPluged);
					}
				}
			}
			else{
				nRet = HdmiAlbumLib.GetMgr().OnActivityStatusChange(8,1);				
				if(0==nRet){
					Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]-OnActivityStatusChange:0 bIsPluged:"+bIsPluged);
				}else{
					boolean isPlaying = mVideoView.isPlaying();	
					if( true == isPlaying ){
			        	mMediaController.doPauseResume();
					}		        
			        mMediaController.SetModeButton(true);
			        changeUIFromHDMIToDisplay();
			        Log.d(TAG, "[HTCAlbum][ViewVideo][OnHdmiPlugReceiver]-1 bIsPluged:"+bIsPluged);
				}
			}  
    	}
    }  
    
    /**
     * Shows the controller with argument 0 the first time HDMI mode is entered.
     */
    private void chageUIFromDisplayToHDMI(){
    	if(true!=mIsHdmiUI){
    		if( null!=mMediaController ){
    			mMediaController.show(0);	
    		}
    		mIsHdmiUI = true;	    		
    	}	    		
    }
    
    /**
     * Hides the controller when leaving HDMI mode, only if HDMI mode was active.
     */
    private void changeUIFromHDMIToDisplay(){
    	if(mIsHdmiUI){ 
    		if( null!=mMediaController ){
    			mMediaController.hide();
    		}
    		mIsHdmiUI = false;
    	}
    }
    
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
	  if (keyCode == KeyEvent.KEYCODE_BACK)
	    mBackKeyPressed = true;
	  return super.onKeyDown(keyCode, msg);
    }
	
	@Override
	public void onCreate(Bundle icicle) {
		Log.d(TAG, "[HTCAlbum][ViewVideo][onCreate]: Begin");
		super.onCreate(icicle);
		mContentResolver = getContentResolver();

		this.setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);
		
		setContentView(R.layout.viewvideo);

		// For VideoPlayControll Cmd
		ComponentName cpn = getCallingActivity();
		if (cpn != null) {
			String pkgName = cpn.getPackageName();
			Log.d(TAG, "from package " + pkgName);
			if (pkgName != null && pkgName.equals(getPackageName()))
				mRequestFromInside = true;
		}

		// Make sure we get notified if the sd card no longer available
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// sd card no longer available
				if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT)) {
					Log.w(TAG, "[HTCAlbum][ViewVideo][onCreate]: sd card no longer available");
					finish();
				}
			}
		};

		mLauncher = getIntent().getIntExtra(LAUNCHER, 0);
		String strOrientation = getIntent().getStringExtra("orientation");
		if (strOrientation != null && strOrientation.equals("sensor"))
			mForceLandscape = false;
		else
			mForceLandscape = true;
		Log.d(TAG, "launcher: " + mLauncher);
		// The controller is built and wired before the view is looked up so setMediaController can
		// attach it right away.
		mMediaController = new VideoMediaController(this, mLauncher);
		mMediaController.setControllerEventListener(this);
		mMediaController.SetViewVideo(this);
		mVideoView = (HtcVideoView) findViewById(R.id.video);
		mVideoView.setMediaController(mMediaController);
		// Completion marks the back flag so the following onPause stops playback and resets the
		// position to 0.
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mBackKeyPressed = true;
				finish();	
			}
		});

		// Runs after a video is reopened; following a pause it shows the controller on the UI
		// thread and clears mIsPaused, so the next playVideo starts from 0.
		mVideoView.setOnOpenVideoListener(new HtcVideoView.OnOpenVideoListener() {
			public void onOpenVideoCompletion(HtcVideoView v) {
				if (mIsPaused) {
					mMediaController.showOnUiThread(0);
					mIsPaused = false;
					Log.d(TAG, "[HTCAlbum][ViewVideo][onOpenVideoCompletion]: ");
				}

			}
		});

		// Each prepare stops the previous helper's stream status and builds a new helper for the
		// new audio session; the stored effect is reused unless it is not enabled, in which case 0
		// is applied.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				if (Constants.IS_SOUND_EFFECT_VIDEO_SUPPORT) {
					if (mVideoSoundEffectHelper != null) {
						mVideoSoundEffectHelper.setStreamStatus(0);
					}
					mVideoSoundEffectHelper = new VideoSoundEffectHelper(ViewVideo.this, mp.getAudioSessionId());
					mCurrentEffect = mVideoSoundEffectHelper.getStoredCodec();
					if (!mVideoSoundEffectHelper.isEnabled(ViewVideo.this, mCurrentEffect)) {
						mCurrentEffect = 0;
					}
					mVideoSoundEffectHelper.triggerCodec(mCurrentEffect);
					mSoundEffectButton.setImageResource(mVideoSoundEffectHelper.getIconResource(ViewVideo.this,
							mCurrentEffect));
					// The headset monitor is started once per activity and stopped in onDestroy.
					if (mHeadSetHelper == null) {
						mHeadSetHelper = new HeadSetHelper();
						mHeadSetHelper.startMonitor(ViewVideo.this, mMonitorHeadSetStatus);
					}
				}
			}
		});
		// The media list is queried once per activity instance and closed in onDestroy.
		if (mAllVideos == null)
			mAllVideos = ImageManager.instance().allImages(this, mContentResolver,
					ImageManager.DataLocation.ALL, 240, 2);

		Uri uri = getIntent().getData();
		if (mVideo == null) {
			// Linear scan by fullSizeImageUri; the first match wins, and with no match mVideo
			// stays null and mCurrentPosition stays -1.
			for (int i = 0; i < mAllVideos.getCount(); i++) {
				ImageManager.IImage video = mAllVideos.getImageAt(i);		
				if (video.fullSizeImageUri().equals(uri)) {
					// Only content URIs with authority "drm" are treated as DRM; checkDrmState may
					// post a dialog, and the playable URI is built before playback is attempted.
					if(uri.getScheme().equals("content") && uri.getAuthority().equals("drm")){
						mIsDrm = true;
						mDrmState = checkDrmState(video);
						mDrmType = ((ImageManager.DrmMedia) video).getDrmType();
						mDrmPlayedUri = handleDrmVideo(uri);
						mDrmUri = uri;
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
					mCurrentPosition = i;
					mVideo = video;

					//If start play from VideoPlayControll. Consume video right immediately. 
					if (mRequestFromInside) {
						Log.d(TAG, "[HTCAlbum][ViewVideo][onOpenVideoCompletion]: consume video right");
						consumeVideoRight();
					}

					break;
				}
			}
		}
		if (mVideo != null) {
			Log.d(TAG, "[HTCAlbum][ViewVideo][onOpenVideoCompletion]: " + mVideo.getDataPath());
		}

		Log.d(TAG, "[HTCAlbum][ViewVideo][onCreate]: End");
		
		HdmiAlbumLib.GetMgr().OnActivityStatusChange(0,1);
		if(HdmiAlbumLib.GetMgr().mInit){
			if (mHdmiPlugReceiver!=null){
				//To avoid HDMI connecting, plays drm file. and there is no drm check with hdmi plug.
				boolean bHdmiConn = HdmiAlbumLib.GetMgr().IsHdmiConnection();
				// A DRM item opened while HDMI is connected is finished at once, and the plug
				// receiver is then never initialised.
				if( true==mIsDrm && bHdmiConn ){					
					Log.d(TAG, "[HTCAlbum][ViewVideo][onCreate]: End (DRM file disallow play when connecting hdmi)");
					finish();
				}else{	
					mHdmiPlugReceiver.InitInstance( this, this);
				}			
			}
		}		
	}

	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putInt("playback_position", mPausedPlaybackPosition);
		b.putBoolean("playback_state", mIsPaused);
	}

	@Override
	public void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
		mPausedPlaybackPosition = b.getInt("playback_position", 0);
		mIsPaused = b.getBoolean("playback_state");
	}

	@Override
	public void onPause() {
		Log.d(TAG, "[HTCAlbum][ViewVideo][onPause]: Begin");
		HdmiAlbumLib.GetMgr().OnActivityStatusChange(9,1);
		super.onPause();
		
		Settings.System.putString(getContentResolver(),"headsetowner","");

		Util.memUsageTrace("ViewVideo::onPause");

		// Pairs with the registration in onResume; registration happens before onResume can finish
		// early, so this receiver is always registered here.
		unregisterReceiver(mReceiver);
		mVideoView.clearAsycThread();
		// pause and save current playback position
		boolean isPlaying = mVideoView.isPlaying();

		// After back or completion the position is discarded; otherwise the current position is
		// kept, the paused flag set, playback stopped and the controller hidden asynchronously.
		if (mBackKeyPressed) {
			mVideoView.stopPlayback();
			mPausedPlaybackPosition = 0;
		} else {
			if (isPlaying) {
				mPausedPlaybackPosition = mVideoView.getCurrentPosition();
				mIsPaused = true;
			} else {
				mPausedPlaybackPosition = mVideoView.getCurrentPosition();
				mIsPaused = true;
			}
			mVideoView.stopPlayback();
			mMediaController.hideAsync();
		}

		if (Constants.IS_SOUND_EFFECT_VIDEO_SUPPORT) {
			if (mVideoSoundEffectHelper != null) {
				mVideoSoundEffectHelper.setStreamStatus(0);
			}

			if (mEffectToast != null) {
				mEffectToast.cancel();
			}
		}

		// Unregistering tolerates a missing registration, which happens when onResume finished
		// early on a null URI.
		registerVideoPlaybackReceiver(false);

		// Pairs with registerRenewRightListener in onResume.
		DrmManager.unregisterRenewRightListener();	

		mActivityIsPaused = true;

		HdmiAlbumLib.GetMgr().OnActivityStatusChange(3,1);
		
		Log.d(TAG, "[HTCAlbum][ViewVideo][onPause]: End");
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "[HTCAlbum][ViewVideo][onStop]: Begin");
		super.onStop();	

		// DRM handling is ended here, after the activity is no longer visible.
		DrmManager.onEnd();
		
		HdmiAlbumLib.GetMgr().OnActivityStatusChange(4,1);
		Log.d(TAG, "[HTCAlbum][ViewVideo][onStop]: End");
	}

	
	@Override
	protected void onDestroy() {
		Log.d(TAG, "[HTCAlbum][ViewVideo][onDestroy]: Begin");
		super.onDestroy();
		// Releases the media list cursor and drops the current item so neither outlives the
		// activity.
		if (mAllVideos != null) {
			mAllVideos.deactivate();
			mAllVideos.closeCursor();
			mAllVideos = null;
			mVideo = null;
		}
		HdmiAlbumLib.GetMgr().OnActivityStatusChange(5,1);
		if(mHdmiPlugReceiver != null){
			mHdmiPlugReceiver.DeInitInstance();
		}
		if(null!=mMediaController)
			mMediaController.SetViewVideo(null);
		if (mHeadSetHelper != null) {
			mHeadSetHelper.stopMonitor(this);
			mHeadSetHelper = null;
		}
		Log.d(TAG, "[HTCAlbum][ViewVideo][onDestroy]: End");
	}

	@Override
	public void onResume() {
		Log.d(TAG, "[HTCAlbum][ViewVideo][onResume]: Begin");
		super.onResume();

		Settings.System.putString(getContentResolver(),"headsetowner","");

		Util.memUsageTrace("ViewVideo::onResume");
		if (mForceLandscape)  
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		DrmManager.registerRenewRightListener(mRenewRightListener);
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		// With a data scheme added, only broadcasts whose data uses the file scheme match this
		// filter.
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);

		
		// Listeners are reinstalled on every resume, but only when the intent URI was found in the
		// list.
		if (mCurrentPosition != -1) {
			mMediaController.setPrevNextListeners(new View.OnClickListener() {
				public void onClick(View v) {
					// Next wraps around the list: with 5 videos, position 4 becomes 5 and then 0.
					mCurrentPosition++;
					if (mCurrentPosition == mAllVideos.getCount())
						mCurrentPosition = 0;
					ImageManager.IImage video = mAllVideos.getImageAt(mCurrentPosition);
					mVideo = video;
					Uri videoUri = video.fullSizeImageUri();
					mIsStartPlay = false;

					//Consume video when play next video.
					if (videoUri != mDrmUri)
						consumeVideoRight();

					// DRM items go through a state check and showingDrmMessage; other items are
					// set and started directly, after stopping music and FM radio playback.
					if (videoUri.getAuthority().equals("drm")) {
						int state = checkDrmState(video);
						Uri playedUri = handleDrmVideo(videoUri);
						mDrmUri = videoUri;
						showingDrmMessage(state, playedUri, videoUri);
                                                
					}
					else{
						mDrmUri = null;
						mVideoView.setVideoURI(videoUri);
						HtcMediaController.sendStopMusicIntent(mVideoView.getContext());
						HtcMediaController.sendStopFMRadioIntent(mVideoView.getContext());
						mVideoView.start();
					}					
				}
			}, new View.OnClickListener() {
				public void onClick(View v) {
					// Previous wraps the other way: with 5 videos, position 0 becomes -1 and then
					// 4.
					mCurrentPosition--;
					if (mCurrentPosition == -1)
						mCurrentPosition = mAllVideos.getCount() - 1;
					ImageManager.IImage video = mAllVideos.getImageAt(mCurrentPosition);
					mVideo = video;
					Uri videoUri = video.fullSizeImageUri();
					mIsStartPlay = false;

					//Consume video when play prev video
					if (videoUri != mDrmUri)
						consumeVideoRight();
					
					if (videoUri.getAuthority().equals("drm")) {
						int state = checkDrmState(video);
						Uri playedUri = handleDrmVideo(videoUri);
						mDrmUri = videoUri;
						showingDrmMessage(state, playedUri, videoUri);						
					}
					else{
						mVideoView.setVideoURI(videoUri);
						mDrmUri = null;
						HtcMediaController.sendStopMusicIntent(mVideoView.getContext());
						HtcMediaController.sendStopFMRadioIntent(mVideoView.getContext());
						mVideoView.start();
					}
		
				}
			});
		}

		Uri uri = null;
		Intent intent = getIntent();
		if (intent != null)
			uri = intent.getData();
		// A missing URI finishes the activity before the playback command receiver is registered,
		// which onPause's guarded unregister allows for.
		if (uri == null) {
			Log.e(TAG, "[HTCAlbum][ViewVideo][onResume]: null uri");
			finish();
			return;
		} else if (mIsDrm) {
			Log.w(TAG, "[HTCAlbum][ViewVideo][onResume]: DRM Video");
			// A nonzero state plays nothing here because checkDrmState already posted a dialog for
			// it during onCreate.
			if (mDrmState == 0) {
				if (mDrmType != 1)
					showingDrmMessage(mDrmState, mDrmPlayedUri,uri);
				else {
					mDrmUri = uri;
					playVideo(mDrmPlayedUri);
				}
			}
		} else {
			Log.w(TAG, "[HTCAlbum][ViewVideo][onResume]: Non DRM Video");
			mDrmUri = null;
			playVideo(uri);
		}

		// Listens for the "pause" command only while resumed; onPause unregisters it.
		registerVideoPlaybackReceiver(true);

		mActivityIsPaused = false;

		HdmiAlbumLib.GetMgr().OnActivityStatusChange(2,1);
		Log.d(TAG, "[HTCAlbum][ViewVideo][onResume]: End");
	}

	/**
	 * Chooses one of three routes: inside requests set mDrmUri and play; once the dialog has been
	 * shown, later calls just play; the first outside call shows the dialog and plays only when an
	 * item is clicked, consuming the right of this uri.
	 */
	private void showingDrmMessage(int state, final Uri playedUri, final Uri uri) {
		// Directly play the whole file if internal call Play()
		if (mRequestFromInside) {
			mDrmUri = uri;
			playVideo(playedUri);
		}
		else if (mShowDlg == false) {
			playVideo(playedUri);
		}
		else {
			mShowDlg = false;
			DrmManager.showMessage(this, state, mVideo, new DrmManager.OnDrmItemClickListener() {
				public boolean onCancel() {
					// Cancel finishes the activity only for callers from another package.
					if (!mRequestFromInside) {	//Whenever cancel, finish video if calling was outside package
						finish();
					}
					return true;
				}

				public void onDrmItemClick(int index) {
					mDrmUri = uri;
					playVideo(playedUri);
					Log.w(TAG, "[HTCAlbum][ViewVideo][onDrmItemClick]: consumeVideoRight");
					consumeVideoRight();
				}
			});
		}
	}

	/**
	 * Not paused: playback is started and the URI set from 0. Paused: the URI is reopened at the
	 * saved position, and the open-video listener later shows the controller and clears the flag.
	 * Both routes stop music and FM radio playback.
	 */
	private void playVideo(Uri uri) {
		mIsStartPlay = true;
		if (!mIsPaused) {
			Log.d(TAG, "[HTCAlbum][ViewVideo][playVideo]: set video uri " + uri);
			mVideoView.start();
			mVideoView.setVideoURIAsync(uri, 0);
			HtcMediaController.sendStopMusicIntent(this);
			HtcMediaController.sendStopFMRadioIntent(this);
		} else {
			Log.d(TAG, "[HTCAlbum][ViewVideo][playVideo]: setVideoURIAsync after OnPause() last time");
			mVideoView.setVideoURIAsync(uri, mPausedPlaybackPosition);
			HtcMediaController.sendStopMusicIntent(this);
			HtcMediaController.sendStopFMRadioIntent(this);
		}
	}

	/** Consume the video right */
	private void consumeVideoRight() {
		// A no-op for non-DRM items, whose mDrmUri is null.
		if (mDrmUri != null)
			DrmManager.consumeDrmVideoRight(this, mDrmUri);
	}

	/**
	 * Resets the item to unchecked so its state is read again without a dialog. States 1 and 2
	 * post the expiry message, any other nonzero state posts the general message, and 0 posts
	 * nothing. Posting defers the dialog until the current call, such as onCreate, has returned.
	 */
	private int checkDrmState(final ImageManager.IImage image) {
		((ImageManager.DrmMedia) image).setDrmStateToNonCheck();
		final int state = ((ImageManager.DrmMedia) image).getDrmStateWithoutDialog();
		if (state == 2 || state == 1)
			new Handler().post(new Runnable() {
				public void run() {
					DrmManager.showExpireMessage(ViewVideo.this, (ImageManager.DrmMedia) image,
							mGeneralDrmItemClickListener);
				}
			});
		else if (state != 0) {
			new Handler().post(new Runnable() {
				public void run() {
					DrmManager.showMessage(ViewVideo.this, state, image, mGeneralDrmItemClickListener);
				}
			});
		}
		return state;
	}

	private Uri handleDrmVideo(Uri uri) {
		Uri playedUri = null;
		// First, query drm database.
		if (uri.toString().startsWith("content://drm")) {
			Cursor cursor = mContentResolver.query(uri, new String[] {
					"_data", "content_offset",
					"content_id", "content_boundary_offset"
			}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String drmPath = cursor.getString(0);
					int offset = cursor.getInt(1);
					String acc = cursor.getString(2);
					int boundaryOffset = cursor.getInt(3);
					playedUri = DrmManager.getDrmVideoPlayUri(drmPath, offset, acc, boundaryOffset);
				}
				cursor.close();
			}
		}
		return playedUri;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// On landscape the old controller is hidden and detached, and a fresh one is built and
		// wired the same way as in onCreate.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mMediaController.hide();
			mMediaController.setLayoutParamsCallback(null);
			mMediaController = new VideoMediaController(this, mLauncher);
			mMediaController.setControllerEventListener(this);
			mMediaController.SetViewVideo(this);
			mVideoView.setMediaController(mMediaController);
		}

		if (mMediaController != null) {
			if (mVideoView != null)
				mVideoView.onConfigurationChanged(newConfig);

			// With forced landscape only landscape counts as correct; with sensor orientation
			// every orientation does.
			if (mForceLandscape)
				mMediaController.setCorrectOrientation(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
			else
				mMediaController.setCorrectOrientation(true);

			Log.i(TAG, "orientation is landscape = " + (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE));

			// The layout callback is set only around each hide or show and cleared afterwards, so
			// the controller measures against the display width only during that call.
			if (!mMediaController.getCorrectOrientation()) {
				mMediaController.setLayoutParamsCallback(mLayoutParamsCallback);
				mMediaController.hide();
				mMediaController.setLayoutParamsCallback(null);
			} else if (!mActivityIsPaused) {
				mMediaController.setLayoutParamsCallback(mLayoutParamsCallback);
				mMediaController.show(0);
				mMediaController.setLayoutParamsCallback(null);
			}

			Log.i(TAG, "onConfigurationChanged is called.");
		}
	}

	public void onGoBack() {
		finish();
	}

	/**
	 * Returns false when the DRM rights no longer allow playback; otherwise it clears the paused
	 * flag and reapplies the current sound effect.
	 */
	public boolean onPlayTarget() {
		boolean play = checkDrmVideoPlayState();
		if (play) {
			mIsPaused = false;
			if (Constants.IS_SOUND_EFFECT_VIDEO_SUPPORT) {
				mVideoSoundEffectHelper.triggerCodec(mCurrentEffect);
			}
		}
		return play;
	}

	/**
	 * Non-DRM items always pass. For DRM items the state is re-read without a dialog, and any
	 * nonzero state shows a dialog whose cancel finishes the activity even for inside callers.
	 */
	private boolean checkDrmVideoPlayState() {
		if (mIsDrm && mVideo != null) {
			((ImageManager.DrmMedia) mVideo).setDrmStateToNonCheck();
			mDrmState = ((ImageManager.DrmMedia) mVideo).getDrmStateWithoutDialog();
			if (mDrmState != 0) {
				DrmManager.showMessage(this,
						mDrmState, mVideo, new DrmManager.OnDrmItemClickListener() {
							public boolean onCancel() {
								finish();
								return true;
							}
	
							public void onDrmItemClick(int index) {
								return;
							}
						});
				return false;
			}
		}
		return true;
	}

	/**
	 * Records the position so the next playVideo after a pause reopens at the same point.
	 */
	public void onPauseTarget() {
		mIsPaused = true;
		if (mVideoView != null)
			mPausedPlaybackPosition = mVideoView.getCurrentPosition();
		
		if (Constants.IS_SOUND_EFFECT_VIDEO_SUPPORT) {
			mVideoSoundEffectHelper.setStreamStatus(0);
			if (mEffectToast != null) {
				mEffectToast.cancel();
			}
		}
	}

	public void onFfwdTarget() {
	}

	public void onRewTarget() {
	}

	public void onSettings() {
	}

	/**
	 * Re-lays out the video view so it is measured again for the new playback mode.
	 */
	public void onPlaybackMode() {
		mVideoView.requestLayout();
	}

	/**
	 * Shows the controller and takes the next recommended effect; if that one is disabled, it
	 * takes the one after it without checking again.
	 */
	public void onVideoSoundEffect(View view) {
		mMediaController.show();

		int newEffect = mVideoSoundEffectHelper.getNextRecommendffect(mCurrentEffect);
		if (!mVideoSoundEffectHelper.isEnabled(this, newEffect)) {
			newEffect = mVideoSoundEffectHelper.getNextRecommendffect(newEffect);
		}

		applyNewVideoSoundEffect(newEffect);
	}

	/**
	 * Keeps the inflated effect button; its icon is set now if the helper exists, otherwise
	 * onPrepared sets it once the audio session is known.
	 */
	public void onFinishInflate(int id, View view) {
		if (id == R.id.sound_effect_btn) {
			if (mSoundEffectButton == null) {
			}

			mSoundEffectButton = (ImageButton) view;
			if (mVideoSoundEffectHelper != null)
				mSoundEffectButton.setImageResource(mVideoSoundEffectHelper.getIconResource(this,
						mCurrentEffect));
		}
	}

	/**
	 * Used only to post runnables onto the thread that created the activity.
	 */
	private final Handler mHandler = new Handler() {
		@Override
        public void handleMessage(Message msg) {
        }
	};

	/**
	 * Shared listener for the dialogs posted by checkDrmState.
	 */
	private DrmManager.OnDrmItemClickListener mGeneralDrmItemClickListener = new DrmManager.OnDrmItemClickListener() {
		public boolean onCancel() {
			if (!mRequestFromInside) {	//Whenever cancel, finish video if calling was outside package
				finish();
			}
			return true;
		}

		public void onDrmItemClick(int index) {
			return;
		}
	};

	private DrmManager.OnRenewRightListener mRenewRightListener = new DrmManager.OnRenewRightListener() {
		public void onAbort() {
			if (!mRequestFromInside) {	//Whenever cancel, finish video if calling was outside package
				finish();
			}
		}

		// Posts back to mHandler, re-reads the state of the intent URI and goes through
		// showingDrmMessage again with the stored URIs.
		public void onRenewRight() {
			mHandler.post(new Runnable() {
				public void run() {
					int state = DrmManager.getDrmState(
							ViewVideo.this,
							ViewVideo.this.getIntent().getData(), false);
					showingDrmMessage(state, mDrmPlayedUri,mDrmUri);
				}
			});
		}
	};

	/**
	 * Reuses one toast across changes, then applies the effect and stores it, so the next
	 * onPrepared's getStoredCodec picks it up.
	 */
	private Runnable mEffectChange = new Runnable() {
		public void run() {
			Toast t = mEffectToast;
			if (t == null) {
				t = Toast.makeText(ViewVideo.this,
						mVideoSoundEffectHelper.getSettingStringResource(mCurrentEffect),
						Toast.LENGTH_SHORT);
				mEffectToast = t;
			} else {
				t.setText(mVideoSoundEffectHelper.getSettingStringResource(mCurrentEffect));
			}
			t.show();

			mVideoSoundEffectHelper.triggerCodec(mCurrentEffect);

			mVideoSoundEffectHelper.storeCodec(mCurrentEffect);
		}
	};

	private HeadSetHelper.MonitorHeadSetStatus mMonitorHeadSetStatus = new HeadSetHelper.MonitorHeadSetStatus() {
		public void headSetStatusChanged(boolean enable) {
			// Headset removal while effect 2 is active falls back to effect 0; an A2DP change
			// falls back whenever the current effect is no longer enabled.
			if (!enable && mCurrentEffect == 2) {
				applyNewVideoSoundEffect(0);
			}
		}
		
		public void A2DPStatusChanged(boolean enable) {
			if (!mVideoSoundEffectHelper.isEnabled(ViewVideo.this, mCurrentEffect)) {
				applyNewVideoSoundEffect(0);
			}
		}
	};

	/**
	 * Video Playback Command
	 */
	private BroadcastReceiver mVideoCmdReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.d("HtcMediaController", "onReceiveIntent " + intent.getAction());
			// Only the "pause" command is acted on; other commands and actions are ignored.
			if (intent.getAction().equals("com.htc.album.VIDEO_PLAYBACK_CMD")) {
				String cmd = intent.getStringExtra("command");
				if (cmd != null && cmd.equals("pause")
						&& mMediaController != null)
					mMediaController.pauseVideoPlayBack();
			}
		}
	};

	private void registerVideoPlaybackReceiver(boolean register) {
		if (register) {	
			// The filter also matches ACTION_MEDIA_UNMOUNTED, but onReceive ignores that action.
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction("com.htc.album.VIDEO_PLAYBACK_CMD");
			registerReceiver(mVideoCmdReceiver, intentFilter);
		} else {
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is only logged here.
			try {
				unregisterReceiver(mVideoCmdReceiver);
			} catch (IllegalArgumentException iea) {
				Log.w(TAG, "video receiver not registed", iea);
			}
		}
	}

	private HtcMediaController.LayoutParamsCallback mLayoutParamsCallback = new HtcMediaController.LayoutParamsCallback() {
		// Returns the default display's width, or 0 when no display is available.
		public int getWidth() {
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
			int displayWidth = 0;
			if (display != null) {
				Log.i(TAG, "display width = " + display.getWidth() + "height = " + display.getHeight());
				displayWidth = display.getWidth();
			}

			return displayWidth;
		}
	};
}
