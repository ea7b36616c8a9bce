/*
 * Broadcast receiver that turns three actions into startService calls on MediaCacheService. Both
 * delete actions go through scanDelete, which forwards the broadcast's extras under the
 * delete-thumbs action. The pause action goes through scanByAction and forwards nothing from the
 * broadcast. A null intent, a null action or any other action is logged at most and ignored.
 */
package com.htc.MediaCacheService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.htc.opensense2.album.AlbumCommon.Constants;

public class MediaCacheReceiverResume extends BroadcastReceiver {
    public static String mediacach_pause = "/mediacach_pause";

    @Override
    public void onReceive(final Context context, final Intent intent) {
	    if (null==intent) {
            if(Constants.DEBUG) Log.d("MediaCacheReceiverResume","[MediaCacheReceiverResume][onReceive]-null1");
            return;
        }
        String  action = intent.getAction();
        if (null==action) {
            if(Constants.DEBUG) Log.d("MediaCacheReceiverResume","[MediaCacheReceiverResume][onReceive]-null2" +intent);
            return;
        }
      if(Constants.DEBUG) Log.d("MediaCacheReceiverResume","[MediaCacheReceiverResume][onReceive]+" + action );
        // Matching ignores case. The car-mode delete is sent on with the ordinary
        // ACTION_DELETE_THUMBS action, so the service receives the same action for both, and only
        // the copied extras can differ.
        if( action.equalsIgnoreCase("com.htc.MediaCacheService.ACTION_DELETE_CARMODETHUMBS") ){
        	scanDelete(context, "com.htc.mediacacheservice.ACTION_DELETE_THUMBS", intent) ;                    
        }else
        if( action.equalsIgnoreCase("com.htc.mediacacheservice.ACTION_PAUSE_GENTHUMBNAILS") ){
        	scanByAction(context,"com.htc.mediacacheservice.ACTION_PAUSE_GENTHUMBNAILS");
        }else
        if( action.equalsIgnoreCase("com.htc.mediacacheservice.ACTION_DELETE_THUMBS") ){
        	scanDelete(context, "com.htc.mediacacheservice.ACTION_DELETE_THUMBS", intent) ;                    
        }

    }

    /**
     * Sends the action (as the intent's action and its "action" extra); nothing from the broadcast
     * is passed on.
     */
    private void scanByAction(final Context context, String action) {
    	Bundle extras = new Bundle();
    	extras.putString("action", action);
    	context.startService(new Intent(action, null, context, MediaCacheService.class).putExtras(extras));
    	if(Constants.DEBUG) Log.d("MediaCacheReceiverResume","[MediaCacheReceiverResume][scanByAction]-" );
        
	}

    /**
     * Puts "action" first and then copies the broadcast's extras, and Bundle.putAll replaces
     * existing keys, so an "action" extra in the broadcast overrides the value set here.
     */
    private void scanDelete(final Context context, String action, Intent extra) {
    	Bundle extras = new Bundle();
    	extras.putString("action", action);
    	Bundle intentExtras = extra.getExtras();
    	if (intentExtras != null) {
    		extras.putAll(intentExtras);
    	}
    	// The intent names MediaCacheService as its component and also carries the action string,
    	// so the service can read the action from the intent as well as from the "action" extra.
    	context.startService(new Intent(action, null, context, MediaCacheService.class).putExtras(extras));
    	if(Constants.DEBUG) Log.d("MediaCacheReceiverResume","[MediaCacheReceiver][scanDelete]-" );
        
	}

}
