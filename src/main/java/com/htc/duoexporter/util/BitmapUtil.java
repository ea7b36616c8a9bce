package com.htc.duoexporter.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
	/** A fresh set of decode options for full-colour bitmaps that the native engines read. */
	public static BitmapFactory.Options getNativeDecodeOpts() {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		opts.inMutable = true;
		return opts;
	}
}
