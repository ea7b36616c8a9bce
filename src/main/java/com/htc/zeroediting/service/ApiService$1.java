package com.htc.zeroediting.service;

/**
 * Runs later and stops the service only if no pending intents remain.
 */
class ApiService$1 implements Runnable
{
	final ApiService service;
	
	ApiService$1(ApiService service)
	{
		this.service = service;
	}

    @Override
    public void run()
    {
        if (ApiService.mPendingIntents.size() == 0)
        {
            ApiService.logd("Stop runnable: Stopping service");
            service.stopSelf();
        }
    }
}
