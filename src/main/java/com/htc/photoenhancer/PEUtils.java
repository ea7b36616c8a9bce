/*
 * Static helpers for a photo-editing screen. They map filter ids to names and string resources,
 * check storage space and mount state, read and write columns of media-database rows, and turn
 * document URIs into file or content URIs. They also size views against the screen, build the
 * image-picker intent and show status toasts. The storage-full check builds on getStorageLists and
 * isRemovableStorage, and its toast is held in one static field so a newer report cancels the
 * older one. updateHtcType and isRawFile both build on queryHtcTypeFromDatabase.
 */
package com.htc.photoenhancer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.panoviewer.DataRetriever;
import com.htc.zero.Shoebox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class PEUtils {
    private static final String TAG = PEUtils.class.getName();
    private static final String ExternalStorageDirectoryPath = Environment.getExternalStorageDirectory().getPath();
    /**
     * Last toast shown by checkStorageFullWithToast, shared by all callers whatever Context they
     * pass, so that each new report can cancel the one still on screen.
     */
    private static Toast checkStorageFullToast = null;

    /**
     * Only the language code is compared, so every English region (en_US, en_GB and others)
     * counts; getFilterNameResIdById uses this to choose between the two string variants of each
     * filter name.
     */
    public static boolean isEnglish() {
        final Locale current = Locale.getDefault();
        if (current != null 
            && "en".equals(current.getLanguage())) {
            return true;
        }
        return false;
    }

    // The old filter panel's ids of PEConst.FILTER_NAMES, in that order (PresetXML's custom filter).
    private static final int[] FILTER_PANEL_IDS = {100, 101, 112, 116, 117, 118, 119, 120, 121, 122};

    /**
     * Linear search over two parallel arrays: the position of the id in FILTER_PANEL_IDS picks the
     * same position in PEConst.FILTER_NAMES, e.g. 112 is at index 2 and yields FILTER_NAMES[2]. An
     * id not in the table yields null.
     */
    public static String getEffectNameById(int filterId) {
        for (int i = 0; i < FILTER_PANEL_IDS.length; i++) {
            if (FILTER_PANEL_IDS[i] == filterId) return PEConst.FILTER_NAMES[i];
        }
        return null;
    }

    /**
     * Reverse of getEffectNameById. The match is case-sensitive and an unknown or null name yields
     * -1.
     */
    public static int getFilterIdByName(String effectName) {
        for (int i = 0; i < FILTER_PANEL_IDS.length; i++) {
            if (PEConst.FILTER_NAMES[i].equals(effectName)) return FILTER_PANEL_IDS[i];
        }
        return -1;
    }

    /**
     * Ids 1001 to 1011 each map to a filter name that has two string variants, the plain one for
     * English locales and the "_t" one otherwise; every other id, including the panel ids 100 to
     * 122, falls back to the custom preset name.
     */
    public static int getFilterNameResIdById(int filterId) {
        int resId = R.string.photo_enhancer_preset_name_custom;

        switch (filterId) {
        case 1001:
            resId = isEnglish() ? R.string.photo_enhancer_filter_muiro : R.string.photo_enhancer_filter_muiro_t;
            break;
        case 1002:
            resId = isEnglish() ? R.string.photo_enhancer_filter_noirin : R.string.photo_enhancer_filter_noirin_t;
            break;
        case 1003:
            resId = isEnglish() ? R.string.photo_enhancer_filter_jardinia : R.string.photo_enhancer_filter_jardinia_t;
            break;
        case 1004:
            resId = isEnglish() ? R.string.photo_enhancer_filter_satura : R.string.photo_enhancer_filter_satura_t;
            break;
        case 1005:
            resId = isEnglish() ? R.string.photo_enhancer_filter_windmere : R.string.photo_enhancer_filter_windmere_t;
            break;
        case 1006:
            resId = isEnglish() ? R.string.photo_enhancer_filter_losdales : R.string.photo_enhancer_filter_losdales_t;
            break;
        case 1007:
            resId = isEnglish() ? R.string.photo_enhancer_filter_minneland : R.string.photo_enhancer_filter_minneland_t;
            break;
        case 1008:
            resId = isEnglish() ? R.string.photo_enhancer_filter_islandia : R.string.photo_enhancer_filter_islandia_t;
            break;
        case 1009:
            resId = isEnglish() ? R.string.photo_enhancer_filter_swellington : R.string.photo_enhancer_filter_swellington_t;
            break;
        case 1010:
            resId = isEnglish() ? R.string.photo_enhancer_filter_foreston : R.string.photo_enhancer_filter_foreston_t;
            break;
        case 1011:
            resId = isEnglish() ? R.string.photo_enhancer_filter_rosala : R.string.photo_enhancer_filter_rosala_t;
            break;
        default:
            resId = R.string.photo_enhancer_preset_name_custom;
            break;
        }
        return resId;
    }

    /**
     * Logs three heap figures in bytes, each tagged with the caller's label: free and total
     * describe the heap as currently allocated, and max is the ceiling the heap may grow to.
     */
    static public void memUsageTrace(String strFunction) {
        Runtime runtime = Runtime.getRuntime();

        Log.d(TAG, "[" + strFunction + "]" + "VM free memory : " + runtime.freeMemory());
        Log.d(TAG, "[" + strFunction + "]" + "VM max memory : " + runtime.maxMemory());
        Log.d(TAG, "[" + strFunction + "]" + "VM total memory : " + runtime.totalMemory());
    }

    /**
     * Returns true when the storage is full, the inverse of the space check inside. The needed
     * free space is counted in filesystem blocks and compared with the blocks available on the
     * volume that holds filePath.
     */
    static public boolean checkStorageFullWithSize(long fileSize, String filePath) {
        Log.d(TAG, "[checkStorageFullWithSize] filePath: "+ filePath);
        long lAvailableBlock = 0;
        long lBlockSize = 0;
        // If no block size is ever read, the threshold stays at Integer.MAX_VALUE blocks, and the
        // space counts as enough only when more blocks than that are free.
        long lThreshold = Integer.MAX_VALUE;

        // StatFs reads the volume that contains the path; if it throws, the exception is logged
        // and both counts stay 0, which triggers the fallback below.
        try {
            StatFs statFs = new StatFs(filePath);
            lAvailableBlock = statFs.getAvailableBlocksLong();
            lBlockSize = statFs.getBlockSizeLong();
        } catch(Exception ex) {
            Log.e(TAG, "[sdMemoryChecker] Exception: " + ex);
        }

        // Fallback: find a known storage root that is a prefix of the path and read that root
        // instead. The roots come from a HashSet, so their order is unspecified and the first
        // prefix match wins.
        if (0 == lAvailableBlock || 0 == lBlockSize) {
            try {
                for (String storage : getStorageLists()) {
                    Log.d(TAG, "[checkStorageFullWithSize] storage: "+ storage);
                    if (filePath.startsWith(storage)) {
                        StatFs statFs = new StatFs(storage);
                        lAvailableBlock = statFs.getAvailableBlocksLong();
                        lBlockSize = statFs.getBlockSizeLong();
                        break;
                    }
                }
            } catch(Exception ex) {
                Log.e(TAG, "[sdMemoryChecker] Exception: " + ex);
            }
        }

        // Worked example: a 3 MB file (3145728 bytes) on 4096-byte blocks gives (1048576 +
        // 3145728) / 4096 = 1024 blocks, so the storage counts as full unless more than 1024
        // blocks are free.
        if (0 < lBlockSize) {
            // keep 1 MB spare beyond the file size
            lThreshold = (1048576L + fileSize) / lBlockSize;
        }

        boolean bEnoughSpace = false;
        // The comparison is strict, so exactly as many free blocks as the threshold still reports
        // full.
        if (lAvailableBlock > lThreshold) {
            bEnoughSpace = true;
        }

        return !bEnoughSpace;
    }

    /**
     * False for a null bitmap and for one whose pixels have already been recycled.
     */
    static public boolean isUsableBitmap(Bitmap bitmap) {
        boolean bResult = true;
        if (bitmap == null || bitmap.isRecycled()) {
            bResult = false;
        }

        return bResult;
    }

    /**
     * Scales the longer side to nTargetSize and keeps the aspect ratio, returning {width, height}.
     * A square takes the else branch, so both sides become the target. The target may also be
     * larger than the source, which enlarges it.
     */
    static public int[] countScaleSize(int nWidth, int nHeight, int nTargetSize) {
        float nNewWidth;
        float nNewHeight;

        // Width <= 0 or Height <= 0
        if(nWidth < 1 || nHeight < 1) {
            return null;
        }
        
        // The shorter side is computed in int arithmetic and truncated before it becomes a float,
        // e.g. 4000x3000 with target 1024 gives 3000*1024/4000 = 768, so the result is {1024,
        // 768}.
        if (nWidth > nHeight) {
            nNewWidth = nTargetSize;
            nNewHeight = (nHeight * nTargetSize / nWidth);
        } else {
            nNewHeight = nTargetSize;
            nNewWidth = (nWidth * nTargetSize / nHeight);
        }
        return new int[] { (int) nNewWidth, (int) nNewHeight };
    }

    // rounds odd width and height up to even values
    static public int calculateBufferSize(int inW, int inH) {
        // Returns a pixel count, not a byte count: 5x3 is padded to 6x4 and gives 24. A negative
        // odd value has a remainder of -1 in Java, so it is not padded.
        int w = inW;
        int h = inH;
        if (w % 2 == 1) {
            w = w + 1;
        }
        if (h % 2 == 1) {
            h = h + 1;
        }
        return w * h;
    }

    /**
     * Posts a message with what = 1013 and arg1 = 1 or 0 to the given handler, which decides what
     * the message does; a null handler makes this a no-op.
     */
    static public void enableDoneBtn(Handler handler, boolean enable) {
        if (handler!= null) {
            Message m = new Message();
            m.what = 1013;
            m.arg1 = (enable == true) ? 1 : 0;
            handler.sendMessage(m);
        }
    }

    /**
     * A path under the primary external storage directory is removable only if that directory is;
     * any other path, internal app folders included, is treated as removable. The storage checks
     * use this both to decide whether to check mount state and to choose the message wording.
     */
    static private boolean isRemovableStorage(String filePath) {
        File externalStorage = Environment.getExternalStorageDirectory();
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d(TAG, "External storage path : " + externalStorage.toString());
        }
       
        if (filePath.startsWith(externalStorage.getAbsolutePath())) {
            return Environment.isExternalStorageRemovable();
        } else {
            return true;
        }
    }
    
    /**
     * Collects storage roots from the environment variables EXTERNAL_STORAGE, EXTERNAL_STORAGE2,
     * EXTERNAL_STORAGE3 and so on. The scan stops at the first variable that is missing or empty,
     * so a gap in the numbering hides any later roots.
     */
    static private Set<String> getStorageLists() { 
        Set<String> storages = new HashSet<String>();

        for (int index = 1; ; ++index) {
          String key = "EXTERNAL_STORAGE";
          // The first key has no number suffix; numbering starts at 2.
          if (index > 1) {
            key = key + String.valueOf(index);
          }
          String storagePath = System.getenv(key);                
          if (storagePath == null || storagePath.isEmpty()) {
                break;    
          }

          if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {            
              Log.d(TAG, "found storage <" + key + "> : " + storagePath);          
          }          
            
          storages.add(storagePath);  
          }      
          
        // The primary external directory is always added as well; if an environment variable
        // already named it, the set keeps one copy.
        File extDir = Environment.getExternalStorageDirectory();          
        if (null != extDir) {
            storages.add(extDir.getPath());            
          } 

        return storages;  
    } 

    /**
     * Only paths that isRemovableStorage treats as removable are checked for the mounted state of
     * the volume that holds them; every other path returns true without any check.
     */
    static public boolean checkFileInStorage(String filePath) {
        if (isRemovableStorage(filePath)) {
            String state = Environment.getStorageState(new File(filePath));
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                return false;
            }
        }
        return true;
    }

    static public boolean isInAllCapsLocale(Context context) {
        return HtcResUtil.isInAllCapsLocale(context);
    }

    /**
     * Does nothing when the context or bitmap is null. A JPEG type is recompressed at quality 100
     * and handed over as a stream; any other type, null included, passes the bitmap directly.
     * IOException from WallpaperManager reaches the caller.
     */
    static public void setWallPaper(Context context, Bitmap bmp, String type) throws IOException {
        InputStream is;

        if (null == context || null == bmp) {
            return;
        }

        // The comparison is called on the literal, so a null type does not throw and goes to the
        // else branch.
        if ("image/jpeg".equalsIgnoreCase(type)) {
            Log.d(TAG, "[setWallPaper] set wallpaper as jpeg");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            is = new ByteArrayInputStream(baos.toByteArray());
            WallpaperManager.getInstance(context).setStream(is);
        } else {
            Log.d(TAG, "[setWallPaper] set wallpaper as default image type");
            WallpaperManager.getInstance(context).setBitmap(bmp);
        }
    }

    //enlarge the rect of the face to be contain clearly face & body
    static public RectF enlargeFaceRange(Rect imageRect, Rect faceRect, boolean useSquareEnlarge) {
        // The face box grows by a quarter of its width on each side, by half its height above (a
        // quarter in square mode) and by a quarter below. Left and top are clamped at 0, and right
        // and bottom at the image's right and bottom edges. Example: face (100,100,300,300) in a
        // 1000x1000 image, not square, gives (50,0,350,350).
        RectF rectF = new RectF();
        float horizontalExtend = faceRect.width()*0.25f;
        float upResult = faceRect.height() * (useSquareEnlarge ? 0.25f : 0.5f);
        float downResult = faceRect.height() * 0.25f;
        rectF.left   = faceRect.left - horizontalExtend <= 0 ? 0 : faceRect.left - horizontalExtend;
        rectF.right  = faceRect.right + horizontalExtend >= imageRect.right ? imageRect.right : faceRect.right + horizontalExtend;
        rectF.top    = faceRect.top - upResult <= 0 ? 0 : faceRect.top - upResult;
        rectF.bottom = faceRect.bottom + downResult >= imageRect.bottom ? imageRect.bottom : faceRect.bottom + downResult;

        //if a square is needed, shrink the longer side to match the shorter one
        if(useSquareEnlarge && rectF.width() != rectF.height()) {
            if(rectF.width() > rectF.height()) {
                float ratio = (rectF.width() - rectF.height())/2;
                rectF.inset(ratio, 0);
            } else {
                float ratio = (rectF.height() - rectF.width())/2;
                rectF.inset(0, ratio);
            }
        }
        return rectF;
    }

    /**
     * Reads the region integer from the customization store and defaults to 0 when the item is
     * absent, so a missing value never matches 3.
     */
    static public boolean isChinaSKU() {
        final String Feature_TelephonySystem = "System";
        // region code 3 means China
        final String Item_region = "region";
        HtcWrapCustomizationManager cstctMgr = new HtcWrapCustomizationManager();
        int memberRegion = cstctMgr.getCustomizationReader(Feature_TelephonySystem, 1, false).readInteger(Item_region, 0);
        boolean bret = (memberRegion == 3);
        Log.d(TAG, "[isChinaSKU] region code == " + memberRegion);
        return bret;
    }

    /**
     * Reads the MMS flag from the customization store; when the item is absent, the default of
     * false is returned.
     */
    static public boolean isMMSSupported() {
        final String Feature_TelephonyMESSAGE = "Android_TelephonyMessage";
        final String Item_support_mms = "framework_mms_is_support_mms";
        final boolean Default_support_mms = false;
        HtcWrapCustomizationManager cstctMgr = new HtcWrapCustomizationManager();
        boolean support_mms = cstctMgr.getCustomizationReader(Feature_TelephonyMESSAGE, 1, false).readBoolean(Item_support_mms, Default_support_mms);
        Log.d(TAG, "[isMMSSupported] support MMS? " + support_mms);
        return support_mms;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. A null context, or a resource
     * that cannot be found (getIdentifier returns 0), gives 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        if (context != null) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = res.getDimensionPixelSize(resourceId); 
            }
        }
        return result;
    }

    /**
     * Reads the v_folder column of the first row that the URI returns. The result is null for a
     * null argument, a null cursor, or any exception; an empty cursor also ends as null, because
     * reading after a failed moveToFirst throws and is caught. The cursor is closed in finally on
     * every path.
     */
    public static final String queryVFolderFromDatabase(Context context, Uri uri) {
        final String COL_VFOLDER = "v_folder";

        String v_folder = null;
        Log.d(TAG, "[queryVFolderFromDatabase] uri == " + uri);
        if (context != null && uri != null) {
            Cursor cursor = null;
            try {
                String[] proj = new String[] { COL_VFOLDER };
                ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(uri, proj, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    v_folder = cursor.getString(0);
                } else {
                    Log.w(TAG, "query failed");
                }
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            Log.d(TAG, "[queryVFolderFromDatabase] v_folder == " + v_folder);
        }
        return v_folder;
    }

    /**
     * Writes vFolder to every row the URI matches. Any exception, including one raised by a null
     * context, is printed and swallowed, so the caller never learns whether the update happened.
     */
    public static final void updateVFolder(Context context, Uri uri, String vFolder) {
        final String COL_VFOLDER = "v_folder";
        Log.d(TAG, "[queryVFolderFromDatabase] uri == " + uri + ", vFolder == " + vFolder);
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_VFOLDER, vFolder);
            context.getContentResolver().update(uri, cv, null, null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * A null URI returns false at once; otherwise the answer is the boolean metadata flag read by
     * DataRetriever, which is released after the read.
     */
    static public boolean isPanoramaPlus(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }

        boolean isPanoramaPlus = false;
        DataRetriever dr = new DataRetriever();
        dr.setDataSource(context, uri);
        isPanoramaPlus = dr.extractMetaDataAsBoolean("ISPANORAMA");
        dr.Release();
        Log.d(TAG, "[isPanoramaPlus] " + isPanoramaPlus);

        return isPanoramaPlus;
    }

    /**
     * Same query pattern as queryVFolderFromDatabase, but the column is found by name and the
     * fallback is 0, not null. updateHtcType and isRawFile rely on this 0 meaning "no flags".
     */
    public static final int queryHtcTypeFromDatabase(Context context, Uri uri) {
        final String COL_HTC_TYPE = "htc_type";

        int htc_type = 0;
        Log.d(TAG, "[queryHtcTypeFromDatabase] uri == " + uri);
        if (context != null && uri != null) {
            Cursor cursor = null;
            try {
                String[] proj = new String[] { COL_HTC_TYPE };
                ContentResolver resolver = context.getContentResolver();
                cursor = resolver.query(uri, proj, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    htc_type = cursor.getInt(cursor.getColumnIndex(COL_HTC_TYPE));
                    Log.d(TAG, "[queryHtcTypeFromDatabase] query success, htc_type == " + htc_type);
                } else {
                    Log.d(TAG, "[queryHtcTypeFromDatabase] query failed, htc_type == " + htc_type);
                }
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
        return htc_type;
    }
    
    /**
     * Builds one bundle that records the source image id, a fixed weight kind and the result image
     * id (as a string), then sends it to an explicitly named service. Both ids come from the
     * numeric last segment of each URI and are cast to int. A URI without such a segment makes
     * parseId throw, which is caught and printed.
     */
    public static void sendShoeboxWeight(Context context, Uri sourceUri, Uri resultUri) {
        final String WEIGHTS_SUBMIT_CMD = "com.htc.zero.SUBMIT";
        final int WEIGHTS_SUBMIT_CMD_EXTRA = 2;
        
        final int SHOEBOX_WEIGHT_SOURCE = 1;
        final int SHOEBOX_EDIT_TO_SOCIAL = 24;
    
        try {
            ArrayList<Bundle> weights = new ArrayList<Bundle>();
            Bundle weight = new Bundle();
            int src_id =  (int) ContentUris.parseId(sourceUri);
            int dst_id =  (int) ContentUris.parseId(resultUri);
            weight.putInt("source", SHOEBOX_WEIGHT_SOURCE);
            weight.putInt("fid", src_id);
            weight.putInt("weight", SHOEBOX_EDIT_TO_SOCIAL);
            weight.putString("value", String.valueOf(dst_id));
            weights.add(weight);

            Intent intent = new Intent(WEIGHTS_SUBMIT_CMD);
            intent.setComponent(Shoebox.Intents.ACTION_SUBMIT_COMPONENT);
            intent.putExtra("command", WEIGHTS_SUBMIT_CMD_EXTRA);
            intent.putParcelableArrayListExtra("weights", weights);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes a thumbnail near the requested size from the panorama source and releases the
     * retriever afterwards. No argument is checked for null here.
     */
    public static Bitmap getPanoramaCenterBitmap(Context context, Uri panoramaUri, int reqWidth, int reqHeight) {
        Bitmap bitmap= null;
        DataRetriever dr=new DataRetriever();
        dr.setDataSource(context, panoramaUri);
        bitmap=dr.decodeThumbnail(reqWidth, reqHeight, 
                32, 2, 
                false,null);
        dr.Release();
        return bitmap;
    }

    /**
     * Writes the rotation degree to the orientation column of every row the URI matches; failures
     * are printed and swallowed.
     */
    public static void updateOrientation(Context context, Uri uri, int degree) {
        final String COL_ORIENTATION = "orientation";
        Log.d(TAG, "[updateOrientation] uri == " + uri + ", degree == " + degree);
        try {
            ContentValues cv = new ContentValues();
            cv.put(COL_ORIENTATION, degree);
            context.getContentResolver().update(uri, cv, null, null);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Used by setLayoutParamToFitScreenSize, so previews are fitted to the full display size
     * rather than the app area.
     */
    public static Point getRealScreenSize(Context context) {
        //return physical dimension of this device
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point p = new Point();
        wm.getDefaultDisplay().getRealSize(p);
        return p;
    }


    public static Point getScreenSize(Context context) {
        //return logical dimension of this device
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point p = new Point();
        wm.getDefaultDisplay().getSize(p);
        return p;
    }

    /**
     * Returns the vertical gap between the full display and the app area, e.g. 1920 - 1776 = 144.
     * A bar placed at the side leaves the heights equal, so the result is 0.
     */
    public static int getNavBarHeight(Context context) {
        Point size = new Point();
        Point realSize = new Point();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        windowManager.getDefaultDisplay().getRealSize(realSize);
        
        return (realSize.y - size.y);
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, the ones an implicit
     * startActivity can reach; a null intent or package manager gives 0.
     */
    public static int queryIntentActivitiesCount(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();;
        int count = 0;
        
        if(pm!=null && intent!=null) {
            List<ResolveInfo> apps = pm.queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);
            count = apps.size();
        }
        Log.d(TAG, "[queryIntentActivities] count: " + count);
        return count;
    }
    
    /**
     * Appends ".bak" to the whole path, e.g. "/a/b.jpg" becomes "/a/b.jpg.bak".
     */
    public static String getBackupFilePath(String strSrcFilePath) {
        return strSrcFilePath + ".bak";
    }
    
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Uri getContentUri(Context context, Uri uri) {
        boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Uri contentUri = uri;
        Log.d(TAG, "getContentUri: isKitKat = " + isKitKat + ", uri = " + uri);

        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                Log.d(TAG,"isExternalStorageDocument, docId = " + docId);
                // The id must contain a colon: a "primary" prefix selects the primary external
                // directory, and any other prefix selects the SECONDARY_STORAGE environment path.
                // Without a colon, split[1] throws.
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    contentUri = Uri.parse("file://" + Environment.getExternalStorageDirectory() + "/" + split[1]);
                    Log.d(TAG, "isExternalStorageDocument primary, contentUri = " + contentUri);
                } else {
                    contentUri = Uri.parse("file://" + System.getenv("SECONDARY_STORAGE") + "/" + split[1]);
                    Log.d(TAG, "isExternalStorageDocument removable, contentUri = " + contentUri);
                }
            } else if (isDownloadsDocument(uri)) {
                // The download document id is appended as is to the public downloads content URI.
                contentUri = Uri.parse("content://downloads/public_downloads/" + DocumentsContract.getDocumentId(uri));
                Log.d(TAG, "isDownloadsDocument, contentUri = " + contentUri);
            } else if (isMediaDocument(uri)) {
                // The id after the colon is appended to the images collection, e.g. "image:42"
                // becomes .../images/media/42. The external collection is used while external
                // storage is mounted, and the internal one otherwise.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];
                final String storageId = split[1];

                if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    contentUri = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + "/" + storageId);
                } else {
                    contentUri = Uri.parse(MediaStore.Images.Media.INTERNAL_CONTENT_URI.toString() + "/" + storageId);
                }
                Log.d(TAG, "isMediaDocument, contentUri = " + contentUri);
            } else {                
                Log.d(TAG, "Not DownloadsDocument/MediaDocument, contentUri = " + uri);
                contentUri = uri;
            }
        } else {
            // This branch only logs the reason; contentUri still holds the input URI.
            if (!isKitKat) {
                Log.d(TAG, "SDK version < KitKat, contentUri = " + uri);
            }

            if (!DocumentsContract.isDocumentUri(context, uri)) {
                Log.d(TAG, "Not DocumentUri, contentUri = " + uri);
            }
        }

        return contentUri;
    }

    /**
     * Public so callers can test for external-storage documents themselves; the other two
     * authority checks are private.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }
    
    private static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }
    
    private static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }
    
    /**
     * True for any existing file system entry, directories included; a null path gives false.
     */
    public static boolean checkFileExists(String strFilePath) {
        boolean bFileExists = false;
        
        if (null != strFilePath) {
            File file = new File(strFilePath);
            if (null != file && file.exists()) {
                bFileExists = true;
            }
        }
        return bFileExists;
    }

    /**
     * Codes 1 to 5, 7 and 1000 each map to a fixed message. Code 6 and every other value fall to
     * the default, whose wording depends on whether the help app is installed. The toast is shown
     * bottom-centred above a dimension-based margin and returned so the caller can cancel it;
     * unlike the storage toast, it is not tracked here.
     */
    public static Toast show3DEffectErrorMsg(Context context, int errCode) {
        int msgResId = 0;

        switch (errCode) {
            case 1:
                msgResId = R.string.photo_enhancer_duallen_status_scene_effect;
                break;

            case 2:
                msgResId = R.string.photo_enhancer_duallen_status_zoom;
                break;

            case 3:
                msgResId = R.string.photo_enhancer_duallen_status_flash_low_light;
                break;

            case 4:
                msgResId = R.string.photo_enhancer_status_ratio;
                break;

            case 5:
                msgResId = R.string.photo_enhancer_status_macro;
                break;

            case 1000:
                msgResId = R.string.photo_enhancer_status_non_joint;
                break;

            case 7:
                msgResId = R.string.photo_enhancer_status_handcover;
                break;

            default:
                // others
                boolean isTipsAndHelpInstalled = TipsHelp.isTipsAndHelpInstalled(context.getApplicationContext());
                if (isTipsAndHelpInstalled) {
                    msgResId = R.string.photo_enhancer_status_others;
                } else {
                    msgResId = R.string.photo_enhancer_status_others_nontips;
                }
                break;
        }

        String msg = context.getResources().getString(msgResId);
        Toast toastDeclinePrompt = null;
        toastDeclinePrompt = Toast.makeText(context, msg, Toast.LENGTH_SHORT);

        int BottomMargin = context.getResources().getDimensionPixelSize(R.dimen.enhancer_beauty_toast_margin_bottom);
        toastDeclinePrompt.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, BottomMargin);
        toastDeclinePrompt.show();

        return toastDeclinePrompt;
    }

    /**
     * Invalid arguments return false, meaning "not full", so callers proceed. The size of the
     * existing file sets the needed space; a file that does not exist has length 0, so only the 1
     * MB margin is required. The message names removable or phone storage according to
     * isRemovableStorage.
     */
    public static boolean checkStorageFullWithToast(Context context, String filePath) {
        boolean bStorageFull = false; //refer to checkStorageFullWithSize
        int nToastResId = 0;

        if (null == context || null == filePath || filePath.isEmpty()) {
            Log.d(TAG, "[checkStorageFullWithToast] invalid parameter.");
            return bStorageFull;
        }

        File file = new File(filePath);
        long fileSize = file.length();

        bStorageFull = PEUtils.checkStorageFullWithSize(fileSize, filePath);
        if (true == bStorageFull) {
            Log.d(TAG, "[checkStorageFullWithToast] the storage is full, show toast!");
            if (PEUtils.isRemovableStorage(filePath)) {
                nToastResId = R.string.not_enough_space;
            } else {
                nToastResId = R.string.not_enough_space_phone_storage;
            }

            // Cancelling the previous toast first stops repeated checks from queueing toasts one
            // after another.
            if (null != checkStorageFullToast) {
                checkStorageFullToast.cancel();
                checkStorageFullToast = null;
            }
            checkStorageFullToast = Toast.makeText(context, nToastResId, Toast.LENGTH_SHORT);
            checkStorageFullToast.show();
        }

        return bStorageFull;
    }

    /**
     * Changes width and height on the view's existing LayoutParams object in place.
     */
    public static void relayoutViewToFitScreenSize(Context context, View view, int srcWidth, int srcHeight) {
    	if (view == null) {
    		Log.w(TAG, "reLayoutSurfaceView fail. SurfacerView is null");
    		return;
    	}
		
    	ViewGroup.LayoutParams lp = view.getLayoutParams();
		setLayoutParamToFitScreenSize(context, lp, srcWidth, srcHeight);
	}

	/**
	 * The preview size is the source divided by a shrink ratio, then clamped to the real screen
	 * with the aspect ratio kept. Example: a 4000x3000 source on a 1080x1920 screen, if the ratio
	 * leaves 2000 wide, is cut to width 1080 and height 1080 / 1.333 = 810, which fits.
	 */
	public static void setLayoutParamToFitScreenSize(Context context, android.view.ViewGroup.LayoutParams lp, int srcWidth, int srcHeight) {
		
		float imageAspectRatio = (float)srcWidth / (float)srcHeight;

		Point p = getRealScreenSize(context);
		int screenWidth = p.x;
		int screenHeight = p.y;

		float shrinkRatio = ImageBufferController.calcShrinkRatioForPreview(srcWidth, srcHeight, screenWidth, screenHeight);
		int imageViewWidth = (int)((float)srcWidth / shrinkRatio);
		int imageViewHeight = (int)((float)srcHeight / shrinkRatio);
		// Width is fitted first; if the height that follows from it is still too tall, height is
		// fitted instead and width is derived from it.
		if (imageViewWidth >= screenWidth) {
		    imageViewWidth = screenWidth;
		    imageViewHeight = (int)((float)screenWidth / imageAspectRatio);
		    if (imageViewHeight > screenHeight) {
		        imageViewWidth = (int)((float)screenHeight * imageAspectRatio);
		        imageViewHeight = screenHeight;
		    }
		} else if (imageViewHeight > screenHeight) {
		    imageViewWidth = (int)((float)screenHeight * imageAspectRatio);
		    imageViewHeight = screenHeight;
		} 

		//force to update surfaceview to fit image size
		lp.width = imageViewWidth;
		lp.height = imageViewHeight;
	}

    /**
     * Adds the fullscreen flag to the dialog window's attributes; setAttributes is needed for the
     * window to apply the changed params. Any exception, such as one from a null dialog, is
     * printed and swallowed.
     */
    public static void setFullScreenFlag(HtcAlertDialog dlg) {
        try {
            Window window = dlg.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(lp);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns milliseconds since the epoch; File.lastModified gives 0 when the file does not exist
     * or cannot be read.
     */
    static public long getLastModified(String filePath)
    {
        long lastModified = 0;

        Log.d(TAG, "[getLastModified]");
        
        File f = new File(filePath);
        if(f != null)
        {
            lastModified = f.lastModified();
            Log.d(TAG, "[getLastModified] lastModified = " + lastModified);
        }
        return lastModified;
    }

    /**
     * Takes milliseconds since the epoch, as returned by getLastModified. The boolean result of
     * File.setLastModified is not checked, so a failed update goes unnoticed.
     */
    static public void setLastModified(String filePath, long lastModified)
    {
        Log.d(TAG, "[setLastModified]");
        
        File f = new File(filePath);
        if(f != null)
        {
            Log.d(TAG, "[setLastModified] lastModified = " + lastModified);
            f.setLastModified(lastModified);
        }
    }

    /**
     * Keeps the directory part, drops the last dot-separated segment of the file name and appends
     * desExt exactly as given, so the caller supplies the dot. Example: "/sdcard/a.b.jpg" with
     * ".png" gives "/sdcard/a.b.png". A name with no dot is dropped entirely, leaving the
     * directory followed by desExt.
     */
    static public String replaceFileExt(String filePath, String desExt)
    {
        StringBuilder sbReturnFilePath = new StringBuilder(filePath.length());
        Log.d(TAG, "[replaceFileExt] filePath = " + filePath);
        
        // A leading separator yields an empty first segment, which is re-appended with its
        // separator, so absolute paths stay absolute.
        String[] split = filePath.split(File.separator);
        for (int i = 0; i < split.length - 1; i++)
        {
            Log.d(TAG, "[replaceFileExt] split[" + i + "] = " + split[i]);
            sbReturnFilePath.append(split[i]).append(File.separator);
        }

        String fileName = split[split.length - 1];
        String[] split2 = fileName.split(Pattern.quote("."));
        for (int i = 0; i < split2.length -1; i++)
        {
            Log.d(TAG, "[replaceFileExt] fileName["+i+"] = " + split2[i]);
            // keep the dots inside the base name
            if (i > 0) {
                sbReturnFilePath.append('.');
            }
            sbReturnFilePath.append(split2[i]);
        }
            
        sbReturnFilePath.append(desExt);
        Log.d(TAG, "[replaceFileExt] result = " + sbReturnFilePath);
        return sbReturnFilePath.toString();
    }

    /**
     * The picked result comes back to this activity's onActivityResult under requestCode.
     */
    static public void launchGalleryPicker(
        Activity activity,
        int requestCode,
        int customizedAlbumStringId,
        int customizedEventTitleStringId,
        int customizedLocationTitleStringId,
        int customizedThumbnailTitleStringId,
        boolean duallensWithDepthMapOnly, 
        boolean withFaceOnly, 
		boolean disableImageModelCheck, 
		boolean localFileOnly){	        
		
        Intent intent = getLaunchGalleryPickerIntent(customizedAlbumStringId, customizedEventTitleStringId, customizedLocationTitleStringId, customizedThumbnailTitleStringId, activity.getPackageName(), duallensWithDepthMapOnly, withFaceOnly, disableImageModelCheck, localFileOnly);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The fragment must be attached, since its activity supplies the package name; the result is
     * delivered to the fragment's onActivityResult.
     */
    static public void launchGalleryPicker(
        Fragment fragment,
        int requestCode,
        int customizedAlbumStringId,
        int customizedEventTitleStringId,
        int customizedLocationTitleStringId,
        int customizedThumbnailTitleStringId,
        boolean duallensWithDepthMapOnly, 
        boolean withFaceOnly, 
		boolean disableImageModelCheck, 
		boolean localFileOnly){
        Intent intent = getLaunchGalleryPickerIntent(customizedAlbumStringId, customizedEventTitleStringId, customizedLocationTitleStringId, customizedThumbnailTitleStringId, fragment.getActivity().getPackageName(), duallensWithDepthMapOnly, withFaceOnly, disableImageModelCheck, localFileOnly);
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds a pick intent for images aimed at one fixed picker package. The custom title ids are
     * resource ids of the caller, so they are sent together with the caller's package name, which
     * they are only meaningful against.
     */
    static private Intent getLaunchGalleryPickerIntent(
        int customizedAlbumStringId, 
        int customizedEventTitleStringId, 
        int customizedLocationTitleStringId, 
        int customizedThumbnailTitleStringId, 
        String packageName, 
        boolean duallensWithDepthMapOnly, 
        boolean withFaceOnly, 
		boolean disableImageModelCheck, 
		boolean localFileOnly) {

        final String INTENT_PICK_IMAGE_ACTION  = "android.intent.action.PICK";
        final String INTENT_ALBUM_PACKAGE_NAME = "com.htc.album";

        final String INTENT_CUSTOMIZED_ALBUM_TITLE_STRING_IDENTIFIER      = "customize_album_title_string_id";
        final String INTENT_CUSTOMIZED_EVENT_TITLE_STRING_IDENTIFIER      = "customize_timeline_title_string_id";
        final String INTENT_CUSTOMIZED_LOCATION_TITLE_STRING_IDENTIFIER   = "customize_location_title_string_id";
        final String INTENT_CUSTOMIZED_THUMBNAIL_TITLE_STRING_IDENTIFIER  = "customize_thumbnail_title_string_id";
        final String INTENT_CUSTOMIZED_TITLE_PACKAGE_NAME_IDENTIFIER      = "customize_title_package_name";

        final String INTENT_ARGUMENT_REQUEST_DUALLNES_WITH_DEPTH  = "key_request_duallens_with_depth_map";
        final String INTENT_ARGUMENT_REQUEST_WITH_FACE_DETECTION  = "key_request_media_with_face";
		final String INTENT_ARGUMENT_DISABLE_ZOE_CONVERSION       = "disable_zoe_conversion";
        final String INTENT_ARGUMENT_SERVICE_TYPE                 = "key_int_supported_service_types";
        final int    SERVICE_TYPE_LOCAL_FILES                     = 1;

        Intent intent = new Intent(INTENT_PICK_IMAGE_ACTION);
        //set Image with MIME TYPE
        intent.setType("image/*");
        // Select package name 
        intent.setPackage(INTENT_ALBUM_PACKAGE_NAME);
        // customize string and package name
        intent.putExtra(INTENT_CUSTOMIZED_ALBUM_TITLE_STRING_IDENTIFIER, customizedAlbumStringId);
        intent.putExtra(INTENT_CUSTOMIZED_EVENT_TITLE_STRING_IDENTIFIER, customizedEventTitleStringId);
        intent.putExtra(INTENT_CUSTOMIZED_LOCATION_TITLE_STRING_IDENTIFIER, customizedLocationTitleStringId);
        intent.putExtra(INTENT_CUSTOMIZED_THUMBNAIL_TITLE_STRING_IDENTIFIER, customizedThumbnailTitleStringId);
        intent.putExtra(INTENT_CUSTOMIZED_TITLE_PACKAGE_NAME_IDENTIFIER, packageName);

        intent.putExtra(INTENT_ARGUMENT_REQUEST_DUALLNES_WITH_DEPTH, duallensWithDepthMapOnly);
        intent.putExtra(INTENT_ARGUMENT_REQUEST_WITH_FACE_DETECTION, withFaceOnly);
		intent.putExtra(INTENT_ARGUMENT_DISABLE_ZOE_CONVERSION, disableImageModelCheck);

        // The service-type extra is added only for local-only picking; otherwise it is absent and
        // the picker keeps its own default.
        if (localFileOnly) {
            intent.putExtra(INTENT_ARGUMENT_SERVICE_TYPE, SERVICE_TYPE_LOCAL_FILES);
        }

        return intent;
    }
    
    /**
     * Queries all columns and returns the second column (index 1) of the first row. A null cursor
     * gives null and an empty one gives "". Exceptions are not caught here.
     */
    static public String getImagePath(Context context, Uri uri) {
        String imagePath = null;
        Log.d(TAG, "[getImagePath] uri = " + uri.toString());
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            imagePath = "";
            if (true == c.moveToFirst()) {
                imagePath = c.getString(1);
            }
            if (!c.isClosed()) {
                c.close();
            }
            Log.d(TAG, "[getImagePath] filepath = " + imagePath);
        }

        return imagePath;
    }
    
    /**
     * Returns the current width in portrait and the current height in any other orientation, e.g.
     * a 1920x1080 landscape display gives 1080.
     */
    static public int getDevicePortraitWidth(Context context) {
        return (context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT)
                ? context.getResources().getDisplayMetrics().widthPixels
                : context.getResources().getDisplayMetrics().heightPixels;
    }
    
    // check called by htc album or not.
    public static boolean isCalledByHtcAlbum(Activity activity) {
        boolean isCalledByHtcAlbum = false;
        final String packageName = "com.htc.album";
        if (activity != null) {
            // getCallingPackage is only non-null when the activity was started for a result; the
            // comparison ignores case.
            String callingPackageName = activity.getCallingPackage();
            if (callingPackageName != null
                    && callingPackageName.equalsIgnoreCase(packageName)) {
                isCalledByHtcAlbum = true;
            }
        }
        return isCalledByHtcAlbum;
    }

    /**
     * Read-modify-write: new bits are ORed into the stored value, so bits are only ever added,
     * e.g. stored 0x1 plus 0x80000 writes 0x80001. A failed read counts as 0, so only the new bits
     * are written.
     */
    public static void updateHtcType(Context context, Uri uri, long htc_type) {
        final String COL_HTC_TYPE = "htc_type";
        Log.d(TAG, "[updateHtcType] uri == " + uri + ", htc_type == " + htc_type);
        try {
            int htc_type_query = queryHtcTypeFromDatabase(context, uri);
            Log.d(TAG, "[updateHtcType] htc_type_query = " + htc_type_query);
            ContentValues cv = new ContentValues();
            cv.put(COL_HTC_TYPE, htc_type_query | htc_type);
            context.getContentResolver().update(uri, cv, null, null);
            Log.d(TAG, "[updateHtcType] (htc_type_query | htc_type) = " + (htc_type_query | htc_type));
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Returns "<cache dir>/pe"; the folder is not created here.
     */
    public static String getCachePath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "pe";
    }

    //For dual-lens RAW
    public static boolean isRawFile(Context context, Uri uri) {
        // The URI is first converted by MediaManager before the query. Example: htc_type 0x80001 &
        // 0x80000 is non-zero, so the file counts as RAW; any failure leaves the default false.
        final int HTC_TPYE_DUALLENS_RAW = 0x80000;
        boolean isRawFile = false;
        Log.d(TAG, "[isRawFile] uri == " + uri);
        try {
            int htc_type = queryHtcTypeFromDatabase(context, MediaManager.convertURI_MPtoMMP(uri));
            Log.d(TAG, "[isRawFile] htc_type = " + htc_type);
            if ((htc_type & HTC_TPYE_DUALLENS_RAW) > 0) {
                isRawFile = true;
            } else {
                isRawFile = false;
            }
            Log.d(TAG, "[isRawFile] isRawFile = " + isRawFile);
        } catch (Exception err) {
            err.printStackTrace();
        }
        return isRawFile;
    }

    /**
     * Reads the camera provider's feature flags from its first row. The result is true only when
     * the support and switch-mode bits are set and the standalone bit is clear, because standalone
     * is tested first. Examples: 0x21 gives true, 0x31 gives false, 0x101 gives false.
     */
    public static boolean isDualLensModeSwitchOn(Context context) {
    /*
     * STATE_DOF_FEATURES_STATE (Type: Long)
     *      (Bit 0x1)   : DOF Support
     *      (Bit 0x10)  : DOF Standalone mode
     *      (Bit 0x20)  : DOF Switch mode
     *      (Bit 0x100) : Dual-Lens
    */
        final Uri CAM_FEATURE_URI = Uri.parse("content://com.htc.camera/features");
        final String DOF_FEATURE_STATE= "dof_features_state";
        long DOF_SUPPORT = 0x1;
        long DOF_STANDALONE = 0x10;
        long DOF_SWITCHMODE = 0x20;
        long DOF_DUALLENS   = 0x100;

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        if (cr != null) {
            try {
                cursor = cr.query(CAM_FEATURE_URI, new String[]{DOF_FEATURE_STATE}, null, null,null);
                if (cursor == null) {
                    Log.d(TAG, "[isDualLensModeSwitchOn] cursor == null");
                } else if (!cursor.moveToNext()) {
                    Log.d(TAG, "[isDualLensModeSwitchOn] cursor has no next row");
                } else {
                    long flags = cursor.getLong(0);
                    Log.d(TAG, "[isDualLensModeSwitchOn] flags == " + flags);
                    if ((flags & DOF_SUPPORT) != 0) {
                        if ((flags & DOF_STANDALONE) != 0) {
                            Log.d(TAG, "[isDualLensModeSwitchOn] Standalone mode");
                            // Returning from inside try still runs the finally block, so the
                            // cursor is closed on these early returns too.
                            return false;
                        } else if ((flags & DOF_SWITCHMODE) != 0) {
                            Log.d(TAG, "[isDualLensModeSwitchOn] switch mode");
                            return true;
                        } else if ((flags & DOF_DUALLENS) != 0) {
                            Log.d(TAG, "[isDualLensModeSwitchOn] Dual-lens");
                        } else {
                            Log.d(TAG, "[isDualLensModeSwitchOn] Single lens");
                        }
                    }
                }
            } catch (Exception err) {
                err.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        return false;
    }

}
