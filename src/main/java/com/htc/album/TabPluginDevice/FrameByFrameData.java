/*
 * Loads an animated GIF into a GIFImageParser and then serves single frames, their rectangles and
 * their durations by index. The constructor picks the source in mSrcType: 0 is a file path, 1 is a
 * content Uri read through a ContentResolver, and 2 is an InputStream. LoadData dispatches on that
 * value. Uri and stream sources are first copied fully into memory and passed to the parser as raw
 * bytes, while a path goes to the parser directly. A load counts as successful only when the
 * parser reports at least one frame, and only then is the flag set that decode requires.
 */
package com.htc.album.TabPluginDevice;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.GIFImageParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FrameByFrameData {
    private String mFilePath;
    byte[] mFileData;
    GIFImageParser mParser;
    private int mFrameCount;
    /**
     * Per-frame durations, allocated with one slot per frame on a successful load; decode writes
     * each frame's slot as it decodes that frame.
     */
    private int[] mnDurations = null;

    ContentResolver mContentResolver = null;
    private Uri mUri;
    private InputStream mIs;
    /**
     * Set only by a load that found frames; decode refuses to run while it is false.
     */
    private boolean mbInit = false;
    private int mSrcType;

    public FrameByFrameData( Uri uri, ContentResolver contentResolver){
        mSrcType = 1;
        mUri = uri;
        mContentResolver = contentResolver;
        mParser = null;
        mFrameCount = 0;
        mnDurations = null;
    }

    public FrameByFrameData(InputStream is){
        mSrcType = 2;
        mParser = null;
        mFrameCount = 0;
        mnDurations = null;
        mIs = is;
    }

    public FrameByFrameData(String path){
        mSrcType = 0;
        mFilePath = path;
        mParser = null;
        mFrameCount = 0;
        mnDurations = null;
    }

    /**
     * Once the parser is released and nulled, getFrameRect returns null.
     */
    public void FreeResource() {
        if (mParser != null) {
            mParser.release();
            mParser = null;
        }
        if(mnDurations != null)
            mnDurations = null;
    }

    /**
     * Returns null before a successful load or after FreeResource; otherwise it returns the
     * parser's rectangle for that frame.
     */
    Rect getFrameRect(int index) {
        if(mParser == null)
            return null;
        return mParser.frameRectAtIndex(index);
    }

    /**
     * Any source type other than 0 or 1 is treated as the stream source.
     */
    public boolean LoadData() {
        if (mSrcType == 0)
            return LoadDataFromFile();
        else if (mSrcType == 1) {
            return LoadDataFromUri();
        } else
            return LoadDataFromInputStream();
    }

    /**
     * Reads through mContentResolver. The content is read to its end in chunks. A read error or a
     * length of 0 reports failure.
     */
    boolean GetFileData(Uri uri, ContentResolver resolver){
        InputStream in = null;
        boolean bCloseOk = true;
        if ( mContentResolver != null ){
            try {
                Uri fileUri = uri;
                in = mContentResolver.openInputStream(fileUri);
                // decodeToByteArray returns null on failure, and the length check below turns that
                // into false.
                mFileData = decodeToByteArray(in);
                int nFileLength = (mFileData == null) ? 0 : mFileData.length;

                if ( (nFileLength <= 0) || (nFileLength >= Integer.MAX_VALUE) ) {
                    return false;
                }
            } catch (IOException e) {
                Log.e(GifPlayer.TAG, "FileError",e);
                return false;
            } finally {
                // The stream is closed on every path out of the try, including the early false
                // returns.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        bCloseOk = false;
                    }
                }
            }
        } else {
            Log.w(GifPlayer.TAG, "[GifPlayer][GetFileData] resolver is null");
            return false;
        }
        // a stream that fails to close counts as a failed read
        return bCloseOk;
    }

    public boolean LoadDataFromUri() {
        if (mUri == null)
            return false;
        // A parser remains only after a successful load, so a repeat call reports success without
        // reading the Uri again.
        if (mParser != null) {
            Log.e(GifPlayer.TAG, "Reload");
            return true;
        }

        boolean bSuccess = true;
        if ( GetFileData( mUri, mContentResolver) == false)
            return false;

        mParser = new GIFImageParser();
        try {
            // Parser exceptions are only logged and leave mFrameCount at 0, so the check below
            // reports failure.
            mParser.setRawData(mFileData);
            mFrameCount = mParser.frameCount();
        } catch (java.lang.IllegalArgumentException e) {
            Log.w("TVBaseActivity", "[LoadDataFromUri] setRawData/frameCount " + e.getMessage());
        } catch (java.lang.IllegalStateException e) {
            Log.w("TVBaseActivity", "[LoadDataFromUri] setRawData/frameCount " + e.getMessage());
        } catch (java.lang.OutOfMemoryError e) {
            Log.w("TVBaseActivity", "[LoadDataFromUri] setRawData/frameCount " + e.getMessage());
        }

        // The byte copy is dropped once it has been handed to the parser.
        mFileData = null;

        // With zero frames the parser is released and nulled, so a later call starts again from
        // scratch.
        if (mFrameCount == 0) {
            mParser.release();
            mParser = null;
            bSuccess = false;
        } else {
            mnDurations = new int[mFrameCount];
            mbInit = true;
        }
        return bSuccess;
    }
    public boolean LoadDataFromFile() {
        // An existing parser is reused, and frameCount is read from it again on each call.
        if (mParser == null) {
            mParser = new GIFImageParser();
            try {
                mParser.setDataPath(mFilePath);
            } catch (java.lang.IllegalArgumentException e) {
                Log.w("TVBaseActivity", "[LoadDataFromFile] setDataPath " + e.getMessage());
            } catch (java.lang.IllegalStateException e) {
                Log.w("TVBaseActivity", "[LoadDataFromFile] setDataPath " + e.getMessage());
            } catch (java.lang.OutOfMemoryError e) {
                Log.w("TVBaseActivity", "[LoadDataFromFile] setDataPath " + e.getMessage());
            }
        }

        boolean bSucess = true;
        try {
            mFrameCount = mParser.frameCount();
        } catch (java.lang.IllegalStateException e) {
            Log.w("TVBaseActivity", "[LoadDataFromFile] frameCount() " + e.getMessage());
        }

        if (mFrameCount == 0) {
            mParser.release();
            mParser = null;
            bSucess = false;
        } else {
            mnDurations = new int[mFrameCount];
            mbInit = true;
        }
        return bSucess;

    }

    boolean GetInputStreamData(){

        // Reads the stream given to the constructor and closes it afterward, so a stream source
        // can be loaded only once.
        InputStream in = mIs;
        boolean bCloseOk = true;
        try {

            in.available();
            mFileData = decodeToByteArray(in);
            if (mFileData == null)
                return false;
            in.read(mFileData);

        } catch (IOException e) {
            Log.e(GifPlayer.TAG, "InputStreamErr",e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    bCloseOk = false;
                }
            }
        }
        // a stream that fails to close counts as a failed read
        return bCloseOk;
    }

    /**
     * Copies the stream in 1024-byte chunks. Returns null for a null stream, and null on a read
     * error.
     */
    private byte[] decodeToByteArray(InputStream inputStream) {
        if (inputStream == null)
            return null;
        byte[] decodedByteArray;
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int readBytes = -1;
            // read returns -1 at end of stream; each pass copies only the readBytes actually read,
            // so a short last chunk adds no padding.
            while ((readBytes = inputStream.read(buffer)) != -1) {
                content.write(buffer, 0, readBytes);
            }
            content.close();
        } catch (Exception e) {
            Log.i(GifPlayer.TAG,e.toString());
            return null;
        }
        decodedByteArray = content.toByteArray();
        return decodedByteArray;
    }

    public boolean LoadDataFromInputStream() {
        if (mIs == null)
            return false;
        if (mParser != null) {
            Log.e(GifPlayer.TAG, "Reload");
            return true;
        }

        boolean bSuccess = true;
        if ( GetInputStreamData() == false)
            return false;

        mParser = new GIFImageParser();
        try {
            mParser.setRawData(mFileData);
            mFrameCount = mParser.frameCount();
        } catch (java.lang.IllegalArgumentException e) {
            Log.w("TVBaseActivity", "[LoadDataFromInputStream] setRawData/frameCount " + e.getMessage());
        } catch (java.lang.IllegalStateException e) {
            Log.w("TVBaseActivity", "[LoadDataFromInputStream] setRawData/frameCount " + e.getMessage());
        } catch (java.lang.OutOfMemoryError e) {
            Log.w("TVBaseActivity", "[LoadDataFromInputStream] setRawData/frameCount " + e.getMessage());
        }

        mFileData = null;

        if (mFrameCount == 0) {
            mParser.release();
            mParser = null;
            bSuccess = false;
        } else {
            mnDurations = new int[mFrameCount];
            // Unlike the Uri and file loaders, the stream loader fills every duration up front.
            for (int i = 0; i <mFrameCount; i++)
                mnDurations[i] = (int) mParser.frameDurationAtIndex(i);
            mbInit = true;
        }
        return bSuccess;
    }

    /**
     * Needs bmp and duration to have at least one element each. Returns false if no load has
     * succeeded or the index is outside 0 to getCount()-1; for example, index 5 with 5 frames is
     * rejected.
     */
    boolean decode(int index, Bitmap[] bmp, int[] duration) {
        if (mbInit == false) {
            Log.e(GifPlayer.TAG, "Not Ready");
            return false;
        }

        if ((index < 0) || (index > (mFrameCount - 1))) {
            Log.e(GifPlayer.TAG, "Out of Index");
            return false;
        }

        duration[0] = (int) mParser.frameDurationAtIndex(index);
        try {
            bmp[0] = mParser.getFrame(index);
        } catch (java.lang.IllegalArgumentException e) {
            Log.w("TVBaseActivity", "[decode] " + e.getMessage());
        } catch (java.lang.IllegalStateException e) {
            Log.w("TVBaseActivity", "[decode] " + e.getMessage());
        } catch (java.lang.OutOfMemoryError e) {
            Log.w("TVBaseActivity", "[decode] " + e.getMessage());
        }

        mnDurations[index] = duration[0];

        return true;
    }

    /**
     * Zero until a load finds frames, and again after a failed load.
     */
    public int getCount() {
        return mFrameCount;
    }

}
