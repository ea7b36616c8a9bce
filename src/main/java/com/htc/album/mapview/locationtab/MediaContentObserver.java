/*
 * Watches the MediaManagerStore image and video URIs and turns bursts of change notifications into
 * one delayed callback. onResume registers for both URIs, descendants included. onPause
 * unregisters and drops any pending callback, and mIsRegistered keeps repeated calls harmless.
 * Each change schedules a message five seconds ahead unless one is already pending; the handler
 * then calls onMediaChange.
 */
package com.htc.album.mapview.locationtab;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.htc.lib1.mediamanager.MediaManagerStore;

public class MediaContentObserver extends ContentObserver {
    private Context mContext;
    private MediaChangeCallback mMediaChangeCallback;
    private boolean mIsRegistered;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates this observer, and the callback runs on that thread.
     */
    private Handler mMediaChangeHandler = new MediaChangeHandler();

    private final static int CONTENT_OBSERVER_DELAY_MILLISECONDS = 5 * 1000;
    private final static int MESSAGE_CONNEXT_OBSERVER_DELAY = 0x7530;

    public MediaContentObserver(Context context, MediaChangeCallback mediaChangeCallback) {
        // With no handler, ContentObserver delivers onChange on a binder thread; the handler below
        // moves the callback onto its own looper.
        super(null);
        mContext = context;
        mMediaChangeCallback = mediaChangeCallback;
    }

    public void onResume() {
        if (!mIsRegistered && mContext != null) {
            registerUri(MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
            registerUri(MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
            mIsRegistered = true;
        }
    }

    private void registerUri(Uri uri) {
        mContext.getContentResolver()
                .registerContentObserver(uri, true, this);
    }

    public void onPause() {
        if (mIsRegistered && mContext != null) {
            unRegisterContentObserver();
            mMediaChangeHandler.removeMessages(MESSAGE_CONNEXT_OBSERVER_DELAY);
            mIsRegistered = false;
        }
    }

    private void unRegisterContentObserver() {
        mContext.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public void onChange(boolean selfChange) {
        // Debounce: for example, changes at 0 s, 1 s and 4 s produce a single callback at 5 s, and
        // a change at 6 s starts a new window.
        if (!mMediaChangeHandler.hasMessages(MESSAGE_CONNEXT_OBSERVER_DELAY)) {
            mMediaChangeHandler.sendEmptyMessageDelayed(MESSAGE_CONNEXT_OBSERVER_DELAY,
                    CONTENT_OBSERVER_DELAY_MILLISECONDS);
        }
    }

    private final class MediaChangeHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CONNEXT_OBSERVER_DELAY:
                    mMediaChangeCallback.onMediaChange();
                    break;
            }
        }
    }
}
