package com.htc.album;

public final class R {
    public static final class id {

        public static final int align_end_default_height_edge = 0x7f0e005b;

        public static final int align_end_edge = 0x7f0e005c;

        public static final int align_start_147_edge = 0x7f0e005d;

        public static final int align_start_default_height_edge = 0x7f0e005e;

        public static final int align_start_edge = 0x7f0e005f;

        public static final int align_top_edge = 0x7f0e0060;

        public static final int ampm_label = 0x7f0e0236;

        public static final int ampm_table_view = 0x7f0e0235;

        public static final int anchored = 0x7f0e007b;

        public static final int appIcon = 0x7f0e021e;

        public static final int app_bg_color = 0x7f0e02a8;

        public static final int arrow = 0x7f0e0091;

        public static final int audioWaveController = 0x7f0e0293;

        public static final int audioWaveView = 0x7f0e0296;

        public static final int autoenhance_checkbox = 0x7f0e014c;

        public static final int autoenhance_text = 0x7f0e014d;

        public static final int automotiveDark = 0x7f0e0041;

        public static final int automotiveLight = 0x7f0e0042;

        public static final int automotiveMode = 0x7f0e0052;

        public static final int automotive_darklist = 0x7f0e0056;

        public static final int automotive_whitelist = 0x7f0e0057;

        public static final int back = 0x7f0e02a2;

        public static final int background_color_status_bar = 0x7f0e0113;

        public static final int background_filter_surfaceview = 0x7f0e0162;

        public static final int base_layout = 0x7f0e02a0;

        public static final int basic = 0x7f0e003c;

        public static final int beauty_checkbox = 0x7f0e01a9;

        public static final int beauty_down = 0x7f0e01ae;

        public static final int beauty_image = 0x7f0e01a6;

        public static final int beauty_seek_bar = 0x7f0e01ac;

        public static final int beauty_text = 0x7f0e01aa;

        public static final int beauty_up = 0x7f0e01af;

        public static final int beauty_updown_layout = 0x7f0e01ad;

        public static final int beauty_view = 0x7f0e01a8;

        public static final int beauty_whole_bar_layout = 0x7f0e01ab;

        public static final int blending = 0x7f0e015f;

        public static final int block_video_viewp = 0x7f0e0279;

        public static final int blog_top_layout = 0x7f0e0214;

        public static final int body = 0x7f0e024b;

        public static final int bolder_value = 0x7f0e012a;

        public static final int book_now = 0x7f0e008a;

        public static final int bottom = 0x7f0e003d;

        public static final int bottom_container = 0x7f0e0237;

        public static final int broadcast_maskp = 0x7f0e026a;

        public static final int broadcast_remix_btn = 0x7f0e026d;

        public static final int broadcast_replay_btn = 0x7f0e026c;

        public static final int broadcast_share_btn = 0x7f0e026b;

        public static final int brush_button = 0x7f0e012d;

        public static final int btnAuto = 0x7f0e0142;

        public static final int btnAutoLevels = 0x7f0e0143;

        public static final int btn_continue = 0x7f0e009f;

        public static final int btn_finish = 0x7f0e00a0;

        public static final int btn_save = 0x7f0e00a1;

        public static final int btn_show_ui = 0x7f0e0165;

        public static final int bubble_icon;

        public static final int bubble_icon_image = 0x7f0e0001;

        public static final int bubble_icon_text = 0x7f0e0002;

        public static final int bubble_text;

        public static final int burstImage = 0x7f0e02aa;

        public static final int burst_indicator_textview;

        public static final int burst_shot_image_item_imageview;

        public static final int burst_shot_image_item_imageview_bg;

        public static final int burst_shot_image_item_imageview_bg2;

        public static final int burst_shot_image_item_imageview_frame;

        public static final int burst_shot_image_item_imageview_highlight;

        public static final int burst_shot_image_item_indicator;

        public static final int burst_shot_image_item_layout = 0x7f0e01d6;

        public static final int button = 0x7f0e01d4;

        public static final int button1 = 0x7f0e00b8;

        public static final int button2 = 0x7f0e00b4;

