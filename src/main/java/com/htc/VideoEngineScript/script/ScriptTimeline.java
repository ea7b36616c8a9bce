/*
 * Builds the playback timeline of a project from its script commands, in passes that may repeat as
 * more commands arrive. Each processData call walks the commands not yet consumed. A command with
 * the None transition bit closes the open cut at its timestamp and opens the next one, and the
 * commands in between pop media items whose clipPosition equals the cut id and attach them as
 * clips. Times are made relative to an offset taken from the trim span or the first audio track,
 * and nothing is built until an audio track exists. Query methods then look up cuts by timeline
 * position.
 */
package com.htc.VideoEngineScript.script;

import android.graphics.Rect;
import android.util.Log;

import com.htc.VideoEngineScript.script.ProjectScript.AudioTrack;
import com.htc.VideoEngineScript.script.ProjectScript.ScriptCommand;

import java.util.ArrayList;
import java.util.Iterator;

public class ScriptTimeline {

    /**
     * Cuts in the order they were closed, so the last one carries the timeline end.
     */
    private final ArrayList<Cut>                mCutList            = new ArrayList<Cut>();

    private ProjectScript                       mProjectScript      = null;
    /**
     * Number of script commands already consumed; the next processData resumes here.
     */
    private int                                 mLastCommandIndex   = 0;
    private boolean                             mIsScriptCompleted  = false;
    private long                                mTrimIn	        = 0;
    private long                                mTrimOut	        = 0;
    /**
     * Id for the next cut opened; kept across calls even when cuts are dropped.
     */
    private int                                 mNextCutId          = 0;

    public static class Cut {
        public int              cutId               = -1;
        public long             timelineBegin;
        public long             timelineEnd;
        public long             duration;
        public boolean          isMPOV              = false;
        public ArrayList<Clip>  clips               = new ArrayList<Clip>();
    }

    /**
     * A clip's rect is filled only in multi-view cuts and stays empty otherwise.
     */
    public static class Clip {
        public int                  clipId          = -1;
        public long                 timelineBegin;
        public long                 timelineEnd;
        public long                 duration;
        public ProjectScript.MediaItem   mediaItem;
        public Rect                 rect            = new Rect();
    }

    /**
     * Factory that attaches the project; a timeline made any other way has no project, and the
     * audio and theme lookups would dereference null.
     */
    public static ScriptTimeline getEmptyTimeline(ProjectScript projectScript) {

        ScriptTimeline scriptTimeline = new ScriptTimeline();
        scriptTimeline.mProjectScript = projectScript;
        return scriptTimeline;
    }

    /**
     * Returns the end of the last cut, or 0 when there are no cuts.
     */
    public long getDuration() {

        if (mCutList.size() <= 0) {

            return 0;
        }

        Cut cut = mCutList.get(mCutList.size()-1);

        return cut.timelineEnd;
    }

