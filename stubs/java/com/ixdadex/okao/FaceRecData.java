// Stand-in for the vendor face recognition SDK (okao): one face's feature data.
package com.ixdadex.okao;

public class FaceRecData {
    byte[] mFeature;
    private static long sNextHandle = 1;
    private long mHandle;

    public FaceRecData() {
        synchronized (FaceRecData.class) {
            mHandle = sNextHandle++;
        }
    }

    /** The native handle; 0 once deleted. */
    public long getOkaoHandle() {
        return mHandle;
    }

    public int FR_DeleteFeatureHandle() {
        mFeature = null;
        mHandle = 0;
        return 0;
    }

    public static FaceRecData FR_CreateFeatureHandle() {
        return new FaceRecData();
    }

    /** Reads a serialized feature; result 0 on success, -1 when there is no data. */
    public int FR_ReadFeatureFromMemory(byte[] data, int version, Int result) {
        int ret = data == null || data.length == 0 ? -1 : 0;
        if (ret == 0) mFeature = data.clone();
        result.setIntValue(ret);
        return ret;
    }
}
