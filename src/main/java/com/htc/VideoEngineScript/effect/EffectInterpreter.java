/*
 * Drives an HtcEffect engine from a list of timed script commands during playback. The caller
 * invokes process once per frame with the current presentation time; it splits the commands into a
 * transition list and an effect list, finds the entry whose time window contains that time, and
 * applies it through processTransition or processEffect. The last-applied indices keep a command
 * from being re-sent on later frames, and a seek clears them, stops everything and re-applies the
 * theme color. Three reusable format objects are filled in place and handed to the engine, so
 * values set for one command stay in them for the next.
 */
package com.htc.VideoEngineScript.effect;

import android.util.Log;

import com.htc.VideoEngineScript.script.ProjectScript.ScriptCommand;
import com.htc.VideoEngineScript.script.ScriptDefinition.EffectId;
import com.htc.VideoEngineScript.script.ScriptDefinition.Preprocess;
import com.htc.VideoEngineScript.script.ScriptDefinition.TransitionId;
import com.htc.htcvheffct.enums.EnumFilter;
import com.htc.htcvheffct.enums.EnumTransform;
import com.htc.htcvheffects.HtcEffect;
import com.htc.htcvheffects.formats.ColorFormat;
import com.htc.htcvheffects.formats.FilterFormat;
import com.htc.htcvheffects.formats.PreprocessFormat;
import com.htc.htcvheffects.formats.TransformFormat;
import com.htc.htcvheffects.formats.TransitionFormat;

import java.util.ArrayList;

public class EffectInterpreter {
    /**
     * May be null until setEffectEngine supplies one; process and the process* helpers call it
     * without a null check except on the seeking path.
     */
    private HtcEffect mHtcEffect = null;
    private String mThemeName = null;
    /**
     * Resolved once from the theme name in the constructor, so swapping engines later keeps the
     * same theme.
     */
    private int mThemeId = 0;
    private boolean mIsPrepared = false;

    /**
     * Shared across commands: each branch overwrites only the fields it uses, and filter layers
     * are reset only through clearFilterFormat.
     */
    private FilterFormat _filterFormat = new FilterFormat();
    private TransformFormat _transformFormat = new TransformFormat();
    private TransitionFormat _transitionFormat = new TransitionFormat();

    /**
     * Positions in mEffectCmd and mTransitionCmd of the last command sent to the engine; -1 means
     * none yet, and seeking resets both.
     */
    private int mLastEffectCmdIndex = -1;
    private int mLastTransitionCmdIndex = -1;
    /**
     * Position of the last None-flagged transition that triggered a clip-change notification; the
     * seeking path does not reset it.
     */
    private int mLastTransitionOnCmdIndex = -1;
    /**
     * Size of the command list when the two sublists were last built; the lists are rebuilt only
     * when the size changes.
     */
    private int mLastCmdLength = 0;
    /**
     * A command with both a nonzero transitionId and a nonzero effectId appears in both lists.
     */
    private ArrayList<ScriptCommand> mTransitionCmd = new ArrayList<ScriptCommand>();
    private ArrayList<ScriptCommand> mEffectCmd = new ArrayList<ScriptCommand>();

    public EffectInterpreter(HtcEffect htcEffect, String theme) {
        mHtcEffect = htcEffect;
        mThemeName = theme;
        mThemeId = Color.getThemeIdFromTheme(mThemeName);
    }

    /**
     * A non-null engine gets the theme color at once, so a replacement engine starts with the same
     * color as the old one.
     */
    public void setEffectEngine(HtcEffect htcEffect) {
        mHtcEffect = htcEffect;
        if (htcEffect != null) {
            applyColorTheme();
        }
    }

    /**
     * Also run by process whenever pts is 0, so the theme color is re-applied each time playback
     * is at the start.
     */
    public void prepare() {
        applyColorTheme();
        mIsPrepared = true;
    }

    private void applyColorTheme() {
        if (mHtcEffect != null) {
            ColorFormat colorFormat = Color.getColorTypeFromThemeId(mThemeId);
            mHtcEffect.setColor(colorFormat);
        }
    }

