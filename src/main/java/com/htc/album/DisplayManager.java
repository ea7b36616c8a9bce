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
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Adapter;
import com.htc.album.util.PhotosAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;
import com.htc.album.util.ExifUtil;
import java.util.Collections;
import java.util.List;
import android.app.Activity;
import android.app.Service;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.htc.album.ImageManager.IImage;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.uploadEditor.UploadEditorActivity;
import com.htc.album.util.EmptyAlbumAdapter;
import com.htc.album.widget.AlbumAdapterView;
import java.io.File;
import java.util.Iterator;
import android.graphics.Bitmap;
import android.os.Process;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import com.htc.album.onlineAlbum.OnlinePhotosAdapter;
import android.content.ActivityNotFoundException;
import com.htc.album.widget.AlbumAbsListView;
import com.htc.album.widget.HtcFastScroller;
import android.content.pm.ActivityInfo;
import com.htc.album.util.AbstractPhotosAdapter;
import android.content.ComponentName;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.view.ViewParent;
import com.htc.album.onlineAlbum.OnlineAlbumsActivity;
import java.util.HashSet;
import android.os.AsyncTask;
import com.htc.album.base.graphics.ScaleFastBitmapDrawble.ScaleFastType;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.MapperHelper;

public class DisplayManager implements View.OnClickListener,OnMenuCallback {
    public static final String TAG = "DisplayManager";
    private static final String MSG_TAG = "AlbumMsg";

    private MainActivity mActivity;
    /**
     * Points at either mGallery or mGridView, whichever layout is active. changeToFilmstrip and
     * changeToGrid reassign it, and HideFilm, HideGrid and release set it to null, so code that
     * can run after a switch or a release needs a null check before using it.
     */
    AlbumLayoutInterface mTable;
    /**
     * Both tables are created once by initUIConponent and reused on later calls; only release
     * removes them from mMainView and drops the references.
     */
    private MyGallery mGallery;
    private MyTableView mGridView;
    
    /**
     * Image view laid over mParentView to play the zoom from a tapped thumbnail into full screen.
     * It is added by fullScreenAnimationProcess and removed again by handler message 10001 and by
     * backFromFullScreen.
     */
    private FullScreenAnimationView mFrontImage;
    private FullScreenAnimationListener mFullScreenAnimListener;

    /**
     * The bar and button fields below are bound by either initFilmStripMenuBar or
     * initGridViewMenuBar, so after a layout switch they refer to the bars of the new layout.
     * showSDCardError later rebinds mOptionViewAll and mOptionCamera to the buttons of the error
     * layout.
     */
    private LinearLayout mMenuBar;
    private View mOptionBar;
    private Button mOptionConfirm;
    private Button mOptionCancel;
    private LinearLayout mConfirmBar;
    private LinearLayout mShareBar;
    private Button mButtonNext;
    private Button mButtonCancel;
    /**
     * Confirmation dialog of the delete-all flow; kept so that release can dismiss it, and set to
     * null when the user cancels it.
     */
    private HtcAlertDialog mDeleteAllDialog;

    private ImageButton mOptionViewAll;
    private ImageButton mOptionShare;
    private ImageButton mOptionDelete;
    private ImageButton mOptionCamera;

    /**
     * Set to true by playVideo in the grid and filmstrip layouts. When the video activity returns,
     * changeToFilmstrip and changeToGrid read it to skip the camera-shots jump and the capture
     * animation, then reset it to false.
     */
    private boolean backFromInnerActivity = false;
    /**
     * Set by changeToGrid when the grid is entered from full screen. The first grid onScroll call
     * then restores lastPos instead of overwriting mCurrentPosition with the first visible item,
     * and clears the flag.
     */
    static  boolean backFromFullScreen = false;
    /**
     * Loaded by initUIConponent. The grid entry animation is a layout animation applied to the
     * grid's children; the other three run on the table view itself.
     */
    private LayoutAnimationController gridEntryAni;
    Animation gridExitAni;
    private Animation filmEntryAni;
    Animation filmExitAni;
    /**
     * Maps each position marked for deletion to its checkbox view, paired with deleteList. Created
     * by deletemode and by delete all, and cleared and set to null by normalmode and release.
     */
    public static HashMap<Integer, ImageWithCheckBox> deleteView;
    /**
     * Static so that other classes can see that delete mode is on; the context menu is suppressed
     * and Back leaves delete mode while it is true.
     */
    public static boolean isDeleteModeFlag = false;
    /**
     * One parser shared by every instance; startToView calls SetData before frameCount, so the two
     * calls must stay together.
     */
    public static GIFImageParser sGIFParser = new GIFImageParser();
    /**
     * Set to false whenever the screen leaves its normal browsing state (full screen, slideshow,
     * pick, delete, error) and back to true when it returns.
     */
    private boolean canEnterScatter = true;
    /**
     * Once a camera activity has been started from here, goToCamera always starts a new one, even
     * when the launching intent carries a preview_mode extra.
     */
    private boolean startCameraFromAlbum = false;
    /**
     * Set by dispatchTouchEvent when a touch lands within HEIGHT_GROUND_BAR of the bottom of the
     * display; displayContent ignores the click then, so a press on the bottom bar does not also
     * open an item.
     */
    private boolean isGroundBar;
    /**
     * Positions chosen for deletion, in the order picked; passed to DeleteMediaActivity as the
     * delete_list extra by onButtonConfirmOK.
     */
    private ArrayList<Integer> deleteList;
    /**
     * Container of both tables; hiding it hides whichever table is active.
     */
    private LinearLayout mMainView;
    
    /**
     * Created on demand by changeToFullScreen, and removed and set to null by the layout switches
     * when leaving full screen, by refreshFullScreen and by release.
     */
    public FullScreenView mFullScreen;
    /**
     * Position to select in the next layout: taken from mCurrentPosition or, when leaving full
     * screen, from the full-screen view, and moved to the last item for camera shots.
     */
    private int lastPos;
    
    /**
     * Decoding result filled by fullScreenAnimationProcess and handed to FullScreenView either
     * through its constructor or through assignedFirstImage; it is set to null right after each
     * hand-over so it is passed only once.
     */
    private FullScreenView.AlbumImage mAlbumImage; 
    /**
     * True means Back or share cancel in a pick mode finishes the activity with RESULT_CANCELED.
     * The share and set-as dialogs set it to false, so Back returns to the album through
     * exitPicker instead.
     */
    private boolean exitPickerWhenBack; 
    /**
     * True while a transition runs; the three dispatch methods swallow input then. It is cleared
     * by each animation listener's onAnimationEnd and, as a fallback, by the UNLOCK_SYSTEM_EVENT
     * message that safeStartAnimation posts after the given delay.
     */
    private boolean animationPlaying;
    /**
     * Makes the filmstrip and grid entry animations play only once; the layout-switch menu item
     * resets it so the next layout animates again.
     */
    private boolean layoutAnimationPlayed;
    /**
     * Chosen in the set-as dialog with the values of the four constants below and consumed by
     * onButtonShareNext or by the single-pick click handler, which both reset it to 0.
     */
    private int SET_AS_TYPE = 0;
    private final int SET_AS_FAVORITE = 10;
    private final int SET_AS_LOCK_SCREEN = 20;
    private final int SET_AS_WALLPAPER = 30;
    private final int SET_AS_FOOTPRINT = 40;
    /**
     * Layout code; see savePreviousLayoutState, which must be called before each assignment so
     * mPreviousLayoutState reflects the layout being left.
     */
    public int currentLayout;
    /**
     * Normally a copy of currentLayout taken by savePreviousLayoutState just before a switch;
     * onButtonShareNext instead sets it from the DEFAULT_VIEW preference.
     */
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
    /**
     * Builds the context menus and reports back through the OnMenuCallback methods at the end of
     * this class.
     */
    private MenuManager mMenuManager = null;
    /**
     * Passed to the local FullScreenView constructor and cleared by backFromFullScreen.
     */
    Uri mEnteringUri = null;
    /**
     * When release finds this dialog, it dismisses it and also cancels delete all.
     */
    HtcProgressDialog mWaitDeleteDialog = null;
    HtcProgressDialog mSetAsFavoriteDialog  = null; 
    /**
     * When true, touch and trackball events are consumed without being handled, as while an
     * animation plays.
     */
    public boolean FLAG_REJECT_TOUCH_EVENT;
    private static final String sDrmBundleIndex = "click_pos";

    /**
     * setupMenuBar tells it which option menu id to work on, and doCustomize is called each time
     * the bars are shown again.
     */
    private CustomizationCommandBar mCustomizationCommandBar = null;
    /**
     * Remember the item whose DRM rights dialog is showing so that onRenewRight can open it; -1
     * and null mean nothing is pending.
     */
    private View mStartChildView =null;
    private int mStartPosition = -1;
    /**
     * Registered by changeToFilmstrip and changeToGrid and unregistered by release.
     */
    private DrmManager.OnRenewRightListener mRenewRightListener = new DrmManager.OnRenewRightListener(){
        
        @Override
		public void onAbort() {
        	
            mStartChildView = null;
            mStartPosition = -1;
		}

		@Override
		public void onRenewRight() {
			// Reopen the remembered item only when one is pending; the rights dialog's own click
			// and cancel callbacks clear the pair as well.
			if(mStartPosition != -1 && mStartChildView != null){
				startToView(mStartPosition , mStartChildView);
				mStartPosition = -1;
				mStartChildView = null;
			}
		}
    };

    /**
     * Each button listener only logs and forwards to the matching onButton method, so the bars of
     * both layouts share the same handlers.
     */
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

    /**
     * At most one select-all task runs at a time: doSelectAll refuses to start another while this
     * is set, and the task clears it in onPostExecute or onCancelled.
     */
    private SelectAllTask mSelectAllTask = null;

    /**
     * Binds the bar and button fields to the filmstrip variants of the bars and hides the grid
     * bar. mOptionBar, mConfirmBar and mShareBar are dereferenced without a check, so their
     * layouts must exist or an earlier call must have set them.
     */
    private void initFilmStripMenuBar() {

        // Hide the grid bar so only one menu bar shows.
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
           mOptionBar = option_f;
        }
        
        // Look the buttons up inside the option bar, because the id alone does not tell the two
        // bars apart.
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
        
        // The confirm bar starts hidden; deletemode shows it.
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
        
