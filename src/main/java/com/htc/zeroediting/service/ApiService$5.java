package com.htc.zeroediting.service;

import android.content.Intent;

import com.android.media.videoeditor.VideoEditor;

/**
 * Carries one request's outcome so onIntentProcessed runs on whichever thread this is posted to.
 * Result, extra result and exception pass through as given.
 */
class ApiService$5 implements Runnable
{
	final ApiService service;
	final Intent intent;
	final VideoEditor videoEditor;
	final Object result;
	final Object extraResult;
	final Exception exception;
	final boolean finalize;
	
	ApiService$5(ApiService service, Intent intent, VideoEditor videoEditor, Object result, Object extraResult, Exception exception, boolean finalize)
	{
		this.service = service;
		this.intent = intent;
		this.videoEditor = videoEditor;
		this.result = result;
		this.extraResult = extraResult;
		this.exception = exception;
		this.finalize = finalize;
	}

	@Override
	public void run()
	{
		service.onIntentProcessed(intent, videoEditor, result, extraResult, exception, finalize);
	}
}
