/*
 * Runs one round of photo recommendation off the UI thread for MultiPhotoSelectActivity, reading
 * and changing many of that activity's fields directly. doInBackground builds the learner on first
 * use and merges this round's positive and negative picks into the activity's running lists. It
 * then asks the activity for four candidate lists (face, SVM, time, GPS) and splits a 21-photo
 * batch among them by their hit rates. The batch is filled first with photos several sources agree
 * on, then with single-source picks. onPreExecute shows dialog 1; onPostExecute dismisses it, then
 * either shows the new batch or steps the round back and opens the store activity.
 */
package com.htc.inteabm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.htc.inteabm.learner.AdaptiveLearner;
import com.htc.inteabm.learner.PickLabel;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.visual_search.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 *  An AsyncTask to execute the searching procedure.
 *  The input is the labeled samples.
 */
class ImgSearchTask extends AsyncTask<ArrayList<PickLabel>, Void, Object[]>
{
	/** Number of photos recommended per round. */
	private static final int batch_size = 21;

	/**
	 * Activity whose fields are read and written both from the background thread and from the UI
	 * callbacks.
	 */
	final MultiPhotoSelectActivity activity;
	
	ImgSearchTask(MultiPhotoSelectActivity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * params[0] holds this round's positive picks and params[1] its negative picks. Returns null
	 * when fewer than two lists arrive or the task is cancelled; otherwise returns {positives,
	 * recommendations, 0, Integer array}.
	 */
	@Override
	protected Object[] doInBackground (ArrayList<PickLabel>... params)
	{   
		// The learner is kept on the activity, so only the first run loads samples, descriptors
		// and indices, in that order, before marking features loaded.
		if(activity.adaptiveLearner == null)
		{
			activity.adaptiveLearner = new AdaptiveLearner(MultiPhotoSelectActivity.All_image_ID.size(), batch_size, activity.mContext);
			activity.adaptiveLearner.setAllSamples(activity.float_Allsampels);
			activity.adaptiveLearner.setDescriptors();
			activity.adaptiveLearner.setIndices();
			activity.adaptiveLearner.setFeatureLoaded(true);
		}
		// The flag is cleared after the reload so the face table is reloaded once per request.
		if(activity.reload_facelinktable)
		{
			activity.faceLearner.reloadTable();
			activity.reload_facelinktable=false;
		}
		// The learner setup and table reload above still run when params are missing.
		if(params == null || params.length < 2)
		{
			return null;
		}
		
		ArrayList<PickLabel> i_lstSel = params[0];
		ArrayList<PickLabel> mNegativeSelection = params[1];
		ArrayList<PickLabel> Final_result = new ArrayList<PickLabel>();
		ArrayList<Integer> pos_detection = new ArrayList<Integer>();	
		
		{
			// The contains checks keep each position once in the activity's cumulative lists
			// across rounds.
			for(PickLabel label : i_lstSel)
			{
				if(activity.mAllPositiveSelection.contains(label.List_postion)==false)
				{
					activity.mAllPositiveSelection.add(label.List_postion); 
				}
			}
			for(PickLabel label : mNegativeSelection)
			{
				if(!activity.mAllNegativeSelection.contains(label.List_postion))
				{
					activity.mAllNegativeSelection.add(label.List_postion);
				}
			}
		}
		// This is the only cancellation check; once the finding procedures start, the method runs
		// to the end.
		if(isCancelled()) return null;	
		
		/** 
		 *  The following is the function for different searching approach.
		 *  <BR>1. VIMA: based on visual content. Using SVM.<BR>
		 *  2. Face Finding: based on face similarity.<BR>
		 *  3. Time Finding: based on time information of the image.<BR>
		 *  4. GPS Finding: based on GPS information of the image.<BR>
		 *  
		 *  */
		
		ArrayList<Integer> List_Face_result = activity.FaceFindingProcedure();
		
		// In face mode this list stays empty, so every intersection with it below is empty too.
		ArrayList<Integer> List_VIMA_result = new ArrayList<Integer>();
		if(!activity.face_mode)
			List_VIMA_result = activity.SvmFindingProcedure(i_lstSel,mNegativeSelection);
		
		ArrayList<Integer> List_Time_result = activity.TimeFindingProcedure();
		
		ArrayList<Integer> List_GPS_result = activity.GPSFindingProcedure();

		// alpha is added to all four rates; once mRun_num reaches 1 it is set to 0 on the
		// activity, and the rates stop being raised.
		if(activity.mRun_num>=1)
			activity.alpha = 0;
		
		activity.face_hit_rate += activity.alpha;
		activity.vima_hit_rate += activity.alpha;
		activity.time_hit_rate += activity.alpha;
		activity.gps_hit_rate += activity.alpha;
		
		// Sum of the four rates, used as the denominator of each source's share.
		float health_parameter = activity.face_hit_rate + activity.vima_hit_rate + activity.time_hit_rate + activity.gps_hit_rate;
		
		int VIMA_allocate = 0;
		int TIMA_allocate = 0;
		int Time_allocate = 0;
		int GPS_allocate = 0;
		
		// Example: vima 2, face 1, time 1, gps 0 gives a sum of 4, so SVM gets floor(21*0.5)=10,
		// face floor(5.25)=5, time 5 and GPS 0. That totals 20, and the loop below adds the
		// missing slot. A sum of zero or less gives each source 5, totalling 20.
		if(health_parameter > 0)
		{		        	
			if(!activity.face_mode)
			{
				VIMA_allocate = (int) Math.floor(batch_size*(activity.vima_hit_rate/health_parameter));
				TIMA_allocate = (int) Math.floor(batch_size*(activity.face_hit_rate/health_parameter));
				Time_allocate = (int) Math.floor(batch_size*(activity.time_hit_rate/health_parameter));
				GPS_allocate = (int) Math.floor(batch_size*(activity.gps_hit_rate/health_parameter));
			}
			else
			{
				// Face mode hands the whole batch to face results.
				TIMA_allocate = batch_size;
			}
		}
		else
		{
			VIMA_allocate = 5;
			TIMA_allocate = 5;
			Time_allocate = 5;
			GPS_allocate = 5;
		}
			
		// Face, time and GPS quotas are capped at their list sizes; the SVM quota is not.
		if(List_Face_result.size() < TIMA_allocate)
		{
			TIMA_allocate = List_Face_result.size();
		}
		if(List_Time_result.size() < Time_allocate )
		{
			Time_allocate = List_Time_result.size();
		}
		if(List_GPS_result.size() < GPS_allocate )
		{
			GPS_allocate = List_GPS_result.size();
		}	
		
		
		// Tops quotas up to 21, trying face, SVM, time, then GPS on each pass. Face, time and GPS
		// grow only while their lists have spare items, but SVM grows every pass, so the loop
		// always ends. Continuing the example, a face list longer than 5 gets the 21st slot.
		while(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate < batch_size)
		{
			if((List_Face_result.size() > TIMA_allocate ))
				TIMA_allocate++;
			if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size) 
				break;
			{
				VIMA_allocate++; 
			}
			if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size) 
				break;
			
			if((List_Time_result.size() > Time_allocate ))
				Time_allocate++;
			if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size) 
				break;
			
