/*
 * Holds one stored face row (image id, face id, feature bytes, EXIF time, confidence and pose) as
 * filled in by FaceDBHelper.GetFaceFeature. It can dump the feature bytes of one container, or of
 * every container a FaceFeatureManager walks through, to .bin files under DebugFace on external
 * storage.
 */
package com.htc.inteabm.faceapp;

import android.os.Environment;
import android.util.Log;

import com.htc.inteabm.MultiPhotoSelectActivity;
import com.htc.inteabm.utils.Utils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FaceFeatureContainer {
    long mImageId;
    long mFaceId;
    byte[] mFeature;
    long mTime;
    int mCofidence;
    int mPos;

    /**
     * Package-private, so containers are created inside faceapp; the feature array reference is
     * stored as given.
     */
    FaceFeatureContainer(long imageId, long faceId, byte[] feature, long time, int confidence, int pos)
    {
        mImageId = imageId;
        mFaceId = faceId;
        mFeature = feature;
        mTime = time;
        mCofidence = confidence;
        mPos = pos;
    }

    public long GetImageId() {
        return mImageId;
    }

    public byte[] GetFeature() {
        return mFeature;
    }

    public long GetTime() {
        return mTime;
    }

    public int GetConfidence() {
        return mCofidence;
    }

    public int GetPos() {
        return mPos;
    }

    public static boolean SaveFacialFeature(FaceFeatureContainer FacialFeatureContainer, String path) {
        if (FacialFeatureContainer == null) return false;

        String savePath = null;

        // With no path given, the file name comes from the ids, e.g. image 42 and face 7 give
        // /DebugFace/42-7.bin.
        if (path == null || path.length() < 1) {
            savePath = "/DebugFace/" + FacialFeatureContainer.mImageId + "-" + FacialFeatureContainer.mFaceId + ".bin";
        } else {
            String SDCard = Environment.getExternalStorageDirectory().toString();
            // Otherwise the image path relative to external storage is reused, e.g.
            // <storage>/DCIM/a.jpg with face 7 gives /DebugFace/DCIM/a-7.bin; replace removes
            // every ".jpg", not only a trailing one.
            path = path.replace(SDCard + "/", "");
            path = path.replace(".jpg", "");
            savePath = "/DebugFace/" + path + "-" + FacialFeatureContainer.mFaceId + ".bin";
        }

        String fullPath = Environment.getExternalStorageDirectory().toString() + savePath;

        Log.i("FaceLearner", "Saving " + fullPath);
        Utils.makeDirs(fullPath);
        FileOutputStream fout = null;

        try {
            // A path that cannot be opened returns false before anything is written.
            fout = new FileOutputStream(fullPath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        try {
            fout.write(FacialFeatureContainer.mFeature);
            fout.close();
        } catch (IOException e) {
            e.printStackTrace();
            // The stream is still closed after a failed write so the file handle is released.
            try {
                fout.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
        return true;
    }

    public static boolean SaveFacialFeature(FaceFeatureManager FaceFeatureManager) {
        if (FaceFeatureManager == null) return false;

        FaceFeatureContainer FacialFeatureContainer = FaceFeatureManager.GetFaceContainerFirst();

        // Walks the manager's containers from GetFaceContainerFirst through GetFaceContainerNext
        // until it returns null, saving each under a name built from its image's full path;
        // per-file results are not checked.
        while (FacialFeatureContainer != null) {
            SaveFacialFeature(FacialFeatureContainer, MultiPhotoSelectActivity.getFullPathByImageId(FacialFeatureContainer.mImageId));
            FacialFeatureContainer = FaceFeatureManager.GetFaceContainerNext();
        }

        return false;
    }
}
