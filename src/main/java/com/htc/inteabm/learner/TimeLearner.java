/*
 * Learns when positive images tend to be taken and ranks the other images by it. Init turns each
 * image's EXIF timestamp into a TimeInfo in timeMap. Train needs Init and the positive and
 * negative id sets first; it builds dichotomy, periodicity and event rules from the positives,
 * then scales each rule's confidence down by how many negatives it matches. Predict scores every
 * unlabelled image against the enabled rules into results, which GetMostPositive and
 * GetMostPositiveResult sort and cut.
 */
package com.htc.inteabm.learner;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TimeLearner extends Learner {

	private static final long RADIUS_DAY = 1000 * 60 * 60 * 24; 
	private static final long RADIUS_WEEK = RADIUS_DAY * 7;
	private static final long RADIUS_HOUR = 1000 * 60 * 60;
	
	private static final int MIN_POS_IMAGE_NUM = 3;
	private static final int MIN_NEG_IMAGE_NUM = 10;
	private static final int MIN_DICHOTOMY_COUNT = 5;
	private static final int DBSCAN_MIN_COUNT = 3;
	
	private static final float POSITIVE_THRESHOLD = 0.5f;
	private static final float MIN_RULE_SCORE = 0.3f;
	
	public static final String TAG = "TimeLearner";
    
    /**
     * Maps image id to TimeInfo. It is filled by Init and never cleared, so repeated Init calls
     * add to or overwrite earlier entries.
     */
    private Map timeMap = new HashMap();
    private Set timeRules = new HashSet();

    private ArrayList results = new ArrayList(); // GetMostPositive result

    public boolean Init(ArrayList img_ids,ArrayList exifTimestamps)
    {
        if (img_ids == null || exifTimestamps == null) {
            Log.e(TAG, "Init() input is null");
            return false;
        }

        if (img_ids.size() != exifTimestamps.size()) {
            Log.e(TAG, "Init() input array size doesn't match");
            return false;
        }

       	// One Calendar in the default time zone is reused for every image; TimeInfo copies the
       	// fields it needs before the next setTimeInMillis.
       	Calendar calendar = Calendar.getInstance();
       	
        for(int i = 0; i < img_ids.size(); i++)
        {
        	long exifTime = (Long)exifTimestamps.get(i);
        	long imageId = (Long)img_ids.get(i);
        	
        	// A timestamp of -1 leaves the image out of timeMap, and so out of training and
        	// prediction. A repeated id keeps its last timestamp.
        	if (exifTime != -1) {
	        	TimeInfo info = new TimeInfo(imageId, exifTime, calendar);
	            timeMap.put(imageId, info);
        	}
        }
        return true;
    }

    public boolean Train()
    {
        if (mAllPosSampleIds == null) {
        	Log.e(TAG, "Train() positive samples are null");
            return false;
        }

        // This counts every id, including ids without a TimeInfo; those are skipped below but
        // still count in each confidence denominator.
        if (mAllPosSampleIds.size() < MIN_POS_IMAGE_NUM)
            return false;
        
        timeRules.clear();
        List exifTimes = new ArrayList(); // exif timestamp of positive images
        List[] periodInfos = new List[Period.values().length]; // each period has a list of TimeInfo
        long lastTime = Long.MIN_VALUE;
        long startTime = Long.MAX_VALUE;
        
        for(int i = 0; i < periodInfos.length; i++) {
        	periodInfos[i] = new ArrayList();
        }
        
        for (Iterator i = mAllPosSampleIds.iterator(); i.hasNext();) {
        	long imageId = (Long) i.next();
        	TimeInfo info = (TimeInfo) timeMap.get(imageId);
   
        	// Haven't ever seen the image before
        	if (info == null)
        		continue;
        	exifTimes.add(info.exifTime);
        	lastTime = lastTime < info.exifTime ? info.exifTime : lastTime;
        	startTime = startTime > info.exifTime ? info.exifTime : startTime;
        	
        	// Each positive lands in exactly one period per type, so the lists of each type
        	// together hold every usable positive.
        	for(PeriodType type : PeriodType.values()) {
        		periodInfos[PeriodicityRule.getPeriod(info, type).ordinal()].add(info);
        	}
        }

        if (exifTimes.size() == 0) {
        	Log.e(TAG, "Train() No available positive images");
        	return false;
        }
 
        // Dichotomy Rule
        if (mAllPosSampleIds.size() >= MIN_DICHOTOMY_COUNT) {
        	// Confidence grows with the number of positives: 5 gives 0.25 and 10 gives 0.5; 20 or
        	// more reaches 1.0 once setConfidence clamps it.
        	float confidence = mAllPosSampleIds.size() / 20.0f;
        	timeRules.add(new DichotomyRule(true, confidence, lastTime, false));
        	timeRules.add(new DichotomyRule(true, confidence, startTime, true));
        }
        
        Period[] targetPeriods = new Period[PeriodType.values().length];
        int[] maxPeriodCount = new int[PeriodType.values().length];
        
        // Periodicity Rule use Histogram to find the best result for each period type(week,day,...etc)
        for(int i = 0; i < periodInfos.length; i++) {
        	PeriodType type = PeriodicityRule.getPeriodType(Period.values()[i]);
 
        	// The strict less-than keeps the earliest Period in enum order on a tie. Every usable
        	// positive falls in some period of each type, so each type ends with a non-null
        	// target.
        	if (maxPeriodCount[type.ordinal()] < periodInfos[i].size()) {
        		maxPeriodCount[type.ordinal()] = periodInfos[i].size();
        		targetPeriods[type.ordinal()] = Period.values()[i];
        	}
        }
        
        for(int i = 0; i < targetPeriods.length; i++) {
	        // Example: 6 of 8 positives taken on Saturdays gives 0.75, which passes if those
	        // Saturdays are not all the same date.
	        float confidence = (float) maxPeriodCount[i] / mAllPosSampleIds.size();
	        
	        if (confidence >= POSITIVE_THRESHOLD &&
	        	PeriodicityRule.isDistributed(periodInfos[targetPeriods[i].ordinal()], targetPeriods[i])) {
	        	//only add it to rule when confidence score >= 0.5
	        	timeRules.add(new PeriodicityRule(true, confidence, targetPeriods[i]));
	        }	
        }
        
        // Event Rule
        long[] eps = new long[] {RADIUS_HOUR, RADIUS_DAY, RADIUS_WEEK};
        // Clusters positive timestamps with radii of one hour, one day and one week, using
        // DBSCAN_MIN_COUNT as the minimum count. A returned cluster that holds at least half the
        // positives becomes an event rule.
        for (int i = 0; i < eps.length; i++) {
        	Dbscan db = new Dbscan(exifTimes, eps[i], DBSCAN_MIN_COUNT);
        	Dbscan.Cluster cluster = db.scan();
        	
        	if (cluster != null) {
	        	float confidence = (float) cluster.getSize() / mAllPosSampleIds.size();
	        	
	        	if (confidence >= POSITIVE_THRESHOLD) { // Added when confidence >= 0.5
	        		timeRules.add(new EventRule(true, confidence, cluster.getStartTime(), cluster.getEndTime(), cluster.getSize()));
	        	}
        	}
        }
        
        // Adjust confidence
        boolean hasNegSample = true;
        
        // With fewer than MIN_NEG_IMAGE_NUM negatives, every rule keeps its training confidence.
        if (mAllNegSampleIds == null || mAllNegSampleIds.size() < MIN_NEG_IMAGE_NUM) {
        	Log.e(TAG, "Train() negative samples are not enough");
        	hasNegSample = false;
        }
        for (Iterator i = timeRules.iterator(); i.hasNext();) {
        	TimeRule rule = (TimeRule) i.next();
        	
        	if (hasNegSample) {
	        	// Negatives without a TimeInfo still count in the denominator. Example: 3 matches
	        	// out of 10 negatives multiply confidence by 0.7. A rule that matches every
	        	// negative drops to 0 and is disabled in Predict.
	        	int negMatchedCount = 0;
	        	for (Iterator j = mAllNegSampleIds.iterator(); j.hasNext();) {
	        		long imageId = (Long) j.next();
	        		TimeInfo info = (TimeInfo) timeMap.get(imageId);
	        		
	        		if (info != null && rule.predict(info))
	        			negMatchedCount++;
	        	}
	        	//scale confidence down by the fraction of negative samples matched with this rule
	        	rule.changeConfidence(1.0f - (float) negMatchedCount / mAllNegSampleIds.size());
        	}
        }
        return true;
    }
    
    public boolean Predict()
    {
    	if (timeRules.isEmpty())
    		return false;
    		
    	results.clear();
    	// This divides by all rules, disabled ones included. Example: four rules, with enabled
    	// rules of confidence 0.8 and 0.6 matching, give (0.8+0.6)/4 = 0.35, which is above
    	// MIN_RULE_SCORE.
    	float weight = 1.0f / timeRules.size();
    	
        for (Iterator j = timeMap.values().iterator(); j.hasNext();) {
    		TimeInfo timeinfo = (TimeInfo)j.next();
    		float totalWeight = 0.0f;
            for (Iterator i = timeRules.iterator(); i.hasNext();) {
            	TimeRule rule = (TimeRule) i.next();
            	if (rule.isEnabled()) {
	            	if (rule.predict(timeinfo)) {
	            		totalWeight += rule.getConfidence() * weight;
	            	}
            	}
            }
            
            // greater than threshold and not already a positive or negative sample
            if (totalWeight > MIN_RULE_SCORE && 
            	!mAllPosSampleIds.contains(timeinfo.imageId) &&
            	(mAllNegSampleIds == null || !mAllNegSampleIds.contains(timeinfo.imageId)) ) {
            	results.add(new PredictResult(timeinfo.imageId, totalWeight));
            }
    	}

    	return true;
    }

    public long[] GetMostPositive(int num_img)
    {
    	ArrayList res = GetMostPositiveResult(num_img);

    	long[] max_img_ids = new long[res.size()];
    	
    	for (int i = 0; i < max_img_ids.length; i++) {
    		max_img_ids[i] = ((PredictResult)res.get(i)).mImageId;
    	}

        Log.i(TAG, "TimeLearner GetMostPositRes total="+max_img_ids.length);
        return max_img_ids;
    }

    @SuppressWarnings("unchecked") 
    public ArrayList GetMostPositiveResult(int num_img) {
    	if (results == null)
            return null;
    	
        // Sorts results in place, highest score first; Collections.sort is stable, so equal scores
        // keep their order.
        Collections.sort(results, new Comparator<PredictResult>() {
			@Override
			public int compare(PredictResult arg0, PredictResult arg1) {
				return (arg1.mScore > arg0.mScore ? 1 :
                    (arg1.mScore < arg0.mScore ? -1 : 0));
			}
		});
        
    	// When num_img covers every result, the live results list itself is returned; otherwise a
    	// copy of the top entries is returned. A negative num_img makes subList throw.
    	return num_img >= results.size() ? results : new ArrayList(results.subList(0, num_img));
    }

    public long[] GetMostAmbiguous(int num_img)
    {
        return null;
    }

    public ArrayList GetMostAmbiguousResult(int num_img)
    {
		return null;
    }

    /**
     * Holds the calendar fields of one EXIF time, computed once so that rules compare ints rather
     * than timestamps.
     */
    static class TimeInfo {
    	
    	long imageId;
    	long exifTime;
    	int hour;
    	int day; // Day of week(1~7)
    	int date; // Day of year
    	/**
    	 * Zero-based, as Calendar.MONTH returns it: January is 0.
    	 */
    	int month;
    	int year;

    	TimeInfo(long imageId, long exifTime, Calendar calendar) {
    		this.imageId = imageId;
    		this.exifTime = exifTime;
    		
    		calendar.setTimeInMillis(exifTime);
    		hour = calendar.get(Calendar.HOUR_OF_DAY);
    		day = calendar.get(Calendar.DAY_OF_WEEK);
    		month = calendar.get(Calendar.MONTH);
    		year = calendar.get(Calendar.YEAR);
    		date = calendar.get(Calendar.DAY_OF_YEAR);
    	}
    	
    	public String toString() {
    		return imageId+" "+year+"/"+month+" "+day+" "+hour;
    	}
    }
}
