/*
 * Hosts a single JointCaptureFragment in the fragment container and passes it the launching
 * intent's extras as its arguments.
 */
package com.htc.photoenhancer.cutpaste;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.htc.photoenhancer.AbsEffectActivity;
import com.htc.photoenhancer.R;

public class JointCaptureActivity extends AbsEffectActivity {

    @Override
    protected void onCreateInternal(Bundle savedInstanceState) {
        setContentView(R.layout.specific_enhancer_fragment_activity);
        // A non-null saved state means the fragment manager restores the fragment that is already
        // there, so adding one here would stack a duplicate.
        if (savedInstanceState == null) {
            setupFragment();
        }
    }
    
    
    private void setupFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        
        Fragment jointCaptureFragment = new JointCaptureFragment();
        jointCaptureFragment.setArguments(getIntent().getExtras());
        jointCaptureFragment.setRetainInstance(true);
        
        ft.add(R.id.fragment_container, jointCaptureFragment);
        ft.commit();
    }
    
}
