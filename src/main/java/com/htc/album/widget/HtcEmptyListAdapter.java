package com.htc.album.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.htc.album.R;

public class HtcEmptyListAdapter extends BaseAdapter {
	private static final int LAYOUT_EMPTY_SECTION = R.layout.listview_nocontent_item;		// empty view layout with section item
	private static final int LAYOUT_EMPTY_LISTVIEW = 0;
	private int mEmptyMessage = 0;
	private boolean mEmptySection = false;
	Context mContext = null;
	
	/**
	 * Creates new HtcEmptyListAdapter object
	 * 
	 * @param context - context of creator
	 * @param res - string resource of the empty message
	 * @param hasSection - currently ignored; the layout with section item is always used
	 */
	public HtcEmptyListAdapter(Context context, int res, boolean hasSection) {
		mEmptyMessage = res;
		mContext = context;
		mEmptySection = true;
	}
	
	public int getCount() {
		// One row always exists so the list shows the message instead of being empty.
		return 1;
	}

	/**
	 * The single row carries no data item.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {			        	
        	LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        	
        	if(mEmptySection) {
            	v = vi.inflate(LAYOUT_EMPTY_SECTION, null);
        	}
        	else {
        		v = vi.inflate(LAYOUT_EMPTY_LISTVIEW, null);	        		
        	}
        	
        	// set tag as section item to let item click listener know itself
        	v.setTag(new HtcListItemSectionItem(1));
        	
            TextView msg = (TextView) v.findViewById(R.id.text);
            // The text is set only on a fresh inflate; a reused view keeps the text it already
            // has.
            msg.setText(mEmptyMessage);
        }
        return v;		
	}

}
