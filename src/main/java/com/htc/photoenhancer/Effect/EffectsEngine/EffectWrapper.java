/*
 * Base class for a pooled effect engine. Subclasses supply the init and release tasks through
 * setup hooks called from this constructor. The synchronized initEffectEngine and
 * releaseEffectEngine each run their task at most once per cycle, tracked by mIsInited.
 */
package com.htc.photoenhancer.Effect.EffectsEngine;

import android.content.Context;

public abstract class EffectWrapper {
    protected EffectEngine.EffectType mType;
    protected Context mContext;
    protected initEffectTask mInitTask;
    protected releseEffectTask mReleaseTask;
    protected boolean mIsInited;

    public EffectWrapper(Context context) throws Exception {
        mContext = context.getApplicationContext();

        // These hooks run before the subclass constructor body and its field initializers, so they
        // should set only the task fields.
        setupInitTask();
        setupReleaseTask();
        mIsInited = false;
    }

    protected abstract void setupInitTask();
    protected abstract void setupReleaseTask();

    synchronized public void initEffectEngine() throws Exception {
        // If the init task throws, mIsInited stays false, so a later call retries.
        if (mInitTask != null && !mIsInited) {
            mInitTask.run();
            mIsInited = true;
        }
    }

    synchronized public void releaseEffectEngine() {
        if (mReleaseTask != null && mIsInited) {
            mReleaseTask.run();
            mIsInited = false;
        }
    }

    public interface initEffectTask {
        void run() throws Exception;
    }

    public interface releseEffectTask {
        void run();
    }

    public EffectEngine.EffectType getType() {
        return mType;
    }
}
