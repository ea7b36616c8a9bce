/*
 * Holds the result of a skin-color profiling pass: seven OpenCL memory-object handles for the Cb
 * and Cr maximum, minimum and medium values plus intensity statistics, together with intensity
 * thresholds and a total pixel count. release(CL) frees the handles through clReleaseMemObject and
 * zeroes each field; the scalar values stay readable afterwards.
 */
package com.htc.media.face;

import com.htc.computing.CLUtils;
import com.jogamp.opencl.llb.CL;

public class CLSkinProfile {

    /**
     * Each handle is a raw memory-object value; zero means not allocated or already released, and
     * release relies on that to skip it.
     */
    long mCbFloatMaxBuffer;
    long mCbFloatMinBuffer;
    long mCrFloatMaxBuffer;
    long mCrFloatMinBuffer;
    long mCbFloatMediumBuffer;
    long mCrFloatMediumBuffer;
    long mIntensityStatisticsBuffer;

    /**
     * Unlike the other intensity values, the maximum is not final, so it can be changed after
     * construction.
     */
    float mIntensityMaxValue;
    final float mIntensityMediumValue;
    final float mIntensityMinValue;
    final int mTotalPixelCount;
    final float mIntensityInnerMaxValue;
    final float mIntensityInnerMinValue;

    /**
     * Parameters arrive as max, medium, min for Cb and then for Cr, unlike the field order, so
     * callers must pass each medium buffer second, not last.
     */
    public CLSkinProfile(long CbFloatMaxBuffer, long cbFloatMediumBuffer, long CbFloatMinBuffer, long CrFloatMaxBuffer, long crFloatMediumBuffer, long CrFloatMinBuffer,
                         long intensityStatisticsBuffer, float IntensityMaxValue, float IntensityMediumValue, float IntensityMinValue, float innerMaxValue, float innerMinValue,
                         int totalPixelCount) {
        super();
        this.mCbFloatMaxBuffer = CbFloatMaxBuffer;
        this.mCbFloatMinBuffer = CbFloatMinBuffer;
        this.mCrFloatMaxBuffer = CrFloatMaxBuffer;
        this.mCrFloatMinBuffer = CrFloatMinBuffer;
        this.mCbFloatMediumBuffer = cbFloatMediumBuffer;
        this.mCrFloatMediumBuffer = crFloatMediumBuffer;
        this.mIntensityStatisticsBuffer = intensityStatisticsBuffer;
        this.mIntensityMaxValue = IntensityMaxValue;
        this.mIntensityMediumValue = IntensityMediumValue;
        this.mIntensityMinValue = IntensityMinValue;
        this.mTotalPixelCount = totalPixelCount;
        this.mIntensityInnerMaxValue = innerMaxValue;
        this.mIntensityInnerMinValue = innerMinValue;
    }

    /**
     * Frees each nonzero handle and sets it to zero, so calling release again, or on a profile
     * built with some zero handles, releases nothing twice. The float values and pixel count are
     * left untouched.
     */
    public void release(CL cl) {

        if (mCbFloatMaxBuffer != 0) {
            int ret = cl.clReleaseMemObject(mCbFloatMaxBuffer);
            // The handle is zeroed only after its return code has been passed to the error check.
            CLUtils.checkForError(ret);
            mCbFloatMaxBuffer = 0;
        }
        if (mCbFloatMinBuffer != 0) {
            int ret = cl.clReleaseMemObject(mCbFloatMinBuffer);
            CLUtils.checkForError(ret);
            mCbFloatMinBuffer = 0;
        }
        if (mCrFloatMaxBuffer != 0) {
            int ret = cl.clReleaseMemObject(mCrFloatMaxBuffer);
            CLUtils.checkForError(ret);
            mCrFloatMaxBuffer = 0;
        }
        if (mCrFloatMinBuffer != 0) {
            int ret = cl.clReleaseMemObject(mCrFloatMinBuffer);
            CLUtils.checkForError(ret);
            mCrFloatMinBuffer = 0;
        }
        if (mCbFloatMediumBuffer != 0) {
            int ret = cl.clReleaseMemObject(mCbFloatMediumBuffer);
            CLUtils.checkForError(ret);
            mCbFloatMediumBuffer = 0;
        }
        if (mCrFloatMediumBuffer != 0) {
            int ret = cl.clReleaseMemObject(mCrFloatMediumBuffer);
            CLUtils.checkForError(ret);
            mCrFloatMediumBuffer = 0;
        }

        if (mIntensityStatisticsBuffer != 0) {
            int ret = cl.clReleaseMemObject(mIntensityStatisticsBuffer);
            CLUtils.checkForError(ret);
            mIntensityStatisticsBuffer = 0;
        }
    }

    @Override
    public String toString() {
        return "CLSkinProfile [mCbFloatMaxBuffer=" + mCbFloatMaxBuffer + ", mCbFloatMinBuffer=" + mCbFloatMinBuffer + ", mCrFloatMaxBuffer=" + mCrFloatMaxBuffer + ", mCrFloatMinBuffer="
                + mCrFloatMinBuffer + ", mCbFloatMediumBuffer=" + mCbFloatMediumBuffer + ", mCrFloatMediumBuffer=" + mCrFloatMediumBuffer + ", mIntensityStatisticsBuffer="
                + mIntensityStatisticsBuffer + ", mIntensityMaxValue=" + mIntensityMaxValue + ", mIntensityMediumValue=" + mIntensityMediumValue + ", mIntensityMinValue=" + mIntensityMinValue
                + ", mIntensityInnerMinValue=" + mIntensityInnerMinValue + ", mIntensityInnerMaxValue=" + mIntensityInnerMaxValue + ", mTotalPixelCount=" + mTotalPixelCount + "]";
    }

}
