package com.htc.album;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.GIFImageParser;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.base.graphics.ScaleFastBitmapDrawble;
import com.htc.album.util.AlbumLayoutInterface;
import com.htc.app.HtcProgressDialog;
import com.htc.widget.HtcAlertDialog;
import java.util.ArrayList;
import java.util.HashMap;

public class DisplayManager implements View.OnClickListener,OnMenuCallback {
    public static final String TAG = "DisplayManager";
    private static final String MSG_TAG = "AlbumMsg";

    private MainActivity mActivity;
    AlbumLayoutInterface mTable;
    private MyGallery mGallery;
    private MyTableView mGridView;
    
    private FullScreenAnimationView mFrontImage;
    private FullScreenAnimationListener mFullScreenAnimListener;

    private LinearLayout mMenuBar;
    private View mOptionBar;
    private Button mOptionConfirm;
    private Button mOptionCancel;
    private LinearLayout mConfirmBar;
    private LinearLayout mShareBar;
    private Button mButtonNext;
    private Button mButtonCancel;
    private HtcAlertDialog mDeleteAllDialog;

    private ImageButton mOptionViewAll;
    private ImageButton mOptionShare;
    private ImageButton mOptionDelete;
    private ImageButton mOptionCamera;

    private boolean backFromInnerActivity = false;
    /**
     * Static, so the flag outlives any single instance.
     */
    static  boolean backFromFullScreen = false;
    private LayoutAnimationController gridEntryAni;
    Animation gridExitAni;
    private Animation filmEntryAni;
    Animation filmExitAni;
    /**
     * Static, so one map is shared by every instance.
     */
    public static HashMap<Integer, ImageWithCheckBox> deleteView;
    public static boolean isDeleteModeFlag = false;
    /**
     * Static and created at class load; all instances share this parser.
     */
    public static GIFImageParser sGIFParser = new GIFImageParser();
    private boolean canEnterScatter = true;
    private boolean startCameraFromAlbum = false;
    private boolean isGroundBar;
    private ArrayList<Integer> deleteList;
    private LinearLayout mMainView;
    
    public FullScreenView mFullScreen;
    private int lastPos;
    
    private FullScreenView.AlbumImage mAlbumImage; 
    private boolean exitPickerWhenBack; 
    private boolean animationPlaying;
    private boolean layoutAnimationPlayed;
    private int SET_AS_TYPE = 0;
    private final int SET_AS_FAVORITE = 10;
    private final int SET_AS_LOCK_SCREEN = 20;
    private final int SET_AS_WALLPAPER = 30;
    private final int SET_AS_FOOTPRINT = 40;
    public int currentLayout;
    public int mPreviousLayoutState;
    private TextView mTitleText;
    private TextView mTitleIndicator;
    private TextView mGridTitleText;
    private TextView mGridTitleShadow;
    private RelativeLayout mGridTitleBar;
    private LinearLayout mTitle;
    private RelativeLayout mParentView;
    private final int ANIMATION_DURATION = 600;
    private final int UNLOCK_SYSTEM_EVENT = 306;
    private MenuManager mMenuManager = null;
    Uri mEnteringUri = null;
    HtcProgressDialog mWaitDeleteDialog = null;
    HtcProgressDialog mSetAsFavoriteDialog  = null; 
    public boolean FLAG_REJECT_TOUCH_EVENT;
    private static final String sDrmBundleIndex = "click_pos";

    private CustomizationCommandBar mCustomizationCommandBar = null;
    private View mStartChildView =null;
    private int mStartPosition = -1;
    /**
     * Replays a view request that waited for DRM rights. The pending position and view are cleared
     * after replay or abort, so a repeated callback does nothing.
     */
    private DrmManager.OnRenewRightListener mRenewRightListener = new DrmManager.OnRenewRightListener(){
        
        @Override
		public void onAbort() {
        	
            mStartChildView = null;
            mStartPosition = -1;
		}

		@Override
		public void onRenewRight() {
			// Replays only when both a position and a view were stored; -1 marks no pending
			// request.
			if(mStartPosition != -1 && mStartChildView != null){
				startToView(mStartPosition , mStartChildView);
				mStartPosition = -1;
				mStartChildView = null;
			}
		}
    };

