package com.htc.album;

public final class R {

    public static final class style {
        public static final int HtcGridView;

        public static final int HtcListView;

        public static final int automotive_random_access_s;

        public static final int b_button_primary_l;

        public static final int darklist_primary_m;

        public static final int fixed_darklist_primary_s;

        public static final int fixed_gallery_04;

        public static final int fixed_info_primary_s;

        public static final int fixed_info_primary_xl;

        public static final int fixed_list_body_xl;

        public static final int fixed_list_secondary_xxs;

        public static final int fixed_notification_info_m;

        public static final int fixed_separator_primary_m;

        public static final int fixed_title_secondary_xl;

        public static final int fixed_video_highlight_04;

        public static final int fixed_video_highlight_05;

        public static final int gallery_Theme_Override_NoFakeScreen_NoWindBackground;

        public static final int gallery_Theme_Override_NoWindBackground;

        public static final int gallery_Theme_Override_Translucent;

        public static final int list_primary_m;

        public static final int list_secondary_m;

        public static final int vh_EditTextStyle = 0x7f0301ff;

        public static final int vh_EditZero = 0x7f030200;

        public static final int vh_FakeZero = 0x7f030201;

        public static final int vh_FriendContentAvailableAnimation = 0x7f030202;

        public static final int vh_RealZero = 0x7f030203;

        public static final int vh_Theme_Dialog_without_app_name = 0x7f030204;

        public static final int vh_Transparent = 0x7f030205;

        public static final int vh_VHCategoryThree = 0x7f030206;

        public static final int vh_VHCategoryZoe = 0x7f030207;

        public static final int vh_transparent_activity = 0x7f030208;

        public static final int video_highlight_01 = 0x7f030209;

        public static final int video_highlight_02 = 0x7f03020a;

        public static final int video_highlight_03 = 0x7f03020b;

        public static final int video_highlight_04 = 0x7f03020c;

        public static final int video_highlight_05 = 0x7f03020d;

        public static final int vs_Theme = 0x7f03020e;

        public static final int vs_Theme_base = 0x7f03020f;

        public static final int vs_Theme_base_NoWindBackground = 0x7f030210;

        public static final int zero_dummy_style = 0x7f030211;

        static {
            HtcGridView = 0x7f030061;
            HtcListView = 0x7f030066;
            automotive_random_access_s = 0x7f0300b6;
            b_button_primary_l = 0x7f0300ba;
            darklist_primary_m = 0x7f0300d4;
            fixed_darklist_primary_s = 0x7f030117;
            fixed_gallery_04 = 0x7f030129;
            fixed_info_primary_s = 0x7f03012c;
            fixed_info_primary_xl = 0x7f03012d;
            fixed_list_body_xl = 0x7f030143;
            fixed_list_secondary_xxs = 0x7f030157;
            fixed_notification_info_m = 0x7f03015b;
            fixed_separator_primary_m = 0x7f030168;
            fixed_title_secondary_xl = 0x7f030180;
            fixed_video_highlight_04 = 0x7f030186;
            fixed_video_highlight_05 = 0x7f030187;
            gallery_Theme_Override_NoFakeScreen_NoWindBackground = 0x7f030194;
            gallery_Theme_Override_NoWindBackground = 0x7f030195;
            gallery_Theme_Override_Translucent = 0x7f030196;
            list_primary_m = 0x7f0301bd;
            list_secondary_m = 0x7f0301c9;
        }
    }

    public static final class string {
        public static final int DLNA_CONNECTION_FAILED_CONTENT;

        public static final int DLNA_WIFI_DISABLE;

        public static final int accessibility_tap_action = 0x7f100002;

        public static final int action_settings = 0x7f100003;

        public static final int actionbar_draw = 0x7f100004;

        public static final int actionbar_text_drag_custom = 0x7f100005;

        public static final int actionbar_text_drag_rearrange = 0x7f100006;

        public static final int actionbar_text_drag_rearrange_custom = 0x7f100007;

        public static final int actionbar_text_drag_rearrange_remove = 0x7f100008;

        public static final int actionbar_text_drag_rearrange_remove_custom = 0x7f100009;

        public static final int actionbar_title_name_effects = 0x7f10000a;

        public static final int actionbar_title_name_filters = 0x7f10000b;

