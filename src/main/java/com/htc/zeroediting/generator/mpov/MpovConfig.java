/*
 * Builds a fixed catalogue of multi-view screen layouts on a 1920x1080 canvas and hands out a
 * randomly chosen one that fits caller limits. The constructor fills mMpovLayoutList through
 * createSupportLayout, which runs the two-view and three-view builders. Each builder creates
 * MpovLayout objects, adds MpovView rectangles computed from screen fractions, and registers them
 * with addLayout. The two public getters filter that list against portrait and landscape counts,
 * and getMpovLayout also against the orientation of view 0, then pick one candidate with the
 * shared mRnd. The list is built once in the constructor and only read afterwards.
 */
package com.htc.zeroediting.generator.mpov;

import android.graphics.Point;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

/**
 * This class is for config of Multi-POV
 */
public class MpovConfig {
    private static final String LOGTAG = "MpovConfig";
    public static final int LIMIT_DONT_CARE = 100;

    // Manage all pre-defined layouts
    private ArrayList<MpovLayout> mMpovLayoutList;

    /**
     * Shared by both selectors and seeded by the default Random constructor, so picks differ
     * between instances and runs.
     */
    private Random mRnd = null;

    /**
     * Canvas size in pixels that every getXPosition and getYPosition call scales. The builders run
     * inside the constructor, so changing these afterwards would not move views already created.
     */
    private int mScreenWidth = 1920;
    private int mScreenHeight = 1080;

    /**
     * Builds the whole catalogue eagerly. An Exception thrown by MpovLayout or MpovView, such as
     * one for a view whose end point lies before its start, aborts construction.
     */
    public MpovConfig() throws Exception {
        mRnd = new Random();
        mMpovLayoutList = new ArrayList<MpovLayout>();
        mMpovLayoutList.clear();
        createSupportLayout();
    }

    /**
     * Get a random MpovLayout whose portrait and landscape numbers are within the limits
     */
    public MpovLayout getMpovLayoutByOrientation(int portraitLimit, int landscapeLimit) {
        ArrayList<MpovLayout> mpovLayoutCandidateList = new ArrayList<MpovLayout>();
        MpovLayout retMpovLayout = null;

        Log.d(LOGTAG, "[MPLV2][MMPOV] portraitLimit = " + portraitLimit + ", landscapeLimit = "
                + landscapeLimit);

        // A layout is a candidate when getPortraitNumber and getLandscapeNumber are both at most
        // their limits. When no layout passes, the method returns null.
        for (MpovLayout mpovLayout : mMpovLayoutList) {
            if (mpovLayout.getPortraitNumber() <= portraitLimit
                    && mpovLayout.getLandscapeNumber() <= landscapeLimit) {
                mpovLayoutCandidateList.add(mpovLayout);
            }
        }

        if (mpovLayoutCandidateList.size() > 0) {
            int rndBound = mpovLayoutCandidateList.size();
            // nextInt may be negative, so the remainder lies in (-bound, bound) and Math.abs folds
            // it into 0..bound-1. For example, bound 3 and nextInt -7 give -7 % 3 = -1, so index 1
            // is chosen.
            int rndValue = Math.abs(mRnd.nextInt() % rndBound);
            retMpovLayout = mpovLayoutCandidateList.get(rndValue);

            if (retMpovLayout != null) {
                Log.d(LOGTAG, "[MPLV2][MMPOV] getPortraitNumber() = "
                        + retMpovLayout.getPortraitNumber());
                Log.d(LOGTAG, "[MPLV2][MMPOV] getLandscapeNumber() = "
                        + retMpovLayout.getLandscapeNumber());
            }
        }

        return retMpovLayout;
    }

