package com.htc.videohighlights.fragment.picker;

import android.view.View;

public class PickerViewPagerManager {

    public static final String LOG_TAG = "PickerViewPage";
    
    /**
     * IDs run from 0 to PICKERS_COUNT - 1. Adding a picker means a new ID and a larger count.
     */
    public static final int THEME_PICKER_ID     = 0;
    public static final int CONTENT_PICKER_ID   = 1;
    public static final int MUSIC_PICKER_ID     = 2;
    public static final int PICKERS_COUNT       = 3;
    
    public static final String THEME_PICKER_TAG     = ThemePicker.PICKER_NAME;
    public static final String CONTENT_PICKER_TAG   = ContentPicker.PICKER_NAME;
    /**
     * MUSIC_PICKER_TAG copies MusicPicker.PICKER_NAME, which is not final, when this class
     * initializes. Reassigning that field later does not change the tag.
     */
    public static final String MUSIC_PICKER_TAG     = MusicPicker.PICKER_NAME;

    /**
     * Holds the view, picker and title of one pager page. Each is null until set.
     */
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
    
}
