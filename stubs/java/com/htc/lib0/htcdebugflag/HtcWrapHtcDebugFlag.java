// Stand-in for the HTC platform library lib0: the device's debug flags (off on this host).
package com.htc.lib0.htcdebugflag;

public class HtcWrapHtcDebugFlag {
    public static final boolean Htc_DEBUG_flag = Boolean.getBoolean("htc.debug");
}