    /**
     * Get a random MpovLayout whose main view fits the host orientation and whose other
     * views are within the limits
     */
    public MpovLayout getMpovLayout(int portraitLimit, int landscapeLimit, int hostOrientation) {
        ArrayList<MpovLayout> mpovLayoutHostCheckCandidateList = new ArrayList<MpovLayout>();
        ArrayList<MpovLayout> mpovLayoutCandidateList = new ArrayList<MpovLayout>();
        MpovLayout retMpovLayout = null;

        // First pass keeps layouts whose view with id 0 is square or has the host orientation; a
        // square view 0 matches any host. Every layout in the list must contain a view with id 0,
        // because its orientation is read here without a null check.
        if (mMpovLayoutList.size() > 0) {
            for (MpovLayout mpovLayout : mMpovLayoutList) {
                if (mpovLayout.getMpovView(0).getOrientation() == MpovView.MPOV_VIEW_ORIENTATION_SQUARE) {
                    mpovLayoutHostCheckCandidateList.add(mpovLayout);
                } else if (hostOrientation == mpovLayout.getMpovView(0).getOrientation()) {
                    mpovLayoutHostCheckCandidateList.add(mpovLayout);
                }
            }
        }

        if (mpovLayoutHostCheckCandidateList.size() > 0) {
            for (MpovLayout mpovLayout : mpovLayoutHostCheckCandidateList) {
                // Second pass tries each supported (P, L) combination of a layout and keeps the
                // layout as soon as one combination fits.
                for (int cnt = 0; cnt < mpovLayout.getSupportedOrientationListSize(); cnt++) {
                    // The returned copy has one taken off the count of the host orientation. For
                    // example, the first two-view layout holds (2, 0) and (1, 1), so a portrait
                    // host yields (1, 0) and then (0, 1).
                    Point numberPtr = mpovLayout.getSupportedOrientationExceptHost(cnt,
                            hostOrientation);

                    int portLimit = portraitLimit;
                    int landLimit = landscapeLimit;

                    // The limit for the host orientation is lowered by one as well; a square or
                    // none host changes neither the counts nor the limits. Example: limits (2, 1)
                    // with a portrait host give portLimit 1 and landLimit 1, so (1, 0) passes.
                    if (hostOrientation == MpovView.MPOV_VIEW_ORIENTATION_PORTRAIT) {
                        portLimit--;
                    } else if (hostOrientation == MpovView.MPOV_VIEW_ORIENTATION_LANDSCAPE) {
                        landLimit--;
                    }

                    if (numberPtr.x <= portLimit && numberPtr.y <= landLimit) {
                        mpovLayoutCandidateList.add(mpovLayout);
                        // Stopping at the first fitting combination adds a layout at most once, so
                        // several fitting combinations do not raise its chance of being picked.
                        break;
                    }
                }
            }
        }

        if (mpovLayoutCandidateList.size() > 0) {
            int rndBound = mpovLayoutCandidateList.size();
            // Same modulo-and-abs pick as above. The method returns null when the host check or
            // the limit check leaves no candidate.
            int rndValue = Math.abs(mRnd.nextInt() % rndBound);
            retMpovLayout = mpovLayoutCandidateList.get(rndValue);
        }

        return retMpovLayout;
    }

    // ************************************************** /
    // * Internal method
    // * Create & Add Support Layout
    // /**************************************************
    private void createSupportLayout() throws Exception {
        // The list order follows these calls, but selection is random, so the order only fixes
        // each layout's candidate index.
        createLayoutTwoViews();
        createLayoutThreeViews();
    }

