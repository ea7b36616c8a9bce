/*
 * Adapts a list of IComparableRI entries into list rows, showing each entry's label with or
 * without an icon. Fake entries get a bundled icon, and real ones get the icon their ResolveInfo
 * loads from the PackageManager. intentForPosition turns the row the user picks into that entry's
 * Intent, and OnListClickListener hands both the adapter and the position to a click handler.
 */
package com.htc.album;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class SharedAdapter extends BaseAdapter
{

	private static final String TAG = "SharedAdapter";
	private LayoutInflater mInflater;
	private List<IComparableRI> mCombinedList;
	private boolean mShowIcon;
	private final Context mContext;

	public SharedAdapter(Context context, List<IComparableRI> combinedList, boolean bShowIcon)
	{
		mContext = context;
		mCombinedList = combinedList;
		mShowIcon = bShowIcon;
		// The string is the value of Context.LAYOUT_INFLATER_SERVICE.
		mInflater = (LayoutInflater)context.getSystemService("layout_inflater");
	}

	public int getCount()
	{
		return mCombinedList.size();
	}

	public Object getItem(int position)
	{
		return mCombinedList.get(position);
	}

	public long getItemId(int position)
	{
		// The id is the position itself, so it changes whenever the list order changes.
		return (long)position;
	}

	public String getName(int position)
	{
		return mCombinedList.get(position).getLabel();
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		View view;
		// A new row is inflated on every call; convertView is never reused.
		if(mShowIcon)
		{
			IComparableRI info = mCombinedList.get(position);
			view = mInflater.inflate(33751114, parent, false);
			Drawable iconDrawable;
			// Fake entries have no ResolveInfo icon to load, so a bundled drawable stands in.
			if(!info.isFake())
				iconDrawable = info.getResolveInfo().loadIcon(mContext.getPackageManager());
			else
				iconDrawable = mContext.getResources().getDrawable(R.drawable.cust_icon1);

			TextView tv = (TextView)view.findViewById(34144416);
			tv.setText(info.getLabel());
			ImageView iv = (ImageView)view.findViewById(34144411);
			iv.setImageDrawable(iconDrawable);
		} else
		{
			view = mInflater.inflate(33751168, parent, false);
			TextView text = (TextView)view.findViewById(16908308);
			IComparableRI info = mCombinedList.get(position);
			text.setText(info.getLabel());
		}
		return view;
	}

	public Intent intentForPosition(int position)
	{
		IComparableRI info = mCombinedList.get(position);
		// The entry builds its own Intent, so the adapter needs no knowledge of its target.
		return info.createIntent();
	}

	public interface OnListClickListener
	{

		public abstract void onClick(DialogInterface dialog, SharedAdapter adapter, int position);
	}

}
