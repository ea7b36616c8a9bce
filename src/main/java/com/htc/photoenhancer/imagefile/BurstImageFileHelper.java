/*
 * Decides once whether an image belongs to a burst series and collects the paths in that series.
 * An untrimmed NewZoeImageFile counts as a series and adds only its own path. Any other file must
 * carry a _BURST, _ZOE or _SELFIE marker in its path, and the path up to that marker is used to
 * query the media store for images flagged by favorite or htc_type bits. The answer and the path
 * list are kept in fields, so getFilePathList holds nothing until identify has run.
 */
package com.htc.photoenhancer.imagefile;

import android.content.Context;
import android.database.Cursor;

import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;

public class BurstImageFileHelper {
    private boolean mIsIdentified = false;              // indicate whether this object is identified or not
    private boolean mIsBurstImage = false;              // indicate whether this object is Burst image or not
    private ImageFile mImageFile = null;                // source image file object to identify
    private ArrayList<String> mFilePathList = new ArrayList<String>(); // the file path list belonged to this burst performance

    public BurstImageFileHelper(final ImageFile imageFile) {
        mImageFile = imageFile;
    }

    /**
    * Identify whether the image file in question is Burst image, and find out the file path list if it is Burst Image
    */ 
    public boolean identify(final Context context) {
        // The first answer is cached even when that call returned early, so later calls repeat it
        // whatever Context they pass.
        if (mIsIdentified) {
            return mIsBurstImage;
        }
        
        mIsIdentified = true;
        
        boolean isBurstImage = false;

        if (mImageFile == null) {
            return false;
        }

        if (mImageFile instanceof NewZoeImageFile) {
            if (((NewZoeImageFile)mImageFile).isTrimmedNewZoe() == false) {
                mFilePathList.add(mImageFile.getFilePath());
                isBurstImage = true;
            }

            mIsBurstImage = isBurstImage;
            return mIsBurstImage;
        }

        String srcFilePath = mImageFile.getFilePath();

        String baseFilePath = null;
        // The prefix ends at the first marker. For example, "/DCIM/IMAG0001_BURST003.jpg" gives
        // "/DCIM/IMAG0001_BURST", which is searched as "/DCIM/IMAG0001_BURST%".
        if (srcFilePath.contains("_BURST")) {
            int idx = srcFilePath.indexOf("_BURST");
            baseFilePath = srcFilePath.substring(0, idx + "_BURST".length());
        } else if (srcFilePath.contains("_ZOE")) {
            int idx = srcFilePath.indexOf("_ZOE");
            baseFilePath = srcFilePath.substring(0, idx + "_ZOE".length());
        } else if (srcFilePath.contains("_SELFIE")) {
            int idx = srcFilePath.indexOf("_SELFIE");
            baseFilePath = srcFilePath.substring(0, idx + "_SELFIE".length());
        } else {
            return false; // not in the 3 Burst image sources
        }

        final String MASK_KEY              = "favorite";
        final int MASK_FAVORITE_CAMERA     = 0x10;
        final int MASK_FAVORITE_ZOEMANIA   = 0x40;
        final int MASK_BURST_AUTOSHOT      = 0x1000;
        final int MASK_BURST_INSTANTSHOT   = 0x0800;
        
        final String KEY_HTC_TYPE    = "htc_type";
        final String KEY_FILE_PATH   = "_data";
        final String KEY_DATETAKEN   = "datetaken";

        String selection1 = KEY_FILE_PATH + " LIKE ?"; // to search the file path like
        // Each clause tests one bit, and any one clause is enough. For example, favorite = 0x50
        // has both 0x10 and 0x40 set, so (favorite & 0x10) = 0x10 holds.
        String selection2 = "(" + MASK_KEY + " & " + MASK_FAVORITE_CAMERA   + ") = " + MASK_FAVORITE_CAMERA   + " OR "
                          + "(" + MASK_KEY + " & " + MASK_FAVORITE_ZOEMANIA + ") = " + MASK_FAVORITE_ZOEMANIA + " OR "
                          + "(" + KEY_HTC_TYPE + " & " + MASK_BURST_AUTOSHOT    + ") = " + MASK_BURST_AUTOSHOT    + " OR "
                          + "(" + KEY_HTC_TYPE + " & " + MASK_BURST_INSTANTSHOT + ") = " + MASK_BURST_INSTANTSHOT;

        String selection = selection1 + " AND (" + selection2 + ")";

        String[] queryArg = new String[]{baseFilePath + "%"}; // to search the file path like XXX%

        Cursor cursor = context.getContentResolver().query(MediaManagerStore.Images.EXTERNAL_CONTENT_URI,
                                            new String[] {KEY_FILE_PATH, KEY_DATETAKEN, KEY_FILE_PATH}, 
                                            selection, queryArg, 
                                            KEY_FILE_PATH + " ASC"/*order by file path*/);

        if (cursor != null) {
            // A single row is not a series, so at least two rows are needed. The file itself must
            // be among them, or the image is not called burst although the paths are still
            // collected.
            if (cursor.getCount() > 1) {
                boolean isCurrentFileFound = false;

                while (cursor.moveToNext()) {
                    int filepathColumn = cursor.getColumnIndex(KEY_FILE_PATH);
                    String filepath = new String(cursor.getString(filepathColumn));
                    mFilePathList.add(filepath);
                    
                    if (srcFilePath.equals(filepath)) {
                        isCurrentFileFound = true;
                    }
                }

                if (isCurrentFileFound) {
                    isBurstImage = true;
                }
            }

            cursor.close();
        }

        mIsBurstImage = isBurstImage;
        return mIsBurstImage;
    }
    
    /**
     * Returns the live list, not a copy. It can hold paths even when identify returned false, if
     * the query matched two or more files but not this one.
     */
    public ArrayList<String> getFilePathList() {
        return mFilePathList;
    }
}
