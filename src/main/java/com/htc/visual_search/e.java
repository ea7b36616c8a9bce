package com.htc.visual_search;

/** The layout resources under the short name the visual search code uses; the values are R's. */
public final class e {
    public static final int vs_ac_image_store_grid = R.layout.vs_ac_image_store_grid;
    public static final int vs_collection_list_item = R.layout.vs_collection_list_item;
    public static final int vs_row_multiphoto_item = R.layout.vs_row_multiphoto_item;
    public static final int vs_row_multiphotostore_item = R.layout.vs_row_multiphotostore_item;
}
