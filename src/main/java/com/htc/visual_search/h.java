package com.htc.visual_search;

/** The style resources under the short name the visual search code uses; the values are R's. */
public final class h {
    public static final int button_primary_l = R.style.button_primary_l;
    public static final int source_label_m = R.style.source_label_m;
    public static final int title_primary_s = R.style.title_primary_s;
}
