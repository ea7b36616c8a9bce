/*
 * Keeps one native face recognition album handle, loads it from or saves it to the file at mPath,
 * and registers face features into it. restoreAlbum, or rebuildAlbum which deletes the file first,
 * must run before updateAlbum or backupAlbum, since both call methods on the handle it sets.
 * updateAlbum reads one feature and matches it against the registered users. It registers the
 * feature to the best match or to a new user, and returns one UserImageInfo per successful
 * registration. releaseAlbum frees the handle; restoreAlbum calls it first, so a reload never
 * keeps the old handle.
 */
package com.htc.imagematch.face;

import com.htc.imagematch.FaceInfoProto;
import com.ixdadex.okao.FaceRecAlbum;
import com.ixdadex.okao.FaceRecData;
import com.ixdadex.okao.Int;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for the OKAO face recognition album.
 */
public class FaceAlbum {

    private final static Logger LOG = LoggerFactory.getLogger(FaceAlbum.class);
    /**
     * Score reported for a face that starts a new user, including the very first face in an empty
     * album.
     */
    private long mMaxScore = 1000;
    private FaceRecAlbum mFaceRecAlbum_Handle;
    /**
     * Capacity limits, used both when creating an empty album and by updateAlbum to decide whether
     * a face may still be registered.
     */
    private int mFaceAlbumMaxUserNum = 1000;
    private int mFaceAlbumMaxDataNumPerUser = 200;
    /**
     * A candidate whose identify score is at least this value receives the face; a lower score
     * makes the face a new user.
     */
    private int mSimilarityThreshold = 300;
    /**
     * Number of candidates requested from FR_Identify. It also sizes the result arrays, so with 1
     * the loop in updateAlbum runs exactly once.
     */
    private int mMaxResultNum = 1;

    private String mPath;

    public FaceAlbum(String path) {
        mPath = path;
    }

    private FaceInfoProto.UserImageInfo buildUserImageInfoFor(int userId, long imageId, long score) {
        FaceInfoProto.UserImageInfo mUserImageInfo = FaceInfoProto.UserImageInfo.newBuilder().setUserId(userId)
                .setImageId(imageId).setScore(score).build();
        return mUserImageInfo;
    }

    /**
     * Registers a face feature into the album, either to the most similar user or as a new user.
     *
     * @param imgid id of the image the face belongs to
     * @param faceFeature serialized face feature
     * @return the registrations that succeeded
     */
    public ArrayList<FaceInfoProto.UserImageInfo> updateAlbum(final long imgid, byte[] faceFeature) {
        Int nResultNum = new Int();
        Int pnUserNum = new Int();
        Int pnResultNum = new Int();
        Int pnRegisteredUsrDataNum = new Int();
        // Overwritten with the registered user count before it is ever read.
        int FR_USER_NO_NEW = pnUserNum.getIntValue();
        int j = 0;
        FaceRecData mFaceRecData = FaceRecData.FR_CreateFeatureHandle();
        // The read result lands in nResultNum. Registration happens only when it is zero;
        // otherwise the returned list stays empty.
        mFaceRecData.FR_ReadFeatureFromMemory(faceFeature, 0xb0, nResultNum);

        ArrayList<FaceInfoProto.UserImageInfo> mUserImageInfoList = new ArrayList<FaceInfoProto.UserImageInfo>();
        int nRet = 0;
        if (nResultNum.getIntValue() == 0) {
            mFaceRecAlbum_Handle.FR_GetRegisteredUserNum(pnUserNum);
            if (pnUserNum.getIntValue() == 0) {
                // Register the first face as user 0:
                nRet = mFaceRecAlbum_Handle.FR_RegisterData(mFaceRecData, 0, 0);

                if (nRet == 0) {
                    // Get the registration result:
                    mUserImageInfoList.add(buildUserImageInfoFor(0,
                            imgid, mMaxScore));
                }
            } else {
                FR_USER_NO_NEW = pnUserNum.getIntValue();
                // When the album already holds the maximum number of users, the face is not
                // registered and the list stays empty.
                if (FR_USER_NO_NEW < mFaceAlbumMaxUserNum) {
                    int[] pnUserNo = new int[mMaxResultNum];
                    int[] pnScore = new int[mMaxResultNum];

                    // Identify:
                    mFaceRecAlbum_Handle.FR_Identify(mFaceRecData, mMaxResultNum, pnUserNo, pnScore,
                            pnResultNum);

                    for (int k = 0; k < pnUserNo.length; k++) {
                        // Example: a score of 450 registers the face to the matched user. A score
                        // of 120 registers it as a new user numbered by the current user count,
                        // e.g. 7 when seven users are registered.
                        if (pnScore[k] >= mSimilarityThreshold) {
                            FR_USER_NO_NEW = pnUserNo[k];

                            // Get the number of data items that have been
                            // registered for the user:
                            mFaceRecAlbum_Handle.FR_GetRegisteredUsrDataNum(
                                    FR_USER_NO_NEW, pnRegisteredUsrDataNum);
                            // The user's current data count serves as the next slot index. A user
                            // already holding 200 items gets nothing added, so no entry is
                            // returned for that face.
                            j = pnRegisteredUsrDataNum.getIntValue();

                            if (j < mFaceAlbumMaxDataNumPerUser) {
                                // Add the data to the user:
                                nRet = mFaceRecAlbum_Handle.FR_RegisterData(mFaceRecData,
                                        FR_USER_NO_NEW, j);

                                if (nRet == 0) {
                                    mUserImageInfoList.add(buildUserImageInfoFor(
                                            FR_USER_NO_NEW, imgid, pnScore[k]));
                                }
                            }
                        } else {
                            // Register as a new user:
                            nRet = mFaceRecAlbum_Handle.FR_RegisterData(mFaceRecData,
                                    FR_USER_NO_NEW, 0);
                            if (nRet == 0) {
                                mUserImageInfoList.add(buildUserImageInfoFor(
                                        FR_USER_NO_NEW, imgid, mMaxScore));
                            }
                        }
                    }
                }
            }
        }
        // Frees the feature handle created at the start on every path that reaches here; the
        // returned list holds only protos.
        mFaceRecData.FR_DeleteFeatureHandle();
        return mUserImageInfoList;
    }

