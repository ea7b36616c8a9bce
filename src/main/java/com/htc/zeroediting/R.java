package com.htc.zeroediting;

public final class R {
    public static final class styleable {
        public static final int[] ThemeColor;
        public static final int ThemeColor_text_selection_opacity_color = 0;
        public static final int ThemeColor_text_selection_color = 1;
        public static final int ThemeColor_progress_track_start_color = 2;
        public static final int ThemeColor_progress_track_center_color = 3;
        public static final int ThemeColor_progress_track_end_color = 4;
        public static final int ThemeColor_category_color;
        public static final int ThemeColor_dark_category_color = 7;
        public static final int ThemeColor_light_category_color;
        public static final int ThemeColor_multiply_color;
        public static final int ThemeColor_overlay_color;
        public static final int ThemeColor_all_hyperlink_color = 9;
        public static final int ThemeColor_light_primaryfont_color = 11;
        public static final int ThemeColor_light_primaryfont_disable_color = 12;
        public static final int ThemeColor_light_secondaryfont_color = 13;
        public static final int ThemeColor_dark_primaryfont_color = 14;
        public static final int ThemeColor_dark_primaryfont_disable_color = 15;
        public static final int ThemeColor_dark_secondaryfont_color = 16;
        public static final int ThemeColor_tabfont_color = 17;
        public static final int ThemeColor_light_separatorfont_color = 18;
        public static final int ThemeColor_list_item_bg_center_color = 19;
        public static final int ThemeColor_list_item_bg_top_color = 20;
        public static final int ThemeColor_list_item_bg_bottom_color = 21;
        public static final int ThemeColor_highlight_color = 22;
        public static final int ThemeColor_ap_background_color = 23;
        public static final int ThemeColor_dark_ap_background_color = 24;
        public static final int ThemeColor_focused_color = 25;
        public static final int ThemeColor_standard_color = 26;
        public static final int ThemeColor_active_color = 27;
        
        public static final int[] Translucent;
        
        public static final int[] ActionBarSize;
        public static final int ActionBarSize_android_actionBarSize = 0;
        public static final int Translucent_android_actionBarSize;

        public static final int[] ActionBarTextView;
        public static final int ActionBarTextView_android_maxLines;
        public static final int ActionBarTextView_android_textAppearance;


        public static final int[] FrameLayout;
        public static final int FrameLayout_android_foreground = 0;
        public static final int FrameLayout_android_measureAllChildren = 1;
        public static final int FrameLayout_android_foregroundGravity = 2;

        public static final int[] CompoundButton;
        public static final int CompoundButton_android_checked = 0;
        public static final int CompoundButton_android_button = 1;

        public static final int[] ImageView;
        public static final int ImageView_android_scaleType = 0;

        public static final int[] View;
        public static final int View_android_background = 0;
        public static final int View_android_padding = 1;
        public static final int View_android_paddingLeft = 2;
        public static final int View_android_paddingTop = 3;
        public static final int View_android_paddingRight = 4;
        public static final int View_android_paddingBottom = 5;
        public static final int View_android_focusable = 6;
        public static final int View_android_clickable = 7;

        public static final int[] DatePicker;
        public static final int DatePicker_android_startYear = 0;
        public static final int DatePicker_android_endYear = 1;
        public static final int DatePicker_android_minDate = 2;
        public static final int DatePicker_android_maxDate = 3;
        public static final int DatePicker_android_spinnersShown = 4;
        public static final int DatePicker_android_calendarViewShown = 5;
        public static final int DatePicker_android_internalLayout = 6;

        public static final int[] FrameLayout_Layout;
        public static final int FrameLayout_Layout_android_layout_gravity = 0;

        public static final int[] LinearLayout_Layout;
        public static final int LinearLayout_Layout_android_layout_weight = 0;