        // The share bar reuses the confirm_ok and confirm_cancel ids of the confirm bar, so
        // searching inside mShareBar is what keeps Next and Cancel apart from the confirm buttons.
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
     * Only stores the activity and creates helpers; no views exist yet, so initUIConponent and
     * setupMenuBar must run before the layout methods.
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
     * Arranges the bars for the filmstrip when isFS is true and for the grid otherwise, without
     * touching adapters or listeners. It sets currentLayout itself, so checkFolderName measures
     * the counter for the new layout.
     */
    public void initBars(boolean isFS) {
        mMainView.setVisibility(View.VISIBLE);
        if (isFS) {
            currentLayout = 20;
            if (Constants.SCREEN_PORTRATE) {
                // Portrait stacks the title lines vertically and centres them; landscape lays them
                // side by side at the bottom centre with a different top padding.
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

            // Count 0 keeps checkFolderName from appending a "(n)" suffix to the filmstrip title.
            mTitleText.setText(checkFolderName(mActivity.folderName, mTitleText,0));
            mTitleIndicator.setText("");
        }
        else {
            currentLayout = 10;
            mTitle.setVisibility(View.GONE);
            mGridTitleBar.setVisibility(View.VISIBLE);
            // In a picker the grid title asks for a selection and the menu bar is not forced
            // visible.
            if(mActivity.isPicker){
                mGridTitleText.setText(R.string.select_a_photo);
                mGridTitleShadow.setText(R.string.select_a_photo);
            } else {
                mMenuBar.setVisibility(View.VISIBLE);
                // Count -1 appends no suffix, although in the grid checkFolderName still reserves
                // the width of "(-1)" when fitting the name.
                mGridTitleText.setText(checkFolderName(mActivity.folderName, mGridTitleText,-1));
                mGridTitleShadow.setText(checkFolderName(mActivity.folderName, mGridTitleShadow, -1));
            }
            mCustomizationCommandBar.doCustomize();
        }
    }

    /**
     * Null checks let this run before the views are bound.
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
     * Inflates the album layout, binds the title views, creates the gallery, grid and front image
     * only on the first call, adds both tables to mMainView and loads the four layout animations.
     * Both tables stay children of mMainView; the layout methods switch between them by
     * visibility.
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
        
        
        // The views created here survive a second call, which happens after the content view is
        // set again.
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
        // On a second call the gallery may still belong to the old container; addView then throws
        // IllegalStateException, so it is detached from that parent and added again.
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
        // The grid entry is loaded as a LayoutAnimationController because showGVAnim applies it to
        // the grid's children rather than to the grid.
        filmEntryAni = AnimationUtils.loadAnimation(mActivity, R.anim.filmstrip_entry);
        filmExitAni = AnimationUtils.loadAnimation(mActivity, R.anim.filmstrip_exit);
        gridEntryAni = AnimationUtils.loadLayoutAnimation(mActivity, R.anim.grid_child_entry);
        gridExitAni = AnimationUtils.loadAnimation(mActivity, R.anim.grid_exit);
    }

    public void setTheme() {

    }

    /**
     * Binds the bar fields for the filmstrip (isFS true) or the grid, points the customization bar
     * at the matching option menu, then attaches listeners and labels to whatever buttons were
     * found.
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
     * Returns null, after logging, when no activity is attached; callers check the result before
     * casting.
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
     * Listens to the zoom from a thumbnail into full screen. When it ends,
     * changeToFullScreen(true) adds the full-screen view created earlier by
     * changeToFullScreen(false), and only then is input unblocked.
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
            // Input stays blocked from the start of the zoom until onAnimationEnd or the delayed
            // unlock message.
            animationPlaying = true;
            FullScreenAnimationView.OnAnimationStart(ScaleFastBitmapDrawble.ScaleFastType.FULLSCREEN);
        }
    }
    /**
     * Message codes handled by mHander; the two cancel codes are attached to progress dialogs as
     * their cancel messages.
     */
    protected static final int CANCLE_DELETE_ALL = 822;
    protected static final int MSG_CANCEL_SET_AS_FAVORITE = 823;
    protected static final int CANCLE_SELECT_ALL = 824;
    
    /**
     * Stop flag shared by the set-as-favorite worker thread and the UI thread; cancelDeleteAll,
     * stopSDCardOperation and the favorite dialog's cancel message set it, and onButtonShareNext
     * resets it before starting the worker.
     */
    protected boolean STOP_SIGN = false;
    /**
     * Created with the no-argument Handler constructor, so it runs on the looper of the thread
     * that built this object. It receives the animation unlock, the front-image removal and the
     * cancel messages of the progress dialogs.
     */
    Handler mHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Fallback unlock posted by safeStartAnimation in case an animation's end callback
                // does not clear the flag.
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

                // Cancelling delete all stops the adapter's deletion and leaves through
                // goCollectionOrFinish.
                case CANCLE_DELETE_ALL:
                    cancelDeleteAll();
                    break;
                // Only raises the flag; the favorite worker thread sees it at its next check and
                // returns.
                case MSG_CANCEL_SET_AS_FAVORITE:
                    STOP_SIGN = true;
                    break;
                // Cancelling the select-all progress dialog cancels the running task, if any.
                case CANCLE_SELECT_ALL:
                    if(mSelectAllTask != null) {
                        mSelectAllTask.doCancel();
                    }
                    break;
                default:
                    break;
            }
        }
    };




    /**
     * Posts the change through mHander so the window flag is changed on the handler's thread,
     * whichever thread asks.
     */
    private void setKeepScreenOn(final boolean screenOn) {
        mHander.post(new Runnable() {
            public void run() {
                if (screenOn) {
                    mActivity.getWindow().addFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    mActivity.getWindow().clearFlags(
                            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }







    // Actions for ConfirmMenuBar

    // Actions for ShareMenuBar

    // Actions for OptionMenuBar

    private void initGridViewMenuBar() {
        // Grid counterpart of initFilmStripMenuBar: hides the filmstrip bar and binds the same
        // fields to the grid bars, whose buttons use the button_ ids instead of the option_ ids.
        // The same unchecked dereferences of the three bars apply.
        View temp = null;

        temp = findView(R.id.menu_bar_f);
        if (temp != null) {
            temp.setVisibility(View.GONE);
        }

        temp = findView(R.id.menu_bar_g);
        if (temp != null) {
            mMenuBar = (LinearLayout) temp;
        }

        temp = findView(R.id.option_menu_g);
        if (temp != null) {
            mOptionBar = temp;
        }
        temp = mOptionBar.findViewById(R.id.button_view_all);
        if (temp != null) {
            mOptionViewAll = (ImageButton) temp;
        }
        temp = mOptionBar.findViewById(R.id.button_share);
        if (temp != null) {
            mOptionShare = (ImageButton) temp;
        }
        temp = mOptionBar.findViewById(R.id.button_delete);
        if (temp != null) {
            mOptionDelete = (ImageButton) temp;
        }
        temp = mOptionBar.findViewById(R.id.button_camera);
        if (temp != null) {
            mOptionCamera = (ImageButton) temp;
        }

        temp = findView(R.id.confirm_menu_g);
        if (temp != null) {
            mConfirmBar = (LinearLayout) temp;
            mConfirmBar.setVisibility(View.GONE);
        }
        // The confirm bar must be bound by now; its buttons are looked up inside it.
        temp = mConfirmBar.findViewById(R.id.button_confirm_ok);
        if (null != temp) {
            mOptionConfirm = (Button) temp;
        }
        temp = mConfirmBar.findViewById(R.id.button_confirm_cancel);
        if (null != temp) {
            mOptionCancel = (Button) temp;
        }

        temp = findView(R.id.share_menu_g);
        if (null != temp) {
            mShareBar = (LinearLayout) temp;
            mShareBar.setVisibility(View.GONE);
        }
        // Next and Cancel are looked up inside the share bar because it uses the same button ids
        // as the confirm bar.
        temp = mShareBar.findViewById(R.id.button_confirm_ok);
        if (null != temp) {
            mButtonNext = (Button) temp;
        }
        temp = mShareBar.findViewById(R.id.button_confirm_cancel);
        if (null != temp) {
            mButtonCancel = (Button) temp;
        }
    }

    /**
     * Attaches the shared listeners to whichever buttons the last bar setup found and sets their
     * icons from fixed resource ids and their labels from string resources; a missing button is
     * skipped.
     */
    private void initButtonActions() {
        if (mOptionViewAll != null) {
            mOptionViewAll.setOnClickListener(mListenerButtonOptionViewAll);
            mOptionViewAll.setImageResource(33686013);
        }
        if (mOptionShare != null) {
            mOptionShare.setOnClickListener(mListenerButtonOptionShare);
            mOptionShare.setImageResource(33686170);
        }
        if (mOptionDelete != null) {
            mOptionDelete.setOnClickListener(mListenerButtonOptionDelete);
            mOptionDelete.setImageResource(33685915);
        }
        if (mOptionCamera != null) {
            mOptionCamera.setOnClickListener(mListenerButtonOptionCamera);
            mOptionCamera.setImageResource(33685883);
        }

        if (null != mOptionConfirm) {
            mOptionConfirm.setOnClickListener(mListenerButtonConfirmOk);
            mOptionConfirm.setText(R.string.btn_confirm);
        }
        if (null != mOptionCancel) {
            mOptionCancel.setOnClickListener(mListenerButtonConfirmCancel);
            mOptionCancel.setText(R.string.btn_cancel);
        }
        if (null != mButtonNext) {
            mButtonNext.setOnClickListener(mListenerButtonShareNext);
            mButtonNext.setText(R.string.btn_share_next);
        }
        if (null != mButtonCancel) {
            mButtonCancel.setOnClickListener(mListenerButtonShareCancel);
            mButtonCancel.setText(R.string.btn_share_cancel);
        }
    }

    /**
     * Prepares the current layout for the new orientation and hides it, lets the activity apply
     * the configuration, then fades everything back in with orientationChangeAnimation. Full
     * screen is handed the configuration instead and keeps its view.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        switch (currentLayout) {
            case 10: // grid
            case 50: // multi pick
            case 60:
                // The grid and both pick modes reset their column count for the orientation and
                // reselect the current item so it stays in view.
                if (null != this.mTable) {
                    if (Constants.SCREEN_PORTRATE) {
                        this.mTable.setNumColumns(LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT);
                    } else {
                        this.mTable.setNumColumns(LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND);
                    }
                    this.mTable.requestLayout();
                    this.mTable.setSelection(mActivity.mCurrentPosition);
                }
                // Hidden now and faded back in by orientationChangeAnimation after the activity
                // has handled the change.
                this.mMainView.setVisibility(View.INVISIBLE);
                this.mMenuBar.setVisibility(View.INVISIBLE);
                this.mTitle.setVisibility(View.INVISIBLE);
                if (null != this.mTable) {
                    Adapter adapter = mTable.getAdapter();
                    // PhotosAdapter is told the new screen size so that its sizes follow the
                    // rotation.
                    if(null != adapter && adapter instanceof PhotosAdapter && null != mActivity) {
                        ((PhotosAdapter)adapter).onConfigChange(mActivity.mScreenW, mActivity.mScreenH);
                    }
                    if (Constants.SCREEN_PORTRATE) {
                        this.mTable.setPadding(0, 0, 0, 0);
                    } else {
                        // In landscape the grid is padded on both sides, with the left padding one
                        // pixel smaller than the right.
                        this.mTable.setPadding(LayoutConstants.TABLE_PADDING_GRID_SIDE - 1, 0, LayoutConstants.TABLE_PADDING_GRID_SIDE, 0);
                    }
                }
                // Keep the position so the rotated layout can return to it.
                this.lastPos = mActivity.mCurrentPosition;
                break;
            case 20: // filmstrip
                // The filmstrip repeats the orientation-dependent title arrangement of initBars
                // and also pads the table from the top.
                if (Constants.SCREEN_PORTRATE) {
                    this.mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_PORT, 0, 0);
                    this.mTitle.setOrientation(LinearLayout.VERTICAL);
                    this.mTitle.setGravity(Gravity.CENTER);
                    if (null != this.mTable) {
                        this.mTable.setPadding(0, LayoutConstants.TABLE_PADDING_PORT, 0, 0);
                    }
                } else {
                    this.mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_LAND, 0, 0);
                    this.mTitle.setOrientation(LinearLayout.HORIZONTAL);
                    this.mTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    if (null != this.mTable) {
                        this.mTable.setPadding(0, LayoutConstants.TABLE_PADDING_LAND, 0, 0);
                    }
                }
                this.mMainView.setVisibility(View.INVISIBLE);
                this.mMenuBar.setVisibility(View.INVISIBLE);
                this.mTitle.setVisibility(View.INVISIBLE);
                this.lastPos = mActivity.mCurrentPosition;
                break;
            case 40: // full screen
                // Full screen handles its own rotation; nothing here is hidden.
                if (null != this.mFullScreen) {
                    this.mFullScreen.onConfigurationChanged(newConfig);
                }
                break;
            case 70:
                // The error screen has no table; only its container and option bar are hidden, and
                // oriChangeAnim shows them again.
                this.mMainView.setVisibility(View.INVISIBLE);
                if (null != this.mOptionBar) {
                    this.mOptionBar.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                break;
        }
        // The activity applies the configuration only after each layout has been prepared for it.
        this.mActivity.changedConfig(newConfig);
        if (this.currentLayout != 40) {
            orientationChangeAnimation();
        } else {
            // In full screen a constant-opacity animation with a 400 ms offset is attached to the
            // full-screen view instead of the fade-in, so it looks unchanged; safeStartAnimation
            // still posts the 1200 ms unlock.
            AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 1f);
            alphaAnimation.setStartOffset(400L);
            alphaAnimation.setDuration(800L);
            safeStartAnimation(mFullScreen, alphaAnimation, 1200, false);
        }

        // In capture preview the main view and title stay hidden even after rotation.
        if(Constants.CAPTURE_PREVIEW) {
            mMainView.setVisibility(View.INVISIBLE);
            mTitleText.setVisibility(View.INVISIBLE);
            mTitleIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds the options menu on each call: clears it, adds a refresh item (id 700) for online
     * albums outside full screen, then lets the active table or full-screen view add its items. In
     * the multi pick layout it offers Select All while not every item is picked and Unselect All
     * while any is; onMenuItemSelected tells these apart by their title text.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Reset the options menu
        menu.clear();
        boolean bPrepareResult = false;
        MenuItem mi = null;
        // mViewLocal is false for online albums, which are the only ones that get the refresh
        // item.
        if (!mActivity.mViewLocal && this.currentLayout != 40) {
            mi = menu.add(Menu.NONE, 700, 3, R.string.refresh);
            mi.setIcon(CustomizationMenuItem.getDrawableIcon_Sync());
        }
        switch (currentLayout) {
            case 10: // grid
                if (mTable != null) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: GridLayout");
                    bPrepareResult = mTable.onPrepareOptionsMenu(menu, false, mActivity.mViewLocal);
                }
                break;
            case 20: // filmstrip
                if (mTable != null) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: FilmstripLayout");
                    bPrepareResult = mTable.onPrepareOptionsMenu(menu, true, mActivity.mViewLocal);

                    if (null != mActivity && mActivity.mViewLocal) {
                        // Show on map is appended only for local albums in the filmstrip, only
                        // when the table accepted the menu and only when the current image has GPS
                        // data.
                        ImageManager.IImage currentImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);
                        if (bPrepareResult && null != currentImage) {
                            // append the show-on-map item if the image has GPS info
                            boolean hasGPSInfo = MenuManager.hasGpsInfo(currentImage);

                            if (hasGPSInfo) {
                                mi = menu.add(1, 3, 3, R.string.menu_show_on_map);
                                if (null != mi){
                                    mi.setIcon(R.drawable.icon_menu_show_on_map);
                                }
                            }
                        }
                    }

                }
                break;
            case 40: // full screen
                if (mFullScreen != null) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: FullScreenLayout");
                    bPrepareResult = mFullScreen.onPrepareOptionsMenu(menu, false, mActivity.mViewLocal);
                }
                break;
            case 50: // multi pick
                if (null != mActivity) {
                    // Worked cases with 5 items: 2 picked shows both items, 0 picked shows only
                    // Select All, 5 picked shows only Unselect All; an empty album gets neither.
                    int nTotalCount = mActivity.mAdapter.getCount();
                    if (nTotalCount > 0) {
                        int nPickedSize = mActivity.mAdapter.getPickList().size();

                        if (nPickedSize != nTotalCount) {
                            // Select All
                            mi = menu.add(1,
                                    1,
                                    1,
                                    34079036);
                            mi.setIcon(CustomizationMenuItem.getDrawableIcon_SelectAll());
                        }

                        if (nPickedSize != 0) {
                            // Unselect All
                            mi = menu.add(1,
                                    1,
                                    2,
                                    34079037);
                            mi.setIcon(CustomizationMenuItem.getDrawableIcon_UnSelectAll());
                        }
                    }
                }
                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onPrepareOptionsMenu]: MultiPickLayout");
                bPrepareResult = true;
                break;
            default:
                // Other layouts return whether any item, such as the refresh item, ended up
                // visible.
                bPrepareResult = menu.hasVisibleItems();
                break;
        }

        return bPrepareResult;
    }





    /**
     * In full screen the item goes to the full-screen view. Otherwise item id 704 starts
     * MenuManager.launchVod, and every other item is matched by comparing its title with string
     * resources, so the first branch whose title matches wins. Apart from full screen and a failed
     * Show on map, the method returns true.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (currentLayout == 40) {
            if (mFullScreen != null) {
                return mFullScreen.onMenuItemSelected(featureId, item);
            }
            return false;
        } else {
        	if(item.getItemId() == 704)
        	{
        		MenuManager.launchVod(mActivity);
        		return true;
        	}
            // Select All is recognised by its title text, the same string resource used when the
            // item was added in onPrepareOptionsMenu.
            if (item.getTitle().equals(mActivity.getString(34079036))) {
                doSelectAll();
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_delete_all))) {
                // Delete all marks every visible child that is not already listed, shows the full
                // count as selected, and asks for confirmation.
                Log.d("DisplayManager", "choose delete all");
                int position = 0;
                position = mTable.getFirstVisiblePosition();
                if(deleteList == null){
                    deleteList=new ArrayList<Integer>();
                }
                if(deleteView == null){
                    deleteView = new HashMap<Integer, ImageWithCheckBox>();
                }
                // Only visible children exist as views, so positions are offset by the first
                // visible one; with the first visible position 12 and 8 children, positions 12 to
                // 19 are marked.
                for (int i = 0; i < mTable.getChildCount(); i++) {
                    if(!deleteList.contains(position + i)){
                        View clickView = mTable.getChildAt(i);
                        ((ImageWithCheckBox)clickView).setMakeDelete(true);
                        // The shrink target differs by layout (0.85 in the filmstrip, 0.7
                        // otherwise); displayContent uses the same values in reverse to restore an
                        // unmarked item.
                        DeleteAnimation da = new DeleteAnimation(1.0f,
                                (currentLayout == 20) ? 0.85f : 0.7f, 1.0f, 0.5f,
                                        clickView.getWidth() / 2, clickView.getHeight() / 2,
                                        true, 800, true, true);                

                        safeStartAnimation(clickView, da, 800, true);
                        deleteList.add((position + i));
                        deleteView.put((position + i), (ImageWithCheckBox)clickView);
                    }            
                }  

                int count = mActivity.mAdapter.getCount();
                // The counter shows count of count because every item will be deleted, not just
                // the visible ones.
                String str_count = String.format(
                        mActivity.getString(R.string.tiltle_counter),
                        count, count);
                mTitleIndicator.setText(str_count);
                mGridTitleText.setText(checkFolderName(
                        mActivity.getString(R.string.choose_photo_to_delete), mGridTitleText,
                        count));
                mGridTitleShadow.setText(checkFolderName(
                        mActivity.getString(R.string.choose_photo_to_delete), mGridTitleText,
                        count));

                // Confirming hides the table and hands the adapter to DeleteMediaActivity through
                // a static field; cancelling by button or by Back restores the marked views and
                // leaves delete mode.
                mDeleteAllDialog = new HtcAlertDialog.Builder(mActivity)
                        .setTitle(R.string.menu_delete_all)
                        .setMessage(
                                String.format(
                                        mActivity.getResources().getString(
                                                R.string.confirm_delete_all_message),
                                        mActivity.folderName))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.btn_confirm,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ((View) mTable).setVisibility(View.GONE);
                                        // DeleteMediaActivity reads the adapter from this static
                                        // field, so it is set before the activity starts.
                                        DeleteMediaActivity.sLocalPhotosAdapter = (LocalPhotosAdapter)mActivity.mAdapter;
                                        Intent i = new Intent(mActivity, DeleteMediaActivity.class);
                                        
                                        // Every index is sent, not deleteList; with 3 items the
                                        // extra holds 0, 1 and 2.
                                        int count = mActivity.mAdapter.getCount();
                                        ArrayList<Integer> dList=new ArrayList<Integer>(count);
                                        for(int x=0; x<count; x++){
                                            dList.add(x);
                                        }
                                        i.putIntegerArrayListExtra("delete_list",dList);
                                        mActivity.startActivity(i);
                                    }
                                })
                        .setNegativeButton(R.string.btn_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Dropping the reference lets release skip a dialog that
                                        // is already closed.
                                        mDeleteAllDialog = null;
                                        mActivity.mAdapter.recoverUIFromDeleteMode(deleteList,
                                                deleteView, mTable);
                                        normalmode();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a touch outside the dialog undoes the marking just like
                                // the Cancel button.
                                mDeleteAllDialog = null;
                                mActivity.mAdapter.recoverUIFromDeleteMode(deleteList, deleteView,
                                        mTable);
                                normalmode();
                            }
                        })
                        .create();
                mDeleteAllDialog.show();     
            } else if (item.getTitle().equals(mActivity.getString(34079037))) {
                deSelectAll();
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_slide_show))) {
                mActivity.showSlideShow();            
            } else if (item.getTitle().equals(mActivity.getString(mTable.getChangeLayoutStringRes()))) {
                // Switching layout plays the exit animation of the current table; its listener
                // (HideGrid or HideFilm) performs the actual switch when it ends. The new
                // DEFAULT_VIEW is saved so that later returns from full screen or pick mode use it
                // too.
                Log.d("DisplayManager", "switch mode between gridview and filmstrip");
                // Queued bitmap callbacks are stopped before the table is torn down.
                removeCBBeforeChange();
                layoutAnimationPlayed = false;
                // showFSAnim reads these backups to select the same item in the new filmstrip.
                mActivity.mCurrentPosition_backup = mActivity.mCurrentPosition;
                mActivity.mCurrentPosition_backup_online = mActivity.mCurrentPosition;
                SharedPreferences.Editor editor;
                editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
                switch (currentLayout) {
                    case 10:
                        editor.putString("DEFAULT_VIEW", "FILMSTRIP");
                        gridExitAni.setAnimationListener(new HideGrid());
                        safeStartAnimation((View)mTable, gridExitAni, 500, true);  
                        
                        break;

                    case 20:
                        editor.putString("DEFAULT_VIEW", "GRID_VIEW");
                        filmExitAni.setAnimationListener(new HideFilm());
                        safeStartAnimation((View)mTable, filmExitAni, 500, true);                                                    
                        break;

                    default:
                        break;
                }
                // commit writes the preference synchronously, so the new default is stored before
                // the animation ends.
                editor.commit();

            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_set_as))) {
                /***
                 * check any drm picture or video
                 */
                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected]: Set As");
                // The set-as list depends on the folder content: apps accepting ACTION_ATTACH_DATA
                // and the contacts image action when there are non-DRM images, only the album's
                // own wallpaper activity when there are only DRM images that can be set, plus a
                // favorites entry and a footprint entry.
                int nonDrmCount = ((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount();
                int setAsDrmCount = ((LocalPhotosAdapter)mActivity.mAdapter).getSetAsDrmImageCount();
                int i = 0;
                // The loop advances i while the item exists, is a video and nonDrmCount is
                // positive, so it stops at the first non-video item; with [video, video, image]
                // and nonDrmCount 1 it stops at index 2, and with nonDrmCount 0 it stops at index
                // 0.
                ImageManager.IImage firstImage = null;
                // skip leading videos while there are still non-DRM images to find
                while (((firstImage = (ImageManager.IImage)mActivity.mAdapter.getItem(i++)) != null)
                        && firstImage.isVideo() && nonDrmCount > 0);
                
                PackageManager pm = mActivity.getPackageManager();   
                
                ArrayList<IComparableRI> setAsComparableList = new ArrayList<IComparableRI>();
                
                // The resolver queries use the first image's URI and MIME type only to find
                // matching activities; the chosen action later works on the current item instead.
                if(nonDrmCount > 0){
                	Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected]: ACTION_ATTACH_DATA");
                    Intent si = new Intent(Intent.ACTION_ATTACH_DATA);
            		si.setDataAndType(firstImage.fullSizeImageUri(), firstImage.getMimeType());
            		si.putExtra("mimeType", firstImage.getMimeType());
            		si.addCategory(Intent.CATEGORY_DEFAULT);

            		List<ResolveInfo> tmpList = pm.queryIntentActivities(si, PackageManager.MATCH_DEFAULT_ONLY);           		
            		CompListUtil.addComparableRIList(setAsComparableList, tmpList, Intent.ACTION_ATTACH_DATA, mActivity);
            		
            		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected]: ATTACH_IMAGE");
            		Intent ci = new Intent("com.android.contacts.action.ATTACH_IMAGE");
        			ci.setType(firstImage.getMimeType());
                    List<ResolveInfo> setAsContactList = pm.queryIntentActivities(ci, PackageManager.MATCH_DEFAULT_ONLY);  
                    if (setAsContactList != null){
                    	CompListUtil.addComparableRIList(setAsComparableList, setAsContactList, "com.android.contacts.action.ATTACH_IMAGE", mActivity);
                    }
                } else if(setAsDrmCount > 0){
                    // Without non-DRM images the only resolved target is the album's own wallpaper
                    // activity, listed under ACTION_ATTACH_DATA.
                    Intent si = new Intent();  
                    si.setDataAndType(firstImage.fullSizeImageUri(), firstImage.getMimeType());  
					si.putExtra("mimeType", firstImage.getMimeType());
                    si.setClassName("com.htc.album", "com.htc.album.Wallpaper");  
                    List<ResolveInfo> tmpList = pm.queryIntentActivities(si, PackageManager.MATCH_DEFAULT_ONLY);
                    CompListUtil.addComparableRIList(setAsComparableList, tmpList, Intent.ACTION_ATTACH_DATA, mActivity);
                }
                
                //Add Set as myFavorite                
                ArrayList<IComparableRI> fakeInfoList = new ArrayList<IComparableRI>();
                // The favorites entry is a fake resolve info carrying only a label, left out when
                // the folder already is the favorites folder.
                if(!mActivity.folderType.equals("com.htc.HTCAlbum.MY_FAVORITES")){
                	IComparableRI myFav = ComparableFakeRI.getInstance(mActivity.getString(R.string.menu_my_favorite));
                	fakeInfoList.add(myFav);
                }
                
                //Add Set as Footprint
                if(nonDrmCount > 0){
                	// The footprint entry is offered only when the folder has non-DRM images.
                	Intent si = new Intent("com.htc.android.setasFootprint");
                	si.setClassName("com.htc.android.footprints", "com.htc.android.footprints.activity.FootprintDetailEditActivity");
	                List<ResolveInfo> tmpList = pm.queryIntentActivities(si, PackageManager.MATCH_DEFAULT_ONLY);
	                CompListUtil.addComparableRIList(setAsComparableList, tmpList, "com.htc.android.setasFootprint", mActivity);
                }
                
            	// Runs when a target is chosen and acts on the item at mCurrentPosition. Each
            	// branch either applies the action directly, which only happens in the filmstrip,
            	// or sets SET_AS_TYPE and enters a pick mode so the pick handler finishes it; the
            	// dialog is dismissed at the end.
            	SharedAdapter.OnListClickListener cListener = new SharedAdapter.OnListClickListener(){
            		@Override
            		public void onClick(DialogInterface dialog, SharedAdapter adapter, int position) {
                        if (mActivity.mAdapter == null) {
                            Log.d("DisplayManager", "mActivity.mAdapter is null");
                        } else {
                        	ImageManager.IImage iImage = null;
                        	iImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);
                            if (iImage == null)
                                return;
                            
                            // From here on, Back in the pick mode returns to the album through
                            // exitPicker instead of finishing.
                            exitPickerWhenBack = false;
                            IComparableRI iComparableRI = (IComparableRI)adapter.getItem(position);
                            String appName = iComparableRI.getLabel();
                            String pkgName = iComparableRI.getPackageName();
                            
                            boolean isLockScreen = false;                       	
                            // Favorites always uses multi pick; onButtonShareNext sees SET_AS_TYPE
                            // 10 and marks the picked items.
                            if(appName.equals(mActivity.getString(R.string.menu_my_favorite))){
                                SET_AS_TYPE = 10;
                                mActivity.showMultiPickMode();
                            } else if (appName.equals(mActivity.getString(R.string.menu_lock_screen))) {
                                // Lock screen is allowed for non-DRM items and for DRM items of
                                // type 1.
                                if (iImage.isDrm()) {
                                    ImageManager.DrmMedia drmImage = (ImageManager.DrmMedia)iImage;
                                    if (drmImage.getDrmType() == 1) {
                                        isLockScreen = true;
                                    } else {
                                        isLockScreen = false;
                                    }
                                } else {
                                    isLockScreen = true;
                                }
                                // Only in the filmstrip, where the current item is the one being
                                // viewed, is a plain image applied at once; otherwise single pick
                                // starts and the grid click handler completes it with SET_AS_TYPE
                                // 20.
                                if(currentLayout == 20 && isLockScreen && !iImage.isVideo()){
                                    Intent i=new Intent("android.intent.action.SET_LOCKSCREEN");
                                    i.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                                    mActivity.startActivity(i);
                                } else {
                                    SET_AS_TYPE = 20;
                                    mActivity.showSinglePickMode(3);  
                                }
                            }else if(pkgName != null && pkgName.startsWith("com.htc.android.footprints")
                            		|| appName != null && appName.equals(mActivity.getString(R.string.menu_footprint))){
                            	// The filmstrip sends a plain image straight to the album's crop
                            	// activity for a 400 by 400 square returned as data (request code
                            	// 7); otherwise single pick starts with SET_AS_TYPE 40.
                            	if(currentLayout == 20 && !iImage.isDrm() && !iImage.isVideo()){
                                    Intent i = new Intent();
                                    i.setClassName("com.htc.album",
                                            "com.htc.album.CropImage");
                                    i.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                                    i.putExtra("crop", "true");
                                    i.putExtra("aspectX", 1);
                                    i.putExtra("aspectY", 1);
                                    i.putExtra("outputX", 400);
                                    i.putExtra("outputY", 400);
                                    i.putExtra("return-data", true);
                                    mActivity.startActivityForResult(i, 7);
                            	} else {
                                    SET_AS_TYPE = 40;
                                    mActivity.showSinglePickMode(1);  
                            	}
                            }else if(adapter.intentForPosition(position).getComponent().getPackageName().equals("com.android.htccontacts")){
                                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected::onClick]: Set As Contact");
                                
                            	MainActivity.SET_CONTACT = true;
                            	mActivity.mSharedIntent = adapter.intentForPosition(position);
                            	if(currentLayout == 20 && !iImage.isDrm() && !iImage.isVideo()){
                            		mActivity.mSharedIntent.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                            		mActivity.startActivity(mActivity.mSharedIntent);
                            		mActivity.mSharedIntent = null;
                            	} else {
	                                for(IComparableRI mInfo:setAsComparableList){
	                                	if(mInfo.getPackageName().equals("com.android.htccontacts")){	                                		
	                                    	mActivity.mSharedApInfo = mInfo.getResolveInfo();
	                                	}
	                                }
	                                mActivity.showSinglePickMode(1);  
                            	}
                            }
                            else if(adapter.intentForPosition(position).getComponent().getClassName().equals("com.htc.album.Wallpaper")){
                                // Wallpaper follows the same DRM rule and the same direct-or-pick
                                // choice as lock screen, with SET_AS_TYPE 30.
                                Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onMenuItemSelected::onClick]: Set As Wallpaper");
                                if (iImage.isDrm()) {
                                    ImageManager.DrmMedia drmImage = (ImageManager.DrmMedia)iImage;
                                    if (drmImage.getDrmType() == 1) {
                                        isLockScreen = true;
                                    } else {
                                        isLockScreen = false;
                                    }
                                } else {
                                    isLockScreen = true;
                                }
                            	if(currentLayout == 20 && isLockScreen && !iImage.isVideo()){
                                    Intent i = new Intent();  
                                    i.setClassName("com.htc.album", "com.htc.album.Wallpaper");  
                                    i.setDataAndType(iImage.fullSizeImageUri(), iImage.getMimeType());
                                    mActivity.startActivity(i);  
                            	} else {
                                    SET_AS_TYPE = 30;
                                    mActivity.showSinglePickMode(3);  
                            	}
                            }
                            else{
                                // Targets matched by none of the branches above only get a toast
                                // naming them.
                                Toast.makeText(mActivity, "set as appName=" + appName, Toast.LENGTH_SHORT).show();                                
                            }
                            Log.d("DisplayManager", "press " + appName);
                            dialog.dismiss();
                        }            			
            		}
            		
            	};
            	
        		// Real and fake entries are merged and sorted into one list; an empty list shows a
        		// toast instead of the dialog.
        		ArrayList<IComparableRI> list = new ArrayList<IComparableRI>();
        		list.addAll(setAsComparableList);
        		list.addAll(fakeInfoList);
                Collections.sort(list);
                if(list.size()>0){
                    MenuManager.menuListDialog(mActivity, R.string.menu_set_as, list, cListener);
                }else{
                    Toast.makeText(mActivity, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
                }
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_options))) {
                // The options item opens the album settings screen.
                Log.d("DisplayManager", "change to Album Settings");
                Intent intent = new Intent();
                intent.setClassName(mActivity, AlbumSettings.class.getName());
                mActivity.startActivity(intent);
            } else if (item.getTitle().equals(mActivity.getString(R.string.menu_show_on_map))) {
                // Show on map reads latitude and longitude from the image's EXIF data and opens a
                // map search URL with ACTION_VIEW; it returns false when there is no current image
                // or no position.
                if(mActivity != null &&  mActivity.mViewLocal){
                    final ImageManager.IImage iImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);                    
                    if(iImage == null)
                        return false;
                    
                    float[] latlng = ExifUtil.getLatLng(iImage.getDataPath());
                    if (latlng == null)
                        return false;
                    
                    String geoUri = "http://maps.google.com/maps?f=q&q=(" + latlng[0] + "," + latlng[1] + ")";                                                              
                    mActivity.startActivity(new Intent(android.content.Intent.ACTION_VIEW, 
                                Uri.parse(geoUri))); 
                }
                
            }
            else if (item.getTitle().equals(mActivity.getString(R.string.button_comment))) {
                // Comments exist only for online photos and are handled by MenuManager.
                if(mActivity != null &&  !mActivity.mViewLocal){
                    mMenuManager.doMenuAction(R.id.menu_comments, null);
                }
            }
        }        
        return true;
    }





    /**
     * Handles Next in multi pick. With a share intent it builds the multi-item request that fits
     * the target package or action; without one it finishes a set-as-favorite request on a worker
     * thread. Afterwards the share state is cleared and the picker is marked closed whichever
     * branch ran.
     */
    public void onButtonShareNext() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonShareNext]: ");

        // mPreviousLayoutState is taken from the preference here, not from currentLayout, so it
        // names the layout the album returns to.
        if (PreferenceManager.getDefaultSharedPreferences(mActivity).getString("DEFAULT_VIEW", "FILMSTRIP")
                .equals("GRID_VIEW")) {
            mPreviousLayoutState = 10;
        } else {
            mPreviousLayoutState = 20;
        }
        // The pick list holds adapter positions; a null or empty list skips all sharing and leaves
        // only the cleanup at the end.
        ArrayList<Integer> shareIndexList = mActivity.mAdapter.getPickList();
        if (shareIndexList != null && shareIndexList.size() > 0) {
            if (mActivity.mSharedIntent != null) {
                String pkgName = mActivity.mSharedIntent.getComponent().getPackageName();
                // The mail target receives the file paths in a multiple_files string list; items
                // without a path are skipped.
                if (pkgName.equals("com.htc.android.mail")) { // Send mail one by one
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "com.htc.android.mail");
                    ArrayList<String> shardObjList = new ArrayList<String>(shareIndexList.size());

                    for (int i = 0; i < shareIndexList.size(); i++) {
                        Integer sharedIndex = shareIndexList.get(i);
                        IImage sharedObjective = (IImage)mActivity.mAdapter.getItem(sharedIndex);
                        if (sharedObjective != null) {
                            String dataPath = sharedObjective.getDataPath();
                            if (dataPath != null) {
                                shardObjList.add(dataPath);
                            }
                        }
                    }
                    mActivity.mSharedIntent.setAction(Intent.ACTION_SEND);
                    mActivity.mSharedIntent.putStringArrayListExtra("multiple_files", shardObjList);
                    mActivity.startActivity(mActivity.mSharedIntent);
                    mActivity.mSharedIntent = null;
                }
                else if (pkgName.equals("com.htc.socialnetwork.facebook")
                        || pkgName.equals("com.htc.socialnetwork.flickr")) { // transfer to upload editorActivity
                    // The two social-network targets go through UploadEditorActivity; the picked
                    // items travel in the static Constants.temp list, which is cleared and reused
                    // when it already exists.
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "com.htc.providers.uploads");

                    if (Constants.temp != null) { // clear prev list
                        Constants.temp.clear();
                    } else {
                        Constants.temp = new ArrayList<IImage>(shareIndexList.size());
                    }

                    for (int i = 0; i < shareIndexList.size(); i++) {
                        Integer sharedIndex = shareIndexList.get(i);
                        IImage sharedObjective = (IImage)mActivity.mAdapter.getItem(sharedIndex);
                        if (sharedObjective != null && Constants.temp != null) {
                            Constants.temp.add(sharedObjective);
                        }
                    }
                    final Intent editor = new Intent();
                    editor.setAction(Intent.ACTION_MAIN);
                    editor.setClass(mActivity, UploadEditorActivity.class);
                    editor.putExtra("shareIntent", mActivity.mSharedIntent);
                    mActivity.startActivity(editor);
                    mActivity.mSharedIntent = null;
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: End");
                }
                else {
                    // The vendor multi-send action gets one bundle per item with a file URI and
                    // MIME type; the intent type is taken from the last item.
                    if (mActivity.mSharedIntent.getAction().equals(
                            "htc.intent.action.SEND_MULTIPLE")) {
                        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "htc.intent.action.SEND_MULTIPLE");
                        java.util.ArrayList<Bundle> outputList = new java.util.ArrayList<Bundle>(
                                shareIndexList.size());
                        IImage sharedObject = null;
                        for (int i = 0; i < shareIndexList.size(); i++) {
                            Bundle bundle = new Bundle();
                            sharedObject = (IImage)mActivity.mAdapter.getItem(shareIndexList.get(i));
                            Uri data = Uri.fromFile(new File(sharedObject.getDataPath()));
                            bundle.putParcelable("uri", data);
                            bundle.putString("mimeType", sharedObject.getMimeType());
                            outputList.add(bundle);
                        }
    
                        mActivity.mSharedIntent.setAction("htc.intent.action.SEND_MULTIPLE");
                        mActivity.mSharedIntent.setType(sharedObject.getMimeType());
                        mActivity.mSharedIntent.putParcelableArrayListExtra("data", outputList);
                        mActivity.startActivity(mActivity.mSharedIntent);
                        mActivity.mSharedIntent = null;
                    }
                    else if (mActivity.mSharedIntent.getAction().equals(
                            "android.intent.action.SEND_MULTIPLE")) {
                        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: " + "android.intent.action.SEND_MULTIPLE");
                        int flag = 0x0;
                        int FLAG_IMAGE = 0x1;
                        int FLAG_VIDEO = 0x2;
                        ArrayList<Parcelable> list = new ArrayList<Parcelable>();
                        for (int i = 0; i < shareIndexList.size(); i++) {
                            IImage sharedObject = (IImage)mActivity.mAdapter.getItem(shareIndexList.get(i));
                            // For Bluetooth, DRM items are sent as their file path parsed as a URI
                            // instead of their content URI.
                            if (sharedObject.isDrm() && pkgName.equals("com.android.bluetooth")) {
                                list.add(Uri.parse(sharedObject.getDataPath()));
                            }
                            else {
                                list.add(sharedObject.fullSizeImageUri());
                            }
                            flag |= (sharedObject.isVideo() ? FLAG_VIDEO : FLAG_IMAGE);
                        }
    
                        mActivity.mSharedIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
                        String s = (flag == FLAG_IMAGE ? "image/*" :
                            (flag == FLAG_VIDEO ? "video/*" : "*/*"));
                        mActivity.mSharedIntent.setType(s);
                        mActivity.startActivity(mActivity.mSharedIntent);
                        mActivity.mSharedIntent = null;
                    }
                    else {
                        Log.e("DisplayManager", "All multiple picker mode doesn't match!");
                    }
                }
            }else{
                // Mark the picked images as favorites
                if (SET_AS_TYPE == 10) {
                    
                    // Only the favorites set-as reaches this path with a non-zero SET_AS_TYPE; the
                    // picked positions are resolved to items before the worker starts.
                    final ArrayList<IImage> list = new ArrayList<IImage>(shareIndexList.size());
                    for (int i = 0; i < shareIndexList.size(); i++) {
                        Integer sharedIndex = shareIndexList.get(i);
                        IImage sharedObjective = (IImage)mActivity.mAdapter.getItem(sharedIndex);
                        if (sharedObjective != null) {
                            list.add(sharedObjective);
                        }
                    }
                    final HtcProgressDialog dialog = new HtcProgressDialog(mActivity);
                    Message msg1 = new Message();
                    msg1.setTarget(mHander);
                    msg1.what = MSG_CANCEL_SET_AS_FAVORITE;
                    // Cancelling the dialog sends MSG_CANCEL_SET_AS_FAVORITE to mHander. Only the shared
                    // STOP_SIGN flag can stop the worker thread.
                    dialog.setCancelMessage(msg1);
                    // Cancelling the dialog sends MSG_CANCEL_SET_AS_FAVORITE to mHander.
                    dialog.setCancelable(true);
                    String loggingStr1 = mActivity.getText(R.string.wait).toString();
                    dialog.setMessage(loggingStr1);
                    
                    dialog.show();
                    // The flag is reset only after the dialog is shown and before the worker
                    // starts, so an earlier cancel does not stop this run.
                    STOP_SIGN = false;
                    mSetAsFavoriteDialog = dialog;
                    // Writes favorite = 1 to the content provider for each item, checking
                    // STOP_SIGN before and after preparing each update, then dismisses the dialog
                    // and shows a toast on the UI thread unless it was cancelled.
                    Thread loadingTh = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Iterator<IImage> iterator = list.iterator();
                            IImage curImage;

                            while (iterator.hasNext()) {
                                curImage = iterator.next();
                                if (STOP_SIGN)
                                    return;

                                Uri uri = curImage.fullSizeImageUri();

                                final String key = "favorite";
                                ContentValues values = new ContentValues();
                                values.put(key, 1);
                                
                                if (STOP_SIGN)
                                    return;

                                try {
                                    // Each item is updated separately through its content URI.
                                    mActivity.getContentResolver().update(uri, values, null, null);
                                } catch (UnsupportedOperationException ex) {
                                    // When the provider refuses the update, storage work is
                                    // stopped and the adapters are detached; stopSDCardOperation
                                    // sets STOP_SIGN, so the loop returns at its next check
                                    // without the toast.
                                    stopSDCardOperation();
                                    clearAdapterFromViewGroup();
                                    Log.e("DisplayManager", ex.getMessage());
                                }
                            }

                            // Dialogs and toasts must be handled on the UI thread, so the end of
                            // the work is posted there.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!STOP_SIGN) {
                                        dialog.dismiss();
                                        Toast.makeText(mActivity, R.string.save_my_favorite_success,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }
                    });
                    loadingTh.setName("SetAsFavorite");
                    loadingTh.start();
                }
                // The picker is left right away, while the worker may still be running.
                SET_AS_TYPE = 0;
                exitPicker();
            }
        }

        // Runs after every branch so that a later Back or share starts with no leftover target.
        mActivity.mSharedIntent = null;
        mActivity.mSharedApInfo = null;
        mActivity.isPicker = false;
        exitPickerWhenBack = true;
    }
    

    /**
     * Installs the long-press menu on the current table; it must be called again after each table
     * switch. No menu appears while the table is flinging, in delete mode or in either pick
     * layout; otherwise local images and online photos get their own menus.
     */
    private void setContextMenuOnTable() {
        mTable.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                if (mTable.isFlinging()
                        || isDeleteModeFlag || currentLayout == 60
                        || currentLayout == 50) {
                    return;
                }

                // The menu info position is an adapter position, so the adapter item is looked up
                // directly.
                int pos = ((AlbumAdapterView.AdapterContextMenuInfo)menuInfo).position;
                if (mActivity.mViewLocal) {
                    IImage image = (IImage)mActivity.mAdapter.getItem(pos);
                    setupContextMenuForLocalImage(menu, menuInfo, image, pos);
                } else {
                    CachePhoto photo = (CachePhoto)mActivity.mAdapter.getItem(pos);
                    setupContextMenuForOnlinePhoto(menu, menuInfo, photo, pos);
                }
            }
        });
    }

    /**
     * Clears the pick list, unchecks the visible children, resets the title without a count and
     * disables Next until something is picked again. Views scrolled out of sight are refreshed
     * when the adapter rebinds them.
     */
    private void deSelectAll(){
        Log.d("DisplayManager", "deSelectAll");
        if(mActivity.mAdapter != null){
            if(mActivity.mAdapter.getPickList() != null)
                mActivity.mAdapter.getPickList().clear();
            
            if(mTable != null){
                int size = mTable.getChildCount();
                String titleText;
                for(int i=0;i<size;i++){
                    ImageWithCheckBox view = (ImageWithCheckBox)mTable.getChildAt(i);
                    view.setChecked(false);
                }
                
                if(mActivity.mMediaType == 16){
                    titleText = (String) mActivity.getText(R.string.select_videos);
                }
                else{
                    titleText = (String) mActivity.getText(R.string.select_photos);
                }
                // Count 0 keeps checkFolderName from appending a "(n)" suffix.
                mGridTitleText.setText(checkFolderName(titleText,mGridTitleText,0));
                mGridTitleShadow.setText(checkFolderName(titleText,mGridTitleText,0));
                mButtonNext.setEnabled(false);
                mButtonNext.setFocusable(false);
                mTable.invalidate();
            }
        }
    }


    /**
     * Starts select all in the background; a second request while one runs is only logged.
     */
    private void doSelectAll() {
        Log.d("DisplayManager", "select all");
        if (mSelectAllTask != null) {
            Log.e("DisplayManager", "the mSelectAllTask should be null!!");
        } else {
            mSelectAllTask = new SelectAllTask();
            mSelectAllTask.execute(mActivity.mAdapter);
       }
    }

    /**
     * Leaves the album for the collection screen. An empty-album adapter finishes at once; the
     * grid and filmstrip first play their exit animation and leave when it ends, and any other
     * layout leaves without animation.
     */
    public void onButtonViewAll() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonViewAll]: View All");

        // The layout is recorded before leaving so a later return can read it.
        savePreviousLayoutState();

        if (mActivity.mAdapter instanceof EmptyAlbumAdapter) {
            mActivity.finish();
            return;
        }

        Animation an = null;
        switch (currentLayout) {
            case 10:
                an = gridExitAni;
                break;
            case 20:
                an = filmExitAni;
                break;
        }
        // Without an exit animation or a table, leave immediately.
        if (an == null || mTable == null)
            goCollectionOrFinish();
        else {
            an.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation arg0) {
                    goCollectionOrFinish();
                    animationPlaying = false;
                }

                public void onAnimationRepeat(Animation arg0) {
                }

                public void onAnimationStart(Animation arg0) {
                    animationPlaying = true;
                }
            });
            safeStartAnimation((View) mTable, an, 500, true);
        }
    }

    public void onButtonShareItem() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonShareItem]: ");

        shareItems();
    }

    public void onButtonDelete() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonDelete]: ");

        deletemode();
    }

    /**
     * The string is only a label for the request passed to goToCamera.
     */
    public void onButtonCamera() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonCamera]: ");

        goToCamera("press camera button");
    }

    /**
     * Confirms delete mode: the button is disabled so it cannot be pressed twice, the table is
     * hidden, and DeleteMediaActivity receives the adapter through its static field and the chosen
     * positions as delete_list.
     */
    public void onButtonConfirmOK() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonConfirmOK]: ");
    
        mOptionConfirm.setEnabled(false);
        mOptionConfirm.setFocusable(false);
    
        ((View)mTable).setVisibility(View.GONE);
    
        DeleteMediaActivity.sLocalPhotosAdapter = (LocalPhotosAdapter)mActivity.mAdapter;
    
        Intent delIntent = new Intent(mActivity, DeleteMediaActivity.class);
        delIntent.putIntegerArrayListExtra("delete_list", deleteList);
    
        mActivity.startActivity(delIntent);
    }

    /**
     * Cancelling delete mode restores the marked views and returns the bars and titles to normal.
     */
    public void onButtonConfirmCancel() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonConfirmCancel]: ");

        mActivity.mAdapter.recoverUIFromDeleteMode(deleteList, deleteView, mTable);
        normalmode();
    }

    /**
     * exitPickerWhenBack tells an in-album pick mode, which returns to the album, from a picker
     * launched by another app, which finishes with RESULT_CANCELED.
     */
    public void onButtonShareCancel() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onButtonShareCancel]: ");
        
        if (!exitPickerWhenBack) {
            exitPicker();
        } else {
            mActivity.setResult(Activity.RESULT_CANCELED);
            mActivity.finish();
        }
    }

    /**
     * Required by View.OnClickListener; only logs, as the buttons use their own listeners.
     */
    public void onClick(View v) {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: Begin");
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onClick]: End");
    }

    /**
     * While an animation plays every key is consumed. A Back press first goes to the full-screen
     * view, then leaves an in-album pick mode or delete mode, and for albums opened from the
     * collection or an online service returns there; anything else goes to the activity's default
     * handling.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (animationPlaying)
            return true;
        
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // When the full-screen view does not consume Back, it falls through to the checks
            // below.
            if (currentLayout == 40) {
                if (mFullScreen != null) {
                    if (mFullScreen.dispatchKeyEvent(event)) {
                        return true;
                    }
                }
            } else {
                // Pick layouts 50 and 60 return to the album only when pick mode was entered from
                // inside the album.
                if (!exitPickerWhenBack && (currentLayout == 60 || currentLayout == 50)) {
                    exitPicker();
                    return true;
                } else if (isDeleteModeFlag) {
                    // Back in delete mode acts like the Cancel button of the confirm bar.
                    mActivity.mAdapter.recoverUIFromDeleteMode(deleteList, deleteView, mTable);
                    normalmode();
                    return true;
                }
            }
        }
        // Albums opened with the collection flag or an online service type go back to that screen
        // instead of just finishing.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mActivity.getIntent().getBooleanExtra("call_MainActivity_from_collection", false)
                    || mActivity.getIntent().getStringExtra("servicetype") != null) {
                goCollectionOrFinish();
                return true;
            }
        }
        return mActivity.defaultKeyEvent(event);
    }

    /**
     * While an animation plays or touches are rejected, every event is consumed. Full screen gets
     * the event directly; other layouts record whether it fell on the bottom bar before passing it
     * to the activity.
     */
    public boolean dispatchTouchEvent(MotionEvent m) {
        boolean resultOfTouch;
        if (animationPlaying || FLAG_REJECT_TOUCH_EVENT) {
            resultOfTouch = true;
        } else {
            if (currentLayout == 40 && mFullScreen != null) {
                resultOfTouch = mFullScreen.dispatchTouchEvent(m);
            } else {
                Display display = ((WindowManager)mActivity.getSystemService(Service.WINDOW_SERVICE))
                        .getDefaultDisplay();
                // A touch counts as on the bottom bar when its y exceeds the display height minus
                // HEIGHT_GROUND_BAR; displayContent then ignores the resulting click.
                isGroundBar = (m.getY() > (display.getHeight() - LayoutConstants.HEIGHT_GROUND_BAR)) ? true : false;
                resultOfTouch = mActivity.defaultTouchEvent(m);
            }
        }
        return resultOfTouch;
    }

    public boolean dispatchTrackballEvent(MotionEvent ev) {
        boolean result;
        // Trackball input never counts as a bottom-bar press; outside full screen false is
        // returned and the event is not handled here.
        isGroundBar = false;
        if (animationPlaying || FLAG_REJECT_TOUCH_EVENT)
            result = true;
        else if (currentLayout == 40 && mFullScreen != null)
            result = mFullScreen.dispatchTrackballEvent(ev);
        else
            result = false;
        return result;
    }

