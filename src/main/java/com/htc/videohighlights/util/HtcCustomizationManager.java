/*
 * Reports whether the device is an HTC device by reading sku_id through the System customization
 * reader.
 */
package com.htc.videohighlights.util;

import com.htc.lib0.customization.HtcWrapCustomizationManager;
import com.htc.lib0.customization.HtcWrapCustomizationReader;

import java.util.logging.Level;
import java.util.logging.Logger;

public class HtcCustomizationManager {

  protected final static Logger LOG =Logger.getLogger(HtcCustomizationManager.class.getName());

  /**
   * A device with a non-negative sku_id in its "System" customization is treated as an HTC device.
   */
  public static boolean isHTCDevice() {
    boolean result = false;
    LOG.log(Level.INFO,"product="+System.getProperty("ro.product.brand"));
    try {
        HtcWrapCustomizationManager mgr  = new HtcWrapCustomizationManager();
        HtcWrapCustomizationReader reader= mgr.getCustomizationReader("System",1,false);
        // No reader, or an exception from the customization library, leaves the result false.
        if(reader != null) {
           // A missing sku_id reads as -1, so it also gives false.
           int tag = reader.readInteger("sku_id", -1);
           if(tag >= 0) {
              result = true ;
           }
        }
    }
    catch(Exception e) {
        e.printStackTrace();
    }
    return  result;
  }

}