        public static final int button3 = 0x7f0e00b6;

        public static final int buttonPanel = 0x7f0e00b3;

        public static final int button_custom = 0x7f0e0292;

        public static final int button_long = 0x7f0e0291;

        public static final int button_medium = 0x7f0e0290;

        public static final int button_short = 0x7f0e028f;

        public static final int buttonpanel_icon = 0x7f0e020e;

        public static final int buttonpanel_left_1 = 0x7f0e020c;

        public static final int buttonpanel_left_2 = 0x7f0e0211;

        public static final int buttonpanel_middle_1 = 0x7f0e0210;

        public static final int buttonpanel_middle_gap = 0x7f0e0213;

        public static final int buttonpanel_right_1 = 0x7f0e020f;

        public static final int buttonpanel_right_2 = 0x7f0e0212;

        public static final int buttonpanel_title = 0x7f0e020d;

        public static final int buyButton = 0x7f0e0086;

        public static final int buy_now = 0x7f0e008b;

        public static final int buy_with_google = 0x7f0e008c;

        public static final int camera_container = 0x7f0e019c;

        public static final int cancel = 0x7f0e00bc;

        public static final int cancelButton = 0x7f0e0257;

        public static final int cancel_button = 0x7f0e024d;

        public static final int category_container = 0x7f0e01d0;

        public static final int ce_clip_downloading = 0x7f0e023d;

        public static final int center_horizontal = 0x7f0e0061;

        public static final int center_vertical = 0x7f0e0062;

        public static final int change_place_button_frame = 0x7f0e00be;

        public static final int check1;

        public static final int checkBoxDivider = 0x7f0e00e5;

        public static final int check_box;

        public static final int check_box_3 = 0x7f0e020a;

        public static final int checkbox_container = 0x7f0e01d3;

        public static final int checkedImage = 0x7f0e0186;

        public static final int chk_dark = 0x7f0e0243;

        public static final int chk_dark_bg = 0x7f0e0242;

        public static final int chkbox1;

        public static final int city_list = 0x7f0e0125;

        public static final int classic = 0x7f0e008d;

        public static final int collapsed = 0x7f0e007c;

        public static final int color_picker_indicator = 0x7f0e00fe;

        public static final int colorful = 0x7f0e0043;

        public static final int colorpicker_indicator = 0x7f0e01c1;

        public static final int compose_recipient_block = 0x7f0e00df;

        public static final int content = 0x7f0e01cc;

        public static final int contentPanel = 0x7f0e00ae;

        public static final int content_container = 0x7f0e0238;

        public static final int content_layout = 0x7f0e02a3;

        public static final int content_view = 0x7f0e024a;

        public static final int control_container = 0x7f0e0176;

        public static final int control_view = 0x7f0e00ff;

        public static final int controlbarset = 0x7f0e01f2;

        public static final int counter = 0x7f0e0090;

        public static final int cover_dimension_view = 0x7f0e0216;

        public static final int cover_image_viewp = 0x7f0e0267;

        public static final int crop_cancel_btn = 0x7f0e0140;

        public static final int crop_done_btn = 0x7f0e0141;

        public static final int crop_image = 0x7f0e01a4;

        public static final int cropimage_viewgroup = 0x7f0e013d;

        public static final int curve_baselayout = 0x7f0e01c7;

        public static final int curve_rotate_bar = 0x7f0e01c8;

        public static final int custom = 0x7f0e00b2;

        public static final int customPanel = 0x7f0e00b1;

        public static final int customizedMode = 0x7f0e0053;

        public static final int cut_show_ui = 0x7f0e0151;

        public static final int dark = 0x7f0e0044;

        public static final int darkMode = 0x7f0e0050;

        public static final int dark_button1;

        public static final int dark_button2;

        public static final int dark_button3;

        public static final int dark_div1;

        public static final int dark_div2;

        public static final int darklist = 0x7f0e0058;

        public static final int datePicker = 0x7f0e00eb;

        public static final int day = 0x7f0e0227;

        public static final int day_28 = 0x7f0e022a;

        public static final int day_29 = 0x7f0e0229;

