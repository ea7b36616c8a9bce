package com.htc.zeroediting.service;

import android.content.Intent;

class ApiService$6 implements Runnable
{
	final ApiService service;
	final Intent intent;
	
	ApiService$6(ApiService service, Intent intent)
	{
		this.service = service;
		this.intent = intent;
	}

	@Override
	public void run()
	{
		service.finalizeRequest(intent);
		// The intent returns to mIntentPool only after finalizeRequest has used it.
		ApiService.mIntentPool.put(intent);
	}
}