        public static final int[] HtcTheme;
        public static final int HtcTheme_alertDialogStyle = 0;
        public static final int HtcTheme_buttonStyle = 1;
        public static final int HtcTheme_dateTimePickerStyle = 2;
        public static final int HtcTheme_popupBubbleWindowStyle = 3;
        public static final int HtcTheme_listPopupBubbleWindowStyle = 4;
        public static final int HtcTheme_dropDownExpandableListViewStyle = 5;
        public static final int HtcTheme_dropDownListViewStyle = 6;
        public static final int HtcTheme_attr_progress_dialog_drawable = 7;
        public static final int HtcTheme_skin_b_button_primary = 8; 
        public static final int HtcTheme_htcListItemStyle = 9; 
        public static final int HtcTheme_spinnerStyle = 10;
        public static final int HtcTheme_tabbarStyle = 11;
        public static final int HtcTheme_skin_color = 12;
        public static final int HtcTheme_htcReorderListViewStyle = 13;
        public static final int HtcTheme_quickContactBadgeStyle = 14;
        public static final int HtcTheme_htcListItemSeparatorStyle = 15;
        public static final int HtcTheme_htcListViewStyle = 16;
        public static final int HtcTheme_htcAutoCompleteTextViewStyle = 17;
        public static final int HtcTheme_htcEditTextStyle = 18;
        public static final int HtcTheme_footerStyle = 19;
        public static final int HtcTheme_footerButtonStyle = 20;
        public static final int HtcTheme_HtcPreferenceSeekBarAttr = 21;
        public static final int HtcTheme_htcProgressBarStyle = 22;
        public static final int HtcTheme_htcProgressBarStyleIndeterminate = 23;
        public static final int HtcTheme_htcProgressBarStyleIndeterminateSmall = 24;
        public static final int HtcTheme_htcProgressBarStyleHorizontalFull = 25;
        public static final int HtcTheme_htcSeekBarStyle = 26;
        public static final int HtcTheme_htcPopupContainerStyle = 27;
        public static final int HtcTheme_actionBarStyle = 28;
        public static final int HtcTheme_actionBarBackupStyle = 29;
        public static final int HtcTheme_actionBarSearchStyle = 30;
        public static final int HtcTheme_actionBarRefreshStyle = 31;
        public static final int HtcTheme_actionBarDropDownStyle = 32;
        public static final int HtcTheme_htcListItemSerialNumberStyle = 33;

        public static final int[] HtcActionBar;
        public static final int HtcActionBar_android_panelFullBackground = 0;
        public static final int HtcActionBar_android_background = 1;
        public static final int HtcActionBar_android_drawable = 2;
        
        public static final int[] CommonTexture;
        public static final int CommonTexture_android_windowBackground;
        public static final int CommonTexture_android_headerBackground;
        public static final int CommonTexture_android_panelBackground = 1;

        public static final int[] HtcActionBarBackup;
        public static final int HtcActionBarBackup_android_src = 0;
        public static final int HtcActionBarBackup_android_drawable = 1;

        public static final int[] HtcActionBarSearch;
        public static final int HtcActionBarSearch_android_src = 0;
        
        public static final int[] HtcActionBarRefresh;
        public static final int HtcActionBarRefresh_android_src = 0;
        
        public static final int[] HtcActionBarDropDown;
        public static final int HtcActionBarDropDown_android_src = 0;
        public static final int HtcActionBarDropDown_android_drawable = 1;

        public static final int[] HtcListView;
        public static final int HtcListView_android_drawable = 0;

        public static final int[] HtcRosieWidget;
        public static final int HtcRosieWidget_id = 0;
        public static final int HtcRosieWidget_label = 1;
        public static final int HtcRosieWidget_date = 2;

        public static final int[] HtcReorderListView;
        public static final int HtcReorderListView_android_drawable = 0;

        public static final int[] HtcEmptyView;
        public static final int HtcEmptyView_android_text = 0;

