package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.modules.ui.widget.GalleryFooterBar;

/**
 * What a picker was asked for: the mode (one item, several items, a collection, a new folder)
 * from the caller's action, and the media it may return from the caller's mime type; the commit
 * buttons of a picker's footer.
 */
public class PickerUtil {
    public static final int PICKER_MODE_SINGLE = 0x1;
    public static final int PICKER_MODE_MULTIPLE = 0x2;
    public static final int PICKER_MODE_COLLECTION = 0x4;
    public static final int PICKER_MODE_CREATE = 0x8;
    public static final int PICKER_MEDIA_PHOTO = 0x100;
    public static final int PICKER_MEDIA_VIDEO = 0x200;

    /** Media type masks of the media manager: photos (local, DRM, online) and videos. */
    public static final int MEDIA_TYPES_PHOTO = 0x10f;
    public static final int MEDIA_TYPES_VIDEO = 0x2f0;
    public static final int MEDIA_TYPES_ALL = 1023;

    /** Whether the caller asked to skip the cached folder list ("disable_load_cache"). */
    public static boolean isDisableFileListCache(Bundle extras) {
        return extras != null && extras.getBoolean("disable_load_cache", false);
    }

    /** The picker mode of the activity's intent; 0 when it asks for no picker. */
    public static int getPickerMode(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        return intent == null ? 0 : getPickerMode(intent.getAction(), intent.getType());
    }

    public static int getPickerMode(String action, String mimeType) {
        int mode;
        if (action == null) {
            return 0;
        } else if (action.equals("com.htc.album.ACTION_PICK_FOLDER_CREATE") || action.equals("com.htc.album.ACTION_PICK_VIRTUAL_ALBUM")) {
            mode = PICKER_MODE_CREATE;
        } else if (action.equals("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS")
                || action.equals("com.htc.HTCAlbum.action.EVENT_PICKER_FROM_COLLECTIONS")) {
            mode = PICKER_MODE_COLLECTION;
        } else if (action.endsWith("MULTIPLE_ITEM") || action.equals("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS")
                || action.equals("com.htc.album.ACTION_PICK_DELETE")) {
            mode = PICKER_MODE_MULTIPLE;
        } else if (action.endsWith("SINGLE_ITEM") || action.equals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS")
                || action.equals("com.htc.album.ACTION_PICK_NF_GEO_PHOTO")
                || action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_GET_CONTENT)) {
            mode = PICKER_MODE_SINGLE;
        } else {
            return 0;
        }
        if (mimeType != null && mimeType.startsWith("image/")) {
            mode |= PICKER_MEDIA_PHOTO;
        } else if (mimeType != null && mimeType.startsWith("video/")) {
            mode |= PICKER_MEDIA_VIDEO;
        } else {
            mode |= PICKER_MEDIA_PHOTO | PICKER_MEDIA_VIDEO;
        }
        return mode;
    }

    /** The media manager's media types that a picker of this mode may return. */
    public static int getMediaType(int pickerMode) {
        int types = 0;
        if ((pickerMode & PICKER_MEDIA_PHOTO) != 0) types |= MEDIA_TYPES_PHOTO;
        if ((pickerMode & PICKER_MEDIA_VIDEO) != 0) types |= MEDIA_TYPES_VIDEO;
        return types == 0 ? MEDIA_TYPES_ALL : types;
    }

    public static boolean isMultiPicker(int pickerMode) {
        return (pickerMode & PICKER_MODE_MULTIPLE) != 0;
    }

    /**
     * Keeps the picker's parameters in its intent, where the scenes read them: the mode and the
     * media types (a caller's own "key_int_supported_media_types" wins).
     */
    public static void onStorePickerParameters(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null) return;
        int mode = getPickerMode(activity);
        intent.putExtra("key_picker_mode", mode);
        if (!intent.hasExtra("key_int_supported_media_types")) {
            intent.putExtra("key_int_supported_media_types", getMediaType(mode));
        }
    }

    /** Puts a picker's commit buttons on its footer: confirm (id 4) and cancel (id 5), once. */
    public static void composeCommitFooter(Activity activity, GalleryFooterBar<?> footer, int confirmTextResId, int cancelTextResId) {
        if (activity == null || footer == null) return;
        if (footer.findButton(5) == null) footer.addButton(activity, 0, 5, 0, cancelTextResId);
        if (footer.findButton(4) == null) footer.addButton(activity, 0, 4, 0, confirmTextResId);
    }

    /** Whether the caller asks for dual-lens photos with a depth map only. */
    public static boolean isDualLensWithDepthMap(Bundle bundle) {
        return bundle != null && bundle.getBoolean("key_request_duallens_with_depth_map", false);
    }

    /** Whether the caller asks for photos with faces only. */
    public static boolean isRequestMediaWithFace(Bundle bundle) {
        return bundle != null && bundle.getBoolean("key_request_media_with_face", false);
    }
}
