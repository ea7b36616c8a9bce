/*
 * Static helpers that report device and display facts: status bar, action bar and footer heights,
 * a screen rotation bucket, SDK level, whether system bars take screen space, CPU max frequency,
 * package presence and a customization flag. Two pieces of state are shared across calls. One is a
 * single wake lock, held through acquireWakeLock and dropped through releaseWakeLock. The other is
 * a codec detector, created lazily and probed only between waiting for and releasing the video
 * engine's codec resource lock. Most methods log and swallow failures, returning a default value
 * instead.
 */
package com.htc.zeroediting.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.videohighlights.util.DeviceWhiteList;
import com.htc.zeroediting.R;
import com.htc.zeroediting.framework.HtcMAVideoEngineHelper;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SystemUtils {
    /**
     * Read by getMaxCpuFrequency, which uses only the first line of this file.
     */
    private static final String CPU_FREQUENCY_FILE_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    protected static final String LOG_TAG = "SystemUtils";
    protected static final Logger LOG = Logger.getLogger(SystemUtils.class.getName());
    /**
     * The one wake lock owned by this class: acquireWakeLock replaces it and releaseWakeLock
     * clears it, so these methods hold at most one at a time.
     */
    private static PowerManager.WakeLock mWakeLock = null;
    /**
     * Created on first use by isContinousDecodersAvailable and reused by later calls.
     */
    private static CodecDetector mCodecDetector = null;
    private static int REQUIRE_1080P_DECODER_COUNT = 2;

    /**
     * Synchronized on the class; the answer comes only from the device whitelist and is logged on
     * every call.
     */
    public static synchronized boolean HARDWARE_SUPPORT_PLAY_EXPORT_AT_SAME_TIME() {
        boolean isSupport = DeviceWhiteList.isDeviceInWhiteList();
        Log.d(LOG_TAG, "device in white list: " + isSupport);

        return isSupport;
    }

    /**
     * Looks up the platform's own status_bar_height dimension by name. Returns 0 when act is null
     * or the lookup yields identifier 0, meaning no such resource.
     */
    public static int getStatusBarHeight(Activity act) {
        int result = 0;

        if (act != null) {
            int resourceId = act.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = act.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Resolves actionBarSize from act's current theme and recycles the TypedArray before
     * returning; 0 when the attribute is absent. act must not be null.
     */
    public static int getActionBarHeight(Activity act) {
        int[] actionBarHeightAttr = new int[] { android.R.attr.actionBarSize };
        TypedArray styledAttributes = act.obtainStyledAttributes(actionBarHeightAttr);
        int actionBarHeight = styledAttributes.getDimensionPixelSize(R.styleable.Translucent_android_actionBarSize, 0);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    /**
     * True when the display's usable size equals its real size, meaning no system area takes width
     * or height from the app. For example, real 1080x1920 against usable 1080x1776 gives false; a
     * null act also gives false.
     */
    public static boolean isPhysicalNavBarAvailable(final Activity act) {
        boolean result = false;

        if (act != null) {
            result = true;

            Point screenSize = new Point();
            act.getWindowManager().getDefaultDisplay().getSize(screenSize);

            Point physicalScreenSize = new Point();

            // getRealSize exists only from API 17; below that both points come from getSize, so
            // the result there is always true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
              act.getWindowManager().getDefaultDisplay().getRealSize(physicalScreenSize); }
            else {
              act.getWindowManager().getDefaultDisplay().getSize(physicalScreenSize);}

            if (screenSize.x != physicalScreenSize.x) { result = false; }
            if (screenSize.y != physicalScreenSize.y) { result = false; }
        }

        return result;
    }

    public static int getRotation(Context context) {
        int currentRotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getRotation();
        // 0 for upright/upside-down, 1 for sideways, 3 otherwise
        switch (currentRotation) {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            return 0;
        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            return 1;
        default:
            return 3;
        }
    }

    public static int getSDKVersionInt() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The test is inclusive despite the name: running on API 21, requireSDKVersionBigger(21)
     * returns true.
     */
    public static boolean requireSDKVersionBigger(final int versionInt) {
        return (getSDKVersionInt() >= versionInt);
    }

    /**
     * Constructs a new footer widget on every call just to read its default property.
     */
    public static int getSingleFooterHeight(final Context context) {
        int h = new HtcFooter(context).getFooterDefaultProperty(0);
        Log.d(LOG_TAG, "getSingleFooterHeight = " + h);
        return h;
    }

    /**
     * Calling notify on a null reference always throws NullPointerException. Logging that
     * exception at INFO with the thread name prints the caller's current stack without
     * interrupting it.
     */
    public static void printStackTrace(final Logger log) {
        // For debug
        try {
            ((Object) null).notify();
        } catch (NullPointerException e) {
            log.log(Level.INFO, Thread.currentThread().toString(), e);
        }
    }

    public static boolean isContinousDecodersAvailable() {
        // Starts as true, so an exception from the lock wait or from the probe reports the
        // decoders as available.
        boolean isAvailable = true;

        if (mCodecDetector == null) {
            mCodecDetector = new CodecDetector();
        }

        try {
            HtcMAVideoEngineHelper.waitCodecResourceLockAvailable();
            isAvailable = mCodecDetector.detectCodecCapability(REQUIRE_1080P_DECODER_COUNT, false);
        } catch (Exception ex) {
            Log.w(LOG_TAG, ex.getLocalizedMessage());
        } finally {
            // Runs even when waiting or probing throws, so the lock is released on every path.
            HtcMAVideoEngineHelper.releaseCodecResourceLock();
        }

        Log.d(LOG_TAG, "isContinousDecodersAvailable = " + isAvailable);

        return isAvailable;
    }

    /**
     * Any previous lock is released first, so repeated calls never stack locks. FULL_WAKE_LOCK
     * keeps the screen and CPU on until releaseWakeLock. Exceptions, for example from a null act,
     * are only logged, and the field may then stay null.
     */
    public static void acquireWakeLock(Activity act, String tag) {
        try {
            if (mWakeLock != null) {
                Log.d(LOG_TAG, "WakeLock, releaseWakeLock before acquireWakeLock");
                releaseWakeLock();
            }

            mWakeLock = ((PowerManager) act.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.FULL_WAKE_LOCK, tag);
            mWakeLock.acquire();

            Log.d(LOG_TAG, "WakeLock, acquireWakeLock");
        } catch (Exception ex) {
            Log.d(LOG_TAG, "WakeLock, acquireWakeLock, exception = " + ex);
            return;
        }
    }

    /**
     * Clears the field whether or not the lock was still held, so the next acquire starts fresh;
     * extra calls only log.
     */
    public static void releaseWakeLock() {
        try {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld() == true) {
                    mWakeLock.release();
                } else {
                    Log.d(LOG_TAG, "WakeLock, unnecessary releaseWakeLock because no acquire");
                }

                mWakeLock = null;
                Log.d(LOG_TAG, "WakeLock, releaseWakeLock");
            } else {
                Log.d(LOG_TAG, "WakeLock, unnecessary releaseWakeLock because null");
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "WakeLock, releaseWakeLock, exception = " + ex);
            return;
        }
    }

    /**
     * Returns 0 on any failure, such as an unreadable file or a first line that is not an integer
     * after trimming. For example, a file holding 2265600 followed by a newline yields 2265600.
     */
    public static int getMaxCpuFrequency() {
        int result = 0;

        try {
            // If no line replaces this placeholder, it fails Integer parsing and the method
            // returns 0.
            String maxFreqency = "N/A";
            String[] localCpuInfoMaxFrequencyLines = FileUtils.loadTextFile(new File(CPU_FREQUENCY_FILE_PATH)).split("\n");
            if (localCpuInfoMaxFrequencyLines != null && localCpuInfoMaxFrequencyLines.length > 0) {
                maxFreqency = localCpuInfoMaxFrequencyLines[0]; // KHz
            }

            result = Integer.valueOf(maxFreqency.trim()); // KHz
        } catch (Exception ex) {
            LOG.log(Level.WARNING, null, ex);
        }

        return result;
    }

    /**
     * Reads a string array of key:value entries from the System customization reader and looks for
     * the key albumeffect_3d_marco. A value of 1 gives true and any other integer gives false.
     * Later matching entries overwrite earlier ones. The result stays false when the array is
     * missing or the reader throws.
     */
    public static boolean isSupport3DEffect() {
        boolean ret = false;

        try {
            final HtcWrapCustomizationManager customizationManager = new HtcWrapCustomizationManager();
            final String featureStrArray[]  = customizationManager
                .getCustomizationReader("System", 1, false)
                .readStringArray("htc_album_feature_diff", null);

            if (featureStrArray != null) {
                for (int index = 0; index != featureStrArray.length; ++index) {
                    final String eachFlagPairStr = featureStrArray[index];
                    // Splits at the last colon, so a key may itself contain colons: a:b:1 gives
                    // key a:b and value 1.
                    final int keyEndIndex = eachFlagPairStr.lastIndexOf(':');
                    final String key = eachFlagPairStr.substring(0, keyEndIndex);

                    if (key != null) {
                        // A non-numeric value is caught here, which leaves ret unchanged and moves
                        // on to the next entry.
                        try {
                             if (key.equals("albumeffect_3d_marco")) {
                                 final String valueStr = eachFlagPairStr.substring(keyEndIndex + 1);
                                 final int value = Integer.parseInt(valueStr);

                                 if (value == 1) {
                                     ret = Boolean.TRUE;
                                 } else {
                                     ret = Boolean.FALSE;
                                 }
                            }
                        } catch (Exception e) {
                             e.printStackTrace();
                             Log.d(LOG_TAG, "isSupport3DEffect, parsing the content, exception = " + e);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d(LOG_TAG, "isSupport3DEffect, exception = " + ex);
        }

        Log.d(LOG_TAG, "isSupport3DEffect = " + ret);

        return ret;
    }

    /**
     * Matches only on the Build.DEVICE prefix klte; a null DEVICE gives false.
     */
    public static boolean isSamsungGalaxyS5() {
        return (Build.DEVICE != null && Build.DEVICE.startsWith("klte"));
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, so reaching
     * the next line proves that it exists. A null act, package or manager gives false.
     */
    public static boolean isPackageExisted(final Activity act, final String targetPackage) {
        boolean ret = false;

        if (act != null && targetPackage != null) {
            PackageManager pm = act.getPackageManager();

            if (pm != null) {
                try {
                    pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
                    ret = true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not exist
                }
            }
        }

        return ret;
    }
}
