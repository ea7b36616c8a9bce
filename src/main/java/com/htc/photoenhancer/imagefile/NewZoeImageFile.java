/*
 * Treats one ZJPG entry inside a Zoe container file, chosen by index, as the image, so the base
 * ImageFile logic decodes that entry instead of the whole file. Header reads and the BitmapFactory
 * fallback go through getInputStream, which extracts the entry as a stream. ImageLib decodes are
 * limited to the entry's offset and length through setExtraImageLibParameters. The offset, length
 * and entry count are read once and cached.
 */
package com.htc.photoenhancer.imagefile;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.htc.album.imagelib.ImageLib;
import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;
import com.htc.photoenhancer.ExifUtil;
import com.htc.photoenhancer.PEConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NewZoeImageFile extends ImageFile {
    private static final String TAG = "NewZoeImageFile";

    /**
     * Offset and length of the selected entry, plus the total ZJPG entry count, all taken from one
     * extractor pass.
     */
    private static class ZoeInfo {
        public long mZoeOffset;
        public int mZoeSize;
        public int mCount;
    }

    /**
     * Index of the ZJPG entry. The factory passes the cover index when none is given.
     */
    private int mZoeIndex;

    public NewZoeImageFile(final Context context, final Uri uri, final String filePath, final String mimeType, final int degree, final int zoeIndex) {
        super(context, uri, filePath, mimeType, degree);
        mZoeIndex = zoeIndex;
    }

    public int getZoeIndex() {
        return mZoeIndex;
    }

    /**
     * Limits ImageLib to the selected entry's byte range, so loading the container path decodes
     * only that entry.
     */
    @Override
    protected void setExtraImageLibParameters(ImageLib imageLib, int handle) {
        if (imageLib != null) {
            ZoeInfo info = getZoeInfo();
            int tag = 1196444250; // "ZJPG" as a little-endian int
            ImageLib.sInstance().setDecodedImageBufferRegionInFile(handle, (int) info.mZoeOffset, info.mZoeSize, tag);
        }
    }

    /**
     * Returns the selected entry as a stream, or null when setDataSource or the extraction throws.
     * The base class reads both the header size and the BitmapFactory fallback from this stream.
     */
    @Override
    protected InputStream getInputStream() {
        HtcZoeExtractor dataRetriever = new HtcZoeExtractor();
        InputStream in = null;
        try {
            dataRetriever.setDataSource(getFilePath());
            in = dataRetriever.extractHtcDataByIndex("ZJPG", mZoeIndex);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Fewer than two ZJPG entries, e.g. a count of 1, means the container is trimmed.
     */
    public boolean isTrimmedNewZoe() {
        return getZoeInfo().mCount < 2;
    }

    private ZoeInfo mZoeInfo = null;

    /**
     * Reads the entry table once, releases the extractor, and reuses the cached values on later
     * calls.
     */
    private ZoeInfo getZoeInfo() {
        if (mZoeInfo == null) {
            HtcZoeExtractor dataRetriever = new HtcZoeExtractor();
            try {
                dataRetriever.setDataSource(getFilePath());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            IHtcData mIDataInfo = dataRetriever.extractHtcDataInformation("ZJPG");
            mZoeInfo = new ZoeInfo();
            mZoeInfo.mZoeOffset = mIDataInfo.getOffset(mZoeIndex);
            mZoeInfo.mZoeSize = mIDataInfo.getLength(mZoeIndex);
            mZoeInfo.mCount = mIDataInfo.getCounts();
            dataRetriever.release();
        }
        return mZoeInfo;
    }

    /**
     * Extracts the selected entry to a fixed temp file and copies EXIF from that file, not from
     * the container, to dstPath with the new size. It then updates orientation on dstPath when the
     * rotation is not 0 and deletes the temp file.
     */
    @Override
    public void copyExif(final String dstPath, final int resultW, final int resultH) {

        HtcZoeExtractor dataRetriever = new HtcZoeExtractor();
        try {
            dataRetriever.setDataSource(getFilePath());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        InputStream in = dataRetriever.extractHtcDataByIndex("ZJPG", getZoeIndex());
        OutputStream out = null;
        String tmpFilePath = getTempZoeExifImagePath();
        File tmpFile = new File(tmpFilePath);
        if (!tmpFile.exists()) {
            try {
                tmpFile.createNewFile();
            } catch (Exception e) {
                Log.d(TAG, "save temp zoe image for exif create file fail e = " + e.getMessage());
            }
        }
        try {
            out = new FileOutputStream(tmpFile);
        } catch (Exception e) {
            Log.d(TAG, "save temp zoe image for exif open outputstream fail e = " + e.getMessage());
        }

        // Copies the entry in 1024-byte chunks until read reports no more data.
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            Log.d(TAG, "osave temp zoe image for exif ut.write() exception = " + e.getMessage());
        }
        try {
            in.close();
        } catch (Exception e) {
            Log.d(TAG, "in.close() exception = " + e.getMessage());
        }
        dataRetriever.release();

        try {
            out.close();
        } catch (Exception e) {
            Log.d(TAG, "out.close() exception = " + e.getMessage());
        }

        ExifUtil.modifiedExifData(tmpFilePath, dstPath, resultW, resultH);

        if (getDegree() != 0) {
            ExifUtil.modifiedExifOrientationData(dstPath);
        }
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
    }

    /**
     * Returns the fixed temp path only when the source file exists and the temp folder exists or
     * can be created; otherwise returns null. Every call gets the same path.
     */
    private String getTempZoeExifImagePath() {
        String ret = null;
        File file = new File(getFilePath());
        if (file.exists()) {
            File tempFolder = new File(PEConst.PH_TEMP_FOLDER_PATH);
            if (tempFolder.isDirectory() || tempFolder.mkdirs()) {
                ret = PEConst.PH_TEMP_FILE_ZOE_EXTRACT_EXIF_PATH;
            }
        }
        return ret;
    }
}
