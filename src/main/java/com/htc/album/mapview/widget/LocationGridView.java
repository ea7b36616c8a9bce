/*
 * Holds a grid of location items and fills in each item's photo when a decoded bitmap for an
 * absolute adapter position arrives through onBitmapReady. The thumbnail flag is read once from
 * XML attributes. It decides which column-count resource is applied after a configuration change,
 * and whether a finished decode goes to a plain ImageView or to a LocationLayout child.
 * getFirstPlayablePosition and getLastPlayablePosition narrow the visible range: an edge item
 * counts only when at least 70 percent of the list item height is on screen.
 */
package com.htc.album.mapview.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.htc.album.mapview.locationtab.BitmapReadyCallback;
import com.htc.album.mapview.locationtab.DecodeBitmap;
import com.htc.album.mapview.util.Logger;
import com.htc.album.mapview.util.ParameterUtil;
import com.htc.albummapview.R;
import com.htc.lib1.cc.widget.HtcGridView;

public class LocationGridView extends HtcGridView
						   implements BitmapReadyCallback
{
	// Log
	private static final String TAG = LocationGridView.class.getSimpleName();

	// Whether this grid uses the thumbnail layout.
	private boolean mIsThumbnailLayout;

	public LocationGridView(Context context)
	{
		super(context);
	}

	public LocationGridView(Context context,
							AttributeSet attrs)
	{
		super(context,
			  attrs);
		// Only this constructor reads the attribute; the one- and three-argument constructors
		// leave mIsThumbnailLayout false.
		loadIsThumbnailLayoutValue(context,
							       attrs);
	}

	private void loadIsThumbnailLayoutValue(Context context, AttributeSet attrs)
	{
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LocationGridView);
		try
		{
			mIsThumbnailLayout = typedArray.getBoolean(R.styleable.LocationGridView_isForThumbnailLayout, false);
			Logger.logD(TAG, "isThumbnailLayout value=" + mIsThumbnailLayout);
		}
		finally
		{
			// Recycling in finally returns the TypedArray even if reading the attribute throws.
			typedArray.recycle();
		}
	}
	
	public LocationGridView(Context context,
							AttributeSet attrs,
							int defStyle)
	{
		super(context,
			  attrs,
			  defStyle);
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		// Setting the adapter again rebuilds the grid from the top, so the first visible position
		// is saved here and restored by setSelection afterwards.
		int first = getFirstVisiblePosition();
		
		int numberOfColumns = 0;
		if (mIsThumbnailLayout)
		{
			numberOfColumns = getContext().getResources().getInteger(R.integer.albummapview_place_candidate_list_column_number);
		}
		else
		{
			numberOfColumns = this.getContext().getResources().getInteger(R.integer.albummapview_location_list_column_number);
		}
		
		setNumColumns(numberOfColumns);
		// Passing the same adapter back forces the children to be laid out again with the new
		// column count.
		setAdapter(getAdapter());
		setSelection(first);
		
		super.onConfigurationChanged(newConfig);
	}
	
	public int getFirstPlayablePosition()
	{
		int finalPosition = getFirstVisiblePosition();
		
		// Child 0 is the item at the first visible position.
		View view = this.getChildAt(0);
		if (view == null)
		{
			Logger.logD(TAG, "child view is null");
			// With no children the result is simply the first visible position plus one.
			++finalPosition;
		}
		else
		{
			float coverImageViewHeight = ParameterUtil.getListItemHeight(getContext());
			float firstVisibleChildViewBottomYCoordinate = view.getBottom();
		
			// Example: item height 300, child bottom 180 gives 0.6, below 0.7, so the partly
			// hidden item is skipped.
			float ratio = firstVisibleChildViewBottomYCoordinate / coverImageViewHeight;
		
			final float MINIMUM_PLAYBLE_RATIO = 0.7f;
			// The rate of visible part of the first view has to reach 70 percent, otherwise, it is not playable.
			if (ratio >= MINIMUM_PLAYBLE_RATIO)
			{
				// Playable
			}
			else
			{
				// Not playable
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					// Example: first visible 4, under-visible, landscape gives 6; the same case in
					// portrait gives 5.
					finalPosition += 2;
				}
				else
				{
					// Portrait mode.
					++finalPosition;
				}
			}
		}
		
		return finalPosition;
	}
	
	public int getLastPlayablePosition()
	{
		int finalPosition = getLastVisiblePosition();
		
		int lastVisiblePositionRelativeIndex =
										getLastVisiblePosition()
											-
										getFirstVisiblePosition();
		// getChildAt takes an index relative to the first visible child, so the absolute position
		// is converted first.
		View view = this.getChildAt(lastVisiblePositionRelativeIndex);
		
		if (view == null)
		{
			Logger.logD(TAG, "child view is null");
		}
		else
		{
			float coverImageViewHeight = ParameterUtil.getListItemHeight(getContext());
			float firstVisibleChildViewTopYCoordinate = view.getTop();
			float scrollViewBottomYCoordinate = this.getHeight();
			// The child's visible part is the grid height minus its top. Example: grid 1000, top
			// 850, item 300 gives 150/300 = 0.5, so it is not playable.
			float ratio = (scrollViewBottomYCoordinate - firstVisibleChildViewTopYCoordinate) / coverImageViewHeight;
			final float MINIMUM_PLAYBLE_RATIO = 0.7f;
		
			if (ratio >= MINIMUM_PLAYBLE_RATIO)
			{
				// Playable
			}
			else
			{
				// Not playable
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					// Even positions step back one and odd positions step back two. Example: 6
					// becomes 5, and 7 becomes 5.
					finalPosition -= (finalPosition % 2 == 0) ? 1 : 2;
				}
				else
				{
					// Portrait mode.
					--finalPosition;
				}
			}
		}
		
		return finalPosition;
	}
	
	@Override
	public void onBitmapReady(DecodeBitmap decodeBitmap,
			                  int absoluteIndex)
	{
		int firstVisiblePosition = getFirstVisiblePosition();
		// For positions outside the visible range the relative index falls outside the child list,
		// and getChildAt returns null.
		View view = getChildAt(absoluteIndex - firstVisiblePosition);

		if (view == null)
		{
			// Item is not visible; nothing to update.
		}
		else
		{
			if (mIsThumbnailLayout)
			{
				// The thumbnail layout looks for the place_photo ImageView inside the item instead
				// of using a LocationLayout.
				ImageView photoImageView = (ImageView) view.findViewById(R.id.place_photo);
				
				if (photoImageView == null)
				{
					// No photo view to update.
				}
				else
				{
					// A corrupted decode shows the warning icon centered and unscaled; a good
					// bitmap is center-cropped to fill the view.
					if (DecodeBitmap.isCorrupted(decodeBitmap))
					{
						Logger.logD(TAG, "photo corrupted");
						photoImageView.setScaleType(ImageView.ScaleType.CENTER);
						photoImageView.setImageResource(R.drawable.icon_default_warning_l);
					}
					else
					{
						photoImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						photoImageView.setImageBitmap(decodeBitmap.bitmap);
					}
				}
			}
			else
			{
				// Cast to LocationLayout
				if (view instanceof LocationLayout)
				{
					LocationLayout child = (LocationLayout) view;

					if (DecodeBitmap.isCorrupted(decodeBitmap))
					{
						Logger.logD(TAG, "photo corrupted");
						child.switchToCorruptedIcon();
					}
					else
					{
						child.setCover(decodeBitmap.bitmap);
					}
				}
				else
				{
					Logger.logD(TAG, "can't convert to " + LocationLayout.class.getName());
				}
			}
		}
	}
}
