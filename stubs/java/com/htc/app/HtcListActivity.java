// Stand-in for the older HTC framework (com.htc.app): HTC-styled list activity, an Android list activity whose row clicks reach the HtcListView form.
package com.htc.app;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListView;

import com.htc.widget.HtcListView;

public class HtcListActivity extends ListActivity {

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (l instanceof HtcListView) {
            onListItemClick((HtcListView) l, v, position, id);
        }
    }

    protected void onListItemClick(HtcListView l, View v, int position, long id) {
    }
}
