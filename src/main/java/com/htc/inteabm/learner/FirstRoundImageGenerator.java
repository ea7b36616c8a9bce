/*
 * Builds first-round candidate lists that hold positions in the AllImgId list rather than image
 * ids. The face, time and geo methods each seed a learner with one positive image id, then train
 * and predict with it. They map the learner's most-positive ids to positions through
 * AllImgId.indexOf. The random and kNN methods pick positions directly from the range [0,
 * sample_num). sample_num and AllImgId are set once by the constructor and shared by every method.
 */
package com.htc.inteabm.learner;

import android.util.Log;

import com.htc.inteabm.utils.KNN;

import java.util.ArrayList;
import java.util.Random;

public class FirstRoundImageGenerator
{
	
	private final String TAG = "FirstRoundImageGenerator";
	
	/**
	 * Image ids; the learner-based methods return their positions in this list.
	 */
	private  ArrayList AllImgId;
	private  int sample_num = 0;
	
    public FirstRoundImageGenerator(int size,  ArrayList All )
    {
    	sample_num = size;
    	AllImgId = All;
    	// A null list is replaced by an empty one so the indexOf calls below have a list to
    	// search; every lookup then yields -1.
    	if(AllImgId == null)
    	{
    		AllImgId = new  ArrayList();
    	}
    }
    

    public  ArrayList getFaceSamples(int num, FaceLearner plLearner, int exclude_ID, final long temp) {
    	int index = -1;
    	 ArrayList ids = new  ArrayList();
    	
    	long[] idsTemp = { temp };
    	// Clearing first makes temp the only labelled sample, since AddPositiveIds replaces the
    	// positives but leaves the negatives in place.
    	plLearner.ClearIds();
		plLearner.AddPositiveIds(idsTemp);
		plLearner.Train();
		plLearner.firstRoundPredict();
		long[] imgIds = plLearner.GetMostPositive(num);
		
		
		
		if(imgIds != null)
    	{
			for(long temp2 : imgIds)
			{
				// exclude_ID is compared with this position, not with an image id; ids missing
				// from AllImgId give -1 and are skipped.
				index = AllImgId.indexOf(temp2);
				
				if(index != -1 && index != exclude_ID)
				{
					ids.add(index);
				}
				if(ids.size() >= num)
					break;
			}
    	}
    	else
    		Log.e("FaceLearner", "faceLearner return null");
				
		return ids;
	}
    
    public  ArrayList getTimeSamples(int num, TimeLearner plLearner, long temp) {
    	 ArrayList ids = new  ArrayList();
    	
    	long[] ids_f = new long[2];
		ids_f[0] = temp;  
	    plLearner.AddPositiveIds(ids_f);
		plLearner.Train();
		
		
		plLearner.Predict();
		
		
		long[] sampleList = plLearner.GetMostPositive(num);
		
		
		if(sampleList != null){
			for (long eachId : sampleList) {
				// Nothing is filtered here, so an id missing from AllImgId is added as -1, and the
				// list is as long as the array the learner returned.
				int index_t = AllImgId.indexOf(eachId);
				ids.add(index_t);
			}
	    	
		}else{
			Log.e("TimeLearner", "TimeLearner return null");
		}

		
		return ids;
		
	}
    
    
    public  ArrayList getGpsSamples(int num, GeoInfoLearner gps, long temp) {
    	 ArrayList ids = new  ArrayList();
    	
    	long[] ids_g = new long[2];
		ids_g[0] = temp;  
		gps.AddPositiveIds(ids_g);
		gps.Train();
		
		
		gps.Predict();
		
		
		long[] sampleList = gps.GetMostPositive(num);
		
		
		if(sampleList != null){
			for (long eachId : sampleList) {
				// Same mapping as getTimeSamples, with -1 added for unknown ids.
				int index_t = AllImgId.indexOf(eachId);
				ids.add(index_t);
			}
	    	
		}else{
			Log.e("GeoInfoLearner", "GeoInfoLearner return null");
		}

		
		return ids;
		
	}
    
    /**
     * Returns num distinct positions in [0, sample_num) other than exclude_ID. If sample_num <=
     * num, the first loop's 0..sample_num-1 is returned unchanged, exclude_ID included.
     */
    public  ArrayList getRandomSamples(int num, int exclude_ID) {
    	 ArrayList ids = new  ArrayList();
    	int i;
    	for(i=0;i<sample_num;i++){
    		ids.add(i);
    		if(ids.size() > num)
    		{    			
    			break;
    		
    		}
    	}
    	// Example: sample_num 10, num 3, exclude_ID 4 gives three distinct draws from 0..9, drawn
    	// again whenever 4 or a repeat comes up.
    	if(sample_num > num){
    		ids.clear();
			Random generator = new Random();
			for( i=0;i<num;i++){
				int index;
				do{
					index = generator.nextInt(sample_num);
				}while(ids.contains(index) || index == exclude_ID);
				ids.add(index);
			}
    	}
		return ids;
	}
    
    public  ArrayList getkNNSamples(int num, float[][] sur, int exclude_ID) {
    	 ArrayList ids = new  ArrayList();
    	int i;
    	KNN knn;
    	
    	boolean validate = false;
    	// validate becomes true only when sample_num exceeds num; otherwise the list
    	// 0..sample_num-1 built here is returned as is.
    	for(i=0;i<sample_num;i++){
    		ids.add(i);
    		if(ids.size() > num)
    		{    			
    			validate = true;
    			break;
    		
    		}
    	}
    	if(validate){
    		ids.clear();
    		knn = new KNN();
    		// A negative exclude_ID has no query row, so the cleared list is returned empty.
    		if(exclude_ID >= 0){
    			long start = System.currentTimeMillis();
    			// sur[exclude_ID] is the query row; the neighbours are filtered below so the query
    			// position and repeats are dropped and at most num remain.
    			int[] Ksample= knn.LinearSearchDPF(sur, sur[exclude_ID], num);
    			long end = System.currentTimeMillis();
    			long elapsed = end - start;
    			for(int k : Ksample)
    			{
    				if(k != exclude_ID && !ids.contains(k))
    					ids.add(k);
    				if(ids.size() >= num)
    					break;
    			}
    		}
    	}
		return ids;
	}
}
