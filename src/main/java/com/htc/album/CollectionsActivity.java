/*
 * Shows the device's album collections in a list, either to open an album or, when started with a
 * picker action, to return a folder or launch an item picker for the caller. Adapters are built
 * off the UI thread, on a single-thread executor or on a worker looper driven by
 * MSG_WORKER_CREATE_ADAPTER. They are swapped into mAdapter under a lock and bound to the list by
 * show() on the UI thread. Storage broadcasts, a content observer and preference changes discard
 * the adapter or schedule a rebuild, and each rebuild first clears any pending one. mState gates
 * every deferred UI step: onResume sets 5, onPause 3 and onDestroy 4. A loading dialog, a progress
 * cursor and an error view report storage state taken from DeviceStorageManager.
 */
package com.htc.album;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.album.onlineAlbum.OnlineAlbumHelper;
import com.htc.album.util.BitmapUtil;
import com.htc.album.util.HtcMemoryChecker;
import com.htc.app.HtcProgressDialog;
import com.htc.util.contacts.SyncControl;
import com.htc.widget.HtcAbsListView;
import com.htc.widget.HtcAdapterView;
import com.htc.widget.HtcListView;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Fields here are shared by the UI thread, the executor thread and the worker looper thread; only
 * replacing or clearing mAdapter is guarded by the lock.
 */
public class CollectionsActivity extends Activity {
    private static final String tag = "CollectionsActivity";
    // activity variables
    private HtcListView mListView = null;
    /**
     * Built off the UI thread and replaced or cleared under the lock, but read without it on the
     * UI thread, so any read may see null after a reset.
     */
    private AlbumCollectionsAdapter mAdapter = null;

    // modes
    private static final int MODE_INVALID = 50;
    private static final int MODE_ALBUM = 51;
    private static final int MODE_PICK_ITEM = 52;
    private static final int MODE_PICK_FOLDER = 53;    
    /**
     * Stays MODE_ALBUM when the launching intent has no action; MODE_INVALID makes createAdapter
     * return without building anything.
     */
    private int mMode = MODE_ALBUM;
    /**
     * Request code for the item picker; onActivityResult acts only on this code.
     */
    private static final int PICK_ITEM_REQ = 60;
    /**
     * Extra key under which setMode stores the incoming action, so preparePickItemIntent can
     * restore it after the intent's action has been rewritten.
     */
    private static final String ORIGINAL_ACTION = "originalActionName";
    
    // menu item id
    private static final short MENU_VIEW = 20;
    private static final short MENU_SLIDESHOW = 21;
    private static final short MENU_DELETE = 22;
    /**
     * Set by showErrorView when it switches the window to a transparent format, so hideErrorView
     * knows it must switch the format back.
     */
    private boolean mSetTransparentFormat = false;    
    
    // mState: 3 = not running, 4 = destroyed, 5 = running
    private short mState = 3;    
    /**
     * Sent to mHandler 800 ms after a mount while the error view is showing; a scanner-start
     * broadcast removes it if it is still pending.
     */
    private static final int SHOW_MEDIA_MOUNTED_MESSAGE = 12321;
    /**
     * Handled on the worker looper; every sender removes pending copies first, so at most one
     * rebuild is queued at a time.
     */
    private static final int MSG_WORKER_CREATE_ADAPTER = 22324;
    /**
     * Delay in milliseconds that merges bursts of storage events into one rebuild.
     */
    private static final int CREATE_ADAPTER_DELAY = 800;
    /**
     * First visible row, saved in onStop and restored by show() through setSelection; seeded from
     * the listviewPos extra when one is present.
     */
    private int mLastListPos = 0;
    /**
     * Set by the content observer even while paused, so the next onResume drops the stale adapter
     * before anything else.
     */
    private boolean mResetSate = false;
    
    /**
     * Ensures the content observer is registered once, through the first adapter that exists when
     * createAdapter finishes.
     */
    private boolean mRegisterContentObserver = false;

    // support for background sd checking
    private ExecutorService mWorker = Executors.newFixedThreadPool(1);
    /**
     * Looper thread that serves MSG_WORKER_CREATE_ADAPTER; it is created in onCreate and its
     * looper quits in onDestroy.
     */
    private HandlerThread mWorkerThread = null;
    private Handler mWorkerHandler = null;
    