    /**
     * Checks run in order and the first match wins: SKETCH and SPEEDY by exact value, then Zoom,
     * KenBurns, Overlay and TextOverlay by bit test. An id with both Zoom and KenBurns bits is
     * treated as Zoom.
     */
    private void processEffect(long pts, int idx, ScriptCommand cmd, long offset) {
        if (cmd.effectId == Preprocess.SKETCH.getValue()) {
            Log.i("EffectInterpreter", "processEffect Zoe fake duo effect:SKETCH " + pts + " cmd.time " + cmd.timestamp);

            PreprocessFormat _preprocessFormat = new PreprocessFormat();
            _preprocessFormat.setPreprocessType(cmd.effectId);
            mHtcEffect.setPreprocess(_preprocessFormat);
        } else if (cmd.effectId == Preprocess.SPEEDY.getValue()) {
            Log.i("EffectInterpreter", "processEffect Zoe fake duo effect:SPEEDY " + pts + " cmd.time " + cmd.timestamp);

            PreprocessFormat _preprocessFormat = new PreprocessFormat();
            _preprocessFormat.setPreprocessType(cmd.effectId);
            mHtcEffect.setPreprocess(_preprocessFormat);
        } else if ((cmd.effectId & EffectId.EffectZoom.getValue()) > 0) {
            Log.i("EffectInterpreter", "processEffect EffectZoom " + pts + " cmd.time " + cmd.timestamp);

            // Start and end point are both fixed at (50, 50), so only the ratios change, unlike
            // Ken Burns, which takes its points from the command.
            _transformFormat.setTransformType(EnumTransform.TRANSFOM_ZOOM.value());
            _transformFormat.setDuration(cmd.effectDuration);
            _transformFormat.setStartPoint(50, 50);
            _transformFormat.setEndPoint(50, 50);
            _transformFormat.setStartRatio(cmd.effectStartRatio);
            _transformFormat.setEndRatio(cmd.effectEndRatio);
            // The start time is the command time minus offset, divided by 1000; a timestamp of
            // 5,000,000 with an offset of 1,000,000 gives 4000.
            _transformFormat.setStartTime((cmd.timestamp - offset) / 1000);

            mHtcEffect.setTransform(_transformFormat);
        } else if ((cmd.effectId & EffectId.EffectKenBurns.getValue()) > 0) {
            Log.i("EffectInterpreter", "processEffect EffectKenBurns " + pts + " cmd.time " + cmd.timestamp);

            _transformFormat.setTransformType(EnumTransform.TRANSFOM_KENBURN.value());
            _transformFormat.setDuration(cmd.effectDuration);
            _transformFormat.setStartPoint(cmd.effectX1, cmd.effectY1);
            _transformFormat.setEndPoint(cmd.effectX2, cmd.effectY2);
            _transformFormat.setStartRatio(cmd.effectStartRatio);
            _transformFormat.setEndRatio(cmd.effectEndRatio);
            _transformFormat.setStartTime((cmd.timestamp - offset) / 1000);

            mHtcEffect.setTransform(_transformFormat);
        } else if ((cmd.effectId & EffectId.EffectOverlay.getValue()) > 0) {
            Log.i("EffectInterpreter", "processEffect " + idx + " " + pts +
                    " style " + cmd.effectLayerStyle +
                    " effectLayerId " + cmd.effectLayerId +
                    " duration " + cmd.effectDuration +
                    " stamp = " + cmd.timestamp + " endStampe = " + (cmd.timestamp + cmd.effectDuration * 1000) +
                    " offset = " + offset);

            _filterFormat.setFilterType(EnumFilter.FILTER_MULTI_TEXTURE_COMPOSITION.value());
            _filterFormat.setStartTime((cmd.timestamp - offset) / 1000);
            _filterFormat.setDuration(cmd.effectDuration);
            // Sets a single layer slot, identified by effectLayerId, with that command's style and
            // opacity.
            _filterFormat.setLayer(cmd.effectLayerId, cmd.effectLayerStyle, cmd.effectLayerOpacity);

            mHtcEffect.setFilter(_filterFormat);
        } else if ((cmd.effectId & EffectId.EffectTextOverlay.getValue()) > 0) {
            // TextOverlay sends nothing new and instead performs the same stops and layer reset as
            // stopAllEffect, without its null check.
            mHtcEffect.stopColor();
            mHtcEffect.stopFilter();
            clearFilterFormat(_filterFormat);
            mHtcEffect.stopTransform();
            mHtcEffect.stopTransition();
        }
    }

