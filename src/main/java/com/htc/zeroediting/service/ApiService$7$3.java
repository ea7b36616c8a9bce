package com.htc.zeroediting.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.media.videoeditor.VideoEditor;
import com.htc.zeroediting.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

/**
 * Finishes a successful export off the callback thread. It stops preview, then shares, deletes or
 * registers the file, saves the project, copies the file and releases the editor.
 */
class ApiService$7$3 extends Thread
{
	final ApiService$7 owner;
	final VideoEditor videoEditor;
	
	ApiService$7$3(ApiService$7 owner, String name, VideoEditor videoEditor)
	{
		super(name);
		this.owner = owner;
		this.videoEditor = videoEditor;
	}

    @Override
    public void run()
    {
        // STOPPED is set and waiters are woken under mExportStatusLock only after stopPreview has
        // returned or failed.
        synchronized (owner.service.mExportStatusLock)
        {
            ApiService.LOG.log(Level.INFO, "Start export.stopPreview");
            try
            {
                ApiService.mVideoProject.stopPreview();
            }
            catch (Exception e)
            {
                ApiService.LOG.log(Level.WARNING, null, e);
            }
            ApiService.LOG.log(Level.INFO, "End export.stopPreview");
            
            owner.service.mExportStatus.set(ZeroEditingApi$ActionStatus.STOPPED);
            owner.service.mExportStatusLock.notifyAll();
        }

        ApiService.mVideoProject.setPlayheadPos(0);
        Log.d("ApiService", "ExportZero stopPreview");

        // build a share or a view intent, and deliver it
        Service uiHostCtrl = owner.service.mHostService != null? owner.service.mHostService: owner.service;

        if (owner.service.mNotificationHelper != null)
        {
            owner.service.mNotificationHelper.completed(uiHostCtrl);
            owner.service.mNotificationHelper = null;
        }
        Log.d("ApiService", "ExportZero export notification completed");
        Intent shareViaIntent = ApiService.mShareViaIntent;
        Log.d("ApiService", "ExportZero mShareViaIntent="+ApiService.mShareViaIntent);
        // With a share intent, the file is added to the media store and the returned content Uri
        // becomes EXTRA_STREAM before the share notification is built.
        if (shareViaIntent != null)
        {
        	// add to media provider
        	File file = new File(owner.filename);
        	// trim path and ext
        	int pos1 = owner.filename.lastIndexOf(".");
        	int pos2 = owner.filename.indexOf("Zoe Highlights");
        	CharSequence sub = owner.filename.subSequence(pos2+1, pos1);
        	Uri content = FileUtils.addVideo(owner.service, file, sub.toString());
        	Log.d("ApiService", "addVideo to get content uri = "+content);
        	shareViaIntent.putExtra(Intent.EXTRA_STREAM, content);
        	
          	// add additional info for web apps, for example Flickr
            Intent shareViaIntentNew = FileUtils.appendAdditionalInfoForShareViaFlickr(shareViaIntent, content.toString());
        	
        	// show up a notification
            ApiService.mShareNotificationHelper = ExportUiFactory.getShareNotificationHelper(owner.service);
            ApiService.mShareNotificationHelper.createNotification(owner.service, ApiService.SHARE_NOTIFICATION_ID, shareViaIntentNew);
            Log.d("ApiService", "ExportZero share notification create, id="+ApiService.SHARE_NOTIFICATION_ID);
            // Each share notification gets a new id, so a later export does not replace an earlier
            // notification.
            ApiService.SHARE_NOTIFICATION_ID++;
            
            // reset as null after sending intent
            ApiService.mShareViaIntent = null;
        }
        else
        if (owner.service.mDeleteExportDoneFile)
        {
        	// delete the exported file
            File file = new File(owner.filename);
    		if (file != null)
    		{
        		if (file.delete())
        		{
            		ApiService.LOG.log(Level.INFO, "ExportZero delete finish file in sdcard ok: " + file.getAbsolutePath());
        		}
        		else
        		{
            		ApiService.LOG.log(Level.INFO, "ExportZero delete finish file in sdcard fail" + file.getAbsolutePath());
        		}
    		}
    		// The delete request covers this one export only.
    		owner.service.mDeleteExportDoneFile = false;
        }
        else
        {
            // Only without a share intent or a delete request is the file handed to the gallery.
            if (new File(owner.filename).exists())
            {
                // Deliver the file location to the media management
                owner.service.exportToGallery(owner.filename);
            }
            else
            {
                ApiService.LOG.log(Level.WARNING, "Export file does not exist: " + owner.filename);
            }
            Log.d("ApiService", "ExportZero sendBroadcast MEDIA_SCANNER_SCAN_FILE");
        }

		Log.d("ApiService.java", "[MEXPORT] Export done!");
		Log.d("ApiService.java", "[MEXPORT] filename = " + owner.filename);
		File file = new File(owner.filename);
		// The project XML is saved only if its modified time still equals
		// bSmartCachePreviousProjectTime, meaning the project did not change during export.
		boolean canBeSave = (owner.service.bSmartCachePreviousProjectTime == ApiService.mVideoProject.lastXmlModifiedTime());
		Log.d("ApiService.java", "[MEXPORT] canBeSave = " + canBeSave);
		// Saving and copying need an existing, non-empty export file.
		if (file != null && file.exists() && file.length() > 0)
		{
			try
			{
				Log.d("ApiService.java", "[MEXPORT] filename length = " + file.length());
				// save project of xml
				if (canBeSave)
				{
					ApiService.mVideoProject.setLastSavedFileName(owner.filename);
					try
					{
						// An interrupt while waiting for the file lock is only logged, and the XML
						// is still saved.
						FileUtils.enterAccessFileSection(owner.service.lockFile, 5.0, true);
					}
					catch (InterruptedException e)
					{
						ApiService.LOG.log(Level.WARNING, null, e);
					}
					ApiService.mVideoProject.saveToXml();
					FileUtils.exitAccessFileSection(owner.service.lockFile);
				}

				// copy export file to the ShoeBox export path
				if (owner.service.mShoeBoxExportFilePath != null)
				{
					Log.d("ApiService.java", "[MEXPORT] Copying file to " + owner.service.mShoeBoxExportFilePath);
					FileUtils.copyFile(file, new File(owner.service.mShoeBoxExportFilePath), null);
					// Cleared after the copy, so the path applies to one export only.
					owner.service.mShoeBoxExportFilePath = null;
				}
			}
			catch (IOException e)
			{
				Log.d("ApiService.java", "[MEXPORT] e = " + e);
				e.printStackTrace();
			}
		}
		
        ApiService.LOG.log(Level.INFO, "ExportZero releaseEditor when export done");
        owner.service.cancelAnalysisMusic();
        owner.service.releaseEditor(videoEditor.getPath());

        // Listeners get onStop before they are dropped; later progress posts then find no
        // listener.
        if (ApiService.mExportPreviewProgressListener != null)
        {
            ApiService.mExportPreviewProgressListener.onStop(videoEditor);
        }

        if (owner.service.mRemoteProcessExportListener != null)
        {
        	owner.service.mRemoteProcessExportListener.onStop(videoEditor);
            owner.service.mRemoteProcessExportListener = null;
        }
        
        ApiService.mExportPreviewProgressListener = null;
        
        ApiService.mExportZeroFlag = false;
		ApiService.mExportPreviewProgress = 0;
		owner.service.tryToStopService(owner.service, 4);
    }
}
