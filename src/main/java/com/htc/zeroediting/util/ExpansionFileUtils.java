/*
 * Makes sure the resources packed in an expansion (.obb) archive are unpacked into the resources
 * root before use, and fetches the archive when no usable copy exists. checkAndExtractObb looks
 * for a valid obb in shared storage, first under the current version code and then under a
 * density-based fallback version. If none is found it tries a fixed preload path, and otherwise
 * downloads the file on a DownloaderThread while the caller blocks on a cross-process lock, then
 * searches storage again. Extraction runs under a second cross-process lock: it clears the old
 * resources root, unpacks the archive entries and writes a marker file named after the obb's
 * modification time, which isResourceReady tests and cleanResource deletes. All state is static
 * and is filled lazily from the first Context passed to a public method.
 */
package com.htc.zeroediting.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.android.vending.expansion.downloader.Constants;
import com.htc.videohighlights.util.CommonUtils;
import com.htc.zeroediting.resources.ZeroEditingPublicResource;
import com.htc.zeroediting.service.MultiProcessLockManager;
import com.htc.zeroediting.util.downloader.ObbDownloader;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class ExpansionFileUtils {
    /**
     *  Results enumerations
     */
    public interface ResultCode {};

    /**
     * Success outcomes: EXTRACT_SUCCESS after a full unpack and marker write, NO_NEED_TO_EXTRACT
     * when the marker for this obb's modification time already exists.
     */
    public enum SuccessCode implements ResultCode {
        EXTRACT_SUCCESS, NO_NEED_TO_EXTRACT,
    }

    /**
     * Failure outcomes: EXTRACT_FAIL for any exception while unpacking, DOWNLOAD_OBB_FAIL when
     * downloadObb returns false, and DOWNLOAD_OBB_NOT_VALID when the download reported success but
     * no storage obb then passes isObbValid.
     */
    public enum FailCode implements ResultCode {
        EXTRACT_FAIL,
        DOWNLOAD_OBB_FAIL,
        DOWNLOAD_OBB_NOT_VALID
    };


    private final static String TAG = ExpansionFileUtils.class.getSimpleName();

    /**
     * Set by initialize; the public methods call initialize only while this or sVHContext is still
     * null, so contexts passed on later calls are not stored.
     */
    private static Context sContext;
    /**
     * Context returned by ViewUtils.createVideoHighlightContext; this is the context handed to the
     * downloader thread.
     */
    private static Context sVHContext;
    /**
     * Cross-process lock for downloading, set by downloadObb and also used by DownloaderThread's
     * callbacks to publish the result and wake the waiting caller, which is why it is a static
     * field the inner class can reach.
     */
    private static MultiProcessLock mDownloadLock = null;

    /**
     * Full obb paths computed once in initialize, one named after the installed version code and
     * one after the density fallback version; getObbValidPathInStorage tries the current one
     * first.
     */
    private static String sLastModifiedVersionObbPath;
    private static String sCurrentVersionObbPath;
    /**
     * Download outcome and "a callback arrived" flag; downloadObb clears both before starting, and
     * completion or failed set them while holding the lock's thread lock, before signalling.
     */
    private static boolean sDownloaderSuccess;
    private static boolean sGetDownloadCallback;

    /**
     * Fallback version numbers per screen density, used only as the version part of an obb file
     * name.
     */
    private final static int OBB_LAST_MODIFIED_VERSION_XXXHDPI = 862141390;
    private final static int OBB_LAST_MODIFIED_VERSION_XXHDPI = 862141389;
    private final static int OBB_LAST_MODIFIED_VERSION_XHDPI = 862141388;
    private final static int OBB_LAST_MODIFIED_VERSION_HDPI = 862141387;
    private final static int OBB_LAST_MODIFIED_VERSION_400DPI = 862141386;

    /**
     * Maps densityDpi to a fallback version; densities without an entry get 1 from
     * getLastModifiedVersion.
     */
    private static SparseIntArray sDPIVersionMap = new SparseIntArray();

    /**
     * Entry-name prefix that marks the archive entries validateXAPKZipFiles processes; the
     * comparison is case-sensitive.
     */
    private static String RESOURCE_FOLDER_NAME = "vh/";

    static {
        // the default version is for ldpi, mdpi, tvdpi

        sDPIVersionMap.put(DisplayMetrics.DENSITY_400, OBB_LAST_MODIFIED_VERSION_400DPI);
        sDPIVersionMap.put(DisplayMetrics.DENSITY_HIGH, OBB_LAST_MODIFIED_VERSION_HDPI);
        sDPIVersionMap.put(DisplayMetrics.DENSITY_XHIGH, OBB_LAST_MODIFIED_VERSION_XHDPI);
        sDPIVersionMap.put(DisplayMetrics.DENSITY_XXHIGH, OBB_LAST_MODIFIED_VERSION_XXHDPI);
        sDPIVersionMap.put(DisplayMetrics.DENSITY_XXXHIGH, OBB_LAST_MODIFIED_VERSION_XXXHDPI);
    }

    /**
     * Stores the context, builds the second context (which throws IllegalArgumentException if it
     * can't be created), and precomputes both candidate obb paths from the installed version code
     * of PACKAGE_NAME and from the density fallback. If that package is not found, the paths keep
     * their previous values and only a log line records it.
     */
    private static void initialize(Context context) {
        sContext = context;
        sVHContext = genVHContext(sContext);

        try {
            int versionCode = sContext.getPackageManager().getPackageInfo(
                    ZeroEditingPublicResource.PACKAGE_NAME, 0).versionCode;
            Log.d(TAG, "version code = " + versionCode);
            sCurrentVersionObbPath = genObbPath(versionCode);
            sLastModifiedVersionObbPath = genObbPath(getLastModifiedVersion(sContext));
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "version Exception = " + e);
        }
    }

    /**
     * Turns the checked NameNotFoundException into an unchecked IllegalArgumentException, so a
     * public entry point propagates it to its caller instead of returning a ResultCode.
     */
    private static Context genVHContext(Context context) {
        Context vhContext = null;
        try {
            vhContext = ViewUtils.createVideoHighlightContext(context);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Can't create video highlight context", e);
            throw new IllegalArgumentException("Can't create video highlight context");
        }
        return vhContext;
    }

    /**
     * Blocking entry point that ends with the resources unpacked or with a failure code. Search
     * order: storage obb for the current version, then for the fallback version, then the preload
     * path, then a download followed by a second storage search; only the first hit is extracted.
     * When it reaches the download step it waits until the download callback arrives.
     */
    public static ResultCode checkAndExtractObb(final Context context) {
        Log.d(TAG, "checkAndExtractObb, +++");
        if (sContext == null || sVHContext == null) {
            initialize(context);
        }

        String obbFilePath = null;
        ResultCode ret = null;

        obbFilePath = getObbValidPathInStorage();

        Log.d(TAG, "checkAndExtractObb, " + obbFilePath + " in shared-storage is valid");
        if (obbFilePath != null) {
            ret = extractObb(obbFilePath);
        } else {
            Log.d(TAG, "checkAndExtractObb, going to check obb in preload ?");
            // The preload copy gets the same existence and size test as the storage copies.
            if (isObbValid(PRELOAD_OBB_PATH)) {
                ret = extractObb(PRELOAD_OBB_PATH);
            } else {
                // downloadObb blocks until DownloaderThread reports completion or failure. Success
                // only means the downloader finished, so storage is searched again and the file
                // must still pass isObbValid before it is extracted.
                if (downloadObb(sVHContext)) {
                    Log.d(TAG, "checkAndExtractObb, startDownloadAndExtractObb download success, start to validate and extract obb");
                    obbFilePath = getObbValidPathInStorage();
                    Log.d(TAG, "checkAndExtractObb, " + obbFilePath + " in shared-storage is valid");
                    if (obbFilePath != null) {
                        ret = extractObb(obbFilePath);
                    } else {
                        ret = FailCode.DOWNLOAD_OBB_NOT_VALID;
                    }
                } else {
                    Log.d(TAG, "checkAndExtractObb, couldn't DOWNLOAD and extract obb from share-storage ");
                    ret = FailCode.DOWNLOAD_OBB_FAIL;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the current-version path if that file passes isObbValid, else the fallback-version
     * path if it differs and is valid, else null. Example: on a 160 dpi screen the fallback
     * version is 1, so "main.1.<PACKAGE_NAME>.obb" is tried after the current one.
     */
    private static String getObbValidPathInStorage() {
        String obbFilePath = null;
        String obbCurrentPath = getCurrentVersionObbPath();
        String obbLastPath = getLastModifiedVersionObbPath();
        Log.d(TAG, "obbCurrentPath = " + obbCurrentPath);
        Log.d(TAG, "obbLastPath = " + obbLastPath);

        if (isObbValid(obbCurrentPath)) {
            obbFilePath = obbCurrentPath;
        } else if (!obbCurrentPath.equals(obbLastPath) && isObbValid(obbLastPath)) {
            obbFilePath = obbLastPath;
        }
        return obbFilePath;
    }

    /**
     * Looks the screen density up in sDPIVersionMap with 1 as the default. Example: densityDpi 480
     * (DENSITY_XXHIGH) yields OBB_LAST_MODIFIED_VERSION_XXHDPI, while 160 is not mapped and yields
     * 1. It also returns 1 when the context, its resources or its metrics are null.
     */
    private static int getLastModifiedVersion(Context context) {
        int lastModifiedVersion = 1;
        if (context != null && context.getResources() != null
                && context.getResources().getDisplayMetrics() != null) {

            DisplayMetrics dm = context.getResources().getDisplayMetrics();

            Log.d(TAG, "densityDpi = " + dm.densityDpi);

            Integer result = sDPIVersionMap.get(dm.densityDpi, lastModifiedVersion);
            if (result != null) {
                lastModifiedVersion = result.intValue();
            }
            Log.d(TAG, "lastModifiedVersion = " + lastModifiedVersion);
        }
        return lastModifiedVersion;
    }

    /**
     * Builds "main.<version>.<PACKAGE_NAME>.obb" under the obb directory as corrected by
     * getValidObbDir. When no obb directory is available it uses external storage plus
     * Constants.EXP_PATH plus a folder named after the package. Example: version 5 gives
     * "<obbDir>/main.5.<PACKAGE_NAME>.obb".
     */
    private static String genObbPath(final int version) {
        String mainPath = null;
        if (sContext != null && sContext.getObbDir() != null) {
            Log.d(TAG, "genObbPath from getObbDir");
            mainPath = getValidObbDir() +
                            File.separator + "main." + version + "." + ZeroEditingPublicResource.PACKAGE_NAME + ".obb";
        } else {
            Log.d(TAG, "genObbPath from getExternalStorageDirectory, mContext = " + sContext.getPackageName());
            mainPath = Environment.getExternalStorageDirectory() +
            Constants.EXP_PATH + ZeroEditingPublicResource.PACKAGE_NAME + File.separator + "main." + version + "." + ZeroEditingPublicResource.PACKAGE_NAME + ".obb";
        }

        return mainPath;
    }

    /**
     * If the obb directory path does not contain PACKAGE_NAME, the running package's name inside
     * it is swapped for PACKAGE_NAME, so ".../obb/<running package>" becomes
     * ".../obb/<PACKAGE_NAME>". A path that already contains PACKAGE_NAME is returned unchanged.
     */
    private static String getValidObbDir() {
        String obbPath = sContext.getObbDir().getAbsolutePath();

        if (!obbPath.contains(ZeroEditingPublicResource.PACKAGE_NAME)) {
            Log.d(TAG, "getValidObbDir, Replace invalid obb dir =" + obbPath);
            obbPath = obbPath.replace(sContext.getPackageName(), ZeroEditingPublicResource.PACKAGE_NAME);
        }
        Log.d(TAG, "getValidObbDir = " + obbPath);
        return obbPath;
    }

    private static String getCurrentVersionObbPath() {
        return sCurrentVersionObbPath;
    }

    private static String getLastModifiedVersionObbPath() {
        return sLastModifiedVersionObbPath;
    }

    /**
     * Exact byte length an obb must have to be accepted while CHECK_OBB_FILE_SIZE is true.
     */
    private final static long OBB_FILE_SIZE = 52714519;
    /**
     * Accepts a path only if the file exists and, with the size check on, its length equals
     * OBB_FILE_SIZE. Contents are not examined here; CRCs are checked during extraction.
     */
    private static boolean isObbValid(String obbFilePath) {
        boolean isOk = false;
        Log.d(TAG, "obb file path = " + obbFilePath);
        File obbFile = new File(obbFilePath);
        if (!obbFile.exists()) {
            Log.d(TAG, "obb file does not exist: " + obbFilePath);
        } else {
            Log.d(TAG, "obbFile.length() = " + obbFile.length());
            Log.d(TAG, "OBB_FILE_SIZE = " + OBB_FILE_SIZE);
            if (CHECK_OBB_FILE_SIZE == true) {
                if (obbFile.length() != OBB_FILE_SIZE) {
                    Log.d(TAG, "obb file length is not valid");
                } else {
                    isOk = true;
                }
            } else {
                isOk = true;
            }
        }
        return isOk;
    }

    /**
     * Reads each entry that has a CRC fully into memory and computes its CRC32. Entries under
     * RESOURCE_FOLDER_NAME are then unpacked or copied and their CRC compared. Names after the
     * prefix follow "<type>_<folder>_<name>": type "zip" is unzipped as a nested archive, "mp3" is
     * copied to the music root, and any other type goes to <resources root>/<folder>. Any
     * exception, including a CRC mismatch, deletes the last written file and is rethrown, so the
     * whole pass fails.
     */
    private static boolean validateXAPKZipFiles(File obbFile) throws Exception {
        File result = null;
        long modified = 0L;

        try {
            File vhDir = FileUtils.getResourcesRootDir();
            File vhMusicDir = FileUtils.getMusicRootDir();

            Log.d(TAG, "validateXAPKZipFiles, going to extract obb");
            ZipResourceFile resourceFile = new ZipResourceFile(obbFile.getAbsolutePath());

            // get a list of all of the compressed resources contained in the
            // zip file, and validate them
            float averageVerifySpeed = 0;

            byte[] readBuff = null;
            for (ZipResourceFile.ZipEntryRO entry : resourceFile.getAllEntries()) {
                // skip entries without a CRC
                if (-1 == entry.mCRC32) {
                    continue;
                }

                long length = entry.mUncompressedLength;
                CRC32 entryCRC = new CRC32();
                DataInputStream dis = null;

                try {
                    dis = new DataInputStream(resourceFile.getInputStream(entry.mFileName));
                    // The buffer must hold every byte of the entry because it is later wrapped in
                    // a ByteArrayInputStream for the copy or the nested unzip.
                    readBuff = new byte[(int) entry.mUncompressedLength];
                    long timestampBefore = SystemClock.uptimeMillis();
                    while (length > 0) {
                        // The buffer holds the whole entry, so one pass reads it; a zip entry
                        // below is unpacked from that buffer.
                        int seek = (int) (length > readBuff.length ? readBuff.length : length);
                        dis.readFully(readBuff, 0, seek);
                        entryCRC.update(readBuff, 0, seek);
                        length -= seek;
                        /* update a weighted average of the verification speed */
                        long timestampAfter = SystemClock.uptimeMillis();
                        long durationmSecs = timestampAfter - timestampBefore;
                        if (durationmSecs > 0) {
                            float entrySpeed = (float) seek / durationmSecs;
                            if (0 != averageVerifySpeed) {
                                averageVerifySpeed = SMOOTHING_FACTOR * entrySpeed + (1 - SMOOTHING_FACTOR)
                                        * averageVerifySpeed;
                            } else {
                                averageVerifySpeed = entrySpeed;
                            }
                        }
                        timestampBefore = timestampAfter;
                    }

                    Log.d(TAG, "validateXAPKZipFiles, entry.mFileName = " + entry.mFileName);
                    String mFileName = entry.mFileName;
                    // Only names that start with the prefix are unpacked and CRC-checked. The
                    // prefix is stripped, and the folder entry itself, which leaves an empty
                    // remainder, is passed over.
                    if (mFileName.length() >= RESOURCE_FOLDER_NAME.length()) {
                        String resourceFolderName = mFileName
                                .substring(0, RESOURCE_FOLDER_NAME.length());
                        if (resourceFolderName.equals(RESOURCE_FOLDER_NAME)) {
                            mFileName = mFileName.substring(RESOURCE_FOLDER_NAME.length());
                            if (mFileName.length() != 0) {
                                Log.d(TAG, "validateXAPKZipFiles, mFileName = " + mFileName);
                                // The text before the first underscore is the type; a name with no
                                // underscore is logged and only its CRC is checked.
                                int index = mFileName.indexOf("_");

                                if (index < 0) {
                                    Log.d(TAG, "Unparsable field name = " + mFileName);
                                } else {
                                    String fieldName = mFileName.substring(0, index);

                                    if (fieldName.equals("zip")) {
                                        Log.d(TAG, "validateXAPKZipFiles , extract zip = "
                                                + mFileName + " ++");
                                        long startTime = System.currentTimeMillis();
                                        // folderIndex is the position just before the second
                                        // underscore, so substring(index + 1, folderIndex + 1) is
                                        // the folder. Example: "zip_effects_pack.zip" gives index
                                        // 3, folderIndex 7 + 3 = 10 and folder "effects". With
                                        // only one underscore, folderIndex falls below index + 1
                                        // and substring throws, which fails the extraction.
                                        int folderIndex = mFileName.substring(
                                                fieldName.length() + 1).indexOf("_")
                                                + fieldName.length();
                                        String folderName = mFileName.substring(
                                                index + 1, folderIndex + 1);
                                        File folder = new File(vhDir, folderName);
                                        // The canonical-path check stops a folder part such as
                                        // ".." from resolving outside the resources root.
                                        if (!isInsideDir(vhDir, folder)) {
                                            throw new IOException("Entry path is outside of the target folder: "
                                                    + entry.mFileName);
                                        }
                                        if (!folder.exists()) {
                                            folder.mkdirs();
                                        }

                                        // file is zip
                                        ByteArrayInputStream is = new ByteArrayInputStream(readBuff);
                                        // The whole nested archive is handed to
                                        // ZeroEditingPublicResource.unZipStream from memory; a
                                        // false return becomes an IOException, so the pass fails.
                                        if (!ZeroEditingPublicResource.unZipStream(is)) {
                                            throw new IOException("Extraction failed part way: " + entry.mFileName);
                                        }
                                        long endTime = System.currentTimeMillis();
                                        Log.d(TAG, "validateXAPKZipFiles, extract zip = "
                                                + mFileName + " --, cost time = " + (endTime - startTime));
                                    } else {
                                        // have other/shared suffix
                                        int folderIndex = mFileName.substring(
                                                fieldName.length() + 1).indexOf("_")
                                                + fieldName.length();
                                        // The folder is parsed the same way as in the zip case.
                                        String folderName = mFileName.substring(
                                                index + 1, folderIndex + 1);
                                        index = mFileName.lastIndexOf(".");
                                        mFileName.substring(0, index < 0 ? mFileName.length() : index);
                                        // The file name is the text after the second underscore
                                        // plus "." plus the type. Example: "png_icons_star.png"
                                        // has index 3 and folderIndex 8, so the folder is "icons"
                                        // and the name is "star.png" + "." + "png" =
                                        // "star.png.png".
                                        String originalFileName = mFileName.substring(folderIndex + 2) + "." + fieldName;
                                        File folder = new File(vhDir, folderName);
                                        if (!isInsideDir(vhDir, folder)) {
                                            throw new IOException("Entry path is outside of the target folder: "
                                                    + entry.mFileName);
                                        }

                                        // remove duplicate extension name
                                        int firstDotIndex = originalFileName.indexOf(".");
                                        // Everything from the first dot to the last dot collapses
                                        // to one dot, so "star.png.png" becomes "star.png". With a
                                        // single dot, removeText is "." and the replacement
                                        // changes nothing.
                                        int endDotIndex = originalFileName.lastIndexOf(".");
                                        String removeText = originalFileName.substring(firstDotIndex,
                                                endDotIndex + 1);
                                        originalFileName = originalFileName.replace(removeText, ".");

                                        if (!folder.exists()) {
                                            folder.mkdirs();
                                        }

                                        File target;
                                        File targetRoot;
                                        // mp3 files go flat into the music root, though the
                                        // per-type folder is still created under the resources
                                        // root.
                                        if (fieldName.equalsIgnoreCase("mp3")) {
                                            target = new File(vhMusicDir, originalFileName);
                                            targetRoot = vhMusicDir;
                                        } else {
                                            target = new File(folder, originalFileName);
                                            targetRoot = vhDir;
                                        }
                                        // This check runs after the name is built, because the
                                        // file-name part could also contain path steps.
                                        if (!isInsideDir(targetRoot, target)) {
                                            throw new IOException("Entry path is outside of the target folder: "
                                                    + entry.mFileName);
                                        }
                                        // result tracks the file being written, so the catch
                                        // blocks can delete it if this entry fails.
                                        result = target;
                                        result.setLastModified(modified);
                                        result.setWritable(true); // otherwise result
                                                                  // will not be
                                                                  // modified if
                                                                  // file exists.

                                        ByteArrayInputStream is = new ByteArrayInputStream(readBuff);

                                        FileUtils.copyFile(is, result, null);
                                        Log.d(TAG, "validateXAPKZipFiles, copy to sdFile = " + result);
                                        result.setLastModified(modified);
                                    }
                                }

                                // The CRC is compared only after the file is written; a mismatch
                                // goes through the catch block, which deletes that file and
                                // aborts.
                                if (entryCRC.getValue() != entry.mCRC32) {
                                    throw new Exception("CRC does not match for entry: " + entry.mFileName
                                            + "  In file: " + entry.getZipFileName());
                                }
                            }
                        }
                    }
                } catch (Exception ex) {

                    // On a per-entry failure, delete the last target (or schedule its deletion at
                    // exit) and rethrow, so the outer handler logs it and extractObb sees the
                    // failure.
                    Log.d(TAG, "validateXAPKZipFiles , Exception = " + ex, ex);
                    // remove the incomplete file
                    if (result != null && !result.delete()) {
                        result.deleteOnExit();
                    }
                    throw ex;
                } finally {
                    if (dis != null) {
                        dis.close();
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "validateXAPKZipFiles , Exception=" + e, e);
            // remove the incomplete file
            if (result != null && !result.delete()) {
                result.deleteOnExit();
            }
            throw e;
        }
        return true;
    }

    /**
     * Unpacks every file entry that has a CRC into the resources root, keeping its archive path.
     * It streams through an EXTRACT_BUFFER_SIZE buffer instead of holding whole entries in memory.
     * Each target is deleted and recreated, written, given the obb's modification time and
     * CRC-checked; the first failure deletes that file and rethrows.
     */
    private static boolean doExtractObb(File obbFile) throws Exception {
        File result = null;

        ZipResourceFile resourceFile = new ZipResourceFile(obbFile.getAbsolutePath());

        // get a list of all of the compressed resources contained in the zip
        // file, and validate them
        byte[] buffer_read = new byte[EXTRACT_BUFFER_SIZE];

        String mFileName = null;
        for (ZipResourceFile.ZipEntryRO entry : resourceFile.getAllEntries()) {
            if (-1 == entry.mCRC32) {
                continue;
            }

            long length = entry.mUncompressedLength;
            CRC32 entryCRC = new CRC32();
            DataInputStream dis = null;
            OutputStream os = null;

            try {
                Log.d(TAG, "doExtractObb , entry.mFileName = " + entry.mFileName);
                // Names ending in the separator are directories; parents of files are created as
                // needed below.
                if (entry.mFileName.endsWith(File.separator)) {
                    Log.d(TAG, "doExtractObb , is directory skip");
                    continue;
                }

                File resourcesRootDir = FileUtils.getResourcesRootDir();
                mFileName = resourcesRootDir.getAbsolutePath() + File.separator + entry.mFileName;
                Log.d(TAG, "doExtractObb , mFileName = " + mFileName);
                // Rejects names such as "../x" whose canonical path leaves the resources root.
                if (!isInsideDir(resourcesRootDir, new File(mFileName))) {
                    throw new IOException("Entry path is outside of the target folder: " + entry.mFileName);
                }

                File parent = new File(mFileName).getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                result = new File(mFileName);

                if (result.exists()) {
                    result.delete();
                }
                result.createNewFile();
                result.setLastModified(0L);
                result.setWritable(true); // otherwise result will not be modified if file exists.


                os = new BufferedOutputStream(new FileOutputStream(result));
                dis = new DataInputStream(resourceFile.getInputStream(entry.mFileName));

                // Example: a 40000-byte entry is read as 16384, 16384 and 7232 bytes, each chunk
                // fed to the CRC and then written.
                while (length > 0) {
                    int seek = (int) (length > buffer_read.length ? buffer_read.length : length);
                    dis.readFully(buffer_read, 0, seek);
                    entryCRC.update(buffer_read, 0, seek);
                    os.write(buffer_read, 0, seek);
                    os.flush();
                    length -= seek;
                }

                result.setLastModified(obbFile.lastModified());
                Log.d(TAG, "doExtractObb , copy to sdFile = " + mFileName);

                if (entryCRC.getValue() != entry.mCRC32) {
                    throw new Exception("CRC does not match for entry: " + entry.mFileName
                            + "  In file: " + entry.getZipFileName());
                }

            } catch (Exception ex) {
                Log.d(TAG, "doExtractObb , Exception = " + ex, ex);
                // remove the incomplete file
                if (result != null && !result.delete()) {
                    result.deleteOnExit();
                }
                throw ex;
            } finally {
                // Both streams are closed for each entry, whether it succeeded or not.
                CommonUtils.closestream(os);
                CommonUtils.closestream(dis);
            }
        }
        return true;
    }

    /**
     * Resolves both paths canonically (removing ".." and following links) and accepts the
     * directory itself or anything below it. Appending the separator keeps "/data/res2" from
     * counting as inside "/data/res".
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(dirPath) || filePath.startsWith(dirPath + File.separator);
    }

    /**
     * Unpacks the given obb once per modification time. The marker "<resources
     * root>/.<lastModified>" is tested before and again after taking the EXTRACT_OBB cross-process
     * lock, so a process that waited while another one extracted returns NO_NEED_TO_EXTRACT
     * instead of repeating the work. Any exception deletes the marker so the next call retries,
     * and a lock that was taken is released in every case.
     */
    private static ResultCode extractObb(final String obbFilePath) {

        Log.d(TAG, "+++ extractObb() - obbFilePath: " + obbFilePath);
        ResultCode ret = SuccessCode.EXTRACT_SUCCESS;
        File timestamp = null;
        MultiProcessLock mLock = null;

        try {
            final File obbf = new File(obbFilePath);
            timestamp = getObbTimestampeFile(obbf.lastModified());

            Log.d(TAG, "isNeedToExtractObb - first check");
            // The first check runs without the lock, which skips locking in the already-extracted
            // case.
            if (timestamp.exists()) {
                ret = SuccessCode.NO_NEED_TO_EXTRACT;
                return ret;
            }

            mLock = MultiProcessLockManager
               .getInstance(MultiProcessLockManager.Token.EXTRACT_OBB);

            mLock.lock();

            Log.d(TAG, "isNeedToExtractObb - second check");
            if (timestamp.exists()) {
                return SuccessCode.NO_NEED_TO_EXTRACT;
            }

            // The marker for an earlier obb lives inside the resources root, which is cleared here
            // along with the old files.
            deleteOldResources();

            Log.d(TAG, "going to extract obb");
            validateXAPKZipFiles(obbf);

            // The marker is created only after validateXAPKZipFiles returned without an exception;
            // a false result from createNewFile is only logged.
            timestamp = getObbTimestampeFile(obbf.lastModified());
            boolean normal = timestamp.createNewFile();
            Log.d(TAG, "write timestamp: " + timestamp.getName() + "  result = " + normal);

        } catch (Exception e) {
            Log.d(TAG, "Exception = " + e, e);
            if (timestamp != null && !timestamp.delete()) {
                timestamp.deleteOnExit();
            }
            ret = FailCode.EXTRACT_FAIL;
        } finally {
            if (mLock != null) {
                try {
                    mLock.unlock();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(TAG, "--- extractObb() - ret: " + ret);
        return ret;
    }

    /**
     * A plain delete removes the resources root only when it is an empty directory. Otherwise the
     * root is renamed to the sibling "resources.deleted" and that folder is deleted recursively,
     * after first clearing any leftover folder of that name. If clearing the leftover or the
     * rename fails, the old resources stay in place and only a log line records it.
     */
    private static void deleteOldResources() throws FileNotFoundException, IOException {
        File oRsDir = FileUtils.getResourcesRootDir();
        if (!oRsDir.delete()) {
            Log.d(TAG, "[deleteOldResources] old resources folder exist, try to rename and delete it");
            boolean doDel = false;
            File rsDirDel = new File(oRsDir.getParentFile(), "resources.deleted");
            doDel = true;
            // rename folder already exists
            if (rsDirDel.exists()) {
                doDel = FileUtils.deleteDir(rsDirDel);
                Log.d(TAG, "[deleteOldResources] rename folder exist, delete it first. result: " + doDel);
            }

            if (!doDel) {
                Log.d(TAG, "[deleteOldResources] rename folder is not ready. skip delete old resources");
            } else {
                doDel = oRsDir.renameTo(rsDirDel);
                if (doDel) {
                    doDel = FileUtils.deleteDir(rsDirDel);
                    Log.d(TAG, "[deleteOldResources] delete renamed old resources folder result: " + doDel);
                } else {
                    Log.d(TAG, "[deleteOldResources] rename old resources folder fail. skip delete old resources");
                }
            }
        }
    }

    /**
     * The marker name is a dot plus the obb's modification time in milliseconds, for example
     * ".12345", so an obb with a new time needs a new extraction. A missing file has lastModified
     * 0, which gives ".0".
     */
    private static File getObbTimestampeFile(long lastModified) throws FileNotFoundException, IOException {
        return new File(FileUtils.getResourcesRootDir(), "." + lastModified);
    }

    /**
     * Looper thread that runs ObbDownloader and reports the outcome to the thread blocked in
     * downloadObb. Its handler is created by initHandler, which must run after start() because
     * getLooper returns null until the thread is alive.
     */
    public static class DownloaderThread extends HandlerThread {

        /**
         * MSG_CREATE starts the download, and MSG_COMPLETION and MSG_FAILED record the outcome.
         * The handler is passed to the downloader, so those two messages can come from there.
         */
        public final static int MSG_CREATE = 10000;
        public final static int MSG_COMPLETION = 10001;
        public final static int MSG_FAILED = 10002;

        private String DOWNLOAD_TAG = DownloaderThread.class.getSimpleName();
        private Context mContext = null;
        private Handler mHandler = null;

        public DownloaderThread(Context context) {
            super("DownloaderThread");
            mContext = context;
        }

        /**
         * Null until initHandler has run.
         */
        public Handler getHandler() {
            return mHandler;
        }

        private void initHandler() {
            mHandler = new Handler(getLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case MSG_CREATE:
                        create();
                        break;
                    case MSG_COMPLETION:
                        completion();
                        break;
                    case MSG_FAILED:
                        failed();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                    }
                };
            };
        }

        /**
         * Runs on this thread; if startDownload throws, failed is called directly, so the waiting
         * caller is still woken.
         */
        private void create() {
            Log.d(TAG, DOWNLOAD_TAG + ", handle MSG_CREATE");

            ObbDownloader downloader = new ObbDownloader(mContext);
            try {
                downloader.startDownload(mHandler);
            } catch (Exception e) {
                Log.d(TAG, DOWNLOAD_TAG + ", MSG_CREATE " + e, e);
                e.printStackTrace();
                failed();
            }
        }

        /**
         * Sets success and the callback flag under the lock's thread lock, then signals; the flag
         * is what ends the wait loop in downloadObb.
         */
        private void completion() {
            Log.d(TAG, DOWNLOAD_TAG + ", handle MSG_COMPLETION");
            try {
                mDownloadLock.threadLock();
                sDownloaderSuccess = true;
                sGetDownloadCallback = true;

                mDownloadLock.signal();
                Log.d(TAG, DOWNLOAD_TAG + ", downloadObb signal ---");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mDownloadLock.threadUnlock();
            }
        }

        /**
         * Records failure the same way completion records success; it runs for MSG_FAILED and also
         * directly from create.
         */
        private void failed() {
            Log.d(TAG, DOWNLOAD_TAG + ", handle MSG_FAILED");
            try {
                mDownloadLock.threadLock();

                sDownloaderSuccess = false;
                sGetDownloadCallback = true;

                mDownloadLock.signal();
                Log.d(TAG, DOWNLOAD_TAG + ", downloadObb signal ---");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mDownloadLock.threadUnlock();
            }
        }

    }

    /**
     * Holds the DOWNLOAD_OBB cross-process lock for the whole download, so only one process
     * downloads at a time. It clears both flags, starts the thread, builds its handler, sends
     * MSG_CREATE and waits until completion or failed sets sGetDownloadCallback. The thread is
     * quit and the lock released in the finally block, and the method returns sDownloaderSuccess.
     */
    private static boolean downloadObb(final Context context) {
        DownloaderThread t = null;

        try {
            Log.d(TAG, "downloadObb, lock +");
            mDownloadLock = MultiProcessLockManager
                    .getInstance(MultiProcessLockManager.Token.DOWNLOAD_OBB);

            mDownloadLock.lock();

            sDownloaderSuccess = false;
            sGetDownloadCallback = false;

            t = new DownloaderThread(context);

            // start must come before initHandler, whose getLooper call needs the running thread.
            t.start();
            t.initHandler();

            Handler handler = t.getHandler();
            if (handler != null) {
                Log.d(TAG, "downloadObb, send MSG_CREATE");
                handler.sendEmptyMessage(DownloaderThread.MSG_CREATE);
            }

            // A loop rather than a single await, so a wake-up that comes before the flag is set
            // waits again.
            while (!sGetDownloadCallback) {
                Log.d(TAG, "downloadObb, await +++");
                mDownloadLock.await();
            }
        } catch (Exception e) {
            Log.d(TAG, "downloadObb, " + e, e);
        } finally {

            Log.d(TAG, "downloadObb, quit");
            if (t != null) {
                t.quit();
            }

            if (mDownloadLock != null) {
                try {
                    mDownloadLock.unlock();
                } catch (IOException e) {
                    Log.d(TAG, "downloadObb, " + e, e);
                    e.printStackTrace();
                }
            }
            Log.d(TAG, "downloadObb, unlock -");
        }
        return sDownloaderSuccess;
    }

    /**
     * Obb on the system image, used when no valid copy is in shared storage.
     */
    private final static String PRELOAD_OBB_PATH = "/system/etc/obb/com.htc.album_videohighlight.obb";
    /**
     * Chunk size, in bytes, for reading and writing in doExtractObb.
     */
    private final static int EXTRACT_BUFFER_SIZE = 16384;
    /**
     * Weight of the newest sample in the running speed average kept by validateXAPKZipFiles.
     */
    private final static float SMOOTHING_FACTOR  = 0.005f;
    /**
     * When true, isObbValid also requires the exact OBB_FILE_SIZE length.
     */
    private final static boolean CHECK_OBB_FILE_SIZE = true;

    /**
     * Deletes the marker for the obb that would be used (the storage copy if one is valid, else
     * the preload path), so the next checkAndExtractObb unpacks again. The unpacked files stay
     * until that extraction clears them, and errors resolving the resources root are only printed.
     */
    public static void cleanResource(final Context context) {
        Log.d(TAG, "cleanResource");
        if (sContext == null || sVHContext == null) {
            initialize(context);
        }
        String obbPath = getObbValidPathInStorage();

        if (obbPath == null) {
            obbPath = PRELOAD_OBB_PATH;
        }

        File timestamp = null;

        try {
            final File obbf = new File(obbPath);
            timestamp = getObbTimestampeFile(obbf.lastModified());
            if (timestamp != null && timestamp.exists()) {
                timestamp.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if the marker for that same obb exists, meaning an extraction of exactly
     * this file finished and wrote its marker. It takes no lock and never starts a download or an
     * extraction.
     */
    public static boolean isResourceReady(final Context context) {
        Log.d(TAG, "isResourceReady");
        if (sContext == null || sVHContext == null) {
            initialize(context);
        }
        String obbPath = getObbValidPathInStorage();

        if (obbPath == null) {
            obbPath = PRELOAD_OBB_PATH;
        }

        File timestamp = null;

        try {
            final File obbf = new File(obbPath);
            timestamp = getObbTimestampeFile(obbf.lastModified());
            if (timestamp != null && timestamp.exists()) {
                return true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
