package com.htc.album.mapview.util;

import com.htc.lib0.customization.HtcWrapCustomizationManager;

public class CustomizationUtil {

  /**
   * Check whether sku code is China SKU
   * @return true: China SKU
   */
  public static boolean isChinaSku(){
      // A region of 3 means China. An unset region reads as 0, so it is never China.
      return getRegion() == 3;
  }

  /**
   * get sku code via customization
   * @return sku code, 0 if not set
   */
  private static int getRegion(){
	final String GROUP_SYSTEM = "system";
    int region = new HtcWrapCustomizationManager().getCustomizationReader(GROUP_SYSTEM, 1, false)
    	.readInteger("region", 0);
    return region;
  }
}
