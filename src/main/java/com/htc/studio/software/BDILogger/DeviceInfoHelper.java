/*
 * Builds a DeviceInfo record from build constants, system properties and the telephony service.
 * Each getter reads one source and falls back to the supplied default, here "unknown", when that
 * source is empty.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.htc.xps.pomelo.log.DeviceInfo;

class DeviceInfoHelper {
    public static final String STR_UNKNOWN = "unknown";

    public static DeviceInfo getDeviceInfo(Context ctx){
        DeviceInfo.Builder deviceInfoBuilder = new DeviceInfo.Builder();
        deviceInfoBuilder.model_id(getModelId());
        deviceInfoBuilder.device_id(getIMEI(ctx, STR_UNKNOWN));
        deviceInfoBuilder.device_SN(getDeviceSn(STR_UNKNOWN));
        deviceInfoBuilder.cid(getCid(STR_UNKNOWN));
        deviceInfoBuilder.rom_version(getRomVersion(STR_UNKNOWN));
        deviceInfoBuilder.sense_version(getSenseVersion(STR_UNKNOWN));
        // The privacy statement version is always set to "unknown".
        deviceInfoBuilder.privacy_statement_version(STR_UNKNOWN);
        return deviceInfoBuilder.build();
    }

    private static String getCid(String defaultValue){
        String cid = Utils.getSystemProperty("ro.cid");
        return !TextUtils.isEmpty(cid)?cid:defaultValue;
    }

    public static String getRomVersion(String defaultValue){
        String rom = Utils.getSystemProperty("ro.build.description");
        return !TextUtils.isEmpty(rom)?rom:defaultValue;
    }

    private static String getSenseVersion(String defaultValue){
        String sense = Utils.getSystemProperty("ro.build.sense.version");
        return !TextUtils.isEmpty(sense)?sense:defaultValue;
    }

    private static String getModelId(){
        // Joins manufacturer and model with a semicolon, e.g. "HTC;ModelName".
        return Build.MANUFACTURER+";"+Build.MODEL;
    }

    /**
     * The default is returned only when there is no TelephonyManager or the call throws
     * SecurityException; whatever getDeviceId returns otherwise, including null, is passed
     * through.
     */
    public static String getIMEI(Context ctx, String defaultValue){
        //imei
        TelephonyManager telmgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String imei = defaultValue;
        if(telmgr != null) {
            try {
                imei = telmgr.getDeviceId();//deviceid is imei
            } catch(SecurityException e) {
                Log.eDebug("need permission READ_PHONE_STATE to get IMEI in device info");
            }
        }
        return imei;
    }

    private static String getDeviceSn(String defaultValue) {
        String serailNo = defaultValue;
        // The case-sensitive check selects the ro.serialno property on devices reporting "HTC" and
        // Build.SERIAL on all others.
        if(!Build.MANUFACTURER.equals("HTC")) {
            if(!TextUtils.isEmpty(Build.SERIAL)) {
                serailNo = Build.SERIAL;
            }
        } else {
            String htcSerialNo = Utils.getSystemProperty("ro.serialno");
            if(!TextUtils.isEmpty(htcSerialNo)) {
                serailNo = htcSerialNo;
            }
        }

        return serailNo;
    }
}