        public static final int[] IconIndicator;
        public static final int IconIndicator_icons = 0;
        public static final int IconIndicator_modes = 1;
        
        public static final int[] IconListPreference;
        public static final int IconListPreference_icons = 0;
        
        public static final int[] HtcProgressBar;
        public static final int HtcProgressBar_android_entries = 0;
        public static final int HtcProgressBar_displayMode = 1;
        
        public static final int[] HtcSeekBar;
        public static final int HtcSeekBar_android_entries = 0;
        public static final int HtcSeekBar_android_paddingLeft = 1;
        public static final int HtcSeekBar_android_paddingRight = 2;
        public static final int HtcSeekBar_android_thumb = 3;
        public static final int HtcSeekBar_android_thumbOffset = 4;
        public static final int HtcSeekBar_displayMode = 5;
        
        public static final int[] HtcRailingLayout;
        public static final int HtcRailingLayout_displayMode = 0;
        
        public static final int[] HtcDateTimePickerStyle;
        public static final int HtcDateTimePickerStyle_android_drawable = 0;
        
        public static final int[] PopupBubbleWindow;
        public static final int PopupBubbleWindow_android_drawableLeft = 0;
        public static final int PopupBubbleWindow_android_drawable = 1;
        public static final int PopupBubbleWindow_popupBubbleBackground = 2;
        public static final int PopupBubbleWindow_popupBubbleTriangle = 3;
        public static final int PopupBubbleWindow_popupBubbleLeftTriangle = 4;
        public static final int PopupBubbleWindow_popupBubbleAnimationStyle = 5;

        public static final int[] AlertDialog;
        public static final int AlertDialog_android_bottomBright = 7;
        public static final int AlertDialog_android_bottomDark = 3;
        public static final int AlertDialog_android_bottomMedium = 8;
        public static final int AlertDialog_android_centerBright = 6;
        public static final int AlertDialog_android_centerDark = 2;
        public static final int AlertDialog_android_centerMedium = 9;
        public static final int AlertDialog_android_fullBright = 4;
        public static final int AlertDialog_android_fullDark = 0;
        public static final int AlertDialog_android_topBright = 5;
        public static final int AlertDialog_android_topDark = 1;
        public static final int AlertDialog_android_actionMenuTextColor = 10;
        
        public static final int[] HtcAutoCompleteTextView;
        public static final int HtcAutoCompleteTextView_android_entries = 0;
        public static final int HtcAutoCompleteTextView_android_padding = 1;
        public static final int HtcAutoCompleteTextView_android_paddingLeft = 2;
        public static final int HtcAutoCompleteTextView_android_paddingTop = 3;
        public static final int HtcAutoCompleteTextView_android_paddingRight = 4;
        public static final int HtcAutoCompleteTextView_android_paddingBottom = 5;
        public static final int HtcAutoCompleteTextView_android_popupBackground = 6;
        public static final int HtcAutoCompleteTextView_android_dropDownWidth = 7;
        public static final int HtcAutoCompleteTextView_android_dropDownHorizontalOffset = 8;
        public static final int HtcAutoCompleteTextView_android_dropDownVerticalOffset = 9;
        public static final int HtcAutoCompleteTextView_backgroundMode = 10;
        
        public static final int[] HtcDivider;
        public static final int HtcDivider_android_dividerVertical = 0;
        public static final int HtcDivider_android_dividerHorizontal = 1;
        
        public static final int[] DividerDrawable;
        public static final int DividerDrawable_android_orientation = 0;
        public static final int DividerDrawable_android_paddingLeft = 1;
        public static final int DividerDrawable_android_paddingTop = 2;
        public static final int DividerDrawable_android_paddingRight = 3;
        public static final int DividerDrawable_android_paddingBottom = 4;
        public static final int DividerDrawable_android_height = 5;
        public static final int DividerDrawable_android_width = 6;
        public static final int DividerDrawable_android_drawable = 7;
        
