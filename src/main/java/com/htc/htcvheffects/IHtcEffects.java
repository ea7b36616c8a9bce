/*
 * Declares the controls of an effect node: set and stop pairs for colour, filter, transform,
 * transition and preprocess, with each set call taking its format object. It also covers filter
 * parameters, clip-change and seek notices, a resource path and quad setup.
 */
package com.htc.htcvheffects;

import com.htc.htcvheffects.formats.ColorFormat;
import com.htc.htcvheffects.formats.FilterFormat;
import com.htc.htcvheffects.formats.PreprocessFormat;
import com.htc.htcvheffects.formats.TransformFormat;
import com.htc.htcvheffects.formats.TransitionFormat;

/**
 * The effect controls that the script's effect interpreter drives on an effect node.
 */
public interface IHtcEffects {
    void setColor(ColorFormat color);
    void stopColor();
    void setFilter(FilterFormat filter);
    void stopFilter();
    void setTransform(TransformFormat transform);
    void stopTransform();
    void setTransition(TransitionFormat transition);
    void stopTransition();
    void setPreprocess(PreprocessFormat preprocess);
    void stopPreprocess();
    /**
     * The five-argument overload takes the same four integers plus the isDuoZoomEnable flag.
     */
    void setFilterParameter(int blending1, int blending2, int blending3, int graylevel);
    void setFilterParameter(int blending1, int blending2, int blending3, int graylevel, boolean isDuoZoomEnable);
    void onClipChange();
    void onSeek();
    void setResourcesPath(String path);
    void stopMPOV();
    void SetTranMultiQuad(int quadNo);
    void SetQuadData(int left_up_x, int left_up_y, int right_down_x, int right_down_y, int quadno);
}