/**
 *  A class that manage all kinds of different gallery layouts,
 *  includes Grid, Filmstrip and FullSCreen.
 *
 */

    /** Indicate all kinds of different layouts */



    /**
     * Set the Context Menu for Local IImage
     */
    private void setupContextMenuForLocalImage(ContextMenu menu,
            ContextMenu.ContextMenuInfo menuInfo,
            ImageManager.IImage image, final int position) {
        // Builds the long-press menu of a local image. Thumbnail decoding and prefetch are paused
        // while the menu is open; the view for View full is a fresh one from the adapter, whose
        // tag fullScreenAnimationProcess reads. Items not handled in the listener go to
        // MenuManager with the position.
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForLocalImage]: Begin");
        if (image == null)
        {
            return;
        }
        // Only a LocalPhotosAdapter has a thumbnail worker to pause.
        if (mActivity.mAdapter instanceof LocalPhotosAdapter)
        {
            ((LocalPhotosAdapter) mActivity.mAdapter).setThumbWorkerEnable(false);
        }
        mActivity.mAdapter.setPrefetchEnable(false);

        LocalPhotosAdapter adapter = (LocalPhotosAdapter) mActivity.mAdapter;
        // getView with no convert view creates a new view for this position instead of using a
        // child of the table.
        final View child = adapter.getView(position, null, null);

        menu.setHeaderTitle(image.getDisplayName());
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {

                // Click "Play Slideshow"
                case R.id.menu_slideshow:
                    // Slideshow only moves the current position and returns false so the item is
                    // handled elsewhere, which starts the slideshow from that position.
                    mActivity.mCurrentPosition = position;
                    return false;

                case R.id.menu_view_full:
                    startToView(position, child);
                    break;

                // Settings also returns false so it is handled elsewhere.
                case R.id.menu_settings:
                    return false;

                default:
                    handled = false;
                    break;
                }
                if (!handled)
                {
                    // Every other item is offered to MenuManager, whose answer decides whether the
                    // click counts as handled.
                    handled = mMenuManager.onMenuSelected(item.getItemId(), position);
                }
                return handled;
            }

        };

        // MenuManager adds the items for this image; the folder type and the fixed numeric flags
        // are passed through unchanged.
        mMenuManager.createLocalIImageMenu(
                menu,
                adapter.getImageList(),
                position,
                mActivity.folderType,
                false,
                false,
                256,
                listener);

        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForLocalImage]: End");
    }

    /**
     * Set the Context menu for Online Photo
     */
    private void setupContextMenuForOnlinePhoto(ContextMenu menu,
            ContextMenu.ContextMenuInfo menuInfo,
            CachePhoto photo, final int position) {
        // Online counterpart: the header shows the photo id, View full opens full screen, and
        // mailing a link or comments go to MenuManager with the photo.
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForOnlinePhoto]: Begin");
        if (photo == null)
        {
            return;
        }
        OnlinePhotosAdapter adapter = (OnlinePhotosAdapter) mActivity.mAdapter;
        // Like the local menu, a fresh view from the adapter is used for View full.
        final View child = adapter.getView(position, null, null);

        menu.setHeaderTitle(photo.getId());
        final CachePhoto targetPhoto = photo;
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                int nMenuID = item.getItemId();
                switch (nMenuID) {
                case R.id.menu_view_full:
                    startToView(position, child);
                    break;
                case R.id.menu_send_photo_link_by_email:
                case R.id.menu_comments:
                    mMenuManager.doMenuAction(nMenuID, targetPhoto);
                    break;
                default:
                    handled = false;
                    break;
                }
                if (!handled)
                {
                    handled = mMenuManager.onMenuSelected(item.getItemId(), position);
                }
                return handled;
            }
        };

        // The numeric arguments are passed to MenuManager unchanged.
        mMenuManager.createOnlinePhotoMenu(menu, adapter.getPhotos(), position,
        		4096,
                listener, 1);

        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][setupContextMenuForOnlinePhoto]: End");
    }

    /**
     * Gives the filmstrip focus so the trackball and keys act on it; in touch mode a view must be
     * focusable in touch mode before requestFocus can succeed. Returns false when there is no
     * gallery.
     */
    private boolean ForceGalleryBeFocused() {
        if (mGallery == null) {
            return false;
        }

        if (mGallery.isInTouchMode()) {
            mGallery.setFocusableInTouchMode(true);
        } else {
            mGallery.setFocusable(true);
        }

        return mGallery.requestFocus();
    }

    /**
     * Switches to the filmstrip: binds its bars, makes the gallery the table, takes the position
     * back from full screen when leaving it, lays out the title, attaches the adapter and
     * listeners, then chooses the entry animation. The order matters: savePreviousLayoutState must
     * run before currentLayout becomes 20, and the adapter's layout flags must be set before the
     * adapter is attached.
     */
    public void changeToFilmstrip() {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFilmstrip]: Begin");
        // Registering here makes renewed DRM rights reopen the item that was waiting for them.
        DrmManager.registerRenewRightListener(mRenewRightListener);
        MainActivity.sStopCBBitmap = false;
        // The UI thread's priority is raised while the filmstrip is shown; changeToFullScreen
        // lowers it to the activity's own priority.
        mActivity.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        // Reset MenuBar
        setupMenuBar(true);
        savePreviousLayoutState();

        isDeleteModeFlag = false;

        currentLayout = 20;
        mMainView.setVisibility(View.VISIBLE);
        if (mGridView != null) {
            mGridView.setVisibility(View.GONE);
        }

        if (mGallery != null) {
            mGallery.setVisibility(View.VISIBLE);
        }

        // From here on mTable is the gallery; the grid stays in mMainView but hidden.
        mTable = mGallery;// mTable Gallery menu table

        if (mTable != null) {
            lastPos = mActivity.mCurrentPosition;
            // coming back from full screen
            if (mPreviousLayoutState == 40
                    && mFullScreen != null) {
                // Leaving full screen, its view is removed and its position becomes both lastPos
                // and the current position.
                mParentView.removeView(mFullScreen);
                lastPos = mFullScreen.getCurrPosition();
                mActivity.mCurrentPosition = lastPos;
                mFullScreen = null;
            }
            // Same title arrangement as initBars, with the table padded from the top for the
            // orientation.
            if (Constants.SCREEN_PORTRATE) {
                mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_PORT,
                        0, 0);
                mTitle.setOrientation(LinearLayout.VERTICAL);
                mTitle.setGravity(Gravity.CENTER);
                mTable.setPadding(0,
                        LayoutConstants.TABLE_PADDING_PORT, 0, 0);
            } else {
                mTitle.setPadding(0, LayoutConstants.TITLE_PADDING_LAND,
                        0, 0);
                mTitle.setOrientation(LinearLayout.HORIZONTAL);
                mTitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                mTable.setPadding(0,
                        LayoutConstants.TABLE_PADDING_LAND, 0, 0);
            }
            mTable.invalidate();

            // The window leaves full-screen mode so the status bar shows again.
            Window win = mActivity.getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // put before setChildLayoutFlag
            mActivity.mAdapter.setDefaultMaxHeight();
            // The layout flag is given the filmstrip code 20; the second number is passed through
            // unchanged.
            mActivity.mAdapter.setChildLayoutFlag(20, 13);
            mTable.setVisibility(View.VISIBLE);

            mMenuBar.setVisibility(View.VISIBLE);
            mCustomizationCommandBar.doCustomize();
            mConfirmBar.setVisibility(View.GONE);

            mTitleText.setVisibility(View.VISIBLE);
            mTitleIndicator.setVisibility(View.VISIBLE);
            mTitle.setVisibility(View.VISIBLE);
            mGridTitleBar.setVisibility(View.GONE);
            // set title
            if (Constants.SCREEN_PORTRATE) {
                mTitle.setOrientation(LinearLayout.VERTICAL);
            } else {
                mTitle.setOrientation(LinearLayout.HORIZONTAL);
            }

            mTitleText.setText(checkFolderName(
                    mActivity.folderName, mTitleText, 0));
            // The counter uses the backed-up position plus one; with backup 4 and 10 items the
            // format receives 5 and 10, and an empty album shows no counter.
            int count = mActivity.mAdapter.getCount();
            if (count > 0) {
                mTitleIndicator.setText(String.format(
                                mActivity
                                        .getString(R.string.tiltle_counter_with_slash),
                                mActivity.mCurrentPosition_backup + 1,
                                count));
            } else {
                mTitleIndicator.setText("");
            }
            if (Constants.CAPTURE_PREVIEW) {
                mMainView.setVisibility(View.INVISIBLE);
                mTitleText.setVisibility(View.INVISIBLE);
                mTitleIndicator.setVisibility(View.INVISIBLE);
            }
            // set the gallery to new images
            mTable.setAdapter(mActivity.mAdapter);
            // Online adapters start their thumbnail callbacks once they are attached.
            if (mActivity.mAdapter instanceof OnlinePhotosAdapter) {
                ((OnlinePhotosAdapter) mActivity.mAdapter)
                        .setThumbCallback(true);
            }
            // The filmstrip is a single row spaced by the filmstrip photo spacing.
            mTable.setNumColumns(1);
            mTable.setHorizontalSpacing(LayoutConstants
                    .getFilmstripPhotoSpacing());

            // Tracks the centred item as the current position and keeps the counter up to date;
            // lastIndex makes prefetch run only when the centred item really changes.
            mTable.setOnItemSelectedListener(new AlbumAdapterView.OnItemSelectedListener() {
                /** Indicate the current selected view position*/
                int lastIndex = -1;

                /**
                 * Callback method to be invoked when an item in this
                 * AdapterView has been selected.
                 */
                @Override
                public void onItemSelected(AlbumAdapterView<?> parent,
                        View view, int position, long id) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onItemSelected]: 1: " + position);
                    // The check is skipped while the table width differs from the screen width, as
                    // during a rotation.
                    if (mTable != null
                            && mActivity.mAdapter != null
                            && mTable.getWidth() == mActivity.mScreenW) {
                        // The current item is the centred child, not the position passed in.
                        mActivity.mCurrentPosition = mTable
                                .getCenterChildPosition();
                        if (lastIndex != mActivity.mCurrentPosition) {
                            lastIndex = mActivity.mCurrentPosition;
                            mActivity.mAdapter.setPrefetchEnable(true);
                            mActivity.mAdapter.touch(lastIndex);
                        }
                    }

                    // In delete mode the title shows the delete counter instead, so it is not
                    // overwritten here.
                    if (mActivity.mAdapter != null
                            && !(isDeleteModeFlag)) {
                        int count = mActivity.mAdapter.getCount();
                        if (count > 0) {
                            mTitleIndicator.setText(String.format(
                                            mActivity
                                                    .getString(R.string.tiltle_counter_with_slash),
                                            mActivity.mCurrentPosition + 1,
                                            count));
                        } else {
                            mTitleIndicator.setText("");
                        }
                    }
                }

                /**
                 * Callback method to be invoked when the selection
                 * disappears from this view.
                 */
                @Override
                public void onNothingSelected(AlbumAdapterView<?> parent) {
                }

                /** Notification that the scroll state has changed.
                 * @param parent reference to the AlbumAdapterView
                 *        that this listener is attached.
                 * @param scrollEnd whether the AlbumAdapterView has scrolled into a slot
                 */
                @Override
                public void onScrollStateChanged(
                        AlbumAdapterView<?> parent, boolean scrollEnd) {
                    // Scroll end lets the adapter finish its work, allows cache building in the
                    // prefetcher and resumes thumbnail decoding; moving pauses the last two.
                    if (scrollEnd && mActivity.mAdapter != null) {
                        mActivity.mAdapter.onScrollEnd();
                    }
                    Constants.MAKE_CACHE_IN_PREFETCHER = scrollEnd;
                    if (mActivity.mAdapter instanceof LocalPhotosAdapter) {
                        ((LocalPhotosAdapter) mActivity.mAdapter).setThumbWorkerEnable(scrollEnd);
                    }
                    // Focus returns to the filmstrip once it settles so keys keep working.
                    if (scrollEnd) {
                        ForceGalleryBeFocused();
                    }
                }
            });

            // The context menu listener must be attached again for the new table.
            setContextMenuOnTable();

            mTable.setOnItemClickListener(new AlbumAdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AlbumAdapterView<?> parent, View view,
                        int position, long id) {
                    Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onItemClick]: " + position);
                    // Layout 25 ignores taps; every other layout goes through displayContent.
                    if (currentLayout != 25) {
                        displayContent(position, view);
                    }
                }

            });

            // camera shots folder not entered from full screen or an inner
            // activity: move to the last item
            if (mActivity.folderType
                    .equals("com.htc.HTCAlbum.CAMERA_SHOTS")
                    && !(backFromInnerActivity)
                    && mPreviousLayoutState != 40
                    && lastPos == 0) {
                // A camera shots folder opened fresh, not from full screen or a video, with
                // lastPos 0 jumps to the newest shot; with 30 items that is position 29.
                mActivity.mCurrentPosition = mActivity.mAdapter.getCount() - 1;
                lastPos = mActivity.mCurrentPosition;
                mTable.setSelection(lastPos);

                if (!(mActivity.camera_preview_done)) {
                    Log.w("DisplayManager",
                            "change to (Camera Shot)lastPos="
                                    + lastPos);

                    mTable.setSelection(lastPos);
                }
            }
            // display set as contact done
            if (MainActivity.SET_CONTACT
                    && MainActivity.ACTIVITY_SET_CONTACT_ICON) {
                // The contact-done toast shows once, then both flags are cleared so later switches
                // do not repeat it.
                Toast.makeText(mActivity,
                		R.string.msg_set_as_contact_done, Toast.LENGTH_LONG).show();
            }
            MainActivity.ACTIVITY_SET_CONTACT_ICON = false;
            MainActivity.SET_CONTACT = false;
            mTable.invalidate();

            // Three entry paths: a zoom-in of the centred item when returning from full screen in
            // a local album, a zoom of the newest shot when arriving from the camera, and
            // otherwise showFSAnim. Any exception along the way falls back to the plain filmstrip
            // entry animation.
            try {
                // come from full screen view.
                if (mPreviousLayoutState == 40
                        && mActivity.mViewLocal) {
                    Log.w("DisplayManager",
                            "back from full screen change to mCurrentPosition="
                                    + mActivity.mCurrentPosition);
                    // Reselect the item that was open in full screen before reading the centred
                    // view.
                    mTable.setSelection(mActivity.mCurrentPosition);

                    ImageWithCheckBox clickImg = (ImageWithCheckBox) mTable
                            .getCenterView();
                    ImageManager.IImage targetImg = (ImageManager.IImage) mActivity.mAdapter
                            .getItem(mActivity.mCurrentPosition);
                    Bitmap camCaptureBitmap = mActivity.mAdapter
                            .getBitmap(mActivity.mCurrentPosition);
                    // DRM images use 999 as their size and every size is capped by the screen; a
                    // 2048 by 1536 photo on a 480 by 800 portrait screen gives 480 by 800.
                    int pictureWidth = targetImg.isDrm() ? 999 : targetImg.getWidth();
                    int pictureHeight = targetImg.isDrm() ? 999 : targetImg.getHeight();

                    pictureWidth = pictureWidth < mActivity.mScreenW ? pictureWidth
                            : mActivity.mScreenW;
                    pictureHeight = pictureHeight < mActivity.mScreenH ? pictureHeight
                            : mActivity.mScreenH;

                    // The zoom starts at full-screen size relative to the thumbnail bitmap:
                    // portrait compares widths, landscape heights. Width 480 against a 160-pixel
                    // bitmap gives 3.0, so the item shrinks from three times its size to normal.
                    float scaleRatio = !(Constants.SCREEN_PORTRATE)
                            ? pictureHeight / ((float) camCaptureBitmap.getHeight())
                            : pictureWidth / ((float) camCaptureBitmap.getWidth());
                    Log.d("ViewPos", "t = " + clickImg.getTop() + " b = "
                            + clickImg.getBottom() + " l = "
                            + clickImg.getLeft() + " r = "
                            + clickImg.getRight());
                    AnimationSet ani = new AnimationSet(true);
                    ani.setDuration(600L);
                    ani.setFillBefore(true);
                    // The item also slides from the notification bar height down to its place, so
                    // it seems to come out of the full-screen image.
                    Animation move = new TranslateAnimation(0.0F, 0.0F,
                            LayoutConstants.HEIGHT_NOTIFICATION_BAR, 0.0F);
                    move.setDuration(600L);
                    move.setFillBefore(true);
                    ani.addAnimation(move);

                    Animation zoom = new ScaleAnimation(scaleRatio, 1.0F,
                            scaleRatio, 1.0F, Animation.RELATIVE_TO_SELF,
                            0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    zoom.setDuration(600L);
                    zoom.setFillBefore(true);
                    ani.addAnimation(zoom);

                    // Input stays blocked for the 600 ms zoom.
                    ani.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(
                                        Animation aniamtion) {
                                    animationPlaying = false;
                                }

                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                public void onAnimationStart(
                                        Animation animation) {
                                    animationPlaying = true;
                                }
                            });

                    // The thumbnail bitmap is set on the view before the animation starts.
                    clickImg.setImageBitmap(camCaptureBitmap);
                    safeStartAnimation(clickImg, ani, 600, true);

                    // Prefetch restarts around the item just returned from.
                    mActivity.mAdapter.touch(mActivity.mCurrentPosition);

                } else if (!backFromInnerActivity
                        && mActivity.newCaptureFromCameraFlag
                        && !(mActivity.camera_preview_done)) {
                    // Only the first arrival from the camera plays this zoom; camera_preview_done
                    // turns true when it starts and keeps it from running again.
                    Log.w("DisplayManager",
                            "Came from Camera and play the captured animation");

                    // The newest capture is the last adapter item.
                    int captureImgId = mActivity.mAdapter.getCount() - 1;
                    ImageManager.IImage targetImg = (ImageManager.IImage) mActivity.mAdapter
                            .getItem(captureImgId);
                    ImageView clickImg = (ImageView) mActivity.mAdapter
                            .getView(captureImgId, null, null);
                    Bitmap camCaptureBitmap = mActivity.mAdapter
                            .getBitmap(captureImgId);
                    int pictureWidth = targetImg.isDrm() ? 999 : targetImg.getWidth();
                    pictureWidth = pictureWidth < mActivity.mScreenW ? pictureWidth
                            : mActivity.mScreenW;
                    // Same scale rule as above, with width only: the clamped picture width over
                    // the bitmap width.
                    float scaleRatio = pictureWidth
                            / ((float) camCaptureBitmap.getWidth());
                    Animation zoom = new ScaleAnimation(scaleRatio, 1.0F,
                            scaleRatio, 1.0F, Animation.RELATIVE_TO_SELF,
                            0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                    zoom.setDuration(800L);
                    zoom.setFillBefore(true);
                    zoom.setAnimationListener(new Animation.AnimationListener() {
                                public void onAnimationEnd(
                                        Animation animation) {
                                    animationPlaying = false;
                                }

                                public void onAnimationRepeat(
                                        Animation animation) {
                                }

                                public void onAnimationStart(
                                        Animation animation) {
                                    animationPlaying = true;
                                    if (mActivity != null) {
                                        mActivity.camera_preview_done = true;
                                    }
                                }
                            });
                    // When a preview duration is set, the activity's handler gets message 32 after
                    // that many seconds plus the 600 ms; 2 seconds gives 2600 ms.
                    if (mActivity != null) {
                        if (mActivity.preview_duration != -1) {
                            Message msg = new Message();
                            msg.what = 32;
                            if (mActivity.mHandler != null) {
                                Log.i("AlbumMsg",
                                        "[changeToFilmstrip]send msg animation play");
                                mActivity.mHandler.sendMessageDelayed(
                                        msg, mActivity.preview_duration * 1000 + 600);
                            }
                        }
                        mActivity.mAdapter.touch(lastPos);
                    }
                    mTable.setSelection(lastPos);
                    clickImg.setImageBitmap(camCaptureBitmap);
                    safeStartAnimation(clickImg, zoom, 800, false);
                } else {
                	// Ordinary entry: select the remembered item and play the entry animation
                	// once.
                	showFSAnim();
                }
            } catch (Exception e) {
                // Any failure above still shows the filmstrip, with the plain entry animation.
                safeStartAnimation((View) mTable, filmEntryAni, 500, true);
            }
            // The flag covers only this one switch.
            backFromInnerActivity = false;
            ForceGalleryBeFocused();
            Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFilmstrip]: End");
        }
    }


