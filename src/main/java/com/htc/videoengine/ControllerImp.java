/*
 * Plays or exports a timeline of media nodes through two pipelines, visual and audio, each run by
 * its own Handler on a schedule thread. A schedule pass advances the render pts, retires nodes,
 * prepares or seeks nodes near that pts, and collects the active nodes. It then pulls every active
 * source asynchronously, counts the callbacks down, runs the active transforms upstream-first and
 * pushes the result to the output node. checkState finishes prepare, resume and seek by polling on
 * the visual handler. Per-node bookkeeping lives in node properties under fixed negative keys.
 */
package com.htc.videoengine;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.common.VisualFormat;
import com.htc.videoengine.interfaces.IAudioOutputNode;
import com.htc.videoengine.interfaces.IAudioSourceNode;
import com.htc.videoengine.interfaces.IAudioTransformNode;
import com.htc.videoengine.interfaces.IController;
import com.htc.videoengine.interfaces.IInterpreter;
import com.htc.videoengine.interfaces.INode;
import com.htc.videoengine.interfaces.IScheduleNode;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ISuspendable;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.ITransformNode;
import com.htc.videoengine.interfaces.IVisualOutputNode;
import com.htc.videoengine.interfaces.IVisualSourceNode;
import com.htc.videoengine.interfaces.IVisualTransformNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared base for the controller: holds the schedule threads, both node maps, state flags,
 * listeners and analysis counters, and implements the graph and scheduling logic that subclasses
 * drive by changing mState and posting schedule passes.
 */
abstract class ControllerImp implements IController, ITopology {

    /**
     * Returns a process-wide unique positive ID from a shared atomic counter, so it is safe to
     * call from either schedule thread; the first call returns 1 because the counter starts at 0.
     */
    protected static int generatID() {
        return mIDGenerator.incrementAndGet();
    }

    /**
     * Records preNode as the upstream node feeding pinID of node, in a SparseArray stored on the
     * node under key -65535 and created on first use; calling again with the same pin replaces the
     * earlier upstream.
     */
    protected static void setPreNode(INode node, INode preNode, int pinID) {
        SparseArray<INode> preNodes = (SparseArray<INode>) node.getObject(-65535, null);

        if (preNodes == null) {
            preNodes = new SparseArray<INode>();
            node.setProperty(-65535, preNodes);
        }

        preNodes.put(pinID, preNode);
    }

    /**
     * Scans the node's upstream map in ascending pin order and returns the pin of the first entry
     * whose value is preNode by identity; returns -1 both when the node has no upstream map and
     * when preNode is not connected.
     */
    protected static int isPreNode(INode node, INode preNode) {
        SparseArray<INode> preNodes = (SparseArray<INode>) node.getObject(-65535, null);

        if (preNodes != null) {
            int count = preNodes.size();

            for (int i = 0; i < count; i++) {
                if (preNodes.valueAt(i) == preNode) {
                    return preNodes.keyAt(i);
                }
            }

            return -1;
        }

        return -1;
    }

    /**
     * Decides whether a transform may run in this render pass: true only when the node has at
     * least one recorded upstream and none of them is still waiting in notReadySet. A node with no
     * recorded upstream is never ready. For example, a node fed by a source and by transform T
     * returns false while T is still in the set, and true once T has run and been removed.
     */
    protected static boolean checkPreNodeReady(INode node, HashSet<ITransformNode> notReadySet) {

        boolean ready = false;
        SparseArray<INode> preNodes = (SparseArray<INode>) node.getObject(-65535, null);

        if (preNodes != null && preNodes.size() != 0) {
            ready = true;
            int count = preNodes.size();

            for (int i = 0; i < count; i++) {
                if (notReadySet.contains(preNodes.valueAt(i))) {
                    ready = false;
                    break;
                }
            }
        }

        return ready;
    }

    /**
     * Looks up the upstream node on one pin; returns null when the node has no upstream map or
     * nothing is recorded on that pin.
     */
    protected static INode getPreNode(INode node, int pinID) throws Exception {
        SparseArray<INode> preNodes = (SparseArray<INode>) node.getObject(-65535, null);
        return preNodes != null ? preNodes.get(pinID) : null;
    }

    /**
     * Drops the upstream entry for one pin; a node with no upstream map, or no entry on that pin,
     * is left unchanged.
     */
    protected static void resetPreNode(INode node, int pinID) {
        SparseArray<INode> preNodes = (SparseArray<INode>) node.getObject(-65535, null);

        if (preNodes != null) {
            preNodes.remove(pinID);
        }
    }

    /**
     * Requests a garbage collection from the runtime; the callers use it at state transitions,
     * right before the pipelines start rendering again.
     */
    protected static void gc() {
        Runtime rt = Runtime.getRuntime();

        rt.gc();
    }

    protected void changeState(State state) {
        mState = state;
    }

