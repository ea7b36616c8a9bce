/*
 * Extends the base activity's intent parsing to also read a dual-lens controller key. When the
 * intent has no key, a random UUID is generated and written back into the intent.
 */
package com.htc.photoenhancer;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.util.UUID;

public abstract class DuoEffectBaseActivity extends AbsEffectActivity {
    protected String mDualLenControllerKey;
	
    @Override
    protected boolean getDataFromIntent(Intent intent) {
        boolean ret = super.getDataFromIntent(intent);
        mDualLenControllerKey = intent.getStringExtra("DualLenControllerKey");
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            Log.d("DuoEffectBaseActivity", "mDualLenControllerKey: " + mDualLenControllerKey);
        }
        if (TextUtils.isEmpty(mDualLenControllerKey)) {
            Log.w("DuoEffectBaseActivity", "mDualLenControllerKey is empty, re-generate it.");
            // Putting the key back into the intent means later readers of this intent get the same
            // key instead of making a new one.
            mDualLenControllerKey = UUID.randomUUID().toString();
            intent.putExtra("DualLenControllerKey", mDualLenControllerKey);
        }
        return ret;
    }
}
