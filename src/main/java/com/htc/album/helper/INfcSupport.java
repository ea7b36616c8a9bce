/*
 * Holds one shared NDEF message made of two Android application records, for NFC code to push.
 */
package com.htc.album.helper;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

public interface INfcSupport {

	public static final NdefMessage LAUNCH_ALBUM_MESSAGE = new NdefMessage(new NdefRecord[]{
		NdefRecord.createApplicationRecord("com.htc.album"),
		NdefRecord.createApplicationRecord("com.htc.gallery")
	});
}