        public static final int actionbar_title_name_frames = 0x7f10000c;

        public static final int add_comments = 0x7f10000d;

        public static final int album_2d_saved_to_toast = 0x7f10000e;

        public static final int album_exists;

        public static final int album_saved_to_toast = 0x7f100010;

        public static final int albummapview_add_new_place = 0x7f100011;

        public static final int albummapview_app_name = 0x7f100012;

        public static final int albummapview_browse_on_map = 0x7f100013;

        public static final int albummapview_comm_common_string_alert_unable_to_connect_msg = 0x7f100014;

        public static final int albummapview_comm_common_string_alert_unable_to_connect_title = 0x7f100015;

        public static final int albummapview_comm_deselect_all = 0x7f100016;

        public static final int albummapview_comm_dl_close = 0x7f100017;

        public static final int albummapview_comm_dl_settings = 0x7f100018;

        public static final int albummapview_comm_nn_camera = 0x7f100019;

        public static final int albummapview_comm_search_editor_hint = 0x7f10001a;

        public static final int albummapview_comm_select_all = 0x7f10001b;

        public static final int albummapview_comm_st_updating = 0x7f10001c;

        public static final int albummapview_comm_va_cancel = 0x7f10001d;

        public static final int albummapview_comm_va_save = 0x7f10001e;

        public static final int albummapview_edit_location = 0x7f10001f;

        public static final int albummapview_edit_place_title = 0x7f100020;

        public static final int albummapview_find_similar = 0x7f100021;

        public static final int albummapview_internal_memory_low = 0x7f100022;

        public static final int albummapview_map_category = 0x7f100023;

        public static final int albummapview_new_place = 0x7f100024;

        public static final int albummapview_no_nearby_place_found = 0x7f100025;

        public static final int albummapview_no_network_for_searching_place = 0x7f100026;

        public static final int albummapview_no_photo_found = 0x7f100027;

        public static final int albummapview_no_video_found = 0x7f100028;

        public static final int albummapview_photo_picker_title = 0x7f100029;

        public static final int albummapview_place_tab_title = 0x7f10002a;

        public static final int albummapview_rename_place = 0x7f10002b;

        public static final int albummapview_searching_for_places = 0x7f10002c;

        public static final int albummapview_tap_to_edit_location = 0x7f10002d;

        public static final int am = 0x7f10002e;

        public static final int app_name_htc_hdk_lib1_panoviewer = 0x7f10002f;

        public static final int auto_user_select_content = 0x7f100030;

        public static final int auto_user_select_content_title = 0x7f100031;

        public static final int bad_media = 0x7f100032;

        public static final int beauty_tooltip = 0x7f100033;

        public static final int bl_appId = 0x7f100034;

        public static final int bl_trackingId = 0x7f100035;

        public static final int browse_my_library = 0x7f100036;

        public static final int browse_zoe_library = 0x7f100037;

        public static final int button_continue = 0x7f100038;

        public static final int button_finish = 0x7f100039;

        public static final int button_hide_caption = 0x7f10003a;

        public static final int button_hide_description = 0x7f10003b;

        public static final int button_save = 0x7f10003c;

        public static final int button_save_num = 0x7f10003d;

        public static final int button_show_caption = 0x7f10003e;

        public static final int button_show_description = 0x7f10003f;

        public static final int cant_preview_play = 0x7f100040;

        public static final int carousel_title = 0x7f100041;

        public static final int check_box_text_effect_on = 0x7f100042;

        public static final int check_friends_content = 0x7f100043;

        public static final int check_p2p_content = 0x7f100044;

        public static final int checkbox_dont_show_again = 0x7f100045;

        public static final int choose_any_clip = 0x7f100046;

        public static final int choose_end_clip = 0x7f100047;

        public static final int choose_photo_to_delete;

        public static final int choose_photo_to_remove;

        public static final int choose_start_clip = 0x7f10004a;

        public static final int choose_start_end_clips = 0x7f10004b;

        public static final int clear_start_end_clips = 0x7f10004c;

        public static final int click_to_share_via = 0x7f10004d;

        public static final int clips_deleted = 0x7f10004e;

        public static final int clips_limit_message = 0x7f10004f;

        public static final int clips_limit_title = 0x7f100050;

        public static final int cloud_folder_description = 0x7f100051;

        public static final int collapse_all;

