package com.htc.inteabm.learner;

import android.content.Context;
import android.util.Log;

import com.htc.inteabm.learner.ImageData.picked;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Holds per-image labels (0 positive, 1 negative, 2 unlabeled) and feeds user selections to the
 * native SVM for training and scoring.
 */
public class AdaptiveLearner{

    private final static String TAG	= "AdaptiveLearner";
    /** Defaults of the search's tuning preferences: the face score to recommend a photo, and the hit accuracy to sort by. */
    public final static int DEFAULT_FACE_RECOMMEND_THRES = 300;
    public final static float DEFAULT_SORT_HIT_ACC_THRES = 0.5f;
    private double			    	POSITIVE_THRESHOLD 	= -0.3; //positive threshold for SVM
    private float[] decision_values;  //record SVM classification output
    private float[][] mAllSamples; // all the features
    private int[][] indices; //indices for SVM
    private int sample_num = 0; //total number of samples, set via Create()
    private int mRun_num = 0; //record the round of current run
    private boolean feature_loaded = false; //record if features are loaded
    private String modelFileLoc = ""; //the location of SVM model file

    //to store all selection from user
    private ArrayList mAllPosSamples = new ArrayList(); 
    private ArrayList mAllNegSamples = new ArrayList();
    private ArrayList mAllSkipSamples;
    public ImageData[] mImg_database; //store image related information
    private Context mContext;

    private ArrayList label_list = new ArrayList();
    private ArrayList passvalue_list = new ArrayList();
    private int ImgNumEachRound = 0;

    /**
     * A failed load is only logged; any later native call then throws UnsatisfiedLinkError.
     */
    static
	{
		try
		{
			System.loadLibrary("HMSGallery_svm");
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.e(TAG, "Could not load native library svm");
		}
	}

    
    public AdaptiveLearner(int num_samples, int ImgNumEachRound, Context context) //constructer
    {
    	Create(num_samples, ImgNumEachRound, context);
    }
    
    
    /**
     * The model is written to modelFileLoc, which classify later reads. The feature count comes
     * from mAllSamples[0], so setAllSamples must run first.
     */
    private void train(int[] labels, float[][] training_samples)
    {
    	int svmType    	= 6;
    	int kernelType 	= 1;
    	int weight  	= 0;
    	float gamma     = 0.0064F;
    	
    	int total = 0;
    	int n;
    	int err; 
    	total = labels.length;
        n = mAllSamples[0].length; //dimension
        
        err = trainClassifierNative(svmType, kernelType, gamma, weight, modelFileLoc, labels, training_samples, total, n);

        if(err == -1)
        	Log.e(TAG, "SVM training error");


    }
    
    /**
     * Returns -1 without calling native code when test_samples and indices differ in row count.
     */
    public int callSVM(float[][] test_samples, int[][] indices, int[] labels, int run_num, //label not input?
    		String modelfileloc, int[] test_results, double[] probs, float[] dec_values)
    {
        // indices is only for libSVM
    	int err=0;
        int total = test_samples.length; //no. of samples
        if( total != indices.length)
            return -1;

        err = doClassificationNative(test_samples, indices, run_num, modelfileloc, test_results, probs, dec_values, mAllSamples[0].length);
            
        return err;
    }

    /**
     * Same as callSVM, but the caller supplies the feature count, so mAllSamples need not be set.
     */
    public int callSVM_for_auto_classify(float[][] test_samples, int[][] indices, int[] labels, int run_num, //label not input?
    		String modelfileloc, int[] test_results, double[] probs, float[] dec_values, int feature_no)
    {
        // indices is only for libSVM
    	int err=0;
        int total = test_samples.length; //no. of samples
        if( total != indices.length)
            return -1;

        err = doClassificationNative(test_samples, indices, run_num, modelfileloc, test_results, probs, dec_values, feature_no);
            
        return err;
    }
    
