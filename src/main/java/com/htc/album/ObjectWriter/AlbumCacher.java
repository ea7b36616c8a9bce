/*
 * Saves lists of ObjectFormatter objects as text files in the app's private files directory and
 * reads them back. writeCache writes a "VERSION:" header, an extra "MAXCOUNT:" line for extension
 * 7, then one formatted line per non-null object. readCache checks that header, can drop files
 * written by an older version, reports MAXCOUNT through IFileCacheHeader, and rebuilds objects
 * through getListObjectFormatterInstance. File names join service, UID and a suffix from
 * getCacheType. Before a new file is created, checkCacheListCountStatus deletes the least recently
 * modified file with that suffix once the limit is reached. readCache and writeCache are
 * synchronized on the class.
 */
package com.htc.album.ObjectWriter;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.tags.TagsCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class AlbumCacher {
    // File name suffix per cache type, indexed by szExtension
    protected static String[] getCacheType = {
        "local",
        "timeline",
        "tag",
        "picker_local",
        "picker_timeline",
        "picker_tag",
        ".flist",
        ".pflist",
        ".eflist",
    };
    
    // Maximum number of cache files kept per cache type, indexed by szExtension
    protected static int[] getCacheMaxSize = {
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
        };
    
    /**
     * @return true, exist, false otherwise
     */
    public static boolean isFileCacheExist(Context context, String szService,String szUID,int szExtension){
        
        // Starts true, so a null context or UID reports the file as existing; only a
        // FileNotFoundException from opening it turns the result false.
        boolean bResult = true;
        FileInputStream fileIS = null;;
        
        if (context == null || szUID == null) {
            return bResult;
        }
        
        // szExtension must be 0..8 or the array lookup throws. Example: "local", "42", 6 gives
        // "local_42.flist".
        String szFileName = getFileCacheName(szService, szUID, szExtension);
        
        try {
            fileIS = context.openFileInput(szFileName);
            
        } catch (FileNotFoundException ex) {
            bResult = false;
            if (Constants.DEBUG)
                Log.sd("AlbumCacher", "[HTCAlbum][AlbumCacher][isFileCacheExist] FileNotFoundException: " + szFileName);
        } 
        // The stream is opened only to test that the file exists, so it is closed at once.
        if (fileIS != null) {
            try {
                fileIS.close();
            } catch (IOException ioe) {
                if (Constants.DEBUG)
                    Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][isFileCacheExist] IOException: " + ioe);
            }
        }
        return bResult;
    }
    
    
    /**
     * Passes a limit of -1, which the overload treats as "write every object".
     */
    public synchronized static void writeCache(Context context, String szService,
            String szUID, List<? extends ObjectFormatter> objList, int szExtension,
            int version) {
        writeCache(context, szService, szUID, objList, szExtension, version, -1);
    }

    public synchronized static void writeCache(Context context, String szService,
            String szUID, List<? extends ObjectFormatter> objList, int szExtension,
            int version, int limits) {
        
        if (context == null || szUID == null || objList == null) {
            if (Constants.DEBUG)
                Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache]: invalid param");
            return;
        }
        
        FileOutputStream fileOS = null;
        String szFileName = getFileCacheName(szService, szUID, szExtension);
        // Eviction runs only when the file is new, because overwriting an existing file does not
        // add to the count for this suffix.
        boolean isFileCacheExist = isFileCacheExist(context, szService, szUID, szExtension);
        
        if(!isFileCacheExist) {
            //[NOTE] When file cache's quantity over than default max quantity. Delete oldest file to fit it.  
            checkCacheListCountStatus(context, szExtension);
        }

        try {
            // The default private mode replaces an existing file, so each write rewrites the whole
            // cache.
            fileOS = context.openFileOutput(szFileName, Context.MODE_PRIVATE);
            
            ObjectFormatter subObject;
            // 1. write header first
            StringBuffer sb = new StringBuffer("VERSION:");
            sb.append(version);
            // Bytes use the platform default charset, which is the same charset the
            // InputStreamReader in readCache decodes with.
            fileOS.write(sb.toString().getBytes());
            
            int nSize = objList.size();
            int nCount = nSize;
            
            // MAXCOUNT records the full list size before the limit below is applied. Example: 250
            // objects with limits 199 give "MAXCOUNT:250" followed by 199 record lines.
            if (7 == szExtension) {
                // Write Version && Count into video flow cache file.
                fileOS.write('\n');
                StringBuffer sb1 = new StringBuffer("MAXCOUNT:");
                sb1.append(nCount);
                fileOS.write(sb1.toString().getBytes());
            }
            
            // A limit of zero or less means no limit.
            if(limits > 0 && nCount > limits)
                nCount = limits;

            // 2. write body per object
            for( int nIndex=0 ; nCount > nIndex ; nIndex++ ){
                subObject = objList.get(nIndex);
                if (subObject == null) {
                    if (Constants.DEBUG)
                        Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache]: Null object");
                    // Skipped nulls are not replaced, so the file can hold fewer records than
                    // nCount.
                    continue; // ignore this object
                }
                // The newline goes before each record rather than after it, so the file has no
                // trailing newline and each readLine in readCache returns exactly one record.
                fileOS.write('\n'); // bytes terminator
                fileOS.write(subObject.toFormatedString().getBytes());
            }
            
            // Setting the stream to null lets the close block below run only when an exception
            // left the stream open.
            fileOS.close();
            fileOS = null;
            
        } catch (Exception e) {
            if (Constants.DEBUG)
                Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache] Exception: " + e);
        }
        
        if (fileOS != null) {
            try {
                fileOS.close();
            } catch (IOException ioe) {
                if (Constants.DEBUG)
                    Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][writeCache] IOException: " + ioe);
            }
        }
    }
    

    /**
     * readCache calls this with the MAXCOUNT value of an extension-7 file, before any records are
     * parsed.
     */
    public interface IFileCacheHeader{
        public void onMaxCount(int size);
    }
    
    /**
     * Keeps data from files written by older versions and passes no header callback.
     */
    public synchronized static List<? extends ObjectFormatter> readCache(Context context, String szService,
            String szUID, int szExtension, int version) {
        
        return readCache(context, szService,
                szUID, szExtension, version, false, null);
    }
    
    /**
     * Returns null when the file is missing, the header is bad, an older version is dropped, the
     * extension is not 6 to 8, or any exception occurs. Otherwise it returns one object per line
     * after the header.
     */
    public synchronized static List<? extends ObjectFormatter> readCache(Context context, String szService,
                                                             String szUID, int szExtension, int version, boolean dropOldVersion, IFileCacheHeader cacheHeader) {

        if (context == null || szUID == null) {
            if (Constants.DEBUG)
                Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: invalid param");
            return null;
        }

        FileInputStream fileIS = null;
        String szFileName = getFileCacheName(szService, szUID, szExtension);

        List<ObjectFormatter> outList = null;
        BufferedReader in = null;
        
        try {
            fileIS = context.openFileInput(szFileName);
            in = new BufferedReader(new InputStreamReader(fileIS));

            String temp = in.readLine();

            // An empty file returns null here, just as a wrong first line does.
            if (temp == null || !temp.startsWith("VERSION:")) {
                //First line, expect version tag
                if(Constants.DEBUG) {
                    Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: Wrong Header");
                }
                in.close();
                return null;
            }

            // A non-numeric version makes parseInt throw, and the generic catch below turns that
            // into a null result.
            int fileVer = Integer.parseInt(temp.substring("VERSION:".length(), temp.length()));
            int currentVer = version;
            boolean isVersionChange = false;
            
            // Only a file older than the requested version counts as a change; a file with a newer
            // version is read as is.
            if(fileVer<currentVer){
                isVersionChange = true;
                if(Constants.DEBUG)
                    Log.w2("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: Version Change "+fileVer+":"+currentVer);
            }
            
            // Drop existing cache and force re-read from DB
            if (isVersionChange && dropOldVersion) {
                Log.w2("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache]: Drop existing file cache, cause of upgrade from version: ",fileVer, " , to version: ", version, " , cache name: " , szFileName);
                in.close();
                
                return null;
            }
            
            //read second line, expect MaxCount tag
            if(7 == szExtension) {
                String maxCountTag = in.readLine();

                // The second line is consumed even when it lacks the tag, so it never becomes a
                // record.
                if (maxCountTag != null && maxCountTag.startsWith("MAXCOUNT:")) {
                    int maxCount = Integer.parseInt(maxCountTag.substring("MAXCOUNT:".length(), maxCountTag.length()));
                    
                    if(cacheHeader != null) {
                        cacheHeader.onMaxCount(maxCount);
                    }
                }
            }
            
            List<String> listContent = new ArrayList<String>();
            // Every remaining line becomes a record, including empty ones.
            while ((temp = in.readLine()) != null) {
                listContent.add(temp);
            }
            
            int size = listContent.size();
            // Only extensions 6, 7 and 8 (events) yield instances; any other extension makes the result null.
            outList = getListObjectFormatterInstance(context, size, szService, szExtension);
            if (outList != null) { //outList will be null if param not valid.
                ObjectFormatter listMember;
                for (int i = 0; i < size; i++) {
                    listMember = outList.get(i);
                    // Each object parses its own line and gets both version numbers, so it can
                    // adjust data written under an older format.
                    listMember.readFrom(isVersionChange, currentVer, fileVer, listContent.get(i));
                }
            }

            in.close();
            in = null;
            fileIS.close();
            fileIS = null;
        } catch (FileNotFoundException ex) {
            if (Constants.DEBUG)
                Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] FileNotFoundException: " + szFileName);
        } catch (Exception e) {
            if (Constants.DEBUG)
                Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] Exception: " + e);
            // Objects already parsed before the failure are discarded.
            outList = null;
        }

        if (in != null) {
            try {
                in.close();
            } catch (IOException ioe) {
                if (Constants.DEBUG)
                    Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] IOException 1: " + ioe);
            }
        }
        if (fileIS != null) {
            try {
                fileIS.close();
            } catch (IOException ioe) {
                if (Constants.DEBUG)
                    Log.w("AlbumCacher", "[HTCAlbum][AlbumCacher][readCache] IOException 2: " + ioe);
            }
        }
        return outList;
    }

    /**
     * Builds size empty objects of one class for readCache to fill. Example: type 8 always gives
     * TimelineCollection. Type 6 with service "tag" gives TagsCollection, and type 6 with "local"
     * gives AlbumCollection.
     */
    private static List<ObjectFormatter> getListObjectFormatterInstance(Context context, int size, String service, int type) {
        List<ObjectFormatter> outList = new ArrayList<ObjectFormatter>(size);
        
        switch (type) {
        case 6:
        case 7:
        case 8:
            
            ObjectFormatter collection;
            for (int i = 0; i < size; i++) {
                // Because && binds tighter than ||, type 8 picks timeline objects regardless of
                // service, and a null service falls through to AlbumCollection.
                if (8 == type || null != service && (service.equals("timeline") || service.equals("picker_timeline"))) {
                    collection = new TimelineCollection(context);
                }
                else if (null != service && (service.equals("tag") || service.equals("picker_tag"))) {
                    collection = new TagsCollection(context);
                }
                else {
                    collection = new AlbumCollection(context);
                }
                outList.add(collection);
            }
            break;
            
        default:
            if(Constants.DEBUG)
                Log.w("AlbumCacher", "[AlbumCacher][getListObjectFormatterInstance] Undefine type, can't get instance: "+type);
            outList = null;
            break;
        }
        return outList;
    }
    
    /**
     * No separator goes before the suffix. Example: service "timeline", UID "7" and extension 1
     * give "timeline_7timeline". A null service appends as "null".
     */
    private static String getFileCacheName(String szService, String szUID, int szExtension) {
        StringBuffer sbFile = new StringBuffer(24);
        sbFile.append(szService).append('_').append(szUID).append(getCacheType[szExtension]);
        
        return sbFile.toString();
    }
    
    /**
     * Deletes at most one file per call, the one with the oldest lastModified, and only when the
     * count has reached the limit. Example: with 10 files and a limit of 10, one is deleted, so
     * after the new write there are 10 again.
     */
    private static void  checkCacheListCountStatus(Context context, final int szExtension) {
        if (null == context) {
            if (Constants.DEBUG)
                Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] context is null...");
            return;
        }
        
        File fileCacheDir = context.getFilesDir();
        if (null == fileCacheDir) {
            if (Constants.DEBUG)
                Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] fileCacheDir is null...");
            return;
        }
        
        if (Constants.DEBUG)
            Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] fileCacheDir : "+fileCacheDir.getAbsolutePath());
        
        final String strRootPath = fileCacheDir.getAbsolutePath();
        //get specific cache by extension name.
        FilenameFilter objFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                boolean result = false;
                if (filename == null) {
                    return result;
                }
                
                // With endsWith matching, a suffix such as "local" also matches names ending in
                // "picker_local", so those files are counted together.
                result = filename.endsWith(getCacheType[szExtension]) ? true : false;
                
                return result;
            }
          };
          
          int     maxCacheSize = getCacheMaxSize[szExtension];
          String  arrFileCacheList[] = fileCacheDir.list(objFilter);
          
          //check if total count over than default max list count.
          if ( (null != arrFileCacheList) && (arrFileCacheList.length >= maxCacheSize) ) {
              
              File oldestFile = null;
              String strFileName;
              File objTempFile;
              for (int i = 0 ; i < arrFileCacheList.length ; i++) {
                  strFileName = arrFileCacheList[i];
                  objTempFile = new File(strRootPath+"/"+strFileName);
                  if (null == oldestFile) {
                      oldestFile = objTempFile;
                      continue ;
                  }
                  
                  // The strict comparison keeps the earlier-listed file when two files share a
                  // timestamp.
                  if (oldestFile.lastModified() > objTempFile.lastModified()) {
                      oldestFile = objTempFile;
                  }
              }
              if (null != oldestFile) {
                  boolean result = oldestFile.delete();
                  if (Constants.DEBUG)
                      Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] delete cache result : "+result);
              } else {
                  if (Constants.DEBUG)
                      Log.d("AlbumCacher", "[HTCAlbum][AlbumCacher][checkCacheListCountStatus] oldestFile not exist...");
              }
          }
    }
}
