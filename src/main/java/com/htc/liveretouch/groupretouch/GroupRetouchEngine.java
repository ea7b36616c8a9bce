/*
 * Combines faces from five frames, taken from a path list or a ZoePackage, into one saved picture.
 * Work moves between a worker thread, a converter thread pool and the main thread through numbered
 * messages. After onInitialize sizes the preview, the base frame is scaled to preview size and
 * face-detected. preAnlysis then picks five spaced frames around the base frame, and the other
 * four are converted and detected on the pool. With all five ready, a preview GroupShotController
 * lets the user cycle each person's face while the same frames are converted at full size in the
 * background. Saving needs both the user's request and the finished full-size pass; it replays the
 * face choices on a full-size controller and writes the result, and static lists carry per-frame
 * data between stages until the release message clears them.
 */
package com.htc.liveretouch.groupretouch;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.almalence.Seamless;
import com.almalence.Size;
import com.htc.liveretouch.CommonUtility;
import com.htc.liveretouch.ConverterThreadPool;
import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.EngineBase;
import com.htc.liveretouch.EngineState;
import com.htc.liveretouch.ImageConvertController;
import com.htc.liveretouch.Path;
import com.htc.liveretouch.PhotoUtils;
import com.htc.liveretouch.PreAnalysisController;
import com.htc.liveretouch.ZoePackage;
import com.htc.liveretouch.groupretouch.controller.FaceDetectController;
import com.htc.liveretouch.groupretouch.controller.GroupShotController;
import com.htc.liveretouch.groupretouch.model.FaceRect;
import com.htc.liveretouch.groupretouch.model.FrameInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class GroupRetouchEngine extends EngineBase {

    
    /**
     * Static, so every engine instance shares it. preAnlysis fills it from the base frame's
     * detection, and its positions are the face indexes used as keys in mFacePreviewMap. The
     * release message clears it and sets it to null.
     */
    private static ArrayList<FaceRect>      mBaseFrameScreenSizeFaceRects; // BaseFrame (mBaseFrameIndex) face rect at screen size
    /**
     * Holds five slots, one per picked frame, all null when preAnlysis creates them. The base
     * frame goes into slot mBaseFrameIndexAfterAnlysis and the other frames arrive through message
     * 20007 in any order, so a frame is known by its slot, not by when it arrived.
     */
    private static ArrayList<byte[]>        mScreenSizeYUVdataList = null; // Input source YUV converted by PREVIEW size ( mPreviewWidth x mPreviewHeight )
    /**
     * Parallel to mScreenSizeYUVdataList: slot i holds the rects found in frame i. Once all five
     * are in, FaceDetectController.removeSingleReslutFace works over the whole list, and the count
     * it returns decides whether the pipeline goes on.
     */
    private static ArrayList<ArrayList<FaceRect>> 
                                            mScreenSizeRectsList = null;   // Face Rect detected from YUV converted by PREVIEW size ( mPreviewWidth x mPreviewHeight )
    /**
     * Created with five null slots by message 20008 and filled by 20009; message 20010 hands it to
     * the full-size controller when saving.
     */
    private static ArrayList<byte[]>        mFullSizeYUVdataList = null; // Input source YUV converted by IMAGE size ( mImageWidth x mImageHeight )
    /**
     * Going by the runnable, these rects are not detected again: each list comes from the frame's
     * screen-size rects passed with the image-to-preview width ratio to getFaceRectListByScale.
     */
    private static ArrayList<ArrayList<FaceRect>> 
                                            mFullSizeFaceRectsList = null; // Face Rect detected from YUV converted by IMAGE size ( mImageWidth x mImageHeight )
    
    /**
     * Created in onInitialize with a size chosen from the screen area. It gets shutdown() after
     * the fifth full-size result, and shutdownNow() plus null on release.
     */
    private ConverterThreadPool mConverterThreadPool;
    /**
     * Preview controller over the screen-size frames, holding the user's per-face frame choices.
     * Message 20010 copies those choices into a separate full-size controller. This one is
     * released after a successful save or on release.
     */
    private GroupShotController mGSController;
    private Bitmap              m_PreviewBitmap = null;
    private List<String>        m_FilePathList = null;
    private List<Path>          m_InputFilePaths = null;
    private List<Path>          m_MustHaveFilePaths = null;
    private ZoePackage              m_InputZoePackage = null;
    /**
     * In path mode only: the path strings of the five picked frames in slot order, looked up in
     * m_FilePathList by the picked indexes.
     */
    private ArrayList<String>   m_FilePathListAfterAnlysis = null;
    /**
     * Indexes, into the input list or package, of the frames photoPicker chose. Its size drives
     * the conversion loops, and preAnlysis returns 106 unless it holds exactly five.
     */
    private ArrayList<Integer>  m_ImageIndexListAfterAnalysis = null;
    private Path                mBaseFramePath = null;
    /**
     * photoPicker searches for this value inside the still-period list. In path mode it is the
     * position of the first must-have path in m_InputFilePaths; in package mode it is passed in
     * directly.
     */
    private int                 mBaseFrameIndex = 0;    // index of BaseFrame in files
    /**
     * Slot 0 to 4 of the base frame among the picked frames, set by photoPicker. The base frame's
     * already converted data is stored in this slot, and both controllers take it as their base
     * index.
     */
    private int                 mBaseFrameIndexAfterAnlysis = 0;   // index of BaseFrame in 5frames.
    /**
     * Spacing, in still-period entries, between picked frames: 1, 2 or 3 depending on how long the
     * still period is.
     */
    private int                 mFrameInterval = 1;
    /**
     * Preview width and height are first set by onInitialize, with one side taken from the screen
     * and the other derived and rounded up to a multiple of 16. Messages 20011 and 20006 overwrite
     * them with their arguments.
     */
    private int                 mPreviewWidth = 0;  // width of preview
    private int                 mPreviewHeight = 0; // height of preview
    private int                 mImageWidth = 0;
    private int                 mImageHeight = 0;
    /**
     * Counts the frames finished in the current phase; reaching 5 ends the phase. In the
     * screen-size phase, preAnlysis counts the base frame as 1 and the four 20007 messages bring
     * it to 5. Message 20008 resets it to 0, and then the five 20009 messages count to 5 again.
     */
    private int                 mConvertCount = 0;
    /**
     * Set when the full-size pass ends. onProcessFinalResult reads it to decide whether to start
     * saving at once or leave that to the 10004 handler.
     */
    private boolean             isFullSizeConvertSuccess = false;
    /**
     * Chooses between path-list and ZoePackage input. Whichever setter ran last sets it, and every
     * conversion branch and savePicture read it.
     */
    private boolean             isInputTypePath = true;
    /**
     * Last preAnlysis result code, 100 on success. updateBitmap also sends it as arg1 with the
     * preview bitmap.
     */
    private int                 RESULT;
    /**
     * Holds either a start timestamp or, after subtraction, an elapsed time in milliseconds,
     * depending on the stage; it is only logged.
     */
    private long                performanceTime = 0;
    /**
     * Maps a face index to thumbnails cut from the controller's face preview around that face's
     * base-frame rect. initGroupShotController rebuilds it.
     */
    private Map<Integer, List<Seamless.FaceThumb>> mFacePreviewMap = null;
    
    public Map<Integer, List<Seamless.FaceThumb>> getFacePreviewMap(){
        return mFacePreviewMap;
    }
    /**
     * Returns null before the preview controller exists and after it is released; otherwise
     * returns the controller's per-face frame choices.
     */
    public int[] getArraryOfFaceIndex() {
        return (mGSController != null) ? mGSController.getArraryofFaceIndex() : null;
    }

    public Bitmap getPreviewBitmap() {
        return m_PreviewBitmap;
    }

    public ArrayList<FaceRect> getBaseFrameScreenSizeFaceRects() {
        return mBaseFrameScreenSizeFaceRects;
    }

    /**
     * Falls back to 0 when no preview controller exists.
     */
    public int getSelectedFaceIndex() {
        if(mGSController != null){
            return mGSController.getSelectedFaceIndex();
        }else{
            return 0;
        }
    }

    public int getPreviewWidth(){
        return mPreviewWidth;
    }
    public int getPreviewHeight(){
        return mPreviewHeight;
    }
    public GroupRetouchEngine(EditorActivityBase editerActivity) {
        super(editerActivity);
    }

    @Override
    protected void handleMainThreadMessage(Message msg) {
        GroupRetouchActivity activity = (GroupRetouchActivity) getEditorActivity();
        switch (msg.what) {
        // Posted by updateBitmap once the preview controller has produced its bitmap; shows it and
        // the quick tips popup.
        case 10001: // preview bitmap ready
            Bitmap bitmap = (Bitmap) msg.obj;

            if (activity != null) {
                activity.updateFullScreenPreview(bitmap);
                activity.showQuickTipsPopup(true);
            }
            break;
        // Posted twice during initGroupShotController (selected face first, then the rest) and
        // after each faceForward or faceBackWard.
        case 10006: // face previews changed
            if (activity != null) {
                activity.updateFacePreivews();
            }
            break;

        // Maps pipeline result codes to engine error codes. Examples: 103 (null frame) or 104 (no
        // faces) give 90003; 106 (too few still frames) gives 90002; 105 or 107 (pre-analysis
        // exception) give 90004; 101 or 102 give 90001; 108, 109 and any unknown code give 90005.
        case 10002: // error, arg1 holds the result code
            int result = msg.arg1;
            Log.v(TAG, "handleMainThreadMessage() - result:" + result);
            int errorcode = 90005;
            switch (result) {
            case 101:
            case 102:
                errorcode = 90001;
                break;
            case 104:
            case 103:
                errorcode = 90003;
                break;
            case 107:
            case 105:
                errorcode = 90004;
                break;
            case 106:
                errorcode = 90002;
                break;
            case 109:
            case 108:
                errorcode = 90005;
                break;
            default:
                errorcode = 90005;
                break;
            }
            changeState(EngineState.ERROR, errorcode);
            break;
            
        // Saving can start from two places. If the final result was already requested, the state
        // is PROCESSING_FINAL_RESULT and saving starts here. Either way the flag is set, so a
        // later onProcessFinalResult starts saving itself.
        case 10004: // full size convert finished
            if (getState() == EngineState.PROCESSING_FINAL_RESULT) {
                Log.v(TAG, "EngineState = EngineState.PROCESSING_FINAL_RESULT");
                sendMessageToWorkerThread(20010,0,0,null);
            }
            isFullSizeConvertSuccess = true;
            break;
            
        // Answer to message 20011. Once the resized base frame is laid out and shown, the
        // screen-size conversion of the base frame is started with the current preview size.
        case 10005: // resized base frame ready
            Bitmap defaultBitmap = (Bitmap) msg.obj;
            if (activity != null) {
                activity.layoutFullScreenObjectContainer();
                activity.setImageView(defaultBitmap);
            }
            sendMessageToWorkerThread(20006, mPreviewWidth, mPreviewHeight, null);
            break;
        default:
            break;
        }
    }

    @Override
    protected void handleWorkerThreadMessage(Message msg) {
        switch (msg.what) {
            // Missing or incomplete input posts error 101. An empty base path in path mode, or a
            // negative base index in package mode, stops here without posting any error.
            case 20006: // MSG_CONVERT_BASE_FRAME_YUV
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_CONVERT_BASE_FRAME_YUV");
                if(isInputTypePath){
                    if (m_FilePathList == null) {
                        Log.w(TAG, "preAnlysis() - m_FilePathList is null");
                        sendMessageToMainThread(10002, 101, 0, null);
                        break;
                    } else if (m_FilePathList.size() == 0) {
                        Log.w(TAG, "preAnlysis() - m_FilePathList is empty");
                        sendMessageToMainThread(10002, 101, 0, null);
                        break;
                    } else if(mBaseFramePath.getFullPath() == null 
                            || mBaseFramePath.getFullPath().length() == 0){
                        break;
                    }
                }else{
                    if (m_InputZoePackage == null) {
                        Log.w(TAG, "preAnlysis() - m_InputZoePackage is null");
                        sendMessageToMainThread(10002, 101, 0, null);
                        break;
                    } else if (!m_InputZoePackage.checkSizeInfo()){
                        Log.w(TAG, "preAnlysis() - information in m_InputZoePackage is incomplete");
                        sendMessageToMainThread(10002, 101, 0, null);
                        break;
                    }else if(mBaseFrameIndex < 0){
                        break;
                    }
                }
                // The size carried by the message replaces the fields, so the size the 10005
                // handler sent is the one the base conversion uses.
                mPreviewWidth = msg.arg1;
                mPreviewHeight = msg.arg2;
                performanceTime = System.currentTimeMillis();
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_CONVERT_BASE_FRAME_YUV - excute");
                // Index -1 marks the base frame, so the runnable posts its result to 20000
                // (pre-analysis) instead of 20007.
                YUVConvertRunnable yuvConvertRunnable = null;
                if(isInputTypePath){
                yuvConvertRunnable = new YUVConvertRunnable(mBaseFramePath.getFullPath(), -1,
                        mPreviewWidth, mPreviewHeight);
                }else{
                    yuvConvertRunnable = new YUVConvertRunnable(m_InputZoePackage, mBaseFrameIndex,
                            -1, mPreviewWidth, mPreviewHeight);
                }
                if (mConverterThreadPool != null) {
                    mConverterThreadPool.execute(yuvConvertRunnable);
                } else {
                    Log.w(TAG, "mConverterThreadPool is null");
                }
                break;

            // Posted once by each of the four non-base SCALE runnables queued by 20000.
            case 20007: // MSG_SCALE_YUV_CONVERT_SUCCESS
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_SCALE_YUV_CONVERT_SUCCESS");
                // Runnables can still finish after release has started. Their results are dropped
                // here so they never write into lists that the release message has cleared and set
                // to null.
                if (getState() == EngineState.RELEASED || getState() == EngineState.RELEASING) {
                    Log.v(TAG, "handleWorkerThreadMessage() - MSG_SCALE_YUV_CONVERT_SUCCESS, engine state is released/releasing. Skip process.");
                    break;
                }
                FrameInfo frameinfo = (FrameInfo) msg.obj;

                // A null frame or null YUV data posts 109, which the main thread maps to 90005.
                if (frameinfo == null) {
                    Log.w(TAG, "MSG_SCALE_YUV_CONVERT_SUCCESS : frameinfo is null.");
                    sendMessageToMainThread(10002, 109, 0, null);
                    break;
                }
                if (frameinfo.getYUVData() == null) {
                    Log.w(TAG, "MSG_SCALE_YUV_CONVERT_SUCCESS : frameinfo.getYUVData() is null.");
                    sendMessageToMainThread(10002, 109, 0, null);
                    break;
                }

                // arg1 is the slot, 0 to 4, given to the runnable when 20000 queued it.
                int index = msg.arg1;
                mConvertCount++;
                Log.v(TAG, "screen size convert index:" + index);
                Log.v(TAG, "mScreenWidth:" + mPreviewWidth + ",mScreenHeight:" + mPreviewHeight);
                Log.v(TAG, "mConvertCount:" + mConvertCount);

                ArrayList<FaceRect> faceRects = frameinfo.getFaceRects();
                FaceDetectController.makeupFaceRectList(mBaseFrameScreenSizeFaceRects, faceRects);
                mScreenSizeYUVdataList.set(index, frameinfo.getYUVData());
                mScreenSizeRectsList.set(index, faceRects);

                int faceCount = 0;
                // Only the fifth finished frame reaches here, counting the base frame added by
                // preAnlysis. If removeSingleReslutFace leaves fewer than one face, error 104 is
                // posted, which the main thread maps to 90003, the same code as finding no faces
                // in the base frame.
                if (mConvertCount == 5) {
                    faceCount = FaceDetectController.removeSingleReslutFace(mScreenSizeRectsList);
                    if (faceCount < 1) {
                        sendMessageToMainThread(10002, 104, 0, null); 
                    } else {
                        performanceTime = System.currentTimeMillis() - performanceTime;
                        Log.v(TAG, "Performance - 4 x (yuv convert + face detect)  cost : " + performanceTime + "ms");
                        Log.v(TAG, "convert and detect complete!");
                        sendMessageToWorkerThread(20008, 0, 0, null);
                    }
                }

                break;
            // Second phase: the preview controller is built from the five screen-size frames, then
            // every frame is queued for full-size conversion together with its screen-size rects.
            case 20008: // MSG_PRE_CONVERT_DETECT_COMPLETE
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_PRE_CONVERT_DETECT_COMPLETE");
                mFullSizeYUVdataList = new ArrayList<byte[]>();
                for (int i = 0; i < 5; i++)
                    mFullSizeYUVdataList.add(null);
                Log.v(TAG, "mFullSizeYUVdataList.size" + mFullSizeYUVdataList.size());

                mFullSizeFaceRectsList = new ArrayList<ArrayList<FaceRect>>();
                for (int i = 0; i < 5; i++)
                    mFullSizeFaceRectsList.add(null);
                Log.v(TAG, "mFullSizeFaceRectsList.size" + mFullSizeFaceRectsList.size());

                // Reset so that the 20009 handler counts from 1 to 5 again.
                mConvertCount = 0;

                // Init Group Shot Preview Controller
                boolean result = initGroupShotController();
                // Any failure to build the preview controller posts 108, which the main thread
                // maps to 90005.
                if (!result) {
                    sendMessageToMainThread(10002, 108, 0, null);
                    break;
                }

                // All five slots are queued, the base frame included, because the base frame has
                // so far only been converted at preview size.
                for (int i = 0; i < m_ImageIndexListAfterAnalysis.size(); i++) {
                    ArrayList<FaceRect> screensizefaceRects = null;
                    if (mScreenSizeRectsList != null) {
                        screensizefaceRects = mScreenSizeRectsList.get(i);
                    }
                    YUVConvertRunnable runnable = null;
            		if(isInputTypePath){
            			runnable = new YUVConvertRunnable(m_FilePathListAfterAnlysis.get(i), i,
                        		mPreviewWidth, mPreviewHeight, screensizefaceRects);
            		}else{
            			runnable = new YUVConvertRunnable(m_InputZoePackage, 
            					m_ImageIndexListAfterAnalysis.get(i), i,
                        		mPreviewWidth, mPreviewHeight, screensizefaceRects);
            		}
                    if (mConverterThreadPool != null) {
                        mConverterThreadPool.execute(runnable);
                    } else {
                        Log.w(TAG, "mConverterThreadPool is null");
                    }
                }
                break;
            // Posted by the FULL_SIZE runnables. A null frameinfo is skipped without posting an
            // error and without counting, so the phase cannot reach 5.
            case 20009: // MSG_YUV_CONVERT_SUCCESS
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_YUV_CONVERT_SUCCESS");
                if (getState() == EngineState.RELEASED || getState() == EngineState.RELEASING) {
                    Log.v(TAG, "handleWorkerThreadMessage() - MSG_YUV_CONVERT_SUCCESS, engine state is released/releasing. Skip process.");
                    break;
                }
                FrameInfo frameinfo1 = (FrameInfo) msg.obj;
                if (frameinfo1 == null) {
                    Log.w(TAG, "MSG_YUV_CONVERT_SUCCESS : frameinfo is null.");
                    break;
                }
                int index1 = msg.arg1;
                mConvertCount++;
                Log.v(TAG, "full size convert index:" + index1);
                Log.v(TAG, "mImageWidth:" + mImageWidth + ",mImageHeight:" + mImageHeight);
                Log.v(TAG, "mConvertCount:" + mConvertCount);

                // Image width over preview width, e.g. 4000 / 1000 gives 4.0; here it is only
                // logged.
                float ratio = (float) mImageWidth / mPreviewWidth;
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_YUV_CONVERT_SUCCESS ratio:" + ratio);
                if(mFullSizeYUVdataList != null)
                    mFullSizeYUVdataList.set(index1, frameinfo1.getYUVData());
                else
                    Log.e(TAG,"mFullSizeYUVdataList is null");
                if (mFullSizeFaceRectsList != null)
                    mFullSizeFaceRectsList.set(index1, frameinfo1.getFaceRects());
                else
                    Log.e(TAG,"mFullSizeFaceRectsList is null");
                // On the fifth result the full-size data is complete; the main thread is told
                // through 10004, and the pool is shut down because no more conversions follow.
                if (mConvertCount == 5) {
                    Log.v(TAG, "full size convert and detect complete!");
                    sendMessageToMainThread(10004, 0, 0, null);
                    if (mConverterThreadPool != null) {
                        mConverterThreadPool.shutdown();
                    } else {
                        Log.w(TAG, "mConverterThreadPool is null");
                    }
                }
                break;
            // Started either by the 10004 handler or by onProcessFinalResult. It builds a second
            // controller from the full-size frames, using ImageConvertController's image size and
            // the preview size. It replays each choice (face i shown from frame
            // arraryofFaceIndex[i]) and hands the controller to 20003 through msg.obj.
            case 20010: // build the full size result from the selected faces

                int[] arraryofFaceIndex = null;
                if (mGSController != null) {
                    arraryofFaceIndex = mGSController.getArraryofFaceIndex();
                }

                if (arraryofFaceIndex != null) {
                    GroupShotController gsSavingController = new GroupShotController(mFullSizeYUVdataList,
                            new Size(ImageConvertController.getImageWidth(), ImageConvertController
                                    .getImageHeight()), new Size(mPreviewWidth, mPreviewHeight),
                            mBaseFrameIndexAfterAnlysis, mFullSizeFaceRectsList);
                    // If the full-size controller fails to build, it is released and the engine
                    // goes back to READY with code 90006.
                    if(gsSavingController.isInitializeSuccess() == false){
                        gsSavingController.release();
                        changeState(EngineState.READY, 90006);
                        break;
                    }
                    for (int i = 0; i < arraryofFaceIndex.length; i++) {
                        gsSavingController.changeFace(i, arraryofFaceIndex[i]);
                    }
                    sendMessageToWorkerThread(20003, 0, 0, gsSavingController);
                } else {
                    Log.w(TAG, "arraryofFaceIndex is null.");
                    changeState(EngineState.READY, 90006);
                }
                break;
            // Takes ownership of the saving controller from msg.obj and releases it whether or not
            // the save worked. The preview controller is released only after a successful save; on
            // failure it stays and the state returns to READY with 90006.
            case 20003: // MSG_SAVE_PICTURE
                GroupShotController gsSavingController = (GroupShotController) msg.obj;
                Uri contentUri = savePicture(gsSavingController);
                if (contentUri != null) {
                    Log.v(TAG, "handleWorkerThreadMessage() - MSG_SAVE_PICTURE ,path:"
                            + contentUri.getPath());
                    changeState(EngineState.READY);
                    notifyFinalResultSaved(true, PhotoUtils.getFullFilePath(), contentUri);
                    if (mGSController != null) {
                        Log.v(TAG, "release gs preview controller");
                        mGSController.release();
                        mGSController = null;
                    }

                } else {
                    Log.w(TAG, "contentUri is null");
                    changeState(EngineState.READY, 90006);
                }
                if (gsSavingController != null) {
                    Log.v(TAG, "release gs saving controller");
                    gsSavingController.release();
                }
                break;
            // Posted by setSelectedFaceIndex; ignored once the preview controller is gone.
            case 20002: // selected face changed
                if (mGSController != null) {
                    int faceIndex = msg.arg1;
                    mGSController.setSelectedFaceIndex(faceIndex);
                }
                break;
            // Receives the base frame's screen-size result. preAnlysis picks the five frames, and
            // on success the other four are queued with their slot numbers; on failure its code
            // goes to the main thread as an error.
            case 20000: // MSG_PRE_ANALYSIS
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_PRE_ANALYSIS");
                performanceTime = System.currentTimeMillis() - performanceTime;
                Log.v(TAG, "Performance - base frame yuv convert + face detect (screen scale) cost : "+ performanceTime + "ms");

                FrameInfo frameinfo2 = (FrameInfo) msg.obj;
                RESULT = preAnlysis(frameinfo2, mPreviewWidth, mPreviewHeight);
                if (RESULT == 100) {
                    Log.w(TAG, "preAnlysis success");
                    performanceTime = System.currentTimeMillis();
                    // The base slot is skipped because preAnlysis has already stored its data and
                    // counted it.
                    for (int i = 0; i < m_ImageIndexListAfterAnalysis.size(); i++) {
                        if (i != mBaseFrameIndexAfterAnlysis) {
                    		YUVConvertRunnable runnable = null;
                    		if(isInputTypePath){
                    			runnable = new YUVConvertRunnable(m_FilePathListAfterAnlysis.get(i), i,
                                         mPreviewWidth, mPreviewHeight);
                    		}else{
                    			runnable = new YUVConvertRunnable(m_InputZoePackage, 
                    					m_ImageIndexListAfterAnalysis.get(i), i,
                                        mPreviewWidth, mPreviewHeight);
                    		}
                            if (mConverterThreadPool != null) {
                                mConverterThreadPool.execute(runnable);
                            } else {
                                Log.w(TAG, "mConverterThreadPool is null");
                            }
                        }
                    }
                } else {
                    Log.w(TAG, "preAnlysis failed");
                    sendMessageToMainThread(10002, RESULT, 0, null);
                }
                break;
            // Posted by onInitialize. The base frame is resized for display here, away from the
            // main thread, and handed to the main thread through 10005.
            case 20011: // MSG_UI_INITIALIZE
                mPreviewWidth = msg.arg1;
                mPreviewHeight = msg.arg2;
                Log.v(TAG, "MSG_UI_INITIALIZE - mPreviewWidth:" + mPreviewWidth + ",mPreviewHeight:" + mPreviewHeight);
            	Bitmap bitmap = null;
            	 if(isInputTypePath){
            		 bitmap = ImageConvertController.getResizedBitmap(mBaseFramePath.getFullPath(), mPreviewWidth,
            				 																			mPreviewHeight);
            	 }else{
            		 bitmap = ImageConvertController.getResizedBitmap(m_InputZoePackage, mBaseFrameIndex, mPreviewWidth,
            		       																				mPreviewHeight);
            	 }
                sendMessageToMainThread(10005,mPreviewWidth, mPreviewWidth, bitmap);
                break;
            // Posted by onRelease. Queued stage messages are removed first, so no stage runs on
            // released data. Then the pool is stopped with shutdownNow, the preview controller
            // released, the bitmap recycled, and the static lists cleared and set to null.
            case 20012: // MSG_RELEASE
                Log.v(TAG, "handleWorkerThreadMessage() - MSG_RELEASE - start");
                removeWorkerThreadMessages(20000);
                removeWorkerThreadMessages(20001);
                removeWorkerThreadMessages(20002);
                removeWorkerThreadMessages(20004);
                removeWorkerThreadMessages(20005);
                removeWorkerThreadMessages(20006);
                removeWorkerThreadMessages(20007);
                removeWorkerThreadMessages(20008);
                removeWorkerThreadMessages(20009);
                removeWorkerThreadMessages(20010);

                if (mConverterThreadPool != null) {
                    mConverterThreadPool.shutdownNow();
                    mConverterThreadPool = null;
                }

                if (mGSController != null) {
                    Log.v(TAG, "release gs preview controller");
                    mGSController.release();
                    mGSController = null;
                }

                // The bitmap is recycled only if it has not been already; the field is set to null
                // in both cases.
                if (m_PreviewBitmap != null && !m_PreviewBitmap.isRecycled()) {
                    m_PreviewBitmap.recycle();
                }
                m_PreviewBitmap = null;
                
                if (mBaseFrameScreenSizeFaceRects != null) {
                    mBaseFrameScreenSizeFaceRects.clear();
                    mBaseFrameScreenSizeFaceRects = null;
                }

                if (mFullSizeYUVdataList != null) {
                    mFullSizeYUVdataList.clear();
                    mFullSizeYUVdataList = null;
                }

                if (mScreenSizeYUVdataList != null) {
                    mScreenSizeYUVdataList.clear();
                    mScreenSizeYUVdataList = null;
                }

                if (mScreenSizeRectsList != null) {
                    mScreenSizeRectsList.clear();
                    mScreenSizeRectsList = null;
                }

                if (m_FilePathList != null) {
                    m_FilePathList.clear();
                    m_FilePathList = null;
                }
                if (m_FilePathListAfterAnlysis != null) {
                    m_FilePathListAfterAnlysis.clear();
                    m_FilePathListAfterAnlysis = null;
                }

                mBaseFramePath = null;

                Log.v(TAG, "handleWorkerThreadMessage() - MSG_RELEASE - end");
                break;
                
            default:
                break;
        }
    }

    /**
     * Path mode. The base frame is the first must-have path, and its index is its position in
     * inputFilePaths, or -1 if it is absent. If the must-have list is empty, the previous base
     * path and index stay.
     */
    public void setPathsCollection(List<String> inputFileStringPaths, List<Path> inputFilePaths, List<Path> mustHaveFilePaths) {
    	isInputTypePath = true;
        m_FilePathList = inputFileStringPaths;
        m_InputFilePaths = inputFilePaths;
        m_MustHaveFilePaths = mustHaveFilePaths;
        if (m_MustHaveFilePaths.size() > 0) {
            mBaseFramePath = m_MustHaveFilePaths.get(0);
            mBaseFrameIndex = m_InputFilePaths.indexOf(mBaseFramePath);
            Log.v(TAG, "setPathsCollection() - mBaseFrameIndex :" + mBaseFrameIndex);
        }
    }
    
    /**
     * Package mode. Keeps a new ZoePackage built from the argument and takes mustHaveIndex as the
     * base frame index; a negative index makes 20006 stop without error.
     */
    public void setZoePackage(ZoePackage zoePackage, int mustHaveIndex){
    	isInputTypePath = false;
    	m_InputZoePackage = new ZoePackage(zoePackage);
    	mBaseFrameIndex = mustHaveIndex;
    	Log.v(TAG, "setZoePackage() - mBaseFrameIndex :" + mBaseFrameIndex);
    }
    
    @Override
    protected void onInitialize() {
        Log.v(TAG, "onInitialize() - start");
        super.onInitialize();
        com.htc.liveretouch.Size screenSize = getScreenSize();

        if ((screenSize.width * screenSize.height) <= (1280 * 720)) {
            mConverterThreadPool = new ConverterThreadPool(new LinkedBlockingQueue<Runnable>(), 1, 1);
        } else {
            mConverterThreadPool = new ConverterThreadPool(new LinkedBlockingQueue<Runnable>(), 4, 4);
        }

        GroupRetouchActivity activity = (GroupRetouchActivity) getEditorActivity();
        if (screenSize != null && activity != null && activity.getPhotoSize() != null) {
            if (activity.getPhotoSize().isPortrait()) {
                mPreviewWidth = screenSize.width;
                float proportional = (float) activity.getPhotoSize().height / (float) activity.getPhotoSize().width;
                Log.v(TAG, "onInitialize() - proportional:" + proportional);
                mPreviewHeight = (int) (screenSize.width * proportional);
                // The derived side is rounded up to a multiple of 16. Example: screen width 1000
                // and a 2000 x 3000 photo give proportional 1.5 and a height of 1500; 1500 % 16 =
                // 12, so 4 is added, giving 1504.
                int mod = mPreviewHeight % 16;
                if (mod != 0) {
                    mPreviewHeight = mPreviewHeight + (16 - mod);
                }
            } else {
                // Landscape: the height is fixed to the screen height, and the width is derived
                // from the photo's width-to-height ratio and rounded up the same way.
                mPreviewHeight = screenSize.height;
                float proportional = (float) activity.getPhotoSize().width / (float) activity.getPhotoSize().height;
                Log.v(TAG, "onInitialize() - proportional:" + proportional);
                mPreviewWidth = (int) (screenSize.height * proportional);
                int mod = mPreviewWidth % 16;
                if (mod != 0) {
                    mPreviewWidth = mPreviewWidth + (16 - mod);
                }
            }
            // The pipeline is started only when the activity and its photo size are available;
            // otherwise nothing is queued here.
            sendMessageToWorkerThread(20011, mPreviewWidth, mPreviewHeight, null);
        }
        Log.v(TAG, "onInitialize() - end");
    }

    /**
     * Result codes: 100 success, 103 null frame, 101 null rect list, 104 no faces, 106 still
     * period too short or the picker did not give five frames, 107 exception during pre-analysis.
     * On success it has also created the five-slot screen-size lists, stored the base frame in its
     * slot, counted it in mConvertCount, and filled the picked index list and, in path mode, the
     * picked path list.
     */
    private int preAnlysis(FrameInfo frameinfo, int imageWidth, int imageHeight) {
        int result = 100;

        if (frameinfo == null) {
            result = 103;
        } else {
            mBaseFrameScreenSizeFaceRects = frameinfo.getFaceRects();
            if (mBaseFrameScreenSizeFaceRects == null) {
                Log.w(TAG, "preAnlysis() - faces is null");
                result = 101;
            } else {
                if (mBaseFrameScreenSizeFaceRects.size() == 0) {
                    Log.w(TAG, "preAnlysis() - No faces detected!!!");
                    result = 104;
                } else {
                    Log.v(TAG, "preAnlysis() - detect "+ mBaseFrameScreenSizeFaceRects.size() + " faces!");
                    mScreenSizeYUVdataList = new ArrayList<byte[]>();
                    for (int i = 0; i < 5; i++)
                        mScreenSizeYUVdataList.add(null);
                    Log.v(TAG, "preAnlysis() - mScreenSizeYUVdataList.size: "+ mScreenSizeYUVdataList.size());

                    mScreenSizeRectsList = new ArrayList<ArrayList<FaceRect>>();
                    for (int i = 0; i < 5; i++)
                        mScreenSizeRectsList.add(null);
                    Log.v(TAG, "preAnlysis() - mScreenSizeRectsList.size: "+ mScreenSizeRectsList.size());

                    // The base frame counts as the first of the five conversions that message
                    // 20007 waits for.
                    mConvertCount++;
                    long analystCost = System.currentTimeMillis();
                    boolean isSuccess = true;
                    List<String> inputImgPath = null;
        			List<Integer> stillPeriod = null;
        			List<Integer> mustHaveInStillPeriod = null;

                    // Blocks until PreAnalysisController's still-period search finishes; the lists
                    // it produced are then read back from default shared preferences.
                    boolean isPreProcessAnalysisSuccess = PreAnalysisController.instance.waitFindStillPeriodToComplete();
        			try {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getEditorActivity());
        				if (pref != null) {
        					inputImgPath = CommonUtility.loadListFromPref(pref, "pref_input_files");
        					stillPeriod = CommonUtility.loadListFromPref(pref, "pref_valid_files");
        					mustHaveInStillPeriod = CommonUtility.loadListFromPref(pref, "pref_must_have");
        				}

        				// Fallback when the search failed or a stored list is missing: clears the
        				// controller's data, reruns it directly on the current input with the base
        				// index, and takes the still period from getValidFiles.
        				if(!isPreProcessAnalysisSuccess || inputImgPath == null || stillPeriod == null || mustHaveInStillPeriod == null){
                            PreAnalysisController.instance.clearData();
                            if(isInputTypePath){
                            	PreAnalysisController.instance.startDirectly(m_FilePathList, mBaseFrameIndex);
                            	PreAnalysisController.instance.getFiles();
                            }else{
                            	PreAnalysisController.instance.startDirectly(m_InputZoePackage.videoPath.getFullPath(), mBaseFrameIndex);
                            	PreAnalysisController.instance.getZoePackage();
                            }
                            stillPeriod = PreAnalysisController.instance.getValidFiles();
        					PreAnalysisController.instance.getMustHave();
        				}
        			} catch (Exception e) {
        				Log.w(TAG, "exception :"+e.toString()); 
        				isSuccess = false;
        			}
        			Log.d(TAG, "PreAnalysis Done");

                    analystCost = System.currentTimeMillis() - analystCost;
                    Log.v(TAG, "Performance - preAnlysis() analyst cost : "+ analystCost + "ms");
                    if (isSuccess) {
                        // At least five still frames are needed. The spacing grows with the
                        // stretch: 15 or more entries use 3, 10 to 14 use 2, and 5 to 9 use 1.
                        // With 16 entries and spacing 3, five picks span 13 entries.
                        if ((stillPeriod != null) 
                                && stillPeriod.size() >= 5) {
                            if (stillPeriod.size() >= 15) {
                                mFrameInterval = 3;
                            } else if (stillPeriod.size() >= 10) {
                                mFrameInterval = 2;
                            } else {
                                mFrameInterval = 1;
                            }
                            Log.w(TAG, "stillPeriod size:" + stillPeriod.size()
                                    + ", frame interval:" + mFrameInterval);
                            m_ImageIndexListAfterAnalysis = photoPicker(stillPeriod);

                            // photoPicker has just set mBaseFrameIndexAfterAnlysis, so these two
                            // stores must come after that call.
                            mScreenSizeYUVdataList.set(mBaseFrameIndexAfterAnlysis, frameinfo.getYUVData());
                            mScreenSizeRectsList.set(mBaseFrameIndexAfterAnlysis, mBaseFrameScreenSizeFaceRects);

                            if (m_ImageIndexListAfterAnalysis == null || m_ImageIndexListAfterAnalysis.size() != 5) {
                                result = 106;
                            } else {

                                if(isInputTypePath){
	                                // Path mode turns picked indexes into path strings; package
	                                // mode keeps only the indexes, which the runnables use as
	                                // image indexes in the package.
	                                m_FilePathListAfterAnlysis = new ArrayList<String>();
	                                for (int i = 0; i < m_ImageIndexListAfterAnalysis.size(); i++) {
	                                    m_FilePathListAfterAnlysis.add(m_FilePathList.get(m_ImageIndexListAfterAnalysis.get(i)));
	                                }
                                }

                                Log.d(TAG, "Image Index List After Anlysis size :" + m_ImageIndexListAfterAnalysis.size());
                                result = 100;
                            }
                        } else {
                            Log.w(TAG, "frame is not enough");
                            result = 106;
                        }
                    } else {
                        result = 107;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks five entries of frames, spaced mFrameInterval apart, that include the base frame,
     * moving the window inward near either end. It sets mBaseFrameIndexAfterAnlysis to the base
     * frame's slot. The returned values are the frames entries themselves, not positions.
     */
    private ArrayList<Integer> photoPicker(List<Integer> frames) {
        ArrayList<Integer> listbypicker = null;
        if (frames == null) {
            Log.v(TAG, "photoPicker() - frames is null");
        } else {
            Log.v(TAG, "photoPicker() - mBaseFrameIndex:" + mBaseFrameIndex);
            listbypicker = new ArrayList<Integer>();
            int indexOfStillPeriod = frames.indexOf(new Integer(mBaseFrameIndex));
            int startIndex = 0;
            int i = 0;
            Log.v(TAG, "photoPicker() - indexOfStillPeriod:" + indexOfStillPeriod);
            // Examples with 12 entries and spacing 2: base at position 1 starts at 1 and picks
            // positions 1, 3, 5, 7, 9, so the base is slot 0. Base at position 2 fails this test
            // and passes the next one, starts at 0, and picks 0 to 8, so the base is slot 1.
            if (indexOfStillPeriod < mFrameInterval) {
                startIndex = indexOfStillPeriod;
                for (i = 0; i < 5; i++) {
                    listbypicker.add(frames.get(startIndex + i * mFrameInterval));
                }
                mBaseFrameIndexAfterAnlysis = 0;
            } else if (indexOfStillPeriod < mFrameInterval * 2) {
                startIndex = indexOfStillPeriod - mFrameInterval;
                for (i = 0; i < 5; i++) {
                    listbypicker.add(frames.get(startIndex + i * mFrameInterval));
                }
                mBaseFrameIndexAfterAnlysis = 1;
            } else if (indexOfStillPeriod >= frames.size() - mFrameInterval) {
                startIndex = indexOfStillPeriod - 4 * mFrameInterval;
                for (i = 0; i < 5; i++) {
                    listbypicker.add(frames.get(startIndex + i * mFrameInterval));
                }
                mBaseFrameIndexAfterAnlysis = 4;
            } else if (indexOfStillPeriod >= frames.size() - mFrameInterval * 2) {
                startIndex = indexOfStillPeriod - 3 * mFrameInterval;
                for (i = 0; i < 5; i++) {
                    listbypicker.add(frames.get(startIndex + i * mFrameInterval));
                }
                mBaseFrameIndexAfterAnlysis = 3;
            } else {
                startIndex = indexOfStillPeriod - 2 * mFrameInterval;
                for (i = 0; i < 5; i++) {
                    listbypicker.add(frames.get(startIndex + i * mFrameInterval));
                }
                mBaseFrameIndexAfterAnlysis = 2;
            }
            Log.v(TAG, "photoPicker() - listbypicker.size:" + listbypicker.size()
                    + " listbypicker:" + listbypicker);
            Log.v(TAG, "photoPicker() - mBaseFrameIndexAfterAnlysis:"
                    + mBaseFrameIndexAfterAnlysis);
        }
        return listbypicker;
    }

    /**
     * Builds the preview controller over the screen-size frames, passing the preview size as both
     * sizes. It then posts the preview bitmap, sets READY and builds face thumbnails. It returns
     * false when the controller reports an init failure or anything is thrown, and message 20008
     * then posts 108.
     */
    private boolean initGroupShotController() {

        Log.v(TAG, "initGroupShotController() - mBaseFrameIndexAfterAnlysis:" + mBaseFrameIndexAfterAnlysis);
        Log.v(TAG, "initGroupShotController() - mYUVdataList.size:" + mScreenSizeYUVdataList.size());
        Log.v(TAG, "initGroupShotController() - mScreenSizeRectsList.size:" + mScreenSizeRectsList.size());
        try {
            long groupShotCost = 0;
            groupShotCost = System.currentTimeMillis();

            mGSController = new GroupShotController(mScreenSizeYUVdataList, new Size(mPreviewWidth, mPreviewHeight),
                    new Size(mPreviewWidth, mPreviewHeight), mBaseFrameIndexAfterAnlysis, mScreenSizeRectsList);

            groupShotCost = System.currentTimeMillis() - groupShotCost;
            Log.v(TAG, "Performance - Group shot init cost : " + groupShotCost + "ms");
            if (!mGSController.isInitializeSuccess()) {
                Log.w(TAG, "isInitializeSuccess:" + mGSController.isInitializeSuccess());
                return false;
            } else {

                long previewBitmapCost = 0;
                previewBitmapCost = System.currentTimeMillis();

                m_PreviewBitmap = mGSController.getPreviewBitmap();

                previewBitmapCost = System.currentTimeMillis() - previewBitmapCost;
                Log.v(TAG, "Performance - get preview bitmap cost : " + previewBitmapCost + "ms");

                updateBitmap(m_PreviewBitmap);
                changeState(EngineState.READY);
                
                long getFacePreviewCost = 0;
                getFacePreviewCost = System.currentTimeMillis();
                // The selected face's thumbnail is built and announced through 10006 before the
                // remaining faces, so the main thread is notified twice.
                mFacePreviewMap = new HashMap<Integer, List<Seamless.FaceThumb>>();
                int index = mGSController.getSelectedFaceIndex();
                // The controller's selected face index is used as a position in the base frame's
                // rect list; null rects get no thumbnail.
                if(mBaseFrameScreenSizeFaceRects.get(index) != null){
                    mFacePreviewMap.put(new Integer(index), ImageUtils.cutOutBitmapInList(mGSController.getFacePreview(index),mBaseFrameScreenSizeFaceRects.get(index).getRect()));
                }
                getFacePreviewCost = System.currentTimeMillis() - getFacePreviewCost;
                Log.v(TAG, "Performance - get face preview part I cost : " + getFacePreviewCost + "ms");
                sendMessageToMainThread(10006,0,0,null);
                
                long getFacePreviewCost2 = 0;
                getFacePreviewCost2 = System.currentTimeMillis();
                for(int i = 0; i < mBaseFrameScreenSizeFaceRects.size(); i++){
                    if(i == index){
                        continue;
                    }
                    if(mBaseFrameScreenSizeFaceRects.get(i) != null){
                        mFacePreviewMap.put(new Integer(i), ImageUtils.cutOutBitmapInList(mGSController.getFacePreview(i),mBaseFrameScreenSizeFaceRects.get(i).getRect()));
                    }
                   
                }
                getFacePreviewCost2 = System.currentTimeMillis() - getFacePreviewCost2;
                Log.v(TAG, "Performance - get face preview part II cost : " + getFacePreviewCost2 + "ms");
                sendMessageToMainThread(10006,0,0,null);
                // Called only after every thumbnail is made; the preview controller itself stays
                // in use for face changes and index queries.
                mGSController.releaseSeamless();
                return true;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e(TAG, "initialize() - Throwable :" + e);
            return false;
        }
    }

    /**
     * Posts the bitmap to the main thread as message 10001, with RESULT as arg1.
     */
    private void updateBitmap(final Bitmap bitmap) {
        sendMessageToMainThread(10001, RESULT, 0, bitmap);
    }

    /**
     * Runs on the caller's thread, not the worker. It moves the selected face to the next frame on
     * the preview controller, then asks the main thread to refresh the previews through 10006. It
     * does nothing once the controller is released or when no activity is attached.
     */
    public void faceForward() {
        Log.v(TAG, "faceForward()");
        if (mGSController == null) {
            Log.w(TAG, "faceForward() - mGSController is null.");
            return;
        } else {
            GroupRetouchActivity activity = (GroupRetouchActivity) getEditorActivity();
            if (activity == null) {
                Log.w(TAG, "faceForward() - activity is null.");
                return;
            } else {
                mGSController.changeFace(true);
                sendMessageToMainThread(10006,0,0,null);
            }

        }
    }

    /**
     * Same as faceForward but passes false to changeFace, stepping the other way.
     */
    public void faceBackWard() {
        Log.v(TAG, "faceBackward()");
        if (mGSController == null) {
            Log.w(TAG, "faceBackWard() - mGSController is null.");
            return;
        } else {
            GroupRetouchActivity activity = (GroupRetouchActivity) getEditorActivity();
            if (activity == null) {
                Log.w(TAG, "faceBackWard() - activity is null.");
                return;
            } else {
                mGSController.changeFace(false);
                sendMessageToMainThread(10006,0,0,null);
            }

        }
    }

    /**
     * Removing any queued 20002 first means that several quick calls apply only the latest index.
     */
    public void setSelectedFaceIndex(int faceIndex) {
        Log.v(TAG, "setSelectedFaceIndex()");
        removeWorkerThreadMessages(20002);
        sendMessageToWorkerThread(20002, faceIndex, 0, null);
    }

    @Override
    protected void onEditorActivityChanged(EditorActivityBase prevActivity, EditorActivityBase newActivity) {
        super.onEditorActivityChanged(prevActivity, newActivity);
    }

    @Override
    protected void onProcessFinalResult() {
        Log.v(TAG, "onProcessFinalResult() - start");
        super.onProcessFinalResult();
        if (isFullSizeConvertSuccess) {
            Log.v(TAG, "onProcessFinalResult() - full size convert success");
            sendMessageToWorkerThread(20010, 0, 0, null);
        } else {
            Log.v(TAG, "onProcessFinalResult() - full size convert still processing");
        }
        Log.v(TAG, "onProcessFinalResult() - end");
    }

    /**
     * Returns null when path mode has no base path or when no controller is given. Path mode
     * passes the base path to PhotoUtils.savePhoto; package mode passes the package and base frame
     * index; both use the "GROUPRETOUCH" tag.
     */
    private Uri savePicture(GroupShotController gsSavingController) {
        Uri uri = null;
        if(isInputTypePath){
	        if (mBaseFramePath == null) {
	            Log.w(TAG, "savePicture() - mBaseFramePath == null");
	            return uri;
	        }
        }
        long savephotoCost = 0;
        savephotoCost = System.currentTimeMillis();
       
        if(gsSavingController != null && isInputTypePath){
            uri = PhotoUtils.savePhoto(getEditorActivity(), gsSavingController.processingSaveData(),
                    mBaseFramePath, "GROUPRETOUCH");
        } else if (gsSavingController != null){
        	uri = PhotoUtils.savePhoto(getEditorActivity(), gsSavingController.processingSaveData(),
        			m_InputZoePackage, mBaseFrameIndex, "GROUPRETOUCH");
        }
        
        savephotoCost = System.currentTimeMillis() - savephotoCost;
        Log.v(TAG, "Performance - save photo cost : " + savephotoCost + "ms");
        return uri;
    }

    @Override
    protected void onRelease() {
        Log.v(TAG, "onRelease()");
        sendMessageToWorkerThread(20012);
        if (m_InputFilePaths != null) {
            m_InputFilePaths.clear();
            m_InputFilePaths = null;
        }
        
        if (m_MustHaveFilePaths != null) {
            m_MustHaveFilePaths.clear();
            m_MustHaveFilePaths = null;
        }
        
        super.onRelease();
        Log.v(TAG, "onRelease() - end");
    }

    /**
     * Converts one frame on the pool and posts the result back to the worker thread. SCALE makes
     * preview-size YUV, detects faces and posts 20000 for the base frame (index -1) or 20007
     * otherwise. FULL_SIZE makes image-size YUV, derives rects from the given screen-size rects
     * and posts 20009.
     */
    public class YUVConvertRunnable implements Runnable {
        private String mFilePath = null;
        private ZoePackage mZoePackage = null;
        private ArrayList<FaceRect> mSourceFaceRects = null;
        /**
         * Slot 0 to 4 among the picked frames, or -1 for the base frame's first conversion; it
         * comes back to the worker as arg1.
         */
        private int mIndex = 0;
        /**
         * Frame index inside the package; stays -1 in path mode.
         */
        private int mImgIndex = -1;
        private int mScaleWidth = 0;
        private int mScaleHeight = 0;
        private boolean mIsInputTypePath = true;
        private TYPE mType;

        public YUVConvertRunnable(ZoePackage zoePackage, int imgIndex, int index, int width, int height) {
        	mZoePackage = zoePackage;
            mImgIndex = imgIndex;
        	mIndex = index;
        	mScaleWidth = width;
        	mScaleHeight = height;
        	mType = TYPE.SCALE;
        	mIsInputTypePath = false;
        }
        
        public YUVConvertRunnable(String filepath, int index, int width, int height) {
            mFilePath = filepath;
            mIndex = index;
            mScaleWidth = width;
            mScaleHeight = height;
            mType = TYPE.SCALE;
            mIsInputTypePath = true;
        }

        /**
         * Full-size variant: width and height are still the preview size and serve only as the
         * divisor of the rect scaling ratio.
         */
        public YUVConvertRunnable(String filepath, int index, int width, int height,
                ArrayList<FaceRect> sourceFaceRects) {
            this(filepath, index, width, height);
            mType = TYPE.FULL_SIZE;
            mSourceFaceRects = sourceFaceRects;
        }
        
        public YUVConvertRunnable(ZoePackage zoePackage, int imgIndex, int index, 
        		int width, int height, ArrayList<FaceRect> sourceFaceRects) {
            this(zoePackage, imgIndex, index, width, height);
            mType = TYPE.FULL_SIZE;
            mSourceFaceRects = sourceFaceRects;
        }

        @Override
        public void run() {
            byte[] yuvData;
            ArrayList<FaceRect> faceRects;
            Log.v(TAG, "YUVConvertRunnable->run() - index:" + mIndex);
            switch (mType) {
            case SCALE:
            	if(mIsInputTypePath){
            		yuvData = ImageConvertController.getYUVdataByScale(mFilePath, mScaleWidth, mScaleHeight);
            	}else{
            		yuvData = ImageConvertController.getYUVdataByScale(mZoePackage, mImgIndex, mScaleWidth, mScaleHeight);
            	}
                // Detection runs on the scaled data, so these rects are in preview coordinates.
                faceRects = FaceDetectController.getFaceRectList(yuvData, mScaleWidth, mScaleHeight);
                // index -1 marks the base frame, which goes to pre-analysis
                if (mIndex == -1) {
                    sendMessageToWorkerThread(20000, mIndex, 0, new FrameInfo(yuvData, faceRects));
                } else {
                    sendMessageToWorkerThread(20007, mIndex, 0, new FrameInfo(yuvData, faceRects));
                }
                break;
            case FULL_SIZE:
            	if(mIsInputTypePath){
            		yuvData = ImageConvertController.getYUVdata(mFilePath);
            	}else{
            		yuvData = ImageConvertController.getYUVdata(mZoePackage, mImgIndex);
            	}
            	// Writes the engine's image size from a pool thread, using the size
            	// ImageConvertController reports after this conversion. Example: image width 4000
            	// and preview width 1000 give a ratio of 4.0 for getFaceRectListByScale.
            	mImageWidth = ImageConvertController.getImageWidth();
                mImageHeight = ImageConvertController.getImageHeight();
                float ratio = (float) mImageWidth / mScaleWidth;
                Log.v(TAG, "YUVConvertRunnable -> run() - ratio:" + ratio);
                faceRects = FaceDetectController.getFaceRectListByScale(ratio, mSourceFaceRects);
                sendMessageToWorkerThread(20009, mIndex, 0, new FrameInfo(yuvData, faceRects));   
                break;
            }
            Log.v(TAG, "YUVConvertRunnable -run() - end - index:" + mIndex);
        }
    }
    
    /**
     * SCALE means a preview-size conversion plus detection; FULL_SIZE means an image-size
     * conversion that reuses the screen-size rects.
     */
    enum TYPE {
        SCALE, FULL_SIZE
    }
}
