/*
 * Holds one effect applied to a script component: an mType built from EFFECT_* bit flags, a
 * duration, the start and end ratio of the component it covers, and four extra coordinates. The
 * class also carries several independent code tables as constants: sequential HTC_COLOR_* colour
 * codes, overlay blend modes and layer ids, and overlay layer codes grouped in blocks of a
 * hundred. Instances are plain mutable holders; every constructor funnels into the eight-argument
 * one, and clone builds a field-by-field copy.
 */
package com.htc.zeroediting.script.component;

public class Effect {

    /** clear effect */
    public static final int EFFECT_NONE =    0x00;
    /** effect "ZoomIn" */
    public static final int EFFECT_ZOOM_IN = 0x01;
    /** effect "ZoomOut" */
    public static final int EFFECT_ZOOM_OUT= 0x02;
    /** effect "Zoom in/out" */
    public static final int EFFECT_ZOOM_IN_OUT= 0x04;
    /** effect "Ken burns" */
    public static final int EFFECT_KEN_BURNS= 0x08;
    /** effect "Zoom" */
    public static final int EFFECT_ZOOM = 0x01;
    /** effect "Pause" */
    public static final int EFFECT_PAUSE = 0x10;
    /**
     * Alias of EFFECT_PAUSE, so the start marker is the pause bit itself.
     */
    public static final int EFFECT_PAUSE_START = EFFECT_PAUSE;
    /**
     * Shares 0x20 with EFFECT_FAST, so a bit test on mType cannot tell the two apart; the same
     * holds for the other pairs below that share a value.
     */
    public static final int EFFECT_PAUSE_STOP = 0x20;

    /** effect "Spark" */
    public static final int EFFECT_SPARK = 0x04;
    /**
     * Equal to EFFECT_COLOR (0x1000), and EFFECT_OVERLAY below equals EFFECT_COLOR_GRADIENT
     * (0x2000).
     */
    public static final int EFFECT_COLOR_NEGATIVE = 0x1000;
    /**
     * 0x10000 is also the value of EFFECT_STOP_COLOR.
     */
    public static final int EFFECT_WHITE =  0x10000;
    public static final int EFFECT_BLACK = 0x08000;
    public static final int EFFECT_OVERLAY = 0x2000;
    public static final int EFFECT_DROP = 0x80;
    /**
     * EFFECT_DROP_START and EFFECT_DROP_STOP reuse 0x400 and 0x800, the values of
     * EFFECT_RESERVED_1 and EFFECT_RESERVED_2.
     */
    public static final int EFFECT_DROP_START = 0x0400;
    public static final int EFFECT_DROP_STOP = 0x0800;
    /** effect "fast" */
    public static final int EFFECT_FAST = 0x20;
    /**
     * EFFECT_FAST_START is 0x40, the same as EFFECT_SLOW, and EFFECT_FAST_STOP is 0x80, the same
     * as EFFECT_DROP.
     */
    public static final int EFFECT_FAST_START = 0x0040;
    public static final int EFFECT_FAST_STOP = 0x080;
    /** effect "slow" */
    public static final int EFFECT_SLOW = 0x40;
    /**
     * EFFECT_SLOW_START and EFFECT_SLOW_STOP share 0x100 and 0x200 with EFFECT_PARTIAL_SHOW and
     * EFFECT_TEARDOWN.
     */
    public static final int EFFECT_SLOW_START = 0x0100;
    public static final int EFFECT_SLOW_STOP = 0x0200;
    public static final int EFFECT_PARTIAL_SHOW = 0x0100;

    public static final int EFFECT_TEARDOWN = 0x0200;

    public static final int EFFECT_COLOR = 0x1000;
    public static final int EFFECT_COLOR_GRADIENT = 0x2000;
    public static final int EFFECT_COLOR_SEPIA = 0x4000;

