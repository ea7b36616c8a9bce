/*
 * Loads every stored feature vector into memory through a LoadingTask, either on the caller's
 * thread or as a background AsyncTask. The task sets LoadingLock in onPreExecute, fills
 * mAllSampleFeatures (and path when mloadpath is set) in doInBackground, then clears the lock and
 * calls the AfterFeatureLoad callback in onPostExecute. While the lock is set, every getter
 * returns null, so readers can't see a half-built result. BackupDBTask writes a text dump of the
 * feature database to external storage.
 */
package com.htc.inteabm.featuredb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class FeatrueDatabaseLoader 
{
	private final static String TAG = "FeatrueDatabaseLoader";
	Context mContext = null;
	AFeatureDBHelper featuredb;
	/**
	 * One row per image, taken from the result of DBToFloatArray; it is null until a load
	 * completes.
	 */
	float[][] mAllSampleFeatures;

	// file path
	String[] path;
	// database record ids
	ArrayList mAllImageIDs;
	private ArrayList TagImgIdlist;
	// flag to indicate finish features loading from file or not
	boolean LoadingLock = false;
	// For some function which must be done after 
	//  feature-into-memory loading ok.
	AfterFeatureLoad mAfterFeatureLoad = null;
	
	/**
	 * Set from the constructor's option; when true, a load also copies the image names it receives
	 * into path.
	 */
	boolean mloadpath = false;
	
	public FeatrueDatabaseLoader(Context cur, AfterFeatureLoad caller, boolean option)
	{
		mContext = cur;
		featuredb = new AFeatureDBHelper(mContext);
		mAllImageIDs = new ArrayList();
		mAfterFeatureLoad = caller;
		mloadpath = option;
	}

	/**
	 * When true, run() calls all three phases in order on this thread, so the callback fires
	 * before the method returns; when false, execute() moves doInBackground to a worker thread.
	 */
	public void LoadFeatureDB(boolean inThisThread)
	{
		if(inThisThread) // noProgress
		{
			LoadingTask task = new LoadingTask(this);
			task.run();
		}
		else
		{
			LoadingTask task = new LoadingTask(this);
			task.execute();
		}
	}
	
	
	/**
	 * Returns null both while a load is running and before the first load has assigned the array.
	 */
	public float[][] getAllSampleFeatures()
	{
		return LoadingLock?null:mAllSampleFeatures;
	}
	
	public ArrayList getAllImageIDs()
	{
		return LoadingLock?null:mAllImageIDs;
	}
	
	public ArrayList getTagImageIDs()
	{
		return LoadingLock?null:TagImgIdlist;
	}
	
	
	public String[] getPath()
	{
		// Stays null when mloadpath is false, and keeps its previous array when a load returns no
		// names.
		return LoadingLock?null:path;
	}

	public interface AfterFeatureLoad 
	{
	    /**
	     * Called after LoadingLock is cleared, so the getters return the loaded data from inside
	     * it.
	     */
	    void runAfterFeatureLoad();
	}

	static class BackupDBTask extends AsyncTask<Void, Void, Void> 
	{  
	    final FeatrueDatabaseLoader loader;

	    BackupDBTask(FeatrueDatabaseLoader loader) {
	        this.loader = loader;
	    }

	    private void BackupDB(boolean dumpfile)
	    {
		       //  Backup database to sdcard
		       AFeatureDBHelper db = new AFeatureDBHelper(loader.mContext);
		       String fout = Environment.getExternalStorageDirectory().toString()+"/DBBackup.txt";
		       FileOutputStream Fpout = null;
		       try 
		       {
		    	   Fpout = new FileOutputStream(fout);
				} 
		       catch (FileNotFoundException e1) 
				{
					e1.printStackTrace();
					return;
				}
		       if(db.DBToTextfile(Fpout))
		       {
		    	   Log.i(TAG,"Save to "+fout+" Done");
		       }
		       
		       // When dumpfile is true, only the text dump is written and the database file copy
		       // is skipped.
		       if(!dumpfile)
		       {
		    	   String fin = Environment.getExternalStorageDirectory().toString() + "/adaptive/DBBackup.db";
			       if(db.BackupDB(null, fin))
			       {
			    	   Log.i(TAG,"Save to "+fin+" Done");
			       }
		       }
	       }

	    
		@Override
	    protected Void doInBackground(Void... unused) 
		{       
			// text dump only, the database file copy is skipped
			BackupDB(true);
			return null;
	    }
	  
	}

	static class LoadingTask extends AsyncTask<Void, Integer, Void> 
	{

		final FeatrueDatabaseLoader loader;

		LoadingTask(FeatrueDatabaseLoader loader)
		{
			this.loader = loader;

		}

		protected Void doInBackground(Void... unused)
		{
			ArrayList ImgName = new ArrayList();
			// The returned matrix replaces any previous one; the id list and the new name list are
			// passed to the helper along with it.
			loader.mAllSampleFeatures = loader.featuredb.DBToFloatArray(loader.mAllImageIDs, ImgName);
			if(loader.mloadpath)
			{
				if(ImgName.size()>0)
				{
					loader.path = new String[ImgName.size()];
					// Each element is cast to String, so a non-string entry in the name list
					// throws ClassCastException.
					for(int i = 0; i<ImgName.size(); i++)
						loader.path[i] = (String) ImgName.get(i);
				}
			}
			
			return null;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			loader.LoadingLock = true;
		}

		protected void onProgressUpdate(Integer... progress)
		{
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			// The lock is cleared before the callback runs, so the callback reads real data rather
			// than null.
			loader.LoadingLock = false;
			if(loader.mAfterFeatureLoad!=null)
			{
				loader.mAfterFeatureLoad.runAfterFeatureLoad();
			}
		}

		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}

		/**
		 * Calls the same lifecycle steps as execute() in the same order, but all on the current
		 * thread.
		 */
		public void run()
		{

			LoadingTask.this.onPreExecute();
			LoadingTask.this.doInBackground((Void) null);
			LoadingTask.this.onPostExecute(null);
		}
	}
	
}
