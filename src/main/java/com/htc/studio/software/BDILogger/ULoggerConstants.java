package com.htc.studio.software.BDILogger;

/**
 * Predefined BDILogger constants used across the SDK
 */
class ULoggerConstants {

    // LogDispatches that contain too many Log could be too large to send, so cap them.
    static final int MAX_REQUESTS_PER_DISPATCH = 40;

    // Maximum number of hits that can be stored locally.
    static final int MAX_NUM_STORED_HITS = 2000;
    // Maximum BDILog size
    static final int MAX_BDILOG_SIZE = 10 * 1024;

    // BDILogger Related Constants
    // Controls how often a dispatch is generated locally.
    static final int DEFAULT_DISPATCH_PERIOD_IN_SECONDS = 1800;

    // Controls how often a policy check is generated locally.
    static final int DEFAULT_POLICY_REQUEST_PERIOD_IN_SECONDS = 604800; // 7 * 24 * 60 * 60

    // Controls how often a policy check is retried when the last check failed.
    static final int RETRY_POLICY_REQUEST_PERIOD_IN_SECONDS = 60 * 60 * 24; // 24 hours

    // Default activity session timeout.
    static final int DEFAULT_ACTIVITY_SESSION_TIMEOUT = 30;
    
    // BDILogger dispatch message retry related constants
    static final int MAX_DISPATCH_RETRY = 3;
    static final int MAX_GET_POLICY_RETRY = 3;

    // Settings File
    static final String CLIENT_ID_FILE = "BDILoggerClientId";
    /**
     * Built-in events use this prefix in their category, as in "_activity" from SimpleTracker and
     * "_Timing" from Timing.
     */
    static final String STR_AUTO_LOG_PREFIX = "_";
    static final String STR_APP_CATEGORY = "APP";

    static final float BATTERY_LEVEL_THRESHOLD = 10.0f;
    static final float TABLET_SCREEN_SIZE_THRESHOLD = 7.0f;

    static final int MAX_USER_DEFINE_STR_LENGTH = 128;

    /**
     * Configuration keys, all prefixed "bl_"; CONF_REPORT_UNCAUGHT_EXCEPTIONS is read as a boolean
     * each time a SimpleTracker is created.
     */
    static final String CONF_APP_ID = "bl_appId";
    static final String CONF_TRACKING_ID = "bl_trackingId";
    static final String CONF_DISPATCH_PERIOD = "bl_dispatchPeriod";
    static final String CONF_AUTO_BATTERYINFOTRACKING = "bl_autoBatteryInfoTracking";
    static final String CONF_AUTO_DEVICEINFOTRACKING = "bl_autoDeviceInfoTracking";
    static final String CONF_AUTO_LOCATIONINFOTRACKING = "bl_autoLocationInfoTracking";
    static final String CONF_AUTO_PROCESSINFOTRACKING = "bl_autoProcessInfoTracking";
    static final String CONF_AUTO_NETWORKINFOTRACKING = "bl_autoNetworkInfoTracking";
    static final String CONF_AUTO_USERINFOTRACKING = "bl_autoUserInfoTracking";
    static final String CONF_ACTIVITY_SESSION_TIMEOUT = "bl_activitySessionTimeout";
    static final String CONF_DEBUG = "bl_debug";
    static final String CONF_THROWEXCEPTION = "bl_throwException";
    static final String CONF_REPORT_UNCAUGHT_EXCEPTIONS = "bl_reportUncaughtExceptions";
}
