/*
 * DetectionInfo subtype that adds a pose value and four reserved ints.
 */
package com.ixdadex.okao;

public final class DetectionInfoDt extends DetectionInfo {

    private int nPose = 0;
    private int[] nReserved = new int[4];

    @Override
    public int GetPose() {
        return nPose;
    }

    @Override
    public void SetPose(int pose) {
        this.nPose = pose;
    }

    public int[] GetReserved() {
        return this.nReserved;
    }

    /**
     * Stores the caller's array itself, so later changes to it show through GetReserved.
     */
    public void SetReserved(int[] nReserved) {
        this.nReserved = nReserved;
    }
}
