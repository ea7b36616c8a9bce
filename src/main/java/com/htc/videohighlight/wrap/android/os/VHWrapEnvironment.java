/*
 * Wraps storage-location queries so callers get a result even when the HtcEnvironment calls fail.
 * A failed phone-storage check reports false, and a failed phone-storage directory lookup falls
 * back to the standard external storage directory. Each failure is logged at INFO level with its
 * message.
 */
package com.htc.videohighlight.wrap.android.os;

import android.os.Environment;

import com.htc.lib3.android.os.HtcEnvironment;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VHWrapEnvironment {
    
    protected final static Logger LOG = Logger.getLogger(VHWrapEnvironment.class.getName());
    
    public static boolean hasPhoneStorage(){
        boolean hasPhoneStorage = false;
        try{
            hasPhoneStorage = HtcEnvironment.hasPhoneStorage();
        }catch(Exception e){
            LOG.log(Level.INFO, e.getLocalizedMessage());
        }
        return hasPhoneStorage;
    }
    
    public static File getExternalStorageDirectory(){
        return Environment.getExternalStorageDirectory();
    }
    
    public static File getPhoneStorageDirectory(){
        File file = null;
        try{
            file = HtcEnvironment.getPhoneStorageDirectory();
        }catch(Throwable t){
            LOG.log(Level.INFO, t.getLocalizedMessage());
            file = getExternalStorageDirectory();
        }
        return file;
    }

}