        public static final int day_31 = 0x7f0e0228;

        public static final int day_coat = 0x7f0e0226;

        public static final int day_label = 0x7f0e022b;

        public static final int defaultMode = 0x7f0e0051;

        public static final int default_height_center_vertical = 0x7f0e0063;

        public static final int desc = 0x7f0e02a5;

        public static final int description = 0x7f0e0218;

        public static final int deselect_all = 0x7f0e018a;

        public static final int dest = 0x7f0e00dd;

        public static final int destItem = 0x7f0e00dc;

        public static final int details_image_title;

        public static final int details_view_container;

        public static final int detailsview_image;

        public static final int dialogText = 0x7f0e0158;

        public static final int dialog_container = 0x7f0e01d1;

        public static final int discard = 0x7f0e01ba;

        public static final int display = 0x7f0e0261;

        public static final int divider = 0x7f0e013b;

        public static final int divider_end = 0x7f0e0064;

        public static final int divider_start = 0x7f0e0065;

        public static final int dlg_chkbox = 0x7f0e0245;

        public static final int dlg_chkbox_text = 0x7f0e0246;

        public static final int dlg_decription;

        public static final int dlg_message = 0x7f0e0244;

        public static final int dlg_options = 0x7f0e00c8;

        public static final int dlg_radio_button = 0x7f0e00c9;

        public static final int dlna_arrowdown_id;

        public static final int dlna_bottom_text_id;

        public static final int done = 0x7f0e01cf;

        public static final int done_button = 0x7f0e024e;

        public static final int down = 0x7f0e01bc;

        public static final int dragView = 0x7f0e0099;

        public static final int drag_item_cache = 0x7f0e00f0;

        public static final int draw = 0x7f0e0169;

        public static final int drawer_listview;

        public static final int drawer_title;

        public static final int dst_thumb = 0x7f0e017d;

        public static final int dst_thumb_border = 0x7f0e017b;

        public static final int dst_thumb_frame = 0x7f0e017c;

        public static final int edit = 0x7f0e0160;

        public static final int edit_album_name = 0x7f0e00e4;

        public static final int edit_event_date;

        public static final int edit_export_file_name = 0x7f0e0247;

        public static final int edit_gallery = 0x7f0e01c0;

        public static final int edit_grid_view = 0x7f0e00bf;

        public static final int edit_photo_date;

        public static final int edit_seekbar = 0x7f0e015d;

        public static final int edit_view = 0x7f0e014f;

        public static final int editor_ui_container = 0x7f0e0110;

        public static final int editor_ui_root_container = 0x7f0e010f;

        public static final int edittext_container = 0x7f0e00e8;

        public static final int effect3d_viewer_parent = 0x7f0e0161;

        public static final int effect_3dmcro_button = 0x7f0e0168;

        public static final int effects_luncher_pages = 0x7f0e0164;

        public static final int embededVideoHighlightLayoutp = 0x7f0e0262;

        public static final int empty;

        public static final int empty_music = 0x7f0e0287;

        public static final int empty_view = 0x7f0e0126;

        public static final int end = 0x7f0e0066;

        public static final int eraser_button = 0x7f0e012f;

        public static final int expanded = 0x7f0e007d;

        public static final int expnadable_indicator = 0x7f0e0289;

        public static final int file_operation_rename;

        public static final int filter_effects = 0x7f0e017e;

        public static final int filter_fragment_container = 0x7f0e01b1;

        public static final int first_line = 0x7f0e0067;

        public static final int fit_system_windows = 0x7f0e01a7;

        public static final int fitsSystemWindowsLayout = 0x7f0e016a;

        public static final int fitsSystemWindows_layout = 0x7f0e015b;

        public static final int fixed_thumbnail_image_1 = 0x7f0e01ff;

        public static final int fixed_thumbnail_image_2 = 0x7f0e0200;

        public static final int fixed_thumbnail_image_3 = 0x7f0e0201;

        public static final int fixed_thumbnail_image_4 = 0x7f0e0202;

        public static final int fixed_thumbnail_image_5 = 0x7f0e0203;

