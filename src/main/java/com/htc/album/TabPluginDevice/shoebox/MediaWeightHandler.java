package com.htc.album.TabPluginDevice.shoebox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.zero.Shoebox;

import java.util.ArrayList;

/**
 * Collects what the user does with items (share 3, highlight 8, play 12 ...) as weights for the
 * shoebox engine, which ranks items by them; postActionsToEngine hands the collected weights
 * over in one submit.
 */
public class MediaWeightHandler {
    private static final String TAG = "MediaWeightHandler";
    private static final String SUBMIT_CMD = "com.htc.zero.SUBMIT";
    private static final int SUBMIT_CMD_EXTRA = 2;
    private static final int WEIGHT_SOURCE_GALLERY = 1;
    private static final int ACTION_SHARE = 3;
    private static final ArrayList<Bundle> sWeights = new ArrayList<Bundle>();

    /** Records one action on an item; corrupted items and unknown ids are left out. */
    public static void pushAction(int mediaId, int action, boolean isVideo, int value, boolean isCorrupted) {
        if (mediaId < 0 || isCorrupted) return;
        Bundle weight = new Bundle();
        weight.putInt("source", WEIGHT_SOURCE_GALLERY);
        weight.putInt("fid", mediaId);
        weight.putInt("weight", action);
        weight.putString("value", String.valueOf(value));
        weight.putBoolean("is_video", isVideo);
        synchronized (sWeights) {
            sWeights.add(weight);
        }
    }

    /** Records a share of each item the picker returned (Intent.EXTRA_STREAM). */
    public static void pushActionsWithPickerData(MediaListAdapter adapter, Intent data) {
        ArrayList<Uri> uris = data == null ? null : data.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (adapter == null || uris == null) return;
        for (Uri uri : uris) {
            GalleryMedia media = adapter.getItem(adapter.queryPosByUri(uri));
            if (media != null) {
                pushAction((int) media.Id(), ACTION_SHARE, media.isVideo(), 1, media.isCorrupted());
            }
        }
    }

    /** The weights not handed over yet. */
    public static ArrayList<Bundle> getPendingActions() {
        synchronized (sWeights) {
            return new ArrayList<Bundle>(sWeights);
        }
    }

    /** Hands the collected weights to the shoebox engine and forgets them. */
    public static void postActionsToEngine(Context context) {
        ArrayList<Bundle> weights;
        synchronized (sWeights) {
            if (sWeights.isEmpty() || context == null) return;
            weights = new ArrayList<Bundle>(sWeights);
            sWeights.clear();
        }
        Intent intent = new Intent(SUBMIT_CMD);
        intent.setComponent(Shoebox.Intents.ACTION_SUBMIT_COMPONENT);
        intent.putExtra("command", SUBMIT_CMD_EXTRA);
        intent.putParcelableArrayListExtra("weights", weights);
        try {
            context.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "[postActionsToEngine] " + e);
        }
    }
}
