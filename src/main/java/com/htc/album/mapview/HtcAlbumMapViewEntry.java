/*
 * Decides which map screen to open, using dialogs as its only UI. With no connected network it
 * offers a Wi‑Fi settings shortcut and finishes when the dialog is dismissed. On China builds it
 * first shows a user agreement and opens ChinaHtcAlbumMapView only when the user accepts.
 * Otherwise it starts HtcAlbumMapView and finishes at once.
 */
package com.htc.album.mapview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.album.mapview.htcgmapview.v2.amap.ChinaHtcAlbumMapView;
import com.htc.album.mapview.util.CustomizationUtil;
import com.htc.album.mapview.util.Logger;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.useragree.HtcUserAgreeDialog;
import com.htc.lib1.useragree.OnUserClickListener;
import com.htc.lib1.useragree.UserAgreeContent;

public class HtcAlbumMapViewEntry extends Activity implements OnUserClickListener {
    private static final String TAG = HtcAlbumMapViewEntry.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Connectivity is checked first, so the agreement dialog and the map screens are reached
        // only with a connected network.
        if (isNetworkUnavailable()) {
            showNetworkUnavailableDialog();
        } else {
            try {
                if (CustomizationUtil.isChinaSku()) {
                    // This activity hosts the dialog and listens for its button, so finishing is
                    // left to onUserClick.
                    HtcUserAgreeDialog.launchUserAgreeDialog(
                            this
                            , this
                        ,   new UserAgreeContent(getString(R.string.location_tab_title)));
                } else {
                    startActivity(new Intent(this, HtcAlbumMapView.class));
                    finish();
                }
            } catch (NoClassDefFoundError e) {
                Logger.logW(TAG, "can't launch HtcAlbumMapView:" + e.getMessage());
                finish();
            }
        }
    }

    @Override
    public void onUserClick(int buttonId) {
        // 1: user agreed
        if (buttonId == 1) {
            // Any other button id skips the map screen, and the activity finishes in every case.
            startActivity(new Intent(this, ChinaHtcAlbumMapView.class));
        }
        finish();
    }

    private void showNetworkUnavailableDialog() {
        // Either button dismisses the dialog, and so does cancelling it, so the dismiss listener
        // finishes the activity on every path.
        new HtcAlertDialog.Builder(this)
                .setTitle(R.string.albummapview_comm_common_string_alert_unable_to_connect_title)
                .setMessage(R.string.albummapview_comm_common_string_alert_unable_to_connect_msg)
                .setPositiveButton(R.string.albummapview_comm_dl_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The settings screen is started before the dismiss listener
                                // finishes this activity.
                                Intent mIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                                startActivity(mIntent);
                            }
                        })
                .setNegativeButton(R.string.albummapview_comm_dl_close, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                }).setCancelable(true).show();
    }

    private boolean isNetworkUnavailable() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // A null result means there is no active network; an active network that is not connected
        // counts as unavailable too.
        if (info == null || !info.isConnected()) {
            return true;
        } else {
            return false;
        }
    }
}
