/*
 * Sets or clears one badge bit per media kind on the inherited indicator through the parent's
 * setFlag, and each setter touches only its own bit; the bits used here run from 1 << 2 to 1 <<
 * 15. The one derived bit is the DRM-failed badge, which reads the DRM bit at the moment it is
 * set, so setIsDrm must be called before setIsDrmStateSuccess.
 */
package com.htc.opensense2.widget;

import android.content.Context;

/**
 * The indicator of a local thumbnail: the badges of the device's media kinds (burst, Zoe,
 * panorama, slow motion, GIF, 3D macro, selfie, RAW, DRM ...).
 */
public class IndicatorImageLocal extends IndicatorImage {
    /**
     * Bits 0 and 1 are not used by this class.
     */
    private static final int FLAG_BURST = 1 << 2;
    private static final int FLAG_BEST_BURST = 1 << 3;
    private static final int FLAG_ZOE = 1 << 4;
    private static final int FLAG_PANORAMA_PLUS = 1 << 5;
    private static final int FLAG_SLOW_MOTION = 1 << 6;
    private static final int FLAG_GIF = 1 << 7;
    private static final int FLAG_3D_MACRO = 1 << 8;
    private static final int FLAG_SELFIE = 1 << 9;
    private static final int FLAG_SELFIE_COVER = 1 << 10;
    private static final int FLAG_RAW_DNG = 1 << 11;
    private static final int FLAG_TOKEN_EXPIRED = 1 << 12;
    private static final int FLAG_DRM = 1 << 13;
    private static final int FLAG_DRM_FAILED = 1 << 14;
    private static final int FLAG_GIF_PLAYABLE = 1 << 15;

    public IndicatorImageLocal(Context context) {
        super(context);
    }

    public void setIsBurstShot(boolean on) { setFlag(FLAG_BURST, on); }
    public void setIsBestBurstShot(boolean on) { setFlag(FLAG_BEST_BURST, on); }
    public void setIsZoe(boolean on) { setFlag(FLAG_ZOE, on); }
    public void setIsPanoramaPlus(boolean on) { setFlag(FLAG_PANORAMA_PLUS, on); }
    public void setIsSlowMotion(boolean on) { setFlag(FLAG_SLOW_MOTION, on); }
    public void setIsGif(boolean on) { setFlag(FLAG_GIF, on); }
    public void setIs3DMacro(boolean on) { setFlag(FLAG_3D_MACRO, on); }
    public void setIsSelfie(boolean on) { setFlag(FLAG_SELFIE, on); }
    public void setIsSelfieCover(boolean on) { setFlag(FLAG_SELFIE_COVER, on); }
    public void setIsRawJpgWithDng(boolean on) { setFlag(FLAG_RAW_DNG, on); }
    public void setAccessTokenExpired(boolean on) { setFlag(FLAG_TOKEN_EXPIRED, on); }
    /**
     * Clearing DRM here leaves an already set failed badge in place; that bit is only recomputed
     * by the next setIsDrmStateSuccess call.
     */
    public void setIsDrm(boolean on) { setFlag(FLAG_DRM, on); }
    /** A DRM item whose rights could not be read gets its own badge. */
    public void setIsDrmStateSuccess(boolean success) { setFlag(FLAG_DRM_FAILED, hasFlag(FLAG_DRM) && !success); }
    public void setIsGifPlayable(boolean on) { setFlag(FLAG_GIF_PLAYABLE, on); }
}
