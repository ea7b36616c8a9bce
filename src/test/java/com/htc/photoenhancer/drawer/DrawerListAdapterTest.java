/*
 * Builds the drawer adapter on a bare activity and checks three things: it has one row per drawer
 * item, row 0 renders the home title, and the last row's data is the touch-up item, with every row
 * enabled.
 */
package com.htc.photoenhancer.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.photoenhancer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The editor's drawer (landing page and editor) lists its sections in order, each one tappable. */
@RunWith(RobolectricTestRunner.class)
public class DrawerListAdapterTest {
    @Test
    public void drawerRowsShowTheSectionsInOrder() {
        Activity context = Robolectric.buildActivity(Activity.class).setup().get();
        DrawerListAdapter adapter = new DrawerListAdapter(context);
        assertEquals(DrawerListData.Item.values().length, adapter.getCount());
        // No recycled view is passed, so the adapter must inflate the row itself into the fresh
        // parent.
        View home = adapter.getView(0, null, new FrameLayout(context));
        HtcListItem2LineText text = home.findViewById(R.id.text);
        assertEquals(context.getString(R.string.photo_enhancer_title_home), text.getPrimaryTextView().getText().toString());
        assertEquals(DrawerListData.Item.TOUCH_UP, adapter.getDrawerListData(adapter.getCount() - 1).getItem());
        assertTrue(adapter.areAllItemsEnabled());
    }
}
