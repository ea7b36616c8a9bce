// Stand-in for the vendor face recognition SDK (okao): an album of users, each with face features;
// faces are compared by the byte-wise distance of their features (score 0..1000, 1000 = identical).
package com.ixdadex.okao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FaceRecAlbum {
    private final int mMaxUserNum;
    private final int mMaxDataNum;
    private final List<List<byte[]>> mUsers = new ArrayList<List<byte[]>>();

    private FaceRecAlbum(int maxUserNum, int maxDataNum) {
        mMaxUserNum = maxUserNum;
        mMaxDataNum = maxDataNum;
    }

    public static FaceRecAlbum FR_CreateAlbumHandle(int maxUserNum, int maxDataNum) {
        return new FaceRecAlbum(maxUserNum, maxDataNum);
    }

    /** Null (and error -1) when the data is not a serialized album. */
    public static FaceRecAlbum FR_RestoreAlbum(byte[] data, int size, Int error) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, size));
            FaceRecAlbum album = new FaceRecAlbum(in.readInt(), in.readInt());
            int users = in.readInt();
            for (int u = 0; u < users; u++) {
                List<byte[]> features = new ArrayList<byte[]>();
                int count = in.readInt();
                for (int d = 0; d < count; d++) {
                    int length = in.readInt();
                    byte[] feature = length < 0 ? null : new byte[length];
                    if (feature != null) in.readFully(feature);
                    features.add(feature);
                }
                album.mUsers.add(features);
            }
            error.setIntValue(0);
            return album;
        } catch (IOException | RuntimeException e) {
            error.setIntValue(-1);
            return null;
        }
    }

    private byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(mMaxUserNum);
            out.writeInt(mMaxDataNum);
            out.writeInt(mUsers.size());
            for (List<byte[]> features : mUsers) {
                out.writeInt(features.size());
                for (byte[] feature : features) {
                    out.writeInt(feature == null ? -1 : feature.length);
                    if (feature != null) out.write(feature);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public int FR_GetSerializedAlbumSize(Int size) {
        size.setIntValue(serialize().length);
        return 0;
    }

    public int FR_SerializeAlbum(byte[] buffer, int size) {
        byte[] data = serialize();
        if (size < data.length) return -1;
        System.arraycopy(data, 0, buffer, 0, data.length);
        return 0;
    }

    public int FR_GetRegisteredUserNum(Int userNum) {
        userNum.setIntValue(mUsers.size());
        return 0;
    }

    public int FR_GetRegisteredUsrDataNum(int userNo, Int dataNum) {
        if (userNo < 0 || userNo >= mUsers.size()) return -1;
        dataNum.setIntValue(mUsers.get(userNo).size());
        return 0;
    }

    /** Stores the feature as data dataNo of user userNo; userNo equal to the user count adds a user. */
    public int FR_RegisterData(FaceRecData data, int userNo, int dataNo) {
        if (data.mFeature == null || userNo < 0 || userNo > mUsers.size() || dataNo < 0 || dataNo >= mMaxDataNum) return -1;
        if (userNo == mUsers.size()) {
            if (userNo >= mMaxUserNum) return -1;
            mUsers.add(new ArrayList<byte[]>());
        }
        List<byte[]> features = mUsers.get(userNo);
        if (dataNo < features.size()) {
            features.set(dataNo, data.mFeature);
        } else {
            features.add(data.mFeature);
        }
        return 0;
    }

    static int score(byte[] a, byte[] b) {
        int length = Math.max(a.length, b.length);
        long distance = 0;
        for (int i = 0; i < length; i++) {
            int x = i < a.length ? a[i] & 0xff : 0;
            int y = i < b.length ? b[i] & 0xff : 0;
            distance += Math.abs(x - y);
        }
        return (int) (1000 - distance * 1000 / (255L * length));
    }

    /** The best matching users, best first, each with its best score over the user's data. */
    public int FR_Identify(FaceRecData data, int maxResultNum, int[] userNo, int[] score, Int resultNum) {
        if (data.mFeature == null) return -1;
        int[] best = new int[mUsers.size()];
        for (int u = 0; u < mUsers.size(); u++) {
            best[u] = -1;
            for (byte[] feature : mUsers.get(u)) if (feature != null) best[u] = Math.max(best[u], score(data.mFeature, feature));
        }
        int found = 0;
        boolean[] taken = new boolean[best.length];
        while (found < maxResultNum) {
            int top = -1;
            for (int u = 0; u < best.length; u++) {
                if (!taken[u] && best[u] >= 0 && (top < 0 || best[u] > best[top])) top = u;
            }
            if (top < 0) break;
            taken[top] = true;
            userNo[found] = top;
            score[found] = best[top];
            found++;
        }
        resultNum.setIntValue(found);
        return 0;
    }

    public int FR_ClearAlbum() {
        mUsers.clear();
        return 0;
    }

    public int FR_DeleteAlbumHandle() {
        mUsers.clear();
        return 0;
    }

    /** The album's native handle (never 0 for a created album). */
    public long getOkaoHandle() {
        return System.identityHashCode(this) | 1L;
    }

    public int FR_GetRegisteredAllDataNum(Int dataNum) {
        int total = 0;
        for (List<byte[]> features : mUsers) for (byte[] feature : features) if (feature != null) total++;
        dataNum.setIntValue(total);
        return 0;
    }

    public int FR_IsRegistered(int userNo, int dataNo, Int isRegistered) {
        boolean registered = userNo >= 0 && userNo < mUsers.size() && dataNo >= 0 && dataNo < mUsers.get(userNo).size()
                && mUsers.get(userNo).get(dataNo) != null;
        isRegistered.setIntValue(registered ? 1 : 0);
        return 0;
    }

    /** Copies data dataNo of user userNo into the given feature handle. */
    public int FR_GetFeatureFromAlbum(int userNo, int dataNo, FaceRecData data) {
        if (userNo < 0 || userNo >= mUsers.size() || dataNo < 0 || dataNo >= mUsers.get(userNo).size()) return -1;
        byte[] feature = mUsers.get(userNo).get(dataNo);
        if (feature == null) return -1;
        data.mFeature = feature.clone();
        return 0;
    }

    /** Removes data dataNo of user userNo; the user's later data keep their numbers. */
    public int FR_ClearData(int userNo, int dataNo) {
        if (userNo < 0 || userNo >= mUsers.size() || dataNo < 0 || dataNo >= mUsers.get(userNo).size()) return -1;
        mUsers.get(userNo).set(dataNo, null);
        return 0;
    }

    /** Removes all data of user userNo. */
    public int FR_ClearUser(int userNo) {
        if (userNo < 0 || userNo >= mUsers.size()) return -1;
        mUsers.get(userNo).clear();
        return 0;
    }
}
