/*
 * Runs UI work posted by the activity's callbacks as Runnables on this handler's thread. Each
 * public method first removes any pending message of its own kind. At most one message per kind is
 * queued, the newest wins, and delayed kinds restart their timer. The ACTION codes only tag
 * messages for removeMessages; dispatch always runs msg.obj.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

class EffectHandler extends Handler
{
    private static final int ACTION_DUALLENS_INITED = 5;
    private static final int ACTION_UPDATEVIEW = 0;
    private static final int ACTION_TOUCHDOWN = 7;
    private static final int ACTION_HIDE_SYSTEM_UI = 8;
    private static final int ACTION_GET_DEPTH_MAP_FAIL = 6;
    private static final int ACTION_SAVE_COMPLETED = 1;
    private static final int ACTION_SCAN_COMPLETED = 2;
    private static final int ACTION_HIDE_PROGRESSDIALOG = 3;
    private static final int ACTION_SHOWTOAST = 9;
	final BackGroundFiltersActivity activity;
    
    EffectHandler(BackGroundFiltersActivity parent){
    	super();
    	this.activity = parent;
    }
    
    @Override
    public void handleMessage(Message msg) {
        // Once the activity is finishing, queued work is dropped, so it never touches views
        // released in onDestroy.
        if (activity.isFinishing()) {
            return;
        }
        
        // Every message sent from this class carries a Runnable as obj.
        if( msg != null && msg.obj!= null){
            ((Runnable)msg.obj).run();
        }
    }
    
    public void onDuallensInited(boolean isDualens) {
        removeMessages(ACTION_DUALLENS_INITED);
        obtainMessage(ACTION_DUALLENS_INITED, new OnDuallensInitedRunnable(this, isDualens)).sendToTarget();
    }
    
    public void updateView(byte[] strengthMap, int width, int height) {
        removeMessages(ACTION_UPDATEVIEW);
        obtainMessage(ACTION_UPDATEVIEW, new UpdateViewRunnable(this, strengthMap,width, height)).sendToTarget();
    }
    
    public void onTouchDown(float touchX, float touchY) {
        removeMessages(ACTION_TOUCHDOWN);
        obtainMessage(ACTION_TOUCHDOWN, new OnTouchDownRunnable(this, touchX, touchY)).sendToTarget();
    }
    
    /**
     * Calling this again before the delay ends pushes the hide back by the full delay.
     */
    public void hideSystemUi(long delayMillis) {
        removeMessages(ACTION_HIDE_SYSTEM_UI);
        sendMessageDelayed(obtainMessage(ACTION_HIDE_SYSTEM_UI, new HideSystemUiRunnable(this)),
                delayMillis);
    }
    
    public void onGetDepthMapFailed() {
        removeMessages(ACTION_GET_DEPTH_MAP_FAIL);
        obtainMessage(ACTION_GET_DEPTH_MAP_FAIL, new OnGetDepthMapFailedRunnable(this)).sendToTarget();
    }
    
    public void onSaveCompleted(String savePath) {
        removeMessages(ACTION_SAVE_COMPLETED);
        obtainMessage(ACTION_SAVE_COMPLETED, new OnSaveCompletedRunnable(this, savePath)).sendToTarget();
    }
    
    public void onScanCompleted(Intent intent) {
        removeMessages(ACTION_SCAN_COMPLETED);
        obtainMessage(ACTION_SCAN_COMPLETED, new OnScanCompletedRunnable(this, intent)).sendToTarget();
    }
    
    public void hideProgressDialog() {
        // A zero delay still goes through the queue, so the dialog hides after the work already
        // queued.
        this.hideProgressDialog(0);
    }

    public void hideProgressDialog(long delayMillis) {
        removeMessages(ACTION_HIDE_PROGRESSDIALOG);
        sendMessageDelayed(obtainMessage(ACTION_HIDE_PROGRESSDIALOG, new hideProgressingRunnable(this)),
                delayMillis);
    }
    
    public void showToast(int resId, long delayMillis) {
        removeMessages(ACTION_SHOWTOAST);
        sendMessageDelayed(obtainMessage(ACTION_SHOWTOAST, new ShowToastRunnable(this, resId)),
                delayMillis);
    }

}
