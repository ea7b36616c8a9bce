/*
 * Classifies an image by reading the integer "htc_type" column for its URI through the content
 * resolver and testing bit masks on it. The constructor runs detectFormat once and caches the
 * result, which getFormat returns. The checks run in a fixed order, so the first matching mask
 * wins. A URI with none of the bits set, or whose lookup fails, stays UNKNOWN.
 */
package com.htc.duoexporter.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.htc.lib1.mediamanager.MediaManager;

import java.io.IOException;

public class DuoFormat
{
	public static class HtcFileColumns 
	{		
		public static String HTC_TYPE = "htc_type";
		public static String HTC_FAVORITE = "favorite";
	}
	
	private DUO_FORMAT mDuoFormat = DUO_FORMAT.UNKNOWN;
	private Context mCtx = null;

	public static enum DUO_FORMAT 
	{
		DIMENSION_PLUS,
		DUO_IMAGE,
		UFOCUS,
		FORGROUNDER,
		UNKNOWN;
	}
	
	public static enum DUO_FOREGROUNDER_TYPE
	{
		COLORIZE,
		SKETCH,
		ZOOM_BLUR,
		CARTOON,
		DRAFT,
		RETRO,
		WATERCOLOR,
		PASTEL,
		INK,
		POINTILLISM,
		UNKNOWN;
	}

	public DuoFormat(String filePath, Uri uri, Context ctx)
	{
		try
		{
			mCtx = ctx;
			detectFormat(mCtx, uri);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public DUO_FORMAT getFormat() { return mDuoFormat; }


	/**
	 * Reads the first row only. A null cursor, an empty result or a missing column throws, and
	 * getHTCType catches that.
	 */
	private static int getHtcTypeImpl(Context ctx, Uri uri) throws Exception {
		String[] projects = new String[] { BaseColumns._ID, HtcFileColumns.HTC_TYPE };
		
		Cursor c = ctx.getContentResolver().query(uri, projects, null, null, null);
		int ret = 0;
		try {
		c.moveToFirst();

		int typeIdx = -1;

		typeIdx = c.getColumnIndex(HtcFileColumns.HTC_TYPE);
		ret = c.getInt(typeIdx);
		} finally {
			if (c != null) c.close();
		}

		return ret;
	}

	/**
	 * Retries with the converted URI when the first query throws, and returns 0 when both fail,
	 * which makes every bit test below false.
	 */
	public static int getHTCType(Context ctx, Uri uriFile) {
		int ret = 0;

		try {
			ret = getHtcTypeImpl(ctx, uriFile);
		} catch (Exception exc) {
			exc.printStackTrace();
			// retry with the media manager form of the URI
			Uri convertedUri = MediaManager.convertURI_MPtoMMP(uriFile);
			try {
				ret = getHtcTypeImpl(ctx, convertedUri);
			} catch(Exception e2) {
				e2.printStackTrace();
			}
		} 
		return ret;
	}

	/**
	 * Each check queries again, so up to three lookups run. The order decides ties: a type with
	 * both 0x40 and 0x100 set becomes DIMENSION_PLUS.
	 */
	private void detectFormat(Context ctx, Uri uri) throws IOException
	{
		if (DuoFormat.is3DMacro(ctx, uri))
		{
			mDuoFormat = DUO_FORMAT.DIMENSION_PLUS;
		}
		else if (DuoFormat.isUnProcessedUFCS(ctx, uri))
		{
			mDuoFormat = DUO_FORMAT.DUO_IMAGE;
		}
		else if (DuoFormat.isProcessedUFCS(ctx, uri))
		{
			mDuoFormat = DUO_FORMAT.UFOCUS;
		}
	}
	
	public static boolean is3DMacro(Context ctx, Uri uri)
	{
		int htcType = getHTCType(ctx, uri);
		return (htcType & 0x40) > 0;
	}
	
	public static boolean isUnProcessedUFCS(Context ctx, Uri uri)
	{
		int htcType = getHTCType(ctx, uri);
		// The mask covers two bits and either one alone matches, e.g. type 0x20 gives 0x20 & 0x420
		// = 0x20, which is greater than 0.
		return (htcType & 0x420) > 0;
	}
	
	public static boolean isProcessedUFCS(Context ctx, Uri uri)
	{
		int htcType = getHTCType(ctx, uri);
		return (htcType & 0x100) > 0;
	}
}
