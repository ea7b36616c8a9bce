/*
 * Runs the preview steps on a dedicated looper thread. Each message code drives one stage of
 * choosing, loading, showing and stopping a short video preview inside a grid item. LOAD leads to
 * PREPARE_NEXT, which picks an unplayed playable item at random and loads its collection into the
 * player. The player's onLoad sends PLAY, which builds a TextureView and inserts it into that item
 * on the UI thread, and the surface callback sends SURFACE_AVAILABLE, which starts playback. All
 * state lives in the owning ZeroEditingPlayer, so UI work is posted to the activity while player
 * calls stay on this thread.
 */
package com.htc.album.mapview.locationtab;

import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.FORCE_RELEASE_ZERO_EDITING;
import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.LOAD_ZERO_EDITING;
import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.PLAY_ZERO_EDITING;
import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.PREPARE_NEXT_ZERO_EDITING;
import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.STOP_ZERO_EDITING;
import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.SURFACE_AVAILABLE;
import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.TAG;
import static com.htc.album.mapview.locationtab.ZeroEditingPlayer.ZERO_EDITING_PLAY_DURATION;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.TextureView;
import android.view.ViewGroup;

import com.htc.album.mapview.util.Logger;
import com.htc.lib1.mediamanager.Collection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Several steps post back to this same handler, so messages run one at a time in queue order, and
 * removeMessages calls collapse duplicate requests of one kind.
 */
final class PreviewHandler extends Handler {
    // number of views a location item holds besides the preview texture
    private static final int LOCATION_LAYOUT_VIEW_COUNT = 2;

    /**
     * Owner whose fields hold all shared preview state; this handler keeps none of its own.
     */
    final ZeroEditingPlayer player;

    public PreviewHandler(final ZeroEditingPlayer p, Looper l) {
        super(l);
        this.player = p;
    }

