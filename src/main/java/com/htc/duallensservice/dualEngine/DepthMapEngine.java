/*
 * Runs a native depth-map calculation for one image and reports completion on a Looper thread.
 * processUri gives the native side a weak reference to this engine, the image path and a start
 * call. Native code then calls postEventFromNative, which queues a Message on EventHandler, and
 * handleMessage passes the completion code to the registered OnInfoListener. Native errors are
 * caught and printed, so the public methods return 0 instead of throwing.
 */
package com.htc.duallensservice.dualEngine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.htc.duallensservice.utils.DualLog;

import java.lang.ref.WeakReference;

/**
 * Calculates a depth map for an image through the native depth map library.
 */
public class DepthMapEngine {

    private static final String TAG = "DepthMapEngine";

    /**
    * Warp options passed to {@link #forceWarp(int)}.
    */
    public static final int OPT_NOWARP    = 0;
    public static final int OPT_AUTOWARP  = 1;
    public static final int OPT_FORCEWARP = 2;
    private OnInfoListener mOnInfoListener;

    private int mNativeContext = 0; //keep it in order to compitable with JNI
    private int mNativeContextForListener = 0; //keep it in order to compitable with JNI
    private EventHandler mEventHandler;

    static {
        try {
            DualLog.ce(TAG, "Load Jni (depthmap_jni) Shared lib!");
            System.loadLibrary("HMSGallery_libDepthmapJni");
            _init();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Binds the handler to the calling thread's Looper, or to the main Looper if there is none, so
     * listener callbacks run on that thread and not on the thread that posts them.
     */
    public DepthMapEngine() {
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }

    /**
     * Order matters: _setup registers the weak self-reference before any event can be posted, then
     * the path is set and the calculation started. The results of _setImagePath and _start are
     * ignored and 0 is always returned, so completion is only known through the listener.
     */
    public int processUri(String uri) {
        DualLog.e(TAG, "process Uri " + uri);
        try {
            _setup(new WeakReference<>(this));
            _setImagePath(uri);
            _start();
        }
        catch (RuntimeException _error) {
            _error.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int abort() {
        DualLog.e(TAG, "abort now...");
        try
        {
            _abort();
        }
        catch (RuntimeException _error)
        {
            _error.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int resume() {
        DualLog.e(TAG, "resume now...");
        return 0;
    }

    /**
     * Because it is not named finalize, it does not override Object.finalize, so _finalize runs
     * only when a caller invokes this method.
     */
    public int finalizeNow() {
        DualLog.e(TAG, "finalize now...");
        try
        {
            _finalize();
        }
        catch (RuntimeException _error)
        {
            _error.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Removes every pending message and callback from the handler, so a completion that was posted
     * but not yet handled never reaches the listener.
     */
    public void reset() {
        mEventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Static, so the option applies to the native library as a whole and not to one engine. Only
     * UnsatisfiedLinkError is caught here.
     */
    public static void forceWarp(int warpOption) {
        try {
            _forceWarp(warpOption);
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public void setOnInfoListener(OnInfoListener _infoListener) {
        DualLog.e(TAG, "setOnInfoListener E " + _infoListener);
        mOnInfoListener = _infoListener;
    }

    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param _depthMapEngine the DepthMapEngine the info pertains to.
         * @param _command the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @param uri the uri relative to info.
         */
        void onInfo(DepthMapEngine _depthMapEngine, int _command, int extra, String uri);
    }

    /**
     * Private and not called from Java here, so it is reached through JNI with the WeakReference
     * passed to _setup. If the engine has been collected, the event is dropped.
     */
    private static void postEventFromNative(Object depthmap_ref,
            int what, int arg1, int arg2, String obj) {
        DualLog.e(TAG, "postEventFromNative E");
        DepthMapEngine mr = (DepthMapEngine)((WeakReference)depthmap_ref).get();
        if (mr == null) {
            DualLog.ce(TAG,"DepthMap engine went away...");
            return;
        }

        if (mr.mEventHandler != null) {
            DualLog.e(TAG,"Send Message now");
            Message m = mr.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mr.mEventHandler.sendMessage(m);
        }
    }

    private class EventHandler extends Handler {
        private DepthMapEngine mDepthMapEngine;

        public EventHandler(DepthMapEngine mr, Looper looper) {
            super(looper);
            mDepthMapEngine = mr;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mDepthMapEngine.mNativeContext == 0) {
                DualLog.ce(TAG, "mDepthMapEngine went away with unhandled events");
                return;
            }
            switch (msg.what) {
            case 16: // DEPTH_MAP_CALCULATION_DONE
                DualLog.e(TAG, "msg.what is DEPTH_MAP_CALCULATION_DONE " + msg.arg1);
                // The listener is read when the message is handled, not when it is posted. arg1
                // becomes the extra code, obj becomes the uri, and arg2 is not used.
                if (mOnInfoListener != null) {
                    DualLog.e(TAG, "DEPTH_MAP_CALCULATION_DONE");
                    mOnInfoListener.onInfo(mDepthMapEngine, 16, msg.arg1, (String)msg.obj);
                }
                return;
            default:
                DualLog.ce(TAG, "Unknown message type " + msg.what);
                return;
            }
        }
    }

    private final native void     _setup(Object depthmap_this) throws RuntimeException;
    private final native int      _setImagePath(String srcImgPath) throws RuntimeException;
    private static native void    _init();
    private final native boolean  _start() throws RuntimeException;
    private final native boolean  _abort() throws RuntimeException;
    private final native boolean  _finalize();
    private static native void    _forceWarp(int warpOption);
}
