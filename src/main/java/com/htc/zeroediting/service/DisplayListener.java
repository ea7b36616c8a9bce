/*
 * When the TV display reports it is ready to play, cancels the export recorded in the service's
 * export intent, using that intent's project and filename; nothing happens when no export intent
 * is stored.
 */
package com.htc.zeroediting.service;

import android.util.Log;

import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;

class DisplayListener extends HtcTvDisplayHelper.HtcTvDisplayListener {
    final ApiService apiService;
    DisplayListener(ApiService apiService) {
        super();
        this.apiService = apiService;
    }

    public void onTvReadyToPlay() {
        if (null != apiService.mExportIntent) {
            Log.d("ApiService", "mediaLink is ready, call cancelExportVideoEditor(), " + apiService.mExportIntent);
            ApiService.cancelExportVideoEditor(apiService, apiService.mExportIntent.getStringExtra("project"), apiService.mExportIntent.getStringExtra("filename"), null);
        }
    }
}
