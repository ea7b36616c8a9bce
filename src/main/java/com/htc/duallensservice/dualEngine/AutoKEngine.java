/*
 * Java front end to a native engine that processes one image file and reports results through a
 * listener. The static block loads the native library and calls _init once, when the class loads;
 * a load failure is only printed. The constructor binds an EventHandler to the creating thread's
 * looper, or to the main looper if that thread has none. processUri drives the native side through
 * _setup, _setImagePath and _start in that order. EventHandler reads mNativeContext and
 * mOnInfoListener directly when a message arrives.
 */
package com.htc.duallensservice.dualEngine;

import android.media.ExifInterface;
import android.os.Looper;

import com.htc.duallensservice.log.AutoKLog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AutoKEngine {
    private EventHandler mEventHandler;
    static {
        // Any Throwable is caught, so the class still loads when the library is missing, and the
        // native methods are then left without a binding.
        try {
            AutoKLog.w("AutoKEngine_JAVA", "Load Jni (" + "libAutoK_jni" + ") Shared lib!");
            System.loadLibrary("HMSGallery_"+"libAutoKJni");
            _init();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    /**
     * EventHandler drops every message while this is 0, so it must be nonzero before the listener
     * can be called.
     */
    int mNativeContext;
    public AutoKEngine() {
        // myLooper() is null on a thread without a looper, so the handler falls back to the main
        // looper, and messages then run on the main thread.
        Looper looper = Looper.myLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(this, this, looper);
        } else {
            looper = Looper.getMainLooper();
            if (looper != null) {
                mEventHandler = new EventHandler(this, this, looper);
            } else {
                mEventHandler = null;
            }
        }

    }

    public int processUri(String pathName, String kindParam, String idParam){
        AutoKLog.d("AutoKEngine_JAVA", "process Uri " + pathName);
        try{
            try {
                File image = new File(pathName);
                // Reading EXIF is kept apart from the native calls: an IOException here is
                // printed, and processing still goes on to _setup.
                ExifInterface exifInterface = new ExifInterface(image.getAbsolutePath());
                String ISOString = exifInterface.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
                String ExposureString = exifInterface.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The engine is handed over inside a WeakReference, so holding it does not by itself
            // keep this object reachable; setup runs before the path is set and before start.
            _setup(new WeakReference<AutoKEngine>(this));
            _setImagePath(pathName, kindParam, idParam);
            _start();
        } catch (RuntimeException e){
            e.printStackTrace();
        }
        // The results of _setImagePath and _start are discarded, and a RuntimeException from them
        // is only printed, so the caller gets 0 in every case.
        return 0;
    }

    public int abort(){
        AutoKLog.d("AutoKEngine_JAVA", "abort now...");
        try {
            _abort();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Returns 0 even when _abort fails or throws a RuntimeException.
        return 0;
    }

    /**
     * Package-private so that EventHandler can read it when each message arrives; a listener
     * replaced later gets all messages handled after that.
     */
    OnInfoListener mOnInfoListener;
    public void setOnInfoListener(OnInfoListener listener) {
        AutoKLog.d("AutoKEngine_JAVA", "setOnInfoListener E " + listener);
        mOnInfoListener = listener;
    }

    private final native void _setup(Object weak_this);
    private final native int _setImagePath(String pathName, String kindParam, String idParam);
    private final native boolean _start();
    private final native boolean _abort();
    private static native void _init();

}