        public static final int[] TextAppearance;
        public static final int TextAppearance_android_textSize = 0;
        public static final int TextAppearance_android_typeface = 1;
        public static final int TextAppearance_android_textStyle = 2;
        public static final int TextAppearance_android_textColor = 3;
        public static final int TextAppearance_android_textColorHighlight = 4;
        public static final int TextAppearance_android_textColorHint = 5;
        public static final int TextAppearance_android_textColorLink = 6;
        public static final int TextAppearance_android_shadowColor = 7;
        public static final int TextAppearance_android_shadowDx = 8;
        public static final int TextAppearance_android_shadowDy = 9;
        public static final int TextAppearance_android_shadowRadius = 10;
        public static final int TextAppearance_android_textAllCaps = 11;
        public static final int TextAppearance_android_fontFamily = 12;
        
        public static final int[] HtcButtonStyle;
        public static final int HtcButtonStyle_android_drawable = 0;
        
        public static final int[] HtcEditText;
        public static final int HtcEditText_android_entries = 0;
        public static final int HtcEditText_android_background = 1;
        public static final int HtcEditText_android_padding = 2;
        public static final int HtcEditText_android_paddingLeft = 3;
        public static final int HtcEditText_android_paddingTop = 4;
        public static final int HtcEditText_android_paddingRight = 5;
        public static final int HtcEditText_android_paddingBottom = 6;
        public static final int HtcEditText_backgroundMode = 7;

        public static final int[] HtcPreferenceSeekBar;
        public static final int HtcPreferenceSeekBar_android_drawable = 0;

        public static final int[] HtcPreferenceList;
        public static final int HtcPreferenceList_android_listSelector = 0;
        public static final int HtcPreferenceList_android_divider = 1;

        public static final int[] TabBar;
        public static final int TabBar_android_drawable = 0;
        public static final int TabBar_android_color = 1;

        public static final int[] HtcIndicatorButton;
        public static final int HtcIndicatorButton_indicatorMode = 0;

        public static final int[] HtcSpinner;
        public static final int HtcSpinner_android_prompt = 0;
        public static final int HtcSpinner_android_drawable = 1;
        public static final int HtcSpinner_overlay_color = 2;

       public static final int[] HtcDrawer;
        public static final int HtcDrawer_android_scrollbarSize = 0;
        public static final int HtcDrawer_android_background = 1;
        public static final int HtcDrawer_android_childIndicator = 2;
        public static final int HtcDrawer_android_divider = 3;
        public static final int HtcDrawer_android_dividerHeight = 4;
        public static final int HtcDrawer_android_verticalGap = 5;
        
        public static final int[] HtcListItemTextComponentMode;
        public static final int HtcListItemTextComponentMode_textMode = 0;
        public static final int HtcListItemTextComponentMode_isMarquee = 1;

        public static final int[] HtcListItemSeparator;
        public static final int HtcListItemSeparator_android_icon = 0;
        public static final int HtcListItemSeparator_android_drawable = 1;
        public static final int HtcListItemSeparator_leftText = 2;
        public static final int HtcListItemSeparator_middleText = 3;
        public static final int HtcListItemSeparator_rightText = 4;
        public static final int HtcListItemSeparator_leftIcon = 5;
        
        public static final int[] HtcListItemBubbleCount;
        public static final int HtcListItemBubbleCount_android_repeatCount = 0;
        
        public static final int[] HtcListItem_Layout;
        public static final int HtcListItem_Layout_layout_type = 0;
        
        public static final int[] HtcListItem;
        public static final int HtcListItem_android_background = 0;
        public static final int HtcListItem_android_childIndicator = 1;
        public static final int HtcListItem_android_childDivider = 2;
        public static final int HtcListItem_android_src = 3;
        public static final int HtcListItem_android_divider = 4;
        public static final int HtcListItem_android_drawable = 5;
        public static final int HtcListItem_itemMode = 6;
        