    /**
     * Unlike processEffect, each flag is tested on its own, so a command with several bits set
     * applies each matching transition in turn. Because every one stops the previous, the last
     * match in the order FadeIn, DissolveIn, WhiteIn, SlideIn, CircleIn, BlurIn, OutroTemplate is
     * the one left running.
     */
    private void processTransition(long pts, int idx, ScriptCommand cmd, long offset) {
        long stamp = (cmd.timestamp - offset) / 1000;
        if ((cmd.transitionId & TransitionId.FadeIn.getValue()) > 0) {
            Log.i("EffectInterpreter", "processTransition FadeIn " + cmd.transitionDuration + " " + stamp + " pts=" + pts +
                    " offset = " + offset);

            _transitionFormat.setTransitionType(TransitionId.FadeIn.getValue());
            _transitionFormat.setDuration(cmd.transitionDuration);
            _transitionFormat.setStartTime(stamp);

            // Stopping first makes the new transition replace any transition still running.
            mHtcEffect.stopTransition();
            mHtcEffect.setTransition(_transitionFormat);
        }

        if ((cmd.transitionId & TransitionId.DissolveIn.getValue()) > 0) {
            Log.i("EffectInterpreter", "processTransition DissolveIn " + cmd.transitionDuration + " " + stamp + " pts=" + pts +
                    " offset = " + offset);

            _transitionFormat.setTransitionType(TransitionId.DissolveIn.getValue());
            _transitionFormat.setDuration(cmd.transitionDuration);
            _transitionFormat.setStartTime(stamp);

            mHtcEffect.stopTransition();
            mHtcEffect.setTransition(_transitionFormat);
        }

        if ((cmd.transitionId & TransitionId.MPOV.getValue()) > 0) {
            // MPOV is only logged; nothing is sent to the engine.
            Log.i("EffectInterpreter", "processTransition MPOV");
        }

        if ((cmd.transitionId & TransitionId.WhiteIn.getValue()) > 0) {
            Log.i("EffectInterpreter", "processTransition WhiteIn " + cmd.transitionDuration + " " + stamp + " pts=" + pts +
                    " offset = " + offset);

            _transitionFormat.setTransitionType(TransitionId.WhiteIn.getValue());
            _transitionFormat.setDuration(cmd.transitionDuration);
            _transitionFormat.setStartTime(stamp);

            mHtcEffect.stopTransition();
            mHtcEffect.setTransition(_transitionFormat);
        }

        if ((cmd.transitionId & TransitionId.SlideIn.getValue()) > 0) {
            Log.i("EffectInterpreter", "processTransition SlideIn " + cmd.transitionDuration + " " + stamp + " pts=" + pts +
                    " offset = " + offset +
                    " direction = " + cmd.transitionSlideInDirection);

            _transitionFormat.setTransitionType(TransitionId.SlideIn.getValue());
            // Only SlideIn sets a direction on the shared format.
            _transitionFormat.setDirection(cmd.transitionSlideInDirection);
            _transitionFormat.setDuration(cmd.transitionDuration);
            _transitionFormat.setStartTime(stamp);

            mHtcEffect.stopTransition();
            mHtcEffect.setTransition(_transitionFormat);
        }

        if ((cmd.transitionId & TransitionId.CircleIn.getValue()) > 0) {
            Log.i("EffectInterpreter", "processTransition CircleIn " + cmd.transitionDuration + " " + stamp + " pts=" + pts +
                    " offset = " + offset);

            _transitionFormat.setTransitionType(TransitionId.CircleIn.getValue());
            _transitionFormat.setDuration(cmd.transitionDuration);
            _transitionFormat.setStartTime(stamp);

            mHtcEffect.stopTransition();
            mHtcEffect.setTransition(_transitionFormat);
        }

        if ((cmd.transitionId & TransitionId.BlurIn.getValue()) > 0) {
            Log.i("EffectInterpreter", "processTransition BlurIn " + cmd.transitionDuration + " " + stamp + " pts=" + pts +
                    " offset = " + offset);

            _transitionFormat.setTransitionType(TransitionId.BlurIn.getValue());
            _transitionFormat.setDuration(cmd.transitionDuration);
            _transitionFormat.setStartTime(stamp);

            mHtcEffect.stopTransition();
            mHtcEffect.setTransition(_transitionFormat);
        }

        if ((cmd.transitionId & TransitionId.OutroTemplate.getValue()) > 0) {
            Log.i("EffectInterpreter", "processTransition OutroTemplate " + cmd.transitionDuration + " " + stamp + " pts=" + pts +
                    " offset = " + offset);

            _transitionFormat.setTransitionType(TransitionId.OutroTemplate.getValue());
            _transitionFormat.setDuration(cmd.transitionDuration);
            _transitionFormat.setStartTime(stamp);

            mHtcEffect.stopTransition();
            mHtcEffect.setTransition(_transitionFormat);
        }
    }

