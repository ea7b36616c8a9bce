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
import android.app.Fragment;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import com.htc.album.R;
import com.htc.album.addons.SingleCollection;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.mediamanager.Collection;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import android.content.DialogInterface;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.opensense2.album.util.PrintUtil;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import com.htc.opensense2.widget.IImageAnimateListener;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import android.view.ContextThemeWrapper;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import android.nfc.NdefMessage;
import android.nfc.NfcEvent;
import android.os.AsyncTask;
import com.htc.album.processor.ZoeExtractionProcessor;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;
import java.io.File;
import android.view.KeyEvent;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.processor.BaseProcessor;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.lib1.mediamanager.MediaManager;
import java.lang.ref.WeakReference;
import android.os.Looper;
import com.htc.album.helper.CollectionRequeryTask;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.ui.widget.LoadingControl;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;

/**
 * The type parameter makes mMainView a FullFilmView, and mAdapter is cast to MediaListAdapter
 * throughout the class, so a different adapter type would fail at the first cast. The two
 * interfaces let the scene take camera feature query results and register Android Beam content for
 * the selected item.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport{

	private final boolean DEBUG = false;
	
	/**
	 * Created in onCreateScene and shared with the film view in both directions. onEnterScene
	 * gives it the loading controller as its download-state callback, onLeaveScene clears that
	 * callback, and FullscreenZoomListener resets its high-quality decode flag each time a new
	 * image is entered.
	 */
	private ImageGetterPreparatorImpl mFullFilmViewPreparator  = null;
	
	private final static int KHONG_CHO_CHONG_DO  = -1;
	
	// Store rotating status
	private int mOrientation = KHONG_CHO_CHONG_DO;
	/**
	 * Set to true only by DrmItemClickListener after the user has gone through the DRM rights
	 * dialog. Leaving an image, finishing a delete, or launching a DRM video clears it. While it
	 * is true the DRM file name bar may be hidden and the consume dialog is not shown again.
	 */
	private boolean mDrmDecoded = false;
	private DrmFileNameBar mDrmFileNameBar = null;
	/**
	 * Set by onConfigurationChanged so that the next onImageBoundsUpdateIRT records the bounds it
	 * receives even when they equal the cached ones. That method then clears the flag.
	 */
	private boolean mOrientationHasChanged = false;
	
	// UI Control
	protected ShareMenuManager mShareManager = new ShareMenuManager();
	
	// Delete Control
	private DeleteListener mDeleteListener = null;
	/**
	 * Rebuilt in each onBindAdapter around the current collection and adapter, and released in
	 * onUnbindAdapter. Between a release and the next bind it still holds the released instance.
	 */
	private DeleteManager mDeleteMgr = null;
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener();
    private OnItemTouchedListener mOnItemTouchedListener = new OnItemTouchedListener();
    protected MenuManager mMenuMgr = new MenuManager();
    /**
     * Raised only for the span of one getItem call in onSendToForeground. While it is true,
     * doSimulateScreenTouched and isDRMPressed count the touch as an indicator hit without testing
     * its coordinates.
     */
    private boolean mDoItemClickWhenBindAdapter = false;

	/**
	 * Index of the last item whose first zoom was logged as weight action 6. onEnterImageIHT
	 * resets it to -1, so each image's first zoom after entering it is logged once and later zooms
	 * on the same image are not.
	 */
	private int mZoomActionFocusIndex = -1;

    /**
     * Start time of the current view, from SystemClock.elapsedRealtime. onEnterImageIHT subtracts
     * it from the present time to measure how long the previous item was on screen, then restarts
     * it.
     */
    private long mViewDurationStartTicks = 0;
    /**
     * Set when an edit result with request code 32520 comes back, so that the next
     * onEnterFullscreenMode keeps the freshly shown control bars up once, instead of hiding them
     * at once.
     */
    private boolean mSkipHideControlBarFlow = false;
    /**
     * When true, checkAdapterDataSetChange skips the base-class refresh check. onBubbleDismissed
     * sets it back to false.
     */
    private boolean mSkipRefreshAdapter = false;

    private ImageAnimateDispatcher mAnimateDispatcher = new ImageAnimateDispatcher();
    /**
     * Guards against registering ImageAnimationListener more than once; onEnterImageIHT sets the
     * listener on its first run only.
     */
    private boolean mIsAnimateDispatcherSetListener = false;
    
    private FullscreenZoomListener  mFullscreenZoomListener = new FullscreenZoomListener();
    private boolean mIsFromGridView = false;
    private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener = null;
    private ViewGroup mContentTypeIndicator = null;
    private HtcImageButton mContentTypeButton1 = null;
    /**
     * Set by doHideContentTypeIndicatorTemporary when it schedules the indicator to reappear. The
     * 20042 handler then plays the 150 ms fade-in once and clears the flag, and the 20043 handler
     * clears it without fading.
     */
    private boolean mNeedContentTypeIndicatorFadeIn = false;
    private AlphaAnimation mIndicatorFadeInAnimation = null;
    /**
     * True between onSendToForeground and onSendToBackground. The indicator is re-shown after
     * image changes and pan or zoom animations only while this is true.
     */
    private boolean mIsForeground = false;
    /**
     * Index chosen by getStartupIndex in onBindAdapter. getStartupImageForIndicator reads it once
     * and resets it to -1, after which the selected position is used instead.
     */
    private int mStartupIndex = -1;
    private OnKeyEventClickListener mOnKeyEventClickListener = new OnKeyEventClickListener();
    private DrmItemClickListener mDrmItemClickListener = new DrmItemClickListener();
    /**
     * Confirmation dialog for deleting a whole continuous-shot group. onPause dismisses it if it
     * is showing and unlocks the adapter that onDeleteContinuousShot locked.
     */
    private HtcAlertDialog mDeleteContinuousShotDialog = null;
    protected FileOperationManager mFileOPMgr = null;
    /**
     * Id of the burst cover to jump to after returning from a burst or selfie scene; -1 means
     * none. onSendToForeground sets it, and notifyDataSetChanged consumes it and resets it to -1.
     */
    private long mNewBurstCoverId = -1;
    /**
     * Copy of the cover item taken just before switching to the burst or selfie scene.
     * onSendToForeground compares its id with the returned cover id and then clears it.
     */
    private GalleryMedia mBrowsedBurstSelfieMedia = null;
    private NfcAdapter mNfcAdapter = null;
    /**
     * Uris handed to Android Beam. The beam callback clears this before each push; it is then
     * filled either directly or by NfcZoeExtractionProcessListener when a Zoe video has been
     * converted.
     */
    private Uri[] mUrisForNFC = null;
    
    private NfcZoeExtractionProcessListener mNfcZoeExtractionProcessListener = null;
    /**
     * Set by onEffects when a Zoe frame is saved so it can be edited. A successful file operation
     * then opens the standard editor on the saved frame, and success or error both reset the flag.
     */
    private boolean mIsSaveFrameForEdit = false;
    /**
     * Set by playOrLaunchMedia when a tap starts a player or viewer. doSimulateScreenTouched then
     * skips the control-bar and indicator handling for that tap.
     */
    protected boolean mIsLaunchPlayer = false;
    private DimensionShareHelper mDimensionLinkHelper = new DimensionShareHelper();
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();
    
    protected OnlineImageProcessorManager mOnlineImageProcessorManager = null;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener = new OnlineImageProcessorListener();
    
    /**
     * Overlay that shows a spinner while the selected cloud item downloads. It exists only between
     * onEnterScene, which needs a control view, and onLeaveScene.
     */
    private LoadingController mLoadingController = null;

    /**
     * Record of the item last known to be shown, refreshed on scroll, image entry, footer refresh
     * and menu preparation. Menu, button, share and effect handlers look it up again in the
     * adapter so they act on that item even if positions have moved. It is accessed only inside
     * synchronized blocks on itself.
     */
    private GalleryMedia mCompareGalleryMedia = new GalleryMedia();
    /**
     * Uri of a file an editor or effect just created. notifyDataSetChanged consumes it to move the
     * view to that item once the reload lands.
     */
    private Uri mEffectedUri = null;
    
    /**
     * Set when a reload was requested with a new Uri or a delete result; the next
     * notifyDataSetChanged clears it and drops the adapter's intermediate data bundle.
     */
    boolean mDoReloadWhenLoadComplete = false;
    
    /**
     * Bit set of reasons the adapter's updates are frozen: 1 for a pending delete, 2 for a decoded
     * DRM item, 4 for GIF playback, so 6 means a playing decoded DRM GIF. lockAdapterIHT ORs bits
     * in, and unlockAdapterIHT clears all of them at once.
     */
    private int mLockAdapterPurpose = 0;
    /**
     * Set by onPause when bit 4 was held, so that onResume restarts GIF decoding for the current
     * item; onResume clears it after use.
     */
    private boolean mShouldResumeAnimationGifPlayback = false;
    /**
     * mIsRotated, mOriginalDegree and mRotateImage describe a rotation that exists only in the
     * view: the degree before the first tap of the rotate menu and the item rotated.
     * resetRotateDegree puts the original degree back and clears all three.
     */
    private boolean mIsRotated = false;
    private int mOriginalDegree=0;
    private GalleryMedia mRotateImage=null;
    /**
     * Share target returned by the chooser with request code 34819. It is kept until onResume
     * calls startShare, which consumes it and clears it.
     */
    private Intent mShareData=null;
    
    /**
     * These three click listeners are created lazily the first time the matching indicator type is
     * shown, and reused after that.
     */
    private View.OnClickListener mBurstOnClickListener = null;
    private View.OnClickListener mZoePhotoOnClickListener = null;
    private View.OnClickListener mDuoLensPhotoOnClickListener = null;
    /**
     * Created on the first onEnterScene. Its isCameraModeSwitchDuoLens answer decides whether
     * dual-lens items get an indicator.
     */
    private CameraFeatureManager mCameraFeatureManager = null;
    /**
     * Last animation state handed to onCreateAnimation.
     */
    protected int mAnimationState = 0;

    // Re-schedules the delayed message once the sliding footer stops scrolling
    private AbsCrabWalkView.OnScrollListener mSlidingFooterScrollListener = new AbsCrabWalkView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsCrabWalkView view, int scrollState) {
            // Any change of scroll state first cancels the pending auto-hide. State 0 then re-arms
            // it for 5000 ms, so the bars stay up while the sliding footer is being scrolled and
            // hide five seconds after it stops.
            SceneLocalPhotoFullscreen.this.onRemoveMessage(20028);
            if (scrollState == 0) {
                SceneLocalPhotoFullscreen.this.onPostMessage(20028, null, 5000);
            }
        }

        @Override
        public void onScroll(AbsCrabWalkView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };
    /**
     * Creator plugins found by GetPluginListTask, each tagged with a control id from 300 to 400.
     * It is replaced only by a non-empty result, and footer refresh and handleCreatorPackage look
     * plugins up in it by control id.
     */
    private ArrayList<PagerTabSpecWrapper> mPluginList = new ArrayList<PagerTabSpecWrapper>();
    /**
     * The running plugin-list task. checkAndStopTask cancels it before a new load and when the
     * scene is left.
     */
    private GetPluginListTask mGetPluginListTask = null;

    public SceneLocalPhotoFullscreen() {
    }
    
    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoFullscreen";
    }
    
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle bundle) {
    	// Offers the dialog id to the delete manager first, then to the online and the Zoe
    	// processor managers. The first one that claims the id wins, and only ids none of them
    	// claims reach the base class. onDismissFragmentDialog below uses the same order.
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
    	// Starts as true, so any exception below, such as a missing activity or intent, still
    	// gives a progress dialog. Only the camera viewing action turns it off.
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
        // Posts 10020 after 600 ms. onBindAdapter removes it, so it fires only if binding takes
        // longer than that.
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
					// Hands the launching intent to the adapter before it loads. The awaiting path
					// or id set below tells the adapter which item the viewer must be able to find
					// once loading finishes.
					mediaListAdapter.checkUriInMMPBeforeLoad(intent);
					String szAction = intent.getAction();
					if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {
						final String path = intent.getStringExtra("camera_last_file_path");
						// For a launch from the camera, the newest file's path comes in the
						// camera_last_file_path extra; getStartupIndex uses the same extra again
						// to choose the first item.
						mediaListAdapter.setAwaitingFilePath(path);
					} else if ("com.htc.album.action.VIEW_FOLDER".equals(szAction)) {
						final Uri uri = intent.getData();
						if (uri != null) {
							final String scheme = uri.getScheme();
							final String authority = uri.getAuthority();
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
        if (null == atyMain) {
           	Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] -: Activity is null");
            return fullFilmView;
        }

        final Context context = atyMain.getApplicationContext();
		// The view item and the film view share the application context and the sunny context
		// taken from the scene control.
		final GalleryFullScreenViewItem viewItem = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
		fullFilmView = new FullFilmView(context, mSceneControl.sunnyContext(), viewItem);
		
		mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);
		
		// Sizing values handed to the preparator: up to 36 textures, a cache set of 12, 3 full
		// images in memory and, when isFileCachable allows it, 10 in the file cache. Full-HD or
		// larger screens also get IS_ENABLE_HALF_PREFER_SIZE.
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

		if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {		//started by camera: raise preparator priority once
			// When the camera opens the viewer, the first item is prepared with raised priority,
			// and only once.
			mFullFilmViewPreparator.raisePriorityOnce();			//prepare current item with higher priority
		}
		
		// The init form that takes a background callback is used only when the scene control is a
		// SunnyContainerView and the launch came from the camera; every other case uses the plain
		// init.
		if (mSceneControl instanceof SunnyContainerView && "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {
			mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), initValue,
					((SunnyContainerView)mSceneControl).getInitBackgroundCallback());
    	
		}
        else { // The other activity.
    	
			mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), initValue);
        }

        // The preparator reports updates to the view and the view draws from the preparator, so
        // both links must be set before the adapter is bound.
        mFullFilmViewPreparator.setUpdateListener(fullFilmView);
        fullFilmView.setPreparation(mFullFilmViewPreparator);
        
        // A fresh zoom listener is made here, which also replaces the one the field initializer
        // created.
        mFullscreenZoomListener = new FullscreenZoomListener();
        fullFilmView.setPanZoomListener(mFullscreenZoomListener);

        fullFilmView.setOnScrollListener(new ViewScrollStateChangedListener());
        fullFilmView.setOnItemClickListener(mOnItemClickListener);
        fullFilmView.setOnItemTouchedListener(mOnItemTouchedListener);
        fullFilmView.setOnKeyEventClickListener(mOnKeyEventClickListener);

        // Marks camera and folder launches on the activity's own intent, so later code that reads
        // the intent can tell the viewer was opened from outside.
        if( (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction) ||
        		true == "com.htc.album.action.VIEW_FOLDER".equals(szAction)) && intent != null) {
        	intent.putExtra("from_outside", true);
        }
        
        // Opening any action-bar menu calls onBubblePopped, which cancels the auto-hide; closing
        // it calls onBubbleDismissed, which re-arms it.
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
        // Without an action bar, NFC setup, the view-duration clock and the fade-in animation are
        // all skipped. mIndicatorFadeInAnimation then stays null, which the 20042 and 20043
        // handlers check for.
        if (null == actionBar) {
           	Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] -: ActionBar is null");
        } else {
        	actionBar.addOnMenuVisibilityListener(mActionBarVisibilityListener);
        	
        	if (CustFeatureItem.enableNFCSupport()) {
        		initNfcAdapter(atyMain);
        	}
        
        	if (Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] - ");
        	mViewDurationStartTicks= SystemClock.elapsedRealtime();

        	mIndicatorFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        	// The content-type indicator fades in from transparent to opaque over 150 ms whenever
        	// the 20042 handler finds mNeedContentTypeIndicatorFadeIn set.
        	mIndicatorFadeInAnimation.setDuration(150);
        }

        return fullFilmView;
	}
	
    @Override
    public void onResume() {
        MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        boolean observeChange = false;
        if (adapter!=null) {
        	// Read before super.onResume so the value reflects changes seen while paused;
        	// doResumeAnimationGifPlayback uses it to skip the GIF restart when the data changed.
        	observeChange = adapter.isObservedDataChange();
        }
        
        super.onResume();
        
        final FullFilmView fullFilmView = mMainView;
        if (null != fullFilmView) {
            TileDecoder tileDecoder = fullFilmView.getTileDecoder();
            if (null != tileDecoder) {
                // Undoes onPause, which marked the tile decoder invalid and freed its region
                // decoder.
                tileDecoder.setValid(true);
            }
            if (mShouldResumeAnimationGifPlayback) {
                doResumeAnimationGifPlayback(observeChange);
            	mShouldResumeAnimationGifPlayback=false;
            }
            // Restarts the preparator that onPause stopped, then asks the view to retry the
            // current video if it had failed.
            fullFilmView.resumePreparator(true);
			fullFilmView.pushRetryCurrentFailVideoEventIHT();
			if (LayoutConstants.isFULLHDOrHigher(fullFilmView.getContext())) {
				// On full-HD or larger screens, asks for an extreme-quality decode of the selected
				// item. onDecodeExtremeQuality ignores it if the selection has moved by the time
				// it runs.
				onPostMessage(20045, Integer.valueOf(fullFilmView.getSelectedItemPosition()), 0);
			}
        }
        
        if (adapter != null) {
        	Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onResume]adapter.registerObserver()");
        	// Adapter observing is turned back on; the Zoe and online processors turn it off while
        	// they run.
        	adapter.setEnableObserver(true);
        }
        // Finishes a share whose target the chooser returned while the scene was paused; nothing
        // happens when mShareData is null.
        startShare();
    }
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Saves the viewing position under restore_fullscreen_bundle, and a fileop_init flag plus
		// the file-operation state when a copy or move manager exists, so onRestoreInstanceState
		// can recreate it.
		Bundle dataBundle = OnSaveInstanceHelper.getFullScreenInfo(mMainView,
            (MediaListAdapter)mAdapter, mSceneControl);
		if (dataBundle != null) {
			bundle.putBundle("restore_fullscreen_bundle",dataBundle);
		}
		
		if (mFileOPMgr != null) {
            bundle.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(bundle, mFileOPMgr);
        } 
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		
		// The manager is created again only if one existed at save time, and its saved state is
		// loaded into the new instance.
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
        	// A real tap goes through the same path as a simulated one with
        	// isFromOnPrepareOptionsMenu false, so the hit test, media launch and control-bar
        	// toggle all run.
        	doSimulateScreenTouched(position, false);
        }
    }
    
    protected class OnlineImageProcessorListener extends ZoeImageProcessorListener {
    	public OnlineImageProcessorListener() {
    		// Reuses the whole Zoe listener flow for cloud items; only the log tag differs.
    		TAG = "OnlineImageProcessorListener";
    	}
    }
    
    private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener
    {    
        @Override
        public void onScrollStateChanged(FullFilmView view, int scrollState) {
            // The new scroll state is sent as message 20303, which onMessage hands to
            // onScrollStateChange on the scene's handler.
            onPostMessage(20303, Integer.valueOf(scrollState), 0);
        }

        @Override
        public void onScroll(FullFilmView view, int currentItemIndex) {
            // Each scroll step refreshes mCompareGalleryMedia to the item now under the view.
            SceneLocalPhotoFullscreen.this.onScroll(currentItemIndex);
        }
    }

    @Override
    public void onPause() {
        if (mDimensionLinkHelper != null) {
            mDimensionLinkHelper.dimissDimensionDialog();
        }

        if (mMainView != null) {
            // Frees texture memory and the tile decoder, and unzooms, before the activity goes to
            // the background. onResume marks the decoder valid again.
            mMainView.purgeTextureMapsForMemory(true);
            TileDecoder tileDecoder = mMainView.getTileDecoder();

            if (tileDecoder != null) {
                tileDecoder.setValid(false);
                tileDecoder.freeBitmapRegionDecoder();
            }
            mMainView.purgeTileTextures();

            if (mMainView.isFullScreenAndZoomed()) {
                mMainView.unzoomCenter();
            }

            // GIF decoding stops here, which is why the lock handling below may flag playback to
            // be resumed.
            mMainView.clearAnimationGifResourcesIHT();
        }

        // Pause the UI preparator
        if (mMainView != null) {
            mMainView.resumePreparator(false);
        }
        // Makes the next image entry count as a change, so onEnterImageIHT reruns its per-image
        // work after resume.
        mFullscreenZoomListener.resetCurrentIndex();

        if (mSceneControl != null) {
            Fragment fragment = mSceneControl.mfragmentReference();
            // Dismisses fragment dialog 10094 if the hosting fragment supports fragment dialogs.
            if (fragment instanceof IFragmentDialog) {
                ((IFragmentDialog)fragment).dismissFragmentDialog(10094);
            }
        }

        if (mOnlineImageProcessorManager != null) {
            mOnlineImageProcessorManager.dismissRunningDialogFragment();
        }
        if (mZoeImageProcessorManager != null) {
            mZoeImageProcessorManager.dismissRunningDialogFragment();
        }
        if (mDeleteMgr != null) {
            // A pause abandons any pending delete and closes its dialogs; DeleteListener's cancel
            // callback may then unlock the adapter.
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.onCancelDeleteSingle();
            mDeleteMgr.onDismissAllFragmentDialog();
        }

        boolean shouldUnlockAdapter = false;
        // Dismissing the continuous-shot dialog does not call its cancel listener, so the unlock
        // it would have done is done here.
        if (mDeleteContinuousShotDialog != null && mDeleteContinuousShotDialog.isShowing()) {
            mDeleteContinuousShotDialog.dismiss();
            shouldUnlockAdapter = true;
        }
        mShouldResumeAnimationGifPlayback = false;

        // Bit 4 means a GIF was playing; its decode was just stopped, so playback is flagged to
        // resume. The adapter is unlocked unless bit 2 (a decoded DRM item) is also set: purpose 4
        // unlocks, purpose 6 stays locked.
        if ((mLockAdapterPurpose & 4) == 4) {
            if ((mLockAdapterPurpose & 2) != 2) {
                shouldUnlockAdapter = true;
            }

            mShouldResumeAnimationGifPlayback = true;
        }
        if (shouldUnlockAdapter) {
            unlockAdapterIHT();
        }

        if(mFileOPMgr != null) {
            // Stops any copy or move in progress when the scene pauses.
            mFileOPMgr.cancel();
        }

        if (mMenuMgr != null) {
            mMenuMgr.onPause();
        }

        super.onPause();
    }

    private void doResumeAnimationGifPlayback(boolean isDBChange) {
        FullFilmView fullfilmView = mMainView;
        MediaListAdapter adapter = (MediaListAdapter)mAdapter;

        if (fullfilmView != null && adapter != null) {
            int currentIndex = fullfilmView.getSelectedItemPosition();
            GalleryMedia media = adapter.getItem(currentIndex);

            if (media != null && media.isGifPlayable()) {
                // With bits 4 and 2 both held, the lock was kept through the pause, so decoding
                // restarts without locking again.
                if ((mLockAdapterPurpose & 4) == 4
                    && (mLockAdapterPurpose & 2) == 2) {
                    fullfilmView.doAnimationGifDecodeIHT(currentIndex);
                } else if (isDBChange) {
                    Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] db change");
                    return;
                } else {
                    // Otherwise the GIF lock is taken again before decoding starts, as
                    // onEnterImageIHT does.
                    lockAdapterIHT(4);
                    fullfilmView.doAnimationGifDecodeIHT(currentIndex);
                }

                if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback]done");
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] media is null or not gif");
            }
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] fullfilmView or adapter is null");
        }
    }

    @Override
    public void onDestroyScene() {
        // Detaches the view's callbacks before the base class tears the scene down, so no late
        // event reaches a destroyed scene.
        mMainView.setPanZoomListener(null);
        mMainView.setOnScrollListener(null);
        mMainView.setOnItemClickListener(null);
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            ActionBar ab = mSceneControl.activityReference().getActionBar();
            if (ab != null) {
                // Removes the listener that onCreateScene added to the action bar.
                ab.removeOnMenuVisibilityListener(mActionBarVisibilityListener);
            }
        }

        if (mFileOPMgr != null) {
            // Releases the copy or move manager and nulls it, so a later initFileOperationManager
            // builds a new one.
            mFileOPMgr.release();
            mFileOPMgr = null;
        }

        if(mIndicatorFadeInAnimation != null) {
            mIndicatorFadeInAnimation.cancel();
            // Cancels the fade-in and drops it; the message handlers check it for null.
            mIndicatorFadeInAnimation = null;
        }

        super.onDestroyScene();
    }

    @Override
    public void onEnterScene(Bundle data) {
        Activity activity = mSceneControl.activityReference();
        if (mCameraFeatureManager == null) {
            mCameraFeatureManager = new CameraFeatureManager();
        }
        // Starts an asynchronous query; its result arrives in onCameraFeatureQueryResult, which
        // posts 20063 to refresh the dual-lens indicator.
        mCameraFeatureManager.doCameraFeatureQuery(activity, this);

        super.onEnterScene(data);
        // Builds footer type 1 and starts with the control bars hidden, because
        // defaultControlBarOn returns false.
        createFooterBar(1, defaultControlBarOn());

        if (CustFeatureItem.enableNFCSupport()) {
            initNfcAdapter(activity);
        }

        if (activity != null) {

            // Register for LoadingController
            Intent intent = activity.getIntent();

            if (intent != null) {
                String action = intent.getAction();
                ViewGroup root = mSceneControl.controlView();

                if (root != null) {
                    // The loading overlay is built only when the activity has an intent and the
                    // scene has a control view to attach it to.
                    mLoadingController = new LoadingController(activity, action);
                    mLoadingController.registerMoveEvent();
                    // Places the overlay above the footer or at the bottom, using the same rule as
                    // the content-type indicator.
                    updateLayoutParams(mLoadingController.getLayoutParams(), getConfigurationOrientation());
                    mLoadingController.attach(root);

                    if (mFullFilmViewPreparator != null) {
                        // The preparator reports download start, success, error and cancel to the
                        // overlay.
                        mFullFilmViewPreparator.setDownloadStateCallback(mLoadingController);
                    }
                }
            }
        }

        // Starts the background plugin lookup; its result later adds creator buttons to the
        // footer.
        loadCreatorPluginList();
    }

    @Override
    public void onCameraFeatureQueryResult(long feature) {
        // The feature bits are not used here; the posted 20063 makes onMessage call
        // invalidateDuoLensIndicator, which reads the manager's state itself.
        onPostMessage(20063);
    }

    @Override
    public void onSendToForeground(Bundle data) {
        boolean isBecameNotBurst = false;
        mNewBurstCoverId = -1;

        // Only a return that asks for a reload goes through the burst and selfie update; other
        // returns go straight to the foreground handling below.
        if (data != null && data.getBoolean("need_reload_list", false)) {
            isBecameNotBurst = data.getBoolean("continuous_shot_key_became_not_burst", false);
            mNewBurstCoverId = data.getLong("continuous_shot_key_expanded_image_id", -1);
            // All shots count as deleted only when no new cover id came back as well.
            boolean deletedAll = data.getBoolean("continuous_shot_key_deleted_all", false) && mNewBurstCoverId < 0;
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;

            if (adapter != null) {
                adapter.setObservedDataChange();

                GalleryMedia oldBurstCover = null;
                long oriId = -1;
                // The cover browsed before the switch is copied so it can be reported as deleted,
                // and its id compared.
                if (mBrowsedBurstSelfieMedia != null) {
                    oldBurstCover = new GalleryMedia(mBrowsedBurstSelfieMedia);
                    oriId = oldBurstCover.Id();
                }

                // Evaluated as (new id known and different) or all deleted. With a browsed cover
                // id of 40, a returned id of 41 triggers the reload, while 40 does not.
                if (mNewBurstCoverId >= 0 && oriId != mNewBurstCoverId || deletedAll) {
                    GalleryCollection collection = adapter.getCollection();
                    if (null != oldBurstCover) {
                        ArrayList<GalleryMedia> deleteResult =
                                new ArrayList<GalleryMedia>(1);
                        deleteResult.add(oldBurstCover);
                        // The old cover is handed to the collection as a deletion result for the
                        // reload.
                        collection.setDeleteResult(deleteResult);
                    }

                    if (!deletedAll) {
                        // The new cover is registered as an added Uri under the external files
                        // content Uri, so the reload includes it.
                        Uri newUri = ContentUris.withAppendedId(
                                MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI,
                                mNewBurstCoverId);
                        collection.setNewAddedUri(newUri);
                    }

                    // Tells the next notifyDataSetChanged to drop the adapter's intermediate data
                    // bundle once the reload has been applied.
                    mDoReloadWhenLoadComplete = true;
                }

                Log.w2("SceneLocalPhotoFullscreen", "[burstupdate] mNewBurstCoverId = ", mNewBurstCoverId,
                        ", mCompareGalleryMedia = ", oriId,
                        ", deletedAll = ", deletedAll);
            }
        }

        mBrowsedBurstSelfieMedia = null;
        super.onSendToForeground(data);

        int selectedItemIndex = mMainView.getSelectedItemPosition();
        mIsForeground = true;
        mDoItemClickWhenBindAdapter = true;
        // Reads the selected item with the bind-time click flag raised only for this call.
        GalleryMedia img = ((MediaListAdapter) mAdapter).getItem(selectedItemIndex);
        mDoItemClickWhenBindAdapter = false;

        // The indicator is re-shown for the current item unless it stopped being a burst while
        // away.
        if (img != null && !isBecameNotBurst) {
            int orientation = getConfigurationOrientation();

            if (needToshowContentTypeIndicator(img)) {
                if (mContentTypeIndicator != null) {
                    // Lays the existing indicator out for the current orientation before showing
                    // it again.
                    updateLayoutParams((RelativeLayout.LayoutParams) mContentTypeIndicator.getLayoutParams(), orientation);
                }
                showContentTypeIndicator_inUIThread(true);
            }
        }
    }

    @Override
    public void onSendToBackground(Bundle data) {
        super.onSendToBackground(data);
        mIsForeground = false;
        // Hides the indicator through the message queue, then hides the film view.
        showContentTypeIndicator(false);
        mMainView.hideFullFilmView();

        if (mMainView != null) {
            int index = mMainView.getSelectedItemPosition();
            // A rotation made only in the view is undone when the scene goes to the background.
            resetRotateDegree(index);
        }
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        // Forces the DRM name bar hidden for the new list.
        showDrmFileNameBar(false, true);

        mStartupIndex = getStartupIndex();
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] Start Index: " + mStartupIndex);
        }
        // The list and the starting index go to the view in one call, so the first frame is drawn
        // at the chosen item.
        mMainView.setMediaListIHT(mAdapter, mStartupIndex);

        Fragment fragment = mSceneControl.mfragmentReference();

        mDeleteListener = new DeleteListener();
        // The delete manager and both processor managers are rebuilt for each binding around the
        // current adapter and collection, and onUnbindAdapter releases them.
        mDeleteMgr = new DeleteManager(fragment, ((MediaListAdapter)mAdapter).getCollection(), (MediaListAdapter)mAdapter, mDeleteListener);

        mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), fragment, 
                                        (ObserverAdapter)mAdapter, mZoeImageProcessorListener);
        mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(), fragment, 
                (ObserverAdapter)mAdapter, mOnlineImageProcessorListener);

        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] - ");

        // Binding finished, so the 600 ms 10020 from onNewAdapter is dropped and 10024 is posted
        // at once.
        onRemoveMessage(10020);
        onPostMessage(10024, null, 0);

        if (mLoadingController != null) {
            // Once an adapter is bound, the loading overlay stops reacting to move events; it only
            // did so for camera launches.
            mLoadingController.unregisterMoveEvent();
        }
    }

    @Override
    public void onUnbindAdapter() {
        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] +  ");
        // Drops any pending auto-hide, then detaches the list from the view before the managers
        // that use it are released.
        onRemoveMessage(20028);

        if (mMainView != null) mMainView.setMediaListIHT(null);

        if (mDeleteMgr != null) {
            mDeleteMgr.release();
        }

        mDeleteListener = null;

        if (mOnlineImageProcessorManager != null) {
            mOnlineImageProcessorManager.release();
        }
        if (mZoeImageProcessorManager != null) {
            mZoeImageProcessorManager.release();
        }

        super.onUnbindAdapter();
        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] - ");
    }

    @Override
    public void onLeaveScene() {
        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] + ");
        // Hides the DRM bar, then removes the bar and the indicator from their parents and nulls
        // them, so a later entry builds them again.
        showDrmFileNameBar(false, true);

        if (mDrmFileNameBar != null) {
            View v = mDrmFileNameBar.getRootView();
            ViewParent parent = v.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(v);
            }
            mDrmFileNameBar = null;
        }

        if (mContentTypeIndicator != null) {
            removeContentTypeIndicatorViewFromParent(mContentTypeIndicator);
            mContentTypeIndicator = null;
        }

        if (mFullFilmViewPreparator != null) {
            // Stops the preparator reporting to an overlay that is about to be detached.
            mFullFilmViewPreparator.setDownloadStateCallback(null);
        }

        if (mLoadingController != null) {
            // The overlay is hidden and detached from the control view before its reference is
            // dropped.
            mLoadingController.unregisterMoveEvent();
            mLoadingController.setVisibility(View.GONE);
            mLoadingController.detach();
            mLoadingController = null;
        }

        // Cancels a plugin lookup that is still running.
        checkAndStopTask();

        super.onLeaveScene();

        if (null != mSceneControl && CustFeatureItem.enableNFCSupport()) {
            // Leaving the scene switches Beam back to the album launch message.
            disableNfcBeamPushUris(mSceneControl.activityReference());
        }

        if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] - ");
    }

    @Override
    public void notifyDataSetChanged() {
        // The branches below choose where the view lands after the reload: a returned burst cover
        // takes precedence over an edited Uri, which takes precedence over the remembered current
        // item. closeDialog records whether open menus and dialogs no longer match the shown item.
        MediaListAdapter adapter =  (MediaListAdapter) mAdapter;
        if(adapter == null) {
            super.notifyDataSetChanged();
        }
        else {
            boolean closeDialog = false;
            if (mNewBurstCoverId != -1) {
                int currentPos = mMainView.getSelectedItemPosition();
                // Looks for the new cover from the current position forward, then wraps around to
                // the start; if it is not found the current index comes back unchanged.
                int pos = seekImageIdInAdapter(mNewBurstCoverId, currentPos, adapter);
                if (pos != -1) {
                    // A found cover makes the view jump there as if after an edit, and closes any
                    // open dialogs.
                    mMainView.setIsAfterEdit(true, pos);
                    closeDialog = true;
                }

                if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] jump to 1: " + pos);
                mNewBurstCoverId = -1;
            } else if (null != mEffectedUri) {
                Uri effectedUri = mEffectedUri;
                mEffectedUri = null;
                String colType = adapter.getCollection().getType();
                // For collection_highlight collections the edited Uri is consumed without moving
                // the view.
                if (!"collection_highlight".equals(colType)) {
                    int currentPos = mMainView.getSelectedItemPosition();
                    // A missing Uri gives a negative index, so nothing moves, but because that
                    // differs from the current position the dialogs are still closed.
                    int pos = adapter.getLocalMediaIndexByUri(effectedUri);
                    if (pos >= 0)
                        mMainView.setIsAfterEdit(true, pos);

                    if (currentPos != pos)
                        closeDialog = true;

                    if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] jump to 2: " + pos);

                    if (mSceneControl != null) {
                        mSceneControl.invalidateOptionsMenu();
                    }
                }
            } else {
                mMainView.getSelectedItemPosition();
                int indexOfEnding = adapter.getCount() - 1;
                int pos;

                int rotationDegree;

                // The lookup and the saved degree are read together under the lock, so a scroll
                // update cannot change the record between the two reads.
                synchronized (mCompareGalleryMedia) {
                    pos = adapter.getMediaIndex(mCompareGalleryMedia);
                    rotationDegree = mCompareGalleryMedia.getDegreesRotated();
                }

                // When the remembered item is still present, the view keeps it as its backup
                // index. If it had been rotated only in the view, its degree is copied onto the
                // reloaded item.
                if (pos > -1) {
                    if (pos > indexOfEnding) {
                        pos = indexOfEnding;
                    } else if (pos < 0) {
                        pos = 0;
                    }
                    mMainView.setBackupIndex(pos);
                    if(true == mIsRotated)
                    {
                        GalleryMedia image = adapter.getItem(pos);
                        image.setDegreesRotated(rotationDegree);
                    }

                } else {
                    // The remembered item is gone, for example after a delete, so menus and
                    // dialogs about it are closed.
                    closeDialog = true;
                }

                if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] jump to 3: " + pos);
            }

            // A final copy, because the runnables below can only capture final or effectively
            // final locals.
            final boolean mCloseDialog = closeDialog;

            super.notifyDataSetChanged();

            // Consumes the reload request made by a burst return, an editor result or an effect
            // result.
            if (mDoReloadWhenLoadComplete) {
                mDoReloadWhenLoadComplete = false;
                ((MediaListAdapter)mAdapter).setIntermediateDataBundle(null);
            }

            FullFilmView view = mMainView;
            // Waiting for the view to finish taking the new list can block, so it runs on a
            // separate thread; only the menu and dialog work comes back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] Start to wait: view: " + String.valueOf(view));
                        if (view != null) {
                            // Blocks until the view has taken the new list. Only then is the
                            // preparator resumed and the adapter's cached list data released.
                            view.checkSetMediaListComplete_block();
                            view.resumePreparator(true);
                            view.pushRetryCurrentFailVideoEventIHT();
                        }
                        if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen", "[notifyDataSetChanged] Start to release: " + String.valueOf(adapter));
                        if (adapter != null) {
                            adapter.releaseListDataCache();
                        }

                        if(mSceneControl != null && mSceneControl.activityReference() != null) {
                            Activity activity = mSceneControl.activityReference();
                            activity.runOnUiThread(new Runnable(){
                                @Override
                                public void run() {
                                    // While a delete is running, the menu is not rebuilt and
                                    // dialogs stay open; DeleteListener's end or cancel callback
                                    // brings on the next refresh.
                                    if (mSceneControl != null && null != mDeleteListener && !mDeleteListener.isDeleting()) {
                                        mSceneControl.invalidateOptionsMenu();
                                        Activity activity = mSceneControl.activityReference();
                                        // Closing happens only when a branch above found that the
                                        // shown item changed, and only while the activity is not
                                        // finishing.
                                        if (mCloseDialog && activity != null && !activity.isFinishing()) {
                                            invalidateControlBars();
                                            activity.closeOptionsMenu();
                                            if (mMenuMgr != null) {
                                                mMenuMgr.dismissDetailDialog();
                                                mMenuMgr.dismissShowingDialog();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        Log.w("SceneLocalPhotoFullscreen", "[notifyDataSetChanged]:" +e);
                    }
                }
            }).start();
        }
    }

    @Override
    public void notifyDataChangedAt(int index) {
        if(null!=mMainView){
            // Drops the thumbnail texture at that index so it is rebuilt, then lets the base class
            // notify the change.
            mMainView.onThumbnailTextureExpired(index);
        }
        super.notifyDataChangedAt(index);
    }

    @Override
    public boolean onBackPressed() {
        // Any adapter lock is released before leaving, so the next screen sees current data.
        unlockAdapterIHT();
        if(mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBackPressed] mMainView is null");
            return false;
        }
        RenderThread renderthread = mMainView.getRenderThread();
        if(renderthread != null){
            // Ends a forced pause of rendering early, so the exit animation can draw.
            renderthread.cancelForceDisableRenderingBeforeTimeMillis();
        }
        // Back first unzooms a zoomed image and only leaves on a press made while not zoomed;
        // either way the press counts as handled.
        if(mMainView.isFullScreenAndZoomed()){
            mMainView.unzoomCenter();
        }else{
            onPostBackPressed(true);
        }
        return true;
    }

    protected void onPostBackPressed( boolean isBackKey ) {
        // Each branch that gets past the null checks finishes the activity; they differ only in
        // the result sent back.
        if(mSceneControl == null)  {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] mSceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] activity is null");
            return;
        }

        String action = null;
        Intent orgIntent = mSceneControl.activityIntent();
        if (orgIntent != null)
            action = orgIntent.getAction();

        boolean bIsFullScreen = mMainView.isFullScreen();
        // Turns off the scene transition when the view is not in full-screen mode.
        if (!bIsFullScreen) {
            onDisableTransitionAnimation(true);
        }

        // Records the item being left before the result intent is built.
        onLastViewItemUpdate();

        int nBackStackCount = mSceneControl.mfragmentReference().getFragmentManager().getBackStackEntryCount();
        int nSceneCount = mSceneControl.getSceneCount();
        boolean bIsFromCamera = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action);


        // With one scene and one back-stack entry, the viewer is the only content, so the activity
        // finishes with no result.
        if(1 == nSceneCount && 1 == nBackStackCount) {
            if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 1");
            activity.finish();
        } else {
            Intent intent = new Intent();
            // A camera launch with a single scene finishes directly. When the activity had been
            // restored, it first returns the camera action and restore_finish_activity so the
            // caller can finish too.
            if(bIsFromCamera && 1 == nSceneCount) {
                    if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 2");
                if (orgIntent != null && orgIntent.getBooleanExtra("restore_is_activity_restore", false) == true) {
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: activity is restore");
                    intent.setAction(action);
                    intent.putExtra("restore_finish_activity", true);
                    activity.setResult(Activity.RESULT_OK, intent);
                }
                activity.finish();
            } else {
                if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: " + nSceneCount + " : " + nBackStackCount);

                // Special handling to sync FullScreen last status when go back
                if(null!= orgIntent) onLastViewItemSyncIntent(orgIntent, intent);

                // Otherwise the result carries the last viewed item, synced from the original
                // intent, back to the caller.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        }
    }

    /**
     * The scene id used for the grid; onPrepareAnimation uses it to tell whether the grid is in
     * the stack, and onPostBack uses it to return there.
     */
    protected String getThumbnailSceneId() {
        return "SceneLocalPhotoThumbnail2D";

    }

    protected String getThumbnailSceneId(String type) {
        String sceneId = getThumbnailSceneId();
        // Timeline collection types, any type starting with collection_timeline, map to the
        // timeline grid instead of the default one.
        if (type != null && type.startsWith("collection_timeline")) {
            sceneId = "TimelineThumbnail2D";
        }
        return sceneId;
    }

    public void onBack() {
        if(mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBack] mMainView is null");
        } else {
            // Same early end of forced render pause as onBackPressed, but with no unzoom step.
            RenderThread renderthread = mMainView.getRenderThread();
            if(renderthread != null){
                renderthread.cancelForceDisableRenderingBeforeTimeMillis();
            }
        }
        onPostBack();
    }

    protected void onPostBack() {
        onLastViewItemUpdate();
        if(mSceneControl == null) return;

        String action = null;
        Intent intent = mSceneControl.activityIntent();
        if(intent != null)
            action = intent.getAction();

        // Camera and folder launches have no grid underneath, so back opens the grid scene with
        // this collection instead of finishing.
        if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_FOLDER".equals(action) ) {
            Bundle bundle = null;
            String sceneId = getThumbnailSceneId();
            if(mAdapter != null) {
                GalleryCollection gcoll = ((MediaListAdapter)mAdapter).getCollection();
                Collection coll = null;
                if (gcoll != null) {
                    coll = gcoll.getData();
                }
                if(coll != null) {
                    Log.d2("SceneLocalPhotoFullscreen", "Put collection for ui plugin");
                    bundle = new Bundle();
                    bundle.putParcelable("collection_data", coll);
                    // One-based position of the selected item. In landscape the grid's intro
                    // animation runs only for items 1 to 5; for example selected index 3 gives 4,
                    // so it runs, while index 5 gives 6, so it does not.
                    int first = mMainView.getSelectedItemPosition() + 1;
                    if(getOldOrientation() == Configuration.ORIENTATION_LANDSCAPE && first<=5) {
                        bundle.putBoolean("start_intro_animation", true);
                    } else {
                        bundle.putBoolean("start_intro_animation", false);
                    }
                    // The grid scene follows the collection type, so timeline collections go back
                    // to the timeline grid.
                    sceneId = getThumbnailSceneId(coll.getCollectionType());
                }
            }
            gotoFragment(bundle, sceneId, true);

            return;
        }

        // Every other launch finishes and reports the last viewed item back to the caller.
        Intent result = new Intent();

        if(intent != null)
            onLastViewItemSyncIntent(intent, result);

        mSceneControl.activityReference().setResult(Activity.RESULT_OK, result);
        mSceneControl.activityReference().finish();
    }

    /**
     * Removes a pending message for the opposite state before posting the wanted one, so quick
     * show and hide calls collapse to whichever came last. The 20042 and 20043 handlers do the
     * actual work on the scene's handler.
     */
    private void showContentTypeIndicator(boolean bIsShow) {
        int toBeRemovedMessage, toBePostedMessage;
        if (bIsShow) {
            toBeRemovedMessage = 20043;
            toBePostedMessage = 20042;
        } else {
            toBeRemovedMessage = 20042;
            toBePostedMessage = 20043;
        }
        // cancel the pending opposite request
        onRemoveMessage(toBeRemovedMessage);

        // post the requested one
        onPostMessage(toBePostedMessage, null, 0);
    }

    private void updateLayoutParams(RelativeLayout.LayoutParams layoutParams, int orientation) {
        if(layoutParams == null) return;
        // Without the footer container or footer bar there is nothing to place the view against,
        // so the params stay as they are.
        View footer = getFooterContainer();
        if(footer == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][updateLayoutParams]footer is null");
            return;
        }
        GalleryFooterBar<?> footerBar = getFooterBar();
        if(footerBar == null) return;
        int footerDisplayMode = footerBar.getDisplayMode();
        boolean isFooterBarInTheBotttom = true;
        // In portrait the footer is at the side only in display mode 1; in landscape, modes 0 and
        // 1 both put it at the side. Any other mode counts as bottom.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait
            isFooterBarInTheBotttom = !(footerDisplayMode == 1);
        } else {
            // Landscape
           isFooterBarInTheBotttom = !(footerDisplayMode == 0 || footerDisplayMode == 1);
        }
        // With the footer at the bottom, the view sits just above it. Otherwise it is pinned to
        // the parent's bottom edge. Setting a rule to 0 clears it, so switching orientation does
        // not leave both rules set.
        if(isFooterBarInTheBotttom) {
            layoutParams.addRule(RelativeLayout.ABOVE, footer.getId());
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        } else {
            layoutParams.addRule(RelativeLayout.ABOVE, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    private int getConfigurationOrientation() {
        // Portrait is returned whenever the scene control, activity, resources or configuration is
        // missing.
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if(mSceneControl == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] mSceneControl is null ");
            return orientation;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] activity is null ");
            return orientation;
        }
        Resources resources = activity.getResources();
        if(resources == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] resources is null ");
            return orientation;
        }
        Configuration config = resources.getConfiguration();
        if(config == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] configuration is null ");
            return orientation;
        }
        orientation = config.orientation;
        return orientation;
    }


    // in UI thread
    private void showContentTypeIndicator_inUIThread(boolean bIsShow) {
        // The first call after binding uses the startup item and consumes mStartupIndex; later
        // calls use the selected item.
        GalleryMedia img = getStartupImageForIndicator();
        showContentTypeIndicator_inUIThread(bIsShow, img);
    }


    private void showContentTypeIndicator_inUIThread(boolean bIsShow, GalleryMedia img) {
        // A hide request does nothing if the indicator was never built.
        if (!bIsShow && null == mContentTypeIndicator) return;

        boolean bIsContPhto = false;
        boolean bIsSlowMoto = false;
        boolean bIsZoePhoto = false;
        boolean bIsSelfiePhoto = false;
        boolean bIsRawPhoto = false;
        boolean bIsDualLensPhoto = false;

        if(null == img){
            bIsShow = false;
        }else{
            bIsContPhto = img.isBurstPhoto();
            bIsSlowMoto = img.isSlowMotion();
            bIsZoePhoto = img.isZoe();
            bIsSelfiePhoto = img.isSelfie();
            bIsRawPhoto = img.isRawShot();
            bIsDualLensPhoto = img.isDualLens();
        }

        // A request to show is turned into a hide when the item has no indicator type, so calls
        // made with true still hide it for plain photos.
        if(!needToshowContentTypeIndicator(img)){
            bIsShow = false;
        }

        ISceneDisplayControl sceneControl = mSceneControl;
        ViewGroup controlView = mContentTypeIndicator;
        //must initIndicatorLayout before we call updateLayoutParams and set visibility
        if(bIsShow && controlView == null)  {
            controlView = initIndicatorLayout(sceneControl);
            mContentTypeIndicator = controlView;
            if(controlView!=null){
                mContentTypeButton1 = (HtcImageButton) controlView.findViewById(R.id.fullscreen_button);
            }
        }


        boolean needBackgroundResource = true;
        boolean isBtnClickable = true;
        boolean needColorOn = false;
        int btnImageResId = 0;
        HtcImageButton contentTypeButton1 = mContentTypeButton1;

        View.OnClickListener viewOnClickListener = null;

        // Type order: burst or selfie first, then Zoe, then dual lens, then raw, then slow motion.
        // An item with several flags takes the first match. Burst, selfie, Zoe and dual lens get a
        // clickable button that opens the matching screen and hides the indicator.
        if ( (bIsContPhto || bIsSelfiePhoto)) {
            if (null == mBurstOnClickListener){
                mBurstOnClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchToContinuousShot();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }

            viewOnClickListener = mBurstOnClickListener;
            btnImageResId = R.drawable.icon_btn_expand_dark_l;
        } else if (bIsZoePhoto){

            if (null == mZoePhotoOnClickListener){
                mZoePhotoOnClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        switchToZoe();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }

            viewOnClickListener = mZoePhotoOnClickListener;
            btnImageResId = R.drawable.icon_btn_expand_dark_l;
        } else if (bIsDualLensPhoto) {
            if (null == mDuoLensPhotoOnClickListener) {
                mDuoLensPhotoOnClickListener = new View.OnClickListener() {
                    public void onClick(View v) {
                        launchDuoLensEditor();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }

            viewOnClickListener = mDuoLensPhotoOnClickListener;

            btnImageResId = R.drawable.icon_btn_duo_cam_dark_l;
        } else if (bIsRawPhoto) {
            // Raw and slow-motion indicators are plain badges with no background and no clicks.
            // Their listener stays null, so initContentTypeButton leaves any earlier listener on
            // the button but makes it unclickable.
            needBackgroundResource = false;
            isBtnClickable = false;
            btnImageResId = R.drawable.icon_indicator_raw_xl;
        } else if (bIsSlowMoto){
            needBackgroundResource = false;
            isBtnClickable = false;
            btnImageResId = R.drawable.icon_indicator_slow_motion_xl;
        }


        // The button is set up only when showing. Layout params are updated in both cases, so a
        // hidden indicator is already placed when it next appears.
        if(bIsShow){
            initContentTypeButton( contentTypeButton1, viewOnClickListener, needBackgroundResource, needColorOn,
                                    isBtnClickable, btnImageResId);
        }
        if(controlView!=null){
            updateLayoutParams((RelativeLayout.LayoutParams)controlView.getLayoutParams(), getConfigurationOrientation());
        }

        if (controlView != null) {
            if (true == bIsShow) {
                controlView.setVisibility(View.VISIBLE);
                showControlView(bIsShow);
            } else {
                controlView.setVisibility(View.GONE);
                // When hiding, the whole control view is hidden as well only if the control bars
                // are down and no other overlay (indicator, loading spinner, DRM bar) is visible.
                if(!isControlBarShowing() && shouldHideControlViewWhileHidingControlBars()){
                    showControlView(bIsShow);
                }
            }
        }

    }

    private boolean needToshowContentTypeIndicator(GalleryMedia img) {
        if (null == img) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][needToshowIndicator] img is null ");
            return false;
        }
        // Burst and selfie only qualify through their continuous-cover flag. Dual-lens items
        // qualify only once the camera feature manager reports dual-lens mode.
        if (img.isContinuousPhotoCover()
                || img.isSlowMotion()
                || img.isZoe()
                || img.isRawShot()
                || ((img.isDualLens()) && (null != mCameraFeatureManager) && mCameraFeatureManager.isCameraModeSwitchDuoLens())) {
            return true;
        }
        return false;
    }


    private ViewGroup initIndicatorLayout(ISceneDisplayControl sceneDisplayControl){
        if (null == sceneDisplayControl){
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] illegal parameters");
            return null;
        }

        ViewGroup controlView = null;

        final ISceneDisplayControl sceneControl = sceneDisplayControl;
        final ViewGroup root = sceneControl.controlView();
        final Activity activityRef = sceneControl.activityReference();

        if(activityRef == null || root == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] activityRef or root is null ");
            return null;
        }
        LayoutInflater inflater = activityRef.getLayoutInflater();
        if(inflater == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] inflater is null ");
            return null;
        }
        //inflate layout
        controlView = (ViewGroup) inflater.inflate(R.layout.specific_gallery_fullscreen_content_type_indicator, root, false);

        //modify width/height
        int indicatorWidth = LayoutConstants.getContinuousShotIndicatorWidth(activityRef);
        // The indicator button is square, both sides set from the continuous-shot indicator width.
        int indicatorHeight = indicatorWidth;
        HtcImageButton indicatorButton1 = (HtcImageButton) controlView.findViewById(R.id.fullscreen_button);
        if(indicatorButton1 != null){
            ViewGroup.LayoutParams indicatorButtonParam = indicatorButton1.getLayoutParams();
            if(indicatorButtonParam!=null){
                indicatorButtonParam.width = indicatorWidth;
                indicatorButtonParam.height = indicatorHeight;
            }
        }

        //add to root
        root.addView(controlView);

        // The inflated view has already been added to the scene's control view, so the caller only
        // needs to keep the reference.
        return controlView;

    }

    private void removeContentTypeIndicatorViewFromParent(ViewGroup indicator) {
        if(indicator != null ){
            // Detaches the indicator only if its parent is a ViewGroup; a detached view is left as
            // it is.
            ViewParent parent = indicator.getParent();
            if(parent instanceof ViewGroup){
                ((ViewGroup)parent).removeView(indicator);
            }
        }
    }

    private void launchPanoramaViewer(){
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] + ");

        if(mSceneControl == null || mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] illegal parameter ! ");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] activity is null! ");
            return;
        }

        int indexContentTypeShowing = mMainView.getSelectedItemPosition();
        GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(indexContentTypeShowing);
        if(img != null&&img.isPanoramaPlus()){
            boolean enableFrameCapture = true;
            GalleryCollection coll = ((MediaListAdapter)mAdapter).getCollection();
            // Frame capture is offered only when browsing a real collection; a single-item
            // collection turns it off.
            if(coll instanceof SingleCollection){
                enableFrameCapture = false;
            }
            MenuManager.launchPanoramaViewer(activity, img, enableFrameCapture);

        }else{
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] image is null or image is not isPanoramaPlus ");
            return;
        }
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] -");

    }

    private void launch3DMacroViewer(){
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] + ");

        if(mSceneControl == null || mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] illegal parameter ! ");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if(activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] activity is null! ");
            return;
        }

        int indexContentTypeShowing = mMainView.getSelectedItemPosition();
        GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(indexContentTypeShowing);
        // Opens the 3D macro viewer only when the selected item is flagged as 3D macro.
        if(img != null&&img.is3DMacro()){
            MenuManager.launch3DMacroViewer(activity, img);

        }else{
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] image is null or image is not is3DMacro ");
            return;
        }
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] -");

    }

    /**
     * Runs when the 20063 message arrives after the camera feature query, because dual-lens
     * eligibility depends on that answer.
     */
    private void invalidateDuoLensIndicator(){
        GalleryMedia img = getStartupImageForIndicator();
        boolean bIsDualLensPhoto = false;
        if(null != img){
            bIsDualLensPhoto = img.isDualLens();
        }

        if(null != img && bIsDualLensPhoto){
            // The indicator is shown when the view is not zoomed in full screen, or when the
            // control bars are up.
            boolean controlBarShowing = (null != mMainView && !mMainView.isFullScreenAndZoomed())
                                            || isControlBarShowing();
            if(controlBarShowing){
                showContentTypeIndicator_inUIThread(true, img);
            }

        }
    }

    private static void initContentTypeButton(HtcImageButton contentTypeButton, View.OnClickListener listener, boolean bBackgroundResource, boolean bColorOn,
            boolean bSetClickable, int contentTypeButtonImageResourceId) {
        if (null != contentTypeButton) {
            // Clickability and focusability move together, so badge-only indicators can be neither
            // tapped nor reached by the keypad.
            contentTypeButton.setClickable(bSetClickable);
            contentTypeButton.setFocusable(bSetClickable);
            contentTypeButton.setImageResource(contentTypeButtonImageResourceId);

            if (bBackgroundResource) {
                contentTypeButton.setBackgroundResource(CustSkinnable.getDrawable_GalleryBtnLeft());
            } else {
                // Resource id 0 removes the background for badge-style indicators.
                contentTypeButton.setBackgroundResource(0);
            }

            // A null listener leaves the button's current listener in place.
            if (null != listener) {
                contentTypeButton.setOnClickListener(listener);
            }

            contentTypeButton.setColorOn(bColorOn);
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initContentTypeButton] illegal parameters");
        }
    }

    @Override
    public String adapterIdentity() {
        return "MediaListAdapter";
    }

    protected GalleryMedia getStartupImageForIndicator() {
        GalleryMedia startupImage = null;

        MediaListAdapter galleryAdapter = (MediaListAdapter) mAdapter;
        FullFilmView gallerySlot = mMainView;

        if (galleryAdapter != null && gallerySlot != null) {
            // Single-item collections never get an indicator item, so this returns null for them.
            if (!(galleryAdapter.getCollection() instanceof SingleCollection)) {
                // The startup index is used exactly once, then reset to -1, so later calls follow
                // the view's selection.
                if (mStartupIndex != -1) {
                    startupImage = galleryAdapter.getItem(mStartupIndex);
                    mStartupIndex = -1;
                } else {
                    startupImage = galleryAdapter.getItem(gallerySlot.getSelectedItemPosition());
                }
            }
        }
        return startupImage;
    }

    @Override
    protected boolean defaultControlBarOn() {
        // The viewer opens with the control bars hidden.
        return false;
    }

    @Override
    public boolean enableFullScreen() {
        return true;
    }

    @Override
    public final void onEnterFullscreenMode() {
        // onActivityResult can arrange for the bars to stay up once after returning from an edit;
        // otherwise entering full screen hides them.
        if (null != actionBar() && null != mControlBarMgr) {
            if (mSkipHideControlBarFlow) {
                mSkipHideControlBarFlow = false;
            } else {
                mControlBarMgr.hideControlBars();
            }
        }
    }

    /**
     * Show drm file name bar.
     *
     * @param bIsShow status of drm file name bar.
     * @param bForce if true, the bar is hidden even when it would otherwise stay visible.
     */
    private void showDrmFileNameBar(final boolean bIsShow, final boolean bForce) {
        // Posts to the scene's handler, so the bar is created and changed there whichever thread
        // asks.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                doShowDrmFileNameBar(bIsShow, bForce);
            }
        });
    }

    private void doShowDrmFileNameBar(boolean bIsShow, boolean bForce) {
        // The bar is built lazily on first use and added to the control view with layout params
        // placed for the current configuration.
        if (null == mDrmFileNameBar) {
            if (null == mSceneControl) {
                return;
            }

            Activity curActivity = mSceneControl.activityReference();
            if (null == curActivity) {
                return;
            }

            mDrmFileNameBar = new DrmFileNameBar(3, curActivity,
                    R.layout.specific_gallery_onscreen_bar_drm);

            final ImageView topDiv = (ImageView) mDrmFileNameBar.getView(R.id.onscreen_bar_drm_top_divider);
            if (topDiv != null) {
                topDiv.setBackgroundResource(R.drawable.common_b_div);
            }

            final ViewGroup parent = mSceneControl.controlView();
            if (null != parent) {
                updateDrmFileNameBarLayoutParams(curActivity.getResources().getConfiguration());
                parent.addView(mDrmFileNameBar.getRootView(), mDrmFileNameBar.getLayoutParams());
            }
        }

        if (mDrmFileNameBar == null || mAdapter == null) {
            return;
        }

        // Visibility follows the item under the view at the time the post runs, not at the time of
        // the request.
        final GalleryMedia mediaAtCurrentIndex = ((MediaListAdapter) mAdapter).getItem(mMainView.getSelectedItemPosition());
        if (mediaAtCurrentIndex != null && mediaAtCurrentIndex.isDrm()) {
            if (bIsShow) {
                mDrmFileNameBar.setVisibility(View.VISIBLE);
            } else {
                boolean isForwardLockedFile = false;
                final ImageManager.DrmMedia drmMediaAt = (ImageManager.DrmMedia) mediaAtCurrentIndex;
                if (drmMediaAt.getDrmType() == 1) {
                    isForwardLockedFile = true;
                }

                // A hide request removes the bar only if the item's rights were already consumed,
                // the item is forward-locked (DRM type 1), or bForce is set; otherwise a DRM bar
                // stays on screen.
                if (mDrmDecoded || isForwardLockedFile || bForce) {
                    mDrmFileNameBar.setVisibility(View.GONE);
                }
            }
        } else {
            // No DRM media at the current index, so hide the DRM file name bar.
            mDrmFileNameBar.setVisibility(View.GONE);
        }
    }

    private void updateDrmFileNameBarLayoutParams(Configuration configuration) {
        if (mDrmFileNameBar != null && configuration != null) {
            // Uses the same footer-position rule as updateLayoutParams, and also sets LEFT_OF the
            // footer when the footer sits at the side, so the bar does not run under it.
            ControlBarContainer footer = getFooterContainer();
            if (footer == null) {
                return;
            }

            GalleryFooterBar<?> footerBar = getFooterBar();
            if (footerBar == null) {
                return;
            }

            boolean isFooterBarInTheBottom = true;

            final int displayMode = footerBar.getDisplayMode();
            final int orientation = configuration.orientation;

            // Any exception while setting rules is logged and leaves the bar where it was.
            try {
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (displayMode == 1) {
                        isFooterBarInTheBottom = false;
                    }
                } else {
                    if (displayMode == 0 || displayMode == 1) {
                        isFooterBarInTheBottom = false;
                    }
                }

                RelativeLayout.LayoutParams lp = mDrmFileNameBar.getLayoutParams();

                if (isFooterBarInTheBottom) {
                    lp.addRule(RelativeLayout.ABOVE, footer.getId());
                    lp.addRule(RelativeLayout.LEFT_OF, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                } else {
                    lp.addRule(RelativeLayout.ABOVE, 0);
                    lp.addRule(RelativeLayout.LEFT_OF, footer.getId());
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[updateDrmFileNameBarLayoutParams] exception: " + e);
            }
        }
    }

    @Override
    public String onUpdateActionBarTitle() {
        String strTitle = null;
        MediaListAdapter albumAdapter = (MediaListAdapter) mAdapter;
        if (null == albumAdapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarTitle]adapter is null");
        } else {
            // The title is the collection's display name; it stays null when there is no adapter
            // or collection.
            GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
            if (collection != null) {
                strTitle = collection.getDisplayName();
            }
        }
        return strTitle;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String strTitle = null;
        MediaListAdapter albumAdapter = (MediaListAdapter) mAdapter;
        if (null == albumAdapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarSecondaryTitle]adapter is null");
        } else {
            GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
            if (collection != null) {
                // One-based position over the collection's photo count, for example index 0 of 12
                // gives "1/12".
                strTitle = mMainView.getSelectedItemPosition() + 1 + "/" + collection.getPhotoCount();
            }
        }
        return strTitle;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        // The action bar back button releases any adapter lock and then leaves the same way as the
        // back handler does, without the unzoom step.
        unlockAdapterIHT();
        onBack();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is rebuilt from scratch on every prepare call, and single-item collections get
        // no items at all.
        menu.clear();

        if (!(((MediaListAdapter) mAdapter).getCollection() instanceof SingleCollection)) {
            if (CustFeatureItem.enableChinaSenseCustomization()) {
                onPreparePhoneOptionsMenuForChinaSense(menu);
            } else {
                onPreparePhoneOptionsMenu(menu);
            }
        }

        // Refreshes the DRM bar's text to the current item's display name whenever the menu is
        // prepared.
        if (null != mDrmFileNameBar && null != mAdapter && null != mMainView) {
            final GalleryMedia mediaAtCurrentIndex = ((MediaListAdapter) mAdapter)
                    .getItem(mMainView.getSelectedItemPosition());
            if (null != mediaAtCurrentIndex && mediaAtCurrentIndex.isDrm()) {

                final String strDrmTitle = mediaAtCurrentIndex.getDisplayName();
                mDrmFileNameBar.setText(R.id.onscreen_bar_drm_txt_1x1, strDrmTitle);
            }
        }

        // Returns false even after adding items.
        return false;
    }

    private void onPreparePhoneOptionsMenuForChinaSense(Menu menu) {
        if (null == mSceneControl || null == mSceneControl.activityReference()) {
            Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get context");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        activity.getApplicationContext();
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get adapter");
            return;
        }

        int pos = mMainView.getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(pos);
        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get image at index " + pos);
            return;
        }

        // Preparing the menu also refreshes the shared current-item record.
        synchronized (mCompareGalleryMedia) {
            mCompareGalleryMedia.update(image);
        }

        {
            // Camera button
            MenuItem item = menu.add(Menu.NONE, 3, 0, R.string.header_bar_camera);
            // This menu holds only the camera action, shown in the action bar.
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
            }
        }

        if (image.isCorrupted()) {
        }
    }

    protected void onPreparePhoneOptionsMenu(Menu menu) {
        if (null == mSceneControl || null == mSceneControl.activityReference()) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get context");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        Context context = activity.getApplicationContext();
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get adapter");
            return;
        }

        int pos = mMainView.getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(pos);
        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get image at index " + pos);
            return;
        }

        // Windows Media DRM video is never offered for sharing, even when the item itself reports
        // it can be shared.
        boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
        boolean isSharable = (image.isSharable() && !isWMDrm);
        if (isSharable) {
            {
                MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.footer_bar_share);
                if (null != item) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());
                }
            }

        }

        {   // Camera button
            MenuItem item = menu.add(Menu.NONE, 3, 0, R.string.header_bar_camera);
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
            }
        }

        // A corrupted file gets only the share and camera items.
        if (image.isCorrupted()) {
            // a corrupted file gets no further items
        } else {
            GalleryCollection collection = adapter.getCollection();
            if (null == collection) {
                return;
            }

            // Records the item this menu was built for, so onOptionsItemSelected acts on it even
            // if the selection moves.
            synchronized (mCompareGalleryMedia) {
                mCompareGalleryMedia.update(image);
            }

            // Each set bit in the mask from makeMoreMenuExclusion hides one item; the checks below
            // read bits 0x1, 0x4, 0x20, 0x40, 0x80, 0x400, 0x40000, 0x100000, 0x200000, 0x1000000,
            // 0x10000000 and 0x20000000.
            int exclusion = makeMoreMenuExclusion(image, collection, context);

            // The media output item is added here for local items when print is excluded, and in
            // the image branch below when print is allowed. Since those conditions differ only in
            // bit 0x40000, an image gets the item at most once.
            if (0 == (exclusion & 0x1) && 0 != (exclusion & 0x40000)) {
                DLNAHelper.addMediaOutputButton(context, menu);
            }

            boolean canSetFavorite = MenuManager.canSetFavorite(image, collection);
            if (canSetFavorite) {
                menu.add(Menu.NONE, 28, 0, R.string.gallery_menu_my_favorite);
            }

            // Set as is offered for images that are not Zoe items and are not blocked by bit 0x4.
            if (!image.isVideo() && 0 == (exclusion & 0x4) && !image.isZoe()) {
                menu.add(Menu.NONE, 7, 0, R.string.footer_bar_setas);
            }

            if (0 == (exclusion & 0x1000000)) {
                menu.add(Menu.NONE, 71, 0, R.string.gallery_menu_add_to_album);
            }

            if (0 == (exclusion & 0x20000000)) {
                menu.add(Menu.NONE, 101, 0, R.string.gallery_menu_add_tags);
            }

            if (image.supportVisualSearch(context)) {
                menu.add(Menu.NONE, 91, 0, R.string.gallery_menu_visual_search);
            }

            if (collection.supportEditDate()) {
                if (0 == (exclusion & 0x10000000)) {
                    menu.add(Menu.NONE, 98, 0, R.string.gallery_edit_date);
                }
            }

            // Videos get move, copy, map (only if they have a location) and details. Images also
            // get print, rotate and protection info, and the map item gated only by bit 0x400.
            if (image.isVideo()) {
                if (0 == (exclusion & 0x100000)) {
                    menu.add(Menu.NONE, 62, 0, R.string.gallery_comm_va_move_to);
                }
                if (0 == (exclusion & 0x200000)) {
                    menu.add(Menu.NONE, 63, 0, R.string.menu_copy_to);
                }
                if (0 == (exclusion & 0x400) && image.hasLatLong()) {
                    menu.add(Menu.NONE, 27, 0, R.string.footer_bar_show_on_map);
                }
                if (0 == (exclusion & 0x40)) {
                    menu.add(Menu.NONE, 11, 0, R.string.footer_bar_details);
                }
            } else {
                if (0 == (exclusion & 0x100000)) {
                    menu.add(Menu.NONE, 62, 0, R.string.gallery_comm_va_move_to);
                }
                if (0 == (exclusion & 0x200000)) {
                    menu.add(Menu.NONE, 63, 0, R.string.menu_copy_to);
                }

                if (0 == (exclusion & 0x40000)) {
                    if (0 == (exclusion & 0x1)) {
                        DLNAHelper.addMediaOutputButton(context, menu);
                    }
                    menu.add(Menu.NONE, 18, 0, R.string.gallery_menu_google_cloud_print);
                }

                if (0 == (exclusion & 0x400)) {
                    menu.add(Menu.NONE, 27, 0, R.string.footer_bar_show_on_map);
                }
                if (0 == (exclusion & 0x20)) {
                    // Rotate is present only when bit 0x20 is clear, which makeMoreMenuExclusion
                    // allows only for non-DRM images under the customization checked there.
                    menu.add(Menu.NONE, 103, 0, R.string.meun_rotate);
                }
                if (0 == (exclusion & 0x80)) {
                    menu.add(Menu.NONE, 12, 0, R.string.footer_bar_protection_info);
                }
                if (0 == (exclusion & 0x40)) {
                    menu.add(Menu.NONE, 11, 0, R.string.footer_bar_details);
                }

            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (null == mSceneControl) {
            if (Constants.DEBUG) {
                Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get SceneControl");
            }
            return false;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            if (Constants.DEBUG) {
                Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get activity");
            }
            return false;
        }

        // Also gives up when activityLifeCycle reports state 7.
        if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7) {
            if (Constants.DEBUG) {
                Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] the activity is Finishing or destroyed");
            }
            return false;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == mMainView || null == adapter) {
            return false;
        }

        int pos = mMainView.getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(pos);
        // Acts on the item the menu was built for if it is still in the adapter at a new position;
        // otherwise it uses the selected item.
        synchronized (mCompareGalleryMedia) {
            int posAfterUpdate = adapter.getMediaIndex(mCompareGalleryMedia);
            if (posAfterUpdate > -1) {
                pos = posAfterUpdate;
                image = adapter.getItem(pos);
            }
        }

        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected]can't get image at index " + pos);
            return false;
        }

        // Items in group 12345 are consumed without action.
        if (item.getGroupId() == 12345) {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected] should use share via activity");
            return true;
        }

        switch (item.getItemId()) {
        case 1:
            onShare(activity, image);
            break;

        case 3:
            onCamera();
            break;

        case 28:
            onHighlight(pos, image);
            break;

        case 62:
            // Move and copy return whether a folder picker was opened; the other actions always
            // report the item handled.
            return onMove(pos, image);

        case 63:
            return onCopy(pos, image);

        case 101:
            onAddTag(image, activity);
            break;

        case 91:
            AlbumLauncher.gotoVisualSearch(activity, image.getUri());
            break;

        case 98:
            // Request code 5225 brings the editor's result back to the edit-date branch of
            // onActivityResult.
            EditDateActivity.launch(activity, adapter.getCollection(), image, false, 5225);
            break;

        case 71:
            startVirtualOperation(10001, (AlbumCollection) adapter.getCollection(), image);
            break;

        case 27:
            onShowOnMap(pos, image);
            break;

        case 7:
            onSetAs(pos, image);
            break;

        case 18:
            onPrint(pos, image);
            break;

        case 12:
            onProtectionInfo(pos, image);
            break;

        case 11:
            onDetails(pos, image);
            break;

        case 78:
            onMediaOutput();
            break;

        default:
            break;
        }

        return true;
    }

    private void resetRotateDegree(int id) {
        // Does nothing unless a rotation made only in the view is pending. An index outside the
        // adapter drops the pending rotation without restoring it.
        if (mIsRotated) {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (null != adapter && id >= 0 && id < adapter.getCount()) {
                // Puts the remembered original degree back, passing false so that this scene's
                // notifyDataChangedAt also drops the thumbnail texture.
                updateMainViewAndAdapterForImageRotate(adapter, mOriginalDegree, id, false);
            } else {
                Log.d("SceneLocalPhotoFullscreen", "[resetRotateDegree] fail to reset rotate, id=" + id + " adapter=" + adapter);
            }

            mIsRotated = false;
            mOriginalDegree = 0;
            mRotateImage = null;
        }
    }

    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        boolean bResult = super.onPrepareAnimation(nAnimState);

        // The transition runs only when the grid scene is in the stack; a viewer opened without it
        // skips the animation.
        mIsFromGridView = mSceneControl.isSceneExist(getThumbnailSceneId());
        if (!mIsFromGridView) {
            bResult = false;
        }

        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPrepareAnimation]2: " + sceneIdentity() + " : " + bResult);
        }
        // No auto-hide may fire during the transition.
        onRemoveMessage(20028);
        return bResult;
    }

	@Override
	public Bundle onCreateAnimation(int nAnimState) {
		Bundle bundle = super.onCreateAnimation(nAnimState);
		
		mAnimationState = nAnimState;
		final FullFilmView view = mMainView;
		final ISceneDisplayControl sceneControl = mSceneControl;

		if (view != null && sceneControl != null) {
			final int idx = view.getSelectedItemPosition();

			// When the selected image's texture is not ready yet, a thread polls every 16 ms until
			// it is ready or the counter passes 256, which is at most 17 sleeps or about 272 ms.
			// Then the animation is declared ready anyway and the preparator is paused.
			if(view.queryItemImageTexture(idx) == null) {
				// Poll for the selected texture in 16 ms steps before notifying that the animation is ready.
				Thread t = new Thread(new Runnable() {
					public void run() {
						int i=0;
						for(; view.queryItemImageTexture(idx) == null && i < 257; i+=16) {
							try {
								Thread.sleep(16);
							} catch(Exception e) {}
						}
						// Ready is signalled after the wait, whether the texture arrived or not.
						sceneControl.onNotifyAnimationReady();
						FullFilmView mainView = mMainView;
						if(mainView != null)
							mainView.resumePreparator(false);
						if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: "+ i);
					}
				});
				t.start();
			} else {
				sceneControl.onNotifyAnimationReady();
				mMainView.resumePreparator(false);
				if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: 0");
			}
			
			switch (nAnimState) {
			case 2:
				// For animation state 2 the indicator hide replaces any pending show, and 20048
				// replaces any pending 20047.
				onRemoveMessage(20042);
				onPostMessage(20043, null, 0);
				onRemoveMessage(20047);
				onPostMessage(20048, null, 0);
				break;
			}	
		} else {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][onCreateAnimation] view or sceneControl is null ");
		}        
		return bundle;
	}	

	@Override
	public void onAnimationEnd(int nAnimState) {
		super.onAnimationEnd(nAnimState);

		switch (nAnimState) {
		case 0:
		case 1: {
			// After animation states 0 and 1, the preparator resumes and any pending auto-hide is
			// dropped.
			mMainView.resumePreparator(true);
			onRemoveMessage(20028);
			break;
		}
		}
	}

	private boolean onMove(int position, GalleryMedia galleryMedia){
		boolean ret = false;
		if(mSceneControl == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] mSceneControl=null");
		}else{
			Activity activity = mSceneControl.activityReference();
			if(activity == null){
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] activity=null");
			} else if(!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)) {
				// There is no other file operation in processing.
				ret = false;
				// Nothing happens while a move is already running. Otherwise the manager is
				// created if needed, set to move and the folder picker opened; the picker's result
				// comes back to onActivityResult with code 5208.
				initFileOperationManager();
				if(mFileOPMgr != null){
					mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
					openFileOperationFolderSelector(activity, position, galleryMedia);
					ret = true;
				}
			}
		}
		return ret;
	}

	private boolean onCopy(int position, GalleryMedia galleryMedia){
		boolean ret = false;
		if(mSceneControl == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] mSceneControl=null");
		}else{
			Activity activity = mSceneControl.activityReference();
			if(activity == null){
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] activity=null");
			} else if(!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)) {
				// There is no other file operation in processing.
				ret = false;
				// Same flow as onMove, with the copy operation type.
				initFileOperationManager();
				if(mFileOPMgr != null){
					mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
					openFileOperationFolderSelector(activity, position, galleryMedia);
					ret = true;
				}
			}
		}
		return ret;
	}

	private void onAddTag(final GalleryMedia image, final Activity activity){
		final Bundle bundle = new Bundle();
		// The tag screen opens in multi-tag mode, shows and queries the item's current tags, and
		// receives the item both as its raw data and as the selected media.
		bundle.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
		bundle.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, true);
		bundle.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, true);
		bundle.putParcelable(AddTagsActivity.KEY_ORIGINAL_TAG_SOURCE_MEDIA, image.getData());
		bundle.putParcelable("key_selected_media", image );
		VirtualAlbumOperationManager.startVirtualOperation(activity, 10005, (AlbumCollection)((MediaListAdapter)mAdapter).getCollection(), image, bundle);
	}

	private void onRotateClockwise( GalleryMedia image , MediaListAdapter adapter , int position) {
		// The first tap remembers the item's current degree and the item itself. Each tap adds 90,
		// so from 0 the degree goes to 90 and then 180; only the view and adapter change, and
		// resetRotateDegree can undo it.
		int degree = image.getDegreesRotated();
		if (!mIsRotated) {
			mIsRotated = true;
			mOriginalDegree = degree;
			mRotateImage = image;
		}
		degree = degree + 90;
		updateMainViewAndAdapterForImageRotate(adapter,degree,position,false);
	}


	@Override
	public void onControlButtonClick(ControlButton<?> button) {			
		if (mSceneControl == null) {
			if (Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen","[onControlButtonClick] can't get SceneControl");
			return;
		}
		final Activity activity = mSceneControl.activityReference();			
		if (activity == null) {
			if (Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen","[onControlButtonClick] can't get activity");
			return;
		}

		// Ignores clicks while the activity is finishing or activityLifeCycle reports 7.
		if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7) {
			if (Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen","[onControlButtonClick] the activity is Finishing or destroyed");
			return;
		}

		final MediaListAdapter adapter = (MediaListAdapter)mAdapter;

		if (null == mMainView || adapter == null) {
			return;
		}
		
		int position = mMainView.getSelectedItemPosition();
		GalleryMedia image = adapter.getItem(position);
		// Acts on the item last recorded if it is still in the adapter, so the action follows the
		// item even if positions changed.
		synchronized (mCompareGalleryMedia) {
			int newPos = adapter.getMediaIndex(mCompareGalleryMedia);
			if (newPos > -1) {
				position = newPos;
				image = adapter.getItem(newPos);
			}
		}

		if (image == null) {
			Log.d("SceneLocalPhotoFullscreen", "[onControlButtonClick] image is null");
			return;
		}

		// Buttons in group 1 are consumed without action.
		if (1 == button.getGroupId()) {
			Log.d("SceneLocalPhotoFullscreen", "[onControlButtonClick] should use share via activity");
			return;
		}

		switch (button.getId()) {
		case 1:
			onShare(activity, image);
			break;
		case 2:
			onDelete(position, image);
			break;
		case 10:
			// Opens the editor, then prepares an intro screen through GalleryIntroduceHelper with
			// the values 1 and 2.
			showEdit(button, position, image);
			if (mSceneControl != null)
				GalleryIntroduceHelper.prepareGalleryIntro(
						mSceneControl.activityReference(),
						1,
						2);
			break;
		case 3:
			onCamera();
			break;
		case 27:
			onShowOnMap(position, image);
			break;
		case 7:
			onSetAs(position, image);
			break;
		case 17:{
			// Rebuilds the More button's pop-up list for the current item each time it is pressed.
			if(button != null){
				button.clearBubble();
				showMoreButton(activity.getApplicationContext(), image, adapter.getCollection(), button);
			}
		}
			break;
		case 14:
			onTrim(position,image);
			break;
		case 28:
			onHighlight(position, image);
			break;
		case 63:
			onCopy(position, image);
			break;
		case 62:
			onMove(position, image);
			break;
		case 95:
			// A successful download request, one whose id is not -1, brings back the system UI.
			long downloadID = PPDownloadUtil.requestPhysicalFileDownload(activity, position, image);
			if (-1L != downloadID)
				WindowHelper.showSystemUI(activity);
			break;
		case 71:
			startVirtualOperation(10001, (AlbumCollection)adapter.getCollection(), image);
			break;
		case 78:
			onMediaOutput();
			break;
			
		case 18:
			onPrint(position, image);
			break;
		case 91:
			AlbumLauncher.gotoVisualSearch(activity, image.getUri());
			break;
		case 98:
			EditDateActivity.launch(activity,adapter.getCollection(), image,false,5225);
			break;
		case 11:
			onDetails(position ,image );
			break;
		case 12:
			onProtectionInfo(position ,image );
			break;
		case 103:
			onRotateClockwise( image , adapter , position);
			break;
		default:
			// Ids 300 to 400 belong to creator plugins found by GetPluginListTask.
			if(isCreateViewControlButtonID(button.getId())) {
				handleCreatorPackage(button.getId(),image,adapter);
			}
			break;
		}
	}
	private void handleCreatorPackage(int id,GalleryMedia image ,MediaListAdapter adapter) {
		if(image == null || adapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: parameter is null");
			return ;
		}
		Uri uri = image.getUri();
		String type = image.getMimeType();
		if(uri != null && type != null) {
			PagerTabSpecWrapper item = null;
			// Finds the plugin whose control id matches the pressed button; unknown ids do
			// nothing.
			if(mPluginList != null) {
				for(PagerTabSpecWrapper spec : mPluginList ) {
					if(spec != null && id == spec.getControlID()) {
						item = spec;
						break;
					}
				}
			}
			if(item == null) {
				Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: item is null");
				return;
			}
			Intent tempIntent = new Intent();
			tempIntent.setDataAndType(uri, type);
			// A rotation made only in the view is not passed on: while it is pending, the plugin
			// gets the original degree.
			int degree = image.getDegreesRotated();
			if (true == mIsRotated) {
				degree = mOriginalDegree;
			}
			tempIntent.putExtra("degree", degree);
			// Cloud items go first through the online processor with operation 2, and its listener
			// calls gotoCreator when the result is ready. The manager is created here if
			// onBindAdapter has not made one.
			if(image.isCloud()) {
				if(mOnlineImageProcessorManager == null ) {
					mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(),mSceneControl.mfragmentReference(),(ObserverAdapter)mAdapter,mOnlineImageProcessorListener);
				}
				mOnlineImageProcessorListener.setControlButtonIDAndSpec(id, item);
				mOnlineImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);

			}
			else if(!item.supportZoe() && image.isZoe()) {
				if(mZoeImageProcessorManager == null ) {
					mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(),mSceneControl.mfragmentReference(),(ObserverAdapter)mAdapter,mZoeImageProcessorListener);
				}
				// Zoe items sent to a plugin that cannot take Zoe go through the Zoe processor
				// with extraction index -1 and convert type 2 first.
				tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
				tempIntent.putExtra("zoe_convert_type", 2);
				mZoeImageProcessorListener.setControlButtonIDAndSpec(id, item);
				mZoeImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);

			}
			else {
				// Other items launch the plugin at once, with the collection's exported bundle;
				// gotoCreator does nothing if that bundle is null.
				GalleryCollection galleryCollection = adapter.getCollection();
				Bundle bundleOfShareBubble = null;
				if(galleryCollection != null) {
					bundleOfShareBubble = galleryCollection.getExportedBundle();
				}
				gotoCreator(uri, type,item, bundleOfShareBubble, degree);
			}
		} else {
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage] uri or type is null");
		}
	}
	private void showMoreButton(Context context, GalleryMedia image , GalleryCollection collection ,ControlButton<?> button) {
		if(context == null || image == null || collection == null || button == null){
			Log.w("SceneLocalPhotoFullscreen", "[showMoreButton] parameter is null");
			return;
		}
		// Fills the pop-up with the same items and the same exclusion rules as
		// onPreparePhoneOptionsMenu, as bubbles on the button instead of menu items.
		int exclusion = makeMoreMenuExclusion(image, collection, context);		
		if ((exclusion & 0x1) == 0 && (exclusion & 0x40000) != 0) {
			DLNAHelper.addMediaOutputButton(context, button);
		}

		if (MenuManager.canSetFavorite(image, collection)) {
			button.addBubble(28, 0, R.string.gallery_menu_my_favorite);
		}
		if(!image.isVideo()  && (exclusion&0x4) == 0){

			if(!image.isZoe())
			{
				button.addBubble(7, 0, R.string.footer_bar_setas);
			}
		}
		if((exclusion&0x1000000) == 0){
			button.addBubble(71, 0, R.string.gallery_menu_add_to_album);
		}
		if((exclusion&0x20000000) == 0) {
			button.addBubble(101, 0, R.string.gallery_menu_add_tags);
		}
		if ( image.supportVisualSearch(context) ){
			button.addBubble(91, 0, R.string.gallery_menu_visual_search);
		}
		if(collection.supportEditDate() && (exclusion&0x10000000) == 0){
			button.addBubble(98, 0 ,R.string.gallery_edit_date);
		}

		if(image.isVideo()) {
			if((exclusion&0x100000)==0){
				button.addBubble(62, 0 , R.string.gallery_comm_va_move_to);
			}
			if((exclusion&0x200000)==0){
				button.addBubble(63, 0, R.string.menu_copy_to);
			}
			if((exclusion & 0x400) == 0){
				if (image.hasLatLong()) {
					button.addBubble(27, 0, R.string.footer_bar_show_on_map);
				}
			}
			if((exclusion&0x40) == 0) {
				button.addBubble(11, 0,R.string.footer_bar_details);
			}
		} else {
			if((exclusion&0x100000)==0){
				button.addBubble(62, 0, R.string.gallery_comm_va_move_to);
			}
			if((exclusion&0x200000)==0){
				button.addBubble(63, 0, R.string.menu_copy_to);
			}

			if((exclusion & 0x40000) == 0){
				if((exclusion & 0x1) == 0){
					DLNAHelper.addMediaOutputButton(context, button);
				}
				button.addBubble(18, 0,R.string.gallery_menu_google_cloud_print);
			}
			if((exclusion & 0x400) == 0){
				button.addBubble(27, 0, R.string.footer_bar_show_on_map);
			}
			if((exclusion&0x20) == 0){
				button.addBubble(103, 0, R.string.meun_rotate);
			}
			if((exclusion&0x80) == 0){
				button.addBubble(12, 0, R.string.footer_bar_protection_info);
			}
			if((exclusion & 0x40) == 0) {
				button.addBubble(11, 0,R.string.footer_bar_details);
			}
		}
	}



	private void openFileOperationFolderSelector(Activity activity, int position, GalleryMedia selectedImage){
		if(activity == null){
			if(Constants.DEBUG)Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the activity refernece is null.");
			return;
		}
		if(selectedImage == null){
			if(Constants.DEBUG)Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the selected image is null.");
			return;
		}
		ArrayList<Uri> selectedImageList = new ArrayList<Uri>();
		selectedImageList.add(selectedImage.getUri());
		ArrayList<Integer> imagePositionIndexList = new ArrayList<Integer>();
		imagePositionIndexList.add(position);
		MediaListAdapter adapter = (MediaListAdapter)mAdapter;
		GalleryCollection collectionInfo = (AlbumCollection)adapter.getCollection();
		// The picker gets one Uri and its position; the chosen folder comes back through
		// onActivityResult with code 5208.
		if(mFileOPMgr != null)mFileOPMgr.callFileOperationFolderSelector(activity, collectionInfo, selectedImageList, imagePositionIndexList);
	}

	private void initFileOperationManager(){
		if(mSceneControl == null){
			Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initFileOperationManager] scene control is null.");
		} else {
			Fragment fragment = mSceneControl.mfragmentReference();
			// Creates the manager only once, and only when a fragment and an adapter exist;
			// callers must check mFileOPMgr for null afterwards.
			if(mFileOPMgr == null && fragment != null && mAdapter != null)
				mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter)mAdapter).getCollectionManager(), new FileOperationListener());
		}
	}
	protected GalleryCollection prepareswitchToBurst(final Context context, final String data, final String bubblename,
			final Bundle argument, final GalleryCollection oldCollection) {
		// Protected factories let subclasses supply other collection types and scene ids for the
		// burst, selfie and Zoe screens.
		return new BurstShotCollection(context, data, bubblename);
	}
	protected GalleryCollection prepareswitchToSelfie(final Context context, final String cameraData,
			final Bundle argument , final GalleryCollection oldCollection) {
		return new SelfieCollection(context, cameraData);
	}
	protected GalleryCollection prepareSwitchToZoe(final Context context, final String zoeData,
			final Bundle argument , final GalleryCollection oldCollection) {
		Bundle bundler = (argument == null) ? new Bundle() : argument;
		bundler.putString("folder_type", "com.htc.HTCAlbum.ZOE");
		return new ZoeCollection(context,zoeData);
	}
	protected String getBurstShotSceneId() {
		return "SceneLocalPhotoBurstShot";
	}
	protected String getSelfieSceneId() {
		return "SceneLocalPhotoSelfie";
	}
	protected String getZoeFramesSceneId() {
		return "SceneLocalPhotoZoeFrames";
	}

    
    private void switchToContinuousShot() {
    	Log.d("SceneLocalPhotoFullscreen", "[switchToContinuousShot] + ");
    	
        Context context = mSceneControl.activityReference();
    	if (context != null) {
    		GalleryCollection c = ((MediaListAdapter)mAdapter).getCollection();
    		int position = mMainView.getSelectedItemPosition();
    		GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(position);
    		// Only a continuous-shot cover opens the sub-scene; any other item is ignored.
    		if (image != null && image.isContinuousPhotoCover()) {
    			String bucketId = String.valueOf(image.getBucketId());
            	Log.d("SceneLocalPhotoFullscreen", "[switchToBurst]" + bucketId);
            	
            	String dataPath = image.getDataPath();
            	Bundle bundle = new Bundle();
            	GalleryCollection collection = null;
        		String nextSceneId = null;
         			
        		// Burst covers use the bucket id as data and the data path as name; selfie covers
        		// are keyed by their data path.
        		if (image.isBurstPhoto()) {
	     			// --------------------------- Continuous Shot ----------------------------------
            		collection = prepareswitchToBurst(context, bucketId, dataPath, bundle, c);
            		nextSceneId = getBurstShotSceneId();
            	} else if (image.isSelfie()) {
            		// --------------------------- Selfie Shot ----------------------------------
              		collection = prepareswitchToSelfie(context, dataPath, bundle, c);
                	nextSceneId = getSelfieSceneId();
            	}
            	bundle.putParcelable("collection_info", collection);
                // Textures, the tile decoder and the zoom are released before switching, as
                // onPause does.
                mMainView.purgeTextureMapsForMemory(true);
                // release decoder and textures before leaving the scene
                TileDecoder tileDecoder = mMainView.getTileDecoder();
                if (tileDecoder != null) {
                	tileDecoder.freeBitmapRegionDecoder();
                }
            	mMainView.purgeTileTextures();
            	
                if (mMainView.isFullScreenAndZoomed()) {
                	mMainView.unzoomCenter();
                }
                
                // Keeps a copy of the cover so onSendToForeground can tell whether it changed.
                mBrowsedBurstSelfieMedia = new GalleryMedia(image);

                mSceneControl.gotoScene(bundle, nextSceneId, false);
				Log.d("SceneLocalPhotoFullscreen", "[switchToContinuousShot] - ");

    		}
    	}
    }
    
    private void switchToZoe() {
    	Log.d("SceneLocalPhotoFullscreen", "[switchToZoe] + ");
    	
    	if (mSceneControl == null || mAdapter == null || mMainView == null) {
    		Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] mSceneControl / mAdapter / mMainView is null.");
    		return;
    	}
        
    	Context context = mSceneControl.activityReference();
        if(context == null) {
        	Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] context is null.");
        	return;
        }
        
        GalleryCollection c = ((MediaListAdapter)mAdapter).getCollection();
        int position = mMainView.getSelectedItemPosition();
        GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(position);
        if(image != null && image.isZoe()) {
            // Zoe items that are videos are marked as the second kind; the collection is then set
            // to show only videos for them, and only photos otherwise.
            boolean isZoeV2 = image.isVideo();
        	Log.d("SceneLocalPhotoFullscreen", "[switchToZoe]");
        	
        	String dataPath = image.getDataPath();
        	String mediaPath = dataPath;
        	Bundle bundle = new Bundle();
        	bundle.putParcelable("key_source_collection", c);
        	if (!image.isVideo() && image.isZoe()) {
        		// A Zoe photo's companion video path is looked up from its data path, while a Zoe
        		// video uses its own path.
        		mediaPath = ImageManager.getZoeVideo(dataPath);
        	}
           	bundle.putString("key_zoe_video_path", mediaPath);
           	GalleryCollection collection = prepareSwitchToZoe(context, dataPath, bundle, c);
           	if (collection instanceof ZoeCollection) {
           	    ((ZoeCollection)collection).setIsZoeV2(isZoeV2);
           	    if(!isZoeV2) {
                    ((ZoeCollection)collection).setZoePhotoOnly(true);
                    ((ZoeCollection)collection).setZoeVideoOnly(false);
           	    } else {
                    ((ZoeCollection)collection).setZoeVideoOnly(true);
                    ((ZoeCollection)collection).setZoePhotoOnly(false);
           	    }
            }
        	bundle.putParcelable("collection_info", collection);
            // Textures, decoder and zoom are released before the Zoe frames scene opens, as in
            // switchToContinuousShot.
            mMainView.purgeTextureMapsForMemory(true);
            // release decoder and textures before leaving the scene
            TileDecoder tileDecoder = mMainView.getTileDecoder();
            if (tileDecoder != null) {
            	tileDecoder.freeBitmapRegionDecoder();
            }
        	mMainView.purgeTileTextures();
        	
            if (mMainView.isFullScreenAndZoomed()) {
            	mMainView.unzoomCenter();
            }
        	
            mSceneControl.gotoScene(bundle, getZoeFramesSceneId(), false);

			Log.d("SceneLocalPhotoFullscreen", "[switchToZoe] - ");  
        }
    }
    
    private void launchDuoLensEditor() {
        Log.d("SceneLocalPhotoFullscreen", "[launchDuoLensEditor] + ");
        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[launchDuoLensEditor]null sceneControl");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null || activity.isFinishing()) { 
            Log.w("SceneLocalPhotoFullscreen", "[launchDuoLensEditor]null activity or activity finishing");
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (mMainView == null || adapter == null) {
            return;
        }

        int position = mMainView.getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(position);
        if (image == null || !image.isDualLens()) {
            return;
        }
        // The enhancer is asked to redirect and to hide its category list, and gets the item's
        // Uri, type, path and rotation.
        Bundle extras = new Bundle(2);
        extras.putBoolean("com_htc_photoenhancer_key_redirect", true);
        extras.putBoolean("com_htc_photoenhancer_key_show_category", false);
        MenuManager.launchEnhancerMode(activity, image.getUri(), image.getMimeType(), image.getDataPath(), image.getDegreesRotated(), extras);

        Log.d("SceneLocalPhotoFullscreen", "[launchDuoLensEditor] - ");
    }

    protected void showShare(Bundle bundle, GalleryMedia image) {
        Log.d("SceneLocalPhotoFullscreen", "[showShare] + ");

        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[showShareMenu] sceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null || activity.isFinishing()) { 
            Log.w("SceneLocalPhotoFullscreen", "[showShareMenu] activity is null or finishing");
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        FullFilmView mainView = mMainView;
        if (adapter == null || mainView == null ) {
            Log.w("SceneLocalPhotoFullscreen", "[showShareMenu] adapter/mainView is null");
            return;
        }
        
        if (image == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showShare]can't get image");
            return;
        }
        
        // The bundle is passed through unchanged and may be null, as it is from onShare.
        mShareManager.launchLocalSingleShare(activity, image, bundle);
        Log.d("SceneLocalPhotoFullscreen", "[showShare] - ");
    }

    private void onPrepareShareMemory(Intent intent, GalleryMedia image) {
    	Activity activity = mSceneControl.activityReference();
	    if(activity == null || image == null) {
	    	return;
	    }

	    AlbumCollection acol = (AlbumCollection)(((MediaListAdapter)mAdapter).getCollection());
        if(acol != null) {
        	// Fills the share intent with the item and its album; -1 is passed as the cover id.
        	int coverId = -1;
        	ShoeboxHelper.fillShareToMemoryIntent(intent, image, acol, coverId);
	    }
	}
    
    private void showEdit(ControlButton<?> btn, int pos, GalleryMedia image) {
        Log.w("SceneLocalPhotoFullscreen", "[showEdit] + ");
        if(btn == null || mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] Can't get Activity.");
            return ;
        }

        if(mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] MainView or Adapter is null.");
            return;
        }
        
        if(image == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] Can't get image.");
            return;
        }
        
        // Clears the button's bubbles before opening the editor.
        btn.clearBubble();
        onEffects(pos, mSceneControl.activityReference(), image);        
    }
    
    protected int makeMoreMenuExclusion(GalleryMedia media, GalleryCollection collection, Context context) {
        int exclusion = 0;
        if (media == null) {
            Log.w("SceneLocalPhotoFullscreen", "[makeMoreMenuExclusion]image is null");
            return exclusion;
        }
        
        boolean isPureVideo = false;
        boolean isWMDrm = false;
        boolean canShowSetAs = true;
        boolean canShowPrint = false;
        boolean canShowFileOperations = false;
        boolean isDRMFL = false;
        boolean isDRM = false;
        // A Zoe video does not count as a pure video, so it takes the image branch below.
        isPureVideo = media.isVideo() && !media.isZoe();
        isWMDrm = "video/x-wmv-drm".equals(media.getMimeType());
        ImageManager.DrmMedia media_drm = media.isDrm() ? (ImageManager.DrmMedia)media : null;
        isDRM = media.isDrm() || isWMDrm;
        // Windows Media DRM counts as DRM type 1, the same as a forward-locked item, so it can
        // still be set as wallpaper or ringtone.
        int drmType = isWMDrm ? 1 : (media_drm != null ? media_drm.getDrmType() : -1);
        isDRMFL = drmType == 1;
        // Non-DRM items can always be set; DRM items only when forward-locked.
        canShowSetAs = isDRM ? isDRMFL : true;
        canShowPrint = !isPureVideo && !media.isDrm() && !isWMDrm && (media.isZoe() || PrintUtil.isPrintSupport(media.getMimeType()));
        // The first rule can admit Zoe items, but the second removes both videos and Zoe items, so
        // print in the end needs a non-DRM, non-Zoe still image in a printable type.
        canShowPrint = canShowPrint && !media.isVideo() && !media.isZoe();
        // Copy and move need a local, non-DRM item in a collection that supports physical file
        // management.
        canShowFileOperations = !isDRM && !isWMDrm && collection.supportPhysicalManagement() && !media.isCloud();
        
        boolean isOnline = media.isCloud();
        if(isOnline) {
            // Bit 0x1 marks cloud items; the menus use it to keep the media output item away from
            // them.
            exclusion |= 1;
        }
        
        // For pure videos only the file-operation bits, the set-as bit 0x200 and the tag bit can
        // be set, so map, details and protection info are not excluded for them here.
        if(isPureVideo) {
            if(!canShowFileOperations) {
                exclusion |= 0x100000;
                exclusion |= 0x200000;
            }
            
            if(!canShowSetAs) {
                exclusion |= 0x200;
            }
            
            if(!CustFeatureItem.enableTags()) {
            	exclusion |= 0x20000000;
            }
            
        } else {
            if(!canShowSetAs) {
                exclusion |= 4;
            }
            
            if(!CustFeatureItem.enableTags()) {
            	exclusion |= 0x20000000;
            }
            
        // For non-video items file operations are excluded under the same rule as for videos.
        if(!canShowFileOperations) {
            exclusion |= 0x100000;
            exclusion |= 0x200000;
        }
            
            if(!canShowPrint) {
                // Print is excluded when the item is not printable or no print service is
                // installed.
                exclusion |= 0x40000;
            } else {
                boolean isPrintExists = PrintUtil.isPrintExists(context);
                if(!isPrintExists) {
                    exclusion |= 0x40000;
                }
            }
            
            boolean hasGPSInfo = media.hasLatLong();
            // Map is excluded when there is no location, or when geocode features are turned off
            // globally.
            if(!hasGPSInfo || MenuManager.DISABLE_GEOCODE_RELEATE_FUNCTION) {
                //not support gps function
                exclusion |= 0x400;
            }
            
            if(!isDRM) {
                // Protection info is offered only for DRM items.
                exclusion |= 0x80;
            }
            
            // Rotate needs the customization flag, a non-DRM item and not a pure video.
            boolean isChinaCSSupported = CustFeatureItem.enableChinaSenseCustomization() && !media.isDrm() && !isPureVideo;
            if(!isChinaCSSupported) {
                exclusion |= 0x20;
            }

        }
        // Example for a local, non-DRM JPEG with no location in a managed collection, with tags
        // on, print available and the customization off: 0x400 | 0x80 | 0x20 = 0x4A0. This method
        // never sets 0x40, 0x1000000 or 0x10000000.
        return exclusion;
    }
    
    @Override
    public void onBubblePopped() {
        // An opened bubble menu keeps the control bars up.
        onRemoveMessage(20028);
    }

    @Override
    public void onBubbleDismissed() {
        if (mSceneControl != null 
        && mSceneControl.getForegroundScene() != null
        && mSceneControl.getForegroundScene().sceneIdentity() != "SceneLocalPhotoZoeFrames") {
        	// When the bubble closes, the five-second auto-hide is armed again and the adapter
        	// refresh skip is cleared.
        	onPostMessage(20028, null, 5000);
            mSkipRefreshAdapter = false;
        }
    }

    private void onShare(Activity act, GalleryMedia image) {
        if (image == null) {
            Log.w("SceneLocalPhotoFullscreen", "[onShare]: image is null");
        } else if (image.is3DMacro() && mDimensionLinkHelper.checkDimensionShareExist(act)) {
            // For 3D macro items, when a dimension share target exists, the auto-hide stops and a
            // choice dialog opens. Its share-menu option posts 20702, which closes the dialog and
            // opens the normal share.
            onRemoveMessage(20028);
            // checking 3D Link to share
            mDimensionLinkHelper.createDimensionShareDialog(act, new DimensionShareHelper.DimensionDialogListener() {
                @Override
                public void onLaunchDimensionShare() {
                    // The dimension share gets the item's Uri and the dialog is closed right
                    // after.
                    mDimensionLinkHelper.startDimensionShare(act, image.getUri());
                    mDimensionLinkHelper.dimissDimensionDialog();
                }

                @Override
                public void onLaunchShareMenu() {
                    onPostMessage(20702, image, 0);
                }
            });
        } else {
            // Every other item goes straight to the single-item share.
            showShare(null, image);
        }
    }
    
    protected void onSetAs(int pos, GalleryMedia image) {
        if (mMainView == null || mAdapter == null || mSceneControl == null || mSceneControl.activityReference() == null || mMenuMgr == null) {
                Log.e("SceneLocalPhotoFullscreen", "[onSetAs] MainView or Adapter or SceneControl or Activity or MenuMgr is null");
                return;
        }
        if (image == null) {
                Log.w("SceneLocalPhotoFullscreen", "[onSetAs] image null at pos:" + pos);
                return;
        }
        boolean isOnlineMedia = image.isCloud();
        boolean isZoe = image.isZoe();
        MenuManager.OnMenuItemSelectedListener setAsListener = null;
        // Zoe and cloud items get a listener that runs their processor first, with the listener's
        // menu id set to SETAS so the processed file is used as the target; other items use no
        // listener.
        if(isZoe && mZoeImageProcessorListener != null) {
                setAsListener = MenuManager.setupMenuItemSelectedListener(image, mZoeImageProcessorManager, null, -1);
                mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        } else if(isOnlineMedia && mOnlineImageProcessorListener != null) {
                setAsListener = MenuManager.setupMenuItemSelectedListener(image, mOnlineImageProcessorManager, null, -1);
                mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        }
        // The same position is passed in both position arguments.
        mMenuMgr.showSetAsMenu(mSceneControl.activityReference(), image, pos, false, pos, setAsListener);
    }
    
    private void onHighlight(int pos, GalleryMedia image) {
        if(image == null || mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        
        // Logs weight action 8 with value 1 for the item, then marks it as a favorite.
        MediaWeightHandler.pushAction((int)image.Id(), 8, 
            image.isVideo(), 1, image.isCorrupted());
        
        mMenuMgr.setHighlight(mSceneControl.activityReference(), image, true);
        
        onRemoveMessage(20028);
        // Restarts the five-second auto-hide after the action.
        onPostMessage(20028, null, 5000);
    }

    private void onTrim(int pos, GalleryMedia image) {
        if (image == null || image.getUri() == null) {
            return;
        }
        Activity act = mSceneControl.activityReference();
        // The trim tool gets the item's Uri as a string.
        MenuManager.callTrimApplication(act, image.getUri().toString());
    }

    protected void onDelete(int position, GalleryMedia selectedImg) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (mMainView == null || adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] mMainView or mAdapter is null");
            return;
        }

        if (selectedImg == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] selectedImg is null");
            return;
        }	

        GalleryCollection c = adapter.getCollection();
        // A continuous-shot cover in a collection that cannot remove items asks before deleting
        // the whole group.
        if (selectedImg.isContinuousPhotoCover() && c != null && !c.supportRemove()) { 
            onDeleteContinuousShot(position, selectedImg);
            return;
        }

        if (mDeleteMgr == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] mDeleteMgr is null");
            return;
        }

        // The adapter is locked with purpose 1 while the delete runs; DeleteListener unlocks it
        // when the delete ends or is cancelled.
        mDeleteMgr.deleteSingleMedia(position, selectedImg, adapter.getCollection());
        lockAdapterIHT(1);
    }

    private void onDeleteContinuousShot(int position, GalleryMedia selectedImg) {
        if (mSceneControl == null) {
            Log.e("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: SceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) { 
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: Activity is null");
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: adapter is null");
            return;
        }

        if (selectedImg == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: selectedImg is null");
            return;
        }

        // The message gives the number of shots in the group and uses a cloud-specific text when
        // the user is logged in through PPManager.
        final int totalCount = selectedImg.getGroupSize(activity);
        int message_id = com.htc.album.R.string.fullscreen_confirm_delete_all_continuous_shot;
        PPManager ppMgr = new PPManager(activity);
        if(true == ppMgr.isLogin()){
            message_id = com.htc.album.R.string.gallery_fullscreen_confirm_cloud_delete_all_continuous_shot;
        }
        String message = String.format(activity.getString(message_id),totalCount);

        // The adapter is locked before the dialog opens, so the list cannot change under the
        // pending choice. Cancel, back and the pause handling in onPause each unlock it.
        lockAdapterIHT(1);
        mDeleteContinuousShotDialog = new HtcAlertDialog.Builder(activity)
        .setTitle(com.htc.album.R.string.menu_delete)
        .setMessage(message)
        .setPositiveButton(com.htc.album.R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Confirming deletes just the cover's position through the delete manager, whose
                // callbacks take over the lock.
                doDeleteContinuousShot(position, selectedImg);
            }
        })
        .setNegativeButton(com.htc.album.R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                unlockAdapterIHT();
                dialog.dismiss();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener(){            
            @Override
            public void onCancel(DialogInterface dialog) {
                unlockAdapterIHT();
            }
        })
        .create();

        if(mDeleteContinuousShotDialog != null) {
            mDeleteContinuousShotDialog.show();
        }
    }

    private class ImageAnimationListener implements IImageAnimateListener {
        @Override
        public void onAnimateBegin() {
            // Forwards the dispatcher's begin, end and switched events to the scene's
            // onAnimationBegin, onAnimationEnd and onAnimationSwitched.
            SceneLocalPhotoFullscreen.this.onAnimationBegin();
        }

        @Override
        public void onAnimateEnd() {
            SceneLocalPhotoFullscreen.this.onAnimationEnd();
        }

        @Override
        public void onAnimateEndSwitched() {
            SceneLocalPhotoFullscreen.this.onAnimationSwitched();
        }
    }

    private void doDeleteContinuousShot(int position, GalleryMedia selectedImg){
        if (mSceneControl == null){
            Log.e("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][doDeleteContinuousShot] -: SceneControl is null");
            return;
        }

        final Activity activity = mSceneControl.activityReference();

        if (activity == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: Activity is null");
            return;
        }

        if (selectedImg == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: selectedImg is null");
            return;
        }

        final ArrayList<Integer> deleteList = new ArrayList<Integer>();
        deleteList.add(position);

        // Only the cover's position is handed over; deleting the rest of the group is left to the
        // delete manager.
        mDeleteMgr.deleteMedias(deleteList);

    }

    @Deprecated
    private void onEffects(final int pos, final Activity activity, final GalleryMedia image) {
        if (activity == null || image == null) {
            return;
        } else if (image.isZoe() && CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
            // When the standard editor may edit Zoe items, a frame is saved first through the
            // file-operation manager. The success callback then opens the editor on the saved JPEG
            // because this flag is set.
            mIsSaveFrameForEdit = true;
            initFileOperationManager();
            MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, -1);
        } else if (image.isVideo() && image.isZoe()) {
            // Zoe videos open the enhancer with frame index -1; all other items open it directly.
            MenuManager.launchEnhancerMode(activity, image, -1, true);
        } else {
            MenuManager.launchEnhancerMode(activity, image);
        }
        return;
    }

    private void onPrint(final int pos, GalleryMedia oriImage) {
        if (mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[onPrint] MainView or Adapter is null.");

        } else {
            GalleryMedia image = oriImage;
            if (image == null) {
                Log.e("SceneLocalPhotoFullscreen", "[onPrint] media is null.");

            } else {
                final Intent tempIntent = new Intent();
                final Uri uri = image.getUri();

                tempIntent.setDataAndType(uri, image.getMimeType());

                // Zoe and cloud items go through their processor with operation 9, and the
                // listener prints the processed file. Zoe items also pass their title as the file
                // name.
                if (mZoeImageProcessorManager != null && image.isZoe()) {
                    tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
                    tempIntent.putExtra("filename", image.getTitle());
                    mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
                    mZoeImageProcessorManager.OnMenuItemSelected(9, image,
                                                                 tempIntent);

                } else if (mOnlineImageProcessorManager != null && image.isCloud()) {
                    mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
                    mOnlineImageProcessorManager.OnMenuItemSelected(9, image,
                                                                    tempIntent);

                } else if (mSceneControl != null && mSceneControl.activityIntent() != null) {
                    // Local items open the print dialog directly with the item's Uri, type and
                    // title.
                    String strUri = null;
                    if (uri != null) {
                        strUri = uri.toString();
                    }
                    MenuManager.CallPrintDialog2(mSceneControl.activityReference(),
                                                 strUri, image.getMimeType(), image.getTitle());

                } else {
                    Log.e("SceneLocalPhotoFullscreen", "[onPrint] SceneControl or Activity is null.");
                }
            }
        }
    }


    private void onShowOnMap(final int pos, final GalleryMedia image) {
        final Activity activity = this.mSceneControl.activityReference();
        MenuManager.showOnMap(activity, image);
    }

    protected void onDetails(final int pos, GalleryMedia oriImage) {

        Bundle bundle = null;
        if (mAdapter == null || mMainView == null || mSceneControl == null
                || mMenuMgr == null) {
            Log.w("SceneLocalPhotoFullscreen", "[onDetails] Adapter or MainView or SceneControl or MenuMgr is null.");
            return;
        }
        final Intent intent = this.mSceneControl.activityIntent();

        if (intent != null) {
            bundle = new Bundle();
            // Shows the file path in details unless the launching intent sets show_file_path to
            // false; with no intent the bundle stays null.
            bundle.putBoolean("show_file_path",
                    intent.getBooleanExtra("show_file_path", true));
        }
        boolean isViewSingle;
        // Single-item collections get a reduced details view.
        isViewSingle = ((MediaListAdapter)mAdapter).getCollection() instanceof SingleCollection;

        GalleryMedia image = oriImage;
        mMenuMgr.showItemDetails(this.mSceneControl.activityReference(), pos,
                image, (MediaListAdapter)mAdapter, isViewSingle, bundle);
    }

    protected void onProtectionInfo(final int pos, GalleryMedia image) {
        this.mMenuMgr.showProtectedInfo(this.mSceneControl.activityReference(), image);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Records the new orientation and makes the next bounds update always be taken.
        mOrientation = newConfig.orientation;
        final int orientation = mOrientation;
        mOrientationHasChanged = true;

        if (mAnimateDispatcher != null){
            // A rotation resets the current index, so the next image entry reruns its per-image
            // work, and the animation dispatcher is told that a screen rotation has begun.
            mFullscreenZoomListener.resetCurrentIndex();
            mAnimateDispatcher.setScreenRotateBegin();
            mAnimateDispatcher.doDispatch();
        }

        if (mContentTypeIndicator != null) {
            // All three overlays, indicator, loading spinner and DRM bar, are placed again for the
            // new orientation.
            updateLayoutParams((RelativeLayout.LayoutParams) mContentTypeIndicator.getLayoutParams(), orientation);
        }

        if (mLoadingController != null) {
            updateLayoutParams(mLoadingController.getLayoutParams(), orientation);
        }

        updateDrmFileNameBarLayoutParams(newConfig);

        if (null != mMainView)
            mMainView.onConfigurationChanged();

        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onConfigurationChanged]: ...");
    }

    private void onLeaveImageIHT(int leaveIndex, int nextIndex) {
        // Leaving an image hides the bars, cancels its spinner and forgets that the rights dialog
        // was passed.
        hideControlBars();
        if (mLoadingController != null) {
            mLoadingController.onDownloadCancel(leaveIndex);
        }
        if (mDrmDecoded) {
            mDrmDecoded = false;
        }

        // When the adapter is locked for any reason, the lock is kept only if the next item is a
        // playable GIF that is not CD or SD DRM; otherwise the adapter is unlocked so pending
        // changes apply.
        if(mLockAdapterPurpose != 0) {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (adapter == null) {
                Log.w("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]adapter is null");
                unlockAdapterIHT();
                return;
            }
            GalleryMedia item = adapter.getItem(nextIndex);

            if (item == null) {
                Log.w("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]item is null,index=" + nextIndex);
                unlockAdapterIHT();
                return;
            }

            // content types 2 and 3 are CD and SD DRM
            boolean isCDorSDDrm = item.isDrm()
                    && (item.getContentType() == 2 || item
                            .getContentType() == 3);
            if (!item.isGifPlayable() || isCDorSDDrm) {
                unlockAdapterIHT();
            }
        }
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]leaving " + leaveIndex + ",next " + nextIndex);
        }
    }

    private void lockAdapterIHT(int purpose) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[lockAdapterIHT]adapter is null");
            return;
        }
        // Every lock sets the adapter to the locked state; the purpose bits only record why.
        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
        // Bits are ORed, so a delete lock (1) and a GIF lock (4) together make 5.
        mLockAdapterPurpose = mLockAdapterPurpose | purpose;
        Log.d("SceneLocalPhotoFullscreen", "[lockAdapterIHT]lock adapter,purpose=" + purpose);
    }

    private void unlockAdapterIHT() {
        // Clears every reason at once, even if only one of them has ended.
        mLockAdapterPurpose = 0;
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]adapter is null");
            return;
        }
        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, true);
        Log.d("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]unlock adapter");
    }

    /**
     * Called on the UI thread with the previous and the newly entered index, and returns the index
     * to keep as current. FullscreenZoomListener stores the result and passes it back as
     * nIndexPrev next time.
     */
    public int onEnterImageIHT(int nIndexPrev, int nIndexNext) {
        int nIndex = nIndexPrev;

        GalleryMedia image = null;

        if (mAdapter != null) {
            image = ((MediaListAdapter) mAdapter).getItem(nIndexNext);
            if (image != null) {
                // if current image is another rotated image, need to reset current rotated image to 0 degree.
                if (mIsRotated && mRotateImage != null && image.Id() != mRotateImage.Id()) {
                    // get index of rotated image.
                    int restoreIndex = ((MediaListAdapter) mAdapter).getMediaIndex(mRotateImage);
                    // Entering another item undoes the pending view-only rotation of the rotated
                    // item first.
                    resetRotateDegree(restoreIndex);
                }

                final boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
                final boolean isDRM = image.isDrm() || isWMDrm;
                final int type = isWMDrm ? 1
                        : image.isDrm() ? ((ImageManager.DrmMedia) image).getDrmType() : -1;
                final boolean isDRMFL = type == 1;
                boolean isCDorSDDrm = image.isDrm()
                        && (image.getContentType() == 2 || image
                                .getContentType() == 3);

                // life cycle state 3 is resumed
                boolean isOnResumeSate = mSceneControl != null
                        && mSceneControl.activityLifeCycle() == 3;
                // GIF playback starts only while the activity is resumed (state 3) and the item is
                // not CD or SD DRM; it locks the adapter with bit 4 first.
                if (isOnResumeSate && image.isGifPlayable() && !isCDorSDDrm) {
                    lockAdapterIHT(4);
                    mMainView.doAnimationGifDecodeIHT(nIndexNext);
                    if (Constants.DEBUG) {
                        Log.d("SceneLocalPhotoFullscreen", "[onEnterImageIHT]trigger animation gif,index ="
                                + nIndexNext);
                    }
                }

                if (mDrmFileNameBar != null && isDRM){
                    String displayName = image.getDisplayName();
                    mDrmFileNameBar.setText(R.id.onscreen_bar_drm_txt_1x1, displayName);
                    // Forward-locked or already decoded DRM items show the bar at once, and only
                    // when the control bars are up. Others get it posted to the handler, so it
                    // appears until their rights are consumed.
                    if (isDRMFL || mDrmDecoded) {
                        if (isDRMFL && isControlBarShowing()) {
                            doShowDrmFileNameBar(true, false);
                        }
                    } else {
                        showDrmFileNameBar(true, false);
                    }
                }

                // Items without an indicator type hide it at once; items with one are shown at the
                // end of this method.
                if (!needToshowContentTypeIndicator(image)) {
                    showContentTypeIndicator(false);
                }
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(image);
                }
            }
        }



        ISunnyActionBar actionBar = actionBar();
        if (actionBar != null) {
            // The action bar's cloud icon follows whether the entered item is a cloud item.
            actionBar.setCloudIcon(image != null ? image.isCloud() : false, false);
        }

        if (!mIsAnimateDispatcherSetListener) {
            mAnimateDispatcher.setListener(new ImageAnimationListener());
            mIsAnimateDispatcherSetListener = true;
        }

        // Re-entering the same index skips the per-image timers and logging.
        if (nIndex == nIndexNext) {
            if (Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: on the spot: mIndex: "
                        + nIndex);
        } else {

            nIndex = nIndexNext;
            if (Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: mIndex = " +
                        nIndex);
            if (mAnimateDispatcher != null)
                mAnimateDispatcher.setIndex(nIndex);
            // Resets the zoom-logging marker and sends 5034 after one second, replacing any
            // earlier 5034, so only an item viewed for a second gets weight action 12.
            mZoomActionFocusIndex = -1;
            final Handler handler = getHandler();
            handler.removeMessages(5034);

            final Message msg = new Message();
            msg.what = 5034;
            msg.arg1 = nIndexNext;

            handler.sendMessageDelayed(msg, 1000);

            // Time on the previous item. A stay over three seconds is logged as action 13 in whole
            // seconds, for example 7500 ms gives 7.
            final long ticks = SystemClock.elapsedRealtime() - mViewDurationStartTicks;
            mViewDurationStartTicks = SystemClock.elapsedRealtime();

            GalleryMedia prevImage = null;
            if (mAdapter != null) {
                // With no previous index, the startup index stands for the item that was shown
                // first.
                prevImage = ((MediaListAdapter)mAdapter).getItem(nIndexPrev == -1 ? mStartupIndex : nIndexPrev);
            }
            if (ticks > 3000 && prevImage != null && image != null) {
                MediaWeightHandler.pushAction((int)prevImage.Id(),
                        13,
                        image.isVideo() ? true : false,
                                ((int) ticks / 1000),
                                prevImage.isCorrupted());
            }
        }

        // The indicator is re-shown only in the foreground, in full screen and while not zoomed.
        if (mIsForeground && mMainView.isFullScreen()
                && !mMainView.isFullScreenAndZoomed())
            showContentTypeIndicator(true);

        return nIndex;
    }

    public void onScrollStateIDLE() {
        // When scrolling settles, the menu is invalidated so it is rebuilt for the new item.
        if (mSceneControl != null)
            mSceneControl.invalidateOptionsMenu();
    }

    public void onScrollStateScroll() {
        // A scroll hides the bars and forces the DRM bar off.
        hideControlBars();
        showDrmFileNameBar(false, true);

        try {
            GalleryMedia image = ((MediaListAdapter)mAdapter)
                    .getItem(mMainView.getSelectedItemPosition());
            final boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
            // Windows Media DRM counts as forward-locked here too. Forward-locked or decoded DRM
            // items also hide the DRM indicator during the scroll, and any exception is logged.
            image = image.isDrm() ? (ImageManager.DrmMedia) image : null;
            final int mDRMType = isWMDrm ? 1
                    : (image != null ? ((ImageManager.DrmMedia) image).getDrmType() : -1);
            boolean isDRMFL = (mDRMType == 1) ? true : false;
            if (isDRMFL || mDrmDecoded) {
                mMainView.hideDRMIndicator();
            }
        } catch (Exception e) {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalFullscreen][onScrollStateScroll]err " + e.toString());
        }
    }

    protected void doSimulateScreenTouched(int position, boolean isFromOnPrepareOptionsMenu) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]adapter is null");
            return;
        }
       GalleryMedia image = adapter.getItem(position);

        if (image == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]image is null");
            return;
        }


        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]sceneControl is null");
            return;
        }

        Activity activity = sceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]activity is null");
            return;
        }

        FullFilmView ffv = mMainView;
        if (ffv == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]mainview is null");
            return;
        }
        boolean bIsShowSingle = false;
        bIsShowSingle = adapter.getCollection() instanceof SingleCollection;
        boolean bControlBarShowing = isControlBarShowing();

        // Without a recorded touch event, the view's center is used as the touch point.
        int posX = ffv.getWidth() >> 1;
        int posY = ffv.getHeight() >> 1;

        MotionEvent me = ffv.getItemClickInfo().motionEvent;
        if (me != null) {
            posX = (int)me.getX();
            posY = (int)me.getY();
        }

        // A bind-time click counts as an indicator hit and a call from menu preparation never
        // does; only real taps are hit-tested.
        final boolean isHitInDicatorAnyway = mDoItemClickWhenBindAdapter ? true
                : isFromOnPrepareOptionsMenu ? false
                : isHitIndicator(posX, posY);
        // Indicator hits may start playback or a viewer before any control-bar handling.
        playOrLaunchMedia(position, isHitInDicatorAnyway);

        // When a player was launched, or during the bind-time click, nothing else happens;
        // otherwise the auto-hide is cancelled and re-armed only if the bars were down.
        if (!mIsLaunchPlayer && !mDoItemClickWhenBindAdapter) {
            onRemoveMessage(20028);
            if (!bControlBarShowing) {
                onPostMessage(20028, null,
                        5000);
            }

            // A call from menu preparation stops here if the menu is already marked for
            // invalidation.
            if (isFromOnPrepareOptionsMenu && sceneControl.isInvalidateOptionsMenu()) {
                return;
            }

            // Outside single-item collections, DRM items show the name bar and indicator when the
            // bars come up, and hide them when the bars go away.
            if (image.isDrm() && !bIsShowSingle) {
                if (bControlBarShowing || (mDoItemClickWhenBindAdapter
                        && image.isDrm() && ((ImageManager.DrmMedia)image).getDrmType() == 1)) {
                    showDrmFileNameBar(false, false);
                    ffv.hideDRMIndicator();
                } else {
                    showDrmFileNameBar(true, false);
                    ffv.showDRMIndicator(true);
                }
            }

            // Only real taps toggle the bars; calls from menu preparation leave them as they are.
            if (!isFromOnPrepareOptionsMenu) {
                toggleControlBarsVisibility();
            }

            if (!bControlBarShowing) {
                showContentTypeIndicator(true);
            } else {
                // With bars going away, portrait hides the indicator briefly and fades it back; if
                // that did not happen, the indicator follows the zoom state.
                boolean isCleaned = doHideContentTypeIndicatorTemporary(activity);
                if (!isCleaned) {
                    if (ffv.isFullScreenAndZoomed()) {
                        showContentTypeIndicator(false);
                    } else {
                        showContentTypeIndicator(true);
                    }
                }
            }
        }
    }

	private boolean isDRMPressed(final int position) {
		
		boolean isDRMPressed = false;
		// True only for DRM items whose touch hits the indicator region, or for any DRM item
		// during the bind-time click.
		MediaListAdapter adapter = (MediaListAdapter)mAdapter;

		if(adapter==null){
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]adapter is null");
		}else{
				final GalleryMedia image = adapter.getItem(position);
				if(image!=null){
					FullFilmView ffv = mMainView;
					if( ffv !=null ){
						if(image.isDrm()){
							int posX = (ffv.getWidth())>>1;
							int posY = (ffv.getHeight())>>1;
							MotionEvent me =  ffv.getItemClickInfo().motionEvent;
							if(me!=null){
								posX = (int)me.getX();
								posY = (int)me.getY();
							}
							if( mDoItemClickWhenBindAdapter){
								isDRMPressed = true;
							}else{
								isDRMPressed = isHitIndicator(posX,posY);
							}
						}
					}else{
						Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]main view null");
					}
				}else{
					Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]image is null");
				}
		}
		return isDRMPressed;
	}
	
    private boolean showDrmConsumeDialog(final int position,final GalleryMedia image) {
        boolean ret = false;
        // Shows the rights dialog only for DRM items that are not yet decoded and are not
        // forward-locked. Returning true tells playOrLaunchMedia that the tap was handled.
        if (image != null && image.isDrm() && !mDrmDecoded && ((ImageManager.DrmMedia) image).getDrmType() != 1) {
            ret = true;
            ((ImageManager.DrmMedia) image).setDrmStateToNonCheck();
            final Activity activity = mSceneControl.activityReference();
            // The dialog is built on the UI thread and looks the item up again at that position,
            // since the adapter may have changed meanwhile.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(position);
                        if (image != null && image.isDrm()) {
                        	DrmManager.showMessage(mSceneControl.activityReference(), 
                                    ((ImageManager.DrmMedia) image).getDrmStateWithoutDialog(), image,mDrmItemClickListener);
                        }                    
                    } catch (Exception e) {
                        Log.w("SceneLocalPhotoFullscreen", "[showDrmConsumeDialog] Exception: " + e);
                    }
                }
            });
        }
        return ret;
    }
    
    // A hit is a touch inside the central fifth of the view, or on the DRM indicator of a DRM item.
    private boolean isHitIndicator(int posX,int posY){
    	boolean isIndicator = false;
    	FullFilmView ffv = mMainView;
    	if( ffv ==null){
    		Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][isHitIndicator]main view null");
    	}else{
	    	// Both offsets are measured from the view's center, relative to its on-screen
	    	// position. For a view 1000 px wide at left 0, wSection is 200 and halfWidth 500, so x
	    	// must lie strictly between 300 and 700; the height works the same way.
	    	int wSection = ffv.getWidth()/5;
	    	int hSection = ffv.getHeight()/5;
	    	int halfWidth = (ffv.getWidth())>>1;
	    	int halfHeight = (ffv.getHeight())>>1;	
	    	int top = (int)(ffv.getPosition().mY);
	    	int left = (int)(ffv.getPosition().mX);
	    	boolean inHor = Math.abs(posX-left - halfWidth) < wSection ? true:false;
	    	boolean inVer = Math.abs(posY -top - halfHeight) < hSection ? true:false;
	    	boolean onDrmIndicator = false;
	    	boolean isDRM = false;
	    	try{
	    		// Any failure to read the selected item leaves isDRM false, so only the central
	    		// region counts.
	    		isDRM = ((MediaListAdapter) mAdapter).getItem(ffv.getSelectedItemPosition()).isDrm();
	    	}catch(Exception e){
	    		
	    	}
	    	if( isDRM ){
	    		onDrmIndicator = ffv.isHitDrmIndicator(posX,posY);
	    	}
	    	isIndicator = (inHor && inVer)|| onDrmIndicator;
    	}
    	return isIndicator;
    }
    
    @Override
    public GalleryFooterBar onCreateFooterBar(int flag) {
        Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar] + ");
        GalleryFooterBar footer = null;
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            Context context = mSceneControl.activityReference();
            // The scrolling footer, type 3, gets a listener that holds off the auto-hide while it
            // scrolls; otherwise footer type 1 is used.
            if (CustFeatureItem.enableScrollFooterBar()) {
                footer = GalleryFooterBar.makeFooter(context, 3);
                final ViewGroup rootView = footer.getRootView();
                if (rootView != null) {
                    final View container = rootView.findViewById(R.id.gallery_sliding_footer_container);
                    if (container != null && container instanceof CrabWalkView) {
                        CrabWalkView crabWalk = (CrabWalkView) container;
                        crabWalk.setOnScrollListener(mSlidingFooterScrollListener);
                    }
                }
            } else {
                footer = GalleryFooterBar.makeFooter(context, 1);
            }
            // Both footer types use background style 8.
            footer.setBackgroundStyleMode(8);
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar]can't get context");
        }
        return footer;
    }

    @Override
    public void onRefreshFooterBar(final GalleryFooterBar footer) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar] + ");
        }
        MediaListAdapter mediaListAdapter = (MediaListAdapter) mAdapter;
        if (mediaListAdapter != null && mSceneControl != null && mSceneControl.activityReference() != null) {
            ContextThemeWrapper context = mSceneControl.activityReference();
            int index = mMainView.getSelectedItemPosition();
            GalleryMedia comGalleryMedia = null;
            comGalleryMedia = mediaListAdapter.getItem(index);

            if (comGalleryMedia == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get image at index " + index);
            } else {
                // Footer refresh records the item the buttons apply to.
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(comGalleryMedia);
                }
                //===================================================
                // handle footerbar refresh
                //===================================================
                footer.clear();
                // The footer is rebuilt from scratch on every refresh.
                footer.setDividerEnabled(false);
                GalleryCollection collection = mediaListAdapter.getCollection();

                boolean isWMDrm = "video/x-wmv-drm".equals(comGalleryMedia.getMimeType());
                boolean isDRM = comGalleryMedia.isDrm() || isWMDrm;
                boolean isLocal = !comGalleryMedia.isCloud();
                boolean isUserTag = collection.isUserTag();

                // Only local items can be deleted; cloud items can still be removed from
                // collections that support removal, or from user tags.
                boolean supportDeletion = isLocal;
                // for media is corrupted
                if (comGalleryMedia.isCorrupted()) {
                    // Corrupted items get only a remove or delete button and details.
                    if (collection.supportRemove() || isUserTag) {
                        footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(),
                                R.string.gallery_comm_va_remove);
                    } else if (supportDeletion) {
                        footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(), R.string.footer_bar_delete);
                    }
                    footer.addButton(context, 0, 11, CustSkinnable.getDrawable_Info_Dark_Rest(), R.string.footer_bar_details);
                } else {
                    if (CustFeatureItem.enableChinaSenseCustomization()) {
                        // support copy
                        boolean isCopyable = comGalleryMedia.isSharable();

                        if (isCopyable && !isWMDrm) {
                            footer.addDefaultButton(context, 0, 1);
                        }

                    }
                    final boolean supportRemove = collection.supportRemove();
                    if (supportDeletion || supportRemove || isUserTag) {
                        // Collections that support removal, and user tags, relabel the delete
                        // button as remove.
                        FooterButton button = (FooterButton) footer.addDefaultButton(context, 0, 2);
                        if ((supportRemove || isUserTag) && button != null) {
                            button.setTextResource(R.string.gallery_comm_va_remove);
                        }
                    }

                    // Local items that are stills or Zoe get edit unless they are DRM; local plain
                    // videos get trim, but only when a trim tool is installed.
                    if (isLocal) {
                        if (!comGalleryMedia.isVideo() || comGalleryMedia.isZoe()) {
                            if (!isDRM) {
                                FooterButton button = (FooterButton) footer.addDefaultButton(context, 0, 10);
                            }
                        } else {
                            if (!isDRM) {
                                boolean isTrimExists = CustFeatureItem.isTrimExists(context);
                                if (isTrimExists) {
                                    FooterButton button = (FooterButton) footer.addDefaultButton(context, 0, 14);
                                }
                            }
                        }
                    }
                    if (comGalleryMedia.isCloud()) {
                        // Cloud items get a download button.
                        footer.addButton(context, 0, 95, R.drawable.icon_btn_download_dark,
                                R.string.gallery_download);
                    }
                    // for creator page
                    if (HelperUtil.isAbleGotoCreatorPage(comGalleryMedia) && mPluginList != null) {
                        // Each plugin that supports the item adds a button with its own icon and
                        // title under its control id.
                        for (PagerTabSpecWrapper item : mPluginList) {
                            if (PhotoSuitPluginHelper.isPluginSupportedMedia(item, comGalleryMedia)) {
                                FooterButton btn = (FooterButton) footer.addButton(context, 0, item.getControlID(), 0, 0);
                                btn.setImageDrawable(item.getItemDrawable());
                                btn.setTextString(item.getTabTitle(context));

                                // The plugin with id 300 takes the place of the built-in edit
                                // button.
                                if (300 == item.getControlID()) {
                                    footer.removeButton(10);
                                }
                            }
                        }
                    }
                    if (CustFeatureItem.enableChinaSenseCustomization()) {
                        // Under the customization, a More button opens the pop-up that
                        // showMoreButton fills.
                        footer.addButton(context, 0, 17, R.drawable.icon_btn_menu_dark,
                                R.string.footer_bar_more);
                    }
                }
            }
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get context");
        }
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Activity activity=null;
    	if( mSceneControl == null ){
    		;
    	}else{
    		activity = mSceneControl.activityReference();
    	}
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult] + ");
        // Returning from request 32520 brings the bars up and keeps them through the next
        // full-screen entry; the five-second auto-hide is re-armed.
        if (32520 == requestCode) {
            mSkipHideControlBarFlow = true;
            onRemoveMessage(20028);
            showControlBars();
            onPostMessage(20028, null, 5000);
        }
        // edit-date flow
        if (5225 == requestCode) {
            // Result code 3 and cancel both leave everything as it was.
            if (3 == resultCode || Activity.RESULT_CANCELED == resultCode) {
                Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode,
                        ", requestCode = ", requestCode);
            } else {
                if (activity != null) {
                    // Any other result asks the main tab host to reload, tagging the request with
                    // the host's hash code.
                    if (activity instanceof com.htc.album.AlbumMain.ActivityMainTabHost) {
                        ActivityMainTabHost actMainTabHost = (ActivityMainTabHost) activity;
                        Bundle bundle = new Bundle();
                        bundle.putInt("key_local_broadcast_sender_id", actMainTabHost.hashCode());
                        actMainTabHost.onNotifyReload(0, bundle);
                    }
                }
                // A successful date edit leaves the viewer as if back were pressed.
                if (Activity.RESULT_OK == resultCode) {
                    onPostBack(); // Simulate user click BACK Key to leave this
                                  // screen

                    Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] simulate backkey to leave. isSuccess = ", resultCode, ", requestCode = ",
                            requestCode);
                } else {
                    // Other results mark the adapter as changed and drop its intermediate bundle,
                    // which forces a reload.
                    MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                    GalleryCollection gCollection = ((adapter == null) ? null : adapter.getCollection());
                    if (gCollection != null) {
                        adapter.setObservedDataChange();
                        adapter.setIntermediateDataBundle(null);
                        Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] do-Reload  isSuccess = ", resultCode, ", requestCode = ", requestCode);
                    } else {
                        Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] gCollection is Null.  isSuccess = ", resultCode, ", requestCode = ",
                                requestCode, ", isNull(mAdapter) = ", (mAdapter == null));
                    }
                }
            }
        } else {
        // All request codes except 5225 are handled only on RESULT_OK.
        switch(resultCode){
            case Activity.RESULT_OK:
                switch (requestCode) {
                // Handle data if the result is OK
                    case 32512:
                        onActivityResult_CROP_NONE(resultCode, data);
                        break;
                    case 32520:
                        onActivityResult_EFFECT(resultCode,data);
                        break;
                    case 5208:
                        // The picker returns the target folder, and the manager then copies or
                        // moves into it.
                        if(data==null){
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][MSG_FILE_OPERATION_FOLDER_PICKER]data is null");
                        }else{
                            String folderLocation = data.getStringExtra("file_operation_target_folder_location");
                            if(mFileOPMgr!=null)
                                mFileOPMgr.doCopyMoveOperation(folderLocation);
                        }
                        break;
                    case 55536:
                        if(data==null){
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][RESULT_PHOTO_DMC]data is null");
                        }else{
                            // Moves the last-viewed index, the returned one or else the current
                            // position, into the activity intent before returning to the grid.
                            int newIndex = data.getIntExtra("itemIndex", mMainView.getSelectedItemPosition());
                            onLastViewItemSyncIntent(newIndex, mSceneControl.activityIntent());
                            gotoFragment(null, this.getThumbnailSceneId(), true);
                        }
                        break;
                    case 5050:
                    case 5051:
                        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                        if (data != null && adapter != null) {
                            String strUri = data.getStringExtra("data");
                            if(strUri==null){
                                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]strUri is null");                                
                            }else{
                                  // The editor's new file is added to the collection and a reload
                                  // is forced; notifyDataSetChanged then jumps to it through
                                  // mEffectedUri.
                                  mEffectedUri = Uri.parse(strUri);
                                  GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
                                  collection.setNewAddedUri(mEffectedUri);
                                  adapter.setIntermediateDataBundle(null);
                                  mDoReloadWhenLoadComplete = true;                              
                            }
                        }else{
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]data or adapter is null");
                        }
                        break;
                    case 34819:
                        // The chosen share target is only stored here; onResume calls startShare
                        // to act on it.
                        mShareData = data;
                        break;

                    default:
                        break;
                }
            	Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][RotateListener][onActivityResult] - ");
                break;
            default:
                break;
        }
        }
    }

	private void startShare(){
		Activity activity =null;
		if(mSceneControl == null){
			Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. mSceneControl=null");
			return;
		}
		activity = mSceneControl.activityReference();
		// Acts only when a share target is pending and the view, adapter and activity exist.
		if(mMainView!=null && mAdapter!=null && activity!=null && mShareData!=null){
			Intent data = mShareData;
			Log.d("SceneLocalPhotoFullscreen", "[startShare] share data="+data);
			// The pending target is consumed before any check that may fail, so a failed share is
			// not retried.
			mShareData = null;
			int index = mMainView.getSelectedItemPosition();
			GalleryMedia comGalleryMedia = ((MediaListAdapter) mAdapter).getItem(index);
			// prefer the media last shown in the footer bar, if it is still in the adapter
			synchronized (mCompareGalleryMedia) {
			    int newIndex = ((MediaListAdapter) mAdapter).getMediaIndex(mCompareGalleryMedia);
			    if(newIndex>-1){
			        index = newIndex;
			         comGalleryMedia = ((MediaListAdapter) mAdapter).getItem(index);
			    }
            }
			if(comGalleryMedia==null){
				Log.d("SceneLocalPhotoFullscreen", "[startShare] can't share: media is null!");
				return;
			}
			// Turns the stored result into resolve info and builds the share intent from it.
			IComparableRI ri = mShareManager.convertRI(activity, data);
			if (ri == null) {
				Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, ri=null");
				return;
			}
			Intent shareIntent = ri.createIntent();
			if (shareIntent == null) {
				Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, shareIntent null, ri=" + ri.toString());
				return;
			}
			// Records the target package on the intent.
			shareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);
			
			// A share to the collection-sharing action is handled apart from the processor paths
			// below.
			boolean isShareVoiceMemory = "com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction());
			// use image processor for Zoe image
			if (mZoeImageProcessorManager != null && comGalleryMedia.isZoe() && !isShareVoiceMemory) {
			    // Zoe items are converted through the Zoe processor with frame -1 and the target's
			    // supported type, and the listener finishes the share.
			    int iShareType = ri.getSupportType();
			    mShareManager.onPrepareZoeShareIntent(shareIntent, -1, iShareType);
			    mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
			    mZoeImageProcessorManager.OnMenuItemSelected(2, comGalleryMedia, shareIntent);
			} else if (mOnlineImageProcessorManager != null && comGalleryMedia.isCloud() && !isShareVoiceMemory) {
			    // Cloud items go through the online processor, which shares once the file is
			    // available.
			    mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
			    mOnlineImageProcessorManager.OnMenuItemSelected(2, comGalleryMedia, shareIntent);
			} else if (true == isShareVoiceMemory) {
				// Collection-sharing gets the item and its album filled in, is started directly,
				// and then prepares an intro through GalleryIntroduceHelper.
				onPrepareShareMemory(shareIntent, comGalleryMedia);
				try {
					activity.startActivity(shareIntent);
				} catch (Exception e) {
					Log.w("SceneLocalPhotoFullscreen", "[onClickShareItemSelected] exception: " + e);
				}
				GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
			} else {
			    // Other items are shared directly with their own Uri and type.
			    MenuManager.doShareSingleMedia(activity, shareIntent, comGalleryMedia.getUri(), comGalleryMedia.getMimeType());
			 }
		}else{
			Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. activity="+activity+", mShareData"+mShareData);
		}
	}

    protected void onActivityResult_CROP_NONE(int resultCode, Intent intent) {
        String TAG = "[onActivityResult_CROP_NONE]";
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][" + "SceneLocalPhotoFullscreen" + "]" + TAG + " + ");

        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "mSceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "activity is null");
            return;
        }

        if (null == intent) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "data is null");
            return;
        }

        Bundle extras = intent.getExtras();
        // A cropped file is scanned into the media store as a JPEG so it appears in the gallery.
        String dstFilePath = null != extras ? extras.getString("filePath") : null;
        if (null != dstFilePath) {
            MediaScannerRes.SyncScanSingleFile(activity, dstFilePath, "image/jpeg");
        }

        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][" + "SceneLocalPhotoFullscreen" + "]" + TAG + " - ");
    }

    protected void onActivityResult_EFFECT(int resultCode, Intent intent) {
        String TAG = "[onActivityResult_EFFECT]";
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][" + "SceneLocalPhotoFullscreen" + "]" + TAG + " + ");

        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "mSceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "activity is null");
            return;
        }

        if (null == intent) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "data is null");
            return;
        }

        Bundle extras = intent.getExtras();
        if (null == extras) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "extras is null");
            return;
        }

        // The editor returns the new degree in the intent and the saved path in the extras.
        int rotateDegree = intent.getIntExtra("degree", 0);
        String dstFilePath = extras.getString("filePath");
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + " adapter is null");
            return;
        }

        // A rotation made only in the view is undone before the editor's real result is applied.
        if( true == mIsRotated && null != mRotateImage ) {
        	//need reset the rotate degree
		    int restoreIndex = ((MediaListAdapter) mAdapter).getMediaIndex(mRotateImage);
		    resetRotateDegree(restoreIndex);
        }

        if (null != dstFilePath && null != mCompareGalleryMedia) {
            boolean bEffectSaved = false;
            int currentViewIndex = -1;
            synchronized (mCompareGalleryMedia) {
                // If the saved path is the current item's path, the item itself was rotated in
                // place; a different path means the editor saved a new file.
                if (null != dstFilePath && dstFilePath.equals(mCompareGalleryMedia.getDataPath())) {
                    bEffectSaved = true;
                }
                currentViewIndex = adapter.getMediaIndex(mCompareGalleryMedia);
            }
            if (bEffectSaved) { // rotate
                if (currentViewIndex > -1) {
                    GalleryMedia currentEditedMedia = adapter.getItem(currentViewIndex);
                    // The new degree goes to the view and adapter, and other screens are told
                    // about it with the item's sort base so they can find it.
                    updateMainViewAndAdapterForImageRotate(adapter, rotateDegree, currentViewIndex, true);
                    long currentEditedImageSortBase = -1;
                    if (null != currentEditedMedia)
                        currentEditedImageSortBase = currentEditedMedia.getSortBase();
                    else
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "media is null,index= " + currentViewIndex);

                    notifyImageRotated(activity, dstFilePath, rotateDegree, currentEditedImageSortBase);
                }
            }
            else { // effect
                // The editor returns the new file's Uri as the intent action; it is added to the
                // collection and the reload jumps there.
                String data = intent.getAction();
                mEffectedUri = Uri.parse(data);
                GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
                collection.setNewAddedUri(mEffectedUri);
                adapter.setIntermediateDataBundle(null);
                mDoReloadWhenLoadComplete = true;
            }
        }

        // The adapter is always marked as changed, so the next check reloads it.
        adapter.setObservedDataChange();

    }

    @Override
    public int getEnvironmentRenderOrder() {
        // Render order 3, used by the framework when it orders environments.
        return 3;
    }


    /**
     * Hides the system UI, which also hides download status, on the UI thread; skipped when the
     * activity is finishing.
     */
    private void onHideDownloadStatus() {
        if (null != mSceneControl) {
            Activity activity = mSceneControl.activityReference();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        WindowHelper.hideSystemUI(activity);
                    }
                });
            }
        }
    }

    protected void hideControlBars() {
        // Every bar hide also hides the system UI.
        super.hideControlBars();
        onHideDownloadStatus();
    }

    protected void toggleControlBarsVisibility() {
        if( null != mControlBarMgr ) {
	        // Hides the system UI only when the toggle is about to hide the bars.
	        boolean isControlBarShow = mControlBarMgr.isControlBarShowing();
	        if( true == isControlBarShow ) {
	        	onHideDownloadStatus();
	        }
        }
        super.toggleControlBarsVisibility();
    }

    @Override
    public boolean onMessage(Message message) {
        if (mSceneControl == null) {
            return false;
        }
        
        Activity activity = mSceneControl.activityReference();
        // Returns false without acting once the activity is finishing.
        if (activity == null || activity.isFinishing() == true) {
            return false;
        }
        
        boolean handled = true;
        switch (message.what) {
            case 20028:
                // Auto-hide: in portrait the indicator is hidden briefly and fades back; otherwise
                // it is hidden only while zoomed. Then the bars, DRM bar, DRM indicator and system
                // UI are all hidden.
                if( false == doHideContentTypeIndicatorTemporary(activity) ) {
                    if (mMainView.isFullScreenAndZoomed()) {
                        showContentTypeIndicator_inUIThread(false);
                    }
                }
                hideControlBars();
                showDrmFileNameBar(false, false);
                mMainView.hideDRMIndicator();
                onHideDownloadStatus();
                break;
            case 20040:
                break;
            case 20042:
                // A fade-in requested by the temporary hide is restarted from the beginning before
                // the indicator is shown.
                if (mNeedContentTypeIndicatorFadeIn && null != mIndicatorFadeInAnimation) {
                    mIndicatorFadeInAnimation.cancel();
                    mIndicatorFadeInAnimation.reset();
                    if (mContentTypeIndicator instanceof View) {
                        mContentTypeIndicator.startAnimation(mIndicatorFadeInAnimation);
                    }
                    mNeedContentTypeIndicatorFadeIn = false;
                }
                showContentTypeIndicator_inUIThread(true);
                break;
            case 20063:
                // Sent after the camera feature query, so the dual-lens indicator can appear once
                // its rule is known.
                invalidateDuoLensIndicator();
                break;
            case 20303:
                onScrollStateChange(message);
                break;
            case 20043:
                mNeedContentTypeIndicatorFadeIn = false;
                if (null != mIndicatorFadeInAnimation) {
                    mIndicatorFadeInAnimation.cancel();
                    mIndicatorFadeInAnimation.reset();
                }
                showContentTypeIndicator_inUIThread(false);
                break;
            case 20045:
                // Extreme-quality decoding is used only on full-HD or larger screens.
                if( LayoutConstants.isFULLHDOrHigher(activity.getApplicationContext()) ) {
                    onDecodeExtremeQuality(message);
                }
                break;
            case 20055:
                // Brings everything back: the indicator, the bars, and the DRM bar and indicator
                // for DRM items outside single-item collections, with the five-second auto-hide
                // re-armed.
                onRemoveMessage(20028);
                onPostMessage(20028, null, 5000);
                showContentTypeIndicator_inUIThread(true);
                showControlBars();
                MediaListAdapter adapter = (MediaListAdapter)mAdapter;
                if (adapter != null) {
                    boolean isSingleCollection = adapter != null &&
                    		adapter.getCollection() instanceof SingleCollection;
                    boolean isDRM = false;
                    FullFilmView mainView = mMainView;
                    if (mainView != null) {
                        int position = mMainView.getSelectedItemPosition();
                        GalleryMedia media = adapter.getItem(position);
                        if (media != null) {
                            isDRM = media.isDrm();
                        }
                        if (!isSingleCollection && isDRM) {
                        	showDrmFileNameBar(true, false);
                            mainView.showDRMIndicator(true);
                        }
                    }//mainView != null
                }
                break;
            case 20702:
                if (mDimensionLinkHelper != null) {
                    mDimensionLinkHelper.dimissDimensionDialog();
                }
                showShare(null, (GalleryMedia)message.obj);
                break;
            case 5034:
                // Sent one second after entering an item; logs action 12 for it unless it is
                // corrupted.
                GalleryMedia img = ((MediaListAdapter) mAdapter).getItem(message.arg1);
                if( img != null && !img.isCorrupted()) {
                    MediaWeightHandler.pushAction((int)img.Id(), 12, img.isVideo(), 1, img.isCorrupted());
                }
                break;
            default:
                // Unknown messages go to the base class, which decides whether they were handled.
                handled = super.onMessage(message);
                break;
        }
        
        return handled;
    }

    private void onDecodeExtremeQuality(Message message) {
        if (mMainView != null) {
            int itemIndex = (Integer)message.obj;
            // Only the currently selected item takes the extreme quality data; others are ignored.
            if (itemIndex == mMainView.getSelectedItemPosition()) {
                if( false == mMainView.setExtremeQualityItemIndex(itemIndex) ) {
                    Log.w("SceneLocalPhotoFullscreen", 
                            "[HTCAlbum][SceneLocalPhotoFullScreen][onDecodeExtremeQuality] setExtremeQualityItemIndex fail.");
                    return;
                }
            }
        }
    }

    private void onScrollStateChange(Message message) {
        int newState = (Integer)(message.obj);

        // State 0 counts as idle and state 2 as scrolling; any other value is ignored.
        if (newState == 0) {
            onScrollStateIDLE();
        } else if (newState == 2) {
            onScrollStateScroll();
        }
    }

    private void onScroll(int currentItemIndex) {
        synchronized (mCompareGalleryMedia) {
            try {
                // Runs under the shared record's lock; any failure, such as a missing adapter, is
                // logged and the record keeps its last value.
                mCompareGalleryMedia.update(((MediaListAdapter)mAdapter).getItem(currentItemIndex));
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "onScroll fail", e);
            }
        }
    }

    protected int getDLNAOutputIndex() {
        if (mAdapter != null && mMainView != null) {
            // DLNA output uses the selected position, or -1 without view or adapter.
            return mMainView.getSelectedItemPosition();
        }
        return -1;
    }

    private int getStartupIndex() {
        int itemIndex = 0;

        Intent intent = mSceneControl.activityIntent();
        if (null == intent || null == mAdapter)
            return itemIndex;

        String action = intent.getAction();
        Uri startUri = intent.getData();
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]: "+ action);

        // The camera's last file path is turned into a file Uri for the position query below.
        String strCameraFilePath = intent.getStringExtra("camera_last_file_path");
        Uri uriCameraLastFile = null;
        if (null != strCameraFilePath) {
            uriCameraLastFile = Uri.parse("file://" + strCameraFilePath);
        }
        // Compares the camera's last path with the adapter's first item; they also count as equal
        // when both are null.
        GalleryMedia latestMedia = ((MediaListAdapter) mAdapter).getItem(itemIndex);
        String latestMediaPath = null;
        if( null != latestMedia ) {
            latestMediaPath = latestMedia.getDataPath();
        }
        boolean bPathEqual = false;
        if( null != latestMediaPath && latestMediaPath.equals(strCameraFilePath) || null == latestMediaPath && null == strCameraFilePath  ) {
            bPathEqual = true;
        }

        // Folder launches find their start item by the Uri they were given.
        if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
            itemIndex = ((MediaListAdapter) mAdapter).queryPosByUriFromFileManager(startUri);
        }
        else if (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) &&
                ( true == Uri.EMPTY.equals(startUri) || true == Uri.parse("null").equals(startUri) || !bPathEqual) ) { // for camera full screen
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]start query");
            long timeBeforeQuery = SystemClock.elapsedRealtime();
            // A camera launch queries by path when the data Uri is empty or the literal "null", or
            // when the newest item is not the camera's last file.
            itemIndex = ((MediaListAdapter) mAdapter).queryPosByUri(uriCameraLastFile);
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]find pos= " + itemIndex + ",query time =" + (SystemClock.elapsedRealtime() - timeBeforeQuery));
        }
        else if (mSceneBundle == null) {
            itemIndex = 0;
        } else {
            // Other launches use the scene bundle's index, corrected by searching for the source
            // image when the item at that index is a different one.
            itemIndex = mSceneBundle.getInt("itemIndex", 0);

            // check current image item index in mSceneBundle image could be or not the same to
            // one in adapter
            GalleryMedia preImage = mSceneBundle.getParcelable("key_source_image");
            if (null != preImage && !preImage.equals(((MediaListAdapter)mAdapter).getItem(itemIndex))) {
                int seekItemIndex = ((MediaListAdapter)mAdapter).getMediaIndex(preImage);
                if (seekItemIndex > -1) {
                    itemIndex = seekItemIndex;
                }
            }

        }

        // When the activity is restored, find the item the user was viewing before by its path and sort base.
        boolean isRestore = intent.getBooleanExtra("restore_is_activity_restore", false);
        // After a restore, the saved path, sort base and index find the same item; when that
        // fails, the saved index is used as it is.
        if( isRestore) {
            int restorePosition = intent.getIntExtra("restore_leaving_fullscreen_photo_index", -1);
            String restoreDataPath = intent.getStringExtra("restore_leaving_fullscreen_photo_path");
            long restoreSortBase = intent.getLongExtra("restore_leaving_fullscreen_photo_sort_base", -1);
            if( -1 != restorePosition && null != restoreDataPath && -1l != restoreSortBase ){
                itemIndex = getMatchedAdapterItemIndex(restoreDataPath, restoreSortBase, restorePosition);
            }
            
            if( -1 >= itemIndex  ) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]can't get matched adapter item index. ");
                itemIndex = restorePosition;
            }
            // The restore extras are removed, so a later call does not apply them again.
            OnSaveInstanceHelper.removeRestoreFullScreenInfoFromIntent(intent);
        }

        // Negative indexes become 0.
        if( itemIndex < 0 ) {
            itemIndex = 0;
        }
        
        // The item index may be greater than or equal to the item count, so keep it in range.
        final int itemCount = ((MediaListAdapter) mAdapter).getCount();
        // Indexes at or past the end become the last item, for example 7 with 5 items gives 4.
        // With no items the result is -1.
        if (itemCount <= itemIndex) {
            Log.w("SceneLocalPhotoFullscreen", "Item count : " + itemCount + " current pos: " + itemIndex + ", need reset pos.");
            itemIndex = itemCount -1;
        }

        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[getStartupIndex]: " + itemIndex);
        // Records the chosen item and writes the final index back into the scene bundle, dropping
        // the source image key.
        if (mSceneBundle != null) {
            GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(itemIndex);
            if( null != image ) {
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(image);
                }
            }

            mSceneBundle.putInt("itemIndex", itemIndex);
            mSceneBundle.remove("key_source_image");
        }

        return itemIndex;
    }

    /**
     * This class lets the preparator cache files on disk.
     */
    public boolean isFileCachable() {
        return true;
    }

    public void onAnimationBegin() {

        int currItemIndex = mMainView.getSelectedItemPosition();

        // Animations in the foreground hide the indicator, unless the image is zoomed.
        if (mIsForeground && !mMainView.isFullScreenAndZoomed()) {
            showContentTypeIndicator(false);
        }
    }

    public void onAnimationEnd() {

        int currItemIndex = mMainView.getSelectedItemPosition();

        // After an animation ends, the indicator returns only in full screen, in the foreground
        // and while not zoomed.
        if (mIsForeground && mMainView.isFullScreen() && !mMainView.isFullScreenAndZoomed()) {
            showContentTypeIndicator(true);
        }
    }

    public void onAnimationSwitched() {

        int currItemIndex = mMainView.getSelectedItemPosition();

    }

    public boolean supportDLNA() {
        return true;
    }

    @Override
    public void onDMRSelected(String dmrId, String dmrName, int filterType) {
        if (mAdapter != null && mMainView != null) {
            int itemIndex = mMainView.getSelectedItemPosition();

            GalleryMedia item = ((MediaListAdapter) mAdapter).getItem(itemIndex);

            // DRM items are never sent to a renderer.
            if(item != null && item.isDrm())
            {
                Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] image.isDrm() = true");
            } 
            else
            {
                // Non-DRM items switch renderer only when the filter type is one DLNAHelper
                // supports.
                if (DLNAHelper.isSupportedDLNARenderer(filterType)) {
                        onDMRChanged(dmrId);
                }
            }
        }
        else
        {
            Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] mAdapter = ", mAdapter == null , ", mMainView = ", mMainView == null);
        }
    }

    public boolean onBroadcastReceive(Context context, Intent intent) {

        // When storage goes away, the copy or move manager is marked as having a storage problem
        // and cancelled.
        if (DeviceStorageManager.isStorageDisconnected(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[onBroadcastReceive] ACTION_MEDIA_UNMOUNTED");
            if (mFileOPMgr != null) {
                mFileOPMgr.setStorageProblemState();
                mFileOPMgr.cancel();
            }

        }
        
        // A saved screenshot makes the adapter refresh; that case alone returns false, and only
        // when there is no adapter.
        if (HelperUtil.isScreenshotSaved(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + "[onBroadcastReceive] ACTION_SCREENSHOT_SAVED");
            if (null == mAdapter) {
                return false;
            }
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            adapter.notifyDataSetChanged();
        }
        return true;
    }

    /**
     * Seek imageID in adapter to get item index
     * @param imageID : id of image to be sought
     * @param nIndex : start seek position
     * @return item index of imageID, nIndex if not found, -1 if the adapter is empty
     */
    private int seekImageIdInAdapter(long imageID, int nIndex, MediaListAdapter adapter) {
        // Searches from nIndex to the end, then from 0 up to nIndex. With 10 items, nIndex 7 and
        // the id at 2, positions 7 to 9 fail and the second loop finds 2. A negative id or a null
        // adapter returns nIndex at once.
        final String TAG = "[seekImageIdInAdapter]";
        if (0 > imageID) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "imageID=" + imageID + ",return seekBeginPos=" + nIndex);
            return nIndex;
        }

        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG +
                    "null adapter, return seekBeginPos=" + nIndex);
            return nIndex;
        }

        int nCount = adapter.getCount();
        if (0 >= nCount) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + "count <= 0");
            nIndex = -1;
            return nIndex;
        }
        ImageManager.IImageList imageList = adapter.getImageList();
        if (null == imageList) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]" + TAG + " no image list...");
            return nIndex;
        }

        // 1. seek from nIndex to nCount-1
        for (int i = nIndex; i < nCount; ++i) {
            GalleryMedia curImage = imageList.getMediaAt(i);
            if (null != curImage && imageID == curImage.Id()) {
                    nIndex = i;
                return nIndex;
            }
        }

        // 2. seek from 0 to nIndex-1
        for (int i = 0; i < nIndex; ++i) {
            GalleryMedia curImage = imageList.getMediaAt(i);
            if (null != curImage && imageID == curImage.Id()) {
                    nIndex = i;
                return nIndex;
            }
        }

        // if not found, use the original index
        return nIndex;
    }

    /**
     * Registers the callback that creates Android Beam Uris for the selected item.
     */
    public void initNfcAdapter(Activity activity) {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter]");
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] activity is null");
            return;
        }
        // Without an NFC adapter, no Beam callback is registered.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] could not get NFC adapter");
            return;
        } else {
            // The callback runs each time Beam is about to push. It returns the selected item's
            // Uri, or null after switching Beam to the album launch message.
            NfcAdapter.CreateBeamUrisCallback createBeamUrisCallback = new NfcAdapter.CreateBeamUrisCallback() {
                @Override
                public Uri[] createBeamUris(NfcEvent event) {
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris]");
                    if (mNfcAdapter == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] Nfc adapter is null");
                        return null;
                    }

                    if (mMainView == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mMainView is null");
                        return null;
                    }

                    if (mAdapter == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mAdapter is null");
                        return null;
                    }

                    if (mSceneControl == null || mSceneControl.activityReference() == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mSceneControl or mSceneControl.activityReference() is null");
                        return null;
                    }

                    Activity activity = mSceneControl.activityReference();
                    if (activity.isFinishing()) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] activity is finishing");
                        return null;
                    }

                    int position = mMainView.getSelectedItemPosition();
                    GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(position);
                    if (image == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] image is null, use default behavior!");
                        setNfcNdefPushMessage(activity);
                        return null;
                    } else if (image.isDrm() || image.isCorrupted()) {
                        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] Do not support drm, burst, corrupted image, use default behavior!");
                        // DRM and corrupted items are never beamed as files.
                        setNfcNdefPushMessage(activity);
                        return null;
                    }

                    Uri imageUri = image.getUri();
                    if (imageUri == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] imageUri is null, use default behavior!");
                        setNfcNdefPushMessage(activity);
                        return null;
                    }

                    // Zoe videos have to be converted first, and the conversion starts in the
                    // background.
                    boolean isNewZoe = image.isZoe() & image.isVideo();
                    // Cleared first, so a Zoe video returns Uris only if
                    // NfcZoeExtractionProcessListener filled them before the check below runs.
                    mUrisForNFC = null;
                    if (isNewZoe) {
                        if (null == mNfcZoeExtractionProcessListener)
                            mNfcZoeExtractionProcessListener = new NfcZoeExtractionProcessListener();
                        Intent intent = new Intent();
                        intent.setDataAndType(imageUri, image.getMimeType());
                        intent.putExtra("zoe_convert_type", 2);
                        ArrayList<Uri> mUriList = new ArrayList<Uri>(1);
                        mUriList.add(imageUri);
                        intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, mUriList);
                        ZoeExtractionProcessor.startProcess(activity, intent, mNfcZoeExtractionProcessListener);
                    } else {
                        // Other items are converted to a media-store Uri; only file and content
                        // schemes are sent.
                        imageUri = MediaProviderHelper.convertToMPUri(imageUri, image.isVideo());
                        if (imageUri == null) {
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] can't convert to MP, use default behavior!");
                            setNfcNdefPushMessage(activity);
                            return null;
                        }
                        String scheme = imageUri.getScheme();
                        if ("file".equals(scheme) || "content".equals(scheme)) {
                            mUrisForNFC = new Uri[] {
                                imageUri
                            };
                        }
                    }
                    if (mUrisForNFC != null) {
                        return mUrisForNFC;
                    } else {
                        setNfcNdefPushMessage(activity);
                        return null;
                    }

                }
            };
            mNfcAdapter.setBeamPushUrisCallback(createBeamUrisCallback, activity);
        }
    }
    
    public void setNfcNdefPushMessage(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] activity is null");
            return;
        }
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] Nfc adapter is null");
            // Tries to obtain the adapter again when it is missing.
            initNfcAdapter(activity);
        }
        if (mNfcAdapter != null) {
            NdefMessage msg = INfcSupport.LAUNCH_ALBUM_MESSAGE;
            // Clears the Uris before setting the launch message, so Beam falls back to the
            // message.
            mNfcAdapter.setBeamPushUris(null, activity);
            mNfcAdapter.setNdefPushMessage(msg, activity);
        }
    }

    /**
     * Disabling Uri push removes the Uris callback and switches Beam to the album launch message.
     */
    public void disableNfcBeamPushUris(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris] activity is null");
            return;
        }
        // Switches Beam to the launch message, then unregisters the Uri callback.
        setNfcNdefPushMessage(activity);
        if (mNfcAdapter != null) {
            mNfcAdapter.setBeamPushUrisCallback(null, activity);
        }
    }

    @Override
    protected void checkAdapterDataSetChange() {
        // mSkipRefreshAdapter suppresses the base refresh check.
        if (mSkipRefreshAdapter) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][checkAdapterDataSetChange]skip check...");
        } else {
            super.checkAdapterDataSetChange();
        }
    }

    private void playOrLaunchMedia(int index, boolean isIndicatorClick) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]adapter is null");
            return;
        }

        GalleryMedia image = adapter.getItem(index);
        if (image == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]image is null");
            return;
        }
        
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]sceneControl is null");
            return;
        }

        Activity activity = sceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]activity is null");
            return;
        }

        final GalleryCollection c = adapter.getCollection();

        // The player receives the index, the collection's source, type, name and id, and the
        // position as a string.
        Bundle b = new Bundle();
        b.putInt("index_id", index);
        b.putInt("collection_source", c.getSourceType());
        b.putString("folder_type", c.getType());
        b.putString("key_folder_name", c.getDisplayName());
        b.putString("key_bucket_id", c.getId());
        b.putString("position", String.valueOf(index));

        // Reset on every call; only the branches that open a player or viewer set it again.
        mIsLaunchPlayer = false;
        if (isIndicatorClick) {
        	// Cloud videos play through PPManager and leave mIsLaunchPlayer false, so the tap
        	// still toggles the bars.
        	if(image.isCloud() && image.isVideo()) {
        		PPManager ppMgr = new PPManager(activity);
        		ppMgr.playVideo(activity, image);
            } else if (image.isVideo() && !image.isZoe()) {
                if (image.isDrm()) {
                    // A DRM video must pass its rights dialog again after playing.
                    mDrmDecoded = false;
                }
                mIsLaunchPlayer = true;
                MenuManager.launchVideo(activity, image, (AlbumCollection) c, b);
            } else if (image.isZoe()) {
                mIsLaunchPlayer = true;
                // Zoe photos play their companion video file when one exists; Zoe videos play
                // directly.
                if (!image.isVideo()) {
                    String videoPath = ImageManager.getZoeVideo(image.getDataPath());
                    if (videoPath != null) {
                        MenuManager.launchVideo(activity, Uri.fromFile(new File(videoPath)),
                                "video/*", (AlbumCollection) c, b);
                    }
                } else {
                    MenuManager.launchVideo(activity, image, (AlbumCollection) c, b);
                }
            } else if (showDrmConsumeDialog(index, image)) {
                // A DRM item whose rights dialog was shown counts as launched.
                mIsLaunchPlayer = true;
            } else if (image.isPanoramaPlus()) {	
                mIsLaunchPlayer = true;
                launchPanoramaViewer();
            } else if (image.is3DMacro()) {
                mIsLaunchPlayer = true;
                launch3DMacroViewer();
            } 
        }
    }

    @Override
    protected boolean isForwardActivityResultToDMC() {
        // Activity results are also forwarded to DMC handling.
        return true;
    }

    private void startVirtualOperation(int operation, AlbumCollection collection, GalleryMedia image){
        if(mSceneControl!=null && mAdapter != null){
            Activity activity = mSceneControl.activityReference();
            if(activity == null){
                Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] activity is null");
                return;
            }
            // Runs the album operation with no extra bundle.
            VirtualAlbumOperationManager.startVirtualOperation(activity, operation, collection, image, null);
        }else{
            Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] scene control/adapter is null");
        }
    }

    private boolean doHideContentTypeIndicatorTemporary(Activity activity) {
        boolean doHideTemporary = false;
        // A false result means nothing was hidden; callers then decide on the indicator
        // themselves.
        if (activity == null || activity.isFinishing()) {
            return doHideTemporary;
        }

        if (mMainView == null || mAdapter == null) {
            return doHideTemporary;
        }
        GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(mMainView.getSelectedItemPosition());
        if (needToshowContentTypeIndicator(image)) {
            int orientation = Configuration.ORIENTATION_UNDEFINED;
            try {
                Context context = activity.getApplicationContext();
                orientation = context.getResources().getConfiguration().orientation;
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[setSystemLayoutStable] Can't get orientation.");
                return doHideTemporary;
            }

            // Only portrait hides the indicator briefly. It is then brought back with a fade-in
            // unless the image is zoomed.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                doHideTemporary = true;
                showContentTypeIndicator(false);

                if (!mMainView.isFullScreenAndZoomed()) {
                    mNeedContentTypeIndicatorFadeIn = true;
                    onRemoveMessage(20042);
                    onPostMessage(20042, 250);
                }
            }
        }

        return doHideTemporary;
    }

    @Override
    protected boolean shouldHideControlViewWhileHidingControlBars() {
        boolean bContentTypeIndicatorVisible = ((mContentTypeIndicator != null) && (mContentTypeIndicator.getVisibility() == View.VISIBLE));
        boolean bLoadingControlVisible = ((mLoadingController != null) && (mLoadingController.getVisibility() == View.VISIBLE));
        boolean bDrmFileNameBarVisible = ((mDrmFileNameBar != null) && (mDrmFileNameBar.getVisibility() == View.VISIBLE));

        return !bContentTypeIndicatorVisible && !bLoadingControlVisible && !bDrmFileNameBarVisible;
    }
	
	@Override
    public void onImageRotated(Bundle rotateInfo){
        if(rotateInfo != null){
            int orientation = rotateInfo.getInt("key_notify_image_rotated_orientation");
            long sortBase = rotateInfo.getLong("key_notify_image_rotated_sort_base", -1);
            String path = rotateInfo.getString("key_notify_image_rotated_path");
            
            if(path != null && sortBase != -1){
                // Matches the rotated file by path and sort base, searching from position 0.
                int matchedItemIndex = getMatchedAdapterItemIndex(path, sortBase, 0);
                if(matchedItemIndex >= 0){
                    // The new degree is applied to the view and adapter, with the adapter itself
                    // notified.
                    updateMainViewAndAdapterForImageRotate((MediaListAdapter)mAdapter, orientation, matchedItemIndex, true);
                }
                Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] orientation/path/sortBase/index= "+orientation+","+path+","+sortBase+","+matchedItemIndex);
            }else{
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] illegal parameter");
            }
        }
    }

    private void updateMainViewAndAdapterForImageRotate(MediaListAdapter adapter, int orientation, int index, boolean notifyDataSetChangedAll){
        FullFilmView mainview = mMainView;
        if(adapter == null || mainview == null){
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][updateImageRotate] illegal parameter");
            return;
        }
        GalleryMedia matchItem = adapter.getItem(index);
        if(matchItem != null){
            // Sets the degree on the adapter item, then refreshes that item in the view.
            matchItem.setDegreesRotated(orientation);
        }
        mainview.onMediaItemRefreshIHT(index, 0);
        // True notifies through the adapter; false goes through this scene, which also drops the
        // thumbnail texture.
        if (true == notifyDataSetChangedAll) {
            adapter.notifyDataChangedAt(index);
        } else {
            notifyDataChangedAt(index);
        }
    }

    protected void loadCreatorPluginList() {
        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: mSceneControl is null");
            return;
        }

        final Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: Activity is null");
            return;
        }
        Context context = activity.getApplicationContext();
        if (context == null) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: context is null");
            return;
        }

        // Cancels any lookup still running before starting a new one, so only one task delivers
        // results.
        checkAndStopTask();
        mGetPluginListTask = new GetPluginListTask(context,new GetPluginListCallBack());
        mGetPluginListTask.execute();
    }

    private class GetPluginListCallBack implements IAsyncTaskCallBack<ArrayList<PagerTabSpecWrapper>>
    {
        public void onPostExecute(ArrayList<PagerTabSpecWrapper> pluginList)
        {
            // Empty or null results keep the previous list, so footer buttons do not vanish after
            // a failed lookup.
            if(null != pluginList && pluginList.size() > 0)
            {
                mPluginList = pluginList;
                invalidateControlBars();
            }
            else
            {
                Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: no plugins available");
            }
        }

        public void onPreExecute()
        {
        }

        public void onCancelled()
        {
        }
    }

    private synchronized void checkAndStopTask() {
        // Cancels with interruption and drops the task reference.
        if (mGetPluginListTask != null && (!mGetPluginListTask.isCancelled() || mGetPluginListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mGetPluginListTask.cancel(true);
            mGetPluginListTask = null;
        }
    }

    private boolean isCreateViewControlButtonID(int id) {
        // Ids 300 to 400 inclusive belong to creator plugins.
        if (id == 300 || (id >= 301 && id <= 400))
            return true;
        return false;
    }

    private static class GetPluginListTask extends AsyncTask<Void, Void, ArrayList<PagerTabSpecWrapper>>
    {
        private IAsyncTaskCallBack<ArrayList<PagerTabSpecWrapper>> mCallBack = null;
        /**
         * Keeps only a weak reference to the context, so a pending task does not keep it alive.
         */
        private WeakReference<Context> mContextRef;
        
        public GetPluginListTask(Context context, IAsyncTaskCallBack<ArrayList<PagerTabSpecWrapper>> callBack)
        {
            mContextRef = new WeakReference<Context>(context);
            mCallBack = callBack;
        }

        @Override
        protected void onPreExecute()
        {
            if(mCallBack!= null)
            {
                mCallBack.onPreExecute();
            }
        }

        @Override
        protected ArrayList<PagerTabSpecWrapper> doInBackground(Void... arg0)
        {
            ArrayList<PagerTabSpecWrapper> allPlugin = null;
            // Returns null when cancelled before starting or when the context has been collected.
            if(!isCancelled() && mContextRef != null)
            {
                Context context = mContextRef.get();
                if(context != null)
                {
                    allPlugin = PhotoSuitPluginHelper.getAllPlugins(context);
                    prepareControlID(allPlugin);
                }
            }
            return allPlugin;
        }

        @Override
        protected void onPostExecute(ArrayList<PagerTabSpecWrapper> list)
        {
            if(Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onPostExecute");
            if(mCallBack != null)
                mCallBack.onPostExecute(list);    
        }

        @Override
        protected void onCancelled()
        {
            if(Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onCancelled");
            if(mCallBack != null)
                mCallBack.onCancelled();
        }

        // Photo Enhancer gets the fixed control ID 300, the other plugins get 301 up to 400.
        private void prepareControlID(ArrayList<PagerTabSpecWrapper> list)
        {
            int count = 0;
            if(null == list || 0 == list.size())
            {
                Log.d("SceneLocalPhotoFullscreen", "[prepareControlID]: empty list");
                return;
            }
            
            for(PagerTabSpecWrapper item : list)
            {
                String packageName = null;
                String className = null;
                if(null == item)
                    continue;

                packageName = item.getPackageName();
                className = item.getClassName();

                if(PhotoSuitPluginHelper.isPhotoEhancer(packageName, className))
                {
                    item.setControlID(300);
                    continue;
                }

                count++;
                // Counts only plugins that are not the enhancer: the 100th gets 400, and a 101st
                // would need 401, so it is logged and the loop stops, leaving it and any later
                // plugins without new ids.
                if(count + 300 <= 400)
                {
                    item.setControlID(300 + count);
                }
                else
                {
                    Log.w("SceneLocalPhotoFullscreen", "[prepareControlID]: plugin list count > plugin reserve buffer count, return. plugin info:"
                            + packageName + " " + className);
                    break;
                }
            }
        }
    }

    private class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener
    {
        @Override
        public void handleKeyEventIHT(int keyCode)
        {
            boolean bIsMediaNull;

            // Up or down keys bring the control bars up if they are down, and cancel the
            // auto-hide.
            if((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && mSceneControl != null && mMainView != null && mAdapter != null)
            {
                GalleryMedia item = ((MediaListAdapter)mAdapter).getItem(mMainView.getSelectedItemPosition());
                bIsMediaNull = (item == null);
                if(!bIsMediaNull)
                {
                    onRemoveMessage(20028);
                    if(!isControlBarShowing())
                    {
                        // For items that are not Zoe, focus first moves down into the bars.
                        if(!item.isZoe() && mSceneControl instanceof SunnyContainerView)
                            ((SunnyContainerView)mSceneControl).set3DViewNextFocus(View.FOCUS_DOWN, -1);
                        toggleControlBarsVisibility();
                    }
                }
            }
        }

        public void onKeyEventClickIRT(int keyCode, int position)
        {
            // Center or Enter on an item acts as an indicator tap.
            if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            {
                playOrLaunchMedia(position, true);
            }
        }

    }

    private void gotoCreator(Uri imageUri, String mime,
    PagerTabSpecWrapper spec, Bundle collectionBundle , int degreesRotated)
    {
        // Does nothing when any argument, including the collection bundle, is null.
        if(null == imageUri || null == mime || null == spec || null == collectionBundle )
        {
            Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: parameter is null. Skip");
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: activity is null. Skip");
			return;
		}
        
        // Converts to a media-store Uri before building the plugin intent.
        Uri mpImageUri = MediaProviderHelper.convertToMPUri(imageUri, mime);
        Intent launchIntent = PhotoSuitPluginHelper.createIntent(spec, mpImageUri, mime, null);
        // The plugin is asked for native Uris, and its picker action is set to multiple-item
        // picking.
        Bundle pickerExtras = new Bundle(1);
        pickerExtras.putBoolean("key_request_native_uri", true);
        launchIntent.putExtra("key_gallery_extras", pickerExtras);
        launchIntent.putExtra("key_picker_action", "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM");

        if(null != collectionBundle )
            launchIntent.putExtra("key_bundle_collection", collectionBundle );

        
        // Collect User profiling information
        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.CREATE_VIEW, spec.getClassName());

        try
        {
            // Only the enhancer plugin is started for result (code 32520), with the item's degree
            // and the caller's package; other plugins are started plainly.
            if(PhotoSuitPluginHelper.isPhotoEhancer(spec.getPackageName(), spec.getClassName()))
            {
                launchIntent.putExtra("degree", degreesRotated);
                launchIntent.putExtra("com_htc_photoenhancer_key_caller_package", activity.getPackageName());

                activity.startActivityForResult(launchIntent, 32520);
            }
            else
                activity.startActivity(launchIntent);
        }
        catch(Exception e)
        {
            Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: exception : ", e);
        }
    }

    protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener
    {
        protected String TAG = "ZoeImageProcessorListener";
        /**
         * One pending action at a time: each setter clears the others, so OnProcessEnd knows which
         * single action to finish.
         */
        int mCommonLocalMenuID = -1; // Use for display menu
        int mControlButtonID = -1; // Use for control bar
        private PagerTabSpecWrapper mSpec = null; // Use for control bar

        public ZoeImageProcessorListener()
        {
        }

        public void setCommonLocalMenuID(int id)
        {
            resetParameter();
            mCommonLocalMenuID = id;
        }

        public void setControlButtonIDAndSpec(int id, PagerTabSpecWrapper spec)
        {
            resetParameter();
            mControlButtonID = id;
            mSpec = spec;
        }

        private void resetParameter()
        {
            mCommonLocalMenuID = -1;
            mControlButtonID = -1;
            mSpec = null;
        }

        @Override
        public void OnProcessBegin()
        {
            // Adapter observing is turned off while processing, so the processor's own file
            // changes do not reload the list.
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter!=null)
            {
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessBegin]adapter.unregisterObserver()");
                adapter.setEnableObserver(false);
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr)
        {
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter!=null)
            {
                    Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]adapter.registerObserver()");
                    // Observing is turned back on before any early return below, so every end
                    // re-enables it.
                    adapter.setEnableObserver(true);
            }
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]+");

            // <1> Get all necesarry information.
            if(null == processorMgr)
            {
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get processor manager");
                resetParameter();
                return;
            }

            ISceneDisplayControl sceneControl = mSceneControl;
            if(sceneControl == null || sceneControl.activityReference() == null)
            {
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get activity");
                resetParameter();
                return;
            }
            Activity activity = sceneControl.activityReference();

            Intent source = processorMgr.getSource();
            if(null == source)
            {
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get source intent");
                resetParameter();
                return;
            }
            
            source.getData();
            source.getType();
           
            // <2> Get result data.
            int resultCode = processorMgr.getResultCode();
            Uri resultMediaUri = null;
            String resultUriString = null;
            String resultMimeType = null;

            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]Result:" + resultCode);
            // Only result code 0 performs the action; every path then resets the pending action.
            if(resultCode == 0)
            {
                Intent result = processorMgr.getResult();
                
                // Uses the result's data Uri, or else the first entry of its EXTRA_STREAM list.
                resultMediaUri = result.getData();
                if(resultMediaUri == null)
                {
                    ArrayList<Uri> zoeList = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(zoeList != null && zoeList.size() > 0)
                        resultMediaUri = zoeList.get(0);
                }
                resultMimeType = result.getType();
                resultUriString = resultMediaUri == null ? null : resultMediaUri.toString();
                
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result Uri: " + resultUriString);
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result MimeType: " + resultMimeType);

                // point the source intent at the processed result
                source.setDataAndType(resultMediaUri, resultMimeType);
                
                // <3> Do request action.
                if(CommonLocalMenuID.SHARE == mCommonLocalMenuID)
                    MenuManager.doShareSingleMedia(activity, source, resultMediaUri, resultMimeType);
                else if(CommonLocalMenuID.SETAS == mCommonLocalMenuID)
                    MenuManager.doSetAsSingleMedia(activity ,source, resultMediaUri, resultMimeType,false);
                else if(CommonLocalMenuID.PRINT == mCommonLocalMenuID)
                {
                    // Prints only when a result Uri exists.
                    if(null != resultUriString)
                        MenuManager.CallPrintDialog2(activity ,resultUriString, resultMimeType
                                        ,source.getStringExtra("filename"));
                }
                else if (isCreateViewControlButtonID(mControlButtonID))
                {
                    // A plugin request passes its degree and the collection bundle on to
                    // gotoCreator.
                    int degree = source.getIntExtra("degree",0);
                    GalleryCollection galleryCollection = adapter.getCollection() ; 
                    Bundle collectionBundle =  null ;
                    if(galleryCollection != null ) collectionBundle = galleryCollection.getExportedBundle();
                    
                    gotoCreator(resultMediaUri, resultMimeType, mSpec , collectionBundle , degree );
                }
            }
            resetParameter();
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]-");
        }

        @Override
        public void OnCancelPirorProcess()
        {
            // Cancelling before or during processing drops the pending action.
            resetParameter();
        }

        @Override
        public void OnCancelProcessing()
        {
            resetParameter();
        }
    }

    class NfcZoeExtractionProcessListener implements BaseProcessor.OnProcessListener
    {
        @Override
        public void OnProcessBegin()
        {
        }

        @Override
        public void OnProcessEnd(Object result)
        {
            if(result instanceof Intent)
            {
                ArrayList<Uri> zoeList = ((Intent)result).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(zoeList != null && zoeList.size() > 0)
                {
                    Uri resultUri = zoeList.get(0);
                    // Converts the extracted Uri from a mediamanager Uri to a media-store Uri;
                    // only file and content schemes are kept for Beam.
                    resultUri = MediaManager.convertURI_MMPtoMP(resultUri);
                    if(resultUri != null)
                    {
                        // only file and content uris can be pushed over NFC
                        String scheme = resultUri.getScheme();
                        if("file".equals(scheme) || "content".equals(scheme))
                        {
                            mUrisForNFC = new Uri[]{resultUri};
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][OnProcessEnd] uri=" + resultUri);
                        }
                    }
                }
            }
        }
    }

    class DrmItemClickListener implements DrmManager.OnDrmItemClickListener {
        @Override
        public boolean onCancel() {
            // Cancelling the rights dialog counts as handled.
            return true;
        }
        
        @Override
        public void onDrmItemClick(int type) {
            int position = mMainView.getSelectedItemPosition();
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (adapter != null) {
                GalleryMedia image = adapter.getItem(position);
                if (image != null) {
                    if (image.isDrm()) {
                        if (image.isVideo()) {
                            // A DRM video marked decoded hides its bar and replays the tap, which
                            // now plays it.
                            if (mOnItemClickListener != null) {
                                mDrmDecoded = true;
                                showDrmFileNameBar(!mDrmDecoded,false);
                                mOnItemClickListener.onItemClick((SView) mMainView, position);
                            }
                        } else {
                            mDrmDecoded = true;
                            // Multi-frame DRM GIFs lock with 6 (GIF and decoded DRM); other DRM
                            // stills lock with 2. The item is then refreshed with flag 16 to show
                            // its content.
                            if ("image/gif".equals(image.getMimeType()) && ((ImageManager.DrmMedia) image).getFrameCount() > 1 ) {
                                lockAdapterIHT(6);
                            } else {
                                lockAdapterIHT(2);    
                            }
                            showDrmFileNameBar(!mDrmDecoded,false);
                            mMainView.onMediaItemRefreshIHT(position, 16);
                        }
                    }
                }
            }
        }
    };
    
    private class OnItemTouchedListener implements FullFilmView.OnItemTouchedListener {
        @Override
        public void onItemDown(SView parent, int position) {
            FullFilmView ffv = mMainView;
            if ( ffv == null ) {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemDown]main view null");
                return;
            }
            
            // Pressed feedback is shown only for DRM items hit on the indicator.
            if ( isDRMPressed(position) ) {
                ffv.onDRMPressed(true);
            }
        }

        @Override
        public void onItemUp(SView parent, int position) {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if ( adapter == null ) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]adapter is null");
                return;
            }
            
            GalleryMedia image = adapter.getItem(position);
            if ( image == null ) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]image is null");
                return;
            }
            
            if ( image.isDrm() ) {
                FullFilmView ffv = mMainView;
                if ( ffv == null ) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]main view null");
                    return;
                }
                
                // Releasing a DRM item always clears the pressed feedback.
                ffv.onDRMPressed(false);
            }
        }
    };

    private class LoadingController extends LoadingControl implements ILoadingStatusCallback, SunnyContainerView.OnMoveEventListener {
        boolean mMonitorMoveEvent = false;

        public LoadingController(Context context, String action) {
            super(context);
            // Move events are tracked only for camera launches.
            if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) {
                this.mMonitorMoveEvent = true;
            }
        }

        public void registerMoveEvent() {
            if (mSceneControl != null && this.mMonitorMoveEvent) {
                mSceneControl.setOnMoveEventListener(this);
            }
        }

        public void unregisterMoveEvent() {
            if (mSceneControl != null && this.mMonitorMoveEvent) {
                mSceneControl.setOnMoveEventListener(null);
            }
        }

        /**
         * Changes visibility only when it actually changes; showing also brings up the control
         * view, and hiding releases it when nothing else needs it.
         */
        private void updateDownloadState(int index, String url, boolean showLoading) {
            if (showLoading) {
                if (this.getVisibility() != VISIBLE) {
                    if (Constants.DEBUG) {
                        Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] show: " + index);
                    }
                    this.setVisibility(VISIBLE);
                    showControlView(true);
                }
            } else {
                if (this.getVisibility() != GONE) {
                    if (Constants.DEBUG) {
                        Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] hide: " + index);
                    }
                    this.setVisibility(GONE);
                    if (!isControlBarShowing() && shouldHideControlViewWhileHidingControlBars()) {
                        showControlView(false);
                    }
                }
            }
        }

        // ====  SunnyContainerView.OnMoveEventListener  ====
        @Override
        public boolean onActionMoveEvent() {
            // While the adapter is not yet bound securely, a move shows the spinner and consumes
            // the event.
            if (!isSecureBindAdapter()) {
                if (this.getVisibility() != VISIBLE) {
                    this.setVisibility(VISIBLE);
                }
                return true;
            }
            return false;
        }

        // ====  ILoadingStatusCallback  ====
        @Override
        public void onDownloadSuccess(int index, String url, int SizeLevel, Uri fileUri, Bundle extra) {
            // A finished download resets the failed texture and hides the spinner if that item is
            // selected.
            if (mMainView != null) {
                mMainView.pushResetFailTextureIHT(index);
                if (mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, url, false);
                }
            }
        }
        @Override
        public void onDownloadError(int index, String url, int SizeLevel, Bundle extra) {
            if (mMainView != null) {
                // An expired token marks the texture as corrupt.
                if (PPDownloadUtil.isTokenExpired(extra)) {
                    mMainView.pushDisplayCorruptTextureEventIHT(index);
                }
                if (mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, url, false);
                }
            }
        }

        @Override
        public void onDownloadStart(int index, String url) {
            if (mMainView != null) {
                // The spinner appears only for the selected item and only when its frame is not
                // ready yet.
                if (mMainView.getSelectedItemPosition() == index && !mMainView.isCurrentFrameReady()) {
                    updateDownloadStateOnUiThread(index, url, true);
                }
            }
        }

        @Override
        public void onDownloadCancel(int index) {
            // Cancellation always hides the spinner, whatever the index.
            updateDownloadStateOnUiThread(index, null, false);
        }

        public void updateDownloadStateOnUiThread(final int index, final String url, final boolean showLoading) {
            if (mSceneControl != null) {
                Activity activity = mSceneControl.activityReference();
                if (activity != null) {
                    // Runs directly on the main thread, or is posted there from any other thread.
                    if (Looper.getMainLooper() == Looper.myLooper()) {
                        updateDownloadState(index, url, showLoading);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                updateDownloadState(index, url, showLoading);
                            }
                        });
                    }
                }
            }
        }
    }

    public interface ILoadingStatusCallback extends IImageDownloadCallback {
        public void onDownloadStart(int index, String url);

        public void onDownloadCancel(int index);
    }

    private class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {
        private int mItemIndex = DEF_ITEM_INDEX;
        private int mLeft = 0;
        private int mTop = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private float mZoomFactor = 0;
        /**
         * Index last returned by onEnterImageIHT; -1 forces the next entry to count as a change.
         */
        private int mIndex = DEF_INDEX;
        private static final int DEF_INDEX = -1;
        private static final int DEF_ITEM_INDEX = -1;

        public void resetCurrentIndex() {
            mIndex = DEF_INDEX;
        }

        @Override
        public void onEnterImageIRT(final int itemIndex) {
            if (mSceneControl == null) {
                return;
            }
            // Skipped when the activity is finishing.
            Activity act = mSceneControl.activityReference();
            if (act == null || true == act.isFinishing()) {
                return;
            }
            final int nIndex = itemIndex;
            boolean isCrashHappen = false;
            try {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread and stores the returned index as the new current
                        // one.
                        mIndex = onEnterImageIHT(mIndex, nIndex);
                    }
                });
                // Asks for an extreme-quality decode of the entered item on full-HD or larger
                // screens.
                if (LayoutConstants.isFULLHDOrHigher(act.getApplicationContext())) {
                    onPostMessage(20045, (Object) itemIndex, 0);
                }
            } catch (Exception err) {
                isCrashHappen = true;
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIRT]e = " + err);
            }
            if (!isCrashHappen) {
                // After a clean entry, the preparator's stop-after-purge flag for high-quality
                // decoding is reset.
                if (mFullFilmViewPreparator != null && mFullFilmViewPreparator instanceof FullFilmViewPreparator) {
                    mFullFilmViewPreparator.resetStopHQDecodeSincePurge();
                }
            }
        }

        @Override
        public void onLeaveImageIRT(final int leaveIndex, final int nextIndex) {
            boolean isCrashHappen = false;
            try {
                if (mMainView == null || mSceneControl == null) {
                    return;
                }
                Activity act = mSceneControl.activityReference();
                if (act == null) {
                    return;
                }
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onLeaveImageIHT(leaveIndex, nextIndex);
                    }
                });
            } catch (Exception err) {
                isCrashHappen = true;
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onLeaveImageIRT]e = " + err);
            }
            if (!isCrashHappen) {
                // After a clean leave, the DRM bar is forced hidden and the indicator hidden.
                showDrmFileNameBar(false, true);
                showContentTypeIndicator(false);
            }
        }

        @Override
        public void onZoomBeginIRT(boolean isRecover) {
            // Zoom begins that only restore a previous zoom are ignored.
            if (true != isRecover) {
                showContentTypeIndicator(false);
                hideControlBars();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showDrmFileNameBar(false, false);

                        int curIndex = mMainView.getSelectedItemPosition();
                        // Logs zoom action 6 once per image.
                        if (mZoomActionFocusIndex != curIndex) {
                            mZoomActionFocusIndex = curIndex;

                            if (mAdapter != null) {
                                GalleryMedia img = ((MediaListAdapter) mAdapter).getItem(curIndex);
                                if (img != null && !img.isCorrupted()) {
                                    MediaWeightHandler.pushAction((int) img.Id(), 6, img.isVideo(), 1,
                                            img.isCorrupted());
                                }
                            }
                        }
                    }
                });

                mMainView.hideDRMIndicator();

                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomBeginIRT]:  ");
                // The zoom begin also counts as an animation begin for the dispatcher.
                onAnimationBeginIRT();
            }
        }
        @Override
        public void onZoomEndIRT(boolean isRecover) {
            // Zoom ends that only restore a previous zoom are ignored.
            if (true != isRecover) {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomEndIRT]:  ");
                onAnimationEndIRT();
            }
        }

        @Override
        public void onPanBeginIRT() {
            onAnimationBeginIRT();
        }
        @Override
        public void onPanEndIRT() {
            onAnimationEndIRT();
        }

        @Override
        public void onAlignBeginIRT() {
            onAnimationBeginIRT();
        }
        @Override
        public void onAlignEndIRT() {
            onAnimationEndIRT();
        }


        @Override
        public void onImageBoundsUpdateIRT(int itemIndex, int left, int top, int width, int height, float zoomFactor) {

            // Stores the new bounds when any value differs or the orientation changed, and logs
            // when nothing changed.
            if (mOrientationHasChanged
                || mItemIndex != itemIndex
                || mLeft != left
                || mTop != top
                || mWidth != width
                || mHeight != height
                || mZoomFactor !=zoomFactor) {

                mOrientationHasChanged = false;
                mItemIndex = itemIndex;
                mLeft = left;
                mTop = top;
                mWidth = width;
                mHeight = height;
                mZoomFactor = zoomFactor;
            } else {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][FullscreenZoomListener][onImageBoundsUpdateIRT] - returned ");
            }
        }
        @Override
        public void onFlingBeginIRT(){
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingBeginIRT]:  ");
            onAnimationBeginIRT();
        }
        @Override
        public void onFlingEndIRT(){
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingEndIRT]:  ");
            onAnimationEndIRT();
        }

        /**
         * Pan, align, fling and zoom begins all signal the dispatcher on the UI thread.
         */
        public void onAnimationBeginIRT() {
            try {
                if (mSceneControl != null) {
                    Activity act = mSceneControl.activityReference();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAnimateDispatcher != null) {
                                    mAnimateDispatcher.setAnimateBegin();
                                    mAnimateDispatcher.doDispatch();
                                }
                            }
                        });
                    }
                }
            } catch (Exception err) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationBeginIRT]e = " + err);
            }

        }
        /**
         * The matching ends signal the dispatcher on the UI thread.
         */
        public void onAnimationEndIRT() {
            try {
                if (mSceneControl != null) {
                    Activity act = mSceneControl.activityReference();
                    if (act != null) {
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mAnimateDispatcher != null) {
                                    mAnimateDispatcher.setAnimateEnd();
                                    mAnimateDispatcher.doDispatch();
                                }
                            }
                        });
                    }
                }
            } catch (Exception err) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationEndIRT]e = " + err);
            }
        }
    }

    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack {
        // ===  IFileOperationManagerCallBack ===

        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE eProcessType) {

        }

        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE eProcessType, int nResult, Bundle bundleExtra) {
            if (Constants.DEBUG) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onFileOPEnd] " + nResult);
            }
            if (null != mSceneControl) {
                Activity activity = mSceneControl.activityReference();
                if (null != activity && true != activity.isFinishing()) {
                    // 427360 is success, 427361 scans the error files and then falls through to
                    // the 427362 error dialog, and 427365 is a cancel.
                    switch (nResult) {
                        case 427360:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation success.");
                            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                            if (adapter != null) {
                                GalleryCollection collection = adapter.getCollection();
                                boolean isInAllSmartFolder = false;
                                if (collection != null) {
                                    String collectionType = collection.getType();
                                    // The all-photos and all-videos collections reload after a
                                    // copy too.
                                    if ("collection_all_photos".equals(collectionType)
                                            || "collection_all_videos".equals(collectionType)) {
                                        isInAllSmartFolder = true;
                                    }
                                }
                                // A successful Zoe frame save opens the standard editor on the
                                // saved frame.
                                if (mIsSaveFrameForEdit) {
                                    if (null != mFileOPMgr) {
                                        String resultUri = mFileOPMgr.getSelectedItemUri();
                                        if (null != resultUri) {
                                            MenuManager.showZoeSaveFrameResult(eProcessType, activity);
                                            MenuManager.launchStandardEdit(activity, Uri.parse(resultUri), "image/jpeg");
                                        }
                                    }
                                }
                                // begin to reload.
                                mIsSaveFrameForEdit = false;
                                // A copy elsewhere skips the requery.
                                if (eProcessType == FileOperationManager.PROCESS_TYPE.TYPE_COPY && !isInAllSmartFolder) {
                                    return;
                                }
                                // A requery with a wait dialog runs, and notifyDataSetChanged
                                // follows when it ends.
                                CollectionRequeryTask requeryTask = new CollectionRequeryTask(activity,
                                        adapter, activity.getString(R.string.please_wait_while_updating),
                                        new CollectionRequeryTask.CollectionRequeryCallBack() {
                                            @Override
                                            public void onBegin() {
                                                // do nothing
                                            }

                                            @Override
                                            public void onEnd() {
                                                if (null != mSceneControl) {
                                                    Activity activity = mSceneControl.activityReference();
                                                    if (null != activity
                                                            && true != activity.isFinishing()) {
                                                        notifyDataSetChanged();
                                                    }
                                                }
                                            }
                                });
                                requeryTask.execute();

                            }
                            break;
                        case 427361:
                            FileOperationHelper.scanErrorFiles(activity, bundleExtra, null);
                            // fall through
                        case 427362:
                            // Report the error in a dialog.
                            mIsSaveFrameForEdit = false;
                            // Shows the manager's error dialog for the result and process type.
                            HtcDialogManager.DLG_MESSAGE dialog = mFileOPMgr.createFileOperationErrorDialog(activity, nResult, eProcessType);
                            dialog.show(activity.getFragmentManager(), "SceneLocalPhotoFullscreen");
                            break;
                        case 427365:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation cancelled.");
                            break;
                    }
                }
            }
        }
    }

    private class DeleteListener implements DeleteManager.DeleteCallbackListener {
        private int mImgID = -1;
        private boolean mIsVideo = false;
        private boolean mIsDeleting = false;
        @Override
        public boolean requestReloadAdapter() {
            // The delete manager is always told to reload the adapter.
            return true;
        }

        @Override
        public void onDeleteCancel() {
            // Unlocks only when the delete lock is the only reason held.
            if (mLockAdapterPurpose == 1) {
                unlockAdapterIHT();
            }
            // A cancel during a running delete refreshes the adapter and ends the deleting state.
            if (mIsDeleting == false) {
                Log.w("SceneLocalPhotoFullscreen", "[onDeleteCancel] mIsDeleting = false , return");
            } else {
                if (mAdapter != null) {
                    ((MediaListAdapter) mAdapter).notifyDataSetChanged();
                }
                mIsDeleting = false;
            }
        }

        @Override
        public void onDeleteEnd() {
            // After a delete, the decoded state is cleared, the DRM bar is forced hidden and the
            // adapter unlocked.
            mDrmDecoded = false;
            doShowDrmFileNameBar(false, true);
            unlockAdapterIHT();
            GalleryCollection collection = null;
            if (mAdapter != null) {
                collection = ((MediaListAdapter) mAdapter).getCollection();
                ((MediaListAdapter) mAdapter).notifyDataSetChanged();
            }
            // A deleted favorite logs action 8 with value 0.
            if (mImgID != -1) {
                MediaWeightHandler.pushAction(mImgID, 8, mIsVideo, 0, false);
                mImgID = -1;
            }
            // Posts to the shoebox when needed, then ends the deleting state.
            postDataToShoeboxIfNeed(collection);
            mIsDeleting = false;
        }

        @Override
        public void onDeleteStart() {
            // Records a favorite item before the delete, for the log written at the end.
            mIsDeleting = true;
            if (mMainView != null && mAdapter != null) {
                int position = mMainView.getSelectedItemPosition();
                GalleryMedia img = ((MediaListAdapter) mAdapter).getItem(position);
                if (img != null && img.isHighlight()) {
                    mImgID = (int) img.Id();
                    mIsVideo = img.isVideo();
                }
            }
        }

        @Override
        public void onDismissDeleteAll() {
        }

        public boolean isDeleting() {
            return mIsDeleting;
        }
    }
}
