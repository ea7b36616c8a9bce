/*
 * Inflates a menu resource into a Menu from PopupMenuListViewHelper. It keeps, in menu order, the
 * visible items that pass the group filter as the rows of a list. Each row inflates vh_more_menu
 * and shows the item's title centered. getItemsHeight measures every row without constraints, so a
 * caller can size a list to its content.
 */
package com.htc.videohighlights.menu;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.htc.videohighlights.widget.VHListItem1LineCenteredText;
import com.htc.zeroediting.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a popup menu: the visible items of a menu resource, leaving out those whose group
 * is in filterGroupID. An item's id is its menu item id.
 */
public class MenuListAdpater extends BaseAdapter {
    private final Activity mActivity;
    /**
     * Filled only by the constructor; stays empty when no Menu instance could be made.
     */
    private final List<MenuItem> mItems = new ArrayList<MenuItem>();
    private final int mMenuResID;

    public MenuListAdpater(Activity act, int menuResID, int[] filterGroupID) {
        mActivity = act;
        mMenuResID = menuResID;
        Menu menu = new PopupMenuListViewHelper().newMenuInstance(act);
        // Without a Menu the adapter has zero rows instead of failing.
        if (menu == null) return;
        act.getMenuInflater().inflate(menuResID, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Null entries and hidden items are skipped before the group filter is checked.
            if (item == null || !item.isVisible()) continue;
            boolean filtered = false;
            // A null filter keeps every visible item. Otherwise an item is dropped when its group
            // id matches any entry; for example, filter {2} drops every item in group 2.
            if (filterGroupID != null) {
                for (int group : filterGroupID) {
                    if (item.getGroupId() == group) filtered = true;
                }
            }
            if (!filtered) mItems.add(item);
        }
    }

    /** The menu resource the rows come from. */
    public int getId() {
        return mMenuResID;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the menu item's id, so a click handler can compare it with ids from the
        // menu resource.
        return mItems.get(position).getItemId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row view; only the text is set per position.
        if (convertView == null) {
            convertView = mActivity.getLayoutInflater().inflate(R.layout.vh_more_menu, parent, false);
        }
        VHListItem1LineCenteredText text = (VHListItem1LineCenteredText) convertView.findViewById(R.id.text);
        text.setGravityCenterHorizontal(true);
        text.setText(mItems.get(position).getTitle());
        return convertView;
    }

    /** The summed natural height of all rows. */
    public int getItemsHeight(ListView listView) {
        int total = 0;
        for (int i = 0; i < getCount(); i++) {
            // Passing null builds a fresh view per row, so measuring does not touch rows shown in
            // the list. UNSPECIFIED lets each row take its full natural height.
            View view = getView(i, null, listView);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += view.getMeasuredHeight();
        }
        return total;
    }
}
