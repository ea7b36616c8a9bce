/*
 * Abstract base for the learners. It holds the positive and negative image-id lists that
 * subclasses read while training and predicting. It also holds a threshold and a sync flag that
 * callers can set.
 */
package com.htc.inteabm.learner;

import java.util.ArrayList;

public abstract class Learner {

	abstract public boolean Train();
	abstract public boolean Predict();
	abstract public long[] GetMostPositive(int num);
	abstract public long[] GetMostAmbiguous(int num);
	abstract public ArrayList GetMostPositiveResult(int num);
	abstract public ArrayList GetMostAmbiguousResult(int num);
	
	protected boolean mSyncOperation = true;
	protected float mThreshold = 0.0f;	
	protected ArrayList mAllPosSampleIds;	//positive samples	
	protected ArrayList mAllNegSampleIds;	//negative samples	
	
	Learner() 
	{
		mAllPosSampleIds = new  ArrayList();
		mAllNegSampleIds = new  ArrayList();
	}
	
	public boolean Init()
	{
		boolean result = true;
		return result;
	}
	
	public void AddPositiveIds(long[] ids)
	{
		// Replaces rather than appends: after each call only the given ids are positives, and null
		// leaves the list empty; AddNegativeIds works the same way.
		mAllPosSampleIds.clear();
		if(ids != null){
			for(long id : ids){
				mAllPosSampleIds.add(id);
			}
		}
	}
	
	public void AddNegativeIds(long[] ids)
	{
		mAllNegSampleIds.clear();
		if(ids != null){
			for(long id : ids){
				mAllNegSampleIds.add(id);
			}
		}
	}
	
	/**
	 * Returns the field itself, so changes the caller makes to it change the learner's samples.
	 */
	public  ArrayList GetPositiveIds(){
		return mAllPosSampleIds;
	}
	
	public   ArrayList GetNegativeIds(){
		return mAllNegSampleIds;
	}

	public void ClearIds()
	{
		mAllPosSampleIds.clear();
		mAllNegSampleIds.clear();
	}

	public void SetSync(boolean syncOperation)
	{
		mSyncOperation = syncOperation;
	}
	
	public void SetThreshold(float threshold)
	{
		mThreshold = threshold;
	}

	/**
	 * A linear scan of both lists; an id is labelled if it appears in either one.
	 */
	public boolean isLabelled(long imageID)
	{
		for(long posSample: (ArrayList<Long>) mAllPosSampleIds)
		{
			if(imageID == posSample)
			{
				return true;
			}
		}
		
		for(long negSample: (ArrayList<Long>) mAllNegSampleIds)
		{
			if(imageID == negSample)
			{
				return true;
			}
		}
		
		return false;
	}

}
