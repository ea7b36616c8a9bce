package com.htc.zeroediting.service;

import android.util.Log;

import com.android.media.videoeditor.VideoEditor;
import com.android.media.videoeditor.VideoEditor$OverlayData;

class ApiService$7$2 implements Runnable
{
	final ApiService$7 owner;
	final long timeMs;
	final VideoEditor videoEditor;
	final VideoEditor$OverlayData overlayData;
	
	ApiService$7$2(ApiService$7 owner, long timeMs, VideoEditor videoEditor, VideoEditor$OverlayData overlayData)
	{
		this.owner = owner;
		this.timeMs = timeMs;
		this.videoEditor = videoEditor;
		this.overlayData = overlayData;
	}
	
    @Override
    public void run()
    {
		long duration = ApiService.mVideoProject.getProjectDuration();
		Log.d("ApiService", "ExportZero onProgress getProjectDuration = "+duration);
		
		float time = timeMs;
		// Elapsed time as a percent of project duration. For example, 3500 ms of 10000 ms gives
		// 35.
		time = time/duration*100;
		Log.d("ApiService", "ExportZero onProgress time% = "+time);
		// Capped at 99 while exporting; completion is reported through onStop, not here.
		if (time >= 100) time = 99;
		ApiService.mExportPreviewProgress = (int) time;
		// report progress in steps of 7%
		if (ApiService.mExportPreviewProgress != 99)
		{
			if (ApiService.mExportPreviewProgress >= 7)
			{
				// Reported value rounds down to a multiple of 7, so 38 becomes 35. Values below 7,
				// and 99, pass unchanged. The stored progress keeps the unrounded value.
				time = ApiService.mExportPreviewProgress - (ApiService.mExportPreviewProgress%7);
			}
		}
		
        if (ApiService.mExportPreviewProgressListener != null)
        {
            ApiService.mExportPreviewProgressListener.onProgress(videoEditor, (int)time, overlayData);
        }
        
        if (owner.service.mNotificationHelper != null)
        {
        	owner.service.mNotificationHelper.progressUpdate((int)time);
        }
        
        if (owner.service.mRemoteProcessExportListener != null)
        {
        	owner.service.mRemoteProcessExportListener.onProgress(videoEditor, (int)time, overlayData);
        }
    }
}
