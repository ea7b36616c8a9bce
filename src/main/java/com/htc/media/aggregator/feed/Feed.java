/*
 * Holds a titled list of feed items with a refresh date and a total count, and rearranges that
 * list in place by sorting it, reversing it or cutting it down to one page.
 */
package com.htc.media.aggregator.feed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Content feed
 * 
 */
public class Feed {
	private String mTitle;
	private Date mRefreshDate = null;
	private ArrayList<Item> mItemList = new ArrayList<Item>();
	/**
	 * Stays -1 until setTotalCount is called, so callers see -1 when no total was set.
	 */
	private long mTotalCount = -1;
	
	public Feed() {
		
	}
	
	public Feed(String title, Date refresh, List<Item> list) {
		mTitle = title;
		mRefreshDate = refresh;
		mItemList.addAll(list);
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setRefresh(Date refresh) {
		mRefreshDate = refresh;
	}
	
	public Date getRefresh() {
		return mRefreshDate;
	}
	
	public void addItem(Item item) {
		mItemList.add(item);
	}
	
	public void setItems(List<Item> list) {
		mItemList.clear();
		mItemList.addAll(list);
	}

	public void sortByPublishDate(){
		// The order comes from Item's own compareTo.
		java.util.Collections.sort(mItemList);
	}
	
	public List<Item> getItems() {
		// Returns a read-only view of the current list; setItemsRange swaps in a new list, so
		// views taken before it keep showing the old items.
		return java.util.Collections.unmodifiableList(mItemList);
	}
	
	/** Split out a sublist of items depend on the page id and page size.
	 * 
	 * @param pageId page id from 0
	 * @param pageSize page size
	 */
	public void setItemsRange(int pageId, int pageSize){
		// Example: with 25 items, pageId 2 and pageSize 10 give start 20 and end 30, and end is
		// clamped to 25, leaving items 20 to 24; pageId 3 gives start 30, past the end, so the
		// list is emptied.
		int startIndex = pageId * pageSize;
		int endIndex = startIndex + pageSize;
		
		if(startIndex <= mItemList.size()){
			if(endIndex > mItemList.size()){
				endIndex = mItemList.size();
			}
			
			List<Item> list = mItemList.subList(startIndex, endIndex);
			// Copies the sublist because a subList view stays tied to the old list.
			mItemList = new ArrayList<Item>(list);
		}else{
			mItemList.clear();
		}
	}
	
	public void reverseItems() {
		Collections.reverse(mItemList);
	}
	
	@Override
	public String toString() {
		String result = "";
		result += "{ ";
		result += " title=" + mTitle;
		result += " update=" + mRefreshDate;
		result += " }";
		result += " items={";
		for (Item item: mItemList) {
			result += item.toString();
		}
		result += "}}";
		return result;
	}

	public long getTotalCount() {
		return mTotalCount;
	}

	public void setTotalCount(long mTotalCount) {
		this.mTotalCount = mTotalCount;
	}
	
}
