package com.htc.album;

public final class R {
    public static final class styleable {
        public static final int CommonTexture_android_headerBackground;
        public static final int CommonTexture_android_panelBackground;
        public static final int CommonTexture_android_windowBackground;
        public static final int ThemeColor_category_color;
        public static final int ThemeColor_light_category_color;
        public static final int ThemeColor_multiply_color;
        public static final int ThemeColor_overlay_color;
        public static final int ThemeColor_text_selection_color;
        public static final int gallery_ActionBar_android_actionBarSize;
        public static final int gallery_HtcListSelector_android_listSelector;
        public static final int gallery_TextAttr_android_fontFamily;
        public static final int gallery_TextAttr_android_textColor;
        public static final int gallery_TextAttr_android_textSize;
        public static final int gallery_TextAttr_android_textStyle;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#paddingRight}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:paddingRight
     */
    public static final int scrollbar_android_paddingRight = 16;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#paddingTop}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:paddingTop
     */
    public static final int scrollbar_android_paddingTop = 15;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#saveEnabled}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:saveEnabled
     */
    public static final int scrollbar_android_saveEnabled = 31;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollX}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollX
     */
    public static final int scrollbar_android_scrollX = 10;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollY}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollY
     */
    public static final int scrollbar_android_scrollY = 11;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarAlwaysDrawHorizontalTrack}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarAlwaysDrawHorizontalTrack
     */
    public static final int scrollbar_android_scrollbarAlwaysDrawHorizontalTrack = 5;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarAlwaysDrawVerticalTrack}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarAlwaysDrawVerticalTrack
     */
    public static final int scrollbar_android_scrollbarAlwaysDrawVerticalTrack = 6;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarDefaultDelayBeforeFade}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarDefaultDelayBeforeFade
     */
    public static final int scrollbar_android_scrollbarDefaultDelayBeforeFade = 43;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarFadeDuration}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarFadeDuration
     */
    public static final int scrollbar_android_scrollbarFadeDuration = 42;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarSize}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarSize
     */
    public static final int scrollbar_android_scrollbarSize = 0;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarStyle}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarStyle
     */
    public static final int scrollbar_android_scrollbarStyle = 7;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarThumbHorizontal}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarThumbHorizontal
     */
    public static final int scrollbar_android_scrollbarThumbHorizontal = 1;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarThumbVertical}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarThumbVertical
     */
    public static final int scrollbar_android_scrollbarThumbVertical = 2;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarTrackHorizontal}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarTrackHorizontal
     */
    public static final int scrollbar_android_scrollbarTrackHorizontal = 3;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbarTrackVertical}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbarTrackVertical
     */
    public static final int scrollbar_android_scrollbarTrackVertical = 4;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#scrollbars}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:scrollbars
     */
    public static final int scrollbar_android_scrollbars = 22;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#soundEffectsEnabled}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:soundEffectsEnabled
     */
    public static final int scrollbar_android_soundEffectsEnabled = 36;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#tag}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:tag
     */
    public static final int scrollbar_android_tag = 9;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#visibility}
     * attribute's value can be found in the {@link #scrollbar} array.
     *
     * @attr name android:visibility
     */
    public static final int scrollbar_android_visibility = 20;
    /**
     * <p>This symbol is the offset where the {@link android.R.attr#listSelector}
     * attribute's value can be found in the {@link #vs_HtcListSelector} array.
     *
     * @attr name android:listSelector
     */
    public static final int vs_HtcListSelector_android_listSelector = 0;
    public static final int vs_Translucent_android_actionBarSize = 0;
    public static final int vs_Translucent_multiply_color = 1;
    public static final int[] AbsCrabWalkView;
    public static final int[] AbsTableView;
    public static final int[] ActionBarSize;
    public static final int[] ActionBarTextView;
    public static final int[] AdsAttrs;
    public static final int[] AlertDialog;
    public static final int[] AscentAlignLayout_Layout;
    public static final int[] ColorIndicator;
    public static final int[] CommonTexture;
    public static final int[] CompoundButton;
    public static final int[] DatePicker;
    public static final int[] DividerDrawable;
    public static final int[] DrawingBoard_ToolBoxLayout;
    public static final int[] DrawingBoard__ToolBox;
    public static final int[] EvenlySpacedLayout;
    public static final int[] FrameLayout;
    public static final int[] FrameLayout_Layout;
    public static final int[] HtcActionBar;
    public static final int[] HtcActionBarBackup;
    public static final int[] HtcActionBarDropDown;
    public static final int[] HtcActionBarRefresh;
    public static final int[] HtcActionBarSearch;
    public static final int[] HtcAnimationButtonMode;
    public static final int[] HtcAutoCompleteTextView;
    public static final int[] HtcButtonStyle;
    public static final int[] HtcCompoundButtonMode;
    public static final int[] HtcDateTimePickerStyle;
    public static final int[] HtcDivider;
    public static final int[] HtcDrawer;
    public static final int[] HtcEditText;
    public static final int[] HtcEmptyView;
    public static final int[] HtcFakescreen;
    public static final int[] HtcFooter;
    public static final int[] HtcFooterButton;
    public static final int[] HtcIndicatorButton;
    public static final int[] HtcListItem;
    public static final int[] HtcListItem2LineText;
    public static final int[] HtcListItemBubbleCount;
    public static final int[] HtcListItemSeparator;
    public static final int[] HtcListItemSerialNumber;
    public static final int[] HtcListItemTextComponentMode;
    public static final int[] HtcListItem_Layout;
    public static final int[] HtcListView;
    public static final int[] HtcPreferenceList;
    public static final int[] HtcPreferenceSeekBar;
    public static final int[] HtcProgressBar;
    public static final int[] HtcRailingLayout;
    public static final int[] HtcReorderListView;
    public static final int[] HtcRosieWidget;
    public static final int[] HtcSeekBar;
    public static final int[] HtcSpinner;
    public static final int[] HtcSwitch;
    public static final int[] HtcTheme;
    public static final int[] IconIndicator;
    public static final int[] IconListPreference;
    public static final int[] ImageView;
    public static final int[] LinearLayout_Layout;
    public static final int[] LocationGridView;
    public static final int[] MapAttrs;
    public static final int[] MultiplyView;
    public static final int[] OverlayDrawable;
    public static final int[] PopupBubbleWindow;
    public static final int[] QuickContactBadge;
    public static final int[] RetrieveTheme;
    public static final int[] SlidingUpPanelLayout;
    public static final int[] TabBar;
    public static final int[] TableView;
    public static final int[] TextAppearance;
    public static final int[] TextView;
    public static final int[] ThemeColor;
    public static final int[] ToolBox;
    public static final int[] ToolBoxLayout;
    public static final int[] Translucent;
    public static final int[] TwoWayGallery;
    public static final int[] View;
    public static final int[] WalletFragmentOptions;
    public static final int[] WalletFragmentStyle;
    public static final int[] albummapview_style;
    public static final int[] enhancer_ColorThemeStyleable;
    public static final int[] enhancer_TextAttr;
    public static final int[] gallery_ActionBar;
    public static final int[] gallery_HtcListSelector;
    public static final int[] gallery_TextAttr;
    public static final int[] liveretouch_common_styleable;
    public static final int[] scrollbar;
    public static final int[] vs_HtcListSelector;
    public static final int[] vs_Translucent;

    static {
        CommonTexture_android_headerBackground = 2;
        CommonTexture_android_panelBackground = 1;
        CommonTexture_android_windowBackground = 0;
        ThemeColor_category_color = 6;
        ThemeColor_light_category_color = 5;
        ThemeColor_multiply_color = 8;
        ThemeColor_overlay_color = 10;
        ThemeColor_text_selection_color = 1;
        gallery_ActionBar_android_actionBarSize = 0;
        gallery_HtcListSelector_android_listSelector = 0;
        gallery_TextAttr_android_fontFamily = 3;
        gallery_TextAttr_android_textColor = 2;
        gallery_TextAttr_android_textSize = 0;
        gallery_TextAttr_android_textStyle = 1;
        AbsCrabWalkView = new int[]{
                0x010100fc, 0x010100fe, 0x01010101
        };
        AbsTableView = new int[]{
                0x010100fb, 0x010100fc, 0x010100fd,
                0x010100fe, 0x010100ff, 0x01010100,
                0x01010101
        };
        ActionBarSize = new int[]{
                0x010102eb
        };
        ActionBarTextView = new int[]{
                0x01010034, 0x01010153
        };
        AdsAttrs = new int[]{
                0x7f010025, 0x7f010026, 0x7f010027
        };
        AlertDialog = new int[]{
                0x010100c6, 0x010100c7, 0x010100c8,
                0x010100c9, 0x010100ca, 0x010100cb,
                0x010100cc, 0x010100cd, 0x010100ce,
                0x010100cf, 0x01010361
        };
        AscentAlignLayout_Layout = new int[]{
                0x7f010028, 0x7f010029
        };
        ColorIndicator = new int[]{
                0x7f01002a, 0x7f01002b
        };
        CommonTexture = new int[]{
                0x01010054, 0x0101005e, 0x0101012f
        };
        CompoundButton = new int[]{
                0x01010106, 0x01010107
        };
        DatePicker = new int[]{
                0x0101017c, 0x0101017d, 0x0101033f,
                0x01010340, 0x0101034b, 0x0101034c,
                0x01010536
        };
        DividerDrawable = new int[]{
                0x010100c4, 0x010100d6, 0x010100d7,
                0x010100d8, 0x010100d9, 0x01010155,
                0x01010159, 0x01010199
        };
        DrawingBoard_ToolBoxLayout = new int[]{
                0x7f01001e
        };
        DrawingBoard__ToolBox = new int[]{
                0x7f01002c, 0x7f01002d, 0x7f01002e,
                0x7f01002f, 0x7f010030
        };
        EvenlySpacedLayout = new int[]{
                0x7f010031
        };
        FrameLayout = new int[]{
                0x01010109, 0x0101010a, 0x01010200
        };
        FrameLayout_Layout = new int[]{
                0x010100b3
        };
        HtcActionBar = new int[]{
                0x0101005f, 0x010100d4, 0x01010199
        };
        HtcActionBarBackup = new int[]{
                0x01010119, 0x01010199
        };
        HtcActionBarDropDown = new int[]{
                0x01010119, 0x01010199
        };
        HtcActionBarRefresh = new int[]{
                0x01010119
        };
        HtcActionBarSearch = new int[]{
                0x01010119
        };
        HtcAnimationButtonMode = new int[]{
                0x7f010032, 0x7f010033
        };
        HtcAutoCompleteTextView = new int[]{
                0x010100b2, 0x010100d5, 0x010100d6,
                0x010100d7, 0x010100d8, 0x010100d9,
                0x01010176, 0x01010262, 0x010102ac,
                0x010102ad, 0x7f010032
        };
        HtcButtonStyle = new int[]{
                0x01010199
        };
        HtcCompoundButtonMode = new int[]{
                0x7f010034, 0x7f010035
        };
        HtcDateTimePickerStyle = new int[]{
                0x01010199
        };
        HtcDivider = new int[]{
                0x0101030a, 0x0101032c
        };
        HtcDrawer = new int[]{
                0x01010063, 0x010100d4, 0x0101010c,
                0x01010129, 0x0101012a, 0x01010240
        };
        HtcEditText = new int[]{
                0x010100b2, 0x010100d4, 0x010100d5,
                0x010100d6, 0x010100d7, 0x010100d8,
                0x010100d9, 0x7f010032
        };
        HtcEmptyView = new int[]{
                0x0101014f
        };
        HtcFakescreen = new int[]{
                0x01010251, 0x7f010036
        };
        HtcFooter = new int[]{
                0x010100d4, 0x01010119, 0x01010129,
                0x7f010032, 0x7f010037, 0x7f010038
        };
        HtcFooterButton = new int[]{
                0x01010119, 0x0101015d, 0x7f010032
        };
        HtcIndicatorButton = new int[]{
                0x7f010039
        };
        HtcListItem = new int[]{
                0x010100d4, 0x0101010c, 0x01010111,
                0x01010119, 0x01010129, 0x01010199,
                0x7f01003a
        };
        HtcListItem2LineText = new int[]{
                0x7f01003b
        };
        HtcListItemBubbleCount = new int[]{
                0x010101bf
        };
        HtcListItemSeparator = new int[]{
                0x01010002, 0x01010199, 0x7f01003c,
                0x7f01003d, 0x7f01003e, 0x7f01003f
        };
        HtcListItemSerialNumber = new int[]{
                0x010100d4
        };
        HtcListItemTextComponentMode = new int[]{
                0x7f010040, 0x7f010041
        };
        HtcListItem_Layout = new int[]{
                0x7f010042
        };
        HtcListView = new int[]{
                0x01010199
        };
        HtcPreferenceList = new int[]{
                0x010100fb, 0x01010129
        };
        HtcPreferenceSeekBar = new int[]{
                0x01010199
        };
        HtcProgressBar = new int[]{
                0x010100b2, 0x7f01001d
        };
        HtcRailingLayout = new int[]{
                0x7f01001d
        };
        HtcReorderListView = new int[]{
                0x01010199
        };
        HtcRosieWidget = new int[]{
                0x7f010043, 0x7f010044, 0x7f010045
        };
        HtcSeekBar = new int[]{
                0x010100b2, 0x010100d6, 0x010100d8,
                0x01010142, 0x01010143, 0x7f01001d
        };
        HtcSpinner = new int[]{
                0x0101017b, 0x01010199, 0x7f01000a
        };
        HtcSwitch = new int[]{
                0x01010106, 0x01010124, 0x01010125,
                0x01010142, 0x7f010032
        };
        HtcTheme = new int[]{
                0x7f010046, 0x7f010047, 0x7f010048,
                0x7f010049, 0x7f01004a, 0x7f01004b,
                0x7f01004c, 0x7f01004d, 0x7f01004e,
                0x7f01004f, 0x7f010050, 0x7f010051,
                0x7f010052, 0x7f010053, 0x7f010054,
                0x7f010055, 0x7f010056, 0x7f010057,
                0x7f010058, 0x7f010059, 0x7f01005a,
                0x7f01005b, 0x7f01005c, 0x7f01005d,
                0x7f01005e, 0x7f01005f, 0x7f010060,
                0x7f010061, 0x7f010062, 0x7f010063,
                0x7f010064, 0x7f010065, 0x7f010066,
                0x7f010067
        };
        IconIndicator = new int[]{
                0x7f010068, 0x7f010069
        };
        IconListPreference = new int[]{
                0x7f010068
        };
        ImageView = new int[]{
                0x0101011d
        };
        LinearLayout_Layout = new int[]{
                0x01010181
        };
        LocationGridView = new int[]{
                0x7f01006a
        };
        MapAttrs = new int[]{
                0x7f01006b, 0x7f01006c, 0x7f01006d,
                0x7f01006e, 0x7f01006f, 0x7f010070,
                0x7f010071, 0x7f010072, 0x7f010073,
                0x7f010074, 0x7f010075, 0x7f010076,
                0x7f010077, 0x7f010078
        };
        MultiplyView = new int[]{
                0x7f010079, 0x7f01007a
        };
        OverlayDrawable = new int[]{
                0x01010199, 0x010101a5, 0x010101e8,
                0x7f010005, 0x7f010006, 0x7f010007,
                0x7f010008, 0x7f01000a
        };
        PopupBubbleWindow = new int[]{
                0x0101016f, 0x01010199, 0x7f01007b,
                0x7f01007c, 0x7f01007d, 0x7f01007e
        };
        QuickContactBadge = new int[]{
                0x01010199
        };
        RetrieveTheme = new int[]{
                0x7f010008, 0x7f01000a, 0x7f01000e,
                0x7f01000f
        };
        SlidingUpPanelLayout = new int[]{
                0x7f01007f, 0x7f010080, 0x7f010081,
                0x7f010082, 0x7f010083, 0x7f010084,
                0x7f010085, 0x7f010086, 0x7f010087
        };
        TabBar = new int[]{
                0x01010199, 0x010101a5
        };
        TableView = new int[]{
                0x010100af, 0x01010114, 0x01010115,
                0x01010116, 0x01010117, 0x01010118
        };
        TextAppearance = new int[]{
                0x01010095, 0x01010096, 0x01010097,
                0x01010098, 0x01010099, 0x0101009a,
                0x0101009b, 0x01010161, 0x01010162,
                0x01010163, 0x01010164, 0x0101038c,
                0x010103ac
        };
        TextView = new int[]{
                0x010100af, 0x0101013f, 0x01010140,
                0x0101014f, 0x0101038c
        };
        ThemeColor = new int[]{
                0x7f010000, 0x7f010001, 0x7f010002,
                0x7f010003, 0x7f010004, 0x7f010005,
                0x7f010006, 0x7f010007, 0x7f010008,
                0x7f010009, 0x7f01000a, 0x7f01000b,
                0x7f01000c, 0x7f01000d, 0x7f01000e,
                0x7f01000f, 0x7f010010, 0x7f010011,
                0x7f010012, 0x7f010013, 0x7f010014,
                0x7f010015, 0x7f010016, 0x7f010017,
                0x7f010018, 0x7f010019, 0x7f01001a,
                0x7f01001b
        };
        ToolBox = new int[]{
                0x7f010088, 0x7f010089, 0x7f01008a,
                0x7f01008b, 0x7f01008c
        };
        ToolBoxLayout = new int[]{
                0x7f010022
        };
        Translucent = new int[]{
                0x010102eb
        };
        TwoWayGallery = new int[]{
                0x7f01008d
        };
        View = new int[]{
                0x010100d4, 0x010100d5, 0x010100d6,
                0x010100d7, 0x010100d8, 0x010100d9,
                0x010100da, 0x010100e5
        };
        WalletFragmentOptions = new int[]{
                0x7f01008e, 0x7f01008f, 0x7f010090,
                0x7f010091
        };
        WalletFragmentStyle = new int[]{
                0x7f010092, 0x7f010093, 0x7f010094,
                0x7f010095, 0x7f010096, 0x7f010097,
                0x7f010098, 0x7f010099, 0x7f01009a,
                0x7f01009b, 0x7f01009c
        };
        albummapview_style = new int[]{
                0x01010099, 0x010102eb, 0x7f010008
        };
        enhancer_ColorThemeStyleable = new int[]{
                0x7f010005, 0x7f010006, 0x7f010007
        };
        enhancer_TextAttr = new int[]{
                0x01010095, 0x01010097, 0x01010098,
                0x010103ac
        };
        gallery_ActionBar = new int[]{
                0x010102eb
        };
        gallery_HtcListSelector = new int[]{
                0x010100fb
        };
        gallery_TextAttr = new int[]{
                0x01010095, 0x01010097, 0x01010098,
                0x010103ac
        };
        liveretouch_common_styleable = new int[]{
                0x7f010005, 0x7f010006, 0x7f010007
        };
        scrollbar = new int[]{
                0x01010063, 0x01010064, 0x01010065,
                0x01010066, 0x01010067, 0x01010068,
                0x01010069, 0x0101007f, 0x010100d0,
                0x010100d1, 0x010100d2, 0x010100d3,
                0x010100d4, 0x010100d5, 0x010100d6,
                0x010100d7, 0x010100d8, 0x010100d9,
                0x010100da, 0x010100db, 0x010100dc,
                0x010100dd, 0x010100de, 0x010100df,
                0x010100e0, 0x010100e1, 0x010100e2,
                0x010100e3, 0x010100e4, 0x010100e5,
                0x010100e6, 0x010100e7, 0x010100e8,
                0x010100e9, 0x0101013f, 0x01010140,
                0x01010215, 0x01010216, 0x0101024e,
                0x0101025e, 0x0101026f, 0x01010273,
                0x010102a8, 0x010102a9, 0x010102aa
        };
        vs_HtcListSelector = new int[]{
                0x010100fb
        };
        vs_Translucent = new int[]{
                0x010102eb, 0x7f010008
        };
    }
    }

    public static final class style {
        public static final int ActionBarBackup = 0x7f030001;
        public static final int ActionBarCounter_FollowPrimary = 0x7f030002;
        public static final int ActionBarCounter_FollowPrimary_Automotive = 0x7f030003;
        public static final int ActionBarCounter_FollowSecondary = 0x7f030004;
        public static final int ActionBarCounter_FollowSecondary_Automotive = 0x7f030005;
        public static final int ActionBarCounter_VerticalCenter = 0x7f030006;
        public static final int ActionBarDropDown = 0x7f030007;
        public static final int ActionBarPrimaryTextView = 0x7f030008;
        public static final int ActionBarPrimaryTextView_Automotive = 0x7f030009;
        public static final int ActionBarPrimaryTextView_Automotive_TwoLine = 0x7f03000a;
        public static final int ActionBarPrimaryTextView_Multiline = 0x7f03000b;
        public static final int ActionBarPrimaryTextView_PullDown = 0x7f03000c;
        public static final int ActionBarPrimaryTextView_PullDown_TwoLine = 0x7f03000d;
        public static final int ActionBarPrimaryTextView_TwoLine = 0x7f03000e;
        public static final int ActionBarPrimaryTextView_Update = 0x7f03000f;
        public static final int ActionBarRefresh = 0x7f030010;
        public static final int ActionBarSearch = 0x7f030011;
        public static final int ActionBarSecondaryTextView = 0x7f030012;
        public static final int ActionBarSecondaryTextView_Automotive = 0x7f030013;
        public static final int ActionBarSecondaryTextView_PullDown = 0x7f030014;
        public static final int ActionBarSecondaryTextView_Transparent = 0x7f030015;
        public static final int ActionBarSecondaryTextView_Update = 0x7f030016;
        public static final int ActionBarWidgetTheme = 0x7f030017;
        public static final int AlertDialog = 0x7f030018;
        public static final int AlertDialog_DevelopDontUse = 0x7f030019;
        public static final int AppBaseTheme = 0x7f03001a;
        public static final int AppTheme = 0x7f03001b;
        public static final int AppTranslucentThemeStyle = 0x7f03001c;
        public static final int ButtonBackground = 0x7f03001d;
        public static final int ButtonBarButtonStyle = 0x7f03001e;
        public static final int ButtonBarStyle = 0x7f03001f;
        public static final int ContextMenuTheme = 0x7f030020;
        public static final int DevelopDontUsePreferencePanel = 0x7f030021;
        public static final int DevelopDontUsePreferencePanel_Dialog = 0x7f030022;
        public static final int DialogTitle = 0x7f030023;
        public static final int DrawingBoard_NewTheme = 0x7f030024;
        public static final int DrawingBoard_Theme_Translucent_NoTitle = 0x7f030025;
        public static final int DropDownCenter = 0x7f030026;
        public static final int DropDownDownTopCenter = 0x7f030027;
        public static final int DropDownDownTopEast = 0x7f030028;
        public static final int DropDownDownTopWest = 0x7f030029;
        public static final int DropDownLeft = 0x7f03002a;
        public static final int DropDownList = 0x7f03002b;
        public static final int DropDownRight = 0x7f03002c;
        public static final int DropDownUpBottomCenter = 0x7f03002d;
        public static final int DropDownUpBottomEast = 0x7f03002e;
        public static final int DropDownUpBottomWest = 0x7f03002f;
        public static final int DuoShareMainTheme = 0x7f030030;
        public static final int EditWindow = 0x7f030031;
        public static final int FooterBarButtonStyle = 0x7f030032;
        public static final int FooterBarButtonStyle_Dark = 0x7f030033;
        public static final int FooterBarStyle = 0x7f030034;
        public static final int FooterBarStyle_Dark = 0x7f030035;
        public static final int FooterBarStyle_Full = 0x7f030036;
        public static final int HTCAccountTheme = 0x7f030037;
        public static final int HTCAccountTranslucentTheme = 0x7f030038;
        public static final int HTCPopupContainerStyle = 0x7f030039;
        public static final int HTCProgressBarStyle = 0x7f03003a;
        public static final int HTCProgressBarStyle_CategoryFour = 0x7f03003b;
        public static final int HTCProgressBarStyle_CategoryOne = 0x7f03003c;
        public static final int HTCProgressBarStyle_CategoryThree = 0x7f03003d;
        public static final int HTCProgressBarStyle_CategoryTwo = 0x7f03003e;
        public static final int HTCProgressBarStyle_Dark = 0x7f03003f;
        public static final int HTCProgressBarStyle_Full = 0x7f030040;
        public static final int HTCProgressBarStyle_Full_CategoryFour = 0x7f030041;
        public static final int HTCProgressBarStyle_Full_CategoryOne = 0x7f030042;
        public static final int HTCProgressBarStyle_Full_CategoryThree = 0x7f030043;
        public static final int HTCProgressBarStyle_Full_CategoryTwo = 0x7f030044;
        public static final int HTCProgressBarStyle_Indeterminate = 0x7f030045;
        public static final int HTCProgressBarStyle_Indeterminate_ActionBar = 0x7f030213;
        public static final int HTCProgressBarStyle_Indeterminate_Dark = 0x7f030046;
        public static final int HTCProgressBarStyle_Indeterminate_Small = 0x7f030047;
        public static final int HTCProgressBarStyle_Indeterminate_Small_Dark = 0x7f030048;
        public static final int HTCSeekBarStyle = 0x7f030049;
        public static final int HTCSeekBarStyle_CategoryFour = 0x7f03004a;
        public static final int HTCSeekBarStyle_CategoryOne = 0x7f03004b;
        public static final int HTCSeekBarStyle_CategoryThree = 0x7f03004c;
        public static final int HTCSeekBarStyle_CategoryTwo = 0x7f03004d;
        public static final int HTCSeekBarStyle_Dark = 0x7f03004e;
        public static final int HTCSeekBarStyle_DevelopDontUse = 0x7f03004f;
        public static final int HtcActionBar = 0x7f030051;
        public static final int HtcAlert = 0x7f030052;
        public static final int HtcAnimation = 0x7f030053;
        public static final int HtcAnimation_PopupBubbleWindow = 0x7f030054;
        public static final int HtcButton = 0x7f030055;
        public static final int HtcButton_Dark = 0x7f030056;
        public static final int HtcDateTimePicker = 0x7f030057;
        public static final int HtcDeviceDefault = 0x7f030000;
        public static final int HtcDeviceDefault_CategoryFour = 0x7f030058;
        public static final int HtcDeviceDefault_CategoryOne = 0x7f030059;
        public static final int HtcDeviceDefault_CategoryThree = 0x7f03005a;
        public static final int HtcDeviceDefault_CategoryTwo = 0x7f03005b;
        public static final int HtcDeviceDefault_DevelopDontUse = 0x7f03005c;
        public static final int HtcDeviceDefault_Dialog = 0x7f03005d;
        public static final int HtcDeviceDefault_Dialog_Alert = 0x7f03005e;
        public static final int HtcDeviceDefault_VHZoeTheme = 0x7f03005f;
        public static final int HtcDrawer = 0x7f030060;
        public static final int HtcGridView = 0x7f030061;
        public static final int HtcGridView_Dark = 0x7f030062;
        public static final int HtcListItemSeparatorStyle = 0x7f030063;
        public static final int HtcListItemSeparatorStyle_Dark = 0x7f030064;
        public static final int HtcListItemSerialNumber = 0x7f030065;
        public static final int HtcListView = 0x7f030066;
        public static final int HtcListView_Dark = 0x7f030067;
        public static final int HtcPreferenceSeekBarStyle = 0x7f030068;
        public static final int HtcReorderListViewStyle = 0x7f030069;
        public static final int HtcSeekBarPreferenceStyle = 0x7f030214;
        public static final int HtcSwitch = 0x7f03006a;
        public static final int HtcSwitchPreference = 0x7f03006b;
        public static final int HtcWidget = 0x7f03006c;
        public static final int HtcWidget_AbsListView = 0x7f03006d;
        public static final int HtcWidget_ActionBar = 0x7f03006e;
        public static final int HtcWidget_ActionButton = 0x7f03006f;
        public static final int HtcWidget_ActionButton_CloseMode = 0x7f030070;
        public static final int HtcWidget_ActionButton_Overflow = 0x7f030071;
        public static final int HtcWidget_ActionMode = 0x7f030072;
        public static final int HtcWidget_ButtonBar_DevelopDontUse = 0x7f030074;
        public static final int HtcWidget_Button_DevelopDontUse = 0x7f030073;
        public static final int HtcWidget_CompoundButton = 0x7f030215;
        public static final int HtcWidget_CompoundButton_Switch = 0x7f030216;
    }
}
