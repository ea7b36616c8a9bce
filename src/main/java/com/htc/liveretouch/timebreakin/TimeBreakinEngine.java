/*
 * Runs a multi-frame compositing edit across two threads. Worker-thread handlers analyse the
 * source frames through TimeBreakinInternalController, decode thumbnails, estimate a background
 * and a default frame selection, and composite the chosen frames. Main-thread handlers receive
 * each result by message code and pass it to the TimeBreakinActivity and the engine state machine.
 * Worker message 3, queued by onInitialize, reads the source that setFiles stored, so setFiles
 * must run first. Both threads share m_TBContext, the preview bitmap and FRAME_COUNT, and each
 * bitmap that gets replaced is recycled explicitly.
 */
package com.htc.liveretouch.timebreakin;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.htc.liveretouch.EditorActivityBase;
import com.htc.liveretouch.EngineBase;
import com.htc.liveretouch.EngineState;
import com.htc.liveretouch.ImageUtility;
import com.htc.liveretouch.Path;
import com.htc.liveretouch.PhotoUtils;
import com.htc.liveretouch.PictureCollection;
import com.htc.liveretouch.R;
import com.htc.liveretouch.Size;
import com.htc.liveretouch.ZoePackage;
import com.htc.studio.libanalyst.StudioErrorCode;

import java.util.ArrayList;
import java.util.List;

public class TimeBreakinEngine extends EngineBase {

    /**
     * Starts at 5 and is rewritten on the worker thread during the first launch to the smaller of
     * 5 and the final candidate count, while the main thread reads it; volatile makes that worker
     * write visible to the main thread.
     */
    private volatile int FRAME_COUNT = 5;
    
    // images related member
    private TimeBreakinContext m_TBContext;
    /**
     * Filled on the main thread by message 10009, or recomputed synchronously by
     * updateUIResolution when the screen size changes.
     */
    private UIResolutionContext m_UIResContext;
    private TimeBreakinActivity activity;
    /**
     * Most recent frame selection, set by processImages and by the best-choice pass;
     * onProcessFinalResult composites this list again for saving.
     */
    private List<Integer> lastChoosedFrames;
    /**
     * Bitmap currently shown full-screen; whenever a newer one replaces it, the old one is
     * recycled only after the activity has received the new one.
     */
    private Bitmap m_PreviewImage;
    private Bitmap m_PreviewImageBackup;
    /**
     * Default selection delivered with message 10014; it is stored even when that message carries
     * no bitmap.
     */
    private List<Integer> bestChoiceFrames;
    /**
     * Starts as five empty slots and is replaced wholesale by each array that message 10012
     * delivers, first the default candidate thumbnails and then the final ones.
     */
    private Bitmap[] m_ThumbImages = new Bitmap[FRAME_COUNT];

    /**
     * Pairs an on-screen View with its RectF boundary; lists of these live in
     * TimeBreakinContext.objectList, which is created empty at the end of the first launch.
     */
    class ForegroundBoundingBox {
        View boundingBox;
        RectF boundary;
    }

    /**
     * Per-session state handed to the worker thread as a message payload; the engine always sends
     * its own m_TBContext, so worker code mutates the same instance the main thread reads.
     */
    class TimeBreakinContext {
        PictureCollection images;
        List<ArrayList<ForegroundBoundingBox>> objectList;
        Size previewSize;
        Bitmap backgroundImage;
        TimeBreakinInternalController controller;
    }

    /**
     * The cast requires a TimeBreakinActivity. The context starts with an empty PictureCollection
     * and a fresh controller, and the frame source is only filled in later by setFiles.
     */
    protected TimeBreakinEngine(EditorActivityBase activity) {
        super(activity);
        this.activity = (TimeBreakinActivity)activity;
        m_TBContext = new TimeBreakinContext();
        m_TBContext.images = new PictureCollection(this.activity);
        m_TBContext.controller = new TimeBreakinInternalController(this.activity);
    }

