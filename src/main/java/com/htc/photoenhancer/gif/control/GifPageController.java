/*
 * Counts open GIF pages in a lazily created singleton; when the count drops back to zero it
 * releases the frame controller and its effect thread, then drops the instance.
 */
package com.htc.photoenhancer.gif.control;

import android.util.Log;

public class GifPageController {
    private static GifPageController mGifPageController = null;

    private int mPageRefCount = 0;

    public static GifPageController getInstance() {

        Log.d("GifPageController", "getInstance");

        // The outer test skips locking once the instance exists; the inner test, under the class
        // lock, stops a thread that waited on the lock from creating a second one.
        if (mGifPageController == null) {
            synchronized (GifPageController.class) {
                if (mGifPageController == null) {
                    mGifPageController = new GifPageController();
                }
            }
        }
        return mGifPageController;
    }

    public void pageCreated() {
        mPageRefCount++;
        Log.d("GifPageController", "pageCreated " + mPageRefCount);
    }

    public void pageDestroyed() {
        mPageRefCount--;

        Log.d("GifPageController", "pageDestroyed " + mPageRefCount);

        if (mPageRefCount == 0) {
            Log.d("GifPageController", "PageRefCount is zero");

            // release FrameController
            FrameController.getInstance().releaseFrameController();

            // release FrameApplyHtcEffectThread
            FrameController.getInstance().releaseFrameApplyHtcEffectThread();

            // A page opened later gets a new instance whose count starts at zero.
            mGifPageController = null;
        }
    }
}
