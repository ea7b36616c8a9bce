package com.htc.studio.software.BDILogger;

import android.app.Activity;

/**
 * The beacon component of the BDILogger SDK.
 * Sends Logs to the dispatch thread.
 *
 * A Tracker will be tagged with a String TrackingID.
 * Whenever Tracker is used to send Log, the Log will be tagged with the TrackingID.
 *
 * A Tracker is used either for activity tracking (activityStart/Stop)
 * or for custom sessions (customSessionStart/Stop), not both.
 *
 * @see  BDILogger
 * @see  BDILog
 */
public interface Tracker {
    /**
     * 
     * <pre>
     * 
     * - Must call to close the Tracker after finish sending all Logs by the Tracker.
     * - The Tracker will not be used to send Logs anymore.
     *  
     * </pre>
     */
    void close();
    
    /**
     * 
     * <pre>
     * Used to set UserID, UserName, UserEmail and UserProvider.<br>
     * This set user info will attach all Log send by the Tracker until clearUserInfo().<br> 
     * You can do like this, setUserInfo() in login, clearUserInfo() in logout event.<br>
     * <br>
     * The parameter can be set null, which parameter you <br>
     * give null value will not be filled into user parameter <br>
     * that attach to Logs.<br>
     * 
     * </pre>
     * @param userId String, The id of user
     * @param userName String, The name of user
     * @param userEmail String, The email of user
     * @param userProvider String, The account provider of user
     */
    void setUserInfo(String userId, String userName, String userEmail, String userProvider);
    
    
    /**
     * Stops attaching user info to later Logs; pairs with setUserInfo, for example at logout.
     */
    void clearUserInfo();
    
    /**
     * 
     * <pre>
     * 
     * typical use case:
     * 
     * 1. onCreate() { if (tracker == null) {
     *                      tracker = BDILogger.getInstance(context).getDefaultTracker();
     *                }
     *              }
     * 2. onStart() { if (tracker != null) {
     *                      tracker.activityStart(this);
     *                }
     *              }
     * 3. onStop()  { if (tracker != null) { 
     *                      tracker.activityStop(this);
     *                }
     *              }
     * 
     * </pre>
     * @param activity the Activity instance of the started Activity.
     */
    void activityStart(Activity activity);
    
    /**
     * 
     * <pre>
     * Please call activityStart(activity) in your target activity's onStart()<br>
     * 
     * </pre>
     * @param pkgname String, The name of started activity.
     */
    void activityStart(String pkgname);
    
    /**
     * 
     * <pre>
     * Please call activityStop(activity) in your target activity's onStop()<br>
     * 
     * </pre>
     * @param activity the Activity instance of the stopped Activity.
     */
    void activityStop(Activity activity);

    /**
     * 
     * <pre>
     * Please call activityStop(activity) in your target activity's onStop()<br>
     * 
     * </pre>
     * @param pkgname String, The name of stopped activity.
     */
    void activityStop(String pkgname);
    
    /**
     * 
     * <pre>
     * 
     * Session tracking is used to track whether your custom case happend.<br>
     * a session start when the custom case happend.<br>
     * a session stop when the custom case finished.<br>
     * 
     * Please call customSessionStart() and customSessionStop() pairly on your own flow cases.<br>
     * 
     * </pre>
     *  @param category String The category of the custom case.
     */
    void customSessionStart(String category);
    
    /**
     * 
     * <pre>
     * Please call customSessionStop() after finished the case started by previous customSessionStart() call.<br>
     * 
     * </pre>
     */
    void customSessionStop();

    /**
     *
     * <pre>
     * send(log) will send a Log to Log Server.
     *
     * When sending log, the following fields will be added<br>
     * 1. Record Timestamp<br>
     * 2. Tracker ID<br>
     * 3. Session Info<br>
     * 4. Serial Number<br>
     * 5. User Info<br>
     * 6. Screen Orientation<br> <br>
     *
     * Logs are dropped if they are sent too quickly.
     *
     * </pre>
     * @param log BDILog object, use send(null) will cause error log.
     */
    void send(BDILog log);
}
