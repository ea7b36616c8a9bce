package com.htc.zeroediting.service;

import com.android.media.videoeditor.VideoEditor;

class ApiService$7$1 implements Runnable
{
	final ApiService$7 owner;
	final VideoEditor videoEditor;
	
	ApiService$7$1(ApiService$7 owner, VideoEditor videoEditor)
	{
		this.owner = owner;
		this.videoEditor = videoEditor;
	}

    @Override
    public void run()
    {
    	// Progress resets to 0 before the local listener's onStart, so a new export never shows
    	// the previous run's value.
    	if (ApiService.mExportPreviewProgressListener != null)
        {
    		ApiService.mExportPreviewProgress = 0;
    		ApiService.mExportPreviewProgressListener.onStart(videoEditor);
        }
        
        if (owner.service.mRemoteProcessExportListener != null)
        {
        	owner.service.mRemoteProcessExportListener.onStart(videoEditor);
        }
    }
}
