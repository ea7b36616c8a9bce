package com.htc.lib1.cs.auth;

public final class R {
    public static final class id {
        public static final int layout_fragment_container = 0x7f0e0120;
        public static final int webview = 0x7f0e0121;
    }

    public static final class layout {
        public static final int specific_activity_add_account = 0x7f04005c;
    }

    public static final class string {
        public static final int dialog_msg_network_unavailable = 0x7f1000a5;
        public static final int dialog_msg_please_wait = 0x7f1000a6;
        public static final int dialog_title_network_unavailable = 0x7f1000ac;
        public static final int label_htc_account = 0x7f100299;
        public static final int nn_settings = 0x7f10031f;
        public static final int toast_txt_error_general_failure = 0x7f100501;
        public static final int va_back = 0x7f10050f;
        public static final int va_cancel = 0x7f100511;
    }
}