// Switching the screen to the grid view: arranging the menu bar and title,
// attaching the table's adapter and listeners, and handling item clicks.
	// Reference of MainActivity
	

	/** OnOff status of delete mode*/  
	

	

	
	// Grid View

	
	@SuppressWarnings("deprecation")
	public void changeToGrid(){
		// Switches to the grid as a normal layout change, not a rotation.
		changeToGrid(false);
	}
	
	/**
	 * Switches to the grid. changeOrientation true keeps the current lastPos in a picker and skips
	 * the camera-shots jump. Like changeToFilmstrip it binds the bars, makes the grid the table,
	 * attaches the adapter and listeners, chooses the start position and plays the entry animation
	 * once.
	 */
	@SuppressWarnings("deprecation")
	public void changeToGrid(boolean changeOrientation){
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: Begin");
		// Renewed DRM rights reopen the pending item in the grid too.
		DrmManager.registerRenewRightListener(mRenewRightListener);
		
		MainActivity.sStopCBBitmap = false;
		mActivity.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
		
		// The grid bars are bound before they are shown and labelled.
		setupMenuBar(false);
			
		// Must run before currentLayout changes to 10 so the previous layout is recorded.
		savePreviousLayoutState();
		
		currentLayout = 10;

		isDeleteModeFlag=false;
		mMainView.setVisibility(View.VISIBLE);
		
		if(mGallery!= null){
			mGallery.setVisibility(View.GONE);
		}
		
		if(mGridView != null){
			mGridView.setVisibility(View.VISIBLE);
		}
		
		mTable = mGridView;
		
		// Without a grid view nothing is set up; the inner-activity flag is still cleared.
		if(mTable == null){
			Log.e("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: null table view");
			backFromInnerActivity=false;
			return;
		}
		
		// Same grid padding as onConfigurationChanged: none in portrait, side padding in
		// landscape.
		if(Constants.SCREEN_PORTRATE ){
			mTable.setPadding(0,0,0,0);
		}				
		else{
			mTable.setPadding( LayoutConstants.TABLE_PADDING_GRID_SIDE - 1 ,0,LayoutConstants.TABLE_PADDING_GRID_SIDE,0);
		}
		
		mTable.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY); 
		
		// lastPos starts at the current position and may be replaced by the full-screen position
		// below.
		lastPos = mActivity.mCurrentPosition;
		backFromFullScreen = false;
		// Leaving full screen, its position is kept and backFromFullScreen makes the first
		// onScroll call restore it.
		if(mPreviousLayoutState == 40 )
		{
			if( mFullScreen !=null){
				mParentView.removeView( mFullScreen );
				lastPos = mFullScreen.getCurrPosition();							
				mFullScreen = null;		
				backFromFullScreen = true;
			}			
		}

		// The layout flag is given the grid code 10; the second number is passed through
		// unchanged.
		mActivity.mAdapter.setChildLayoutFlag(10,100);
		
		mTitle.setVisibility(View.GONE);
		mGridTitleBar.setVisibility(View.VISIBLE);
		mMenuBar.setVisibility(View.VISIBLE);
		
		//update table title
		if(mActivity.isPicker){
			// A picker titles the grid as a selection; otherwise the folder name gets the item
			// count as a suffix.
			mGridTitleText.setText(R.string.select_a_photo);
			mGridTitleShadow.setText(R.string.select_a_photo);
		}else{
			mGridTitleText.setText(checkFolderName(mActivity.folderName, mGridTitleText, mActivity.mAdapter.getCount()));
			mGridTitleShadow.setText(checkFolderName(mActivity.folderName, mGridTitleShadow, mActivity.mAdapter.getCount()));
		}
		
		// check if we need to setup the command bar to other method
		mCustomizationCommandBar.doCustomize();

		// The adapter is attached only after its layout flag is set for the grid.
		mTable.setAdapter(mActivity.mAdapter);	

		if(mActivity.mAdapter instanceof OnlinePhotosAdapter){
			((OnlinePhotosAdapter)mActivity.mAdapter).setThumbCallback(true);
		}
		
		// Column count follows the orientation, as in onConfigurationChanged.
		mTable.setNumColumns(Constants.SCREEN_PORTRATE? 
								LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_PORT:
								LayoutConstants.NUM_OF_ITEMS_IN_GRID_ONE_ROW_LAND);
	
		mTable.setHorizontalSpacing( 1 );
		mTable.setVerticalSpacing( 1 );

		// Tracks the first visible item for prefetch and, outside pickers, as the current
		// position, and forwards scrolling to the fast scroller. Prefetch is turned off while the
		// grid moves and back on when it stops.
		mTable.setOnScrollListener(new AlbumAbsListView.OnScrollListener() { // new table
				int lastIndex = -1;
				private int mScrollState = -1;
				public void onScroll(AlbumAbsListView arg0,int firstVisibleItem, int visibleItemCount, int totalItemCount) {				
				if(mTable == null || mTable.getWidth() != mActivity.mScreenW) return;	// don't check lastIndex in rotation because all columns are crumbed together
				if(mActivity.mAdapter == null) return;								// on complete, set prefetch disable prevent from doing worker if super.onDestroy is doing but view.onScroll is call
				if(lastIndex != firstVisibleItem){
					lastIndex = firstVisibleItem;			
					// touch the adapter only while not scrolling
					if( !(mScrollState == 2
							|| mScrollState == 1) ){
						// Prefetch is restarted from the new first visible item only while the
						// grid is not moving; the stop handler below restarts it from lastIndex
						// otherwise.
						mActivity.mAdapter.setPrefetchEnable( true );
						mActivity.mAdapter.touch(lastIndex);
					}
					// In a picker the current position is left alone so the album returns to where
					// it was.
					if(!mActivity.isPicker){
						if( backFromFullScreen ){
							mActivity.mCurrentPosition = lastPos;
							backFromFullScreen = false;
						}
						else{
							mActivity.mCurrentPosition = firstVisibleItem;			
						}
					}				
				}
				
				if(mTable != null){
					// The fast scroller is driven by these scroll events.
					HtcFastScroller scroller = mTable.getFastScroller();
					if(scroller != null){
						scroller.onScroll(null, firstVisibleItem, visibleItemCount, totalItemCount);
					}
				}				
			}
			
			public void onScrollStateChanged(AlbumAbsListView arg0,int scrollState) {
				// State 0 also tells the adapter that scrolling ended.
				if(scrollState == 0 && mActivity.mAdapter != null){
					mActivity.mAdapter.onScrollEnd();
				}
				
				if(mActivity == null || mActivity.mAdapter == null){
					return;
				}
				// Remembered so onScroll knows whether the grid is moving.
				mScrollState = scrollState;
				switch (scrollState) {
				
				case 2:
				case 1:
					mActivity.mAdapter.setPrefetchEnable(false);
					break;
				
				case 0:
					mActivity.mAdapter.setPrefetchEnable(true);
					mActivity.mAdapter.touch(lastIndex);
					break;
				}
				// Thumbnail decoding stops during state 2 and resumes at state 0; state 1 leaves
				// it as it is.
				if(mActivity.mAdapter instanceof LocalPhotosAdapter){
					switch(scrollState){
					case 0:
						((LocalPhotosAdapter)mActivity.mAdapter).setThumbWorkerEnable(true);
						break;					
						
					case 2:
						((LocalPhotosAdapter)mActivity.mAdapter).setThumbWorkerEnable(false);
						break;
					}
				}				
			}
		}); 
		
		// The context menu listener must be attached again for the grid.
		setContextMenuOnTable();
		
		mTable.setOnItemSelectedListener(new AlbumAdapterView.OnItemSelectedListener() {

			// Keys and trackball selection move the current position, except in a picker.
			public void onItemSelected(AlbumAdapterView<?> arg0, View arg1, int position,
					long arg3) {				
				if( !mActivity.isPicker){
					mActivity.mCurrentPosition = position;
					Log.d("DisplayManager", "[HTCAlbum][DisplayManager][onItemSelected]: 2:" + mActivity.mCurrentPosition)	;			
				}
			}

			public void onNothingSelected(AlbumAdapterView<?> arg0) {
			}

			public void onScrollStateChanged(AlbumAdapterView<?> parent, boolean scrollInFling) {
			}
		});

		// Tap handling depends on the layout: multi pick toggles the item, single pick completes
		// the pending request, and any other layout opens the item through displayContent.
		mTable.setOnItemClickListener(new AlbumAdapterView.OnItemClickListener() {
			public void onItemClick(AlbumAdapterView<?> parent, View v, int position,
					long id) {
				if(currentLayout==50){
					// The position is passed to the adapter's pick list, the checkbox flips, and
					// the title shows how many items are picked.
					mActivity.mAdapter.storePickIndex(position, false, false);
					ImageWithCheckBox iwcb = (ImageWithCheckBox)v;
					iwcb.setChecked(!iwcb.getChecked());					
					iwcb.invalidate();
					String str = null;
					if(mActivity.mMediaType == 16){
						str = (String)mActivity.getText(R.string.select_videos);
					}						
					else{
						str = (String)mActivity.getText(R.string.select_photos);						
					}
					mGridTitleText.setText(checkFolderName(str, mGridTitleText, mActivity.mAdapter.getPickList().size()));
					mGridTitleShadow.setText(checkFolderName(str, mGridTitleText, mActivity.mAdapter.getPickList().size()));					
					
					// Next is enabled only while at least one item is picked.
					if(mActivity.mAdapter.getPickList().size() == 0){
						mButtonNext.setEnabled(false);
						mButtonNext.setFocusable(false);
					}
					else{
						mButtonNext.setEnabled(true);
						mButtonNext.setFocusable(true);
					}
				}
				else if(currentLayout==60){
					// Single pick for an outside caller that asked for a crop starts the album's
					// crop activity with the caller's extras, plus circleCrop when the crop value
					// is circle, and waits for the result under request code 3.
					Bundle myExtras = mActivity.getIntent().getExtras(); 
					String cropValue = null;
					if (myExtras != null) {
						cropValue = myExtras.getString("crop");
					}

					if(cropValue!=null){
						Bundle newExtras = new Bundle();
						if (cropValue.equals("circle")){
							newExtras.putString("circleCrop", "true");
						}
						Intent cropIntent = new Intent();
						cropIntent.setData(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri());
						cropIntent.setClassName("com.htc.album", "com.htc.album.CropImage");
						cropIntent.putExtras(newExtras);
						cropIntent.putExtras(myExtras);
						mActivity.startActivityForResult(cropIntent, 3);
					}
					else if(mActivity.getIntent() != null && mActivity.getIntent().getAction()!= null && (mActivity.getIntent().getAction().equals(Intent.ACTION_GET_CONTENT) 
							|| mActivity.getIntent().getAction().equals(Intent.ACTION_PICK))){
						// A plain GET_CONTENT or PICK caller gets the item's URI as its result and
						// the activity finishes.
						mActivity.setResult(Activity.RESULT_OK, 
								new Intent().setData(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri()));
						mActivity.finish();
					}
					else if(mActivity.mSharedIntent!=null){
						// A share chosen inside the album fills the stored target intent in the
						// form each target package expects, then starts it.
						if( mActivity.mSharedIntent.getComponent().getPackageName().equals("com.android.mms") ){
							// special instruction for Android MMS
							mActivity.mSharedIntent.setAction("android.intent.action.SEND_MSG");
							mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri());
							mActivity.mSharedIntent.setType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
						}
						else if( mActivity.mSharedIntent.getComponent().getPackageName().equals("com.htc.mmsmediaproxy") ){
							//new MMS/data

							// a drm image can not be sent, so its data is not attached
							ImageManager.IImage image = (ImageManager.IImage)mActivity.mAdapter.getItem(position);
							// The media proxy target gets no data for a DRM item, but it is still
							// started.
							if( !image.isDrm() ){
								mActivity.mSharedIntent.setDataAndType(image.fullSizeImageUri(), image.getMimeType());
							}
						}
						else if (mActivity.mSharedIntent.getComponent().getPackageName().equals("com.android.htccontacts")) {
							Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: Set As Contact");
							mActivity.mSharedIntent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
						}
							
						else{						
							// Just action send for all others
							mActivity.mSharedIntent.setAction("android.intent.action.SEND");
							mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri());
							mActivity.mSharedIntent.setType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
						}
						// A missing target activity shows a toast and returns to the album.
						try{
							mActivity.startActivity(mActivity.mSharedIntent);
						} catch(ActivityNotFoundException e) {
							Toast.makeText(mActivity, "Sorry, target service not found", Toast.LENGTH_SHORT).show();
							exitPicker();
						}	
						// The stored intent is dropped after starting so a later tap cannot resend
						// it.
						mActivity.mSharedIntent = null;
					}
					else{// set as
						try
						{
							// Without a share intent the pick finishes a set-as request from the
							// dialog: lock screen, wallpaper or the square crop for the footprint
							// entry under request code 7.
							if(SET_AS_TYPE == 20){
								final Intent lintent = new Intent("android.intent.action.SET_LOCKSCREEN");
								lintent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
								mActivity.startActivity(lintent);				    					
							}
							else if(SET_AS_TYPE == 30){
								final Intent lwintent = new Intent();
								lwintent.setClassName( "com.htc.album", "com.htc.album.Wallpaper");
								lwintent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
								mActivity.startActivity(lwintent);
							}
							else if(SET_AS_TYPE == 40){
								final Intent lfootintent = new Intent("com.htc.android.setasFootprint");
								lfootintent.setClassName("com.htc.android.footprints", "com.htc.android.footprints.activity.FootprintDetailEditActivity");
								lfootintent.setClassName("com.htc.album", "com.htc.album.CropImage");
								lfootintent.setDataAndType(((ImageManager.IImage)mActivity.mAdapter.getItem(position)).fullSizeImageUri(), ((ImageManager.IImage)mActivity.mAdapter.getItem(position)).getMimeType());
								lfootintent.putExtra("crop", "true");
								lfootintent.putExtra("aspectX", 1); // aspect ratio is 1:1
								lfootintent.putExtra("aspectY", 1);
								lfootintent.putExtra("outputX", 400); // output size is XY
				    			lfootintent.putExtra("outputY", 400);
				    			//  get what cut area user selects when returnData is true
				    			lfootintent.putExtra("return-data", true);
				    			mActivity.startActivityForResult(lfootintent, 7);
							}
						}
						catch( ActivityNotFoundException e){
							Toast.makeText(mActivity, "Sorry, target service not found", Toast.LENGTH_LONG).show();
							exitPicker();
						}
						
						// reinitialize SET_AS_TYPE
						SET_AS_TYPE = 0;			
					}
				}
				else{
					displayContent(position,v);
				}
			}
		});
		
		// Chooses where the grid opens. With a constant of 12, a camera shots folder of 40 items
		// entered fresh at position 0 opens at 39, while any folder of 12 or fewer items opens at
		// 0, as does a picker outside a rotation.
		int count = mActivity.mAdapter.getCount();
		final int asisFirstBottomItem = LayoutConstants.GRID_SCROLLER_COUNT_PORT;
		// After a video or a rotation the remembered position is kept.
		if(!backFromInnerActivity && !changeOrientation)
		{
			if( mActivity.folderType.equals("com.htc.HTCAlbum.CAMERA_SHOTS") 
				&& (mPreviousLayoutState != 40)
				&& (lastPos == 0)  
				&& !mActivity.isPicker ){
				if( count > asisFirstBottomItem ){
					lastPos = count -1;
				} 
			}
		}
		
		// This overrides every choice above, including a position brought back from full screen.
		if( ( mActivity.isPicker && !changeOrientation)|| (count-asisFirstBottomItem) <=0 ){
			lastPos = 0;
		} 
		
		Log.d("DisplayManager", "set grid lastPos=" + lastPos );		
		// The selection is applied once the final position is known.
		mTable.setSelection(lastPos);

		// The contact-done toast is shown once outside pickers and the flags are cleared; a picker
		// keeps them for after it closes.
		if (!mActivity.isPicker) {
			// Done toast for contact icon
			if (MainActivity.SET_CONTACT && MainActivity.ACTIVITY_SET_CONTACT_ICON) {
				Toast.makeText(mActivity, R.string.msg_set_as_contact_done,	Toast.LENGTH_LONG).show();
			}
			MainActivity.ACTIVITY_SET_CONTACT_ICON = false;
			MainActivity.SET_CONTACT = false;
		}
		
		mTable.invalidate();
			

		// The entry animation of the children plays only on the first switch after it was reset.
		showGVAnim();
			
		// Focus goes to the container so keys reach the grid.
		mMainView.requestFocus();
		
		// The flag covers only this one switch.
		backFromInnerActivity=false;
		
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToGrid]: End");
	}

	
	




	// views in main layout===============================================
	// -------------------------------------------------

	// -------------------------------------------------



	// ------------------------------------------------
	// =====================================================================


	public void changeToFullScreen(boolean show) {
		// Moves to full screen. show false always prepares it: hides the bars, frees adapter
		// resources, records the previous layout, sets layout 40, sets the full-screen window flag
		// and creates the view if there is none. show true prepares only when no view exists yet,
		// then hands over the decoded first image, starts prefetch and adds the view to the
		// parent.
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFullScreen]: Begin");
		Log.d("DisplayManager",
				"[HTCAlbum][DisplayManager][changeToFullScreen]: show: "+show);

		// Without an adapter there is nothing to show, so the activity finishes.
		if (mActivity.mAdapter == null) {
			Log.w("DisplayManager",
					"[HTCAlbum][DisplayManager][changeToFullScreen]: null adapter just exit");
			mActivity.finish();
			return;
		}
		// The decoding library is told the screen size before any full-screen image is loaded.
		ScaladoLib.sInstance().OnConfigChange(mActivity.mScreenW,
				mActivity.mScreenH);

		// show false, as used by fullScreenAnimationProcess, always prepares; show true prepares
		// only when the view is missing.
		boolean needInit = !show ? true : false;

		if (show && mFullScreen == null) {
			needInit = true;
		}

		// The bars are hidden on every call, prepared or not.
		if (null != mMenuBar)
			mMenuBar.setVisibility(View.GONE);

		if (null != mTitle)
			mTitle.setVisibility(View.GONE);
		
		if (null != mGridTitleBar) {
			mGridTitleBar.setVisibility(View.GONE);
		}


		if (needInit) {
			if (null != mMenuBar)
				mMenuBar.setVisibility(View.GONE);

			if (null != mTitle)
				mTitle.setVisibility(View.GONE);

			if (null != mGridTitleBar) {
				mGridTitleBar.setVisibility(View.GONE);
			}
			// when change to full screen
			mActivity.setThreadPriority(mActivity.MY_PRIO);
			// The grid and filmstrip adapters stop prefetching and free their resources; the
			// full-screen view loads its own images.
			canEnterScatter = false;

			// release adapter resources
			if (mActivity.mAdapter != null) {
				mActivity.mAdapter.setPrefetchEnable(false);
				mActivity.mAdapter.releaseResource();
			}

			Bundle onlineAlbumBundle = null;
			// Recorded before currentLayout becomes 40 so the return path knows where it came
			// from.
			savePreviousLayoutState();
			currentLayout = 40;

			Window mywin = mActivity.getWindow();
			// FLAG_FULLSCREEN is the window full-screen flag. It is cleared again in backFromFullScreen
			// and showNoContentError.
			mywin.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Online albums rebuild their identity for the full-screen view from the launching
			// intent's extras.
			if (!mActivity.mViewLocal) {
				final Intent intent = mActivity.getIntent();
				final String[] ids = intent
						.getStringArrayExtra("photoIds");
				final String itemName = intent
						.getStringExtra("itemName");
				final String itemId = intent
						.getStringExtra("itemId");
				final String serviceType = intent
						.getStringExtra("servicetype");
				final String albumId = intent
						.getStringExtra("albumId");

				onlineAlbumBundle = new Bundle();
				onlineAlbumBundle.putBoolean("online_album", true);
				onlineAlbumBundle
						.putStringArray("photoIds", ids);
				onlineAlbumBundle
						.putString("itemName", itemName);
				onlineAlbumBundle.putString("itemId", itemId);
				onlineAlbumBundle.putString("servicetype",
						serviceType);
				onlineAlbumBundle.putString("albumId", albumId);
			}

			// An existing view is reused as it is; only a missing one is created, from the local
			// image list with the decoded first image or from the online bundle with the current
			// position.
			if (mFullScreen == null) {
				if (mActivity.mViewLocal) {
					mFullScreen = new FullScreenView(mActivity,
							((LocalPhotosAdapter) mActivity.mAdapter).getImageList(),
							mHander, mActivity.folderId, mEnteringUri, mAlbumImage);
					// The decoded image now belongs to the new view, so it is not handed over
					// again below.
					mAlbumImage = null;
				} else {
					mFullScreen = new FullScreenView(mActivity,
							onlineAlbumBundle, mHander, mActivity.mCurrentPosition);
				}
			}

		}
		// Showing happens after the zoom has finished, when the FullScreenAnimationListener calls
		// back with true.
		if (show) {
			if (mFullScreen != null) {
				mFullScreen.assignedFirstImage(mAlbumImage);
				mAlbumImage = null;
				mFullScreen.startPrefetch();
			}

			try {
				Log.w("DisplayManager", "[view descendant]*************add full screen to parent***********");
				// Index 0 puts the full-screen view below the other children of the parent, so the
				// zoom image added earlier stays on top until message 10001 removes it.
				mParentView.addView(mFullScreen, 0);
			} catch (IllegalStateException ill) {
				Log.e("DisplayManager",
						"[view descendant]full screen already add to parent view",
						ill);
				// When the view is already in the hierarchy, it is moved only if it belongs to
				// another parent.
				if (mFullScreen.getParent() != mParentView) {
					((RelativeLayout) mFullScreen.getParent())
							.removeView(mFullScreen);
					mParentView.addView(mFullScreen, 0);
				}
			}
			if (mGallery != null) {
				Log.d("DisplayManager",
						"[view descendant]set filmstrip to touch intercept mode");
			}

			// The contact-done toast shows once in full screen and the flags are cleared.
			if (MainActivity.SET_CONTACT
					&& MainActivity.ACTIVITY_SET_CONTACT_ICON) {
				Toast.makeText(mActivity, R.string.msg_set_as_contact_done,
						Toast.LENGTH_LONG).show();
			}
			MainActivity.ACTIVITY_SET_CONTACT_ICON = false;
			MainActivity.SET_CONTACT = false;
		}
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFullScreen]: hide progress icon...");
		// The busy cursor is hidden whichever path ran.
		mActivity.setProgressCursor(false)  ;
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToFullScreen]: End");
	}

	/**
	 * Stops queued bitmap callbacks before a view change: the static flag stops new ones and the
	 * activity drops those already queued; the layout switches clear the flag again.
	 */
	public void removeCBBeforeChange() {
		MainActivity.sStopCBBitmap = true;
		mActivity.removeAllQueuedCB();
	}

	/**
	 * Releases and drops the full-screen view so the next changeToFullScreen builds a new one.
	 */
	public void refreshFullScreen() {
		if(mFullScreen != null){
			mFullScreen.release();
			mFullScreen = null;
		}			
	}

	/**
	 * Returns from full screen to the layout named by DEFAULT_VIEW. Both overlay views are
	 * removed, a widget-launched folder either finishes or marks its intent as used, an album that
	 * became empty shows the storage error and leaves, and otherwise the window leaves full-screen
	 * mode before the layout switch.
	 */
	public void backFromFullScreen(boolean isTab) {
		Log.d("DisplayManager",
				"[HTCAlbum][DisplayManager][backFromFullScreen]: Begin");
		mParentView.removeView(mFrontImage);
		mParentView.removeView(mFullScreen);

		// The intent action is renamed so that a later return does not treat the folder as freshly
		// opened from a widget.
		if ("com.htc.album.action.VIEW_FOLDER"
				.equals(mActivity.getIntent().getAction())) {
			mActivity.getIntent().setAction("com.htc.album.action.VIEW_FOLDER_DIRTY");
			// opened from a widget and not left by tab: finish the activity
			if(mActivity.goFullscreenFromWidget() && !isTab ){
				mActivity.finish();
			}
		}
		Log.d("DisplayManager", "back from full screen");
		// Removal of the zoom image is also posted, so it goes even if it is added again before
		// the message runs.
		mHander.sendEmptyMessage(10001);
		if (mActivity != null && mActivity.mAdapter != null) {
			int count = mActivity.mAdapter
					.getCount();

			// An album emptied while in full screen shows the storage error screen and then leaves
			// for the collection.
			if (count <= 0) {
				Log.e("DisplayManager",
						"[HTCAlbum][DisplayManager][backFromFullScreen]: sd card error!");
				String state = DeviceStorageManager
						.getStorageStateByType(mActivity.folderType);
				showSDCardError(state, true);
				afterDeleteAll();
				return;
			}
		}
		final int duration = 10;
		mEnteringUri = null;

		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 3f, 1f, 3f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);

		// The full-screen window flag is cleared and a new layout is requested so the layouts
		// below are measured with the status bar shown.
		mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mParentView.requestLayout();

		scaleAnimation.setDuration(duration);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(duration);
		AnimationSet fullScreenAnimation = new AnimationSet(true);
		fullScreenAnimation.addAnimation(scaleAnimation);
		fullScreenAnimation.addAnimation(alphaAnimation);
		fullScreenAnimation.setFillAfter(true);
		fullScreenAnimation
				.setAnimationListener(new FullScreenAnimationReturnListener());

		// The full-screen view is released here; the layout switch then removes it from the parent
		// and drops the reference.
		if (mFullScreen != null) {
			mFullScreen.release();
			if (PreferenceManager
					.getDefaultSharedPreferences(mActivity)
					.getString("DEFAULT_VIEW",
							"FILMSTRIP").equals(
							"GRID_VIEW")) {
				changeToGrid();
			} else {
				changeToFilmstrip();
			}
			// Input is unblocked once the switch is done.
			canEnterScatter = true;
			animationPlaying = false;
		}
		
		
		if (null != mActivity)
			mActivity.setWindowGlanceBackground(true, false);

		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][backFromFullScreen]: End");
	}

	/**
	 * Coming back from the lock screen while in full screen, the full-screen window flag is set
	 * again and the view redrawn.
	 */
	public void keyGuardDisappear() {
		if (currentLayout == 40) {
			if (mFullScreen != null) {
				mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				mFullScreen.invalidate();
			}
		}
	}

	/**
	 * Starts the slideshow activity for this folder at the current position under request code 1;
	 * the first item's URI is used as the intent data, while start_pos names where to begin.
	 */
	public void changeToSlideShow() {
		Log.d("DisplayManager",
				"[HTCAlbum][DisplayManager][changeToSlideShow]: Begin");
		Log.d("DisplayManager", "change to slide show");
		canEnterScatter = false;
			savePreviousLayoutState();
			currentLayout = 45;

            Uri mUri =  ((ImageManager.IImage) (mActivity.mAdapter.getItem(0))).fullSizeImageUri();

			Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
			intent.setClass(mActivity.getApplicationContext(), SlideShow.class);
			intent.putExtra("bucket_id", mActivity.folderId);
			intent.putExtra("start_pos", mActivity.mCurrentPosition);
			intent.putExtra("foldertype", mActivity.folderType);
			// Request code 1 lets the activity handle the slideshow's result.
			mActivity.startActivityForResult(intent, 1);
		
		Log.d("DisplayManager", "[HTCAlbum][DisplayManager][changeToSlideShow]: End");
	}

	/**
	 * Reacts to an album with nothing to show: a picker finishes, an album opened from the
	 * collection returns there, and otherwise the adapter is invalidated and freed, full screen is
	 * left and the storage error screen is shown with the given state.
	 */
	public void showNoContentError(boolean ifEnableCamera, String state) {
		if (mActivity.isPicker) {
			mActivity.finish();
		} else if (mActivity.isOnCreateCalledByCollection()) {
			goCollectionOrFinish();
		} else {
			// The adapter is emptied before the error layout replaces the views.
			if (mActivity.mAdapter != null) {
				mActivity.mAdapter
						.notifyDataSetInvalidated();
				mActivity.mAdapter.releaseResource();
			}

			// Full screen is left first so the error screen is not covered.
			if (currentLayout == 40) {
				mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				backFromFullScreen(false);
			}
			mActivity.setWindowGlanceBackground(true, true);
			showSDCardError(state, ifEnableCamera);
		}
	}

	/**
	 * Chooses the state of phone storage or of external storage, whichever the device supports,
	 * and reports it.
	 */
	public void showNoContentError(boolean ifEnableCamera) {
		String state = DeviceStorageManager.isSupportPhoneStorage() ? DeviceStorageManager
				.getPhoneStorageState(true)
				: DeviceStorageManager
						.getExternalStorageState(true);
		showNoContentError(ifEnableCamera, state);
	}

	/**
	 * Replaces the whole content view with the error layout, so the parent and main view are bound
	 * again and only View all and Camera keep working. Online albums keep the default message and
	 * icon; local albums get a low internal memory message or one chosen by media type.
	 */
	private void showSDCardError(String state, boolean ifEnableCamera) {
		savePreviousLayoutState();
		currentLayout = 70;
		canEnterScatter = false;
		// The activity frees its resources before the layout is replaced.
		mActivity.release(false);

		int errorMessage = R.string.sdcard_no_content_mixed;
		int errorImage = 33685965;

		if (mActivity.mViewLocal) {

			// A low-memory state from the memory checker gets its own message; any other state
			// uses the storage manager's message for the media type.
			if (state != null && state.equals("HtcMemoryChecker_LOW_INTERNAL_MEMORY")) {
				errorMessage = R.string.internal_memory_low;
			} else {
				errorMessage = DeviceStorageManager
						.getErrorMessage(mActivity,
								mActivity.mMediaType, true);
			}
			// The icon is chosen from the message so both always match.
			errorImage = DeviceStorageManager.getErrorIcon(errorMessage);
		}
		mActivity.setContentView(R.layout.sdcard_error);
		((ImageView) mActivity.findViewById(R.id.error_image))
				.setImageResource(errorImage);
		((TextView) mActivity.findViewById(R.id.error_message))
				.setText(errorMessage);

		// The old views are gone after setContentView, so these fields point at the error layout
		// from now on.
		mParentView = (RelativeLayout) mActivity
				.findViewById(R.id.rel_layout);
		mMainView = (LinearLayout) mActivity.findViewById(R.id.main);

		mOptionViewAll = (ImageButton) mActivity
				.findViewById(R.id.option_menu_view_all);
		mOptionViewAll.setOnClickListener(mListenerButtonOptionViewAll);
		mOptionViewAll.setImageResource(R.drawable.icon_collection);
		ImageButton tmp = (ImageButton) mActivity
				.findViewById(R.id.option_menu_option);
		// The option and select buttons of the error layout are hidden.
		if (tmp != null)
			tmp.setVisibility(View.GONE);
		tmp = (ImageButton) mActivity
				.findViewById(R.id.option_menu_select);
		if (tmp != null)
			tmp.setVisibility(View.GONE);

		mOptionCamera = (ImageButton) mActivity
				.findViewById(R.id.option_menu_camera);
		mOptionCamera.setOnClickListener(mListenerButtonOptionCamera);
		mOptionCamera.setImageResource(R.drawable.icon_photo);

	}


	/**
	 * Enters a pick mode in the grid: wallpaper true gives single pick (60) with only a title,
	 * false gives multi pick (50) with the share bar and a disabled Next. The option and confirm
	 * bars are hidden in both.
	 */
	public void pickMode(boolean wallpaper) {
		
		savePreviousLayoutState();
		currentLayout = wallpaper ? 60 : 50;
		canEnterScatter = false;

		// Pick modes use neither the option bar nor the delete confirm bar.
		mOptionBar.setVisibility(View.GONE);
		mConfirmBar.setVisibility(View.GONE);

		if (wallpaper) {
			// media type 16: videos
			if (mActivity.mMediaType == 16) {
				mGridTitleText.setText(R.string.select_a_video);
				mGridTitleShadow.setText(R.string.select_a_video);
			} else {
				mGridTitleText.setText(R.string.select_a_photo);
				mGridTitleShadow.setText(R.string.select_a_photo);
			}

			mShareBar.setVisibility(View.GONE);
			// Single pick hides the whole grid bar; taps complete the request directly.
			mActivity.findViewById(R.id.menu_bar_g)
					.setVisibility(View.GONE);
		} else {
			String title;
			if (mActivity.mMediaType == 16) {
				title = mActivity.getString(R.string.select_videos);
			} else {
				title = mActivity.getString(R.string.select_photos);
			}

			// Multi pick shows Next and Cancel, with Next disabled until something is picked.
			mButtonNext
					.setVisibility(View.VISIBLE);
			mButtonCancel
					.setVisibility(View.VISIBLE);
			mGridTitleText.setText(checkFolderName(
					title, mGridTitleText, 0));
			mGridTitleShadow.setText(checkFolderName(
					title, mGridTitleShadow, 0));
			mButtonNext.setEnabled(false);
			mButtonNext.setFocusable(false);

			mShareBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Enters delete mode: swaps the option bar for the confirm bar, retitles the screen with a
	 * zero counter and starts empty delete collections. In the filmstrip the centred item is
	 * marked at once; in the grid Confirm stays disabled until a tap marks something. Any
	 * exception is swallowed, leaving the screen in whatever state it reached.
	 */
	private void deletemode() {
		Log.d("DisplayManager", "enter delete mode");

		try{
			canEnterScatter = false;

			mOptionBar.setVisibility(View.GONE);
			mConfirmBar.setVisibility(View.VISIBLE);
			// Count 0 keeps the grid title free of a "(n)" suffix until items are marked.
			mGridTitleText.setText(checkFolderName(mActivity
					.getString(R.string.choose_photo_to_delete),
					mGridTitleText, 0));
			mGridTitleShadow.setText(checkFolderName(mActivity
					.getString(R.string.choose_photo_to_delete),
					mGridTitleText, 0));
			mTitleText.setText(R.string.choose_photo_to_delete);
			mTitleIndicator
					.setText(String.format(
							mActivity
									.getString(R.string.tiltle_counter_with_slash),
							0, mActivity.mAdapter.getCount()));

			// The flag is set before the collections are made, and displayContent below relies on
			// both.
			isDeleteModeFlag = true;
			deleteList = new ArrayList<Integer>();
			deleteView = new HashMap<Integer, ImageWithCheckBox>();
			isGroundBar = false;

			if (currentLayout == 20) {
				// The child index is the position minus the first visible position; position 15
				// with 12 first visible is child 3. Because the position equals the current one,
				// displayContent toggles it instead of ignoring it.
				View tmp_view = mTable.getChildAt(mActivity.mCurrentPosition
						- mTable.getFirstVisiblePosition());
				displayContent(mActivity.mCurrentPosition, tmp_view);
			} else {
				mOptionConfirm.setEnabled(false);
				mOptionConfirm.setFocusable(false);
			}
		}catch(Exception ex){
			
		}
	}

	/**
	 * Leaves delete mode or a pick bar: shows the option bar, hides the others, restores the
	 * titles and counters, clears the delete state and unlocks the screen orientation.
	 */
	private void normalmode() {
		Log.d("DisplayManager", "change to normal mode");

		mOptionBar.setVisibility(View.VISIBLE);
		mConfirmBar.setVisibility(View.GONE);
		mShareBar.setVisibility(View.GONE);

		// On the error screen or without an adapter the titles stay as they are.
		if (currentLayout != 70 && mActivity.mAdapter != null) {
			mTitleText.setText(checkFolderName(
					mActivity.folderName, mTitleText,
					0));
			mGridTitleText.setText(checkFolderName(
					mActivity.folderName, mGridTitleText,
					mActivity.mAdapter.getCount()));
			mGridTitleShadow.setText(checkFolderName(
					mActivity.folderName, mGridTitleShadow,
					mActivity.mAdapter.getCount()));
			// The filmstrip counter shows the current position plus one out of the total.
			mTitleIndicator
					.setText(String
							.format(mActivity
									.getString(R.string.tiltle_counter_with_slash),
									mActivity.mCurrentPosition + 1,
									mActivity.mAdapter
											.getCount()));
		}
		// The delete collections are cleared and dropped so a later delete mode starts fresh.
		if (deleteList != null)
			deleteList.clear();
		deleteList = null;

		if (deleteView != null)
			deleteView.clear();
		deleteView = null;

		canEnterScatter = true;
		isDeleteModeFlag = false;

		// The filmstrip takes focus back so keys reach it.
		if (currentLayout == 20) {
			ForceGalleryBeFocused();
		}

		// Orientation follows the sensor again.
		mActivity.setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}













    /**
     * Leaves any pick mode and rebuilds the album: clears the share state, lets the activity
     * restore its adapter, turns off the adapter's pick mode, restores the bars and switches to
     * the DEFAULT_VIEW layout.
     */
    public void exitPicker() {
        Log.d("DisplayManager", "exitPicker");
        mActivity.mSharedIntent = null;
        mActivity.mSharedApInfo = null;

        mActivity.isPicker = false;
        exitPickerWhenBack = true;
        // The activity restores its normal adapter before the layout switch reattaches it to the
        // table.
        mActivity.restoreAdapter();
        if (mActivity.mAdapter != null) {
            mActivity.mAdapter.setPickMode(0);
        }

        mOptionBar.setVisibility(View.VISIBLE);
        mConfirmBar.setVisibility(View.GONE);
        mShareBar.setVisibility(View.GONE);

        // The titles are set before the switch, which then sets them again for the chosen layout.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        if (pref.getString("DEFAULT_VIEW", "FILMSTRIP").equals("GRID_VIEW")) {
            mGridTitleText.setText(checkFolderName(mActivity.folderName,mGridTitleText, mActivity.mAdapter.getCount()));
            mGridTitleShadow.setText(checkFolderName(mActivity.folderName,mGridTitleShadow, mActivity.mAdapter.getCount()));
            changeToGrid();
        } else {
            mTitleIndicator.setText(String.format(mActivity
                    .getString(R.string.tiltle_counter_with_slash),
                    mActivity.mCurrentPosition + 1, mActivity.mAdapter.getCount()));
            changeToFilmstrip();
        }
    }

    /**
     * Fades the current layout back in after a rotation: a fade from 0 to 1 that waits 400 ms and
     * lasts 800 ms, shared by every view it is given. The grid, filmstrip and pick modes also
     * reset their titles and slide their bar up; full screen only fades; the error screen only
     * brings back its option bar.
     */
    private void orientationChangeAnimation() {
        AlphaAnimation settle = new AlphaAnimation(0.0f, 1.0f);
        settle.setStartOffset(400);
        settle.setDuration(800);
        switch (currentLayout) {
            case 10:
                // Delete mode keeps its confirm bar visible through the rotation.
                if (DisplayManager.isDeleteModeFlag) {
                    mConfirmBar.setVisibility(View.VISIBLE);
                }
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);
                break;
            case 20:
                // The filmstrip title was hidden by onConfigurationChanged and is shown again
                // here.
                mTitle.setVisibility(View.VISIBLE);
                safeStartAnimation(mTitle, settle, 1200, false);
                if (isDeleteModeFlag) {
                    mConfirmBar.setVisibility(View.VISIBLE);
                }
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);
                break;
            case 40:
                // Full screen only fades its own view in.
                safeStartAnimation(mFullScreen, settle, 1200, false);
                break;
            case 50:
                // Multi pick shows the share bar with both buttons again.
                mConfirmBar.setVisibility(View.GONE);
                mShareBar.setVisibility(View.VISIBLE);
                mButtonNext.setVisibility(View.VISIBLE);
                mButtonCancel.setVisibility(View.VISIBLE);
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);

                break;
            case 60:
                resetTable(settle);
                oriChangeAnim(mMenuBar, settle);
                break;

            case 70:
                // The error screen's bar is its option bar, which slides back with its container.
                oriChangeAnim(mOptionBar, settle);
                break;
            default:
                break;
        }

    }

    /**
     * Shows the container with the fade and slides the bar up from its own height below; a
     * 60-pixel bar moves from +60 to 0 over 500 ms after a 200 ms delay. A null bar only gets the
     * fade.
     */
    private void oriChangeAnim(View groundBar, AlphaAnimation settle) {
        TranslateAnimation ajust = new TranslateAnimation(0.0f, 0.0f,
                groundBar == null ? 0.0f : groundBar.getBottom() - groundBar.getTop(), 0.0f);
        ajust.setStartOffset(200);
        ajust.setDuration(500);
        // The container is made visible before its animation is attached, since
        // onConfigurationChanged hid it.
        mMainView.setVisibility(View.VISIBLE);
        safeStartAnimation(mMainView, settle, 1200, false);
        // The bar is shown and its unlock message comes after 700 ms, sooner than the 1200 ms of
        // the fade.
        if (groundBar != null) {
            groundBar.setVisibility(View.VISIBLE);
            safeStartAnimation(groundBar, ajust, 700, false);
        }
    }

    /**
     * Sets the titles for the new orientation and attaches a listener to the shared fade: input is
     * blocked while it plays, and at its end the table and container are laid out again. Without
     * an adapter nothing is changed.
     */
    private void resetTable(Animation settle) {
        if (mActivity == null || mActivity.mAdapter == null)
            return;
        mTitleText.setText(checkFolderName(mActivity.folderName,mTitleText, 0));
        if (!mActivity.isPicker) {
            // In the grid the folder name carries the item count; a picker keeps its selection
            // title.
            int count = mActivity.mAdapter == null ? -1 : mActivity.mAdapter.getCount();
            if (mGridTitleText != null) {
                mGridTitleText.setText(checkFolderName(mActivity.folderName, mGridTitleText,count));
            }
            if (mGridTitleShadow != null) {
                mGridTitleShadow.setText(checkFolderName(mActivity.folderName,
                        mGridTitleShadow, count));
            }
        }

        settle.setAnimationListener(new Animation.AnimationListener() {

            // Laying out again after the fade settles views that were hidden during the rotation;
            // without a table only the flag is cleared.
            public void onAnimationEnd(Animation animation) {
                if (mTable == null) {
                    animationPlaying = false;
                    return;
                }
                mTable.requestLayout();
                mMainView.forceLayout();
                animationPlaying = false;

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {
                animationPlaying = true;

            }

        });
    }

    /**
     * Handles a tap on an item. Out-of-range positions and null views are ignored, the position
     * can be replaced by the one stored in the view's tag, and bottom-bar taps are dropped. In
     * delete mode the item's mark is toggled; otherwise the item opens, except that in the
     * filmstrip only the centred item reacts.
     */
    private void displayContent(int viewId, View clickView) {
        // With 10 items, positions outside 0 to 9 are ignored.
        if (viewId < 0 || viewId > (mActivity.mAdapter.getCount() - 1) || clickView == null) {
            return;
        }

        // the view's tag may carry a newer position in its third slot
        int newPosition = -1;
        if (clickView.getTag() instanceof int[]) {
            int[] arrayInt = (int[]) clickView.getTag();
            newPosition = arrayInt[2];
        }
        // Example: a tap reported as position 5 on a view whose tag holds 7 in its third slot
        // opens 7; a tag holding -1 keeps 5.
        boolean replaced = newPosition != -1 && viewId != newPosition;

        if (replaced) {
            viewId = newPosition;
        }

        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][displayContent]"
                + ": position: " + viewId + " replaced: " + replaced);

        // isGroundBar was set by the touch that caused this click.
        if (isGroundBar) {
            return;
        }

        // A tap on a side item of the filmstrip does not open it and does not change the current
        // position; only delete mode reacts, toggling that item's mark.
        if (currentLayout == 20
                && (mActivity.mCurrentPosition != viewId)) {
            // Toggling: a listed item grows back to full size and is removed, an unlisted one
            // shrinks and is added, and the counter, titles and Confirm follow the list size.
            if (isDeleteModeFlag && deleteList != null) {
                if (deleteList.contains(viewId)) {
                    ((ImageWithCheckBox) clickView).setMakeDelete(false);
                    DeleteAnimation mZoom = new DeleteAnimation(currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, 1.0f, clickView.getWidth() / 2, clickView.getHeight() / 2,
                            true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    // new Integer makes remove(Object) remove the position by value; remove(int)
                    // would remove by index.
                    deleteList.remove(new Integer(viewId));
                    deleteView.remove(viewId);
                } else {
                    ((ImageWithCheckBox) clickView).setMakeDelete(true);
                    DeleteAnimation mZoom = new DeleteAnimation(1.0f, currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, clickView.getWidth() / 2,
                            clickView.getHeight() / 2, true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    deleteList.add(viewId);
                    deleteView.put(viewId, (ImageWithCheckBox) clickView);
                }
                // The counter shows marked out of total, for example 3 of 20.
                mTitleIndicator.setText(String.format(mActivity
                        .getString(R.string.tiltle_counter), deleteList.size(),
                        mActivity.mAdapter.getCount()));
                mGridTitleText.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                mGridTitleShadow.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                // Confirm is enabled only while something is marked.
                if (deleteList.size() == 0) {
                    mOptionConfirm.setEnabled(false);
                    mOptionConfirm.setFocusable(false);
                } else {
                    mOptionConfirm.setEnabled(true);
                    mOptionConfirm.setFocusable(true);
                }
            }
        } else {
            // Outside the filmstrip's side items the tapped position becomes current before
            // toggling or opening.
            mActivity.mCurrentPosition = viewId;

            if (isDeleteModeFlag && deleteList != null) {
                if (deleteList.contains(viewId)) {
                    ((ImageWithCheckBox) clickView).setMakeDelete(false);
                    
                    DeleteAnimation mZoom = new DeleteAnimation(currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, 1.0f, clickView.getWidth() / 2, clickView.getHeight() / 2,
                            true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    deleteList.remove(new Integer(viewId));
                    deleteView.remove(viewId);
                } else {
                    ((ImageWithCheckBox) clickView).setMakeDelete(true);
                    DeleteAnimation mZoom = new DeleteAnimation(1.0f, currentLayout == 20 ? 0.85f
                            : 0.7f, 1.0f, 0.5f, clickView.getWidth() / 2,
                            clickView.getHeight() / 2, true, 800, true, true);
                    DisplayManager.this.safeStartAnimation(clickView, mZoom, 800, true);

                    deleteList.add(viewId);
                    deleteView.put(viewId, (ImageWithCheckBox) clickView);
                }
                mTitleIndicator.setText(String.format(mActivity
                        .getString(R.string.tiltle_counter), deleteList.size(),
                        mActivity.mAdapter.getCount()));
                mGridTitleText.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                mGridTitleShadow.setText(checkFolderName(mActivity
                        .getString(R.string.choose_photo_to_delete), mGridTitleText, deleteList
                        .size()));
                if (deleteList.size() == 0) {
                    mOptionConfirm.setEnabled(false);
                    mOptionConfirm.setFocusable(false);
                } else {
                    mOptionConfirm.setEnabled(true);
                    mOptionConfirm.setFocusable(true);
                }
            } else {
                // Outside delete mode the item is opened.
                startToView(viewId, clickView);
            }

        }
    }


    /**
     * Opens one item. Local items are checked for corruption and DRM first: DRM items not of type
     * 1 refresh their rights and show a rights dialog, while other items play as video, open in
     * the GIF player when animated, or zoom into full screen. Online photos go straight to full
     * screen. The position is saved in the preferences either way.
     */
    private void startToView(int viewId, View clickView) {
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][startToView]: Begin");
        // A pending rights request is dropped; it is set again below if the dialog shows.
        mStartChildView = null;
        mStartPosition = -1;
        if (mActivity.mViewLocal) {
            ImageManager.IImage selectedImage = (ImageManager.IImage) mActivity.mAdapter.getItem(viewId);
            // A missing or corrupted item does nothing.
            if(selectedImage == null) {
            	return;
            }
            if(selectedImage != null) {
            	if(selectedImage.isCorrupted()){
            		return;
            	}
            }
            // DRM control is needed only for DRM items whose type is not 1; for non-DRM items
            // isDrm gives false.
            boolean enterToDrmControl ;
            if( selectedImage.isDrm()){
            	if( (((ImageManager.DrmMedia) selectedImage).getDrmType())==1){
            		enterToDrmControl = false;
            	}else{
            		enterToDrmControl = true;
            	}
            }else{
            	enterToDrmControl = selectedImage.isDrm();
            }
            if ( enterToDrmControl) {
                Bundle bundle = new Bundle();
                bundle.putInt("click_pos", mActivity.mCurrentPosition);            
                // The rights state is read before and after an update so resetDrmView can tell
                // whether the rights just became valid.
                int originState = ((ImageManager.DrmMedia) selectedImage).getDrmStateWithoutDialog();
                int newState = ((ImageManager.DrmMedia) selectedImage).updateDrmState(false);
                resetDrmView(viewId, originState, newState, (ImageWithCheckBox) clickView, (ImageManager.DrmMedia) selectedImage);
                // -1 from the update skips the dialog and does not open the item.
                if (newState != -1) {
                	mStartChildView = clickView;
                    mStartPosition = viewId;
                    // The item and view are remembered so that renewed rights can reopen them
                    // through mRenewRightListener.
                    DrmManager.showMessage(mActivity, newState, selectedImage, new DrmManager.OnDrmItemClickListener() {
                                @Override
                                public void onDrmItemClick(int drmType) {
                                	mStartChildView = null;
                                    mStartPosition = -1;
                                    if (selectedImage != null && selectedImage.isDrm()) {
                                        removeCBBeforeChange();
                                        if (drmType == 0) {
                        					// Type 0 shows the image: multi-frame GIFs go to the
                        					// GIF player with the drm extra, others hide the
                        					// browsing views and enter full screen directly,
                        					// without the zoom. Type 1 plays it as video.
                        					if(selectedImage.getMimeType()
                        							.equals("image/gif") && ((ImageManager.DrmMedia) selectedImage).getFrameCount()>1){
                        						Intent intent = new Intent(Intent.ACTION_VIEW);
                        						intent.setClass(mActivity.getApplicationContext(), GifPlayer.class);
    											intent.setData(selectedImage.fullSizeImageUri());
    											intent.putExtra("drm", true);
    											mActivity.startActivity(intent);
                        					}else{
                        						if (mMainView != null) {
                                                    mMainView.setVisibility(View.GONE);
                                                }
                        					    if (mTitleText != null) {
                        					        mTitleText.setVisibility(View.INVISIBLE);
                                                }
                                                if (mTitleIndicator != null) {
                                                    mTitleIndicator.setVisibility(View.INVISIBLE);
                                                }
                                                if (mMenuBar != null) {
                                                    mMenuBar.setVisibility(View.INVISIBLE);
                                                }
                                                if (mTable != null) {
                                                    mTable.setVisibility(View.INVISIBLE);
                                                }
                        						// show true builds and adds the full-screen view in
                        						// one step since there is no zoom to wait for.
                        						changeToFullScreen(true);
                        					}                                
                                        } else if (drmType == 1) {
                                            playVideo(selectedImage);
                                        }
                                    }
                                }
								// Cancelling drops the pending item; returning true is the
								// listener's answer to the dialog.
								@Override
								public boolean onCancel() {
									mStartChildView = null;
									mStartPosition = -1;
									return true;
								}
                            });
                }
            } else {
            	// Video objects play right away, before any GIF check.
            	if(selectedImage instanceof ImageManager.VideoObject){
            		playVideo(selectedImage);
            	}else{
                    // The shared parser is loaded with this file before its frame count is read; a
                    // GIF with more than one frame opens in the GIF player by path.
                    sGIFParser.SetData(selectedImage.getDataPath());
					if(selectedImage.getMimeType().equals("image/gif") && sGIFParser.frameCount()>1){
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setClass(mActivity.getApplicationContext(), GifPlayer.class);
						intent.putExtra("path", selectedImage.getDataPath());
						mActivity.startActivity(intent);
					}else{
                		// Items that say they are video without being video objects also play as
                		// video.
                		if(selectedImage.isVideo()){
                			playVideo(selectedImage);
                		}else{ 
                			// Bitmap callbacks stop before the zoom into full screen starts.
                			removeCBBeforeChange();
                			fullScreenAnimationProcess(selectedImage, clickView,viewId);
                		}
                	}        	
            	}                    
            }
        } else {
            // Online photos skip the zoom: the window goes full screen, the browsing views are
            // hidden and the full-screen view is shown for this position.
            removeCBBeforeChange();
            mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (mMainView != null) {
                mMainView.setVisibility(View.GONE);
            }
            if (mTable != null) {
                mTable.setVisibility(View.INVISIBLE);
            }
            mActivity.mCurrentPosition = viewId;
            changeToFullScreen(true);

        }

        // The current position is saved as position in the default preferences whichever path ran.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("position", mActivity.mCurrentPosition);
        editor.commit();
        Log.d("DisplayManager", "[HTCAlbum][DisplayManager][startToView]: End");
    }

    /**
     * Brings a DRM thumbnail in line with its new rights state: when the state changes from
     * non-zero to 0 the activity reloads the item's bitmap into the view; when it is non-zero in a
     * local album the bitmap is dropped and the view is marked as not decoded.
     */
    private void resetDrmView(int viewId, int originState, int newState, ImageWithCheckBox child,
            ImageManager.DrmMedia selectedImage) {
        if (originState != 0 && newState == 0) {
            mActivity.updateBitmapAndView(viewId, child);
        } else if (mActivity.mViewLocal && newState != 0) {
            AbstractPhotosAdapter<?, ?> adapter = mActivity.mAdapter;
            if (adapter != null && adapter instanceof LocalPhotosAdapter) {
                ((LocalPhotosAdapter) adapter).removeBitmapFromView(viewId);
            }
            child.setDrmDecodedSuccess(false);
            child.invalidate();
        }
    }

    /**
     * Plays an item in the album's video activity under request code 0. The launcher extra tells
     * it whether it came from the grid (1), the filmstrip (2) or elsewhere (0), and
     * backFromInnerActivity keeps the layout's entry jumps from running on return.
     */
    private void playVideo(ImageManager.IImage selectedImage) {
        Uri uri;
        uri = selectedImage.fullSizeImageUri();
        removeCBBeforeChange();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(mActivity.getApplicationContext(), ViewVideo.class);
        intent.putExtra("landscape", true);

        switch (currentLayout) {
            case 10:
                backFromInnerActivity = true;
                intent.putExtra("launcher", 1);
                break;
            case 20:
                backFromInnerActivity = true;
                intent.putExtra("launcher", 2);
                break;
            default:
                intent.putExtra("launcher", 0);
                break;
        }
        
        // Request code 0 lets the activity handle the result when the video activity closes.
        mActivity.startActivityForResult(intent, 0);
    }



	
	

	


	

		

	/**
	 * Must be called just before currentLayout is changed, so the saved value is the layout being
	 * left.
	 */
	public void savePreviousLayoutState()
	{
		mPreviousLayoutState = currentLayout;
	}
	
	
	/**
	 * Zooms a tapped local image into full screen. The image is decoded by the library into a 1 by
	 * 1 placeholder bitmap and mAlbumImage; if another decoder takes over, the thumbnail is used
	 * for the zoom instead. The full-screen view is created first without being shown, the front
	 * image plays the zoom, and its listener shows the view when it ends.
	 */
	private void fullScreenAnimationProcess(ImageManager.IImage selectedImage, View clickView, int position){
		Log.d("DisplayManager","[view descendant]fullScreenAnimationProcess "+position);
		// A hidden main view means a transition is already under way, so the tap is ignored.
		if(mMainView != null && mMainView.getVisibility() == View.GONE)
			return;
		// The filmstrip stops scrolling so the tapped item stays in place.
		if(mGallery != null){
			mGallery.stopScroll();
		}
		if(mAlbumImage == null){
			mAlbumImage = new FullScreenView.AlbumImage();
		}
		// LoadImage fills this bitmap and mAlbumImage; whether it is kept depends on
		// bOtherDecoder.
		Bitmap fullBmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		ScaladoLib.sInstance().OnConfigChange(mActivity.mScreenW, mActivity.mScreenH);
		ScaladoLib.sInstance().LoadImage(selectedImage.getDataPath(), selectedImage.getDegreesRotated(), fullBmp, mAlbumImage);
		// The library's bitmap is kept as the first full-screen image; with another decoder it is
		// recycled and the thumbnail stands in for the zoom.
		if(!mAlbumImage.bOtherDecoder){
			mAlbumImage.b = fullBmp;
		}else{
			// another decoder handles this image, so animate its thumbnail instead
			fullBmp.recycle();
			fullBmp = selectedImage.thumbBitmap();
		}
		// Without a thumbnail there is nothing to animate, so the callback stop flag is cleared
		// and the tap ends here.
		if(fullBmp == null){
			MainActivity.sStopCBBitmap = false;
			return;
		}
		
		// From here on the switch is committed: the position is saved and the window goes full
		// screen.
		canEnterScatter = false;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
		editor.putInt("position", position);
		editor.commit();
		Window win = mActivity.getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The decoded image records which item and position it belongs to before it is handed to
		// the full-screen view.
		mAlbumImage.setInfo(selectedImage, position);
		Log.d("DisplayManager","[view descendant]set main view to GONE");
		if(mMainView != null){
			mMainView.setVisibility(View.GONE);
		}
		// show false creates or resets the full-screen view without adding it; the zoom listener
		// adds it later.
		changeToFullScreen(false);
		if(mGallery != null){
			Log.d("DisplayManager","[view descendant]first time set filmstrip to intercept mode");
			Log.d("DisplayManager","[view descendant]set filmstrip "+mGallery+" to GONE");
			mGallery.setVisibility(View.GONE);
		}
		mFrontImage.setImageBitmap(fullBmp);
		
		// the clicked view keeps its width as the first value of its tag
		int clickWidth = ((int[]) clickView.getTag())[0];
		// DRM images count as 999 pixels wide, and the target is capped at the screen width.
		int imageWidth = selectedImage.isDrm() ? 999 : selectedImage.getWidth();
		int targetWidth = imageWidth < mActivity.mScreenW ? imageWidth : mActivity.mScreenW;
		// Start scale is the thumbnail width over the target width: a 160-pixel thumbnail of a
		// 1024-pixel image on a 480-pixel screen starts at 160/480, a third of full size, and
		// grows to 1.
		float scaleRatio = (float) clickWidth / targetWidth;
		
		// The scale carries mFullScreenAnimListener, whose end callback shows the full-screen
		// view.
		AnimationSet animSet = new AnimationSet(true);
		ScaleAnimation scale = new ScaleAnimation(scaleRatio, 1.0f, scaleRatio, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scale.setStartOffset(0);
		scale.setDuration(600);
		scale.setFillAfter(true);
		scale.setAnimationListener(mFullScreenAnimListener);
		animSet.addAnimation(scale);
		
		// start below the notification bar; only half its height in landscape
		TranslateAnimation trans;
		// The slide starts one notification-bar height above in portrait and half of it in
		// landscape.
		if(mActivity.mScreenH > mActivity.mScreenW){
			trans = new TranslateAnimation(0.0f, 0.0f, -LayoutConstants.HEIGHT_NOTIFICATION_BAR, 0.0f);
		}else{
			trans = new TranslateAnimation(0.0f, 0.0f, -LayoutConstants.HEIGHT_NOTIFICATION_BAR / 2, 0.0f);
		}
		trans.setDuration(600);
		trans.setFillAfter(true);
		trans.setFillBefore(true);
		animSet.addAnimation(trans);
		
		// The title and menu bar are hidden while the zoom covers the screen.
		mTitleText.setVisibility(View.INVISIBLE);
		mTitleIndicator.setVisibility(View.INVISIBLE);
		mMenuBar.setVisibility(View.INVISIBLE);
		Log.d("DisplayManager","[view descendant]add animation to parent view");
		// If the front image is still attached, the exception is logged; it is moved to index 0 of
		// mParentView only when it belongs to another parent.
		try{
			mParentView.addView(mFrontImage, new ViewGroup.LayoutParams(mActivity.mScreenW, mActivity.mScreenH));
		}catch(Exception e){
			Log.e("DisplayManager","animation to full screen add to parent view twice",e);
			ViewParent parent = mFrontImage.getParent();
			if(parent != mParentView){
				((RelativeLayout) parent).removeView(mFrontImage);
				mParentView.addView(mFrontImage, 0);
			}
		}
		// The zoom starts now; input stays blocked for 600 ms or until the listener clears the
		// flag.
		safeStartAnimation(mFrontImage, animSet, 600, true);
	}
	
	/**
	 * Tears everything down: the DRM listener is unregistered, dialogs are closed, select all and
	 * delete all are cancelled, both tables are stopped and detached, the full-screen position is
	 * copied to the activity before the view is released, the delete state is cleared and the menu
	 * manager released.
	 */
	public void release(){
		DrmManager.unregisterRenewRightListener();
		
		if(mDeleteAllDialog!=null){
			mDeleteAllDialog.dismiss();
			mDeleteAllDialog = null;
		}
		// cancel rather than dismiss, so the dialog's cancel message is sent and the favorite
		// worker's stop flag is raised.
		if(mSetAsFavoriteDialog!=null){
			mSetAsFavoriteDialog.cancel();
			mSetAsFavoriteDialog = null;
		}
		
		if(mSelectAllTask!=null)
			mSelectAllTask.doCancel();
		// A pending delete wait also cancels the delete itself and leaves the album.
		if(mWaitDeleteDialog!=null){
			if(mWaitDeleteDialog.isShowing())
				mWaitDeleteDialog.dismiss();
			mWaitDeleteDialog = null;
			cancelDeleteAll();
		}
		// mTable is dropped first so listeners that fire during teardown see no table.
		if(mTable!=null){
			mTable = null;
		}
		if(mGallery!=null){
			mGallery.setVisibility(View.GONE);
			mGallery.stopScroll();
			if(mMainView!=null)
			mMainView.removeView(mGallery);
			mGallery = null;
		}
		if(mGridView!= null){
			mGridView.stopScroll();
			if(mMainView!=null)
			mMainView.removeView(mGridView);
			mGridView = null;			
		}
		
		FullScreenView tempFS = null;

		MainActivity.sStopCBBitmap = false;
		// The activity keeps the full-screen position so it can return there; the view is released
		// only after its position is read.
		if(this.mFullScreen != null){
			mActivity.mCurrentPosition = mFullScreen.getCurrPosition();
			mActivity.mCurrentPosition_backup = mActivity.mCurrentPosition;
			tempFS = mFullScreen;
			mFullScreen  = null;
		}
		
		if(tempFS!=null)
		tempFS.release();
		// Delete mode ends with the collections cleared.
		if(deleteList!=null)
			deleteList.clear();
		deleteList = null;
		if(deleteView!=null)
			deleteView.clear();
		deleteView = null;
		isDeleteModeFlag = false;
		
		if(mMenuManager != null)
			mMenuManager.release();
	}

	/**
	 * Selects the right item in the filmstrip and plays its entry animation once. Camera shots not
	 * coming from full screen use lastPos; local albums use the backed-up position; online albums
	 * use lastPos after full screen and their own backup otherwise.
	 */
	public void showFSAnim(){
		if(mTable != null){
			if(mActivity.folderType.equals("com.htc.HTCAlbum.CAMERA_SHOTS") && mPreviousLayoutState != 40){
				Log.w("DisplayManager","change to lastPos="+lastPos);
				mTable.setSelection(lastPos);
				mActivity.mAdapter.touch(lastPos);
			}else if(mActivity.mViewLocal){
	            Log.w("DisplayManager","change to mCurrentPosition_backup="+mActivity.mCurrentPosition_backup);
				mTable.setSelection(mActivity.mCurrentPosition_backup);
				mActivity.mAdapter.touch(mActivity.mCurrentPosition_backup);
			}else{
				// Online albums returning from full screen use its position, kept in lastPos.
				if(mPreviousLayoutState == 40){
					Log.w("DisplayManager","change to lastPos="+lastPos);
					mTable.setSelection(lastPos);
					mActivity.mAdapter.touch(lastPos);
				}else{
	            	Log.w("DisplayManager","change to mCurrentPosition_backup_online="+mActivity.mCurrentPosition_backup_online);
	            	mTable.setSelection(mActivity.mCurrentPosition_backup_online);
	            	mActivity.mAdapter.touch(mActivity.mCurrentPosition_backup_online);
				}
			}
			
			// The entry animation plays only once until the layout-switch menu item resets the
			// flag.
			if(!layoutAnimationPlayed)
				safeStartAnimation((View) mTable, filmEntryAni, 500,true);
			layoutAnimationPlayed = true;
		}
	}
	
	/**
	 * Applies the grid's entry animation to its children the first time only; mTable must be set
	 * whenever the flag is still false.
	 */
	public void showGVAnim(){
		if(!layoutAnimationPlayed){
		mTable.setLayoutAnimation(gridEntryAni);
		mTable.startLayoutAnimation();
		}
		layoutAnimationPlayed = true;
	}
	
	/**
	 * Cancels delete all: raises the stop flag, tells the adapter to stop deleting and leaves the
	 * album. The cast assumes the adapter is local, which holds because only local albums delete.
	 */
	private void cancelDeleteAll(){
		STOP_SIGN = true;

		if(mActivity != null){
			if(mActivity.mAdapter != null){
				((LocalPhotosAdapter)mActivity.mAdapter).cancelDelete();
			}
			// cancel delete all, then return to collection or finish
			goCollectionOrFinish();
		}
	}
	
	/**
	 * Opens the camera. A fresh album starts a camera activity for video when a local folder has
	 * only videos and no non-DRM images, or is the all-videos folder, and for photos otherwise; an
	 * album opened from the camera's preview just finishes to go back to it.
	 */
	public void goToCamera(String byAction){
		savePreviousLayoutState();
		
		// The next arrival from the camera will play the capture zoom again.
		mActivity.camera_preview_done = false;
		
		if(startCameraFromAlbum || mActivity.getIntent().getStringExtra("preview_mode") == null){
			Log.d("DisplayManager","go to Camera by start a new Activity");
			
			Intent it2 = new Intent();
			
			// With this flag the camera activity is dropped when the task is reset.
			it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

			if(mActivity.mViewLocal){
    		    // Video capture is chosen when the local folder has no non-DRM image and at least
    		    // one video, or is the all-videos folder.
    		    if((mActivity.mAdapter != null && ((LocalPhotosAdapter) mActivity.mAdapter).getNonDrmImageCount() <= 0 && 
				        ((LocalPhotosAdapter) mActivity.mAdapter).getVideoCount() > 0) || 
				        mActivity.folderType.equals("com.htc.HTCAlbum.ALL_VIDEOS")){
    		    	it2.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
    		    }else{
    			    it2.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    		    }
    		}else{
    			it2.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
    		}
			
			// The extra tells the camera who launched it.
			it2.putExtra("RequestedFrom", "album");
			List<ResolveInfo> supportCameraApList =  mActivity.getPackageManager().queryIntentActivities(it2, PackageManager.MATCH_DEFAULT_ONLY);
			// Only the first activity from these two camera packages is started, with request
			// code 5. If none match, nothing is launched and startCameraFromAlbum keeps its value.
			if(supportCameraApList.size() > 0){
				for(int i=0;i<supportCameraApList.size();i++){
					ResolveInfo resoInfo = supportCameraApList.get(i);
					ActivityInfo appInfo = resoInfo.activityInfo;
					if(appInfo.packageName != null){
						// Only an activity from the two camera packages is started; any other
						// resolved activity is skipped.
						if(appInfo.packageName.equals("com.htc.camera") || appInfo.packageName.equals("com.android.camera")){
							it2.setComponent(new ComponentName(appInfo.packageName, appInfo.name));
							
							startCameraFromAlbum = true;
							it2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							
							mActivity.startActivityForResult(it2,5);
							break;
						}
					}
				}
			}
		}else{
			// coming from camera, so just back to camera
			Log.d("DisplayManager","go to Camera by close album(came from camera)");
			// Removing the extra makes the next camera request start a new activity instead of
			// finishing again.
			mActivity.getIntent().removeExtra("preview_mode");
			mActivity.finish();
		}
	}
	
	/**
	 * Fits a name into the title width and may append a count. The space left is the screen width
	 * minus two progress widths minus the counter width (the "p / n" counter in landscape
	 * filmstrip, "(count)" in the grid). Example: 480 minus 2 times 40 minus 30 gives 370 pixels;
	 * a name measuring 420 pixels is cut two characters at a time and then one more each round,
	 * with "...", until it fits, and never below two characters plus "...". A positive count is
	 * appended as "(n)" in the grid and in multi pick.
	 */
	private String checkFolderName(String folderName, TextView text, int count){
		// A null name is treated as empty.
		if(folderName==null)folderName="";
		String fN = folderName;
		
		int progress_w = LayoutConstants.TITLE_PROGRESS_WIDTH;
		int counter_len = 0;
		// Only the grid and the landscape filmstrip reserve room for a counter; multi pick appends
		// a count without reserving room.
		switch(currentLayout){
			case 20:
				if(!Constants.SCREEN_PORTRATE && mActivity.mAdapter!=null)
					counter_len = (int) text.getPaint().measureText((mActivity.mCurrentPosition+1)+ " / " +mActivity.mAdapter.getCount());
				break;
			case 10:
				counter_len = (int) text.getPaint().measureText("("+count+")");
				break;
		}
		// The width is measured with the TextView's own paint so the cut matches what it draws.
		int max_w = mActivity.mScreenW - progress_w*2 - counter_len;
		int len = (int) text.getPaint().measureText(folderName);
		int len_folderName = len;
		int j = 2;
		int count_max = folderName.length();
		
		// A name that fits in the grid or multi pick gets a space before its count, giving
		// "Vacation (12)"; a cut name gets no space because it is rebuilt from the original.
		if(len<max_w && (10==currentLayout || 50==currentLayout))
			fN = fN + " ";
		// shorten the name until it fits, ending it with "..."
		while(len_folderName>=max_w && (j<count_max-1)){
			// Each round keeps one character less; "Vacation" can shrink at most to "Va...".
			fN = folderName.substring(0,count_max - j);
			fN = fN + "...";
			j++;
			len_folderName = (int) text.getPaint().measureText(fN);
		}
		// Count 0 or less appends nothing, so callers pass 0 or -1 to suppress the suffix.
		boolean add_count_flag = (count > 0 && (10==currentLayout||50==currentLayout) );
		if(add_count_flag){
			fN = fN + "(" + count +")";
			
		}
		
		return fN;
	}
	
	/**
	 * Leaving for the collection is posted to the UI thread because callers may run on other
	 * threads.
	 */
	private void afterDeleteAll(){
			mActivity.runOnUiThread(new Runnable(){

				@Override
				public void run() {
					goCollectionOrFinish();
				}
				
			});
	}
	
	/**
	 * Starts or attaches an animation and schedules the input unlock. before true starts it now
	 * with startAnimation; false only attaches it with setAnimation. Null views or animations are
	 * ignored, and no unlock is scheduled for them.
	 */
	private void safeStartAnimation(View v, Animation anim, int time, boolean before) {
		if (v == null || anim == null) {
			return;
		}		
		if(before == true){
			v.startAnimation(anim);			
		}
		else{
			v.setAnimation(anim);
		}
		
		// The unlock message arrives after time milliseconds whether or not the animation's end
		// callback has run.
		mHander.sendEmptyMessageDelayed(UNLOCK_SYSTEM_EVENT, time);
    }
	
	/**
	 * Detaches the adapter from both tables so neither keeps asking it for views.
	 */
	public void clearAdapterFromViewGroup(){
		if(mGallery != null){
			mGallery.setAdapter(null);
		}
		if(mGridView != null){
			mGridView.setAdapter(null);
		}
	}
	
	/**
	 * The menu manager is told the activity is going away.
	 */
	public void onDestroy(){
		if(mMenuManager != null)
			mMenuManager.onDestroy();
	}
	
	/*
	 * Goes back to the collection screen (or the online album screen) when the
	 * album was not opened from the collection, then finishes this activity.
	 */
	public void goCollectionOrFinish(){
		// Nothing happens unless the activity's paused state is 5; only then does it navigate and
		// finish.
		if(mActivity == null || mActivity.mActivityPaused != 5)
			return;
        
        Intent intentCollections = new Intent();
		intentCollections.setClassName(mActivity, AlbumTabSwitchActivity.class.getName());
		// The collection screen gets back the list position it was opened from, or -1.
		intentCollections.putExtra("listviewPos", mActivity.getIntent().getIntExtra("listviewPos", -1));
		
		boolean cameFromCollection = mActivity.isOnCreateCalledByCollection();
		// When the album was not opened by the collection, a new collection screen is started on
		// top of a cleared stack, but only for widget folders, camera previews, all videos or
		// online albums; any other case just finishes.
		if(!cameFromCollection) {
			intentCollections.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Intent intentMain = mActivity.getIntent();
			String action = intentMain.getAction();
			if(action.equals("com.htc.album.action.VIEW_FOLDER") || action.equals("com.htc.album.action.VIEW_FOLDER_DIRTY")) { // widget
				int widgetId = mActivity.getIntent().getIntExtra("widget_id", -1);
				// A widget id of -1 means none was given, so it is not passed on.
				if(widgetId != -1) {
					intentCollections.putExtra("widget_id", widgetId);
				}
				intentCollections.putExtra("fromMainActivity", true);
				mActivity.startActivity(intentCollections);
			}else if(intentMain.getStringExtra("preview_mode") != null || action.equals("com.htc.album.action.ALL_VIDEOS")){
				intentCollections.putExtra("fromMainActivity", true);
				mActivity.startActivity(intentCollections);
			}
			else if(mActivity.getIntent().getStringExtra("servicetype")!=null && true==mActivity.getIntent().getBooleanExtra("fromActLiveAlbum", false))
			{
				// Online albums return to their own album list with the service and item identity
				// copied from the launching intent.
				intentCollections.putExtra("fromMainActivity", true);
				intentCollections.setClassName(mActivity, OnlineAlbumsActivity.class.getName());
				intentCollections.putExtra("servicetype", mActivity.getIntent().getStringExtra("servicetype"));
				intentCollections.putExtra("itemName", mActivity.getIntent().getStringExtra("itemName"));
				intentCollections.putExtra("itemId", mActivity.getIntent().getStringExtra("itemId"));
				intentCollections.putExtra("URL_Thumb", mActivity.getIntent().getStringExtra("URL_Thumb"));
				intentCollections.putExtra("itemThumb", (Parcelable) mActivity.getIntent().getParcelableExtra("itemThumb"));
				mActivity.startActivity(intentCollections);
			}
		}else {
			// When the collection opened the album, it is started again with the same
			// fromMainActivity flag the album received.
			intentCollections.putExtra("fromMainActivity", mActivity.getIntent().getBooleanExtra("fromMainActivity", false));
			mActivity.startActivity(intentCollections);
		}
		// The activity finishes in every case that passes the first check, whether or not a screen
		// was started.
		mActivity.finish();
	}
	
	/**
	 * Raises the shared stop flag and asks a local adapter to stop deleting; online adapters only
	 * get the flag.
	 */
	public void stopSDCardOperation(){
		STOP_SIGN = true;
		if(mActivity.mAdapter instanceof LocalPhotosAdapter){
			((LocalPhotosAdapter)mActivity.mAdapter).cancelDelete();
		}

	}
	


    
	
    /**
     * Builds the share dialog for a local folder. Apps for single and multiple sending of images
     * and videos, plus the message action, are queried, merged according to what the folder holds,
     * filtered when everything is DRM, de-duplicated and sorted. The chosen target decides whether
     * the current item is sent at once (only possible in the filmstrip) or a single or multi pick
     * mode starts, which then completes the share.
     */
    private void shareItems() {
		
    	Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Begin");

        final boolean DRM_FILTER;
        final boolean ALL_DRM;
        final int FOLDER_TYPE;
        final ArrayList<IComparableRI> mergedComparableList = new ArrayList<IComparableRI>();
        
        // With no non-DRM items and no sharable DRM items there is nothing to share, so only a
        // toast appears.
        if (   
        		((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount() <= 0 &&
        		((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmVideoCount() <= 0 &&
        		((LocalPhotosAdapter)mActivity.mAdapter).getSharableDrmImageCount() <= 0 &&
        		((LocalPhotosAdapter)mActivity.mAdapter).getSharableDrmVideoCount() <= 0
        		) {
        	Toast.makeText(mActivity, R.string.no_way_to_share_image, Toast.LENGTH_SHORT).show();
        	Log.w(TAG, "[HTCAlbum][DisplayManager][shareItems]: just exits");
        }
        else{

        	
            PackageManager pm = mActivity.getPackageManager();
    		
                    // The message action is queried for both images and videos, reusing one intent
                    // with its type changed.
                    final Intent msgIntent = new Intent("android.intent.action.SEND_MSG");
                    msgIntent.setType("image/*");
                    List<ResolveInfo> tmpList = pm.queryIntentActivities(msgIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    CompListUtil.addComparableRIList(mergedComparableList, tmpList, "android.intent.action.SEND_MSG",mActivity);
                    msgIntent.setType("video/*");
                    tmpList = pm.queryIntentActivities(msgIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    CompListUtil.addComparableRIList(mergedComparableList, tmpList, "android.intent.action.SEND_MSG",mActivity);
    	            
    		// Six queries: single send, the platform multi-send and the vendor multi-send, each
    		// for images and for videos.
    		final Intent sendVideoIntent = new Intent(Intent.ACTION_SEND);
    		sendVideoIntent.setType("video/*");
    		final Intent sendImageIntent = new Intent(Intent.ACTION_SEND);
    		sendImageIntent.setType("image/*");
    		final Intent sendMultipleImageIntent_android = new Intent(Intent.ACTION_SEND_MULTIPLE);
    		sendMultipleImageIntent_android.setType("image/*");
    		final Intent sendMultipleVideoIntent_android = new Intent(Intent.ACTION_SEND_MULTIPLE);
    		sendMultipleVideoIntent_android.setType("video/*");
    		final Intent sendMultipleImageIntent = new Intent("htc.intent.action.SEND_MULTIPLE");
    		sendMultipleImageIntent.setType("image/*");
    		final Intent sendMultipleVideoIntent = new Intent("htc.intent.action.SEND_MULTIPLE");
    		sendMultipleVideoIntent.setType("video/*");

    		final List<ResolveInfo> imageList = pm.queryIntentActivities(sendImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
    		final List<ResolveInfo> videoList = pm.queryIntentActivities(sendVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);

			final List<ResolveInfo> multiImageList_android = pm.queryIntentActivities(sendMultipleImageIntent_android, PackageManager.MATCH_DEFAULT_ONLY);
			final List<ResolveInfo> multiVideoList_android = pm.queryIntentActivities(sendMultipleVideoIntent_android, PackageManager.MATCH_DEFAULT_ONLY);
    		final List<ResolveInfo> multiImageList = pm.queryIntentActivities(sendMultipleImageIntent, PackageManager.MATCH_DEFAULT_ONLY);
    		final List<ResolveInfo> multiVideoList = pm.queryIntentActivities(sendMultipleVideoIntent, PackageManager.MATCH_DEFAULT_ONLY);

    		
        	final SharedAdapter.OnListClickListener onClickListener;
        	
            // DRM_FILTER is true when non-DRM images and videos do not add up to the total; with
            // 10 items, 7 plain images and 2 plain videos, 9 differs from 10, so pick modes are
            // given their DRM-filtered masks.
            DRM_FILTER = ((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount() + ((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmVideoCount() != mActivity.mAdapter.getCount();
        	// ALL_DRM is true when every item is DRM content; the merged list then goes through
        	// the filter that keeps only certain targets.
        	ALL_DRM = ((LocalPhotosAdapter)mActivity.mAdapter).getAllDrmContentCount() == mActivity.mAdapter.getCount();
        	
        	// No plain images means a video folder (type 10), no plain videos an image folder
        	// (type 0), and anything else a mixed folder (type 30) with both sets of targets.
        	if (((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmImageCount() <= 0) {
        		// Folder type is Video
        		CompListUtil.addComparableRIList(mergedComparableList, videoList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		if (ALL_DRM) {
        			CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(mergedComparableList);
        		}
        		FOLDER_TYPE = 10;
        	}
        	else if (((LocalPhotosAdapter)mActivity.mAdapter).getNonDrmVideoCount() <= 0) {
        		// Folder type is Image
        		CompListUtil.addComparableRIList(mergedComparableList, imageList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		if (ALL_DRM) {
        			CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(mergedComparableList);
        		}
        		FOLDER_TYPE = 0;
        	}
        	else {
        		// Folder type is MIXED
        		CompListUtil.addComparableRIList(mergedComparableList, videoList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, imageList, "android.intent.action.SEND",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList_android, "android.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiVideoList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		CompListUtil.addComparableRIList(mergedComparableList, multiImageList, "htc.intent.action.SEND_MULTIPLE",mActivity);
        		if (ALL_DRM) {
        			CompListUtil.FilterOutItemsExceptMailAndMMSAndBT(mergedComparableList);
        		}
        		FOLDER_TYPE = 30;
        	}
        	
        	
			// The same app can be found by several queries, so duplicates are removed before
			// sorting.
			CompListUtil.FilterOutDuplicateItems(mergedComparableList);
			Collections.sort(mergedComparableList);
			
			for (IComparableRI ri : mergedComparableList) {
				String szLabel = ri.getLabel();
	    		Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: " + szLabel );
			}
			
	           // Prepare customer share items
            final ImageManager.IImage currentImage = (ImageManager.IImage) mActivity.mAdapter.getItem(mActivity.mCurrentPosition);
            // Extra share entries are added for the current item after sorting, so they keep the
            // position MenuManager gives them.
            MenuManager.prepareCustomerShareItem(mActivity, currentImage, mergedComparableList);
            
			// Image and video folders share one listener; mixed folders classify every target
			// first.
			switch(FOLDER_TYPE) {
			case 0:
			case 10:
				Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Image/Video Folder");
				final boolean drmFilter = DRM_FILTER;
				// Looks up the chosen target, stores its intent and resolve info on the activity,
				// and finds out from the multi-send results whether it can take several items,
				// then picks the flow by package.
				onClickListener = new SharedAdapter.OnListClickListener() {
					@Override
					public void onClick(DialogInterface dialog, SharedAdapter adapter, int position) {
						
						// From here on, Back in the pick mode returns to the album.
						exitPickerWhenBack = false;
			    		mActivity.mSharedApInfo = mergedComparableList.get(position).getResolveInfo();
        	            mActivity.mSharedIntent = adapter.intentForPosition(position);
        	            
        	            // Multi-send capability is judged by activity class name found in any of
        	            // the four multi-send results.
        	            HashSet<String> miltiImageMap = new HashSet<String>();
                		Iterator<ResolveInfo> iter = multiImageList_android.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiImageMap.add(rs.activityInfo.name);
                		}
                		iter = multiImageList.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiImageMap.add(rs.activityInfo.name);
                		}
                		HashSet<String> miltiVideoMap = new HashSet<String>();
                		iter = multiVideoList_android.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiVideoMap.add(rs.activityInfo.name);
                		}
                		iter = multiVideoList.iterator();
                		while(iter.hasNext()) {
                			ResolveInfo rs = iter.next();
                			miltiVideoMap.add(rs.activityInfo.name);
                		}
                		// A target found in any multi-send list takes multi pick unless a package
                		// rule above decides first.
                		boolean isMultiple = miltiImageMap.contains(mActivity.mSharedApInfo.activityInfo.name) 
                						|| miltiVideoMap.contains(mActivity.mSharedApInfo.activityInfo.name);
            			
        	            
        	            String sharedPkgName = mActivity.mSharedApInfo.activityInfo.packageName;
        				Log.i("sharedApListDialog", "choose ap " + position + ", name " + sharedPkgName );
        	            
        	            // The two social-network packages, like the mail package, always use multi
        	            // pick; DRM content selects the filtered mask.
        	            if (sharedPkgName.equals("com.htc.socialnetwork.facebook") || sharedPkgName.equals("com.htc.socialnetwork.flickr")) {
        					Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems][onClick]: Facebook or Flickr");
        	            	if (drmFilter) {
	        	                mActivity.showMultiPickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.htc.android.mail")) {
        	            	if (drmFilter) {
	        	                mActivity.showMultiPickMode(153);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.android.mms")) {
        					// The MMS package always uses single pick.
        					if (drmFilter) {
	        	                mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.android.bluetooth")) {
        	            	// Bluetooth offers single pick for its single-send entry and multi
        	            	// pick otherwise.
        	            	if (mActivity.mSharedIntent.getAction().equals(Intent.ACTION_SEND)) {
        	            		if (drmFilter) {
		        	                mActivity.showSinglePickMode(9);
        	            		}
        	            		else {
		        	                mActivity.showSinglePickMode(1);
        	            		}
        	            	}
        	            	else {
        	            		if (drmFilter) {
		        	                mActivity.showMultiPickMode(153);
        	            		}
        	            		else {
		        	                mActivity.showMultiPickMode();
        	            		}
        	            	}
        	            }
        	            else if (mActivity.mSharedApInfo.activityInfo.packageName.equals("com.android.mms")) {
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setAction("android.intent.action.SEND_MSG");
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (drmFilter) {
	        	                mActivity.showSinglePickMode(153);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
        	            else if (sharedPkgName.equals("com.htc.mmsmediaproxy")) {
        					// The media proxy package sends a plain current item at once in the
        					// filmstrip and otherwise enters single pick.
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setDataAndType(currentImage.fullSizeImageUri(), currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        					}
        					else {
        	            		mActivity.showSinglePickMode(9);
        					}
        	            }
        	            else if (isMultiple) {
        	            	// Multi-send targets use multi pick.
        	            	if (drmFilter) {
	        	                mActivity.showMultiPickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else {
        					// Any other target sends the current item at once when it is viewed in
        					// the filmstrip and not DRM; otherwise single pick starts.
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setAction(Intent.ACTION_SEND);
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (drmFilter) {
	        	                mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
                        // The dialog closes after every choice.
                        dialog.dismiss();
					}
				};
				break;
				
			case 30:
				Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Mixed Folder");
				
		    	// One type per sorted entry, found by activity class name: the platform multi-send
		    	// lists win over the vendor ones, and both over single send. A target in both
		    	// image and video multi lists is 90, in only the image one 70, in only the video
		    	// one 80; single-send targets are 60 or 40, and anything else, such as a
		    	// video-only single sender, is 50.
		    	final int[] ITEMS_TYPE = new int[mergedComparableList.size()];
				final HashSet<String> imageMap = new HashSet<String>();
				final HashSet<String> videoMap = new HashSet<String>();
				final HashSet<String> multiImageMap_android = new HashSet<String>();
				final HashSet<String> multiVideoMap_android = new HashSet<String>();
				final HashSet<String> multiImageMap = new HashSet<String>();
				final HashSet<String> multiVideoMap = new HashSet<String>();
				
				Iterator<ResolveInfo> iter = imageList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					imageMap.add(rs.activityInfo.name);
				}
			
				iter = videoList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					videoMap.add(rs.activityInfo.name);
				}
				
				iter = multiImageList_android.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiImageMap_android.add(rs.activityInfo.name);
				}
				iter = multiVideoList_android.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiVideoMap_android.add(rs.activityInfo.name);
				}
				iter = multiImageList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiImageMap.add(rs.activityInfo.name);
				}
				iter = multiVideoList.iterator();
				while(iter.hasNext()) {
					ResolveInfo rs = iter.next();
					multiVideoMap.add(rs.activityInfo.name);
				}

				// Classify each share target: 40 single image, 50 single video, 60 single both,
				// 70 multi image, 80 multi video, 90 multi both
				for (int i = 0; i < mergedComparableList.size(); i++) {
					String aiName = mergedComparableList.get(i).getResolveInfo().activityInfo.name;
					if (multiImageMap_android.contains(aiName)) {
						if (multiVideoMap_android.contains(aiName)) {
							ITEMS_TYPE[i] = 90;
						}
						else {
							ITEMS_TYPE[i] = 70;
						}
					}
					else if (multiVideoMap_android.contains(aiName)) {
						ITEMS_TYPE[i] = 80;
					}
					else if (multiImageMap.contains(aiName)) {
						if (multiVideoMap.contains(aiName)) {
							ITEMS_TYPE[i] = 90;
						}
						else {
							ITEMS_TYPE[i] = 70;
						}
					}
					else if (multiVideoMap.contains(aiName)) {
						ITEMS_TYPE[i] = 80;
					}
					else if (imageMap.contains(aiName)) {
						if (videoMap.contains(aiName)) {
							ITEMS_TYPE[i] = 60;
						}
						else {
							ITEMS_TYPE[i] = 40;
						}
					}
					else {
						ITEMS_TYPE[i] = 50;
					}
				}
			
				// Mixed-folder listener: package rules first, then the target's type decides the
				// pick mode.
				final boolean drmFilter_mixed = DRM_FILTER;
				onClickListener = new SharedAdapter.OnListClickListener() {
					@Override
					public void onClick(DialogInterface dialog, SharedAdapter adapter, int position) {
						
						// Back from the pick mode returns to the album.
						exitPickerWhenBack = false;
			    		mActivity.mSharedApInfo = mergedComparableList.get(position).getResolveInfo();
        	            mActivity.mSharedIntent = adapter.intentForPosition(position);
        	            
        	            String chosenAppName = mActivity.mSharedApInfo.activityInfo.packageName;
        				Log.i("sharedApListDialog", "choose ap " + position + ", name " + chosenAppName );
        	            
        	            // The social-network packages always use multi pick here, with the same
        	            // mask whether or not DRM is present.
        	            if (chosenAppName.equals("com.htc.socialnetwork.facebook") || chosenAppName.equals("com.htc.socialnetwork.flickr")) {
	        	            mActivity.showMultiPickMode(1);
        	            }
        	            else if (chosenAppName.equals("com.htc.android.mail")) {
        	            	if (drmFilter_mixed) {
	        	                mActivity.showMultiPickMode(153);
        	            	}
        	            	else {
	        	                mActivity.showMultiPickMode();
        	            	}
        	            }
        	            else if (chosenAppName.equals("com.android.mms")) {
        					// MMS sends a plain current item at once in the filmstrip, otherwise
        					// single pick.
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setAction("android.intent.action.SEND_MSG");
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (drmFilter_mixed) {
	        	                mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
	        	                mActivity.showSinglePickMode();
        	            	}
        	            }
        	            else if (chosenAppName.equals("com.android.bluetooth")) {
        	            	// Bluetooth's single-send entry gets single pick, its other entries
        	            	// multi pick.
        	            	if (mActivity.mSharedIntent.getAction().equals(Intent.ACTION_SEND)) {
        	            		if (drmFilter_mixed) {
		        	                mActivity.showSinglePickMode(9);
        	            		}
        	            		else {
		        	                mActivity.showSinglePickMode(1);
        	            		}
        	            	}
        	            	else {
        	            		if (drmFilter_mixed) {
		        	                mActivity.showMultiPickMode(153);
        	            		}
        	            		else {
		        	                mActivity.showMultiPickMode();
        	            		}
        	            	}
        	            }
        	            else if (chosenAppName.equals("com.htc.mmsmediaproxy")) {
        					// The media proxy package behaves as in the image and video listener.
        					if (currentLayout == 20 && !currentImage.isDrm()) {
        	            		mActivity.mSharedIntent.setDataAndType(currentImage.fullSizeImageUri(), currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        					}
        					else {
        	            		mActivity.showSinglePickMode(9);
        					}
        	            }
        	            else {
        					// A direct send needs the filmstrip, a non-DRM current item and a
        					// target that accepts its kind: type 60 takes both, 40 only images and
        					// 50 only videos.
        					if (currentLayout == 20 
        							&& !currentImage.isDrm()
        							&& (ITEMS_TYPE[position] == 60 
        									|| (ITEMS_TYPE[position] == 40 && !currentImage.isVideo()) 
        									|| (ITEMS_TYPE[position] == 50 && currentImage.isVideo()))){
        	            		mActivity.mSharedIntent.setAction(Intent.ACTION_SEND);
        	                    mActivity.mSharedIntent.putExtra(Intent.EXTRA_STREAM, currentImage.fullSizeImageUri());
        	                    mActivity.mSharedIntent.setType(currentImage.getMimeType());
        	                    mActivity.startActivity(mActivity.mSharedIntent);
        	                    mActivity.mSharedIntent = null;
        					}
        					else if (ITEMS_TYPE[position] == 40) { 
	        	            	// Otherwise the type picks the mode: 40 and 50 use single pick, 70
	        	            	// and 80 multi pick with their own masks, and 90 multi pick with
	        	            	// or without the DRM filter.
	        	            	mActivity.showSinglePickMode(1);
        					}
        					else if (ITEMS_TYPE[position] == 50) {
	        	            	mActivity.showSinglePickMode(16);
        					}
        					else if (ITEMS_TYPE[position] == 70) { 
	        	            	mActivity.showMultiPickMode(1);
        					}
        					else if (ITEMS_TYPE[position] == 80) {
	        	            	mActivity.showMultiPickMode(16);
        					}
        					else if (ITEMS_TYPE[position] == 90) {
            	            	if (drmFilter_mixed) {
	            	                mActivity.showMultiPickMode(17);
            	            	}
            	            	else {
	            	                mActivity.showMultiPickMode();
            	            	}
	        	            }
        	            	else if (drmFilter_mixed) {
        	            		mActivity.showSinglePickMode(17);
        	            	}
        	            	else {
        	            		mActivity.showSinglePickMode();
        	            	}
        	            }

        	            dialog.dismiss();
					}
	    		};
				break;
				
			// Only the three folder types above exist, so this branch does not run in practice; it
			// leaves the listener null.
			default:
				onClickListener = null;
			}
        	Log.d(TAG, "[HTCAlbum][DisplayManager][shareItems]: Ends");
        	
        	// The dialog title comes from a fixed string resource id.
        	MenuManager.menuIconListDialog(mActivity, 34078882, mergedComparableList, onClickListener);
        }
        
        
    }







    /**
     * Contract for components that add their own options-menu items; enableShortcutItems and the
     * last flag are passed through by their callers unchanged.
     */
    public interface DisplayComponent {
        boolean onPrepareOptionsMenu(final Menu menu, boolean enableShortcutItems, final boolean isLessThanOnePhoto);
    }



    /**
     * Saves a snapshot of the main view under a fixed name.
     */
    public void captureFakeUI() {
        BitmapUtil.captureFakeUI(mMainView, "mainactivity_fake_bg");
    }

    /**
     * Called after a delete from the context menu: thumbnail creation resumes, caches are dropped
     * and prefetch restarts around the new position. The list is then refreshed on the UI thread,
     * delete mode is left, and an emptied album leaves for the collection.
     */
    @Override
    public void onMenuDeleteEnd(ImageManager.IImage item, int deletePos, int newPos, boolean ret) {
        // enable the icon creation
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(false);

        // Invalidate previous caches.
        ((LocalPhotosAdapter)mActivity.mAdapter).clearCache();

        ((LocalPhotosAdapter)mActivity.mAdapter).touch(newPos);

        // The adapter is refreshed on the UI thread because the callback may arrive on another
        // thread.
        mActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                ((LocalPhotosAdapter)mActivity.mAdapter).notifyDataSetChanged();
                normalmode();
                // An album left empty by the delete leaves for the collection.
                if (mActivity.mAdapter.getCount() <= 0) {
                    afterDeleteAll();
                }
            }
        });
    }

    /**
     * Pauses thumbnail creation and removes the item's cached files for the filmstrip (20) and
     * grid (10) codes before deleting; onMenuDeleteEnd resumes creation. Always returns true.
     */
    @Override
    public boolean onMenuDeleteStart(ImageManager.IImage item) {
        // disable the icon creation.
        // WARNING: make sure to restore it in error process.
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(true);
        MapperHelper.removeCacheFiles(item, 20);
		MapperHelper.removeCacheFiles(item, 10);
        return true;
    }

    /**
     * No DRM thumbnail is supplied.
     */
    @Override
    public Bitmap onMenuDrmThumbnailShow(ImageManager.IImage imageItem) {
        return null;
    }

    /**
     * No thumbnail is supplied.
     */
    @Override
    public Bitmap onMenuShowThumbnail(ImageManager.IImage imageItem) {
        return null;
    }

    /**
     * Thumbnail creation paused by onMenuRenameStart resumes.
     */
    @Override
    public void onMenuRenameEnd(int position, ImageManager.IImage item, String destFullPath) {
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(false);
    }

    /**
     * Same preparation as for delete: creation paused and both cached files removed.
     */
    @Override
    public void onMenuRenameStart(int position, ImageManager.IImage item) {
        // disable the icon creation.
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(true);
        MapperHelper.removeCacheFiles(item, 20);
        MapperHelper.removeCacheFiles(item, 10);
    }

    /**
     * Called after a rotation: creation resumes, the item's cache is marked stale, and on the UI
     * thread the old bitmap is dropped, the list refreshed, prefetch restarted and the thumbnail
     * rebuilt for this position. Online adapters are only logged.
     */
    @Override
    public void onMenuRotateEnd(final int position, final ImageManager.IImage item, boolean ret) {
        Log.i(TAG, "[onMenuRotateEnd]");

        LocalPhotosAdapter adapter = null;
        if (mActivity.mAdapter instanceof LocalPhotosAdapter) {
            adapter = (LocalPhotosAdapter) mActivity.mAdapter;
        }
        if (adapter == null) {
            Log.e(TAG, "there is no adapter to do onMenuRotateEnd");
            return;
        }

        // enable icon creation.
        adapter.pauseThumbnailCreation(false);

        // invalid old item cache
        adapter.cacheModified(position);

        final LocalPhotosAdapter adp = adapter;
        // View and adapter updates happen on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Update is required for current item.
                adp.removeBitmapFromView(position);
                adp.notifyDataSetChanged();
                adp.setPrefetchEnable(true);
                adp.touch(position);
                adp.setThumbWorkerForSingleTask(position);
            }
        });
    }

    /**
     * Same preparation as for delete and rename before the image is rotated; always returns true.
     */
    @Override
    public boolean onMenuRotateStart(int position, ImageManager.IImage item) {
        // disable the icon creation.
        // WARNING: make sure to restore it in error process.
        Log.i(TAG, "[onMenuRotateStart]");
        ((LocalPhotosAdapter)mActivity.mAdapter).pauseThumbnailCreation(true);
        MapperHelper.removeCacheFiles(item, 20);
        MapperHelper.removeCacheFiles(item, 10);
        return true;
    }

    /**
     * Ends the filmstrip's exit animation by switching to the grid: the gallery is hidden and
     * detached and mTable dropped so changeToGrid starts clean. If the views were released
     * meanwhile only the flag is cleared.
     */
    private class HideFilm implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mMainView == null || mTable == null) {
                animationPlaying = false;
                return;
            }
            if (null != mGallery) {
                mGallery.setVisibility(View.GONE);
                // The gallery's adapter is detached so the grid alone uses it.
                mGallery.setAdapter(null);
            }
            mTable = null;
            changeToGrid();
            animationPlaying = false;
            FullScreenAnimationView.OnAnimationEnd(ScaleFastType.HIDEFILM);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animationPlaying = true;
            FullScreenAnimationView.OnAnimationStart(ScaleFastType.HIDEFILM);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Ends the grid's exit animation by switching to the filmstrip: the gallery is made visible,
     * the grid's adapter detached and mTable dropped. If the views were released meanwhile only
     * the flag is cleared.
     */
    private class HideGrid implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            if (mMainView == null || mTable == null) {
                animationPlaying = false;
                return;
            }
            if (null != mGallery) {
                mGallery.setVisibility(View.VISIBLE);
            }
            mGridView.setAdapter(null);
            mTable = null;
            changeToFilmstrip();
            animationPlaying = false;
            FullScreenAnimationView.OnAnimationEnd(ScaleFastType.HIDEGRID);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animationPlaying = true;
            FullScreenAnimationView.OnAnimationStart(ScaleFastType.HIDEGRID);
        }
    }

    /**
     * Returns from full screen to the DEFAULT_VIEW layout when its animation ends, then allows
     * input again. The window leaves full-screen mode as the animation starts so the status bar
     * returns while it plays.
     */
    private class FullScreenAnimationReturnListener implements Animation.AnimationListener{
        @Override
        public void onAnimationEnd(Animation animation) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
            String defaultView = sp.getString("DEFAULT_VIEW", "FILMSTRIP");
            if (defaultView.equals("GRID_VIEW"))
            {
            	changeToGrid();
            }else {
            	changeToFilmstrip();
            }            
            canEnterScatter = true;
            animationPlaying = false;
            FullScreenAnimationView.OnAnimationEnd(ScaleFastType.FULLSCREENRET);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            animationPlaying = true;
            mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            FullScreenAnimationView.OnAnimationStart(ScaleFastType.FULLSCREENRET);
        }
    }


    /**
     * Marks every item of the adapter as picked in the background with a cancelable progress
     * dialog, then checks the visible children, retitles the grid with the picked count and
     * enables Next. Cancelling the dialog goes through mHander to doCancel.
     */
    private class SelectAllTask extends AsyncTask<AbstractPhotosAdapter<?, ?>, Integer, Long> {

        /**
         * Set when AsyncTask.cancel fails or onCancelled runs; doInBackground stops on it and
         * onPostExecute skips the UI updates.
         */
        boolean mCancel = false;
        HtcProgressDialog mProgressDlg;
        AbstractPhotosAdapter<?, ?>[] mAdapters;

        /**
         * cancel(true) returns false when the task has already finished or been cancelled; the
         * flag then keeps onPostExecute from checking the children.
         */
        public void doCancel() {
        	Log.d(TAG, "SeelctAllTask.doCancel.");
            boolean bRet = cancel(true);
            if (!bRet) {
                mCancel = true;
                Log.d(TAG, "cancel SelectAllTask fail.");
            }
        }

        /**
         * After a successful cancel, AsyncTask calls this instead of onPostExecute; partial picks
         * are undone by deSelectAll and the task slot is freed.
         */
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	Log.d(TAG, "SelectAllTask.onCancelled");
        	mCancel = true;
            deSelectAll();
            dismissDlg();
            mSelectAllTask = null;
        }

        /**
         * Safe to call twice; the dialog is dropped after dismissing.
         */
        private void dismissDlg() {
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
                mProgressDlg = null;
            }
        }

        /**
         * The task slot is freed before the checks, so another select all can start even if the UI
         * is not updated.
         */
        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);

            Log.d(TAG, "SelectAllTask.onPostExecute");

            dismissDlg();
            mSelectAllTask = null;

            // With a cancel or no table the picks are kept in the adapter but the view is not
            // updated.
            if (mCancel || mTable == null) {
                return;
            }

            int pos = 0;
            // Only visible children are checked here; others show their state when the adapter
            // rebinds them.
            int nChildCount = mTable.getChildCount();
            for (int i = 0; i < nChildCount; i++) {
                pos = i;
                if (null == mTable) {
                    return;
                }
                ImageWithCheckBox child = (ImageWithCheckBox) mTable.getChildAt(pos);
                child.setChecked(true);
            }
            String stitle;
            if (mActivity.mMediaType == 16)
            	stitle = (String) mActivity.getText(R.string.select_videos);
            else
            	stitle = (String) mActivity.getText(R.string.select_photos);
            // Next is enabled once the pick list exists; the title shows its size.
            if (mActivity.mAdapter != null) {
                ArrayList<Integer> list = mActivity.mAdapter.getPickList();
                if (list != null) {
                    mGridTitleText.setText(checkFolderName(stitle, mGridTitleText, list.size()));
                    mGridTitleShadow.setText(checkFolderName(stitle, mGridTitleShadow, list.size()));
                    mTable.invalidate();
                    mButtonNext.setEnabled(true);
                    mButtonNext.setFocusable(true);
                }
            }
        }

        /**
         * Shows the wait dialog on the UI thread before the background work starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "SelectAllTask.onPreExecute");

            mProgressDlg = new com.htc.app.HtcProgressDialog(mActivity);

            // Cancelling the dialog posts this message to the handler.
            Message mesg = new Message();
            // Cancelling the dialog sends CANCLE_SELECT_ALL to mHander, which calls doCancel.
            mesg.setTarget(mHander);
            mesg.what = CANCLE_SELECT_ALL;
            mProgressDlg.setCancelMessage(mesg);
            mProgressDlg.setCancelable(true);

            String loggingStr = mActivity.getText(R.string.wait).toString();
            mProgressDlg.setMessage(loggingStr);
            mProgressDlg.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d(TAG, "SelectAllTask.onProgressUpdate");
        }

        /**
         * Runs off the UI thread and adds each index to the adapter's pick list, stopping early
         * when mCancel is set or the pick list is missing. It returns the number of picked items
         * summed over all adapters passed.
         */
        @Override
        protected Long doInBackground(AbstractPhotosAdapter<?, ?>... mAdaptor) {
            Log.d(TAG, "SelectAllTask.doInBackground");

            if (mCancel) {
                return 0L;
            }

            // Without an adapter there is nothing to pick.
            if (null == mAdaptor || null == mAdaptor[0]) {
                Log.e(TAG, "mAdaptor is null");
                return 0L;
            }

            int nCount = 0;
            mAdapters = mAdaptor;
            // With 3 items, storePickIndex is called for 0, 1 and 2, and the total grows by the
            // pick list's size afterwards.
            for (AbstractPhotosAdapter<?, ?> adapter : mAdaptor) {
                int count = adapter.getCount();
                for (int i = 0; i < count; ++i) {
                	if (mCancel) {
                		return (long)nCount;
                	}
                	// A missing pick list ends the task with the count so far.
                	if (adapter.getPickList() == null) {
                		return (long)nCount;
                	}
                    adapter.storePickIndex(i, true, false);
                }
                nCount += adapter.getPickList().size();
            }
            return (long)nCount;
        }
    }
}