    /**
     * Linear search over half-open ranges [begin, end). Example: with cuts [0,2000) and
     * [2000,5000), a cursor of 2000 returns the second cut and 5000 returns null.
     */
    public Cut getCurrentCut(long timelineCursor) {

        Cut ret = null;

        int len = mCutList.size();
        for (int i = 0; i < len; i++) {

            Cut cut = mCutList.get(i);

            if (timelineCursor >= cut.timelineBegin && timelineCursor < cut.timelineEnd) {
                ret = cut;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns up to cutCount cuts after the one that contains the given time. If the time lies in
     * no cut, the index stays -1 and the list starts at the first cut. Example: with five cuts, a
     * time in cut 1 and cutCount 2, the result is cuts 2 and 3.
     */
    public ArrayList<Cut> getNextCuts(long timeline, int cutCount) {

        ArrayList<Cut> list = new ArrayList<Cut>();

        int currentCutIndex = -1;
        int len = mCutList.size();
        for (int i = 0; i < len; i++) {

            Cut cut = mCutList.get(i);
            if (timeline >= cut.timelineBegin && timeline < cut.timelineEnd) {

                currentCutIndex = i;
                break;
            }
        }

        len = mCutList.size();
        for (int i = currentCutIndex + 1; i < len && i < currentCutIndex + 1 + cutCount; i++) {
            Cut cut = mCutList.get(i);
            list.add(cut);
        }

        return list;
    }

    /**
     * Finds the first cut whose first clip is an outro and returns the cut before it and the outro
     * cut. If the outro is the first cut the first entry is null, and with no outro the list is
     * empty.
     */
    public ArrayList<Cut> getBackgroundFadeOutCuts() {

        ArrayList<Cut> list = new ArrayList<Cut>();

        Cut cutBeforeOutro = null;
        int len = mCutList.size();
        for (int i = 0; i < len; i++) {

            Cut cut = mCutList.get(i);

            if (cut.clips.size() > 0 && cut.clips.get(0).mediaItem.isOutro) {

                list.add(cutBeforeOutro);
                list.add(cut);
                break;
            }

            cutBeforeOutro = cut;
        }

        return list;
    }

    /**
     * Only the first audio track decides, and with no tracks the timeline counts as not muted.
     */
    public boolean isTimelneMute() {

        boolean isMute = false;
        ArrayList<ProjectScript.AudioTrack> audioTracks = mProjectScript.getAudioTracks();

        if (audioTracks.size() > 0) {

           AudioTrack audioTrack = audioTracks.get(0);
           isMute = audioTrack.muted;
        }

        return isMute;
    }

    /**
     * A positive trim span takes priority and the offset equals its length; otherwise the first
     * audio track's beginTime is used, else 0. Example: trim(1000, 4000) gives 3000.
     */
    public long getTimelineBeginOffet() {

        long timelineOffset = 0;

        if (mTrimOut - mTrimIn > 0) {

            timelineOffset = mTrimOut - mTrimIn;

        } else {

            ArrayList<ProjectScript.AudioTrack> audioTracks = mProjectScript.getAudioTracks();

            if (audioTracks.size() > 0) {

               AudioTrack audioTrack = audioTracks.get(0);

               timelineOffset = audioTrack.beginTime;
            }
        }

        return timelineOffset;
    }

    public ProjectScript.AudioTrack getAudioTrack() {

        ArrayList<ProjectScript.AudioTrack> audioTracks = mProjectScript.getAudioTracks();
        if (0 >= audioTracks.size()) {
            return null;
        }

        return audioTracks.get(0);
    }

    /**
     * Falls back to "Clean" while no theme has been set, because metadata is created only by
     * setThemeName.
     */
    public String getTheme() {

        if (mProjectScript.getMediaItems() == null) {
            return "Clean";
        } else if (mProjectScript.getMetaData() == null) {
            return "Clean";
        }

        return mProjectScript.getMetaData().htcTheme;
    }

    /**
     * Can be called again as commands are appended, and each call resumes after the commands
     * consumed before.
     */
    public void processData() {
        processScript(mLastCommandIndex);
    }

    /**
     * Takes effect in the next processData: the cut still open at the end of that pass closes at
     * the last command's timestamp instead of at its own start.
     */
    public void completeScript() {
        mIsScriptCompleted = true;
    }

    /**
     * Stretches the last stored cut and all its clips to end at the given time, and writes each
     * clip's length back into its media item.
     */
    private void updateLastCutDuration(long timelineEnd) {

        if (mCutList.size() > 0) {

            Cut cut = mCutList.get(mCutList.size()-1);
            cut.timelineEnd = timelineEnd;
            cut.duration = cut.timelineEnd - cut.timelineBegin;

            Iterator<Clip> it1 = cut.clips.iterator();
            while (it1.hasNext()) {

                Clip clip = it1.next();
                clip.timelineEnd = cut.timelineEnd;
                clip.duration = clip.timelineEnd - clip.timelineBegin;
                clip.mediaItem.duration = clip.duration;
            }
        }
    }

    /**
     * Without an audio track nothing is consumed and the index stays put, so a later call starts
     * again from the same command.
     */
    private void processScript(int lastCommandIndex) {

        ProjectScript projectScript = mProjectScript;
        AudioTrack audioTrack = getAudioTrack();

        if (null != audioTrack) {
            // do nothing
        } else {
            return;
        }

        long timelineBeginOffset = getTimelineBeginOffet();

        ArrayList<ScriptCommand> scriptCommands = projectScript.getScripList();
        int commandIndex = 0;
        // Cut ids continue after the last id handed out; a cut id doubles as the clipPosition used to
        // pick its media items.
        int nextCutId = mNextCutId;
        Cut addingCut = null;
        ScriptCommand lastTransitionScriptCommand = null;

        // Takes the larger of the saved counter and one past the last stored cut id.
        if (mCutList.size() > 0) {
            Cut cut = mCutList.get(mCutList.size()-1);
            nextCutId = Math.max(nextCutId, cut.cutId + 1);
        }

        for (ScriptCommand scriptCommand: scriptCommands) {

            // Skips commands consumed by earlier calls while keeping commandIndex aligned with
            // list positions.
            if (commandIndex < lastCommandIndex) {
                commandIndex++;
                continue;
            }

            // To see if the cut is finished by transition
            if ((scriptCommand.transitionId & ScriptDefinition.TransitionId.None.getValue()) > 0) {

                // Closes the open cut at this command's timestamp. On the first command of a call
                // no cut is open, and the true flag instead stretches the last stored cut to this
                // timestamp. That is how a cut left zero-length at the end of an earlier call gets
                // its real end.
                addCutToTimeline(addingCut, scriptCommand, timelineBeginOffset, (commandIndex == lastCommandIndex));
                addingCut = null;
                lastTransitionScriptCommand = scriptCommand;

                if (commandIndex <= (scriptCommands.size()-1)) {

                    // Each boundary opens a new cut with the next id. Because addingCut starts
                    // each call as null, the first command a call processes must carry the None
                    // bit, or the MPOV handling below dereferences null.
                    addingCut = new Cut();
                    addingCut.timelineBegin = scriptCommand.timestamp - timelineBeginOffset;
                    addingCut.cutId = nextCutId;
                    nextCutId++;
                }
            }

            boolean isOutro = false;
            boolean isNeedFaceEffect = false;

            // A text overlay effect marks every clip already in the current cut as outro.
            if ((scriptCommand.effectId & ScriptDefinition.EffectId.EffectTextOverlay.getValue()) > 0) {
                isOutro = true;
            }

            // The Ken Burns effect turns on face detection for a clip added by this same command.
            if ((scriptCommand.effectId & ScriptDefinition.EffectId.EffectKenBurns.getValue()) > 0) {
                isNeedFaceEffect = true;
            }

            // To handle MPOV info
            if ((scriptCommand.transitionId & ScriptDefinition.TransitionId.MPOV.getValue()) > 0) {

                // An MPOV command only flags the cut. The commands after it place its views until
                // a LayoutNew with the end option clears the flag.
                Log.i("ScriptTimeline", "MPOV begin process");
                addingCut.isMPOV = true;
                commandIndex++;
                continue;
            }

            if (addingCut.isMPOV) {

                // Index 0 of mpovParams holds the layout option for LayoutNew and the view id for
                // LayoutAdd.
                int mpovOption = scriptCommand.mpovParams.get(0);
                if ((scriptCommand.mpovId & ScriptDefinition.MPOVCommand.MpovLayoutNew.getValue()) > 0 &&
                     (ScriptDefinition.MPOVLayoutOption.NewLayoutOptionStart.getValue() & mpovOption) > 0) {
                    // Start of a new layout: nothing to do
                }
                else if ((scriptCommand.mpovId & ScriptDefinition.MPOVCommand.MpovLayoutNew.getValue()) > 0 &&
                         (ScriptDefinition.MPOVLayoutOption.NewLayoutOptionEnd.getValue() & mpovOption) > 0) {
                    addingCut.isMPOV = false;
                }
                else if ((scriptCommand.mpovId & ScriptDefinition.MPOVCommand.MpovLayoutAdd.getValue()) > 0) {
                    // LayoutAdd reads the view rectangle from indexes 2 to 5, and the view id must
                    // match a media item's clipLayoutId.
                    int viewID = scriptCommand.mpovParams.get(0);
                    int left = scriptCommand.mpovParams.get(2);
                    int top = scriptCommand.mpovParams.get(3);
                    int right = scriptCommand.mpovParams.get(4);
                    int bottom = scriptCommand.mpovParams.get(5);

                    Clip clip = new Clip();
                    ProjectScript.MediaItem mediaItem = projectScript.popMediaItem(projectScript, addingCut.cutId, viewID);
                    if (mediaItem != null) {

                        clip.mediaItem = mediaItem;
                        clip.timelineBegin = addingCut.timelineBegin;
                        // The end taken from the media duration is provisional, because
                        // addCutToTimeline overwrites it with the cut end.
                        clip.timelineEnd = clip.timelineBegin + clip.mediaItem.duration;
                        clip.duration = clip.timelineEnd - clip.timelineBegin;
                        clip.mediaItem.needDectectFace = isNeedFaceEffect;
                        clip.rect.left = left;
                        clip.rect.top = top;
                        clip.rect.right = right;
                        clip.rect.bottom = bottom;
                        addingCut.clips.add(clip);
                    }
                }
            } else {

                Clip clip = new Clip();
                // Each non-MPOV command pops one item whose clipPosition equals the cut id. Once
                // no matching item is left, the null result adds nothing.
                ProjectScript.MediaItem mediaItem = projectScript.popMediaItem(projectScript, addingCut.cutId);
                if (mediaItem != null) {

                    clip.mediaItem = mediaItem;
                    clip.timelineBegin = addingCut.timelineBegin;
                    clip.timelineEnd = clip.timelineBegin + clip.mediaItem.duration;
                    clip.duration = clip.timelineEnd - clip.timelineBegin;
                    clip.mediaItem.needDectectFace = isNeedFaceEffect;
                    addingCut.clips.add(clip);
                }

                // Only clips already in the cut are marked; clips added by later commands of the
                // same cut are not.
                if (isOutro) {

                    Iterator<Clip> it1 = addingCut.clips.iterator();
                    while (it1.hasNext()) {
                        Clip itClip = it1.next();
                        itClip.mediaItem.isOutro = true;
                    }
                }
            }
            commandIndex++;
        }

        // The cut still open at the end is stored now. It ends at the command that opened it, so
        // it has zero length, unless the script is complete, in which case it ends at the last
        // command's timestamp.
        if (addingCut != null) {

            if (mIsScriptCompleted) {
                lastTransitionScriptCommand = scriptCommands.get(commandIndex-1);
            }
            addCutToTimeline(addingCut, lastTransitionScriptCommand, timelineBeginOffset, (commandIndex == lastCommandIndex));
        }

        // Saving both counters lets the next call resume after the last command and continue the
        // cut ids.
        mLastCommandIndex = commandIndex;
        mNextCutId = nextCutId;

        if (mIsScriptCompleted) {
            Log.i("ScriptTimeline", "Script finish has been notified, no more processing for script");
        }
    }

    /**
     * Sets the cut end to the command timestamp minus the offset and copies it to each clip and
     * its media item.
     */
    private void addCutToTimeline(Cut addingCut, ScriptCommand lastTransitionScriptCommand,
                                  long initialTimestamp, boolean stopProcessing) {

        if (addingCut != null) {

            addingCut.timelineEnd = lastTransitionScriptCommand.timestamp - initialTimestamp;
            addingCut.duration = addingCut.timelineEnd - addingCut.timelineBegin;

            Iterator<Clip> it2 = addingCut.clips.iterator();
            while (it2.hasNext()) {

                Clip clip = it2.next();
                clip.timelineEnd = addingCut.timelineEnd;
                clip.duration = clip.timelineEnd - clip.timelineBegin;
                clip.mediaItem.duration = clip.duration;
            }

            if (lastTransitionScriptCommand.timestamp >= initialTimestamp &&
                    addingCut.timelineBegin >= 0) {
                // Cuts that start before the offset are dropped, though their id stays used.
                // Example: with offset 3000, a cut opened at 2000 gets begin -1000 and is not
                // stored.
                mCutList.add(addingCut);
            }
        }

        // With the flag set, the last stored cut, which may be the one just added, is stretched to
        // this command's time.
        if (stopProcessing) {
            long currentDuration = (lastTransitionScriptCommand.timestamp - initialTimestamp);
            updateLastCutDuration(currentDuration);
        }
    }

    /**
     * Only stores the bounds; they change the offset used by later processData calls, not cuts
     * already built.
     */
    public void trim(long timeInMs, long timeOutMs) {

        mTrimIn = timeInMs;
        mTrimOut = timeOutMs;
    }

    /**
     * Logs one line per clip with its cut index, cut bounds, media begin and end times and file
     * name.
     */
    public void dump() {

        StringBuilder sb = new StringBuilder();

        int len = mCutList.size();
        for (int i = 0; i < len; i++) {

            Cut cut = mCutList.get(i);

            Iterator<Clip> it = cut.clips.iterator();
            while (it.hasNext()) {
                Clip clip = it.next();
                sb.append(String.format("Cut:%d b:%d e:%d mi-b:%d mi-e:%d %s |\n ", i, cut.timelineBegin, cut.timelineEnd,
                        clip.mediaItem.beginTime, clip.mediaItem.endTime, clip.mediaItem.filename));
            }
        }

        Log.i("ScriptInterpreter", sb.toString());
    }
}