    /**
     * EFFECT_RESERVED_0 is 0x02, the value of EFFECT_ZOOM_OUT, and EFFECT_RESERVED_3 is 0x4000,
     * the value of EFFECT_COLOR_SEPIA.
     */
    public static final int EFFECT_RESERVED_0 = 0x0002;
    public static final int EFFECT_RESERVED_1 = 0x0400;
    public static final int EFFECT_RESERVED_2 = 0x0800;
    public static final int EFFECT_RESERVED_3 = 0x4000;
    public static final int EFFECT_STOP_COLOR = 0x010000;

    /**
     * The high flags are single bits: 0x20000 mirror, 0x40000 reserved, 0x80000 portrait and
     * 0x200000 text overlay.
     */
    public static final int EFFECT_LAYOUT_PORTRAIT = 0x80000;
    public static final int EFFECT_RESERVED_4 = 0x040000;
    public static final int EFFECT_MIRROR = 0x020000;

    public static final int EFFECT_TEXT_OVERLAY = 0x200000;

    /**
     * Sequential codes from 0 to 14 rather than bit flags, so they are compared with == instead of
     * masked; several coincide numerically with low EFFECT_* values.
     */
    public static final int HTC_COLOR_STOP = 0x00;
    public static final int HTC_COLOR_NORMAL = 0x01;
    public static final int HTC_COLOR_SEPIA = 0x02;
    public static final int HTC_COLOR_BLUE_TONE = 0x03;
    public static final int HTC_COLOR_VIGNETTE = 0x04;
    public static final int HTC_COLOR_BLACK_WHITE2 = 0x05;
    public static final int HTC_COLOR_BURBIA = 0x06;
    public static final int HTC_COLOR_BLACK_WHITE = 0x07;
    public static final int HTC_COLOR_SATURATION = 0x08;
    public static final int HTC_COLOR_POLAROID = 0x9;
    public static final int HTC_COLOR_GRAY_SACLE = 0x0a;
    public static final int HTC_COLOR_WHITE_TINT = 0x0b;
    public static final int HTC_COLOR_NASHVILLE = 0x0c;
    public static final int HTC_COLOR_INVERT_SOLARIZED = 0x0d;
    public static final int HTC_COLOR_NEGATIVE = 0x0e;

    public static final float EFFECT_SLOW_PLAYSPEED = 0.5f;
    public static final float EFFECT_FAST_PLAYSPEED = 1.5f;

    /**
     * Plain numeric codes rather than single bits: 70 is 0x46, which covers the EFFECT_ZOOM_OUT,
     * EFFECT_ZOOM_IN_OUT and EFFECT_SLOW bits at once.
     */
    public static final int FAKE_DUO_EFFECT_TYPE_SPEEDY = 70;
    public static final int FAKE_DUO_EFFECT_TYPE_SKETCH = 69;

    /************************************************************
     * Overlay layer ids and blend modes
     ************************************************************/
    public static final int OVERLAY_LAYER_NONE = 0;
    /**
     * Blend modes are sequential values from 0 to 5, and OVERLAY_LAYER_NONE and
     * OVERLAY_LAYER_BLEND_NONE are both 0.
     */
    public static final int OVERLAY_LAYER_BLEND_NONE = 0;
    public static final int OVERLAY_LAYER_BLEND_SCREEN = 1;
    public static final int OVERLAY_LAYER_BLEND_ADD = 2;
    public static final int OVERLAY_LAYER_BLEND_OVERLAY = 3;
    public static final int OVERLAY_LAYER_BLEND_MULTIPLY = 4;
    public static final int OVERLAY_LAYER_BLEND_SCRATCHES = 5;

    public static final int OVERLAY_LAYER_ID_0 = 0;
    public static final int OVERLAY_LAYER_ID_1 = 1;
    public static final int OVERLAY_LAYER_ID_2 = 2;

