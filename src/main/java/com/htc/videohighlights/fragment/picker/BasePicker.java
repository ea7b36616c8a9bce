/*
 * Abstract base for a picker tab, holding the state its subclasses share: contexts, the picker
 * listener, the video project, the content view and several UI flags. Subclasses supply view
 * refreshing, selection clearing and listener wiring. start2Pick and onStop in the base only
 * toggle text highlighting, and the highlight hook itself does nothing unless overridden.
 * Selections leave a picker through the PickerListener interface, which identifies the sender by
 * name.
 */
package com.htc.videohighlights.fragment.picker;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.htc.videohighlights.widget.VHAdapterView;
import com.htc.zeroediting.service.VideoEditorProject;

import java.util.List;
import java.util.logging.Logger;

public abstract class BasePicker {


    private static String LOG_TAG = "BasePicker";
	protected static final Logger LOG = Logger
			.getLogger(BasePicker.class.getName());

    private String mPickerName = null;
    /**
     * Set by subclasses through setContext and setResourceContext; the base never reads either
     * context itself.
     */
    protected Context mContext = null;
    private Context mResourceContext = null;
    protected PickerListener mPickerListener = null;
    protected VideoEditorProject mVideoProject = null;
    private String mTitleName = null;

    /**
     * Item clicks start enabled; the base only stores this flag for subclasses to read through
     * isEnableItemClick.
     */
    private boolean mEnableItemClick = true;
    private boolean mIsFocused = false;

    private View mContentView = null;
    private PickerViewPager mPickerViewPager = null;
    /**
     * Stored only; the base never checks it, so subclasses must honour it when they refresh.
     */
    private boolean mStopUpdateView = false;


    private AnimationChecker mAnimationChecker;

	/**
	 * The tab host, root view and tab id are fixed at construction and cannot be replaced later.
	 */
	protected final PickerViewPager mTabHost;
	protected final ViewGroup mView;
	private final int mTabId;

	/**
	 * Starts false, so the picker reports scrolling disabled until setScrollEnabled(true) is
	 * called.
	 */
	protected boolean mScrollable = false;

	public BasePicker(final PickerViewPager tabHost, final ViewGroup view, int tabId) {

		mTabHost = tabHost;
		mView = view;
        mTabId = tabId;
	}

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public View getContentView() {
        return mContentView;
    }

    protected void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    protected void setResourceContext(Context resourceContext) {
        mResourceContext = resourceContext;
    }

    public Context getResourceContext() {
        return mResourceContext;
    }

    protected void setPickerName(String pickerName) {
        mPickerName = pickerName;
    }

    public String getPickerName() {
        return mPickerName;
    }


    /**
     * A null project is accepted and stored; only the log line differs.
     */
    public void setVideoProject(VideoEditorProject videoProject) {
        if (videoProject == null) {
            Log.d(LOG_TAG, "BasePicker set VideoEditorProject=null");
        } else {
            Log.d(LOG_TAG, "BasePicker set VideoEditorProject");
        }
        mVideoProject = videoProject;
    }

    public VideoEditorProject getVideoProject() {
        return mVideoProject;
    }

    public void setPickerListener(BasePicker.PickerListener pickerListener) {
        if (pickerListener == null) {
            Log.d(LOG_TAG, "BasePicker setPickerListener=null");
        } else {
            Log.d(LOG_TAG, "BasePicker setPickerListener");
        }
        mPickerListener = pickerListener;
    }

    public PickerListener getPickerListener() {
        return mPickerListener;
    }

    protected View getTitleView() {

        // Returns null by default; subclasses that show a title view override this.
        return null;
    }

	/**
     * 用于picker的初始化，picker被选为前台进行选择的时候用于启动picker
     * Picker Tab 被选中时激发
	 * @param videoProject
	 */
	public void start2Pick(VideoEditorProject videoProject, PickerListener pickerListener, boolean needPlay) {
        // The base ignores all three arguments. Subclasses must store the project and listener
        // themselves and call this to turn on highlighting.
        setPickerTextHighlight(true);
    }