        public static final int fixed_thumbnail_image_list = 0x7f0e01fe;

        public static final int focus = 0x7f0e0182;

        public static final int focus_indicator = 0x7f0e0163;

        public static final int folder_name;

        public static final int folder_name_listitem = 0x7f0e01ed;

        public static final int foot = 0x7f0e009e;

        public static final int footer;

        public static final int footer_crop = 0x7f0e013f;

        public static final int footer_line = 0x7f0e0068;

        public static final int foreground = 0x7f0e01be;

        public static final int foreground_container = 0x7f0e0112;

        public static final int foreground_show_ui = 0x7f0e017f;

        public static final int fragment_container = 0x7f0e0180;

        public static final int frame = 0x7f0e0096;

        public static final int frame_selected = 0x7f0e0187;

        public static final int from = 0x7f0e011d;

        public static final int full = 0x7f0e0045;

        public static final int full_screen_object_container = 0x7f0e010c;

        public static final int full_screen_preview_container = 0x7f0e010d;

        public static final int full_screen_preview_image = 0x7f0e010e;

        public static final int fullscreen = 0x7f0e0137;

        public static final int fullscreen_button;

        public static final int galleries = 0x7f0e0190;

        public static final int gallery_container = 0x7f0e019d;

        public static final int gallery_footer_group = 0x7f0e01b0;

        public static final int gallery_sliding_footer_container;

        public static final int gallery_view_root;

        public static final int gl_view = 0x7f0e01a5;

        public static final int gpmusicpicker_listitem = 0x7f0e0259;

        public static final int gradient_effect = 0x7f0e026f;

        public static final int gradient_effect_2 = 0x7f0e0270;

        public static final int gradient_mask = 0x7f0e027f;

        public static final int grayscale = 0x7f0e008e;

        public static final int grid_photo = 0x7f0e009d;

        public static final int grid_view = 0x7f0e0283;

        public static final int gridview = 0x7f0e009c;

        public static final int group_listview = 0x7f0e028a;

        public static final int headergridview_gridview;

        public static final int headergridview_header;

        public static final int hidden = 0x7f0e007e;

        public static final int hide_system_ui = 0x7f0e0157;

        public static final int highlight_more_btn = 0x7f0e0273;

        public static final int highlight_more_btn_body = 0x7f0e0272;

        public static final int highlight_volume_btn = 0x7f0e0275;

        public static final int highlight_volume_btn_body = 0x7f0e0274;

        public static final int hintlabel = 0x7f0e0116;

        public static final int hintview = 0x7f0e0115;

        public static final int holo_dark = 0x7f0e0081;

        public static final int holo_light = 0x7f0e0082;

        public static final int horizontal = 0x7f0e0039;

        public static final int host_intro;

        public static final int hour_label = 0x7f0e0230;

        public static final int hour_table_view = 0x7f0e022f;

        public static final int htc_expandable_indicator = 0x7f0e000b;

        public static final int htc_list_item = 0x7f0e0251;

        public static final int htc_list_item_bottom_round = 0x7f0e000c;

        public static final int htc_list_item_one_line_centered_text;

        public static final int htc_list_item_top_round = 0x7f0e000d;

        public static final int hybrid = 0x7f0e0077;

        public static final int icon = 0x7f0e0094;

        public static final int iconBg = 0x7f0e01c4;

        public static final int iconImage = 0x7f0e0185;

        public static final int icon_overlay = 0x7f0e00a5;

        public static final int image = 0x7f0e00a4;

        public static final int image1;

        public static final int image2;

        public static final int imageButton = 0x7f0e0092;

        public static final int imageView = 0x7f0e013e;

        public static final int image_container = 0x7f0e0199;

        public static final int image_gif_preview;

        public static final int image_last_screen;

        public static final int image_layout = 0x7f0e02a4;

        public static final int image_match_sub_title;

        public static final int image_match_title;

        public static final int imageview_screenshot = 0x7f0e0217;

        public static final int imageview_screenshot_glview = 0x7f0e0215;

        public static final int imgButton = 0x7f0e0253;

        public static final int img_1x1 = 0x7f0e00ed;

