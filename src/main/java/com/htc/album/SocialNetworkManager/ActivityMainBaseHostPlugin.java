/*
 * Abstract list activity that installs an AmortizedHostAdapter as its list adapter and hands it
 * context-menu and click events after removing the header-view offset. onCreate calls
 * syncExternalRequest, creates the empty mExteriorListAdapters list, sets the adapter, registers
 * the list for context menus, then calls initPageComponents and
 * onHandleDataLoadPrepareItem(false). A SYNC_DATA message starts requestLoadData, which runs
 * onHandleDoInBackground off the UI thread. It then posts SYNC_DATA_COMPLETE carrying the first
 * exterior adapter, or null, and that message reaches onNotifyDataLoadComplete through the same
 * handler.
 */
package com.htc.album.SocialNetworkManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.htc.app.HtcListActivity;
import com.htc.opensense.plugin.AmortizedHostAdapter;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityMainBaseHostPlugin
              extends HtcListActivity
              implements NotifyBaseUI {
    private static final String LOG_TAG = ActivityMainBaseHostPlugin.class.getName();

    /**
     * Only service and user strings, all starting empty; mServiceInfo stays null until a subclass
     * assigns it.
     */
    public class ServiceInfo {
        public String mServiceName = "";
        public String mUserID = "";
        public String mUserName = "";
    }
    
    protected ServiceInfo     mServiceInfo = null;
    protected Object        mItemSelected = null;
    protected ExteriorListAdapter mList = null;
    /**
     * Only its first element is passed on when a load completes.
     */
    protected List<ExteriorListAdapter> mExteriorListAdapters;
    
    /**
     * Every message this handler receives is forwarded to onMessageHandler.
     */
    private Handler mHandlerUI = new Handler() {
        public void handleMessage(Message msg) {
            onMessageHandler(msg);
        }
    };

@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        syncExternalRequest();
        // Must exist before any load finishes, because onPostExecute reads its size.
        mExteriorListAdapters = new ArrayList<ExteriorListAdapter>();
        AmortizedHostAdapter streamAdapter = new com.htc.opensense.plugin.AmortizedHostAdapter(this);
        setListAdapter(streamAdapter);
        // Without this registration, long presses on rows would never reach onCreateContextMenu.
        registerForContextMenu(getListView());
        initPageComponents();
        onHandleDataLoadPrepareItem(false);
    }

    public abstract void syncExternalRequest();
    public abstract void setActivityTitle();
    public abstract void initPageComponents();
    public abstract void RelayoutPageView(boolean bRelayout);   
    public abstract void onHandleDataLoadPrepareItem(boolean bCheckError);
    public abstract void onHandleDoInBackground();
    public abstract void onNotifyDataLoadComplete( Object viewObject ); 

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // if return true, it will show options menu
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Non-adapter menu info leaves only the items the superclass added.
        if (menuInfo == null || !(menuInfo instanceof HtcAdapterView.AdapterContextMenuInfo))
            return;
        HtcAdapterView.AdapterContextMenuInfo info = (HtcAdapterView.AdapterContextMenuInfo)menuInfo;
        // Header rows are subtracted so the adapter sees its own index: with one header, list
        // position 3 asks for adapter item 2.
        List<ExteriorListAdapter.ExteriorContextMenuItem> items = ((AmortizedHostAdapter)getListAdapter()).getExteriorContextMenuItems(info.position - getListView().getHeaderViewsCount());
        if (items != null && items.size() > 0) {
            for (ExteriorListAdapter.ExteriorContextMenuItem item : items) {
                // Group 0 and order 0 for every item; keeping the exterior itemId lets
                // onContextItemSelected hand the choice back to the adapter.
                menu.add(0, item.itemId, 0, item.title);
            }
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        boolean bRet = false;

        if (getListAdapter() != null) {
        	HtcAdapterView.AdapterContextMenuInfo info = (HtcAdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        	// The shift is written into the menu info itself, so the adapter reads a header-free
        	// position from the item it receives.
        	info.position = info.position - getListView().getHeaderViewsCount();        	
            // When the adapter handles the item, the superclass is skipped.
            if (((AmortizedHostAdapter)getListAdapter()).onContextItemSelected(item) == true)
                return true;
        }
    
        bRet = super.onContextItemSelected(item);       
        return bRet;
    }

    /**
     * Same header offset as the context menu: with two headers, list position 5 becomes adapter
     * position 3.
     */
    protected void onListItemClick(HtcListView l, View v, int position, long id) {
        ((AmortizedHostAdapter)getListAdapter()).onListItemClick(l, v, position - getListView().getHeaderViewsCount(), id);
    }

    protected ServiceInfo getServiceInfo(){
        return mServiceInfo;
    }

    public Handler getUIHandler() {
        return mHandlerUI;
    }

    public void onUIUpdateNotify(int nMessageID, Object objBundle) {
        if (mHandlerUI != null) {
            mHandlerUI.obtainMessage(nMessageID, objBundle).sendToTarget();
        }
    }

    /**
     * Ignores its argument; the handler is fixed at construction.
     */
    public void setUIHandler(Handler hHandler) {
    }

    protected void onNotifyDataLoad(){
        // The three arguments are unused by doInBackground; each call starts a new task.
        new requestLoadData().execute(0,0,0);
    }

    protected class requestLoadData extends AsyncTask<Integer, Integer, Integer> {    
        @Override
        protected Integer doInBackground(Integer... nUrl) {    
            // Runs on the AsyncTask background thread, so the subclass hook must not touch views.
            ActivityMainBaseHostPlugin.this.onHandleDoInBackground();
            return new Integer(1);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onProgressUpdate(Integer... nValue) {
        }

        @Override
        protected void onPostExecute(Integer nResult) {
            // Runs on the UI thread after the background hook; with an empty list it sends null,
            // so onNotifyDataLoadComplete must accept null.
            if(mExteriorListAdapters.size() > 0)
            onUIUpdateNotify(CommonMessageID.SYNC_DATA_COMPLETE, mExteriorListAdapters.get(0));
            else
            onUIUpdateNotify(CommonMessageID.SYNC_DATA_COMPLETE, null);
        }
    }
    
    public void onMessageHandler(Message msg) {
        switch(msg.what){
        case CommonMessageID.SHOW_LOADDIALOG:
            showDialog(CommonMessageID.SHOW_LOADDIALOG);
        break;
        case CommonMessageID.HIDE_LOADDIALOG:
            removeDialog(CommonMessageID.SHOW_LOADDIALOG);
        break;
        // SYNC_DATA starts a load, and SYNC_DATA_COMPLETE delivers its result via msg.obj.
        case CommonMessageID.SYNC_DATA:
            onNotifyDataLoad();
        break;
        case CommonMessageID.SYNC_DATA_COMPLETE:
            onNotifyDataLoadComplete( msg.obj );
        break;
        }
    }

}
