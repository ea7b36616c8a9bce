/*
 * Fetches a logging policy from a remote service on a repeating schedule and keeps the result in
 * private SharedPreferences. initialize stores the worker thread once and builds a main-looper
 * Handler, whose MSG_POLICY_REQUEST message queues a request on that thread and then schedules the
 * next one. The first delay is derived from the stored last-success time. requestPolicy does the
 * fetch itself: it checks network and battery, tries up to three times, resets the period to one
 * week on success or one day on failure, saves any newer policy and sends an acknowledgement event
 * through the default tracker.
 */
package com.htc.studio.software.BDILogger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.htc.studio.software.BDILogger.Loglib.LogLib;

class BDILoggerPolicyServiceManager {
    private static final String PREFERENCE_NAME = "BDILoggerPolicy";
    private static final String PREFERENCE_KEY_POLICY_VERSION = "PolicyVersion";
    /**
     * The stored key is spelled exactly as it is; changing the string would make previously saved
     * success times unreadable.
     */
    private static final String PREFERENCE_KEY_POLICY_LAST_REQUEST_SUCCESS_TIME = "PolicyLastRequestSuessTime";
    private static final String PREFERENCE_KEY_POLICY_LOG_ENABLED = "PolicyLogEnabled";
    private static BDILoggerPolicyServiceManager sInstance;

    private static final int MSG_POLICY_REQUEST = 2;

    /**
     * Period between requests in seconds (604800 = 7 * 24 * 3600). A value of zero or less stops
     * the handler from scheduling further requests.
     */
    private int mPolicyRequestPeriodInSeconds = 604800;//7 days
    private Handler mPolicyRequestHandler;
    private volatile ULoggerThread mThread;
    private Context mContext;

    /**
     * Keeps the application context rather than the one passed in; with a null context mContext
     * stays null.
     */
    private BDILoggerPolicyServiceManager(Context context) {
        if(context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /**
     * Lazily created singleton: only the context from the first call is used, and later contexts
     * are ignored.
     */
    public static synchronized BDILoggerPolicyServiceManager getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new BDILoggerPolicyServiceManager(context);
        }

        return sInstance;
    }

    /**
     * Only the first non-null thread is accepted, so the handler and its first scheduled request
     * are set up once; later calls do nothing.
     */
    synchronized void initialize(ULoggerThread thread) {
        if(mThread == null && thread != null) {
            mThread = thread;
            if(mPolicyRequestHandler == null) {
                initializePolicyRequestHandler();
            }
        }

    }