        public static final int[] HtcFakescreen;
        public static final int HtcFakescreen_android_initialLayout = 0;
        public static final int HtcFakescreen_fakescreenDisable = 1;
        
        public static final int[] HtcListItem2LineText;
        public static final int HtcListItem2LineText_indicator = 0;
        
        public static final int[] HtcListItemSerialNumber;
        public static final int HtcListItemSerialNumber_android_background = 0;
        
        public static final int[] HtcAnimationButtonMode;
        public static final int HtcAnimationButtonMode_backgroundMode = 0;
        public static final int HtcAnimationButtonMode_extAnimationMode = 1;
        
        public static final int[] HtcCompoundButtonMode;
        public static final int HtcCompoundButtonMode_isContentMultiply = 0;
        public static final int HtcCompoundButtonMode_hasOnState = 1;
        
        public static final int[] HtcSwitch;
        public static final int HtcSwitch_android_checked = 0;
        public static final int HtcSwitch_android_textOn = 1;
        public static final int HtcSwitch_android_textOff = 2;
        public static final int HtcSwitch_android_thumb = 3;
        public static final int HtcSwitch_backgroundMode = 4;

        public static final int[] HtcFooter;
        public static final int HtcFooter_android_background = 0;
        public static final int HtcFooter_android_src = 1;
        public static final int HtcFooter_android_divider = 2;
        public static final int HtcFooter_backgroundMode = 3;
        public static final int HtcFooter_def_child_weight = 4;
        public static final int HtcFooter_footer_display_mode = 5;

        public static final int[] HtcFooterButton;
        public static final int HtcFooterButton_android_src = 0;
        public static final int HtcFooterButton_android_singleLine = 1;
        public static final int HtcFooterButton_backgroundMode = 2;

        public static final int[] AbsTableView;
        public static final int AbsTableView_android_listSelector = 0;
        public static final int AbsTableView_android_drawSelectorOnTop = 1;
        public static final int AbsTableView_android_stackFromBottom = 2;
        public static final int AbsTableView_android_scrollingCache = 3;
        public static final int AbsTableView_android_textFilterEnabled = 4;
        public static final int AbsTableView_android_transcriptMode =  5;
        public static final int AbsTableView_android_cacheColorHint = 6;
        
        public static final int[] TableView;
        public static final int TableView_android_gravity = 0;
        public static final int TableView_android_horizontalSpacing = 1;
        public static final int TableView_android_verticalSpacing = 2;
        public static final int TableView_android_stretchMode = 3;
        public static final int TableView_android_columnWidth = 4;
        public static final int TableView_android_numColumns = 5;
        
        public static final int[] AbsCrabWalkView;
        public static final int AbsCrabWalkView_android_drawSelectorOnTop = 0;
        public static final int AbsCrabWalkView_android_scrollingCache = 1;
        public static final int AbsCrabWalkView_android_cacheColorHint = 2;
        
        public static final int[] TextView;
        public static final int TextView_android_gravity = 0;
        public static final int TextView_android_minWidth = 1;
        public static final int TextView_android_minHeight = 2;
        public static final int TextView_android_text = 3;
        public static final int TextView_android_textAllCaps = 4;
        
        public static final int[] AscentAlignLayout_Layout;
        public static final int AscentAlignLayout_Layout_layout_alignType = 0;
        public static final int AscentAlignLayout_Layout_layout_alignView = 1;
        
        public static final int[] EvenlySpacedLayout;
        public static final int EvenlySpacedLayout_keepEndSpace = 0;
        
        public static final int[] SlidingUpPanelLayout;
        public static final int SlidingUpPanelLayout_panelHeight = 0;
        public static final int SlidingUpPanelLayout_shadowHeight = 1;
        public static final int SlidingUpPanelLayout_paralaxOffset = 2;
        public static final int SlidingUpPanelLayout_fadeColor = 3;
        public static final int SlidingUpPanelLayout_flingVelocity= 4;
        public static final int SlidingUpPanelLayout_dragView= 5;
        public static final int SlidingUpPanelLayout_overlay= 6;
        public static final int SlidingUpPanelLayout_anchorPoint= 7;
        public static final int SlidingUpPanelLayout_initialState= 8;
        
