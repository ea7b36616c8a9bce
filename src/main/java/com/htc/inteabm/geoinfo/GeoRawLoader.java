/*
 * Runs native geo city data initialisation from the given raw path on an AsyncTask worker thread,
 * keeping that work off the main thread; the other overrides only call their superclass.
 */
package com.htc.inteabm.geoinfo;

import android.os.AsyncTask;

public class GeoRawLoader extends AsyncTask<Void, Integer, Void> {

	String mRawPath;
	
	public GeoRawLoader(String path)
	{
		mRawPath = path;
	}
	
	@Override
    protected Void doInBackground(Void... arg0) {    	
    	new GeoinfoJNI().GeoCityInit(mRawPath);
		return null;
    }
	
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

	protected void onProgressUpdate(Integer... progress){
        super.onProgressUpdate(progress);

    }
	
	@Override
    protected void onPostExecute(Void result) {
    	super.onPostExecute(result);
    }

}
