/*
 * Base Handler for effect-controller callbacks that holds its Activity through a weak reference.
 * It drops every message once that Activity has been collected or is finishing, so queued results
 * never run against a dead screen.
 */
package com.htc.photoenhancer.Effect;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AbsEffectControllerCallback<Target extends Activity> extends Handler implements IEffectControllerCallback {

    private WeakReference<Target> mWeakTarget;

    public AbsEffectControllerCallback(Target target) {
        mWeakTarget = new WeakReference<Target>(target);
    }

    @Override
    public void dispatchMessage(Message msg) {
        Target target = mWeakTarget.get();
        if (target != null && !target.isFinishing()) {
            super.dispatchMessage(msg);
        }
    }

    /**
     * Returns null once the Activity has been garbage collected.
     */
    public Target getTarget() {
        return mWeakTarget.get();
    }

}
