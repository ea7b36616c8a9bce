/*
 * Relays export events from the video editor to up to two remote clients through Messengers, one
 * slot each at index 0 and index 1. Progress is sent as what 6 with "PROGRESS". Stop is sent as
 * what 7 with the output path, or null when the stop came from a cancel, plus an "IS SHARE" flag.
 * Errors are sent as what 9 with the path and "error_id". Each event builds one Message and sends
 * it to every non-null slot.
 */
package com.htc.zeroediting.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.android.media.videoeditor.VideoEditor;
import com.android.media.videoeditor.VideoEditor.OverlayData;
import com.android.media.videoeditor.VideoEditor.PreviewProgressListener;

import java.util.logging.Level;

class RemoteProcessExportListener implements PreviewProgressListener {
    
	private static final int MESSENGER_FOR_SHOEBOX_INDEX=0;
	private static final int MESSENGER_FOR_ZERO_INDEX=1;
    private static final int MAX_MESSENGER_COUNT = 2;
    final ApiService service;
	private Messenger[] messenger;
    private String zeroPath;
    /**
     * Set through setStopByCancelExport before the editor stops; it decides whether onStop reports
     * the output path or null.
     */
    private boolean isStopByCancelExport;
    public RemoteProcessExportListener(ApiService outer, Messenger client ,String path, int index) {
        service = outer;
        // Both slots start null and are filled through setMessenger, so a second client can be
        // attached after construction.
        messenger = new Messenger[MAX_MESSENGER_COUNT];
        isStopByCancelExport = false;
		setMessenger(client, index);
        zeroPath = path;
    }
    
    final void setStopByCancelExport(boolean bStop) {
    	isStopByCancelExport  = bStop;
    }
    

    @Override
    public void onProgress(VideoEditor ve, long progress, OverlayData param) {

    	int i = 0;
    	
    	// When both slots are empty, no message is built at all.
    	if (messenger[MESSENGER_FOR_SHOEBOX_INDEX] != null || messenger[MESSENGER_FOR_ZERO_INDEX] != null) {
	        Message message = Message.obtain();
	        Bundle data = new Bundle();
	        message.what = 6;
	        // The long progress value is narrowed to int, so values outside the int range wrap
	        // around.
	        data.putInt("PROGRESS", (int)progress);
	        message.setData(data);
	    
            for(i = 0; i < MAX_MESSENGER_COUNT; i++) {
                try {
                	if(messenger[i] != null)
                		messenger[i].send(message);
                } catch (RemoteException e) {
                	// Only progress sending drops a failing client, so later progress events skip
                	// it. onStop and onError keep the slot and just log the failure.
                	messenger[i] = null;
                    ApiService.LOG.log(Level.WARNING, "Sending message fail", e);
                }
            }
    	}
    }

    @Override
    public void onStart(VideoEditor ve) {
    }

    @Override
    public void onStop(VideoEditor ve) {

    	int i = 0;
    	if (messenger[MESSENGER_FOR_SHOEBOX_INDEX] != null || messenger[MESSENGER_FOR_ZERO_INDEX] != null) {
	        Message message = Message.obtain();
	        message.what = 7;
	        Bundle data = new Bundle();
	    
	        if (!isStopByCancelExport) {
	            data.putString("ZEROPATH", zeroPath);
	        } else {
	            data.putString("ZEROPATH", null);
	        }
	        
            // The share flag reflects whether ApiService.mShareNotificationHelper is non-null at
            // the moment the export stops.
            if (ApiService.mShareNotificationHelper != null) {
    	            data.putBoolean("IS SHARE", true);
            } else {
    	            data.putBoolean("IS SHARE", false);
            }
            message.setData(data);
    	    
            for(i = 0; i < MAX_MESSENGER_COUNT; i++) {
                try {
                    if(messenger[i] != null)
                    	messenger[i].send(message);
                } catch (RemoteException e) {
                    ApiService.LOG.log(Level.WARNING, "Sending message fail", e);
                }
        	}
    	}
    }

    @Override
    public void onError(VideoEditor ve, int error) {

    	int i = 0;
    	if (messenger[MESSENGER_FOR_SHOEBOX_INDEX] != null || messenger[MESSENGER_FOR_ZERO_INDEX] != null) {
	        Message message = Message.obtain();
	        message.what = 9;
	        Bundle data = new Bundle();
	    
	        data.putString("ZEROPATH", zeroPath);
	        data.putInt("error_id", error);
	        
	        message.setData(data);

            for(i = 0; i < MAX_MESSENGER_COUNT; i++) {
                try {
                    if(messenger[i] != null)
                    	messenger[i].send(message);
                } catch (RemoteException e) {
                    ApiService.LOG.log(Level.WARNING, "Sending message fail", e);
                }
            }
    	}
    }
    
    @Override
    public void onNativePrepared(VideoEditor videoEditor) {
    	
    }

    @Override
    public void onSeekComplete(VideoEditor videoEditor) {
    	
    }
    
    public void setMessenger(Messenger client, int index) {
    	ApiService.LOG.log(Level.WARNING, "setMessenger index=" + index);
    	// An index outside 0..1 is ignored silently. Passing a null client clears that slot, and
    	// the other slot is untouched.
    	if(index >= MESSENGER_FOR_SHOEBOX_INDEX && index <= MESSENGER_FOR_ZERO_INDEX)
    		messenger[index] = client;
    }
}
