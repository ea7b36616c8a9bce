package com.htc.zeroediting.service;

import android.util.Log;

import com.android.media.videoeditor.VideoEditor;
import com.android.media.videoeditor.VideoEditor$PreviewProgressListener;

import java.io.File;
import java.util.logging.Level;

/**
 * Cleans up after a failed export. It stops preview, shows the error, releases the editor, tells
 * the listeners and deletes the partial file.
 */
class ApiService$7$4 extends Thread
{
	final ApiService$7 owner;
	final int error;
	final VideoEditor videoEditor;
	/**
	 * The listener references are captured by onError before this thread starts, so they still
	 * receive onError after the shared fields are cleared below.
	 */
	final VideoEditor$PreviewProgressListener exportPreviewProgressListener;
	final VideoEditor$PreviewProgressListener remoteProcessExportListener;
	
	ApiService$7$4(ApiService$7 owner, String name, int error, VideoEditor videoEditor, VideoEditor$PreviewProgressListener exportPreviewProgressListener, VideoEditor$PreviewProgressListener remoteProcessExportListener)
	{
		super(name);
		this.owner = owner;
		this.error = error;
		this.videoEditor = videoEditor;
		this.exportPreviewProgressListener = exportPreviewProgressListener;
		this.remoteProcessExportListener = remoteProcessExportListener;
	}

    @Override
    public void run()
    {
        synchronized (owner.service.mExportStatusLock)
        {
            ApiService.LOG.log(Level.INFO, "Start export.stopPreview");
            
            // Even on a write file error, status still becomes STOPPED and waiters are woken.
            if (error == ApiService.MSG_TYPE_WRITEFILE_ERROR)
            {
            	// stopPreview is skipped on write file errors
            }
            else
            {
	            try
	            {
	            	ApiService.mVideoProject.stopPreview();
	            }
	            catch (Exception e)
	            {
	                ApiService.LOG.log(Level.WARNING, null, e);
	            }
            }
            ApiService.LOG.log(Level.INFO, "End export.stopPreview");
            
            owner.service.mExportStatus.set(ZeroEditingApi$ActionStatus.STOPPED);
            owner.service.mExportStatusLock.notifyAll();
        }
        ApiService.mVideoProject.setPlayheadPos(0);
        Log.d("ApiService", "ExportZero stopPreview onError case!");
        
        if (owner.service.mNotificationHelper != null)
        {
        	// show error
			owner.service.mNotificationHelper.showError(owner.service, error);
            Log.d("ApiService", "ExportZero notification show error");
        }
        // Progress resets before the listeners hear of the error.
        ApiService.mExportPreviewProgress = 0;

        ApiService.LOG.log(Level.INFO, "ExportZero releaseEditor when export done");
        owner.service.cancelAnalysisMusic();
        owner.service.releaseEditor(videoEditor.getPath());

        if (exportPreviewProgressListener != null)
        {
        	exportPreviewProgressListener.onError(videoEditor, error);
        	
            Log.d("ApiService", "ExportZero sned error to mExportPreviewProgressListener");
        }

        if (remoteProcessExportListener != null)
        {
        	remoteProcessExportListener.onError(videoEditor, error);
        }

        ApiService.mExportPreviewProgressListener = null;
        owner.service.mRemoteProcessExportListener = null;
        ApiService.mExportZeroFlag = false;
        owner.service.mDeleteExportDoneFile = false;

		// delete the unfinish file in sdcard if error
		if (owner.filename != null)
    	{
    		File file = new File(owner.filename);
    		if (file.delete())
    		{
        		ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard ok: " + file.getAbsolutePath());
    		}
    		else
    		{
        		ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard fail" + file.getAbsolutePath());
    		}
    	}

        owner.service.tryToStopService(owner.service, 4);
    }
}