        public static final int collections_view_title;

        public static final int common_google_play_services_enable_button = 0x7f100054;

        public static final int common_google_play_services_enable_text = 0x7f100055;

        public static final int common_google_play_services_enable_title = 0x7f100056;

        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f100057;

        public static final int common_google_play_services_install_button = 0x7f100058;

        public static final int common_google_play_services_install_text_phone = 0x7f100059;

        public static final int common_google_play_services_install_text_tablet = 0x7f10005a;

        public static final int common_google_play_services_install_title = 0x7f10005b;

        public static final int common_google_play_services_invalid_account_text = 0x7f10005c;

        public static final int common_google_play_services_invalid_account_title = 0x7f10005d;

        public static final int common_google_play_services_needs_enabling_title = 0x7f10005e;

        public static final int common_google_play_services_network_error_text = 0x7f10005f;

        public static final int common_google_play_services_network_error_title = 0x7f100060;

        public static final int common_google_play_services_notification_needs_installation_title = 0x7f100061;

        public static final int common_google_play_services_notification_needs_update_title = 0x7f100062;

        public static final int common_google_play_services_notification_ticker = 0x7f100063;

        public static final int common_google_play_services_unknown_issue = 0x7f100064;

        public static final int common_google_play_services_unsupported_date_text = 0x7f100065;

        public static final int common_google_play_services_unsupported_text = 0x7f100066;

        public static final int common_google_play_services_unsupported_title = 0x7f100067;

        public static final int common_google_play_services_update_button = 0x7f100068;

        public static final int common_google_play_services_update_text = 0x7f100069;

        public static final int common_google_play_services_update_title = 0x7f10006a;

        public static final int common_signin_button_text = 0x7f10006b;

        public static final int common_signin_button_text_long = 0x7f10006c;

        public static final int common_string_hint_search_people = 0x7f10006d;

        public static final int common_string_open_contact = 0x7f10006e;

        public static final int common_string_save_to_existing_contact = 0x7f10006f;

        public static final int common_string_save_to_people = 0x7f100070;

        public static final int common_string_share_title = 0x7f100071;

        public static final int communications_problem;

        public static final int confirm_delete_all_message;

        public static final int confirm_delete_content_message = 0x7f100074;

        public static final int confirm_delete_message;

        public static final int confirm_remove_all_message;

        public static final int content = 0x7f100077;

        public static final int content_desc_album_image = 0x7f100078;

        public static final int content_desc_gradient_mask = 0x7f100079;

        public static final int content_desc_grid_image = 0x7f10007a;

        public static final int content_desc_overlay_icon = 0x7f10007b;

        public static final int create_album_folder;

        public static final int crop_label = 0x7f10007d;

        public static final int crop_save_text;

        public static final int cut_footer_btn_name_copyto = 0x7f10007f;

        public static final int cut_footer_btn_name_paste = 0x7f100080;

        public static final int cut_footer_btn_name_save = 0x7f100081;

        public static final int cut_page_mask_done_toast = 0x7f100082;

        public static final int cut_page_toast = 0x7f100083;

        public static final int cut_paste_tip_dialog_body = 0x7f100084;

        public static final int cut_paste_tip_dialog_checkbox_label = 0x7f100085;

        public static final int cut_paste_tip_dialog_title = 0x7f100086;

        public static final int debugFacebookAppId = 0x7f100087;

        public static final int default_checkbox = 0x7f100088;

        public static final int default_message = 0x7f100089;

        public static final int delete_content_title = 0x7f10008a;

        public static final int deleting;

        public static final int deselect_all_contents = 0x7f10008c;

        public static final int deselect_all_friends = 0x7f10008d;

        public static final int deselectall = 0x7f10008e;

        public static final int details_fps = 0x7f10008f;

        public static final int details_hms;

        public static final int details_image_latitude;

        public static final int details_image_location;

        public static final int details_image_longitude;

        public static final int details_kbps;

        public static final int details_mbps;

        public static final int details_ms;

        public static final int details_panel_title;

        public static final int details_photo_whitebalance_auto;

        public static final int details_photo_whitebalance_manual;

        public static final int dialog_btn_text_discard = 0x7f10009a;

        public static final int dialog_continuous_shot_error_message_can_not_change_cover;

