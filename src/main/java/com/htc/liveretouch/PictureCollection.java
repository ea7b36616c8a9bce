/*
 * Builds and checks the list of image paths that make up one capture set, either given directly or
 * found by querying the media store for images whose path starts with a folder plus a name prefix.
 * The no-argument retrieveImageSet parses the first known path into folder, prefix and type, then
 * requeries the whole set from those and recomputes the must-have index. checkImagesExistence then
 * confirms each listed file is on disk. The fields are public shared state, so m_AllFilePath and
 * m_MustHaveFilePath must be set before retrieval, and a later query replaces the list.
 */
package com.htc.liveretouch;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PictureCollection
{
	public List<String> m_ValidFilePath;
	public Uri m_ResultUri;
	public List<String> m_AllFilePath;
	public ZoePackage m_ZoePackage;
	public String m_MustHaveFilePath;
	public String m_Prefix;
	public String m_Folder;
	public String m_Type;
	
	public Activity m_MainActivity = null;
	/**
	 * Position of the must-have path in m_AllFilePath, or -1 while unknown; getMustHaveIndex
	 * caches its search result here.
	 */
	public int m_MustHaveIndex = -1;
	/**
	 * When false, the paths did not come from files, so getMustHaveIndex skips its search and
	 * checkImagesExistence passes without checking.
	 */
	public boolean isSourceByPath = true;
	
	
	public PictureCollection(Activity mainActvity)
	{
		m_MainActivity = mainActvity;
	}
	
	public void analyzePathForProperties()
	{
		// Only the first path is parsed, so the list must be non-empty; retrieveImageSet() checks
		// this before calling.
		String aFilePath = m_AllFilePath.get(0);
		String sTitle = Path.getFileNameWithoutExtension(aFilePath);
		// The prefix is the first nine characters of the file name, e.g. "IMAG0042_BURST003" gives
		// "IMAG0042_"; a shorter name makes substring throw.
		int iPrefixLength = 9;
		m_Prefix = sTitle.substring(0, iPrefixLength);
		m_Folder = Path.getDirectoryPath(aFilePath);
		// BURST is tested first, so a name holding both markers is typed BURSTSHOT.
		if ( sTitle.contains("BURST") )
		{
			m_Type = "BURSTSHOT";
		}
		else if ( sTitle.contains("ZOE") )
		{
			m_Type = "ZOESHOT";
		}
		else 
		{
			Log.e("PictureCollection", "Can not recognize the collection type of images(neither burst and zoe)");
			m_Type = "";
		}
	}
	
	public int getMustHaveIndex()
	{
		// Searches only while nothing is cached, so a miss (-1) is searched again on every call;
		// matching is by substring, and the first path containing the must-have path wins.
		if  (m_MustHaveIndex < 0 && isSourceByPath )
		{
			m_MustHaveIndex =-1;
			for (int i=0 ; i< m_AllFilePath.size(); i++)
			{
				if (m_AllFilePath.get(i).contains(m_MustHaveFilePath))
				{
					m_MustHaveIndex = i;
					break;
				}
			}
			Log.v("PictureCollection", "getMustHaveIndex() - " +
					"index of mustHave among all files is " + m_MustHaveIndex);
		}
		return m_MustHaveIndex;
	}
	
	public void retrieveImageSet()
	{
		// On an empty list, parsing is skipped and folder and prefix keep any earlier values, or
		// stay null and fail the next check.
		if (m_AllFilePath!= null && m_AllFilePath.size()>0 )
		{
			analyzePathForProperties();
		}
		else
		{
			Log.w("PictureCollection", "retrieveImageSet() - m_AllFilePath is null or size = 0, skip path parsing");
		}
		
		if ( m_Folder != null && m_Prefix != null && m_Folder.length() > 0 && m_Prefix.length() > 0 )
		{
			retrieveImageSet(m_Folder, m_Prefix);
		}
		else
		{
			Log.e("PictureCollection", "retrieveImageSet() - m_Prefix/m_Folder is null or length = 0, skip retrieving image set");
		}
	}
	
	//operation of retrieve
	public void retrieveImageSet(String i_Folder, String i_Prefix)
	{
		// Replaces the list outright; unlike getMustHaveIndex, this index needs an exact match,
		// and a null result gives -1.
		m_AllFilePath = retrieveImageSet(m_MainActivity, i_Folder, i_Prefix);
		m_MustHaveIndex = (m_AllFilePath != null) ? m_AllFilePath.indexOf(m_MustHaveFilePath)  : -1;
	}
	
	public static List<String> retrieveImageSet(Activity i_MainAcitivy,String i_Folder, String i_Prefix)
	{
		Log.v("PictureCollection", "retrieveImageSet() - path =" + i_Folder + " prefix=" + i_Prefix + " - start");
		
		//results are sorted by file path in ASC
		final String keySeq = MediaStore.Images.Media.DATA;
		
		String sFlagIsFavorite = "favorite";
		
		// Keeps rows whose path matches the pattern and whose favorite column has bit 16 or bit 64
		// set; the path is bound as an argument, not spliced into the SQL.
		final String whereClause = "_data LIKE ?" + " AND "+"((" + sFlagIsFavorite +" & 16) = 16"+" OR " +"("+sFlagIsFavorite +" & 64) = 64"+")";
		// The trailing % makes LIKE match any path beginning with folder/prefix.
		final String selectionArgs_1[] ={Path.combine(i_Folder, i_Prefix) +"%"};
		final String[] IMAGE_PROJECTION = {
	        MediaStore.Images.Media.DATA,
	        MediaStore.Images.Media.DATE_TAKEN,
	        MediaStore.Images.Media.DATA,
		};
		Cursor cursorImage = null;
		ContentProviderClient mPreviousMetaData = null;
		List<String> AllFilePath = null;
		// Returns null if acquiring the client or the query throws before the list exists, an
		// empty list when no row matches, and the rows read so far if iteration fails midway.
		try {
			mPreviousMetaData = i_MainAcitivy.getContentResolver().acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			cursorImage = mPreviousMetaData.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,whereClause,selectionArgs_1, keySeq+" ASC");
			AllFilePath = new ArrayList<String>();
			if (cursorImage != null && cursorImage.getCount() > 0  )
	 		{
	 			while ( cursorImage.moveToNext() )
	 			{
	 				String EachPath = cursorImage.getString(cursorImage.getColumnIndex(MediaStore.Images.Media.DATA));
	 				AllFilePath.add(EachPath);
	 				Log.v("PictureCollection", "retrieveImageSet() - full path = "+EachPath);
	 			}
	 		}	
		}
		catch (Exception eInner) 
		{
			Log.e("PictureCollection", "retrieveImageSet() - failed", eInner);
		}
		finally{
			// Cursor and client are released on every path out, including after an exception.
			if (cursorImage!=null)
			{
				cursorImage.close();
			}
			if (mPreviousMetaData != null) 
			{
  	 		 	   mPreviousMetaData.release();
	        }
		}
		
		Log.v("PictureCollection", "retrieveImageSet() - end");
		return AllFilePath;
	}
	
	//validate the image collection
	public boolean checkImagesExistence() 
	{
		Log.v("PictureCollection", "checkImagesExistence() - start");
		if (!isSourceByPath) 
		{
			Log.v("PictureCollection", "checkImagesExistence() - source wasn't sent by file path, skip existence check");
			return true;
		}
		else if (m_AllFilePath != null) 
		{
			// Stops at the first missing file; an empty list passes.
			for (int i = 0; i < m_AllFilePath.size(); i++) 
			{
				File f = new File(m_AllFilePath.get(i));
				if (!f.exists()) 
				{
					Log.w("PictureCollection", "checkImagesExistence() - file:" + f.getPath() + " doesn't exist");
					return false;
				}
			}
		}
		else
		{
			Log.e("PictureCollection", "checkImagesExistence() - m_AllFilePath is null");
			return false;
		}
		Log.v("PictureCollection", "checkImagesExistence() - end");
		return true;
	}
}
