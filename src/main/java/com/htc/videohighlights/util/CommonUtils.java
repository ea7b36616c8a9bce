/*
 * Static helpers for an Android app: string dumps of Bundles, Intents, ContentValues, Properties
 * and arrays for logging; null-tolerant wrappers around views, cursors, streams and bitmaps;
 * Java-serialization round trips; file creation and recursive deletion; window, network and
 * resource lookups; and the mapping of media flag bits to a type code and then to a type string.
 * Many helpers swallow failures and return null, false, a default or an empty result instead of
 * throwing, so callers must check what comes back. The stream, bitmap and serialization helpers
 * share closestream and IO_BUFFER_SIZE. isCurrentEventBroadcast reads the event held by the
 * current FragmentInput, so that state must be set before it is called. Nested classes adapt a
 * Reader to an InputStream, hold window measurements and log the time between calls.
 */
package com.htc.videohighlights.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.htc.media.aggregator.feed.Item;
import com.htc.videohighlights.fragment.FragmentInput;
import com.htc.zero.library.collaborate.CollaborateEvent;
import com.htc.zero.library.collaborate.MediaItem;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds only static members and nested types; the private constructor below throws, so no instance
 * can be made.
 */
public final class CommonUtils {
    public static final String     LOG_TAG                                  = CommonUtils.class.getSimpleName();
    /**
     * 8 KiB chunk size shared by copy, restoreFile and both compress overloads.
     */
    public static final int            IO_BUFFER_SIZE                            = 8 * 1024;
    public static final String        PERMISSION_APP_MEDIA                    = "com.htc.permission.APP_MEDIA";
    public static final String        PERMISSION_APP_PLATFORM                = "com.htc.permission.APP_PLATFORM";
    /**
     * Cached texts returned by NULLSTR, EMPTYSTR, boolStr and BOOLSTR, so those helpers build no
     * new strings.
     */
    private static final String        strNull                                    = "null";
    private static final String        strEmpty                                = "";
    private static final String        strTrue                                    = Boolean.toString(true);
    private static final String        strFalse                                = Boolean.toString(false);
    /**
     * Falls back to "/" when the system property is absent; createFile splits the parent folder
     * off at its last occurrence.
     */
    public static final String        SEPARATOR                                   = System.getProperty("file.separator", "/");

    /**
     * get the current thread ID
     * 
     * @return long
     */
    public static long TID() {

        // Used as the TID(...) prefix in printMessage and printStackTrace, so log lines from
        // different threads can be told apart.
        return Thread.currentThread().getId();

    } /* end TID */

    public static int PID() {

        return android.os.Process.myPid();

    } /* end PID */

    public static int UID() {

        return android.os.Process.myUid();

    } /* end UID */

    /**
     * The format is applied before HTML parsing, so markup inside args is parsed too; a stray % in
     * res that is not a valid specifier makes String.format throw.
     */
    public static SpannableString getStyledText(String res, Object... args) {
        String text = String.format(res, args);
        CharSequence styledText = Html.fromHtml(text);
        return new SpannableString(styledText);
    }

    /**
     * get the enum string which is equivalent to action.
     * 
     * @see MotionEvent#getAction()
     * @param action a built-in constant of MotionEvent.
     * @return enum string; UNDEFINED!! if action is not one of built-in
     *         constants
     */
    public static String ACTIONSTR(int action) {
        String actionStr = "";

        // Compares the whole action value, so pointer actions, or values carrying a pointer index
        // in their upper bits, never match and yield UNDEFINED!!.
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            actionStr = "[ACTION_DOWN]";
            break;
        case MotionEvent.ACTION_UP:
            actionStr = "[ACTION_UP]";
            break;
        case MotionEvent.ACTION_MOVE:
            actionStr = "[ACTION_MOVE]";
            break;
        case MotionEvent.ACTION_CANCEL:
            actionStr = "[ACTION_CANCEL]";
            break;

        default:
            actionStr = "UNDEFINED!!";
        } // end switch

