/*
 * Hosts the album tabs: a local collections tab built once in onCreate, plus facebook and flickr
 * service tabs that onStart adds or removes according to the user's tab settings and a storage
 * check. The "fromMainActivity" and "listviewPos" extras of the launching intent are passed into
 * each tab's intent, and "servicetype" picks the starting tab. While the activity is resumed it
 * broadcasts a pause-sync intent and on pause a resume-sync intent; when opened from the main
 * activity it also finishes on pause. onDestroy stops the online data worker and unbinds the
 * context registered in onCreate.
 */
package com.htc.album;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.htc.album.onlineAlbum.OnlineDataCenter;
import com.htc.album.onlineAlbum.ServiceViewActivity;
import com.htc.album.util.HtcMemoryChecker;
import com.htc.res.HtcResources;
import com.htc.widget.TabSwitchActivity;
import com.htc.widget.TabSwitchHost;

public class AlbumTabSwitchActivity extends TabSwitchActivity{

    private static final String TAG = "AlbumTabSwitchActivity";

    private static final boolean localLOGV = true;
    /**
     * Service tab tags append the current time in milliseconds to these prefixes, so startsWith on
     * a tag tells which kind of tab it is.
     */
    public static final String TAB_COLLECTIONS_PREFIX = "LOCAL_";
    public static final String TAB_FLICKR_PREFIX = "FLICKR_";
    public static final String TAB_FACEBOOK_PREFIX = "FACEBOOK_";

    /**
     * Null means the tab is not currently added; setOnlineAlbumTabs checks this so a tab is not
     * added twice across repeated onStart calls.
     */
    private String mFacebookTabTag = null;
    private String mFlickrTabTag = null;
    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setBackgroundDrawable(null);
		
    	OnlineDataCenter.registerContext(this);
    	// The platform requires window features to be requested before setContentView.
    	requestWindowFeature(Window.FEATURE_NO_TITLE); 
    	
    	LayoutInflater inflater = null; 
        try {
            inflater = LayoutInflater.from(HtcResources.getContext(this));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }	
        // Tab layout from the HTC framework resources
		View vw = inflater.inflate(33751172, null, false);    	
        setContentView(vw);
        
        
        TabSwitchHost  tabHost = getTabHost();
        // setup Local Albums tab
        Resources r = getResources();
            
        Intent intent = null;
        
        intent = new Intent(this, CollectionsActivity.class);
        // The tab's activity gets the same launch extras, with false and -1 when they are absent.
        intent.putExtra("fromMainActivity",  getIntent().getBooleanExtra("fromMainActivity", false));
        intent.putExtra("listviewPos",  getIntent().getIntExtra("listviewPos", -1));
             
        tabHost.addTab(tabHost.newTabSpec(TAB_COLLECTIONS_PREFIX)
                .setIndicator(
                        r.getString(R.string.collections),
                        r.getDrawable(33685935),
										r.getDrawable(33685934), r.getDrawable(33686074)).setContent(intent));  

