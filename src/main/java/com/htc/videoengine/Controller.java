/*
 * Runs a media graph on two Android looper threads, one for visual nodes and one for audio nodes,
 * and moves the engine through a playback state machine. Nodes can only be added, wired or removed
 * from the schedule thread that matches their media type. Each thread has its own ID-keyed node
 * map, guarded by that map's monitor. Lifecycle calls such as init, prepare, start, seekTo, stop,
 * suspend, resume and release take mLock, check mState, reset timing fields and post work to both
 * threads through their handlers; stop and suspend finish only after both threads report through a
 * shared two-slot flag array. Listeners are swapped and invoked under mListenerLock, and an
 * interpreter gets callbacks on the schedule threads to build and schedule the graph.
 */
package com.htc.videoengine;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import com.htc.videoengine.common.Common;
import com.htc.videoengine.interfaces.IAudioOutputNode;
import com.htc.videoengine.interfaces.IAudioSourceNode;
import com.htc.videoengine.interfaces.IAudioTransformNode;
import com.htc.videoengine.interfaces.IController;
import com.htc.videoengine.interfaces.IInterpreter;
import com.htc.videoengine.interfaces.INode;
import com.htc.videoengine.interfaces.IOutputNode;
import com.htc.videoengine.interfaces.IScheduleNode;
import com.htc.videoengine.interfaces.ISourceNode;
import com.htc.videoengine.interfaces.ISuspendable;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.IVisualOutputNode;
import com.htc.videoengine.interfaces.IVisualSourceNode;
import com.htc.videoengine.interfaces.IVisualTransformNode;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * The ITopology methods find nodes through the calling thread, so they only work from code running
 * on a schedule thread, such as the interpreter callbacks posted by prepare and resume. The
 * IController lifecycle methods hand their work to those threads through mVisualScheduleHandler
 * and mAudioScheduleHandler.
 */
public class Controller extends ControllerImp implements IController, ITopology {

    /**
     * Each listener setter swaps its field under mListenerLock, the same monitor held while the
     * duration, stop and suspend notifications run, so a setter blocks until a callback in
     * progress returns. The shown callers check for null before invoking, so passing null turns a
     * callback off.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener l) {
        synchronized (mListenerLock) {
            mOnPreparedListener = l;
        }
    }

    @Override
    public void setOnResumedListener(OnResumedListener l) {
        synchronized (mListenerLock) {
            mOnResumedListener = l;
        }
    }

    @Override
    public void setOnProgressListener(OnProgressListener l) {
        synchronized (mListenerLock) {
            mOnProgressListener = l;
        }
    }

    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        synchronized (mListenerLock) {
            mOnSeekCompleteListener = l;
        }
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener l) {
        synchronized (mListenerLock) {
            mOnCompletionListener = l;
        }
    }

    /**
     * Stored in mOnStopListener, which the stop completion step invokes after the state has
     * reached Stopped and the interpreter's onStopped has run.
     */
    @Override
    public void setOnStoppedListener(OnStoppedListener l) {
        synchronized (mListenerLock) {
            mOnStopListener = l;
        }
    }

    /**
     * Stored in mOnSuspendListener, which the suspend completion step invokes after the state has
     * reached Suspended and the interpreter's onSuspended has run.
     */
    @Override
    public void setOnSuspendedListener(OnSuspendedListener l) {
        synchronized (mListenerLock) {
            mOnSuspendListener = l;
        }
    }

    @Override
    public void setOnErrorListener(OnErrorListener l) {
        synchronized (mListenerLock) {
            mOnErrorListener = l;
        }
    }

    @Override
    public void setOnDurationChangeListener(OnDurationChangeListener l) {
        synchronized (mListenerLock) {
            mOnDurationChangeListener = l;
        }
    }

    /**
     * Registers a source or transform node and returns its newly generated ID. The node must have
     * ID 0 and must not be an output node, and the engine must not be in Idle or Error. The call
     * must come from the schedule thread for the node's media type, otherwise it throws "Wrong
     * thread"; adding an audio node from the visual schedule thread, for example, fails before the
     * node is touched.
     */
    @Override
    public int addNode(IScheduleNode node, long pts) throws Exception {

        if (mState == State.Error || mState == State.Idle) {
            throw new Common.CommonException("State error", -1);
        }

        if (node.getNodeType() == Common.NodeType.Output) {
            throw new Common.CommonException("Node type is not acceptable", -1);
        }

        // Any nonzero ID counts as owned; generatID below supplies the ID that marks the node as
        // registered here.
        if (node.getID() != 0) {
            throw new Common.CommonException("Node has owner", -1);
        }

        int nodeID = 0;

        if (node.getMediaType() == Common.MediaType.Visual) {

            if (Thread.currentThread().getId() != mVisualScheduleThread.getId()) {
                throw new Common.CommonException("Wrong thread", -1);
            }

            node.setID(generatID());
            // The given pts is stored on the node under property key -65536, the same key that
            // removeNode clears.
            node.setProperty(-65536, pts);

            // The map is locked because the lifecycle runnables and the other topology methods
            // read and change it under this same monitor.
            synchronized (mVNodeMap) {
                mVNodeMap.append(node.getID(), node);
            }

            // Nodes added while preparing or resuming go to handleNode at once; in any other state
            // they are only recorded in the map.
            if (mState == State.Preparing || mState == State.Resuming) {
                handleNode(node);
            }

            nodeID = node.getID();

        }
        else if (node.getMediaType() == Common.MediaType.Audio) {

            if (Thread.currentThread().getId() != mAudioScheduleThread.getId()) {
                throw new Common.CommonException("Wrong thread", -1);
            }

            node.setID(generatID());
            node.setProperty(-65536, pts);

            synchronized (mANodeMap) {
                mANodeMap.append(node.getID(), node);
            }

            if (mState == State.Preparing || mState == State.Resuming) {
                handleNode(node);
            }

            nodeID = node.getID();

        }
        else {
            throw new Common.CommonException("Not support node", -1);
        }

        return nodeID;

    }