    /**
     * Overlay layer codes sit in blocks of a hundred per family, with variants counting up from
     * the block base: white vignettes run from 1100 to 1104 and black vignettes from 1000 to 1005.
     * Entries named S65 start at base plus 11, as in dust 1411 to 1414, grain 1511 and scratch
     * 1711.
     */
    public static final int OVERLAY_LAYER_WHITE_VIGNETTE_1_L = 1100;
    public static final int OVERLAY_LAYER_WHITE_VIGNETTE_1_M = 1101;
    public static final int OVERLAY_LAYER_WHITE_VIGNETTE_1_S = 1102;
    public static final int OVERLAY_LAYER_WHITE_VIGNETTE_2 = 1103;
    public static final int OVERLAY_LAYER_WHITE_VIGNETTE_3 = 1104;

    public static final int OVERLAY_LAYER_BLACK_VIGNETTE_1_L = 1000;
    public static final int OVERLAY_LAYER_BLACK_VIGNETTE_1_M = 1001;
    public static final int OVERLAY_LAYER_BLACK_VIGNETTE_1_S = 1002;
    public static final int OVERLAY_LAYER_BLACK_VIGNETTE_2 = 1003;
    public static final int OVERLAY_LAYER_BLACK_VIGNETTE_3 = 1004;
    public static final int OVERLAY_LAYER_BLACK_VIGNETTE_4 = 1005;

    public static final int OVERLAY_LAYER_SOFT_FOCUS_1 = 1300;
    public static final int OVERLAY_LAYER_SOFT_FOCUS_2 = 1301;
    public static final int OVERLAY_LAYER_SOFT_FOCUS_3 = 1302;

    public static final int OVERLAY_LAYER_DUST_1 = 1400;
    public static final int OVERLAY_LAYER_DUST_2 = 1401;
    public static final int OVERLAY_LAYER_DUST_3 = 1402;
    public static final int OVERLAY_LAYER_DUST_S65_LIGHT_BLACK = 1411;
    public static final int OVERLAY_LAYER_DUST_S65_LIGHT_WHITE = 1412;
    public static final int OVERLAY_LAYER_DUST_S65_HEAVY_BLACK = 1413;
    public static final int OVERLAY_LAYER_DUST_S65_HEAVY_WHITE = 1414;

    public static final int OVERLAY_LAYER_GRAIN_1 = 1500;
    public static final int OVERLAY_LAYER_GRAIN_2 = 1501;
    public static final int OVERLAY_LAYER_GRAIN_3 = 1502;
    public static final int OVERLAY_LAYER_GRAIN_4 = 1503;
    public static final int OVERLAY_LAYER_GRAIN_S65_1 = 1511;

    public static final int OVERLAY_LAYER_SCRATCH_1 = 1700;
    public static final int OVERLAY_LAYER_SCRATCH_2 = 1701;
    public static final int OVERLAY_LAYER_SCRATCH_3 = 1702;
    public static final int OVERLAY_LAYER_SCRATCH_S65_1 = 1711;

    public static final int OVERLAY_LAYER_HAIR_1 = 1600;
    public static final int OVERLAY_LAYER_HAIR_2 = 1601;
    public static final int OVERLAY_LAYER_HAIR_3 = 1602;

    public static final int OVERLAY_LAYER_CHEMICAL_1 = 2000;
    public static final int OVERLAY_LAYER_CHEMICAL_2 = 2001;
    public static final int OVERLAY_LAYER_CHEMICAL_3 = 2002;
    /**
     * Sits at 1200, between the white vignettes at 1100 and soft focus at 1300, not in the
     * chemical block at 2000.
     */
    public static final int OVERLAY_LAYER_CHEMICAL_VIGNETTE = 1200;

    public static final int OVERLAY_LAYER_FLASH_1 = 2100;
    public static final int OVERLAY_LAYER_FLASH_2 = 2101;

    public static final int OVERLAY_LAYER_LENS_FLARE_L = 2300;
    public static final int OVERLAY_LAYER_LENS_FLARE_M = 2301;
    public static final int OVERLAY_LAYER_LENS_FLARE_ML = 2302;
    public static final int OVERLAY_LAYER_LENS_FLARE_S = 2303;
    public static final int OVERLAY_LAYER_LENS_FLARE_SM = 2304;