			if((List_GPS_result.size() > GPS_allocate ))
				GPS_allocate++;
			if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size) 
				break;
		}
				
		// LinkedHashSets keep each list's ranking order and drop duplicates. Photos are removed
		// from them as they are placed, so later groups skip them.
		Set<Integer> VIMA_rank = new LinkedHashSet<Integer> (List_VIMA_result);// SVM
		Set<Integer> TIMA_rank = new LinkedHashSet<Integer> (List_Face_result);//Face
		Set<Integer> Time_rank = new LinkedHashSet<Integer> (List_Time_result);//Time
		Set<Integer> GPS_rank = new LinkedHashSet<Integer> (List_GPS_result);//GPS
		
		Set<Integer> result;
		Set<Integer> list;
		Set<Integer> iter;
		Iterator<Integer> iterator;
		
		{	
			// Photos found by all four sources come first. MODE tags the sources: 0 SVM, 1 face, 2
			// time, 3 GPS. Groups are added whatever the quotas say, so quotas can go negative and
			// Final_result can pass 21 here.
			result = new LinkedHashSet<Integer> (List_VIMA_result);
			result.retainAll(Time_rank);
			result.retainAll(GPS_rank);
			result.retainAll(TIMA_rank); 
			
			/** face + svm + time + gps */
			for(Integer i : result)
			{
				final int MODE[]={0,1,2,3};
				Final_result.add(new PickLabel(i, MODE));
				VIMA_allocate--;
				Time_allocate--;
				TIMA_allocate--;
				GPS_allocate--;
				TIMA_rank.remove(i);
				VIMA_rank.remove(i);
				Time_rank.remove(i);
				GPS_rank.remove(i);
			}
			
			// Three-source groups run after the four-way matches are removed, so each photo lands
			// in the first group whose sources all list it.
			result = new LinkedHashSet<Integer> (List_VIMA_result);
			result.retainAll(Time_rank);
			iter = new LinkedHashSet<Integer> (TIMA_rank);
			iter.retainAll(result);
			/** face + svm + time */
			for(Integer i : iter)
			{
				final int MODE[]={0,1,2};
				Final_result.add(new PickLabel(i, MODE));
				VIMA_allocate--;
				Time_allocate--;
				TIMA_allocate--;
				TIMA_rank.remove(i);
				VIMA_rank.remove(i);
				Time_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (List_VIMA_result);
			result.retainAll(GPS_rank);
			iter = new LinkedHashSet<Integer> (TIMA_rank);
			iter.retainAll(result);
			/** face + svm + GPS */
			for(Integer i : iter)
			{
				final int MODE[]={0,1,3};
				Final_result.add(new PickLabel(i, MODE));
				VIMA_allocate--;
				TIMA_allocate--;
				GPS_allocate--;
				TIMA_rank.remove(i);
				VIMA_rank.remove(i);
				GPS_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (TIMA_rank);
			result.retainAll(GPS_rank);
			iter = new LinkedHashSet<Integer> (Time_rank);
			iter.retainAll(result);
			/** face + time + GPS */
			for(Integer i : iter)
			{
				final int MODE[]={1,2,3};
				Final_result.add(new PickLabel(i, MODE));
				Time_allocate--;
				TIMA_allocate--;
				GPS_allocate--;
				Time_rank.remove(i);
				TIMA_rank.remove(i);
				GPS_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (List_VIMA_result);
			result.retainAll(GPS_rank);
			iter = new LinkedHashSet<Integer> (Time_rank);
			iter.retainAll(result);
			/** svm + time + GPS */
			for(Integer i : iter)
			{
				final int MODE[]={0,2,3};
				Final_result.add(new PickLabel(i, MODE));
				Time_allocate--;
				GPS_allocate--;
				VIMA_allocate--;
				GPS_rank.remove(i);
				VIMA_rank.remove(i);
				Time_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (TIMA_rank);
			result.retainAll(VIMA_rank);
			/** face + svm */
			for(Integer i : result)
			{
				final int MODE[] = {0,1};
				Final_result.add(new PickLabel(i, MODE));
				VIMA_allocate--;
				TIMA_allocate--;
				TIMA_rank.remove(i);
				VIMA_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (TIMA_rank);
			result.retainAll(Time_rank);
			/** face + time */
			for(Integer i : result)
			{
				final int MODE[] = {1,2};
				Final_result.add(new PickLabel(i, MODE));
				Time_allocate--;
				TIMA_allocate--;
				TIMA_rank.remove(i);
				Time_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (List_VIMA_result);
			result.retainAll(Time_rank);
			/** svm + time */
			for(Integer i : result)
			{
				final int MODE[] = {0,2};
				Final_result.add(new PickLabel(i, MODE));
				Time_allocate--;
				VIMA_allocate--;
				Time_rank.remove(i);
				VIMA_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (List_VIMA_result);
			result.retainAll(GPS_rank);
			/** svm + GPS */
			for(Integer i : result)
			{
				final int MODE[] = {0,3};
				Final_result.add(new PickLabel(i, MODE));
				GPS_allocate--;
				VIMA_allocate--;
				GPS_rank.remove(i);
				VIMA_rank.remove(i);
			}
			
			result = new LinkedHashSet<Integer> (TIMA_rank);
			result.retainAll(GPS_rank);
			/** face + GPS */
			for(Integer i : result)
			{
				final int MODE[]={1,3};
				Final_result.add(new PickLabel(i, MODE));
				GPS_allocate--;
				TIMA_allocate--;
				TIMA_rank.remove(i);
				GPS_rank.remove(i);
			}
			
			Time_rank.removeAll(GPS_rank);
						
			// The time quota is capped at what remains after that removal. Quotas overspent by the
			// shared picks are raised back to zero.
			if(Time_allocate > Time_rank.size())
				Time_allocate = Time_rank.size();
			if(VIMA_allocate < 0 )
				VIMA_allocate = 0;
			if(TIMA_allocate < 0)
				TIMA_allocate = 0;
			if(Time_allocate < 0 )
				Time_allocate = 0;
			if(GPS_allocate < 0)
				GPS_allocate = 0;
							
			// A second top-up fills the slots still free (21 minus photos placed), trying face,
			// time, GPS, then SVM. SVM again grows every pass, so the loop ends; if the batch is
			// already full the target is zero or less and the loop is skipped.
			while(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate < batch_size -Final_result.size())
			{
				if((TIMA_rank.size() > TIMA_allocate ))
					TIMA_allocate++;
				if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size -Final_result.size()) 
					break;
				
				if((Time_rank.size() > Time_allocate ))
					Time_allocate++;
				if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size -Final_result.size()) 
					break;
				
				if((GPS_rank.size() > GPS_allocate ))
					GPS_allocate++;
				if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size -Final_result.size()) 
					break;
				
				{
					VIMA_allocate++; 
				}
				if(VIMA_allocate + TIMA_allocate + Time_allocate + GPS_allocate == batch_size -Final_result.size()) 
					break;
			}
			// Single-source picks take each set's top-ranked photos in order, up to its quota. SVM
			// goes last, and its quota can exceed what VIMA_rank holds, leaving the batch short.
			list = TIMA_rank;
			iterator = list.iterator();
			/*Face*/
			while(iterator.hasNext() && TIMA_allocate > 0)
			{
				Integer i = iterator.next();
				{
					final int MODE[]={1};
					Final_result.add(new PickLabel(i, MODE));
					TIMA_allocate--;	 
				}
			}
			
			list = Time_rank;
			iterator = list.iterator();
			/*Time*/
			while(iterator.hasNext() && Time_allocate > 0)
			{
				Integer i = iterator.next();
				{
					final int MODE[]={2};
					Final_result.add(new PickLabel(i, MODE));
					Time_allocate--;
				}
			}
			
			list = GPS_rank;
			iterator = list.iterator();
			/*GPS*/
			while(iterator.hasNext() && GPS_allocate > 0)
			{
				Integer i = iterator.next();
				{
					final int MODE[]={3};
					Final_result.add(new PickLabel(i, MODE));
					GPS_allocate--;	 
				}
			}
			
			list = VIMA_rank;
			iterator = list.iterator();
			/*SVM*/
			while(iterator.hasNext() && VIMA_allocate > 0)
			{
				Integer i = iterator.next();
				{
					final int MODE[]={0};
					Final_result.add(new PickLabel(i, MODE));
					VIMA_allocate--;	 	
				}
			}
			
		}
					
		// Multi-source photos were appended first, so trimming from the tail drops single-source
		// picks before agreed ones.
		while(Final_result.size() > batch_size)
		{
			Final_result.remove(Final_result.size()-1);
		}
	
		/*Reorder the result*/
		ArrayList<PickLabel> ReOrderedresult = activity.reOrderResult(Final_result);
		// The reordered list is copied back so the returned array carries the new order.
		Final_result.clear();
		Final_result.addAll(ReOrderedresult);
	
		// Counts consecutive rounds in which every hit rate is zero (after alpha was added).
		// Reaching stop_iteration sets no_more_img, which onPostExecute treats as the end of the
		// search.
		if(activity.face_hit_rate==0 && activity.vima_hit_rate ==0 && activity.time_hit_rate ==0 && activity.gps_hit_rate == 0)
			activity.continue_not_found +=1;
		else
			activity.continue_not_found =0;

		if(activity.continue_not_found >= activity.stop_iteration)
			activity.no_more_img = true;
		else
			activity.no_more_img = false;
		
		{
			// Slot 2 is always 0. pos_detection gets no entries in this method, so slot 3 is an
			// empty array.
			Object[] result_end ={i_lstSel.toArray(new PickLabel[i_lstSel.size()]), Final_result.toArray(new PickLabel[Final_result.size()]), 0, pos_detection.toArray(new Integer[pos_detection.size()])};
			return result_end;
		}
	}
	
	/**
	 * Runs on the UI thread before the background work and shows dialog 1 with the upper-cased
	 * search message.
	 */
	@Override
	protected void onPreExecute()
	{
		Bundle args = new Bundle();

		// Capitalize 
		CharSequence msg = HtcResUtil.toUpperCase(activity.mContext, activity.getString(R.string.msg_search_beg));
		args.putCharSequence("msg", msg);
		activity.showDialog(1, args);
	}
	
	@Override
	protected void onPostExecute(Object[] result)
	{
		// The dialog is dismissed before the cancel check so it does not stay on screen.
		activity.dismissDialog(1);
		if(isCancelled())
			return;
		// The checks match the array shape doInBackground builds. A null result, from missing
		// params or cancellation, shows failure dialog 0.
		if(result == null || result.length < 4 || result[0] == null || !(result[0] instanceof PickLabel[]) || result[1] == null
				   || !(result[1] instanceof PickLabel[]) || result[2] == null || !(result[2] instanceof Integer)
				   || result[3] == null || !(result[3] instanceof Integer[]))
		{
			Bundle args = new Bundle();
			args.putCharSequence("msg", activity.getString(R.string.msg_search_failed));
			activity.showDialog(0, args);
		}
		else
		{
			// update selected sample list
			List<PickLabel> sels = Arrays.asList(PickLabel[].class.cast(result[0]));
			// update recommended list
			List<PickLabel> recommends = Arrays.asList(PickLabel[].class.cast(result[1]));
			// update indexes of decomposed image
			List<Integer> decmpImgs = Arrays.asList(Integer[].class.cast(result[3]));

			// Discovered and negative photo lists are rebuilt from the cumulative selections after
			// every valid result, whichever branch follows.
			activity.Discovered_photos = new ArrayList<Integer>();
			activity.Discovered_photos.addAll(activity.mAllPositiveSelection);
			activity.Negative_photos = new ArrayList<Integer>();
			activity.Negative_photos.addAll(activity.mAllNegativeSelection);
			
			// Empty batch: the round counter steps back, the learner rolls back to the selections
			// saved for that round, and the store activity opens with no recommendations.
			if(recommends.size() == 0)
			{
				activity.mRun_num-=1;
				activity.adaptiveLearner.setRound(activity.mRun_num);
				activity.adaptiveLearner.setImgRollBack(activity.RollBackPosSelectionMap.get(activity.mRun_num), activity.RollBackNegSelectionMap.get(activity.mRun_num));
				// Back at round 0, position 0 in the adapter is marked positive.
				if(activity.mRun_num == 0)
				{
				   	activity.imageAdapter.setPostionPositive(0, true);
				}
				
					Toast.makeText(activity, R.string.toast_no_more_photo, Toast.LENGTH_LONG).show();
					activity.Recommend_photos = new ArrayList<Integer>();
					activity.startStoreActivity();
			}
			else if(activity.no_more_img == true)
			{
				// Same rollback as an empty batch. The flag is reset and the not-found counter is
				// lowered by one.
				activity.no_more_img = false;
				activity.continue_not_found-=1;
				activity.mRun_num-=1;
				activity.adaptiveLearner.setRound(activity.mRun_num);
				activity.adaptiveLearner.setImgRollBack(activity.RollBackPosSelectionMap.get(activity.mRun_num), activity.RollBackNegSelectionMap.get(activity.mRun_num));
				Toast.makeText(activity, R.string.toast_no_more_photo, Toast.LENGTH_LONG).show();
					activity.Recommend_photos = new ArrayList<Integer>();
					activity.startStoreActivity();
			}
			else
			{
				// The previous batch is saved to last_photoIds before photoIds is replaced with
				// the new recommendations.
				activity.last_photoIds.clear();
				activity.last_photoIds.addAll(activity.photoIds);
				activity.photoIds.clear();
				activity.photoIds.addAll(recommends);
				
				// The adapter's sample list gets the positive labels at its head, its selection
				// state is cleared and the views refresh.
				activity.imageAdapter.mSampleList.addAll(0, activity.AllPositiveLabels);
				activity.imageAdapter.mSparseBooleanArray.clear(); 
				activity.imageAdapter.notifyDataSetChanged();
				ArrayList<Integer> newList = new ArrayList<Integer>(activity.m_lstSel.size() + sels.size());	// redundant
				newList.addAll(activity.m_lstSel);	// redundant
				for(PickLabel label : sels)
				{
					if(!newList.contains(label.List_postion))
					{
						newList.add(label.List_postion);	// redundant
					}
				}
				
				// Scrolls to 6 items past the positive labels inserted at the top.
				activity.oCond.smoothScrollToPosition(activity.AllPositiveLabels.size() + 6 ); 
				// The finish button shows the cumulative positive count plus the adapter's own
				// positive count.
				activity.m_oBtnSave.setText(activity.getString(R.string.button_finish, activity.mAllPositiveSelection.size() + activity.imageAdapter.getPosConunt()));
			}
		}
	}
}
