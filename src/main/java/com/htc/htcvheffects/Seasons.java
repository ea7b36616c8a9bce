package com.htc.htcvheffects;

/**
 * Dual-lens effect: the background takes the colour of a season (spring, summer, autumn, winter)
 * while the near subject keeps its own. Works as Foregrounder, with its depth mask under KEY_DATA.
 */
public class Seasons extends Foregrounder {
    public static final int KEY_DATA = 0xAAAA0002;

    private static final float[][] SEASON_TONES = {
            { 0.9f, 1.15f, 0.85f }, // spring
            { 1.2f, 1.05f, 0.7f },  // summer
            { 1.25f, 0.8f, 0.5f },  // autumn
            { 0.8f, 0.95f, 1.3f },  // winter
    };

    private int mCurrentSeason;

    public Seasons() {
        setName("Seasons");
    }

    public static DepthMask resolveData(String path, int width, int height) {
        return resolveData(path, width, height, DepthResolver.TYPE_DIM_PLUS);
    }

    public void setCurrentSeason(int season) {
        mCurrentSeason = season;
    }

    @Override
    protected float[] getTone() {
        return SEASON_TONES[Math.abs(mCurrentSeason) % SEASON_TONES.length];
    }

    @Override
    protected int getDataKey() {
        return KEY_DATA;
    }
}
