/*
 * Keeps one shared, ordered list of image frames built from a zoe file or a list of burst files,
 * together with a trim range, the selection, the loop order and the playback speed, and writes the
 * selected frames into a GIF file. Each added frame queues a message on a background
 * HandlerThread, started on first use, whose handler asks the frame for a bitmap at the cache size
 * and hands it back. applyEffect gives every selected frame to a shared effect thread, which posts
 * message 2 back to the same handler. That handler reports progress to apply-effect callbacks and,
 * at the last frame, tells state callbacks that the effect changed. releaseFrameController resets
 * the state and empties the temp folder.
 */
package com.htc.photoenhancer.gif.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.htc.gifCreator.GifCreatorEngine;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import com.htc.photoenhancer.gif.GifConst;
import com.htc.photoenhancer.gif.effect.PresetXML;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class FrameController {

    /**
     * Built lazily by getInstance. releaseFrameController sets it back to null, so the next
     * getInstance call builds a new controller.
     */
    private static FrameController mFrameController = null;

    /**
     * Static and shared by every controller instance. releaseFrameController leaves it alone; only
     * releaseFrameApplyHtcEffectThread stops it and clears it.
     */
    private static FrameApplyHtcEffectThread mFrameApplyHtcEffectThread = null;

    /**
     * Frames are kept in insertion order. Trimming and filtering use each frame's own getIndex
     * value, not its position in this list.
     */
    private LinkedList<Frame> mFrameList = new LinkedList<Frame>();
    private Uri mSourceUri;

    /**
     * Every frame created here is given this folder, and releaseTempBitmap deletes the files
     * directly inside it.
     */
    protected static final String TEMP_FOLDER_PATH = Environment.getExternalStorageDirectory().toString()
            + "/DCIM/.thumbnails/PhotoEnhancer/gif/temp";

    /**
     * Both defaults are restored by releaseFrameController.
     */
    private Loop mLoop = Loop.YOYO;
    private Speed mSpeed = Speed.NORMAL;

    private static String LOG_TAG = FrameController.class.getSimpleName();

    /**
     * The thread and its handler are created together, on the first addFrame or applyEffect call,
     * so bitmap work runs off the caller's thread.
     */
    private HandlerThread mBitmapThread = null;
    private BitmapHandler mBitmapHandler = null;

    /**
     * Size used for every cached bitmap and passed to the effect tasks. loadDefaultCacheSize
     * replaces it from GifConst based on orientation.
     */
    private int mCacheDefaultWidth = 480;
    private int mCacheDefaultHeight = 272;

    // FrameControllerStateCallback cb functions handler
    private LinkedList<IFrameControllerStateCallback> mStateCallback = new LinkedList<IFrameControllerStateCallback>();
    private LinkedList<IFrameControllerSaveStateChanged> mSaveStateCallback = new LinkedList<IFrameControllerSaveStateChanged>();
    /**
     * Callbacks in this list are fired from the bitmap thread, so adding, removing and copying
     * them all lock on the list itself.
     */
    private LinkedList<IFrameControllerApplyEffectCallback> mApplyEffectCallback = new LinkedList<IFrameControllerApplyEffectCallback>();

    /**
     * The pair -1/-1 means untrimmed. Only a successful trim call changes the pair, and it always
     * sets both values.
     */
    private int mTrimBegin = -1;
    private int mTrimEnd = -1;

    /**
     * Read by the handler before it touches each frame. While true, queued messages are dropped
     * without any bitmap work or progress callback.
     */
    private boolean isCancel = false;

    public static enum Loop {
        YOYO, FORWARD, BACKWARD
    };

    public static enum Speed {
        FAST, NORMAL, SLOW
    };

    /**
     * Runs on mBitmapThread's looper and handles two message kinds: 0 caches a plain bitmap for a
     * frame, and 2 caches an effect bitmap prepared by the effect thread.
     */
    private class BitmapHandler extends Handler {
        public BitmapHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bitmap bmp256;
            switch (msg.what) {
                case 0: // MSG_GET_BITMAP
                    Log.d(LOG_TAG, "MSG_GET_BITMAP BEGIN +++");
                    ParameterHolder params = (ParameterHolder) msg.obj;
                    // A message 0 without a holder is only logged. Nothing is fired for it.
                    if (params != null) {
                        Context context = params.getContext();
                        PresetXML presetXML = params.getPresetXML();
                        int vhColorType = params.getVHColorTYpe();
                        
                        int totalFrameSize = params.getTotalFrameSize();
                        int curProcessFrameCount = params.getCurProcessFrameCount();
                        
                        Frame frame = params.getFrame();
                        // Cancellation is checked before the frame is used, so a cancelled message
                        // gives no progress report and releases no bitmap.
                        if (isCancel) {
                            Log.w(LOG_TAG, "MSG_GET_BITMAP: Cancel and return");
                            return;
                        }
                        if (frame == null) {
                            Log.e(LOG_TAG, "MSG_GET_BITMAP: frame is null");
                            return;
                        }
                        // Holders built by addFrame carry only the frame, so their context and
                        // preset are null and the else branch runs. The effect branch runs only
                        // when both are set.
                        if (context != null && presetXML != null) {
                            Log.d(LOG_TAG,
                                    String.format("MSG_GET_BITMAP: Get Effect frame: vhColorType = %d, totalFrameSize = %d, frameIndex = %d",
                                            vhColorType, totalFrameSize,
                                            frame.mIndex));
                            bmp256 = frame.get256BitmapFromHtcVHEffect(context, mCacheDefaultWidth,
                                    mCacheDefaultHeight, vhColorType);
                            if (bmp256 == null) {
                                Log.e(LOG_TAG,
                                        "MSG_GET_BITMAP: Get Effect frame: fail. bmp256 is null");
                            }
                            // Progress is reported as a 1-based frame index, this task's count and
                            // the total. For example, the frame with index 0 processed third of
                            // five gives (1, 3, 5).
                            fireApplyEffect(frame.mIndex + 1, curProcessFrameCount,
                                    totalFrameSize);
                            // The effect-changed notification fires only when this message's count
                            // equals the total.
                            if (curProcessFrameCount == totalFrameSize) {
                                fireEffectChanged(vhColorType);
                            }
                        } else {
                            Log.d(LOG_TAG, String.format(
                                    "MSG_GET_BITMAP: Get frame: frameIndex = %d", frame.mIndex));
                            bmp256 = frame.get256Bitmap(mCacheDefaultWidth, mCacheDefaultHeight);
                            if (bmp256 == null) {
                                Log.e(LOG_TAG, "MSG_GET_BITMAP: Get frame: fail. bmp256 is null");
                            }
                        }
                        // The bitmap is handed back to the frame after caching, even when it is
                        // null.
                        frame.releaseBitmap(bmp256);
                    } else {
                        Log.e(LOG_TAG, "MSG_GET_BITMAP fail. params == null");
                    }
                    Log.d(LOG_TAG, "MSG_GET_BITMAP END ---");
                    break;

                // Sent by the effect thread. The processed count is read from arg1 and the total
                // from arg2.
                case 2: // MSG_GET_EFFECT_BITMAP
                    FrameApplyHtcEffectThread.FrameHolder mFrameHolder = null;
                    mFrameHolder = (FrameApplyHtcEffectThread.FrameHolder) msg.obj;
                    int curProcessFrameCount = msg.arg1;
                    int totalFrameSize = msg.arg2;
                    Log.d(LOG_TAG, "MSG_GET_EFFECT_BITMAP begin curProcessFrameCount:" + curProcessFrameCount + ", totalFrameSize" + totalFrameSize);
                    if (mFrameHolder != null) {
                        
                        int vhColorType = mFrameHolder.getColorType();
                        Frame effectFrame = mFrameHolder.getFrame();
                        // As in message 0, cancellation drops the message before any effect work
                        // or callback.
                        if (isCancel) {
                            Log.w(LOG_TAG, "MSG_GET_EFFECT_BITMAP: Cancel and return");
                            return;
                        }
                        if (effectFrame == null) {
                            Log.e(LOG_TAG, "MSG_GET_EFFECT_BITMAP: frame is null");
                            return;
                        }
                        Log.d(LOG_TAG, String
                                .format("MSG_GET_EFFECT_BITMAP: Get Effect frame: vhColorType = %d, totalFrameSize = %d, frameIndex = %d, curProcessFrameCount = %d",
                                        vhColorType, totalFrameSize, effectFrame.getIndex(), curProcessFrameCount));
                        // A null context is passed here, unlike the effect call in message 0.
                        bmp256 = effectFrame.get256TempBitmapFromHtcVHEffect(null, mCacheDefaultWidth,
                                mCacheDefaultHeight, vhColorType);
                        if (bmp256 == null) {
                            Log.e(LOG_TAG, "MSG_GET_EFFECT_BITMAP: Get Effect frame: fail. bmp256 is null");
                        }
                        fireApplyEffect(effectFrame.getIndex() + 1, curProcessFrameCount, totalFrameSize);

                        // applyEffect numbers tasks 1..N with total N, so this fires for the task
                        // queued last. For example, with 4 selected frames it fires on the message
                        // whose arg1 is 4.
                        if (curProcessFrameCount == totalFrameSize) {
                            fireEffectChanged(vhColorType);
                        }
                        effectFrame.releaseBitmap(bmp256);
                    } else {
                        Log.w(LOG_TAG, "MSG_GET_EFFECT_BITMAP: mFrameHolder is null");
                    }
                    Log.d(LOG_TAG, "MSG_GET_EFFECT_BITMAP END ---");

                    break;

                default:
                    Log.d(LOG_TAG, "unknow message id");
            }
        }
    }

    /**
     * Carries a frame plus optional effect inputs to message 0. Unset fields keep their defaults:
     * null context and preset, color type -1, and counts of 0.
     */
    private class ParameterHolder {
        private Frame mFrame;
        private Context mContext;
        private PresetXML mPresetXML;
        private int mVHColorType = -1;
        private int mTotalProcessFrameSize = 0;
        private int mCurProcessFrameCount = 0;

        public ParameterHolder(Frame frame) {
            mFrame = frame;
        }

        public Context getContext() {
            return mContext;
        }

        public PresetXML getPresetXML() {
            return mPresetXML;
        }

        public int getVHColorTYpe() {
            return mVHColorType;
        }

        public Frame getFrame() {
            return mFrame;
        }

        public int getTotalFrameSize() {
            return mTotalProcessFrameSize;
        }

        public int getCurProcessFrameCount() {
            return mCurProcessFrameCount;
        }
    }

    private FrameController() {
    }

    /**
     * Double-checked creation. The outer check skips locking once the instance exists, and the
     * inner check stops two threads that both saw null from each building one.
     */
    public static FrameController getInstance() {
        Log.d(LOG_TAG, "[getInstance]");

        if (mFrameController == null) {
            synchronized (FrameController.class) {
                if (mFrameController == null) {
                    mFrameController = new FrameController();
                }
            }
        }

        return mFrameController;
    }

    /**
     * Generate frames from zoe files.
     * 
     * @param path
     */
    private void zoe2Frames(String path) {
        Log.d(LOG_TAG, "[zoe2Frames]");

        Frame f = null;
        // Get frames
        HtcZoeExtractor mediaDataRetriever = new HtcZoeExtractor();
        try {
            mediaDataRetriever.setDataSource(path);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            mediaDataRetriever.release();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            mediaDataRetriever.release();
            return;
        }
        IHtcData htcData = mediaDataRetriever.extractHtcDataInformation(
                "ZJPG");
        // The extractor is released before frames are built; each frame gets only the path and its
        // index.
        mediaDataRetriever.release();

        int frameNum = htcData.getCounts();
        // Each addFrame call also queues a bitmap message, so N entries queue N messages.
        for (int i = 0; i < frameNum; i++) {
            f = FrameFactory.generateFrame(FrameConstant.FrameType.FRAME_TYPE_ZOE, path, i, TEMP_FOLDER_PATH);

            addFrame(f);
        }
    }

    /**
     * public API Add frames from zoe files.
     * 
     * @param strPath
     */
    public void addFrameByZoeFile(String strPath) {
        zoe2Frames(strPath);
    }

    /**
     * Creates one burst frame per file name, using the file's position in the list as its frame
     * index. For example, three files get indexes 0, 1 and 2.
     */
    private void burst2Frames(List<String> fileNameList) {
        Log.d(LOG_TAG, "[burst2Frames]");

        Frame f = null;
        int frameNum = fileNameList.size();

        for (int i = 0; i < frameNum; i++) {
            f = FrameFactory.generateFrame(FrameConstant.FrameType.FRAME_TYPE_BURST, fileNameList.get(i), i,
                    TEMP_FOLDER_PATH);
            addFrame(f);
        }
    }

    /**
     * public API Add frames from burst files.
     * 
     * @param fileNameList
     */
    public void addFrameByBurstFile(List<String> fileNameList) {
        burst2Frames(fileNameList);
    }

    /**
     * Appends the frame and queues message 0 with a holder that carries only the frame. The bitmap
     * is therefore built later, on the bitmap thread, in the order the frames were added.
     */
    public void addFrame(Frame frame) {
        Log.d(LOG_TAG, "[addFrame]");

        mFrameList.add(frame);

        // Generate a bitmap
        if (mBitmapThread == null) {
            mBitmapThread = new HandlerThread("Bitmap Handler Thread");
            mBitmapThread.start();
            mBitmapHandler = new BitmapHandler(mBitmapThread.getLooper());
        }

        Message msg = Message.obtain();
        msg.what = 0; // MSG_GET_BITMAP
        msg.obj = new ParameterHolder(frame);

        Log.d(LOG_TAG, "[addFrame] send msg: MSG_GET_BITMAP");
        mBitmapHandler.sendMessage(msg);

    }

    /**
     * Empties only the frame list. The trim bounds, the bitmap thread, pending messages and temp
     * files stay as they are.
     */
    public void clearAllFrames() {
        Log.d(LOG_TAG, "[clearAllFrames]");

        mFrameList.clear();
    }

    /**
     * Compares the width and height of the first frame in the trimmed list. With no frames in
     * range, getAllFrames returns null, and the exception this causes is caught. In that case, and
     * on any other exception, the result stays true. Width >= height counts as landscape, so a
     * square image is landscape, and 1080x1920 gives false.
     */
    public boolean isLandscape(Context context) {
        boolean isLandscape = true;
        try {
            Frame f = FrameController.getInstance().getAllFrames()
                    .get(0);
            int[] size = f.getSrcImageSize(context);
            int w = size[0];
            int h = size[1];
            isLandscape = (w >= h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLandscape;
    }

    public void setLoop(Loop loop) {
        Log.d(LOG_TAG, "[setLoop] loop == " + loop);

        mLoop = loop;
        fireLoopTypeChanged();
    }

    /**
     * Notifies every registered state callback of the current loop type, in the order they were
     * registered.
     */
    private void fireLoopTypeChanged() {
        Log.d(LOG_TAG, "fireLoopTypeChanged " + mLoop + " " + mLoop.ordinal());

        int nSize = mStateCallback.size();
        for (int i = 0; i < nSize; i++) {
            mStateCallback.get(i).onLoopTypeChaged(mLoop);
        }
    }

    public Loop getLoop() {
        Log.d(LOG_TAG, "[getLoop] mLoop == " + mLoop);

        return mLoop;
    }

    /**
     * Retrieval interface
     */
    public ArrayList<Frame> getAllFrames(Loop loop) {
        Log.d(LOG_TAG, "[getAllFrames]");

        ArrayList<Frame> frameList = getAllFrames();
        ArrayList<Frame> frameListLoop = null;

        switch (loop) {
            case YOYO:
                frameListLoop = getFramesYoyo(frameList);
                break;

            case FORWARD:
                frameListLoop = getFramesForward(frameList);
                break;

            case BACKWARD:
                frameListLoop = getFramesBackward(frameList);
                break;

            default:
                frameListLoop = getFramesForward(frameList);
        }
        return frameListLoop;
    }

    /**
     * Same as getAllFrames(Loop), but only frames marked selected are included. Returns null when
     * none qualify.
     */
    public ArrayList<Frame> getSelectedFrames(Loop loop) {
        Log.d(LOG_TAG, "[getSelectedFrames]");

        ArrayList<Frame> frameList = getSelectedFrames();
        ArrayList<Frame> frameListLoop = null;

        switch (loop) {
            case YOYO:
                frameListLoop = getFramesYoyo(frameList);
                break;

            case FORWARD:
                frameListLoop = getFramesForward(frameList);
                break;

            case BACKWARD:
                frameListLoop = getFramesBackward(frameList);
                break;

            default:
                frameListLoop = getFramesForward(frameList);
        }
        return frameListLoop;

    }

    /**
     * Plays forward, then back without repeating the last frame, so A,B,C becomes A,B,C,B,A: 2n-1
     * entries, with the first frame appearing again at the end. The callers here pass null rather
     * than an empty list, so the capacity of 2n-1 is at least 1.
     */
    private ArrayList<Frame> getFramesYoyo(ArrayList<Frame> frameList) {
        Log.d(LOG_TAG, "[getFramesYoyo]");

        ArrayList<Frame> frameListLoop = null;

        if (frameList == null) {
            frameListLoop = null;
        } else {
            frameListLoop = new ArrayList<Frame>(frameList.size() * 2 - 1);
            int i;
            for (i = 0; i < frameList.size(); i++) {
                Frame f = frameList.get(i);
                frameListLoop.add(f);
            }
            for (i = frameList.size() - 2; i >= 0; i--) {
                Frame f = frameList.get(i);
                frameListLoop.add(f);
            }
        }
        return frameListLoop;
    }

    /**
     * Returns a new list in the same order, so changing the result does not touch the caller's
     * list.
     */
    private ArrayList<Frame> getFramesForward(ArrayList<Frame> frameList) {
        Log.d(LOG_TAG, "[getFramesForward] frameList == " + frameList);

        ArrayList<Frame> frameListLoop = null;

        if (frameList == null) {
            frameListLoop = null;
        } else {
            Log.d(LOG_TAG, "[getFramesForward] frame list size == " + frameList.size());

            frameListLoop = new ArrayList<Frame>(frameList);
        }
        return frameListLoop;
    }

    /**
     * Returns a new list in reverse order, so A,B,C becomes C,B,A.
     */
    private ArrayList<Frame> getFramesBackward(ArrayList<Frame> frameList) {
        Log.d(LOG_TAG, "[getFramesBackward]");

        ArrayList<Frame> frameListLoop = null;


        if (frameList == null) {
            frameListLoop = null;
        } else {
            frameListLoop = new ArrayList<Frame>(frameList.size());
            for (int i = frameList.size() - 1; i >= 0; i--) {
                Frame f = frameList.get(i);
                frameListLoop.add(f);
            }
        }

        return frameListLoop;
    }

    /**
     * Collects the non-null frames whose index passes isValidIndex. An empty result is turned into
     * null, so every caller must handle null.
     */
    private ArrayList<Frame> getAllFrames() {
        Log.d(LOG_TAG, "[getAllFrames]");

        ArrayList<Frame> frameList = new ArrayList<Frame>();

        Frame f = null;

        ListIterator iterator = mFrameList.listIterator();

        while (iterator.hasNext()) {
            f = (Frame) iterator.next();
            if ((f != null) && isValidIndex(f.getIndex())) {
                frameList.add(f);
            }
        }

        if (frameList.isEmpty()) {
            frameList = null;
        }

        return frameList;
    }

    /**
     * Applies the same filter as getAllFrames, plus the frame's selected flag. It also gives null
     * rather than an empty list.
     */
    private ArrayList<Frame> getSelectedFrames() {
        Log.d(LOG_TAG, "[getSelectedFrames]");

        ArrayList<Frame> frameList = new ArrayList<Frame>();

        Frame f = null;

        ListIterator iterator = mFrameList.listIterator();

        while (iterator.hasNext()) {
            f = (Frame) iterator.next();
            if ((f != null) && isValidIndex(f.getIndex()) && f.isSelected()) {
                frameList.add(f);
            }
        }

        if (frameList.isEmpty()) {
            frameList = null;
        }

        return frameList;
    }

    /**
     * Both bounds must lie in 0..size-1 and begin must not exceed end. The bounds are checked
     * against the list size but applied to frame indexes. For example, with 10 frames, trim(2, 5)
     * selects indexes 2..5 and deselects the rest. trim(5, 2) or trim(0, 10) returns false and
     * leaves the old trim and selection unchanged.
     */
    public boolean trim(int begin, int end) {
        Log.d(LOG_TAG, "[trim] begin == " + begin + ", end == " + end);

        boolean valid = false;

        if ((begin >= 0) && (begin <= (mFrameList.size() - 1)) && (end >= 0) && (end <= (mFrameList.size() - 1))
                && (end >= begin)) {
            valid = true;
        } else {
            valid = false;
        }

        if (valid) {
            mTrimBegin = begin;
            mTrimEnd = end;

            Frame f = null;

            ListIterator iterator = mFrameList.listIterator();

            while (iterator.hasNext()) {
                f = (Frame) iterator.next();
                int index = f.getIndex();
                if ((index >= begin) && (index <= end)) {
                    f.setSelected(true);
                } else {
                    f.setSelected(false);
                }
            }
        }

        return valid;
    }

    /**
     * Both bounds at -1 accept every index. Otherwise the index must fall in mTrimBegin..mTrimEnd
     * inclusive. For example, after trim(2, 5), index 6 is rejected.
     */
    private boolean isValidIndex(int index) {
        Log.d(LOG_TAG, "[isValidIndex] mTrimBegin == " + mTrimBegin + ", mTrimEnd == " + mTrimEnd + ", index == " + index);

        boolean isValidIndex = false;

        if ((mTrimBegin == -1) && (mTrimEnd == -1)) {
            isValidIndex = true;
        } else if ((index >= mTrimBegin) && (index <= mTrimEnd)) {
            isValidIndex = true;
        }

        return isValidIndex;
    }

    /**
     * Stores the speed and notifies state callbacks right away.
     */
    public void setSpeed(Speed speed) {
        Log.d(LOG_TAG, "[setSpeed]");

        mSpeed = speed;
        fireSpeedChanged();
    }

    /**
     * Notifies every registered state callback of the current speed, in the order they were
     * registered.
     */
    private void fireSpeedChanged() {
        Log.d(LOG_TAG, "fireSpeedChanged " + mSpeed + " " + mSpeed.ordinal());

        int nSize = mStateCallback.size();
        for (int i = 0; i < nSize; i++) {
            mStateCallback.get(i).onSpeedChaged(mSpeed);
        }
    }

    public Speed getSpeed() {
        Log.d(LOG_TAG, "[getSpeed]");

        return mSpeed;
    }

    public float speed2Duration() {
        return speed2Duration(mSpeed);
    }

    /**
     * Maps speed to the per-frame duration passed to GifCreatorEngine: FAST 0.133, NORMAL 0.2,
     * SLOW 0.4. The initial 0.2 covers no other case, since all three values are handled. A null
     * speed throws when the switch is reached.
     */
    public float speed2Duration(Speed speed) {
        Log.d(LOG_TAG, "[speed2Duration]");

        float duration = 0.2F;
        switch (speed) {
            case FAST:
                duration = 0.133F;
                break;

            case SLOW:
                duration = 0.4F;
                break;

            case NORMAL:
                duration = 0.2F;
                break;
        }
        return duration;
    }

    /**
     * Uses the first width/height pair from GifConst, swapped for portrait sources. A null context
     * leaves the current cache size unchanged.
     */
    public void loadDefaultCacheSize(Context context) {
        if (context != null) {
            if (isLandscape(context)) {
                setCacheSize(GifConst.SIZE_WIDTH_LIST[0], GifConst.SIZE_HEIGHT_LIST[0]);
            } else {
                setCacheSize(GifConst.SIZE_HEIGHT_LIST[0], GifConst.SIZE_WIDTH_LIST[0]);
            }
        }
    }

    private void setCacheSize(int nDefaultWidth, int nDefaultHeight) {
        mCacheDefaultWidth = nDefaultWidth;
        mCacheDefaultHeight = nDefaultHeight;
    }

    /**
     * A null or empty path returns false without any work. Otherwise the result is whatever
     * gifFileCreate returns.
     */
    public boolean framesToGifFile(String strFile, Context context, PresetXML presetXML, int nWidth, int nHeight,
            int vhColorType) {
        Log.d(LOG_TAG, "framesToGifFile strFile:" + strFile);
        Log.d(LOG_TAG, "framesToGifFile vhColorType:" + vhColorType);
        boolean bResult = false;

        if (strFile != null && strFile.isEmpty() != true) {
            bResult = gifFileCreate(context, presetXML, strFile, nWidth, nHeight,vhColorType);
        }

        return bResult;
    }

    /**
     * Renders the selected frames in the current loop order at the requested size and passes them
     * to GifCreatorEngine with the current speed's duration. At least one frame must be selected,
     * because getSelectedFrames returns null otherwise. The result is true whenever the engine
     * call is reached.
     */
    private boolean gifFileCreate(Context context, PresetXML presetXML, String strFile, int nWidth, int nHeight,
            int vhColorType) {
        Log.d(LOG_TAG, "gifFileCreate:" + strFile);

        // Allocate memory for image.
        Log.d(LOG_TAG, "allocate memory");

        ArrayList<Frame> listFrames = FrameController.getInstance().getSelectedFrames(mLoop);
        int nFramesCount = listFrames.size();

        // Each slot holds width*height*4 bytes; for example, 480x272 gives 522,240 bytes per
        // frame. A slot keeps its zero-filled buffer when its frame or bitmap is null. Yoyo lists
        // repeat frame objects, so a repeated frame is rendered once for each place it appears.
        byte[][] imgary = new byte[nFramesCount][nWidth * nHeight * 4];
        Frame frame = null;

        for (int i = 0; i < nFramesCount; i++) {
            frame = listFrames.get(i);
            if (frame != null) {
                Bitmap bmp = frame.getBitmapFromHtcVHEffect(context, nWidth, nHeight, vhColorType);
                if (bmp != null) {
                    // The slot is replaced by the converted array, and the bitmap is handed back
                    // right after.
                    imgary[i] = Frame.bitmap2ByteArray(bmp);
                    frame.releaseBitmap(bmp);
                }
            }
        }

        float fDuration = speed2Duration();
        GifCreatorEngine gif = new GifCreatorEngine();

        Log.d(LOG_TAG, "gifCreate +");
        gif.gifFileCreate(imgary, nWidth, nHeight, nFramesCount, strFile,
                fDuration);
        Log.d(LOG_TAG, "gifCreate -");

        return true;
    }

    /**
     * Stops the shared effect thread if one exists. The next applyEffect call then creates a new
     * one with the context it passes.
     */
    public void releaseFrameApplyHtcEffectThread() {
        if (mFrameApplyHtcEffectThread != null) {
            mFrameApplyHtcEffectThread.terminateThread();
        }
        mFrameApplyHtcEffectThread = null;
    }

    
    /**
     * Pending plain-bitmap messages are removed first. quit then ends the looper without running
     * any message still queued, including effect results. The current object is also reset, so
     * code that still holds it sees defaults. Callbacks, cache size and the cancel flag are not
     * reset.
     */
    public void releaseFrameController() {
        if (mBitmapHandler != null) {
            mBitmapHandler.removeMessages(0); // MSG_GET_BITMAP
        }

        mFrameController = null;
        mFrameList.clear();

        // Clear bitmap thread
        if (mBitmapThread != null) {
            mBitmapThread.quit();
            mBitmapThread = null;
        }

        mLoop = Loop.YOYO;
        mSpeed = Speed.NORMAL;

        mTrimBegin = -1;
        mTrimEnd = -1;
        releaseTempBitmap();
        mSourceUri = null;
    }

    /**
     * Deletes only the files directly inside the temp folder. listFiles returns null when the
     * folder does not exist, and then nothing happens.
     */
    private void releaseTempBitmap() {
        File tempFolder = new File(TEMP_FOLDER_PATH);

        if (tempFolder != null) {
            File[] files = tempFolder.listFiles();
            if (files != null && files.length != 0) {
                Log.d(LOG_TAG, "[releaseTempBitmap] Delete temp files");
                for (File file : files) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Apply effect
     * 
     * @param context
     * @param presetXML
     * @param colorType
     */
    public void applyEffect(Context context, PresetXML presetXML, int colorType) {
        Log.d(LOG_TAG, "[applyEffect] context == " + context + ", presetXML == " + presetXML + ", colorType == "
                + colorType);

        ArrayList<Frame> frameList = getSelectedFrames();
        if (frameList == null) {
            Log.w(LOG_TAG, "frameList is null");
        } else {
            // Generate a bitmap
            if (mBitmapThread == null) {
                mBitmapThread = new HandlerThread("Bitmap Handler Thread");
                mBitmapThread.start();
                mBitmapHandler = new BitmapHandler(mBitmapThread.getLooper());
            }
            mBitmapHandler.removeMessages(0); // MSG_GET_BITMAP
            int frameCount = 0;
            int totalProcessFrameSize = frameList.size();
            for (Frame frame : frameList) {
                frameCount++;
                getFrameApplyHtcEffectThread(context)
                        .addGenerateEffectBitmapTask(frame, mBitmapHandler, colorType, mCacheDefaultWidth,
                                mCacheDefaultHeight,
                                totalProcessFrameSize, frameCount);
            }
        }
    }

    /**
     * Passes the color type of the finished effect to every state callback.
     */
    private void fireEffectChanged(int vhColorType) {
        Log.d(LOG_TAG, "fireSpeedChanged " + mSpeed + " " + mSpeed.ordinal());

        int nSize = mStateCallback.size();
        for (int i = 0; i < nSize; i++) {
            mStateCallback.get(i).onEffectChanged(vhColorType);
        }
    }

    /**
     * The list is copied under the lock and the callbacks run outside it, so a callback can
     * unregister itself during notification without breaking the loop and without holding the
     * lock.
     */
    private void fireApplyEffect(int lastSize, int currentSize, int allSize) {
        Log.d(LOG_TAG, "fireApplyEffect " + lastSize + " " + allSize);

        ArrayList<IFrameControllerApplyEffectCallback> callbacks;
        synchronized (mApplyEffectCallback) {
            callbacks = new ArrayList<IFrameControllerApplyEffectCallback>(mApplyEffectCallback);
        }
        int nSize = callbacks.size();
        for (int i = 0; i < nSize; i++) {
            callbacks.get(i).onApplyEffect(lastSize, currentSize, allSize);
        }
    }

    /**
     * A callback added twice is notified twice. Unregistering removes one occurrence.
     */
    public void regFrameControllerStateCallback(IFrameControllerStateCallback cb) {
        Log.d(LOG_TAG, "regFrameControllerStateCallback");
        if (cb != null && mStateCallback != null) {
            mStateCallback.add(cb);
        }
    }

    public void unregFrameControllerStateCallback(IFrameControllerStateCallback cb) {
        Log.d(LOG_TAG, "unregFrameControllerStateCallback");
        if (cb != null && mStateCallback != null) {
            mStateCallback.remove(cb);
        }
    }

    public void regFrameControllerApplyEffectCallback(IFrameControllerApplyEffectCallback ae) {
        Log.d(LOG_TAG, "regFrameControllerApplyEffectCallback");
        if (ae != null && mApplyEffectCallback != null) {
            synchronized (mApplyEffectCallback) {
                mApplyEffectCallback.add(ae);
            }
        }
    }

    public void unregFrameControllerApplyEffectCallback(IFrameControllerApplyEffectCallback ae) {
        Log.d(LOG_TAG, "unregFrameControllerStateCallback");
        if (ae != null && mApplyEffectCallback != null) {
            synchronized (mApplyEffectCallback) {
                mApplyEffectCallback.remove(ae);
            }
        }
    }

    public void regFrameControllerSaveStateChangedCallback(IFrameControllerSaveStateChanged cb) {
        Log.d(LOG_TAG, "regFrameControllerSaveStateChangedCallback");
        if (cb != null && mSaveStateCallback != null) {
            mSaveStateCallback.add(cb);
        }
    }

    public void unregFrameControllerSaveStateChangedCallback(IFrameControllerSaveStateChanged cb) {
        Log.d(LOG_TAG, "unregFrameControllerSaveStateChangedCallback");
        if (cb != null && mSaveStateCallback != null) {
            mSaveStateCallback.remove(cb);
        }
    }

    /**
     * Once set to true, the handler drops every later message until this is called again with
     * false.
     */
    public void setIsCancel(boolean isCancel) {
        this.isCancel = isCancel;
    }

    public void setSourceUri(Uri uri) {
        mSourceUri = uri;
    }

    public Uri getSourceUri() {
        return mSourceUri;
    }

     /**
      * Creates and starts the effect thread once, under the class lock. Callers after that get the
      * same thread, whatever context they pass.
      */
     public FrameApplyHtcEffectThread getFrameApplyHtcEffectThread(Context
     context) {
     synchronized (FrameController.class) {
     if (mFrameApplyHtcEffectThread == null) {
     mFrameApplyHtcEffectThread = new FrameApplyHtcEffectThread(context);
     mFrameApplyHtcEffectThread.start();
     }
     return mFrameApplyHtcEffectThread;
     } 
     } 

}
