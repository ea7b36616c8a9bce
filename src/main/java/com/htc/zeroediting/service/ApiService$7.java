package com.htc.zeroediting.service;

import android.util.Log;

import com.android.media.videoeditor.VideoEditor;
import com.android.media.videoeditor.VideoEditor$OverlayData;
import com.android.media.videoeditor.VideoEditor$PreviewProgressListener;

import java.util.logging.Level;

/**
 * Export listener for one output file. Stop and error cleanup run on new threads, and listener
 * callbacks are posted to the main handler.
 */
class ApiService$7 implements VideoEditor$PreviewProgressListener
{
	final ApiService service;
	final String filename;
	
	ApiService$7(ApiService service, String filename)
	{
		this.service = service;
		this.filename = filename;
	}

    @Override
    public void onNativePrepared(VideoEditor editor)
    {
    }

    @Override
    public void onStart(final VideoEditor videoEditor)
    {
        ApiService.LOG.log(Level.INFO, "ZeroExport: onStart event");
        // STARTED is set and waiters are woken under the lock, before the main-thread onStart
        // callbacks run.
        synchronized (service.mExportStatusLock)
        {
            service.mExportStatus.set(ZeroEditingApi$ActionStatus.STARTED);
            service.mExportStatusLock.notifyAll();
        }
        ApiService.mMainHandler.post(new ApiService$7$1(this, videoEditor));
    }

    @Override
    public void onProgress(final VideoEditor videoEditor, final long timeMs, final VideoEditor$OverlayData overlayData)
    {
    	Log.d("ApiService", "ExportZero onProgress timeMs = "+timeMs);
		ApiService.mMainHandler.post(new ApiService$7$2(this, timeMs, videoEditor, overlayData));
    }

    @Override
    public void onSeekComplete(VideoEditor editor)
    {
        // Not used
    }

    @Override
    public void onStop(final VideoEditor videoEditor)
    {
        ApiService.LOG.log(Level.INFO, "Start export.onStop");
        // STOPING is set here, and the stop thread later sets STOPPED.
        service.mExportStatus.set(ZeroEditingApi$ActionStatus.STOPING);
        new ApiService$7$3(this, "stopExportByOnStopThread", videoEditor).start();
        ApiService.LOG.log(Level.INFO, "End export.onStop");
    }

    @Override
    public void onError(final VideoEditor videoEditor, final int error)    
    {
        ApiService.LOG.log(Level.WARNING, "ExportZero onError = "+error);
        // The listener fields are read now, before the error thread clears them.
        final VideoEditor$PreviewProgressListener exportPreviewProgressListener = ApiService.mExportPreviewProgressListener;
        final VideoEditor$PreviewProgressListener remoteProcessExportListener = service.mRemoteProcessExportListener;
        // Only an error arriving while STARTING or STARTED starts cleanup. Setting STOPING sends
        // later errors to the else branch, so cleanup runs once.
        if (service.mExportStatus.get().equals(ZeroEditingApi$ActionStatus.STARTING) || service.mExportStatus.get().equals(ZeroEditingApi$ActionStatus.STARTED))
        {
            service.mExportStatus.set(ZeroEditingApi$ActionStatus.STOPING);

            new ApiService$7$4(this, "stopExportByOnErrorThread", error, videoEditor, exportPreviewProgressListener, remoteProcessExportListener).start();

            ApiService.LOG.log(Level.INFO, "End export.onStop");
        }
        else
        {
            ApiService.LOG.log(Level.INFO, "Export process has been stopped: " + service.mExportStatus);
        }
    }
}
