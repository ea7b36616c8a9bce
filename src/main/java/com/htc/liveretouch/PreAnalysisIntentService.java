/*
 * Runs one pre-analysis request on the IntentService worker thread: it reads the path list and
 * must-have marker from the extras and hands them to the shared controller. A single .mp4 path is
 * started as a video with a numeric must-have index. Any other list is treated as still frames,
 * sorted, and its must-have located by path.
 */
package com.htc.liveretouch;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class PreAnalysisIntentService extends IntentService 
{

	public PreAnalysisIntentService() 
	{
		super("PreAnalysisIntentService");
	}
	
	public PreAnalysisIntentService(String name) 
	{
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		Log.v("PreAnalysisIntentService", "onHandleIntent() - start");
		String action = intent.getAction();
		Log.v("PreAnalysisIntentService", "onHandleIntent() - action is " + action);
		
		if (action.equals("com.htc.liveretouch.START_PREANALYSIS"))
		{
			int mustHaveIndex = -1;
			List<String> files = intent.getStringArrayListExtra("FilePath");
			// The must-have extra is an int in this branch but a path string in the other.
			if (files.size() == 1 && files.get(0).contains(".mp4"))
			{
				Log.v("PreAnalysisIntentService", "onHandleIntent() - ZoeMp4 path = " 
							+ files.get(0));
				mustHaveIndex = intent.getIntExtra("MustHave", -1);	
				Log.v("PreAnalysisIntentService", "onHandleIntent() - mustHave index = " 
						+ mustHaveIndex);
				PreAnalysisController.instance.startDirectly(files.get(0),mustHaveIndex, this, true);
			}
			else
			{//burst shot 
				// After sorting, the index refers to sorted order, e.g. [b.jpg, a.jpg] with
				// must-have a.jpg gives 0; no match leaves -1.
				Collections.sort(files);
				String mustHave = intent.getStringExtra("MustHave");
				for (int i=0; i<files.size(); i++)
				{
					Log.v("PreAnalysisIntentService", "onHandleIntent() - files[" + i + "] = " + files.get(i));
					if (files.get(i).equals(mustHave))
					{
						mustHaveIndex = i;
						Log.v("PreAnalysisIntentService", "onHandleIntent() - files[" + mustHaveIndex + "] is mustHave");
					}
				}
				PreAnalysisController.instance.startDirectly(files,mustHaveIndex, this, true);
			}
			Log.v("PreAnalysisIntentService", "onHandleIntent() - end");
		}
		else
		{
			Log.w("PreAnalysisIntentService", "Unexpected intent : " + action);
		}
	}
}
