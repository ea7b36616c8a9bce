/*
 * Resolves image and profile data for sharing. It maps a derived image path back to an original
 * file when that file exists on disk, and looks up a media file path from a content URI. It also
 * reads the device owner's profile row to build a display name and a thumbnail bitmap: getProfile
 * passes the row's photo URI string to the private thumbnail loader, which opens it through the
 * content resolver and decodes it. All methods are static and hold no state between calls.
 */
package com.htc.duoshare.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ContentHelper{
	
	/**
	 * Drops the last "_"-separated segment and re-attaches the extension found after the last ".",
	 * returning that path only if such a file exists; otherwise the input is returned unchanged.
	 * Example: "/a/b_c_x.jpg" gives extension "jpg" and segments "/a/b", "c", "x.jpg", so the
	 * candidate is "/a/b_c.jpg". With no "_" in the path the loop runs zero times and the
	 * candidate is just ".jpg". Null input returns null.
	 */
	public static String getOriDuoImagePath(String duoPath){
		String oriPath=duoPath;
		if(duoPath!=null){
			String[] temp=duoPath.split("\\.");
			String imgExt="";
			if(temp.length>0){
				imgExt=temp[temp.length-1];
				temp=duoPath.split("_");
				if(temp.length>0){
					oriPath="";
					for(int i=0; i<temp.length-1; i++){
						if(i!=temp.length-2){
							oriPath+=temp[i]+"_";
						}else{
							oriPath+=temp[i];
						}
					}
					oriPath+="."+imgExt;
					File imgFile = new File(oriPath);
					
					// An existing file without the last "_" suffix is the original image
					if(imgFile.exists()){
						return oriPath;
					}
				}
			}
		}
		return duoPath;
	}
	/**
	 * Returns the DATA column of the first row the URI resolves to. The cursor comes from
	 * managedQuery, which leaves its lifecycle to the activity, and it is not closed here.
	 */
	public static String getMediaPath(Activity activity, Uri uri ){
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = activity.managedQuery( uri, proj, null, null, null );
		cursor.moveToFirst();
		String path = cursor.getString( cursor.getColumnIndex(MediaStore.Images.Media.DATA));
		return path;
	}
	
	/**
	 * The string is parsed as a URI only on Honeycomb or later; on older releases the URI stays
	 * null and null is returned at once. A missing file is printed and yields null, and a failed
	 * decode also gives null.
	 */
	private static Bitmap loadContactPhotoThumbnail(Context ctx, String photoData) {
        // Creates an asset file descriptor for the thumbnail file.
        AssetFileDescriptor afd = null;
        // try-catch block for file not found
        Bitmap bp=null;
        try {
            // Creates a holder for the URI.
            Uri thumbUri=null;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
                thumbUri = Uri.parse(photoData);
            }
            if(thumbUri==null){
               return bp;
            }
            /*
             * Retrieves a file descriptor from the URI. The "r" parameter
             * specifies read-only access.
             */
            afd = ctx.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
            FileDescriptor fd= afd.getFileDescriptor();
            if(fd!=null){
                bp=BitmapFactory.decodeFileDescriptor(fd, null, null);
            }
            // Returning inside try still runs the finally block, so the descriptor is closed
            // before the bitmap reaches the caller.
            return bp;
        } catch(FileNotFoundException e) {
        	e.printStackTrace();
        }finally{
        	// afd is non-null only after a successful open, so the close runs for every path that
        	// opened a descriptor.
        	if(afd!=null){
        		try {
					afd.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
        	}
        }
        return bp;
    }
	
	/**
	 * Holder for the owner's thumbnail and name; either field can be null.
	 */
	public static class SimpleProfile{
		public Bitmap thumbnail;
		public String displayName;
	}
	/**
	 * Fills the holder only when the profile query returns exactly one row; otherwise both fields
	 * stay null. The thumbnail is loaded only when that row has a thumbnail URI.
	 */
	public static SimpleProfile getProfile(Context ctx){
		final SimpleProfile selfProfile = new SimpleProfile();
		 // Get content resolver instance
        ContentResolver contentResolver = ctx.getContentResolver();
        // Get the user's profile
        Cursor profile = contentResolver.query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);

        int count=profile.getCount();
        profile.moveToFirst();
        int position=profile.getPosition();
        
        if(count==1&& position==0){
        	//Get photo thumbnail
        	int columnIdx = profile.getColumnIndex(ContactsContract.Profile.PHOTO_THUMBNAIL_URI);
        	String photoData = profile.getString(columnIdx);
        	if(photoData!=null){
        		selfProfile.thumbnail = loadContactPhotoThumbnail(ctx, photoData);
        	}
        	
        	//Get Display Name
        	columnIdx = profile.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME);
        	selfProfile.displayName = profile.getString(columnIdx);
        }
        // Do not forget to close, if not a JNI ref leak will occur
        profile.close();
        return selfProfile;
	}
}
