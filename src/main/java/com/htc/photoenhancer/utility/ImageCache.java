/*
 * Keeps one set of editing objects alive across activity recreation by storing it in a retained
 * fragment that has no UI: the image file built from the launching intent, a buffer controller, an
 * effect controller bound to that buffer, and a loaded preset store. Callers go through
 * getInstance, which finds or adds the fragment under the tag "cache_fragment" and builds the
 * cache only once. The fragment's onDestroy releases the cache and then starts a thread that
 * deletes cached data.
 */
package com.htc.photoenhancer.utility;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.photoenhancer.Effect.EffectController;
import com.htc.photoenhancer.Effect.IEffectControllerCallback;
import com.htc.photoenhancer.ImageBufferController;
import com.htc.photoenhancer.PhotoEnhancer;
import com.htc.photoenhancer.imagefile.ImageFile;
import com.htc.photoenhancer.imagefile.ImageFileFactory;

public class ImageCache {
    private ImageFile mImageFile;
    private ImageBufferController mImageBufferController;
    private EffectController mEffectController = null;
    private PresetStore mPresetStore;

    /**
     * With a null intent every field stays null. An absent "degree" extra is passed on as
     * Integer.MIN_VALUE. The effect controller is initialized with the buffer controller made just
     * before it, so both work on the same buffers.
     */
    private ImageCache(Context ctx, Intent intent) {
        if (intent != null) {
            final Uri uri = intent.getData();
            final String filePath = intent.getStringExtra("filePath");
            final int degree = intent.getIntExtra("degree", Integer.MIN_VALUE);
            mImageFile = ImageFileFactory.createImageFile(ctx, uri, filePath, intent.getType(), degree);
            mImageBufferController = new ImageBufferController(ctx);
            mEffectController = new EffectController();
            mEffectController.init(ctx, mImageBufferController);

            mPresetStore = new PresetStore();
            mPresetStore.load(ctx, true);
        }
    }

    /**
     * Unlike unregisterEffectCallback there is no null check, so this relies on an instance built
     * from a non-null intent and not yet released.
     */
    public void registerEffectCallback(IEffectControllerCallback cb) {
        mEffectController.registerCallback(cb);
    }

    public void unregisterEffectCallback() {
        if (mEffectController != null) {
            mEffectController.unregisterCallback();
        }
    }

    public ImageFile getImageFile() {
        return mImageFile;
    }

    public EffectController getEffectController() {
        return mEffectController;
    }

    public ImageBufferController getImageBufferController() {
        return mImageBufferController;
    }

    public PresetStore getPresetStore() {
        return mPresetStore;
    }

    /**
     * Pending messages are dropped before the buffer is released, and the callback is detached
     * before deinit. Nulling the field afterwards turns later unregisterEffectCallback calls into
     * no-ops.
     */
    public void release() {
        Log.d("ImageCache", "release");

        if (mEffectController != null) {
            mEffectController.clearPendingMessage();
            mEffectController.releaseImageBuffer();
            mEffectController.unregisterCallback();
            mEffectController.deinit();
            mEffectController = null;
        }

        if (mPresetStore != null) {
            mPresetStore.release();
            mPresetStore = null;
        }

        mImageFile = null;
    }

    /**
     * ctx and intent are used only when the fragment holds no cache yet; later calls return the
     * existing instance whatever intent they pass.
     */
    public static ImageCache getInstance(Context ctx, FragmentManager fm, Intent intent) {
        ImageCacheFragment fg = findOrCreateRetainFragment(fm, intent);
        ImageCache ic = fg.mWrapper;
        if (ic == null) {
            fg.mWrapper = new ImageCache(ctx, intent);
        }
        return fg.mWrapper;
    }

    private static ImageCacheFragment findOrCreateRetainFragment(FragmentManager fm, Intent intent) {
        ImageCacheFragment fg = (ImageCacheFragment) fm.findFragmentByTag("cache_fragment");
        if (fg == null) {
            fg = new ImageCacheFragment();
            // commitAllowingStateLoss lets the fragment be added even after the activity has saved
            // its state.
            fm.beginTransaction().add(fg, "cache_fragment").commitAllowingStateLoss();
        }
        return fg;
    }


    public static class ImageCacheFragment extends Fragment {

        private ImageCache mWrapper;

        public ImageCacheFragment() {
            // Retaining the instance keeps mWrapper across configuration changes, so onDestroy
            // runs when the host activity finishes rather than on each recreation.
            setRetainInstance(true);
        }

        public void onDestroy() {
            super.onDestroy();
            if(HtcWrapHtcDebugFlag.Htc_DEBUG_flag) Log.d("ImageCache", "ImageCacheFragment onDestroy!");
            if (mWrapper != null) {
                mWrapper.release();
                mWrapper = null;
            }
            
            // Delete cache
            PhotoEnhancer.DeleteCacheThread thread = new PhotoEnhancer.DeleteCacheThread(getActivity());
            thread.start();
        }
    }

}