    /**
     * Fetched lazily on the first enablePeopleSync call.
     */
    private SyncControl mSyncControl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(R.color.white);
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.collections_view);

        mListView = (HtcListView) findViewById(R.id.listview);        
        // Hands scroll state to the adapter so it can react to flings.
        mListView.setOnScrollListener(mScrollListner);
        
        OnlineAlbumHelper.updateDisplaySize(CollectionsActivity.this);        
        
        registerSharedPreferences();
                
        Intent intent = getIntent();
        // Mode has to be known before the file-cache decision below.
        setMode(intent);   

        // Picker modes turn the adapter's file cache off and album mode turns it on;
        // searchFileCache runs after the flag is set so it sees the right setting.
        if((mMode == MODE_PICK_FOLDER) || (mMode == MODE_PICK_ITEM)) {
            AlbumCollectionsAdapter.setFileCacheEnable(false);
        }
        else {
            AlbumCollectionsAdapter.setFileCacheEnable(true);
        }
        AlbumCollectionsAdapter.searchFileCache(getApplicationContext());        
        
        // The worker handler must exist before onResume posts MSG_WORKER_CREATE_ADAPTER to it.
        setupWorkerThread();

        Constants.CAPTURE_PREVIEW = BitmapUtil.enableCaptureFakeUI();
           
        // -1 stands for a missing extra, which leaves mLastListPos at 0.
        int widgetPos = getIntent().getIntExtra("listviewPos", -1);
        
        if(widgetPos != -1) {
            mLastListPos = widgetPos;
        }
    }
    
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	Log.w(tag, "[HTCAlbum][CollectionsActivity][onConfigurationChanged]: Begin");
    	// Display size is refreshed before the adapter resets, so the reset uses the new
    	// dimensions.
    	OnlineAlbumHelper.updateDisplaySize(CollectionsActivity.this);
    	if(mAdapter != null) {
    	    mAdapter.resetOnConfigurationChanged();
    	}
        Log.w(tag, "[HTCAlbum][CollectionsActivity][onConfigurationChanged]: End");
    }
    
    /**
     * Dialog id for the loading-storage progress dialog created in onCreateDialog.
     */
    protected static final int LOADING_SD_DIALOG_ID = 31;

    /**
     * Registered in onResume through setupReceiver and unregistered in onPause, so it fires only
     * between those calls; it runs on the main thread.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                Log.w(tag, "[HTCAlbum][CollectionsActivity][onReceive]: ACTION_MEDIA_MOUNTED");
                // A mount while running with the error view visible clears the error after 800 ms;
                // the adapter itself is rebuilt by the scanner broadcasts that follow.
                if(mState == 5) {
                    View sd_error = findViewById(R.id.error_view);
                    if(sd_error.getVisibility() == View.VISIBLE)
                    {
                        mHandler.sendEmptyMessageDelayed(SHOW_MEDIA_MOUNTED_MESSAGE, 800);
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                Log.w(tag, "[HTCAlbum][CollectionsActivity][onReceive]: ACTION_MEDIA_UNMOUNTED");
                // Drops the current adapter at once so nothing keeps reading from the storage that
                // went away.
                resetState();
                // If some other storage is still active, the list is rebuilt on the executor from
                // what remains; otherwise the error view is shown.
                if(DeviceStorageManager.noActiveStorage(true) == false){
                    if(mWorker != null && !mWorker.isShutdown() && !mWorker.isTerminated())
                    {
                        if(mState == 5) {
                            // The loading dialog appears only when there is no file cache to show
                            // results from quickly.
                            if(AlbumCollectionsAdapter.isExistFileCache()==false) {
                                showDialog(LOADING_SD_DIALOG_ID);
                            }
                        }
                        mWorker.execute(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the executor thread; createAdapter posts show() to the
                                // UI thread by itself when the activity is running.
                                DeviceStorageManager.getExternalStorageState(true);
                                DeviceStorageManager.getPhoneStorageState(true);
                                Log.d(tag, "[HTCAlbum][CollectionsActivity][onReceive]: createAdapter");
                                createAdapter();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Dialog removal is posted back to the UI thread after the
                                        // rebuild.
                                        cancelDialogIfShowing(LOADING_SD_DIALOG_ID);
                                    }
                                });
                            }
                        });
                    }
                }
                else {
                    displayDatabaseError();
                }
            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {
                Log.w(tag, "[HTCAlbum][CollectionsActivity][onReceive]: ACTION_MEDIA_SCANNER_STARTED");
                // While this flag is true, setProgressCursor ignores requests to hide the cursor.
                mIsMediaScanning = true;
                setProgressCursor(mIsMediaScanning);
                // A scan has started, so a pending clear-the-error message from a mount is
                // dropped.
                mHandler.removeMessages(SHOW_MEDIA_MOUNTED_MESSAGE);
                if(mState == 5) {
                    // Rebuild is pushed back to CREATE_ADAPTER_DELAY after the scan starts,
                    // collapsing repeated starts into one.
                    mWorkerHandler.removeMessages(MSG_WORKER_CREATE_ADAPTER);
                    mWorkerHandler.sendEmptyMessageDelayed(MSG_WORKER_CREATE_ADAPTER, CREATE_ADAPTER_DELAY);
                }
                // Both storages are marked as checking until the scan finishes.
                DeviceStorageManager.setExternalStorageState(Environment.MEDIA_CHECKING);
                DeviceStorageManager.setPhoneStorageState(Environment.MEDIA_CHECKING);

            } else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                Log.w(tag, "[HTCAlbum][CollectionsActivity][onReceive]: ACTION_MEDIA_SCANNER_FINISHED");
                // Storage states are refreshed on the executor first and the rebuild is queued
                // afterwards, so the worker builds the adapter from refreshed states.
                if(mWorker != null && !mWorker.isShutdown() && !mWorker.isTerminated())
                {
                    mWorker.execute(new Runnable() {
                        @Override
                        public void run() {
                            DeviceStorageManager.getExternalStorageState(true);
                            DeviceStorageManager.getPhoneStorageState(true);
                            mWorkerHandler.removeMessages(MSG_WORKER_CREATE_ADAPTER);
                            mWorkerHandler.sendEmptyMessage(MSG_WORKER_CREATE_ADAPTER);
                        }
                    });
                }
                
                // Cleared after the rebuild is queued so the setProgressCursor(false) call below
                // actually hides the cursor.
                mIsMediaScanning = false;
                setProgressCursor(mIsMediaScanning);

            } else if (action.equals(Intent.ACTION_MEDIA_EJECT) 
                    || action.equals(Intent.ACTION_MEDIA_SHARED) 
                    || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) 
                    || action.equals(Intent.ACTION_MEDIA_NOFS) 
                    || action.equals(Intent.ACTION_MEDIA_REMOVED) 
                    || action.equals(Intent.ACTION_MEDIA_UNMOUNTABLE)) {
                // For any removal-type event, the error view appears only when no storage is left;
                // otherwise the existing list stays as it is.
                Log.w(tag, "[HTCAlbum][CollectionsActivity][onReceive]: ACTION_MEDIA_EJECT");
                if(DeviceStorageManager.noActiveStorage(true))
                {
                    displayDatabaseError();
                }
            }
        }
    };

    /**
     * Field initializer runs on the main thread, so this handler and the content observer that
     * uses it both deliver on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MEDIA_MOUNTED_MESSAGE: {
                    // Message may arrive after onPause; when the activity is not running it does
                    // nothing.
                    if(mState == 5){
                        Log.w(tag, "[HTCAlbum][CollectionsActivity][handleMessage]: SHOW_MEDIA_MOUNTED_MESSAGE");
                        DeviceStorageManager.setExternalStorageState(Environment.MEDIA_MOUNTED);
                        DeviceStorageManager.setPhoneStorageState(Environment.MEDIA_MOUNTED);
                        // Passes false as the refresh flag to getErrorMessage, unlike the
                        // no-argument overload, which passes true.
                        displayDatabaseError(false);
                    }
                } break;
            }
        }
    };

    // ContentObserver
    private long mUpdateCount = 0;
    /**
     * Time of the last immediate rebuild started by the content observer, used for throttling.
     */
    private long mLatestTime = 0;

    /**
     * Non-fair lock guarding every replacement or clearing of mAdapter, since the worker thread
     * and the UI thread both swap it.
     */
    private ReentrantLock lock = new ReentrantLock(false);

    /**
     * True between scanner-started and scanner-finished broadcasts, or as set through
     * setMediaScanning.
     */
    private boolean mIsMediaScanning = false;
    
    /**
     * Throttles media-store changes: each change pushes a trailing rebuild 10 s out, and a change
     * at least 8.5 s after the last immediate rebuild also runs one now. Example: changes at t=0,
     * 2 s and 9 s give an immediate rebuild at 0 (mLatestTime starts at 0), the trailing one moved
     * to 12 s, then another immediate rebuild at 9 s, since 9 − 0 ≥ 8.5.
     */
    private ContentObserver mObserver = new ContentObserver(mHandler) {
        public void onChange(boolean selfChange) {
            // Marked even when not running, so onResume knows the list is stale.
            mResetSate = true;

            if(mState == 5) {
                int nMaxTimeRefresh = 10*1000;
                int nMinTimeRefresh = 8500*1;

                // With no mounted storage there is nothing to rebuild from.
                if(DeviceStorageManager.isPhoneMediaMounted() || DeviceStorageManager.isExternalMediaMounted()) {
                    mWorkerHandler.removeMessages(MSG_WORKER_CREATE_ADAPTER);
                    mWorkerHandler.sendEmptyMessageDelayed(MSG_WORKER_CREATE_ADAPTER, nMaxTimeRefresh);

                    if((System.currentTimeMillis()-mLatestTime)>=nMinTimeRefresh){
                        mWorkerHandler.removeMessages(MSG_WORKER_CREATE_ADAPTER);
                        mWorkerHandler.sendEmptyMessage(MSG_WORKER_CREATE_ADAPTER);
                        Log.d(tag, "[HTCAlbum][CollectionsActivity][ContentObserver]: onChange()- Update");
                        mLatestTime = System.currentTimeMillis();
                    }
                }
            }
        }
    };

    /**
     * Subscribes the receiver to mount, unmount, scanner and removal broadcasts.
     */
    private void setupReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);

        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        // Media broadcasts carry a file: data URI, and a filter without a data scheme would not
        // match them.
        intentFilter.addDataScheme("file");        
        registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Rebuilds requested through the worker handler run one after another on this thread, separate
     * from the executor.
     */
    private void setupWorkerThread() {
        mWorkerThread = new HandlerThread("CollectionsActivityWorker");
        mWorkerThread.start();
        Looper looper = mWorkerThread.getLooper();
        mWorkerHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {

                    case MSG_WORKER_CREATE_ADAPTER: {
                        Log.d(tag, "[HTCAlbum][CollectionsActivity][setupWorkerThread]: createAdapter");
                        // Builds and, when running, shows the adapter, then removes the dialog,
                        // then re-reads storage states so the cursor can reflect a storage that is
                        // still being checked.
                        createAdapter();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cancelDialogIfShowing(LOADING_SD_DIALOG_ID);
                            }
                         });
                        
                        checkSDResumeCondition();
                        checkPSResumeCondition();
                        // Cursor stays on while a mounted storage still reports checking;
                        // setProgressCursor itself posts to the UI thread.
                        if((DeviceStorageManager.isPhoneMediaMounted() && DeviceStorageManager.isPhoneStorageChecking(false)) 
                        || ((DeviceStorageManager.isExternalMediaMounted() && DeviceStorageManager.isExternalStorageChecking(false))))
                            setProgressCursor(true);
                        Log.d("HtcAlbum", "HtcAlbum.CollectionsActivity.setupWorkerThread()-"+System.currentTimeMillis());
                    } break;

                }
            }
        };
    }

    /**
     * Reads a restore file from the cache directory: an int count followed by that many UTF
     * strings, each parsed as a content URI whose row gets favorite=1.
     */
    private void restoreMyFavorite()
    {
        android.util.Log.d("AlbumBackupAgentHelper", "restoreMyFavorite()+");
        try {
            File restoreFile = new File(getCacheDir().getAbsolutePath(), "myfavorite.restore");
            if (restoreFile!=null && true==restoreFile.exists()) {
                android.util.Log.d("AlbumBackupAgentHelper", "restoreMyFavorite()++");
                DataInputStream dataInputStream = new DataInputStream(new FileInputStream(restoreFile));
                
                // Example: a count of 2 leads to two readUTF calls and two updates.
                int nCount=dataInputStream.readInt();
                ContentValues values = new ContentValues();
                values.put("favorite", 1);
                for (int i=0; i<nCount; ++i) {
                    Uri targetUri = Uri.parse(dataInputStream.readUTF());
                    getContentResolver().update(targetUri, values, null, null);
                }

                // File is deleted only after every update succeeds; an exception is logged and
                // leaves the file in place.
                restoreFile.delete();
                android.util.Log.d("AlbumBackupAgentHelper", "restoreMyFavorite()--");
            }
        } catch (Exception e) {
            e.printStackTrace();
            android.util.Log.e("AlbumBackupAgentHelper", "MyFavoriteBackupHelper restoreMyFavorite fail " + e);
        }
        android.util.Log.d("AlbumBackupAgentHelper", "restoreMyFavorite()-");
        
    }
    
    /**
     * Clearing mShowLoadingDialog stops any delayed show that has not yet run; an
     * IllegalArgumentException from removeDialog is ignored.
     */
    private void cancelDialogIfShowing(int id) {
        if(id == LOADING_SD_DIALOG_ID) {
            mShowLoadingDialog = false;
        }
        try{
            removeDialog(id);
        } catch(IllegalArgumentException e){
        }
    }
    
    /**
     * Only the loading dialog id is handled; any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        HtcProgressDialog dialog = null;
        switch (id) {
            case LOADING_SD_DIALOG_ID: {
                dialog = new HtcProgressDialog(this);
                dialog.setCancelable(true);
                String loggingStr = getText(R.string.loading_sd).toString();
                dialog.setMessage(loggingStr);
            } break;
        }
        return dialog;
    }

    /**
     * Settings entry is added only in album mode, and onMenuItemSelected matches it by title
     * rather than by id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (mMode == MODE_ALBUM) {
            MenuItem item = menu.add(R.string.menu_options);
            item.setIcon(CustomizationMenuItem.getDrawableIcon_Settings());
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (mMode == MODE_ALBUM) {
            if (item.getTitle().equals(getString(R.string.menu_options))) {
            	Intent current = getIntent();
            	
            	boolean isLaunchedFromMainActivity = false;
            	if(current != null) {
            	    isLaunchedFromMainActivity = current.getBooleanExtra("fromMainActivity", false);
            	}
            	
            	Intent settings = new Intent();
            	// Origin flag and scroll position go to the settings screen only when this
            	// activity was itself started from MainActivity.
            	if (isLaunchedFromMainActivity){
            		settings.putExtra("fromMainActivity", isLaunchedFromMainActivity);
            		settings.putExtra("listviewPos", mListView.getFirstVisiblePosition());
            	}
                settings.setClassName(this, AlbumSettings.class.getName());
                startActivity(settings);
            } else if (item.getTitle().equals(getString(R.string.menu_launchvod))) {
                MenuManager.launchVod(this);
            }
        }
        return true;
    }
    /**
     * Title-only variant used by the pickers; it hides both album count fields.
     */
    private void setUpTitle(int mTitleResId) {
        TextView tv = (TextView)findViewById( R.id.title_text2);
        tv.setText( mTitleResId );
        
        TextView tv2 = (TextView)findViewById( R.id.title_text2_shadow);
        tv2.setText( mTitleResId );
        
        TextView album_count = (TextView)findViewById( R.id.album_count);
        album_count.setVisibility(View.GONE);
        
        TextView albumshared_count = (TextView)findViewById( R.id.albumshared_count);
        albumshared_count.setVisibility(View.GONE);
        
    }
    
    /**
     * A negative count gives the bare title; a count of 5 gives "<title> (5)". In capture-preview
     * mode the text is set but hidden.
     */
    private void setUpTitle(int mTitleResId, int CollectionCount) {
        String szTitle = null;
        Log.d(tag, "[HTCAlbum][CollectionsActivity][setUpTitle]: Album count: " +CollectionCount);
        if (CollectionCount < 0) {
            szTitle = getResources().getString(mTitleResId);
        } else {
            szTitle = getResources().getString(mTitleResId) + " (" + CollectionCount + ")";
        }
        TextView tv = (TextView)findViewById( R.id.title_text2);
        if(tv != null) {
            tv.setText( szTitle );
            if(Constants.CAPTURE_PREVIEW == true) {
                tv.setVisibility(View.INVISIBLE);
            }                
        }
        
        TextView tv2 = (TextView)findViewById( R.id.title_text2_shadow);
        if(tv2 != null) {
            tv2.setText( szTitle );
            if(Constants.CAPTURE_PREVIEW == true) {
                tv2.setVisibility(View.INVISIBLE);
            } 
        }   
    }
   
    /**
     * Called from onCreate and again from every createAdapter, so it runs on worker threads too;
     * it also stores the action under ORIGINAL_ACTION in the activity's own intent.
     */
    private void setMode(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        
        String action = intent.getAction();
        if (action != null) {
        	if (action.equals("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS")) {
        		mMode = MODE_PICK_FOLDER;
        	} else if (action.equals(Intent.ACTION_GET_CONTENT) 
                    || action.equals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS")
                    || action.equals(Intent.ACTION_PICK)) {
        	    
        		mMode = MODE_PICK_ITEM;
        		String mediaType = intent.getType();
        		// crop is supported for pictures only
        		if((mediaType == null ||mediaType.contains("video"))&& intent.getStringExtra("crop") != null){
        		    mMode = MODE_INVALID;
        		    showErrorView(R.string.wrong_picker_intent,-1);
        		}       		
        	}
        	intent.putExtra(ORIGINAL_ACTION, action);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result from the item picker is forwarded, with its action rewritten,
        // and then this activity finishes; other results leave it open.
        if (requestCode==PICK_ITEM_REQ && resultCode == Activity.RESULT_OK) {
            if (data != null)
                data.setAction("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS");
            
        	setResult(resultCode, data);
            finish();
        }
    }
    
    /**
     * Runs on the UI thread. When destroyed it drops the adapter; when an adapter exists and all
     * storage is ready it binds it or shows an error if it is empty; otherwise it only removes the
     * loading dialog.
     */
    public void show() {
        if (mState == 4) {
            if (mAdapter != null) {
                AlbumCollectionsAdapter tempAdapter = null;
                try{
                    // Swap happens under the lock, but releasing and destroying the adapter
                    // happens outside it.
                    lock.lock();
                    tempAdapter = mAdapter;
                    mAdapter=null;
                }finally{
                    lock.unlock();
                }
                mListView.setAdapter(null);
                if(tempAdapter!= null ){
                    tempAdapter.releaseResources();
                    tempAdapter.onDestroy();
                }
            }
        } else if (mAdapter != null && DeviceStorageManager.isAllStorageReady()) {

                if(mAdapter.getCount() == 0) {
                    Log.w(tag, "[HTCAlbum][CollectionsActivity][show]: SD error: 0 getCount");
                    // An empty list counts as an error only when neither the media scanner nor the
                    // adapter's own thread is still scanning.
                    if((mIsMediaScanning == false) && (mAdapter.isThreadScanning() == false)) {
                    displayDatabaseError();
                    }
                    if(mMode == MODE_ALBUM) {
                        setUpTitle(R.string.collections_view_title, -1);
                    }
                } else {
                    // Resources released in onStop are restored before the adapter is bound again.
                    mAdapter.resumeAdapter();
                    // Listener reads mAdapter when the click happens, not when the listener is
                    // set.
                    mListView.setOnItemClickListener(new HtcAdapterView.OnItemClickListener() {
                    public void onItemClick(HtcAdapterView<?> parent, View view, int position, long id) {
                        AlbumCollection collection = mAdapter.getItem(position);
                        if (collection.getName().equals("com.htc.HTCAlbum.DUMMY")) {
                            // dummy entries are not selectable
                            return;
                        }

                        if (mMode == MODE_ALBUM) {                        
                            launchAlbum(position);
                        } else if (mMode == MODE_PICK_FOLDER) {
                            saveSelectionToResult(collection);
                            finish();
                        } else if (mMode == MODE_PICK_ITEM) {

                            Intent i = preparePickItemIntent(collection);
                            i.setClass(CollectionsActivity.this, MainActivity.class);

                            // If the caller asked for result forwarding, the picker answers the
                            // caller directly and this activity finishes; otherwise the result
                            // returns through onActivityResult.
                            if ((i.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                                startActivity(i);
                                finish();
                            } else {
                                startActivityForResult(i, PICK_ITEM_REQ);
                            }
                        } 
                    }
                });
                    
                    // Storage is usable but one volume has no file system, so a toast is shown
                    // while the list still appears.
                    if(DeviceStorageManager.getExternalStorageState(true).equals(Environment.MEDIA_NOFS))
                    {
                        Toast.makeText(this, R.string.sdcard_error_message, Toast.LENGTH_SHORT).show();
                    }

                    if(DeviceStorageManager.isSupportPhoneStorage() && DeviceStorageManager.getPhoneStorageState(true).equals(Environment.MEDIA_NOFS))
                    {
                        Toast.makeText(this, R.string.ps_error_message, Toast.LENGTH_SHORT).show();
                    }
                    
                    hideErrorView();
                        
                    if(mMode == MODE_ALBUM) {
                        setUpTitle(R.string.collections_view_title, -1);
                    }
                    mListView.setAdapter(mAdapter);
                    // Restores the row saved in onStop or passed as listviewPos.
                    mListView.setSelection(mLastListPos);
                    mListView.setFastScrollEnabled(false);
                    mListView.setFastScrollEnabled(true);
                }                       
                
                // In capture-preview mode the list is bound but kept invisible.
                if(Constants.CAPTURE_PREVIEW==true){
                    mListView.setVisibility(View.INVISIBLE); 
                }
                
                cancelDialogIfShowing(LOADING_SD_DIALOG_ID);
        } else {  
            cancelDialogIfShowing(LOADING_SD_DIALOG_ID);
        } 
    }

    /**
     * Deletes the album, drops the adapter and rebuilds it on the executor; the loading dialog
     * shows after 500 ms only if nothing has removed it by then and no file cache exists.
     */
    private void deleteAlbum(AlbumCollection col) {
        col.deleteContent();
        
        resetState();      

        mShowLoadingDialog = true;
        mHandler.postDelayed( new Runnable() {
            public void run() {
                if(mShowLoadingDialog == true) { 
                    try{
                        if(AlbumCollectionsAdapter.isExistFileCache()==false) {
                            showDialog(LOADING_SD_DIALOG_ID); 
                        }
                    }
                    catch(WindowManager.BadTokenException e) {
                        Log.e(tag, "[HTCAlbum][CollectionsActivity][deleteAlbum]: BadTokenException");
                    }                    
                }
            }            
        }, 500);
        
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(tag, "[HTCAlbum][CollectionsActivity][deleteAlbum]: createAdapter");
                createAdapter();
            }
        });
    
    }
    


    /**
     * Request code 1 is not PICK_ITEM_REQ, so onActivityResult ignores the slideshow's result.
     */
    private void startSideShow(AlbumCollection col) {
        Intent i = new Intent(Intent.ACTION_VIEW);        
        i.setClass(getApplicationContext(), SlideShow.class);
        i.putExtra("bucket_id", col.getmBucketId());        
        i.putExtra("start_pos", 0);
        startActivityForResult(i, 1);
        
    }

    /**
     * Saves the chosen collection to preferences before starting MainActivity, then finishes, so
     * going back does not return to this list.
     */
    private void launchAlbum(int position) {
        AlbumCollection col = mAdapter.getItem(position);
        saveSelectionToSharedPreference(col);
        
        Intent i = new Intent();
        i.setClass(this, MainActivity.class);
        i.putExtra("call_MainActivity_from_collection", true);
        i.putExtra("listviewPos", position);
        i.putExtra("fromMainActivity", getIntent().getBooleanExtra("fromMainActivity", false));
        int widget_id = getIntent().getIntExtra("widget_id", -1);
        if(widget_id != -1){
            i.putExtra("widget_id", widget_id);
        }
        
        startActivity(i);
        finish();
    }
    
    /**
     * Must run on the UI thread because it unbinds the list and rewrites the title.
     */
    private void resetState() {  
        if(mAdapter!=null) {
            AlbumCollectionsAdapter tempAdapter = null;
            try{
                lock.lock();
                tempAdapter = mAdapter;
                mAdapter=null;
            }finally{
                lock.unlock();
            }
            mListView.setAdapter(null);            
            if(tempAdapter!= null ){
                tempAdapter.releaseResources();
                tempAdapter.onDestroy();
            }            
        }
        setUpTitle(R.string.collections_view_title, -1);
    }

    /**
     * Only sets the flag; the cursor's visibility is left as it is.
     */
    public void setMediaScanning(boolean value) {
        Log.d(tag, "[HTCAlbum][CollectionsActivity][setMediaScanning]: set loading icon - " + value);
        mIsMediaScanning = value;
    }

    /**
     * Runs on the executor or the worker looper, never on the UI thread; all view work is posted
     * through runOnUiThread.
     */
    private void createAdapter() {
        Intent intent = getIntent();
        
        setMode(intent);
        // Bit mask of media kinds handed to the adapter; album mode uses 255, and picker modes
        // build it from the intent type.
        int includeMediaTypes = 0;
        // read pick intent's extra
        if (mMode == MODE_ALBUM) {
            // all media types
            includeMediaTypes = 255;
        } else if (mMode == MODE_PICK_FOLDER || mMode == MODE_PICK_ITEM) {
        	runOnUiThread(new Runnable() {
                public void run() {
                	setUpTitle(R.string.select_an_album);
                }
            });
            String type = intent.getType();
            if (type != null && type.contains("image")) {
                includeMediaTypes |= 0x1;
            } else if (type != null && type.contains("video")) {
                includeMediaTypes |= 0x10;
            } else {
                // for Intent.ACTION_PICK or * type, show images & videos.
                includeMediaTypes = includeMediaTypes | 0x1 | 0x10;
            }
            String action = intent.getAction();
            // DRM narrowing applies only to the item picker action without crop.
            if (action!=null && action.equals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS") && !intent.getBooleanExtra("crop", false)) {
                boolean getDrmSharable = intent.getBooleanExtra("get_drm_sharable", false);
                // restrict DRM content to the sharable kind
                if (getDrmSharable) {
                    if (type != null && type.contains("image")) {
                        // Example: image with get_drm_sharable gives 0x1, clears 0x2 and 0x4
                        // (already clear), then sets 0x8, so the mask is 0x9.
                        includeMediaTypes = (includeMediaTypes & ~0x2) & ~0x4;
                        includeMediaTypes |= 0x8;
                    } else if (type != null && type.contains("video")) {
                        includeMediaTypes = (includeMediaTypes & ~0x20) & ~0x40;
                        includeMediaTypes |= 0x80;
                    }
                }
            }
        } else if (mMode == MODE_INVALID){
            // No adapter is built for an invalid picker intent, so the content observer is not
            // registered either.
            return;
        }
        final AlbumCollectionsAdapter temp = new AlbumCollectionsAdapter(CollectionsActivity.this,includeMediaTypes);
        
        // If the activity was destroyed while the adapter was being built, the new adapter is
        // freed at once.
        if(mState == 4) {
            temp.releaseResources();
            temp.onDestroy();
        } else {
            AlbumCollectionsAdapter oldAdapter = null;
            lock.lock();
            try {
                oldAdapter = mAdapter;
                mAdapter = temp;
            } finally {
                lock.unlock();
            }
            // Showing is skipped while paused; onResume calls show() later once it finds mAdapter
            // set.
            if(mState == 5) {
               runOnUiThread(new Runnable() {
                    @Override
                        public void run() {
                            show();
                        }
                    });
            }
            // Old adapter is freed on the UI thread and is unbound only if the list still holds
            // it.
            if(oldAdapter != null && oldAdapter != temp) {
                final AlbumCollectionsAdapter prevAdapter = oldAdapter;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mListView.getAdapter() == prevAdapter) {
                            mListView.setAdapter(null);
                        }
                        prevAdapter.releaseResources();
                        prevAdapter.onDestroy();
                    }
                });
            }
        }
        
        // Observer is registered once, through whichever adapter is current; exceptions are
        // ignored so a failed registration is retried on the next build.
        if(mRegisterContentObserver==false) {
            try{
                lock.lock();
                if(mAdapter != null) {
                    mAdapter.registerContentObserver(CollectionsActivity.this, mObserver);
                    mRegisterContentObserver = true;
                }
            } catch (Exception e){
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Reuses and changes the activity's own intent; the custom item picker action is mapped back
     * to ACTION_GET_CONTENT before it is handed on.
     */
    private Intent preparePickItemIntent(AlbumCollection c) {
        Intent i = getIntent();
        String action = i.getStringExtra(ORIGINAL_ACTION);
        if (action.equals("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS"))
        	action = Intent.ACTION_GET_CONTENT;  // set to standard intent
        i.setAction(action);
        i.putExtra("FOLDER_TYPE", c.getFolderType());
        // Bucket id, folder name and media mask are added only for local and phone-storage
        // folders; other folder types carry FOLDER_TYPE alone.
        if (c.getFolderType().equals("com.htc.HTCAlbum.LOCAL_FOLDER")) {
            i.putExtra("FOLDER_TYPE", "com.htc.HTCAlbum.LOCAL_FOLDER");
            i.putExtra("key_bucket_id", c.getmBucketId());
            i.putExtra("key_folder_name", c.getName());
            i.putExtra("includeMediaTypes",c.getIncludeMediaTypes());
        } else if (c.getFolderType().equals("com.htc.HTCAlbum.PHONE_STORAGE")) {
            i.putExtra("FOLDER_TYPE", "com.htc.HTCAlbum.PHONE_STORAGE");
            i.putExtra("key_bucket_id", c.getmBucketId());
            i.putExtra("key_folder_name", c.getName());
            i.putExtra("includeMediaTypes",c.getIncludeMediaTypes());
        }
        return i;
    }

    private void saveSelectionToResult(AlbumCollection c) {
        // Result is the collection's query intent plus its folder type, returned to the caller of
        // the folder picker.
        Intent i = c.getQueyParams();
        i.putExtra("FOLDER_TYPE", c.getFolderType());
        setResult(Activity.RESULT_OK, i);
    }

    /**
     * commit() writes synchronously, so the selection is stored before launchAlbum starts
     * MainActivity.
     */
    private void saveSelectionToSharedPreference(AlbumCollection c) {
        SharedPreferences pref = getSharedPreferences("SELECTED_FOLDER", Context.MODE_WORLD_READABLE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("FOLDER_TYPE", c.getFolderType());
        if (c.getFolderType().equals("com.htc.HTCAlbum.LOCAL_FOLDER")) {
            editor.putString("FOLDER_TYPE", "com.htc.HTCAlbum.LOCAL_FOLDER");
            editor.putString("key_bucket_id", c.getmBucketId());
            editor.putString("key_folder_name", c.getName());
            editor.putInt("includeMediaTypes", c.getIncludeMediaTypes());
        } else if (c.getFolderType().equals("com.htc.HTCAlbum.PHONE_STORAGE")) {
            editor.putString("FOLDER_TYPE", "com.htc.HTCAlbum.PHONE_STORAGE");
            editor.putString("key_bucket_id", c.getmBucketId());
            editor.putString("key_folder_name", c.getName());
            editor.putInt("includeMediaTypes", c.getIncludeMediaTypes());
        }
        editor.commit();
    }
    
    /**
     * Each row fades in over 100 ms while sliding from 20% right and one row height up over 130
     * ms, with rows starting half an animation apart.
     */
    private void setListViewEnterAnimation(ListView lv) {
        AnimationSet set = new AnimationSet(true);
    
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        ((AlphaAnimation)animation).setDuration(100);
        set.addAnimation(animation);
         
        animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.2f, Animation.RELATIVE_TO_SELF, 0.0f, 
            Animation.RELATIVE_TO_SELF, -1.00f, Animation.RELATIVE_TO_SELF, 0.0f);
        ((TranslateAnimation)animation).setDuration(130);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        lv.setLayoutAnimation(controller);    
    }
    
    private HtcAbsListView.OnScrollListener mScrollListner = new HtcAbsListView.OnScrollListener() {
        public void onScroll(HtcAbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
        
        // Reads mAdapter without the lock, so a state change during a reset is skipped when the
        // adapter is null.
        public void onScrollStateChanged(HtcAbsListView view, int scrollState) {
            if(mAdapter != null){
                int prevScrollingState = mAdapter.getScrollingState();
                    mAdapter.setScrollingState(scrollState);
                    // redraw once a fling (state 2) ends
                    if (prevScrollingState == 2 
                            && scrollState != prevScrollingState ) {
                        mListView.invalidateViews();
                    }
            }
        }
    };
    
    /**
     * Low internal memory overrides the external storage state with a marker string; otherwise the
     * state is re-read using the content resolver. Returns the state as stored.
     */
    public String checkSDResumeCondition(){
        if(HtcMemoryChecker.isInternalStorageEnough(this) == false)
        {
            DeviceStorageManager.setExternalStorageState("HtcMemoryChecker_LOW_INTERNAL_MEMORY");

        } else {
            DeviceStorageManager.getExternalStorageState(true, getContentResolver());
        }
        
        return DeviceStorageManager.getExternalStorageState(false);
    }
    
    /**
     * Same rule as checkSDResumeCondition, applied to phone storage.
     */
    public String checkPSResumeCondition(){
        if(HtcMemoryChecker.isInternalStorageEnough(this) == false)
        {
            DeviceStorageManager.setPhoneStorageState("HtcMemoryChecker_LOW_INTERNAL_MEMORY");

        } else {
            DeviceStorageManager.getPhoneStorageState(true, getContentResolver());
        }
        
        return DeviceStorageManager.getPhoneStorageState(false);
    }
    
    /**
     * Set before a delayed dialog show; cancelDialogIfShowing and onPause clear it so the delayed
     * show does nothing.
     */
    private boolean mShowLoadingDialog = false;;
    @Override
    public void onResume() {
        Log.d(tag, "[HTCAlbum][CollectionsActivity][onResume]: Begin");
        super.onResume();
        Util.memUsageTrace("CollectionsActivity::onResume");


        // Content changed while paused, so the old adapter is dropped before resuming.
        if(mResetSate==true){
            resetState();
            mResetSate = false;
        }
        
        // Set before the executor task so the deferred UI steps in it see the activity as running.
        mState = 5;
        
        enablePeopleSync(false);
        getWindow().setBackgroundDrawableResource(R.color.white);
        // Height is read before updateDisplaySize so a change made while paused can be detected
        // and the adapter reset.
        final int nHeight = LayoutConstants.WINDOW_DISP_HEIGHT;
        OnlineAlbumHelper.updateDisplaySize(CollectionsActivity.this);
        if(nHeight != LayoutConstants.WINDOW_DISP_HEIGHT && mAdapter != null)
        {
            mAdapter.resetOnConfigurationChanged();            
        }
        // On the executor: no storage shows the error; storage still checking shows the dialog and
        // queues a rebuild; a missing adapter queues an immediate rebuild; otherwise the existing
        // adapter is shown.
        mWorker.execute(new Runnable() {
            @Override
            public void run() {

                String SDStatus = checkSDResumeCondition();
                String PSStatus = checkPSResumeCondition();
                
                
                if(DeviceStorageManager.noActiveStorage(false))
                {
                    Log.w(tag, "[HTCAlbum][CollectionsActivity][onResume]: Ext Storage: "+ SDStatus+", Phone Storage: " + PSStatus);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setUpTitle(R.string.collections_view_title, -1);
                            displayDatabaseError(false);
                        }
                    });
                }
                else if(DeviceStorageManager.isStorageChecking(false)) {
                    runOnUiThread( new Runnable() {
                        public void run() {
                            if(mState == 5) {
                                if(AlbumCollectionsAdapter.isExistFileCache()==false) {
                                    showDialog(LOADING_SD_DIALOG_ID);
                                }
                            }
                        }
                    });   
                    if (mWorkerHandler != null) {
                        mWorkerHandler.removeMessages(MSG_WORKER_CREATE_ADAPTER);
                        Log.d(tag, "[HTCAlbum][CollectionsActivity][onResume]: MSG_WORKER_CREATE_ADAPTER2");
                        // With a file cache the rebuild is queued with no delay; without one it
                        // waits CREATE_ADAPTER_DELAY.
                        if(AlbumCollectionsAdapter.isExistFileCache()==false)
                        {
                            mWorkerHandler.sendEmptyMessageDelayed(MSG_WORKER_CREATE_ADAPTER, CREATE_ADAPTER_DELAY); 
                        } else {
                            mWorkerHandler.sendEmptyMessageDelayed(MSG_WORKER_CREATE_ADAPTER, 0); 
                        }
                    }
                }
                else if (mAdapter == null && mHandler != null && mWorkerHandler != null) {
                    mShowLoadingDialog = true;
                        // Posted to the main thread with no delay, but it runs after the current
                        // main-thread work, so a faster dismissal clears the flag first.
                        mHandler.postDelayed( new Runnable() {
                            public void run() {
                                if(mShowLoadingDialog == true) {    
                                    try{
                                        if(mState == 5){
                                            if(AlbumCollectionsAdapter.isExistFileCache()==false) {
                                                showDialog(LOADING_SD_DIALOG_ID); 
                                            }
                                        }
                                    }
                                    catch(WindowManager.BadTokenException e) {
                                        Log.e(tag, "[HTCAlbum][CollectionsActivity][onRsume]: WindowManager.BadTokenException");
                                    }                  
                                }
                            }            
                        }, 0);
                        Log.d(tag, "[HTCAlbum][CollectionsActivity][onResume]: MSG_WORKER_CREATE_ADAPTER1");
                        mWorkerHandler.removeMessages(MSG_WORKER_CREATE_ADAPTER);
                        mWorkerHandler.sendEmptyMessage(MSG_WORKER_CREATE_ADAPTER);
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Log.d(tag, "[HTCAlbum][CollectionsActivity][onResume]: show");
                            show();
                        }
                    });
                    
                }
                // Receiver registration is posted last and skipped if onPause ran in the meantime,
                // because onPause's unregister has already happened.
                runOnUiThread(new Runnable() {
                    public void run() {
                        if(mState == 5){
                            setupReceiver();
                        }
                    }
                });
            }
        });
            
        Log.d(tag, "[HTCAlbum][CollectionsActivity][onResume]: End");
    }

    /**
     * Listener added in onCreate and removed in onDestroy.
     */
    private void registerSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(mSpListner);
    }

    private void unregisterSharedPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(mSpListner);
    }

    // on shared preference changed listener
    private SharedPreferences.OnSharedPreferenceChangeListener mSpListner = new SharedPreferences.OnSharedPreferenceChangeListener() {
        
        // Toggling a smart collection only discards the adapter; the rebuild comes when onResume
        // next finds mAdapter null.
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("smart_collection_all_downloads") ||
                key.equals("smart_collection_all_photos") ||
                key.equals("smart_collection_all_videos") ||
                key.equals("smart_collection_my_favorite")) {   
                if (mAdapter!=null) {
                    AlbumCollectionsAdapter tempAdapter = null;
                    try{
                        lock.lock();
                        tempAdapter = mAdapter;
                        mAdapter=null;
                    }finally{
                        lock.unlock();
                    }
                    mListView.setAdapter(null);            
                    if(tempAdapter!= null ){
                        tempAdapter.releaseResources();
                        tempAdapter.onDestroy();
                    } 
                }
            }
        }
    };

    @Override
    public void onPause() {
        Log.d(tag, "[HTCAlbum][CollectionsActivity][onPause]: Begin");
        // Marked not running first, so queued work that checks mState stops touching the UI.
        mState = 3;
        mShowLoadingDialog = false;
        cancelDialogIfShowing(LOADING_SD_DIALOG_ID);
        
        super.onPause();
        
        Util.memUsageTrace("CollectionsActivity::onPause");
        
        try{
            // Receiver may not be registered yet if onResume's posted registration never ran; the
            // resulting exception is ignored.
            unregisterReceiver(mReceiver);
        } catch(IllegalArgumentException e){
        }
        
        // Sync disabled in onResume is allowed again while this screen is not in front.
        enablePeopleSync(true);
        BitmapUtil.captureFakeUI(mListView, "preview");
        
        Log.d(tag, "[HTCAlbum][CollectionsActivity][onPause]: End");
    }

    @Override
    public void onStop() {
        Log.d(tag, "[HTCAlbum][CollectionsActivity][onStop]: Begin");
        super.onStop();
        // Saves the scroll position and frees the adapter's resources without destroying it;
        // show() calls resumeAdapter when it is bound again.
        if(mAdapter!=null) {
            try{
                mLastListPos = mListView.getFirstVisiblePosition();
                lock.lock();
                if(mAdapter!=null) {
                    mAdapter.releaseResources();
                }
            } finally {
                lock.unlock();
            }
        }            
        mListView.setAdapter(null);
        System.gc();
        Log.d(tag, "[HTCAlbum][CollectionsActivity][onStop]: End");
    }

    @Override
    protected void onDestroy() {
        Log.d(tag, "[HTCAlbum][CollectionsActivity][onDestroy]: Begin");
        // Set first so a createAdapter still running frees its new adapter instead of installing
        // it.
        mState = 4;       
        super.onDestroy();
        
        try {
        	unregisterSharedPreferences();
        } catch (Exception e){
        }

        try {
            getContentResolver().unregisterContentObserver(mObserver);
        } catch (Exception e) {
        }
        if(mAdapter!= null ){
            try {
                lock.lock();
                if(mAdapter != null)
                {
                    mAdapter.onDestroy();
                    mAdapter = null;
                }
            } finally {
                lock.unlock();
            }
        }
        
        mListView.setFastScrollEnabled(false);
        
        mObserver = null;
        mReceiver = null;        
        mScrollListner = null;
        mSpListner = null;
        
        // shutdown worker pool
        mWorker.shutdownNow();
        // shutdownNow interrupts the running task, then waits up to 1 s for it to end before the
        // worker looper is quit.
        try {
            mWorker.awaitTermination(1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
        }
        mWorker = null;
        mWorkerHandler = null;
        mWorkerThread.getLooper().quit();
        mWorkerThread = null;

        Log.d(tag, "[HTCAlbum][CollectionsActivity][onDestroy]: End");
    }

    /**
     * Views are looked up on the calling thread and changed on the UI thread; an icon id of -1
     * keeps the current image.
     */
    private void showErrorView(int nMsgId, final int nIconId ) {
        final View sd_error = findViewById(R.id.error_view);
        final TextView text = (TextView)findViewById(R.id.sd_err_text);
        final ImageView picture = (ImageView)findViewById(R.id.sd_err_picture);
        
        final TextView albumCnt = (TextView)findViewById(R.id.album_count);
        final TextView albumShCnt = (TextView)findViewById(R.id.albumshared_count);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	getWindow().setBackgroundDrawableResource(R.color.transparency);
		        getWindow().setFormat(PixelFormat.TRANSPARENT);
		        mSetTransparentFormat = true;
                albumCnt.setText("");
                albumShCnt.setText("");
                mListView.setVisibility(View.GONE);
                text.setText(nMsgId);
                if(nIconId != -1)
                    picture.setImageResource(nIconId);
                sd_error.setVisibility(View.VISIBLE);
            }
        });
    }
    
    /**
     * Must run on the UI thread; the transparent pixel format set by showErrorView is replaced
     * only if it was set.
     */
    private void hideErrorView() {
    	View tv = findViewById(R.id.error_view);
    	if (mSetTransparentFormat) {
    		getWindow().setFormat(PixelFormat.RGBX_8888);
    		mSetTransparentFormat = false;
    	}
        getWindow().setBackgroundDrawableResource(R.color.white);
        mListView.setVisibility(View.VISIBLE);

        tv.setVisibility(View.GONE);
        
    }
    
    public void displayDatabaseError() {
        displayDatabaseError(true);
    }
    
    
    /**
     * With no adapter, Integer.MAX_VALUE is passed as the media type; the icon is chosen from the
     * resulting message id.
     */
    public void displayDatabaseError(boolean bRefresh) {
        Log.w(tag, "[HTCAlbum][CollectionsActivity][displayDatabaseError]: " + bRefresh);
        int iMediaType = Integer.MAX_VALUE;
        cancelDialogIfShowing(LOADING_SD_DIALOG_ID);
        // Hide request is ignored while a media scan is in progress.
        setProgressCursor(false);
        
        if(mAdapter != null)
            iMediaType = mAdapter.getMediaType();
        
        int msg = DeviceStorageManager.getErrorMessage(this,iMediaType,bRefresh);
        
        int sdicon = DeviceStorageManager.getErrorIcon(msg);

        showErrorView(msg,sdicon);
    }
    
    /**
     * Called with false in onResume to cancel contacts sync, and with true in onPause to lift the
     * cancel and start pending syncs.
     */
    private void enablePeopleSync(boolean enable) {
        if (mSyncControl == null) {
           mSyncControl = SyncControl.getSyncControl("People");
        }
        
        if(enable == false) {
            Log.d(tag, "disable sync People");
            mSyncControl.setCancel("com.android.contacts", true);
        }
        else {
            Log.d(tag, "enable sync People");
            mSyncControl.removeAutoCancel();
            Log.d(tag, "start pedding sync People");
            mSyncControl.startPendingSync();
        }    
    }
    
    /**
     * Does nothing unless running; it can be called from worker threads because the visibility
     * change is posted to the UI thread.
     */
    public void setProgressCursor(final boolean turnOn) {
        if (mState == 5) {
            final ProgressBar cursor = (ProgressBar)findViewById(R.id.progress_cursor);
            if(cursor != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Log.w(tag, "[HTCAlbum][CollectionsActivity][setProgressCursor]: " + turnOn);
                        if ((turnOn == false) && (true == mIsMediaScanning)){
                            Log.w(tag, "[HTCAlbum][CollectionsActivity][setProgressCursor]: still scanning...");
                        } else {
                            cursor.setVisibility(turnOn ? View.VISIBLE : View.INVISIBLE);
                        }
                    }
                });                
            }
        }
    }   
}
