/*
 * Builds the details dialog of a gallery item. describe gathers the item's name, date and time,
 * resolution, video duration, size, location and path into newline-separated text, while the DRM
 * entry shows the name plus the item's rights text. Both entries pass their text to show, which
 * first dismisses any dialog still held and keeps the new one until clear. The caller's callback
 * runs when the dialog is dismissed.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;

import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

import java.util.Date;

/**
 * The details dialog of an item: its name, date, size, resolution, duration, place and path;
 * for a DRM item, its rights.
 */
public class DetailsViewHelper {
    /**
     * The dialog now showing, or null; holding it lets clear and the next show dismiss it, so at
     * most one is kept.
     */
    private HtcAlertDialog mDialog = null;

    public void clear() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void showImageDetails_FromLocal(Activity activity, int position, GalleryMedia image, MediaListAdapter adapter,
            boolean isFullScreen, final MenuManager.IEndDlgCallBack cb, boolean isEditable, Bundle annotationData) {
        // Without an activity or an item no dialog is built and cb is never called.
        if (activity == null || image == null) return;
        show(activity, describe(activity, image), cb);
    }

    public void showImageDetails_FromDRMProtectInfo(Activity activity, GalleryMedia image) {
        if (activity == null || !(image instanceof ImageManager.DrmMedia)) return;
        // A one-element array the call may fill with the rights text; if it stays null the dialog
        // shows only the name.
        String[] constraint = new String[1];
        DrmManager.getConstranitStringType(activity, (ImageManager.DrmMedia) image, constraint);
        StringBuilder text = new StringBuilder(image.getDisplayName() == null ? "" : image.getDisplayName());
        if (constraint[0] != null) text.append('\n').append(constraint[0]);
        show(activity, text.toString(), null);
    }

    /**
     * Each line is skipped when its value is absent, zero or empty; e.g. an item named a.jpg at
     * /sdcard/a.jpg with no media data, size or location gives "a.jpg\n/sdcard/a.jpg".
     */
    static String describe(Activity activity, GalleryMedia image) {
        StringBuilder text = new StringBuilder();
        line(text, image.getDisplayName());
        MediaObject media = image.getData();
        if (media != null) {
            // The time is read as milliseconds since the epoch and shown in the device's date and
            // time formats, joined by a space.
            if (media.getDateTime() > 0) {
                Date date = new Date(media.getDateTime());
                line(text, DateFormat.getDateFormat(activity).format(date) + " " + DateFormat.getTimeFormat(activity).format(date));
            }
            if (media.getWidth() > 0 && media.getHeight() > 0) line(text, media.getWidth() + " x " + media.getHeight());
            if (image.isVideo() && media.getDuraction() > 0) line(text, MenuManager.formatDuration(activity, (int) media.getDuraction()));
        }
        if (image.getSize() > 0) line(text, Formatter.formatFileSize(activity, image.getSize()));
        if (image.hasLatLong()) {
            line(text, activity.getString(R.string.details_image_latitude) + ": " + image.getLatitude());
            line(text, activity.getString(R.string.details_image_longitude) + ": " + image.getLongitude());
        }
        line(text, image.getDataPath());
        return text.toString();
    }

    private static void line(StringBuilder text, String value) {
        // The newline goes only between lines, so the text never starts or ends with one.
        if (value == null || value.isEmpty()) return;
        if (text.length() > 0) text.append('\n');
        text.append(value);
    }

    private void show(Activity activity, String message, final MenuManager.IEndDlgCallBack cb) {
        clear();
        mDialog = new HtcAlertDialog.Builder(activity).setTitle(R.string.details_panel_title).setMessage(message)
                .setPositiveButton(R.string.gallery_comm_dl_ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // The callback hangs on dismissal rather than on the OK button, so it runs
                        // however the dialog closes.
                        if (cb != null) cb.OnEndDlgCallBack();
                    }
                }).create();
        mDialog.show();
    }
}
