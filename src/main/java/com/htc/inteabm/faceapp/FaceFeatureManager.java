/*
 * Loads face-feature records from a FaceDBHelper into one shared list and answers lookups by image
 * id from that list. LoadFaceFeature fills the list either on the calling thread or in a
 * LoadingTask. While the fill runs, loadingLock is true, so the getters return null or -1 instead
 * of reading a half-filled list. The AfterFaceFeatureLoad callback runs once the fill ends.
 * Lookups use a linear scan, a first/next cursor over the list, or a per-image map built lazily
 * from the list.
 */
package com.htc.inteabm.faceapp;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FaceFeatureManager {

	/**
	 * Callback run after a load completes; in async mode it is called from onPostExecute on the
	 * main thread.
	 */
	public interface AfterFaceFeatureLoad {
		void runAfterFeatureLoad();
	}

	Context mContext = null;

	ArrayList mAlFaceContainer = null;

	FaceDBHelper faceDbHelper = null;
	private Iterator mItrAlFaceContainer;
	boolean loadingLock = false;

	AfterFaceFeatureLoad mAfterFeatureLoad = null;

	public FaceFeatureManager(Context context) {
		mContext = context;
		faceDbHelper = new FaceDBHelper(mContext);
		mAlFaceContainer = new ArrayList();
		mFeatureMap = new HashMap();
	}

	/**
	 * Always returns true. In async mode it returns before the data is in, so callers must wait
	 * for the callback. The callback is kept in a field so the task can read it later.
	 */
	public boolean LoadFaceFeature(boolean bSync,
			AfterFaceFeatureLoad afterLoadFn) {
		mAfterFeatureLoad = afterLoadFn;
		if (bSync == true) {
			loadingLock = true;
			loadFaceFeatureSync();
			loadingLock = false;

			if (mAfterFeatureLoad != null) {
				mAfterFeatureLoad.runAfterFeatureLoad();
			}
		} else {
			LoadingTask faceLoadingTask = new LoadingTask();
			faceLoadingTask.execute();
		}
		return true;
	}

	public ArrayList GetFaceFeatures(long imageID) {
		if (loadingLock == true) {
			return null;
		} else {
			ArrayList returnFeatures = new ArrayList();
			boolean find = false;
			// Features of one image are stored consecutively; stop after the matching run
			for (FaceFeatureContainer ff : (ArrayList<FaceFeatureContainer>) mAlFaceContainer) {
				if (ff.GetImageId() == imageID) {
					find = true;
					returnFeatures.add(ff.GetFeature());
				} else if (find == true) {
					break;
				}
			}
			return returnFeatures;
		}

	}
	
	/**
	 * Restarts the cursor. GetFaceContainerNext needs this call first, because until then the
	 * iterator is null.
	 */
	public FaceFeatureContainer GetFaceContainerFirst(){
		if(loadingLock == true)
			return null;
		mItrAlFaceContainer = mAlFaceContainer.iterator();
		return GetFaceContainerNext();
	}

	public FaceFeatureContainer GetFaceContainerNext() {
		if (loadingLock == true) {
			return null;
		} else {
			if (mItrAlFaceContainer.hasNext()) {
				return (FaceFeatureContainer) mItrAlFaceContainer.next();
			}
		}
		return null;
	}
	
	/**
	 * -1 means a load is in progress, not an empty list.
	 */
	public int GetTotalNumFaceContainer(){
		if(loadingLock)
			return -1;
		else
			return mAlFaceContainer.size();
	}

	/**
	 * Clears the list first, so a reload replaces the old records rather than appending to them.
	 */
	public boolean loadFaceFeatureSync() {
		mAlFaceContainer.clear();
		return faceDbHelper.GetFaceFeature(mAlFaceContainer);
	}
	
	/**
	 * Fills the list only when it is empty, so an existing list is left as it is.
	 */
	public boolean loadFaceFeature(){
		if(mAlFaceContainer.isEmpty() == true)	
			return faceDbHelper.GetFaceFeature(mAlFaceContainer);
		return true;
	}
	
	private Map mFeatureMap = null;
	/**
	 * Once the map has entries it is not rebuilt, so it reflects the list as of its first build.
	 * Each image id maps to the list of its features, in list order.
	 */
	public void constructFeatureMap(){
		if(mFeatureMap.isEmpty() == false || loadingLock == true)
			return;
		
		for(FaceFeatureContainer ff : (ArrayList<FaceFeatureContainer>)mAlFaceContainer){
			long mid = ff.mImageId;
			if(mFeatureMap.containsKey(mid)){
				ArrayList arrFeats = (ArrayList)mFeatureMap.get(mid);
				arrFeats.add(ff.mFeature);
				mFeatureMap.put(mid, arrFeats);
			}else{
				ArrayList arrFeats = new ArrayList();
				arrFeats.add(ff.mFeature);
				mFeatureMap.put(mid, arrFeats);
			}
		}
	}
	
	/**
	 * Returns null when the image has no features, since HashMap.get returns null for an absent
	 * key.
	 */
	public ArrayList fastGetFaceFeatures(long imageID){
		if(mFeatureMap.isEmpty())
			constructFeatureMap();
		
		return (ArrayList)mFeatureMap.get(imageID);
	}

	class LoadingTask extends AsyncTask<Void,Integer,Void> {
		
		LoadingTask(){
			super();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			FaceFeatureManager.this.loadFaceFeatureSync();
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			FaceFeatureManager.this.loadingLock = true;
			
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			FaceFeatureManager.this.loadingLock = false;
			
			if(FaceFeatureManager.this.mAfterFeatureLoad != null){
				FaceFeatureManager.this.mAfterFeatureLoad.runAfterFeatureLoad();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			
		}
		
	}
}