        public static final int img_base = 0x7f0e00ec;

        public static final int img_container = 0x7f0e014e;

        public static final int indicator = 0x7f0e013c;

        public static final int indicator_1 = 0x7f0e01a1;

        public static final int indicator_2 = 0x7f0e01a2;

        public static final int indicator_3 = 0x7f0e01a3;

        public static final int indicator_bg = 0x7f0e013a;

        public static final int indicator_title = 0x7f0e027e;

        public static final int indicators = 0x7f0e01a0;

        public static final int input_field = 0x7f0e00e1;

        public static final int intensity = 0x7f0e016f;

        public static final int intensityFragment = 0x7f0e016c;

        public static final int intensitySeekBar = 0x7f0e016d;

        public static final int item_deselectall = 0x7f0e02ce;

        public static final int item_length = 0x7f0e028e;

        public static final int keepMediumHeightMode = 0x7f0e0054;

        public static final int label = 0x7f0e00e0;

        public static final int large = 0x7f0e007f;

        public static final int layout = 0x7f0e023c;

        public static final int layout2 = 0x7f0e023f;

        public static final int layout_fragment_container = 0x7f0e0120;

        public static final int left = 0x7f0e003e;

        public static final int leftSpacer = 0x7f0e0012;

        public static final int left_indicator = 0x7f0e0294;

        public static final int left_text = 0x7f0e024f;

        public static final int light = 0x7f0e0046;

        public static final int lightFull = 0x7f0e0047;

        public static final int limited_selected_clip_view = 0x7f0e0249;

        public static final int list;

        public static final int listItem = 0x7f0e00d4;

        public static final int list_album = 0x7f0e0097;

        public static final int list_divider = 0x7f0e02a6;

        public static final int list_item_text;

        public static final int list_item_thumbnail;

        public static final int list_view_bottom_message_view;

        public static final int list_view_folder_indicator;

        public static final int listitem = 0x7f0e028c;

        public static final int listitem_checkbox = 0x7f0e028d;

        public static final int listitem_separator;

        public static final int listitem_text = 0x7f0e025b;

        public static final int listview;

        public static final int listview_content_layout = 0x7f0e0107;

        public static final int loading_indicator = 0x7f0e0297;

        public static final int loading_txt = 0x7f0e027c;

        public static final int loadingp = 0x7f0e027a;

        public static final int loadingp_progress = 0x7f0e027b;

        public static final int logo = 0x7f0e00c0;

        public static final int mRelativeLayout = 0x7f0e01b8;

        public static final int main = 0x7f0e009a;

        public static final int mainLayout = 0x7f0e028b;

        public static final int mainView;

        public static final int mainview_root;

        public static final int mapview = 0x7f0e0127;

        public static final int marker_Button = 0x7f0e012e;

        public static final int mask = 0x7f0e02a9;

        public static final int mask_switch = 0x7f0e01c2;

        public static final int match_parent = 0x7f0e0088;

        public static final int menu_add_tag;

        public static final int menu_add_to_album;

        public static final int menu_broadcast = 0x7f0e02d0;

        public static final int menu_comments = 0x7f0e02ba;

        public static final int menu_copy_to;

        public static final int menu_crop;

        public static final int menu_delete;

        public static final int menu_download;

        public static final int menu_edit_date;

        public static final int menu_edit_photo;

        public static final int menu_google_cloud_print;

        public static final int menu_group_landscape_only_2 = 0x7f0e02d2;

        public static final int menu_group_refresh = 0x7f0e02d1;

        public static final int menu_group_required = 0x7f0e02cf;

        public static final int menu_group_set_clips = 0x7f0e02d4;

        public static final int menu_hide_caption = 0x7f0e02bc;

        public static final int menu_hide_description = 0x7f0e02be;

        public static final int menu_move_to;

        public static final int menu_print_studio;

        public static final int menu_properties;

        public static final int menu_properties_for_protection;

        public static final int menu_refresh;

        public static final int menu_remove_tag;

        public static final int menu_rename;

        public static final int menu_rename_tag;

        public static final int menu_rotate;

