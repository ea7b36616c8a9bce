// Stand-in for the HTC PhotoEffect face library (com.htc.PhotoEffect): one detected face's corners.
package com.htc.PhotoEffect;

public class FaceInfo {
    /** A corner of the face box, in image pixels. */
    public static class FacePoint {
        private final int mX, mY;

        public FacePoint(int x, int y) {
            mX = x;
            mY = y;
        }

        public int GetPointX() { return mX; }
        public int GetPointY() { return mY; }
    }

    public FacePoint mPTLeftToTop;
    public FacePoint mPTRightToTop;
    public FacePoint mPTLeftToBottom;
    public FacePoint mPTRightToBottom;

    public FaceInfo(int left, int top, int right, int bottom) {
        mPTLeftToTop = new FacePoint(left, top);
        mPTRightToTop = new FacePoint(right, top);
        mPTLeftToBottom = new FacePoint(left, bottom);
        mPTRightToBottom = new FacePoint(right, bottom);
    }
}
