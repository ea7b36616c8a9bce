/*
 * Mutable holder for three integer blending styles, one each for overlay layers 0, 1 and 2. The
 * styles are set at construction and can be replaced through the setters.
 */
package com.htc.zeroediting.generator;

public class EffectConfig {
    private static final String LOGTAG = "EffectConfig";

    /**
     * Each style is an integer stored as given, with no range check; the same three-layer indexing
     * is used by the effect profile parser and composer.
     */
    private int mLayer0BlendingStyle;
    private int mLayer1BlendingStyle;
    private int mLayer2BlendingStyle;

    public EffectConfig(int layer0BlendingStyle, int layer1BlendingStyle, int layer2BlendingStyle) {
        mLayer0BlendingStyle = layer0BlendingStyle;
        mLayer1BlendingStyle = layer1BlendingStyle;
        mLayer2BlendingStyle = layer2BlendingStyle;
    }
    public int getLayer0BlendingStyle() {
        return mLayer0BlendingStyle;
    }
    public int getLayer1BlendingStyle() {
        return mLayer1BlendingStyle;
    }
    public int getLayer2BlendingStyle() {
        return mLayer2BlendingStyle;
    }
    public void setLayer0BlendingStyle(int BlendingStyle) {
        mLayer0BlendingStyle = BlendingStyle;
    }
    public void setLayer1BlendingStyle(int BlendingStyle) {
        mLayer1BlendingStyle = BlendingStyle;
    }
    public void setLayer2BlendingStyle(int BlendingStyle) {
        mLayer2BlendingStyle = BlendingStyle;
    }
}