        public static final int menu_save = 0x7f0e02d3;

        public static final int menu_save_to_my_favorite;

        public static final int menu_set_end_clip = 0x7f0e02d6;

        public static final int menu_set_start_clip = 0x7f0e02d5;

        public static final int menu_setas;

        public static final int menu_settings;

        public static final int menu_share;

        public static final int menu_share_photo_link = 0x7f0e02b8;

        public static final int menu_show_caption = 0x7f0e02bb;

        public static final int menu_show_description = 0x7f0e02bd;

        public static final int menu_show_on_map;

        public static final int menu_slideshow = 0x7f0e02ad;

        public static final int menu_view_folder;

        public static final int menu_view_photo;

        public static final int menu_view_video;

        public static final int menu_visual_search;

        public static final int mesh_surfaceview = 0x7f0e0167;

        public static final int message = 0x7f0e00b0;

        public static final int minute_label = 0x7f0e0232;

        public static final int minute_table_view = 0x7f0e0231;

        public static final int mode_alwaysbottom = 0x7f0e004d;

        public static final int mode_alwaysright = 0x7f0e004e;

        public static final int mode_dark = 0x7f0e0036;

        public static final int mode_default = 0x7f0e004f;

        public static final int mode_full = 0x7f0e0037;

        public static final int mode_light = 0x7f0e0038;

        public static final int monochrome = 0x7f0e008f;

        public static final int month = 0x7f0e0224;

        public static final int month_coat = 0x7f0e0223;

        public static final int month_label = 0x7f0e0225;

        public static final int more1_text = 0x7f0e0240;

        public static final int more2_text = 0x7f0e0241;

        public static final int more_text = 0x7f0e023e;

        public static final int music_album_art = 0x7f0e025a;

        public static final int music_button = 0x7f0e025e;

        public static final int music_next = 0x7f0e025f;

        public static final int music_picker_framelayout = 0x7f0e0254;

        public static final int music_picker_listview = 0x7f0e024c;

        public static final int music_text = 0x7f0e025d;

        public static final int my_table_view = 0x7f0e011a;

        public static final int name = 0x7f0e0181;

        public static final int nearby_place_list = 0x7f0e00c1;

        public static final int new_place_name = 0x7f0e00ba;

        public static final int next = 0x7f0e01ce;

        public static final int noRimMultiply = 0x7f0e004b;

        public static final int none = 0x7f0e004c;

        public static final int normal = 0x7f0e0078;

        public static final int notificationLayout = 0x7f0e021d;

        public static final int object_bounds_view = 0x7f0e0204;

        public static final int object_image_item_layout = 0x7f0e0205;

        public static final int object_list_view = 0x7f0e0207;

        public static final int okayButton = 0x7f0e0258;

        public static final int onscreen_bar_drm = 0x7f0e01ea;

        public static final int onscreen_bar_drm_top_divider;

        public static final int onscreen_bar_drm_txt_1x1;

        public static final int overflowView = 0x7f0e0015;

        public static final int overlap_layout = 0x7f0e029f;

        public static final int overlay = 0x7f0e01c5;

        public static final int overlay_color = 0x7f0e02a7;

        public static final int owner_listitem = 0x7f0e0239;

        public static final int owner_listitem_text1 = 0x7f0e023a;

        public static final int padding1 = 0x7f0e00b5;

        public static final int padding2 = 0x7f0e0016;

        public static final int padding3 = 0x7f0e00b7;

        public static final int page_indicator = 0x7f0e0017;

        public static final int page_intro_image1;

        public static final int page_intro_text1;

        public static final int page_intro_title;

        public static final int page_intro_title_gallery = 0x7f0e001b;

        public static final int page_intro_title_htc = 0x7f0e001c;

        public static final int page_viewer = 0x7f0e001d;

        public static final int pager = 0x7f0e019f;

        public static final int pager_layout = 0x7f0e019e;

        public static final int panning_hint_text = 0x7f0e0144;

        public static final int panorama_viewer;

        public static final int panorama_viewer_capture_button;

        public static final int panorama_viewer_capture_button_layout;

