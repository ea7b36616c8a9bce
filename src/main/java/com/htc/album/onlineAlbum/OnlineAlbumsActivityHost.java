/*
 * Hosts a list of one user's online albums from a social network service, using the service name
 * and user fields taken from the launching intent. On create it registers an account-change
 * receiver, and onDestroy undoes that registration. The background step picks one exterior list
 * adapter and loads it either from the local album cache or live. When loading completes,
 * onSyncData installs that adapter and shows the list or the empty view. The header thumbnail is
 * resolved on a worker thread and handed to the UI through message 20009, which onMessageHandler
 * draws and tags so it loads only once.
 */
package com.htc.album.onlineAlbum;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.album.LayoutConstants;
import com.htc.album.R;
import com.htc.album.SocialNetworkManager.ActivityMainBaseHostPlugin;
import com.htc.album.onlineItem.CachePhoto;
import com.htc.album.onlineItem.DataCenterCallback;
import com.htc.album.onlineItem.PhotoDownloadStatusListener;
import com.htc.app.HtcProgressDialog;
import com.htc.opensense.plugin.AmortizedHostAdapter;
import com.htc.opensense.plugin.ExteriorListAdapter;
import com.htc.socialnetwork.SocialNetworkDataHelper;
import com.htc.socialnetwork.SocialNetworkException;
import com.htc.widget.HtcListView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class OnlineAlbumsActivityHost extends ActivityMainBaseHostPlugin implements
        PhotoDownloadStatusListener, DataCenterCallback {

    private final static String LOG_TAG = OnlineAlbumsActivityHost.class.getName();

    /** The layout non-content view. */
    protected LinearLayout mLayoutEmptyView = null;

    /** The list view. */
    protected HtcListView mListView = null;

    /** The data center. */
    private OnlineDataCenter mDataCenter = null;

    /** The intent that started this activity. */
    private Intent mIntent = null;

    /** The flag if force to update the items from services. */
    private boolean mIsForceUpdate = false;

    /**
     * The receiver is registered before super.onCreate, and onDestroy unregisters it, so the two
     * must stay paired for each activity instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onCreate]: Begin");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.albums_view_host);

        IntentFilter filter = new IntentFilter(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION);
        registerReceiver(mLogoutReceiver, filter);

        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onCreate]: End");

    }

    @Override
    protected void onStart() {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onStart]: Begin");
        super.onStart();
        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onStart]: End");
    }

    @Override
    protected void onResume() {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onResume]: Begin");
        super.onResume();
        setActivityTitle();
        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onResume]: End");
    }

    @Override
    protected void onPause() {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onPause]: Begin");
        super.onPause();
        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onPause]: End");
    }

    @Override
    protected void onStop() {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onStop]: Begin");
        super.onStop();
        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onStop]: End");
    }

    @Override
    protected void onDestroy() {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onDestroy]: Begin");

        // call super first
        super.onDestroy();

        // Unloads the adapter chosen in onLoadStream and drops it, so a later load would select a
        // fresh one.
        if (null != mList) {
            mList.unloadData();
            mList = null;
        }
        
        // Releases this activity from the data center obtained lazily in
        // onHandleDataLoadPrepareItem.
        OnlineDataCenter.unbindContext(this);
        
        unregisterReceiver(mLogoutReceiver);

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onDestroy]: End");
    }

    @Override
    public void syncExternalRequest() {
        // Copies the launch extras into mServiceInfo; setActivityTitle and
        // onHandleDataLoadPrepareItem read these fields, so this must run before them.
        mIntent = getIntent();

        if (null != mIntent) {
            if (null == mServiceInfo) {
                mServiceInfo = new ServiceInfo();
            }

            mServiceInfo.mServiceName = mIntent.getStringExtra("servicetype");
            mServiceInfo.mUserID = mIntent.getStringExtra("itemId");
            mServiceInfo.mUserName = mIntent.getStringExtra("itemName");
        }
    }

    @Override
    public void initPageComponents() {
        mLayoutEmptyView = (LinearLayout) findViewById(R.id.no_content_text);
        mListView = (HtcListView) findViewById(android.R.id.list);
    }

    @Override
    public void setActivityTitle() {
        // Without an intent there is no user to show, so the header is left as laid out.
        if (null == mIntent)
            return;

        // set compoundUserThumnail
        ImageView viewImage = (ImageView) findViewById(R.id.user_thumbnail);
        // The tag stays null until message 20009 sets it to "ThumbUpdated", so the thumbnail
        // worker starts on the first resume but not on later ones.
        if (null != viewImage && null == ((ImageView) findViewById(R.id.user_thumbnail)).getTag()) {
            Thread wkTitleThumb = new Thread(mRunnableTitleThumbnail);
            wkTitleThumb.setName("OnlineAlbumsActivityHost_wkTitleThumb");
            wkTitleThumb.start();
        }

        // set compoundUserName
        TextView viewText = (TextView) findViewById(R.id.user_name);
        if (null != viewText) {
            viewText.setText(mServiceInfo.mUserName);
        }

        // set compoundServiceType
        viewText = (TextView) findViewById(R.id.service_type);
        if (null != viewText) {
            // Only these two service names get a label; any other name leaves the service type
            // text unchanged.
            if (mServiceInfo.mServiceName.equals("facebook")) {
                viewText.setText(this.getString(R.string.facebook));
            } else if (mServiceInfo.mServiceName.equals("flickr")) {
                viewText.setText(this.getString(R.string.flickr));
            }
        }
    }

    @Override
    public void RelayoutPageView(boolean bIsEmpty) {
        // Both views are hidden first so that exactly one of them is visible after the branch.
        mLayoutEmptyView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);

        if (true == bIsEmpty) {
            mLayoutEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onHandleDataLoadPrepareItem(boolean bIsForceUpdate) {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onHandleDataLoadPrepareItem]: Begin");

        try {
            // The data center is created once per activity and reused on refresh, since later
            // force updates skip this.
            if (null == mDataCenter) {
                mDataCenter = OnlineDataCenter.getDataCenter(mServiceInfo.mServiceName, this);
            }

        } catch (SocialNetworkException e) {
            Log.e(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onHandleDataLoadPrepareItem]: SocialNetworkException");
            e.printStackTrace();
            // Message 10061 makes onMessageHandler finish the activity; this method still goes on
            // to post 20013 afterwards.
            onUIUpdateNotify(10061, null);
        }

        // Stored for onLoadStream, which reads it once and then clears it.
        mIsForceUpdate = bIsForceUpdate;

        onUIUpdateNotify(20013, null);

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onHandleDataLoadPrepareItem]: End");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item 10000 is the refresh entry added in onCreateOptionsMenu; it reruns the
            // preparation with a forced live load.
            case 10000:
                onHandleDataLoadPrepareItem(true);
                break;

            default:
                break;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuItem menuItem = null;

        menuItem = menu.add(Menu.NONE, 10000, Menu.NONE, R.string.refresh);
        menuItem.setIcon(33686657);

        return true;
    }

    @Override
    public void onHandleDoInBackground() {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onHandleDoInBackground]: Begin");

        // onUnloadStream does nothing, so each background pass amounts to onLoadStream alone.
        onUnloadStream();

        onLoadStream();        
        
        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onHandleDoInBackground]: End");
    }

    @Override
    public void onNotifyDataLoadComplete(Object obj) {

        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onNotifyDataLoadComplete]: Begin");

        // The adapter delivered by the load is installed before 10021 is posted.
        onSyncData((ExteriorListAdapter) obj);

        onUIUpdateNotify(10021, null);
        
        Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onNotifyDataLoadComplete]: End");
    }

    @Override
    public void onMessageHandler(Message msg) {
        switch (msg.what) {
            
            // Posted on a data center failure, when the service account disappears, or when no
            // account of that type remains.
            case 10061:
                finish();
                break;
                
            case 20009: {
                
                ImageView thumb = null;
                Resources res = getResources();
                Log.w(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onMessageHandler]: SYNC_PHOTO: "
                        +msg.obj);
                
                Bitmap bitmap = (Bitmap) msg.obj;
                // A missing bitmap, for example when the worker found neither an intent thumbnail
                // nor a cached file, is replaced with a bundled default before the mask is
                // applied.
                if (null == bitmap) {
                    if (null == bitmap || bitmap.isRecycled()) {
                        Log.w(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onMessageHandler]: SYNC_PHOTO: use default!!");
                        bitmap = BitmapFactory.decodeResource(res, 33685895);
                    }
                }

                bitmap =  OnlineAlbumHelper.getApplyMaskBitmap(res, bitmap, 33686729);
                if (null != bitmap) {
                    thumb = (ImageView) findViewById(R.id.user_thumbnail);
                    thumb.setImageBitmap(bitmap);
                    // This tag is what setActivityTitle checks to avoid starting another thumbnail
                    // worker.
                    thumb.setTag("ThumbUpdated");
                    thumb.invalidate();
                }
            }
            break;

            default:
                super.onMessageHandler(msg);
                break;
        }
    }

    /**
     * Cache use is decided first, and only when a data center exists, because
     * isCachedAlbumAvailable reads mDataCenter.
     */
    private void onLoadStream() {

        // check CachedAlbum Availability
        boolean bIsCacheExist = isCachedAlbumAvailable();

        // get onlinealbum adapter
        if (null == mList) {
            // Only the first adapter created for the "AddAlbumOnlineAlbum" feature is kept: the
            // loop breaks after one pass, and later calls reuse mList.
            AmortizedHostAdapter hostAdapter = (AmortizedHostAdapter) getListAdapter();
            List<ExteriorListAdapter> exteriorListAdapters = hostAdapter
                    .instantiateExteriorAdaptersFromFeatures(new String[] {
                            "AddAlbumOnlineAlbum"
                    });
            for (ExteriorListAdapter extendAdapter : exteriorListAdapters) {
                Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onLoadStream]: add adapter");
                mExteriorListAdapters.add(extendAdapter);
                mList = extendAdapter;
                break;
            }
        }

        if (null != mList) {
            Bundle bundle = new Bundle();

            // The cache is used only when no forced refresh is pending and cached albums exist.
            // For example, force false with cache present means "onlinealbumcache" is true, and
            // force true means it is false even with a cache. Both branches otherwise pass the
            // same intent bundle and reload.
            if (true != mIsForceUpdate && bIsCacheExist) {
                // sync cache
                Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onLoadStream]: sync cache");
                mIntent.putExtra("onlinealbumcache", true);
                bundle.putParcelable("ONLINEALBUMLIST", mIntent);
                mList.setDataBundle(bundle);

                onUIUpdateNotify(10020, null);

                // load albums
                mList.unloadData();
                mList.loadData();

            } else {
                // sync live
                Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onLoadStream]: sync live");
                mIntent.putExtra("onlinealbumcache", false);
                bundle.putParcelable("ONLINEALBUMLIST", mIntent);
                mList.setDataBundle(bundle);

                onUIUpdateNotify(10020, null);

                // load albums
                mList.unloadData();
                mList.loadData();
            }
        }
        
        // Cleared here so a single refresh forces one live load, and later loads may use the cache
        // again.
        mIsForceUpdate = false;
    }

    private void onUnloadStream() {

    }

    /**
     * Swaps the list's exterior adapters for the loaded one; a null adapter leaves the list
     * untouched.
     */
    private void onSyncData(ExteriorListAdapter extendAdapters) {
        if (null != extendAdapters) {

            AmortizedHostAdapter streamAdapter = (AmortizedHostAdapter) getListAdapter();

            int nCountAdapter = streamAdapter.getCount();
            // Existing exterior adapters are removed first so repeated loads do not stack
            // adapters.
            if (nCountAdapter > 0) {
                streamAdapter.removeExteriorAdapters();
            }
            streamAdapter.addExteriorAdapter(extendAdapters);

            // relayout
            int nCount = extendAdapters.getCount();
            // For example, a loaded adapter with 0 albums shows the no-content view, while 3
            // albums shows the list.
            if (nCount == 0)
                RelayoutPageView(true);
            else
                RelayoutPageView(false);

            // Setting the host adapter again lets the list view pick up the swapped contents.
            setListAdapter(streamAdapter);
        }
    }

    @Override
    protected Dialog onCreateDialog(int nID) {
        Dialog dialog = null;
        switch (nID) {
            // Id 10020 builds a progress dialog whose message has the service name formatted into
            // it; any other id returns null.
            case 10020:
            {
                dialog = new HtcProgressDialog(this);

                String txtLoading = String.format(getResources().getString(R.string.please_wait_while_loading_albums), mServiceInfo.mServiceName);
                ((HtcProgressDialog) dialog).setMessage(txtLoading);

                ((HtcProgressDialog) dialog).setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean bReturn = false;
                        switch (keyCode) {
                            // Back while loading posts 10021 and closes the activity instead of
                            // only dismissing the dialog.
                            case KeyEvent.KEYCODE_BACK:
                                onUIUpdateNotify(10021, null);
                                finish();
                                bReturn = true;
                                break;
                            default:
                                break;
                        }
                        return bReturn;
                    }
                });
            }
            break;
        }
        return dialog;
    }

    @Override
    public void onDownloadStatusChanged(int stauts) {
    }

    @Override
    public void onDCDLError(Exception e, Bundle extras) {
    }

    @Override
    public void onDCDLfinished(CachePhoto p, String path, Bundle extras) {
        // Reached after the download started by the thumbnail worker; a bitmap that fails to
        // decode posts nothing, so the earlier default image stays.
        Bitmap bitmap = mDataCenter.loadSquareBitmap(path, LayoutConstants.SQR_THUMBNAIL_SIZE);
        if (bitmap != null) {
            onUIUpdateNotify(20009, bitmap);
        }
    }

    /**
     * The listener to sync the logout account event
     */
    BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][onReceive]" + intent.toString());

            // The account type follows the data center's service: "facebook" maps to the facebook
            // type, and any other service or a missing data center maps to the flickr type.
            String szAccountType = "com.htc.socialnetwork.flickr";
            if (mDataCenter != null && mDataCenter.getServiceName().equals("facebook")) {
                szAccountType = "com.htc.socialnetwork.facebook";
            }

            Account[] accountArray = AccountManager.get(context).getAccountsByType(szAccountType);
            // The activity closes only when no account of that type remains; other account changes
            // are ignored.
            if (null == accountArray || accountArray.length == 0) {
                onUIUpdateNotify(10061, null);
            }
        }
    };

    /**
     * Runs on a worker thread. It tries the intent's "itemThumb" bitmap, then a cached file for
     * the "URL_Thumb" URL, and starts a download only when both fail. It always posts 20009, even
     * with null, so the default shows until the download callback posts the real image.
     */
    private Runnable mRunnableTitleThumbnail = new Runnable() {

        @Override
        public void run() {

            Resources res = getResources();
            Bitmap bitmap = mIntent.getParcelableExtra("itemThumb");

            if (null == bitmap || bitmap.isRecycled()) {

                String url = mIntent.getStringExtra("URL_Thumb"); 

                String path = mDataCenter.peekPhotoPathByUrl(url);
                if (path != null && path.length() > 0) {
                    bitmap = mDataCenter.loadSquareBitmap(path, LayoutConstants.SQR_THUMBNAIL_SIZE);
                }

                if (null == bitmap) {
                    mDataCenter.downloadPhotobyUrl(url, OnlineAlbumsActivityHost.this, null);
                }
            }

            onUIUpdateNotify(20009, bitmap);
        }

    };

    private Runnable mRunnableNotifyMessageHandler = new Runnable() {
        @Override
        public void run() {
            onUIUpdateNotify(10020, null);
        }
    };
    
    /**
     * Returns true only when the viewed user has at least one cached album row; any lookup failure
     * counts as no cache.
     */
    private boolean isCachedAlbumAvailable() {

        boolean bResult = false;

        SocialNetworkDataHelper snDataHelper = mDataCenter.getDataHelper();
        try {

            String szRowID = null;

            // When the viewed user is the active account, that account's own "_id" is the row;
            // otherwise the viewed user's row is looked up under the active account's "_id".
            if (mServiceInfo.mUserID.equals(snDataHelper.getActiveUserId())) {
                szRowID = (String) snDataHelper.getActiveUserData().get("_id");
            } else {

                String szUserData = (String) snDataHelper.getActiveUserData().get("_id");
                szRowID = snDataHelper.getUserRowId(mServiceInfo.mUserID, szUserData);
            }

            List<HashMap<String, String>> listAlbumCache = snDataHelper.getAlbumData(szRowID);

            if (null != listAlbumCache && listAlbumCache.size() > 0) {
                Log.d(LOG_TAG, "[HTCAlbum][OnlineAlbumsActivityHost][isCachedAlbumAvailable]: " + listAlbumCache.size());
                bResult = true;
            }

        } catch (SocialNetworkException e) {
            e.printStackTrace();
        }

        return bResult;
    }
}
