/*
 * Binds the fixed DrawerListData.DATAS entries to drawer list rows. getView picks one of three
 * builders by each entry's ViewType and reuses the recycled view it is handed. Rows are inflated
 * and styled only when no view is passed in, and icon and text are rebound every time. No
 * data-change notifications are ever sent. Separator rows are disabled, and the divider controller
 * drops dividers on and directly above them.
 */
package com.htc.photoenhancer.drawer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.database.DataSetObserver;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemSeparator;
import com.htc.lib1.cc.widget.HtcListItemTileImage;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.photoenhancer.CustSkinnable;
import com.htc.photoenhancer.R;
import com.htc.photoenhancer.drawer.DrawerListData.ViewType;

public final class DrawerListAdapter implements ListAdapter {

	private Activity mContext;
	private DrawerListData[] mDatas;

	public DrawerListAdapter(final Activity context) {
		mContext = context;
		// Uses the shared static array itself rather than a copy.
		mDatas = DrawerListData.DATAS;
	}

	// ListAdapter interface begin
	@Override
	public int getCount() {
		return mDatas.length;
	}

	@Override
	public Object getItem(final int position) {
		return getDrawerListData(position);
	}

	@Override
	public long getItemId(final int position) {
		// The id is the entry's Item ordinal, not its position, even though hasStableIds reports
		// false.
		return getDrawerListData(position).getItem().ordinal();
	}

	@Override
	public int getItemViewType(final int position) {
		// The ViewType ordinal is always in the range 0 to getViewTypeCount() - 1, which ListView
		// needs in order to keep one recycle pool per type.
		return getDrawerListData(position).getViewType().ordinal();
	}

	@Override
	public View getView(final int position, final View v, final ViewGroup parent) {
		DrawerListData data = (DrawerListData) getItem(position);
		View view = v;
		// Since ListView recycles by view type, a non-null v here was built by the same builder
		// chosen below.
		if (data.getViewType() == ViewType.ONE_LINE) {
			view = getOneLineView(data, view, parent);
		}
		else if (data.getViewType() == ViewType.TWO_LINE) {
			view = getTwoLineView(data, view, parent);
		}
		else if (data.getViewType() == ViewType.SEPARATOR) {
			view = getSeparatorView(data, view, parent);
		}
		return view;
	}
	// ListAdapter interface end

	@Override
	public void registerDataSetObserver(final DataSetObserver observer) {
	}

	/**
	 * Observers are neither stored nor notified, so the list is never told of changes to the data.
	 */
	@Override
	public void unregisterDataSetObserver(final DataSetObserver observer) {
	}

	@Override
	public int getViewTypeCount() {
		// Three, one for each ViewType value.
		return ViewType.values().length;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return (mDatas.length == 0);
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Returns false as soon as one separator row is found; with no separators it visits every
		// row and returns true.
		for (int i = 0; i < mDatas.length; ++i) {
			if (!isEnabled(i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean isEnabled(final int position) {
		return getItemViewType(position) != ViewType.SEPARATOR.ordinal();
	}

	private View getOneLineView(
			final DrawerListData data,
			final View v,
			final ViewGroup parent) {
		View view = v;
		if (view == null) {
			// One-line rows use the two-line layout with the secondary text hidden. The styling is
			// done only on inflation because a recycled view keeps it.
			view = getLayoutInflater().inflate(R.layout.specific_enhancer_drawer_listitem_twoline, parent, false);
			HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.text);
			text.setSecondaryTextVisibility(View.GONE);
			setTextColorStates(text.getPrimaryTextView());
		}
		// Icon and text are set on every call because a recycled view may still show another row's
		// data.
		HtcListItemTileImage icon = (HtcListItemTileImage) view.findViewById(R.id.icon);
		icon.setTileImageResource(data.getIconResId());
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.text);
		text.setPrimaryText(data.getTextPrimaryResId());
		return view;
	}

	private View getTwoLineView(
			final DrawerListData data,
			final View v,
			final ViewGroup parent) {
		View view = v;
		if (view == null) {
			view = getLayoutInflater().inflate(R.layout.specific_enhancer_drawer_listitem_twoline, parent, false);
			HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.text);
			setTextColorStates(text.getPrimaryTextView());
			setTextColorStates(text.getSecondaryTextView());
		}
		HtcListItemTileImage icon = (HtcListItemTileImage) view.findViewById(R.id.icon);
		icon.setTileImageResource(data.getIconResId());
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		HtcListItem2LineText text = (HtcListItem2LineText) view.findViewById(R.id.text);
		text.setPrimaryText(data.getTextPrimaryResId());
		text.setSecondaryText(data.getTextSecondaryResId());
		return view;
	}

	private View getSeparatorView(
			final DrawerListData data,
			final View v,
			final ViewGroup parent) {
		View view = v;
		if (view == null) {
			view = getLayoutInflater().inflate(R.layout.specific_enhancer_drawer_listitem_separator, parent, false);
		}
		// The separator layout's root view is the HtcListItemSeparator itself.
		HtcListItemSeparator sep = (HtcListItemSeparator) view;
		// getTextSeperatorResId throws for anything but a separator, which is safe only because
		// this builder runs for SEPARATOR rows alone.
		sep.setText(0, data.getTextSeperatorResId());
		return view;
	}

	private void setTextColorStates(final TextView v) {
        // State sets are matched in order, so the activated entry takes the theme color and
        // WILD_CARD, which matches every state, must come last to keep the existing color.
        v.setTextColor(new ColorStateList(
                new int[][] { { android.R.attr.state_activated }, StateSet.WILD_CARD },
                new int[] { CustSkinnable.getColor_Theme(mContext), v.getCurrentTextColor() }));
	}

	private LayoutInflater getLayoutInflater() {
		return mContext.getLayoutInflater();
	}

	public DrawerListData getDrawerListData(final int position) {
		return mDatas[position];
	}

	/**
	 * Package-private; DrawerCreator passes the result to the same HtcListView as the adapter.
	 */
	IDividerController createDividerController() {
		IDividerController c = new IDividerController() {
			@Override
			public int getDividerType(final int position) {
				// no divider on a separator or right above one
				if (mDatas[position].getViewType() == ViewType.SEPARATOR ||
						(position + 1 < mDatas.length && mDatas[position + 1].getViewType() == ViewType.SEPARATOR)) {
					// For example, if position 3 were a separator, positions 2 and 3 would both
					// get 0. The bounds check stops the look-ahead at the last row.
					return 0;
				}
				return 1;
			}
		};
		return c;
	}

}
