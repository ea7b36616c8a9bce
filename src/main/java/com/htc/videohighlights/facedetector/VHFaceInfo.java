package com.htc.videohighlights.facedetector;

/**
 * One face found by VHFaceDetector: its box in the pixels of the searched image.
 */
public class VHFaceInfo {
    public int face_x;
    public int face_y;
    public int face_w;
    public int face_h;

    public VHFaceInfo(int x, int y, int w, int h) {
        face_x = x;
        face_y = y;
        face_w = w;
        face_h = h;
    }
}
