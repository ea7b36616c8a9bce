/*
 * Loads a GIF through the platform GIFImageParser and decodes it frame by frame into a single
 * reused bitmap. FrameByFrameData accepts a file path, a content URI or an input stream; the
 * constructor records which one, and LoadData dispatches on it. URI and stream data are read fully
 * into memory and handed to the parser as raw bytes, while a path is passed to the parser
 * directly. Mode 1 defers per-frame work, and any other mode walks every frame at load time.
 * decode needs a successful load and writes into the same bitmap on every call.
 */
package com.htc.album;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.GIFImageParser;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GifView extends ImageView {

    static final String TAG = "GifView";

    private GifView(Context context) {
        super(context);
    }

    private GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private GifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static class FrameByFrameData {
        private Uri mUri;
        private String mFilePath;
        private int mSrcType; //0, it's  a file path, 1, it's a uri, 2, it's an input stream.
        private int mFrameCount;
        private boolean mbInit = false;
        /**
         * One duration per frame, allocated once the frame count is known. Entries are filled by
         * decode, or at load time, depending on the mode and the source.
         */
        private int[] mnDurations = null;
        GIFImageParser mParser;
        byte[] mFileData;
        private int[] mFrameBuffer;
        /**
         * The single bitmap that every decode call renders into and returns.
         */
        private Bitmap mBitmapCach;
        ContentResolver mContentResolver;
        private InputStream mIs;


        public FrameByFrameData( Uri uri, ContentResolver cr) {
            mSrcType = 1;
            mUri = uri;
            mContentResolver = cr;
            mParser = null;
            mFrameCount = 0;
            mnDurations = null;
        }

        public FrameByFrameData(String fileName) {
            mSrcType = 0;
            mFilePath = fileName;
            mParser = null;
            mFrameCount = 0;
            mnDurations = null;
        }

        public FrameByFrameData(InputStream is) {

            mSrcType = 2;
            mParser = null;
            mFrameCount = 0;
            mnDurations = null;
            mIs = is;
        }

        /**
         * No bounds or null check: valid only after a load and for indices 0 to mFrameCount-1.
         */
        int GetDuration(int nPos) {
            return mnDurations[nPos];
        }

        /**
         * Used only for file paths. An existing parser is kept, so a repeated file load reuses it.
         */
        private void CreateParser() {
            if (mParser == null) {
                mParser = new GIFImageParser();
                mParser.SetData(mFilePath);
            }
        }

        /**
         * Releases the parser and drops the duration array and the cached frame bitmap.
         */
        public void FreeResource() {

            if (mParser != null) {
                mParser.Release();
                mParser = null;
            }
            if (mnDurations != null) {
                mnDurations = null;
            }
            mFrameBuffer = null;
            mBitmapCach = null;
        }

        /**
         * Returns null before a successful load or after FreeResource.
         */
        Rect getFrameRect(int index) {
            return (mParser == null) ? null : mParser.frameRectAtIndex(index);
        }

        /**
         * mSrcType 0 loads from a path, 1 from a URI, and any other value goes to the stream
         * loader.
         */
        public boolean LoadData(int nMode) {
            boolean bRes = false;
            if (0 == mSrcType) {
                bRes = LoadDataFromFile(nMode);
            } else if (1 == mSrcType) {
                bRes = LoadDataFromUri(nMode);
            }
            else {
                bRes = LoadDataFromInputStream(nMode);
            }
            return bRes;
        }

        /**
         * Reads the whole stream in 1024-byte chunks into mFileData, opening it through the
         * mContentResolver field. An IOException while reading or closing yields false.
         */
        boolean GetFileData(Uri uri, ContentResolver cr) {
            boolean bRes = false;
            InputStream Input = null;
            int nSize;
            try {
                Input = mContentResolver.openInputStream(uri);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                while ((nSize = Input.read(buf)) != -1) {
                    out.write(buf, 0, nSize);
                }
                mFileData = out.toByteArray();
                bRes = true;
            } catch (IOException e) {
                Log.e(TAG, "FileError", e);
            } finally {
                try {
                    if (null != Input) {
                        Input.close();
                    }
                } catch (IOException e1) {
                    bRes = false;
                }
            }
            return bRes;
        }
        public boolean LoadDataFromUri(int nMode) {
            boolean bRes = false;
            if (mUri == null)
                return false;

            // An existing parser means the data is already loaded, so this returns true without
            // reading it again.
            if (mParser != null) {
                Log.e(TAG, "Reload");
                return true;
            }

            bRes = GetFileData(mUri, mContentResolver);
            if (!bRes)
                return false;
            mParser = new GIFImageParser();
            mParser.setRawData(mFileData);

            // The raw bytes are dropped once the parser has them.
            mFileData = null;

            mFrameCount = mParser.frameCount();
            // A zero frame count counts as a failed load: the parser is released, so getFrameRect
            // returns null while getCount reports 0.
            if (0 == mFrameCount) {
                mParser.Release();
                mParser = null;
                return false;
            } else {
                mnDurations = new int[mFrameCount];
            }

            // Mode 1 leaves bitmaps and durations to decode; any other mode decodes every frame
            // now and logs the time taken.
            if (1 == nMode) {
                mbInit = true;
            }
            else {
                // Set before the walk because decode refuses to run while mbInit is false.
                mbInit = true;              
                long nStartTime = System.currentTimeMillis();
                mbInit = (getFrameAllData2(mParser));
                nStartTime = System.currentTimeMillis()  - nStartTime;
                Log.i(TAG, "Method 2 Time:" +  nStartTime );    
            }
            
            return mbInit;

        }

        public boolean LoadDataFromFile(int nMode) {

            // Unlike the URI and stream loaders there is no reload guard: CreateParser keeps an
            // existing parser, and the frame count is read again.
            CreateParser();
            mFrameCount = mParser.frameCount();
            if (0 == mFrameCount) {
                mParser.Release();
                mParser = null;
                return false;
            } else {
                mnDurations = new int[mFrameCount];
            }

            long nStartTime  = System.currentTimeMillis();
            if (1 == nMode) {
                mbInit = true;
            }
            else {
                mbInit = getFrameAllData(mParser);
            }

            nStartTime  = System.currentTimeMillis() - nStartTime;

            Log.d("GIF", "count frame takes "  + nStartTime);
            return mbInit;
        }
        
        /**
         * Buffers the stream into mFileData through decodeToByteArray and closes the stream in
         * every case. A failure to close turns the result into false.
         */
        boolean GetInputStreamData() {
            boolean bRes = false;
            InputStream Input = mIs;
            try {
                Input.available();
                mFileData = decodeToByteArray(Input);                
                Input.read( mFileData);
                bRes = true;
            } catch (IOException e) {
                Log.e(TAG, "InputStreamErr", e);
            } finally {
                try {
                    if (null != Input) {
                        Input.close();
                    }
                } catch (IOException e1) {
                    bRes = false;
                }
            }
            return bRes;
        }
        /**
         * Returns null for a null stream. A read error is logged, and the bytes read so far are
         * returned.
         */
        private byte[] decodeToByteArray(InputStream is) {

            if (is == null) {
                return null;
            }

            ByteArrayOutputStream fs =new ByteArrayOutputStream();
            try {
                byte[] data = new byte[1024];
                int size = 0;
                while ((size = is.read(data)) != -1) {
                    fs.write(data, 0, size);
                }
                fs.close();
            } catch (Exception e) {
                Log.i(TAG, e.toString());
            }
            return (fs == null) ? null : fs.toByteArray();
        }
        
        public boolean LoadDataFromInputStream(int nMode) {
            boolean bRes = false;
            if (mIs == null)
                return false;

            if (mParser != null) {
                Log.e(TAG, "Reload");
                return true;
            }

            bRes = GetInputStreamData();
            if (!bRes)
                return false;
            mParser = new GIFImageParser();
            mParser.setRawData(mFileData);

            mFileData = null;

            mFrameCount = mParser.frameCount();
            if (0 == mFrameCount) {
                mParser.Release();
                mParser = null;
                return false;
            } else {
                mnDurations = new int[mFrameCount];
            }

            // For streams, mode 1 fills every duration up front, whereas the URI loader leaves
            // them to decode.
            if (1 == nMode) {
                for (int i = 0; i < mFrameCount; i++) {
                    mnDurations[i] =  (int) mParser.frameDurationAtIndex(i);
                }
                mbInit = true;
            }
            else {
                mbInit = getFrameAllData(mParser);
            }

            return mbInit;
        }
        
        /**
         * Walks every frame, asking the parser for its rectangle and buffer and storing its
         * duration. mnDurations must already hold frameCount entries.
         */
        private boolean getFrameAllData(GIFImageParser localParser) {

            if (localParser == null)
                return false;
            int i;
            int nFrameCount = localParser.frameCount();     

            for ( i = 0; i < nFrameCount; i++) {
                localParser.frameRectAtIndex(i);
                localParser.frameBufferAtIndex(i);
                mnDurations[i] =  (int) localParser.frameDurationAtIndex(i);
            }
            return true;
        }



        /**
         * Decodes every frame through decode and discards the bitmaps. The result is true whenever
         * a parser is given.
         */
        private boolean getFrameAllData2(GIFImageParser localParser) 
        {
            int i;
            Bitmap[] bitmapRes = new Bitmap[1];
            int[] nDurations = new int[1];
            if (localParser == null)
                return false;

            int nFrameCount = localParser.frameCount();
            
            for ( i = 0; i < nFrameCount; i++) 
            {
                decode(i, bitmapRes, nDurations);                
            }
            return true;
        }
        /**
         * Renders frame nIndex into the cache bitmap, which is allocated on first use, and reports
         * the frame's duration. It requires a completed load (mbInit) and an index from 0 to
         * mFrameCount-1; with 5 frames, index 5 fails. The same bitmap object comes back on every
         * call, so a caller that keeps a frame must copy it before the next decode.
         */
        boolean decode(int nIndex, Bitmap[] bitmapRes, int[] nDurations) {
            boolean bRes = mbInit;
            if (!bRes)
            {
                Log.e(TAG,"Not Ready");
                return false;
            }
        
            if (nIndex < 0 || nIndex > (mFrameCount - 1))
            {
                Log.e(TAG,"Out of Index");
                return false;
            }

            bRes = true;
            if (mBitmapCach == null)
            {    
                mBitmapCach = mParser.nativeAllocFrameBitmap();
            }

            mParser.nativeGetFrameBitmap(nIndex  , mBitmapCach);

            
            nDurations[0] = (int) mParser.frameDurationAtIndex(nIndex);
            
            bitmapRes[0] = mBitmapCach;
            mnDurations[nIndex] = nDurations[0];        
            return bRes;
        }

        /**
         * Returns 0 before loading, and after a load that found no frames.
         */
        public int getCount() {
            return mFrameCount;
        }
    }
}
