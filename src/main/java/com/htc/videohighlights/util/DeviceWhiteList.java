/*
 * Decides whether the current device may use the feature, first by its Build.DEVICE name and then
 * by the CPU key from DeviceInfo. The single instance is built at class initialization and copies
 * the name arrays and the CPU-key array into two hash maps; names and CPU keys share the allow
 * map. isDeviceInWhiteList checks, in order, the allow map by name, the block map, and the allow
 * map by CPU key. After that it falls back to a customization flag or a default pass, and any
 * exception turns the result into false.
 */
package com.htc.videohighlights.util;

import android.os.Build;
import android.util.Log;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

import java.util.HashMap;

public class DeviceWhiteList {
    private static final boolean DEBUG = false;
    private static final String LOGTAG = "DeviceWhiteList";
    /**
     * Customization flag names; isDeviceInWhiteList inverts the value it reads, so a true flag
     * rejects the device.
     */
    private static final String FLAG_DISABLE_ZOE_EFFECT = "disable_zoe_harry_porter_effect";
    private static final String FLAG_DISABLE_BACKGROUND_SAVING = "disable_background_saving";
    /**
     * Customization reader names: the video widget reader is used on SDK levels above LOLLIPOP,
     * and the album reader on older devices whose name is unknown.
     */
    private static final String HTC_ALBUM_ACC_AP_NAME = "HTCAlbum";
    private static final String HTC_VIDEO_WIDGET_ACC_AP_NAME = "HTCVideoWidget";
    private static final String UNKNOWN_DEVICE = "unknown";
    /**
     * Only the keys matter, since every stored value is true; device names and CPU keys share this
     * map, so a lookup by either kind can hit.
     */
    private HashMap<String,Boolean> whitelist  = new HashMap<String,Boolean>();
    /**
     * Names rejected outright, consulted only when the name is not in whitelist.
     */
    private HashMap<String,Boolean> blacklist  = new HashMap<String,Boolean>();
    private static DeviceWhiteList  mInstance  = new DeviceWhiteList();

    private String[] KNOWN_NONE_HTC_DEVICES = {"unknown1"};

    private String[] KNOWN_NOT_SUPPORT_NONE_HTC_DEVICES = {
            "ja3g",
            "ja3gduosctc",
            "jaltektt",
            "jaltelgt",
            "jalteskt",
            "jflte",
            "jflteaio",
            "jflteatt",
            "jfltecan",
            "jfltecri",
            "jfltecsp",
            "jfltelra",
            "jflterefreshspr",
            "jfltespr",
            "jfltetfnatt",
            "jfltetfntmo",
            "jfltetmo",
            "jflteusc",
            "jfltevzw",
            "jftdd",
            "jfvelte",
            "jfwifi",

            "ks01lte",
            "ks01ltektt",
            "ks01ltelgt",
            "ks01lteskt",
            "SC-04E"};

    /**
     * Some names appear twice; the constructor's put overwrites the same key, so a repeat changes
     * nothing.
     */
    private String[] KNOWN_NOT_SUPPORT_HTC_DEVICES = {
            "htc_a3tl",
            "htc_a3qhdul",
            "htc_a5dug",
            "htc_a5dwg",
            "htc_a5tl",
            "htc_a5ul",
            "m4",

            "htc_memul",
            "htc_memwl",

            "htc_a11chl",
            "htc_a11ul",
            "htc_a11ul8x26",
            "htc_a11aul8x26",
            "htc_a3ul",
            "htc_a31dtgl",
            "htc_a31dtul",
            "htc_a31dugl",
            "htc_a31ul",
            "htc_a32dcgl",
            "htc_a32ul",
            "htc_a3qhdcl",
            "htc_a3qhdul",
            "htc_a5chl",
            "htc_a5dug",
            "htc_a5dugl",
            "htc_a5dwg",
            "htc_a5dwgl",
            "htc_a5tl",
            "htc_a5ul",
            "htc_a31aml",

            "htc_a50ml",
            "htc_a51aml",
            "htc_a12ul",
            "htc_a13ul",
            "htc_a13wl",
            "htc_a32ul_emea",
            "htc_a32ecl",
            "htc_a32eul",
            "htc_a32eulatt",
            "htc_a32ewhl",
            "htc_a32ewl",
            "htc_a50aml",
            "htc_a50bml"};

