/*
 * Wraps ContentObserver so a plain callback receives change notices, and offers static helpers
 * that register one observer on the raw file URI or on the upload queue URI, descendant URIs
 * included. A non-null handler decides which thread onChange runs on, and a null callback makes
 * notices a no-op.
 */
package com.htc.album.helper.raw;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class RawFileObserver extends ContentObserver {
	public static interface IRawContentObserverCallback {
		public void onChange(boolean selfChange, Uri uri);
	}

	private IRawContentObserverCallback mCallback = null;

	public RawFileObserver(Handler handler, IRawContentObserverCallback cb) {
		super(handler);
		mCallback = cb;
	}
	
	@Override
	public void onChange(boolean selfChange, Uri uri) {
		if (mCallback != null) {
			mCallback.onChange(selfChange, uri);
		}
	}

	/**
	 * The caller must keep the returned observer to unregister it later.
	 */
	public static final RawFileObserver registerContentObserver(Context context, Handler handler, IRawContentObserverCallback cb) {
		final RawFileObserver observer = new RawFileObserver(handler, cb);
		final ContentResolver cr = context.getContentResolver();
		cr.registerContentObserver(RawFileHelper.RAW_FILE_CONTENT_URI, true, observer);
		return observer;
	}

	/**
	 * Either unregister helper works for an observer from either register helper, since both just
	 * remove it from the resolver.
	 */
	public static final void unregisterContentObserver(Context context, ContentObserver observer) {
		final ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(observer);
	}
	
	public static final RawFileObserver registerUploadStatusObserver(Context context, Handler handler, IRawContentObserverCallback cb) {
		final RawFileObserver observer = new RawFileObserver(handler, cb);
		final ContentResolver cr = context.getContentResolver();
		cr.registerContentObserver(RawFileHelper.DARKROOM_UPLOAD_QUEUE_URI, true, observer);
		return observer;
	}

	public static final void unregisterUploadStatusObserver(Context context, ContentObserver observer) {
		final ContentResolver cr = context.getContentResolver();
		cr.unregisterContentObserver(observer);
	}

}