    private void initializePolicyRequestHandler() {
        // Each MSG_POLICY_REQUEST queues a request on the worker thread and then posts the next
        // message after the current period, forming a self-renewing chain while the period is
        // positive.
        mPolicyRequestHandler = new Handler(mContext.getMainLooper(), new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                if(BDILoggerPolicyServiceManager.MSG_POLICY_REQUEST == msg.what) {
                    BDILoggerPolicyServiceManager.this.addPolicyRequestToThreadQueue();
                    if(BDILoggerPolicyServiceManager.this.mPolicyRequestPeriodInSeconds > 0) {
                        BDILoggerPolicyServiceManager.this.sendPolicyRequestMessage(BDILoggerPolicyServiceManager.this.mPolicyRequestPeriodInSeconds);
                    }
                }

                return true;
            }
        });
        /**
         * Determine if needs to delay to start current period to get policy.
         * If last time was requests success, start next request after (period - last time's gap) seconds.
         * If the gap is larger than period, start to get policy now.*/
        int initPolicyRequestPeriodInSeconds = 0;
        SharedPreferences prefs = this.mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // A stored value of 0 means no request has ever succeeded.
        Long lastTimeSuccessInterval = prefs.getLong(PREFERENCE_KEY_POLICY_LAST_REQUEST_SUCCESS_TIME, 0);
        //in seconds
        int lastTime = (int)((System.currentTimeMillis() - lastTimeSuccessInterval) / 1000);

        // Example: period 604800, last success 100000 s ago, so the first request is delayed
        // 504800 s. A gap of zero or less, or one at least the period, leaves the delay at 0 and
        // requests now.
        if(lastTimeSuccessInterval > 0 && (lastTime > 0 && lastTime < mPolicyRequestPeriodInSeconds)) {
            initPolicyRequestPeriodInSeconds = mPolicyRequestPeriodInSeconds - lastTime;
            Log.vDebug("initializePolicyRequestHandler(), last time get policy is " + lastTime + " seconds ago.");
        }else if(lastTimeSuccessInterval == 0) {
            Log.vDebug("initializePolicyRequestHandler(), never get policy before.");
        }else if(lastTime >= mPolicyRequestPeriodInSeconds) {
            Log.vDebug("initializePolicyRequestHandler(), didn't get policy longer than default period. so get policy now. " +
                    "default period=" + mPolicyRequestPeriodInSeconds + " seconds.");
        }

        Log.vDebug("initializePolicyRequestHandler(), get policy after " + initPolicyRequestPeriodInSeconds + " seconds.");
        // Has no effect if a request message is already pending.
        this.sendPolicyRequestMessage(initPolicyRequestPeriodInSeconds);
    }

    private synchronized void addPolicyRequestToThreadQueue() {
        if(this.mThread != null) {
            this.mThread.addPolicyRequest();
        }

    }

    /**
     * A changed period cancels the pending message and reschedules from now, so a failure that
     * sets 86400 brings the next request one day later. A non-positive period leaves nothing
     * scheduled.
     */
    private synchronized void setPolicyRequestPeriod(int policyRequestPeriod) {
        if(policyRequestPeriod != this.mPolicyRequestPeriodInSeconds) {
            this.mPolicyRequestPeriodInSeconds = policyRequestPeriod;
            if(this.mPolicyRequestHandler == null) {
                Log.wDebug("Need to call initialize() and be in fallback mode to start policy request.");
            } else {
                this.mPolicyRequestHandler.removeMessages(MSG_POLICY_REQUEST);
                if(this.mPolicyRequestPeriodInSeconds > 0) {
                    this.sendPolicyRequestMessage(this.mPolicyRequestPeriodInSeconds);
                    Log.vDebug("setPolicyRequestPeriod(), change period to get policy=" + policyRequestPeriod);
                }
            }
        }
    }

    /**
     * Skips scheduling while a message is pending, so the handler and setPolicyRequestPeriod never
     * queue two. Seconds are multiplied by 1000L so the delay is computed as a long.
     */
    private void sendPolicyRequestMessage(int policyRequestPeriod) {
        if(!this.mPolicyRequestHandler.hasMessages(MSG_POLICY_REQUEST)) {
            Log.vDebug("sendPolicyRequestMessage(), period=" + policyRequestPeriod);
            this.mPolicyRequestHandler.sendEmptyMessageDelayed(MSG_POLICY_REQUEST, policyRequestPeriod * 1000L);
        }

    }

    public void requestPolicy() {
        LogLib mLogLib = new LogLib();
        // Without suitable network or battery, no request is made and the next one is set for one
        // day later.
        if(!Utils.checkNetworkAndBattery(mContext)) {
            setPolicyRequestPeriod(86400);//try again next day
            return;
        }

        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String policyVersion = sp.getString(PREFERENCE_KEY_POLICY_VERSION, "0.0");
        SharedPreferences.Editor editor = sp.edit();
        LogLib.PolicyResponse response = null;
        int i = 0;
        // Up to three attempts; only a non-success status increments i, and success breaks out
        // with i below 3, so i reaches 3 only when all attempts failed.
        while(i < 3){
            response = mLogLib.getLoggerPolicy(BDILogger.getAppId(), "APP", policyVersion);
            if(response.HttpStatusCode != LogLib.SendResult.SUCCESS.getValue()) {
               i++;
               continue; // retry
            }
            // Recorded on any successful HTTP status, even when the response carries an error or
            // reports the policy as current.
            editor.putLong(PREFERENCE_KEY_POLICY_LAST_REQUEST_SUCCESS_TIME, System.currentTimeMillis());
            editor.commit();
            //request policy success, re-start request period at one week
            setPolicyRequestPeriod(604800);
            // Only an error-free response with a newer policy is saved.
            if(!response.hasError() && !response.isUpdateToDate()) {
                // logger state before the new policy is saved
                boolean preLogEnabled = BDILogger.getInstance(mContext).getEnableLogger();
                // ack while logging is still enabled under the previous policy
                if(preLogEnabled){
                    // Sent before saving, while logging is still on under the old policy. Because
                    // the second ack requires preLogEnabled to be false, at most one ack is sent
                    // per update.
                    sendPolicyAckLog(response.policyVersion, response.policyEnableLogger);
                }
                // save to SharedPreferences.
                editor.putBoolean(PREFERENCE_KEY_POLICY_LOG_ENABLED, response.policyEnableLogger);
                editor.putString(PREFERENCE_KEY_POLICY_VERSION, response.policyVersion);
                editor.commit();
                boolean LogEnabled = BDILogger.getInstance(mContext).getEnableLogger();
                // send policy ack if logging has just been enabled by the new policy
                if(!preLogEnabled && LogEnabled){
                    sendPolicyAckLog(response.policyVersion, response.policyEnableLogger);
                }
                Log.vDebug("[policy] policy updated, log enabled = " + getPolicyLogEnabled());
            }
            break;//break retry loop without error.
        }
        if(i >= 3) {
            //request policy failed, re-start request period at one day.
            setPolicyRequestPeriod(86400);
        }
    }

    private void sendPolicyAckLog(String policyVersion, boolean LoggerEnable) {
        BDILog bdiLog = BDILogBuilder.createEvent("_policy", "policyAck", null, null)
                .addAttribute("appId", BDILogger.getAppId())
                .addAttribute("version", policyVersion)
                .addAttribute("logEnabled", Boolean.toString(LoggerEnable))
                .build();
        (BDILogger.getInstance(mContext)).getDefaultTracker().send(bdiLog);
    }

    /**
     * Returns true when no policy has been saved yet.
     */
    public boolean getPolicyLogEnabled() {
        boolean policyLogEnabled = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .getBoolean(PREFERENCE_KEY_POLICY_LOG_ENABLED, true);
        return policyLogEnabled;
    }
}
