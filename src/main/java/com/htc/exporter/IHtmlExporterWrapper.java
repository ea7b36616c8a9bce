/*
 * Defines the export-preparation contract: an implementation finishes a list of ExportItem entries
 * and signals completion through OnFinishItemsListener, or cancels and cleans up. ExportItem
 * describes one file to export: path, type, readiness, note id, MIME type, upload flag and
 * priority. It can be passed across process boundaries as a Parcelable, and its MIME type is
 * derived from the path by mapMimeType when built with the public constructor.
 */
package com.htc.exporter;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public interface IHtmlExporterWrapper {
	public static class ExportItem implements Parcelable {
		public String filePath;
		public String overrideTitle;
		public EXPORT_ITEM_TYPE itemType;
		public boolean ready;
		public int noteId;
		public String mime;
		/**
		 * These defaults apply to items built with the public constructor; parceled items take the
		 * written values.
		 */
		public boolean needUpload = true;
		public int priority = 1;
		
		public final static Parcelable.Creator<ExportItem> CREATOR = new Parcelable.Creator<ExportItem>() {
			@Override
			public ExportItem createFromParcel(Parcel in) {
				return new ExportItem(in);
			}
			@Override
			public ExportItem[] newArray(int size) {
				return new ExportItem[size];
			}
		};
		
		/**
		 * Reads fields in exactly the order writeToParcel writes them, so changing one side
		 * without the other shifts every later field. Booleans travel as one-element arrays.
		 * valueOf throws if the stored name is not an EXPORT_ITEM_TYPE constant.
		 */
		private ExportItem(Parcel in) {
			filePath = in.readString();
			overrideTitle = in.readString();
			String type = in.readString();
			itemType = EXPORT_ITEM_TYPE.valueOf(type);
			boolean[] readys = new boolean[1];
			in.readBooleanArray(readys);
			ready = readys[0];
			noteId = in.readInt();
			mime = in.readString();
			boolean[] needUploads = new boolean[1];
			in.readBooleanArray(needUploads);
			this.needUpload = needUploads[0];
			this.priority = in.readInt();
		}
		
		/**
		 * overrideTitle stays null. The path must be non-null because mapMimeType lower-cases it.
		 */
		public ExportItem(String path, EXPORT_ITEM_TYPE type, boolean isOk, int curNoteId) {
			filePath = path;
			itemType = type;
			ready = isOk;
			noteId = curNoteId;
			mime = mapMimeType(path);
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(filePath);
			dest.writeString(overrideTitle);
			dest.writeString(itemType.toString());
			boolean[] readys = new boolean[1];
			readys[0] = ready;
			dest.writeBooleanArray(readys);
			dest.writeInt(noteId);
			dest.writeString(mime);
			boolean[] needUploads = new boolean[1];
			needUploads[0] = needUpload;
			dest.writeBooleanArray(needUploads);
			dest.writeInt(this.priority);
		}
		
		/**
		 * Tests substrings in a fixed order, so the first match anywhere in the path wins, not
		 * only at the end. For example, "clip.mp4.html" yields "text/html", and "a.json" contains
		 * ".js" and yields "application/javascript". Unmatched paths default to "text/html".
		 */
		public static String mapMimeType(String path) {
			Log.i("TAG", "path " + path);
			String lowerCasePath = path.toLowerCase(Locale.US);
			
			if (lowerCasePath.contains(".html")) {
				return "text/html";
			} else if (lowerCasePath.contains(".jpg")) {
				return "image/jpg";
			} else if (lowerCasePath.contains(".png")) {
				return "image/png";
			} else if (lowerCasePath.contains(".m4a")) {
				return "application/x-audio";
			} else if (lowerCasePath.contains(".mp4")) {
				return "video/mp4";
			} else if (lowerCasePath.contains(".css")) {
				return "text/css";
			} else if (lowerCasePath.contains(".js")) {
				return "application/javascript";
			} else if (lowerCasePath.contains(".gif")) {			
				return "image/gif";
			} else if (lowerCasePath.contains(".svg")) {
				return "image/svg+xml";
			} else if (lowerCasePath.contains(".lucy")) {
				return "application/x-lucy";
			} else if (lowerCasePath.contains(".zip")) {
				return "application/zip";
			} else if (lowerCasePath.contains(".appcache")) {
				return "text/cache-manifest";
			} else {
				return "text/html";
			}
		}
	}

	enum EXPORT_ITEM_TYPE {
		HTML, IMAGE, VIDEO, ARCHIVE, RESOURCE, SCREENSHOT, THUMBNAIL, OTHER
	}
	
	interface OnFinishItemsListener {
		void onFilePrepareComplete();
	}

	void finishExportItems(List<ExportItem> exportedItems, OnFinishItemsListener listener);
	void cancelPrepare();
}