	/**
     * 用于停止picker的运行，picker被切换为后台的时候用于停止动画
     * Picker Tab 退出选择状态时激发
     * @param pause
     */
	public void onStop(boolean pause) {
        // A pause keeps the highlight, so a paused tab still looks selected; only a full stop
        // clears it.
        if (!pause) {
            setPickerTextHighlight(false);
        }
	}

    public void onDestroy() {
        Log.i(LOG_TAG, "BasePicker.onDestroy()");
    }

    public abstract void cleanSelected();

	/**
	 * 
	 * @return system touch slop
	 */
    public abstract int getBackupTouchSlop();

	/**
	 * Call this to update the view.
	 */
    public abstract void updateView();
    public abstract void updateViewNow();


	/**
	 * 获取picker上的title上显示的名字
	 * @return
	 */
	public String getTitleName() {
		return mTitleName;
	}

	public void setTitleName(String titleName) {
		this.mTitleName = titleName;
	}

    public int getTabId(){
        return mTabId;
    }

    /**
     * An empty hook, so the highlight calls in start2Pick and onStop have no visible effect unless
     * a subclass overrides it.
     */
    public void setPickerTextHighlight(boolean highlight) {
    }
    public abstract void setOnItemSelectListner(VHAdapterView.OnItemSelectedListener listner);
    public abstract void setOnKeyListener(View.OnKeyListener listner);

    /**
     * No-op by default; only pickers that draw item frames override it.
     */
    public void updateItemFrames(BitmapDrawable[] frames) {
    }

    public void setEnableItemClick(boolean enableItemClick) {
        mEnableItemClick = enableItemClick;
    }

    public boolean isEnableItemClick() {
        return mEnableItemClick;
    }

    public void setFocused(boolean isFocused) {
        mIsFocused = isFocused;
    }

    public boolean isFocused() {
        return mIsFocused;
    }


    public void setStopUpdateView(boolean stopUpdate){
        mStopUpdateView = stopUpdate;
    }

    public boolean isStopUpdateView(){
        return mStopUpdateView;
    }

    public boolean isItemAllowToSelect(BaseContentPicker.ViewHolder holder) {
        // The base lets every item be selected; subclasses override this to add restrictions.
        return true;
    }

    public void forceToUpdateItem(BaseContentPicker.ViewHolder holder) {
    }

    /**
     * The base only stores the checker given to setAnimationChecker and never calls it.
     */
    public static interface AnimationChecker {
        boolean isTranslationComplete();
        void checkScrollToTop();
    }

    public void setAnimationChecker(AnimationChecker checker) {
        mAnimationChecker = checker;
    }

    public AnimationChecker getAnimationChecker() {
        return mAnimationChecker;
    }

	/**
     * 当Picker需要传递信息Feature的时候，使用该接口进行信息传递
	 */
    public static interface PickerListener {
        
		/**
         * when single item select finish
		 * @param pickerName 调用该接口的picker 的名字
		 * @param itemPath 被选择item的路径
		 * @param feature 传递的附加信息，用户自定义
		 */
		public void onSingleItemSelect(String pickerName, String itemPath,
				Object... feature);


		/**
         * when multiple items select finish
		 * @param pickerName 调用该接口的picker 的名字
		 * @param itemPaths 被选择item的路径
		 * @param feature 传递的附加信息，用户自定义
		 */
		public void onMultipleItemsSelect(String pickerName,
				List<String> itemPaths, Object... feature);
	}


    public void setScrollEnabled(boolean scrollable) {
        mScrollable = scrollable;
    }

    public boolean isScrollEnabled() {
        return mScrollable;
    }

    /**
     * Both scroll-edge queries return false by default, so a base picker never reports reaching
     * the top or the bottom.
     */
    public boolean isScrollToTop() {
        return false;
    }

    public boolean isScrollToBottom() {
        return false;
    }


}
