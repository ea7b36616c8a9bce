/*
 * Checks how PickerUtil.getPickerMode turns an intent action and MIME type into a mode int, and
 * how isMultiPicker and getMediaType read that int back. The low byte, masked with 0xff, is
 * compared with PICKER_MODE_SINGLE, COLLECTION and CREATE, and getMediaType yields a value that
 * differs with the action and the MIME type.
 */
package com.htc.album.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickerUtilTest {

    @Test
    public void modeFollowsTheActionAndMediaTheMimeType() {
        // An unrecognized action and a null action both give mode 0.
        assertEquals(0, PickerUtil.getPickerMode("android.intent.action.VIEW", "image/*"));
        assertEquals(0, PickerUtil.getPickerMode(null, "image/*"));

        int events = PickerUtil.getPickerMode("com.htc.album.ACTION_PICK_NF_EVENT_MULTIPLE_ITEM", "video/mp4");
        assertTrue(PickerUtil.isMultiPicker(events));
        assertEquals(0x2f0, PickerUtil.getMediaType(events));

        assertTrue(PickerUtil.isMultiPicker(PickerUtil.getPickerMode("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS", "image/*")));
        assertEquals(PickerUtil.PICKER_MODE_SINGLE, PickerUtil.getPickerMode("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS", "image/*") & 0xff);

        // A null MIME type is accepted; the folder picker then reports 1023 as its media type.
        int folder = PickerUtil.getPickerMode("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS", null);
        assertFalse(PickerUtil.isMultiPicker(folder));
        assertEquals(PickerUtil.PICKER_MODE_COLLECTION, folder & 0xff);
        assertEquals(1023, PickerUtil.getMediaType(folder));

        // The same MIME family can give a different media type under another action, here 0x10f
        // for a JPEG under the virtual album action.
        int create = PickerUtil.getPickerMode("com.htc.album.ACTION_PICK_VIRTUAL_ALBUM", "image/jpeg");
        assertEquals(PickerUtil.PICKER_MODE_CREATE, create & 0xff);
        assertEquals(0x10f, PickerUtil.getMediaType(create));
    }
}
