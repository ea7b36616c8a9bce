/*
 * Turns a menu resource into a VHListView of centered one-line titles for use as popup content.
 * getContentVHListView inflates the resource into a menu object created by reflection. It copies
 * the visible, unfiltered items into a fixed adapter, styles the list and keeps it for getHeight.
 * getHeight then sums the measured row heights plus one divider per item, and returns 0 until
 * getContentVHListView has run.
 */
package com.htc.videohighlights.menu;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.htc.videohighlights.widget.VHListItem1LineCenteredText;
import com.htc.videohighlights.widget.VHListView;
import com.htc.zeroediting.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class PopupMenuListViewHelper {
	private VHListView mListView = null;
	private PopupMenuListAdpater mAdapter = null;
	
	/**
	 * If the menu object cannot be created, inflation is skipped and the adapter gets a null menu,
	 * giving an empty list.
	 */
	public VHListView getContentVHListView(Activity act, int menuResID, int[] filterGroupID) {
		VHListView listView = new VHListView(act);		
		MenuInflater menuInflater = act.getMenuInflater();
		Menu menuRes = newMenuInstance(act);
		if (menuRes != null) {
			menuInflater.inflate(menuResID, menuRes);
		}
				
		mAdapter = new PopupMenuListAdpater(act, menuRes, filterGroupID);
		listView.setAdapter( mAdapter );
		listView.setItemsCanFocus(false);
		listView.setDarkModeEnabled(true);
		listView.setDivider(act.getResources().getDrawable(R.drawable.common_b_div_land));
		listView.enableAnimation(1, false);
		listView.setId(menuResID);
		
		// Kept for getHeight; each call replaces the list and adapter from the previous call.
		mListView = listView;
		return listView;
	}
	
	public VHListView getContentVHListView(Activity act, int menuResID) {		
		return getContentVHListView(act, menuResID, null);
	}
	
	public int getHeight(){
		return ( mListView != null? (mAdapter.getItemsHeight(mListView) + mListView.getDividerHeight() * ( mAdapter.getCount() ) ):0);
	}
	
	/**
	 * Items are gathered once in the constructor and observers are never stored, so the rows do
	 * not change after creation.
	 */
	private class PopupMenuListAdpater implements ListAdapter {
		private Context mContext = null;
		private Menu mMenu = null;
		private ArrayList<MenuItemHolder> items = new ArrayList<MenuItemHolder>();

		public PopupMenuListAdpater(Context context, Menu menu, int[] filterGroupID) {
			this.mContext = context;
			this.mMenu = menu;
			init(filterGroupID);
		}
		
		public PopupMenuListAdpater(Context context, Menu menu) {
			this(context, menu, null);
		}

		// Collects the visible menu items, leaving out those whose group is in filterGroupID
		private void init(int[] filterGroupID) {
	
			// A null or empty filter array keeps every visible item. Example: a filter of {2} over
			// items in groups 1, 2 and 1 keeps the first and third.
			boolean bSkipFilter = ((filterGroupID == null) || (filterGroupID.length == 0));
			if (mMenu != null) {
				for (int i = 0; i < mMenu.size(); i++) {
					boolean bFiltered = false;
					if (mMenu.getItem(i) != null && mMenu.getItem(i).isVisible()) {
				        if (!bSkipFilter) {
				            int id = mMenu.getItem(i).getGroupId();
				            int j = 0;
				            for (j = 0; j < filterGroupID.length; j++) {
				                if (id == filterGroupID[j]) {
				                    bFiltered = true;
				                    break;
				                }
				            }
				        }
				        if (!bFiltered) {				
							MenuItemHolder holder = new MenuItemHolder();
							holder.id = mMenu.getItem(i).getItemId();
							holder.title = mMenu.getItem(i).getTitle().toString();
							items.add(holder);
				        }
					}
				}
			}
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public int getCount() {

			return items.size();
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {
			// Positions past the end yield id 0 instead of throwing.
			if (position < items.size()) {
				return items.get(position).id;
			} else {
				return 0;
			}
		}

		@Override
		public boolean hasStableIds() {

			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows reuse the ViewHolder stored as the tag. The text is cleared first, so
			// a position past the end shows an empty row instead of old text.
			LayoutInflater mInflater = LayoutInflater.from(mContext);
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vh_more_menu, null);
				holder = new ViewHolder();
				holder.text = (VHListItem1LineCenteredText) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.text.setText("");
			}
			holder.text.setGravityCenterHorizontal(true);
			if (position < items.size()) {
				holder.text.setText(items.get(position).title);
			}
			return convertView;
		}

		@Override
		public int getItemViewType(int position) {

			return 0;
		}

		@Override
		public int getViewTypeCount() {

			return 1;
		}

		@Override
		public boolean isEmpty() {

			return false;
		}

		@Override
		public boolean areAllItemsEnabled() {

			return true;
		}

		@Override
		public boolean isEnabled(int position) {

			return true;
		}
		
		/**
		 * Inflates a fresh row per item and measures it with no size limit in either direction, so
		 * the total is each row's natural height; dividers are left for getHeight to add.
		 */
		public int getItemsHeight(VHListView listview) {
			
			int total = 0;

			for (int i = 0; i < getCount(); i++) {
					View view = getView(i, null, listview);
					view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), 
							View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
					total += view.getMeasuredHeight();					
			}
			return total;
		}
	}

	/**
	 * Loads the platform's internal menu class by name and calls its Context constructor; any
	 * exception is printed and null is returned.
	 */
	protected Menu newMenuInstance(Context context) {
        Menu menu = null;
        try {
            Class<?> menuClass = Class.forName("com.android.internal.view.menu.MenuBuilder");
            Constructor<?> constructor = menuClass.getDeclaredConstructor(new Class[] {Context.class});
            menu = (Menu)constructor.newInstance(new Object[] {context});
        } catch (Exception exe) {
            exe.printStackTrace();
        }
        return menu;
    }

	private static class MenuItemHolder {
		int id;
		String title;
	}

	/**
	 * Stored in each row view's tag so getView finds the text view without searching again.
	 */
	private static class ViewHolder {
		VHListItem1LineCenteredText text;
	}

}
