/*
 * Ties each GIF screen's lifetime to the shared GifPageController and lets a broadcast close the
 * screen. onCreate reports the page as created and registers the receiver, and onDestroy
 * unregisters it before reporting the page destroyed.
 */
package com.htc.photoenhancer.gif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.gif.control.GifPageController;

abstract public class GifBaseActivity extends BaseActivity {

    /**
     * Finishes this activity when a broadcast with the finish-page action arrives; null intents
     * and empty or other actions are ignored.
     */
    private BroadcastReceiver mBaseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && !action.isEmpty()) {
                    if (action.equals("com.htc.photoenhancer.gif.finishpage")) {
                        Log.d("GifBaseActivity", "onReceive: FINISH_GIF_PAGE");
                        finish();
                        return;
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GifPageController.getInstance().pageCreated();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.htc.photoenhancer.gif.finishpage");
        // The permission argument accepts broadcasts only from senders that hold EDIT, and the
        // null handler makes onReceive run on the main thread.
        registerReceiver(mBaseReceiver, intentFilter, "com.htc.photoenhancer.permission.EDIT", null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, because unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBaseReceiver);
        GifPageController.getInstance().pageDestroyed();
    }

}