    public static final int OVERLAY_LAYER_NOISE_ADD = 1800;
    public static final int OVERLAY_LAYER_NOISE_MULTIPLY = 1801;

    public static final int OVERLAY_LAYER_LIGHT_LEAK_1 = 2200;
    public static final int OVERLAY_LAYER_LIGHT_LEAK_2 = 2201;
    public static final int OVERLAY_LAYER_LIGHT_LEAK_3 = 2202;

    public static final int OVERLAY_LAYER_DL_LARGE_COOL_1 = 2500;
    public static final int OVERLAY_LAYER_DL_LARGE_COOL_2 = 2501;
    public static final int OVERLAY_LAYER_DL_LARGE_WARM_1 = 2502;
    public static final int OVERLAY_LAYER_DL_LARGE_WARM_2 = 2503;
    public static final int OVERLAY_LAYER_DL_MEDIEM_COOL = 2504;
    public static final int OVERLAY_LAYER_DL_SMALL_COOL = 2505;
    public static final int OVERLAY_LAYER_DL_SMALL_WARM = 2506;
    public static final int OVERLAY_LAYER_DL_TINY_COOL = 2507;
    public static final int OVERLAY_LAYER_DL_TINY_WARM = 2508;

    public static final int OVERLAY_LAYER_BURN_1 = 1900;
    public static final int OVERLAY_LAYER_BURN_2 = 1901;
    public static final int OVERLAY_LAYER_BURN_3 = 1902;
    public static final int OVERLAY_LAYER_BURN_4 = 1903;
    public static final int OVERLAY_LAYER_BURN_5 = 1904;
    public static final int OVERLAY_LAYER_BURN_6 = 1905;

    public static final int OVERLAY_LAYER_LENS_BOKEH_1 = 2400;
    public static final int OVERLAY_LAYER_LENS_BOKEH_2 = 2401;
    public static final int OVERLAY_LAYER_LENS_BOKEH_3 = 2402;

    // effect type flags
    public int mType = 0;
    public int mDuration;
    /**
     * No check keeps the two ratios ordered or within any range; they are stored exactly as
     * passed.
     */
    public float mStartRatio;
    public float mEndRatio;
    // external effect parameter.
    public int x1 = -1;
    /**
     * The -1 initial values never survive construction: each constructor ends in the
     * eight-argument one, which assigns all four, and the shorter constructors pass 0.
     */
    public int x2 = -1;
    public int y1 = -1;
    public int y2 = -1;

    /**
     * @param pType the effect type
     * @param pDuration the effect duration
     * @param pStartRatio the start ratio of the component this effect working on.
     * @param pEndRatio the end ratio of the component this effect working on.
     */
    public Effect(int pType, int pDuration, float pStartRatio, float pEndRatio,int px1,int px2,int py1,int py2){
        // Stores every argument as given with no validation; all are primitives, so nothing is
        // shared with the caller.
        mType = pType;
        mDuration = pDuration;
        mStartRatio = pStartRatio;
        mEndRatio=pEndRatio;
        this.x1=px1;
        this.x2=px2;
        this.y1=py1;
        this.y2=py2;

    }

    public Effect(){
        // All values are zero, so mType is EFFECT_NONE.
        this(0,0,0,0,0,0,0,0);
    }

    public Effect(int pType){
        this(pType,0,0,0,0,0,0,0);
    }


    public Effect(int pType, int pDuration){
        this(pType,pDuration,0,0,0,0,0,0);
    }

    public Effect(int pType, int pDuration, float pStartRatio, float pEndRatio){
        this(pType,pDuration,pStartRatio,pEndRatio,0,0,0,0);
    }

    /**
     * Overrides Object.clone without calling super.clone, so Cloneable is not needed; because
     * every field is primitive, the copy shares nothing with the original.
     */
    @Override
    public Effect clone() {
        return new Effect(mType,mDuration,mStartRatio,mEndRatio,x1,x2,y1,y2);
    }
}