    public boolean restoreAlbum() {
        boolean bRet = false;
        File ALBUM_DATA_FILE = new File(mPath);
        Int nAlbumSize = new Int();
        // Frees any handle held so far before a new album is created or loaded.
        releaseAlbum();
        FileInputStream mFis = null;
        try {
            if (!ALBUM_DATA_FILE.exists()) {
                // With no saved file, the album starts empty, sized by the capacity fields.
                mFaceRecAlbum_Handle = FaceRecAlbum.FR_CreateAlbumHandle(mFaceAlbumMaxUserNum,
                        mFaceAlbumMaxDataNumPerUser);

            } else {
                mFis = new FileInputStream(ALBUM_DATA_FILE);
                // The whole file goes into a buffer of the file's length through a single read,
                // and is then handed to the library to rebuild the album.
                byte[] pAlbum = new byte[(int) ALBUM_DATA_FILE.length()];

                mFis.read(pAlbum);
                mFaceRecAlbum_Handle = FaceRecAlbum.FR_RestoreAlbum(pAlbum,
                        pAlbum.length, nAlbumSize);

                // On a failed restore the handle stays null and false is returned, with the value
                // in nAlbumSize logged.
                if (mFaceRecAlbum_Handle == null) {
                    LOG.error("FR_RestoreAlbum error: {}", nAlbumSize.getIntValue());
                    mFis.close();
                    return bRet;
                }
                // Get the size of the serialized album data:
                mFaceRecAlbum_Handle.FR_GetSerializedAlbumSize(nAlbumSize);
                mFis.close();
            }
        } catch (Exception e) {
            LOG.error("FR_RestoreAlbum error", e);
            IOUtils.closeQuietly(mFis);
            return bRet;
        }
        // Get the number of users that have been registered into the face
        // album:
        Int pnRegisteredUserNum = new Int();
        // Reached only with a live handle; the registered user count is logged for debugging.
        mFaceRecAlbum_Handle.FR_GetRegisteredUserNum(pnRegisteredUserNum);
        LOG.debug("Album restored with {} users", pnRegisteredUserNum.getIntValue());

        bRet = true;
        return bRet;
    }

    /**
     * Deletes the stored album file and creates a new empty album.
     *
     * @return <code>true</code> if this is successful else
     *         <code>false</code>.
     */
    public boolean rebuildAlbum() {
        File ALBUM_DATA_FILE = new File(mPath);
        boolean bRet = false;
        try {
            // Deleting the file makes the following restoreAlbum take its no-file branch and
            // create an empty album. A failed delete returns false before restoreAlbum is reached.
            if (ALBUM_DATA_FILE.exists())
                FileUtils.forceDelete(ALBUM_DATA_FILE);
        } catch (IOException e) {
            return bRet;
        }
        bRet = restoreAlbum();
        return bRet;
    }

    /**
     * Serializes the current album and overwrites the file at mPath with it, so it needs a handle
     * from restoreAlbum. The size query comes first so the buffer matches what FR_SerializeAlbum
     * writes. Returns true only when write, flush and close all succeed.
     */
    public boolean backupAlbum() {
        boolean bRet = false;
        Int nreturn = new Int();
        mFaceRecAlbum_Handle.FR_GetSerializedAlbumSize(nreturn);
        byte[] pFaceRecAlbumData = new byte[nreturn.getIntValue()];
        mFaceRecAlbum_Handle.FR_SerializeAlbum(pFaceRecAlbumData, nreturn.getIntValue());

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mPath);
            fos.write(pFaceRecAlbumData);
            fos.flush();
            fos.close();
            bRet = true;
        } catch (FileNotFoundException e) {
            LOG.error("Fail to save album: FileNotFoundException");
        } catch (IOException e) {
            LOG.error("Fail to save album: IOException");
            IOUtils.closeQuietly(fos);
        }
        return bRet;
    }

    /**
     * Clears and deletes the native album, then nulls the field so that further calls do nothing
     * until the next restore.
     */
    public void releaseAlbum() {
        if (mFaceRecAlbum_Handle != null) {
            mFaceRecAlbum_Handle.FR_ClearAlbum();
            mFaceRecAlbum_Handle.FR_DeleteAlbumHandle();
            mFaceRecAlbum_Handle = null;
        }
    }

}
