/*
 * Builds all three pickers at construction from their own inflated layouts and gives them to the
 * pager as fixed pages, with tab ids equal to their array slots. Page selection drives focus: each
 * change marks only the shown picker focused and reports it to the TabChangedListener, which must
 * be set first to hear about it. The pager's scroll state and a page-switch flag are kept here for
 * callers. Project, listener and stop-update settings fan out to every picker.
 */
package com.htc.videohighlights.fragment.picker;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.videohighlights.fragment.view.HighlightViewManager;
import com.htc.videohighlights.resources.R;
import com.htc.zeroediting.service.VideoEditorProject;

/**
 * The picker pages under the highlight player: clips (tab 0), theme (tab 1) and music (tab 2) in
 * one PickerViewPager; tells a TabChangedListener which picker gets the focus.
 */
public class PickerViewPagerManager {

    public static final String LOG_TAG = "PickerViewPage";
    
    /**
     * Tab ids double as indexes into mPickers and mPages and as pager positions, so the
     * constructor's literal 0, 1 and 2 must match them.
     */
    public static final int THEME_PICKER_ID     = 1;
    public static final int CONTENT_PICKER_ID   = 0;
    public static final int MUSIC_PICKER_ID     = 2;
    /**
     * Sizes both arrays and the pager's offscreen limit.
     */
    public static final int PICKERS_COUNT       = 3;
    
    public static final String THEME_PICKER_TAG     = ThemePicker.PICKER_NAME;
    public static final String CONTENT_PICKER_TAG   = ContentPicker.PICKER_NAME;
    public static final String MUSIC_PICKER_TAG     = MusicPicker.PICKER_NAME;

    public static class PickerInfo
    {
        private View       mView    = null;
        private BasePicker mPicker  = null;
        private String     mTitle   = null;
        
        public View getView() {
            return mView;
        }
        
        public void setView(View mView) {
            this.mView = mView;
        }
        
        public BasePicker getPicker() {
            return mPicker;
        }
        
        public void setPicker(BasePicker mPicker) {
            this.mPicker = mPicker;
        }
        
        public String getTitle() {
            return mTitle;
        }
        
        public void setTitle(String mTitle) {
            this.mTitle = mTitle;
        }
    }
    

    public interface TabChangedListener {
        void onTabChanged(int focusTabId, BasePicker focusPicker);
    }

    private final PickerViewPager mViewPager;
    /**
     * Filled once in the constructor and never replaced, so all three slots are non-null
     * afterwards.
     */
    private final BasePicker[] mPickers = new BasePicker[PICKERS_COUNT];
    private final View[] mPages = new View[PICKERS_COUNT];
    private TabChangedListener mTabChangedListener;
    private boolean mSwitchPageEnabled = true;
    /**
     * Updated only by the pager's scroll-state callback, and holds ViewPager's SCROLL_STATE
     * values.
     */
    private int mPageState = ViewPager.SCROLL_STATE_IDLE;

    /**
     * The pickers are built even when the root has no pager. In that case they get a null pager,
     * and the constructor returns before any adapter or listener is attached.
     */
    public PickerViewPagerManager(Activity activity, View root, BasePicker.PickerListener listener, BasePicker.AnimationChecker checker) {
        mViewPager = (PickerViewPager) root.findViewById(R.id.sense60_pickers_viewpage);
        LayoutInflater inflater = activity.getLayoutInflater();
        ViewGroup content = (ViewGroup) inflater.inflate(R.layout.vh_full_content_picker_overlay, null);
        ViewGroup theme = (ViewGroup) inflater.inflate(R.layout.vh_theme_picker_page, null);
        ViewGroup music = (ViewGroup) inflater.inflate(R.layout.vh_music_picker_page, null);
        mPickers[0] = new ContentPicker(activity, activity, HighlightViewManager.getPlayer(activity), mViewPager, content, 0, listener, checker, true);
        mPickers[1] = new ThemePicker(activity, activity, mViewPager, theme, 1, listener);
        mPickers[2] = new MusicPicker(activity, activity, mViewPager, music, 2, listener);
        mPages[0] = content;
        mPages[1] = theme;
        mPages[2] = music;
        for (BasePicker picker : mPickers) {
            picker.setAnimationChecker(checker);
        }
        if (mViewPager == null) {
            return;
        }
        // An offscreen limit of 3 with only 3 pages keeps every page attached, so no page is
        // removed while swiping between tabs.
        mViewPager.setOffscreenPageLimit(PICKERS_COUNT);
        mViewPager.setAdapter(new PagesAdapter(mPages));
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Each page selection announces focus again.
                refocusCurrentTab();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mPageState = state;
            }
        });
        // While switching is off the pager takes no drags; the pages still get their touches.
        mViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return !mSwitchPageEnabled;
            }
        });
    }

    public void setVideoEditorProject(VideoEditorProject project, BasePicker.PickerListener listener) {
        for (BasePicker picker : mPickers) {
            picker.setVideoProject(project);
            picker.setPickerListener(listener);
        }
    }

    public void setTabChangedListener(TabChangedListener listener) {
        mTabChangedListener = listener;
    }

    public BasePicker getPickerById(int tabId) {
        // Out-of-range ids such as -1 or 3 give null instead of throwing.
        return (tabId >= 0 && tabId < PICKERS_COUNT) ? mPickers[tabId] : null;
    }

    public BasePicker getFocusPicker() {
        // Without a pager, the content picker in slot 0 counts as focused.
        return getPickerById(mViewPager != null ? mViewPager.getCurrentItem() : 0);
    }

    /** Tells the listener again which picker has the focus. */
    public void refocusCurrentTab() {
        // Every picker gets setFocused, true only for the focused one. focus is not null here,
        // because the pager's current item and the fallback both fall within 0 to 2.
        BasePicker focus = getFocusPicker();
        for (BasePicker picker : mPickers) {
            picker.setFocused(picker == focus);
        }
        if (mTabChangedListener != null) {
            mTabChangedListener.onTabChanged(focus.getTabId(), focus);
        }
    }

    public void enabledSwitchPage(boolean enabled) {
        // Read by the pager's touch listener on each touch.
        mSwitchPageEnabled = enabled;
    }

    /** The pager's scroll state: 0 while no page is being dragged or settling. */
    public int getPageState() {
        return mPageState;
    }

    /** D-pad keys move between the pages only while this is on. */
    public void enableDPadSelector(boolean enabled) {
        if (mViewPager != null) {
            mViewPager.setFocusable(enabled);
        }
    }

    public void setVisibility(int visibility) {
        if (mViewPager != null) {
            mViewPager.setVisibility(visibility);
        }
    }

    public void stopUpdateView(boolean stop) {
        // Applies the same stop flag to all three pickers.
        for (BasePicker picker : mPickers) {
            picker.setStopUpdateView(stop);
        }
    }

    /** A pager over fixed pages, each page its own view. */
    public static class PagesAdapter extends PagerAdapter {
        private final View[] mPages;

        public PagesAdapter(View[] pages) {
            mPages = pages;
        }

        @Override
        public int getCount() {
            return mPages.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is its own view, so the same view object is re-added every time. It must
            // have been removed by destroyItem first, since addView throws for a view that already
            // has a parent.
            container.addView(mPages[position]);
            return mPages[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view == object;
        }
    }
}