    private void createLayoutTwoViews() throws Exception {
        // ----------------------------
        // | 0 | 1 |
        // ----------------------------
        MpovLayout mpovLayout;
        mpovLayout = new MpovLayout();
        // On the 1920x1080 canvas, view 0 spans x 0..1080 (a 1080x1080 square) and view 1 spans x
        // 1080..1920 (840 wide by 1080 high). MpovView therefore derives square and portrait, and
        // the supported list ends as (2, 0) and (1, 1).
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(0f),
                getXPosition(9, 16), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(9, 16), getYPosition(0f),
                getXPosition(1f), getYPosition(1f), 0, 0));
        addLayout(mpovLayout);

        // ----------------------------
        // | 1 | 0 |
        // ----------------------------
        mpovLayout = new MpovLayout();
        // Mirror of the first layout. 7/16 of 1920 is 840, so view 0 is the 1080-wide square on
        // the right and view 1 is the 840-wide portrait strip on the left.
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(7, 16), getYPosition(0f),
                getXPosition(1f), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(0f),
                getXPosition(7, 16), getYPosition(1f), 0, 0));
        addLayout(mpovLayout);

        // ----------------------------
        // | 0 | 1 |
        // ----------------------------
        mpovLayout = new MpovLayout();
        // Each half is 960x1080, and the orientation is passed explicitly as square, which
        // MpovView keeps unchanged. Two square views turn the list into (2, 0), (1, 1) and (0, 2).
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_SQUARE, getXPosition(0f), getYPosition(0f),
                getXPosition(1, 2), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_SQUARE, getXPosition(1, 2), getYPosition(0f),
                getXPosition(1f), getYPosition(1f), 0, 0));
        addLayout(mpovLayout);
    }

    private void createLayoutThreeViews() throws Exception {
        // ----------------------------
        // | | 1 |
        // | 0 |---|
        // | | 2 |
        // ----------------------------
        MpovLayout mpovLayout;
        mpovLayout = new MpovLayout();
        // View 0 is the 1080x1080 square on the left. Views 1 and 2 split the right 840-pixel
        // strip at y 540 into two 840x540 landscape cells, so the supported list becomes (1, 2)
        // and (0, 3).
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(0f),
                getXPosition(9, 16), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(9, 16), getYPosition(0f),
                getXPosition(1f), getYPosition(1, 2), 0, 0));
        mpovLayout.addMpovView(new MpovView(2, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(9, 16), getYPosition(1, 2),
                getXPosition(1f), getYPosition(1f), 0, 0));
        addLayout(mpovLayout);

        // ----------------------------
        // | 1 | |
        // |---| 0 |
        // | 2 | |
        // ----------------------------
        mpovLayout = new MpovLayout();
        // Mirror of the previous layout: the square view 0 starts at x 840, and the two landscape
        // cells fill the left strip.
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(7, 16), getYPosition(0f),
                getXPosition(1f), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(0f),
                getXPosition(7, 16), getYPosition(1, 2), 0, 0));
        mpovLayout.addMpovView(new MpovView(2, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(1, 2),
                getXPosition(7, 16), getYPosition(1f), 0, 0));
        addLayout(mpovLayout);

        // ----------------------------
        // | 0 | 1 | 2 |
        // ----------------------------
        mpovLayout = new MpovLayout();
        // Equal thirds: 1/3 and 2/3 of 1920 are 640 and 1280, so each view is 640x1080 portrait
        // and the list is the single entry (3, 0).
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(0f),
                getXPosition(1, 3), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(1, 3), getYPosition(0f),
                getXPosition(2, 3), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(2, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(2, 3), getYPosition(0f),
                getXPosition(1f), getYPosition(1f), 0, 0));
        addLayout(mpovLayout);
    }

    private void createLayoutFourViews() throws Exception {
        // ----------------------------
        // | 0 | 1 |
        // |-----------|
        // | 2 | 3 |
        // ----------------------------
        MpovLayout mpovLayout;
        mpovLayout = new MpovLayout();
        // Quarters of 960x540 each; every quarter is wider than it is high, so all four views are
        // derived as landscape.
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(0f),
                getXPosition(1, 2), getYPosition(1, 2), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(1, 2), getYPosition(0f),
                getXPosition(1f), getYPosition(1, 2), 0, 0));
        mpovLayout.addMpovView(new MpovView(2, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(1, 2),
                getXPosition(1, 2), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(3, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(1, 2), getYPosition(1, 2),
                getXPosition(1f), getYPosition(1f), 0, 0));
        addLayout(mpovLayout);

        mpovLayout = new MpovLayout();
        // View 0 takes the top-left 1280x720 area and view 1 the full-height, 640-wide right
        // column.
        mpovLayout.addMpovView(new MpovView(0, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(0f),
                getXPosition(2, 3), getYPosition(2, 3), 0, 0));
        mpovLayout.addMpovView(new MpovView(1, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(2, 3), getYPosition(0f),
                getXPosition(1f), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(2, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(0f), getYPosition(2, 3),
                getXPosition(1, 3), getYPosition(1f), 0, 0));
        mpovLayout.addMpovView(new MpovView(3, MpovView.MPOV_VIEW_TYPE_NORMAL,
                MpovView.MPOV_VIEW_ORIENTATION_NONE, getXPosition(1, 3), getYPosition(2, 3),
                getXPosition(2, 3), getYPosition(2, 3), 0, 0));
        addLayout(mpovLayout);
    }

    private void createLayoutFiveViews() throws Exception {
    }

    private void createLayoutSixViews() throws Exception {
    }

    // ************************************************** /
    // * Helper Method
    // /**************************************************
    private void addLayout(MpovLayout mpovLayout) {
        // A null layout is ignored without logging. The logged counts reflect the layout as
        // already filled, because builders add all views before calling this.
        if (mpovLayout != null) {
            mMpovLayoutList.add(mpovLayout);

            Log.d(LOGTAG, "[MCFG] ---------------------------------------------------------------------");

            Log.d(LOGTAG, "[MCFG] getMpovViewNumber() = " + mpovLayout.getMpovViewNumber());

            Log.d(LOGTAG, "[MCFG] getSequenceGroupNumber() = " + mpovLayout.getSequenceGroupNumber());

            Log.d(LOGTAG, "[MCFG] getPortraitNumber() = " + mpovLayout.getPortraitNumber());

            Log.d(LOGTAG, "[MCFG] getLandscapeNumber() = " + mpovLayout.getLandscapeNumber());
        }
    }

    private int getXPosition(float ration) {
        // ration is a fraction of the canvas width, rounded to the nearest pixel; 1f gives 1920.
        return Math.round(mScreenWidth * ration);
    }

    private int getXPosition(int numerator, int denominator) {
        if (denominator != 0) {
            // The float cast makes the product and division non-integer, so a ratio that is not
            // exact rounds to the nearest pixel instead of truncating. For example, 1920 * 9 / 16
            // gives 1080. A zero denominator returns 0 instead of throwing ArithmeticException.
            return Math.round((float) mScreenWidth * numerator / denominator);
        } else {
            return 0;
        }
    }

    private int getYPosition(float ration) {
        // Same as the width variant but scaled by the height; 1f gives 1080.
        return Math.round(mScreenHeight * ration);
    }

    private int getYPosition(int numerator, int denominator) {
        if (denominator != 0) {
            // Height version of the ratio helper: 1080 * 1 / 2 gives 540 and 1080 * 2 / 3 gives
            // 720, and a zero denominator again yields 0.
            return Math.round((float) mScreenHeight * numerator / denominator);
        } else {
            return 0;
        }
    }
}