        // Default to the local tab unless a service tab was requested
        if (getIntent().getStringExtra("servicetype") == null) {
            tabHost.setCurrentTabByTag(TAB_COLLECTIONS_PREFIX);
        }
    	
    	
	}
    
    @Override
    protected void onStart() {
        // setup tabs
        setOnlineAlbumTabs();

        // Only "flickr" or "facebook" switch the tab; any other value, or none, keeps the tab
        // chosen in setOnlineAlbumTabs.
        String serviceType = getIntent().getStringExtra("servicetype");
        
        if ("flickr".equals(serviceType)) {
            // Set current tab is flickr
            getTabHost().setCurrentTabByTag(mFlickrTabTag);
        } else if ("facebook".equals(serviceType)) {
            // Set current tab is facebook
            getTabHost().setCurrentTabByTag(mFacebookTabTag);
        }

        super.onStart();
    }    
    
    
    @Override
    protected void onResume() {
        // Sync is paused before super.onResume and resumed after super.onPause, so it stays paused
        // only while this activity is in the foreground.
        enableEAS(false);
        super.onResume();
    }
    
    
    @Override
    protected void onPause(){
    
        super.onPause();
        enableEAS(true);
        
        // Finishing on pause means a launch from the main activity does not leave this screen in
        // the back stack.
        if ( getIntent().getBooleanExtra("fromMainActivity",  false))
        {
            Log.d(TAG, "[HTCAlbum][AlbumTabSwitchActivity][onPause] Finish by called from main activity.");
            finish();
        }
    }
    
    
    private void setOnlineAlbumTabs()
    {
        if ( localLOGV ) Log.d(TAG, "[HTCAlbum][AlbumTabSwitchActivity][setOnlineAlbumTabs]: Begin");

        String currentTabTag = null;
      
        Resources r = getResources();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        TabSwitchHost tabHost = getTabHost();

        // Get the previous current tab
        currentTabTag = tabHost.getCurrentTabTag();    	

        // Both service tabs are shown unless the user has turned them off in AlbumSettings.
        boolean isTabSettingingsFacebook = prefs.getBoolean(AlbumSettings.KEY_FACEBOOK_TAB, true);
        // Example: on the first onStart with default settings and enough storage, the tag is null,
        // so a tab tagged "FACEBOOK_" plus the time in milliseconds is added.
        if (mFacebookTabTag == null && isTabSettingingsFacebook && HtcMemoryChecker.isInternalStorageEnough(this) )
        {
            mFacebookTabTag = TAB_FACEBOOK_PREFIX + System.currentTimeMillis();  
            Intent intent = new Intent(this, ServiceViewActivity.class);
            intent.putExtra("servicetype", "facebook");
            intent.putExtra("fromMainActivity",  getIntent().getBooleanExtra("fromMainActivity", false));
            intent.putExtra("listviewPos",  getIntent().getIntExtra("listviewPos", -1));
            tabHost.addTab(tabHost.newTabSpec(mFacebookTabTag)
                    .setIndicator(
                    r.getString(R.string.facebook),
					r.getDrawable(33685925), r.getDrawable(33685924), 
					r.getDrawable(33686070))
                    .setContent(intent));  
        }
        else if ( (mFacebookTabTag!=null && !isTabSettingingsFacebook) ||  !HtcMemoryChecker.isInternalStorageEnough(this))
        {
            tabHost.removeTab(mFacebookTabTag);
            mFacebookTabTag = null;
            // If facebook tab is current tab, go to local albums tab.
            if ( currentTabTag.startsWith(TAB_FACEBOOK_PREFIX) )
            {
                currentTabTag = TAB_COLLECTIONS_PREFIX;
            }
        }        

        boolean isTabSettingingsFlickr = prefs.getBoolean(AlbumSettings.KEY_FLICKR_TAB, true);
        // The same add-or-remove logic as facebook, keyed on the flickr setting and tag.
        if (mFlickrTabTag == null && isTabSettingingsFlickr && HtcMemoryChecker.isInternalStorageEnough(this)) 
        {
            mFlickrTabTag = TAB_FLICKR_PREFIX + System.currentTimeMillis();  
            Intent intent = new Intent(this, ServiceViewActivity.class);
            intent.putExtra("servicetype", "flickr");
            intent.putExtra("fromMainActivity",  getIntent().getBooleanExtra("fromMainActivity", false));
            intent.putExtra("listviewPos",  getIntent().getIntExtra("listviewPos", -1));
            tabHost.addTab(tabHost.newTabSpec(mFlickrTabTag)
                    .setIndicator(
                    r.getString(R.string.flickr),
										r.getDrawable(33685933), r.getDrawable(33685932), 
										r.getDrawable(33686073))
                    .setContent(intent));  
        }
        else if ( (mFlickrTabTag!=null  && !isTabSettingingsFlickr) || !HtcMemoryChecker.isInternalStorageEnough(this))
        {
            tabHost.removeTab(mFlickrTabTag);
            mFlickrTabTag = null;
            // If flickr tab is current tab, go to local albums tab.
            if ( currentTabTag.startsWith(TAB_FLICKR_PREFIX) )
            {
                currentTabTag = TAB_COLLECTIONS_PREFIX;
            }
        }
             

        // Restores the saved tab, or the local tab when the saved one was removed.
        tabHost.setCurrentTabByTag(currentTabTag);  
        if ( localLOGV ) Log.d(TAG, "[HTCAlbum][AlbumTabSwitchActivity][setOnlineAlbumTabs]: " + currentTabTag);
        
        if ( localLOGV ) Log.d(TAG, "[HTCAlbum][AlbumTabSwitchActivity][setOnlineAlbumTabs]: End");       
    }
    

    @Override
    public void onDestroy()
    {
        if(localLOGV) Log.d(TAG, "[HTCAlbum][AlbumTabSwitchActivity][onDestroy]");
  
        OnlineDataCenter.shutdownWorker();
        OnlineDataCenter.unbindContext(this);
      
        // Clearing the tags means a later setOnlineAlbumTabs on this instance would add both
        // service tabs again.
        mFacebookTabTag = null;
        mFlickrTabTag = null;
        super.onDestroy();
    }    
    
    /**
     * Chooses the resume or pause sync action from the flag and tags the broadcast with this app's
     * package name.
     */
    private void  enableEAS(boolean isEnable)
    {
        Intent temp;
        if( isEnable)
        {
            temp = new Intent("com.htc.eas.intent.resumeSync");
        }
        else 
        {
            temp= new Intent("com.htc.eas.intent.pauseSync"); 
        }
      
        temp.putExtra("com.htc.eas.extra.tag", "com.htc.album");
        sendBroadcast(temp);
    }      
    
}