    private boolean isOverlayEffect(ScriptCommand cmd) {
        return (cmd.effectId & EffectId.EffectOverlay.getValue()) > 0;
    }

    // Applies up to two following overlay commands that share the same timestamp.
    private void peekOverlayEffect(long pts, int idx, long offset, long stamp) {
        Log.i("EffectInterpreter", "processEffect peekOverlayEffect " + idx + " " + pts);

        // Looks only at the following entries and stops at the first one whose timestamp differs
        // or that is not an overlay. Advancing mLastEffectCmdIndex keeps process from sending
        // these overlays again.
        idx++;
        if (idx >= 0 && idx < mEffectCmd.size() &&
            (stamp == mEffectCmd.get(idx).timestamp)) {
            if (isOverlayEffect(mEffectCmd.get(idx))) {
                processEffect(pts, idx, mEffectCmd.get(idx), offset);
                mLastEffectCmdIndex = idx;

                idx++;
                if (idx >= 0 && idx < mEffectCmd.size() &&
                    (stamp == mEffectCmd.get(idx).timestamp)) {
                    if (isOverlayEffect(mEffectCmd.get(idx))) {
                        processEffect(pts, idx, mEffectCmd.get(idx), offset);
                        mLastEffectCmdIndex = idx;
                    }
                }
            }
        }
    }

    /**
     * Clearing the filter layers too means the next overlay starts from empty layer slots.
     */
    public void stopAllEffect() {
        Log.i("EffectInterpreter", "stopAllEffect");
        if (mHtcEffect != null) {
            mHtcEffect.stopColor();
            mHtcEffect.stopFilter();
            clearFilterFormat(_filterFormat);
            mHtcEffect.stopTransform();
            mHtcEffect.stopTransition();
        }
    }