        public static final int[] OverlayDrawable;
        public static final int OverlayDrawable_android_drawable = 0;
        public static final int OverlayDrawable_android_color = 1;
        public static final int OverlayDrawable_android_key = 2;
        public static final int OverlayDrawable_light_category_color = 3;
        public static final int OverlayDrawable_category_color = 4;
        public static final int OverlayDrawable_dark_category_color = 5;
        public static final int OverlayDrawable_multiply_color = 6;
        public static final int OverlayDrawable_overlay_color = 7;
        
        public static final int[] QuickContactBadge;
        public static final int QuickContactBadge_android_drawable = 0;
        
        public static final int[] scrollbar;
        
        public static final int scrollbar_android_scrollbarSize = 0;  
        public static final int scrollbar_android_scrollbarThumbHorizontal = 1;
        public static final int scrollbar_android_scrollbarThumbVertical = 2;
        public static final int scrollbar_android_scrollbarTrackHorizontal = 3;
        public static final int scrollbar_android_scrollbarTrackVertical = 4;
        public static final int scrollbar_android_scrollbarAlwaysDrawHorizontalTrack = 5;
        public static final int scrollbar_android_scrollbarAlwaysDrawVerticalTrack = 6;
        public static final int scrollbar_android_scrollbarStyle = 7;
        public static final int scrollbar_android_id = 8;
        public static final int scrollbar_android_tag = 9;
        public static final int scrollbar_android_scrollX = 10;
        public static final int scrollbar_android_scrollY = 11;
        public static final int scrollbar_android_background = 12;
        public static final int scrollbar_android_padding = 13;
        public static final int scrollbar_android_paddingLeft = 14;
        public static final int scrollbar_android_paddingTop = 15;
        public static final int scrollbar_android_paddingRight = 16;
        public static final int scrollbar_android_paddingBottom = 17;
        public static final int scrollbar_android_focusable = 18;
        public static final int scrollbar_android_focusableInTouchMode = 19;
        public static final int scrollbar_android_visibility = 20;
        public static final int scrollbar_android_fitsSystemWindows = 21;
        public static final int scrollbar_android_scrollbars = 22;
        public static final int scrollbar_android_fadingEdge = 23;
        public static final int scrollbar_android_fadingEdgeLength = 24;
        public static final int scrollbar_android_nextFocusLeft = 25;
        public static final int scrollbar_android_nextFocusRight = 26;
        public static final int scrollbar_android_nextFocusUp = 27;
        public static final int scrollbar_android_nextFocusDown = 28;
        public static final int scrollbar_android_clickable = 29;
        public static final int scrollbar_android_longClickable = 30;
        public static final int scrollbar_android_saveEnabled = 31;
        public static final int scrollbar_android_drawingCacheQuality = 32;
        public static final int scrollbar_android_duplicateParentState = 33;
        public static final int scrollbar_android_minWidth = 34;
        public static final int scrollbar_android_minHeight = 35;
        public static final int scrollbar_android_soundEffectsEnabled = 36;
        public static final int scrollbar_android_hapticFeedbackEnabled = 39;
        public static final int scrollbar_android_isScrollContainer = 38;
        public static final int scrollbar_android_keepScreenOn = 37;
        public static final int scrollbar_android_contentDescription = 41;
        public static final int scrollbar_android_onClick = 40;
        public static final int scrollbar_android_scrollbarFadeDuration = 42;
        public static final int scrollbar_android_scrollbarDefaultDelayBeforeFade = 43;
        public static final int scrollbar_android_fadeScrollbars = 44;        
	}
}
