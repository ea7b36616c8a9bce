/*
 * Extracts a camera identifier from a file's EXIF maker note, returning -1 whenever it cannot.
 * getCameraId reads the EXIF data and passes the maker note bytes to processMakerNote.
 * processMakerNote recognises one of two text prefixes and the byte-order letter that follows.
 * processHTCMakerNoteDirByOrder wraps the remaining bytes in an ordered stream.
 * processHTCMakerNoteDir walks the entries and validates each header before checking it.
 */
package com.htc.photoenhancer.utility.exif;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;

public class HtcExifHelper {
	/**
	 * Returns 0 or 1 from the maker note, or -1 if the file is missing, reading fails, the note is
	 * absent or no matching entry exists.
	 */
	public static int getCameraId(Context context, String filePath) {
		int ret = -1;
		FileInputStream in;
		try {
			in = new FileInputStream(filePath);
			ExifInterface exif = new ExifInterface();
			try {
				exif.readExif(in);
				byte[] makernote = exif.getTagByteValues(ExifInterface.TAG_MAKER_NOTE, 2);
                if (makernote != null) {
                	ret = processMakerNote(makernote);
                } else {
                	Log.w("HtcExifHelper", "no TAG_MAKER_NOTE");
                }
			} catch (IOException e) {
				Log.w("HtcExifHelper", e);
			} finally {
				closedInputStream(in);
			}
		} catch (FileNotFoundException e) {
			Log.w("HtcExifHelper", e);
		}
		return ret;
	}
	
	private static void closedInputStream(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				Log.w("HtcExifHelper", e);
			}
		}
	}
	
	/**
	 * Accepts "htc" with the order letter at index 3 and entries from 4, or "cameraid_" with the
	 * order letter at index 9 and entries from 10. The length checks guarantee the order byte
	 * exists, so a 3-byte note matches neither and yields -1.
	 */
	private static int processMakerNote(byte[] makernote) {
		int ret = -1;
		int numberOfMakerNote = makernote.length;
		if (numberOfMakerNote >= 4 && (char) makernote[0] == 'h' && (char) makernote[1] == 't'
				&& (char) makernote[2] == 'c') {
			Log.i("HtcExifHelper", "exif processMakerNote find htc marker note ");
			ret = processHTCMakerNoteDirByOrder(makernote, 4, makernote[3]);
		} else if (numberOfMakerNote >= 10 && (char) makernote[0] == 'c' && (char) makernote[1] == 'a'
				&& (char) makernote[2] == 'm' && (char) makernote[3] == 'e' && (char) makernote[4] == 'r'
				&& (char) makernote[5] == 'a' && (char) makernote[6] == 'i' && (char) makernote[7] == 'd'
				&& (char) makernote[8] == '_') {
			Log.i("HtcExifHelper", "exif processMakerNote find cameraid_");
			ret = processHTCMakerNoteDirByOrder(makernote, 10, makernote[9]);
		} else {
			Log.i("HtcExifHelper", "exif processMakerNote not find cameraid_");
		}
		return ret;

	}

	private static int processHTCMakerNoteDirByOrder(byte[] makerNote, int DirStart, int Order) {
		int ret = -1;
		int numberOfMakerNote = makerNote.length;
		// The stream starts just past the prefix and order byte; for a 20-byte note with the "htc"
		// prefix it covers bytes 4 to 19.
		ByteArrayInputStream array = new ByteArrayInputStream(makerNote, DirStart, numberOfMakerNote - DirStart);
		CountedDataInputStream in = new CountedDataInputStream(array);

		// Only 'I' and 'M' set an order; any other letter is just logged.
		if (Order == 'I') {
			Log.i("HtcExifHelper", String.format("ProcessHTCMakerNoteDir littel endian"));
			in.setByteOrder(ByteOrder.LITTLE_ENDIAN);
		} else if (Order == 'M') {
			Log.i("HtcExifHelper", String.format("ProcessHTCMakerNoteDir big endian"));
			in.setByteOrder(ByteOrder.BIG_ENDIAN);
		} else {
			Log.i("HtcExifHelper", String.format("ProcessHTCMakerNoteDir wrong endian"));
		}
		try {
            ret = processHTCMakerNoteDir(in);
        } catch (Exception e) {
            return ret;
        } finally {
        	closedInputStream(in);
        	closedInputStream(array);
        }
		return ret;
	}

	private static void checkFormat(long tag, long format) throws Exception {
		// Formats from 13 up are rejected: 13 - 1 = 12 fails the test, while 12 - 1 = 11 passes.
		if (format - 1 >= 12) {
			String logStr = String.format("exif Illegal number format %d for tag %04x", format, tag);
			Log.w("HtcExifHelper", logStr);
			throw new Exception(logStr);
		}
	}

	private static void checkComponents(long tag, long components) throws Exception {
		// Counts above 0x10000 are rejected, but exactly 0x10000 is allowed.
		if (components > 0x10000) {
			String logStr = String.format("exif Illegal number of components %d for tag %04x", components, tag);
			Log.w("HtcExifHelper", logStr);
			throw new Exception(logStr);
		}
	}
	
	private static long getByteCount(long components, long format) throws Exception {
		long byteCount = components * ExifTag.getElementSize((short) format);
		return byteCount;
	}

	private static int processHTCMakerNoteDir(CountedDataInputStream in) throws Exception {
		int ret = -1;
		// The first triple is a header whose tag must be 0; it is validated like any entry before
		// the entry count is read.
		long tag = in.readUnsignedInt();
		long format = in.readUnsignedInt();
		long components = in.readUnsignedInt();
		checkFormat(tag, format);
		checkComponents(tag, components);
		getByteCount(components, format);

		if (tag == 0) {
			int numberOfEntry = (int) in.readUnsignedInt();
			// Each entry consumes three unsigned ints; a count that is zero or negative after the
			// int cast skips the loop.
			for (int i = 1; i <= numberOfEntry; ++i) {
				tag = in.readUnsignedInt();
				format = in.readUnsignedInt();
				components = in.readUnsignedInt();
				checkFormat(tag, format);
				checkComponents(tag, components);
				getByteCount(components, format);

				// Only this entry reads an extra value; values other than 0 or 1 are ignored, and
				// the search moves on to the next entry.
				if (tag == 0x0010 && format == 0x0004) {
					int camera_id = (int) in.readUnsignedInt();
					if (camera_id == 0 || camera_id == 1) {
						ret = camera_id;
						Log.i("HtcExifHelper", "processHTCMakerNoteDir exif camera_id = " + camera_id);
						return ret;
					}
				}
			}
		} else { // error
			Log.w("HtcExifHelper", String.format("Tag %04x is not htc makernote TAG_NUM (%04x)", tag, 0));
		}
		return ret;
	}
}
