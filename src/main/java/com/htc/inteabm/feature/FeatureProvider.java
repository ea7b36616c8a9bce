/*
 * Runs a per-image analysis pass over a set of image files. Each image is loaded at resize_width,
 * scanned for faces and reduced to a colour-and-texture float vector, then tagged with its EXIF
 * time, its GPS position and a city code looked up from that position. doIt spreads the files over
 * worker threads that take indices from a shared counter through getTodoTask. Each worker calls
 * ExtractFeature, which appends its results to batches in the shared BKListPacker and writes a
 * batch to the feature, face or geo database once it grows to about BatchBagNum entries. The task
 * that brings BKMediaService's finished count up to its assigned count flushes every partial
 * batch, and doPostExecute then passes the completed ids to the AfterFeatureExtract callback.
 */
package com.htc.inteabm.feature;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.htc.bvimg.ImgU8C3;
import com.htc.inteabm.faceapp.FaceDBHelper;
import com.htc.inteabm.faceapp.FaceInfo;
import com.htc.inteabm.faceapp.FeatureExtractJNI;
import com.htc.inteabm.featuredb.AFeatureDBHelper;
import com.htc.inteabm.featuredb.FeaturePack;
import com.htc.inteabm.geoinfo.GeoCityInfo;
import com.htc.inteabm.geoinfo.GeoDBHelper;
import com.htc.inteabm.geoinfo.GeoinfoJNI;
import com.htc.inteabm.learner.FaceLearner;
import com.htc.inteabm.mservice.BKListPacker;
import com.htc.inteabm.mservice.BKMediaService;
import com.htc.inteabm.utils.MediaManagerStoreHelper;
import com.htc.inteabm.utils.Utils;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class FeatureProvider extends AsyncTask<File, Void, float[]> {

    private final String TAG = "FeatureProvider";

    /**
     * Passed to every ImgU8C3 constructor in this class together with the file path, so all three
     * extraction paths load images at the same size.
     */
    public final static int resize_width = 512;
    /**
     * Sizes the colour buffer fc: 3 * 6 * 6 = 108 floats. ExtractVima fills fc, and FeaturePack
     * packs it with the texture buffer into one vector.
     */
    private int mVimaColorCount = (3 * 6 * 6);
    /**
     * Sizes the texture buffer ft, which ExtractVima fills next to fc.
     */
    private int mVimaTextureCount = (45);

    /**
     * All five lockers are Integers boxed from 1, and autoboxing of small values returns the
     * shared Integer cache instance. decodeImglocker, facelocker, geoDBlocker, dblocker and
     * inlocker are therefore one monitor, so holding any of them excludes every block synchronized
     * on any other. Here it keeps image loading to one thread at a time.
     */
    public final static Integer decodeImglocker = 1;

    /**
     * Batch threshold for the packer lists. Feature and geo batches are written once they hold 20
     * or more entries. Face batches are written once they hold more than 20, that is at 21.
     */
    private final int BatchBagNum = 20;

    private AfterFeatureExtract mAfterFeatureExtract = null;

    /**
     * Picks the database call at every write site: ADD_DB calls the Add methods and any other
     * value calls the Update methods. Batched face rows are written only under ADD_DB.
     */
    public enum E_FEATURE_DB_HANDLE_TYPE {
        ADD_DB,
        UPDATE_DB
    };

    ;
    /** When the scan that made this provider was asked for. */
    public long currentTime;
    /**
     * Number of files handed to doIt. getTodoTask hands out indices below this value.
     */
    private int m_ExtractFileCount = 0;
    /**
     * Chosen in the constructor. It drives the batched writes and ForceJoinSingleImageFeature,
     * while ExtractSingleImageFeature takes its own dbType argument instead.
     */
    E_FEATURE_DB_HANDLE_TYPE m_FeatureDBHandleType = E_FEATURE_DB_HANDLE_TYPE.ADD_DB;
    Context mContext = null;

    /**
     * mCompleteCount counts images ExtractFeature finished successfully and sizes the id array in
     * doPostExecute. mTodoTaskIdx is the next file index to hand out. mThreadCount is the worker
     * count that doInBackground passes to doIt.
     */
    private int mCompleteCount = 0, mTodoTaskIdx = 0, mThreadCount = 4;
    /**
     * Guards the face link and face lists of mListPacker and the calls into mfacelearner. It is
     * the same object as the other lockers.
     */
    public final static Integer facelocker = 1;
    /**
     * Guards the GeoCity list and the mGeoDB writes.
     */
    public final static Integer geoDBlocker = 1;
    /**
     * Guards the feature lists (id, path, feature, exif time, latitude, longitude), which must
     * stay the same length so that their Get*Array results line up by index.
     */
    public final static Integer dblocker = 1;
    /**
     * Guards mTodoTaskIdx, mCompleteCount, the BKMediaService finished-task counter and the reset
     * of sStopExtract.
     */
    public final static Integer inlocker = 1;

    FaceLearner mfacelearner = null;

    /**
     * Static, so StopExtract on any instance halts every running provider. getTodoTask reads it
     * before each index is handed out, and doPostExecute clears it again.
     */
    private static boolean sStopExtract = false;

    /**
     * Accumulates pending results shared by all worker threads of this provider. Callers supply
     * it, and each flush clears only the list it has just written.
     */
    BKListPacker mListPacker;
    /**
     * Optional media ids, matched to the files array by index. When null, -1 is passed and
     * ExtractFeature looks the id up by path.
     */
    long[] mImageIDList;

    FeatureExtractLog mExtractLog;

    private final int UNKNOWN_GEO_CODE = -1;
    private final int UNKNOWN_GIS = -1000;
    GeoinfoJNI mGeoExtractor;
    GeoDBHelper mGeoDB;

    static {
        // Loaded once when the class is initialised, before any constructor or static method of
        // FeatureProvider runs.
        System.loadLibrary("HMSGallery_bvjni");
        System.loadLibrary("HMSGallery_feature_extractor");
    }

    /**
     * Takes effect for workers only at their next getTodoTask call; an image already being
     * processed still completes.
     */
    public static void StopExtract() {
        sStopExtract = true;
    }

    public static void ResumeExtract() {
        sStopExtract = false;
    }

    /**
     * Called by doPostExecute after a run in which at least one image was extracted.
     */
    public interface AfterFeatureExtract {
        public void runAfterFeatureExtract(long[] ids,
                                           E_FEATURE_DB_HANDLE_TYPE dbType,
                                           FeatureExtractLog logExtract);
    }

    /**
     * Constructor of FeatureProvider.
     *
     * @param context Application context. Required for accessing the database.
     */
    public FeatureProvider(Context context, BKListPacker package_todb, AfterFeatureExtract AfterInterface, E_FEATURE_DB_HANDLE_TYPE Dbtype, long[] idArray) {
        // The constructor builds its helpers eagerly, so the face learner and geo lookup are ready
        // before doIt runs.
        mContext = context;
        mListPacker = package_todb;
        mAfterFeatureExtract = AfterInterface;
        m_FeatureDBHandleType = Dbtype;
        mImageIDList = idArray;
        mExtractLog = new FeatureExtractLog();
        mfacelearner = new FaceLearner(mContext, false);
        mGeoExtractor = new GeoinfoJNI();
        mGeoDB = new GeoDBHelper(mContext);
        // The city table loads only when GeoinfoJNI reports it is not ready yet. It is read from
        // GeoCity.raw in the app's files directory, and a later provider skips this step once the
        // data is ready.
        if (mGeoExtractor.IsGeoDataReady() == false) {
            String sGeoRawFilePath = mContext.getFilesDir().getAbsolutePath() + "/" + "GeoCity" + ".raw";
            mGeoExtractor.GeoCityInit(sGeoRawFilePath);
        }
    }

    /**
     * Blocks the caller until every worker has been joined. A null files array or a thread_count
     * below 1 is logged and leaves everything untouched.
     */
    public void doIt(int thread_count, File... files) {
        if (files == null) {
            Log.e(TAG, "Cant assign extraction task without file parameters!");
            return;
        }
        if (thread_count < 1) {
            Log.e(TAG, "Cant assign thread count < 1!");
            return;
        }

        m_ExtractFileCount = files.length;
        if (m_ExtractFileCount > 0) {
            // An id list whose length differs from the file count is rejected outright. No file is
            // processed and no task is counted.
            if ((mImageIDList != null) && (m_ExtractFileCount != mImageIDList.length)) {
                Log.e(TAG, "Image idList lenght cant match extraction file length!");
            } else {
                // A single file runs inline on the calling thread, so no worker threads are
                // created.
                if (m_ExtractFileCount == 1) {
                    ExtractFeature(files[0], (mImageIDList != null) ? mImageIDList[0] : -1);
                } else {
                    // With 10 files and 4 threads, each thread keeps calling getTodoTask until
                    // index 10 is reached, so the split follows speed rather than a fixed share.
                    // Extra threads beyond the file count get -1 at once and exit.
                    Thread[] mExtractThreads = new Thread[thread_count];
                    mTodoTaskIdx = 0;

                    // 1. create threads
                    for (int i = 0; i < thread_count; i++) {
                        mExtractThreads[i] = Thread_to_Extract(files);
                    }

                    // 2. wait threads
                    for (int i = 0; i < thread_count; i++) {
                        try {
                            mExtractThreads[i].join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                }
                // Once stopped, workers leave unflushed batches behind, because the flush inside
                // ExtractFeature runs only when the finished count reaches the assigned count.
                // This block writes those leftovers on a new thread that doIt does not join.
                if (sStopExtract == true) {
                    Log.i(TAG, "Force stop feature extract!");
                    (new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Vima part
                            synchronized (dblocker) {
                                // The feature batch is written exactly as ExtractFeature writes
                                // it: Add under ADD_DB, and Update only when ids are present.
                                if (mListPacker.GetSize() > 0) {
                                    Log.i(TAG, "Start final insertion,vima amount:" + mListPacker.GetSize());
                                    long[] idSet = mListPacker.GetIDArray();
                                    String[] pathSet = mListPacker.GetPathArray();
                                    float[][] FeatureList = mListPacker.GetFeatureArray();
                                    long[] exiftimeSet = mListPacker.GetExifTimeArray();
                                    float[] latitudeSet = mListPacker.GetLatitudeArray();
                                    float[] longitudeSet = mListPacker.GetLongitudeArray();
                                    AFeatureDBHelper dbHelper = new AFeatureDBHelper(mContext);
                                    if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                        dbHelper.AddFeature(idSet, pathSet, FeatureList, exiftimeSet, latitudeSet, longitudeSet);
                                    } else {
                                        if (idSet.length > 0) {
                                            dbHelper.UpdateFeature(idSet, pathSet, FeatureList, exiftimeSet, latitudeSet, longitudeSet);
                                        }
                                    }
                                    mListPacker.ClearFeatureList();
                                }
                            }
                            // Face part
                            synchronized (facelocker) {
                                // Pending face links go to the learner together with a date-taken
                                // value per face, looked up from Date_taken_map, with -1 for an id
                                // that has no entry.
                                if (mListPacker.FaceLinkInfo().size() > 0) {
                                    Log.i(TAG, "Start final insertion,face amount:" + mListPacker.FaceID().size());
                                    List<Long> dayinfo = new ArrayList<Long>();
                                    for (Long id : (List<Long>) mListPacker.FaceLinkID()) {
                                        Long date = (Long) BKMediaService.Date_taken_map.get(id);
                                        if (date != null) {
                                            dayinfo.add(date);
                                        } else {
                                            dayinfo.add(Long.valueOf(-1));
                                        }
                                    }
                                    mfacelearner.phaseOneIdentification(mListPacker.FaceLinkInfo(), mListPacker.FaceLinkID(), dayinfo);
                                    mListPacker.ClearFaceLinkList();
                                }
                                // One id per image, not per face, with -1 as the time when
                                // Date_taken_map has no entry. The face rows are stored only under
                                // ADD_DB, but the list is cleared in either mode.
                                if (mListPacker.FaceID().size() > 0) {
                                    long[] idSet = new long[mListPacker.FaceID().size()];
                                    for (int id_index = 0; id_index < mListPacker.FaceID().size(); id_index++) {
                                        idSet[id_index] = (Long) mListPacker.FaceID().get(id_index);
                                    }
                                    long[] exiftimeSet = new long[mListPacker.FaceID().size()];
                                    for (int id_index = 0; id_index < exiftimeSet.length; id_index++) {
                                        Long time = (Long) BKMediaService.Date_taken_map.get(mListPacker.FaceID().get(id_index));
                                        if (time != null) {
                                            exiftimeSet[id_index] = time.longValue();
                                        } else {
                                            exiftimeSet[id_index] = -1;
                                        }
                                    }
                                    FaceDBHelper faceDBHelper = new FaceDBHelper(mContext);
                                    if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                        faceDBHelper.AddFace(idSet, mListPacker.FaceInfo(), exiftimeSet);
                                    }
                                    mListPacker.ClearFaceList();
                                }
                            }
                            synchronized (geoDBlocker) {
                                // Only city codes other than UNKNOWN_GEO_CODE ever reach this
                                // list, so each entry is stored.
                                if (mListPacker.GeoCity().size() > 0) {
                                    Log.i(TAG, "Start final insertion,geo amount:" + mListPacker.GeoCity().size());
                                    if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                        mGeoDB.AddGeoInfo(mListPacker.GeoCity());
                                    } else {
                                        mGeoDB.UpdateGeoInfo(mListPacker.GeoCity());
                                    }
                                    mListPacker.ClearGeoCityList();
                                }
                            }
                        }
                    })).start();
                }
            }
        }
    }

    @Override
    protected float[] doInBackground(File... files) {

        // The result is always null. Completion is reported through doPostExecute instead.
        doIt(mThreadCount, files);
        return null;
    }

    @Override
    protected void onPostExecute(float[] result) {
        // AsyncTask calls this on the main thread after doInBackground returns.
        doPostExecute();
    }

    public void doPostExecute() {
        // Clearing the flag here lets a stopped run be followed by a new one without an explicit
        // ResumeExtract.
        synchronized (FeatureProvider.inlocker) {
            sStopExtract = false;
        }
        // Nothing is reported without a callback or when no image decoded. The ids passed are the
        // first mCompleteCount entries of mImageIDList, or -1 each when there is no id list.
        if (mAfterFeatureExtract != null && mCompleteCount > 0) {
            long[] idSet = new long[mCompleteCount];
            for (int id_index = 0; id_index < mCompleteCount; id_index++) {
                idSet[id_index] = (mImageIDList != null) ? mImageIDList[id_index] : -1;
            }
            mExtractLog.mFileCount = mCompleteCount;
            mAfterFeatureExtract.runAfterFeatureExtract(
                    idSet, m_FeatureDBHandleType, mExtractLog);
        }
    }

    /**
     * Processes one image synchronously on the calling thread and writes faces, geo info and
     * features straight to their databases, bypassing mListPacker. It uses dbType rather than
     * m_FeatureDBHandleType and never touches the finished-task counter.
     */
    public void ExtractSingleImageFeature(File file, long mediaID, E_FEATURE_DB_HANDLE_TYPE dbType) {
        FeatureExtractJNI mExtractor = new FeatureExtractJNI();
        FloatBuffer ft;
        ft = FloatBuffer.allocate(mVimaTextureCount);
        FloatBuffer fc;
        fc = FloatBuffer.allocate(mVimaColorCount);

        // get meida id
        String filePath = file.getAbsolutePath();
        long mid = mediaID;
        // -1 means no id was supplied, so the id is looked up from the absolute path. If the
        // lookup fails, -1 is only logged and processing continues with that id.
        if (mid == -1) {
            mid = MediaManagerStoreHelper.queryMediaId(mContext.getContentResolver(), filePath);
        }
        if (mid == -1)
            Log.e(TAG, "!! Feature Extraction :" + filePath + " doesn't exist.");
        else
            Utils.LogDebug(TAG, "## Feature Extraction :" + filePath + ". id=" + mid);

        // load image
        ImgU8C3 orgImg = null;
        synchronized (decodeImglocker) {
            orgImg = new ImgU8C3(filePath, resize_width);
        }

        // face detection
        if (orgImg.empty()) {
            Log.e(TAG, "Bad image. ID:" + mid);
            if(BKMediaService.sync_unsupport_id_list != null)
                BKMediaService.sync_unsupport_id_list.add(Long.valueOf(mid));
        } else {
            FaceInfo[] faceInfos = mExtractor.GetFaceFeature(orgImg);
            // The date-taken query and the learner call both run inside the shared monitor, so
            // they also wait for any other locker holder.
            synchronized (facelocker) {
                if (faceInfos != null) {
                    // get date taken
                    long date = -1;
                    // Queries the datetaken column for this media id. date stays -1 when the
                    // cursor is null or empty, or when reading it throws.
                    Cursor c = mContext.getContentResolver().query(
                            MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
                            new String[]{"datetaken"},
                            "_id = " + mid, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst()) {
                                date = c.getLong(c.getColumnIndex("datetaken"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null)
                                c.close();
                        }
                    }
                    FaceDBHelper faceDB = new FaceDBHelper(mContext);
                    // Faces are written whatever dbType is. Each face is then paired with the same
                    // image id and date for the learner.
                    faceDB.AddFace(mid, faceInfos, date);
                    List<FaceInfo> infoList = new ArrayList<FaceInfo>();
                    List<Long> idList = new ArrayList<Long>();
                    List<Long> dateList = new ArrayList<Long>();
                    for (FaceInfo info : faceInfos) {
                        infoList.add(info);
                        idList.add(Long.valueOf(mid));
                        dateList.add(Long.valueOf(date));
                    }
                    mfacelearner.phaseOneIdentification(infoList, idList, dateList);
                }
            }
            // Fills fc and ft from the loaded image, so the image is released only after the last
            // native call that uses it.
            mExtractor.ExtractVima(orgImg, fc, ft);
            orgImg.release();
            FeaturePack fp = new FeaturePack();
            float[] features = fp.GetFeatureArray(
                    4, fc, ft, null, null);

            // Get exif DateTime, longitued and latitude from imageFile
            long exiftime = -1;
            // -1000 marks a missing position. It lies outside both the latitude and longitude
            // ranges, so it cannot collide with a real coordinate.
            float[] latlong = {-1000, -1000};
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                String mStrExTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (mStrExTime != null) {
                    // An unparseable timestamp also ends up as -1, because getEpochTime returns -1
                    // on a ParseException.
                    exiftime = getEpochTime(mStrExTime);
                } else {
                    exiftime = -1;
                }

                if (!exif.getLatLong(latlong)) {
                    latlong[0] = -1000;
                    latlong[1] = -1000;
                }

                if (latlong[0] != -1000 && latlong[1] != -1000) {
                    int longitude, latitude;
                    // Degrees are scaled to millionths and truncated for the native lookup. A
                    // latitude of 25.0330 becomes 25033000, and ±180 degrees still fits in an int.
                    longitude = (int) (latlong[1] * (Math.pow(10, 6)));
                    latitude = (int) (latlong[0] * (Math.pow(10, 6)));
                    int[] iGeoCityInfo = mGeoExtractor.GetGeoinfoByGis(longitude, latitude);
                    // A city code equal to UNKNOWN_GEO_CODE means the position matched no city, so
                    // no geo row is written. The feature row still keeps the raw latitude and
                    // longitude.
                    if (iGeoCityInfo[0] != UNKNOWN_GEO_CODE) {
                        GeoCityInfo geocityinfo = new GeoCityInfo(mid, iGeoCityInfo[0], iGeoCityInfo[1], latlong[1], latlong[0]);
                        synchronized (geoDBlocker) {
                            if (dbType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                mGeoDB.AddGeoInfo(geocityinfo);
                            } else {
                                mGeoDB.UpdateGeoInfo(geocityinfo);
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (dblocker) {
                AFeatureDBHelper dbHelper = new AFeatureDBHelper(mContext);
                // The float vector is serialized to bytes for this single-row Add or Update call.
                // The batched paths pass float arrays instead.
                byte[] byteFeature = dbHelper.FloatArraytoByteArray(features);

                if (dbType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB)
                    dbHelper.AddFeature(mid, filePath, byteFeature, exiftime, latlong[0], latlong[1]);
                else
                    dbHelper.UpdateFeature(mid, filePath, byteFeature, exiftime, latlong[0], latlong[1]);
            }
            ft.clear();
            fc.clear();
        }
    }

    /**
     * Processes one image immediately, copies its feature vector into fpstorage and returns the
     * EXIF time in epoch milliseconds. It returns -1 when the image has no time and -2 when the
     * image fails to load. fpstorage must be at least as long as the packed vector, or the copy
     * throws ArrayIndexOutOfBoundsException.
     */
    public long ForceJoinSingleImageFeature(String filePath, long id, float[] fpstorage) {
        long exiftime = -1;
        FeatureExtractJNI mExtractor = new FeatureExtractJNI();
        FloatBuffer ft;
        ft = FloatBuffer.allocate(mVimaTextureCount);
        FloatBuffer fc;
        fc = FloatBuffer.allocate(mVimaColorCount);

        // load image
        ImgU8C3 orgImg = null;
        synchronized (decodeImglocker) {
            orgImg = new ImgU8C3(filePath, resize_width);
        }

        // face detection
        if (orgImg.empty()) {
            Log.e(TAG, "Bad image. ID:" + id);
            // A load failure returns before any write and does not count a finished task, unlike
            // ExtractFeature.
            return -2;
        } else {
            FaceInfo[] faceInfos = mExtractor.GetFaceFeature(orgImg);
            synchronized (facelocker) {
                if (faceInfos != null) {
                    // get date taken
                    long date = -1;
                    Cursor c = mContext.getContentResolver().query(
                            MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
                            new String[]{"datetaken"},
                            "_id = " + id, null, null);
                    if (c != null) {
                        try {
                            if (c.moveToFirst())
                                date = c.getLong(c.getColumnIndex("datetaken"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null)
                                c.close();
                        }
                    }
                    FaceDBHelper faceDB = new FaceDBHelper(mContext);
                    faceDB.AddFace(id, faceInfos, date);
                    List<FaceInfo> infoList = new ArrayList<FaceInfo>();
                    List<Long> idList = new ArrayList<Long>();
                    List<Long> dateList = new ArrayList<Long>();
                    for (FaceInfo info : faceInfos) {
                        infoList.add(info);
                        idList.add(Long.valueOf(id));
                        dateList.add(Long.valueOf(date));
                    }
                    mfacelearner.phaseOneIdentification(infoList, idList, dateList);
                }
            }
            mExtractor.ExtractVima(orgImg, fc, ft);
            orgImg.release();
            FeaturePack fp = new FeaturePack();
            float[] features = fp.GetFeatureArray(
                    4, fc, ft, null, null);
            // The copy is made before the EXIF step, so the caller gets the vector even if the
            // EXIF read fails afterwards.
            for (int i = 0; i < features.length; i++) {
                fpstorage[i] = features[i];
            }

            // Get exif DateTime, longitued and latitude from imageFile
            float[] latlong = {-1000, -1000};
            try {
                ExifInterface exif = new ExifInterface(filePath);
                String mStrExTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                if (mStrExTime != null) {
                    exiftime = getEpochTime(mStrExTime);
                } else {
                    exiftime = -1;
                }
                if (!exif.getLatLong(latlong)) {
                    latlong[0] = -1000;
                    latlong[1] = -1000;
                }

                if (latlong[0] != -1000 && latlong[1] != -1000) {
                    int longitude, latitude;
                    longitude = (int) (latlong[1] * (Math.pow(10, 6)));
                    latitude = (int) (latlong[0] * (Math.pow(10, 6)));
                    int[] iGeoCityInfo = mGeoExtractor.GetGeoinfoByGis(longitude, latitude);
                    if (iGeoCityInfo[0] != UNKNOWN_GEO_CODE) {
                        GeoCityInfo geocityinfo = new GeoCityInfo(id, iGeoCityInfo[0], iGeoCityInfo[1], latlong[1], latlong[0]);
                        synchronized (geoDBlocker) {
                            // This path uses the provider's m_FeatureDBHandleType for both geo and
                            // feature writes.
                            if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                mGeoDB.AddGeoInfo(geocityinfo);
                            } else {
                                mGeoDB.UpdateGeoInfo(geocityinfo);
                            }
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            synchronized (dblocker) {
                AFeatureDBHelper dbHelper = new AFeatureDBHelper(mContext);
                byte[] byteFeature = dbHelper.FloatArraytoByteArray(features);

                if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB)
                    dbHelper.AddFeature(id, filePath, byteFeature, exiftime, latlong[0], latlong[1]);
                else
                    dbHelper.UpdateFeature(id, filePath, byteFeature, exiftime, latlong[0], latlong[1]);
            }
            // Counted as finished only after the feature row is written.
            synchronized (inlocker) {
                BKMediaService.AddFinishedTask();
            }
            ft.clear();
            fc.clear();
        }
        return exiftime;
    }

    /**
     * Worker body for one file. An id present in sync_skip_list causes no work at all: no finished
     * task is counted and no flush is checked. Otherwise results are added to the shared batches,
     * and a batch is written once it reaches its threshold. Timing for each stage goes to
     * mExtractLog.
     */
    final void ExtractFeature(File file, long mediaID) {
        if ((BKMediaService.sync_skip_list == null) || !BKMediaService.sync_skip_list.contains(mediaID)) {
            FeatureExtractJNI mExtractor = new FeatureExtractJNI();
            // load_time, det_time and ext_time measure loading, face detection and ExtractVima.
            // exgt_time spans release, packing, EXIF and geo. stogt_time stays 0 unless this call
            // wrote a feature batch.
            long load_time = 0, det_time = 0, ext_time = 0, exgt_time = 0, stogt_time = 0;
            FloatBuffer ft;
            ft = FloatBuffer.allocate(mVimaTextureCount);
            FloatBuffer fc;
            fc = FloatBuffer.allocate(mVimaColorCount);

            // get meida id
            String filePath = file.getAbsolutePath();
            long mid = mediaID;
            // -1 means no id was supplied, so it is looked up from the path, and -1 is kept if
            // that lookup also fails.
            if (mid == -1) {
                mid = MediaManagerStoreHelper.queryMediaId(mContext.getContentResolver(), filePath);
            }
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                if (mid == -1)
                    Log.e(TAG, "Feature Extraction:" + filePath + " doesn't exist.");
                else
                    Log.i(TAG, "Feature Extraction:" + filePath);
			}

            long start = System.currentTimeMillis();

            // load image
            ImgU8C3 orgImg;
            synchronized (decodeImglocker) {
                orgImg = new ImgU8C3(filePath, resize_width);
            }

            // A failed load still counts as a finished task, so the last-task flush below can
            // still be reached when bad images are in the set.
            if (orgImg.empty()) {
                Log.e(TAG, "Bad image. ID:" + mid);
                if(BKMediaService.sync_unsupport_id_list != null)
                    BKMediaService.sync_unsupport_id_list.add(Long.valueOf(mid));
                synchronized (FeatureProvider.inlocker) {
                    BKMediaService.AddFinishedTask();
                }
            } else {
                load_time = System.currentTimeMillis() - start;

                // face detection
                start = System.currentTimeMillis();
                FaceInfo[] faceInfos = mExtractor.GetFaceFeature(orgImg);
                det_time = System.currentTimeMillis() - start;
                synchronized (facelocker) {
                    if (faceInfos != null) {
                        // Every face adds one link entry tagged with the image id, so an image
                        // with three faces adds three entries. That is why the link list can pass
                        // BatchBagNum by more than one.
                        for (FaceInfo info : faceInfos) {
                            mListPacker.FaceLinkInfo().add(info);
                            mListPacker.FaceLinkID().add(Long.valueOf(mid));
                        }
                        // With 18 pending links, adding an image with 3 faces gives 21, which is
                        // more than 20. All 21 go to the learner and the list is cleared.
                        if (mListPacker.FaceLinkInfo().size() > BatchBagNum) {
                            List<Long> dayinfo = new ArrayList<Long>();
                            for (Long id : (List<Long>) mListPacker.FaceLinkID()) {
                                Long date = (Long) BKMediaService.Date_taken_map.get(id);
                                if (date != null) {
                                    dayinfo.add(date);
                                } else {
                                    dayinfo.add(Long.valueOf(-1));
                                }
                            }
                            mfacelearner.phaseOneIdentification(mListPacker.FaceLinkInfo(), mListPacker.FaceLinkID(), dayinfo);
                            mListPacker.ClearFaceLinkList();
                        }
                        // The face list holds one FaceInfo array and one id per image, so it is
                        // written when the 21st image with faces arrives.
                        mListPacker.FaceInfo().add(faceInfos);
                        mListPacker.FaceID().add(Long.valueOf(mid));
                        if (mListPacker.FaceID().size() > BatchBagNum) {
                            FaceDBHelper faceDBHelper = new FaceDBHelper(mContext);
                            long[] idSet = new long[mListPacker.FaceID().size()];
                            for (int id_index = 0; id_index < mListPacker.FaceID().size(); id_index++) {
                                idSet[id_index] = (Long) mListPacker.FaceID().get(id_index);
                            }
                            long[] exiftimeSet = new long[mListPacker.FaceID().size()];
                            for (int id_index = 0; id_index < exiftimeSet.length; id_index++) {
                                Long time = (Long) BKMediaService.Date_taken_map.get(mListPacker.FaceID().get(id_index));
                                if (time != null) {
                                    exiftimeSet[id_index] = time.longValue();
                                } else {
                                    exiftimeSet[id_index] = -1;
                                }
                            }
                            // Face rows go to the database only under ADD_DB, but the list is
                            // cleared in both modes.
                            if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB)
                                faceDBHelper.AddFace(idSet, mListPacker.FaceInfo(), exiftimeSet);
                            mListPacker.ClearFaceList();
                        }
                    }
                }

                start = System.currentTimeMillis();
                mExtractor.ExtractVima(orgImg, fc, ft);
                ext_time = System.currentTimeMillis() - start;
                start = System.currentTimeMillis();
                orgImg.release();
                FeaturePack fp = new FeaturePack();
                float[] features = fp.GetFeatureArray(4,
                        fc, ft, null, null);

                // Get exif DateTime, longitued and latitude from imageFile
                float[] latlong = {-1000, -1000};
                long exiftime = -1;
                try {
                    ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                    String mStrExTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                    if (mStrExTime != null) {
                        exiftime = getEpochTime(mStrExTime);
                    } else {
                        exiftime = -1;
                    }
                    if (!exif.getLatLong(latlong)) {
                        latlong[0] = -1000;
                        latlong[1] = -1000;
                    }

                    if (latlong[0] != -1000 && latlong[1] != -1000) {
                        int longitude, latitude;
                        longitude = (int) (latlong[1] * (Math.pow(10, 6)));
                        latitude = (int) (latlong[0] * (Math.pow(10, 6)));
                        int[] iGeoCityInfo = mGeoExtractor.GetGeoinfoByGis(longitude, latitude);
                        // A GeoCityInfo is built for every located image, but only a known city
                        // code is added to the batch. The size check then runs on every located
                        // image.
                        GeoCityInfo geocityinfo = new GeoCityInfo(mid, iGeoCityInfo[0], iGeoCityInfo[1], latlong[1], latlong[0]);
                        synchronized (geoDBlocker) {
                            if (iGeoCityInfo[0] != UNKNOWN_GEO_CODE) {
                                mListPacker.GeoCity().add(geocityinfo);
                            }
                            if (mListPacker.GeoCity().size() >= BatchBagNum) {
                                if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                    mGeoDB.AddGeoInfo(mListPacker.GeoCity());
                                } else {
                                    mGeoDB.UpdateGeoInfo(mListPacker.GeoCity());
                                }
                                mListPacker.ClearGeoCityList();
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
                exgt_time = System.currentTimeMillis() - start;
                synchronized (dblocker) {
                    // The six lists grow together under dblocker, so they stay the same length.
                    // Longitude's size therefore stands in for the batch size.
                    mListPacker.IDList().add(mid);
                    mListPacker.PathList().add(filePath);
                    mListPacker.FeatureList().add(features);
                    mListPacker.ExifTime().add(Long.valueOf(exiftime));
                    mListPacker.Latitude().add(latlong[0]);
                    mListPacker.Longitude().add(latlong[1]);
                    BKMediaService.current_featrue_type = m_FeatureDBHandleType;
                    // At 20 entries the batch is turned into arrays and written. Update runs only
                    // when ids are present, and the lists are cleared afterwards.
                    if (mListPacker.Longitude().size() >= BatchBagNum) {
                        start = System.currentTimeMillis();
                        long[] idSet = mListPacker.GetIDArray();
                        String[] pathSet = mListPacker.GetPathArray();
                        float[][] FeatureList = mListPacker.GetFeatureArray();
                        long[] exiftimeSet = mListPacker.GetExifTimeArray();
                        float[] latitudeSet = mListPacker.GetLatitudeArray();
                        float[] longitudeSet = mListPacker.GetLongitudeArray();
                        AFeatureDBHelper dbHelper = new AFeatureDBHelper(mContext);
                        if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                            dbHelper.AddFeature(idSet, pathSet, FeatureList, exiftimeSet, latitudeSet, longitudeSet);
                        } else {
                            Utils.LogDebug(TAG, "    UpdateFeature id number:[" + idSet.length + "]");
                            if (idSet.length > 0) {
                                dbHelper.UpdateFeature(idSet, pathSet, FeatureList, exiftimeSet, latitudeSet, longitudeSet);
                            }
                        }
                        mListPacker.ClearFeatureList();
                        stogt_time += System.currentTimeMillis() - start;
                    }
                }
                // mCompleteCount, the global finished counter and the timing log are updated
                // together so that doPostExecute and the flush check see matching counts.
                synchronized (FeatureProvider.inlocker) {
                    mCompleteCount++;
                    BKMediaService.AddFinishedTask();
                    mExtractLog.AddTime(load_time, ext_time, det_time, stogt_time, exgt_time);
                }
                ft.clear();
                fc.clear();
            }
                // the last finished task flushes whatever is still batched
                if (BKMediaService.GetFinishedTask() >= BKMediaService.GetAssignedTask()) {
                    synchronized (facelocker) {
                        if (mListPacker.FaceLinkInfo().size() > 0) {
                            List<Long> dayinfo = new ArrayList<Long>();
                            // Gives each pending face the date-taken value from Date_taken_map for
                            // its image id, with -1 when the map has no entry.
                            for (Long id : (List<Long>) mListPacker.FaceLinkID()) {
                                Long date = (Long) BKMediaService.Date_taken_map.get(id);
                                if (date != null) {
                                    dayinfo.add(date);
                                } else {
                                    dayinfo.add(Long.valueOf(-1));
                                }
                            }
                            mfacelearner.phaseOneIdentification(mListPacker.FaceLinkInfo(), mListPacker.FaceLinkID(), dayinfo);
                            mListPacker.ClearFaceLinkList();
                        }
                        if (mListPacker.FaceID().size() > 0) {
                            long[] idSet = new long[mListPacker.FaceID().size()];
                            for (int id_index = 0; id_index < mListPacker.FaceID().size(); id_index++) {
                                idSet[id_index] = (Long) mListPacker.FaceID().get(id_index);
                            }
                            long[] exiftimeSet = new long[mListPacker.FaceID().size()];
                            for (int id_index = 0; id_index < exiftimeSet.length; id_index++) {
                                Long time = (Long) BKMediaService.Date_taken_map.get(mListPacker.FaceID().get(id_index));
                                if (time != null) {
                                    exiftimeSet[id_index] = time.longValue();
                                } else {
                                    exiftimeSet[id_index] = -1;
                                }
                            }
                            FaceDBHelper faceDBHelper = new FaceDBHelper(mContext);
                            if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB)
                                faceDBHelper.AddFace(idSet, mListPacker.FaceInfo(), exiftimeSet);
                            mListPacker.ClearFaceList();
                        }
                    }
                    synchronized (geoDBlocker) {
                        if (mListPacker.GeoCity().size() > 0) {
                            if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                mGeoDB.AddGeoInfo(mListPacker.GeoCity());
                            } else {
                                mGeoDB.UpdateGeoInfo(mListPacker.GeoCity());
                            }
                            mListPacker.ClearGeoCityList();
                        }
                    }
                    synchronized (dblocker) {
                        start = System.currentTimeMillis();

                        // The feature batch is flushed only when it holds at least one entry, so a
                        // run whose batches were all written at 20 makes no extra database call.
                        if (mListPacker.FeatureList().size() > 0) {
                            long[] idSet = mListPacker.GetIDArray();
                            String[] pathSet = mListPacker.GetPathArray();
                            float[][] FeatureList = mListPacker.GetFeatureArray();
                            long[] exiftimeSet = mListPacker.GetExifTimeArray();
                            float[] latitudeSet = mListPacker.GetLatitudeArray();
                            float[] longitudeSet = mListPacker.GetLongitudeArray();
                            AFeatureDBHelper dbHelper = new AFeatureDBHelper(mContext);
                            if (m_FeatureDBHandleType == E_FEATURE_DB_HANDLE_TYPE.ADD_DB) {
                                dbHelper.AddFeature(idSet, pathSet, FeatureList, exiftimeSet, latitudeSet, longitudeSet);
                            } else {
                                if (idSet.length > 0) {
                                    dbHelper.UpdateFeature(idSet, pathSet, FeatureList, exiftimeSet, latitudeSet, longitudeSet);
                                }
                            }
                            mListPacker.ClearFeatureList();
                            stogt_time += System.currentTimeMillis() - start;
                        }
                    }
                }
        }
    }

    /**
     * The thread starts before it is returned, so the caller only needs to join it. Each pass
     * takes one index and processes that file, and the loop ends when getTodoTask returns -1.
     */
    public Thread Thread_to_Extract(final File[] files) {
        Thread mThread = new Thread((new Runnable() {
            @Override
            public void run() {
                while (true) {
                    int curTodoTask = getTodoTask();
                    if (curTodoTask == -1)
                        break;
                    if (mImageIDList != null) {
                        ExtractFeature(files[curTodoTask], mImageIDList[curTodoTask]);
                    } else {
                        ExtractFeature(files[curTodoTask], -1);
                    }
                }
            }
        }));
        mThread.start();
        return mThread;
    }

    /**
     * Hands out indices 0 through m_ExtractFileCount - 1, each exactly once across threads, by
     * incrementing under inlocker. It returns -1 when the list is exhausted or when a stop was
     * requested before the lock was taken.
     */
    final int getTodoTask() {
        if (!sStopExtract) {
            synchronized (inlocker) {
                if (mTodoTaskIdx < m_ExtractFileCount)
                    return mTodoTaskIdx++;

            }
        }
        return -1;
    }

    /**
     * Parses the EXIF date layout of year:month:day hour:minute:second in the device's default
     * time zone and returns epoch milliseconds. On a parse failure it logs the error and returns
     * -1.
     */
    private long getEpochTime(String dateTime) {
        SimpleDateFormat simpledate = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        long epoctime = -1;
        try {
            epoctime = simpledate.parse(dateTime).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return epoctime;
    }

}
