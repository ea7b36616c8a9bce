/*
 * Pairs one face's features with its image id and capture time for sorting in phase one.
 */
package com.htc.inteabm.learner;

import com.htc.inteabm.faceapp.FaceInfo;

class FaceLink {
    FaceInfo fInfo;

    Long     imgId;

    Long     time;

    public FaceLink(FaceInfo faceinfo, Long imgId, Long time) {
        this.fInfo = faceinfo;
        this.imgId = imgId;
        this.time = time;
    }
}