    /**
     * Needs setIndices first, because indices must have one row per image or callSVM returns -1.
     * Only unlabeled images get real features; rows of labeled images stay all zeros and their
     * scores are ignored.
     */
    private void classify()
    {
        int num_of_test_samples = mImg_database.length;
        int[] test_results;
        int[] labels = null;
        float[][] tmp_smplidz = new float[num_of_test_samples][mAllSamples[0].length];
        float[] tmp_dec_values = new float[num_of_test_samples];
        test_results = new int[num_of_test_samples];

        
        for (int i = 0; i < mImg_database.length; i++)
        {
            // Clears every pick mark, including PICKED_POSITIVE, before rescoring.
            mImg_database[i].already_picked = picked.NOT_PICKED; 
            if(mImg_database[i].label == 2){
            	tmp_smplidz[i] = mAllSamples[i];
            }
        }
        int err_code = callSVM(tmp_smplidz, indices, labels, 0, modelFileLoc, test_results, null, tmp_dec_values);
        if(err_code == 0){
            // Kept only on success, so getDecValues still returns the previous run after a
            // failure.
            decision_values = tmp_dec_values;

            for (int ik = 0; ik < mImg_database.length; ik++)
            {        
                    if(mImg_database[ik].label == 2){
                        // Only unlabeled images get test_result; getMostPositive reads it, so a
                        // successful classify must come first.
                        mImg_database[ik].test_result =  new double[2];
                        mImg_database[ik].test_result[0] = tmp_dec_values[ik];
                    }    
            }                
        } 
        else{
            Log.e(TAG, "SVM classification is incorrect");
        }
    }

    
    /**
     * Entries must be Integer indices into mImg_database. label_list and passvalue_list grow
     * across calls, so each call retrains on every selection made so far.
     */
    public void trainSVM(ArrayList allPositives, ArrayList allNegatives, ArrayList lastPositives)
    {
    	mRun_num +=1;
        mAllPosSamples.addAll(allPositives);
    	mAllNegSamples.addAll(allNegatives);

        for (int i = 0; i < allPositives.size(); i++){
            mImg_database[(int)allPositives.get(i)].label = 0;
            label_list.add(0);
            passvalue_list.add(mAllSamples[(int)allPositives.get(i)]);
        }
        for (int i = 0; i < allNegatives.size(); i++){
            mImg_database[(int)allNegatives.get(i)].label = 1;
            label_list.add(1);
            passvalue_list.add(mAllSamples[(int)allNegatives.get(i)]);
        }
        if(lastPositives!=null){
            for (int i = 0; i < lastPositives.size(); i++){
                // lastPositives are trained with label 1, and their image labels are left
                // unchanged.
                label_list.add(1);
                
                passvalue_list.add(mAllSamples[(int)lastPositives.get(i)]);
            }

        }

        int[] train_labels = buildIntArray(label_list);
        float[][] train_data = new float[passvalue_list.size()][mAllSamples[0].length];
        int ik9 = 0;
        // Copy the collected feature rows into the training matrix
        Iterator itr = passvalue_list.iterator();    
        while (itr.hasNext()) {
            float[] float_one = (float[]) itr.next();
            // Stores a reference to the mAllSamples row, replacing the preallocated row.
            train_data[ik9] = float_one;
            ik9++;
        }
        // Training failures are printed and swallowed; the previous model file stays in use.
        try{
            train(train_labels, train_data);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


    }

    /**
     * label_list is raw and unchecked here, so a null element throws on unboxing.
     */
    private int[] buildIntArray(List<Integer> integers) {
        int[] ints = new int[integers.size()];
        int i = 0;
        for (Integer n : integers) {
            ints[i++] = n; // Possible auto-unboxing
        }
        return ints;
    }
    
    public ArrayList getNoSamples(){
    	ArrayList no_samples = new ArrayList();

    	return no_samples;

    }

    public float[] getDecValues(){
    	float[] dec_values;
    	dec_values = decision_values;
    	return dec_values;
    }
    
    public void setPositiveThreshold(double pos_thresh)
    {
        POSITIVE_THRESHOLD = pos_thresh;
    }
    
    public double getPositiveThreshold()
    {
        return POSITIVE_THRESHOLD;
    }

    /**
     * Returns the given images to unlabeled and drops the last ImgNumEachRound training entries. A
     * list shorter than ImgNumEachRound is left untouched: with 5 per round, size 5 becomes 0 and
     * size 8 becomes 3.
     */
    public void setImgRollBack(ArrayList picked_postive, ArrayList picked_negative)
    {
    	for(int ik = 0; ik< picked_postive.size(); ik++){
    		mImg_database[((PickLabel)picked_postive.get(ik)).List_postion].label = 2;
    		mImg_database[((PickLabel)picked_postive.get(ik)).List_postion].already_picked = picked.NOT_PICKED;
    	}
    	for(int ik = 0; ik< picked_negative.size(); ik++){
    		mImg_database[((PickLabel)picked_negative.get(ik)).List_postion].label = 2;
    		mImg_database[((PickLabel)picked_negative.get(ik)).List_postion].already_picked = picked.NOT_PICKED;
    	}

        if(label_list.size()>=ImgNumEachRound){
            for(int i=0;i<ImgNumEachRound;i++)
                label_list.remove(label_list.size()-1);
        }
        if(passvalue_list.size()>=ImgNumEachRound){
            for(int i=0;i<ImgNumEachRound;i++)
                passvalue_list.remove(passvalue_list.size()-1);
        }

    }

    /**
     * Records selections only; labels and the model are unchanged.
     */
    public void AddAllSelections(ArrayList allPositives, ArrayList allNegatives)
    {
        mAllPosSamples.addAll(allPositives);
    	mAllNegSamples.addAll(allNegatives);
    }

    public void retestImages()
    {
    	try{
	    	this.classify();
    	}
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //set indices for SVM
    public void setIndices(){

        int m, n;
        m = mImg_database.length; //no. of training samples
        n = mAllSamples[0].length; //dimension

        indices = new int[m][n];

        for (int i = 0; i < m; i++)
        {
            for (int j = 1; j < n + 1; j++)
            {
                indices[i][ j-1] = j;
            }
        }

    }

    public void setRound(int round_num)
    {
    	mRun_num = round_num;
    }
    
    /**
     * Holds image ids, which Create sets equal to the array index. The list is kept by reference.
     */
    public void SetSkipList(ArrayList AllSkipSamples)
    {
    	this.mAllSkipSamples = AllSkipSamples;
    	return;
    }
    
    
    /**
     * Returns the live list, so callers' changes affect this learner.
     */
    public ArrayList getAllPositiveSelection()
    {
    	return mAllPosSamples;
    }
    
    public ArrayList getAllNegativeSelection()
    {
    	return mAllNegSamples;
    }
    
    /**
     * removeAll drops every element equal to one in the argument, not just one occurrence.
     */
    public void removePositiveSamples(ArrayList positiveSamples)
    {
    	mAllPosSamples.removeAll(positiveSamples);
    	return;
    }
    
    public void removeNegativeSamples(ArrayList negativeSamples)
    {
    	mAllNegSamples.removeAll(negativeSamples);
    	return;
    }
    
    /**
     * Stops once the list is empty, so an oversized amount is harmless.
     */
    public void removeLastPositiveSamples(int amount)
    {
    	for(int i = 0; i < amount; i ++)
    	{
    		if(mAllPosSamples.size() > 0)
    			mAllPosSamples.remove(mAllPosSamples.size() - 1);
    	}
    	return;
    }
    
    public void removeLastNegativeSamples(int amount)
    {
    	for(int i = 0; i < amount; i ++)
    	{
    		if(mAllNegSamples.size() > 0)
    			mAllNegSamples.remove(mAllNegSamples.size() - 1);
    	}
    	return;
    }    
    
    /**
     * Also false after Create with zero samples.
     */
    public boolean isCreated(){
         if (this.sample_num == 0)
         {
             return false;
         }
         else return true;
    }
    
    //set the state of flag for if feature are loaded
    public void setFeatureLoaded(boolean feature_loaded)
    {
    	this.feature_loaded = feature_loaded;
    }
    
    public boolean isFeatureLoaded()
    {
    	return this.feature_loaded;
    }
    
    //prepare the data structure fro each image
    public boolean Create(int num_samples, int ImgNumEachRound, Context context)
    {
    	this.sample_num = num_samples;
        this.ImgNumEachRound = ImgNumEachRound;

    	mImg_database = new ImageData[num_samples];
    	for (int i = 0; i < mImg_database.length; i++)
    	{
    		mImg_database[i] = new ImageData();
    		mImg_database[i].id = i;
    		mImg_database[i].label = 2;
    		mImg_database[i].already_picked = picked.NOT_PICKED;
    	}
    	
        mContext = context;
        this.modelFileLoc = mContext.getFilesDir().getAbsolutePath()+"/default_model";

        return true;
    }

    
    /**
     * Setting label 0 also keeps these images out of getMostPositive by the label check.
     */
    public void setAlearyPicked(ArrayList pick_samples) 
    {
    	for(Integer ikk : (ArrayList<Integer>)pick_samples)
		{
			mImg_database[ikk].already_picked = picked.PICKED_POSITIVE;
			mImg_database[ikk].label = 0;
			
		}
    	return;
    }
    
    // set the given values to all features values
    public void setAllSamples(float[][] AllSamples)
    {
    	mAllSamples = AllSamples;
        return;
    }
    
    //assign features for each image
    public void setDescriptors()
    {
    	for (int i = 0; i < mImg_database.length; i++)
		{
			mImg_database[i].descriptor = mAllSamples[i];
		}
    }
    
    //not implemented, always returns null
    public ArrayList getMostAmbiguous(int num_picks)
    {
    	ArrayList knn_most_ambiguous = null;
    	return knn_most_ambiguous;
    	
    }
    
    //Get top-N images with highest probability of being a facet
    public ArrayList getMostPositive(int num_picks)
    {
    	final class ImgDV {//image descriptor value
    		int idx;
    		int id;
    		double score;
    		public ImgDV(int idx, int id, double score) {
    			this.idx = idx;
    			this.id = id;
    			this.score = score;
    		}
    	}
    	
    	
    	Comparator<ImgDV> comparator = new Comparator<ImgDV>() {
			public int compare(ImgDV o1, ImgDV o2) {
				// Never returns 0, so equal scores come out in either order; the head is always
				// the highest score.
				return (o1.score <= o2.score) ? 1 : -1; //ensure descending order
			}
    	};
    	
    	int qSize = mImg_database.length;
    	PriorityQueue<ImgDV> pq = new PriorityQueue<ImgDV>(qSize, comparator); //used to check confidence score
    	
    	if(mAllSkipSamples == null)
    		mAllSkipSamples = new ArrayList(); 
    	

 		for (int i = 0; i < mImg_database.length; i++)	
    	{
    						
    		if (mImg_database[i].label != 2) //have label already or positive
			{
				continue;
			}
    			    			
			if (mImg_database[i].already_picked == picked.PICKED_POSITIVE) //we totally trust the users, so let's exclude those already picked as associated with positive
			{
				continue;
			}
			
			if (mAllSkipSamples != null && mAllSkipSamples.contains(mImg_database[i].id))
				continue;
			
			// Earlier PICKED_MOST_POSITIVE marks are cleared so only this call's picks carry the
			// mark.
			if (mImg_database[i].already_picked == picked.PICKED_MOST_POSITIVE)
			{
				mImg_database[i].already_picked = picked.NOT_PICKED;
			}
						
			double score = mImg_database[i].test_result[0];
			
			pq.offer(new ImgDV(i, mImg_database[i].id, score));
			
    	}
 		
 		//pick up the ones which have most highest probability
 		//In this loop, we need to strong idx (current index in the mImg_database), and id (this id is the id of the image).
 		ArrayList picked_ids = new ArrayList();
 		int cnt = 0;
 		// cnt also advances on skipped entries, so a skipped entry uses up one of num_picks.
 		for(ImgDV dv = pq.poll(); cnt < num_picks & dv != null; cnt ++, dv = pq.poll()) 
 		{
 			if (dv.idx < 0 || mAllSkipSamples.contains(dv.id) )
 				continue;
 			
 			mImg_database[dv.idx].already_picked = picked.PICKED_MOST_POSITIVE;
 				
			picked_ids.add(dv.id);
 		}
 		
 		//return picked image
    	return  picked_ids;
    }

    //dynamic threshold version of getMostPositive
    public ArrayList getMostPositive_up(int num_picks)
    {
    	final class ImgDV {//image descriptor value
    		int idx;
    		int id;
    		double score;
    		public ImgDV(int idx, int id, double score) {
    			this.idx = idx;
    			this.id = id;
    			this.score = score;
    		}
    	}
    	
    	
    	Comparator<ImgDV> comparator = new Comparator<ImgDV>() {
			public int compare(ImgDV o1, ImgDV o2) {
				return (o1.score <= o2.score) ? 1 : -1; //ensure descending order
			}
    	};
    	
    	int qSize = mImg_database.length;
    	PriorityQueue<ImgDV> pq = new PriorityQueue<ImgDV>(qSize, comparator); //used to check confidence score


 		for (int i = 0; i < mImg_database.length; i++)	
    	{
    						
    		if (mImg_database[i].label != 2) //have label already or positive
			{
				continue;
			}
    			    			
			if (mImg_database[i].already_picked == picked.PICKED_POSITIVE) //we totally trust the users, so let's exclude those already picked as associated with positive
			{
				continue;
			}
			
			if (mAllSkipSamples != null && mAllSkipSamples.contains(mImg_database[i].id))
				continue;
			
			if (mImg_database[i].already_picked == picked.PICKED_MOST_POSITIVE)
			{
				mImg_database[i].already_picked = picked.NOT_PICKED;
			}
						
			double score = mImg_database[i].test_result[0];
			
			if(score < POSITIVE_THRESHOLD)
				continue;
			pq.offer(new ImgDV(i, mImg_database[i].id, score));
			
    	}
 		
 		//pick up the ones which have most highest probability
 		//In this loop, we need to strong idx (current index in the mImg_database), and id (this id is the id of the image).
 		ArrayList picked_ids = new ArrayList();
 		int cnt = 0;
 		for(ImgDV dv = pq.poll(); cnt < num_picks & dv != null; cnt ++, dv = pq.poll()) 
 		{
 			mImg_database[dv.idx].already_picked = picked.PICKED_MOST_POSITIVE;
			picked_ids.add(dv.id);
 		}
 		
 		//return picked image
    	return  picked_ids;
    	
    }

    protected native int doClassificationNative(float[][] test_samples, int[][] indices, int run_num, String modelfileloc, int[] test_results, double[] probs, float[] dec_values, int feature_no);

    protected native int trainClassifierNative(int svmType, int kernelType, float gamma, int weight, String modelfileloc, int[] train_labels, float[][] train_data, int train_NUmber, int des_length);
    
}
