package com.htc.visual_search;

/** The id resources under the short name the visual search code uses; the values are R's. */
public final class d {
    public static final int checkBox1 = R.id.checkBox1;
    public static final int grid_cond2 = R.id.grid_cond2;
    public static final int image = R.id.image;
    public static final int imageView1 = R.id.imageView1;
    public static final int number = R.id.number;
    public static final int tag_btn_save = R.id.tag_btn_save;
    public static final int text = R.id.text;
    public static final int vs_store_frame = R.id.vs_store_frame;
    public static final int zoe = R.id.zoe;
}
