/*
 * Represents one entry of a script: an index, a timestamp, a default template number, and optional
 * effect, transition, media source and MPOV command. ScriptComposer turns each item into one JSON
 * object. It reads the effect and transition without a null check, so both must be set before
 * composing; it also reads the media source whenever the transition type has the TRANS_NONE bit.
 * clone makes a deep copy of the components.
 */
package com.htc.zeroediting.script.component;

import android.util.Log;

public class ScriptItem {
    private int mIndex;
    private long mTimestamp;
    private int mDef_template;
    private Effect mEffect;
    private Transition mTransition;
    private MediaSource mSource;
    private MpovCommand mMpovCommand;

    public ScriptItem(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setTimeStamp(long time_stamp) {
        mTimestamp = time_stamp;
    }

    public long getTimeStamp() {
        return mTimestamp;
    }

    public void setDefaultTemplate(int index) {
        mDef_template = index;
    }

    public int getDefaultTemplate() {
        return mDef_template;
    }

    public void setEffect(Effect effect) {
        mEffect = effect;
    }

    public Effect getEffect() {
        return mEffect;
    }

    public void setTransition(Transition transition) {
        mTransition = transition;
    }

    public Transition getTransition() {
        return mTransition;
    }

    public void setMediaSource(MediaSource source) {
        mSource = source;
    }

    public MediaSource getMediaSource() {
        return mSource;
    }

    public void setMpovCommand(MpovCommand mpov_command) {
        mMpovCommand = mpov_command;
    }

    public MpovCommand getMpovCommand() {
        return mMpovCommand;
    }

    /**
     * Logs at debug level, copies the scalar fields, then clones each component that is set. A
     * null component stays null in the copy instead of causing a failure.
     */
    public ScriptItem clone() {
        Log.d("ScriptItem", "[MSCRIPT][Use APK] ScriptItem clone");
        ScriptItem ret = new ScriptItem(this.mIndex);
        ret.mTimestamp = this.mTimestamp;
        ret.mDef_template = this.mDef_template;
        if (this.mEffect != null) {
            ret.mEffect = this.mEffect.clone();
        }
        if (this.mTransition != null) {
            ret.mTransition = this.mTransition.clone();
        }
        if (this.mSource != null) {
            ret.mSource = this.mSource.clone();
        }
        if (this.mMpovCommand != null) {
            ret.mMpovCommand = this.mMpovCommand.clone();
        }
        return ret;
    }
}
