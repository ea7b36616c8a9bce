/*
 * Transparent activity that shows a CancelExportFragment and closes itself when an "EXPORT_DONE"
 * broadcast arrives. The receiver is registered in onResume and unregistered in onPause, so the
 * broadcast is only heard while the activity is in the foreground.
 */
package com.htc.videohighlights;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.htc.videohighlights.fragment.export.CancelExportFragment;
import com.htc.zeroediting.R;

public class ExportNotificationActivity extends VideoHighlightBaseActivity {
    private final String LOG_TAG = ExportNotificationActivity.class.getSimpleName();
    private CancelExportFragment mCacnelExportFragment;
    private Receiver mReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Passing true forces the transparent style's attributes over any the current theme
        // already set.
        getTheme().applyStyle(R.style.vh_Transparent, true);
        //Remove default black background
        getWindow().getDecorView().setBackgroundResource(R.color.vh_transparent);

        initFragment(); 
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is made on each resume and matched by the unregister in onPause; the
        // field always holds the one currently registered.
        IntentFilter filter = new IntentFilter("EXPORT_DONE");
        mReceiver = new Receiver();
        registerReceiver(mReceiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mReceiver);
    }

    private void initFragment(){
        // The fragment is looked up by tag first, so a recreated activity reuses the restored
        // fragment instead of adding a second one.
        mCacnelExportFragment = (CancelExportFragment) getFragmentManager().findFragmentByTag("videohighlight_Fragment");
        if(mCacnelExportFragment == null){
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            mCacnelExportFragment = (CancelExportFragment) Fragment.instantiate(this, CancelExportFragment.class.getName());
            // Container id 0 adds the fragment without placing it in any view container.
            ft.add(0, mCacnelExportFragment, "videohighlight_Fragment");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    private class Receiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG,"ExportZero kill ExportNotificationActivity");
            // Any "EXPORT_DONE" broadcast closes the activity, whatever the intent carries.
            finish();
        }

    }
}
