/*
 * Builds a face-identity album from face features and uses the resulting user-to-image links to
 * rank unlabelled images for a feedback learner. phaseOneIdentification matches faces newest first
 * against a native album, registers each under an existing or new user id, saves the album to
 * albumPath and writes (user, image, score) links through FaceLinkTableHelper.
 * phaseTwoIdentification restores that album, re-identifies every stored feature and replaces the
 * link table. Init and reloadTable load those links into three maps (user to images, image to
 * users, pair to score) that every ranking method reads. Train records each round's newly labelled
 * positive images, Predict or firstRoundPredict fills mPridictResults, GetMostPositive returns
 * distinct image ids from it in stored order, and rollBack undoes the last round's bookkeeping.
 * Album deletions move the last user into the freed id, so user ids stay 0..n-1.
 */
package com.htc.inteabm.learner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.htc.inteabm.MultiPhotoSelectActivity;
import com.htc.inteabm.faceapp.FaceFeatureContainer;
import com.htc.inteabm.faceapp.FaceFeatureManager;
import com.htc.inteabm.faceapp.FaceInfo;
import com.htc.inteabm.faceapp.FaceLinkTableHelper;
import com.htc.inteabm.faceapp.FrSimpleAlbum;
import com.htc.inteabm.utils.Utils;
import com.ixdadex.okao.FaceRecAlbum;
import com.ixdadex.okao.FaceRecData;
import com.ixdadex.okao.Int;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * With bInit false the constructor leaves every map, list and set null, and Train, the ranking
 * methods and the deletion methods dereference them, so those paths need an instance built with
 * bInit true.
 */
@SuppressLint("UseSparseArrays")
public class FaceLearner extends Learner {

    public static final String TAG = "FaceLearner";
    private static final int MAX_RESULT_NUM = 2;
    /**
     * Native album handle. Each phase creates or restores it at the start and clears and releases
     * it at the end, so between phases it is null unless Init or deleteUserFromAlbum restored it.
     */
    private FaceRecAlbum mFaceRecAlbum;
    /**
     * Score stored for a face that founded a new user. Phase two treats a top score equal to it,
     * on a user with one sample, as a face matching its own lone sample.
     */
    private static final long MAX_SCORE = 1000;
    /**
     * Minimum phase-one identify score for attaching a face to an existing user instead of
     * creating a new one.
     */
    private static final int SIMILARITY_THRESHOLD = 300;
    /**
     * Gates registration of the second-best match in both phases; it starts false and this class
     * never assigns it.
     */
    private boolean doubleRegFlag = false;
    private Context mContext = null;
    /**
     * Keys are Long user ids and values are ArrayLists of Long media ids, filled by
     * fltHelper.getTables.
     */
    private HashMap mUseridtoMediaid = null; // <UserId, MediaIdsList>
    /**
     * getScore reads this map and returns 0 for any pair that has no entry.
     */
    private HashMap mUserMediatoScore = null; // <Idset(UserId, MediaId),
                                               // Score>
    private HashMap mMediaidtoUserid = null; // <MediaId, UserIdsList>
    private LinkedHashSet mUnionPosUserSet = null; // for Debug
    private LinkedHashSet mIntersectionPosUserSet = null; // for Debug
    /**
     * Holds one entry per positive image processed by Train, index-aligned with mAllPosImgList;
     * each entry is that image's user list, or an empty list when the image has no links.
     */
    private ArrayList mAllPosUserList = null;
    /**
     * Each entry holds the images linked to exactly the same users as the matching positive image,
     * ordered by mean link score.
     */
    private ArrayList mAllPosImgList = null; // Each set of which is
                                              // ranked.
    private int mRunIdx = 0; // How many rounds passed
    /**
     * Positive images first seen in the latest round; findMostUserCount and findPopularUser use
     * its contents and size.
     */
    private Set newImgIdSet = null;
    /**
     * Holds one set per round; Train subtracts all earlier sets so that each positive image
     * belongs to exactly one round.
     */
    private ArrayList newImgIdSetList = null; // for rollback
    /**
     * Maps a per-image user count to the number of new positive images with that count.
     * findMostUserCount adds to it, and rollBack subtracts and removes keys that drop to zero.
     */
    private HashMap userCount = null;
    /**
     * Maps a user id to the number of positive images that contain that user. findPopularUser adds
     * to it and rollBack subtracts from it.
     */
    private HashMap userPop = null;
    private FaceLinkTableHelper fltHelper = null;
    private String albumPath = null;
    /**
     * userArrayList, imgArrayList and scoreArrayList are parallel: index i of each gives the user,
     * image and score of one link passed to AddFace. Both phases set them to null when they
     * finish.
     */
    private ArrayList userArrayList = null;
    private ArrayList imgArrayList = null;
    private ArrayList scoreArrayList = null;
    /**
     * Sorts by score in descending order.
     */
    private Comparator mComparator = new PredictScoreComparator();
    /**
     * Users linked to the media passed to prepareToDelete, consumed by deleteUserFromAlbum.
     */
    private Set mUserIds = null;
    protected FaceFeatureManager mFaceFeatureManager;
    /**
     * Candidate images with scores. It may hold the same image id more than once;
     * GetMostPositiveResult keeps only the first copy.
     */
    protected ArrayList mPridictResults;
    protected ArrayList mFirstPridictResults;
    /**
     * Base that ranking2 counts down from, so each image placed earlier gets a score one higher
     * than the next.
     */
    private static final int MAX_RANKING_SCORE = 4096; // for debug
    private static final int SECOND_SIMILARITY_THRESHOLD = 300;
    /**
     * Capacity of a newly created album. Phase one stops registering new faces once this many
     * users exist and caps each user at FACE_ALBUM_MAX_DATA_NUM_PER_USER samples.
     */
    private static final int FACE_ALBUM_MAX_USER_NUM = 1000;
    private static final int FACE_ALBUM_MAX_DATA_NUM_PER_USER = 200;
    /**
     * Minimum mean Compare score that firstRoundPredict accepts for an image.
     */
    private static final int FIRSTROUND_SIMILARITY_THRESHOLD = 250;
    private static final int FIRST_ROUND_NUM = 21;
    
    public FaceLearner(Context mContext, boolean bInit) {
        this.mContext = mContext;
        mFaceFeatureManager = new FaceFeatureManager(this.mContext);
        // The album lives in the app's private files directory, and both phases read and write it
        // through this path.
        albumPath = this.mContext.getFilesDir().getAbsolutePath() + "/album.dat";
        fltHelper = new FaceLinkTableHelper(this.mContext);
        
        if (bInit) {
            mPridictResults = new ArrayList();
            mUseridtoMediaid = new HashMap();
            mUserMediatoScore = new HashMap();
            mMediaidtoUserid = new HashMap();
            mAllPosUserList = new ArrayList();
            mAllPosImgList = new ArrayList();
            newImgIdSet = new HashSet();
            newImgIdSetList = new ArrayList();
            userCount = new HashMap();
            userPop = new HashMap();
            userArrayList = new ArrayList();
            imgArrayList = new ArrayList();
            scoreArrayList = new ArrayList();
            mUserIds = new HashSet();
            // The two debug sets exist only when IsDebugVersion holds at this point, which matches
            // the guard Train uses before calling computeUserSetInformation.
            Utils.disableDebug();
            if (Utils.IsDebugVersion()) {
                mUnionPosUserSet = new LinkedHashSet();
                mIntersectionPosUserSet = new LinkedHashSet();
            }
        }
    }

    @Override
    public boolean Init() {
        // Loads the link tables into the three maps, then restores the album. It returns true even
        // when the restore fails, because restoreAlbum only logs the failure.
        super.Init();
        fltHelper.getTables(mUseridtoMediaid, mMediaidtoUserid, mUserMediatoScore);
        
        String logStr = "[DB] Total user: " + mUseridtoMediaid.size() + " in "
                + mMediaidtoUserid.size() + " images ";
        Utils.LogDebug(TAG, logStr);
        
        restoreAlbum(new File(albumPath));
        
        return true;
    }
    
