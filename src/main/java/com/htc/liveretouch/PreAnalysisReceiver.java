/*
 * Routes pre-analysis broadcasts. A start action is forwarded unchanged, extras included, to
 * PreAnalysisIntentService, and a stop action cancels work through the controller's shared
 * instance. Other actions are logged and ignored.
 */
package com.htc.liveretouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class PreAnalysisReceiver extends BroadcastReceiver 
{
	private	Handler m_handler;
	private static String  CURRENT_STATE = "preanalyze_default";
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		Log.v("PreAnalyzeReceiver", "onReceiver() - start");
		String action = intent.getAction();
		Log.v("PreAnalyzeReceiver", "onReceiver() - receive action: " + action );
		if ("com.htc.liveretouch.START_PREANALYSIS".equals(action))
		{
			this.initialize();
			// setClass turns the received broadcast intent into an explicit service intent that
			// keeps its action and extras, which the service checks again.
			intent.setClass(context, PreAnalysisIntentService.class);
			context.startService(intent);
		}
		else if ("com.htc.liveretouch.STOP_PREANALYSIS".equals(action)) 
		{
			Log.v("PreAnalyzeReceiver", "onReceiver() - cancel pre-analysis");
			PreAnalysisController.instance.stop();
		}
		else 
		{
			Log.w("PreAnalyzeReceiver", "Unexpected intent : " + action);
			// Returning here means unknown actions skip the end log.
			return;
		}
		Log.v("PreAnalyzeReceiver", "onReceiver() - end");
	}
	
	private void initialize()
	{
		Log.v("PreAnalyzeReceiver", "initialize() - start");
		CURRENT_STATE = "preanalyze_default";
		// A Handler built without a Looper binds to the looper of the thread running onReceive;
		// each message it gets is passed to the private handleMessage.
		m_handler = new Handler() 
		{
			@Override
			public void handleMessage(Message msg) 
			{
				Log.v("PreAnalyzeReceiver", "handleMessage() - " + msg.what + " - start");
				super.handleMessage(msg);
				PreAnalysisReceiver.this.handleMessage(msg);
				Log.v("PreAnalyzeReceiver", "handleMessage() - " + msg.what + " - end");
			}
		};
		Log.v("PreAnalyzeReceiver", "initialize() - end");
	}
	
	private void handleMessage(Message msg)
	{
		int messageType = msg.what;
		
	}
}