    private View.OnClickListener mListenerButtonOptionViewAll = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: OptionViewAll");
            onButtonViewAll();
        }
    };

    private View.OnClickListener mListenerButtonOptionShare = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: OptionShare ");
            onButtonShareItem();
        }
    };

    private View.OnClickListener mListenerButtonOptionDelete = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: OptionDelete");
            onButtonDelete();
        }
    };

    private View.OnClickListener mListenerButtonOptionCamera = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: OptionCamera ");
            onButtonCamera();
        }
    };

    private View.OnClickListener mListenerButtonConfirmOk = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: ConfirmOk");
            onButtonConfirmOK();
        }
    };

    private View.OnClickListener mListenerButtonConfirmCancel = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: ConfirmCancel ");
            onButtonConfirmCancel();
        }
    };

    private View.OnClickListener mListenerButtonShareNext = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: ShareNext");
            onButtonShareNext();
        }
    };

    private View.OnClickListener mListenerButtonShareCancel = new View.OnClickListener() {

        public void onClick(View v) {
            Log.d(TAG, "[HTCAlbum][DisplayManager][onClick]: ShareCancel");
            onButtonShareCancel();
        }
    };

    private SelectAllTask mSelectAllTask = null;

    /**
     * Hides the grid menu bar and binds the film strip one. The confirm and share bars start
     * hidden. Each button field stays unchanged when its id is absent.
     */
    private void initFilmStripMenuBar() {

        View view_g = findView(R.id.menu_bar_g);
        if(view_g != null){
        	view_g.setVisibility(View.GONE);
        }
        
        View view_f = findView(R.id.menu_bar_f);
        if(view_f != null){
        	mMenuBar = (LinearLayout)view_f;
        }

        View option_f = findView(R.id.option_menu_f);
        if(option_f != null){
           mOptionBar = (View)option_f;
        }
        
        View option_f_all = mOptionBar.findViewById(R.id.option_view_all);
        if(option_f_all != null){
        	 mOptionViewAll = (ImageButton)option_f_all;
        }
        
        View share_g = mOptionBar.findViewById(R.id.option_share);
        if(share_g != null){
        	 mOptionShare = (ImageButton)share_g;
        }
        
        View option_f_del = mOptionBar.findViewById(R.id.option_delete);
        if(option_f_del != null){
        	mOptionDelete = (ImageButton)option_f_del;
        }
        
        View option_f_camera = mOptionBar.findViewById(R.id.option_camera);
        if(option_f_camera != null){
        	mOptionCamera = (ImageButton)option_f_camera;
        }

        View confirm_g = findView(R.id.confirm_menu_f);
        if(confirm_g != null){
        	mConfirmBar = (LinearLayout)confirm_g;
    	    mConfirmBar.setVisibility(View.GONE);
        }
        
        // Scoped to mConfirmBar because the share bar holds views with the same ids.
        View cf_ok = mConfirmBar.findViewById(R.id.confirm_ok);
        if(cf_ok != null){
           mOptionConfirm = (Button)cf_ok;
        }
        
        View b_cancel = mConfirmBar.findViewById(R.id.confirm_cancel);
        if(b_cancel != null){
        	mOptionCancel = (Button)b_cancel;
        }
        
        View share_bar = findView(R.id.share_menu_f);
        if(share_bar != null){
        	mShareBar = (LinearLayout)share_bar;
        	mShareBar.setVisibility(View.GONE);
        }
        
        // The share bar reuses the confirm_ok and confirm_cancel ids. These lookups are scoped to
        // mShareBar so they return its own buttons and not the confirm bar's.
        View bt_next = mShareBar.findViewById(R.id.confirm_ok);
        if(bt_next != null){
        	 mButtonNext = (Button)bt_next;
        }
        
        View bt_cancel = mShareBar.findViewById(R.id.confirm_cancel);
        if(bt_cancel != null){
        	 mButtonCancel = (Button)bt_cancel;
        }
    }

    /**
     * Views stay unbound until initUIConponent and setupMenuBar run. exitPickerWhenBack starts
     * true.
     */
    public DisplayManager(MainActivity p) {
        mActivity = p;
        this.exitPickerWhenBack = true;
        animationPlaying = false;
        layoutAnimationPlayed = false;
        mMenuManager = new MenuManager(p,this);
        mCustomizationCommandBar = new CustomizationCommandBar();
    }

    /**
     * currentLayout becomes 20 for full screen and 10 for the grid. Title padding and orientation
     * follow Constants.SCREEN_PORTRATE: vertical and centred in portrait, horizontal and
     * bottom-centred in landscape.
     */
    public void initBars(boolean isFS) {
        mMainView.setVisibility(View.VISIBLE);
        if (isFS) {
            currentLayout = 20;
            if (Constants.SCREEN_PORTRATE) {
                mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_PORT, 0, 0);
                mTitle.setOrientation(LinearLayout.VERTICAL);
                mTitle.setGravity(Gravity.CENTER);
            } else {
                mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_LAND, 0, 0);
                mTitle.setOrientation(LinearLayout.HORIZONTAL);
                mTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            }
            mMenuBar.setVisibility(View.VISIBLE);
            mMenuBar.setDrawingCacheEnabled(true);
            mCustomizationCommandBar.doCustomize();
            mConfirmBar.setVisibility(View.GONE);
            mTitleText.setVisibility(View.VISIBLE);
            mTitleIndicator.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mGridTitleBar.setVisibility(View.GONE);
            if (Constants.SCREEN_PORTRATE) {
                mTitle.setOrientation(LinearLayout.VERTICAL);
            } else {
                mTitle.setOrientation(LinearLayout.HORIZONTAL);
            }

            mTitleText.setText(checkFolderName(mActivity.folderName, mTitleText,0));
            mTitleIndicator.setText("");
        }
        else {
            currentLayout = 10;
            mTitle.setVisibility(View.GONE);
            mGridTitleBar.setVisibility(View.VISIBLE);
            // In picker mode the grid title shows the selection prompt and the menu bar is left as
            // it was.
            if(mActivity.isPicker){
                mGridTitleText.setText(R.string.select_a_photo);
                mGridTitleShadow.setText(R.string.select_a_photo);
            } else {
                mMenuBar.setVisibility(View.VISIBLE);
                // The shadow view gets the same text as the title so both layers stay in step.
                mGridTitleText.setText(checkFolderName(mActivity.folderName, mGridTitleText,-1));
                mGridTitleShadow.setText(checkFolderName(mActivity.folderName, mGridTitleShadow, -1));
            }
            mCustomizationCommandBar.doCustomize();
        }
    }

    /**
     * Each view is checked for null because this may run before initUIConponent has bound them.
     */
    public void hideBars() {
        if (mMenuBar != null) {
            mMenuBar.setVisibility(View.GONE);
        }
        if (mTitle != null) {
            mTitle.setVisibility(View.GONE);
        }
        if (mGridTitleBar != null) {
            mGridTitleBar.setVisibility(View.GONE);
        }
    }


    /**
     * Rebuilds the content view, then re-attaches the gallery and grid. Both are kept across
     * calls, so each may still be attached to an earlier parent. addView throws
     * IllegalStateException for a child that already has a parent, so the catch detaches it and
     * adds it again. The gallery is added first, so it always comes before the grid in mMainView.
     */
    public void initUIConponent() {
        mActivity.setContentView(R.layout.album_layout);
        mParentView = (RelativeLayout) findView(R.id.rel_layout);
        mMainView = (LinearLayout) findView(R.id.main);
        mTitleText = (TextView) findView(R.id.title);
        mTitle = (LinearLayout) findView(R.id.title_group);
        mTitleIndicator = (TextView) findView(R.id.title_indicator);
        mGridTitleBar = (RelativeLayout) findView(R.id.title_for_grid);
        mGridTitleText = (TextView) findView(R.id.grid_title);
        mGridTitleShadow = (TextView) findView(R.id.grid_title_shadow);
        
        
        // The front animation image and its listener are created once and kept for later calls.
        if(mFrontImage == null)
        {
            mFrontImage = new FullScreenAnimationView(mActivity);
            mFrontImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        if(mFullScreenAnimListener == null)
        {
            mFullScreenAnimListener = new FullScreenAnimationListener();
        }
        if(mGallery == null)
        {
            mGallery = new MyGallery(mActivity);
        }
        try { mMainView.addView(mGallery,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); } 
        catch(IllegalStateException ex) {
            Log.e(TAG, "Gallery already insert into view hirachary");
            ((LinearLayout)mGallery.getParent()).removeView(mGallery);
            mMainView.addView(mGallery,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        }
        if(mGridView == null)
        {
            mGridView = new MyTableView(mActivity);
        }
        try { mMainView.addView(mGridView, new LinearLayout.LayoutParams(
               LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)); } 
        catch(IllegalStateException ex) {
           Log.e(TAG, "Grid View is already insert into view hirachary");
           ((LinearLayout)mGridView.getParent()).removeView(mGridView);
           mMainView.addView(mGridView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        }
        // Animations are reloaded on every call, replacing the earlier instances.
        filmEntryAni = AnimationUtils.loadAnimation(mActivity, R.anim.filmstrip_entry);
        filmExitAni = AnimationUtils.loadAnimation(mActivity, R.anim.filmstrip_exit);
        gridEntryAni = AnimationUtils.loadLayoutAnimation(mActivity, R.anim.grid_child_entry);
        gridExitAni = AnimationUtils.loadAnimation(mActivity, R.anim.grid_exit);
    }

    public void setTheme() {

    }

    /**
     * Binds either the film strip bars or the grid bars, then points the command bar customization
     * at the matching option menu. initButtonActions runs last so listeners attach to the buttons
     * just bound.
     */
    public void setupMenuBar(boolean isFS) {

        if (mActivity == null) {
            Log.e(TAG, "[setupMenuBar] mActivity is null, abort setup menu bar" );
            return ;
        }

        if (isFS) {
            
            initFilmStripMenuBar();
            mCustomizationCommandBar.setResouceID(R.id.option_menu_f, mActivity);
        } else {
            
            initGridViewMenuBar();
            mCustomizationCommandBar.setResouceID(R.id.option_menu_g, mActivity);
        }
        initButtonActions();
    }

    /**
     * Returns null when there is no activity or the id is not in the current layout; callers must
     * check.
     */
    private View findView(int id){
    	View view = null;
    	if(mActivity == null){
    		 Log.e(TAG, "mActivity is null when findView " + id);
    	}else{
    		view = mActivity.findViewById(id);
    	}
    	return view;
    }


    /**
     * animationPlaying is true from onAnimationStart until onAnimationEnd. The end handler
     * switches to full screen before clearing the flag.
     */
    private class FullScreenAnimationListener implements Animation.AnimationListener
    {
        public void onAnimationEnd(Animation arg0)
        {
            changeToFullScreen(true);
            animationPlaying = false;
            if(mActivity != null)
            {
                mActivity.setWindowGlanceBackground(false,false);
            }
            FullScreenAnimationView.OnAnimationEnd(ScaleFastBitmapDrawble.ScaleFastType.FULLSCREEN);
        }

        public void onAnimationRepeat(Animation arg0)
        {

        }

        public void onAnimationStart(Animation arg0)
        {
            animationPlaying = true;
            FullScreenAnimationView.OnAnimationStart(ScaleFastBitmapDrawble.ScaleFastType.FULLSCREEN);
        }
    }
    /**
     * Message codes handled by mHander; each must stay distinct from UNLOCK_SYSTEM_EVENT and
     * 10001.
     */
    protected static final int CANCLE_DELETE_ALL = 822;
    protected static final int MSG_CANCEL_SET_AS_FAVORITE = 823;
    protected static final int CANCLE_SELECT_ALL = 824;
    
    protected boolean STOP_SIGN = false;
    Handler mHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Clears the animation flag without waiting for onAnimationEnd.
                case UNLOCK_SYSTEM_EVENT:
                    Log.w(TAG,"[HTCAlbum][DisplayManager][handleMessage]: Unlock is playing lock!");
                    animationPlaying=false;
                    break;
                // hide the front animation image
                case 10001:
                {
                    if(mFrontImage != null)
                    {
                        mParentView.removeView(mFrontImage);
                    }
                    break;
                }

                case CANCLE_DELETE_ALL:
                    cancelDeleteAll();
                    break;
                case MSG_CANCEL_SET_AS_FAVORITE:
                    // Only raises STOP_SIGN; nothing in this class sets it back to false.
                    STOP_SIGN = true;
                    break;
                case CANCLE_SELECT_ALL:
                    // A cancel message that arrives with no task running does nothing.
                    if(mSelectAllTask != null) {
                        mSelectAllTask.doCancel();
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
