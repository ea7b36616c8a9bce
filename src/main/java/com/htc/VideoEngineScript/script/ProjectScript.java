/*
 * Holds the in-memory form of a video project: media items, audio tracks, script commands and
 * theme metadata, plus the nested value types those lists carry. appendMediaItem gives each media
 * item a clip position, and popMediaItem later removes items one at a time. ScriptTimeline uses
 * this to turn each item into a clip of the cut whose id equals that position. Only adding and
 * popping media items take the internal lock, while the getters hand out the live lists themselves
 * and the command and audio lists are never locked. ScriptCommand.process unpacks a command's raw
 * parameter list into named fields according to its effect and transition bit flags.
 */
package com.htc.VideoEngineScript.script;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

public class ProjectScript {
    public String                  mProjectPath         = null;
    private boolean                mRegeneratePCMFlag   = false;
    private int                    mAspectRatio         = 2;
    /**
     * Counts every item passed to appendMediaItem and supplies the clip position of items that
     * arrive without one.
     */
    private int                    mLastClipPosition    = 0;
    private MetaData               mMetaData            = null;
    private final ArrayList<MediaItem>  mMediaItems         = new ArrayList<MediaItem>();
    private final ArrayList<AudioTrack> mAudioTracks        = new ArrayList<AudioTrack>();
    private final ArrayList<ScriptCommand> mScriptCommands     = new ArrayList<ScriptCommand>();
    private final ArrayList<String>   mExclusiveMedias    = new ArrayList<String>();             // media items that are dedicated to this project,
                                                                                    // no others are referencing these media.
    private final Object mMediaItemsLock = new Object();

    public ProjectScript() {

    }

    /**
     * Creates the metadata holder on first use, so getMetaData stays null until a theme has been
     * set.
     */
    public void setThemeName(String theme) {

        if (mMetaData == null) {
            mMetaData = new MetaData();
        }

        mMetaData.htcTheme = theme;
    }

    public ArrayList<AudioTrack> getAudioTracks() {

        return mAudioTracks;
    }

    /**
     * Returns the list itself, so callers that change it do so outside the media lock.
     */
    public ArrayList<MediaItem> getMediaItems() {

        return mMediaItems;
    }

    public ArrayList<ScriptCommand> getScripList() {

        return mScriptCommands;
    }

    public MetaData getMetaData() {

        return mMetaData;
    }

    /**
     * Items with a negative clipPosition take the running counter, and the counter still advances
     * for items that bring their own position. Example: appending A(-1), B(5), C(-1) gives
     * positions 0, 5 and 2.
     */
    public void appendMediaItem(MediaItem mi) {

        if (mi.clipPosition < 0) {

            mi.clipPosition = mLastClipPosition;
        }

        synchronized(mMediaItemsLock) {
            mMediaItems.add(mi);
        }

        mLastClipPosition++;
    }