        public static final int dialog_continuous_shot_error_message_can_not_expand;

        public static final int dialog_continuous_shot_error_messagee_can_not_delete_cover;

        public static final int dialog_continuous_shot_error_title_can_not_change_cover;

        public static final int dialog_continuous_shot_error_title_can_not_delete_cover;

        public static final int dialog_continuous_shot_error_title_can_not_expand;

        public static final int dialog_continuous_shot_expand_message;

        public static final int dialog_continuous_shot_expand_no_ask_message;

        public static final int dialog_continuous_shot_expand_title;

        public static final int dialog_msg_loading = 0x7f1000a4;

        public static final int dialog_msg_network_unavailable = 0x7f1000a5;

        public static final int dialog_msg_please_wait = 0x7f1000a6;

        public static final int dialog_name_complete_action = 0x7f1000a7;

        public static final int dialog_save_best_shot_message;

        public static final int dialog_save_best_shot_title;

        public static final int dialog_title = 0x7f1000aa;

        public static final int dialog_title_low_storage_space_message;

        public static final int dialog_title_low_storage_space_title;

        public static final int dialog_title_network_unavailable = 0x7f1000ad;

        public static final int dimension_plus_dlg_title;

        public static final int dimension_plus_share_as_file;

        public static final int dimension_plus_share_as_file_msg;

        public static final int dimension_plus_share_as_link;

        public static final int dimension_plus_share_as_link_msg;

        public static final int dimension_plus_share_description;

        public static final int dlg_choice_get_location;

        public static final int dlg_message_tips;

        public static final int dlg_msg_converting_zoe_multiple;

        public static final int dlg_msg_converting_zoe_single;

        public static final int dlg_option_share_zoe_image;

        public static final int dlg_option_share_zoe_video;

        public static final int dlg_title_share_zoe;

        public static final int dlg_title_tips;

        public static final int dlna_authorization_fail_dms;

        public static final int dlna_authorization_fail_title;

        public static final int dlna_browser_content_fail;

        public static final int dlna_load_more_page = 0x7f1000bf;

        public static final int dlna_load_more_page2;

        public static final int dlna_loading_content;

        public static final int dlna_media_browse_list_text_1;

        public static final int dlna_media_servers;

        public static final int dlna_no_content;

        public static final int dlna_no_server;

        public static final int dlna_search_server;

        public static final int dlna_unable_to_connect;

        public static final int dmc_buffering;

        public static final int dmc_cannot_play = 0x7f1000c9;

        public static final int dmc_cannot_play_low_storage;

        public static final int dmc_connecting = 0x7f1000cb;

        public static final int dmc_dmr_no_response;

        public static final int dmc_dmr_nopause;

        public static final int dmc_dmr_waiting;

        public static final int dmc_notification_photo_control;

        public static final int dmc_renderer_not_support;

        public static final int dmc_title_photo;

        public static final int dmc_title_sub;

        public static final int dmr_cannot_play;

        public static final int dmr_gone;

        public static final int dms_gone;

        public static final int done = 0x7f1000d6;

        public static final int download_contents = 0x7f1000d7;

        public static final int downloading_shared_chips = 0x7f1000d8;

        public static final int drawingboard_app_name = 0x7f1000d9;

        public static final int drawingboard_comm_st_processing = 0x7f1000da;

        public static final int drawingboard_comm_st_storage_full = 0x7f1000db;

        public static final int drawingboard_comm_va_discard = 0x7f1000dc;

        public static final int drawingboard_comm_va_done = 0x7f1000dd;

        public static final int drawingboard_comm_va_save = 0x7f1000de;

        public static final int drm_begin_date;

        public static final int drm_display_use;

        public static final int drm_end_date;

        public static final int drm_protect_status;

        public static final int drm_protection_can_forward;

        public static final int drm_protection_can_not_forward;

        public static final int drm_protection_constraint_none;

        public static final int drm_protection_title_text;

        public static final int drm_protections_info;

        public static final int dual_lens_init_fail = 0x7f1000e8;

        public static final int duo_share_add_description = 0x7f1000e9;

        public static final int duo_share_app_name = 0x7f1000ea;

        public static final int duo_share_app_title = 0x7f1000eb;

        public static final int duo_share_common_dl_close = 0x7f1000ec;

        public static final int duo_share_common_dl_settings = 0x7f1000ed;

