/*
 * Turns a project script into a running media graph. Media items, script commands and audio tracks
 * are collected into a ProjectScript and a ScriptTimeline. The controller callbacks then build
 * nodes from that timeline and rewire them for each presentation time. On the visual side, the
 * active cut source feeds one effect node, which optionally passes through an outro overlay before
 * reaching a screen sink or an encoder. On the audio side, a Mix node takes background music on
 * pin 0, directly or through a fade-out, and the current clip's audio on pin 1. setExportMode,
 * setSurface and setExportProfile must be called before onInit, because onInit reads them to
 * choose and build the output nodes.
 */
package com.htc.VideoEngineScript.script;

import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.util.LruCache;
import android.view.Surface;

import com.htc.VideoEngineScript.effect.Color;
import com.htc.VideoEngineScript.effect.EffectInterpreter;
import com.htc.VideoEngineScript.script.ProjectScript.AudioTrack;
import com.htc.VideoEngineScript.script.ProjectScript.MediaItem;
import com.htc.VideoEngineScript.script.ProjectScript.OutroInfo;
import com.htc.VideoEngineScript.script.ProjectScript.ScriptCommand;
import com.htc.VideoEngineScript.script.ScriptTimeline.Clip;
import com.htc.VideoEngineScript.script.ScriptTimeline.Cut;
import com.htc.VideoEngineScript.script.cutsource.ForegrounderCutSource;
import com.htc.VideoEngineScript.script.cutsource.ICutSource;
import com.htc.VideoEngineScript.script.cutsource.Mesh3DCutSource;
import com.htc.VideoEngineScript.script.cutsource.OutroCutSource;
import com.htc.VideoEngineScript.script.cutsource.SeasonsCutSource;
import com.htc.VideoEngineScript.script.cutsource.UFocusCutSource;
import com.htc.VideoEngineScript.script.cutsource.UFocusUnprocessedCutSource;
import com.htc.VideoEngineScript.script.cutsource.VideoCutSource;
import com.htc.VideoEngineScript.vtransform.OutroOverlay;
import com.htc.htcvheffects.HtcEffect;
import com.htc.htcvheffects.HtcEffect.BlendingMethod;
import com.htc.htcvheffects.HtcEffect.GrayLevel;
import com.htc.media.MediaEncoder;
import com.htc.videoengine.atransform.AudioTransformNode;
import com.htc.videoengine.atransform.FadeOut;
import com.htc.videoengine.atransform.Mix;
import com.htc.videoengine.common.Common;
import com.htc.videoengine.interfaces.IAudioOutputNode;
import com.htc.videoengine.interfaces.IInterpreter;
import com.htc.videoengine.interfaces.ITopology;
import com.htc.videoengine.interfaces.IVisualOutputNode;
import com.htc.videoengine.output.AudioEncoder;
import com.htc.videoengine.output.AudioSink;
import com.htc.videoengine.output.VisualEncoder;
import com.htc.videoengine.output.VisualSink;
import com.htc.videoengine.source.AudioSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScriptInterpreter implements IScriptInterpreter, IInterpreter{	
	/**
	 * Created once by the first preparVisualPostNode. Later calls only rebind it to the current
	 * effect node.
	 */
	private EffectInterpreter mEffectInterpreter = null;
	private boolean mIsHTCDevice= false;
	private HtcEffect mHtcEffect = null;
	private int mHtcEffectNodeId = 0;
	// outro style
	private boolean mEnableNewOutroStyle = false;
	private OutroOverlay mOutroOverlay = null;
	/**
	 * Node id of the outro overlay, or 0 when none is in the graph. A non-zero value is also how
	 * onVisualSchedule knows the overlay may need unhooking after the outro ends.
	 */
	protected int mOutroOverlayId = 0;
	private OutroInfo mOutroInfo = null;
    
	private ScriptTimeline mScriptTimeline = null;
	private ProjectScript mProjectScriptData = null;
	
	private IVisualOutputNode mVisualOutputNode = null;
	/**
	 * Stays null for a muted timeline in preview. In that case the audio callbacks build nothing
	 * and only report end of stream.
	 */
	private IAudioOutputNode mAuidoOutputNode = null;
	private MediaEncoder mMediaEncoder = null;
	private boolean mExport = false;
	private String mExportPath = "";
	
	/**
	 * Id of the node that every cut source connects into. It is the effect node's id once
	 * preparVisualPostNode has run, and 0 after onStopped.
	 */
	private int mVisualPostNodeID = 0;
	/**
	 * Id of the Mix node. Its pin 0 carries background audio and its pin 1 carries the current
	 * cut's clip audio.
	 */
	private int mAudioPostNodeID = 0;
	/**
	 * Id of the audio source currently on Mix pin 1. It is compared against each new clip's id so
	 * that pin 1 is rewired only when the clip changes.
	 */
	private int mCurrentAudioCutID = 0;
	private int mBackgroundSourceNodeID = 0;
	
	private Surface mSurface = null;
	private int mWidth = 0;
	private int mHeight = 0;
	
	private MediaFormat mVideoExportFormat = null;
	private MediaFormat mAudioExportFormat = null;
	
	private long mTrimIn = 0;
	private long mTrimOut = 0;
	
	/**
	 * A value of -1 means not yet fetched. The first onVisualSchedule call reads it from the
	 * timeline and keeps it for all later effect processing.
	 */
	private long mTimelineBeginOffset = -1;
	
    private String mResourcesPath=null;
    /**
     * Prepared sources for the current cut and any preloaded next cut. Each source is matched to
     * its cut by getCutSource.
     */
    private ArrayList<ICutSource> mCutSources = new ArrayList<ICutSource>();
    /**
     * The source most recently connected into the visual post node. It is replaced, and removed
     * from mCutSources, when a different cut becomes current.
     */
    private ICutSource mActiveCutSource = null; 
    
    /**
     * Export turns this off in onInit, so only the current cut's source is built rather than also
     * preparing the next one.
     */
    private boolean mEnablePreload = true;
    /**
     * Duration of the last cut whose source was created. It is passed as the previous duration
     * when onVisualSchedule prepares the current cut.
     */
    private long mLastCutDuration = 500l; //Default duration

    /**
     * One blending method ordinal for each of the three effect layers, passed to
     * setFilterParameter together with mBlendingGrayLevel.
     */
    private int[] mLayerBlendingMethod = new int[3];
    private int mBlendingGrayLevel = 0;
	
    private AudioTransformNode mBackgroundFadeoutEffect = null;
    
	/**
	 * The plain LruCache counts each entry as size 1, so this holds up to 10240 face lists keyed
	 * by string. One instance is shared by every face-aware cut source.
	 */
	private final LruCache<String, ArrayList<RectF>> mFaceDetectionCache =
			new LruCache<String, ArrayList<RectF>>(1024*10);
	
	public ScriptInterpreter() {
		// The constructor gives the object an empty script and timeline, so the add methods and
		// the trim method work before any callback.
		initEmprtyProjectScript();
	}
    
	@Override
	public void onInit(ITopology controller) throws Exception {
		// Export disables preload and builds encoder-backed outputs, then switches the controller
		// into export mode. Preview instead builds sinks from the surface given to setSurface.
		if (mExport) {
			mEnablePreload = false;
			createEncoder();
			controller.exportMode();
		} else
			createSink();
		controller.setOutputNode(mVisualOutputNode, Common.MediaType.Visual);
		// The audio output is registered only when one exists, which is not the case for a muted
		// preview timeline.
		if (mAuidoOutputNode != null)
			controller.setOutputNode(mAuidoOutputNode, Common.MediaType.Audio);
	}
	
	private void preparVisualPostNode(ITopology controller) throws Exception {
			    
        // This is paired with OutroOverlay.deInitZoeIcon in onRelease.
        OutroOverlay.initZoeIcon(mResourcesPath);
	    // An existing effect is kept when this runs again because the topology lost the node, so
	    // its settings carry over.
	    if (mHtcEffect == null) {
	    	Log.i("ScriptInterpreter", "create HtcEffect");
	    	mHtcEffect = new HtcEffect();
	    }

        if(mResourcesPath!=null){
        	mHtcEffect.setResourcesPath(mResourcesPath);
        }

        // Each theme id maps to three per-layer blend methods plus a gray level. Any id not
        // listed, including unknown themes, falls to the default of no blending on all layers with
        // colorful gray level. For example, theme 103 yields overlay, scratches, none and
        // black-and-white.
        int themeId = Color.getThemeIdFromTheme(mScriptTimeline.getTheme());
        switch(themeId){
        	case 101:
				mLayerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 102:
        		mLayerBlendingMethod[0] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_BW.ordinal();
				break;
        	case 103:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_OVERLAY.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.BLEND_SCRATCHES.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_BW.ordinal();
				break;
        	case 104:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_SCRATCHES.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 105:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_ADD.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 106:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_ADD.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 107:
				mLayerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 108:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_OVERLAY.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.BLEND_SCREEN.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 109:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_ADD.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 110:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_SCRATCHES.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.BLEND_SCREEN.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 111:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 112:
				mLayerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	case 201:
				mLayerBlendingMethod[0] = BlendingMethod.BLEND_SCRATCHES.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.BLEND_SCRATCHES.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.BLEND_MULTIPLY.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        	default:
				mLayerBlendingMethod[0] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[1] = BlendingMethod.NO_BLENDING.ordinal();
				mLayerBlendingMethod[2] = BlendingMethod.NO_BLENDING.ordinal();
				mBlendingGrayLevel = GrayLevel.GRAY_LEVEL_COLORFUL.ordinal();
				break;
        }
        
		mHtcEffect.setFilterParameter(mLayerBlendingMethod[0], mLayerBlendingMethod[1], mLayerBlendingMethod[2], mBlendingGrayLevel,mIsHTCDevice);
    	Log.d("ScriptInterpreter", "IS_HTC_DEVICE = "+mIsHTCDevice);
	    
	    // The same large constant duration is given to the effect node, the outro overlay, the Mix
	    // node and the background source.
	    mHtcEffect.setDuration(4611686018427387903L);
	    if (mEffectInterpreter == null) {
	    	mEffectInterpreter = new EffectInterpreter(mHtcEffect, mScriptTimeline.getTheme());
	    } else {
		    mEffectInterpreter.setEffectEngine(mHtcEffect);
	    }
		// The node is added at time 0. It becomes the post node and is attached to the graph
		// output, so cut sources only ever connect into it.
		mHtcEffectNodeId = controller.addNode(mHtcEffect, 0);
		mVisualPostNodeID = mHtcEffectNodeId;       
        controller.connectOutput(mHtcEffectNodeId);  
    }
	
	@Override
	public void setLayerBlendingMethod(int[] layerBlendingMethod) {
	    // Arrays longer than three are ignored entirely. Values copied here are overwritten by the
	    // theme mapping the next time preparVisualPostNode runs.
	    if(layerBlendingMethod!=null && layerBlendingMethod.length<=3){
	    	for(int index=0;index<layerBlendingMethod.length;index++)
	    		mLayerBlendingMethod[index]=layerBlendingMethod[index];
	    }
	}
	
	@Override
	public void onVisualPrepare(ITopology controller) throws Exception {
		preparVisualPostNode(controller);
		
		// Preparation requires a cut at time 0. Without one it throws IllegalStateException before
		// any cut source exists.
		Cut current = mScriptTimeline.getCurrentCut(0l);
		if (current == null) {
			Log.e("ScriptInterpreter", "First cut is invalid: "+mScriptTimeline);
       		throw new IllegalStateException("First cut is invalid: "+mScriptTimeline);
		} else {
			// The source list is rebuilt from scratch. The first cut is prepared and connected at
			// once, and with preload on, the following cut is also prepared using the first cut's
			// duration as its previous duration.
			mCutSources = new ArrayList<ICutSource>();	
			long prevDuration = 500000l;
			prepareCutSource(controller, current, prevDuration);
			connectVisualCutSource(controller, current, mVisualPostNodeID, prevDuration);
			prevDuration = current.duration;
			
			if (mEnablePreload) {
				ArrayList<Cut> nextCuts = mScriptTimeline.getNextCuts(0l, 1);
				for (Cut cut:nextCuts) {
					prepareCutSource(controller, cut, prevDuration);
					prevDuration = cut.duration;
				}
			}
		}
	}

	@Override
	public boolean onVisualSchedule(ITopology controller, long schedulePts, boolean isSeek) throws Exception {
		// The offset is read lazily on the first schedule call and then reused.
		if (mTimelineBeginOffset < 0)
			mTimelineBeginOffset = mScriptTimeline.getTimelineBeginOffet();
		// If the effect node has been removed from the topology, it is rebuilt before the effects
		// are processed or any cut is connected.
		if (controller.getNode(mVisualPostNodeID) == null)
			preparVisualPostNode(controller);
    	if (mEffectInterpreter != null)
    		mEffectInterpreter.process(schedulePts, mProjectScriptData.getScripList(), isSeek, mTimelineBeginOffset);
        
		boolean eos = false;
		long prevDuration = 500000l;
		Cut current = mScriptTimeline.getCurrentCut(schedulePts);
		// Past the last cut, end of stream is judged by comparing the time against the duration
		// alone.
		if (current == null) {
			long duration = getDuration();
			eos = (duration <= schedulePts);
		} else {
			// This is a no-op when the cut already has a source, which is the usual case after
			// preload.
			prepareCutSource(controller, current, mLastCutDuration);
			
	    	if (current.clips.size() > 0) {
		    	// Outro handling depends on the style. With the new style, the effect output is
		    	// routed through the overlay node. With the old style, an OutroCutSource, chosen
		    	// in prepareCutSource, renders the outro, and the effect interpreter stops all
		    	// effects here.
		    	if (isOutroCut(current) && mEffectInterpreter != null) { 
			    	if (mEnableNewOutroStyle) {
		    			Log.d("ScriptInterpreter", "connect outro cut");
		    			connectOutroCut(controller, current, mVisualPostNodeID, prevDuration);
			    	} else {
			    		mEffectInterpreter.stopAllEffect();
			    	}
		    	} 
		    	else if( (mOutroOverlayId!=0) && (mVisualPostNodeID!=0)
									    	&& controller.isConnected(mVisualPostNodeID, mOutroOverlayId, 0)) {
					controller.disconnect(mOutroOverlayId, 0);	
					controller.disconnectOutput();
					controller.connectOutput(mVisualPostNodeID);  
		    	}
		    	connectVisualCutSource(controller, current, mVisualPostNodeID, prevDuration);
	    	}
	    	
	    	if (mEnablePreload) {
		    	prevDuration = current.duration;
		    	// Only one cut ahead is preloaded. Each cut receives the duration of the cut
		    	// before it as its previous duration.
		    	ArrayList<Cut> nextCuts = mScriptTimeline.getNextCuts(schedulePts, 1);
		    	for (Cut cut:nextCuts) {
		    		prepareCutSource(controller, cut, prevDuration);
		    		prevDuration = cut.duration;
		    	}
	    	}
	    	
	    	long duration = getDuration();
            // End of stream is reported one frame early. For example, with duration 10,000,000 and
            // frame time 33,333, time 9,966,667 gives a sum of 10,000,000, so eos is true.
            eos = (duration <= schedulePts+mVisualOutputNode.getInputFormat().getFrameTime());
		}
		
		return eos;
	}	

	@Override
	public void onVisualRetire(ITopology controller, List<Integer> retiredNode) throws Exception {
		// Retired ids are first removed from the graph. Then every cut source that reports it owns
		// one of those ids is dropped from the list.
		for (int id: retiredNode)
			controller.removeNode(id);
		
		for (int i=0; i<mCutSources.size(); i++) {
			ICutSource source = mCutSources.get(i);
			if (source.needRetire(retiredNode)) {
				mCutSources.remove(i);
				// Stepping back one position after a removal keeps the element that slid into slot
				// i from being skipped.
				i--;
			}
		}
	}	
	
	/**
	 * Only the cut's first clip decides the source type, so the cut must hold at least one clip.
	 * The checks run in a fixed priority: unprocessed 3D mesh, 3D mesh, unprocessed UFocus,
	 * UFocus, seasons, foregrounder, old-style outro, and finally plain video. Only some of these
	 * receive the shared face cache.
	 */
	private void prepareCutSource(ITopology controller, Cut cut, long prevDuration) throws Exception {
		if (getCutSource(cut) == null) {
			MediaItem mi = cut.clips.get(0).mediaItem;
			boolean is3DMesh = VideoCutSource.is3DMeshSource(mi);
			boolean isUfocus = VideoCutSource.isUFocusSource(mi);
			boolean is3DMeshUp = VideoCutSource.is3DMeshUnprocessedSource(mi);
			boolean isUFocusUp = VideoCutSource.isUFocusUnprocessedSource(mi);
			boolean isSeasons = VideoCutSource.isSeasonsSource(mi);
			boolean isForegrounder = VideoCutSource.isForegrounderSource(mi);
		
			ICutSource source = null;
			if (is3DMeshUp) {
				source = new Mesh3DCutSource(controller, cut, prevDuration, true);
			}
			else if (is3DMesh) {
				source = new Mesh3DCutSource(controller, cut, prevDuration, false);
			}
			else if (isUFocusUp) {
				source = new UFocusUnprocessedCutSource(controller, cut, prevDuration);
				source.setFaceCache(mFaceDetectionCache);
			}
			else if (isUfocus) {
				source = new UFocusCutSource(controller, cut, prevDuration);
				source.setFaceCache(mFaceDetectionCache);
			}
			else if(isSeasons) {
				source = new SeasonsCutSource(controller, cut, prevDuration, true, mResourcesPath, mi.dualProperty.dualLenEffectSubtype);
				source.setFaceCache(mFaceDetectionCache);
			}
			else if(isForegrounder) {
				source = new ForegrounderCutSource(controller, cut, prevDuration, true, mResourcesPath, mi.dualProperty.dualLenEffectSubtype);
				source.setFaceCache(mFaceDetectionCache);
			}
			else if (!mEnableNewOutroStyle && isOutroCut(cut)) {
				source = new OutroCutSource(controller, cut, mOutroInfo, mResourcesPath, prevDuration);
			} else {
				source = new VideoCutSource(controller, cut, prevDuration);
				source.setFaceCache(mFaceDetectionCache);
			}
			// The source is prepared before it is stored. mLastCutDuration is updated only when a
			// new source is actually created.
			source.prepare();
			mCutSources.add(source);
			mLastCutDuration = cut.duration;
		}
	}

	/**
	 * This is a linear search matching sources by equals on the Cut. It returns null when the cut
	 * has no prepared source.
	 */
	private ICutSource getCutSource(Cut cut) {
		for (ICutSource source:mCutSources) {
			if (source.getCutObject().equals(cut))
				return source;
		}
		return null;
	}
	
	/**
	 * Removal is by identity, and only the first match is removed.
	 */
	private void removeCutSource(ICutSource cutSource) {
		int len = mCutSources.size();
		for (int i=0; i<len; i++) {
			if (mCutSources.get(i) == cutSource) {
				mCutSources.remove(i);
				break;
			}
		}
	}
	
	/**
	 * The overlay is created once, using the outro cut's time span and event texts. Its node is
	 * re-added if the topology no longer has it. The final wiring is effect node, then overlay,
	 * then output.
	 */
	private void connectOutroCut(ITopology controller, Cut cut, int downStreamNodeId, long prevDuration) throws Exception {
    	if (mOutroOverlay == null) {
    		mOutroOverlay = new OutroOverlay(mOutroInfo.eventText, mOutroInfo.subEventText, cut.timelineBegin, cut.timelineEnd);
        }
    	mOutroOverlay.setDuration(4611686018427387903L);
		mOutroOverlay.setSTMatrix(OutroOverlay.IDENTITY_MATRIX);
    	if (controller.getNode(mOutroOverlayId) == null)
    		mOutroOverlayId = controller.addNode(mOutroOverlay, 0);
    	if (!controller.isConnected(downStreamNodeId, mOutroOverlayId, 0))
    		controller.connect(downStreamNodeId, mOutroOverlayId, 0);
    	controller.disconnectOutput();
    	controller.connectOutput(mOutroOverlayId);
	}
	
	
	private void connectVisualCutSource(ITopology controller, Cut cut, int downStreamNodeId, long prevDuration) throws Exception {
		ICutSource cutSource = getCutSource(cut);
		if (cutSource == null) {
			Log.e("ScriptInterpreter", "none of corresponding cutSource exist! "+cut.timelineBegin);
			return;
		} else {
			// Switching to a different source clears every input pin of the post node and forgets
			// the old active source, so only one cut source feeds the effect at a time.
			if (mActiveCutSource != null && !cutSource.equals(mActiveCutSource)) {
				disconnectVisualPostInputPins(controller);
				removeCutSource(mActiveCutSource);
			}
			// Reconnecting the same active source on every schedule call is allowed. The source
			// itself performs the connection.
			cutSource.connectTo(downStreamNodeId);
			mActiveCutSource = cutSource;	
		}
	}
	
    private void preparAudioPostNode(ITopology controller) throws Exception {
    	// A new Mix node is created on every call. onAudioSchedule calls this only when the old
    	// node is no longer in the topology.
    	Mix audioMix = new Mix();
    	audioMix.setDuration(4611686018427387903L);
    	mAudioPostNodeID = controller.addNode(audioMix, 0l);
		controller.connectOutput(mAudioPostNodeID);
    }
    
	@Override
	public void onAudioPrepare(ITopology controller) throws Exception {	
		// Without an audio output, for example on a muted preview timeline, no audio nodes are
		// built.
		if (mAuidoOutputNode == null) {
			return;
		}
		
    	preparAudioPostNode(controller);
		ArrayList<AudioTrack> audioTracks = mProjectScriptData.getAudioTracks();
		// Only the first audio track is used for background music.
		if ( audioTracks.size() > 0 )
		{
			prepareBackgroundAudioTrack(controller, audioTracks.get(0));
		}
		
		int current = 0;
		Cut currentCut = mScriptTimeline.getCurrentCut(0l);
		// Muted clips get no audio source, so Mix pin 1 keeps whatever was connected before.
		if (currentCut != null && currentCut.clips.size() > 0 && !currentCut.clips.get(0).mediaItem.muted) {
			current = prepareAudioClip(controller, currentCut.clips.get(0));
			if (mCurrentAudioCutID != current) {
				mCurrentAudioCutID = current;
				controller.disconnect(mAudioPostNodeID, 1);
				controller.connect(mCurrentAudioCutID, mAudioPostNodeID, 1);
			}
		}
		
		// Unlike the current cut, where only the first clip is used, the next cut has every
		// unmuted clip prepared.
		ArrayList<Cut> nextCuts = mScriptTimeline.getNextCuts(0l, 1);
		for (Cut cut:nextCuts) {
			for (Clip clip:cut.clips) {
				if (!clip.mediaItem.muted)
					prepareAudioClip(controller, clip);
			}
		}
	}
	
	@Override
	public void onPrepared(ITopology controller) {		
		if (mEffectInterpreter != null)
			mEffectInterpreter.prepare();
	}

	@Override
	public boolean onAudioSchedule(ITopology controller, long schedulePts, boolean isSeek) throws Exception {
		boolean eos = false;
		// Without an audio output, end of stream is still reported from the timeline duration so
		// that playback can finish.
		if (mAuidoOutputNode == null) {
			long duration = getDuration();
			eos = (duration <= schedulePts);
			return eos;
		}
		if (controller.getNode(mAudioPostNodeID) == null) {
			preparAudioPostNode(controller);
		}
		// The background source is rebuilt whenever its node has left the topology, or when the id
		// is still 0 after onStopped.
		if ( controller.getNode(mBackgroundSourceNodeID) == null ) {
			ArrayList<AudioTrack> audioTracks = mProjectScriptData.getAudioTracks();
			if ( audioTracks.size() > 0 ) {
				prepareBackgroundAudioTrack(controller, audioTracks.get(0));
			}
		}
		
		/* check whether need fade out background audio */
		if ( isInBackgroundAudioFadeOutRange(schedulePts) ) {
			if ( mBackgroundFadeoutEffect == null || controller.getNode(mBackgroundFadeoutEffect.getID()) == null) {
				// The range check above guarantees at least two cuts, so reading index 0 here
				// cannot go out of bounds.
				ArrayList<Cut> cuts = mScriptTimeline.getBackgroundFadeOutCuts();
				long fadeOutStartTime = 0;
				if(cuts.get(0)!=null){
					fadeOutStartTime = cuts.get(0).timelineBegin;
				}
				// The fade covers the rest of the timeline. For example, with duration 30,000,000
				// and fade start 27,000,000, the fade-out receives 3,000,000.
				long duration = getDuration() - fadeOutStartTime;
				prepareBackgroundFadeOutAudioEffect(controller, fadeOutStartTime, duration);
			}
			//make sure the node has been connected to audioemix 
			if ( !controller.isConnected(mBackgroundFadeoutEffect.getID(), mAudioPostNodeID, 0) ) {
				controller.disconnect(mAudioPostNodeID, 0);
				controller.connect(mBackgroundFadeoutEffect.getID(), mAudioPostNodeID, 0);
			}
			if ( !controller.isConnected(mBackgroundSourceNodeID, mBackgroundFadeoutEffect.getID(), 0) ) {
				controller.connect(mBackgroundSourceNodeID, mBackgroundFadeoutEffect.getID(), 0);
			}
		} else {
			if(!controller.isConnected(mBackgroundSourceNodeID, mAudioPostNodeID, 0)){
				controller.disconnect(mAudioPostNodeID, 0);
				controller.connect(mBackgroundSourceNodeID, mAudioPostNodeID, 0);
			}
		}
		
		// Pin 1 is rewired when the current clip's audio node changes. It is also reconnected if
		// the same node has come off pin 1.
		Cut currentCut = mScriptTimeline.getCurrentCut(schedulePts);
		if (currentCut != null && currentCut.clips.size() > 0 && !currentCut.clips.get(0).mediaItem.muted) {
			int current = prepareAudioClip(controller, currentCut.clips.get(0));
			if (mCurrentAudioCutID != current) {
				mCurrentAudioCutID = current;
				controller.disconnect(mAudioPostNodeID, 1);
				controller.connect(mCurrentAudioCutID, mAudioPostNodeID, 1);
			} else if (!controller.isConnected(mCurrentAudioCutID, mAudioPostNodeID, 1)) {
				controller.connect(mCurrentAudioCutID, mAudioPostNodeID, 1);
			}
		}
		
    	ArrayList<Cut> nextCuts = mScriptTimeline.getNextCuts(schedulePts, 1);
    	for (Cut cut:nextCuts) {
    		for (Clip clip:cut.clips) {
    			if (!clip.mediaItem.muted)
    				prepareAudioClip(controller, clip);
    		}
    	}
    	// As on the visual side, end of stream is declared when the next audio frame would reach
    	// the timeline duration.
    	long duration = getDuration();
        eos = (duration <= schedulePts + mAuidoOutputNode.getInputFormat().getFrameTime());
        return eos;
	}
	
	private boolean isOutroCut(Cut cut){
		// An outro is marked on the first clip's media item. A null cut or an empty cut is never
		// treated as an outro.
		return cut != null && cut.clips.size() > 0 ? cut.clips.get(0).mediaItem.isOutro : false;
	}
    /**
     * Whether the given time lies in the background audio fade-out range.
     */
	private boolean isInBackgroundAudioFadeOutRange( long schedulePts ) {
		// The range starts just after the first fade-out cut begins and ends exactly when the
		// second one ends. For example, with begin 10,000,000 and end 12,000,000, time 10,000,000
		// returns false while 10,000,001 and 12,000,000 return true.
		if (mScriptTimeline == null) {
			return false;
		}
		
		ArrayList<Cut> cuts = mScriptTimeline.getBackgroundFadeOutCuts();
		
		// Fewer than two fade-out cuts means there is no fade range at all.
		if ( cuts.size() < 2) {
			return false;
		}
		long fadeOutStartTime = 0;
		if(cuts.get(0) != null){
			fadeOutStartTime = cuts.get(0).timelineBegin;
		}
		
		long fadeOutEndTime = 0;
		if(cuts.get(1) != null){
			fadeOutEndTime = cuts.get(1).timelineEnd;
		}
		if ( schedulePts > fadeOutStartTime && schedulePts <=fadeOutEndTime) {
			return true;
		}
		
		return false;
	}
	
	private int prepareBackgroundFadeOutAudioEffect(ITopology controller, long fadeOutStartTime, long duration) {
		// The fade-out duration is fixed when the effect is first created. Later calls with a new
		// duration do not change it.
		if ( mBackgroundFadeoutEffect == null) {
			mBackgroundFadeoutEffect = new FadeOut();
			mBackgroundFadeoutEffect.setDuration(66666L + duration);
		}
		try {
			// When the node is already in the topology, its existing id is returned without adding
			// it again.
			if ( controller.getNode(mBackgroundFadeoutEffect.getID()) != null) {
				return mBackgroundFadeoutEffect.getID();
			}
			// The node is added at the fade start time, not at time 0. Any failure is only logged,
			// and the id is returned anyway.
			controller.addNode(mBackgroundFadeoutEffect, fadeOutStartTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mBackgroundFadeoutEffect.getID();
	}
	
	private void disconnectBackgroundFadeOutAudioEffect(ITopology controller){
		try {
			// Once the fade node retires, Mix pin 0 is cleared and the background source is wired
			// back to it directly.
			controller.disconnect(mAudioPostNodeID, 0);
			if(mBackgroundFadeoutEffect!=null){
				controller.disconnect(mBackgroundFadeoutEffect.getID(), 0);
			}
			controller.connect(mBackgroundSourceNodeID, mAudioPostNodeID, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onAudioRetire(ITopology controller, List<Integer> retiredNode) throws Exception {
		for (int id: retiredNode){
			// When the retiring node is the fade-out, the background is first routed directly into
			// the mix. The field is then cleared so that a later fade range builds a fresh effect.
			if((mBackgroundFadeoutEffect != null)&&id==mBackgroundFadeoutEffect.getID()){
				Log.i("ScriptInterpreter", "onAudioRetire retire audioeffect");
				disconnectBackgroundFadeOutAudioEffect(controller);
				mBackgroundFadeoutEffect=null;
			}
			controller.removeNode(id);
		}
	}	
	
	
	@Override
	public void onSuspended(ITopology controller) {
	}

	@Override
	public void onResumed(ITopology controller) {		
    	// Resuming reruns the effect interpreter's prepare, as onPrepared does.
    	if (mEffectInterpreter != null)
    		mEffectInterpreter.prepare();
	}

	@Override
	public void onStopped(ITopology controller) {		
		// Node ids are zeroed and effect objects dropped so that the next prepare or schedule pass
		// rebuilds the graph from scratch.
		mHtcEffect = null;
		mOutroOverlay = null;
		
		mEffectInterpreter=null;
		mHtcEffectNodeId = 0;
		mOutroOverlayId = 0;
		mVisualPostNodeID = 0;
		mCurrentAudioCutID = 0;
		mBackgroundSourceNodeID = 0;
		
		mBackgroundFadeoutEffect = null;
		
		mCutSources.clear();
	}

	@Override
	public void onRelease(ITopology controller) {
		// An encoder exists only after an export onInit. It is stopped before it is released.
		if (mMediaEncoder != null) {
			mMediaEncoder.stop();
			mMediaEncoder.release();
		}
		
		OutroOverlay.deInitZoeIcon();
	}

	@Override
	public void onError(ITopology controller, Exception e) {
	}	
	
	@Override
	public long getDuration() throws Exception {
		return getTimelineDuration();
	}	

	@Override
	public void setExportMode(boolean isExport, String exportPath) {
		mExport = isExport;
		mExportPath = exportPath;
	}

	@Override
	public void setSurface(Surface surface, int width, int height) {
		mSurface = surface;
		mWidth = width;
		mHeight = height;
		// The exact class is compared, so subclasses of VisualSink are not retargeted. Before
		// onInit, the values are only stored for createSink to use.
		if (mVisualOutputNode != null && mVisualOutputNode.getClass().equals(VisualSink.class)) {
			((VisualSink)mVisualOutputNode).setTarget(mSurface, mWidth, mHeight, 33333L);
		}
	}

	@Override
	public void setHTCThemeName(String name) {
		if (mProjectScriptData != null)
			mProjectScriptData.setThemeName(name);		
	}

	@Override
	public void addMediaItems(ArrayList<MediaItem> list) {
		// Adding media items does not reprocess the timeline. Only script commands and audio
		// tracks do that.
		for (MediaItem mi:list) {
			mProjectScriptData.appendMediaItem(mi);
		}	
	}

	@Override
	public void addScriptCommands(ArrayList<ScriptCommand> list) {
		// Each command is processed before it is appended. The timeline is then rebuilt once for
		// the whole batch.
		for (ScriptCommand cmd:list) {
			cmd.process();
			mProjectScriptData.appendScript(cmd);
		}
		mScriptTimeline.processData();
		dumpTimeline();
	}

	@Override
	public void addAudioTrack(AudioTrack at) {
		mProjectScriptData.addAudioTrack(at);
		mScriptTimeline.processData();
		dumpTimeline();
	}

	@Override
	public void notifyScriptComplete() {
		mScriptTimeline.completeScript();
	}
	
	@Override
	public void setOutroInfo(OutroInfo info) throws Exception {
		if (info == null)
			throw new Exception("Invalid info");
		// The flag chooses between the overlay path in connectOutroCut and an OutroCutSource built
		// in prepareCutSource.
		mEnableNewOutroStyle = info.enableNewOutro;
		mOutroInfo = info;
	}

	public void dumpTimeline() {
		mScriptTimeline.dump();
	}
	
	@Override
	public void setExportProfile(MediaFormat videoFormat, MediaFormat audioFormat) {
		mVideoExportFormat = videoFormat;
		mAudioExportFormat = audioFormat;
	}
		
	@Override
	public MediaFormat getDefaultProfile(boolean isVideo) {
		MediaFormat mf = null;
		if (isVideo) {
			// The default video profile is 1920x1080 AVC at 20,000,000 bit/s, 30 frames per
			// second, with an I-frame interval of 1. The surface color format is set only on API
			// 18 and above.
			int width = 1920;
			int height = 1080;
			mf = MediaFormat.createVideoFormat("video/avc", width, height);
			
			int bitrate = 20000000;
			int framerate = 30;
			int i_frame_interval = 1;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				mf.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			mf.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
			mf.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
	        mf.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, i_frame_interval);
		} else {
			// The default audio profile is AAC LC at 44,100 Hz, stereo, 128,000 bit/s.
			mf = new MediaFormat();
			mf.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
			mf.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
			mf.setInteger(MediaFormat.KEY_SAMPLE_RATE, 44100);
			mf.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2);
			mf.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
		}
		return mf;
	}
	
	private void createSink() throws IOException {
		mVisualOutputNode = new VisualSink(mSurface, mWidth, mHeight, 33333L);
		// A muted timeline gets no audio sink, which leaves mAuidoOutputNode null for every audio
		// callback.
		if (!mScriptTimeline.isTimelneMute()) {
			mAuidoOutputNode = new AudioSink(44100, 2);
		}			
	}
    
    private int addAudioSource(MediaItem source, ITopology controller, long beginTime, long duration, String name) throws Exception {
    	int ret = -1;
		// image items carry no audio
		if (!source.type.equals("HtcMediaImageItem")) {
	        AudioSource audioSource = new com.htc.videoengine.source.AudioSource();
	        audioSource.setPath(source.filename);
	        audioSource.setName(name);
	        // The source starts reading at the item's own begin time, but it is placed on the
	        // timeline at the clip's beginTime passed in.
	        audioSource.setBegin(source.beginTime);
	        audioSource.setDuration(duration);
	        ret = controller.addNode(audioSource, beginTime);		
		}
        return ret;
    }
    
    private long getTimelineDuration(){
    	return mScriptTimeline.getDuration();
    }
        
    private void prepareBackgroundAudioTrack(ITopology controller, AudioTrack audioTrack) throws Exception {
    	// A muted background track leaves mBackgroundSourceNodeID unchanged, so no background is
    	// connected to Mix pin 0.
    	if ( !audioTrack.muted )
    	{
			AudioSource audioSource = new com.htc.videoengine.source.AudioSource();
			audioSource.setDuration(4611686018427387903L);
	        audioSource.setName("Audio background 1");
	        audioSource.setPath(audioTrack.filename);
	        audioSource.setBegin(audioTrack.beginTime);
	        // The background source is added at time 0 and wired straight into Mix pin 0.
	        // onAudioSchedule may later move it behind the fade-out node.
	        mBackgroundSourceNodeID = controller.addNode(audioSource, 0);
	        controller.connect(mBackgroundSourceNodeID, mAudioPostNodeID, 0);
    	}
    }    
    
    private void disconnectVisualPostInputPins(ITopology controller) {
    	// Without an effect instance, only pin 0 is cleared. Otherwise every pin the effect
    	// reports as connected is cleared, and an exception stops the loop for the remaining pins.
    	if (mHtcEffect == null) {
    		try {
    			controller.disconnect(mVisualPostNodeID, 0);
    		} catch (Exception e) {
				e.printStackTrace();
			}
    		return;
    	}
    	
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	mHtcEffect.getConnectedPins(list);
    	if (list.size() > 0){
    		try {
    			for (int id:list) 
        			controller.disconnect(mVisualPostNodeID, id);
    		} catch (Exception e) {
				e.printStackTrace();
			}
    	}
    }
    
    private int prepareAudioClip(ITopology controller, Clip clip) {
    	MediaItem mi = clip.mediaItem;
    	long begin = clip.timelineBegin;
    	int nodeId = -1;
		try {
			// The node id is stored on the MediaItem itself. A clip whose node is still in the
			// graph reuses it, while a retired or never-created node is replaced. The result is -1
			// for images or when adding the node fails.
			if (controller.getNode(mi.audioNodeId) == null) {
				nodeId = addAudioSource(mi, controller, begin, mi.duration, "Cut " + mi.filename);
				mi.audioNodeId = nodeId;
			} else {
				nodeId = mi.audioNodeId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return nodeId;
    }
    
    private void createEncoder() throws IOException {
		// The video track is added before the audio track, and the encoder starts only after both
		// exist. Width and height come from the video format and replace any values given to
		// setSurface.
		mMediaEncoder = new MediaEncoder(mExportPath, 0);
		if (mVideoExportFormat == null) {
			mVideoExportFormat = getDefaultProfile(true);
		}
		int videoTrackId = mMediaEncoder.addTrack(mVideoExportFormat);
		mWidth = mVideoExportFormat.getInteger(MediaFormat.KEY_WIDTH);
		mHeight = mVideoExportFormat.getInteger(MediaFormat.KEY_HEIGHT);
		mVisualOutputNode = new VisualEncoder(mMediaEncoder, videoTrackId, mWidth, mHeight, 33333L);
		if (mAudioExportFormat == null) {
			mAudioExportFormat = getDefaultProfile(false);
		}
		int audioTrackId = mMediaEncoder.addTrack(mAudioExportFormat);
		mAuidoOutputNode = new AudioEncoder(mMediaEncoder, audioTrackId);
		mMediaEncoder.start();
		mMediaEncoder.setOnEncodeCompleteListener(new MediaEncoder.OnEncodeCompleteListener() {
			@Override
			public void onTrackComplete(int trackId) {
			}

			@Override
			public void onComplete() {
			}
		});
    }
    
    private void initEmprtyProjectScript() {
    	mProjectScriptData = new ProjectScript();		
    	mScriptTimeline = ScriptTimeline.getEmptyTimeline(mProjectScriptData);
    }
    
	@Override
	public void setTimelineTrimInfo(long begin, long end) throws IllegalStateException{
		if (mScriptTimeline == null)
			throw new IllegalStateException("no timeline instance");
		
		// Only a trim-in of 0 is accepted. Any other start value throws before any state changes.
		if (begin != 0)
			throw new IllegalStateException("trimIn is not 0");
		
		mTrimIn = begin;
		mTrimOut = end;
		mScriptTimeline.trim(begin, end);	
	}


	@Override
	public void setResourcesPath(String path) {
		this.mResourcesPath = path;
		// If the effect already exists, the new path is pushed to it. Otherwise it is applied when
		// preparVisualPostNode creates the effect.
		if ( mHtcEffect != null && mResourcesPath != null )
			mHtcEffect.setResourcesPath(mResourcesPath);
	}


	@Override
	public void isHTCDevice(Boolean htc_device_flag) {
		// The flag is read only when preparVisualPostNode passes it to setFilterParameter.
		this.mIsHTCDevice = htc_device_flag;
		
	}
	
}