    /**
     * Removes and returns the first item in the given script's list whose clipPosition matches, or
     * null if none does. The list searched belongs to the argument, while the lock held belongs to
     * this object. Breaking right after the removal keeps the iterator from being used after the
     * list has changed.
     */
    public MediaItem popMediaItem(ProjectScript projectScript, int clipPosition) {

        MediaItem ret = null;

        synchronized (mMediaItemsLock) {

            Iterator<MediaItem> it = projectScript.getMediaItems().iterator();
            while (it.hasNext()) {

                MediaItem mi = it.next();
                Log.i("ProjectScript", "popMediaItem mi.clipPosition = " + mi.clipPosition);
                if (mi != null && mi.clipPosition == clipPosition) {

                    ret = mi;
                    projectScript.getMediaItems().remove(mi);
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Same search as the two-argument form, but an item must also match on clipLayoutId, which
     * lets a multi-view cut pick one item per view.
     */
    public MediaItem popMediaItem(ProjectScript projectScript, int clipPosition, int clipLayoutId) {

        MediaItem ret = null;

        synchronized (mMediaItemsLock) {

            Iterator<MediaItem> it = projectScript.getMediaItems().iterator();
            while (it.hasNext()) {

                MediaItem mi = it.next();
                if (mi != null && mi.clipPosition == clipPosition && mi.clipLayoutId == clipLayoutId) {

                    ret = mi;
                    projectScript.getMediaItems().remove(mi);
                    break;
                }
            }
        }

        return ret;
    }

    public void appendScript(ScriptCommand cmd) {
        mScriptCommands.add(cmd);
    }

    public void addAudioTrack(AudioTrack at) {

        mAudioTracks.add(at);
    }

    /**
     * One media file placed on the timeline. clipPosition stays -1 until appendMediaItem assigns
     * it, and ScriptTimeline later sets duration, needDectectFace and isOutro when it turns the
     * item into a clip.
     */
    public static class MediaItem {
        public String       id;
        public String       type;
        public long         beginTime;
        public long         endTime;
        public long         duration;
        public String       filename;
        public int          volume;
        public boolean      muted                = true;
        public int          clipPosition         = -1;
        public int          nodeId               = -1;
        public int[]        nodeIds              = new int[2];
        public int          audioNodeId          = -1;
        public int          postVisualId         = -1;
        public int          clipLayoutId;
        public boolean      isOutro              = false;
        public boolean      needDectectFace      = false;
        public ArrayList<RectF> faceInfo           = null;
        public DualProperty dualProperty         = null;

        /**
         * Depth-map data and the dual-lens effect chosen for a media item; the subtype is -1 while
         * none is set.
         */
        public static class DualProperty {
        	public boolean containDepthMap = false;		// whether depth map is contained in the media
        	public enum DUAL_LEN_EFFECT_TYPE {
        		None,				// No Dual Len Applied
        		Dimension_Plus,		// Dimension Plus
        		U_Fofucs,			// Support in U focus mode
        		Seasons,			// Change backgrounds (Seasons/ Day-Night)
        		Foregrounder, 		// Extract foreground from background
        	};
        	public DUAL_LEN_EFFECT_TYPE dualLenEffectType = DUAL_LEN_EFFECT_TYPE.None;
        	public int dualLenEffectSubtype = -1;
        }
    }

    public static class AudioTrack {
        public String  id;
        public boolean muted;
        public long    startTime;
        public long    beginTime;
        public long    endTime;
        public String  filename;
        public int     volume;
        public boolean loop;
        public boolean audioEffect;
        public boolean duckingEnabled;
        public int     duckingVolume;
        public int     duckingThreshold;
    }

    /**
     * One timed step of the script: effect, transition and multi-view data packed as bit flags
     * plus raw parameter lists, which process unpacks into the named fields.
     */
    public static class ScriptCommand {
        public long                 timestamp            = 0;
        public int                  effectId;
        public ArrayList<Object>    effectParams         = new ArrayList<Object>();
        public int                  effectDuration       = 0;
        public int                  effectLayerId        = 0;
        public int                  effectLayerStyle     = 0;
        public int			        effectLayerOpacity   = 0;
        public float                effectStartRatio     = 0.0f;
        public float                effectEndRatio       = 0.0f;
        public int                  effectX1             = 0;
        public int		   	        effectY1             = 0;
        public int		   	        effectX2             = 0;
        public int		   	        effectY2             = 0;
        public int                  transitionId;
        public ArrayList<Integer>   transitionParams     = new ArrayList<Integer>();
        public int                  transitionSlideInDirection = 0;
        public int                  transitionDuration   = 0;
        public int                  mpovId;
        public ArrayList<Integer>   mpovParams           = new ArrayList<Integer>();

        /**
         * Unpacks effectParams and transitionParams by position into the named fields. The casts
         * expect Integer or Float objects exactly as listed, and any other boxed type throws
         * ClassCastException.
         */
        public void process() {

            int len = effectParams.size();
            // With effectId zero no effect parameter is read, so the effect fields keep their
            // defaults.
            for (int i = 0; effectId != 0 && i < len; i++) {


                Object param = effectParams.get(i);

                // 1) Common properties
                if (i == 0) {
                    // Index 0 is read as the duration for every effect type.
                    effectDuration = (Integer)param;
                }

                // 2) Special properties
                if ((effectId & ScriptDefinition.EffectId.EffectOverlay.getValue()) > 0) {

                    // The overlay branch is tested first, so when the overlay bit is set together
                    // with a Ken Burns or zoom bit, only the overlay layout applies. That layout
                    // is duration, then layer id and layer style as floats truncated to int, then
                    // opacity.
                    if (i == 0) {
                        effectDuration = (Integer)param;
                    } else if (i == 1) {
                        effectLayerId = ((Float)param).intValue();
                    } else if (i == 2) {
                        effectLayerStyle = ((Float)param).intValue();
                    } else if (i == 3) {
                        effectLayerOpacity = (Integer)param;
                    }

                } else if ((effectId & ScriptDefinition.EffectId.EffectKenBurns.getValue()) > 0 ||
                           (effectId & ScriptDefinition.EffectId.EffectZoom.getValue()) > 0) {

                    // For Ken Burns or zoom the parameters run duration, start ratio, end ratio,
                    // then two corner points. Example: [2000, 1.0f, 1.5f, 10, 20, 300, 400] gives
                    // a 2000 duration, ratios 1.0 to 1.5 and corners (10,20) and (300,400).
                    if (i == 0) {
                        effectDuration = (Integer)param;
                    } else if (i == 1) {
                        effectStartRatio = (Float)param;
                    } else if (i == 2) {
                        effectEndRatio = (Float)param;
                    } else if (i == 3) {
                        effectX1 = (Integer)param;
                    } else if (i == 4) {
                        effectY1 = (Integer)param;
                    } else if (i == 5) {
                        effectX2 = (Integer)param;
                    } else if (i == 6) {
                        effectY2 = (Integer)param;
                    }
                }
            }

            // 3)  Transition
            if (transitionId != 0) {

                // Transition parameter 0 is the duration, and a slide-in also reads parameter 1 as
                // its direction, so it needs at least two entries.
                if (transitionParams.size() > 0) {
                    transitionDuration = transitionParams.get(0);

                    if ((transitionId & ScriptDefinition.TransitionId.SlideIn.getValue()) > 0) {
                        transitionSlideInDirection = transitionParams.get(1);
                    }
                }
            }
        }
    }

    public static class MetaData {
        public String htcTheme;
    }

    

    public static class OutroInfo {

        public String     eventText;
        public String  	  subEventText;
        public Point   	  eventPos;
        public String     filmByText; 
        public Point      filmByPos;
        public int     	  filmByColor;
        public Bitmap 	  eventBitmap;
        public String  	  zoeIconPath;
        public Bitmap     zoeIconBitmap;
        public String     zoeText;
        public Point      zoePos;
        public int     	  zoeTextColor;
        public String     cameraText;
        public Point      cameraPos;
        public int	      cameraTextColor;
        public Point      zoeIconPos;
        /**
         * The outro canvas size defaults to 1280 by 720.
         */
        public int        outroWidth = 1280;
        public int        outroHeight = 720;
        public boolean    enableNewOutro = false;

        /**
         * Fills in default labels, an opaque grey credit color, white text colors and zero
         * positions; bitmaps and the icon path stay null until set.
         */
        public OutroInfo() {
            eventPos = new Point();

            filmByPos = new Point();
            filmByText = "Created by";
            filmByColor = Color.argb(255, 180, 180, 180);

            zoePos = new Point();
            zoeText = "Zoe";
            zoeTextColor = Color.argb(255, 255, 255, 255);

            cameraPos = new Point();
            cameraText = "Camera";
            cameraTextColor = Color.argb(255, 255, 255, 255);

            zoeIconPos = new Point();
        }
    }
}
