package com.htc.album.TabPluginDevice;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.ImageAnimateDispatcher;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.fullfilmview.TileDecoder;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport{

	private final boolean DEBUG = false;
	
	private ImageGetterPreparatorImpl mFullFilmViewPreparator  = null;
	
	private final static int KHONG_CHO_CHONG_DO  = -1;
	
	// Store rotating status
	private int mOrientation = KHONG_CHO_CHONG_DO;
	private boolean mDrmDecoded = false;
	private DrmFileNameBar mDrmFileNameBar = null;
	private boolean mOrientationHasChanged = false;
	
	// UI Control
	protected ShareMenuManager mShareManager = new ShareMenuManager();
	
	// Delete Control
	private DeleteListener mDeleteListener = null;
	private DeleteManager mDeleteMgr = null;
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener();
    private OnItemTouchedListener mOnItemTouchedListener = new OnItemTouchedListener();
    protected MenuManager mMenuMgr = new MenuManager();
    private boolean mDoItemClickWhenBindAdapter = false;

	private int mZoomActionFocusIndex = -1;

    private long mViewDurationStartTicks = 0;
    private boolean mSkipHideControlBarFlow = false;
    private boolean mSkipRefreshAdapter = false;

    private ImageAnimateDispatcher mAnimateDispatcher = new ImageAnimateDispatcher();
    private boolean mIsAnimateDispatcherSetListener = false;
    
    private FullscreenZoomListener  mFullscreenZoomListener = new FullscreenZoomListener();
    private boolean mIsFromGridView = false;
    private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener = null;
    private ViewGroup mContentTypeIndicator = null;
    private HtcImageButton mContentTypeButton1 = null;
    private boolean mNeedContentTypeIndicatorFadeIn = false;
    private AlphaAnimation mIndicatorFadeInAnimation = null;
    private boolean mIsForeground = false;
    private int mStartupIndex = -1;
    private OnKeyEventClickListener mOnKeyEventClickListener = new OnKeyEventClickListener();
    private DrmItemClickListener mDrmItemClickListener = new DrmItemClickListener();
    private HtcAlertDialog mDeleteContinuousShotDialog = null;
    protected FileOperationManager mFileOPMgr = null;
    private long mNewBurstCoverId = -1;
    private GalleryMedia mBrowsedBurstSelfieMedia = null;
    private NfcAdapter mNfcAdapter = null;
    private Uri[] mUrisForNFC = null;
    
    private NfcZoeExtractionProcessListener mNfcZoeExtractionProcessListener = null;
    private boolean mIsSaveFrameForEdit = false;
    protected boolean mIsLaunchPlayer = false;
    private DimensionShareHelper mDimensionLinkHelper = new DimensionShareHelper();
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();
    
    protected OnlineImageProcessorManager mOnlineImageProcessorManager = null;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener = new OnlineImageProcessorListener();
    
    private LoadingController mLoadingController = null;

    private GalleryMedia mCompareGalleryMedia = new GalleryMedia();
    private Uri mEffectedUri = null;
    
    boolean mDoReloadWhenLoadComplete = false;
    
    private int mLockAdapterPurpose = 0;
    private boolean mShouldResumeAnimationGifPlayback = false;
    private boolean mIsRotated = false;
    private int mOriginalDegree=0;
    private GalleryMedia mRotateImage=null;
    private Intent mShareData=null;
    
    private View.OnClickListener mBurstOnClickListener = null;
    private View.OnClickListener mZoePhotoOnClickListener = null;
    private View.OnClickListener mDuoLensPhotoOnClickListener = null;
    private CameraFeatureManager mCameraFeatureManager = null;
    protected int mAnimationState = 0;

    // Re-schedules the delayed message once the sliding footer stops scrolling
    private AbsCrabWalkView.OnScrollListener mSlidingFooterScrollListener = new AbsCrabWalkView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsCrabWalkView view, int scrollState) {
            // Any pending 20028 is removed first, so repeated scroll-state changes never queue it
            // twice. While the footer is moving, the message stays cancelled.
            SceneLocalPhotoFullscreen.this.onRemoveMessage(20028);
            if (scrollState == 0) {
                // The message is re-posted with a 5000 ms delay only when the footer reaches state
                // 0. It then fires five seconds after the footer stops, unless scrolling starts
                // again.
                SceneLocalPhotoFullscreen.this.onPostMessage(20028, null, 5000);
            }
        }

        @Override
        public void onScroll(AbsCrabWalkView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    private ArrayList<PagerTabSpecWrapper> mPluginList = new ArrayList<PagerTabSpecWrapper>();
    private GetPluginListTask mGetPluginListTask = null;

    public SceneLocalPhotoFullscreen() {
    }
    
    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoFullscreen";
    }
    
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle bundle) {
    	// The dialog id is offered to the delete, online and Zoe managers in that order. The first
    	// one that returns true wins, and null managers are skipped. Only unclaimed ids reach the
    	// base class.
    	if (mDeleteMgr != null && mDeleteMgr.onCreateFragmentDialog(id, bundle)) {
    		return true;
    	}
    	if (mOnlineImageProcessorManager != null && mOnlineImageProcessorManager.onCreateFragmentDialog(id, bundle)) {
    		return true;
    	}
    	if (mZoeImageProcessorManager != null && mZoeImageProcessorManager.onCreateFragmentDialog(id, bundle)) {
    		return true;
    	}
    	return super.onCreateFragmentDialog(id, bundle);
    }
    @Override
    public boolean onDismissFragmentDialog(int id) {
    	// Dismissal uses the same order as creation, so the manager that built a dialog is asked
    	// first to dismiss it.
    	if (mDeleteMgr != null && mDeleteMgr.onDismissFragmentDialog(id)) {
    		return true;
    	}
    	if (mOnlineImageProcessorManager != null && mOnlineImageProcessorManager.onDismissFragmentDialog(id)) {
    		return true;
    	}
    	if (mZoeImageProcessorManager != null && mZoeImageProcessorManager.onDismissFragmentDialog(id)) {
    		return true;
    	}
    	return super.onDismissFragmentDialog(id);
    }

    /**
     * @return <code>true</code> if this scene need progress loading dialog
     */
    @Override
    public boolean enableProgressLoading() {
    	// Defaults to true. If anything in the lookup throws, such as a null activity or intent,
    	// the exception is swallowed and loading is still shown.
    	boolean bResult = true;
    	final Activity atyMain = mSceneControl.activityReference();
        try {
        	// when viewing a photo from camera, do not show progress loading.
        	String szAction = atyMain.getIntent().getAction();
        	if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {
        		bResult = false;
        	} 
        }
        catch(Exception ex) {
        	
        }
        return bResult;
    }
    
    @Override
    public void onNewAdapter(Bundle arg) {
        super.onNewAdapter(arg);
        // Every new adapter also schedules 10020 to run 600 ms later.
        onPostMessage(10020, null, 600);
    }
    
	@Override
	protected MediaListAdapter doCreateAdapter(GalleryCollection gallery) {
        MediaListAdapter mediaListAdapter = super.doCreateAdapter(gallery);
        if (mSceneControl != null) {
        	final Activity atyMain = mSceneControl.activityReference();
			if (atyMain != null) {
				final Intent intent = atyMain.getIntent();
		        if (intent != null) {
					// Every non-null intent is checked here, whatever its action, before any
					// awaiting target is set.
					mediaListAdapter.checkUriInMMPBeforeLoad(intent);
					String szAction = intent.getAction();
					if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {
						final String path = intent.getStringExtra("camera_last_file_path");
						mediaListAdapter.setAwaitingFilePath(path);
					} else if ("com.htc.album.action.VIEW_FOLDER".equals(szAction)) {
						final Uri uri = intent.getData();
						if (uri != null) {
							final String scheme = uri.getScheme();
							final String authority = uri.getAuthority();
							// Only content URIs from the media or mediamanager authority are read
							// as ids, taking the last path segment. File URIs set a path instead.
							// Any other scheme or authority leaves no awaiting target.
							if (ContentResolver.SCHEME_CONTENT.equals(scheme) && 
							   ("media".equals(authority) || "mediamanager".equals(authority))) {
								long id = ContentUris.parseId(uri);
								mediaListAdapter.setAwaitingMediaId(id);
							} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
								final String path = uri.getPath();
								mediaListAdapter.setAwaitingFilePath(path);
							}
						}
					}
		        }		
			}
        }
		return mediaListAdapter;
	}


	@Override
    public FullFilmView onCreateScene() {
        if (Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] + ");
        FullFilmView fullFilmView = null;
        final Activity atyMain = mSceneControl.activityReference();
        // With no activity the scene returns null and nothing else is set up, including the
        // preparator and listeners.
        if (null == atyMain) {
           	Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] -: Activity is null");
            return fullFilmView;
        }

        // The application context is used so the view and preparator do not hold the activity.
        final Context context = atyMain.getApplicationContext();
		final GalleryFullScreenViewItem viewItem = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
		fullFilmView = new FullFilmView(context, mSceneControl.sunnyContext(), viewItem);
		
		mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);
		
		Bundle initValue = new Bundle();
		initValue.putInt("TEXTURE_MAX_COUNT", 36);     	// Max of texture count
        initValue.putInt("CACHE_SET", 12);
        initValue.putInt("FULL_MEM_CAHCE_SIZE", 3);		// Full image cache size
        
        // File cache size, only when files are cachable.
        if(isFileCachable()) {
        	initValue.putInt("FULL_FILE_CAHCE_SIZE", 10);
        }
        initValue.putInt("FULL_FILM_FLAG", 1);
		if (LayoutConstants.isFULLHDOrHigher(context)) {
			initValue.putBoolean("IS_ENABLE_HALF_PREFER_SIZE", true);
		} 
        
        String szAction = null;
		final Intent intent = atyMain.getIntent();
		if (null != intent) {
			szAction = intent.getAction();
		}

		// Priority is raised before init, so the first item prepared after a camera launch gets
		// the boost.
		if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {		//started by camera: raise preparator priority once
			mFullFilmViewPreparator.raisePriorityOnce();			//prepare current item with higher priority
		}
		
		// Only a camera launch inside a SunnyContainerView passes the init background callback.
		// Every other case uses plain init.
		if (mSceneControl instanceof SunnyContainerView && "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {
			mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), initValue,
					((SunnyContainerView)mSceneControl).getInitBackgroundCallback());
    	
		}
        else { // The other activity.
    	
			mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), initValue);
        }

        mFullFilmViewPreparator.setUpdateListener(fullFilmView);
        fullFilmView.setPreparation(mFullFilmViewPreparator);
        
        // A fresh zoom listener replaces the one made at field init, so each created view gets its
        // own.
        mFullscreenZoomListener = new FullscreenZoomListener();
        fullFilmView.setPanZoomListener(mFullscreenZoomListener);

        fullFilmView.setOnScrollListener(new ViewScrollStateChangedListener());
        fullFilmView.setOnItemClickListener(mOnItemClickListener);
        fullFilmView.setOnItemTouchedListener(mOnItemTouchedListener);
        fullFilmView.setOnKeyEventClickListener(mOnKeyEventClickListener);

        if( (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction) ||
        		true == "com.htc.album.action.VIEW_FOLDER".equals(szAction)) && intent != null) {
        	// Camera and folder launches are tagged on the activity intent itself, so later reads
        	// of the same intent see from_outside.
        	intent.putExtra("from_outside", true);
        }
        
        mActionBarVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
			@Override
			public void onMenuVisibilityChanged(boolean isVisible) {
				if ( isVisible) {
					SceneLocalPhotoFullscreen.this.onBubblePopped();
				} else {
					SceneLocalPhotoFullscreen.this.onBubbleDismissed();
				}
			}
        };
        
        final ActionBar actionBar = mSceneControl.activityReference().getActionBar();
        // Without an action bar, NFC setup, the view-duration start time and the fade-in animation
        // are all skipped, and mIndicatorFadeInAnimation stays null.
        if (null == actionBar) {
           	Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] -: ActionBar is null");
        } else {
        	actionBar.addOnMenuVisibilityListener(mActionBarVisibilityListener);
        	
        	if (CustFeatureItem.enableNFCSupport()) {
        		initNfcAdapter(atyMain);
        	}
        
        	if (Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] - ");
        	// elapsedRealtime is used so the measured view time is not affected by wall-clock
        	// changes.
        	mViewDurationStartTicks= SystemClock.elapsedRealtime();

        	// The indicator fades from fully transparent to opaque over 150 ms.
        	mIndicatorFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        	mIndicatorFadeInAnimation.setDuration(150);
        }

        return fullFilmView;
	}
	
    @Override
    public void onResume() {
        // observeChange is read before super.onResume() runs, so the GIF resume step sees the
        // adapter's flag as it was on entry, not after the base class resumes.
        MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        boolean observeChange = false;
        if (adapter!=null) {
        	observeChange = adapter.isObservedDataChange();
        }
        
        super.onResume();
        
        final FullFilmView fullFilmView = (FullFilmView)mMainView;
        if (null != fullFilmView) {
            TileDecoder tileDecoder = fullFilmView.getTileDecoder();
            if (null != tileDecoder) {
                tileDecoder.setValid(true);
            }
            if (mShouldResumeAnimationGifPlayback) {
                doResumeAnimationGifPlayback(observeChange);
            	// The flag is cleared right after use, so GIF playback is resumed only once for
            	// each time it is set.
            	mShouldResumeAnimationGifPlayback=false;
            }
            fullFilmView.resumePreparator(true);
			fullFilmView.pushRetryCurrentFailVideoEventIHT();
			if (LayoutConstants.isFULLHDOrHigher(fullFilmView.getContext())) {
				// Only on Full HD or larger screens, 20045 is posted with no delay and carries the
				// position selected at resume time.
				onPostMessage(20045, Integer.valueOf(fullFilmView.getSelectedItemPosition()), 0);
			}
        }
        
        // The adapter observer is re-enabled only after the view and its preparator have resumed.
        if (adapter != null) {
        	Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onResume]adapter.registerObserver()");
        	adapter.setEnableObserver(true);
        }
        startShare();
    }
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		Bundle dataBundle = OnSaveInstanceHelper.getFullScreenInfo((FullFilmView)mMainView,
            (MediaListAdapter)mAdapter, mSceneControl);
		// The fullscreen bundle is stored only when the helper returns one. A null result leaves
		// the key unset.
		if (dataBundle != null) {
			bundle.putBundle("restore_fullscreen_bundle",dataBundle);
		}
		
		if (mFileOPMgr != null) {
            // This flag tells onRestoreInstanceState to rebuild the file operation manager before
            // it reloads the saved data.
            bundle.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(bundle, mFileOPMgr);
        } 
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		
		// The manager is created only when the flag was saved. Its data is restored after the base
		// class has restored its own state.
		if (bundle != null && bundle.getBoolean("fileop_init", false)) {
            initFileOperationManager();
            OnSaveInstanceHelper.onRestoreFileOperationData(bundle, mFileOPMgr);
        }
	}

	
	/*****************************************************************
	 * Inner class 
	 *****************************************************************/	

    private class OnItemClickListener implements FullFilmView.OnItemClickListener {
        @Override
        public void onItemClick(SView view, int position) {
        	// A tap on an item is handled the same way as a simulated screen touch at that
        	// position, with false passed.
        	doSimulateScreenTouched(position, false);
        }
    }
    
    protected class OnlineImageProcessorListener extends ZoeImageProcessorListener {
    	/**
    	 * This listener keeps all ZoeImageProcessorListener behaviour and changes only TAG, so its
    	 * log lines can be told apart.
    	 */
    	public OnlineImageProcessorListener() {
    		TAG = "OnlineImageProcessorListener";
    	}
    }
    
    private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {
        @Override
        public void onScrollStateChanged(FullFilmView view, int scrollState) {
        	// The scroll state is passed on as message 20303 with no delay instead of being
        	// handled inside the view callback.
        	onPostMessage(20303, Integer.valueOf(scrollState), 0);
        }

        @Override
        public void onScroll(FullFilmView view, int currentItemIndex) {
        	SceneLocalPhotoFullscreen.this.onScroll(currentItemIndex);
        }
    }
}