        return actionStr;

    } /* end ACTIONSTR */

    public static String parseProperties(Properties props) {
        StringBuilder sb = new StringBuilder();

        // A null Properties gives a fixed marker instead of throwing, so the result can always be
        // logged.
        if (null == props) {
            sb.append("null props");
        }

        else {

            sb.append("\n+properties");
            for (Object key : props.keySet()) {
                Object value = props.get(key);
                // NULLSTR keeps a null key or value from throwing; each entry lands on its own
                // line between the + and - markers.
                sb.append(String.format("\nkey<%s> value<%s>", NULLSTR(key), NULLSTR(value)));
            } // end for

            sb.append("\n-properties");
        } // end

        return sb.toString();

    } /* end parseProperties */

    public static Object bytesToObject(byte[] bytes) {
        Object output = null;
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;

        // Any failure, including a null array, a bad stream header or a class that cannot be
        // found, is swallowed and null is returned, so a failure cannot be told apart from a
        // serialized null.
        try {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            output = ois.readObject();
        } /* end try */

        catch (Exception e) {
        }

        finally {
            closestream(bais);
            closestream(ois);

        } /* end finally */

        return output;

    } /* end bytesToObject */

    public static byte[] objectToBytes(Object obj) {
        byte[] output = null;
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;

        // Returns null when writing fails, for example when obj or one of its fields is not
        // Serializable. The flush pushes the object stream's buffered block data into baos before
        // the bytes are copied out.
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            oos.flush();
            output = baos.toByteArray();
        } /* end try */

        catch (Exception e) {
        }

        finally {
            closestream(baos);
            closestream(oos);
        } /* end finally */

        return output;

    } /* end objectToBytes */

    public static String parseBundleInfo(Bundle b) {
        StringBuilder sb = new StringBuilder();

        sb.append("+\n");
        sb.append("Bundle");
        sb.append("\n");
        // A null Bundle yields only the + and - markers with nothing between them.
        if (b != null) {
            Bundle bundle = b;
            Object obj;
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    obj = bundle.get(key);
                    // String concatenation prints a null value as the text null without calling
                    // toString.
                    sb.append(key + ":" + obj + "\n");
                } /* end for */
            } /* end if */
        } /* end if */
        sb.append("-");
        sb.append("Bundle");
        sb.append("\n");

        return sb.toString();

    } /* end parseBundleInfo */

    public static String parseIntentInfo(Intent intent) {
        StringBuilder sb = new StringBuilder();

        sb.append("+\n");
        sb.append("Intent");
        sb.append("\n");
        // For a null intent only the + and - markers are written.
        if (intent != null) {
            sb.append("action:" + intent.getAction() + "\n");
            sb.append("class:" + intent.getClass() + "\n");
            Bundle bundle = intent.getExtras();
            Object obj = null;
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                for (String key : keys) {
                    obj = bundle.get(key);
                    // The null branch prints the same text concatenation would; the check only
                    // avoids calling toString on null.
                    if (obj != null) {
                        sb.append(key + ":" + obj.toString() + "\n");
                    } /* end if */

                    else {
                        sb.append(key + ":" + null + "\n");
                    } /* end else */
                } /* end for */
            } /* end if */
        } /* end if */
        sb.append("-");
        sb.append("Intent");
        sb.append("\n");

        return sb.toString();

    } /* end parseIntentInfo */

    public static String parseContentValue(ContentValues cv) {
        String log;

        // Returns the bare text "null" instead of the marker block, so callers can log the result
        // directly.
        if (null == cv) {
            log = "null";
        } /* end if */

        else {
            StringBuilder sb = new StringBuilder();

            sb.append("+ContentValues size:" + cv.size() + "\n");
            Set<Map.Entry<String, Object>> set = cv.valueSet();
            Iterator<Map.Entry<String, Object>> it = set.iterator();

            // The entry order comes from the ContentValues' internal map and is not guaranteed to
            // match insertion order.
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();
                sb.append("key:" + entry.getKey() + " value:" + entry.getValue() + "\n");
            } /* end while */
            sb.append("-ContentValues");
            sb.append("\n");

            log = sb.toString();
        } /* end else */

        return log;

    } /* end parseContentValue */

    public static String parseOneDimensionFloatArray(float[] param) {
        String log;

        // A null array prints the same as an empty one, so the output alone cannot tell them
        // apart. Example: {1.5f, 2f} gives [1.5,2.0].
        if (null == param) {
            log = "[]";
        } /* end if */

        else {
            StringBuilder sb = new StringBuilder();

            sb.append("[");

            int len = param.length;
            for (int i = 0; i < len; i++) {
                // The comma goes before every element except the first, so no trailing separator
                // is left.
                if (0 != i) {
                    sb.append(",");
                } /* end if */

                sb.append(param[i]);
            } /* end for */

            sb.append("]");
            log = sb.toString();
        } /* end else */

        return log;

    } /* end parseOneDimensionFloatArray */

    public static String parseOneDimensionIntArray(int[] param) {
        String log;

        // Same format as the float version: null prints [], and {3, 4} gives [3,4].
        if (null == param) {
            log = "[]";
        } /* end if */

        else {
            StringBuilder sb = new StringBuilder();

            sb.append("[");

            int len = param.length;
            for (int i = 0; i < len; i++) {
                if (0 != i) {
                    sb.append(",");
                } /* end if */

                sb.append(param[i]);
            } /* end for */

            sb.append("]");
            log = sb.toString();
        } /* end else */

        return log;

    } /* end parseOneDimensionIntArray */

    /**
     * Requires a non-null array: unlike the float and int versions there is no null branch, so
     * null throws NullPointerException at param.length.
     */
    public static String parseOneDimensionBooleanArray(boolean[] param) {

        StringBuilder sb = new StringBuilder();

        sb.append("[");

        int len = param.length;
        for (int i = 0; i < len; i++) {
            if (0 != i) {
                sb.append(",");
            } /* end if */

            sb.append(param[i]);
        } /* end for */

        sb.append("]");

        return sb.toString();

    } /* end parseOneDimensionBooleanArray */

    /**
     * Non-null means true; the numeric overloads below treat any non-zero value as true.
     */
    public static final boolean toBool(Object obj) {
        return null != obj;
    }

    public static final boolean toBool(int i) {
        return 0 != i;
    }

    public static final boolean toBool(long l) {
        return 0l != l;
    }

    public static final boolean toBool(float f) {
        // NaN compares unequal to 0f and so gives true, while -0f equals 0f and gives false; the
        // double overload behaves the same way.
        return 0f != f;
    }

    public static final boolean toBool(double d) {
        return 0d != d;
    }

    public static final String boolStr(boolean value) {
        return value ? strTrue : strFalse;
    }

    /**
     * Tests only for null, not the object's own value: Boolean.FALSE still gives "true".
     */
    public static final String BOOLSTR(Object obj) {
        return null != obj ? strTrue : strFalse;
    }

    public static final String NULLSTR(Object obj) {
        return null != obj ? obj.toString() : strNull;
    }

    /**
     * Maps both null and "" to the shared empty string; any non-empty string comes back unchanged.
     */
    public static final String EMPTYSTR(String str) {
        return TextUtils.isEmpty(str) ? strEmpty : str;
    }

    public static final boolean ISEMPTYSTR(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Null and zero-length arrays both count as empty. The overloads below repeat the test for
     * each primitive array type because a primitive array cannot bind to T[].
     */
    public static <T> boolean EMPTYARY(T[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(byte[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(short[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(char[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(int[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(long[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(float[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(double[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static <T> boolean EMPTYARY(boolean[] ary) {
        return null == ary || 0 == ary.length;
    }

    public static boolean equals(Object lhs, Object rhs) {
        // Null-safe: two nulls are equal, a null and a non-null are not, and otherwise lhs's
        // equals decides.
        return null == lhs ? null == rhs : lhs.equals(rhs);
    }

    public static void recycleIf(Bitmap bmp) {
        // Skips null and already recycled bitmaps, so repeated calls on the same bitmap do nothing
        // after the first.
        if (null != bmp && !bmp.isRecycled()) {
            bmp.recycle();
        }
    }

    

    public static final String getDeviceId(Context ctx) {
        // ctx must be non-null; the id is read straight from the telephony system service.
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public static final String closestream(Closeable cs) {

        // Returns null on success or for a null argument, and the IOException message on failure;
        // the helpers in this class ignore that result.
        String errMsg = null;
        if (null != cs) {

            try {
                cs.close();
            }

            catch (IOException ioe) {
                errMsg = ioe.getMessage();
            }
        }

        return errMsg;

    } /* end closestream */
    public static final void closecursor(Cursor c) {

        // Does nothing for null or for a cursor that is already closed.
        if ((null != c) && !c.isClosed()) {
            c.close();
        } /* end if */
    } /* end closecursor */
    
    public static boolean moveToFirst(Cursor c) {
        // A null cursor reads as an empty result and gives false.
        return null != c ? c.moveToFirst() : false;
    }

    /**
     * Reads in IO_BUFFER_SIZE chunks until read returns -1, then flushes out. Neither stream is
     * closed, so the caller still owns both.
     */
    public static final int copy(InputStream in, OutputStream out) throws IOException {
        int totalwrite = 0;
        byte[] buf = new byte[IO_BUFFER_SIZE];

        int count = 0;
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
            // Counts only bytes actually read; copying 20000 bytes typically takes reads of 8192,
            // 8192 and 3616 bytes.
            totalwrite += count;
        } /* end while */

        out.flush();

        return totalwrite;

    } /* end copy */

    

    /**
     * Returns a newly created empty file, or null when fileName is null, something already exists
     * under that name, or creation fails; an existing file is never reused.
     */
    public static final File createFile(String fileName) throws IOException {
        File file;
        if (null == fileName) {
            file = null;
        } else {
            int index = fileName.lastIndexOf(SEPARATOR);
            // index > 0 skips names with no separator and names whose only separator is the
            // leading one, such as /a.txt, which need no parent folder created.
            if (index > 0) {
                // has parent folder
                File father = new File(fileName.substring(0, index));
                if (!(father.exists() && father.isDirectory())) {
                    // The mkdirs result is ignored; if the folder is still missing, createNewFile
                    // below throws IOException.
                    father.mkdirs();
                }
            }
            file = new File(fileName);
            // createNewFile is only reached when no regular file exists; it returns false if
            // something else, such as a directory, already holds the name.
            if ((file.exists() && file.isFile()) || !file.createNewFile()) {
                file = null;
            }
        }

        return file;
    }

    public static final void deleteFile(File  file){
    	try {
    		// A null or missing file is ignored without logging.
    		if(file == null || !file.exists()) return;
    		if(file.isFile()){
    			file.delete();
    		}else if(file.isDirectory()){
				// Children are removed first because File.delete cannot remove a non-empty
				// directory. listFiles returns null on an I/O error, in which case only the final
				// delete of the folder is tried.
				File[] files = file.listFiles();
				if(files != null){
					for(File f : files){
						deleteFile(f);
					}
				}
				file.delete();
			}
		} catch (Exception e) {
			// Failures are only logged; neither overload reports success or failure to the caller.
			Log.e("Utils", "delete failed:" + file.getAbsolutePath());
		}
    }
    
    public static final void deleteFile(String path){
    	deleteFile(new File(path));
    }
    public static final String getFileType(File file) {
    	String file_format = ""; 
    	if(file != null) {
    		// Takes the text after the last dot, lower-cased; with no dot lastIndexOf gives -1, so
    		// the whole name is used. Example: Clip.MP4 gives mp4, README gives readme, and
    		// archive. gives an empty string.
    		file_format = file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()).toLowerCase();   		
    	}
    	return file_format;
    }
    /**
     * This and the other ...If helpers do nothing for a null view, so callers can pass views that
     * may not have been found.
     */
    public static void setImageResourceIf(ImageView iv, int  resid) {
        if (null != iv) {
            iv.setImageResource(resid);
        } /* end if */

    } /* end setImageResourceIf */

    public static void setTextIf(TextView tv, CharSequence text) {
        if (null != tv) {
            tv.setText(text);
        } /* end if */

    } /* end setTextIf */

    public static void setTextIf(TextView tv, int resId) {
        if (null != tv) {
            tv.setText(resId);
        } /* end if */

    } /* end setTextIf */

    public static void setEnabledIf(View view, boolean enabled) {
        if (null != view) {
            view.setEnabled(enabled);
        } /* end if */

    } /* end setEnabledIf */

    public static boolean isCheckedIf(CheckBox checkbox, boolean defvalue) {
        // Returns defvalue when the checkbox is null.
        return null != checkbox ? checkbox.isChecked() : defvalue;

    } /* end isCheckedIf */

    public static void setCheckedIf(CheckBox checkbox, boolean checked) {
        if (null != checkbox) {
            checkbox.setChecked(checked);
        }

    } /* end setCheckedIf */

    public static void setVisibleIf(View view, int visibility) {
        if (null != view) {
            int currentValue = view.getVisibility();
            // Calls setVisibility only when the value actually changes.
            if (currentValue != visibility) {
                view.setVisibility(visibility);
            }
        } /* end if */

    } /* end setVisibleIf */

    public static void setClickableIf(View view, boolean clickable) {
        if (null != view) {
            view.setClickable(clickable);
        } /* end if */

    } /* end setClickableIf */

    public static boolean isVisible(View view) {
        // False for null and for both INVISIBLE and GONE.
        return null != view && View.VISIBLE == view.getVisibility();
    }

    /**
     * Get center x coordinate.
     */
    public static final float getMiddleX(View view) {
        // Uses the view's layout coordinates within its parent: left 10 and right 31 give 20.5. A
        // null view gives 0.
        return null != view ? (view.getLeft() + view.getRight()) / 2f : 0f;
    }

    /**
     * Get center y coordinate.
     */
    public static final float getMiddleY(View view) {
        return null != view ? (view.getTop() + view.getBottom()) / 2f : 0f;
    }

    /**
     * Get status bar height, content view top and title bar height.
     */
    public static WindowParam getWindowParam(Activity activity) {
        // Returns null for a null activity; otherwise the three values are measured once and held
        // in a WindowParam.
        if (null == activity) {
            return null;
        }

        Rect rect = new Rect();
        final Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        // The visible frame's top is taken as the status bar height, and the content view's top
        // minus it as the title bar height; a frame top of 75 and a content top of 75 give a title
        // bar of 0.
        final int statusBarHeight = rect.top;
        final int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        final int titleBarHeight = contentViewTop - statusBarHeight;

        return new WindowParam(statusBarHeight, contentViewTop, titleBarHeight);
    }

    public static void setFullscreen(Activity activity, boolean fullscreen) {
        // activity must be non-null; only the window it returns is null-checked.
        Window window = activity.getWindow();
        if (null != window) {
            if (fullscreen) {

                // Each branch sets one flag and clears its opposite, so the two fullscreen flags
                // are never left set together by this method.
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

            }

            else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            } /* end else */
        } /* end if */

    } /* end setFullscreen */

    /**
     * Get status bar height.
     */
    public static int getStatusBarHeight(Activity activity) {
        // Same measurement as the first value of getWindowParam, but a null activity is not
        // checked for.
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        return statusBarHeight;
    }

    /**
     * Repeats the getWindowParam arithmetic for callers that need only the title bar height.
     */
    public static int getTitleBarHeight(Activity activity) {
        Rect rect = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;
        int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
        int titleBarHeight = contentViewTop - statusBarHeight;
        return titleBarHeight;
    }

    public static boolean isNetworkAvailable(Context context){
    	// True only when isNetworkAvailableExt reports 1.
    	return isNetworkAvailableExt(context) != -1;
    }
    
    /**
     * @return 1 if the active network is connected, -1 otherwise
     */
    public static int isNetworkAvailableExt(Context context) {
        int ret = -1;
        // Only an active network whose state is CONNECTED counts; a missing service, no active
        // network, or a CONNECTING state all give -1.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null && info.getState() == NetworkInfo.State.CONNECTED) {
                ret = 1;
            }
        }
        return ret;
    }

    /**
     * Creates a context for a fixed package so its resources can be read; any failure, such as
     * that package being absent, yields null.
     */
    private static Context getHtcContext(Context context) {
    	Context htcContext = null;
        try {
        	htcContext = context.createPackageContext("com.htc", 0);
        } catch (Exception e) {}
        return htcContext;
    }
    
    /**
     * Falls back to the caller's own context when the package context cannot be made, so
     * resourceId is then resolved in the app's own resources.
     */
    public static String loadHtcString(Context context, int resourceId) {
    	Context htcContext = getHtcContext(context);
        if (htcContext == null) {
        	htcContext = context;      
        }
        final Resources res = htcContext.getResources();
    	Resources resources = htcContext.getResources();
        return resources.getString(resourceId);
    }
    
    public static Drawable loadHtcDrawable(Context context, int resourceId) {
    	Context htcContext = getHtcContext(context);
        if (htcContext == null) {
        	htcContext = context;      
        }
    	Resources resources = htcContext.getResources();
    	Drawable drawable = resources.getDrawable(resourceId);
        // Dithering is turned on for every drawable this returns.
        drawable.setDither(true);
        return drawable;
    }
    
    public static final int getInteger(Context ctx, int id, int default_value) {
        // A null context returns default_value without touching resources.
        return null != ctx ? getInteger(ctx.getResources(), id, default_value) : default_value;
    }

    public static final int getDimensionPixelSize(Context ctx, int id, int default_value) {
        return null != ctx ? getDimensionPixelSize(ctx.getResources(), id, default_value) : default_value;
    }

    /**
     * default_value is overwritten only when the lookup succeeds; a missing id is logged and the
     * given default is returned. getDimensionPixelSize below works the same way.
     */
    public static final int getInteger(Resources res, int id, int default_value) {

        try {
            default_value = res.getInteger(id);
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to getInteger:" + id);
        }

        return default_value;
    }

    public static final int getDimensionPixelSize(Resources res, int id, int default_value) {

        try {
            default_value = res.getDimensionPixelSize(id);
        } catch (Exception e) {
            Log.e(LOG_TAG, "failed to getDimensionPixelSize:" + id);
        }

        return default_value;
    }

    public static void printMessage(String tag, String message) {
        // Prefixes the thread id, so a call on thread 12 logs "TID(12) message".
        Log.d(tag, "TID(" + TID() + ") " + message);
    }

    public static void printMessage(String tag, String message, Exception e) {
        Log.d(tag, "TID(" + TID() + ") " + message, e);

    }

    public static void printStackTrace(String tag, String message) {
        try {
            // The exception is thrown and caught only to capture the current call stack, which
            // Log.d then prints with the message; nothing escapes the method.
            throw new RuntimeException(message);

        }

        catch (Exception e) {
            Log.d(tag, "TID(" + TID() + ") " + message, e);
        }
        /* fall-through */

    } /* end printStackTrace */

    public static boolean restoreFile(String filepath, Bitmap bitmap) {
        // Uses PNG at quality 90 for the three-argument form.
        return restoreFile(filepath, bitmap, Bitmap.CompressFormat.PNG, 90);
    }

    public static boolean restoreFile(String filepath, Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        boolean restored = false;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            // append false truncates any existing file before the bitmap is written.
            fos = new FileOutputStream(new File(filepath), false);

            bos = new BufferedOutputStream(fos, IO_BUFFER_SIZE);

            restored = bitmap.compress(compressFormat, quality, bos);

            // Flushes only after a successful compress. The result is compress's own return value,
            // or false if opening or writing threw.
            if (restored) {
                bos.flush();
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "failed to restoreFile", e);
        } /* fall-through */

        finally {
            closestream(fos);
            closestream(bos);
        } /* end finally */

        return restored;

    } /* end restoreFile */

    public static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat compressFormat, int quality) {
        byte[] bytes = null;
        ByteArrayOutputStream baos = null;
        BufferedOutputStream bos = null;

        try {
            baos = new ByteArrayOutputStream();
            bos = new BufferedOutputStream(baos, IO_BUFFER_SIZE);

            // When compress returns false, bytes stays null; a null bitmap throws inside the try
            // and also leaves the result null.
            if (bitmap.compress(compressFormat, quality, bos)) {
                bos.flush();
                bytes = baos.toByteArray();
            } /* end if */
        } /* end try */

        catch (Exception e) {
        }

        finally {
            closestream(baos);
            closestream(bos);
        }

        return bytes;

    } /* end compress */

    public static byte[] compress(byte[] bytes, Bitmap.CompressFormat compressFormat, int quality) {
        byte[] compressBytes = null;
        Bitmap bitmap = null;

        try {
            // Decodes and then re-encodes. A null array throws inside the try, and an undecodable
            // one gives a null bitmap that makes the inner compress return null, so both cases end
            // in null.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            compressBytes = compress(bitmap, compressFormat, quality);
        }

        catch (Exception e) {
        }

        finally {
            // The decoded bitmap belongs only to this call, so it is recycled here whether or not
            // re-encoding worked.
            CommonUtils.recycleIf(bitmap);
        }

        return compressBytes;

    } /* end compress */

    /**
     * Indexed by prettyBytes' unitIndex; TB is the largest unit, so larger values stay in TB.
     */
    private final static String[] BYTE_UNITS = {
        "B", "KB", "MB", "GB", "TB"
    };
    private CommonUtils() {
        // Throwing here also stops instances being made through reflection.
        throw new UnsupportedOperationException();
    }

    public static String prettyBytes(long value) {
        StringBuilder sb = new StringBuilder();
        int unitIndex = 0;

        // Each tier divides by 1024 once more and shows one more decimal. Example: 1023 gives 1023
        // B, 1536 gives 1.5 KB, 1024^5 gives 1024.0000 TB; negative values land in this first
        // branch. String.format uses the default locale, so the decimal mark may be a comma.
        if (value < 1024L) {
            unitIndex = 0;
            sb.append(String.valueOf(value));

        } else if (value < 1024L * 1024L) {
            unitIndex = 1;
            sb.append(String.format("%.1f", value / 1024.0));

        } else if (value < 1024L * 1024L * 1024L) {
            unitIndex = 2;
            sb.append(String.format("%.2f", value / 1024.0 / 1024.0));

        } else if (value < 1024L * 1024L * 1024L * 1024L) {
            unitIndex = 3;
            sb.append(String.format("%.3f", value / 1024.0 / 1024.0 / 1024.0));

        } else {
            unitIndex = 4;
            sb.append(String.format("%.4f", value / 1024.0 / 1024.0 / 1024.0 / 1024.0));
        }

        sb.append(' ');
        sb.append(BYTE_UNITS[unitIndex]);

        return sb.toString();

    } /* end prettyBytes */

    public static int[] newSeqIntArray(int start, int length) {

        // Example: start 5 and length 3 give [5, 6, 7]; length 0 gives an empty array, and a
        // negative length throws NegativeArraySizeException.
        int seq[] = new int[length];
        int pivot = start;

        for (int i = 0; i < length; i++) {
            seq[i] = pivot++;
        } /* end for */

        return seq;

    } /* end newSeqIntArray */

    /**
     * Serializes with Java object serialization and is the inverse of bytesToProps; when writing
     * throws IOException it logs and returns null.
     */
    public static byte[] propsToBytes(Properties props) {
        byte[] output = null;
        ByteArrayOutputStream out = null;
        ObjectOutputStream oos = null;

        try {
            out = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(out);
            oos.writeObject(props);
            oos.flush();
            output = out.toByteArray();
        }

        catch (IOException e) {
            Log.e("CommonUtils", "propsToBytes failed", e);
        }

        finally {
            closestream(out);
            closestream(oos);
        } // end outer finally

        return output;

    } /* end propsToBytes */

    public static Properties bytesToProps(byte[] bytes) {
        Properties props = null;
        ByteArrayInputStream in = null;
        ObjectInputStream in2 = null;

        try {
            in = new ByteArrayInputStream(bytes);
            in2 = new ObjectInputStream(in);
            // A stream holding some other type throws ClassCastException here, which is caught and
            // logged like any other failure.
            props = (Properties) in2.readObject();
        }

        catch (Exception e) {
            Log.e("CommonUtils", "bytesToProps failed", e);
        }

        finally {
            closestream(in);
            closestream(in2);
        } // end outer finally

        // Never returns null: any failure, including a null or empty array, yields a new empty
        // Properties.
        return null != props ? props : new Properties();

    } /* end bytesToProps */

    /**
     * Reports whether a fixed help package is installed; result stays false only when the lookup
     * throws NameNotFoundException.
     */
    public static boolean isHelpAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        final String SHOW_ME_PACKAGE_NAME = "com.htc.showme";
        boolean result = false;
        try {
            pm.getPackageInfo(SHOW_ME_PACKAGE_NAME, PackageManager.GET_ACTIVITIES);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, String.format("Package %s is not installed", SHOW_ME_PACKAGE_NAME));
        }

        if (result) {
            Log.d(LOG_TAG, "Show Me application exists.");
            result = true;
        } else {
            Log.d(LOG_TAG, "Show Me application does not exist.");
        }

        return result;

    } /* end isHelpAvailable */

    /**
     * Starts a fixed activity in the help package by explicit component, passing a fixed client id
     * as EXTRA_SUBJECT. activity must be non-null, and startActivity throws when that component is
     * missing, so callers can check isHelpAvailable first.
     */
    public static void launchShowMe(Activity activity) {
        Log.d(LOG_TAG, String.format("launchShowMe: from %s", activity != null ? activity.toString() : "null"));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        final String SHOW_ME_PACKAGE_NAME = "com.htc.showme";
        final String SHOW_ME_INPUT_ACTIVITY = "com.htc.showme.ui.Search";
        intent.setComponent(new ComponentName(SHOW_ME_PACKAGE_NAME, SHOW_ME_INPUT_ACTIVITY));
        final String SHOW_ME_CLIENT_ID = "htc_watch";
        intent.putExtra(Intent.EXTRA_SUBJECT, SHOW_ME_CLIENT_ID);
        activity.startActivity(intent);

    } /* end launchShowMe */

    /**
     * Any exception from startActivity is logged and reported as false instead of being thrown.
     */
    private static boolean internalLaunchWifiSetting(Context ctx) {
        boolean success = false;

        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
            ctx.startActivity(intent);
            success = true;
        }

        catch (Exception e) {
            Log.d(LOG_TAG, "failed to invoke launchWifiSetting", e);
        }

        return success;

    } /* end internalLaunchWifiSetting */

    /**
     * The Service and Activity overloads only narrow which context types callers can pass to
     * internalLaunchWifiSetting.
     */
    public static boolean launchWifiSetting(Service srvc) {
        return internalLaunchWifiSetting(srvc);
    }

    public static boolean launchWifiSetting(Activity act) {
        return internalLaunchWifiSetting(act);
    }

    public static Thread performOnBackgroundThread(final Runnable runnable, String threadname) {
        // The thread is named and started at once; returning it lets callers join or interrupt it.
        final Thread t = new Thread(threadname) {
            @Override
            public void run() {
                runnable.run();
            }
        };
        t.start();
        return t;
    }
    
    
    /**
     * Looks up View.setBackground by reflection so this code still runs where that method does not
     * exist. NoSuchMethodException falls back to setBackgroundDrawable; other reflection failures
     * are only logged and leave the background unchanged.
     */
    @SuppressLint("NewApi")
    public static void setViewBackground(View v, Drawable d)
    {
    	try
    	{
        	@SuppressWarnings("rawtypes")
    		java.lang.Class[] params = new java.lang.Class[] { Drawable.class };
        	java.lang.reflect.Method method = View.class.getMethod("setBackground", params);
            method.invoke(v,d);
    	}
    	catch(NoSuchMethodException nsme)
    	{
    		Log.d(LOG_TAG,"setViewBackground no such method", nsme);
            v.setBackgroundDrawable(d);
    	}
    	catch (IllegalArgumentException ia)
    	{
    		Log.d(LOG_TAG,"setViewBackground illegal arg", ia);
    	}
    	catch (IllegalAccessException iae)
    	{
    		Log.d(LOG_TAG,"setViewBackground illegal access", iae);
    	}
    	catch (InvocationTargetException ite)
    	{
    		Log.d(LOG_TAG,"setViewBackground invocation target exception", ite);
    	}
    }
    
	public static boolean isInAllCapsLocale(Context context) 
    {
    	boolean bRet = false;
		try 
    	{
    		// Loads a helper class by fixed name and calls its instance method reflectively; any
    		// failure, such as the class being absent, prints a stack trace and leaves the result
    		// false.
    		Class<?> c = Class.forName("com.htc.util.res.HtcResUtil");
    		Object obj = c.newInstance();
    		Method m = c.getDeclaredMethod("isInAllCapsLocale", new Class[] {Context.class});
    		bRet = (boolean)(Boolean) m.invoke(obj, new Object[] {context});
    	}	
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}	
    	return bRet;
    }
    
    public static String toUpperCase(Context context, String str) 
    {
    	// Upper-cases using the default locale only when isInAllCapsLocale says so; a null context
    	// or string returns str unchanged.
    	if (context != null && str != null && isInAllCapsLocale(context)) 
    	{
    		return str.toUpperCase();
        }
        return str;
    }
    /**
     * Type codes returned by getHtcType and switched on by getMediaItemType; the class holds
     * nothing but these constants.
     */
    public class HtcMediaType {
        public static final int NONE = 0;
        public static final int NEW_ZOE = 1;
        public static final int OLD_ZOE = 2;
        public static final int PANORAMA = 3;
        public static final int GIF = 4;
        public static final int SLOW_MOTION = 5;
        public static final int BURST_SHOT = 6;
        public static final int THREE_D_MARCO = 7;
        public static final int AUTO_CAPTURE = 8;
    } 
	/**
	 * getHtcType tests the int masks against its favorite argument, except the two auto-capture
	 * masks, which it tests against htc_type along with the long masks. FILTER_FAVORITE itself is
	 * not read there.
	 */
	public static final int FILTER_FAVORITE = 0x1;
    public static final int FILTER_BURST_PHOTO = 0x1 << 4;
    public static final int FILTER_BURST_BEST = 0x1 << 5;
    public static final int FILTER_ZOE = 0x1 << 6;
    public static final int FILTER_ZOE_COVER = 0x1 << 7;
    public static final int FILTER_AUTO_CAPTURE_BURST = 0x1 << 11;
    public static final int FILTER_AUTO_CAPTURE_COVER = 0x1 << 12;
    public static final long FILTER_ZOE_V2_CONTENT = 0x1L;
    public static final long FILTER_ZOE_V2_SHOT = 0x1L << 1;
    public static final long FILTER_SLOW_MOTION = 0x1L << 2;
    public static final long FILTER_PANORAMA_PLUS = 0x1L << 3;
    public static final long FILTER_3D_MACRO = 0x1L << 6;
    /**
     * Neither this nor FILTER_DUAL_LENS_CONTENT is tested by getHtcType, so an htc_type carrying
     * only these bits maps to NONE; for example 0x10 gives NONE.
     */
    public static final long FILTER_ZOE_TRIMMED_CONTENT = 0x1L << 4;
    public static final long FILTER_DUAL_LENS_CONTENT = 0x1L << 5;
    
    
    /**
     * Order decides overlaps: favorite bits are tested first, then htc_type bits in the order
     * below, and the first match wins. Example: favorite 0x10 gives BURST_SHOT whatever htc_type
     * holds; favorite 0 with htc_type 0xC, slow motion plus panorama, gives PANORAMA.
     */
    public static int getHtcType(int htc_type, int favorite) {
        
        //burst case
        if (favorite > 0) {
            if (((favorite & FILTER_BURST_PHOTO) > 0) || ((favorite & FILTER_BURST_BEST) > 0)) {
                return HtcMediaType.BURST_SHOT;
            } else if (((favorite & FILTER_ZOE) > 0) || ((favorite & FILTER_ZOE_COVER) > 0)) {
                return HtcMediaType.OLD_ZOE;
            }
        }
        // htc_type is widened to long before being masked with the long constants.
        if (htc_type > 0) {
            if ((htc_type & FILTER_ZOE_V2_CONTENT) > 0) {
                return HtcMediaType.NEW_ZOE;
            } else if ((htc_type & FILTER_PANORAMA_PLUS) > 0) {
                return HtcMediaType.PANORAMA;
            } else if ((htc_type & FILTER_SLOW_MOTION) > 0) {
                return HtcMediaType.SLOW_MOTION;
            } else if ((htc_type & FILTER_3D_MACRO) > 0) {
                return HtcMediaType.THREE_D_MARCO;
            } else if (((htc_type & FILTER_AUTO_CAPTURE_BURST) > 0) || ((htc_type & FILTER_AUTO_CAPTURE_COVER) > 0)) {
                return HtcMediaType.AUTO_CAPTURE;
            }
        }
        return HtcMediaType.NONE;
    }

    /**
     * Only the zoe, panorama and 3D macro codes map directly; burst, slow motion, auto capture and
     * NONE fall back to the MIME type. Example: a slow-motion item with video/mp4 gives video.
     * Returns null when the MIME type is null or names neither image nor video.
     */
    public static String getMediaItemType(int htc_type, int favorite, String mimetype) {
        String maid = null;
        switch (getHtcType(htc_type, favorite)) {
        case HtcMediaType.NEW_ZOE:
        case HtcMediaType.OLD_ZOE:
            maid = "zoe";
            break;
        case HtcMediaType.PANORAMA:
            maid = "panorama";
            break;
        case HtcMediaType.THREE_D_MARCO:
            maid = "3d_macro";
            break;
        default:
            if (mimetype == null) {
                Log.e(LOG_TAG, "[getMediaInfo][NotMedia][minetype]: null");
            } else if (mimetype.contains("image")) {
                maid = "photo";
            } else if (mimetype.contains("video")) {
                maid = "video";
            } else {
                Log.e(LOG_TAG, "[getMediaInfo][NotMedia][minetype]: " + mimetype);
            }
            break;
        }

        return maid;
    }
    
    public static MediaItem toMediaItem(Item item) {
        MediaItem mediaItem = new MediaItem();
        mediaItem.setPath(item.getLink());
        mediaItem.setName(item.getTitle());

        // Only the first content entry's MIME type is used; with no contents the item type is left
        // unset. item and its media must be non-null.
        List<Item.Media.Content> contents = item.getMedia().getContents();
        if (contents.size() > 0) {
            String mimeType = contents.get(0).getType();
            mediaItem.setItemType(getMediaItemType(item.getHtcType(), item.getFavorite(), mimeType));
        }
        return mediaItem;
    }
     /**
      * Compares the id of the event held by the current FragmentInput with the id inside the
      * intent's collaborate_event JSON extra; a null event, id or intent gives false.
      */
     public static boolean isCurrentEventBroadcast(Intent intent) {
    	 boolean is_current_event = false; // default set to false for current_event_id may be null
    	 CollaborateEvent current_event = FragmentInput.getCurrent().getCollaborateEvent();
    	 if(current_event == null) {
             Log.d(LOG_TAG, "[isCurrentEventBroadcast] current_event is null");   
    		 return is_current_event;
    	 }
    	 String current_event_id = current_event.getCollaborateId();
    	 if(current_event_id == null) {
             Log.d(LOG_TAG, "[isCurrentEventBroadcast] current_event_id is null");
             return is_current_event;
    	 }
         
    	 if (intent == null) {
             Log.d(LOG_TAG, "[isCurrentEventBroadcast] intent is null");
             return is_current_event;
    	 }
    	 
         String collaborationData = intent.getStringExtra("collaborate_event");
         Gson gson = new Gson();
         // A missing extra makes fromJson return null, leaving broadcast_event_id null so the
         // comparison below yields false. Malformed JSON throws JsonSyntaxException, which is not
         // caught here.
         CollaborateEvent broadcast_event = gson.fromJson(collaborationData, CollaborateEvent.class);
         String broadcast_event_id = broadcast_event != null ? broadcast_event.getCollaborateId() : null;
         
         Log.d(LOG_TAG, "[isCurrentEventBroadcast] current_event_id: " + current_event_id + ", broadcast_event_id: " + broadcast_event_id);
         
         is_current_event = current_event_id.equals(broadcast_event_id);
         
         return is_current_event;
     }
    /**
     * The InputStream opens the Reader.
     * 
     */
    public static class ReaderInputStream extends InputStream {

        /** The Reader that is being read. */
        private Reader in;

        /** The encoding used to turn characters into bytes. */
        private String encoding = System.getProperty("file.encoding");

        /** Output buffer. */
        private byte[] slack;

        /** Buffer offset. */
        private int begin;

        /**
         * Construct a {@link ReaderInputStream} for the specified {@link Reader}.
         * 
         * @param reader {@link Reader}. Must not be <code>null</code>.
         */
        public ReaderInputStream(Reader reader) {
            in = reader;
        }

        /**
         * Construct a {@link ReaderInputStream} for the specified {@link Reader} with the specified encoding.
         * 
         * @param reader {@link Reader}. Must not be <code>null</code>.
         * @param encoding The encoding. Must not be <code>null</code>.
         */
        public ReaderInputStream(Reader reader, String encoding) {
            // A null encoding is rejected here; the one-argument constructor keeps the
            // file.encoding system property as the encoding.
            this(reader);
            if (encoding == null) {
                throw new IllegalArgumentException("encoding must not be null");
            }
            this.encoding = encoding;
        }

        /**
         * Read a single byte.
         * 
         * @return either the byte read or <code>-1</code> if the end of the stream has been reached.
         * @throws IOException if the stream cannot be read.
         */
        public synchronized int read() throws IOException {
            if (in == null) {
                throw new IOException("Stream Closed");
            }
            int result;
            // Encoded bytes left over from an earlier read are served first; slack is dropped once
            // begin reaches its end.
            if (slack != null && begin < slack.length) {
                result = slack[begin];
                if (++begin == slack.length) {
                    slack = null;
                }
            } else {
                // Otherwise the bulk read either refills slack and copies one byte, or reports the
                // end of the stream.
                byte[] buf = new byte[1];
                if (read(buf, 0, 1) <= 0) {
                    return -1;
                }
                result = buf[0];
            }
            // Java bytes are signed, so 0xFF reads as -1 and becomes 255 here, keeping -1 free to
            // mean end of stream.
            if (result < 0) {
                result += 256;
            }
            return result;
        }

        /**
         * Read from the {@link Reader} into a byte array.
         * 
         * @param b the byte array to read into.
         * @param off the offset to start reading in the byte array.
         * @param len the number of bytes to read.
         * @throws IOException if the stream cannot be read.
         */
        public synchronized int read(byte[] b, int off, int len) throws IOException {
            if (in == null) {
                throw new IOException("Stream Closed");
            }
            
            // A zero-length request returns 0 without touching the reader.
            if (len == 0) {
                return 0;
            }
            // Reads up to len characters at a time; a read of zero characters loops again, and -1
            // is returned only when no encoded bytes are still buffered.
            while (slack == null) {
                char[] buf = new char[len];
                int n = in.read(buf);
                if (n == -1) {
                    return -1;
                }
                if (n > 0) {
                    // The characters are encoded together, so one character can give several
                    // bytes. Example in UTF-8: len 1 reads é, which encodes to 2 bytes; one is
                    // copied now and the other stays in slack with begin 1.
                    slack = new String(buf, 0, n).getBytes(encoding);
                    begin = 0;
                }
            }
            // Copies no more than what is left in slack, so the value returned may be smaller than
            // len.
            if (len > slack.length - begin) {
                len = slack.length - begin;
            }
            System.arraycopy(slack, begin, b, off, len);
            // Clearing slack once it is used up makes the next call read fresh characters from the
            // reader.
            if ((begin += len) >= slack.length) {
                slack = null;
            }
            return len;
        }

        /**
         * Mark the current position in the stream. This is implemented by using the Readers  mark() method.
         * 
         * @param limit the number of bytes to be read before invalidating this mark.
         */
        public synchronized void mark(int limit) {
            try {
                // Delegates to the reader's mark; its IOException is rethrown unchecked because
                // InputStream.mark declares no checked exceptions.
                in.mark(limit);
            } catch (IOException ioe) {
                throw new RuntimeException(ioe.getMessage());
            }
        }

        /**
         * @return the number of bytes that can be read from this stream before blocking.
         * @throws IOException if the stream cannot be read.
         */

        public synchronized int available() throws IOException {
            if (in == null) {
                throw new IOException("Stream Closed");
            }
            // Reports the buffered bytes left, or else 1 when the reader is ready and 0 otherwise,
            // since the encoded size of unread characters is not known.
            return slack != null ? slack.length - begin : in.ready() ? 1 : 0;
        }

        /**
         * @return false - mark is not supported.
         */
        public boolean markSupported() {
            return false;
        }

        /**
         * Reset the stream to the point when mark was last called.
         * 
         * @throws IOException if the stream cannot be read.
         */
        public synchronized void reset() throws IOException {
            if (in == null) {
                throw new IOException("Stream Closed");
            }
            // Buffered bytes are discarded before the reader is reset, so bytes from past the mark
            // are not served afterwards.
            slack = null;
            in.reset();
        }

        /**
         * Close the stream and free all resources.
         * 
         * @throws IOException if the stream cannot be read.
         */
        public synchronized void close() throws IOException {
            // A second call does nothing; once in is null, read, available and reset throw
            // IOException.
            if (in != null) {
                in.close();
                slack = null;
                in = null;
            }
        }

    }
    
    /**
     * Immutable holder for the three values measured by getWindowParam; the package-private
     * constructor keeps creation inside this package.
     */
    public static class WindowParam {

        public final int statusBarHeight;
        public final int contentViewTop;
        public final int titleBarHeight;

        WindowParam(int statusBarHeight, int contentViewTop, int titleBarHeight) {
            this.statusBarHeight = statusBarHeight;
            this.contentViewTop = contentViewTop;
            this.titleBarHeight = titleBarHeight;

        } /* end constructor */
    } /* end WindowParam */

    /**
     * Logs the milliseconds between successive dump calls, using the elapsed-realtime clock, which
     * keeps counting during deep sleep.
     */
    public static class TraceANRLogger {

        /**
         * Set when the logger is created, so the first dump measures from construction.
         */
        private long elapsedTime = SystemClock.elapsedRealtime();

        public void dump(String TAG, String msg) {

            long tmp = SystemClock.elapsedRealtime();
            // Logs now minus the previous mark in milliseconds, then moves the mark to now.
            // Example: marks at 5000 and 5250 log 250.
            Log.d(TAG, msg + ":" + (tmp - elapsedTime));
            elapsedTime = tmp;
        }

    }// end TraceANRLogger
    
}