        public static final int duo_share_common_ls_connection_prompt = 0x7f1000ee;

        public static final int duo_share_common_st_unable_connect = 0x7f1000ef;

        public static final int duo_share_common_va_ok = 0x7f1000f0;

        public static final int duo_share_dimension_plus = 0x7f1000f1;

        public static final int duo_share_dimension_plus_ori_title = 0x7f1000f2;

        public static final int duo_share_duoexpoter_dimension_plus = 0x7f1000f3;

        public static final int duo_share_duoexpoter_foregrounder = 0x7f1000f4;

        public static final int duo_share_duoexpoter_ufocus = 0x7f1000f5;

        public static final int duo_share_export_cancel_upload_msg = 0x7f1000f6;

        public static final int duo_share_export_cancel_upload_negtive_button = 0x7f1000f7;

        public static final int duo_share_export_cancel_upload_positive_button = 0x7f1000f8;

        public static final int duo_share_export_cancel_upload_title = 0x7f1000f9;

        public static final int duo_share_export_click_here = 0x7f1000fa;

        public static final int duo_share_export_copyright = 0x7f1000fb;

        public static final int duo_share_export_dialog_msg = 0x7f1000fc;

        public static final int duo_share_export_dialog_title = 0x7f1000fd;

        public static final int duo_share_export_exceed_cloud_quota = 0x7f1000fe;

        public static final int duo_share_export_failed_generate_static_image = 0x7f1000ff;

        public static final int duo_share_export_failed_invalid_image = 0x7f100100;

        public static final int duo_share_export_manage_note = 0x7f100101;

        public static final int duo_share_export_no_exist_task = 0x7f100102;

        public static final int duo_share_export_privacy = 0x7f100103;

        public static final int duo_share_export_signin_failed = 0x7f100104;

        public static final int duo_share_export_terms = 0x7f100105;

        public static final int duo_share_export_upload_files_failed = 0x7f100106;

        public static final int duo_share_footer_cancel = 0x7f100107;

        public static final int duo_share_footer_next = 0x7f100108;

        public static final int duo_share_foregrounder = 0x7f100109;

        public static final int duo_share_foregrounder_ori_title = 0x7f10010a;

        public static final int duo_share_hint_view_3d_effect_gyro = 0x7f10010b;

        public static final int duo_share_hint_view_3d_effect_mouse = 0x7f10010c;

        public static final int duo_share_hint_view_3d_effect_touch = 0x7f10010d;

        public static final int duo_share_hint_view_ufocus_refocus = 0x7f10010e;

        public static final int duo_share_notifcation_msg_post_by_intent = 0x7f10010f;

        public static final int duo_share_notifcation_title_post_by_intent = 0x7f100110;

        public static final int duo_share_notification_msg_complete = 0x7f100111;

        public static final int duo_share_notification_msg_error_general = 0x7f100112;

        public static final int duo_share_notification_sync_note_update_secondline_message = 0x7f100113;

        public static final int duo_share_notification_title_complete = 0x7f100114;

        public static final int duo_share_notification_title_upload = 0x7f100115;

        public static final int duo_share_publish_description_maximum_warning = 0x7f100116;

        public static final int duo_share_separator_share_to_text = 0x7f100117;

        public static final int duo_share_share_note_progress_title = 0x7f100118;

        public static final int duo_share_task_ongoing_hint = 0x7f100119;

        public static final int duo_share_title_upload_fail = 0x7f10011a;

        public static final int duo_share_txt_progress = 0x7f10011b;

        public static final int duo_share_txt_upload = 0x7f10011c;

        public static final int duo_share_ufocus = 0x7f10011d;

        public static final int duo_share_ufocus_ori_title = 0x7f10011e;

        public static final int duo_share_web_primary_title = 0x7f10011f;

        public static final int duo_share_web_sub_title = 0x7f100120;

        public static final int duo_share_web_webgl_error = 0x7f100121;

        public static final int edit_photo = 0x7f100122;

        public static final int editor_export_done_toast = 0x7f100123;

        public static final int editor_no_project = 0x7f100124;

        public static final int edittext_new_album = 0x7f100125;

        public static final int end_broadcast = 0x7f100126;

        public static final int end_remix = 0x7f100127;

        public static final int end_replay = 0x7f100128;