    private String[] KNOWN_HTC_DEVICES = {
            "m7wls",
            "m7dtu",
            "m7cdtu",
            "m7",
            "m7wlv",
            "m7cdug",
            "m7dcg",
            "m7wlj",
            "m7cdwg",
            "m7dug",
            "m7dtg",
            "t6",
            "t6ul",
            "t6wl",
            "t6dwg",
            "t6whl",
            "t6uhl",
            "t6dug",
            "t6tl",
            "dlpdug",
            "dlxpul",
            "dlpdwg",
            "dlxpwl",
            "dlpdtu",
            "htc_m8ulj",
            "htc_m8tl",
            "m8",
            "htc_m8wlj",
            "htc_m8uhl",
            "htc_m8ul",
            "htc_m8",
            "htc_m8dwg",
            "htc_m8wlct",
            "htc_m8wl",
            "htc_m8dug",
            "htc_m8whl",
    };
    /**
     * CPU keys in DeviceInfo's implementer_architecture_variant_part_revision form, matched when
     * the device name is on neither list.
     */
    private String[] KNOWN_CPU_ARCHITECURES_DEVICES = {"81_7_2_111_1",
                                                       "81_7_0_111_2",
                                                       "81_7_1_111_0"
                                                      };

    /**
     * Runs once, from the static mInstance initializer; neither map is changed after that.
     */
    private DeviceWhiteList() {
        if(KNOWN_NONE_HTC_DEVICES != null) {
            for(int index = 0 ; index < KNOWN_NONE_HTC_DEVICES.length; index++) {
                whitelist.put(KNOWN_NONE_HTC_DEVICES[index],true);
            }
        }
        if(KNOWN_HTC_DEVICES != null) {
            for(String s : KNOWN_HTC_DEVICES) {
                whitelist.put(s, true);
            }
        }
        if(KNOWN_NOT_SUPPORT_NONE_HTC_DEVICES != null) {
            for(String s : KNOWN_NOT_SUPPORT_NONE_HTC_DEVICES) {
                blacklist.put(s,true);
            }
        }
        if(KNOWN_NOT_SUPPORT_HTC_DEVICES != null) {
            for(String s : KNOWN_NOT_SUPPORT_HTC_DEVICES) {
                blacklist.put(s,true);
            }
        }
        if(KNOWN_CPU_ARCHITECURES_DEVICES != null) {
            for(String s : KNOWN_CPU_ARCHITECURES_DEVICES) {
                whitelist.put(s,true);
            }
        }
    }
    public static boolean isDeviceInWhiteList() {
        boolean result = false;
        try {
            String currentDevice=android.os.Build.DEVICE;

            Log.i("DeviceWhiteList","First pass="+currentDevice);
            // The allow check comes before the block check, so a name on both lists passes.
            if(mInstance.whitelist.containsKey(currentDevice)) {
                result = true;
                Log.i("DeviceWhiteList","Pass");
            }
            else {
                Log.i("DeviceWhiteList","second pass="+currentDevice);
                if(mInstance.blacklist.containsKey(currentDevice)) {
                    Log.i("DeviceWhiteList","Fail");
                    result = false;
                }
                else { // maybe other android devices!
                    // This call can trigger DeviceInfo's class initialization and its read of
                    // /proc/cpuinfo; a null key is not in the map, so it falls through to the
                    // checks below.
                    String currentCPUArchitecuture = DeviceInfo.getCPUArchitectureKey() ;
                    Log.i("DeviceWhiteList","Second pass="+currentCPUArchitecuture);
                    result = mInstance.whitelist.containsKey(currentCPUArchitecuture) ? true : false;
                    if (result) {
                        Log.i("DeviceWhiteList","Pass");
                    } else {
                        // Above LOLLIPOP the video widget flag decides. A missing reader fails the
                        // check, while a reader without the flag returns the default false, so the
                        // device passes.
                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                            HtcWrapCustomizationManager accManager = new HtcWrapCustomizationManager();
                            HtcWrapCustomizationReader accReader = accManager.getCustomizationReader(HTC_VIDEO_WIDGET_ACC_AP_NAME, 1, false);
                            if (accReader != null) {
                                boolean isDisabled = accReader.readBoolean(FLAG_DISABLE_BACKGROUND_SAVING, false);
                                Log.d(LOGTAG, "Get " + FLAG_DISABLE_BACKGROUND_SAVING + " acc flag = " + isDisabled);
                                result = !isDisabled;
                            } else {
                                Log.w(LOGTAG, "Can't find " + HTC_VIDEO_WIDGET_ACC_AP_NAME + " acc flag");
                                result = false;
                            }
                        } else if (Build.DEVICE.equals(UNKNOWN_DEVICE)) {
                            HtcWrapCustomizationManager accManager = new HtcWrapCustomizationManager();
                            HtcWrapCustomizationReader accReader = accManager.getCustomizationReader(HTC_ALBUM_ACC_AP_NAME, 1, false);
                            if (accReader != null) {
                                boolean isDisabled = accReader.readBoolean(FLAG_DISABLE_ZOE_EFFECT, false);
                                Log.d(LOGTAG, "Build.DEVICE is unknown, Get acc flag = " + isDisabled);
                                result = !isDisabled;
                            } else {
                                Log.w(LOGTAG, "Build.DEVICE is unknown, Can't find acc flag");
                                result = false;
                            }
                        } else {
                            // Any other unlisted device at LOLLIPOP or below passes, even without
                            // a CPU key match.
                            result = true;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Any exception thrown in the checks above gives false.
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