    /**
     * On each call it handles a seek first, then rebuilds the sublists if needed. It then sends at
     * most one transition and at most one effect, plus any overlays that share that effect's
     * timestamp.
     */
    public void process(long pts, ArrayList<ScriptCommand> cmd, boolean seeking, long offset) {
        System.currentTimeMillis();
        // Resetting the indices to -1 lets commands before the new position be applied again after
        // the seek.
        if (seeking) {
            if (mHtcEffect != null) {
                mLastEffectCmdIndex = -1;
                mLastTransitionCmdIndex = -1;

                stopAllEffect();
                applyColorTheme();
                mHtcEffect.onSeek();
            }
        }

        if (pts == 0) {
            prepare();
        }

        if (cmd.size() != mLastCmdLength) {
            mTransitionCmd.clear();
            mEffectCmd.clear();
           for (int i = 0, size = cmd.size(); i < size; i++) {
                ScriptCommand c = cmd.get(i);
                // Commands with both ids zero are dropped from both lists.
                if (c.transitionId != 0) {
                    mTransitionCmd.add(c);
                }
                if (c.effectId != 0) {
                    mEffectCmd.add(c);
                }
            }
           mLastCmdLength = cmd.size();
        }

        for (int i = 0, size = mTransitionCmd.size(); i < size; i++) {
            ScriptCommand c = mTransitionCmd.get(i);
            // The last entry has no following command, so only its own duration limits its window.
            long stampEnd = Long.MAX_VALUE;
            if (i < size - 1) {
                stampEnd = mTransitionCmd.get(i + 1).timestamp - offset;
            }
            // A None-flagged entry fires once per entry index: when pts enters its window, it
            // stops the filter, clears the layers and notifies a clip change. This window is
            // bounded only by the next entry's time, not by the transition duration.
            boolean gatherOnce = (c.transitionId & TransitionId.None.getValue()) > 0;
            if (gatherOnce) {
                if (mLastTransitionOnCmdIndex != i) {
                    if ((pts >= (c.timestamp - offset)) &&
                        (pts < stampEnd)) {
                        Log.i("EffectInterpreter", "process pts = " + pts + " stop filter ");
                        mHtcEffect.stopFilter();
                        clearFilterFormat(_filterFormat);

                        Log.i("EffectInterpreter", "process pts = " + pts + " notify clip change ");
                        mHtcEffect.onClipChange();

                        mLastTransitionOnCmdIndex = i;
                    }
                }
            }
            // The window is [timestamp - offset, next timestamp - offset), also cut off at
            // timestamp - offset + duration * 1000. With timestamp 10,000,000, offset 0 and
            // duration 500, it ends at 10,500,000.
            if ((pts >= c.timestamp - offset) &&
                 (pts < stampEnd) &&
                 (pts < ((c.timestamp - offset) + c.transitionDuration * 1000))) {
                // The break happens only when a transition is actually sent; a window that matches
                // but was already applied lets the scan go on to later entries.
                if (mLastTransitionCmdIndex != i) {
                    processTransition(pts, i, c, offset);
                    mLastTransitionCmdIndex = i;
                    break;
                }
            }
        }

        for (int i = 0, size = mEffectCmd.size(); i < size; i++) {
            ScriptCommand c = mEffectCmd.get(i);
            long stampEnd = Long.MAX_VALUE;
            if (i < size - 1) {
                stampEnd = mEffectCmd.get(i + 1).timestamp - offset;
            }
            // When the next effect shares this timestamp, the window would be empty, so it is
            // stretched to this effect's own duration. With timestamp 2,000,000, offset 0 and
            // duration 300, the end becomes 2,300,000.
            if (stampEnd == c.timestamp - offset) {
                stampEnd = (c.timestamp - offset) + c.effectDuration * 1000;
            }
            // The upper bound against the next entry is inclusive here, unlike the transition
            // scan.
            if ((pts >= c.timestamp - offset) &&
                (pts <= stampEnd) &&
                (pts < ((c.timestamp - offset) + c.effectDuration * 1000))) {
                // Effects only move forward: an entry at or before the last-applied index is
                // skipped until a seek resets the index.
                if (i > mLastEffectCmdIndex) {
                    processEffect(pts, i, c, offset);
                    mLastEffectCmdIndex = i;

                    if (isOverlayEffect(c)) {
                        peekOverlayEffect(pts, i, offset, c.timestamp);
                    }
                    break;
                }
            }
        }
        System.currentTimeMillis();
    }

    /**
     * Resets layer slots 0 through 2 to style 0 and opacity 0 on the given format; the engine sees
     * the change only when that format is next passed to setFilter.
     */
    static void clearFilterFormat(FilterFormat _filterFormat) {
        Log.i("EffectInterpreter", "EffectInterpreter clearFilterFormat");
        for (int i = 0; i < 3; i++) {
            _filterFormat.setLayer(i, 0, 0);
        }
    }
}
