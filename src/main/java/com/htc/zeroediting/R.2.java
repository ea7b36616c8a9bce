package com.htc.zeroediting;

public final class R {

    public static final class styleable {
        public static final int ActionBarTextView_android_maxLines = 0x00000001;
        public static final int ActionBarTextView_android_textAppearance = 0x00000000;
        public static final int CommonTexture_android_headerBackground = 0x00000002;
        public static final int CommonTexture_android_windowBackground = 0x00000000;
        public static final int ThemeColor_category_color = 0x00000006;
        public static final int ThemeColor_light_category_color = 0x00000005;
        public static final int ThemeColor_multiply_color = 0x00000008;
        public static final int ThemeColor_overlay_color = 0x0000000a;
        public static final int Translucent_android_actionBarSize = 0x00000000;

        public static final int[] AbsCrabWalkView = {
            0x010100fc, 0x010100fe, 0x01010101
        };
        public static final int[] AbsTableView = {
            0x010100fb, 0x010100fc, 0x010100fd, 0x010100fe, 0x010100ff, 0x01010100, 0x01010101
        };
        public static final int[] ActionBarSize = {
            0x010102eb
        };
        public static final int[] ActionBarTextView = {
            0x01010034, 0x01010153
        };
        public static final int[] AlertDialog = {
            0x010100c6, 0x010100c7, 0x010100c8, 0x010100c9, 0x010100ca, 0x010100cb, 0x010100cc, 0x010100cd,
            0x010100ce, 0x010100cf, 0x01010361
        };
        public static final int[] AscentAlignLayout_Layout = {
            0x7f010028, 0x7f010029
        };
        public static final int[] CommonTexture = {
            0x01010054, 0x0101005e, 0x0101012f
        };
        public static final int[] CompoundButton = {
            0x01010106, 0x01010107
        };
        public static final int[] DatePicker = {
            0x0101017c, 0x0101017d, 0x0101033f, 0x01010340, 0x0101034b, 0x0101034c, 0x01010536
        };
        public static final int[] DividerDrawable = {
            0x010100c4, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x01010155, 0x01010159, 0x01010199
        };
        public static final int[] EvenlySpacedLayout = {
            0x7f010031
        };
        public static final int[] FrameLayout = {
            0x01010109, 0x0101010a, 0x01010200
        };
        public static final int[] FrameLayout_Layout = {
            0x010100b3
        };
        public static final int[] HtcActionBar = {
            0x0101005f, 0x010100d4, 0x01010199
        };
        public static final int[] HtcActionBarBackup = {
            0x01010119, 0x01010199
        };
        public static final int[] HtcActionBarDropDown = {
            0x01010119, 0x01010199
        };
        public static final int[] HtcActionBarRefresh = {
            0x01010119
        };
        public static final int[] HtcActionBarSearch = {
            0x01010119
        };
        public static final int[] HtcAnimationButtonMode = {
            0x7f010032, 0x7f010033
        };
        public static final int[] HtcAutoCompleteTextView = {
            0x010100b2, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x01010176, 0x01010262,
            0x010102ac, 0x010102ad, 0x7f010032
        };
        public static final int[] HtcButtonStyle = {
            0x01010199
        };
        public static final int[] HtcCompoundButtonMode = {
            0x7f010034, 0x7f010035
        };
        public static final int[] HtcDateTimePickerStyle = {
            0x01010199
        };
        public static final int[] HtcDivider = {
            0x0101030a, 0x0101032c
        };
        public static final int[] HtcDrawer = {
            0x01010063, 0x010100d4, 0x0101010c, 0x01010129, 0x0101012a, 0x01010240
        };
        public static final int[] HtcEditText = {
            0x010100b2, 0x010100d4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x7f010032
        };
        public static final int[] HtcEmptyView = {
            0x0101014f
        };
        public static final int[] HtcFakescreen = {
            0x01010251, 0x7f010036
        };
        public static final int[] HtcFooter = {
            0x010100d4, 0x01010119, 0x01010129, 0x7f010032, 0x7f010037, 0x7f010038
        };
        public static final int[] HtcFooterButton = {
            0x01010119, 0x0101015d, 0x7f010032
        };
        public static final int[] HtcIndicatorButton = {
            0x7f010039
        };
        public static final int[] HtcListItem = {
            0x010100d4, 0x0101010c, 0x01010111, 0x01010119, 0x01010129, 0x01010199, 0x7f01003a
        };
        public static final int[] HtcListItem2LineText = {
            0x7f01003b
        };
        public static final int[] HtcListItemBubbleCount = {
            0x010101bf
        };
        public static final int[] HtcListItemSeparator = {
            0x01010002, 0x01010199, 0x7f01003c, 0x7f01003d, 0x7f01003e, 0x7f01003f
        };
        public static final int[] HtcListItemSerialNumber = {
            0x010100d4
        };
        public static final int[] HtcListItemTextComponentMode = {
            0x7f010040, 0x7f010041
        };
        public static final int[] HtcListItem_Layout = {
            0x7f010042
        };
        public static final int[] HtcListView = {
            0x01010199
        };
        public static final int[] HtcPreferenceList = {
            0x010100fb, 0x01010129
        };
        public static final int[] HtcPreferenceSeekBar = {
            0x01010199
        };
        public static final int[] HtcProgressBar = {
            0x010100b2, 0x7f01001d
        };
        public static final int[] HtcRailingLayout = {
            0x7f01001d
        };
        public static final int[] HtcReorderListView = {
            0x01010199
        };
        public static final int[] HtcRosieWidget = {
            0x7f010043, 0x7f010044, 0x7f010045
        };
        public static final int[] HtcSeekBar = {
            0x010100b2, 0x010100d6, 0x010100d8, 0x01010142, 0x01010143, 0x7f01001d
        };
        public static final int[] HtcSpinner = {
            0x0101017b, 0x01010199, 0x7f01000a
        };
        public static final int[] HtcSwitch = {
            0x01010106, 0x01010124, 0x01010125, 0x01010142, 0x7f010032
        };
        public static final int[] HtcTheme = {
            0x7f010046, 0x7f010047, 0x7f010048, 0x7f010049, 0x7f01004a, 0x7f01004b, 0x7f01004c, 0x7f01004d,
            0x7f01004e, 0x7f01004f, 0x7f010050, 0x7f010051, 0x7f010052, 0x7f010053, 0x7f010054, 0x7f010055,
            0x7f010056, 0x7f010057, 0x7f010058, 0x7f010059, 0x7f01005a, 0x7f01005b, 0x7f01005c, 0x7f01005d,
            0x7f01005e, 0x7f01005f, 0x7f010060, 0x7f010061, 0x7f010062, 0x7f010063, 0x7f010064, 0x7f010065,
            0x7f010066, 0x7f010067
        };
        public static final int[] IconIndicator = {
            0x7f010068, 0x7f010069
        };
        public static final int[] IconListPreference = {
            0x7f010068
        };
        public static final int[] ImageView = {
            0x0101011d
        };
        public static final int[] LinearLayout_Layout = {
            0x01010181
        };
        public static final int[] OverlayDrawable = {
            0x01010199, 0x010101a5, 0x010101e8, 0x7f010005, 0x7f010006, 0x7f010007, 0x7f010008, 0x7f01000a
        };
        public static final int[] PopupBubbleWindow = {
            0x0101016f, 0x01010199, 0x7f01007b, 0x7f01007c, 0x7f01007d, 0x7f01007e
        };
        public static final int[] QuickContactBadge = {
            0x01010199
        };
        public static final int[] SlidingUpPanelLayout = {
            0x7f01007f, 0x7f010080, 0x7f010081, 0x7f010082, 0x7f010083, 0x7f010084, 0x7f010085, 0x7f010086,
            0x7f010087
        };
        public static final int[] TabBar = {
            0x01010199, 0x010101a5
        };
        public static final int[] TableView = {
            0x010100af, 0x01010114, 0x01010115, 0x01010116, 0x01010117, 0x01010118
        };
        public static final int[] TextAppearance = {
            0x01010095, 0x01010096, 0x01010097, 0x01010098, 0x01010099, 0x0101009a, 0x0101009b, 0x01010161,
            0x01010162, 0x01010163, 0x01010164, 0x0101038c, 0x010103ac
        };
        public static final int[] TextView = {
            0x010100af, 0x0101013f, 0x01010140, 0x0101014f, 0x0101038c
        };
        public static final int[] ThemeColor = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
            0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
            0x7f010010, 0x7f010011, 0x7f010012, 0x7f010013, 0x7f010014, 0x7f010015, 0x7f010016, 0x7f010017,
            0x7f010018, 0x7f010019, 0x7f01001a, 0x7f01001b
        };
        public static final int[] Translucent = {
            0x010102eb
        };
        public static final int[] View = {
            0x010100d4, 0x010100d5, 0x010100d6, 0x010100d7, 0x010100d8, 0x010100d9, 0x010100da, 0x010100e5
        };
        public static final int[] scrollbar = {
            0x01010063, 0x01010064, 0x01010065, 0x01010066, 0x01010067, 0x01010068, 0x01010069, 0x0101007f,
            0x010100d0, 0x010100d1, 0x010100d2, 0x010100d3, 0x010100d4, 0x010100d5, 0x010100d6, 0x010100d7,
            0x010100d8, 0x010100d9, 0x010100da, 0x010100db, 0x010100dc, 0x010100dd, 0x010100de, 0x010100df,
            0x010100e0, 0x010100e1, 0x010100e2, 0x010100e3, 0x010100e4, 0x010100e5, 0x010100e6, 0x010100e7,
            0x010100e8, 0x010100e9, 0x0101013f, 0x01010140, 0x01010215, 0x01010216, 0x0101024e, 0x0101025e,
            0x0101026f, 0x01010273, 0x010102a8, 0x010102a9, 0x010102aa
        };
    }

    public static final class style {
        public static final int ActionBarBackup = 0x7f030001;
        public static final int ActionBarCounter_FollowPrimary;
        public static final int ActionBarCounter_FollowPrimary_Automotive;
        public static final int ActionBarCounter_FollowSecondary;
        public static final int ActionBarCounter_FollowSecondary_Automotive;
        public static final int ActionBarCounter_VerticalCenter;
        public static final int ActionBarDropDown = 0x7f030007;
        public static final int ActionBarPrimaryTextView;
        public static final int ActionBarPrimaryTextView_Automotive;
        public static final int ActionBarPrimaryTextView_Automotive_TwoLine;
        public static final int ActionBarPrimaryTextView_Multiline;
        public static final int ActionBarPrimaryTextView_PullDown;
        public static final int ActionBarPrimaryTextView_PullDown_TwoLine;
        public static final int ActionBarPrimaryTextView_TwoLine;
        public static final int ActionBarPrimaryTextView_Update;
        public static final int ActionBarRefresh = 0x7f030010;
        public static final int ActionBarSearch = 0x7f030011;
        public static final int ActionBarSecondaryTextView;
        public static final int ActionBarSecondaryTextView_Automotive;
        public static final int ActionBarSecondaryTextView_PullDown;
        public static final int ActionBarSecondaryTextView_Transparent;
        public static final int ActionBarSecondaryTextView_Update;
        public static final int ActionBarWidgetTheme = 0x7f030017;
        public static final int AlertDialog = 0x7f030018;
        public static final int AlertDialog_DevelopDontUse = 0x7f030019;
        public static final int AppBaseTheme = 0x7f03001a;
        public static final int AppTheme = 0x7f03001b;
        public static final int ButtonBackground = 0x7f03001d;
        public static final int ButtonBarButtonStyle = 0x7f03001e;
        public static final int ButtonBarStyle = 0x7f03001f;
        public static final int ContextMenuTheme = 0x7f030020;
        public static final int DevelopDontUsePreferencePanel = 0x7f030021;
        public static final int DevelopDontUsePreferencePanel_Dialog = 0x7f030022;
        public static final int DialogTitle = 0x7f030023;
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
        public static final int EditWindow = 0x7f030031;
        public static final int FooterBarButtonStyle = 0x7f030032;
        public static final int FooterBarButtonStyle_Dark = 0x7f030033;
        public static final int FooterBarStyle = 0x7f030034;
        public static final int FooterBarStyle_Dark = 0x7f030035;
        public static final int FooterBarStyle_Full = 0x7f030036;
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
        public static final int HtcGridView;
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
        public static final int HtcWidget_ExpandableListView_DropDown = 0x7f030075;
        public static final int HtcWidget_ListPopupBubbleWindow = 0x7f030076;
        public static final int HtcWidget_ListPopupWindow_ActionBar = 0x7f030077;
        public static final int HtcWidget_ListView = 0x7f030078;
        public static final int HtcWidget_ListView_DropDown = 0x7f030079;
        public static final int HtcWidget_ListView_DropDown_ActionBar = 0x7f03007a;
        public static final int HtcWidget_PopupBubbleWindow = 0x7f03007b;
        public static final int HtcWidget_PopupMenu_ActionBar = 0x7f03007c;
        public static final int HtcWidget_PopupMenu_Overflow = 0x7f030217;
        public static final int HtcWidget_SpinnerStyle = 0x7f03007d;
        public static final int HtcWidget_TextView_DevelopDontUse = 0x7f03007e;
        public static final int NotificationText = 0x7f030082;
        public static final int NotificationTextSecondary = 0x7f030212;
        public static final int NotificationTextShadow = 0x7f030083;
        public static final int NotificationTitle = 0x7f030084;
        public static final int PopupBubbleWindow = 0x7f030218;
        public static final int Preference = 0x7f030087;
        public static final int PreferenceDialogThemeDevelopDontUse = 0x7f030093;
        public static final int Preference_DevelopDontUse = 0x7f030088;
        public static final int Preference_DevelopDontUse_Category = 0x7f030089;
        public static final int Preference_DevelopDontUse_CheckBoxPreference = 0x7f03008a;
        public static final int Preference_DevelopDontUse_DialogPreference = 0x7f03008b;
        public static final int Preference_DevelopDontUse_DialogPreference_EditTextPreference = 0x7f03008c;
        public static final int Preference_DevelopDontUse_DialogPreference_YesNoPreference = 0x7f03008d;
        public static final int Preference_DevelopDontUse_Information = 0x7f03008e;
        public static final int Preference_DevelopDontUse_PreferenceScreen = 0x7f03008f;
        public static final int Preference_DevelopDontUse_RingtonePreference = 0x7f030090;
        public static final int Preference_DevelopDontUse_SeekBarPreferenceStyle = 0x7f030091;
        public static final int Preference_DevelopDontUse_SwitchPreference = 0x7f030092;
        public static final int QuickContactBadgeStyle = 0x7f030094;
        public static final int ReorderListViewDragWindow = 0x7f030095;
        public static final int ShareTheme_Trans_NoTitle = 0x7f030096;
        public static final int TabBarStyle = 0x7f030097;
        public static final int TextAppearance_Large_Inverse = 0x7f030098;
        public static final int ThemeHtcShareActivity = 0x7f03009c;
        public static final int ThemeHtcShareActivity_v16 = 0x7f03009d;
        public static final int ThemeTexture = 0x7f03009e;
        public static final int Theme_DeviceDefault = 0x7f030099;
        public static final int ab_counter_textview_style = 0x7f0300a3;
        public static final int ab_primary_textview_pulldown_style = 0x7f0300a4;
        public static final int ab_primary_textview_style = 0x7f0300a5;
        public static final int ab_secondary_textview_pulldown_style = 0x7f0300a6;
        public static final int ab_secondary_textview_style = 0x7f0300a7;
        public static final int ab_secondary_textview_transparent_style = 0x7f0300a8;
        public static final int ab_secondary_textview_update_style = 0x7f0300a9;
        public static final int automotive_b_separator_primary_m = 0x7f0300aa;
        public static final int automotive_b_separator_primary_s = 0x7f0300ab;
        public static final int automotive_darklist_primary_m = 0x7f0300ac;
        public static final int automotive_darklist_primary_s = 0x7f0300ad;
        public static final int automotive_darklist_primary_xs = 0x7f0300ae;
        public static final int automotive_darklist_secondary_l = 0x7f0300af;
        public static final int automotive_darklist_secondary_m = 0x7f0300b0;
        public static final int automotive_darklist_secondary_s = 0x7f0300b1;
        public static final int automotive_darklist_secondary_xs = 0x7f0300b2;
        public static final int automotive_input_default_m = 0x7f0300b3;
        public static final int automotive_list_body_primary_m = 0x7f0300b4;
        public static final int automotive_random_access_m = 0x7f0300b5;
        public static final int automotive_random_access_s = 0x7f0300b6;
        public static final int automotive_title_primary_m = 0x7f0300b7;
        public static final int automotive_title_primary_s = 0x7f0300b8;
        public static final int automotive_title_secondary_m = 0x7f0300b9;
        public static final int b_button_primary_l = 0x7f0300ba;
        public static final int b_button_primary_m = 0x7f0300bb;
        public static final int b_button_primary_s = 0x7f0300bc;
        public static final int b_button_primary_xl = 0x7f0300bd;
        public static final int b_button_primary_xs = 0x7f0300be;
        public static final int b_separator_primary_l = 0x7f0300bf;
        public static final int b_separator_primary_m = 0x7f0300c0;
        public static final int b_separator_primary_s = 0x7f0300c1;
        public static final int b_separator_primary_xl = 0x7f0300c2;
        public static final int b_separator_primary_xs = 0x7f0300c3;
        public static final int b_separator_secondary_l = 0x7f0300c4;
        public static final int b_separator_secondary_m = 0x7f0300c5;
        public static final int b_separator_secondary_s = 0x7f0300c6;
        public static final int b_separator_secondary_xl = 0x7f0300c7;
        public static final int b_separator_secondary_xs = 0x7f0300c8;
        public static final int b_toggle_primary_m = 0x7f0300c9;
        public static final int bold_condensed = 0x7f0300ca;
        public static final int button_primary_l = 0x7f0300cb;
        public static final int button_primary_m = 0x7f0300cc;
        public static final int button_primary_s = 0x7f0300cd;
        public static final int button_primary_xl = 0x7f0300ce;
    }
}
