/*
 * Wraps a native image library in a single lazily built instance. The static block loads the
 * library, the constructor calls nativeBegin, and Release calls nativeRelease and clears the
 * instance so the next sInstance call builds and begins a new one. The native methods crop images
 * to bitmaps and load, decode, zoom, pan, reset and release images keyed by an int id, and the
 * CERR constants name their result codes.
 */
package com.htc.album;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.io.FileDescriptor;

public class ScaladoLib
{
	private static ScaladoLib sScaladoLib = null;
	public static final String TAG = "ScaladoLib";
	/**
	 * CERR_OK is 0 and the other failure codes are positive; CERR_TASK_COMPLETE and
	 * CERR_RENDER_INCOMPLETE are both -1, so a -1 result cannot tell them apart.
	 */
	public static final int CERR_OK = 0;
	public static final int CERR_MEMALLOC_FAILED = 1;
	public static final int CERR_CONSTRUCTION_FAILED = 2;
	public static final int CERR_LIBRARY_LOAD_FAILED = 3;
	public static final int CERR_LIBRARY_UNLOAD_FAILED = 4;
	public static final int CERR_FILE_NOT_FOUND = 5;
	public static final int CERR_FILE_ACCESS_DENIED = 6;
	public static final int CERR_NOT_IMPLEMENTED = 7;
	public static final int CERR_ITEM_NOT_FOUND = 8;
	public static final int CERR_ILLEGAL_CALL = 9;
	public static final int CERR_DATA_CORRUPT = 10;
	public static final int CERR_IMAGE_CORRUPT = 11;
	public static final int CERR_INVALID_PARAMETER = 12;
	public static final int CERR_FILTER_CONNECTION_FAILED = 13;
	public static final int CERR_ILLEGAL_FILTER = 14;
	public static final int CERR_INVALID_FILTER_GRAPH = 15;
	public static final int CERR_TLS_FAILURE = 16;
	public static final int CERR_INTERNAL_ERROR = 17;
	public static final int CERR_MEMORY_OUT_OF_BOUNDS = 18;
	public static final int CERR_INCOMPATIBLE_IMAGE = 19;
	public static final int CERR_UNSUPPORTED_IMAGE = 20;
	public static final int CERR_FILE_READ_FAILED = 21;
	public static final int CERR_FILE_WRITE_FAILED = 22;
	public static final int CERR_FILE_REMOVE_FAILED = 23;
	public static final int CERR_FILE_SEEK_FAILED = 24;
	public static final int CERR_FILE_POS_FAILED = 25;
	public static final int CERR_INCOMPATIBLE_VERSION = 26;
	public static final int CERR_INCOMPLETE_IMAGE = 27;
	public static final int CERR_DIVISION_BY_ZERO = 28;
	public static final int CERR_OPERATION_FAILED = 29;
	public static final int CERR_INVALID_COLORMODE = 30;
	public static final int CERR_ABORT_TASK = 31;
	public static final int CERR_TASK_COMPLETE = -1;
	public static final int CERR_RENDER_INCOMPLETE = -1;

	public native void nativeBegin();

	public native void nativeRelease();

	public native void OnConfigChange(int width, int height);

	public native Bitmap DoCrop(FileDescriptor fd, Rect rect, int width, int height);

	public native Bitmap DoCrop(String path, Rect rect, int width, int height);

	public native Bitmap DoCropBySource(Bitmap source, Rect rect, int width, int height);

	/**
	 * The id given here is the one passed to the later zoom, pan, reset and release calls for that
	 * image.
	 */
	public native int LoadImage(String path, int id, Bitmap bitmap, FullScreenView.AlbumImage albumImage);

	public native int LoadImageStream(FileDescriptor fd, int id, Bitmap bitmap);

	public native int PartialDecodeZoom(Bitmap bitmap, int id, int x, int y, int width, int height);

	public native int PartialDecodePan(Bitmap bitmap, int id, int dx, int dy, boolean force);

	public native void Release(int id);

	public native void Reset(int id);

	public native void ResetCurrentToOri(int id);

	public native int DecodeHQImage(Bitmap bitmap, String path, int id);

	public native int DecodeFile(String path, Bitmap bitmap, int id);

	public native void AbortHQDecode();

	public native void AbortPartialDecode();

	public static ScaladoLib sInstance()
	{
		// Created on first call and shared by all later callers until Release.
		if(sScaladoLib == null)        
			sScaladoLib = new ScaladoLib();

		return sScaladoLib;
	}

	public void Release()
	{
		nativeRelease();
		// A reference held from before Release still points at the released instance, so callers
		// should fetch a new one through sInstance.
		sScaladoLib = null;
	}

	private ScaladoLib()
	{
		nativeBegin();
	}
	enum RenderMode
	{
		OPTIMIZE_SPEED, NORMAL, OPTIMIZE_QUALITY;
	}
	
	static {
		// Runs when the class initializes, before any constructor or native call; if the library
		// cannot be found, loading the class throws UnsatisfiedLinkError.
		System.loadLibrary("scalado_htcalbum");
	}
}
