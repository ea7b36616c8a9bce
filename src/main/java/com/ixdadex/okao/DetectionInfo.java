package com.ixdadex.okao;

/**
 * A detected face as the engine describes it: centre, size (the side of the face square), in-plane
 * angle in degrees and confidence. Common.getRectangleFromInfo turns it into four corners.
 */
public abstract class DetectionInfo {
    protected Point ptCenter = new Point();
    protected int nSize;
    protected int nAngle;
    protected int nConfidence;

    public abstract int GetPose();

    public abstract void SetPose(int pose);
}