    public void reloadTable(){
        // Empties the three maps before refilling them from the link tables, so that links removed
        // from the table do not stay in memory.
        mUseridtoMediaid.clear();
        mMediaidtoUserid.clear();
        mUserMediatoScore.clear();
        fltHelper.getTables(mUseridtoMediaid, mMediaidtoUserid, mUserMediatoScore);
    }

    private boolean restoreAlbum(File file) {
        boolean success = false;
        // File.length() is 0 for a missing file, so the buffer is then empty and the
        // FileInputStream constructor throws FileNotFoundException.
        byte[] faceRecAlbumData = new byte[(int) file.length()];
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.read(faceRecAlbumData);
            
            Int nResult = new Int();
            // The previous native album is cleared and released before the reference is replaced,
            // so its handle is not lost while still allocated.
            if (mFaceRecAlbum != null) {
                mFaceRecAlbum.FR_ClearAlbum();
                mFaceRecAlbum.FR_DeleteAlbumHandle();
                mFaceRecAlbum = null;
            }
            mFaceRecAlbum = FaceRecAlbum.FR_RestoreAlbum(faceRecAlbumData,
                    faceRecAlbumData.length, nResult);

            // A null restore result leaves mFaceRecAlbum null, which phase one checks right after
            // this call.
            if (mFaceRecAlbum == null) {
                Log.e(TAG, "FR_RestoreAlbum error: " + nResult.getIntValue());
                fis.close();
                return success;
            }
            
            Int pAlbumSize = new Int();
            mFaceRecAlbum.FR_GetSerializedAlbumSize(pAlbumSize);
            fis.close();
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Fail to load album FileNotFoundException");
            return success;
        } catch (IOException e) {
            Log.e(TAG, "Fail to load album");
            return success;
        }
        
        Int pnRegisteredUserNum = new Int();
        mFaceRecAlbum.FR_GetRegisteredUserNum(pnRegisteredUserNum);
        Utils.LogDebug(TAG,
                "Album restored with " + pnRegisteredUserNum.getIntValue() + " users");
        
