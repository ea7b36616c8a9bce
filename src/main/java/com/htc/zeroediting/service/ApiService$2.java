package com.htc.zeroediting.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import java.io.File;
import java.util.logging.Level;

/**
 * Cancels a running export, or, when nothing is exporting, reports back through the caller's
 * messenger.
 */
class ApiService$2 implements Runnable
{
	final ApiService service;
	final Intent intent;
	
	ApiService$2(ApiService service, Intent intent)
	{
		this.service = service;
		this.intent = intent;
	}

    @Override
    public void run()
    {
        ApiService.LOG.log(Level.INFO, "Start export.cancel");
        
        // check if it really in exporting..
        if (ApiService.mExportZeroFlag && ApiService.mVideoProject != null)
        {
            try
            {
                ApiService.LOG.log(Level.INFO, "Start export.stopPreview");
                
                // wait until the service start has returned
                service.waitOnStartReturned();
                
                // Status changes happen under mExportStatusLock, the lock the export listener
                // threads also hold while setting status.
                synchronized (service.mExportStatusLock)
                {
                    service.mExportStatus.set(ZeroEditingApi$ActionStatus.STOPING);

                    try
                    {
                        // A failure here is only logged, and status still reaches STOPPED.
                        ApiService.mVideoProject.stopPreview();
                    }
                    catch (Exception e)
                    {
                        ApiService.LOG.log(Level.WARNING, null, e);
                    }

                    service.mExportStatus.set(ZeroEditingApi$ActionStatus.STOPPED);
                }
                ApiService.LOG.log(Level.INFO, "End export.stopPreview");

                ApiService.mVideoProject.setPlayheadPos(0);
                
                Log.d("ApiService", "ExportZero cancel export");
                
                // Cleared before cleanup, so progress posts that arrive later find no listener.
                ApiService.mExportPreviewProgressListener = null;
                
                if (service.mNotificationHelper != null)
                {
                	Log.d("ApiService", "ExportZero mNotificationHelper.completed");
                    Service nfnInstance;
                    // The notification is completed on the host service when one is set, otherwise
                    // on this service.
                    if (service.mHostService!=null)
                    {
                    	nfnInstance = service.mHostService;
                    }
                    else
                    {
                    	nfnInstance = service;
                    }
                    service.mNotificationHelper.completed(nfnInstance);
                    service.mNotificationHelper = null;
                }

				// delete the unfinish file in sdcard if cancel
                if (ApiService.mExportPreviewProgress != 100)
                {
                	Log.d("ApiService", "ExportZero cancel unfinish file in sdcard");
	                // delete the unfinish file
                	String fileName = ApiService.mVideoProject.getLastExportFileName();
                	if (fileName != null)
                	{
                		File file = new File(fileName);
                		if (file != null)
                		{
	                		if (file.delete())
	                		{
		                		ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard ok: " + file.getAbsolutePath());
	                		}
	                		else
	                		{
		                		ApiService.LOG.log(Level.INFO, "ExportZero delete unfinish file in sdcard fail" + file.getAbsolutePath());
	                		}
                		}
                	}
                }
			}
            catch (Throwable ignore)
			{
                ApiService.LOG.log(Level.WARNING, null, ignore);
            }
            finally
			{
				ApiService.LOG.log(Level.INFO, "ExportZero releaseEditor when export done");
				service.cancelAnalysisMusic();
				service.releaseEditor(ApiService.mVideoProject.getPath());
				
				// The cancel listener and the remote listener each get onStop with no editor. The
				// remote listener is first marked as stopped by cancel.
				if (ApiService.mCancelExportPreviewProgressListener != null)
				{
					ApiService.mCancelExportPreviewProgressListener.onStop(null);
				}
				
				if (service.mRemoteProcessExportListener != null)
				{
					service.mRemoteProcessExportListener.setStopByCancelExport(true);
					service.mRemoteProcessExportListener.onStop(null);
					service.mRemoteProcessExportListener = null;
				}
				
				// Reset so the next export starts at zero progress, with the flag clear and no
				// pending delete.
				ApiService.mCancelExportPreviewProgressListener = null;
				ApiService.mExportPreviewProgress = 0;
				ApiService.mExportZeroFlag = false;
				service.mDeleteExportDoneFile = false;
				service.tryToStopService(service, 5);
			}
        }
        else
        {
            // Nothing is exporting, so the caller's Messenger is read from the MESSENGER extra and
            // told instead.
            final Bundle extras = intent.getExtras();
            final Messenger msnger = (Messenger) extras.get("MESSENGER");
            service.cancelExportButNoExporting(msnger);
        }
        ApiService.LOG.log(Level.INFO, "End export.cancel");
    }
}