        public static final int enhancer_comm_btn_cancel = 0x7f100129;

        public static final int enhancer_comm_dialog_button_cancel = 0x7f10012a;

        public static final int enhancer_comm_dialog_button_ok = 0x7f10012b;

        public static final int enhancer_comm_dl_ok = 0x7f10012c;

        public static final int enhancer_comm_next = 0x7f10012d;

        public static final int enhancer_comm_nn_brightness = 0x7f10012e;

        public static final int enhancer_comm_nn_camera = 0x7f10012f;

        public static final int enhancer_comm_nn_gallery = 0x7f100130;

        public static final int enhancer_comm_nn_keyguard_screen_keyboard_back = 0x7f100131;

        public static final int enhancer_comm_nn_link = 0x7f100132;

        public static final int enhancer_comm_nn_opacity = 0x7f100133;

        public static final int enhancer_comm_nn_other = 0x7f100134;

        public static final int enhancer_comm_nn_photo = 0x7f100135;

        public static final int enhancer_comm_nn_temperature = 0x7f100136;

        public static final int enhancer_comm_no_SD_card = 0x7f100137;

        public static final int enhancer_comm_st_custom = 0x7f100138;

        public static final int enhancer_comm_st_large = 0x7f100139;

        public static final int enhancer_comm_st_medium = 0x7f10013a;

        public static final int enhancer_comm_st_processing = 0x7f10013b;

        public static final int enhancer_comm_st_small = 0x7f10013c;

        public static final int enhancer_comm_va_delete = 0x7f10013d;

        public static final int enhancer_comm_va_done = 0x7f10013e;

        public static final int enhancer_comm_va_remove = 0x7f10013f;

        public static final int enhancer_comm_va_save = 0x7f100140;

        public static final int enhancer_comm_va_wait = 0x7f100141;

        public static final int exif_contrast_hard;

        public static final int exif_contrast_normal;

        public static final int exif_contrast_soft;

        public static final int exif_exposure_program_action_program;

        public static final int exif_exposure_program_aperture_priority;

        public static final int exif_exposure_program_creative_program;

        public static final int exif_exposure_program_landscape_mode;

        public static final int exif_exposure_program_manual;

        public static final int exif_exposure_program_normal_program;

        public static final int exif_exposure_program_not_defined = 0x7f10014b;

        public static final int exif_exposure_program_portrait_mode;

        public static final int exif_exposure_program_shutter_priority;

        public static final int exif_flash_fired;

        public static final int exif_flash_not_fire;

        public static final int exif_flash_red_eye;

        public static final int exif_metering_mode_average = 0x7f100151;

        public static final int exif_metering_mode_center = 0x7f100152;

        public static final int exif_metering_mode_multiSpot = 0x7f100153;

        public static final int exif_metering_mode_other = 0x7f100154;

        public static final int exif_metering_mode_partial = 0x7f100155;

        public static final int exif_metering_mode_pattern = 0x7f100156;

        public static final int exif_metering_mode_spot = 0x7f100157;

        public static final int exif_metering_mode_unknow = 0x7f100158;

        public static final int exif_property_aperture;

        public static final int exif_property_contrast;

        public static final int exif_property_exposure_bias_value;

        public static final int exif_property_exposure_program;

        public static final int exif_property_exposure_time;

        public static final int exif_property_exposure_time_unit;

        public static final int exif_property_flash;

        public static final int exif_property_focal_length;

        public static final int exif_property_focal_length_unit;

        public static final int exif_property_iso;

        public static final int exif_property_metering_mode = 0x7f100163;

        public static final int exif_property_saturation;

        public static final int exif_saturation_high;

        public static final int exif_saturation_low;

        public static final int exif_saturation_normal;

        public static final int exit_edit_page_alert_content = 0x7f100168;

        public static final int exit_edit_page_alert_dialog = 0x7f100169;

        public static final int expand_view = 0x7f10016a;

        public static final int export_busy = 0x7f10016b;

        public static final int export_confirm_2k_message = 0x7f10016c;

        public static final int export_confirm_2k_title = 0x7f10016d;

        public static final int export_dialog_export = 0x7f10016e;

        public static final int export_dialog_export_cancel = 0x7f10016f;

        public static final int export_dialog_export_cancel_no = 0x7f100170;
    }
}
