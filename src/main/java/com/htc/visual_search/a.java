package com.htc.visual_search;

/** The anim resources under the short name the visual search code uses; the values are R's. */
public final class a {
    public static final int vs_fade_in = R.anim.vs_fade_in;
}
