/*
 * Records where the "ZJPG" entries sit inside a video file, by offset and length, and reads those
 * entries back out. The path constructor calls extractInforFromVideo, which opens an
 * HtcZoeExtractor on the file, reads the entry count and each entry's offset and length, releases
 * the extractor, and builds a package through the four-argument constructor. copy then replaces
 * this instance's state with fresh lists. Each extract method opens its own extractor, checks the
 * index against the file's current entry count, and releases the extractor in a finally block.
 * Failures are logged and give null rather than an exception.
 */
package com.htc.liveretouch;

import android.util.Log;

import com.htc.lib1.media.zoe.HtcZoeExtractor;
import com.htc.lib1.media.zoe.IHtcData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZoePackage {
    /**
     * Set by copy and nulled by clear. The instance extract methods need it non-null with a
     * non-empty full path.
     */
    public Path videoPath;
    /**
     * Parallel to lengths: entry i of each describes image i, in the order the extractor reported
     * them.
     */
    public List<Long> offsets;
    public List<Integer> lengths;
    /**
     * Stored as given rather than taken from the list sizes. checkSizeInfo is what compares them.
     */
    public int imageCount;
    
    public ZoePackage() {
        // Starts empty: both lists and videoPath are null and the count is 0.
        clear();
    }
    
    public ZoePackage(String path) {
        // On any extraction failure this returns null, so the fields keep their Java defaults
        // (null and 0) and only a warning is logged.
        ZoePackage extractZp = extractInforFromVideo(path);
        if (extractZp != null) {
            copy(extractZp);
            Log.v("ZoePackage", "videoPath = " + videoPath.getFullPath());
            Log.v("ZoePackage", "imgCount = " + imageCount);
            
            // display all offsets & lengths
            String offset = offsets.get(0).toString();
            String length = lengths.get(0).toString();
            for (int i = 1; i < imageCount; i++) {
                offset += "," + String.valueOf(offsets.get(i));
                length += "," + String.valueOf(lengths.get(i));
            }
            Log.v("ZoePackage", "offset = {" + offset + "}");
            Log.v("ZoePackage", "length = {" + length + "}");
        } else {
            Log.w("ZoePackage", "ZoePackage() - the extracted information is null");
        }
    }
    
    public ZoePackage(ZoePackage zp) {
        // A null argument only logs an error, leaving the fields at their defaults.
        copy(zp);
    }
    
    public ZoePackage(String path, List<Long> prmOffsets, List<Integer> lengths,
            int imgCount) {
        copy(path, prmOffsets, lengths, imgCount);
    }
    
    /**
     * Returns true only when both lists are non-null and both sizes equal imageCount. For example,
     * offsets of size 3, lengths of size 3 and imageCount 2 give false.
     */
    public boolean checkSizeInfo() {
        boolean result = true;
        
        if (offsets == null) {
            Log.e("ZoePackage", "checkSizeInfo() - offsets is null");
            result = false;
        }
        
        if (lengths == null) {
            Log.e("ZoePackage", "checkSizeInfo() - lengths is null");
            result = false;
        }
        
        // Checking result first means size() is never called on a null list.
        if (result == true && (offsets.size() != lengths.size() || offsets.size() != imageCount
                || lengths.size() != imageCount)) {
            result = false;
            Log.e("ZoePackage", "checkSizeInfo() - sizes are not match"
                    + ", offsets=" + offsets.size() + ", lengths=" + lengths.size() + ", count=" + imageCount);
        }
        
        return result;
    }
    
    public void copy(ZoePackage zp) {
        if (zp == null) {
            Log.e("ZoePackage", "copy() - target is null, skip the copy process");
        } else {
            clear();
            // Passes the source's lists to the overload, which copies them element by element. The
            // two packages therefore hold separate list objects afterwards.
            copy(zp.videoPath.getFullPath(), zp.offsets, zp.lengths, zp.imageCount);
        }
    }
    
    public void copy(String filePath, List<Long> prmOffsets, List<Integer> lengths,
            int imgCount) {
        // Drops the current state before anything is rebuilt, so no old list or count survives the
        // copy.
        clear();
        
        this.videoPath = new Path(filePath);
        this.offsets = new ArrayList<Long>();
        // prmOffsets and lengths must be non-null. Otherwise size() throws before imageCount is
        // set, leaving the package half-built.
        for (int i = 0; i < prmOffsets.size(); i++) {
            this.offsets.add(prmOffsets.get(i));
        }
        
        this.lengths = new ArrayList<Integer>();
        for (int i = 0; i < lengths.size(); i++) {
            this.lengths.add(lengths.get(i));
        }
        
        this.imageCount = imgCount;
    }
    
    public void clear() {
        videoPath = null;
        
        // Empties each list before dropping the reference. Any other holder of the same list
        // object then sees it empty too.
        if (offsets != null && !offsets.isEmpty()) {
            offsets.clear();
        }
        offsets = null;
        
        if (lengths != null && !lengths.isEmpty()) {
            lengths.clear();
        }
        lengths = null;
        
        imageCount = 0;
    }
    
    /**
     * Returns null when the extractor gives no info, when the count is 0 or below, or when any
     * exception is thrown. Otherwise it returns a package with exactly count offsets and lengths.
     */
    public static ZoePackage extractInforFromVideo(String filePath) {
        ZoePackage result = null;
        
        Log.v("ZoePackage", "extractInforFromVideo() - start");
        Log.v("ZoePackage", "extractInforFromVideo() - path = " + filePath);
        
        HtcZoeExtractor htcZoeExtractor = null;
        IHtcData zoeInfo = null;
        List<Integer> length = null;
        List<Long> offset = null;
        int zoeCount = 0;
        boolean extracted = false;
        
        try {
            htcZoeExtractor = new HtcZoeExtractor();
            htcZoeExtractor.setDataSource(filePath);
            Log.v("ZoePackage", "extractInforFromVideo() - extract HtcData information");
            zoeInfo = htcZoeExtractor.extractHtcDataInformation("ZJPG");
            if (zoeInfo == null) {
                Log.e("ZoePackage", "extractInforFromVideo() - zoeInfo is null");
            } else {
                zoeCount = zoeInfo.getCounts();
                // A non-positive count leaves extracted false, so null is returned after the
                // extractor is released.
                if (zoeCount <= 0) {
                    Log.w("ZoePackage", "extractInforFromVideo() - the count in HtcIfHtcData is 0");
                } else {
                    Log.v("ZoePackage", "extractInforFromVideo() - image count = " + zoeCount);
                    
                    length = new ArrayList<Integer>();
                    offset = new ArrayList<Long>();
                    // Length i and offset i are read in the same pass, keeping the two lists
                    // aligned index by index.
                    for (int i = 0; i < zoeCount; i++) {
                        length.add(zoeInfo.getLength(i));
                        offset.add(zoeInfo.getOffset(i));
                    }
                    extracted = true;
                }
            }
        } catch (Exception e) {
            Log.e("ZoePackage", "extractInforFromVideo() - error occurs");
            e.printStackTrace();
        } finally {
            if (htcZoeExtractor != null) {
                // Runs whether extraction succeeded, returned early in its logic, or threw.
                htcZoeExtractor.release();
            }
        }
        
        // the package is built only after the extractor has been released
        if (extracted) {
            Log.v("ZoePackage", "extractInforFromVideo() - end");
            result = new ZoePackage(filePath, offset, length, zoeCount);
        }
        
        return result;
    }
    
    public InputStream extractPhotoFromVideoInStream(int index) {
        InputStream result = null;
        
        // The null check comes first, so getFullPath is only called on an existing videoPath.
        if (videoPath == null || videoPath.getFullPath().isEmpty()) {
            Log.w("ZoePackage", "extractPhotoFromVideoInStream() "
                     + "- Lack of information of filePath in current ZoePackage");
        } else {
            // Uses only the path. The stored offsets, lengths and count play no part in
            // extraction.
            result = extractPhotoFromVideoInStream(videoPath.getFullPath(), index);
        }
        
        return result;
    }
    
    /**
     * Every call opens and releases its own extractor, so the file is read again on each request.
     */
    public static InputStream extractPhotoFromVideoInStream(String filePath, int index) {
        InputStream result = null;
        
        Log.v("ZoePackage", "extractPhotoFromVideoInStream() - start");
        Log.v("ZoePackage", "extractInforFromVideo() - path = " + filePath + ", index = " + index);
        
        HtcZoeExtractor htcZoeExtractor = null;
        
        try {
            htcZoeExtractor = new HtcZoeExtractor();
            htcZoeExtractor.setDataSource(filePath);
            // The bound comes from the file itself, not from imageCount, so a package whose fields
            // disagree with the file does not affect this check.
            int count = htcZoeExtractor.extractHtcDataCounts("ZJPG");
            // With count 4, index 4 is rejected and null returned, while index 3 is read.
            if (count <= 0 || index >= count) {
                Log.w("ZoePackage", "extractPhotoFromVideoInStream() - count <= 0"
                        + " or abnormal index has been assgined (count:" + count + ", index:" + index + ")");
            } else {
                result = htcZoeExtractor.extractHtcDataByIndex("ZJPG", index);
            }
        } catch (Exception e) {
            Log.e("ZoePackage", "extractPhotoFromVideoInStream() - error occurs");
            e.printStackTrace();
        } finally {
            if (htcZoeExtractor != null) {
                htcZoeExtractor.release();
            }
            Log.v("ZoePackage", "extractPhotoFromVideoInStream() - end");
        }
        
        return result;
    }
    
    /**
     * Same guard as the stream variant, but delegates to the byte-array reader.
     */
    public byte[] extractPhotoFromVideoInByteArray(int index) {
        byte[] result = null;
        
        if (videoPath == null || videoPath.getFullPath().isEmpty()) {
            Log.w("ZoePackage", "extractPhotoFromVideoInByteArray() "
                     + "- Lack of information of filePath in current ZoePackage");
        } else {
            result = extractPhotoFromVideoInByteArray(videoPath.getFullPath(), index);
        }
        
        return result;
    }
    
    /**
     * Same flow as the stream version: count check, single read, release in finally. Only the
     * return type differs.
     */
    public static byte[] extractPhotoFromVideoInByteArray(String filePath, int index) {
        byte[] result = null;
        
        Log.v("ZoePackage", "extractPhotoFromVideoInByteArray() - start");
        
        HtcZoeExtractor htcZoeExtractor = null;
        
        try {
            htcZoeExtractor = new HtcZoeExtractor();
            htcZoeExtractor.setDataSource(filePath);
            int count = htcZoeExtractor.extractHtcDataCounts("ZJPG");
            // For example, count 2 with index 2 logs a warning and returns null.
            if (count <= 0 || index >= count) {
                Log.w("ZoePackage", "extractPhotoFromVideoInByteArray() - count <= 0"
                        + " or abnormal index has been assgined (count:" + count + ", index:" + index + ")");
            } else {
                result = htcZoeExtractor.extractHtcDataByIndexAsByteArray("ZJPG", index);
            }
        } catch (Exception e) {
            Log.e("ZoePackage", "extractPhotoFromVideoInByteArray() - error occurs");
            e.printStackTrace();
        } finally {
            if (htcZoeExtractor != null) {
                htcZoeExtractor.release();
            }
            Log.v("ZoePackage", "extractPhotoFromVideoInByteArray() - end");
        }
        
        return result;
    }
    
    /**
     * Delegates with this package's path. The result keeps one slot per requested index.
     */
    public List<byte[]> extractPhotosFromVideoInByteArrayList(List<Integer> indexes) {
        List<byte[]> result = null;
        
        if (videoPath == null || videoPath.getFullPath().isEmpty()) {
            Log.w("ZoePackage", "extractPhotosFromVideoInByteArrayList() "
                     + "- Lack of information of filePath in current ZoePackage");
        } else {
            result = extractPhotosFromVideoInByteArrayList(videoPath.getFullPath(), indexes);
        }
        
        return result;
    }
    
    public static List<byte[]> extractPhotosFromVideoInByteArrayList(String filePath,
            List<Integer> indexes) {
        List<byte[]> result = null;
        
        Log.v("ZoePackage", "extractPhotosFromVideoInByteArrayList() - start");
        
        // A null or empty index list returns null without creating an extractor.
        if (indexes != null && indexes.size() != 0) {
            HtcZoeExtractor htcZoeExtractor = null;
            
            try {
                htcZoeExtractor = new HtcZoeExtractor();
                htcZoeExtractor.setDataSource(filePath);
                int count = htcZoeExtractor.extractHtcDataCounts("ZJPG");
                if (count <= 0) {
                    // When the file has no entries the whole call returns null. All requested
                    // indexes are joined with commas for the log, for example "0,5,2".
                    String indexStr = indexes.get(0).toString();
                    for (int i = 1; i < indexes.size(); i++) {
                        indexStr += "," + String.valueOf(indexes.get(i));
                    }
                    Log.w("ZoePackage", "extractPhotosFromVideoInByteArrayList() - count <= 0"
                            + " or abnormal index has been assgined (count:" + count + ", index:" + indexStr + ")");
                } else {
                    // create the container of result
                    result = new ArrayList<byte[]>();
                    // The result keeps the request order and has one slot per requested index.
                    // With count 3 and indexes {0,5,2} it holds [bytes, null, bytes]. Duplicate
                    // indexes are each read again.
                    for (int i = 0; i < indexes.size(); i++) {
                        int index = indexes.get(i);
                        if (index < count) {
                            Log.v("ZoePackage", "extractPhotosFromVideoInByteArrayList() "
                                    + "- extract image[" + i + "] - start");
                            result.add(htcZoeExtractor.extractHtcDataByIndexAsByteArray("ZJPG", index));
                            Log.v("ZoePackage", "extractPhotosFromVideoInByteArrayList() "
                                    + "- extract image[" + i + "] - end");
                        } else {
                            Log.e("ZoePackage", "extractPhotosFromVideoInByteArrayList() "
                                    + "- invalid index:" + index + ", count:" + count + ", fill null into result list");
                            result.add(null);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ZoePackage", "extractPhotosFromVideoInByteArrayList() - error occurs");
                e.printStackTrace();
                // Any exception discards the partly filled list, so callers get either a
                // full-length list or null.
                result = null;
            } finally {
                if (htcZoeExtractor != null) {
                    // The one extractor serves every index in the request and is released once at
                    // the end.
                    htcZoeExtractor.release();
                }
                Log.v("ZoePackage", "extractPhotosFromVideoInByteArrayList() - end");
            }
        } else {
            Log.w("ZoePackage", "extractPhotosFromVideoInByteArrayList() "
                    + "- indexes is null or its size is 0, skip the process");
        }
        
        return result;
    }
}
