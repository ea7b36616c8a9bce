/*
 * Supplies the single auto-retrieve row for ActivityEventSettings. getView inflates a two-line
 * text item with a checkbox and caches its widgets in a ViewHolder stored as the view tag. It
 * fills them from the stored setting on every bind. A checkbox change goes through
 * updateAutoRetrievePref, which saves the setting through the activity's static helpers and sets
 * the activity result. The row count and view types come from ActivityEventSettings.TYPE_ARRAY.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.album.R;
import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.widget.HtcCheckBox;
import com.htc.lib1.cc.widget.HtcCompoundButton;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.opensense2.album.AlbumCommon.Constants;

/**
 * Simple implementation of an {@link android.widget.ListAdapter} that presents the event settings items
 */
class SettingsListAdapter extends BaseAdapter
{
    /** LayoutInflater for inflating custom layout */
    private LayoutInflater mInflater;
    /** ActivityEventSettings contains this list view */
    private ActivityEventSettings mActivity = null;
    
    /**
     * @param context The activity where the ListView associated with this adapter
     *                 is running
     */
    public SettingsListAdapter(ActivityEventSettings context)
    {
        mInflater = LayoutInflater.from(context);
        mActivity = context;
    }
    
    /** save setting into DB */
    final void updateAutoRetrievePref(boolean state) {
    	// The write uses the application context. RESULT_OK means the last change turned
    	// auto-retrieve on, and RESULT_CANCELED means it turned it off. Because each change
    	// overwrites the result, the last toggle decides what the activity returns.
    	ActivityEventSettings.setAutoRetrieveEnabled(mActivity.getApplicationContext(), state);
    	// set return result
    	int result = (state) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    	mActivity.setResult(result);
    	if(Constants.DEBUG)
    		Log.d("ActivityEventSettings", "[HTCAlbum][EventSettings][updateAutoRetrievePref] set auto: " + state);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View item = null;
        
        ViewHolder holder = null;
        // A recycled view already holds its ViewHolder in its tag, so no lookups are needed.
        if (convertView != null)
        {
            // reuse the existed item (view)
            item = convertView;
            holder = (ViewHolder) item.getTag();
        }
        else
        {
            // newly setup the item (view)
            holder = new ViewHolder();
            // Only position 0 has a layout; any other position logs an error and returns null
            // without building a view.
            if(position == ActivityEventSettings.POSITION_ITEM_AUTO_RETRIEVE)
            {
                item = mInflater.inflate(R.layout.common_gallery_htc_list_item_2text_checkbox, parent, false);
                holder.mText = (HtcListItem2LineText)item.findViewById(R.id.list_item_text);
                holder.mCheckBox = (HtcCheckBox)item.findViewById(R.id.check1);
                if( item instanceof HtcListItem ) {
            		((HtcListItem)item).setLastComponentAlign(true);
            	}
                item.setTag(holder);
            } else {
            	Log.e("ActivityEventSettings", "[getView] position=" + position);
            	return null;
            }
        }
        
        if(position == ActivityEventSettings.POSITION_ITEM_AUTO_RETRIEVE)
        {
            if(holder.mText != null)
            {
            	holder.mText.setPrimaryText(R.string.title_get_location);
            	holder.mText.setSecondaryText(R.string.summary_get_location);
                holder.mText.setSecondaryTextSingleLine(false);
            }
            
            if(holder.mCheckBox != null)
            {
                // Read on every bind so that the box always shows the stored value; -1 (never set)
                // shows unchecked because only 1 counts as on.
                boolean autoenable = ActivityEventSettings.getAutoRetrieveEnableState(mActivity.getApplicationContext()) == 1;
                holder.mCheckBox.setChecked(autoenable);
                // A new listener is attached on each bind and replaces the one a reused view
                // already had.
                holder.mCheckBox.setOnCheckedChangeListener(new HtcCompoundButton.OnCheckedChangeListener(){
                    @Override
                    public void onCheckedChanged(HtcCompoundButton v, boolean checked) {
                        updateAutoRetrievePref(checked);
                    }
                });
            }
        } else {
        	Log.e("ActivityEventSettings", "[getView] position=" + position);
        	item = null;
        }
        
        return item;
    }
    
    @Override
    public int getCount() {
        // One row per TYPE_ARRAY entry, which is one row as declared.
        return ActivityEventSettings.TYPE_ARRAY.length;
    }
    
    @Override
    public Object getItem(int position) {
        return null;
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean isEnabled(int position) {
        // Rows of type 0 are disabled. Row 0 has type 1, so it stays clickable and its clicks
        // reach onListItemClick.
        int type = getItemViewType(position);
        int enable_type = 0;
        return (type != enable_type);
    }
    
    /**
     * Returning 2 keeps both types, 0 and 1, inside the range of 0 to count minus one that
     * ListView expects of getItemViewType.
     */
    @Override
    public int getViewTypeCount() {
        // two view types are declared
        return 2;
    }
    
    @Override
    public int getItemViewType(int position) {
        // The position must lie within TYPE_ARRAY; getCount keeps the list's positions inside it.
        return ActivityEventSettings.TYPE_ARRAY[position];
    }
}
