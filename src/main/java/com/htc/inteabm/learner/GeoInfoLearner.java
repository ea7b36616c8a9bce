/*
 * Recommends images by location. Training finds the one city shared by at least 80% of the
 * positive samples and the country shared by all of them, and takes those samples' mean position
 * as a centre. Init must load the geo features first, and Train, Predict and GetMostPositive must
 * then run in that order, because each reads fields the previous one sets. Predict scores
 * unlabelled images in the passed city or country by their distance from the centre, and labelled
 * images decide whether the city or country group is dropped. City scores start at mMinCityScore
 * and country scores stay below it, so one sorted list holds both.
 */
package com.htc.inteabm.learner;

import android.content.Context;
import android.graphics.PointF;
import android.util.Log;

import com.htc.inteabm.geoinfo.GeoDBHelper;
import com.htc.inteabm.geoinfo.GeoFeatureContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class GeoInfoLearner extends Learner
{
	public final String TAG = "GeoInfoLearner"; 
	GeoDBHelper mGeoDBHelper;
	private GeoIDCounter mPassedCity;
	private GeoIDCounter mPassedCountry;
	private int mValidCity;
	private int mValidCountry;
	/**
	 * A city passes when its share of the positives that have a city id reaches this; since the
	 * shares sum to 1, at most one city can reach 0.8.
	 */
	private float mCityPassRatial = 0.8f;
	/**
	 * A country must hold every positive that has a country id.
	 */
	private float mCountryPassRatial = 1.0f;
	
	/**
	 * Country matches are scored only while the running count of city predictions is at most this.
	 */
	private final int mMaxRecommend = 21;
	
	private final int mCityRange = 6000;
	/**
	 * A negative counts against the city only when its score is within this of mMaxCityScore, that
	 * is at least 5000; with a ratio of 1 that means a distance of at most 2000.
	 */
	private final int mGroupRange = 2000;
	private final float mMaxCityScore; // mMinCityScore + mCityRange
	private float mMinCityScore = 1000f;
	
	/**
	 * When negatives make up more than this share of the labelled samples in the passed city, city
	 * results are skipped; 0.1 works the same way for the country.
	 */
	private final float mCityTerminateRatio = 0.15f;
	private final float mCountryTerminateRatio = 0.1f;
	
	private final int E_UNCHOOSE = 0;
	private final int E_POSITIVE = 1;
	private final int E_NEGATIVE = 2;

	/**
	 * Set by AddPredictList and read by GetMostPositiveResult to drop a whole group of results.
	 */
	private boolean mCityPredict = true;
	private boolean mCountryPredict = true;
	ArrayList mPredictResult = new ArrayList();
	
	private ArrayList mGeoFeatureContainer = new ArrayList();
	/**
	 * Per-id tally; mCenterPt holds the sum of the sample positions until Train divides it by
	 * mCount for a passed id.
	 */
	class GeoIDCounter{
		public int mCount;
		public float mRatio;
		public int mGeoID;
		public PointF mCenterPt;
		
		public GeoIDCounter(int geoID, float x, float y) {
			mGeoID = geoID;
			mRatio = 0;
			mCount = 1;
			mCenterPt = new PointF(x, y);
		}
	}

	public GeoInfoLearner(Context context) {
		mGeoDBHelper = new GeoDBHelper(context);
		mMaxCityScore = mCityRange + mMinCityScore;
		// Every score is non-negative, so with a zero threshold all of them pass
		// GetMostPositiveResult's threshold check unless SetThreshold raises it.
		mThreshold = 0.0f;
	}
	@Override
	public boolean Init()
	{
		// The container must come back sorted by image id, because GenerateGeoCounterList finds
		// samples in it by binary search.
		mGeoDBHelper.GetGeoFeature(mGeoFeatureContainer);
		
		return true;
	}
	
	public boolean Train() 
	{
		boolean res = true;

		if(mAllPosSampleIds != null){
			float maxCityRatio = 0;
			ArrayList cityCounter = new ArrayList();
			ArrayList countryCounter = new ArrayList();
			// The counters restart on each call; GenerateGeoCounterList increments them for each
			// positive found with a city or country id.
			mValidCity = 0;
			mValidCountry = 0;
			
			GenerateGeoCounterList(mAllPosSampleIds, mGeoFeatureContainer, cityCounter, countryCounter);
			
			//Check the most ratio geo-information id.
			mPassedCity = null;
			for (int i = 0; i < cityCounter.size(); i++) {
				((GeoIDCounter)cityCounter.get(i)).mRatio = (float)((GeoIDCounter)cityCounter.get(i)).mCount / mValidCity;

				if(((GeoIDCounter)cityCounter.get(i)).mRatio > maxCityRatio && 
						((GeoIDCounter)cityCounter.get(i)).mRatio >= mCityPassRatial)
				{
					mPassedCity = (GeoIDCounter)cityCounter.get(i);
					// Turns the coordinate sum into the mean position, which the score methods use
					// as the centre.
					mPassedCity.mCenterPt.x /= mPassedCity.mCount;
					mPassedCity.mCenterPt.y /= mPassedCity.mCount;
					maxCityRatio = ((GeoIDCounter)cityCounter.get(i)).mRatio;
				}
			}
			mPassedCountry = null;
			for (int i = 0; i < countryCounter.size(); i++) {
				((GeoIDCounter)countryCounter.get(i)).mRatio = (float)((GeoIDCounter)countryCounter.get(i)).mCount / mValidCountry;
				// A ratio of 1.0 means every valid positive is in one country, so at most one
				// counter is picked here.
				if(((GeoIDCounter)countryCounter.get(i)).mRatio >= mCountryPassRatial)
				{
					mPassedCountry= (GeoIDCounter)countryCounter.get(i);
					mPassedCountry.mCenterPt.x /= mPassedCountry.mCount;
					mPassedCountry.mCenterPt.y /= mPassedCountry.mCount;			
				}
			}
		}
		else{
			res = false;
		}

		return res;
	}

	public boolean Predict()
	{
		
		// Prediction is done only when a geo-information id passed in the train set.
		
		mPredictResult.clear();
		
		// Without a passed city or country the result list stays empty, and the two flags keep
		// their previous values.
		if(mPassedCity != null || mPassedCountry != null){
		    mCityPredict = true;
		    mCountryPredict = true;
		    
			AddPredictList();
			// Sorts by descending score, so the nearest city matches come first and country
			// matches follow.
			Collections.sort(mPredictResult, new Comparator<PredictResult>() {
	            public int compare(PredictResult result1, PredictResult result2) {
	                if (result1.mScore < result2.mScore) {
	                    return 1;
	                } else  if (result1.mScore > result2.mScore) {
	                    return -1;
	                } else {
	                    return 0;
	                }
	            }
	        });
		}
		
		// Returns false in every case; callers get the results through GetMostPositive.
		return false;
	}
	
	/* 
	 * call Predict() before GetMostPositive().
	 */
	public long[] GetMostPositive(int num)
	{
		long [] result = null;
		ArrayList predictResult = GetMostPositiveResult(num);
		int resultSize = predictResult.size();
		// An empty selection gives null rather than an empty array, and the callers in
		// FirstRoundImageGenerator check for null.
		if (resultSize > 0) {
			result = new long[resultSize];
			for (int i = 0; i < resultSize; i++) {
				result[i] = ((PredictResult)predictResult.get(i)).mImageId;
			}
			Log.i(TAG, "GeoInfoLearner GetMostPositRes total="+result.length);
		}
		return result;
	}
	
	/* 
	 * call Predict() before GetMostPositiveResult().
	 */
	public ArrayList GetMostPositiveResult(int num)
	{
		ArrayList result = new ArrayList(0);
		if (mPredictResult == null && mPredictResult.size() == 0) {
			return result;
		}

		if(!mCityPredict && !mCountryPredict){
			return result;
		}
		
		int resultSize = 0;
		// num is capped at the list size; disabled groups and scores below the threshold are
		// skipped without using a slot, so fewer results may come back.
		if(num > mPredictResult.size()){
			resultSize = mPredictResult.size();
		}else{
			resultSize = num;
		}
		
		int i = 0;
		
		Iterator iterator = mPredictResult.iterator();
		while(iterator.hasNext() && i < resultSize){
			PredictResult eachPredictResult = (PredictResult)iterator.next();
			
			// mMinCityScore splits the groups: scores at or above it come from city matches, and
			// scores below it from country matches.
			if((mCityPredict && eachPredictResult.mScore >= mMinCityScore) || (mCountryPredict && eachPredictResult.mScore < mMinCityScore)){
				if (eachPredictResult.mScore >= mThreshold){
					result.add(eachPredictResult);
					i++;
				}
				
			}
		}
		
		return result;
	}
	
	
	public long[] GetMostAmbiguous(int num){
		return null;
	}
	public ArrayList GetMostAmbiguousResult(int num){
		return null;
	}
	
	private void AddPredictList(){	
		
		if(mGeoFeatureContainer != null && (mPassedCity != null || mPassedCountry != null)) {
			
			int positiveCityPair = 0;
			int negativeCityPair = 0;
			int predictCityPair = 0;

			int positiveCountryPair = 0;
			int negativeCountryPair = 0;
			
			for(GeoFeatureContainer container : (ArrayList<GeoFeatureContainer>)mGeoFeatureContainer) {
				
				// Positive samples are never predicted; they only add to the pair totals for the
				// terminate ratios.
				int tempLabel = GetLabel(container.mImageID);
				if(tempLabel == E_POSITIVE){
					
					if(mPassedCity != null && container.mCityID == mPassedCity.mGeoID){
						positiveCityPair++;
					}
					if(mPassedCountry != null && container.mCountryID == mPassedCountry.mGeoID){
						positiveCountryPair++;
					}
					continue;
				}
				
				boolean isPredict = false;
				float temp_score = 0;
				
				if(mPassedCity != null &&	
						container.mCityID == mPassedCity.mGeoID){ 
		
					temp_score = GetCityScore(container.mGisPos, mPassedCity.mRatio);
					if(tempLabel == E_NEGATIVE ){	
						//False prediction, select negative sample  favorite to discard a cluster 
						if(temp_score >= (mMaxCityScore - mGroupRange)){
							negativeCityPair++;
						}
					}
					else {
						mPredictResult.add(new PredictResult(container.mImageID, temp_score));
						predictCityPair++;
						isPredict = true;
					}
				}
				
				
				// A negative in the passed city is not predicted, so it can still count as a
				// country negative here; an image already predicted by city is never scored again.
				if(isPredict == false && 
						mPassedCountry != null && 
						predictCityPair <= mMaxRecommend && 
						container.mCountryID == mPassedCountry.mGeoID){	
					if(tempLabel == E_NEGATIVE ) {
						// Unlike city negatives, country negatives count at any distance.
						negativeCountryPair ++;
					}
					else {
						
						temp_score = GetCountryScore(container.mGisPos, mPassedCountry.mRatio);
						mPredictResult.add(new PredictResult(container.mImageID, temp_score));
					}	
				}
			}	
			
			float cityNegRatio = 0f;
			float countryNegRatio = 0f;
			
			if((float)(negativeCityPair + positiveCityPair) > 0)
			{
				// Example: 17 positive and 4 negative city pairs give 4/21, about 0.19, which is
				// above 0.15, so city results are skipped.
				cityNegRatio = (float)negativeCityPair / (float)(positiveCityPair + negativeCityPair);
			}
			
			if((float)(negativeCountryPair + positiveCountryPair) > 0)
			{
				countryNegRatio = (float)negativeCountryPair / (float)(positiveCountryPair + negativeCountryPair);
			}
			
			
			if(cityNegRatio > mCityTerminateRatio){
				mCityPredict = false;
			}
			if(countryNegRatio > mCountryTerminateRatio){
				mCountryPredict = false;
			}
		}
		
	
	}
	
	private float GetCityScore(PointF gisPos, float ratio){
		
		float score = 0;
		// Example: a ratio of 0.8 and a distance of 1000 give (6000 - 1000) * 0.8 + 1000 = 5000;
		// at a distance of 6000 or more the score is the floor, 1000.
		int distance = (int)MyGetDistance(gisPos, mPassedCity.mCenterPt);
		
		if(distance < mCityRange){
			score = (mCityRange - (float)distance) * ratio + mMinCityScore;
		}else{
			score = mMinCityScore;
		}
		
		return score;
	}
	
	private float GetCountryScore(PointF gisPos, float ratio){
		
		float score = 0;
		int distance = (int)MyGetDistance(gisPos, mPassedCountry.mCenterPt);
		// Shifting right by 6 divides the distance by 64, so the country uses a much coarser scale
		// than the city.
		distance = distance>>6;
		if(distance < mMinCityScore){
			// Example: a shifted distance of 99 with a ratio of 1 gives 900; country scores stay
			// below mMinCityScore, which keeps them apart from city scores.
			score = (mMinCityScore - (float)distance - 1) * ratio;
		}else{
			score = 0.5f * ratio;
		}
		
		return score;
	}

	private boolean GenerateGeoCounterList(ArrayList imageIdList, ArrayList geoFeatureContainer, ArrayList cityCounter, ArrayList countryCounter){
		
		boolean res = true;
		
		if( imageIdList != null &&
			geoFeatureContainer != null &&
			cityCounter != null &&
			countryCounter != null){	// Input parameters validity check		
			
			for(Long image_id: (ArrayList<Long>) imageIdList){
				
				/** binary search for the image id **/
				int tempCityID = -1;
				int tempCountryID = -1;
				
				// m is reset to -1 after each miss, so it stays -1 when the id is absent.
				int l = 0, h = geoFeatureContainer.size() - 1;
				int m = -1;
				while (l <= h) {
					m = (l + h) / 2;
					if(image_id < ((GeoFeatureContainer)geoFeatureContainer.get(m)).mImageID) {
						h = m - 1;
						}
					else if(image_id > ((GeoFeatureContainer)geoFeatureContainer.get(m)).mImageID) {
						l = m + 1;
						}
					else{
						break;
					}
					m = -1;
				}				
				// Attention: @geoFeatureContainer should be ordered by image id.
				if(m != -1)
				{
					tempCityID = ((GeoFeatureContainer)geoFeatureContainer.get(m)).mCityID;
					tempCountryID = ((GeoFeatureContainer)geoFeatureContainer.get(m)).mCountryID;
				
					float x = ((GeoFeatureContainer)geoFeatureContainer.get(m)).mGisPos.x;
					float y = ((GeoFeatureContainer)geoFeatureContainer.get(m)).mGisPos.y;
					
					// An id of -1 means the sample has no country or city, so it adds neither to
					// the counts nor to the ratio denominators.
					if(tempCountryID != -1){
						mValidCountry++;
						AddGeoCounter(tempCountryID, countryCounter, x, y);
					}
					if(tempCityID != -1){
						mValidCity++;
						AddGeoCounter(tempCityID, cityCounter, x, y);
					}				
				}
				
			}
			
		}else{	// Input parameters wrong.
			Log.e(TAG, "GetCityInfoByIDs wrong params!");
			res = false;
		}
		return res;
	}
	
	private void AddGeoCounter(int temp_geoID, ArrayList countList, float x, float y)
	{
		int i = 0;
		boolean find = false;
		
		if(countList != null){
			
			// Linear search by geo id; a new id starts a counter with a count of 1 and its first
			// position.
			for(i = 0; i <countList.size(); i++ ) {
				if(((GeoIDCounter)countList.get(i)).mGeoID == temp_geoID){
					find = true;
					((GeoIDCounter)countList.get(i)).mCount++;
					((GeoIDCounter)countList.get(i)).mCenterPt.x += x;
					((GeoIDCounter)countList.get(i)).mCenterPt.y += y;
					break;
				}
			}
	
			if(!find) {
				countList.add(new GeoIDCounter(temp_geoID, x, y));
			}
		}
	}
	
	private float MyGetDistance(PointF p_start, PointF p_end) {
		
		// Coordinates are scaled by 10^6 and truncated to int before the Euclidean distance is
		// taken and divided by 10; a gap of 0.01 in x gives about 10000 units and a distance of
		// about 1000.
		int x1 = (int)(p_start.x * Math.pow(10, 6));
		int x2 = (int)(p_end.x * Math.pow(10, 6));
		
		int y1 = (int)(p_start.y * Math.pow(10, 6));
		int y2 = (int)(p_end.y * Math.pow(10, 6));
		
		float distance	= (float)Math.sqrt( (float)Math.pow((x1-x2), 2) + (float)Math.pow((y1-y2), 2) );
		
		distance = distance/10;
		return distance;
			
	}

	private int GetLabel(long imageID){
		
		// Positives are checked first, so an id found in both lists counts as positive.
		for(long posSample: (ArrayList<Long>) mAllPosSampleIds){
			if(imageID == posSample){
				return E_POSITIVE;
			}
		}
		
		for(long negSample: (ArrayList<Long>) mAllNegSampleIds){
			if(imageID == negSample){
				return E_NEGATIVE;
			}
		}
		
		return E_UNCHOOSE;
	}
}
