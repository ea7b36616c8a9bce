/*
 * Implements Tracker with every method empty, so session calls, user info and sent logs are all
 * discarded. It can be used wherever a Tracker is required but nothing should be recorded.
 */
package com.htc.studio.software.BDILogger;

import android.app.Activity;

class NoopTracker implements Tracker {
    NoopTracker() {
    }

    public void close() {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void activityStart(String activityName) {
    }

    public void activityStop(String activityName) {
    }

    public void customSessionStart(String category) {
    }

    public void customSessionStop() {
    }

    public void setUserInfo(String userId, String userName, String userEmail, String userProvider) {
    }

    public void clearUserInfo() {
    }

    /**
     * The log is dropped; nothing is queued or dispatched.
     */
    public void send(BDILog log) {
    }
}