    /**
     * Unregisters a node, disconnects a downstream node that used it as an input, clears its
     * per-node properties and output texture, and releases it. The lookup uses the calling
     * thread's map, so from any other thread the node is never found and "Node does not exist" is
     * thrown. Sources are released synchronously while seeking or in End, Stopping or Suspending,
     * and with releaseAsync otherwise. Transforms are always released synchronously. Release time
     * is recorded per node name in mAnalysisInfo.
     */
    @Override
    public void removeNode(int nodeID) throws Exception {

        INode node = null;

        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            synchronized (mVNodeMap) {
                node = mVNodeMap.get(nodeID);
            }
        }
        else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            synchronized (mANodeMap) {
                node = mANodeMap.get(nodeID);
            }
        }

        if (node == null) {
            throw new Common.CommonException("Node does not exist", -1);
        }

        if (Common.isVisualSource(node)) {

            IVisualSourceNode visualSourceNode = (IVisualSourceNode)node;

            // The node leaves the map before the scan, so it is never tested as its own successor.
            // isPreNode gives the pin of postNode fed by the removed node, or -1, and the scan
            // stops at the first match. disconnect takes this same monitor again, which Java
            // allows because monitors are reentrant for the owning thread.
            synchronized (mVNodeMap) {
                mVNodeMap.remove(nodeID);

                // Disconnect the node that takes the removed node as input
                int size = mVNodeMap.size();
                for (int index = 0; index < size; ++index) {
                    INode postNode = mVNodeMap.valueAt(index);
                    int pinID = isPreNode(postNode, node);
                    if (pinID != -1) {
                        disconnect(postNode.getID(), pinID);
                        break;
                    }
                }
            }

            // The object under key -65533 is cast to this node's OutputTexture. It is read before
            // the key is removed so that its GL texture can still be freed below.
            OutputTexture outputTexture = (OutputTexture)visualSourceNode.getObject(-65533, null);

            visualSourceNode.removeProperty(-65533);
            visualSourceNode.removeProperty(-65536);
            visualSourceNode.removeProperty(-65534);
            visualSourceNode.removeProperty(-65531);

            if (outputTexture != null) {
                // GL calls go through mGL on API 17 (JELLY_BEAN_MR1) and later and through mGL10
                // on older releases; the same split appears wherever this class touches GL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mGL.releaseTexture(outputTexture.mTextureID);
                }
                else {
                    mGL10.releaseTexture(outputTexture.mTextureID);
                }
            }

            // The node name is read before release, and the elapsed milliseconds of the release
            // call are added to mVisualReleaseInfo under that name.
            long startTime = SystemClock.elapsedRealtime();
            String nodeName = visualSourceNode.getName();

            if (mSeek || mState == State.End || mState == State.Stopping || mState == State.Suspending) {
                visualSourceNode.release();
            }
            else {
                visualSourceNode.releaseAsync();
            }

            long spendTime = SystemClock.elapsedRealtime() - startTime;
            Common.addTimeInfo(mAnalysisInfo.mVisualReleaseInfo, spendTime, nodeName, 0L);

        }
        else if (Common.isVisualTransform(node)) {

            // Same teardown as a visual source, except that key -65535 is cleared instead of
            // -65531, every input pin is reset, and release is always synchronous.
            IVisualTransformNode visualTransformNode = (IVisualTransformNode)node;

            synchronized (mVNodeMap) {
                mVNodeMap.remove(nodeID);

                // Disconnect the node that takes the removed node as input
                int size = mVNodeMap.size();
                for (int index = 0; index < size; ++index) {
                    INode postNode = mVNodeMap.valueAt(index);
                    int pinID = isPreNode(postNode, node);
                    if (pinID != -1) {
                        disconnect(postNode.getID(), pinID);
                        break;
                    }
                }
            }

            OutputTexture outputTexture = (OutputTexture)visualTransformNode.getObject(-65533, null);

            visualTransformNode.removeProperty(-65533);
            visualTransformNode.removeProperty(-65536);
            visualTransformNode.removeProperty(-65534);
            visualTransformNode.removeProperty(-65535);

            // Clears every input pin of this node, the all-pins form of the resetPin call that
            // disconnect makes for a single pin.
            visualTransformNode.resetAllPins();

            if (outputTexture != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mGL.releaseTexture(outputTexture.mTextureID);
                }
                else {
                    mGL10.releaseTexture(outputTexture.mTextureID);
                }
            }

            long startTime = SystemClock.elapsedRealtime();
            String nodeName = visualTransformNode.getName();

            visualTransformNode.release();

            long spendTime = SystemClock.elapsedRealtime() - startTime;
            Common.addTimeInfo(mAnalysisInfo.mVisualReleaseInfo, spendTime, nodeName, 0L);

        }
        else if (Common.isAudioSource(node)) {

            // Audio nodes own no GL texture. Key -65532 is cleared here in place of the visual
            // -65533, and release timing goes to mAudioReleaseInfo.
            IAudioSourceNode audioSourceNode = (IAudioSourceNode)node;

            synchronized (mANodeMap) {
                mANodeMap.remove(nodeID);

                // Disconnect the node that takes the removed node as input
                int size = mANodeMap.size();
                for (int index = 0; index < size; ++index) {
                    INode postNode = mANodeMap.valueAt(index);
                    int pinID = isPreNode(postNode, node);
                    if (pinID != -1) {
                        disconnect(postNode.getID(), pinID);
                        break;
                    }
                }
            }

            audioSourceNode.removeProperty(-65532);
            audioSourceNode.removeProperty(-65536);
            audioSourceNode.removeProperty(-65534);

            long startTime = SystemClock.elapsedRealtime();
            String nodeName = audioSourceNode.getName();

            if (mSeek || mState == State.End || mState == State.Stopping || mState == State.Suspending) {
                audioSourceNode.release();
            }
            else {
                audioSourceNode.releaseAsync();
            }

            long spendTime = SystemClock.elapsedRealtime() - startTime;
            Common.addTimeInfo(mAnalysisInfo.mAudioReleaseInfo, spendTime, nodeName, 0L);

        }
        else if (Common.isAudioTransform(node)) {

            // Mirrors the visual transform teardown for the audio map: properties cleared, all
            // pins reset, synchronous release timed into mAudioReleaseInfo.
            IAudioTransformNode audioTransformNode = (IAudioTransformNode)node;

            synchronized (mANodeMap) {
                mANodeMap.remove(nodeID);

                // Disconnect the node that takes the removed node as input
                int size = mANodeMap.size();
                for (int index = 0; index < size; ++index) {
                    INode postNode = mANodeMap.valueAt(index);
                    int pinID = isPreNode(postNode, node);
                    if (pinID != -1) {
                        disconnect(postNode.getID(), pinID);
                        break;
                    }
                }
            }

            audioTransformNode.removeProperty(-65532);
            audioTransformNode.removeProperty(-65536);
            audioTransformNode.removeProperty(-65534);
            audioTransformNode.removeProperty(-65535);

            audioTransformNode.resetAllPins();

            long startTime = SystemClock.elapsedRealtime();
            String nodeName = audioTransformNode.getName();

            audioTransformNode.release();

            long spendTime = SystemClock.elapsedRealtime() - startTime;
            Common.addTimeInfo(mAnalysisInfo.mAudioReleaseInfo, spendTime, nodeName, 0L);

        }
        else {
            throw new Common.CommonException("Not support node", -1);
        }

    }

    /**
     * Installs the one visual or one audio output node, under mLock and only in Idle. It therefore
     * comes before init, whose GL setup reads mVisualOutputNode's target and input size. A second
     * output of the same media type, or a node with a nonzero ID, is rejected. The node gets an ID
     * from generatID and is initialised here.
     */
    @Override
    public void setOutputNode(IOutputNode outputNode, Common.MediaType mediaType) throws Exception {

        synchronized (mLock) {

            if (mState != State.Idle) {
                throw new Common.CommonException("State error", -1);
            }

            if (outputNode.getID() != 0) {
                throw new Common.CommonException("Node has owner", -1);
            }

            if (mediaType == Common.MediaType.Visual) {

                if (mVisualOutputNode != null) {
                    throw new Common.CommonException("Output node exist", -1);
                }

                mVisualOutputNode = (IVisualOutputNode)outputNode;

                mVisualOutputNode.setID(generatID());
                // Target and size changes are handled on the visual schedule thread, where init
                // set up GL, by posting to mVisualScheduleHandler rather than doing GL work on the
                // reporting thread.
                mVisualOutputNode.setTargetChangeListener(new IVisualOutputNode.OnTargetChangeListener() {

                    // One Runnable instance serves both callbacks. Each post queues it again, so
                    // two quick changes run the rebuild twice, and each run reads the output
                    // node's current target and size.
                    Runnable mRunnable = new Runnable() {
                        @Override
                        public void run() {

                            try {

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    mGL.setCurrentSurface(
                                        mVisualOutputNode.getTarget(),
                                        mVisualOutputNode.getInputFormat().getWidth(),
                                        mVisualOutputNode.getInputFormat().getHeight());
                                }
                                else {
                                    mGL10.setCurrentSurface(
                                        mVisualOutputNode.getTarget(),
                                        mVisualOutputNode.getInputFormat().getWidth(),
                                        mVisualOutputNode.getInputFormat().getHeight());
                                }

                                // Every transform in the visual map gets the output's input format
                                // as its target output format. The whole set is then passed to
                                // updatePostNode, and a visual pass is scheduled with zero delay.
                                LinkedList<IVisualTransformNode> postNodeList = new LinkedList<IVisualTransformNode>();

                                synchronized (mVNodeMap) {
                                    int size = mVNodeMap.size();
                                    for (int index = 0; index < size; ++index) {

                                        IScheduleNode node = mVNodeMap.valueAt(index);

                                        if (node.getNodeType() == Common.NodeType.Transform) {

                                            IVisualTransformNode transformNode = (IVisualTransformNode)node;
                                            transformNode.setTargetOutputFormat(mVisualOutputNode.getInputFormat());

                                            postNodeList.add((IVisualTransformNode)node);

                                        }

                                    }
                                }

                                updatePostNode(postNodeList);

                                scheduleVisual(0);

                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                error(e);
                            }

                        }
                    };

                    @Override
                    public void onTargetChange(IVisualOutputNode node) {
                        mVisualScheduleHandler.post(mRunnable);
                    }

                    @Override
                    public void onSizeChange(IVisualOutputNode node) {
                        mVisualScheduleHandler.post(mRunnable);
                    }
                });
                mVisualOutputNode.init();

            }
            else if (mediaType == Common.MediaType.Audio) {

                if (mAudioOutputNode != null) {
                    throw new Common.CommonException("Output node exist", -1);
                }

                mAudioOutputNode = (IAudioOutputNode)outputNode;
                mAudioOutputNode.setID(generatID());
                mAudioOutputNode.init();

            }
            else {
                throw new Common.CommonException("Not support media type", -1);
            }

        }

    }

    /**
     * Wires the output of outputNodeID into pin inputPinID of inputNodeID. Both nodes come from
     * the calling thread's map, must share a media type, and the receiving node must not be a
     * source. For example, connecting a visual source with ID 4 to pin 1 of a visual transform
     * with ID 7 sets pin 1's input format to the source's output format, records node 4 as pin 1's
     * upstream node, and passes the transform alone to updatePostNode.
     */
    @Override
    public void connect(int outputNodeID, int inputNodeID, int inputPinID) throws Exception {

        if (mState == State.Error || mState == State.Idle) {
            throw new Common.CommonException("State error", -1);
        }

        INode node1 = null;
        INode node2 = null;

        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            synchronized (mVNodeMap) {
                node1 = mVNodeMap.get(outputNodeID);
                node2 = mVNodeMap.get(inputNodeID);
            }
        }
        else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            synchronized (mANodeMap) {
                node1 = mANodeMap.get(outputNodeID);
                node2 = mANodeMap.get(inputNodeID);
            }
        }

        if (node1 == null || node2 == null) {
            throw new Common.CommonException("Node does not exist", -1);
        }

        if (node2.getNodeType() == Common.NodeType.Source) {
            throw new Common.CommonException("Node type is not acceptable", -1);
        }

        if (node1.getMediaType() != node2.getMediaType()) {
            throw new Common.CommonException("Media type is not acceptable", -1);
        }

        Common.MediaType mediaType = node1.getMediaType();

        if (mediaType == Common.MediaType.Visual && node1.getNodeType() == Common.NodeType.Source) {

            IVisualSourceNode preNode = (IVisualSourceNode)node1;
            IVisualTransformNode postNode = (IVisualTransformNode)node2;

            // The receiving pin is given the upstream node's output format before setPreNode
            // records the link.
            postNode.setInput(inputPinID, preNode.getOutputFormat());

            setPreNode(postNode, node1, inputPinID);

            LinkedList<IVisualTransformNode> postNodeList = new LinkedList<IVisualTransformNode>();
            postNodeList.add(postNode);

            updatePostNode(postNodeList);

        }
        else if (mediaType == Common.MediaType.Visual && node1.getNodeType() == Common.NodeType.Transform) {

            IVisualTransformNode preNode = (IVisualTransformNode)node1;
            IVisualTransformNode postNode = (IVisualTransformNode)node2;

            postNode.setInput(inputPinID, preNode.getOutputFormat());

            setPreNode(postNode, node1, inputPinID);

            LinkedList<IVisualTransformNode> postNodeList = new LinkedList<IVisualTransformNode>();
            postNodeList.add(postNode);

            updatePostNode(postNodeList);

        }
        else if (mediaType == Common.MediaType.Audio && node1.getNodeType() == Common.NodeType.Source) {

            // Audio transforms take the audio output node's input format as their target before
            // the pin is set. No per-pin format is passed and updatePostNode is not called on this
            // path.
            IAudioTransformNode postNode = (IAudioTransformNode)node2;

            postNode.setTargetOutputFormat(mAudioOutputNode.getInputFormat());
            postNode.setInput(inputPinID);

            setPreNode(postNode, node1, inputPinID);

        }
        else if (mediaType == Common.MediaType.Audio && node1.getNodeType() == Common.NodeType.Transform) {

            IAudioTransformNode postNode = (IAudioTransformNode)node2;

            postNode.setTargetOutputFormat(mAudioOutputNode.getInputFormat());
            postNode.setInput(inputPinID);

            setPreNode(postNode, node1, inputPinID);

        }
        else {
            throw new Common.CommonException("Not support media type", -1);
        }

    }

    /**
     * Applies the same lookup and checks as connect, then reports whether the node recorded on
     * that pin is the given upstream node.
     */
    @Override
    public boolean isConnected(int outputNodeID, int inputNodeID, int inputPinID) throws Exception {
        if (mState == State.Error || mState == State.Idle) {
            throw new Common.CommonException("State error", -1);
        }

        INode node1 = null;
        INode node2 = null;

        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            synchronized (mVNodeMap) {
                node1 = mVNodeMap.get(outputNodeID);
                node2 = mVNodeMap.get(inputNodeID);
            }
        }
        else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            synchronized (mANodeMap) {
                node1 = mANodeMap.get(outputNodeID);
                node2 = mANodeMap.get(inputNodeID);
            }
        }

        if (node1 == null || node2 == null) {
            throw new Common.CommonException("Node does not exist", -1);
        }

        if (node2.getNodeType() == Common.NodeType.Source) {
            throw new Common.CommonException("Node type is not acceptable", -1);
        }

        if (node1.getMediaType() != node2.getMediaType()) {
            throw new Common.CommonException("Media type is not acceptable", -1);
        }

        // Reference comparison: true only when getPreNode returns the very object found for
        // outputNodeID.
        return getPreNode(node2, inputPinID) == node1;
    }

    /**
     * Clears one input pin of a transform node: resetPin drops the node's own state for that pin,
     * and resetPreNode drops the upstream link that setPreNode recorded. Sources have no inputs
     * and are rejected. removeNode calls this while holding the map monitor, which is fine because
     * that monitor is reentrant.
     */
    @Override
    public void disconnect(int inputNodeID, int inputPinID) throws Exception {

        if (mState == State.Error || mState == State.Idle) {
            throw new Common.CommonException("State error", -1);
        }

        INode node = null;

        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            synchronized (mVNodeMap) {
                node = mVNodeMap.get(inputNodeID);
            }
        }
        else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            synchronized (mANodeMap) {
                node = mANodeMap.get(inputNodeID);
            }
        }

        if (node == null) {
            throw new Common.CommonException("Node does not exist", -1);
        }

        if (node.getNodeType() == Common.NodeType.Source) {
            throw new Common.CommonException("Node type is not acceptable", -1);
        }

        if (Common.isVisualTransform(node)) {

            IVisualTransformNode transformNode = (IVisualTransformNode)node;

            // resetPin runs before resetPreNode, the reverse of connect, which sets the pin input
            // before recording the link.
            transformNode.resetPin(inputPinID);

            resetPreNode(transformNode, inputPinID);

        }
        else if (Common.isAudioTransform(node)) {

            IAudioTransformNode transformNode = (IAudioTransformNode)node;

            transformNode.resetPin(inputPinID);

            resetPreNode(transformNode, inputPinID);

        }
        else {
            throw new Common.CommonException("Not support media type", -1);
        }

    }

    /**
     * Makes a transform the upstream node of the matching output node, always on pin 0, replacing
     * whatever was recorded there. The media type comes from the node itself, but the lookup still
     * depends on the calling thread, so a visual transform is only found from the visual schedule
     * thread.
     */
    @Override
    public void connectOutput(int outputNodeID) throws Exception {

        if (mState == State.Error || mState == State.Idle) {
            throw new Common.CommonException("State error", -1);
        }

        INode preNode = null;

        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            synchronized (mVNodeMap) {
                preNode = mVNodeMap.get(outputNodeID);
            }
        }
        else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            synchronized (mANodeMap) {
                preNode = mANodeMap.get(outputNodeID);
            }
        }

        if (preNode == null) {
            throw new Common.CommonException("Node does not exist", -1);
        }

        if (preNode.getNodeType() != Common.NodeType.Transform) {
            throw new Common.CommonException("Node type is not acceptable", -1);
        }

        if (Common.isVisualTransform(preNode)) {

            if (mVisualOutputNode == null) {
                throw new Common.CommonException("Output node does not exist", -1);
            }

            // Output nodes have a single input, addressed as pin 0 here and in disconnectOutput.
            setPreNode(mVisualOutputNode, preNode, 0);

        }
        else if (Common.isAudioTransform(preNode)) {

            if (mAudioOutputNode == null) {
                throw new Common.CommonException("Output node does not exist", -1);
            }

            setPreNode(mAudioOutputNode, preNode, 0);

        }
        else {
            throw new Common.CommonException("Not support media type", -1);
        }

    }

    /**
     * Takes no node argument: the calling thread picks which output node loses its pin 0 link, and
     * from any other thread the call throws.
     */
    @Override
    public void disconnectOutput() throws Exception {

        if (mState == State.Error || mState == State.Idle) {
            throw new Common.CommonException("State error", -1);
        }

        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {

            if (mVisualOutputNode == null) {
                throw new Common.CommonException("Output node does not exist", -1);
            }

            resetPreNode(mVisualOutputNode, 0);

        }
        else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {

            if (mAudioOutputNode == null) {
                throw new Common.CommonException("Output node does not exist", -1);
            }

            resetPreNode(mAudioOutputNode, 0);

        }
        else {
            throw new Common.CommonException("Not support media type", -1);
        }

    }

    /**
     * Returns null instead of throwing, both for an unknown ID and for a caller that is neither
     * schedule thread.
     */
    @Override
    public INode getNode(int nodeID) {

        INode node = null;

        if (Thread.currentThread().getId() == mVisualScheduleThread.getId()) {
            synchronized (mVNodeMap) {
                node = mVNodeMap.get(nodeID);
            }
        }
        else if (Thread.currentThread().getId() == mAudioScheduleThread.getId()) {
            synchronized (mANodeMap) {
                node = mANodeMap.get(nodeID);
            }
        }

        return node;

    }

    /**
     * Stores the limit for the given media type without a lock or range check; any other media
     * type throws.
     */
    @Override
    public void setMaxCriticalResource(Common.MediaType mediaType, int max) throws Common.CommonException {

        if (mediaType == Common.MediaType.Visual) {
            mVisualCriticalResourceMax = max;
        }
        else if (mediaType == Common.MediaType.Audio) {
            mAudioCriticalResourceMax = max;
        }
        else {
            throw new Common.CommonException("Not support node", -1);
        }

    }

    /**
     * Must be called in Idle, before init, because init picks the schedule thread priorities from
     * mExport. Once mExport is set, seekTo and setMute refuse to run.
     */
    @Override
    public void exportMode() throws Common.CommonException {

        if (mState != State.Idle) {
            throw new Common.CommonException("Operation state error", -1);
        }

        mExport = true;

    }

    /**
     * Reports a new duration to the listener synchronously on the calling thread while holding
     * mListenerLock. init calls it with the interpreter's duration right after onInit.
     */
    public void changeDuration(long duration) {
        synchronized (mListenerLock) {
            if (mOnDurationChangeListener != null) {
                mOnDurationChangeListener.onDurationChange(this, duration);
            }
        }
    }

    /**
     * Logs one report under the VideoEngine tag for the node map of the calling thread. Each node
     * gets its index, name, ID, type, a source's state and a critical-resource marker; each
     * transform also gets the upstream node of each connected pin. From a thread that is neither
     * schedule thread only the header and footer lines are logged. Any exception is printed and
     * swallowed.
     */
    @Override
    public void dumpTopology() {
        try {

            StringBuilder builder = new StringBuilder();
            builder.append("[Analysis] ===================== VideoEngine topology info =========================\n");

            // One pin list is created here and passed to getConnectedPins for each transform in
            // turn.
            ArrayList<Integer> connectedPins = new ArrayList<Integer>();

            if (mVisualScheduleThread != null && Thread.currentThread().getId() == mVisualScheduleThread.getId()) {

                builder.append("[Analysis visual] Dump visual topology\n");

                int size = mVNodeMap.size();
                for (int index = 0; index < size; ++index) {

                    IScheduleNode node = mVNodeMap.valueAt(index);

                    builder.append("[Analysis visual]   Node").append(index).append(" '").append(node.getName()).append("' (").append(node.getID()).append(")").append(" ").append(node.toString()).append(" type: ").append(node.getNodeType().toString());

                    if (node.getNodeType() == Common.NodeType.Source) {
                        ISourceNode sourceNode = (ISourceNode)node;
                        builder.append(", state: ").append(sourceNode.getState().toString());
                    }

                    if (node.isCriticalResource()) {
                        builder.append(", critical resource !!").append("\n");
                    }
                    else {
                        builder.append("\n");
                    }

                    if (node.getNodeType() == Common.NodeType.Transform) {
                        IVisualTransformNode transformNode = (IVisualTransformNode)node;
                        transformNode.getConnectedPins(connectedPins);
                        for (int pin : connectedPins) {
                            // This is the upstream node feeding the pin, so each "connect to" line
                            // names the node that supplies the input.
                            INode postNode = getPreNode(transformNode, pin);
                            builder.append("[Analysis visual]    Pin").append(pin).append(" connect to '").append(postNode.getName()).append("' (").append(postNode.getID()).append(")\n");
                        }
                    }
                }

            }

            if (mAudioScheduleThread != null && Thread.currentThread().getId() == mAudioScheduleThread.getId()) {

                builder.append("[Analysis audio] Dump audio topology\n");

                int size = mANodeMap.size();
                for (int index = 0; index < size; ++index) {

                    IScheduleNode node = mANodeMap.valueAt(index);

                    builder.append("[Analysis audio]   Node").append(index).append(" '").append(node.getName()).append("' (").append(node.getID()).append(")").append(" ").append(node.toString()).append(" type ").append(node.getNodeType().toString());

                    if (node.getNodeType() == Common.NodeType.Source) {
                        ISourceNode sourceNode = (ISourceNode)node;
                        builder.append(", state: ").append(sourceNode.getState().toString());
                    }

                    if (node.isCriticalResource()) {
                        builder.append(", critical resource !!").append("\n");
                    }
                    else {
                        builder.append("\n");
                    }

                    if (node.getNodeType() == Common.NodeType.Transform) {
                        IAudioTransformNode transformNode = (IAudioTransformNode)node;
                        transformNode.getConnectedPins(connectedPins);
                        for (int pin : connectedPins) {
                            INode postNode = getPreNode(transformNode, pin);
                            builder.append("[Analysis audio]    Pin").append(pin).append(" connect to '").append(postNode.getName()).append("' (").append(postNode.getID()).append(")\n");
                        }
                    }
                }

            }

            builder.append("[Analysis] ==============================================================\n");
            Log.d("VideoEngine", builder.toString());

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

//========================================
// Timeline Control
//========================================

    @Override
    public void init(IInterpreter interpreter) throws Exception {

        // Runs the interpreter's onInit, reports the duration, starts both schedule threads, and
        // then blocks until the visual thread has set up GL against the visual output node's
        // target and size. Only allowed in Idle. In export mode both threads run at the lowest
        // priority; otherwise they run at urgent-display and audio priority. Any exception is
        // printed and rethrown.
        Log.d("VideoEngine", "[Controller] init");

        try {

            long scheduleStart = SystemClock.elapsedRealtime();

            // Starts with zero permits, so the acquire below blocks until the GL runnable releases
            // one, on success or on failure.
            Semaphore glInitSemaphore = new Semaphore(0, true);

            synchronized (mLock) {

                if (mState != State.Idle) {
                    throw new Common.CommonException("Operation state error", -1);
                }

                mInterpreter = interpreter;

                Log.d("VideoEngine", "[Controller] init, interpreter init");
                mInterpreter.onInit(this);
                Log.d("VideoEngine", "[Controller] init, interpreter inited");

                Log.d("VideoEngine", "[Controller] init, duration update");
                changeDuration(mInterpreter.getDuration());
                Log.d("VideoEngine", "[Controller] init, duration updated");

                if (mExport) {
                    mVisualScheduleThread = new HandlerThread("VScheduleThread", Process.THREAD_PRIORITY_LOWEST);
                }
                else {
                    mVisualScheduleThread = new HandlerThread("VScheduleThread", Process.THREAD_PRIORITY_URGENT_DISPLAY);
                }
                mVisualScheduleThread.start();

                // getLooper waits until the started thread has created its looper, so the handler
                // can be built right after start.
                mVisualScheduleHandler = new Handler(mVisualScheduleThread.getLooper());

                if (mExport) {
                    mAudioScheduleThread = new HandlerThread("AScheduleThread", Process.THREAD_PRIORITY_LOWEST);
                }
                else {
                    mAudioScheduleThread = new HandlerThread("AScheduleThread", Process.THREAD_PRIORITY_AUDIO);
                }
                mAudioScheduleThread.start();

                mAudioScheduleHandler = new Handler(mAudioScheduleThread.getLooper());

                // GL is set up on the visual schedule thread, where the rest of this class's GL
                // calls run. The runnable takes mLock, so it cannot get past that point until this
                // synchronized block exits.
                mVisualScheduleHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        try {

                            synchronized (mLock) {

                                Log.d("VideoEngine", "[Controller] init, GL init");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    mGL.init(
                                        mVisualOutputNode.getTarget(),
                                        mVisualOutputNode.getInputFormat().getWidth(),
                                        mVisualOutputNode.getInputFormat().getHeight());
                                }
                                else {
                                    mGL10.init(
                                        mVisualOutputNode.getTarget(),
                                        mVisualOutputNode.getInputFormat().getWidth(),
                                        mVisualOutputNode.getInputFormat().getHeight());
                                }

                                Log.d("VideoEngine", "[Controller] init, GL inited");

                                // The state becomes Initialized only after GL setup succeeds; on
                                // failure error(e) receives the exception instead.
                                changeState(State.Initialized);

                                glInitSemaphore.release();

                            }

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            error(e);
                            // Releasing on the failure path as well keeps init from waiting
                            // forever when GL setup throws.
                            glInitSemaphore.release();
                        }

                    }
                });

            }

            Log.d("VideoEngine", "[Controller] init, wait for GL init");
            // The wait happens outside the synchronized block. Waiting while still holding mLock
            // would deadlock with the GL runnable, which needs mLock.
            glInitSemaphore.acquire();

            long spendTime = SystemClock.elapsedRealtime() - scheduleStart;

            Log.d("VideoEngine", "[Controller] inited, spend: " + spendTime + "ms");

        }
        catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

    }

    @Override
    public void release() {

        // Marks the state End, and then has each schedule thread remove all its nodes, release its
        // output node (and GL, on the visual thread) and quit its looper. It then joins both
        // threads, calls the interpreter's onRelease and drops the interpreter. Once a release has
        // completed, mInterpreter is null, so a later call only sets End and returns. Exceptions
        // are printed, not thrown.
        Log.d("VideoEngine", "[Controller] release");

        long scheduleStart = SystemClock.elapsedRealtime();

        try {

            waitFrameAvailable();

            synchronized (mLock) {

                // End is set before the teardown runnables run, so removeNode releases sources
                // synchronously during release.
                changeState(State.End);

                mSeek = false;
                mVisualProcessed = false;
                mAudioProcessed = false;

                // A completed release leaves mInterpreter null, which marks the controller as
                // already released; the state and flags above are still reset first.
                if (mInterpreter == null) {
                    Log.d("VideoEngine", "[Controller] already released");
                    return;
                }

                Runnable releaseVisualSchedule = new Runnable() {

                    @Override
                    public void run() {

                        try {

                            // While a visual pass is running, the runnable re-posts itself to the
                            // back of the queue and checks again, instead of blocking the looper.
                            if (mVisualRunning) {
                                Log.d("VideoEngine", "[Controller] release, wait for visual schedule");
                                mVisualScheduleHandler.post(this);
                            }
                            else {

                                Log.d("VideoEngine", "[Controller] release, visual release begin");

                                {
                                    synchronized (mVNodeMap) {

                                        Log.d("VideoEngine", "[Controller] release, visual nodes");

                                        // Keys are copied first because removeNode deletes from
                                        // the map, and deleting while walking by index would shift
                                        // later entries down and skip them. With keys 3, 5 and 8,
                                        // removing 3 at index 0 moves 5 to index 0, so index 1
                                        // would then reach 8 and 5 would be missed.
                                        LinkedList<Integer> nodeIDList = new LinkedList<Integer>();

                                        int size = mVNodeMap.size();
                                        for (int index = 0; index < size; ++index) {
                                            nodeIDList.add(mVNodeMap.keyAt(index));
                                        }

                                        for (int nodeID : nodeIDList) {
                                            // A failure on one node is logged and the loop
                                            // continues, so the remaining nodes are still removed.
                                            try {
                                                INode node = mVNodeMap.get(nodeID);
                                                String nodeName = node.getName();
                                                removeNode(nodeID);
                                            }
                                            catch (Exception e) {
                                                Log.e("VideoEngine", "  [Controller] release, Remove visual node error");
                                                e.printStackTrace();
                                            }
                                        }

                                    }

                                    if (mVisualOutputNode != null) {
                                        Log.d("VideoEngine", "[Controller] release, Remove visual output node");
                                        // The output node loses its key -65535 property and its
                                        // target-change listener before release, so it no longer
                                        // posts rebuild runnables.
                                        mVisualOutputNode.removeProperty(-65535);
                                        mVisualOutputNode.setTargetChangeListener(null);
                                        mVisualOutputNode.release();
                                        mVisualOutputNode = null;
                                        Log.d("VideoEngine", "[Controller] release, Remove visual output node complete");
                                    }

                                }

                                // GL is released only after removeNode has freed the output
                                // textures of all the visual nodes.
                                Log.d("VideoEngine", "[Controller] release, GL release");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    mGL.release();
                                }
                                else {
                                    mGL10.release();
                                }

                                Log.d("VideoEngine", "[Controller] release, GL release complete");

                                Log.d("VideoEngine", "[Controller] release, visual thread quit safely");
                                // quitSafely (API 18, JELLY_BEAN_MR2, and later) lets messages
                                // that are already due finish before the looper stops; older
                                // releases use quit.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    mVisualScheduleThread.quitSafely();
                                }
                                else {
                                    mVisualScheduleThread.quit();
                                }

                            }

                        }
                        catch (Exception e) {

                            // The thread is quit on failure as well, so the join in release still
                            // returns.
                            e.printStackTrace();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                mVisualScheduleThread.quitSafely();
                            }
                            else {
                                mVisualScheduleThread.quit();
                            }

                        }

                    }
                };

                // Same sequence as the visual teardown, run for the audio map and audio output
                // node; there is no GL to release.
                Runnable releaseAudioSchedule = new Runnable() {

                    @Override
                    public void run() {

                        try {

                            if (mAudioRunning) {
                                Log.d("VideoEngine", "[Controller] release, wait for audio schedule");
                                mAudioScheduleHandler.post(this);
                            }
                            else {

                                Log.d("VideoEngine", "[Controller] release, audio release begin");

                                {
                                    synchronized (mANodeMap) {

                                        Log.d("VideoEngine", "[Controller] release, audio nodes");

                                        LinkedList<Integer> nodeIDList = new LinkedList<Integer>();

                                        int size = mANodeMap.size();
                                        for (int index = 0; index < size; ++index) {
                                            nodeIDList.add(mANodeMap.keyAt(index));
                                        }

                                        for (int nodeID : nodeIDList) {
                                            try {
                                                INode node = mANodeMap.get(nodeID);
                                                String nodeName = node.getName();
                                                removeNode(nodeID);
                                            }
                                            catch (Exception e) {
                                                Log.e("VideoEngine", "  [Controller] release, Remove audio node error");
                                                e.printStackTrace();
                                            }
                                        }

                                    }

                                    if (mAudioOutputNode != null) {
                                        Log.d("VideoEngine", "[Controller] release, Remove audio output node");
                                        mAudioOutputNode.removeProperty(-65535);
                                        mAudioOutputNode.release();
                                        mAudioOutputNode = null;
                                        Log.d("VideoEngine", "[Controller] release, Remove audio output node complete");
                                    }

                                }

                                Log.d("VideoEngine", "[Controller] release, audio thread quit safely");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    mAudioScheduleThread.quitSafely();
                                }
                                else {
                                    mAudioScheduleThread.quit();
                                }

                            }

                        }
                        catch (Exception e) {

                            e.printStackTrace();

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                mAudioScheduleThread.quitSafely();
                            }
                            else {
                                mAudioScheduleThread.quit();
                            }

                        }

                    }
                };

                // The handlers are null when init never ran, and then nothing is posted.
                if (mVisualScheduleHandler != null) {
                    mVisualScheduleHandler.post(releaseVisualSchedule);
                }

                if (mAudioScheduleHandler != null) {
                    mAudioScheduleHandler.post(releaseAudioSchedule);
                }

            }

            // Each join returns once that thread's teardown runnable has got past its running
            // check and quit the looper.
            if (mAudioScheduleThread != null) {
                Log.d("VideoEngine", "[Controller] release, Wait for audio schedule thread");
                mAudioScheduleThread.join();
            }

            if (mVisualScheduleThread != null) {
                Log.d("VideoEngine", "[Controller] release, Wait for visual schedule thread");
                mVisualScheduleThread.join();
            }

            // onRelease runs after both threads have ended, so no interpreter callback can still
            // be running on them.
            if (mInterpreter != null) {
                Log.d("VideoEngine", "[Controller] release, Wait for interpreter onRelease");
                mInterpreter.onRelease(this);
                mInterpreter = null;
            }

            gc();

            long spendTime = SystemClock.elapsedRealtime() - scheduleStart;
            Log.d("VideoEngine", "[Controller] released, spend: " + spendTime + "ms");

        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Allowed from Initialized or Stopped. It moves the state to Preparing and posts
     * onVisualPrepare and onAudioPrepare to their threads, and each thread sets its processed flag
     * when its callback returns. mWaitTimestamp records when this wait began. Nodes the
     * interpreter adds during these callbacks go to handleNode at once because the state is
     * Preparing.
     */
    @Override
    public void prepare() throws Exception {

        synchronized (mLock) {

            Log.d("VideoEngine", "[Controller] prepare");

            if (mState != State.Initialized && mState != State.Stopped) {
                throw new Common.CommonException("Operation state error", -1);
            }

            mWaitTimestamp = SystemClock.elapsedRealtime();

            changeState(State.Preparing);

            // Both flags are cleared before posting, so a true left from an earlier cycle cannot
            // count toward this one.
            mVisualProcessed = false;
            mAudioProcessed = false;

            mVisualScheduleHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        long startTime = SystemClock.elapsedRealtime();
                        mInterpreter.onVisualPrepare(Controller.this);
                        long spendTime = SystemClock.elapsedRealtime() - startTime;

                        mVisualProcessed = true;

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        error(e);
                    }
                }
            });

            mAudioScheduleHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        long startTime = SystemClock.elapsedRealtime();
                        mInterpreter.onAudioPrepare(Controller.this);
                        long spendTime = SystemClock.elapsedRealtime() - startTime;

                        mAudioProcessed = true;

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        error(e);
                    }
                }
            });

        }

    }

    /**
     * Starts or restarts playback from Prepared, Paused or PlaybackCompleted. A call while already
     * Started does nothing, and a call during a seek throws. It fixes a start time in microseconds
     * together with the media position it matches, sets Started, and schedules one audio and one
     * visual pass with zero delay.
     */
    @Override
    public void start() throws Exception {

        synchronized (mLock) {

            Log.d("VideoEngine", "[Controller] start");

            if (mState != State.Prepared && mState != State.Started && mState != State.Paused && mState != State.PlaybackCompleted) {
                throw new Common.CommonException("Operation state error", -1);
            }

            if (mState == State.Started) {
                return;
            }

            if (mSeek) {
                throw new Common.CommonException("Is seeking", -1);
            }

            // A completed playback that reached the end is rewound as a seek. With a duration of
            // 10,000,000 µs and a position of 10,000,000 µs, the position becomes 0, mSeek becomes
            // true and both processed flags are cleared. A completed playback stopped at 6,000,000
            // µs starts again from 6,000,000.
            if (mState == State.PlaybackCompleted && mInterpreter.getDuration() <= mCurrentPosition) {

                mCurrentPosition = 0;

                mSeek = true;

                mVisualProcessed = false;
                mAudioProcessed = false;

                mWaitTimestamp = SystemClock.elapsedRealtime();

            }

            mProgressCallbackTime = 0;

            // Both branches give microseconds: 5,000,000,000 ns from elapsedRealtimeNanos becomes
            // 5,000,000 µs, and 5,000 ms from elapsedRealtime also becomes 5,000,000 µs. The older
            // branch has only millisecond precision.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mStartTimestamp = SystemClock.elapsedRealtimeNanos() / 1000;
            }
            else {
                mStartTimestamp = SystemClock.elapsedRealtime() * 1000;
            }

            Log.d("VideoEngine", "[Controller] start: mStartTimestamp = " + mStartTimestamp);

            // mPreviousTimestamp goes back to -1, as in pause and stop. mStartPosition records the
            // position that mStartTimestamp corresponds to, so playback continues from the paused
            // or rewound position.
            mPreviousTimestamp = -1;
            mStartPosition = mCurrentPosition;

            // The state is set before either pass is scheduled, so both passes already see
            // Started.
            changeState(State.Started);

            scheduleAudio(0);

            scheduleVisual(0);

        }

    }

    /**
     * Stops playback and removes all nodes on both threads. The threads, GL and output nodes are
     * kept, and the output nodes are only ended, so prepare can run again from Stopped. Allowed
     * from Prepared, Started, Paused, PlaybackCompleted and Suspended; a repeated stop returns at
     * once. The call returns after posting. The Stopped state, the interpreter's onStopped and the
     * stop listener follow once both threads have finished.
     */
    @Override
    public void stop() throws Exception {

        Log.d("VideoEngine", "[Controller] stop");

        long scheduleStart = SystemClock.elapsedRealtime();

        waitFrameAvailable();

        synchronized (mLock) {

            if (mState != State.Prepared && mState != State.Started &&
                mState != State.Paused && mState != State.Stopped &&
                mState != State.PlaybackCompleted && mState != State.Suspended) {
                throw new Common.CommonException("Operation state error", -1);
            }

            if (mState == State.Stopped) {
                return;
            }

            // Timing and position fields return to their starting values, with -1 for timestamps
            // and 0 for positions and render pts, so the next prepare and start begin from
            // position 0.
            mStartTimestamp = -1;
            mPreviousTimestamp = -1;
            mWaitTimestamp = -1;
            mStartPosition = 0;
            mCurrentPosition = 0;
            mVisualRenderPts = 0;
            mProgressCallbackTime = 0;
            mVisualFrameAvailable = false;
            mAudioFrameAvailable = false;
            mAudioRenderPts = 0;

            changeState(State.Stopping);
            mSeek = false;
            mVisualProcessed = false;
            mAudioProcessed = false;

            // Completion handshake: each thread sets its own slot under the array's monitor, and
            // whichever finishes second sees the other slot set and performs the transition. If
            // audio finishes first, it sets stop[1], sees stop[0] false and does nothing; visual
            // then sets stop[0], sees stop[1] true and moves the state to Stopped.
            final boolean [] stop = new boolean[]{false, false};

            mVisualScheduleHandler.post(new Runnable() {
                @Override
                public void run() {

                    // Waits for the current visual pass by re-posting itself until mVisualRunning
                    // is false.
                    if (mVisualRunning) {
                        mVisualScheduleHandler.post(this);
                    }
                    else {

                        {
                            // Keys are copied before removal, as in release. Because the state is
                            // Stopping, removeNode releases sources synchronously.
                            synchronized (mVNodeMap) {

                                LinkedList<Integer> nodeIDList = new LinkedList<Integer>();

                                int size = mVNodeMap.size();
                                for (int index = 0; index < size; ++index) {
                                    nodeIDList.add(mVNodeMap.keyAt(index));
                                }

                                for (int nodeID : nodeIDList) {
                                    try {
                                        INode node = mVNodeMap.get(nodeID);
                                        String nodeName = node.getName();
                                        removeNode(nodeID);
                                    }
                                    catch (Exception e) {
                                        Log.e("VideoEngine", "  [Controller] stop, Remove visual node error");
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }

                        if (mVisualOutputNode != null) {
                            // The output node is ended rather than released, and the field keeps
                            // it, so it stays installed for the next prepare.
                            mVisualOutputNode.end();
                        }

                        synchronized (stop) {

                            stop[0] = true;

                            if (stop[1]) {

                                synchronized (mLock) {

                                    // The transition is skipped if the state left Stopping in the
                                    // meantime, for example because release set End under mLock.
                                    if (mState == State.Stopping) {

                                        long spendTime = SystemClock.elapsedRealtime() - scheduleStart;
                                        Log.d("VideoEngine", "[Controller] is stopped, spend: " + spendTime + "ms");

                                        changeState(State.Stopped);

                                        mInterpreter.onStopped(Controller.this);

                                        gc();

                                        synchronized (mListenerLock) {
                                            if (mOnStopListener != null) {
                                                mOnStopListener.onStopped(Controller.this);
                                            }
                                        }

                                    }

                                }

                            }

                        }

                    }

                }
            });

            // Audio half of the stop teardown, identical to the visual half but on the audio map
            // and output node, signalling through stop[1].
            mAudioScheduleHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mAudioRunning) {
                        mAudioScheduleHandler.post(this);
                    }
                    else {

                        {
                            synchronized (mANodeMap) {

                                LinkedList<Integer> nodeIDList = new LinkedList<Integer>();

                                int size = mANodeMap.size();
                                for (int index = 0; index < size; ++index) {
                                    nodeIDList.add(mANodeMap.keyAt(index));
                                }

                                for (int nodeID : nodeIDList) {
                                    try {
                                        INode node = mANodeMap.get(nodeID);
                                        String nodeName = node.getName();
                                        removeNode(nodeID);
                                    }
                                    catch (Exception e) {
                                        Log.e("VideoEngine", "  [Controller] stop, Remove audio node error");
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }

                        if (mAudioOutputNode != null) {
                            mAudioOutputNode.end();
                        }

                        synchronized (stop) {

                            stop[1] = true;

                            if (stop[0]) {

                                synchronized (mLock) {

                                    if (mState == State.Stopping) {

                                        long spendTime = SystemClock.elapsedRealtime() - scheduleStart;
                                        Log.d("VideoEngine", "[Controller] is stopped, spend: " + spendTime + "ms");

                                        changeState(State.Stopped);

                                        mInterpreter.onStopped(Controller.this);

                                        gc();

                                        synchronized (mListenerLock) {
                                            if (mOnStopListener != null) {
                                                mOnStopListener.onStopped(Controller.this);
                                            }
                                        }

                                    }

                                }

                            }

                        }

                    }

                }
            });

        }

    }

    /**
     * Only a Started engine actually pauses; from Prepared, Paused or PlaybackCompleted the call
     * returns without change. Pausing clears the start and previous timestamps to -1 but keeps
     * mCurrentPosition, which start later copies into mStartPosition.
     */
    @Override
    public void pause() throws Exception {

        Log.d("VideoEngine", "[Controller] pause");

        waitFrameAvailable();

        synchronized (mLock) {

            if (mState != State.Started && mState != State.Prepared && mState != State.Paused && mState != State.PlaybackCompleted) {
                throw new Common.CommonException("Operation state error", -1);
            }

            if (mState == State.Prepared || mState == State.Paused || mState == State.PlaybackCompleted) {
                return;
            }

            // Progress callback timing starts over, as it does in start and stop.
            mProgressCallbackTime = 0;

            mStartTimestamp = -1;
            mPreviousTimestamp = -1;

            changeState(State.Paused);

            gc();

        }

    }

    /**
     * Frees per-node resources while playback is halted, so resume can rebuild them later. Allowed
     * only from Prepared, Paused or PlaybackCompleted, so a Started engine must be paused first.
     * Each thread suspends its suspendable nodes and hands the IDs of the rest to the
     * interpreter's retire callback. The same two-slot handshake as stop then moves the state from
     * Suspending to Suspended and notifies the interpreter and the suspend listener.
     */
    @Override
    public void suspend() throws Exception {

        Log.d("VideoEngine", "[Controller] suspend");

        synchronized (mLock) {

            if (mState != State.Prepared && mState != State.Paused && mState != State.PlaybackCompleted) {
                throw new Common.CommonException("Operation state error", -1);
            }

            // final because the posted runnables read it to log the total suspend time.
            final long scheduleStart = SystemClock.elapsedRealtime();

            mStartTimestamp = -1;
            mPreviousTimestamp = -1;

            mVisualFrameAvailable = false;
            mAudioFrameAvailable = false;

            changeState(State.Suspending);

            mSeek = false;
            mVisualProcessed = false;
            mAudioProcessed = false;

            final boolean [] suspend = new boolean[]{false, false};

            mVisualScheduleHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mVisualRunning) {
                        mVisualScheduleHandler.post(this);
                    }
                    else {

                        try {

                            // IDs of nodes that cannot be suspended and are handed to the interpreter to retire
                            ArrayList<Integer> suspendInputPinList = new ArrayList<Integer>(10);

                            {
                                synchronized (mVNodeMap) {
                                    int size = mVNodeMap.size();
                                    for (int index = 0; index < size; ++index) {

                                        IScheduleNode node = mVNodeMap.valueAt(index);

                                        if (node.isSuspendable()) {

                                            ISuspendable suspendableNode = (ISuspendable)node;
                                            suspendableNode.suspend();

                                            // Suspended visual nodes also drop their output
                                            // texture object and free its GL texture, as
                                            // removeNode does.
                                            OutputTexture outputTexture = (OutputTexture)node.getObject(-65533, null);
                                            node.removeProperty(-65533);

                                            if (outputTexture != null) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                                    mGL.releaseTexture(outputTexture.mTextureID);
                                                }
                                                else {
                                                    mGL10.releaseTexture(outputTexture.mTextureID);
                                                }
                                            }

                                        }
                                        else {
                                            suspendInputPinList.add(node.getID());
                                        }

                                    }
                                }
                            }

                            // Called even when the list is empty. An exception here or in a node's
                            // suspend goes to error(), and the handshake below still runs.
                            mInterpreter.onVisualRetire(Controller.this, suspendInputPinList);

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            error(e);
                        }

                        // Same completion handshake as stop, with suspend[0] for the visual thread
                        // and suspend[1] for the audio thread.
                        synchronized (suspend) {

                            suspend[0] = true;

                            if (suspend[1]) {

                                synchronized (mLock) {

                                    if (mState == State.Suspending) {

                                        long spendTime = SystemClock.elapsedRealtime() - scheduleStart;
                                        Log.d("VideoEngine", "[Controller] is suspended, spend: " + spendTime + "ms");

                                        changeState(State.Suspended);

                                        mInterpreter.onSuspended(Controller.this);

                                        gc();

                                        synchronized (mListenerLock) {
                                            if (mOnSuspendListener != null) {
                                                mOnSuspendListener.onSuspended(Controller.this);
                                            }
                                        }

                                    }

                                }

                            }

                        }

                    }

                }
            });

            mAudioScheduleHandler.post(new Runnable() {
                @Override
                public void run() {

                    if (mAudioRunning) {
                        mAudioScheduleHandler.post(this);
                    }
                    else {

                        try {

                            // IDs of nodes that cannot be suspended and are handed to the interpreter to retire
                            ArrayList<Integer> suspendInputPinList = new ArrayList<Integer>(10);

                            {
                                synchronized (mANodeMap) {
                                    int size = mANodeMap.size();
                                    for (int index = 0; index < size; ++index) {

                                        IScheduleNode node = mANodeMap.valueAt(index);

                                        // Audio nodes have no texture to free, so only suspend is
                                        // called on them.
                                        if (node.isSuspendable()) {
                                            ISuspendable suspendableNode = (ISuspendable)node;
                                            suspendableNode.suspend();
                                        }
                                        else {
                                            suspendInputPinList.add(node.getID());
                                        }

                                    }
                                }
                            }

                            mInterpreter.onAudioRetire(Controller.this, suspendInputPinList);

                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            error(e);
                        }

                        synchronized (suspend) {

                            suspend[1] = true;

                            if (suspend[0]) {

                                synchronized (mLock) {

                                    if (mState == State.Suspending) {

                                        long spendTime = SystemClock.elapsedRealtime() - scheduleStart;
                                        Log.d("VideoEngine", "[Controller] is suspended, spend: " + spendTime + "ms");

                                        changeState(State.Suspended);

                                        mInterpreter.onSuspended(Controller.this);

                                        gc();

                                        synchronized (mListenerLock) {
                                            if (mOnSuspendListener != null) {
                                                mOnSuspendListener.onSuspended(Controller.this);
                                            }
                                        }

                                    }

                                }

                            }

                        }

                    }

                }
            });

        }

    }

    /**
     * Only allowed from Suspended. It moves the state to Resuming, and on each thread calls
     * resumeNode for every node, then runs one interpreter schedule pass at that thread's last
     * render pts with false as the last argument. Each thread then marks itself processed and
     * calls checkState. Nodes the interpreter adds meanwhile go to handleNode at once because the
     * state is Resuming.
     */
    @Override
    public void resume() throws Exception {

        synchronized (mLock) {

            if (mState != State.Suspended) {
                throw new Common.CommonException("Operation state error", -1);
            }

            mWaitTimestamp = SystemClock.elapsedRealtime();

            changeState(State.Resuming);

            mVisualProcessed = false;
            mAudioProcessed = false;

            mVisualScheduleHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        synchronized (mVNodeMap) {
                            int size = mVNodeMap.size();
                            for (int index = 0; index < size; ++index) {
                                IScheduleNode node = mVNodeMap.valueAt(index);
                                resumeNode(node);
                            }
                        }

                        // Suspend leaves mVisualRenderPts unchanged, while stop resets it to 0, so
                        // after a suspend this pass is asked for the position rendered last.
                        mInterpreter.onVisualSchedule(Controller.this, mVisualRenderPts, false);

                        mVisualProcessed = true;

                        // Both threads call checkState after setting their own processed flag.
                        checkState();

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        error(e);
                    }
                }
            });

            mAudioScheduleHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {

                        synchronized (mANodeMap) {
                            int size = mANodeMap.size();
                            for (int index = 0; index < size; ++index) {
                                IScheduleNode node = mANodeMap.valueAt(index);
                                resumeNode(node);
                            }
                        }

                        mInterpreter.onAudioSchedule(Controller.this, mAudioRenderPts, false);

                        mAudioProcessed = true;

                        checkState();

                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        error(e);
                    }
                }
            });

        }

    }

    /**
     * Moves playback to us microseconds. The range is inclusive, so with a duration of 10,000,000
     * µs the value 10,000,000 is accepted and 10,000,001 or -1 throws. Not allowed in export mode
     * or while another seek is running. A completed engine drops back to Paused. The position,
     * seek flag and processed flags are then set, the wait start is recorded, and both threads get
     * a pass with zero delay.
     */
    @Override
    public void seekTo(long us) throws Exception {

        // Logged in milliseconds: 1,500,000 µs prints as 1500.0ms.
        Log.d("VideoEngine", "[Controller] seekTo PTS: " + ((float)us / 1000) + "ms");

        synchronized (mLock) {

            if (mState != State.Prepared && mState != State.Started && mState != State.Paused && mState != State.PlaybackCompleted) {
                throw new Common.CommonException("Operation state error", -1);
            }

            if (us < 0 || mInterpreter.getDuration() < us) {
                throw new Common.CommonException("Seek range error", -1);
            }

            if (mExport) {
                throw new Common.CommonException("Unsupport operation", -1);
            }

            if (mSeek) {
                throw new Common.CommonException("Is seeking", -1);
            }

            if (mState == State.PlaybackCompleted) {
                changeState(State.Paused);
            }

            mCurrentPosition = us;
            mSeek = true;
            mVisualProcessed = false;
            mAudioProcessed = false;

            mWaitTimestamp = SystemClock.elapsedRealtime();

            scheduleAudio(0);
            scheduleVisual(0);

        }

    }

    /**
     * Mutes or unmutes the audio output under mLock. Refused in export mode and ignored while no
     * audio output node is installed.
     */
    @Override
    public void setMute(boolean mute) throws Common.CommonException {
        synchronized (mLock) {

            if (mExport) {
                throw new Common.CommonException("Unsupport operation", -1);
            }

            if (mAudioOutputNode != null) {
                mAudioOutputNode.setMute(mute);
            }

        }
    }

//========================================
// State Control
//========================================

    @Override
    public State getState() {
        // Returns the field directly, without taking mLock.
        return mState;
    }

    @Override
    public long getCurrentPosition() {
        // In microseconds, the unit seekTo takes; stop resets it to 0 and start can rewind it to
        // 0.
        return mCurrentPosition;
    }

    @Override
    public long getDuration() throws Exception {
        return mInterpreter.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Only Started counts; Paused, PlaybackCompleted and the transitional states all report
        // false.
        return mState == State.Started;
    }

    @Override
    public boolean isSeeking() {
        // Set by seekTo and by start when it rewinds a completed playback; stop, suspend and
        // release reset it to false.
        return mSeek;
    }

}
