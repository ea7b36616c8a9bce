/*
 * Runs Runnables carried in Message.obj on the given looper, but only while the owner, reached
 * through a weak reference, still exists and is not finishing. Otherwise an InternalRunnable
 * payload is told to cancel and the message is dropped.
 */
package com.htc.photoenhancer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

// Handler that holds its owner weakly and cancels pending work once the owner is gone or finishing.
public class PEHandler extends Handler {
    private WeakReference<IOwnerStatusCallback> mCallback = null;

    public static interface IOwnerStatusCallback {
        public boolean isOwnerFinishing();
    }
    
    public PEHandler(IOwnerStatusCallback callback, Looper looper) {
        super(looper);
        mCallback = new WeakReference<IOwnerStatusCallback>(callback);
    }
    
    /**
     * Any non-null obj is cast to Runnable, so posting another object type throws; a message with
     * a null obj does nothing.
     */
    public void handleMessage(Message msg) {
        if (mCallback != null) {
            IOwnerStatusCallback callback = mCallback.get();
            if (callback == null || (callback != null && callback.isOwnerFinishing())) {
                if (msg != null && msg.obj != null && msg.obj instanceof InternalRunnable) {
                    InternalRunnable r = (InternalRunnable) msg.obj;
                    r.cancel();
                }
                return;
            }
        }
        
        if (msg != null && msg.obj != null) {
            Runnable r = (Runnable) msg.obj;
            r.run();
        }
    }
    /**
     * cancel only forwards to onCancelled, which runs on the handler's looper in place of run.
     */
    public static abstract class InternalRunnable implements Runnable {
    
        public void cancel() {
            onCancelled();
        }
    
        protected abstract void onCancelled();
    }
}
