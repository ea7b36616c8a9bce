package com.htc.inteabm.faceapp;

/**
 * This class represents the size/location of the face,
 * (0, 0) of X and Y points to the upper left of the entire image.
 *
 */
public class FaceSizeInfo {
    /** Upper left of the X point in the entire image */
    public int lt_x;
    /** Upper left of the Y point in the entire image */
    public int lt_y;
    /** Bottom right of the X point in the entire image */
    public int rb_x;
    /** Bottom right of the Y point in the entire image */
    public int rb_y;
}
