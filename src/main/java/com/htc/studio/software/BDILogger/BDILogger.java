/*
 * Acts as the process-wide entry point. On first use it reads logger parameters (debug flags, app
 * id, default tracking id, dispatch period), registers a connectivity receiver, and wires the
 * shared logger thread into the upload and policy service managers. Trackers are handed out per
 * tracking id and cached in a map; the first one created becomes the default and sends a
 * new-install event through itself. Whether logging is enabled combines a local flag with the
 * policy service's flag. Closed trackers are removed through the TrackerHandler callback.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class BDILogger implements TrackerHandler {
    private static BDILogger sInstance;
    /**
     * Static so that getAppId works without an instance; it stays null until the first
     * getInstance(Context) call builds the logger.
     */
    private static String mAppId;

    private final Map<String, Tracker> mTrackers = new HashMap<String, Tracker>();
    private Tracker mDefaultTracker;
    private final Context mContext;
    private final ULoggerThread mThread;
    private final ParameterLoader mParameterFetcher;
    private boolean mEnableLogger = true;

    /**
     * Tracking id for tracker with BDILogger framework default behavior.
     */
    private String mDefaultTrackerId;    
    
    /**
     * Keeps the application context, since the singleton outlives any single activity. With a null
     * context, if Log.throwException returns instead of throwing, the fields stay null: getTracker
     * then hands out NoopTracker, and dispatchLog reports an error.
     */
    private BDILogger(Context ctx) {
        if (ctx == null) {
            Log.throwException("Error: BDILogger context cannot be null !!!!", new IllegalArgumentException("context cannot be null"));
            mContext = null;
            mThread = null;
            mParameterFetcher = null;
        } else {
            mContext = ctx.getApplicationContext();
            mParameterFetcher = new ParameterLoader(mContext);
            initializeNetworkReceiver();
            Log.setDebug(mParameterFetcher.getBoolean("bl_debug"), mParameterFetcher.getBoolean("bl_throwException"));
            
            mAppId = mParameterFetcher.getString("bl_appId");
            mAppId = BDILogFillingHelper.checkAppId(mAppId);
            Log.vDebug("BDILogger, appId = " + mAppId);
            
            mDefaultTrackerId = mParameterFetcher.getString("bl_trackingId");
            // The tracking id is cut to 128 characters, the same limit applied to the app id.
            if(mDefaultTrackerId.length()>128)
            {
                Log.throwException("The string bl_trackingId defined in resource is too long. Please make it shorter than 128 bytes.");
                mDefaultTrackerId = mDefaultTrackerId.substring(0, 128);
            }
            Log.vDebug("BDILogger, default tracker ID = " + mDefaultTrackerId);
            
            mThread = ULoggerThreadImpl.getInstance(mContext);
            ULoggerServiceManager.getInstance(mContext).initialize(mThread);
            BDILoggerPolicyServiceManager.getInstance(mContext).initialize(mThread);
            // 1800 is used when bl_dispatchPeriod is not set.
            int dispatchPeriod = mParameterFetcher.getInt("bl_dispatchPeriod", 1800);
            ULoggerServiceManager.getInstance(mContext).setDispatchPeriod(dispatchPeriod);
            Log.dDebug("loadParameters(), dispatchPeriod="+dispatchPeriod);
        }
    }
    
    /**
     * Only the first call uses the context; later calls return the same instance whatever they
     * pass.
     */
    public static BDILogger getInstance(Context ctx) {
        synchronized(BDILogger.class) {
            if (sInstance == null) {
                sInstance = new BDILogger(ctx);
            }
            return sInstance;
        }
    }
    
    /**
     * Returns null until getInstance(Context) has run.
     */
    public static BDILogger getInstance() {
        synchronized (BDILogger.class) {
            return sInstance;
        }
    }
    
    private void initializeNetworkReceiver() {
        NetworkReceiver mNetworkReceiver = new NetworkReceiver(this.mContext);;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkReceiver, filter);
    }
    
    /**
     * Return existing tracker with the given default id or create a new one.
     * 
     * @return tracker instance.  <b>Never return null.</b>
     */
    public Tracker getTracker() {
        return getTracker(null);
    }
    
    /**
     * Return existing tracker with the tracker id or create one with given id.
     * 
     * @param trackID tracker id with meaning defined by app developer. It can be empty("").<br>
     * If trackID is empty, the default tracking id is used.
     * @return tracker instance.  <b>Never return null.</b>
     */
    public Tracker getTracker(String trackID) {
        synchronized (this) {
       
            // check trackid valid or not(empty)
            String trackingId; // encode target
            
            if(TextUtils.isEmpty(trackID) && mParameterFetcher != null)  {
                trackingId =  mDefaultTrackerId; // fall back to "bl_trackingId"
                Log.dDebug("Tracker.getTracker(), trackingId is empty, get default id="+trackingId);
            } else {
                trackingId = trackID;
            }
            
            Tracker tracker;
            if (!TextUtils.isEmpty(trackingId)  && mContext != null && mThread != null) 
            { 
                tracker = mTrackers.get(trackingId); 
                Log.dDebug("Tracker.getTracker(), trackingId="+trackingId);
            }
            else
            { // if encode target is empty after update or initialize varibles, return NoopTracker  
                tracker = new NoopTracker();
                Log.dDebug("Tracker.getTracker(), trackingId is empty, use NoopTracker.");
            }

            if (tracker == null) {
                tracker = new SimpleTracker(trackingId, this, mThread, mContext);
                mTrackers.put(trackingId, tracker);
                if (mDefaultTracker == null) {
                    mDefaultTracker = tracker;
                    // Runs inside the lock; getDefaultTracker re-enters the same monitor, which
                    // Java allows for the same thread.
                    sendNewUserLog();
                }
            }
        
            return tracker; 
        }
    }
    
    public Tracker getDefaultTracker() {
        synchronized(this) {
            return mDefaultTracker == null ? new NoopTracker() : mDefaultTracker;
        }
    }
    
    public void setDefaultTracker(Tracker tracker) {
        if (tracker == null) {
            Log.e("Error: setDefaultTracker(). Can't set default tracker to null. return directly.");
            return;
        }
        synchronized(this) {
            mDefaultTracker = tracker;
        }
    }
    
    public void dispatchLog() {
        if (mContext == null) {
            Log.throwException("Error: dispatchLog(). Context is null.");
        } else {
            ULoggerServiceManager.getInstance(mContext).dispatch();            
        }
    }

    /**
     * Removes the map entry holding this tracker. A closed default is replaced with NoopTracker
     * rather than null, so later getTracker calls neither make a new default nor send the
     * new-install event again.
     */
    @Override
    public void closeTracker(Tracker tracker) {
        synchronized (this) {
            mTrackers.values().remove(tracker);
            if (tracker == mDefaultTracker) {
                mDefaultTracker = new NoopTracker();
                Log.wDebug("Warning!! The default tracker is closed. " +
                				"Now the default tracker is NoopTracker. NoopTracker is a empty tracker which do nothing. " +
                				"Please remember to " +
                				"setDefaultTracker(Tracker) " +
                				"if you want to use getDefaultTracker().");
            }
        }
    }
    
    /**
     * Send first track log("_new install") through the default tracker.
     */
    private void sendNewUserLog() {
        BDILog log = BDILogBuilder.createEvent("_new install", "new install", null, null).build();
        getDefaultTracker().send(log);
    }
    
    public static String getAppId() {
        return mAppId;
    }
    
    /**
     *@param enable if false, will disable BDILogger while developer's APP is running.
     */
    public boolean setEnableLogger(boolean enable) {
    	mEnableLogger = enable;
    	
    	if(BDILoggerPolicyServiceManager.getInstance(mContext).getPolicyLogEnabled() == false)
    	{
    		Log.vDebug("setEnableLogger() return false, because policy already disabled logger. Real mEnableLogger=" +mEnableLogger);
    		return false;
    	}
    	return mEnableLogger;
    	
    }
    /**
     *@return whether or not BDILogger is running
     */
    @Override
    public boolean getEnableLogger() {
        
        // The policy service's disable overrides the local flag, exactly as in setEnableLogger.
        if (BDILoggerPolicyServiceManager.getInstance(mContext).getPolicyLogEnabled() == false) {
            Log.vDebug("getEnableLogger() return false, because policy already disabled logger. Real mEnableLogger="
                    + mEnableLogger);
            return false;
        }
        
        return mEnableLogger;
    }

    public boolean getPolicyLogEnabled() {
        return BDILoggerPolicyServiceManager.getInstance(mContext).getPolicyLogEnabled();
    }
}
