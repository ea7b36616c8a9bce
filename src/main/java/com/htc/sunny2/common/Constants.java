/*
 * Exposes process-wide flags that are read once when the class loads: the debug flag and two
 * customization checks, which stay fixed for the life of the process.
 */
package com.htc.sunny2.common;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.opensense2.album.AlbumCommon.CustomizationManager;

public class Constants {
    public static final  boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
	public static final boolean FLAG_SENSE40a          = CustomizationManager.isSenseA();
	public static final boolean FLAG_NVIDIA          = CustomizationManager.isNVIDIA();
}