    @Override
    protected void handleMainThreadMessage(Message msg) {
        // Each case consumes a payload produced by the worker thread and forwards it to the
        // activity; every activity call is guarded because the activity reference can be null.
        switch (msg.what) {
            case 10014: // best choice estimation completed
                // The payload is Object[]{Bitmap, List<Integer>}, in the order onFirstLaunch
                // builds it after the best-choice pass.
                Object[] objsForMsgMainOnBestChoiceCompleted = (Object[])msg.obj;
                Bitmap bmResForOnBestChoiceCompleted = (Bitmap)objsForMsgMainOnBestChoiceCompleted[0];
                bestChoiceFrames = (List<Integer>)objsForMsgMainOnBestChoiceCompleted[1];
                // A null composite leaves the current preview in place and the activity is never
                // told that the estimation completed.
                if (bmResForOnBestChoiceCompleted != null) {
                    if (activity != null) {
                        activity.updateFullScreenImage(bmResForOnBestChoiceCompleted);
                    }
                    if (m_PreviewImage != null) {
                        m_PreviewImage.recycle();
                    }
                    m_PreviewImage = bmResForOnBestChoiceCompleted;
                    if (activity != null) {
                        activity.onBestChoiceEstimationCompleted(bestChoiceFrames);
                    }
                } else {
                    Log.w(TAG, "best choice image is null");
                }
                break;
            // Sent only when onFirstLaunch returns true; a failed launch has already switched the
            // engine to ERROR instead.
            case 10005: // first launch finished
                if (activity != null) {
                    activity.onFirstLaunchFinished();
                }
                changeState(EngineState.READY);
                break;
            case 10003: // background estimation completed
                // show estimated background image.
                Bitmap tmpBackgroundForEstimationCompleted = m_TBContext.backgroundImage;
                m_TBContext.backgroundImage = (Bitmap)msg.obj;
                if (m_PreviewImage != null) {
                    m_PreviewImage.recycle();
                }
                // The preview is a separate mutable RGB_565 copy, so recycling or replacing the
                // preview never touches the background kept in the context, which
                // processImagesInternal copies again for an empty preview selection.
                m_PreviewImage = m_TBContext.backgroundImage.copy(Bitmap.Config.RGB_565, true);
                if (activity != null) {
                    activity.onBackgroundEstimationCompleted(m_PreviewImage);
                }
                if (tmpBackgroundForEstimationCompleted != null) {
                    Log.v(TAG, "recycle previous background image");
                    tmpBackgroundForEstimationCompleted.recycle();
                }
                break;
            case 10009: // UI resolution initialized
                // Arrives before the first launch starts its long analysis, so the UI can lay
                // itself out while frames are still being processed.
                m_UIResContext = (UIResolutionContext)msg.obj;
                if (activity != null)
                    activity.doInitializeUI(m_UIResContext);
                break;
            case 10012: // thumbnails loaded
                // During the first launch this arrives once with the default candidate thumbnails,
                // then with the final ones, and a third time when refined candidates exist.
                m_ThumbImages  = (Bitmap[])msg.obj;
                if (activity != null) {
                    activity.onThumbnailsLoaded(m_ThumbImages);
                }
                break;
            case 10006: // image processing finished
                // The payload is Object[]{Bitmap, Boolean finishAfterProcessed}, built by worker
                // case 12.
                Object[] objsForMsgMainOnImagesPreprocessed = (Object[])msg.obj;
                Bitmap bmResultForOnTimeBreakin = (Bitmap)objsForMsgMainOnImagesPreprocessed[0];
                boolean finishAfterProcessedForOnTimeBreakinFinished = (Boolean)objsForMsgMainOnImagesPreprocessed[1];
                // On the finishing path the bitmap is ignored; success is judged only by whether
                // processImagesInternal stored a result Uri while saving.
                if (finishAfterProcessedForOnTimeBreakinFinished) {
                    changeState(EngineState.READY);
                    if (m_TBContext.images.m_ResultUri != null) {
                        notifyFinalResultSaved(true, PhotoUtils.getFullFilePath(), m_TBContext.images.m_ResultUri);
                    } else {
                        Log.w(TAG, "the uri of final result is null, something goes wrong while saving result");
                        if (activity != null) {
                            activity.onSaveFinalImageFailed();
                        }
                    }
                } else {
                    // The preview is replaced only when the activity's onTimeBreakinFinished
                    // returns true.
                    if (activity != null && activity.onTimeBreakinFinished()) {
                        onImagesProcessed(bmResultForOnTimeBreakin);
                    }
                    // If a final-result pass began while this preview was being composited,
                    // switching to READY would overwrite PROCESSING_FINAL_RESULT, so the state is
                    // left alone.
                    if (!getState().equals(EngineState.PROCESSING_FINAL_RESULT)) {
                        changeState(EngineState.READY);
                    }
                    else {
                        Log.w(TAG, "skip state change due to race condition happens when processing final image");
                    }
                }
                break;
            case 10015: // image processing started
                // notify main activity that the backend has started to process images
                boolean forFinalImage = (Boolean)msg.obj;
                if (!forFinalImage) {
                    if (activity != null) {
                        activity.onTimeBreakinStarted();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void handleWorkerThreadMessage(Message msg) {
        // Runs on the worker thread; results go back only through sendMessageToMainThread, never
        // by touching the activity directly.
        switch (msg.what) {
            case 3: { // UI resolution initialization and first launch
                    TimeBreakinContext contextForUIResolutionInitialization = (TimeBreakinContext)msg.obj;
                    int[] imgSize;
                    // The photo size comes from the first file for path sources, or from the
                    // package otherwise; imgSize[0] is the width and imgSize[1] the height.
                    if (contextForUIResolutionInitialization.images.isSourceByPath) {
                        imgSize = ImageUtility.getImageSizeFromFile(contextForUIResolutionInitialization.images.m_AllFilePath.get(0));
                    } else {
                        imgSize = ImageUtility.getImageSizeFromZoePackage(contextForUIResolutionInitialization.images.m_ZoePackage);
                    }
                    // Retrieve screen size
                    Size screenSize = getScreenSize();
                    UIResolutionContext UIResContext = getUIResolutionContext(screenSize, new Size(imgSize[0], imgSize[1]));
                    sendMessageToMainThread(10009, 0, 0, UIResContext);
                    // The layout is sent to the UI before the first launch so that the thumbnail
                    // and preview sizes it uses are the same ones the UI lays out.
                    boolean firsLaunchSuccess = onFirstLaunch(contextForUIResolutionInitialization, UIResContext);
                    if (firsLaunchSuccess) {
                        sendMessageToMainThread(10005);
                    }
                }
                break;
            case 12: { // do time break-in
                    Log.v(TAG, "handleAsyncMessage() - MSG_WORKER_DO_TIME_BREAKIN - start");
                    // The payload order matches processImages: selected frames, saveResult,
                    // context, finishAfterProcessed, forPreview.
                    Object[] photoEditObjs = (Object[])msg.obj;
                    List<Integer> selectedFrames = (List<Integer>)photoEditObjs[0];
                    Boolean saveResult = (Boolean)photoEditObjs[1];
                    TimeBreakinContext mContext = (TimeBreakinContext)photoEditObjs[2];
                    Boolean finishAfterProcessed = (Boolean)photoEditObjs[3];
                    Boolean forPreview = (Boolean)photoEditObjs[4];
                    // The start notice goes out before the long compositing step, so the UI can
                    // react while it runs.
                    sendMessageToMainThread(10015, 0, 0, saveResult && finishAfterProcessed);
                    Bitmap bmResultForProcessImages = processImagesInternal(mContext, selectedFrames, saveResult, forPreview);
                    sendMessageToMainThread(10006, 0, 0, new Object[] {
                            bmResultForProcessImages, finishAfterProcessed
                    });
                    Log.v(TAG, "handleAsyncMessage() - MSG_WORKER_DO_TIME_BREAKIN - end");
                }
                break;
            case 13: { // best choice estimation
                    List<Integer> choosed = (List<Integer>)msg.obj;
                    estimateBestChoiceInternal(choosed);
                }
                break;
            case 14: // release
                // Controller deinitialisation runs here on the worker thread, queued by onRelease,
                // so it follows any worker messages already queued.
                if (m_TBContext.controller != null) {
                    m_TBContext.controller.deinitialize();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onRelease() {
        Log.v(TAG, "onRelease() - releasing resources from engine");
        // Deinitialize engines
        sendMessageToWorkerThread(14);
        if (m_TBContext.backgroundImage != null) {
            m_TBContext.backgroundImage.recycle();
            m_TBContext.backgroundImage = null;
        }
        if (m_PreviewImage != null) {
            m_PreviewImage.recycle();
            m_PreviewImage = null;
        }
        if (m_PreviewImageBackup != null) {
            m_PreviewImageBackup.recycle();
            m_PreviewImageBackup = null;
        }
        // recycle thumbnails
        for (int fid = 0; fid < FRAME_COUNT; ++fid) {
            // Each slot is nulled after recycling, so a second release skips it.
            if (m_ThumbImages[fid] != null) {
                m_ThumbImages[fid].recycle();
                m_ThumbImages[fid] = null;
            }
        }
        super.onRelease();
    }

    @Override
    protected void onInitialize() {
        Log.v(TAG, "onInitialize() - start");
        // The base initialisation runs first; the first launch then runs on the worker thread with
        // the shared context.
        super.onInitialize();
        sendMessageToWorkerThread(3, 0, 0, m_TBContext);
        Log.v(TAG, "onInitialize() - end");
    }

    @Override
    protected void onEditorActivityChanged(EditorActivityBase prevActivity, EditorActivityBase newActivity) {
        super.onEditorActivityChanged(prevActivity, newActivity);
        // Rebinds the reference so later main-thread callbacks reach the new activity; the cast
        // requires a TimeBreakinActivity.
        activity = (TimeBreakinActivity)newActivity;
    }

    @Override
    protected void onProcessFinalResult() {
        Log.v(TAG, "onProcessFinalResult() - start");
        // The FinalImage interval opened here is closed in processImagesInternal once compositing
        // for the save has finished.
        IntervalRecorder.FinalImage.Start();
        super.onProcessFinalResult();
        // With saveResult=true and forPreview=false, processImages does not switch to
        // PROCESSING_PREVIEW, and the 10006 reply takes the finishing path that reports the saved
        // Uri.
        processImages(lastChoosedFrames, true, true, false);
        Log.v(TAG, "onProcessFinalResult() - end");
    }

    private void onImagesProcessed(Bitmap processImageResult) {
        Log.v(TAG, "onImagesProcessed() - start");
        if (processImageResult == null) {
            Log.e(TAG, "onImagesProcessed() - processed image is null");
            return;
        }
        // replace the preview image and recycle the previous one
        Bitmap previewImageBackup = m_PreviewImage;
        activity.updateFullScreenImage(processImageResult);
        m_PreviewImage = processImageResult;
        previewImageBackup.recycle();
        Log.v(TAG, "onImagesProcessed() - end");
    }

    public void setFiles(List<Path> paths, Path mustHavePath) {
        Log.v(TAG, "setFiles() - source information was sent by file path");
        List<String> result = new ArrayList<String>();
        // Each Path is reduced to its full path string; m_AllFilePath is indexed by absolute frame
        // number, which still-period indices map into.
        for (int i=0; i<paths.size(); ++i) {
            result.add(paths.get(i).getFullPath());
        }
        // Marks the source as file-based, which every later branch on isSourceByPath follows.
        m_TBContext.images.isSourceByPath = true;
        m_TBContext.images.m_AllFilePath = result;
        m_TBContext.images.m_MustHaveFilePath = mustHavePath.getFullPath();
        Log.v(TAG, "setFiles() - mustHavePath = " + m_TBContext.images.m_MustHaveFilePath);
        for (int i=0; i<m_TBContext.images.m_AllFilePath.size(); ++i) {
            Log.v(TAG, "setFiles() - path["+i+"]="+m_TBContext.images.m_AllFilePath.get(i));
        }
    }

    public void setFiles(ZoePackage zp, int mustHave) {
        Log.v(TAG, "setFiles() - source information was sent by MP4");
        // Size information is checked before the package is copied into the context; frames are
        // then addressed by index inside this copy.
        zp.checkSizeInfo();
        m_TBContext.images.isSourceByPath = false;
        m_TBContext.images.m_ZoePackage = new ZoePackage(zp);
        m_TBContext.images.m_MustHaveIndex = mustHave;
    }

    /////////////////////////// get methods from outside ////////////////////////////
    public int getFrameCount() {
        // Returns 5 until the first launch caps it to the number of final candidates, so it can be
        // smaller afterwards.
        return FRAME_COUNT;
    }

    public List<ArrayList<ForegroundBoundingBox>> getObjectList() {
        // Stays null until the first launch has finished.
        return m_TBContext.objectList;
    }

    public Bitmap getPreview() {
        // Returns the engine's own bitmap, which is recycled when a newer preview replaces it or
        // on release.
        return m_PreviewImage;
    }

    public Bitmap[] getThumbnails() {
        // Returns the array last received through message 10012; its length follows the candidate
        // list it was built from, not necessarily FRAME_COUNT.
        return m_ThumbImages;
    }

    public UIResolutionContext getUIResContext() {
        return m_UIResContext;
    }

    private UIResolutionContext getUIResolutionContext(Size screenSize, Size photoSize) {
        // Worked example: a 1080x1920 screen, a 1920x1080 photo and 12px spacing give thumbnails
        // of (1080-72)/5=201 by (int)(201*1080/1920)=113, and a full-screen size of 1080x607,
        // which is rounded up to 1080x608.
        Log.v(TAG, "getUIResolutionContext() - start");
        UIResolutionContext tmpUIRes = new UIResolutionContext();
        // Set photo size
        tmpUIRes.photoSize = new Size(photoSize);
        // Set screen size
        tmpUIRes.screenSize = new Size(screenSize);
        double ratioScreen, ratioPhoto;
        // Set thumbnail size
        tmpUIRes.thumbnailSize = new Size();
        int xSpacing;
        // Landscape photos use the margin_m dimension between thumbnails, all others the spacing
        // dimension.
        if (photoSize.isLandscape()) {
            xSpacing = getEditorActivity().getResources().getDimensionPixelSize(R.dimen.margin_m);
        } else {
            xSpacing = getEditorActivity().getResources().getDimensionPixelSize(R.dimen.spacing);
        }
        // five thumbnails share the screen width minus six spacings
        tmpUIRes.thumbnailSize.width = (tmpUIRes.screenSize.width - xSpacing * 6) / 5;
        tmpUIRes.thumbnailSize.height = (int)(tmpUIRes.thumbnailSize.width *
                ((double)tmpUIRes.photoSize.height/tmpUIRes.photoSize.width));
        // Set full screen image size
        ratioScreen = (double)tmpUIRes.screenSize.width/tmpUIRes.photoSize.width;
        ratioPhoto = (double)tmpUIRes.screenSize.height/tmpUIRes.photoSize.height;
        ratioScreen = Math.min(ratioScreen, ratioPhoto);
        tmpUIRes.fullScreenPhotoSize = new Size();
        tmpUIRes.fullScreenPhotoSize.width = (int)(tmpUIRes.photoSize.width * ratioScreen);
        tmpUIRes.fullScreenPhotoSize.height = (int)(tmpUIRes.photoSize.height * ratioScreen);
        // round the full screen size up to even dimensions
        tmpUIRes.fullScreenPhotoSize.width = (tmpUIRes.fullScreenPhotoSize.width % 2) != 0?
                    tmpUIRes.fullScreenPhotoSize.width + 1 : tmpUIRes.fullScreenPhotoSize.width;
        tmpUIRes.fullScreenPhotoSize.height = (tmpUIRes.fullScreenPhotoSize.height % 2) != 0?
                    tmpUIRes.fullScreenPhotoSize.height + 1 : tmpUIRes.fullScreenPhotoSize.height;
        Log.v(TAG, "getUIResolutionContext() - end");
        return tmpUIRes;
    }

    private List<Integer> estimateBestChoiceInternal(List<Integer> choosed) {
        Log.v(TAG, "estimateBestChoiceInternal() - start");
        List<Integer> bestChoiceFrame = null;
        // The controller keeps the result internally; it is read back through getBestChoice and
        // the overlap flag.
        m_TBContext.controller.estimateBestChoice(choosed);
        bestChoiceFrame = m_TBContext.controller.getBestChoice();
        boolean overlap = m_TBContext.controller.getIsBestChoiceOverlap();
        // When the choice is exactly two frames and they overlap, only the first is kept; for
        // example [3,1] becomes [3]. Other results are returned unchanged and only logged.
        if (bestChoiceFrame != null && bestChoiceFrame.size() == 2 && overlap) {
            Log.w(TAG, "estimateBestChoiceInternal() - only have two items in best choice and they are overlapped with each other, skip the default choice");
            List<Integer> tmp = new ArrayList<Integer>();
            tmp.add(bestChoiceFrame.get(0));
            bestChoiceFrame = tmp;
        } else {
            if (choosed != null) {
                String tmpStr = "";
                for (int i=0; i<choosed.size(); ++i) {
                    tmpStr += String.valueOf(choosed.get(i)) + ",";
                }
                Log.v(TAG, "estimateBestChoiceInternal() - frameRange = " + tmpStr);
            }
            if (bestChoiceFrame != null) {
                String tmpStr = "";
                for (int i=0; i<bestChoiceFrame.size(); ++i) {
                    tmpStr += String.valueOf(bestChoiceFrame.get(i)) + ",";
                }
                Log.v(TAG, "estimateBestChoiceInternal() - bestChoice = " + tmpStr);
            }
            Log.v(TAG, "estimateBestChoiceInternal() - end");
        }
        return bestChoiceFrame;
    }

    public void updateUIResolution() {
        // Recomputes the layout synchronously on the calling thread for the current screen size.
        Size screenSize = getScreenSize();
        if (m_UIResContext != null) {
            // The cached photo size is reused, so no file or package read is needed.
            m_UIResContext = getUIResolutionContext(screenSize, m_UIResContext.photoSize);
        } else {
            Log.v(TAG, "updateUIResolution() - retrieve photo size from file due to m_UIResContext is null");
            int[] imgSize = null;
            // Without a cached layout, the photo size is re-read from the source, just as worker
            // case 3 does.
            if (m_TBContext.images.isSourceByPath)
                imgSize = ImageUtility.getImageSizeFromFile(m_TBContext.images.m_AllFilePath.get(0));
            else
                imgSize = ImageUtility.getImageSizeFromZoePackage(m_TBContext.images.m_ZoePackage);
            m_UIResContext = 
                    getUIResolutionContext(screenSize, new Size(imgSize[0], imgSize[1]));
        }
    }

    /**
     * Records the chosen frames as lastChoosedFrames, so a final save with no user change
     * composites this choice, then composites a preview without saving. Returns null for a null
     * selection.
     */
    private Bitmap onBestChoiceEstimationCompletedInternal(List<Integer> chosenFrames) {
        Log.v(TAG, "onBestChoiceEstimationCompletedInternal() - start");
        Bitmap originalForChosenFrames = null;
        if (chosenFrames == null) {
            Log.e(TAG, "onBestChoiceEstimationCompletedInternal() - best choice is null");
            return null;
        }
        lastChoosedFrames = chosenFrames;
        originalForChosenFrames = processImagesInternal(m_TBContext, chosenFrames, false, true);
        Log.v(TAG, "onBestChoiceEstimationCompletedInternal() - end");
        return originalForChosenFrames;
    }

    private boolean onFirstLaunch(TimeBreakinContext context, UIResolutionContext UIContext) {
        Log.v(TAG, "onFirstLaunch() - start");
        // The preview size equals the full-screen size, and the controller is initialised with it
        // before any analysis call.
        context.previewSize = new Size(UIContext.fullScreenPhotoSize);
        context.controller.initialize(context.previewSize.width, context.previewSize.height);
        // Reloads the image set only when the images are not all present.
        if (!m_TBContext.images.checkImagesExistence()) {
            m_TBContext.images.retrieveImageSet();
        }
        // Detect still period and default candidates from pre-analysis
        Log.v(TAG, "onFirstLaunch() - find still periods and default candidates");
        if (context.images.isSourceByPath) {
            m_TBContext.controller.findStillPeriod(context.images.m_AllFilePath, context.images.getMustHaveIndex());
        } else {
            m_TBContext.controller.findStillPeriod(context.images.m_ZoePackage, context.images.getMustHaveIndex());
        }
        // Pre-analysis errors use the analyst error codes; on failure the engine is already in
        // ERROR and the launch stops.
        if (!checkInternalEngineErrorState(m_TBContext.controller.getLatestPreAnalysisErrorCode())) {
            return false;
        }
        // map frame index between still period and all frame
        List<Integer> stillPeriod = m_TBContext.controller.getStillPeriod();
        if (stillPeriod == null) {
            Log.e(TAG, "onFirstLaunch() - stillPeriod is null");
            changeState(EngineState.ERROR, 105);
            return false;
        }
        int imgCount;
        if (context.images.isSourceByPath)
            imgCount = context.images.m_AllFilePath.size();
        else
            imgCount = context.images.m_ZoePackage.imageCount;
        // Sized to the total frame count and indexed by still-period position; the same buffer is
        // shared by all three loading passes, so thumbnails decoded earlier are reused.
        Bitmap[] thumbnails = new Bitmap[imgCount];
        // Decode all default candidate thumbnails, pre-scaled to the thumbnail size
        Log.v(TAG, "onFirstLaunch() - decode thumbnails of default candidates");
        IntervalRecorder.ImageAlignmentUI.Start();
        List<Integer> defaultCandidates = m_TBContext.controller.getDefaultCandidateInStillPeriod();
        if (defaultCandidates == null) {
            Log.e(TAG, "onFirstLaunch() - defaultCandidates is null");
            changeState(EngineState.ERROR, 105);
            return false;
        }
        if (context.images.isSourceByPath) {
            loadThumbnailsToBuffer(thumbnails, defaultCandidates, null/*prev*/, stillPeriod, context.images.m_AllFilePath,
                    UIContext.thumbnailSize.width, UIContext.thumbnailSize.height);
        } else {
            loadThumbnailsToBuffer(thumbnails, defaultCandidates, null/*prev*/, stillPeriod, context.images.m_ZoePackage,
                    UIContext.thumbnailSize.width, UIContext.thumbnailSize.height);
        }
        for (int i=0; i<defaultCandidates.size(); ++i) {
            int mappedIndex = defaultCandidates.get(i);
            Log.v(TAG, "thumb image [" + mappedIndex + "] = " +
                        (thumbnails[mappedIndex] != null ? thumbnails[mappedIndex].getWidth() : "null") + "X" +
                        (thumbnails[mappedIndex] != null ? thumbnails[mappedIndex].getHeight() : "null"));
        }
        // Compacts the default thumbnails into an array ordered like the candidate list, which is
        // what the UI receives.
        Bitmap[] tmpThumbs = new Bitmap[defaultCandidates.size()];
        for (int i=0; i<defaultCandidates.size(); ++i) {
            tmpThumbs[i] = thumbnails[defaultCandidates.get(i)];
        }
        // send the default candidate thumbnails to UI
        Log.v(TAG, "onFirstLaunch() - send default thumbnails to UI");
        sendMessageToMainThread(10012, 0, 0, (Object)tmpThumbs);
        Log.v(TAG, "onFirstLaunch() - estimate final candidates");
        // do final candidates estimation in engine and send the final candidate thumbnails to UI
        m_TBContext.controller.finalCandidatesEstimation();
        // This check uses the compositing library's error codes, through the second overload.
        if (!checkInternalEngineErrorState(m_TBContext.controller.getLatestError())) {
            return false;
        }
        List<Integer> finalCandidates = m_TBContext.controller.getFinalCandidateInStillPeriod();
        // Caps the count at five, e.g. 7 final candidates give 5 and 3 give 3; finalThumbs and the
        // best-choice frame range both follow it.
        FRAME_COUNT = (finalCandidates.size() > 5)? 5 : finalCandidates.size();
        Bitmap[] finalThumbs = new Bitmap[FRAME_COUNT];
        if (context.images.isSourceByPath) {
            // Valid paths are rebuilt through two mappings: with stillPeriod [4,5,6,7], candidate
            // position 2 resolves to m_AllFilePath.get(6).
            context.images.m_ValidFilePath = new ArrayList<String>();
            for (int i=0; i<finalCandidates.size(); ++i) {
                int candidateIdx = finalCandidates.get(i);
                context.images.m_ValidFilePath.add(context.images.m_AllFilePath.get(stillPeriod.get(candidateIdx)));
            }
            Log.v(TAG, "onFirstLaunch() - defaul candidates exist, decode final thumbnails to buffer now");
            // Passing the default candidates as the previous list recycles thumbnails of defaults
            // that did not become final.
            loadThumbnailsToBuffer(thumbnails, finalCandidates, defaultCandidates, stillPeriod, context.images.m_AllFilePath,
                    UIContext.thumbnailSize.width, UIContext.thumbnailSize.height);
            // The loop stops at whichever ends first, the candidate list or finalThumbs, so
            // candidates beyond five get no thumbnail slot.
            for (int i=0; i<finalCandidates.size() && i<finalThumbs.length; ++i) {
                int mappedIndex = finalCandidates.get(i);
                finalThumbs[i] = thumbnails[mappedIndex];
            }
        } else {
            Log.v(TAG, "onFirstLaunch() - defaul candidates exist, decode final thumbnails to buffer now");
            loadThumbnailsToBuffer(thumbnails, finalCandidates, defaultCandidates, stillPeriod, context.images.m_ZoePackage,
                    UIContext.thumbnailSize.width, UIContext.thumbnailSize.height);
            for (int i=0; i<finalCandidates.size() && i<finalThumbs.length; ++i) {
                int mappedIndex = finalCandidates.get(i);
                finalThumbs[i] = thumbnails[mappedIndex];
            }
        }
        Log.v(TAG, "onFirstLaunch() - send final thumbnails to UI");
        sendMessageToMainThread(10012, 0, 0, (Object)finalThumbs);
        Log.v(TAG, "onFirstLaunch() - estimate background and show");
        IntervalRecorder.BackgroundEstimation.Start();
        // compute a coarse background image first, then a fine one
        context.controller.estimateCoarseBackground();
        context.controller.estimateFineBackground();
        IntervalRecorder.BackgroundEstimation.End();
        IntervalRecorder.BackgroundEstimationUI.Start();
        // show background image
        Bitmap originalBackground = context.controller.getBackgroundImage();
        if (originalBackground == null) {
            Log.e(TAG, "onFirstLaunch() - originalBackground is null");
            changeState(EngineState.ERROR, 103);
            return false;
        }
        Bitmap resizedBackground = originalBackground.copy(Bitmap.Config.RGB_565, true);
        originalBackground.recycle();
        // The main thread stores this bitmap as the context background and recycles the previous
        // one.
        sendMessageToMainThread(10003, 0, 0, resizedBackground);
        // refine the final candidates
        m_TBContext.controller.refineCandidates();
        // after refineCandidates(), replace the final candidate thumbnails
        List<Integer> afterRefined = m_TBContext.controller.getFinalCandidateInStillPeriod();
        // With no refined list, the thumbnails from the previous pass stay as they are and no
        // third thumbnail message is sent.
        if (afterRefined != null) {
            if (context.images.isSourceByPath) {
                context.images.m_ValidFilePath = new ArrayList<String>();
                for (int i=0; i<afterRefined.size(); ++i) {
                    int candidateIdx = afterRefined.get(i);
                    context.images.m_ValidFilePath.add(context.images.m_AllFilePath.get(stillPeriod.get(candidateIdx)));
                }
            }
            if (context.images.isSourceByPath) {
                // Now the pre-refinement final candidates are the previous list, so thumbnails
                // dropped by refinement are recycled.
                loadThumbnailsToBuffer(thumbnails, afterRefined, finalCandidates, stillPeriod, context.images.m_AllFilePath,
                        UIContext.thumbnailSize.width, UIContext.thumbnailSize.height);
            } else {
                loadThumbnailsToBuffer(thumbnails, afterRefined, finalCandidates, stillPeriod, context.images.m_ZoePackage,
                        UIContext.thumbnailSize.width, UIContext.thumbnailSize.height);
            }
            for (int i=0; i<afterRefined.size() && i<finalThumbs.length; ++i) {
                int mappedIndex = afterRefined.get(i);
                finalThumbs[i] = thumbnails[mappedIndex];
            }
            Log.v(TAG, "onFirstLaunch() - send final thumbnails to UI");
            sendMessageToMainThread(10012, 0, 0, (Object)finalThumbs);
        }
        List<Integer> frameRange = new ArrayList<Integer>();
        // The best-choice range is every displayed position, e.g. [0,1,2,3,4] when FRAME_COUNT is
        // 5.
        for (int i=0; i<FRAME_COUNT; ++i) {
            frameRange.add(i);
        }
        List<Integer> choiceChoosed = estimateBestChoiceInternal(frameRange);
        for (int i=0; choiceChoosed != null && i<choiceChoosed.size(); i++) {
            // Entries at or above FRAME_COUNT have no thumbnail and are removed; the i-- rechecks
            // the element that shifted into slot i, so [1,6,2] with FRAME_COUNT 5 becomes [1,2].
            if (choiceChoosed.get(i) >= FRAME_COUNT) {
                Log.w(TAG, "onFirstLaunch() - best choice contains image["+String.valueOf(choiceChoosed.get(i))+"] which exceeds current FRAME_COUNT("+FRAME_COUNT+"), so remove it");
                choiceChoosed.remove(i);
                i--;
            }
        }
        // The best-choice preview is composited here on the worker thread, then sent together with
        // the selection as message 10014.
        Bitmap originalForBC = onBestChoiceEstimationCompletedInternal(choiceChoosed);
        sendMessageToMainThread(10014, 0, 0, new Object[] {
                originalForBC, choiceChoosed
        });
        // The object list is created only after every earlier step has succeeded.
        context.objectList = new ArrayList<ArrayList<ForegroundBoundingBox>>();
        Log.v(TAG, "onFirstLaunch() - end");
        return true;
    }

    public void processImages(List<Integer> selectedFrames, boolean saveResult, boolean finishAfterProcessed, boolean forPreview) {
        // Only a final save that is not a preview leaves the state unchanged; every other call
        // marks a preview as in progress.
        if (!saveResult || forPreview) {
            changeState(EngineState.PROCESSING_PREVIEW);
        }
        lastChoosedFrames = selectedFrames;
        sendMessageToWorkerThread(12, 0, 0, new Object[] {
                selectedFrames == null ? new ArrayList<Integer>() : selectedFrames, saveResult, m_TBContext, finishAfterProcessed, forPreview
        }, true);
    }

    private Bitmap processImagesInternal(TimeBreakinContext context, List<Integer> selectedFrames, boolean saveResult, boolean forPreview) {
        Log.v(TAG, "processImagesInternal() - start");
        // An empty or null preview selection needs no compositing; the stored background is copied
        // so the caller owns an independent bitmap.
        if ((selectedFrames == null || selectedFrames.size() == 0) && forPreview) {
            // no frames selected for preview: show the estimated background image directly
            Bitmap processImageResult = context.backgroundImage.copy(Bitmap.Config.RGB_565, true);
            Log.v(TAG, "processImagesInternal() - end");
            return processImageResult;
        }
        if (selectedFrames == null) {
            Log.e(TAG, "processImagesInternal() - selectedFrames is null");
            return null;
        }
        // The controller composites the selected frames at preview or full quality depending on
        // forPreview.
        Bitmap processImageResult = context.controller.doTimeBreakin(selectedFrames, forPreview);
        // The FinalImage interval opened by onProcessFinalResult ends only on the final,
        // non-preview save.
        if (!forPreview && saveResult) {
            IntervalRecorder.FinalImage.End();
        }
        // save result
        if (saveResult) {
            Log.v(TAG, "processImagesInternal() - save image");
            IntervalRecorder.ImageSaved.Start();
            // Path sources are saved next to the must-have file, package sources by the package
            // and must-have index, both with the same tag string.
            if (context.images.isSourceByPath) {
                context.images.m_ResultUri = PhotoUtils.savePhoto(
                        activity, processImageResult, new Path(context.images.m_MustHaveFilePath), "TIMEBRAKIN");
            } else {
                context.images.m_ResultUri = PhotoUtils.savePhoto(
                        activity, processImageResult, context.images.m_ZoePackage, context.images.m_MustHaveIndex, "TIMEBRAKIN");
            }
            IntervalRecorder.ImageSaved.End();
            IntervalRecorder.PrintAll();
            // A missing Uri after saving makes the method return null, and the main thread then
            // reports the failed save.
            if (context.images.m_ResultUri == null) {
                if (processImageResult != null) {
                    // in this case, processImageResult is not associate with mResultUri
                    // so it is safe to recycle the memory here
                    processImageResult.recycle();
                }
                return null;
            }
        }
        Bitmap finalImage = null;
        if (processImageResult == null) {
            Log.e(TAG, "processImagesInternal() - processed image is null");
            return null;
        }
        // Only previews return a bitmap, as an RGB_565 copy; the controller's bitmap is recycled
        // in every case, so a non-preview call returns null even after a successful save.
        if (forPreview)
            finalImage = processImageResult.copy(Bitmap.Config.RGB_565, true);
        // recycle the bitmap
        processImageResult.recycle();
        Log.v(TAG, "processImagesInternal() - end");
        return finalImage;
    }

    /**
     * Maps a pre-analysis code to go (true) or stop (false). Each stop case first switches the
     * engine to ERROR with its own numeric code, while unrecognised codes are only logged and
     * treated as success.
     */
    private boolean checkInternalEngineErrorState(StudioErrorCode code) {
        Log.v(TAG, "checkInternalEngineErrorState() - start");
        switch (code) {
            case NO_ERROR:
                Log.v(TAG, "checkInternalEngineErrorState() - No error");
                break;
            case NOT_CONTAIN_MUST_HAVE:
                Log.e(TAG, "checkInternalEngineErrorState() - mustHave didn't contain in the valid images");
                changeState(EngineState.ERROR, 101);
                return false;
            case CANCELED:
                Log.e(TAG, "checkInternalEngineErrorState() - pre-analysis has been canceled, and this shouldn't happen during onFirstLaunch");
                changeState(EngineState.ERROR, -1);
                return false;
            case UNDEFINED_ERROR:
                Log.e(TAG, "checkInternalEngineErrorState() - Unexpected error occurs");
                changeState(EngineState.ERROR, 103);
                return false;
            case NOT_ENOUGH_FRAMES_IN_STILL_PERIOD:
                Log.e(TAG, "checkInternalEngineErrorState() - not enough frames in still period");
                changeState(EngineState.ERROR, 105);
                return false;
            default:
                Log.w(TAG, "checkInternalEngineErrorState() - unrecognize error code from engine, engine error code="+code.toString());
                break;
        }
        Log.v(TAG, "checkInternalEngineErrorState() - end");
        return true;
    }

    /**
     * Same contract for the compositing library's codes; ALIGNMENT_REFINED counts as success, like
     * NO_ERROR.
     */
    private boolean checkInternalEngineErrorState(com.htc.studio.libtimebreakin.StudioErrorCode code) {
        Log.v(TAG, "checkInternalEngineErrorState() - start");
        switch (code) {
            case NO_ERROR:
                Log.v(TAG, "checkInternalEngineErrorState() - No error found during analyzing images");
                break;
            case ALIGNMENT_REFINED:
                Log.v(TAG, "checkInternalEngineErrorState() - alignment refined");
                break;
            case ALIGNMENT_FAIL:
                Log.e(TAG, "checkInternalEngineErrorState() - Alignment between images failed");
                changeState(EngineState.ERROR, 102);
                return false;
            case NOT_CONTAIN_MUST_HAVE:
                Log.e(TAG, "checkInternalEngineErrorState() - mustHave didn't contain in the valid images");
                changeState(EngineState.ERROR, 101);
                return false;
            case UNDEFINED_ERROR:
                Log.e(TAG, "checkInternalEngineErrorState() - Unexpected error occurs");
                changeState(EngineState.ERROR, 103);
                return false;
            default:
                Log.w(TAG, "checkInternalEngineErrorState() - unrecognize error code from engine, engine error code=" + ((code != null)? code.toString() : "null"));
                break;
        }
        Log.v(TAG, "checkInternalEngineErrorState() - end");
        return true;
    }

    /**
     * Decodes a thumbnail into each listed slot that is empty or recycled, then recycles slots
     * that appear only in the previous list. For example, previous [0,2,4] and current [0,3,4]
     * decode slot 3 if needed and recycle slot 2.
     */
    private void loadThumbnailsToBuffer(Bitmap[] bitmapBuffer, List<Integer> indicesReference, List<Integer> prevIndicesReference, List<Integer> stillPeriodMap,
            List<String> filePaths, int prescaleWidth, int prescaleHeight) {
        Log.v(TAG, "loadThumbnailsToBuffer() - start");
        if (indicesReference == null) {
            Log.v(TAG, "loadThumbnailsToBuffer() - end");
            return;
        }
        if (bitmapBuffer == null) {
            Log.e(TAG, "loadThumbnailsToBuffer() - buffer is null");
            Log.v(TAG, "loadThumbnailsToBuffer() - end");
            return;
        }
        Log.v(TAG, "loadThumbnailsToBuffer() - decode candidates to buffer now");
        String tmpStr = "";
        for (int i=0; i<indicesReference.size(); ++i) {
            int j = indicesReference.get(i);
            tmpStr += j + ",";
            // Recycled slots are left non-null, so the isRecycled test is what lets a later pass
            // decode them again.
            if (bitmapBuffer[j] == null || (bitmapBuffer[j] != null && bitmapBuffer[j].isRecycled())) {
                // The thumbnail stored in the file is tried first; only when there is none is the
                // full image decoded and scaled to the prescale size.
                Bitmap thumbBitmap = ImageUtility.getThumbnailFromFile(
                        filePaths.get(stillPeriodMap.get(j)), Bitmap.Config.RGB_565);
                if (thumbBitmap != null) {
                    bitmapBuffer[j] = thumbBitmap;
                } else {
                    bitmapBuffer[j] = ImageUtility.resizeImage(filePaths.get(stillPeriodMap.get(j)), prescaleWidth, prescaleHeight, Bitmap.Config.RGB_565);
                }
            }
        }
        Log.v(TAG, "loadThumbnailsToBuffer() - candidates = " + tmpStr);
        if (prevIndicesReference != null) {
            tmpStr = "";
            for (int i=0; i<prevIndicesReference.size(); ++i) {
                tmpStr += String.valueOf(prevIndicesReference.get(i)) + ",";
            }
            Log.v(TAG, "loadThumbnailsToBuffer() - previousCandidates = " + tmpStr);
            for (int i=0; i<prevIndicesReference.size(); ++i) {
                boolean existInBoth = false;
                int idx = prevIndicesReference.get(i);
                for (int j=0; j<indicesReference.size(); ++j) {
                    int idx2 = indicesReference.get(j);
                    if (idx == idx2) {
                        existInBoth = true;
                        break;
                    }
                }
                // A slot whose index is in both lists is kept, because the current candidates
                // still display it.
                if (!existInBoth && bitmapBuffer[idx] != null) {
                    bitmapBuffer[idx].recycle();
                    Log.v(TAG, "loadThumbnailsToBuffer() - recycle thumbnail of image["+idx+"] due to only exist in previous candidates");
                }
            }
        }
        Log.v(TAG, "loadThumbnailsToBuffer() - end");
    }

    // decodes the thumbnails from a ZoePackage
    private void loadThumbnailsToBuffer(Bitmap[] bitmapBuffer, List<Integer> indicesReference, List<Integer> prevIndicesReference, List<Integer> stillPeriodMap,
            ZoePackage mp4, int prescaleWidth, int prescaleHeight) {
        Log.v(TAG, "loadThumbnailsToBuffer() - start");
        if (indicesReference == null) {
            Log.v(TAG, "loadThumbnailsToBuffer() - end");
            return;
        }
        if (bitmapBuffer == null) {
            Log.e(TAG, "loadThumbnailsToBuffer() - buffer is null");
            Log.v(TAG, "loadThumbnailsToBuffer() - end");
            return;
        }
        Log.v(TAG, "loadThumbnailsToBuffer() - decode candidates to buffer now");
        String tmpStr = "";
        for (int i=0; i<indicesReference.size(); ++i) {
            int j = indicesReference.get(i);
            tmpStr += j + ",";
            if (bitmapBuffer[j] == null || (bitmapBuffer[j] != null && bitmapBuffer[j].isRecycled())) {
                bitmapBuffer[j] = ImageUtility.getBitmapFromZoePackage(mp4, stillPeriodMap.get(j), prescaleWidth, prescaleHeight, true, Bitmap.Config.RGB_565);
            }
        }
        Log.v(TAG, "loadThumbnailsToBuffer() - candidates = " + tmpStr);
        if (prevIndicesReference != null) {
            tmpStr = "";
            for (int i=0; i<prevIndicesReference.size(); ++i) {
                tmpStr += String.valueOf(prevIndicesReference.get(i)) + ",";
            }
            Log.v(TAG, "loadThumbnailsToBuffer() - previousCandidates = " + tmpStr);
            for (int i=0; i<prevIndicesReference.size(); ++i) {
                boolean existInBoth = false;
                int idx = prevIndicesReference.get(i);
                for (int j=0; j<indicesReference.size(); ++j) {
                    int idx2 = indicesReference.get(j);
                    if (idx == idx2) {
                        existInBoth = true;
                        break;
                    }
                }
                // The recycled bitmap stays in the buffer, so a later pass that lists this index
                // again will decode it anew.
                if (!existInBoth && bitmapBuffer[idx] != null) {
                    bitmapBuffer[idx].recycle();
                    Log.v(TAG, "loadThumbnailsToBuffer() - recycle thumbnail of image["+idx+"] due to only exist in previous candidates");
                }
            }
        }
        Log.v(TAG, "loadThumbnailsToBuffer() - end");
    }
}