    /**
     * Central failure path. It logs the exception, or the current stack when none is given, then
     * forces an analysis dump and a topology dump. It then moves to Error and informs the
     * interpreter before the public error listener. Once the state is Error, checkState returns at
     * once and both render loops interrupt themselves.
     */
    protected void error(Exception e) {

        if (e != null) {
            Log.e(TAG, "[Controller] Error !! " + e.toString());
            Log.e(TAG, Log.getStackTraceString(e));
        } else {
            Log.e(TAG, "[Controller] Error !! without exception");

            StackTraceElement[] elements = Thread.currentThread().getStackTrace();

            for (StackTraceElement ste : elements) {
                Log.e(TAG, "  " + ste.toString());
            }
        }

        dumpAnalysisInfoImp(true);
        dumpTopology();

        // State change and interpreter notification happen under mLock so they cannot interleave
        // with the state handling inside checkState; the listener is called separately under
        // mListenerLock.
        synchronized (mLock) {
            changeState(State.Error);
            mException = e;
            mInterpreter.onError(ControllerImp.this, mException);
        }

        synchronized (mListenerLock) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(ControllerImp.this, mException);
            }
        }
    }

    /**
     * Writes the visual or audio analysis summary, depending on which schedule thread is calling,
     * at most once every 5000 ms unless force is set. A call from any other thread writes nothing.
     * Each pipeline has its own timestamp and StringBuilder, so the two threads never share a
     * builder.
     */
    protected void dumpAnalysisInfoImp(boolean force) {
        long current = SystemClock.elapsedRealtime();

        if (mVisualScheduleThread != null && Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            if (current - mAnalysisVisualInfoDumpTime > 5 * 1000 || force) {
                mAnalysisVisualInfoDumpTime = current;
                Common.dumpVisualAnalysisInfo(mAnalysisInfo, mVisualDumpAnalysisInfoBuilder, true, false);
            }
        } else if (mAudioScheduleThread != null && Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            if (current - mAnalysisAudioInfoDumpTime > 5 * 1000 || force) {
                mAnalysisAudioInfoDumpTime = current;
                Common.dumpAudioAnalysisInfo(mAnalysisInfo, mAudioDumpAnalysisInfoBuilder, true, false);
            }
        }
    }

    /**
     * A node is in range when the pipeline's render pts lies in the half-open window [start, start
     * + duration), where start is the long under key -65536. For example, with start 2,000,000 and
     * duration 3,000,000, pts 4,999,999 is in range and 5,000,000 is out. A node whose media type
     * is neither visual nor audio always counts as out of range.
     */
    private boolean isOutOfRange(IScheduleNode node) {
        boolean outOfRange = true;

        Common.MediaType mediaType = node.getMediaType();
        long pts;

        if (mediaType == Common.MediaType.Visual) {
            pts = mVisualRenderPts;
        } else if (mediaType == Common.MediaType.Audio) {
            pts = mAudioRenderPts;
        } else {
            return outOfRange;
        }

        long start = node.getLong(-65536, 0);
        long end = start + node.getDuration();

        if (start <= pts && pts < end) {
            outOfRange = false;
        }

        return outOfRange;
    }

    /**
     * Decides whether the interpreter may retire a node: nodes inside their window are kept. A
     * node of an unknown media type is always retirable.
     */
    private boolean canRetired(IScheduleNode node) {
        boolean retired = true;

        Common.MediaType mediaType = node.getMediaType();
        long pts;

        if (mediaType == Common.MediaType.Visual) {
            pts = mVisualRenderPts;
        } else if (mediaType == Common.MediaType.Audio) {
            pts = mAudioRenderPts;
        } else {
            return retired;
        }

        long start = node.getLong(-65536, 0);
        long end = start + node.getDuration();

        if (start <= pts && pts < end) {
            retired = false;
        } else if (node.getNodeType() == Common.NodeType.Source && end > pts && start - pts <= Long.MAX_VALUE) {
            retired = false;
        }

        return retired;
    }

    /**
     * A node can be preloaded when its start offset lies strictly after the current render pts of
     * its pipeline, so handleNode prepares it ahead of time instead of waiting until it enters its
     * window.
     */
    private boolean canPreload(IScheduleNode node) {
        Common.MediaType mediaType = node.getMediaType();
        long pts;

        if (mediaType == Common.MediaType.Visual) {
            pts = mVisualRenderPts;
        } else if (mediaType == Common.MediaType.Audio) {
            pts = mAudioRenderPts;
        } else {
            // A node of an unknown media type is measured against the visual clock.
            pts = mVisualRenderPts;
        }

        return (node.getLong(-65536, 0) - pts) < Long.MAX_VALUE && node.getLong(-65536, 0) > pts;
    }

    /**
     * Reports whether every source in both maps that has been marked for preparation under key
     * -65534 has reached the Prepared state. A source that has never been marked does not block.
     * The method returns false at the first marked source that is not yet Prepared, and returns
     * true only after both maps are scanned; empty maps give true.
     */
    private boolean isPrepared() {

        boolean prepared = false;
        boolean notReady = false;

        synchronized (mVNodeMap) {
            for (int i = 0, size = mVNodeMap.size(); i < size; i++) {
                IScheduleNode node = mVNodeMap.valueAt(i);

                if (node.getNodeType() == Common.NodeType.Source) {
                    if (node.getBoolean(-65534, false) && ((ISourceNode) node).getState() != ISourceNode.State.Prepared) {
                        notReady = true;
                    } else {
                        notReady = false;
                    }

                    if (notReady) {
                        return prepared;
                    }
                }
            }
        }

        // A false from the visual scan has already returned, so the audio scan is reached only
        // when every marked visual source was Prepared.
        if (notReady) {
            return prepared;
        }

        synchronized (mANodeMap) {
            for (int i = 0, size = mANodeMap.size(); i < size; i++) {
                IScheduleNode node = mANodeMap.valueAt(i);

                if (node.getNodeType() == Common.NodeType.Source) {
                    if (node.getBoolean(-65534, false) && ((ISourceNode) node).getState() != ISourceNode.State.Prepared) {
                        notReady = true;
                    } else {
                        notReady = false;
                    }

                    if (notReady) {
                        return prepared;
                    }
                }
            }
            prepared = true;
        }

        return prepared;
    }

    /**
     * Fills retiredList with IDs the interpreter should release, and must run on one of the two
     * schedule threads to pick a node map. Out-of-range nodes are added directly. In-range
     * critical-resource nodes are sorted by start offset, then by ID, and only the first
     * mVisualCriticalResourceMax or mAudioCriticalResourceMax stay; the rest are retired too. For
     * example, with a cap of 2 and four critical visual nodes, the two earliest are kept and the
     * other two are retired.
     */
    private void getRetiredNodes(List<Integer> retiredList) {
        retiredList.clear();
        ArrayList<IScheduleNode> citicalList = null;
        int count = Integer.MAX_VALUE;
        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            citicalList = mVCiticalList;
            citicalList.clear();
            synchronized (mVNodeMap) {
                for (int i = 0, size = mVNodeMap.size(); i < size; i++) {
                    IScheduleNode node = mVNodeMap.valueAt(i);

                    if (canRetired(node)) {
                        retiredList.add(node.getID());
                    } else if (node.isCriticalResource()) {
                        citicalList.add(node);
                    }
                }
            }
            count = mVisualCriticalResourceMax;
        } else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            citicalList = mACiticalList;
            citicalList.clear();
            synchronized (mANodeMap) {
                for (int i = 0, size = mANodeMap.size(); i < size; i++) {
                    IScheduleNode node = mANodeMap.valueAt(i);

                    if (canRetired(node)) {
                        retiredList.add(node.getID());
                    } else if (node.isCriticalResource()) {
                        citicalList.add(node);
                    }
                }
            }
            count = mAudioCriticalResourceMax;
        }
        // Walks the sorted critical list, using count as a budget that is spent on the earliest
        // nodes; once it reaches 0, each later node is retired. With the audio cap of
        // Integer.MAX_VALUE, no audio node is retired this way.
        if (citicalList != null) {
            Collections.sort(citicalList, mNodeComparator);
            int size = citicalList.size();
            for (int index = 0; index < size; index++) {
                IScheduleNode node = citicalList.get(index);
                if (count == 0) {
                    retiredList.add(node.getID());
                } else {
                    --count;
                }
            }
        }
    }

    /**
     * Propagates a format change downstream. It takes each changed transform off the work list,
     * finds every visual transform that has it as upstream on some pin, calls updateInput on that
     * pin, and queues the downstream transform in turn. The loop ends when the list drains, after
     * the change has travelled through every reachable downstream transform.
     */
    protected void updatePostNode(LinkedList<IVisualTransformNode> list) {
        while (!list.isEmpty()) {
            IVisualTransformNode visualTransformNode = list.pop();

            VisualFormat outputFormat = visualTransformNode.getOutputFormat();
            VisualFormat format = new VisualFormat(outputFormat);
            // A transform that reports a zero width or height takes the size of the visual output
            // node's input format, so downstream inputs always see real dimensions. For example, 0
            // x 0 with a 1280 x 720 output becomes 1280 x 720.
            if (format.getWidth() == 0 || format.getHeight() == 0) {
                format.setWidth(mVisualOutputNode.getInputFormat().getWidth());
                format.setHeight(mVisualOutputNode.getInputFormat().getHeight());
            }
            synchronized (mVNodeMap) {
                for (int i = 0, size = mVNodeMap.size(); i < size; i++) {
                    IScheduleNode node = mVNodeMap.valueAt(i);

                    if (node.getNodeType() == Common.NodeType.Transform) {
                        IVisualTransformNode visaulTransform = (IVisualTransformNode) node;
                        try {
                            List<Integer> mPins = new ArrayList<Integer>(10);
                            visaulTransform.getConnectedPins(mPins);
                            int s = mPins.size();
                            for (int index = 0; index < s; index++) {
                                int pinID = mPins.get(index);
                                INode preNode = getPreNode(node, pinID);
                                if (preNode == visualTransformNode) {
                                    visaulTransform.updateInput(pinID, format);
                                    list.add(visaulTransform);
                                }

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            error(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts preparing one node, which starts playback at seekTime microseconds into it. Sources
     * prepare asynchronously: a listener records the time taken, updates downstream formats and
     * calls checkState, and errors are posted to the pipeline's handler. Transforms prepare
     * synchronously. Any node type outside the four handled here throws.
     */
    private void prepareNode(IScheduleNode node, long seekTime) throws Exception {
        if (Common.isVisualSource(node)) {
            final long begin = SystemClock.elapsedRealtime();
            final IVisualSourceNode visualSourceNode = (IVisualSourceNode) node;
            final VisualFormat format = visualSourceNode.getOutputFormat();

            OutputTexture outputTexture = new OutputTexture();

            // Texture format 2 gets an OES texture and format 1 a 2D texture sized from the
            // source's format; any other value throws before the node is touched. The GLHelper
            // path is used from API 17 (JELLY_BEAN_MR1) and GLHelper10 below it.
            if (format.getTextureFormat() == 2) {
                outputTexture.mTextureFormat = 2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    outputTexture.mTextureID = mGL.createTextureOES();
                } else {
                    outputTexture.mTextureID = mGL10.createTextureOES();
                }
            } else if (format.getTextureFormat() == 1) {
                outputTexture.mTextureFormat = 1;
                outputTexture.mPixelFormat = format.getPixelFormat();
                outputTexture.mWidth = format.getWidth();
                outputTexture.mHeight = format.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    outputTexture.mTextureID = mGL.createTexture2D(outputTexture.mPixelFormat, outputTexture.mWidth, outputTexture.mHeight);
                } else {
                    outputTexture.mTextureID = mGL10.createTexture2D(outputTexture.mPixelFormat, outputTexture.mWidth, outputTexture.mHeight);
                }
            } else {
                throw new Common.CommonException("Unsupport texture format", -1);
            }

            // The texture is stored on the node under key -65533 so the visual render can bind it
            // as an input later. The -65534 flag is set before prepare() starts, so handleNode
            // does not prepare it again and isPrepared waits for it.
            visualSourceNode.setProperty(-65533, outputTexture);
            visualSourceNode.setOutputBuffer(outputTexture.mTextureID);
            visualSourceNode.setProperty(-65534, true);
            visualSourceNode.init();

            // The listener is installed before prepare() is called, so a completion reported from
            // inside prepare() still reaches it; each callback unregisters it, so it fires only
            // once per prepare.
            visualSourceNode.setOnPreparedListener(new ISourceNode.OnPreparedListener() {

                @Override
                public void onPrepared(ISourceNode that) {
                    final long spend = SystemClock.elapsedRealtime() - begin;
                    Common.addTimeInfo(mAnalysisInfo.mVisualPrepareInfo, spend, that.getName(), seekTime);

                    visualSourceNode.setOnPreparedListener(null);

                    // Format updates run on the visual schedule thread under the mVNodeMap lock,
                    // not on the thread that reported preparation. Only after the downstream
                    // transforms have taken the source's real output format does checkState get a
                    // chance to finish the transition.
                    mVisualScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            LinkedList<IVisualTransformNode> list = new LinkedList<IVisualTransformNode>();
                            synchronized (mVNodeMap) {
                                for (int i = 0, size = mVNodeMap.size(); i < size; i++) {
                                    IScheduleNode node = mVNodeMap.valueAt(i);

                                    if (node.getNodeType() == Common.NodeType.Transform) {
                                        IVisualTransformNode visaulTransform = (IVisualTransformNode) node;
                                        try {
                                            List<Integer> pins = new ArrayList<Integer>(10);
                                            visaulTransform.getConnectedPins(pins);
                                            int s = pins.size();

                                            for (int index = 0; index < s; index++) {
                                                int pinID = pins.get(index);
                                                INode preNode = getPreNode(node, pinID);

                                                if (preNode == visualSourceNode) {
                                                    visaulTransform.updateInput(pinID, visualSourceNode.getOutputFormat());
                                                    list.add(visaulTransform);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            error(e);
                                        }
                                    }
                                }
                            }

                            updatePostNode(list);
                            checkState();
                        }
                    });
                }

                @Override
                public void onPrepareError(ISourceNode that, final Exception e) {
                    Log.e(TAG, "    [Controller] Preload error visual source (" + visualSourceNode.getName() + ", " + visualSourceNode.getID() + ") ");

                    visualSourceNode.setOnPreparedListener(null);

                    e.printStackTrace();

                    mVisualScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            visualSourceNode.prepare(seekTime);

        } else if (Common.isVisualTransform(node)) {
            // A visual transform's output is targeted at the visual output node's input format.
            // Its prepare() returns synchronously, so the elapsed time is recorded right away.
            final long begin = SystemClock.elapsedRealtime();
            IVisualTransformNode visualTransformNode = (IVisualTransformNode) node;

            visualTransformNode.setProperty(-65534, true);
            visualTransformNode.setTargetOutputFormat(mVisualOutputNode.getInputFormat());
            visualTransformNode.prepare();

            final long spend = SystemClock.elapsedRealtime() - begin;

            Common.addTimeInfo(mAnalysisInfo.mVisualPrepareInfo, spend, node.getName(), seekTime);
        } else if (Common.isAudioSource(node)) {
            final long begin = SystemClock.elapsedRealtime();
            final IAudioSourceNode audioSourceNode = (IAudioSourceNode) node;

            // The audio source is told to produce the audio output node's input format before
            // init(), so every pulled buffer already matches the output frame size that the pull
            // callback checks.
            audioSourceNode.setOutputFormat(mAudioOutputNode.getInputFormat());
            audioSourceNode.setProperty(-65534, true);
            audioSourceNode.init();
            // Audio sources have no downstream format to update, so a successful prepare only
            // records the time taken and calls checkState.
            audioSourceNode.setOnPreparedListener(new ISourceNode.OnPreparedListener() {

                @Override
                public void onPrepared(ISourceNode that) {
                    final long spend = SystemClock.elapsedRealtime() - begin;
                    Common.addTimeInfo(mAnalysisInfo.mAudioPrepareInfo, spend, that.getName(), seekTime);

                    audioSourceNode.setOnPreparedListener(null);
                    checkState();
                }

                @Override
                public void onPrepareError(ISourceNode that, final Exception e) {
                    Log.e(TAG, "    [Controller] Preload error audio source (" + audioSourceNode.getName() + ", " + audioSourceNode.getID() + ") ");

                    audioSourceNode.setOnPreparedListener(null);

                    e.printStackTrace();

                    mAudioScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            audioSourceNode.prepare(seekTime);
        } else if (Common.isAudioTransform(node)) {
            final long begin = SystemClock.elapsedRealtime();
            IAudioTransformNode audioTransformNode = (IAudioTransformNode) node;

            // An audio transform's output is targeted at the audio output node's input format and
            // prepared synchronously.
            audioTransformNode.setTargetOutputFormat(mAudioOutputNode.getInputFormat());
            audioTransformNode.setProperty(-65534, true);
            audioTransformNode.prepare();

            final long spend = SystemClock.elapsedRealtime() - begin;

            Common.addTimeInfo(mAnalysisInfo.mAudioPrepareInfo, spend, node.getName(), seekTime);
        } else {
            throw new Common.CommonException("Not support node", -1);
        }
    }

    /**
     * Brings a suspended node back, mirroring prepareNode: sources get a new output texture or
     * output format, their -65534 flag, and an asynchronous completion path. Visual transforms
     * resume without touching formats. Unlike prepareNode there is no init(), and audio transforms
     * and any other node type throw.
     */
    protected void resumeNode(IScheduleNode node) throws Exception {
        if (Common.isVisualSource(node)) {
            final long begin = SystemClock.elapsedRealtime();
            final IVisualSourceNode visualSourceNode = (IVisualSourceNode) node;
            final ISuspendable suspendableNode = (ISuspendable) node;
            final VisualFormat format = visualSourceNode.getOutputFormat();

            OutputTexture outputTexture = new OutputTexture();

            if (format.getTextureFormat() == 2) {
                outputTexture.mTextureFormat = 2;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    outputTexture.mTextureID = mGL.createTextureOES();
                } else {
                    outputTexture.mTextureID = mGL10.createTextureOES();
                }
            } else if (format.getTextureFormat() == 1) {
                outputTexture.mTextureFormat = 1;
                outputTexture.mPixelFormat = format.getPixelFormat();
                outputTexture.mWidth = format.getWidth();
                outputTexture.mHeight = format.getHeight();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    outputTexture.mTextureID = mGL.createTexture2D(outputTexture.mPixelFormat, outputTexture.mWidth, outputTexture.mHeight);
                } else {
                    outputTexture.mTextureID = mGL10.createTexture2D(outputTexture.mPixelFormat, outputTexture.mWidth, outputTexture.mHeight);
                }
            } else {
                throw new Common.CommonException("Unsupport texture format", -1);
            }

            visualSourceNode.setProperty(-65533, outputTexture);
            visualSourceNode.setOutputBuffer(outputTexture.mTextureID);
            visualSourceNode.setProperty(-65534, true);

            // Resume completion for a visual source repeats the prepare path: on the visual
            // schedule thread it pushes the source's output format into each directly connected
            // transform, spreads the change downstream, then calls checkState.
            suspendableNode.setOnResumedListener(new ISuspendable.OnResumedListener() {

                @Override
                public void onResumed(ISourceNode that) {
                    final long spend = SystemClock.elapsedRealtime() - begin;

                    suspendableNode.setOnResumedListener(null);
                    mVisualScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            LinkedList<IVisualTransformNode> list = new LinkedList<IVisualTransformNode>();
                            synchronized (mVNodeMap) {
                                for (int i = 0, size = mVNodeMap.size(); i < size; i++) {
                                    IScheduleNode node = mVNodeMap.valueAt(i);

                                    if (node.getNodeType() == Common.NodeType.Transform) {
                                        IVisualTransformNode visaulTransform = (IVisualTransformNode) node;
                                        try {
                                            List<Integer> pins = new ArrayList<Integer>(10);
                                            visaulTransform.getConnectedPins(pins);
                                            int s = pins.size();

                                            for (int index = 0; index < s; index++) {
                                                int pinID = pins.get(index);
                                                INode preNode = getPreNode(node, pinID);

                                                if (preNode == visualSourceNode) {
                                                    visaulTransform.updateInput(pinID, visualSourceNode.getOutputFormat());
                                                    list.add(visaulTransform);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            error(e);
                                        }
                                    }
                                }
                            }

                            updatePostNode(list);
                            checkState();
                        }
                    });
                }

                @Override
                public void onResumeError(ISourceNode that, final Exception e) {
                    Log.e(TAG, "    [Controller] Resume error visual source (" + visualSourceNode.getName() + ", " + visualSourceNode.getID() + ") ");

                    suspendableNode.setOnResumedListener(null);

                    e.printStackTrace();

                    mVisualScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            // Listener, texture and flag are all in place before resume() is called, so an early
            // completion finds everything ready.
            suspendableNode.resume();

        } else if (Common.isAudioSource(node)) {
            final long begin = SystemClock.elapsedRealtime();
            final IAudioSourceNode audioSourceNode = (IAudioSourceNode) node;
            final ISuspendable suspendableNode = (ISuspendable) node;

            // The audio output format is set again before resuming, so the resumed source produces
            // buffers that match the output frame size.
            audioSourceNode.setOutputFormat(mAudioOutputNode.getInputFormat());
            audioSourceNode.setProperty(-65534, true);

            suspendableNode.setOnResumedListener(new ISuspendable.OnResumedListener() {

                @Override
                public void onResumed(ISourceNode that) {
                    final long spend = SystemClock.elapsedRealtime() - begin;

                    suspendableNode.setOnResumedListener(null);
                    checkState();
                }

                @Override
                public void onResumeError(ISourceNode that, final Exception e) {
                    Log.e(TAG, "    [Controller] Resume error audio source (" + audioSourceNode.getName() + ", " + audioSourceNode.getID() + ") ");

                    suspendableNode.setOnResumedListener(null);

                    e.printStackTrace();

                    mAudioScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            suspendableNode.resume();
        } else if (Common.isVisualTransform(node)) {
            final long begin = SystemClock.elapsedRealtime();
            final IVisualTransformNode visualTransformNode = (IVisualTransformNode) node;
            ISuspendable suspendableNode = (ISuspendable) node;

            // For visual transforms a successful resume takes no further action; only errors are
            // routed to error().
            suspendableNode.setOnResumedListener(new ISuspendable.OnResumedListener() {

                @Override
                public void onResumed(ISourceNode that) {
                    final long spend = SystemClock.elapsedRealtime() - begin;
                }

                @Override
                public void onResumeError(ISourceNode that, final Exception e) {
                    Log.e(TAG, "    [Controller] Resume error visual trabsform node (" + visualTransformNode.getName() + ", " + visualTransformNode.getID() + ") ");

                    e.printStackTrace();

                    // The Handler is built on whichever thread delivers the resume error and binds
                    // to that thread's Looper, so error() runs there rather than on the visual
                    // schedule thread.
                    Handler handler = new Handler();
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            suspendableNode.resume();

        } else {
            throw new Common.CommonException("Not support node", -1);
        }
    }

    /**
     * Starts an asynchronous seek of a source to seekTime microseconds into it. Completion records
     * the time taken and calls checkState; errors are posted to the pipeline's handler.
     */
    private void seekNode(final ISourceNode node, final long seekTime) throws Exception {

        if (Common.isVisualSource(node)) {
            final long begin = SystemClock.elapsedRealtime();

            ((IVisualSourceNode) node).setOnSeekCompleteListener(new ISourceNode.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(ISourceNode that, long pts) {
                    final long spend = SystemClock.elapsedRealtime() - begin;
                    Common.addTimeInfo(mAnalysisInfo.mVisualSeekInfo, spend, that.getName(), seekTime);
                    node.setOnSeekCompleteListener(null);
                    checkState();
                }

                @Override
                public void onSeekError(ISourceNode that, final Exception e) {
                    Log.e(TAG, "  [Controller] Seek error visual source (" + node.getName() + ", " + node.getID() + ")");

                    node.setOnSeekCompleteListener(null);

                    e.printStackTrace();

                    mVisualScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            // Any pending drop-frame target is cleared before seeking, so pulls after the seek are
            // not held back by a position from before it.
            node.removeProperty(-65531);
            node.seekTo(seekTime);
        } else if (Common.isAudioSource(node)) {
            final long begin = SystemClock.elapsedRealtime();

            ((IAudioSourceNode) node).setOnSeekCompleteListener(new ISourceNode.OnSeekCompleteListener() {

                @Override
                public void onSeekComplete(ISourceNode that, long pts) {
                    final long spend = SystemClock.elapsedRealtime() - begin;
                    Common.addTimeInfo(mAnalysisInfo.mAudioSeekInfo, spend, that.getName(), seekTime);

                    node.setOnSeekCompleteListener(null);
                    checkState();
                }

                @Override
                public void onSeekError(ISourceNode that, final Exception e) {
                    Log.e(TAG, "   [Controller] Seek error audio source (" + node.getName() + ", " + node.getID() + ")");

                    node.setOnSeekCompleteListener(null);

                    e.printStackTrace();

                    mAudioScheduleHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            // Buffers held from an earlier audio pull are dropped before seeking, so the next pull
            // fetches data for the new position instead of repeating the old one.
            node.removeProperty(-65532);
            node.seekTo(seekTime);
        } else {
            throw new Common.CommonException("Not support node", -1);
        }
    }

    /**
     * Applies the per-pass rules for one node. Returns false when it has just started an
     * asynchronous prepare or seek for a source, or a preload prepare for a transform, and true
     * otherwise, including after an in-range transform is prepared or cleaned.
     */
    protected boolean handleNode(IScheduleNode node) throws Exception {

        if (Common.isVisualSource(node)) {
            IVisualSourceNode visualSourceNode = (IVisualSourceNode) node;

            // Future visual source: prepare it at offset 0 if not yet marked. If it is already
            // Prepared but has been moved away from 0, seek it back to 0 so it is ready when its
            // window begins.
            if (canPreload(node)) {
                if (!node.getBoolean(-65534, false)) {
                    prepareNode(visualSourceNode, 0);
                    return false;
                }
                if (visualSourceNode.getState() == ISourceNode.State.Prepared && isOutOfRange(visualSourceNode) && visualSourceNode.needSeek(0)) {
                    seekNode(visualSourceNode, 0);
                    return false;
                }
            } else if (!isOutOfRange(node)) {
                // In range: the seek target is the render pts relative to the node's start. For
                // example, render pts 7,000,000 and start 5,000,000 give 2,000,000.
                long seekTime = mVisualRenderPts - visualSourceNode.getLong(-65536, 0);

                if (!node.getBoolean(-65534, false)) {
                    prepareNode(visualSourceNode, seekTime);
                    return false;
                }

                // During a seek pass the source seeks exactly. During playback it seeks only when
                // it has fallen behind enough that needDropFrame reports true for a 500,000 lead.
                if (visualSourceNode.needSeek(seekTime)) {
                    if (mSeek) {
                        seekNode(visualSourceNode, seekTime);
                        return false;
                    } else if (visualSourceNode.needDropFrame(seekTime, 500000L)) {
                        // The source jumps 500,000 ahead, capped at its duration. For example,
                        // seekTime 2,000,000 with duration 10,000,000 gives 2,500,000. That target
                        // is stored under -65531 so pullVisualSource reports NotReady until the
                        // render clock reaches it, and the jump counts as one dropped frame.
                        long pts = Math.min(500000L + seekTime, visualSourceNode.getDuration());
                        seekNode(visualSourceNode, pts);
                        visualSourceNode.setProperty(-65531, pts);
                        mAnalysisInfo.mVisualDropFrameCount++;
                        return false;
                    }
                }
            }
        } else if (Common.isAudioSource(node)) {
            IAudioSourceNode audioSourceNode = (IAudioSourceNode) node;

            if (canPreload(node)) {
                if (!node.getBoolean(-65534, false)) {
                    prepareNode(audioSourceNode, 0);
                    return false;
                }
                if (audioSourceNode.getState() == ISourceNode.State.Prepared && isOutOfRange(audioSourceNode) && audioSourceNode.needSeek(0)) {
                    seekNode(audioSourceNode, 0);
                    return false;
                }
            } else if (!isOutOfRange(node)) {
                long seekTime = mAudioRenderPts - audioSourceNode.getLong(-65536, 0);

                if (!node.getBoolean(-65534, false)) {
                    prepareNode(audioSourceNode, seekTime);
                    return false;
                }

                // Audio sources never skip ahead during playback; they seek only while a seek pass
                // is running.
                if (audioSourceNode.needSeek(seekTime) && mSeek) {
                    seekNode(audioSourceNode, seekTime);
                    return false;
                }
            }
        } else if (Common.isVisualTransform(node)) {

            IVisualTransformNode visualTransformNode = (IVisualTransformNode) node;

            // Transforms are prepared ahead of their window when they start in the future. Once in
            // range, an unprepared one is prepared and a prepared one is cleaned during a seek
            // pass so it holds no state from before the seek.
            if (canPreload(node)) {
                if (!node.getBoolean(-65534, false)) {
                    prepareNode(node, 0);
                    return false;
                }
            } else if (!isOutOfRange(node)) {
                if (!node.getBoolean(-65534, false)) {
                    prepareNode(visualTransformNode, 0);
                } else if (mSeek) {
                    visualTransformNode.clean();
                }
            }
        } else if (Common.isAudioTransform(node)) {

            IAudioTransformNode audioTransformNode = (IAudioTransformNode) node;

            if (canPreload(node)) {
                if (!node.getBoolean(-65534, false)) {
                    prepareNode(node, 0);
                    return false;
                }
            } else if (!isOutOfRange(node)) {
                if (!node.getBoolean(-65534, false)) {
                    prepareNode(audioTransformNode, 0);
                } else if (mSeek) {
                    audioTransformNode.clean();
                }
            }
        }

        return true;
    }

    /**
     * Completes pending transitions asynchronously on the visual schedule thread, and does nothing
     * once in Error. Preparing and Resuming, or a seek in a playing state, finish only when
     * isPrepared is true and both pipelines have set their processed flag. Until then the check is
     * re-posted every 100 ms, and after 10000 ms since mWaitTimestamp the controller fails.
     */
    protected void checkState() {
        if (mState == State.Error) {
            return;
        }
        mVisualScheduleHandler.post(new Runnable() {

            @Override
            public void run() {
                synchronized (mLock) {
                    // Preparing completes by switching to Prepared, informing the interpreter and
                    // then notifying the public listener.
                    if (mState == State.Preparing) {
                        boolean prepared = isPrepared();

                        if (prepared && mVisualProcessed && mAudioProcessed) {
                            final long spend = SystemClock.elapsedRealtime() - mWaitTimestamp;
                            Log.d(TAG, "[Controller] Prepared end, spend: " + spend + "ms");

                            changeState(State.Prepared);

                            mInterpreter.onPrepared(ControllerImp.this);

                            // In playback mode the public prepared callback waits for a first
                            // visual frame: a 5 ms poll runs until mVisualFrameAvailable is set,
                            // and stops without notifying if the state leaves Prepared. Both
                            // pipelines are scheduled so that the first frame gets rendered. In
                            // export mode the listener is told at once.
                            if (!mExport) {
                                mVisualScheduleHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mState == State.Prepared && mVisualFrameAvailable) {
                                            synchronized (mListenerLock) {
                                                if (mOnPreparedListener != null) {
                                                    mOnPreparedListener.onPrepared(ControllerImp.this);
                                                }
                                            }
                                        } else if (mState == State.Prepared && !mVisualFrameAvailable) {
                                            mVisualScheduleHandler.postDelayed(this, 5);
                                        }
                                    }
                                }, 5);

                                gc();
                                scheduleVisual(0);
                                scheduleAudio(0);
                            } else {
                                gc();

                                synchronized (mListenerLock) {
                                    if (mOnPreparedListener != null) {
                                        mOnPreparedListener.onPrepared(ControllerImp.this);
                                    }
                                }
                            }

                        } else if (SystemClock.elapsedRealtime() - mWaitTimestamp < 10000L) {
                            // Not ready yet and under the 10000 ms budget: check again in 100 ms.
                            // For example, a wait that began 9950 ms ago gets one more check,
                            // which then times out.
                            mVisualScheduleHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    checkState();
                                }
                            }, 100);
                        } else {

                            // Past the budget the wait is logged and turned into an error, moving
                            // the controller to Error.
                            Log.w(TAG, "[Controller] waste " + (SystemClock.elapsedRealtime() - mWaitTimestamp) + "ms > timeout = 10000");

                            error(new Common.CommonException("Seek timeout", -1));
                        }
                    } else if (mState == State.Resuming) {
                        // Resuming ends in PlaybackCompleted when the current position is at or
                        // past the interpreter's duration, otherwise in Paused. If the duration
                        // cannot be read, it falls back to Paused.
                        boolean prepared = isPrepared();
                        if (prepared && mVisualProcessed && mAudioProcessed) {
                            final long spend = SystemClock.elapsedRealtime() - mWaitTimestamp;
                            Log.d(TAG, "[Controller] Resumed end, spend: " + spend + "ms");

                            try {
                                if (mCurrentPosition >= mInterpreter.getDuration()) {
                                    changeState(State.PlaybackCompleted);
                                } else {
                                    changeState(State.Paused);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                changeState(State.Paused);
                            }
                            mInterpreter.onResumed(ControllerImp.this);

                            if (!mExport) {
                                mVisualScheduleHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (mState == State.Paused && mVisualFrameAvailable) {
                                            synchronized (mListenerLock) {
                                                if (mOnResumedListener != null) {
                                                    mOnResumedListener.onResumed(ControllerImp.this);
                                                }
                                            }
                                        } else if (mState == State.Paused && !mVisualFrameAvailable) {
                                            mVisualScheduleHandler.postDelayed(this, 5);
                                        }
                                    }
                                }, 5);

                                // The wall-clock base is reset in microseconds and paired with the
                                // current position, so the next Started pass computes its pts from
                                // here and not from the time spent waiting.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    mStartTimestamp = SystemClock.elapsedRealtimeNanos() / 1000;
                                } else {
                                    mStartTimestamp = SystemClock.elapsedRealtime() * 1000;
                                }
                                mStartPosition = mCurrentPosition;

                                gc();
                                scheduleVisual(0);
                                scheduleAudio(0);
                            } else {
                                gc();

                                synchronized (mListenerLock) {
                                    if (mOnResumedListener != null) {
                                        mOnResumedListener.onResumed(ControllerImp.this);
                                    }
                                }
                            }

                        } else if (SystemClock.elapsedRealtime() - mWaitTimestamp < 10000L) {
                            mVisualScheduleHandler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    checkState();
                                }
                            }, 100);
                        } else {

                            Log.w(TAG, "[Controller] waste " + (SystemClock.elapsedRealtime() - mWaitTimestamp) + "ms > timeout = 10000");

                            error(new Common.CommonException("Seek timeout", -1));
                        }
                    } else if (mState == State.Prepared || mState == State.Started || mState == State.Paused || mState == State.PlaybackCompleted) {

                        // In Prepared, Started, Paused or PlaybackCompleted, only a pending seek
                        // needs finishing; without mSeek this pass does nothing.
                        if (mSeek) {
                            boolean prepared = isPrepared();
                            if (prepared && mVisualProcessed && mAudioProcessed) {
                                final long spend = SystemClock.elapsedRealtime() - mWaitTimestamp;
                                Log.d(TAG, "[Controller] Seek end, PTS: " + mCurrentPosition / 1000.0f + "ms, spend: " + spend + "ms");

                                // Clearing mSeek before notifying and rescheduling switches both
                                // schedule loops from their seek branch back to normal pulling and
                                // rendering.
                                mSeek = false;

                                synchronized (mListenerLock) {
                                    if (mOnSeekCompleteListener != null) {
                                        mOnSeekCompleteListener.onSeekComplete(ControllerImp.this);
                                    }
                                }

                                // The clock is rebased on the seek position, so playback resumes
                                // from where the seek landed. For example, after seeking to
                                // 3,000,000 the next Started pass computes 3,000,000 plus the
                                // elapsed microseconds times the output rate.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    mStartTimestamp = SystemClock.elapsedRealtimeNanos() / 1000;
                                } else {
                                    mStartTimestamp = SystemClock.elapsedRealtime() * 1000;
                                }
                                mStartPosition = mCurrentPosition;

                                gc();
                                scheduleVisual(0);
                                scheduleAudio(0);

                            } else if (SystemClock.elapsedRealtime() - mWaitTimestamp < 10000L) {
                                mVisualScheduleHandler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        checkState();
                                    }
                                }, 100);
                            } else {

                                Log.w(TAG, "[Controller] waste " + (SystemClock.elapsedRealtime() - mWaitTimestamp) + "ms > timeout = 10000");

                                error(new Common.CommonException("Seek timeout", -1));
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Blocks the calling thread while the state is Started, polling every 5 ms until each present
     * output node has produced a frame. The wait stops early when the state changes, and the time
     * spent is logged only if it actually had to wait.
     */
    protected void waitFrameAvailable() throws InterruptedException {
        final long begin = SystemClock.elapsedRealtime();
        if (mState == State.Started) {
            boolean wait = false;
            while (mState == State.Started) {
                // With both outputs present both flags are needed; with only a visual output only
                // the visual flag is checked; otherwise only the audio flag is checked.
                if (mVisualOutputNode != null && mAudioOutputNode != null) {
                    if (!mVisualFrameAvailable || !mAudioFrameAvailable) {
                        wait = true;
                        Log.d(TAG, "[Controller] waiting frame available");
                        Thread.sleep(5);
                    } else {
                        break;
                    }
                } else if (mVisualOutputNode != null) {
                    if (!mVisualFrameAvailable) {
                        wait = true;
                        Log.d(TAG, "[Controller] waiting frame available");
                        Thread.sleep(5);
                    } else {
                        break;
                    }
                } else {
                    if (!mAudioFrameAvailable) {
                        wait = true;
                        Log.d(TAG, "[Controller] waiting frame available");
                        Thread.sleep(5);
                    } else {
                        break;
                    }
                }
            }

            if (mState != State.Started) {
                Log.d(TAG, "[Controller] wait frame available, state is not Started, state: " + mState.toString());
            }

            if (wait) {
                final long spend = SystemClock.elapsedRealtime() - begin;
                Log.d(TAG, "[Controller] frame available spend: " + spend + "ms");
            }
        }
    }

    /**
     * Queues a visual schedule pass now or after delayMillis. The counter is increased under the
     * handler's lock so the pass can tell when several requests have piled up.
     */
    protected void scheduleVisual(int delayMillis) {
        synchronized (mVisualScheduleHandler) {
            ++mVisualScheduleCount;
            if (delayMillis == 0) {
                mVisualScheduleHandler.post(mVisualSchedule);
            } else {
                mVisualScheduleHandler.postDelayed(mVisualSchedule, delayMillis);
            }
        }
    }

    /**
     * Pulls one frame from every active visual source at its local pts. It sets the countdown to
     * the number of sources before any pull, since callbacks may arrive synchronously. With no
     * active sources it renders directly.
     */
    private void pullVisualSource() throws Exception {
        mVisualPullSourceBegin = SystemClock.elapsedRealtime();
        mVisualPullSourceCount = mActiveVisualSourceNodes.size();

        if (mActiveVisualSourceNodes.size() != 0) {
            for (IVisualSourceNode sourceNode : mActiveVisualSourceNodes) {
                // Each source is pulled at the render pts relative to its own start offset, the
                // same local time the transforms use.
                long pts = mVisualRenderPts - sourceNode.getLong(-65536, 0);
                long dropFrame = sourceNode.getLong(-65531, 0);

                // The pull start time goes under -65530 so the callback can measure how long this
                // source took to answer.
                sourceNode.setProperty(-65530, SystemClock.elapsedRealtime());
                if (dropFrame == 0) {
                    ++mAnalysisInfo.mVisualPullCount;
                    sourceNode.pull(pts, mVisualPullCallback);
                } else {
                    // While a drop-frame target is pending and the local pts has not reached it,
                    // the source is not pulled and NotReady is reported straight away. For
                    // example, target 2,500,000 and local pts 2,300,000 give NotReady; once the
                    // pts reaches 2,500,000 the target is removed and a real pull follows.
                    if (pts < dropFrame) {
                        mVisualPullCallback.callback(sourceNode, pts, IVisualSourceNode.PullState.NotReady);
                    } else {
                        sourceNode.removeProperty(-65531);
                        ++mAnalysisInfo.mVisualPullCount;
                        sourceNode.pull(pts, mVisualPullCallback);
                    }
                }
            }
        } else {
            Log.w(TAG, "  [Controller] Pull visual source, no active visual source nodes");
            // Nothing to pull means nothing to wait for, so the render runs straight away and
            // still advances the schedule.
            mVisualRender.run();
        }
    }

    /**
     * Queues an audio schedule pass now or after delayMillis, counting requests under the
     * handler's lock in the same way as the visual side.
     */
    protected void scheduleAudio(int delayMillis) {
        synchronized (mAudioScheduleHandler) {
            ++mAudioScheduleCount;
            if (delayMillis == 0) {
                mAudioScheduleHandler.post(mAudioSchedule);
            } else {
                mAudioScheduleHandler.postDelayed(mAudioSchedule, delayMillis);
            }
        }
    }

    /**
     * Pulls one output-sized frame from every active audio source. As with the visual side, the
     * countdown is set to the source count before pulling, and with no sources the render runs
     * directly.
     */
    private void pullAudioSource() throws Exception {
        mAudioPullSourceBegin = SystemClock.elapsedRealtime();
        mAudioPullSourceCount = mActiveAudioSourceNodes.size();

        if (mActiveAudioSourceNodes.size() != 0) {
            for (IAudioSourceNode sourceNode : mActiveAudioSourceNodes) {
                ByteBuffer[] buffers = (ByteBuffer[]) sourceNode.getObject(-65532, null);

                sourceNode.setProperty(-65530, SystemClock.elapsedRealtime());
                // A source with no held buffers is pulled for exactly the output node's frame
                // size.
                if (buffers == null) {
                    ++mAnalysisInfo.mAudioPullCount;
                    sourceNode.pull(mAudioOutputNode.getInputFormat().getFrameSize(), mAudioPullCallback);
                } else {
                    // A source still holding buffers from a pass that was dropped reports them
                    // again as Repeat instead of pulling, so its data is not skipped while another
                    // source catches up.
                    mAudioPullCallback.callback(sourceNode, -1, IAudioSourceNode.PullState.Repeat, buffers, mAudioOutputNode.getInputFormat().getFrameSize());
                }
            }
        } else {
            Log.w(TAG, "  [Controller] Pull audio source, no active audio source nodes");
            mAudioRender.run();
        }
    }

    /**
     * Describes the GL texture a visual node renders into or outputs to, as stored under key
     * -65533. Width, height and pixel format are filled only for 2D textures.
     */
    protected static class OutputTexture {

        int mTextureFormat;
        int mTextureID;
        int mPixelFormat;
        int mWidth;
        int mHeight;

        /**
         * Transform matrix handed to the consuming transform with this texture's ID; a source may
         * update it on each ready pull.
         */
        final float[] mTransformMtx = new float[] {
                1.f, 0.f, 0.f, 0.f,
                0.f, 1.f, 0.f, 0.f,
                0.f, 0.f, 0.1f, 0.f,
                0.f, 0.f, 0.f, 1.f
        };

        /**
         * Decides whether this texture can be reused for a format. An OES texture (format 2)
         * matches on texture format alone. Any other texture must match width, height, pixel
         * format and texture format.
         */
        boolean equal(VisualFormat format) {
            boolean status = true;

            if (mTextureFormat == 2) {
                if (!(mTextureFormat == format.getTextureFormat())) {
                    status = false;
                }
            } else {
                if (!(mHeight == format.getHeight() &&
                        mWidth == format.getWidth() &&
                        mPixelFormat == format.getPixelFormat() &&
                        mTextureFormat == format.getTextureFormat())) {
                    status = false;
                }
            }
            return status;
        }
    }

    private static final String TAG = "VideoEngine";
    /**
     * Shared counter behind generatID.
     */
    private static final AtomicInteger mIDGenerator = new AtomicInteger();

    protected Exception mException;

    protected IInterpreter mInterpreter;

    protected IController.OnCompletionListener mOnCompletionListener;
    protected IController.OnErrorListener mOnErrorListener;
    protected IController.OnPreparedListener mOnPreparedListener;
    protected IController.OnResumedListener mOnResumedListener;
    protected IController.OnSeekCompleteListener mOnSeekCompleteListener;
    protected IController.OnStoppedListener mOnStopListener;
    protected IController.OnSuspendedListener mOnSuspendListener;
    protected IController.OnDurationChangeListener mOnDurationChangeListener;
    protected IController.OnProgressListener mOnProgressListener;

    /**
     * True while a seek is in progress; both schedule loops then run their seek branch, which
     * positions nodes without pulling or rendering.
     */
    protected boolean mSeek = false;

    /**
     * Set by a pipeline once its seek pass or early exit has run. checkState needs both flags true
     * before it completes a transition.
     */
    protected boolean mVisualProcessed = true;

    protected boolean mAudioProcessed = true;

    protected State mState = State.Idle;

    protected boolean mExport = false;

    /**
     * The controller instance itself is the state lock, so synchronized(this) in subclasses and
     * synchronized(mLock) exclude each other.
     */
    protected final Object mLock = this;

    protected final GLHelper mGL = new GLHelper();

    protected final GLHelper10 mGL10 = new GLHelper10();

    /**
     * Wall-clock base in microseconds for playback; -1 until a transition sets it.
     */
    protected long mStartTimestamp = -1;

    /**
     * Elapsed microseconds since mStartTimestamp at the previous visual pass; -1 means no previous
     * pass, which turns off the delay and frame-rate measurements for the next pass.
     */
    protected long mPreviousTimestamp = -1;

    /**
     * Time in milliseconds at which the current prepare, resume or seek wait began; checkState
     * measures its 10000 ms timeout from it.
     */
    protected long mWaitTimestamp = -1;

    /**
     * Timeline position in microseconds that corresponds to mStartTimestamp; the current position
     * is this plus scaled elapsed time.
     */
    protected long mStartPosition = 0;

    protected long mCurrentPosition = 0;

    protected boolean mLooping = false;

    /**
     * Playback speed factor applied to elapsed wall time when computing the visual render pts.
     */
    protected float mOutputRate = 1.f;

    // executor

    protected HandlerThread mAudioScheduleThread;

    protected Handler mAudioScheduleHandler;

    protected IAudioOutputNode mAudioOutputNode;

    protected HandlerThread mVisualScheduleThread;

    protected Handler mVisualScheduleHandler;

    protected IVisualOutputNode mVisualOutputNode;

    protected boolean mVisualRunning = false;

    /**
     * Timeline position in microseconds of the visual frame being built; node-local positions are
     * this minus each node's start offset.
     */
    protected long mVisualRenderPts = 0;

    protected int mFrameRate = 0;

    protected long mProgressCallbackTime = 0;

    /**
     * Set after the visual render pushes a frame; the prepared and resumed notifications and
     * waitFrameAvailable wait for it.
     */
    protected boolean mVisualFrameAvailable = false;

    protected boolean mAudioRunning = false;

    protected long mAudioRenderPts = 0;

    protected boolean mAudioFrameAvailable = false;

    /**
     * Visual nodes by ID, locked whenever they are scanned, since the schedule thread and the
     * preparation callbacks both walk it.
     */
    protected final SparseArray<IScheduleNode> mVNodeMap = new SparseArray<IScheduleNode>();

    protected final SparseArray<IScheduleNode> mANodeMap = new SparseArray<IScheduleNode>();

    /**
     * At most this many in-range critical-resource visual nodes are kept at once. The audio cap is
     * Integer.MAX_VALUE, so audio nodes are never retired for this reason.
     */
    protected int mVisualCriticalResourceMax = 2;

    protected int mAudioCriticalResourceMax = Integer.MAX_VALUE;

    protected final Object mListenerLock = new Object();

    protected long mAnalysisVisualInfoDumpTime = 0;

    protected long mAnalysisAudioInfoDumpTime = 0;

    protected final IController.AnalysisInfo mAnalysisInfo = new IController.AnalysisInfo();

    private final StringBuilder mVisualDumpAnalysisInfoBuilder = new StringBuilder(1024 * 2);

    private final StringBuilder mAudioDumpAnalysisInfoBuilder = new StringBuilder(1024 * 2);

    /**
     * Orders nodes by start offset, breaking ties by ID, so retirement of critical nodes keeps the
     * earliest-starting ones.
     */
    private final Comparator<IScheduleNode> mNodeComparator = new Comparator<IScheduleNode>() {

        public int compare(IScheduleNode lhs, IScheduleNode rhs) {
            long result = lhs.getLong(-65536, 0) - rhs.getLong(-65536, 0);

            // The long difference is reduced to its sign rather than cast to int, so a gap such as
            // 5,000,000,000 still compares as 1; equal starts fall back to the ID difference.
            return result == 0 ? (lhs.getID() - rhs.getID()) : result > 0 ? 1 : result < 0 ? -1 : 0;
        }
    };

    private final ArrayList<IScheduleNode> mVCiticalList = new ArrayList<IScheduleNode>(10);

    private final ArrayList<IScheduleNode> mACiticalList = new ArrayList<IScheduleNode>(10);

    private RenderState mVisualRenderState = RenderState.Ready;

    private int mVisualScheduleCount = 0;

    private long mVisualScheduleBegin = 0;

    /**
     * Visual schedule pass, run on the visual schedule thread. It either positions nodes for a
     * seek or advances the clock, collects active nodes and starts pulling. mVisualRunning stays
     * true until the pull callback or render finishes the pass.
     */
    private final Runnable mVisualSchedule = new Runnable() {

        private final ArrayList<Integer> mVisualRetiredNode = new ArrayList<Integer>(10);

        public void run() {
            final long begin = SystemClock.elapsedRealtime();

            try {
                synchronized (mVisualScheduleHandler) {
                    // When several requests were counted, the queued duplicates are removed and
                    // the counter is reset, so a burst of scheduleVisual calls collapses into this
                    // one pass.
                    if (mVisualScheduleCount > 1) {
                        mVisualScheduleHandler.removeCallbacks(mVisualSchedule);
                        mVisualScheduleCount = 0;
                    }
                }

                // A pass that arrives while the previous one is still waiting on pulls or
                // rendering is ignored, so only one frame is in flight at a time.
                if (!mVisualRunning) {
                    mVisualRunning = true;

                    // Outside Started, Paused and Prepared, or without a visual output node, the
                    // pass only marks itself processed. With no visual output the pipeline counts
                    // as ended, so playback completion depends on audio alone.
                    if ((mState != State.Started && mState != State.Paused && mState != State.Prepared) || mVisualOutputNode == null) {

                        if (mVisualOutputNode == null) {
                            mVisualRenderState = RenderState.End;
                        }

                        mVisualProcessed = true;
                        mVisualRunning = false;
                        return;
                    }

                    mVisualScheduleBegin = begin;

                    // A seek pass pins the render pts to the target position, reports progress
                    // with a frame rate of 0, and lets handleNode start the seeks and prepares.
                    // Completion is then left to checkState.
                    if (mSeek) {
                        // skip, don't render at state seek
                        mVisualRenderPts = mCurrentPosition;
                        mProgressCallbackTime = mVisualScheduleBegin;

                        synchronized (mListenerLock) {
                            if (mOnProgressListener != null) {
                                mOnProgressListener.onProgress(ControllerImp.this, mCurrentPosition, 0);
                            }
                        }

                        // A true result from the interpreter means this is the final schedule
                        // pass; the state becomes End once the next frame has rendered.
                        if (mInterpreter.onVisualSchedule(ControllerImp.this, mVisualRenderPts, true)) {
                            mVisualRenderState = RenderState.Last;
                        }

                        getRetiredNodes(mVisualRetiredNode);
                        mInterpreter.onVisualRetire(ControllerImp.this, mVisualRetiredNode);

                        synchronized (mVNodeMap) {
                            for (int i = 0, size = mVNodeMap.size(); i < size; i++) {
                                IScheduleNode node = mVNodeMap.valueAt(i);

                                ControllerImp.this.handleNode(node);
                            }
                        }

                        // checkState runs before the processed flag is set, but it only posts to
                        // this same thread, so the flag is already true when the posted check
                        // runs.
                        checkState();

                        mVisualProcessed = true;
                        mVisualRunning = false;
                    } else {
                        // Only Started moves the clock; Paused and Prepared re-render the current
                        // pts, and export mode advances the pts in the render's schedule step
                        // instead.
                        if (mState == State.Started) {
                            long duration = mVisualOutputNode.getInputFormat().getFrameTime();

                            if (!mExport) {
                                long current;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    current = SystemClock.elapsedRealtimeNanos() / 1000 - mStartTimestamp;
                                } else {
                                    current = SystemClock.elapsedRealtime() * 1000 - mStartTimestamp;
                                }

                                if (mPreviousTimestamp != -1) {
                                    // A pass is counted as delayed when the gap since the previous
                                    // pass exceeds the frame time by more than half a frame. For
                                    // example, with a 33,333 frame time a gap of 50,001 exceeds it
                                    // by 16,668, which is over 16,666 and is counted.
                                    if ((current - mPreviousTimestamp - duration) > (duration / 2)) {
                                        ++mAnalysisInfo.mVisualRunDelayedCount;
                                    }
                                }

                                if (mPreviousTimestamp == -1) {
                                    mFrameRate = 0;
                                } else {
                                    // Frame rate is one second divided by the gap plus one,
                                    // avoiding division by zero. For example, a gap of 33,333
                                    // gives 1,000,000 / 33,334 = 29.
                                    mFrameRate = (int) (1000000 / (current - mPreviousTimestamp + 1));
                                }
                                mPreviousTimestamp = current;

                                // Render pts is the start position plus elapsed time scaled by the
                                // output rate. For example, start 1,000,000, elapsed 2,000,000 and
                                // rate 1.5 give 4,000,000.
                                mVisualRenderPts = mCurrentPosition = mStartPosition + (long) (current * mOutputRate);
                            }
                        }

                        if (mInterpreter.onVisualSchedule(ControllerImp.this, mVisualRenderPts, false)) {
                            mVisualRenderState = RenderState.Last;
                        }

                        getRetiredNodes(mVisualRetiredNode);
                        mInterpreter.onVisualRetire(ControllerImp.this, mVisualRetiredNode);

                        // Active sets are rebuilt from scratch each pass: every node is handled
                        // first, then the in-range ones are split into sources to pull and
                        // transforms to render.
                        mActiveVisualSourceNodes.clear();
                        mActiveVisualTransformNodes.clear();
                        synchronized (mVNodeMap) {
                            for (int i = 0, size = mVNodeMap.size(); i < size; i++) {
                                IScheduleNode node = mVNodeMap.valueAt(i);

                                ControllerImp.this.handleNode(node);
                                if (!isOutOfRange(node)) {
                                    if (node.getNodeType() == Common.NodeType.Source) {
                                        mActiveVisualSourceNodes.add((IVisualSourceNode) node);
                                    } else {
                                        mActiveVisualTransformNodes.add((IVisualTransformNode) node);
                                    }
                                }
                            }
                        }

                        final long spend = SystemClock.elapsedRealtime() - mVisualScheduleBegin;
                        mAnalysisInfo.mVisualMaxScheduleTime = Math.max(mAnalysisInfo.mVisualMaxScheduleTime, spend);
                        Common.addTimeInfo(mAnalysisInfo.mVisualScheduleInfo, spend, null, mVisualRenderPts);

                        // Pulling hands control to the pull callback, which either renders the
                        // frame or schedules a retry; this pass stays running until then.
                        pullVisualSource();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error(e);
                mVisualRunning = false;
            }
        }
    };

    private long mVisualPullSourceBegin;

    private int mVisualPullSourceCount;

    private int mVisualPullRertyCount = 0;

    private final HashSet<IVisualSourceNode> mActiveVisualSourceNodes = new HashSet<IVisualSourceNode>();

    /**
     * Collects the answer of each pulled visual source. Once all have answered, it renders the
     * frame if every source was ready, or drops it and retries in 5 ms.
     */
    private final IVisualSourceNode.PullCallback mVisualPullCallback = new IVisualSourceNode.PullCallback() {

        // Set by any NotReady or Error answer in the current round and cleared when the round
        // ends, so one unready source drops the whole frame.
        private boolean mDropRendering = false;

        @Override
        public void callback(ISourceNode that, long pts, IVisualSourceNode.PullState status) {
            try {
                long spend;
                long now = SystemClock.elapsedRealtime();

                // Time since the pull start stored under -65530; a source without that stamp
                // measures 0.
                spend = now - that.getLong(-65530, now);

                Common.addTimeInfo(mAnalysisInfo.mVisualMaxPullInfo, spend, that.getName(), pts);

                // A Ready answer lets the source refresh the transform matrix of its texture. A
                // missing texture is treated as an error and the frame is dropped. Repeat needs no
                // action.
                if (status == IVisualSourceNode.PullState.NotReady) {
                    mDropRendering = true;
                    ++mAnalysisInfo.mVisualNotReadyCount;
                } else if (status == IVisualSourceNode.PullState.Error) {
                    error(new Common.CommonException("Pull visual source (" + that.getName() + ", " + that.getID() + ") got error", -1));
                    mDropRendering = true;
                } else if (status == IVisualSourceNode.PullState.Ready) {

                    IVisualSourceNode visualSourceNode = (IVisualSourceNode) that;
                    OutputTexture outputTexture = (OutputTexture) visualSourceNode.getObject(-65533, null);

                    if (outputTexture == null) {
                        error(new Common.CommonException("Pull visual source (" + that.getName() + ", " + that.getID() + ") texture error", -1));
                        mDropRendering = true;
                    } else {
                        visualSourceNode.updateOutputBuffer(outputTexture.mTransformMtx);
                    }
                } else if (status != IVisualSourceNode.PullState.Repeat) {
                    assert false;
                }

                // The last answer to arrive decides the frame. Further answers would drive the
                // count below zero, which is reported as an error.
                --mVisualPullSourceCount;

                if (mVisualPullSourceCount == 0) {

                    if (!mDropRendering) {

                        spend = SystemClock.elapsedRealtime() - mVisualPullSourceBegin;

                        Common.addTimeInfo(mAnalysisInfo.mVisualMaxRunInfo, spend, null, mVisualRenderPts);
                        mAnalysisInfo.mVisualMaxSourcePullTime = Math.max(mAnalysisInfo.mVisualMaxSourcePullTime, spend);

                        mVisualPullRertyCount = 0;

                        mVisualRender.run();
                    } else {
                        // drop frame
                        final long spend2 = SystemClock.elapsedRealtime() - mVisualPullSourceBegin;

                        Common.addTimeInfo(mAnalysisInfo.mVisualMaxRunInfo, spend2, null, mVisualRenderPts);
                        mAnalysisInfo.mVisualMaxSourcePullTime = Math.max(mAnalysisInfo.mVisualMaxSourcePullTime, spend2);

                        // Each dropped round counts as a retry and resets the frame rate to 0. A
                        // new attempt is scheduled only while Started; in other states the pass
                        // just ends.
                        ++mVisualPullRertyCount;
                        mFrameRate = 0;
                        mDropRendering = false;
                        if (mState == State.Started) {
                            // In export mode more than 400 consecutive drops, about 2 seconds of 5
                            // ms retries, renders the frame anyway so export cannot stall.
                            if (mExport && mVisualPullRertyCount > 400) {
                                Log.e(TAG, "[Controller] Visual export drop frame PTS: " + mVisualRenderPts / 1000.f + "ms");
                                mVisualPullRertyCount = 0;
                                mVisualRender.run();
                                return;
                            }
                            // Resetting the previous timestamp keeps the retry gap out of the
                            // delay and frame-rate measurements of the next pass.
                            mPreviousTimestamp = -1;
                            scheduleVisual(5);
                            if (mVisualScheduleBegin - mProgressCallbackTime >= 200) {
                                mProgressCallbackTime = mVisualScheduleBegin;

                                synchronized (mListenerLock) {
                                    if (mOnProgressListener != null) {
                                        mOnProgressListener.onProgress(ControllerImp.this, mVisualRenderPts, mFrameRate);
                                    }
                                }
                            }
                        }

                        final long spendT = SystemClock.elapsedRealtime() - mVisualScheduleBegin;
                        ++mAnalysisInfo.mVisualRunCount;
                        mAnalysisInfo.mVisualTotalRunTime += spendT;
                        mAnalysisInfo.mVisualMaxRunTime = Math.max(spendT, mAnalysisInfo.mVisualMaxRunTime);
                        mAnalysisInfo.mVisualMinRunTime = Math.min(spendT, mAnalysisInfo.mVisualMinRunTime);

                        mVisualRunning = false;
                    }
                } else if (mVisualPullSourceCount < 0) {
                    // More answers arrived than sources were pulled in this round.
                    error(new Common.CommonException("Unexpected pull callback", -1));
                    mVisualRunning = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error(e);
                mVisualRunning = false;
            }
        }
    };

    private final HashSet<ITransformNode> mActiveVisualTransformNodes = new HashSet<ITransformNode>();

    /**
     * Renders one visual frame. It runs the active transforms upstream-first, each into its own
     * texture or, for the node feeding the output, to the output surface. It then swaps buffers,
     * pushes the pts to the output node and schedules the next pass.
     */
    private final Runnable mVisualRender = new Runnable() {

        private final List<Integer> mPins = new ArrayList<Integer>(10);

        private final VisualFormat mOutputFormat = new VisualFormat();

        // Texture of the transform being rendered, or null when that transform feeds the output
        // node directly; the target callback reads it.
        private OutputTexture mOutputTexture;

        // Lets a transform choose where it draws: the default target is its own texture, or the
        // output surface for the final node; setRenderTarget binds any texture the transform
        // names.
        private final IVisualTransformNode.ITargetCallback mTargetCallback = new IVisualTransformNode.ITargetCallback() {

            // Binds the output surface when the current node is the final one, otherwise the
            // node's own texture at its width and height.
            @Override
            public void setDefaultRenderTarget() throws Exception {
                if (mOutputTexture == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mGL.setRenderTargetToOutput();
                    } else {
                        mGL10.setRenderTargetToOutput();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mGL.setRenderTarget(mOutputTexture.mTextureID, mOutputTexture.mWidth, mOutputTexture.mHeight);
                    } else {
                        mGL10.setRenderTarget(mOutputTexture.mTextureID, mOutputTexture.mWidth, mOutputTexture.mHeight);
                    }
                }
            }

            @Override
            public void setRenderTarget(int texture, int width, int height) throws Exception {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mGL.setRenderTarget(texture, width, height);
                } else {
                    mGL10.setRenderTarget(texture, width, height);
                }
            }

            // Describes the default target: texture, size and frame buffer of the node's own
            // texture, or, for the final node, only the output size, with the other fields left as
            // the Target constructor sets them.
            @Override
            public IVisualTransformNode.ITargetCallback.Target getDefaultRenderTargetInfo() throws Common.CommonException {
                IVisualTransformNode.ITargetCallback.Target target = new IVisualTransformNode.ITargetCallback.Target();

                if (mOutputTexture != null) {
                    target.mTextureID = mOutputTexture.mTextureID;
                    target.mWidth = mOutputTexture.mWidth;
                    target.mHeight = mOutputTexture.mHeight;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        target.mFrameBuffer = mGL.getFrameBuffer();
                    } else {
                        target.mFrameBuffer = mGL10.getFrameBuffer();
                    }
                } else {
                    target.mWidth = mVisualOutputNode.getInputFormat().getWidth();
                    target.mHeight = mVisualOutputNode.getInputFormat().getHeight();
                }

                return target;
            }
        };

        // Thrown to abort a render when the state has left the renderable states; caught in run,
        // it ends the pass quietly without reporting an error.
        @SuppressWarnings("serial")
        class RenderInterrupt extends Exception {
        }

        // Checked before each round and before output, so a stop or state change during a long
        // render ends it promptly.
        private void checkInterrupt() throws RenderInterrupt {

            if (mState != State.Started && mState != State.Paused && mState != State.Prepared) {
                Log.d(TAG, "[Controller] Visual render interrupt");
                throw new RenderInterrupt();
            }
        }

        // Returns a texture for the node's output, reusing the one stored under -65533 when it
        // still matches the output format. Otherwise it releases the old texture and creates and
        // stores a new one.
        private OutputTexture checkOutputTexture(IVisualTransformNode node) throws Common.CommonException {
            OutputTexture outputTexture = (OutputTexture) node.getObject(-65533, null);
            VisualFormat format = node.getOutputFormat();

            mOutputFormat.setTextureFormat(format.getTextureFormat());
            mOutputFormat.setPixelFormat(format.getPixelFormat());

            // For 2D output a zero width or height falls back to the output node's size, matching
            // what updatePostNode reports downstream.
            if (format.getTextureFormat() == 1) {
                if (format.getWidth() == 0 || format.getHeight() == 0) {
                    mOutputFormat.setWidth(mVisualOutputNode.getInputFormat().getWidth());
                    mOutputFormat.setHeight(mVisualOutputNode.getInputFormat().getHeight());
                } else {
                    mOutputFormat.setWidth(format.getWidth());
                    mOutputFormat.setHeight(format.getHeight());
                }
            }

            if (outputTexture != null) {
                if (outputTexture.equal(mOutputFormat)) {
                    return outputTexture;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mGL.releaseTexture(outputTexture.mTextureID);
                } else {
                    mGL10.releaseTexture(outputTexture.mTextureID);
                }
            }

            outputTexture = new OutputTexture();

            if (format.getTextureFormat() == 2) {
                outputTexture.mTextureFormat = mOutputFormat.getTextureFormat();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    outputTexture.mTextureID = mGL.createTextureOES();
                } else {
                    outputTexture.mTextureID = mGL10.createTextureOES();
                }
            } else if (format.getTextureFormat() == 1) {
                outputTexture.mTextureFormat = mOutputFormat.getTextureFormat();
                outputTexture.mPixelFormat = mOutputFormat.getPixelFormat();

                outputTexture.mWidth = mOutputFormat.getWidth();
                outputTexture.mHeight = mOutputFormat.getHeight();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    outputTexture.mTextureID = mGL.createTexture2D(outputTexture.mPixelFormat, outputTexture.mWidth, outputTexture.mHeight);
                } else {
                    outputTexture.mTextureID = mGL10.createTexture2D(outputTexture.mPixelFormat, outputTexture.mWidth, outputTexture.mHeight);
                }
            } else {
                throw new Common.CommonException("Unsupport texture format", -1);
            }

            node.setProperty(-65533, outputTexture);

            return outputTexture;
        }

        // Runs inside the pull callback on the schedule thread. A RenderDropException from a
        // transform skips output for this frame but still advances the schedule.
        @Override
        public void run() {
            try {
                final long transformBegin = SystemClock.elapsedRealtime();
                // The node connected to pin 0 of the visual output is the final transform; it
                // renders to the surface instead of a texture.
                INode endNode = getPreNode(mVisualOutputNode, 0);
                boolean change = true;
                boolean output = false;

                if (mActiveVisualTransformNodes.size() == 0) {
                    Log.w(TAG, "  [Controller] Visual render transform, no active visual transform nodes");
                }

                try {
                    // Each round runs every transform whose upstream transforms have already run,
                    // removing it from the set. Rounds repeat until one makes no progress. For
                    // example, a chain A to B to output runs A in one round and B in the next. A
                    // transform whose inputs never become ready stays in the set and does not run.
                    while (change) {
                        checkInterrupt();

                        change = false;
                        Iterator<ITransformNode> iterator = mActiveVisualTransformNodes.iterator();
                        while (iterator.hasNext()) {
                            IVisualTransformNode node = (IVisualTransformNode) iterator.next();

                            if (checkPreNodeReady(node, mActiveVisualTransformNodes)) {
                                change = true;
                                iterator.remove();

                                node.getConnectedPins(mPins);
                                int size = mPins.size();
                                for (int index = 0; index < size; index++) {
                                    int pinID = mPins.get(index);
                                    INode preNode = getPreNode(node, pinID);
                                    // Every connected pin is bound to the texture stored on its
                                    // upstream node, whether that is a source or a transform that
                                    // ran earlier in this pass.
                                    OutputTexture outputTexture = (OutputTexture) preNode.getObject(-65533, null);

                                    node.setInputBuffer(pinID, outputTexture.mTextureID, outputTexture.mTransformMtx);
                                }

                                if (endNode != node) {
                                    mOutputTexture = checkOutputTexture(node);
                                } else {
                                    mOutputTexture = null;
                                    output = true;
                                }

                                final long begin = SystemClock.elapsedRealtime();
                                // Transforms receive the render pts relative to their own start
                                // offset.
                                node.transform(mVisualRenderPts - node.getLong(-65536, 0), mTargetCallback);
                                final long spend = SystemClock.elapsedRealtime() - begin;
                                Common.addTimeInfo(mAnalysisInfo.mVisualMaxTransformInfo, spend, node.getName(), mVisualRenderPts - node.getLong(-65536, 0));
                            }
                        }

                        if (!change) {
                            break;
                        }
                    }

                    checkInterrupt();

                    // In export mode on API 17 and above the frame is stamped with the render pts
                    // before the swap.
                    if (mExport && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mGL.setPresentationTime(mVisualRenderPts);
                    }

                    if (output) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            mGL.swapBuffers();
                        } else {
                            mGL10.swapBuffers();
                        }
                    } else {
                        Log.w(TAG, "  [Controller] Visual render transform, no output frame");
                    }

                    // The output node is pushed even when no final transform ran, so the schedule
                    // keeps moving.
                    mVisualOutputNode.push(mVisualRenderPts);
                    mVisualFrameAvailable = true;

                    final long spend = SystemClock.elapsedRealtime() - transformBegin;
                    mAnalysisInfo.mVisualMaxTransformTime = Math.max(mAnalysisInfo.mVisualMaxTransformTime, spend);
                } catch (ITransformNode.RenderDropException e) {
                    // A dropped transform skips the swap and push for this frame, but the schedule
                    // step below still runs.
                    Log.w(TAG, "[Controller] Visual render transform drop");
                    e.printStackTrace();
                }

                // A frame rendered after the interpreter flagged the last pass marks the visual
                // pipeline as finished.
                if (mVisualRenderState == RenderState.Last) {
                    mVisualRenderState = RenderState.End;
                }

                schedule();
            } catch (RenderInterrupt e) {
                mVisualRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
                error(e);
                mVisualRunning = false;
            }
        }

        // Decides what follows a rendered or dropped frame: completion and optional looping when
        // both pipelines are finished, another pass when visual rendering should continue, and the
        // timing statistics in every case.
        private void schedule() throws Exception {

            long spend = SystemClock.elapsedRealtime() - mVisualScheduleBegin;

            // Both ends reached: the output nodes are ended and the state becomes
            // PlaybackCompleted if it was Started. Both render states go back to Ready before the
            // completion listener runs.
            if (mVisualRenderState == RenderState.End && mAudioRenderState == RenderState.End) {

                mVisualOutputNode.end();
                if (mAudioOutputNode != null) {
                    mAudioOutputNode.end();
                }

                synchronized (mLock) {
                    if (mState == State.Started) {
                        changeState(State.PlaybackCompleted);
                    }

                    mVisualRenderState = RenderState.Ready;
                    mAudioRenderState = RenderState.Ready;
                    ++mAnalysisInfo.mPlaybackCount;

                    gc();

                    synchronized (mListenerLock) {
                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(ControllerImp.this);
                        }
                    }

                    // Looping restarts from position 0 as a seek: the processed flags are cleared
                    // and mWaitTimestamp is set, so checkState waits for both seek passes before
                    // playback resumes.
                    if (!mExport && mLooping && mState == State.PlaybackCompleted) {
                        mCurrentPosition = 0;
                        mSeek = true;

                        mVisualProcessed = false;
                        mAudioProcessed = false;

                        mWaitTimestamp = SystemClock.elapsedRealtime();

                        changeState(State.Started);
                        scheduleAudio(0);
                        scheduleVisual(0);
                    }
                }
            } else if (mVisualRenderState != RenderState.End || mAudioRenderState == RenderState.End) {

                // Rendering continues unless the visual side has ended while audio is still
                // running, in which case no further visual pass is queued.
                long duration = mVisualOutputNode.getInputFormat().getFrameTime();

                if (mState == State.Started) {
                    if (mVisualScheduleBegin - mProgressCallbackTime >= 200) {
                        mProgressCallbackTime = mVisualScheduleBegin;

                        synchronized (mListenerLock) {
                            if (mOnProgressListener != null) {
                                mOnProgressListener.onProgress(ControllerImp.this, mVisualRenderPts, mFrameRate);
                            }
                        }
                    }

                    if (!mExport) {
                        if (mState == State.Started) {
                            // The next pass is delayed by the frame time minus the time already
                            // spent, floored at 0. For example, a 33,333 frame time and 10 ms
                            // spent give (33,333 - 10,000) / 1000 = 23 ms.
                            int delayMillis = (int) Math.max((duration - 1000 * spend) / 1000, 0);

                            scheduleVisual(delayMillis);
                        }
                    } else {
                        // Export is not paced by the wall clock: each frame moves the pts by
                        // exactly one frame time and the next pass runs at once.
                        mVisualRenderPts += duration;
                        scheduleVisual(0);
                    }
                } else {
                    // When not Started no new pass is queued and the output node is cleared; in
                    // paused export mode the pts still moves one frame forward.
                    if (mState == State.Paused && mExport) {
                        mVisualRenderPts += duration;
                    }
                    mVisualOutputNode.clear();
                }
            }

            Common.addTimeInfo(mAnalysisInfo.mVisualMaxRunInfo, spend, null, mVisualRenderPts);
            ++mAnalysisInfo.mVisualRunCount;
            mAnalysisInfo.mVisualTotalRunTime += spend;
            mAnalysisInfo.mVisualMaxRunTime = Math.max(spend, mAnalysisInfo.mVisualMaxRunTime);
            mAnalysisInfo.mVisualMinRunTime = Math.min(spend, mAnalysisInfo.mVisualMinRunTime);

            // Frame time is in microseconds and spend in milliseconds, so spend is scaled by 1000
            // before checking whether the pass overran one frame.
            if (1000L * spend >= mVisualOutputNode.getInputFormat().getFrameTime()) {
                ++mAnalysisInfo.mVisualRunDelayCount;
            }

            dumpAnalysisInfoImp(false);
            mVisualRunning = false;
        }
    };

    private RenderState mAudioRenderState = RenderState.Ready;

    private int mAudioScheduleCount = 0;

    private long mAudioScheduleBegin = 0;

    /**
     * Audio schedule pass, the audio counterpart of mVisualSchedule. Its clock is not wall-based:
     * the pts advances one frame time per rendered frame, and the pass runs only while Started,
     * except for seek passes.
     */
    private final Runnable mAudioSchedule = new Runnable() {

        private final ArrayList<Integer> mAudioRetiredNode = new ArrayList<Integer>(10);

        public void run() {
            final long begin = SystemClock.elapsedRealtime();

            try {
                synchronized (mAudioScheduleHandler) {
                    if (mAudioScheduleCount > 1) {
                        mAudioScheduleHandler.removeCallbacks(mAudioSchedule);
                        mAudioScheduleCount = 0;
                    }
                }

                if (!mAudioRunning) {
                    mAudioRunning = true;

                    if ((mState != State.Started && mState != State.Paused && mState != State.Prepared) || mAudioOutputNode == null) {

                        if (mAudioOutputNode == null) {
                            mAudioRenderState = RenderState.End;
                        }

                        mAudioProcessed = true;
                        mAudioRunning = false;
                        return;
                    }

                    mAudioScheduleBegin = begin;

                    // A seek pass pins the audio pts to the target position and clears queued
                    // output, so audio from before the seek is not played.
                    if (mSeek) {
                        mAudioRenderPts = mCurrentPosition;

                        mAudioOutputNode.clear();

                        if (mInterpreter.onAudioSchedule(ControllerImp.this, mAudioRenderPts, true)) {
                            mAudioRenderState = RenderState.Last;
                        }

                        getRetiredNodes(mAudioRetiredNode);
                        mInterpreter.onAudioRetire(ControllerImp.this, mAudioRetiredNode);

                        synchronized (mANodeMap) {
                            for (int i = 0, size = mANodeMap.size(); i < size; i++) {
                                IScheduleNode node = mANodeMap.valueAt(i);

                                ControllerImp.this.handleNode(node);
                            }
                        }

                        checkState();

                        mAudioProcessed = true;
                        mAudioRunning = false;
                    } else {

                        // Outside a seek, any state other than Started pauses the audio output and
                        // ends the pass without pulling.
                        if (mState != State.Started) {
                            mAudioOutputNode.pause();
                            mAudioRunning = false;
                            return;
                        }

                        if (mInterpreter.onAudioSchedule(ControllerImp.this, mAudioRenderPts, false)) {
                            mAudioRenderState = RenderState.Last;
                        }

                        getRetiredNodes(mAudioRetiredNode);
                        mInterpreter.onAudioRetire(ControllerImp.this, mAudioRetiredNode);

                        // Active audio sets are rebuilt each pass after handling every node, so
                        // only in-range nodes are pulled and rendered.
                        mActiveAudioSourceNodes.clear();
                        mActiveAudioTransformNodes.clear();
                        synchronized (mANodeMap) {
                            for (int i = 0, size = mANodeMap.size(); i < size; i++) {
                                IScheduleNode node = mANodeMap.valueAt(i);

                                ControllerImp.this.handleNode(node);
                                if (!isOutOfRange(node)) {
                                    if (node.getNodeType() == Common.NodeType.Source) {
                                        mActiveAudioSourceNodes.add((IAudioSourceNode) node);
                                    } else {
                                        mActiveAudioTransformNodes.add((IAudioTransformNode) node);
                                    }
                                }
                            }
                        }

                        final long spend = SystemClock.elapsedRealtime() - mAudioScheduleBegin;
                        mAnalysisInfo.mAudioMaxScheduleTime = Math.max(spend, mAnalysisInfo.mAudioMaxScheduleTime);
                        Common.addTimeInfo(mAnalysisInfo.mAudioScheduleInfo, spend, null, mAudioRenderPts);

                        pullAudioSource();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                error(e);
                mAudioRunning = false;
            }
        }
    };

    private long mAudioPullSourceBegin;

    private int mAudioPullSourceCount;

    private int mAudioPullRertyCount = 0;

    private final HashSet<IAudioSourceNode> mActiveAudioSourceNodes = new HashSet<IAudioSourceNode>();

    /**
     * Collects the answer of each pulled audio source. Ready buffers are kept on the source under
     * -65532 for the render. When all have answered it renders, or drops the frame and retries in
     * 5 ms.
     */
    private final IAudioSourceNode.PullCallback mAudioPullCallback = new IAudioSourceNode.PullCallback() {

        private boolean mDropRendering = false;

        @Override
        public void callback(ISourceNode that, long pts, IAudioSourceNode.PullState status, ByteBuffer[] buffers, int size) throws Common.CommonException, Exception {

            try {
                long spend;
                long now = SystemClock.elapsedRealtime();

                spend = now - that.getLong(-65530, now);

                Common.addTimeInfo(mAnalysisInfo.mAudioMaxPullInfo, spend, that.getName(), pts);

                if (status == IAudioSourceNode.PullState.NotReady) {
                    mDropRendering = true;
                    ++mAnalysisInfo.mAudioNotReadyCount;
                } else if (status == IAudioSourceNode.PullState.Error) {
                    error(new Common.CommonException("Pull audio source (" + that.getName() + ", " + that.getID() + ") got error", -1));
                    mDropRendering = true;
                } else if (status == IAudioSourceNode.PullState.Ready) {
                    // Ready buffers must exist and match the output frame size exactly; otherwise
                    // the exception reaches the catch below and ends in error().
                    if (buffers != null && size == mAudioOutputNode.getInputFormat().getFrameSize()) {
                        that.setProperty(-65532, buffers);
                    } else {
                        throw new Common.CommonException("[Controller] Audio source (" + that.getName() + ", " + that.getID() + ") buffer does not enough", -1);
                    }
                } else if (status != IAudioSourceNode.PullState.Repeat) {
                    assert false;
                }

                // The last answer decides the frame, and surplus answers are reported as an error,
                // as in the visual callback.
                --mAudioPullSourceCount;

                if (mAudioPullSourceCount == 0) {

                    if (!mDropRendering) {
                        spend = SystemClock.elapsedRealtime() - mAudioPullSourceBegin;
                        mAnalysisInfo.mAudioMaxSourcePullTime = Math.max(spend, mAnalysisInfo.mAudioMaxSourcePullTime);

                        mAudioPullRertyCount = 0;

                        mAudioRender.run();
                    } else {
                        // drop frame
                        final long spend2 = SystemClock.elapsedRealtime() - mAudioPullSourceBegin;

                        Common.addTimeInfo(mAnalysisInfo.mAudioMaxRunInfo, spend2, null, mAudioRenderPts);
                        mAnalysisInfo.mAudioMaxSourcePullTime = Math.max(spend2, mAnalysisInfo.mAudioMaxSourcePullTime);

                        ++mAudioPullRertyCount;
                        mDropRendering = false;
                        if (mState == State.Started) {
                            // In export mode more than 400 consecutive drops renders the audio
                            // frame anyway, so export does not stall on a source that never
                            // becomes ready.
                            if (mExport && mAudioPullRertyCount > 400) {
                                Log.e(TAG, "[Controller] Audio export drop frame PTS: " + mAudioRenderPts / 1000.f + "ms");
                                mAudioPullRertyCount = 0;
                                mAudioRender.run();
                                return;
                            }
                            scheduleAudio(5);
                        }

                        final long spendT = SystemClock.elapsedRealtime() - mAudioScheduleBegin;
                        ++mAnalysisInfo.mAudioRunCount;
                        mAnalysisInfo.mAudioTotalRunTime += spendT;
                        mAnalysisInfo.mAudioMaxRunTime = Math.max(spendT, mAnalysisInfo.mAudioMaxRunTime);
                        mAnalysisInfo.mAudioMinRunTime = Math.min(spendT, mAnalysisInfo.mAudioMinRunTime);

                        mAudioRunning = false;
                    }
                } else if (mAudioPullSourceCount < 0) {
                    error(new Common.CommonException("Unexpected pull callback", -1));
                    mAudioRunning = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                error(e);
                mAudioRunning = false;
            }
        }
    };

    private final HashSet<ITransformNode> mActiveAudioTransformNodes = new HashSet<ITransformNode>();

    /**
     * Renders one audio frame by running the active audio transforms upstream-first on the buffers
     * held by their upstream nodes. It pushes the final transform's buffers, or silence, to the
     * output, then releases the source buffers and schedules the next pass.
     */
    private final Runnable mAudioRender = new Runnable() {

        private final List<Integer> mPins = new ArrayList<Integer>(10);

        // Silence of one output frame, created on first use and reused for each frame that has no
        // output.
        private ByteBuffer[] mDummyBuffers;

        private final IAudioTransformNode.TransformCallback mTransformCallback = new IAudioTransformNode.TransformCallback() {

            // Stores a transform's output buffers on the transform under -65532 so downstream
            // transforms and the output push can read them; a size other than the output frame
            // size throws.
            @Override
            public void callback(ITransformNode that, ByteBuffer[] buffers, int size) throws Exception {
                if (buffers != null && size == mAudioOutputNode.getInputFormat().getFrameSize()) {
                    that.setProperty(-65532, buffers);
                } else {
                    throw new Common.CommonException("[Controller] Audio transform (" + that.getName() + ", " + that.getID() + ") buffer does not enough", -1);
                }
            }
        };

        @SuppressWarnings("serial")
        class RenderInterrupt extends Exception {
        }

        private void checkInterrupt() throws RenderInterrupt {

            if (mState != State.Started && mState != State.Paused && mState != State.Prepared) {
                Log.d(TAG, "[Controller] Audio render interrupt");
                throw new RenderInterrupt();
            }
        }

        @Override
        public void run() {
            final long transformBegin = SystemClock.elapsedRealtime();

            try {
                INode endNode = getPreNode(mAudioOutputNode, 0);
                boolean change = true;
                boolean output = false;

                if (mActiveAudioTransformNodes.size() == 0) {
                    Log.w(TAG, "  [Controller] Audio render transform, no active audio transform nodes");
                }

                try {
                    while (change) {
                        checkInterrupt();

                        change = false;
                        Iterator<ITransformNode> iterator = mActiveAudioTransformNodes.iterator();
                        while (iterator.hasNext()) {
                            IAudioTransformNode node = (IAudioTransformNode) iterator.next();

                            // A transform whose upstream transforms have run is removed from the
                            // pending set even when it does not transform, so the rounds always
                            // end.
                            if (checkPreNodeReady(node, mActiveAudioTransformNodes)) {
                                change = true;
                                iterator.remove();

                                boolean inputNotReady = false;

                                node.getConnectedPins(mPins);

                                // no input
                                if (mPins.size() == 0) {
                                    // A transform with no connected pins has no input and is
                                    // skipped.
                                    inputNotReady = true;
                                }

                                int size = mPins.size();
                                for (int index = 0; index < size; index++) {
                                    int pinID = mPins.get(index);
                                    INode preNode = getPreNode(node, pinID);
                                    // A missing upstream buffer on any pin skips this transform
                                    // for the frame, so it never transforms with partial input.
                                    ByteBuffer[] buffers = (ByteBuffer[]) preNode.getObject(-65532, null);
                                    if (buffers != null) {
                                        node.setInputBuffer(pinID, buffers, mAudioOutputNode.getInputFormat().getFrameSize());
                                    } else {
                                        inputNotReady = true;
                                        break;
                                    }
                                }

                                // Only a transform that actually ran and is connected to pin 0 of
                                // the audio output marks the frame as having output.
                                if (!inputNotReady) {
                                    if (endNode == node) {
                                        output = true;
                                    }
                                    final long begin = SystemClock.elapsedRealtime();
                                    node.transform(mAudioRenderPts - node.getLong(-65536, 0), mTransformCallback);
                                    final long spend = SystemClock.elapsedRealtime() - begin;
                                    Common.addTimeInfo(mAnalysisInfo.mAudioMaxTransformInfo, spend, node.getName(), mAudioRenderPts - node.getLong(-65536, 0));

                                }
                            }
                        }

                        if (!change) {
                            break;
                        }
                    }

                    checkInterrupt();

                    if (output) {
                        mAudioOutputNode.push(mAudioRenderPts, (ByteBuffer[]) endNode.getObject(-65532, null));
                    } else {

                        // Without output, a zero-filled frame of the output frame size is pushed
                        // instead, keeping the audio timeline moving; its position is rewound
                        // before each push.
                        if (mDummyBuffers == null) {
                            mDummyBuffers = new ByteBuffer[] {
                                    ByteBuffer.allocate(mAudioOutputNode.getInputFormat().getFrameSize())
                            };
                        }

                        mDummyBuffers[0].position(0);
                        mAudioOutputNode.push(mAudioRenderPts, mDummyBuffers);

                        Log.w(TAG, "  [Controller] Audio render transform, no output frame");
                    }

                    mAudioFrameAvailable = true;

                    final long spend = SystemClock.elapsedRealtime() - transformBegin;

                    mAnalysisInfo.mAudioMaxTransformTime = Math.max(spend, mAnalysisInfo.mAudioMaxTransformTime);
                } catch (ITransformNode.RenderDropException e) {
                    Log.w(TAG, "[Controller] Audio render transform drop");
                    e.printStackTrace();
                }

                // Source buffers are released after the render, so the next pass pulls fresh data
                // instead of reporting Repeat.
                for (IAudioSourceNode sourceNode : mActiveAudioSourceNodes) {
                    sourceNode.removeProperty(-65532);
                }

                if (mAudioRenderState == RenderState.Last) {
                    mAudioRenderState = RenderState.End;
                }

                schedule();
            } catch (RenderInterrupt e) {
                mAudioRunning = false;
            } catch (Exception e) {
                e.printStackTrace();
                error(e);
                mAudioRunning = false;
            }
        }

        // Audio counterpart of the visual schedule step: completion and looping when both
        // pipelines are finished, otherwise another audio pass, plus the timing statistics.
        private void schedule() throws Exception {
            if (mVisualRenderState == RenderState.End && mAudioRenderState == RenderState.End) {

                if (mVisualOutputNode != null) {
                    mVisualOutputNode.end();
                }

                mAudioOutputNode.end();

                synchronized (mLock) {
                    if (mState == State.Started) {
                        changeState(State.PlaybackCompleted);
                    }

                    mVisualRenderState = RenderState.Ready;
                    mAudioRenderState = RenderState.Ready;

                    ++mAnalysisInfo.mPlaybackCount;

                    gc();

                    synchronized (mListenerLock) {
                        if (mOnCompletionListener != null) {
                            mOnCompletionListener.onCompletion(ControllerImp.this);
                        }
                    }

                    if (!mExport && mLooping && mState == State.PlaybackCompleted) {
                        mCurrentPosition = 0;
                        mSeek = true;

                        mVisualProcessed = false;
                        mAudioProcessed = false;

                        mWaitTimestamp = SystemClock.elapsedRealtime();

                        changeState(State.Started);
                        scheduleAudio(0);
                        scheduleVisual(0);
                    }
                }
            } else if (mVisualRenderState == RenderState.End || mAudioRenderState != RenderState.End) {
                // Audio continues unless it has ended while visual is still running. While
                // Started, the pts moves one audio frame time and the next pass is queued at once;
                // otherwise the output is cleared.
                if (mState == State.Started) {

                    // For example, with an audio frame time of 23,219 the pts goes from 1,000,000
                    // to 1,023,219 after this frame.
                    mAudioRenderPts += mAudioOutputNode.getInputFormat().getFrameTime();

                    scheduleAudio(0);
                } else {
                    if (mState == State.Paused && mExport) {
                        mAudioRenderPts += mAudioOutputNode.getInputFormat().getFrameTime();
                    }
                    mAudioOutputNode.clear();
                }
            }

            final long spend = SystemClock.elapsedRealtime() - mAudioScheduleBegin;
            Common.addTimeInfo(mAnalysisInfo.mAudioMaxRunInfo, spend, null, mAudioRenderPts);
            ++mAnalysisInfo.mAudioRunCount;
            mAnalysisInfo.mAudioTotalRunTime += spend;
            mAnalysisInfo.mAudioMaxRunTime = Math.max(spend, mAnalysisInfo.mAudioMaxRunTime);
            mAnalysisInfo.mAudioMinRunTime = Math.min(spend, mAnalysisInfo.mAudioMinRunTime);

            dumpAnalysisInfoImp(false);
            mAudioRunning = false;
        }
    };

    /**
     * Per-pipeline end tracking: Ready while playing, Last after the interpreter flags the final
     * pass, End once that frame has rendered; playback completes when both pipelines reach End.
     */
    protected enum RenderState {
        Ready, Last, End;
    }
}
