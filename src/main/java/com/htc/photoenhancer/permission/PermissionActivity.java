/*
 * Gate screen shown while storage permissions are missing. Each resume either forwards to
 * LandingPage and finishes, or starts the PePermission check if no permission result has arrived
 * yet. After the first result, resumes only re-test the permissions, and the button sends the user
 * to the app's settings. A successful MediaManager result for request code 0 also launches
 * LandingPage and finishes.
 */
package com.htc.photoenhancer.permission;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarText;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.photoenhancer.BaseActivity;
import com.htc.photoenhancer.LandingPage;
import com.htc.photoenhancer.R;

public class PermissionActivity extends BaseActivity implements MediaManagerPermission.Callback {
    private HtcEmptyView emptyView;
    private HtcRimButton button;
    /**
     * Set in onCreate and cleared on the first permission result, after which onResume no longer
     * starts the request.
     */
    private boolean mShouldCheckPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.common_enhancer_grant_permission);

        initActionBar();
        initView();
        mShouldCheckPermission = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When storage permissions are already held, for example after granting them in Settings,
        // the landing page opens without the MediaManager check.
        if (!PermissionUtil.hasSelfPermission(this, PePermission.PERMISSIONS_STORAGE)) {
            if (mShouldCheckPermission) {
                PePermission.checkPePermission(this, this, 0);
            }
        } else {
            launchLangingPage();
            finish();
        }
    }

    @Override
    protected void setupActionBarInternal(ActionBarContainer container) {
        ActionBarText titleView = new ActionBarText(this);
        titleView.setPrimaryText(R.string.photo_enhancer_app_name);
        container.addCenterView(titleView);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mShouldCheckPermission = false;
        // lastShouldShowRational is true and finishActivity false, so a denial neither finishes
        // this screen nor shows the never-ask-again dialog; the user stays here with the settings
        // button.
        PePermission.onRequestPermissionsResult(this, this, requestCode, permissions, grantResults, true, false);
    }

    @Override
    public void onCheckMediaManagerPermissionResult(int requestCode, boolean result) {
        switch (requestCode) {
            // 0 is the request code passed to checkPePermission above; a false result leaves this
            // screen open.
            case 0:
                if (result) {
                    launchLangingPage();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void launchLangingPage() {
        Intent intent = new Intent();
        intent.setClass(this, LandingPage.class);
        startActivity(intent);
    }

    private void initView() {
        emptyView = (HtcEmptyView) findViewById(R.id.grant_permission_emptyview);
        emptyView.disableAllCaps();
        // Left-aligns each direct TextView child of the empty view.
        for(int i = 0; i <emptyView.getChildCount();i ++) {
            View v = emptyView.getChildAt(i);
            if(v instanceof TextView) {
                ((TextView)v).setGravity(Gravity.LEFT);
            }
        }
        button = (HtcRimButton) findViewById(R.id.grant_permission_btn);
        button.setAllCaps(true);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionUtil.launchApplicationDetailsSettings(PermissionActivity.this);
            }
        });
    }
}
