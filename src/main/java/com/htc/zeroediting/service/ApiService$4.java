package com.htc.zeroediting.service;

/**
 * Runs backgroundPreparing on its own thread instead of the caller's.
 */
class ApiService$4 extends Thread
{
	final ApiService service;
	
	ApiService$4(ApiService service)
	{
		this.service = service;
	}

	@Override
	public void run()
	{
		service.backgroundPreparing();
	}
}