        success = true;
        return success;
    }

    /**
     * Serializes the current album into a buffer of the size the library reports and overwrites
     * albumPath with it. mFaceRecAlbum must be non-null. Returns false if writing fails.
     */
    private boolean backupAlbum() {
        boolean success = false;
        
        Int pAlbumSize = new Int();
        mFaceRecAlbum.FR_GetSerializedAlbumSize(pAlbumSize);
        
        byte[] faceRecAlbumData = new byte[pAlbumSize.getIntValue()];
        mFaceRecAlbum.FR_SerializeAlbum(faceRecAlbumData, pAlbumSize.getIntValue());

        try {
            FileOutputStream fos = new FileOutputStream(albumPath);
            fos.write(faceRecAlbumData);
            fos.flush();
            fos.close();
            success = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Fail to save album: FileNotFoundException");
        } catch (IOException e) {
            Log.e(TAG, "Fail to save album: IOException");
        }

        return success;
    }
    
    /**
     * Does the same as backupAlbum() for a given album; deleteAlbumUser uses it.
     */
    private boolean backupAlbum(FaceRecAlbum faceRecAlbum) {
        boolean success = false;
        
        Int pnAlbumSize = new Int();
        faceRecAlbum.FR_GetSerializedAlbumSize(pnAlbumSize);

        byte[] faceRecAlbumData = new byte[pnAlbumSize.getIntValue()];
        faceRecAlbum.FR_SerializeAlbum(faceRecAlbumData, pnAlbumSize.getIntValue());

        try {
            FileOutputStream fos = new FileOutputStream(albumPath);
            fos.write(faceRecAlbumData);
            fos.flush();
            fos.close();
            success = true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Fail to save album: FileNotFoundException");
        } catch (IOException e) {
            Log.e(TAG, "Fail to save album: IOException");
        }

        return success;
    }
    
    /**
     * Takes index-aligned lists of FaceInfo, Long image ids and Long times. Returns false on a
     * size mismatch or when no album can be opened, and otherwise true once the links are written.
     */
    public boolean phaseOneIdentification(List faceFeatureList, List imageList, List timeList){
        // Only the feature and image lists are compared here. A shorter timeList cuts the work
        // short through the loop condition below.
        if (faceFeatureList.size() != imageList.size()) {
            Log.e(TAG, "faceFeatureList and imgIdList must have the same size");
            return false;
        }
        
        if (userArrayList == null) {
            userArrayList = new ArrayList();
        }
        
        if (imgArrayList == null) {
            imgArrayList = new ArrayList();
        }
        
        if (scoreArrayList == null) {
            scoreArrayList = new ArrayList();
        }
        
        File file = new File(albumPath);
        // An existing album is restored so that new faces join the user ids earlier runs created.
        // Otherwise an empty album is created, and a zero handle means creation failed.
        if (file.exists()) {
            restoreAlbum(file);
        } else {
            mFaceRecAlbum = FaceRecAlbum.FR_CreateAlbumHandle(FACE_ALBUM_MAX_USER_NUM, FACE_ALBUM_MAX_DATA_NUM_PER_USER);
            if (mFaceRecAlbum.getOkaoHandle() == 0){
                Log.e(TAG, "Fail to create Face album");
                return false;
            }
        }
        
        // restoreAlbum leaves this null when the library fails to rebuild the album from the file.
        if (mFaceRecAlbum == null) {
            return false;
        }
        
        Int nRet = new Int();
        Int pnUserNum = new Int();
        Int pnResultNum = new Int();
        // One feature handle is reused for every face and released after the loop.
        FaceRecData faceRecData = FaceRecData.FR_CreateFeatureHandle();
        byte[] faceFeature = null;
        List<FaceLink> faceLinkList = new ArrayList();
        Iterator faceFeatureIt = null;
        Iterator imageIt = null;
        Iterator timeIt = null;
        
        faceFeatureIt = faceFeatureList.iterator();
        imageIt = imageList.iterator();
        timeIt = timeList.iterator();
        // Pairing stops at the end of the shortest of the three lists.
        while (faceFeatureIt.hasNext() && imageIt.hasNext() && timeIt.hasNext()) {
            FaceInfo fInfo = (FaceInfo) faceFeatureIt.next();
            Long imgId = (Long) imageIt.next();
            Long time = (Long) timeIt.next();
            faceLinkList.add(new FaceLink(fInfo, imgId, time));
        }
        
        // LinkTimeComparator puts larger times first, so the newest faces are matched and found
        // users first.
        Collections.sort(faceLinkList, new LinkTimeComparator());
        
        Iterator iterator = faceLinkList.iterator();
        long faceId = 0;
        while (iterator.hasNext()) {
            FaceLink faceLink = (FaceLink)iterator.next();
            FaceInfo fInfo = faceLink.fInfo;
            long imgId = faceLink.imgId;
            faceFeature = fInfo.features;

            faceRecData.FR_ReadFeatureFromMemory(faceFeature, 176, nRet);
            // A face whose features fail to load is logged and skipped and produces no link.
            if (nRet.getIntValue() != 0) {
                String logStr = "Image ID = " + imgId + ", FR_ReadFeatureFromMemory error code = "
                        + nRet.getIntValue();
                Log.e(TAG, logStr);
            } else {
                mFaceRecAlbum.FR_GetRegisteredUserNum(pnUserNum);
                int n = pnUserNum.getIntValue();
                // In an empty album the first face becomes user 0, data slot 0, with MAX_SCORE.
                // The link is recorded only when registration returns 0.
                if (n == 0) {
                    if (mFaceRecAlbum.FR_RegisterData(faceRecData, 0, 0) == 0) {
                        userArrayList.add(0L);
                        imgArrayList.add(imgId);
                        scoreArrayList.add(MAX_SCORE);
                    }
                } else if(n < FACE_ALBUM_MAX_USER_NUM) {
                    int[] alUserID = new int[2];
                    int[] alScore = new int[2];
                    // Asks for the two best candidates; the code treats index 0 as the closest
                    // match.
                    mFaceRecAlbum.FR_Identify(faceRecData, 2, alUserID, alScore, pnResultNum);
                    Int pnRegisteredDataNum = new Int();
                    String logStr;
                    // For example, a best score of 320 (at least 300) links the face to that user
                    // with score 320 and stores the feature in slot m, unless the user already
                    // holds 200 samples.
                    if (alScore[0] >= SIMILARITY_THRESHOLD
                            && pnResultNum.getIntValue() >= 1) {
                        faceId = (long) alUserID[0];
                        userArrayList.add(faceId);
                        imgArrayList.add(imgId);
                        scoreArrayList.add((long)alScore[0]);

                        mFaceRecAlbum.FR_GetRegisteredUsrDataNum((int) faceId, pnRegisteredDataNum);
                        int m = pnRegisteredDataNum.getIntValue();
                        if (m < FACE_ALBUM_MAX_DATA_NUM_PER_USER) {
                            mFaceRecAlbum.FR_RegisterData(faceRecData, (int)faceId, m);
                        } else {
                            logStr = "Too many faces: " + faceId + " in image: " + imgId;
                            Utils.LogDebug(TAG, logStr);
                        }
                        // Register 2nd most similar person
                        if (alScore[1] >= SIMILARITY_THRESHOLD
                                && pnResultNum.getIntValue() == 2 && doubleRegFlag) {
                            faceId = (long) alUserID[1];
                            userArrayList.add(faceId);
                            imgArrayList.add(imgId);
                            scoreArrayList.add((long)alScore[1]);
                            mFaceRecAlbum.FR_GetRegisteredUsrDataNum((int) faceId, pnRegisteredDataNum);
                            m = pnRegisteredDataNum.getIntValue();
                            if (m < FACE_ALBUM_MAX_DATA_NUM_PER_USER) {
                                mFaceRecAlbum.FR_RegisterData(faceRecData, (int)faceId, m);
                            } else {
                                logStr = "Too many faces: " + faceId + " in image: " + imgId;
                                Utils.LogDebug(TAG, logStr);
                            }
                        }
                    } else if (pnResultNum.getIntValue() >= 1) {
                        // Add to a new face
                        faceId = n;
                        userArrayList.add(faceId);
                        imgArrayList.add(imgId);
                        scoreArrayList.add(MAX_SCORE);
                        mFaceRecAlbum.FR_RegisterData(faceRecData, (int)faceId, 0);
                    }
                }
            }
        }
        
        // The album is saved before the links are written, so phase two and deletion find the
        // users these links refer to.
        backupAlbum();
        
        mFaceRecAlbum.FR_GetRegisteredUserNum(pnUserNum);
        String logStr = "Total registered users in album: "
                + pnUserNum.getIntValue();
        Utils.LogDebug(TAG, logStr);
        
        fltHelper.AddFace(
                (Long[]) userArrayList.toArray(new Long[userArrayList.size()]),
                (Long[]) imgArrayList.toArray(new Long[imgArrayList.size()]),
                (Long[]) scoreArrayList.toArray(new Long[scoreArrayList.size()]));
        
        // The lists are set to null so that the next phase starts with empty ones. The native
        // album is then released, which means it persists only in the file between calls.
        if (userArrayList != null) {
            userArrayList = null;
        }
        if (imgArrayList != null) {
            imgArrayList = null;
        }
        if (scoreArrayList != null) {
            scoreArrayList = null;
        }
        if (faceRecData != null) {
            faceRecData.FR_DeleteFeatureHandle();
        }
        if (mFaceRecAlbum != null) {
            mFaceRecAlbum.FR_ClearAlbum();
            mFaceRecAlbum.FR_DeleteAlbumHandle();
            mFaceRecAlbum = null;
        }
        
        return true;
    }
    
    /**
     * Needs the album file from phase one. It re-identifies every stored face feature against the
     * full album and replaces the whole link table. Returns false if the file is missing or cannot
     * be restored.
     */
    public boolean phaseTwoIdentification(){
        File file = new File(albumPath);
        if (file.exists()) {
            if (!restoreAlbum(file)) {
                return false;
            }
        } else {
            Log.e(TAG, "Need to resotre album before entering phase 2");
            return false;
        }
        
        // If any of the lists is null, all three are recreated so they stay index-aligned.
        if (userArrayList == null || imgArrayList == null || scoreArrayList == null) {
            userArrayList = null;
            imgArrayList = null;
            scoreArrayList = null;
            userArrayList = new ArrayList();
            imgArrayList = new ArrayList();
            scoreArrayList = new ArrayList();
        }
        
        Utils.LogDebug(TAG, "Enter phase 2");
        // Features are loaded synchronously, so the container walk below sees all of them.
        mFaceFeatureManager.loadFaceFeatureSync();
        Int nRet = new Int();
        Int pnResultNum = new Int();
        FaceRecData faceRecData = FaceRecData.FR_CreateFeatureHandle();
        byte[] faceFeature = null;
        
        long faceId = 0;
        long imgId = 0;
        
        FaceFeatureContainer fCon = mFaceFeatureManager.GetFaceContainerFirst();
        while (fCon != null) {
            imgId = fCon.GetImageId();
            String logStr = " time: " + fCon.GetTime() + " confidence: "
                    + fCon.GetConfidence() + " pos: " + fCon.GetPos();
            Utils.LogDebug(TAG, logStr);
            faceFeature = fCon.GetFeature();
                faceRecData.FR_ReadFeatureFromMemory(faceFeature, 176, nRet);
            if (nRet.getIntValue() != 0) {
                logStr = "Image ID = " + imgId + ", FR_ReadFeatureFromMemory error code = "
                        + nRet.getIntValue();
                Log.e(TAG, logStr);
            } else {
                int[] alUserID = new int[2];
                int[] alScore = new int[2];
                mFaceRecAlbum.FR_Identify(faceRecData, 2, alUserID, alScore, pnResultNum);
                // Handles two candidates.
                if (pnResultNum.getIntValue() == 2) {
                    faceId = alUserID[0];
                    Int pnRegisteredDataNum = new Int();
                    mFaceRecAlbum.FR_GetRegisteredUsrDataNum((int) faceId, pnRegisteredDataNum);
                    // A top score of exactly MAX_SCORE on a user with one sample is handled as a
                    // face matching the lone sample that created that user. Scores of 1000 and 310
                    // link the face to the runner-up with 310, while 1000 and 200 keep the first
                    // user with MAX_SCORE.
                    if (alScore[0] == MAX_SCORE && pnRegisteredDataNum.getIntValue() == 1) {
                        if(alScore[1] >= SECOND_SIMILARITY_THRESHOLD){
                            faceId = alUserID[1];
                            userArrayList.add(faceId);
                            imgArrayList.add(imgId);
                            scoreArrayList.add((long)alScore[1]);
                        } else {
                            userArrayList.add(faceId);
                            imgArrayList.add(imgId);
                            scoreArrayList.add(MAX_SCORE);
                        }
                    } else if(alScore[0] >= SECOND_SIMILARITY_THRESHOLD){
                        userArrayList.add(faceId);
                        imgArrayList.add(imgId);
                        scoreArrayList.add((long)alScore[0]);
                        if (alScore[1] >= SECOND_SIMILARITY_THRESHOLD && doubleRegFlag) {
                            faceId = alUserID[1];
                            userArrayList.add(faceId);
                            imgArrayList.add(imgId);
                            scoreArrayList.add((long)alScore[1]);
                        }
                    } else {
                        Utils.LogDebug(TAG, "skipped userId: " + faceId + " with " + alScore[0]);
                    }
                } else if (pnResultNum.getIntValue() == 1) {
                    faceId = alUserID[0];
                    if (alScore[0] >= SECOND_SIMILARITY_THRESHOLD) {
                        userArrayList.add(faceId);
                        imgArrayList.add(imgId);
                        scoreArrayList.add((long)alScore[0]);
                    } else {
                        Utils.LogDebug(TAG, "skipped userId: " + faceId + " with " + alScore[0]);
                    }
                }
            }
            
            fCon = mFaceFeatureManager.GetFaceContainerNext();
        }

        // The table is emptied before writing, so afterwards it holds only this pass's links.
        fltHelper.deleteTable();
        fltHelper.AddFace(
                (Long[]) userArrayList.toArray(new Long[userArrayList.size()]),
                (Long[]) imgArrayList.toArray(new Long[imgArrayList.size()]),
                (Long[]) scoreArrayList
                        .toArray(new Long[scoreArrayList.size()]));

        if (userArrayList != null) {
            userArrayList = null;
        }
        if (imgArrayList != null) {
            imgArrayList = null;
        }
        if (scoreArrayList != null) {
            scoreArrayList = null;
        }
        if (faceRecData != null) {
            faceRecData.FR_DeleteFeatureHandle();
        }
        if (mFaceRecAlbum != null) {
            mFaceRecAlbum.FR_ClearAlbum();
            mFaceRecAlbum.FR_DeleteAlbumHandle();
            mFaceRecAlbum = null;
        }
        Utils.LogDebug(TAG, "Leave phase 2");
        return true;
    }
    
    @SuppressWarnings("unused")
    private void printAlbum(FaceRecAlbum faceRecAlbum){
        if (faceRecAlbum == null) {
            Log.e(TAG, "null album cant be printed");
            return;
        }
        
        Int pnUserNum = new Int();
        Int pnDataNum = new Int();
        
        faceRecAlbum.FR_GetRegisteredUserNum(pnUserNum);
        String logStr;
        
        for(int i=0; i<pnUserNum.getIntValue(); i++){
            faceRecAlbum.FR_GetRegisteredUsrDataNum(i, pnDataNum);
            logStr = "UserId: " + i + " UserDataNum: " + pnDataNum.getIntValue();
            Log.e(TAG, logStr);
        }
    }
    
    private String getFilePath(long image_id){
        int idx = 0;
        idx = MultiPhotoSelectActivity.All_image_ID.indexOf(image_id);
        return (String) MultiPhotoSelectActivity.All_File_Path.get(idx);
    }
    
    @SuppressWarnings("unused")
    private void rearrangeAlbum(FaceRecAlbum faceRecAlbum){
        if (faceRecAlbum == null) {
            Log.e(TAG, "null album cant be printed");
            return;
        }
        
        Int pnUserNum = new Int();
        Int pnDataNum = new Int();
        Int pnResultNum = new Int();
        faceRecAlbum.FR_GetRegisteredUserNum(pnUserNum);
        String logStr;
        FaceRecData faceRecData = FaceRecData.FR_CreateFeatureHandle();
        
        for(int i=pnUserNum.getIntValue(); i>0; i--){
            faceRecAlbum.FR_GetRegisteredUsrDataNum(i, pnDataNum);
            int[] alUserID = new int[2];
            int[] alScore = new int[2];
            if (pnDataNum.getIntValue() == 1) {
                faceRecAlbum.FR_GetFeatureFromAlbum(i, 0, faceRecData);
                faceRecAlbum.FR_Identify(faceRecData, 2, alUserID, alScore, pnResultNum);
                logStr = "UserId: " + i + " identified to anUserID[0]: " + alUserID[0] + " anScore[0]: " + alScore[0] +
                        " anUserID[1]: " + alUserID[1] + " anScore[1]: " + alScore[1];
                Log.e(TAG, logStr);
                if (alScore[1] > 100) {
                    logStr = "UserId: " + i + " registered to anUserID[1]: " + alUserID[1] + " anScore[1]: " + alScore[1];
                    Log.e(TAG, logStr);
                    registerFace(faceRecAlbum, faceRecData, alUserID[1]);
                    deleteAlbumUserData(faceRecAlbum, i, 0);
                }
            }
        }
        
        faceRecData.FR_DeleteFeatureHandle();
    }
    
    /**
     * Clears one sample. If the user then has no samples, the last user is moved into its id and
     * the last id is cleared. The user count is read before clearing because it locates that last
     * id. The link table is not updated here.
     */
    private void deleteAlbumUserData(FaceRecAlbum album, int user_id, int data_id){
        Int pnUserNum = new Int();
        album.FR_GetRegisteredUserNum(pnUserNum);
        int lastIdx;
        
        album.FR_ClearData(user_id, data_id);
        
        // an user may have no face template in his/her profile
        Int pnDataNum = new Int();
        album.FR_GetRegisteredUsrDataNum(user_id, pnDataNum);
        
        // remove the deleted user from library
        if (pnDataNum.getIntValue() == 0) {
            lastIdx = pnUserNum.getIntValue() - 1;
            if (lastIdx != user_id) {
                Utils.LogDebug(TAG, "move userId: " + lastIdx + " to userId: "
                        + user_id);
                moveData(album, lastIdx, user_id);
            }
            album.FR_ClearUser(lastIdx);
            Utils.LogDebug(TAG, "userId: " + lastIdx + " deleted");
        }

    }
    
    /**
     * Deletes a whole user by moving the last user into its id. The moved user therefore changes
     * id from lastIdx to user_id, and its links follow it. The album is then written to albumPath.
     */
    private void deleteAlbumUser(FaceRecAlbum album, int user_id){
        // The user count is read first because the code treats ids as 0..n-1, which makes the last
        // user n-1. For example, deleting user 2 of 5 copies user 4's samples into 2, renames user
        // 4's links to 2 and clears user 4.
        Int pnUserNum = new Int();
        album.FR_GetRegisteredUserNum(pnUserNum);
        int lastIdx = pnUserNum.getIntValue()-1;
        
        if (lastIdx != user_id) {
            moveData(album, lastIdx, user_id);
            fltHelper.UpdateUserId(lastIdx, user_id);
        }
        
        album.FR_ClearUser(lastIdx);
        backupAlbum(album);

    }

    /**
     * Copies every sample of src into dest at the same slot. It then clears any dest slots past
     * src's count, so dest ends with exactly src's samples. src itself is left intact, and callers
     * clear it with FR_ClearUser.
     */
    private void moveData(FaceRecAlbum faceRecAlbum, int src, int dest) {
        // Download all data from src
        Int pnDataNum = new Int();
        faceRecAlbum.FR_GetRegisteredUsrDataNum(src, pnDataNum);
        Int pnRegisteredDataNum = new Int();
        faceRecAlbum.FR_GetRegisteredUsrDataNum(dest, pnRegisteredDataNum);

        int okaoRet;
        FaceRecData faceRecData = FaceRecData.FR_CreateFeatureHandle();

        // A failed copy is logged and skipped, which leaves that dest slot as it was.
        for (int i = 0; i < pnDataNum.getIntValue(); i++) {
            faceRecAlbum.FR_GetFeatureFromAlbum(src, i, faceRecData);

            // Upload all data to dest
            okaoRet = faceRecAlbum.FR_RegisterData(faceRecData, dest, i);
            if (okaoRet != 0) {
                String msg = "Fail to FR_RegisterData. okaoRet=" + okaoRet;
                Log.e(TAG, msg);
            }
        }
        faceRecData.FR_DeleteFeatureHandle();

        // For example, when src has 3 samples and dest had 5, slots 0 to 2 are overwritten here
        // and slots 3 and 4 are cleared.
        for (int i = pnDataNum.getIntValue(); i < pnRegisteredDataNum
                .getIntValue(); i++) {
            faceRecAlbum.FR_ClearData(dest, i);
        }
    }
    
    /**
     * Stores the feature in the user's first unregistered slot below its sample count, or at the
     * count when every slot is filled. Returns false for a null album or a failed register.
     */
    private boolean registerFace(FaceRecAlbum faceRecAlbum, FaceRecData faceRecData, int userIndex){
        if(faceRecAlbum != null) {
            Int pnDataNum = new Int();
            faceRecAlbum.FR_GetRegisteredUsrDataNum(userIndex, pnDataNum);

            // Check if there is empty index to register. If it is, use this as
            // index to add data.
            Int pbIsRegistered = new Int();
            int dataIndex = pnDataNum.getIntValue();
            for (int i = 0; i < pnDataNum.getIntValue(); i++) {
                faceRecAlbum.FR_IsRegistered(userIndex, i, pbIsRegistered);
                if (pbIsRegistered.getIntValue() == 1) {
                    continue;
                }
                dataIndex = i;
                break;
            }

            // A full user counts as success without storing anything.
            if(dataIndex >= FACE_ALBUM_MAX_DATA_NUM_PER_USER){
                return true;
            }

            int okaoRet = 0;
            okaoRet = faceRecAlbum.FR_RegisterData(faceRecData, userIndex,
                        dataIndex);
            if (okaoRet != 0) {
                String msg = "Fail to FR_RegisterData. okaoRet=" + okaoRet;
                Log.e(TAG, msg);
                return false;
            }

            return true;
        } else {
            Log.e(TAG,"registerFace(): faceRecAlbum is null");
        }
        return false;
    }

    /**
     * Collects, with duplicates merged, the users linked to the given media ids into mUserIds,
     * replacing the previous contents. It reads mMediaidtoUserid, so the maps must still contain
     * those media when it runs.
     */
    public boolean prepareToDelete(ArrayList mAddedMediaData) {
        // Find corresponded userId
        if (mMediaidtoUserid == null) {
            Log.e(TAG, "mMediaidtoUserid is null");
            return false;
        }
        
        ArrayList userIdList = null;
        mUserIds.clear();
        Iterator it = mAddedMediaData.iterator();
        while (it.hasNext()) {
            long mediaId = (Long)it.next();
            userIdList = (ArrayList)mMediaidtoUserid.get(mediaId);
            if (userIdList != null) {
                mUserIds.addAll(userIdList);
            }
        }
        
        return true;
    }

    public boolean deleteUserFromAlbum() {
        if (mUseridtoMediaid == null || mUserIds == null) {
            Log.e(TAG, "mMediaidtoUserid or mUserIds is null");
            return false;
        }

        // Only users whose entry has vanished from mUseridtoMediaid by this call are removed from
        // the album; users who still have images are kept.
        Set s = new HashSet();
        Iterator it = mUserIds.iterator();
        while (it.hasNext()) {
            long userId = (Long)it.next();
            ArrayList mediaList = (ArrayList)mUseridtoMediaid.get(userId);
            if (mediaList == null) {
                s.add(userId);
            }
        }

        // With nothing to delete, it returns true without opening the album.
        if (!s.isEmpty()) {
            File file = new File(albumPath);
            if (!restoreAlbum(file)) {
                return false;
            }
        } else {
            // No userData to delete in library
            return true;
        }

        // Delete userData in Album
        List sortedIds = new ArrayList(s);
        // Highest ids are deleted first, so the move-last-into-gap step never relocates a user
        // still queued. For example, with users 0 to 3 and {1,3} queued, 3 is the last and is
        // simply cleared, then user 2 moves into 1.
        Collections.sort(sortedIds, Collections.reverseOrder());
        it = sortedIds.iterator();
        while (it.hasNext()) {
            int userIdx = (int)(long)((Long)it.next());
            deleteAlbumUser(mFaceRecAlbum, userIdx);
        }

        return true;
    }
    
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private LinkedHashSet intersect(LinkedHashSet s1, LinkedHashSet s2) {
        LinkedHashSet s = new LinkedHashSet();
        if (s1.size() > s2.size()) {
            s.addAll(s1);
            s.retainAll(s2);
        } else {
            s.addAll(s2);
            s.retainAll(s1);
        }

        return s;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private LinkedHashSet union(LinkedHashSet s1, LinkedHashSet s2) {
        LinkedHashSet s = new LinkedHashSet();
        if (s1.size() > s2.size()) {
            s.addAll(s1);
            s.addAll(s2);
        } else {
            s.addAll(s2);
            s.addAll(s1);
        }

        return s;
    }

    private long getScore(long userId, long mediaId) {
        long score = 0;
        Long lscore = (Long) mUserMediatoScore.get(new Idset(userId, mediaId));
        if (lscore != null) {
            score = lscore;
        }
        return score;
    }

    @SuppressWarnings("rawtypes")
    public int getUserCount(long imgId) {
        return (mMediaidtoUserid.get(imgId) == null) ? 0
                : ((ArrayList) mMediaidtoUserid.get(imgId)).size();
    }

    private boolean checkImgUserNum(long imgId, int intersectionSize) {
        if (getUserCount(imgId) == intersectionSize) {
            return true;
        }

        return false;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ArrayList sortingByUserId(ArrayList mediaIds, long userId) {
        ArrayList predList = new ArrayList();
        long tmp = 0;
        PredictResult tmpPred = null;
        Iterator it = mediaIds.iterator();
        while (it.hasNext()) {
            tmp = (Long) it.next();
            tmpPred = new PredictResult(tmp, getScore(userId, tmp));
            predList.add(tmpPred);
        }

        Collections.sort(predList, mComparator);
        ArrayList resultList = new ArrayList();
        it = predList.iterator();
        while (it.hasNext()) {
            resultList.add(((PredictResult) it.next()).mImageId);
        }

        return resultList;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ArrayList sortingByUserIdFC(ArrayList mediaIds, long userId) {
        ArrayList predList = new ArrayList();
        long tmp = 0;
        PredictResult tmpPred = null;
        Iterator it = mediaIds.iterator();
        while (it.hasNext()) {
            tmp = (Long) it.next();
            tmpPred = new PredictResult(tmp,
                    ((float) getScore(userId, tmp)) / getUserCount(tmp));
            predList.add(tmpPred);
        }

        Collections.sort(predList, mComparator);
        ArrayList resultList = new ArrayList();
        it = predList.iterator();
        while (it.hasNext()) {
            resultList.add(((PredictResult) it.next()).mImageId);
        }

        return resultList;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ArrayList sortingByUserList(LinkedHashSet mediaIds, ArrayList userIds) {
        ArrayList predList = new ArrayList();
        long mediaId, userId;
        PredictResult tmpPred = null;
        // sum is indexed by iteration position, which relies on the LinkedHashSet yielding the
        // same order on both passes.
        double sum[] = new double[mediaIds.size()];
        Iterator it = userIds.iterator();
        int idx = 0;
        while (it.hasNext()) {
            userId = (Long) it.next();
            Iterator it2 = mediaIds.iterator();
            idx = 0;
            while (it2.hasNext()) {
                mediaId = (Long) it2.next();
                sum[idx] += ((float) getScore(userId, mediaId));
                idx++;
            }
        }

        idx = 0;
        it = mediaIds.iterator();
        while (it.hasNext()) {
            mediaId = (Long) it.next();
            tmpPred = new PredictResult(mediaId, ((float) sum[idx]) / userIds.size());
            predList.add(tmpPred);
            idx++;
        }

        // Collections.sort is stable, so images with equal means keep their input order.
        Collections.sort(predList, mComparator);
        ArrayList resultList = new ArrayList();
        it = predList.iterator();
        while (it.hasNext()) {
            resultList.add(((PredictResult) it.next()).mImageId);
        }

        return resultList;
    }

    /**
     * get images that contain exactly those users
     *
     * @param usrs
     *            a list of userIds
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private LinkedHashSet getImgIntersectionWithExactUser(ArrayList usrs) {
        int size = usrs.size();
        Iterator it = usrs.iterator();
        long userId = 0;
        long tmp = 0;
        boolean firstRun = true;
        LinkedHashSet ids = new LinkedHashSet();
        while (it.hasNext()) {
            userId = (Long) it.next();

            // Every listed user needs an entry in mUseridtoMediaid, because the result of get is
            // iterated directly.
            Iterator it2 = ((ArrayList) mUseridtoMediaid.get(userId)).iterator();
            LinkedHashSet s = new LinkedHashSet();
            while (it2.hasNext()) {
                tmp = (Long) it2.next();
                // Images are kept only when their total user count equals the list size.
                // Intersecting across users then leaves images holding every listed user and
                // nobody else. For [3,8], an image with {3,8} stays, {3,8,11} fails the count and
                // {3,11} drops out at the intersection.
                if (checkImgUserNum(tmp, size)) {
                    s.add(tmp);
                }
            }

            // Intersecting sets of imgIds of the users
            if (firstRun) {
                ids.addAll(s);
                firstRun = false;
            } else {
                ids = intersect(ids, s);
            }
        }

        return new LinkedHashSet(sortingByUserList(ids, usrs));
    }

    /**
     * get images that contain all users
     *
     * @param usrs
     *            a list of userIds
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ArrayList getImgIntersection(ArrayList usrs) {
        ArrayList ids = new ArrayList();
        Iterator it = usrs.iterator();
        boolean firstRun = true;
        LinkedHashSet ls = new LinkedHashSet();
        long userId;
        LinkedHashSet s;
        while (it.hasNext()) {
            userId = (Long) it.next();
            ArrayList imgs = (ArrayList) mUseridtoMediaid.get(userId);
            s = new LinkedHashSet(sortingByUserIdFC(imgs, userId));
            ids.add(s);
            if (firstRun) {
                ls.addAll(s);
                firstRun = false;
            } else {
                ls = intersect(ls, s);
            }
        }
        ids.add(0, ls); // rank0 is the intersection

        return ids;
    }

    /**
     *
     * @param usrs
     *            a list of userIds
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private ArrayList getImgIntersectionForOnlyUser(ArrayList usrs) {
        Iterator it = usrs.iterator();
        long userId = 0;
        long tmp = 0;
        // img ids with 1, 2, 3, and more users
        ArrayList ids = new ArrayList();
        for (int i = 0; i < 4; i++) {
            ids.add(i, new LinkedHashSet());
        }

        while (it.hasNext()) {
            userId = (Long) it.next();
            Iterator it2 = ((ArrayList) mUseridtoMediaid.get(userId)).iterator();
            while (it2.hasNext()) {
                tmp = (Long) it2.next();
                switch (getUserCount(tmp)) {
                case 1:
                    ((LinkedHashSet) ids.get(0)).add(tmp);
                    break;
                case 2:
                    ((LinkedHashSet) ids.get(1)).add(tmp);
                    break;
                case 3:
                    ((LinkedHashSet) ids.get(2)).add(tmp);
                    break;
                default:
                    ((LinkedHashSet) ids.get(3)).add(tmp);
                    break;
                }
            }
        }

        for (int i = 0; i < 4; i++) {
            LinkedHashSet ls = new LinkedHashSet((LinkedHashSet) ids.get(i));
            ((LinkedHashSet) ids.get(i)).clear();
            ((LinkedHashSet) ids.get(i)).addAll(sortingByUserList(ls, usrs));
        }

        return ids;
    }

    /**
     *
     * @param usrs
     *            a list of userIds
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private LinkedHashSet getImgIntersectionWithGreatUserCount(ArrayList usrs, int minCount) {
        Iterator it = usrs.iterator();
        long userId = 0;
        long tmp = 0;
        // img ids with 1, 2, 3, and more users
        ArrayList ids = new ArrayList();
        for (int i = 0; i < 4; i++) {
            ids.add(i, new LinkedHashSet());
        }

        while (it.hasNext()) {
            userId = (Long) it.next();
            Iterator it2 = ((ArrayList) mUseridtoMediaid.get(userId)).iterator();
            while (it2.hasNext()) {
                tmp = (Long) it2.next();
                switch (getUserCount(tmp)) {
                case 1:
                    ((LinkedHashSet) ids.get(0)).add(tmp);
                    break;
                case 2:
                    ((LinkedHashSet) ids.get(1)).add(tmp);
                    break;
                case 3:
                    ((LinkedHashSet) ids.get(2)).add(tmp);
                    break;
                default:
                    ((LinkedHashSet) ids.get(3)).add(tmp);
                    break;
                }
            }
        }
        for (int i = 0; i < 4; i++) {
            LinkedHashSet ls = new LinkedHashSet((LinkedHashSet) ids.get(i));
            ((LinkedHashSet) ids.get(i)).clear();
            ((LinkedHashSet) ids.get(i)).addAll(sortingByUserList(ls, usrs));
        }

        LinkedHashSet res = new LinkedHashSet();
        // minCount chooses the bucket order: 1 gives 1,2,3,4+; 2 gives 2,3,4+,1; 3 gives 3,4+,2,1;
        // anything else gives 4+,3,2,1. For example, ranking2 with two popular users puts
        // two-person images first.
        switch (minCount) {
        case 1:
            if (!((LinkedHashSet) ids.get(0)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(0));
            }
            if (!((LinkedHashSet) ids.get(1)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(1));
            }
            if (!((LinkedHashSet) ids.get(2)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(2));
            }
            if (!((LinkedHashSet) ids.get(3)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(3));
            }

            break;
        case 2:
            if (!((LinkedHashSet) ids.get(1)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(1));
            }
            if (!((LinkedHashSet) ids.get(2)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(2));
            }
            if (!((LinkedHashSet) ids.get(3)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(3));
            }
            if (!((LinkedHashSet) ids.get(0)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(0));
            }
            break;
        case 3:
            if (!((LinkedHashSet) ids.get(2)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(2));
            }
            if (!((LinkedHashSet) ids.get(3)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(3));
            }
            if (!((LinkedHashSet) ids.get(1)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(1));
            }
            if (!((LinkedHashSet) ids.get(0)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(0));
            }
            break;
        default:
            if (!((LinkedHashSet) ids.get(3)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(3));
            }
            if (!((LinkedHashSet) ids.get(2)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(2));
            }
            if (!((LinkedHashSet) ids.get(1)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(1));
            }
            if (!((LinkedHashSet) ids.get(0)).isEmpty()) {
                res.addAll((LinkedHashSet) ids.get(0));
            }
            break;
        }

        return res;
    }

    /**
     * Undoes the bookkeeping of the latest Train round. It relies on that round's entries sitting
     * at the tail of mAllPosUserList and mAllPosImgList.
     */
    public void rollBack() {
        mRunIdx--; // Now, mRunIdx means how round have passed

        Utils.LogDebug(TAG, "===========================\n Rollback to Round " + mRunIdx
                + "\n===========================");

        if (mRunIdx >= 0) {
            int currentSize = mAllPosUserList.size();
            Set positiveIds = (Set) newImgIdSetList.get(mRunIdx);
            int newImgIdSetSize = positiveIds.size();
            Utils.LogDebug(TAG, "To remove newImgIdSetList.get(" + mRunIdx + "): "
                    + positiveIds);
            long mediaId;
            Iterator it = positiveIds.iterator();
            while (it.hasNext()) {
                mediaId = (Long) it.next();
                // USER COUNT
                Integer imgUsrCountI = getUserCount(mediaId);
                if (userCount.containsKey(imgUsrCountI)) {
                    userCount.put(imgUsrCountI,
                            (Integer) userCount.get(imgUsrCountI) - 1);
                    if ((Integer) userCount.get(imgUsrCountI) == 0) {
                        userCount.remove(imgUsrCountI);
                    }
                }
            }

            // The tail is copied because the loop below removes those entries from the original
            // list.
            ArrayList subList = new ArrayList(mAllPosUserList.subList(currentSize
                    - newImgIdSetSize, currentSize));
            it = subList.iterator();
            while (it.hasNext()) {
                ArrayList users = (ArrayList) it.next();
                long userId;
                Iterator itUser = users.iterator();
                while (itUser.hasNext()) {
                    userId = (Long) itUser.next();
                    // USER POP
                    if (userPop.containsKey(userId)) {
                        userPop.put(userId, (Integer) userPop.get(userId) - 1);
                        if ((Integer) userPop.get(userId) == 0) {
                            userPop.remove(userId);
                        }
                    }
                }
            }

            // remove
            for (int i = 0; i < newImgIdSetSize; i++) {
                if (mAllPosUserList.size() > 0) {
                    mAllPosUserList.remove(mAllPosUserList.size() - 1);
                }
                if (mAllPosImgList.size() > 0) {
                    mAllPosImgList.remove(mAllPosImgList.size() - 1);
                }
            }
            Utils.LogDebug(TAG, "mAllPosUserList size: " + mAllPosUserList.size());
            Utils.LogDebug(TAG, "mAllPosImgList size: " + mAllPosImgList.size());

            newImgIdSetList.remove(mRunIdx);
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public boolean Train() {
        // The new set is every positive sample minus every earlier round's set, so each image is
        // processed in only one round.
        newImgIdSet.clear();
        newImgIdSet.addAll(mAllPosSampleIds);
        if (mRunIdx != 0) {
            for (int i = 0; i < mRunIdx; i++) {
                newImgIdSet.removeAll((Set) newImgIdSetList.get(i));
            }
        }
        Set positiveIds = new HashSet(newImgIdSet);
        newImgIdSetList.add(positiveIds);

        mRunIdx++;

        Utils.LogDebug(TAG, "===========================\n Round " + mRunIdx
                + "\n===========================");
        Utils.LogDebug(TAG, "mAllPosSampleIds: " + mAllPosSampleIds);
        Utils.LogDebug(TAG, "newImgIdSet: " + positiveIds);

        // parse training data
        long mediaId;
        // Each new positive appends its user list and its exactly-same-users images. An image with
        // no links appends empty placeholders so both lists stay index-aligned.
        Iterator it = positiveIds.iterator();
        while (it.hasNext()) {
            mediaId = (Long) it.next();
            ArrayList users = (ArrayList) mMediaidtoUserid.get(mediaId);

            // Expand User List
            if (users == null) {
                mAllPosUserList.add(new ArrayList());
                mAllPosImgList.add(new LinkedHashSet());
                continue;
            } else {
                mAllPosUserList.add(users);
                // Generate related images
                mAllPosImgList.add(getImgIntersectionWithExactUser(users));
            }
        }

        // Get intersection userList and union userList from sample
        if (Utils.IsDebugVersion()) {
            computeUserSetInformation();
        }
        Utils.LogDebug(TAG, "intersection: " + mIntersectionPosUserSet);
        Utils.LogDebug(TAG, "union: " + mUnionPosUserSet);

        return true;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void computeUserSetInformation() {
        mIntersectionPosUserSet.clear();
        mUnionPosUserSet.clear();

        Iterator it = mAllPosUserList.iterator();
        boolean firstRun = true;
        while (it.hasNext()) {
            ArrayList users = (ArrayList) it.next();

            if (firstRun) {
                mIntersectionPosUserSet.addAll(users);
                firstRun = false;
            } else {
                mIntersectionPosUserSet = intersect(mIntersectionPosUserSet,
                        new LinkedHashSet(users));
            }

            mUnionPosUserSet = union(mUnionPosUserSet, new LinkedHashSet(users));
        }
    }

    /**
     * Updates userPop and userCount for this round, then compares the first positive sample with
     * every other linked image. It keeps unlabelled images whose score reaches 250, sorted highest
     * first, and keeps a copy in mFirstPridictResults. Needs at least one positive sample.
     */
    public boolean firstRoundPredict() {
        boolean ret = false;
        mPridictResults.clear();

        findPopularUser();
        findMostUserCount();
        if (mAllPosSampleIds != null) {
            long picid = (Long) mAllPosSampleIds.get(0);
            computeSimilarImgIds(picid, FIRSTROUND_SIMILARITY_THRESHOLD);
            Collections.sort(mPridictResults, mComparator);
            mFirstPridictResults = new ArrayList(mPridictResults);
            ret = true;
        }

        return ret;
    }

    private boolean computeSimilarImgIds(long picId, int threshold) {
        // Loads the features and builds the lookup map that Compare's fastGetFaceFeatures calls
        // read.
        mFaceFeatureManager.loadFaceFeature();
        mFaceFeatureManager.constructFeatureMap();
        // Candidates are the images that have links, with picId itself left out. The method always
        // returns true.
        Set ids = mMediaidtoUserid.keySet();
        long tmpLong;
        float score = 0;
        Iterator it = ids.iterator();
        while (it.hasNext()) {
            tmpLong = (Long) it.next();
            if (tmpLong == picId) {
                continue;
            }

            score = Compare(picId, tmpLong);
            if (score >= threshold) {
                if (!isLabelled(tmpLong))
                    mPridictResults.add(new PredictResult(tmpLong, score));
            }
        }

        return true;
    }

    @SuppressWarnings("rawtypes")
    private float Compare(long imgId1, long imgId2) {
        // Get FeatureList of imgId1
        ArrayList featureList1 = mFaceFeatureManager.fastGetFaceFeatures(imgId1);

        // Get FeatureList of imgId2
        ArrayList featureList2 = mFaceFeatureManager.fastGetFaceFeatures(imgId2);
        if (featureList1 == null || featureList2 == null || featureList1.size() == 0
                || featureList2.size() == 0) {
            return 0;
        }
        ArrayList featureList = null;
        if (featureList1.size() >= featureList2.size()) {
            featureList = featureList1;
            // After the swap, featureList1 is the shorter list, used for the inner loop.
            featureList1 = featureList2;
        } else {
            featureList = featureList2;
        }

        float[] alScore = new float[featureList.size()];

        Int pnScoreResult = new Int();
        FaceRecData faceRecData = FaceRecData.FR_CreateFeatureHandle();
        FaceRecData faceRecData_it = FaceRecData.FR_CreateFeatureHandle();
        for (int i = 0; i < featureList.size(); i++) {
            Int pnRet = new Int();
            faceRecData.FR_ReadFeatureFromMemory((byte[]) featureList.get(i), 176, pnRet);
            if (pnRet.getIntValue() != 0) {
                continue;
            }

            // Starting at 0 makes a face with no positive comparison, or one whose features fail
            // to load, contribute 0 while still counting in the divisor. For example, best scores
            // of 600, 400 and 0 over three faces give 1000/3, about 333.3.
            int maxFeature = 0;
            for (int j = 0; j < featureList1.size(); j++) {
                faceRecData_it.FR_ReadFeatureFromMemory((byte[]) featureList1.get(j), 176,
                        pnRet);
                if (pnRet.getIntValue() != 0) {
                    continue;
                }

                FrSimpleAlbum.NativeCompareFeature(faceRecData.getOkaoHandle(),
                        faceRecData_it.getOkaoHandle(), pnScoreResult);
                if (pnScoreResult.getIntValue() > maxFeature) {
                    maxFeature = pnScoreResult.getIntValue();
                }
            }

            alScore[i] = maxFeature;
        }

        faceRecData.FR_DeleteFeatureHandle();
        faceRecData_it.FR_DeleteFeatureHandle();

        float score = 0;
        for (float tmp : alScore) {
            score += tmp;
        }
        score = score / alScore.length;

        return score;

    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void firstRoundRanking(ArrayList allPosUserList2) {
        ArrayList lists = allPosUserList2;

        int[] list_idx = new int[lists.size()];

        int total_size = 0;
        for (int i = 0; i < lists.size(); i++) {
            list_idx[i] = 0;
            LinkedHashSet s = ((LinkedHashSet) lists.get(i));
            total_size += s.size();
        }

        long tmp = 0;

        int total_count = 0;
        int max_result_num = FIRST_ROUND_NUM;
        int result_count = 0;
        while (total_count < total_size && result_count < max_result_num) {

            for (int i = 0; i < lists.size(); i++) {
                ArrayList samples = new ArrayList(((LinkedHashSet) lists.get(i)));

                if (samples.size() <= 0)
                    continue;

                if(list_idx[i] >= samples.size())
                    continue;
                
                tmp = ((Long) samples.get(list_idx[i]));

                if (!isLabelled(tmp)) {
                    mPridictResults.add(new PredictResult(tmp, total_size
                            - total_count));
                    result_count++;
                }
                
                total_count++;
                list_idx[i]++;
            }

        }
    }

    /**
     * Adds each new positive's user count to userCount, then returns the count held by the most
     * images. For example, new images with 2, 2 and 1 users give {2:2, 1:1} and return 2. Ties go
     * to the key the HashMap yields first, and an empty map returns 0.
     */
    private int findMostUserCount() {
        int usrNum = 0;
        int size = 0;
        int maxUserCount = 0;
        int maxImgCount = 0;
        Iterator it = newImgIdSet.iterator();
        while (it.hasNext()) {
            usrNum = getUserCount((Long) it.next());
            if (userCount.containsKey(usrNum)) {
                size = (Integer) userCount.get(usrNum);
                userCount.put(usrNum, size + 1);
            } else {
                userCount.put(usrNum, 1);
            }
        }
        Set s = userCount.keySet();
        it = s.iterator();
        while (it.hasNext()) {
            Integer key = (Integer) it.next();
            size = (Integer) userCount.get(key);
            if (size > maxImgCount) {
                maxUserCount = key;
                maxImgCount = size;
            }
        }

        return maxUserCount;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private List findPopularUser() {
        long tmp;
        Iterator it = mAllPosUserList.subList(
                mAllPosUserList.size() - newImgIdSet.size(), mAllPosUserList.size())
                .iterator();
        while (it.hasNext()) {
            Iterator it2 = ((ArrayList) it.next()).iterator();
            while (it2.hasNext()) {
                tmp = (Long) it2.next();
                if (userPop.containsKey(tmp))
                    userPop.put(tmp, (Integer) userPop.get(tmp) + 1);
                else 
                    userPop.put(tmp, 1);
            }
        }

        List l = new ArrayList(userPop.entrySet());
        Collections.sort(l, new PopularityComparator());

        return l;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private boolean ranking2() {
        LinkedHashSet res;
        Iterator it;
        int usrsCutNum = findMostUserCount();
        Utils.LogDebug(TAG, "mostUserCount: " + usrsCutNum);
        List popList = findPopularUser();
        Utils.LogDebug(TAG, "popularUserList: " + popList);
        ArrayList popUsrs = new ArrayList();
        // Takes the top usrsCutNum popular users, or all of them if there are fewer. For example,
        // a most common count of 2 and popularity [(4,3),(9,2),(1,1)] give users [4,9]. A count of
        // 0 leaves the list empty and skips the first group.
        if (popList.size() >= usrsCutNum) {
            for (Map.Entry u : (List<Map.Entry>) popList.subList(0, usrsCutNum)) {
                popUsrs.add(u.getKey());
            }
        } else {
            for (Map.Entry u : (List<Map.Entry>) popList) {
                popUsrs.add(u.getKey());
            }
        }
        res = new LinkedHashSet();
        // the rank keeps counting down through both result groups
        int rank4rst = 0;
        if (!popUsrs.isEmpty()) {
            long tmp = 0;
            res = getImgIntersectionWithGreatUserCount(popUsrs,
                    popUsrs.size());
            it = res.iterator();
            while (it.hasNext()) {
                tmp = (Long) it.next();
                if (!isLabelled(tmp)) {
                    mPridictResults.add(new PredictResult(tmp, MAX_RANKING_SCORE
                            - rank4rst));
                }
                rank4rst++;
            }
        }

        int[] list_idx = new int[mAllPosImgList.size()];

        int total_size = 0;
        for (int i = 0; i < mAllPosImgList.size(); i++) {
            list_idx[i] = 0;
            LinkedHashSet s = ((LinkedHashSet) mAllPosImgList.get(i));
            total_size += s.size();
        }

        long tmp = 0;

        int total_count = 0;

        // Round-robin: each pass takes the next image from each positive's related list, so every
        // positive contributes near the top. Ranks continue from the first group and are
        // incremented before use. The loop ends once each image across all lists has been counted.
        while (total_count < total_size) {

            for (int i = 0; i < mAllPosImgList.size(); i++) {
                ArrayList samples = new ArrayList(
                        ((LinkedHashSet) mAllPosImgList.get(i)));

                if (list_idx[i] >= samples.size()) {
                    continue;
                }

                tmp = ((Long) samples.get(list_idx[i]));

                total_count++;
                rank4rst++;

                if (!isLabelled(tmp)) {
                    mPridictResults.add(new PredictResult(tmp, MAX_RANKING_SCORE - rank4rst));
                }

                list_idx[i]++;
            }
        }

        return true;
    }

    @SuppressWarnings("unused")
    @Override
    public boolean Predict() {
        mPridictResults.clear();
        ranking2();

        return true;
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public long[] GetMostPositive(int maxCandidateNum) {
        ArrayList list = GetMostPositiveResult(maxCandidateNum);
        int size = list.size();
        long[] ids = null;
        if (size > 0) {
            ids = new long[size];
            for (int i = 0; i < size; i++) {
                ids[i] = ((PredictResult) list.get(i)).mImageId;
            }
        }
        return ids;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public ArrayList GetMostPositiveResult(int maxCandidateNum) {

        ArrayList res = new ArrayList();

        if (mPridictResults == null || mPridictResults.size() == 0) {
            return res;
        }

        if (maxCandidateNum > mPridictResults.size()) {
            maxCandidateNum = mPridictResults.size();
        }

        HashMap checklist = new HashMap();
        Iterator it = mPridictResults.iterator();
        int count = 0;
        while (it.hasNext() && count < maxCandidateNum) {
            PredictResult tmp = (PredictResult) it.next();
            if (checklist.get(tmp.mImageId) == null) {
                res.add(tmp);
                checklist.put(tmp.mImageId, 1);
                count++;
            }
        }

        return res;
    }

    
    @Override
    public long[] GetMostAmbiguous(int maxCandidateNum) {
        return null;
    }

    @Override
    public ArrayList GetMostAmbiguousResult(int maxCandidateNum) {
        return new ArrayList(0);
    }

    @Override
    public boolean isLabelled(long mediaId) {
        return mAllPosSampleIds.contains(mediaId) || mAllNegSampleIds.contains(mediaId);
    }

    /**
     * Counts samples across all users in the open album. Returns 0 when no album is open, as
     * between phases, or when the native call fails or reports none.
     */
    public int GetTotalFaceNumTrained() {
        int totalFaceNum = 0;
        if (mFaceRecAlbum != null) {
            Int pnDataNum = new Int(0);
            int nResult = 0;
            nResult = mFaceRecAlbum.FR_GetRegisteredAllDataNum(pnDataNum);
            int nTotalNum = pnDataNum.getIntValue();
            if (nResult != 0 || nTotalNum == 0) {
                Utils.LogDebug(TAG, "FaceLearner: No data was registered. "
                        + "Ret=" + nResult);

            } else {
                totalFaceNum = nTotalNum;
                Utils.LogDebug(TAG, "FR_GetRegisteredUserNum return "
                        + totalFaceNum);
            }
        }

        return totalFaceNum;
    }

    /**
     * Starts the save on an AsyncTask background thread and returns true at once, before the save
     * finishes.
     */
    public boolean SaveFacialFeature(Context context) {
        new SaveFeatureTask(context).execute();

        return true;
    }

    /**
     * Non-static inner task that saves the outer learner's feature manager. It shows a toast on
     * the UI thread when done, if a context was given.
     */
    class SaveFeatureTask extends AsyncTask<Void, Void, Void> {
        Context mContext = null;

        SaveFeatureTask(Context context) {
            mContext = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            FaceFeatureContainer.SaveFacialFeature(mFaceFeatureManager);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mContext != null) {
                Toast toast = Toast.makeText(mContext, "Save Facial Feature done.",
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }
}
