/*
 * Expands a media collection into its media objects through MediaManager and reports the list to a
 * callback only when it differs from the last list delivered. onResume starts a background handler
 * thread, registers this object as listener and connects; each service connection posts an expand
 * message, and handleMessage picks the collection and requests the expansion. Results pile up
 * between status 2001 and 2003, and completion triggers the change check. onPause sets the pause
 * flag, unregisters, cancels, disconnects and quits the thread, so calls must alternate onResume
 * then onPause.
 */
package com.htc.album.mapview;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import com.htc.album.mapview.util.Logger;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;

import java.util.ArrayList;

public class CollectionExpander implements Handler.Callback, MediaManager.onExpandResultListener,
        MediaManager.onMMServiceStatusListener {
    private final static String TAG = CollectionExpander.class.getSimpleName();

    /**
     * The only message code that handleMessage acts on; any other code is ignored but still
     * reported as handled.
     */
    private static final int MSG_EXPAND_COLLECTION = 8000;

    /**
     * Replaced, not cleared, at each expansion start, so the buffer below can keep pointing at the
     * previously delivered list.
     */
    private ArrayList<MediaObject> mMediaObjectList = new ArrayList<MediaObject>();
    private ArrayList<MediaObject> mBufferMediaObjectList = new ArrayList<MediaObject>();

    private MediaManager mMediaManager;
    /**
     * When null, handleMessage asks the callback once and caches the answer here, so later
     * re-expansions reuse it without asking again.
     */
    private Collection mCollection;
    private ExpandResultWrapperCallback mCallback;
    // set while paused; suppresses expanding and result callbacks
    private boolean mHasPause;

    private Handler mNonUiHandler;
    private HandlerThread mHandlerThread;

    public interface ExpandResultWrapperCallback {
        public Collection getCollectionForExpand(MediaManager mediaManager);

        public void onExpandResultUpdated(ArrayList<MediaObject> resultList);
    }

    public CollectionExpander(Context context, ExpandResultWrapperCallback callback) {
        this(context, null, callback);
    }

    public CollectionExpander(Context context, Collection collection, ExpandResultWrapperCallback callback) {
        mMediaManager = new MediaManager(context);
        mCollection = collection;
        mCallback = callback;
    }

    public void onResume() {
        Logger.logD(TAG, ">>>>onResume");
        // A new thread is needed on every resume because onPause quits the previous looper, which
        // cannot be restarted.
        mHandlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        mHandlerThread.start();
        mNonUiHandler = new Handler(mHandlerThread.getLooper(),this);
        mMediaManager.setMMServiceStatusListener(this);
        mMediaManager.setExpandResultListener(this);
        mMediaManager.connect();
        mHasPause = false;
    }

    public void onPause() {
        Logger.logD(TAG, ">>>>onPause");
        mHasPause = true;
        mMediaManager.setMMServiceStatusListener(null);
        mMediaManager.setExpandResultListener(null);
        mMediaManager.cancelExpand(null);
        mMediaManager.disConnect();
        // After this, messages sent to the old handler are never processed; reExpand needs the
        // next onResume to install a new handler.
        mHandlerThread.getLooper().quit();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_EXPAND_COLLECTION:
            // For example, a collection passed to the constructor is used directly, while the
            // two-argument constructor leaves it null and defers to the callback.
            Collection collection = mCollection;

            if (collection == null) {
                collection = mCallback.getCollectionForExpand(mMediaManager);
            }

            if (collection == null) {
                Logger.logD(TAG, "no collection for expand, callback empty list");
                // The empty list goes straight to the callback, skipping the change check, and the
                // buffer keeps its old list.
                mCallback.onExpandResultUpdated(new ArrayList<MediaObject>());
                break;
            }
            mCollection = collection;

            expandCollection();
            break;
        }
        return true;
    }

    @Override
    public void onExpandResult(int nTaskId, ArrayList<MediaObject> mediaObjectList, int mode, Bundle b) {
        Logger.logD(TAG, ">>>>onExpandResult");
        // Appends instead of replacing, so one expansion delivered in several batches ends up as a
        // single list.
        for (MediaObject mediaObj : mediaObjectList) {
            mMediaObjectList.add(mediaObj);
        }
    }

    @Override
    public void onCollectionUpdated(int taskId, Collection collection, Bundle extra) {
        Logger.logD(TAG, ">>>>onCollectionUpdated");
    }

    @Override
    public void onExpandStatusChanged(int taskId, int state, Bundle extra) {
        Logger.logD(TAG, ">>>>onExpandStatusChanged");
        // 2001: expanding started, 2003: expanding completed
        if (state == 2001) {
            // A fresh list keeps the previously delivered list, which the buffer still references,
            // intact for the comparison at completion.
            mMediaObjectList = new ArrayList<MediaObject>();
        } else if (state == 2003) {
            callbackIfNeed();
        }
    }

    private void callbackIfNeed() {
        // If sizes and ids in order all match, for example ids 4,7,9 again after 4,7,9, nothing is
        // delivered; a pause also blocks delivery.
        if (isMediaObjectListChanged() && !mHasPause) {
            mCallback.onExpandResultUpdated(mMediaObjectList);
            // remember the last delivered list to detect changes next time
            mBufferMediaObjectList = mMediaObjectList;
        }
    }

    private boolean isMediaObjectListChanged() {
        boolean isChanged;
        // A size difference, such as 3 new objects against 5 delivered, counts as a change without
        // comparing ids.
        if (mMediaObjectList.size() != mBufferMediaObjectList.size()) {
            isChanged = true;
        } else {
            isChanged = false;
            for (int i = 0; i < mMediaObjectList.size(); i++){
            	// Pausing during the loop aborts the comparison as unchanged, which also
            	// suppresses the callback.
            	if (mHasPause) return false;
                try {
                    MediaObject ml = mMediaObjectList.get(i);
                    MediaObject bl = mBufferMediaObjectList.get(i);
                    // Compared position by position, so the same ids in a different order count as
                    // a change.
                    if (ml.getId() != bl.getId()){
                    	isChanged = true;
                    	break;
                    }
                } catch (IndexOutOfBoundsException ex) {
                    // If the lists shrink during the loop, the comparison stops and reports no
                    // change.
                    Logger.logW(TAG, "index incorrect " + ex.getMessage());
                    isChanged = false;
                    break;
                }
            }
        }

        return isChanged;
    }

    @Override
    public void onServiceConnected() {
        Logger.logD(TAG, ">>>>onServiceConnected");
        // Every connection, including a reconnection after onResume, starts a fresh expansion.
        reExpand();
    }

    public void reExpand() {
        // Valid only after onResume has created the handler; the expansion itself runs on the
        // background thread.
        mNonUiHandler.sendEmptyMessage(MSG_EXPAND_COLLECTION);
    }

    private void expandCollection() {
        // A pause that lands between posting and handling the message stops the request from being
        // sent.
        if (!mHasPause) {
        	Bundle b = new Bundle();
        	b.putInt("key_integer_service_type", 31);
            mMediaManager.expand(mCollection, 1023,b);
        }
    }

    @Override
    public void onServiceDisconnected() {
        Logger.logD(TAG, ">>>>onServiceDisconnected");
    }

    @Override
    public void onServiceConnectionError(String errorReason) {
        Logger.logD(TAG, ">>>>onServiceConnectionError");
    }
}