        public static final int parentPanel = 0x7f0e00a9;

        public static final int pen = 0x7f0e016e;

        public static final int pen_action = 0x7f0e0133;

        public static final int pen_button = 0x7f0e012b;

        public static final int pen_menu = 0x7f0e0130;

        public static final int pen_shadow = 0x7f0e0132;

        public static final int pen_size = 0x7f0e0101;

        public static final int pen_type = 0x7f0e0131;

        public static final int pencil_button = 0x7f0e012c;

        public static final int photo = 0x7f0e011c;

        public static final int photo_indicator = 0x7f0e0123;

        public static final int photo_selected_indicator = 0x7f0e0124;

        public static final int pic = 0x7f0e01d2;

        public static final int place_candidate_name = 0x7f0e00c2;

        public static final int place_photo = 0x7f0e0122;

        public static final int play_status_btn = 0x7f0e0277;

        public static final int play_status_maskp = 0x7f0e0276;

        public static final int playback_texture_view;

        public static final int popupMenuMode = 0x7f0e0055;

        public static final int portrait_controller_container = 0x7f0e026e;

        public static final int presetName = 0x7f0e00c4;

        public static final int previewProgressBarp = 0x7f0e0271;

        public static final int preview_stroke = 0x7f0e0129;

        public static final int primary = 0x7f0e0069;

        public static final int primary_text = 0x7f0e0184;

        public static final int production = 0x7f0e0083;

        public static final int progress = 0x7f0e0095;

        public static final int progress_bar = 0x7f0e0222;

        public static final int progress_bar_frame = 0x7f0e0221;

        public static final int progress_percent = 0x7f0e00b9;

        public static final int progress_text = 0x7f0e021f;

        public static final int publish = 0x7f0e0219;

        public static final int publish_check = 0x7f0e021b;

        public static final int publish_text = 0x7f0e021a;

        public static final int pureLight = 0x7f0e0048;

        public static final int quicktip_close_image = 0x7f0e00f8;

        public static final int quicktip_close_text = 0x7f0e00fa;

        public static final int quicktip_frame = 0x7f0e00f4;

        public static final int quicktip_image = 0x7f0e00f7;

        public static final int quicktip_image_section = 0x7f0e00f6;

        public static final int quicktip_text = 0x7f0e00f9;

        public static final int radio = 0x7f0e025c;

        public static final int radioBtn = 0x7f0e00de;

        public static final int radio_btn;

        public static final int radio_button;

        public static final int radiobtn = 0x7f0e0198;

        public static final int receiverList_img_to = 0x7f0e001f;

        public static final int receiverList_inputfield_to = 0x7f0e00e2;

        public static final int recipientBtn = 0x7f0e011e;

        public static final int recipient_container_to = 0x7f0e00e3;

        public static final int redo = 0x7f0e0135;

        public static final int refocus_frame = 0x7f0e01c6;

        public static final int reminder_panel = 0x7f0e0111;

        public static final int reset = 0x7f0e0153;

        public static final int restore_chronological_order = 0x7f0e02cd;

        public static final int right = 0x7f0e003f;

        public static final int rightSpacer = 0x7f0e0020;

        public static final int right_indicator = 0x7f0e0295;

        public static final int rootView = 0x7f0e00a2;

        public static final int sandbox = 0x7f0e0084;

        public static final int satellite = 0x7f0e0079;

        public static final int save = 0x7f0e00bd;

        public static final int screenshot = 0x7f0e00fb;

        public static final int scrollView = 0x7f0e00af;

        public static final int scroll_view = 0x7f0e0103;

        public static final int search_list = 0x7f0e010b;

        public static final int second_label = 0x7f0e0234;

        public static final int second_table_view = 0x7f0e0233;

        public static final int secondary = 0x7f0e006a;

        public static final int secondary1 = 0x7f0e0298;

        public static final int secondary2 = 0x7f0e0299;

        public static final int secondary3 = 0x7f0e029a;

        public static final int secondary4 = 0x7f0e029b;

        public static final int secondary5 = 0x7f0e029c;

        public static final int secondary6 = 0x7f0e029d;
    }
}