    @Override
    public void handleMessage(Message msg) {
        if (player.mPlayer == null) {
            Logger.logD(TAG, "null player, return");
            return;
        }

        // While paused only STOP is handled, so a stop queued around the pause still stops and
        // releases the current video. onResume clears the flag before it posts FORCE_RELEASE.
        if (player.mHasOnPause && msg.what != STOP_ZERO_EDITING) {
            Logger.logD(TAG, "has on pause, no need to handle message " + this);
            return;
        }

        switch (msg.what) {
        case PLAY_ZERO_EDITING: {
            // Collapses extra queued PLAY requests so that one load yields one texture view.
            removeMessages(PLAY_ZERO_EDITING);
            if (player.mIsPlaying) {
                Logger.logD(TAG, "it's playing, should wait stop event");
                return;
            }
            Logger.logD(TAG, "Play preview");
            // The view is built here but attached on the UI thread; its surface callback is what
            // moves playback on.
            final TextureView tv =
                    new TextureView(player.mActivity);
            tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture arg0) {
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture arg0, int arg1, int arg2) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture arg0) {
                    return false;
                }

                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture arg0, int arg1, int arg2) {
                    // Records the view as current only once its surface exists, then hands back to
                    // this thread to start playback.
                    player.mCurrentTextureView = tv;
                    sendEmptyMessage(SURFACE_AVAILABLE);
                }
            });

            player.mActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Logger.logD(TAG, "add in ui thread");
                    // Grid children are counted from the first visible position, so the adapter
                    // position is converted: position 12 with first visible 10 is child 2. An item
                    // that is off screen gives null.
                    ViewGroup vg = (ViewGroup) player.mGridView.getChildAt(player.mCurrentPlayPosition - player.mGridView.getFirstVisiblePosition());
                    if (vg != null) {
                        // Drops any earlier preview texture at index 1 so the item keeps at most
                        // one. For example, three children become two, and the new view makes
                        // three again.
                        while (vg.getChildCount() > LOCATION_LAYOUT_VIEW_COUNT) {
                            vg.removeViewAt(1);
                        }
                        vg.addView(tv, 1);
                    } else {
                        Logger.logW(TAG, "view is null");
                    }
                }
            });

            break;
        }
        case STOP_ZERO_EDITING: {
            // Position -1 means no item was chosen, so there is no video to stop.
            if (player.mCurrentPlayPosition != -1) {
                // The texture is hidden via the UI thread, then the video is stopped and released
                // on this thread.
                player.hideTextureViewInNonUiThread();
                player.mPlayer.makeCurrentThread();
                player.mPlayer.stopPreview();
                player.mPlayer.releaseCurrentVideo();
            }
            break;
        }
        case LOAD_ZERO_EDITING: {
            // A delayed LOAD can be queued by startPreview, by scroll idle and by resume; only the
            // first to run survives.
            removeMessages(LOAD_ZERO_EDITING);
            if (player.mIsPlaying) {
                Logger.logD(TAG, "it's playing, no need to restart");
                return;
            }
            Logger.logD(TAG, "Start preview");
            // The owner's handler is this same handler, so selection runs as its own later
            // message.
            player.mPreviewHandler.sendEmptyMessage(PREPARE_NEXT_ZERO_EDITING);
            break;
        }
        case SURFACE_AVAILABLE: {
            // Discards any PLAY queued meanwhile so that a second texture view is not built while
            // this one starts.
            removeMessages(PLAY_ZERO_EDITING);
            // Pause or an empty selection may have reset the position after the surface was
            // requested.
            if(player.mCurrentPlayPosition==-1){
                Logger.logW(TAG, "index is -1, no need to start");
                return;
            }
            player.mPlayer.makeCurrentThread();
            player.mPlayer
                    .startPreview(player.mCurrentTextureView, 0);
            try {
                // Marking the item as played keeps PREPARE_NEXT from choosing it again until
                // onScroll or a reset clears the flag. The catch covers a position past an array
                // that setCollectionList has since shrunk.
                player.mIsPlayedArray[player.mCurrentPlayPosition] = true;

            } catch (IndexOutOfBoundsException e) {
                Logger.logW(TAG, "current play position is -1");
                e.printStackTrace();
            }
            break;
        }
        case FORCE_RELEASE_ZERO_EDITING: {
            Logger.logD(TAG, "force release current video");
            player.mPlayer.makeCurrentThread();
            player.mPlayer.releaseCurrentVideo();
            break;
        }
        case PREPARE_NEXT_ZERO_EDITING: {
            removeMessages(LOAD_ZERO_EDITING);
            removeMessages(PREPARE_NEXT_ZERO_EDITING);
            Logger.logD(TAG, "Next preview");
            // Candidates are playable positions whose played flag is false, and positions past the
            // flag array are skipped. Playable 4..7 with 5 played gives [4, 6, 7].
            List l = new ArrayList();
            for (int i = player.mGridView.getFirstPlayablePosition(); i <= player.mGridView
                    .getLastPlayablePosition(); i++) {
                if (player.mIsPlayedArray.length > i) { // in case the wrong index
                    try {
                        if (player.mIsPlayedArray[i]) {
                            Logger.logD(TAG, "not add preview item:" + i);
                        } else {
                            Logger.logD(TAG, "add preview item:" + i);
                            l.add(i);
                        }

                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    Logger.logW(TAG, "wrong index, return");
                }

            }
            // With nothing left, the texture is hidden and the position becomes -1, so STOP and
            // SURFACE_AVAILABLE do nothing until the next LOAD.
            if (l.isEmpty()) {
                Logger.logD(TAG, "no item need to preview");
                player.hideTextureViewInNonUiThread();
                player.mCurrentPlayPosition = -1;
                break;
            }
            // Shuffling and then taking the first element picks one candidate at random.
            Collections.shuffle(l);
            player.mCurrentPlayPosition = (Integer) l
                    .get(0);

            Logger.logD(TAG, "mCurrentPlayPosition = "
                    + player.mCurrentPlayPosition);
            // The position also indexes the collection list, so it is checked against that list's
            // size as well as the flag array.
            if (player.mCollectionList != null && player.mCollectionList.size() > player.mCurrentPlayPosition) {

                Collection cc = null;
                try {
                    cc = (Collection) player.mCollectionList
                            .get(player.mCurrentPlayPosition);
                } catch (IndexOutOfBoundsException e) {
                    Logger.logW(TAG, "current play position is -1, no collection need to get");
                    e.printStackTrace();
                    break;
                }
                player.mPlayer.makeCurrentThread();
                Bundle param = new Bundle();

                // Texture size comes from updateItemWidthAndHeight and stays 0 until that is
                // called.
                param.putInt(
                        "key_texture_width",
                        player.ITEM_WIDTH);
                param.putInt(
                        "key_texture_height",
                        player.ITEM_HEIGHT);
                if (player.mMediaManager == null) {
                    Logger.logD(TAG, "null media manager, return");
                    break;
                }
                param.putBundle(
                        "key_bundle_collection",
                        player.mMediaManager
                                .exportCollectionToBundle(cc));
                // The player reports readiness through onLoad, which sends PLAY. The duration set
                // here bounds the preview until onDurationFinished.
                player.mPlayer.load(param);
                player.mPlayer
                        .setDuration(ZERO_EDITING_PLAY_DURATION);
            } else {
                Logger.logW(TAG, "index is wrong");
            }
            break;
        }
        }

    }
}
