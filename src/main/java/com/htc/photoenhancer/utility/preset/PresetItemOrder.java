/*
 * Keeps an ordered list of preset ids and stores it in the default SharedPreferences as a
 * comma-separated string, under the key given at construction. Between load and save, callers
 * read, append, move or remove ids in memory; without a key, load and save do nothing.
 */
package com.htc.photoenhancer.utility.preset;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

public class PresetItemOrder {
	private ArrayList<Long> mPresetIdList = new ArrayList<Long>();
	private String mKeyOfSP = null;
	
	public PresetItemOrder() {
	}
	
	public PresetItemOrder(String keyOfSP) {
		mKeyOfSP = keyOfSP;
	}
	
	public void load(Context context) {
		if(mKeyOfSP != null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// NONE marks a missing key and leaves the current list unchanged.
			String orderString = sharedPreferences.getString(mKeyOfSP, "NONE");
			if(!orderString.equals("NONE"))
				mPresetIdList = orderStringtoArrayList(orderString);
		}
	}
	
	public void save(Context context) {
		if(mKeyOfSP != null) {
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			sharedPreferences.edit().putString(mKeyOfSP, arrayListToString(mPresetIdList)).commit();
		}
	}
	
	public int getCount() {
		return mPresetIdList == null ? 0 : mPresetIdList.size(); 
	}
	
	/**
	 * Out-of-range positions, including any position on an empty list, give -1.
	 */
	public long getPresetId(int position){
		return (mPresetIdList != null && position >= 0 && position < getCount()) ? mPresetIdList.get(position) : -1; 
	}
	
	public void addPresetId(long id) {
		if(mPresetIdList == null)
			mPresetIdList = new ArrayList<Long>();
		
		mPresetIdList.add(id);
	}
	
	public void clear() {
		mPresetIdList.clear();
	}
	
	/**
	 * Arguments are ids, not positions: fromIdx moves to the slot of toIdx and the ids between
	 * shift one place. For [5,6,7,8], rearrange(5,7) gives [6,7,5,8] and rearrange(7,5) gives
	 * [7,5,6,8]; an absent id changes nothing.
	 */
	public void rearrange(long fromIdx, long toIdx) {
		if(mPresetIdList != null){
			int from = mPresetIdList.indexOf(fromIdx);
			int to = mPresetIdList.indexOf(toIdx);
			if(from != -1 && to != -1) {
				if(from < to) {
					for(int i = from; i < to; i++)
						mPresetIdList.set(i, mPresetIdList.get(i+1));
					mPresetIdList.set(to, fromIdx);
				}
				else if(from > to) {
					for(int i = from; i > to; i--)
						mPresetIdList.set(i, mPresetIdList.get(i-1));
					mPresetIdList.set(to, fromIdx);
				}
			}
		}
	}
	
	/**
	 * The long is boxed to Long, so this removes the first equal id rather than the entry at an
	 * index.
	 */
	public void remove(long presetId) {
		if(mPresetIdList != null)
			mPresetIdList.remove(presetId);
	}
	
	private ArrayList<Long> orderStringtoArrayList(String s) {
		String orderData[] = s.split(",");
		int count = orderData.length;
		ArrayList<Long> iList = null;
		if(count > 0){
			iList = new ArrayList<Long>(count);
			
			for (int i = 0 ; i < count ; i++){
				// an empty saved list yields a single empty entry
				if(orderData[i].isEmpty())
					continue;
				// ids in the range 2000..2999 are dropped
				if(Long.valueOf(orderData[i]) < 2000   || Long.valueOf(orderData[i]) > 2999)
					iList.add(Long.valueOf(orderData[i]));
			}
		}
		
		return iList;
		
	}
	
	/**
	 * Joins with commas and no trailing separator, so [3001,1005] gives "3001,1005" and an empty
	 * list gives an empty string.
	 */
	private String arrayListToString(ArrayList<?>aList){
		String orderString = null;
		if(aList != null){
			StringBuffer order = new StringBuffer();
	        int j = 0;
	        for(; j < aList.size(); j++ ){
	        	order.append(aList.get(j));
	        	if(j != aList.size() - 1)
	        		order.append(",");
	        }
	        orderString = order.toString();
		}
		return orderString;
		
	}
	
	/**
	 * The copy gets its own list and the same preference key, so saving either one writes to the
	 * same entry.
	 */
	public PresetItemOrder copy() {
		PresetItemOrder orders = new PresetItemOrder();
		if(this.mPresetIdList != null) {
			for(long presetId : this.mPresetIdList) {
				orders.mPresetIdList.add(presetId);
			}
		}
		orders.mKeyOfSP = this.mKeyOfSP;
		return orders;
	}
}
