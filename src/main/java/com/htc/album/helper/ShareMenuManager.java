package com.htc.album.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.widget.HtcShareViaMultipleAdapter;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;

/**
 * The share list of an item: the targets that take it, offered for a pick; the picked target
 * comes back to the activity as result 34818 (its intent), and convertRI turns it into a share
 * target (support type 0x10000 plus 1 for an image, 2 for a video).
 */
public class ShareMenuManager {
    private static final String TAG = "ShareMenuManager";
    public static final int REQUEST_CODE_SHARE_VIA_MULTIPLE = 34818;

    private static HtcShareViaMultipleAdapter sShareMultipleAdapter = null;

    /** The list of the targets last offered. */
    public static HtcShareViaMultipleAdapter getShareMultipleAdapter() {
        return sShareMultipleAdapter;
    }

    public void launchLocalSingleShare(Activity activity, GalleryMedia media, Bundle extras) {
        if (activity == null || media == null) {
            Log.w(TAG, "[launchLocalSingleShare] null activity or media");
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(media.getMimeType());
        send.putExtra(Intent.EXTRA_STREAM, media.getUri());
        if (extras != null) send.putExtras(extras);
        ArrayList<Intent> intents = new ArrayList<Intent>();
        intents.add(send);
        sShareMultipleAdapter = new HtcShareViaMultipleAdapter(intents, activity);
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pick.putExtra(Intent.EXTRA_INTENT, send);
        try {
            activity.startActivityForResult(pick, REQUEST_CODE_SHARE_VIA_MULTIPLE);
        } catch (Exception e) {
            Log.w(TAG, "[launchLocalSingleShare] " + e);
        }
    }

    /**
     * The share list of a folder's sharable items (images, videos or both); false when there is
     * nothing to share (no items, or all DRM).
     */
    public boolean launchLocalFolderShare(Activity activity, int imageCount, int videoCount, boolean isAllDrm, Bundle extras) {
        if (activity == null || isAllDrm || imageCount + videoCount <= 0) {
            Log.w(TAG, "[launchLocalFolderShare] nothing to share");
            return false;
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);
        send.setType(imageCount > 0 && videoCount > 0 ? "*/*" : imageCount > 0 ? "image/*" : "video/*");
        if (extras != null) send.putExtras(extras);
        ArrayList<Intent> intents = new ArrayList<Intent>();
        intents.add(send);
        sShareMultipleAdapter = new HtcShareViaMultipleAdapter(intents, activity);
        Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
        pick.putExtra(Intent.EXTRA_INTENT, send);
        try {
            activity.startActivityForResult(pick, REQUEST_CODE_SHARE_VIA_MULTIPLE);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "[launchLocalFolderShare] " + e);
            return false;
        }
    }

    /** The share target of a picked target's intent; null when no activity answers it. */
    public IComparableRI convertRI(Activity activity, Intent data) {
        if (activity == null || data == null || data.getComponent() == null) return null;
        ResolveInfo ri = activity.getPackageManager().resolveActivity(data, 0);
        if (ri == null || ri.activityInfo == null) return null;
        String type = data.getType();
        // 0x20000: a target of several items (the folder share's SEND_MULTIPLE) is given a multi-item picker
        int supportType = (Intent.ACTION_SEND_MULTIPLE.equals(data.getAction()) ? 0x20000 : 0x10000) | ((type != null && type.startsWith("video")) ? 2 : 1);
        return new ComparableRI(ri, data.getAction(), activity, supportType);
    }

    /**
     * Readies a Zoe's share: the frame to take (zoeIndex, -1: the first) and, when the target takes
     * videos only (supportType), that the clip goes as it is.
     */
    public void onPrepareZoeShareIntent(Intent shareIntent, int zoeIndex, int supportType) {
        if (shareIntent == null) return;
        shareIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", zoeIndex);
        shareIntent.putExtra("KEY_ZOE_SHARE_AS_VIDEO", (supportType & 2) != 0 && (supportType & 1) == 0);
    }
}
