package com.htc.studio.software.BDILogger;

/** A stored log: its row id and the serialized BDIPayload. */
class Hit {
    private final long mHitId;
    private final byte[] mHitPayload;

    Hit(long hitId, byte[] hitPayload) {
        mHitId = hitId;
        mHitPayload = hitPayload;
    }

    long getHitId() {
        return mHitId;
    }

    byte[] getHitPayload() {
        return mHitPayload;
    }
}
