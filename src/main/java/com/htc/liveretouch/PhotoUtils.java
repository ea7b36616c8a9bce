/*
 * Writes an edited image next to its source under a numbered name and registers it as a media
 * item. The image is either raw JPEG bytes or a Bitmap compressed as JPEG at quality 100. Each
 * savePhoto overload checks its arguments, picks a name via createFileNameForZoePhotosResult or
 * createFileNameForZoePackageResult, writes the file, then calls updateDataFromZoePhotos for a
 * still source or updateDataFromZoePackage for a frame taken from a video. Those copy EXIF tags,
 * gather date, orientation and location fields from the platform MediaStore, and insert a row
 * through insertIntoMediaManagerProvider, returning its Uri or null. Every savePhoto call resets
 * and sets the static m_FullFilePath, which getFullFilePath reads back.
 */
package com.htc.liveretouch;

import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.htc.album.imagelib.ImageLib;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhotoUtils {
    // Constant
    private static final String TAG = "PhotoUtils";

    /**
     * EXIF tag names used by getExifDataFromPhoto, which is the fallback copy when the native
     * library path is not taken. The map it builds is sized to this array's length. The four GPS
     * entries are the ones updateDataFromZoePackage later turns into decimal degrees.
     */
    static public final String[] TAG_ARRAY = {
            ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE,
            ExifInterface.TAG_MODEL, ExifInterface.TAG_FLASH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_IMAGE_LENGTH,
            ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
            ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_WHITE_BALANCE
    };

    static public final int[] TAG_ARRAY2 = {
            274, 36868, 271, 272, 37385, 256, 257, 2, 4, 1, 3, 41987};

    // Data Member
    private static String m_FullFilePath;

    /**
     * Writes jpegData unchanged into the source photo's folder and then copies EXIF and
     * media-store fields from the photo at mBaseFramePath. Any null argument or exception while
     * writing returns null. If no name can be built, nothing is written, and
     * updateDataFromZoePhotos returns null for the null path.
     */
    public static Uri savePhoto(Context context, byte[] jpegData, Path mBaseFramePath, String functionType) {
        if (context == null) {
            Log.w(TAG, "savePhoto() - context is null");
            return null;
        }
        if (jpegData == null) {
            Log.w(TAG, "savePhoto() - jpegData is null");
            return null;
        }
        if (mBaseFramePath == null) {
            Log.w(TAG, "savePhoto() - srcPhotoPath is null");
            return null;
        }
        if (functionType == null) {
            Log.w(TAG, "savePhoto() - functionType is null");
            return null;
        }

        FileOutputStream fos = null;
        // Cleared first so that a call failing before a name is chosen leaves getFullFilePath
        // returning null instead of the previous call's path.
        m_FullFilePath = null;
        try {
            File folderPath = new File(mBaseFramePath.directoryPath);
            // mkdir creates only the last folder level. If the parent is also missing, the folder
            // stays absent and listFiles in the naming step returns null.
            if (!folderPath.exists()) {
            	folderPath.mkdir();
            }
            // Returns null when the folder cannot be listed; the write is then skipped entirely.
            m_FullFilePath = PhotoUtils.createFileNameForZoePhotosResult(mBaseFramePath, functionType);
            if (m_FullFilePath != null) {
                fos = new FileOutputStream(m_FullFilePath);
                fos.write(jpegData);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        } finally {
        	// Closing in finally releases the stream even when write throws. A close error is only
        	// printed, so the method still goes on to register the file.
        	if (fos != null) {
	        	try {
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	}
        }
        // Runs only after the stream has been closed, so the EXIF rewrite and the size read in
        // insertIntoMediaManagerProvider see the complete file.
        return updateDataFromZoePhotos( context, m_FullFilePath, mBaseFramePath.getFullPath() );
    }


    /**
     * Same flow as the byte-array Path overload, except the file goes into the folder of
     * zoePackage.videoPath. Metadata comes from frame mustHaveIndex of that video through
     * updateDataFromZoePackage.
     */
    public static Uri savePhoto(Context context, byte[] jpegData, ZoePackage zoePackage, int mustHaveIndex, String functionType) {
        if (context == null) {
            Log.w(TAG, "savePhoto() - context is null");
            return null;
        }
        if (jpegData == null) {
            Log.w(TAG, "savePhoto() - jpegData is null");
            return null;
        }
        if (zoePackage == null) {
            Log.w(TAG, "savePhoto() - zoePackage is null");
            return null;
        }
        if (functionType == null) {
            Log.w(TAG, "savePhoto() - functionType is null");
            return null;
        }

        FileOutputStream fos = null;
        m_FullFilePath = null;
        try {
            File folderPath = new File(zoePackage.videoPath.directoryPath);
            if (!folderPath.exists()) {
            	folderPath.mkdir();
            }
            // Applies the photo naming rule to the video's path. The Bitmap package overload uses
            // createFileNameForZoePackageResult instead.
            m_FullFilePath = PhotoUtils.createFileNameForZoePhotosResult(zoePackage.videoPath, functionType);
            if (m_FullFilePath != null) {
                fos = new FileOutputStream(m_FullFilePath);
                fos.write(jpegData);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        } finally {
        	if (fos != null) {
	        	try {
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	}
        }
        return updateDataFromZoePackage( context, m_FullFilePath, zoePackage, mustHaveIndex );
    }


    /**
     * Like the byte-array Path overload, except the Bitmap is encoded as JPEG at quality 100
     * straight into the output stream.
     */
    public static Uri savePhoto(Context context, Bitmap bitmapData, Path srcPhotoPath, String functionType) {
        if (context == null) {
            Log.w(TAG, "savePhoto() - context is null");
            return null;
        }
        if (bitmapData == null) {
            Log.w(TAG, "savePhoto() - bitmapData is null");
            return null;
        }
        if (srcPhotoPath == null) {
            Log.w(TAG, "savePhoto() - srcPhotoPath is null");
            return null;
        }
        if (functionType == null) {
            Log.w(TAG, "savePhoto() - functionType is null");
            return null;
        }

        FileOutputStream fos = null;
        m_FullFilePath = null;
        try {
            File folderPath = new File(srcPhotoPath.directoryPath);
            if (!folderPath.exists()) {
            	folderPath.mkdir();
            }
            m_FullFilePath = PhotoUtils.createFileNameForZoePhotosResult(srcPhotoPath, functionType);
            if (m_FullFilePath != null) {
                fos = new FileOutputStream(m_FullFilePath);
                bitmapData.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        } finally {
        	if (fos != null) {
	        	try {
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	}
        }
        return updateDataFromZoePhotos( context, m_FullFilePath, srcPhotoPath.getFullPath() );
    }



    /**
     * Encodes the Bitmap as JPEG at quality 100 into the video's folder, named by the ZOE_ rule in
     * createFileNameForZoePackageResult. The file is then registered with metadata from frame
     * mustHaveIndex of zoePackage.
     */
    public static Uri savePhoto(Context context, Bitmap bitmapData, ZoePackage zoePackage, int mustHaveIndex, String functionType) {
        if (context == null) {
            Log.w(TAG, "savePhoto() - context is null");
            return null;
        }
        if (bitmapData == null) {
            Log.w(TAG, "savePhoto() - bitmapData is null");
            return null;
        }
        if (zoePackage == null) {
            Log.w(TAG, "savePhoto() - zoePackage is null");
            return null;
        }
        if (functionType == null) {
            Log.w(TAG, "savePhoto() - functionType is null");
            return null;
        }

        FileOutputStream fos = null;
        m_FullFilePath = null;
        try {
            File folderPath = new File(zoePackage.videoPath.directoryPath);
            if (!folderPath.exists()) {
            	folderPath.mkdir();
            }
            m_FullFilePath = PhotoUtils.createFileNameForZoePackageResult(zoePackage.videoPath, functionType);
            if (m_FullFilePath != null) {
                fos = new FileOutputStream(m_FullFilePath);
                bitmapData.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
        	return null;
        } finally {
        	if (fos != null) {
	        	try {
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
        	}
        }
        return updateDataFromZoePackage( context, m_FullFilePath, zoePackage, mustHaveIndex );
    }



    /**
     * Builds a result name by adding a numeric suffix to a prefix derived from the source file
     * name. The suffix is one past the highest numbered result already in the source folder, or 1
     * if there is none. Returns the folder, a slash and the name, or null when the folder cannot
     * be listed.
     */
    private static String createFileNameForZoePhotosResult(Path srcPhotoPath, String functionType) {
    	String fileName = "";
        File folderPath = null;
        String pattern = "";

        fileName = Path.getFileNameWithoutExtension(srcPhotoPath.getFullPath());
        Log.d(TAG, "fileName without extension:" + fileName);
        Log.d(TAG, "srcPhotoPath.fileName:" + srcPhotoPath.fileName);
        // Example: the base name IMAG0012_BURST003 gives group 1 = IMAG0012_BURST and group 3 =
        // 003, so the prefix becomes IMAG0012_BURSTSHOT003_.
        String procedureREx = "^(IMAG\\d+_(BURST|ZOE))(\\d+)";
        Pattern procPattern = Pattern.compile(procedureREx);
        Matcher matcher = procPattern.matcher(fileName);
        boolean isFindSuccess = matcher.find();

        Log.d(TAG, "matcher.groupCount():" + matcher.groupCount());
        if (isFindSuccess) {
        	pattern = matcher.group(1) + "SHOT" + matcher.group(3) + "_";
        }
        else {
            // Names that do not match just get an underscore, e.g. DSC01 gives DSC01_. The source
            // DSC01.jpg itself does not contain DSC01_, so it is never counted.
            pattern = fileName + "_";
        }
        Log.d(TAG, "pattern:" + pattern);


        folderPath = new File( srcPhotoPath.directoryPath );
        final String prefix = pattern;
        // The match is contains, not startsWith, so a name with the prefix in the middle also
        // passes the filter. The number parsing below then decides whether that name counts.
        FileFilter filefilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().contains(prefix) ;
            }
        };

        // listFiles returns null for a missing or unreadable folder. The null returned here makes
        // the caller skip the write.
        File[] files = folderPath.listFiles(filefilter);
        if (files == null)
        	return null;

        Arrays.sort(files, new Comparator<File>(){
            public int compare(File file1, File file2)
            {
                return file1.getName().compareTo(file2.getName());
            }
        });

        Log.d(TAG, "files.length:" + files.length);

        // Starting at 1 makes the first result end in _1.jpg when no numbered file exists yet.
        int count = 1;
        for (int i = 0; i < files.length; i++) {
            if ( files[i].getName().contains(pattern) ) {
            	fileName = files[i].getName();
            	Log.d(TAG, "createFileNameForZoePhotosResult() - fileName:" + fileName);
	            // Lowercasing both sides makes the removal of ".jpg" case-insensitive. Example:
	            // DSC01_3.JPG becomes 3, so num is 4. Leftover text such as x_DSC01_2.jpg leaves
	            // x_2, which makes parseInt throw, so that file is logged and skipped.
	            try {
	            	// next index is one past the highest existing index
		            int num = Integer.parseInt( fileName.toLowerCase().replace(pattern.toLowerCase(), "").replace(".jpg", "") ) + 1;
		            // Keeping the maximum means gaps are not reused. With DSC01_1.jpg and
		            // DSC01_4.jpg present, count becomes 5 and the result is DSC01_5.jpg.
		            if ( num > count)
		            	count = num;
	            } catch (Exception ex) {
	            	Log.e(TAG, "createFileNameForZoePhotosResult() - Error occurs", ex);
	            }
            }
        }

        Log.d(TAG, "createFileNameForZoePhotosResult() - count:" + count);
        fileName = pattern + count + ".jpg";
        Log.d(TAG, "createFileNameForZoePhotosResult() - folderPath:" + folderPath + ",fileName:" + fileName);
        return folderPath + "/" + fileName;
    }


    /**
     * Same numbering scheme as createFileNameForZoePhotosResult, but with a prefix based on ZOE_
     * followed by digits.
     */
    private static String createFileNameForZoePackageResult(Path srcPhotoPath, String functionType) {
    	String fileName = "";
        File folderPath = null;
        String pattern = "";

        fileName = Path.getFileNameWithoutExtension(srcPhotoPath.getFullPath());
        Log.d(TAG, "fileName without extension:" + fileName);
        Log.d(TAG, "srcPhotoPath.fileName:" + srcPhotoPath.fileName);
        // Example: a base name ZOE_0042_clip matches as ZOE_0042, so the prefix is ZOE_0042_ and
        // results become ZOE_0042_1.jpg, ZOE_0042_2.jpg and so on.
        String procedureREx = "^ZOE_(\\d+)";
        Pattern procPattern = Pattern.compile(procedureREx);
        Matcher matcher = procPattern.matcher(fileName);
        boolean isFindSuccess = matcher.find();

        Log.d(TAG, "matcher.groupCount():" + matcher.groupCount());
        if (isFindSuccess) {
        	// Group 0 is the whole match, which already includes the ZOE_ part.
        	pattern = matcher.group(0) + "_";
        }
        else {
            pattern = fileName + "_";
        }
        Log.d(TAG, "pattern:" + pattern);

        folderPath = new File( srcPhotoPath.directoryPath );
        final String prefix = pattern;
        FileFilter filefilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().contains(prefix) ;
            }
        };

        // Null means the folder cannot be listed; the Bitmap package overload then writes nothing.
        File[] files = folderPath.listFiles(filefilter);
        if (files == null)
        	return null;

        Arrays.sort(files, new Comparator<File>(){
            public int compare(File file1, File file2)
            {
                return file1.getName().compareTo(file2.getName());
            }
        });

        Log.d(TAG, "files.length:" + files.length);

        // The same one-past-the-maximum rule as the photo variant, starting from 1.
        int count = 1;
        for (int i = 0; i < files.length; i++) {
            if ( files[i].getName().contains(pattern) ) {
            	fileName = files[i].getName();
            	Log.d(TAG, "createFileNameForZoePackageResult() - fileName:" + fileName);
	            try {
	            	// next index is one past the highest existing index
		            int num = Integer.parseInt( fileName.toLowerCase().replace(pattern.toLowerCase(), "").replace(".jpg", "") ) + 1;
		            if ( num > count)
		            	count = num;
	            } catch (Exception ex) {
	            	Log.e(TAG, "createFileNameForZoePackageResult() - Error occurs", ex);
	            }
            }
        }

        Log.d(TAG, "createFileNameForZoePackageResult() - count:" + count);
        fileName = pattern + count + ".jpg";
        Log.d(TAG, "createFileNameForZoePackageResult() - folderPath:" + folderPath + ",fileName:" + fileName);
        return folderPath + "/" + fileName;
    }


	/**
	 * Copies EXIF from the source photo into the new file and inserts it into the media provider
	 * with the source's MediaStore fields. An empty target returns null at once. An empty source
	 * is logged and also yields null, with no EXIF copy and no insert.
	 */
	private static Uri updateDataFromZoePhotos(Context context, final String targetPhotoPath, final String sourcePhotoPath)
	{
		Uri uri = null;
		String path = null;
		ContentValues values = null;

		if(targetPhotoPath == null || targetPhotoPath.length() == 0)
		{
			Log.w(TAG, "updateDataFromZoePhotos() - targetPhotoPath is null");
			return null;
		}

		// 1. Update the EXIF infomation from source photo
        if(sourcePhotoPath != null && sourcePhotoPath.length() != 0)
        {
            boolean isSuccessful = true;

            // A version of -1 goes straight to the ExifInterface fallback without calling
            // ImageLib.
            if (ImageUtility.imageLibVersion == -1)
            {
                isSuccessful = false;
            }
            else
            {
                // A nonzero handle from modifyExifDataBegin on the source is passed with the
                // target path to modifyExifDataEnd. A zero handle switches to the fallback.
                int handle = ImageLib.sInstance().modifyExifDataBegin(sourcePhotoPath);
                if (handle != 0)
                {
                    Log.v(TAG, "updateDataFromZoePhotos() - try to copy EXIF. handle = " + handle);
                    ImageLib.sInstance().modifyExifDataEnd(handle, targetPhotoPath);
                }
                else
                {
                    Log.e(TAG, "updateDataFromZoePhotos() - invalid handle. Using old way to copy EXIF");
                    isSuccessful = false;
                }
            } // else

            if (!isSuccessful)
            {
                // The fallback copies only those TAG_ARRAY tags present in the source. If reading
                // fails, the map is null and modifiedExifData leaves the target unchanged.
                final HashMap<String, String> exifMap = PhotoUtils.getExifDataFromPhoto(sourcePhotoPath);
                PhotoUtils.modifiedExifData( targetPhotoPath, exifMap );
            }

            // Get the path of media item
            path = targetPhotoPath;

            // 2. Write the meta data to MediaManager DB
            values = PhotoUtils.getSourcePhotoDBFields(context, sourcePhotoPath);

            // The values hold the source row's dates, orientation, location and bucket id. The
            // file's own name, size and path columns are added during the insert.
            uri = insertIntoMediaManagerProvider(context, path, values);
        } else
        {
            Log.w(TAG, "updateDataFromZoePhotos() - sourcePhotoPath is null");
        }
		return uri;
	}

	/**
	 * Handles a result whose source is a video. Frame targetIndex is saved as a temp JPEG in the
	 * app data folder, EXIF is copied from it to the target, and its GPS tags become decimal
	 * degrees. The video's MediaStore dates plus those coordinates are inserted with the target,
	 * and the temp file is then deleted.
	 */
	private static Uri updateDataFromZoePackage(Context context, final String targetPhotoPath, final ZoePackage zoePackage, int targetIndex )
	{
		Uri uri = null;
		String path = null;
		ContentValues values = null;

		if(targetPhotoPath == null || targetPhotoPath.length() == 0)
		{
			Log.w(TAG, "updateDataFromZoePackage() - targetPhotoPath is null");
			return null;
		}
		if(zoePackage == null)
		{
			Log.w(TAG, "updateDataFromZoePackage() - zoePackage is null");
			return null;
		}


		// 0. Save extracted photo as a temp file
        String tmpFilePath = null;
        // context is used without a null check; every savePhoto caller has already rejected a null
        // context.
        PackageManager pManager = context.getPackageManager();
        String pName = context.getPackageName();
        try {
            PackageInfo pInfo = pManager.getPackageInfo(pName, 0);
            tmpFilePath = pInfo.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "updateDataFromZoePackage() - package name not found, use default path instead");
            // A fixed fallback folder is used when the app's own package cannot be looked up.
            tmpFilePath = "/data/data/com.htc.album";
        }

        // The temp name is the target's base name plus _tmp.jpg inside that folder, e.g.
        // ZOE_0042_3 becomes ZOE_0042_3_tmp.jpg. Different targets therefore get different temp
        // files.
        tmpFilePath = Path.combine( tmpFilePath, Path.getFileNameWithoutExtension(targetPhotoPath) );
        tmpFilePath = tmpFilePath + "_tmp" + ".jpg";
        Log.v(TAG, "updateDataFromZoePackage() - tmp file for Exif = " + tmpFilePath);

        // This temp file is the only EXIF and GPS source for the steps below; step 3 removes it.
        ImageUtility.saveImage( zoePackage.extractPhotoFromVideoInByteArray(targetIndex), tmpFilePath );

        // 1. Update the EXIF infomation from extracted photo
        boolean isSuccessful = true;
        // Stays null on the native path and is read again below for GPS. On the fallback path the
        // same map is reused, so the temp file is read only once.
        HashMap<String, String> exifMap = null;

        if (ImageUtility.imageLibVersion == -1)
        {
            isSuccessful = false;
        }
        else
        {
            // Same native copy as in updateDataFromZoePhotos, but starting from the extracted
            // frame rather than a stored photo.
            int handle = ImageLib.sInstance().modifyExifDataBegin(tmpFilePath);
            if (handle != 0)
            {
                Log.v(TAG, "updateDataFromZoePackage() - try to copy EXIF. handle = " + handle);
                ImageLib.sInstance().modifyExifDataEnd(handle, targetPhotoPath);
            }
            else
            {
                Log.e(TAG, "updateDataFromZoePackage() - invalid handle. Using old way to copy EXIF");
                isSuccessful = false;
            }
        } // else

        if (!isSuccessful)
        {
            exifMap = PhotoUtils.getExifDataFromPhoto(tmpFilePath);
            PhotoUtils.modifiedExifData( targetPhotoPath, exifMap );
        }


        // Get the path of media item
        path = targetPhotoPath;

        // 0.0 means "no location". getSourceVideoDBFields leaves out any coordinate equal to 0.0,
        // so a missing tag adds no column.
        double decLatitude = 0.0d;
        double decLongitude = 0.0d;

        // Read Latitude & Longitude from tmp file
        if (exifMap == null)
            exifMap = PhotoUtils.getExifDataFromPhoto(tmpFilePath);

        // The map is null only when ExifInterface could not read the temp file; both coordinates
        // then stay 0.0.
        if (exifMap != null) {
            String strLatitude = exifMap.get(ExifInterface.TAG_GPS_LATITUDE);
            String strLatitudeRef = exifMap.get(ExifInterface.TAG_GPS_LATITUDE_REF);
            // A missing reference is passed as a space, which convertGPS2Decimal treats as
            // positive. Only S or W flips the sign.
            decLatitude = PhotoUtils.convertGPS2Decimal(strLatitude, strLatitudeRef != null ? strLatitudeRef.charAt(0) : ' ');

            String strLongitude = exifMap.get(ExifInterface.TAG_GPS_LONGITUDE);
            String strLongtitudeRef = exifMap.get(ExifInterface.TAG_GPS_LONGITUDE_REF);
            decLongitude = PhotoUtils.convertGPS2Decimal(strLongitude, strLongtitudeRef != null ? strLongtitudeRef.charAt(0) : ' ');
        }
        else {
        	Log.e(TAG, "updateDataFromZoePackage() - exifMap is null, use default GPS location");
        }


        // 2. Write the meta data to MediaManager DB
        values = PhotoUtils.getSourceVideoDBFields( context, zoePackage.videoPath.getFullPath(), decLatitude, decLongitude );

        // Coordinates are passed into getSourceVideoDBFields because the video query reads only
        // dates from the provider.
        uri = insertIntoMediaManagerProvider(context, path, values);


        // 3. Delete the temp file
        File tmpFile = new File(tmpFilePath);

        // Deletion happens after the insert whatever its result. A failed delete is only logged
        // and leaves the temp file in the app data folder.
        if ( tmpFile.delete() )
            Log.v(TAG, "updateDataFromZoePackage() - tmpFile deleted");
        else
        	Log.e(TAG, "updateDataFromZoePackage() - Failed to delete tmpFile");

		return uri;
	}


    /*-------------------------------------------------
		Name: insertIntoMediaManagerProvider
        Desc: insert media item into MM provider
    -------------------------------------------------*/
	private static Uri insertIntoMediaManagerProvider (Context context, final String fileName, ContentValues source)
	{
		// Adds the file's own columns to the given values and inserts them into the
		// MediaManagerStore images table. Returns the new Uri, or null on any failure.
		Log.v(TAG, "insertIntoMediaManagerProvider '" + fileName + "'");

		String filePath = fileName;
		long fileSize = 0;
		File f = new File(filePath);
		// A missing file is only logged. The size stays 0 and the insert is still attempted.
		if (f.exists())
        {
	        fileSize = f.length();
        }
	    else
	    {
	        Log.e(TAG, "insertIntoMediaManagerProvider() - File '" + fileName + "' does not exist");
	    }

		Uri uri = null;
		ContentValues values = null;
		ContentProviderClient cpc = null;

		try
		{
		    // A non-null source is filled in place, so the caller's ContentValues object receives
		    // these columns too.
		    if(source == null)
		        values = new ContentValues();
		    else
		        values = source;

		    // Title is the name without extension, while the display name below keeps it. For a
		    // result like DSC01_5.jpg they are DSC01_5 and DSC01_5.jpg.
		    String title = Path.getFileNameWithoutExtension(fileName);
		    values.put( "title", title );
		    values.put( "_display_name", Path.getFileName(fileName));
		    values.put( "description", "" );
		    // The bucket display name is the name of the folder that holds the file.
		    values.put( "bucket_display_name", f.getParentFile().getName() );
		    values.put( "_data", filePath );
		    values.put( "_size", Long.valueOf(fileSize));
		    // Always JPEG, which matches what every savePhoto overload writes.
		    values.put( "mime_type", "image/jpeg" );


			Log.v(TAG, "insertIntoMediaManagerProvider() - Path = '" + filePath + "'");
			Log.v(TAG, "insertIntoMediaManagerProvider() - ContentResolver.insert()");

			// Any failure from here on, including a missing provider client, is caught by the
			// Throwable handler below and leaves uri null.
			cpc = context.getContentResolver().acquireUnstableContentProviderClient( MediaManagerStore.Images.EXTERNAL_CONTENT_URI );
			uri = cpc.insert(MediaManagerStore.Images.EXTERNAL_CONTENT_URI, values);

            if (uri != null)
            {
                Log.v(TAG, "insertIntoMediaManagerProvider() - Uri = '" + uri.toString() + "'");

            }
		}
		catch(Throwable t)
		{
			Log.e(TAG, "insertIntoMediaManagerProvider() - failed", t);
		} finally
        {
            // Released in finally so the client is given back even when insert throws.
            if (cpc != null) {
                cpc.release();
            }
        }

    	Log.v(TAG, "insertIntoMediaManagerProvider() - end");
		return uri;
	}


    /**
     * Reads date taken, date modified, orientation, latitude, longitude and bucket id from the
     * MediaStore image row whose DATA matches srcfileName. Returns an empty ContentValues when
     * nothing matches, or null if the client or the query throws before values is created.
     */
    public static ContentValues getSourcePhotoDBFields(Context context, final String srcfileName)
    {
		Uri imgUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		// With LIKE, underscore and percent in the path act as wildcards, so more than one row can
		// match. In that case the loop lets the last row in ascending DATA order win.
		String img_selection = MediaStore.Images.Media.DATA + " LIKE ?";
		String[] img_selectionArgs = { srcfileName };

		Cursor cursorImage = null;
		long takenTime = 0;
		long modifyTime = 0;
		int orientation = 0;
		int bucketID = 0;
		double latitude = 0.0;
		double longitude = 0.0;
		ContentValues values = null;

		ContentProviderClient cpc = null;
        Exception exception = null;
		try
		{
			cpc = context.getContentResolver().acquireUnstableContentProviderClient( imgUri );
			cursorImage = cpc.query( imgUri,
					  new String[]{
									MediaStore.Images.Media.DATA,
									MediaStore.Images.Media.DATE_TAKEN,
									MediaStore.Images.Media.DATE_MODIFIED,
									MediaStore.Images.Media.BUCKET_ID,
									MediaStore.Images.Media.ORIENTATION,
									MediaStore.Images.Media.LATITUDE,
									MediaStore.Images.Media.LONGITUDE
								  },
					  img_selection,
					  img_selectionArgs,
					  MediaStore.Images.Media.DATA + " ASC" );

			values = new ContentValues();

			if ( cursorImage != null && cursorImage.getCount() > 0 ) {

				while ( cursorImage.moveToNext() ) {

					// A column index of -1 means the cursor lacks that column, so the key is left
					// out of values instead of throwing.
					if ( cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN) != -1 ) {
						takenTime = cursorImage.getLong( cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN) );
						values.put(MediaStore.Images.Media.DATE_TAKEN, takenTime );
					}

					if ( cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED) != -1 ) {
						modifyTime = cursorImage.getLong( cursorImage.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED) );
						values.put(MediaStore.Images.Media.DATE_MODIFIED, modifyTime );
					}

					// These dates only serve the log lines. A missing column logs 0, shown as the
					// epoch.
					Date dateTakenTime = new Date(takenTime);
					Date dateModifyTime = new Date(modifyTime);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Log.v(TAG, "getSourcePhotoDBFields() - takenTime = " + takenTime + " => "+formatter.format(dateTakenTime).toString());
					Log.v(TAG, "getSourcePhotoDBFields() - modifyTime = " + modifyTime + " => "+formatter.format(dateModifyTime).toString());

					if ( cursorImage.getColumnIndex(MediaStore.Images.Media.ORIENTATION) != -1 ) {
						orientation = cursorImage.getInt( cursorImage.getColumnIndex(MediaStore.Images.Media.ORIENTATION) );
						values.put(MediaStore.Images.Media.ORIENTATION, orientation);
					}

					if ( cursorImage.getColumnIndex(MediaStore.Images.Media.LATITUDE) != -1 ) {
						latitude = cursorImage.getDouble( cursorImage.getColumnIndex(MediaStore.Images.Media.LATITUDE) );
						values.put(MediaStore.Images.Media.LATITUDE, latitude);
					}

					if ( cursorImage.getColumnIndex(MediaStore.Images.Media.LONGITUDE) != -1 ) {
						longitude = cursorImage.getDouble( cursorImage.getColumnIndex(MediaStore.Images.Media.LONGITUDE) );
						values.put(MediaStore.Images.Media.LONGITUDE, longitude);
					}

					if ( cursorImage.getColumnIndex(MediaStore.Images.Media.BUCKET_ID) != -1 ) {
						bucketID = cursorImage.getInt( cursorImage.getColumnIndex(MediaStore.Images.Media.BUCKET_ID) );
						values.put(MediaStore.Images.Media.BUCKET_ID, bucketID);
					}
					Log.v(TAG, "getSourcePhotoDBFields() - orientation:" + orientation + ",latitude:" + latitude + ",longitude:" + longitude + ",bucketID:" + bucketID);
				}
			}

		} catch(Exception ex) {
            exception = ex;
		} finally {
			if ( exception != null )
				Log.e(TAG, "getSourcePhotoDBFields() - Error occurs", exception);

			if (cursorImage != null) {
				cursorImage.close();
				cursorImage = null;
			}

			if (cpc != null) {
				cpc.release();
				cpc = null;
			}
		}
		return values;
    }


    /**
     * Reads date taken and date modified from the MediaStore video row matching srcfileName and
     * adds the given coordinates. Like the photo version, it returns an empty ContentValues when
     * nothing matches, or null on an early exception.
     */
    public static ContentValues getSourceVideoDBFields(Context context
    												, final String srcfileName, double latitude, double longitude)
    {
		Uri imgUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		// The same LIKE matching as getSourcePhotoDBFields, so wildcard characters in the path can
		// match several rows.
		String img_selection = MediaStore.Video.Media.DATA + " LIKE ?";
		String[] img_selectionArgs = { srcfileName };

		Cursor cursorVideo = null;
		long takenTime = 0;
		long modifyTime = 0;
		ContentValues values = null;

		ContentProviderClient cpc = null;
		Exception exception = null;
		try
		{
			cpc = context.getContentResolver().acquireUnstableContentProviderClient( imgUri );
			cursorVideo = cpc.query( imgUri,
					  new String[]{
									MediaStore.Video.Media.DATA,
									MediaStore.Video.Media.DATE_TAKEN,
									MediaStore.Video.Media.DATE_MODIFIED,
								  },
					  img_selection,
					  img_selectionArgs,
					  MediaStore.Images.Media.DATA + " ASC" );

			values = new ContentValues();

			if ( cursorVideo != null && cursorVideo.getCount() > 0 ) {

				while ( cursorVideo.moveToNext() ) {

					if ( cursorVideo.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN) != -1 ) {
						takenTime = cursorVideo.getLong( cursorVideo.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN) );
						values.put(MediaStore.Video.Media.DATE_TAKEN, takenTime );
					}

					if ( cursorVideo.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED) != -1 ) {
						modifyTime = cursorVideo.getLong( cursorVideo.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED) );
						values.put(MediaStore.Video.Media.DATE_MODIFIED, modifyTime );
					}

					Date dateTakenTime = new Date(takenTime);
					Date dateModifyTime = new Date(modifyTime);
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Log.v(TAG, "getSourceVideoDBFields() - takenTime = " + takenTime + " => "+formatter.format(dateTakenTime).toString());
					Log.v(TAG, "getSourceVideoDBFields() - modifyTime = " + modifyTime + " => "+formatter.format(dateModifyTime).toString());

					// Coordinates come from the arguments, not the row. They are added only when
					// at least one row matched and only when nonzero, so a true 0.0 position is
					// dropped.
					if ( latitude != 0.0d ) {
						values.put(MediaStore.Video.Media.LATITUDE, latitude);
					}

					if ( longitude != 0.0d ) {
						values.put(MediaStore.Video.Media.LONGITUDE, longitude);
					}

					Log.v(TAG, "getSourceVideoDBFields() - latitude:" + latitude + ",longitude:" + longitude);
				}
			}

		} catch(Exception ex) {
			exception = ex;
		} finally {
			if ( exception != null )
				Log.e(TAG, "getSourceVideoDBFields() - Error occurs", exception);

			if (cursorVideo != null) {
				cursorVideo.close();
				cursorVideo = null;
			}

			if (cpc != null) {
				cpc.release();
				cpc = null;
			}
		}
		return values;
    }


	/**
	 * Sets every map entry as an EXIF attribute on the file at path, then writes them all with a
	 * single saveAttributes. Null arguments return without a change. Errors are printed and not
	 * passed on.
	 */
	public static void modifiedExifData(String path, HashMap<String, String> map) {
		ExifInterface exif = null;

		if (path == null || map == null) {
			Log.w(TAG, "modifiedExifData() - input is null.");
			return;
		}

		try {
			exif = new ExifInterface(path);
			Set<Map.Entry<String, String>> set = map.entrySet();
			Iterator<Map.Entry<String, String>> itr = set.iterator();
			while (itr.hasNext())
			{
				Map.Entry<String, String> ent = itr.next();
				exif.setAttribute(ent.getKey(), ent.getValue());
			}
			exif.saveAttributes();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the TAG_ARRAY tags that have a value in the file at path; absent tags are left out
	 * rather than stored as null. A null path or an IOException returns null, and callers treat
	 * that as "no EXIF".
	 */
	public static HashMap<String, String> getExifDataFromPhoto(String path) {
		ExifInterface exif = null;
		HashMap<String, String> retMap = null;

		if (path == null) {
			Log.w(TAG, "getExifData() - path is null.");
			return retMap;
		}

		retMap = new HashMap<String, String>(TAG_ARRAY.length);

		try {
			exif = new ExifInterface(path);

			for (String tag : TAG_ARRAY) {
				String value = exif.getAttribute(tag);
				if (value != null) {
					retMap.put(tag, value);
					Log.v(TAG, "getExifData() - " + tag + " = " + value);
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			retMap = null;
		}
		return retMap;
	}


	/**
	 * Reports the path chosen by the most recent savePhoto call on any thread. It is null if that
	 * call failed before naming.
	 */
	public static String getFullFilePath() {
		return m_FullFilePath;
	}


	// In GPS Info, we get it as "1/1,30/1,124/320"
	// It shall be transform to Decimal Degree like "25.15"
	public static double convertGPS2Decimal (String coordinate, char ref) {
		// Converts an EXIF degree, minute, second string of three rationals to signed decimal
		// degrees. Example: 25/1,9/1,0/1 gives 25 + 9/60 + 0 = 25.15 with ref N, and -25.15 with
		// ref S.
		double decResult = 0;
		double degree; double minute = 0; double seconds = 0;

		try {
			// Null or empty input yields 0 whatever the ref, which callers read as "no location".
			if (coordinate == null || coordinate.isEmpty()) {
				degree = minute = seconds = 0;
			} else {
				// Fewer than three comma parts, or a part without a slash, throws inside the try.
				// The result then stays 0.
				String[] strDegMinSec = coordinate.split(",");
				String[] strDevidendDevisor = strDegMinSec[0].split("/");
				degree = Double.parseDouble(strDevidendDevisor[0]) / Double.parseDouble(strDevidendDevisor[1]);

				strDevidendDevisor = strDegMinSec[1].split("/");
				minute = Double.parseDouble(strDevidendDevisor[0]) / Double.parseDouble(strDevidendDevisor[1]);

				strDevidendDevisor = strDegMinSec[2].split("/");
				seconds = Double.parseDouble(strDevidendDevisor[0]) / Double.parseDouble(strDevidendDevisor[1]);
			}

			// Minutes count 1/60 of a degree and seconds 1/3600. Example: 1/1,30/1,0/1 gives 1 +
			// 0.5 = 1.5.
			decResult = degree + (minute / 60 + seconds / 3600);
			// Only uppercase S and W negate; any other character, including the space used for a
			// missing ref, keeps the value positive.
			if (ref == 'S' || ref == 'W')
				decResult = decResult * -1;

			Log.v(TAG, "convertGPS2Decimal() - degree = " + degree + ", minute = " + minute + ", seconds = " + seconds + ", decimal_result = " + decResult);
		} catch (Exception ex) {
			Log.e(TAG, "convertGPS2Decimal() - error occurred", ex);
		}

		return decResult;
	}
}
