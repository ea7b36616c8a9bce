/*
 * Hosts an editor screen for a photo share: the share intent from the launch extras goes to a
 * DisplayManager4Editor, which drives the UI and reports back through mHandler to show or hide the
 * edit box or to close the screen. onCreate builds the manager. onResume measures the screen,
 * registers for media unmount and eject, and initialises UI components. Once prepared, it builds
 * an EditorAdapter and switches to the filmstrip. onDestroy frees the adapter, the receiver and
 * the manager. The static isApVisible flag lets UIThreadWorker post bitmaps only while the
 * activity is in the foreground.
 */
package com.htc.album.uploadEditor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.htc.album.Constants;
import com.htc.album.util.PhotosAdapter;

public class UploadEditorActivity extends Activity{

    private static final String TAG = "UploadEditorActivity";
    private DisplayManager4Editor mDisplayMgr;
    PhotosAdapter mAdapter;
    /**
     * Holds this same activity; it is used as the context for window service lookups.
     */
    private UploadEditorActivity mContext;
    boolean mIsPrepared;
    /**
     * Static, so it is shared by every instance; onResume sets it true, onPause sets it false, and
     * UIThreadWorker checks it before posting.
     */
    public static boolean isApVisible;

    public int mScreenW;
    public int mScreenH;
    public int mCurrentPosition=0;
    /**
     * Cache size handed to EditorAdapter when the filmstrip adapter is created.
     */
    public final int cacheSize_FilmStrip = 20;
    /**
     * Message codes understood by mHandler, which is passed to DisplayManager4Editor in onCreate.
     */
    public static final int SHOW_EDITBOX = 16;
	public static final int HIDE_EDITBOX = 32;
	public static final int STOP_ACTIVITY = 48;
	
	private Handler mHandler = new Handler(){
    	public void handleMessage(Message msg){
    		// Messages that arrive before the manager exists are dropped; unknown codes match no
    		// case and have no effect.
    		if(mDisplayMgr==null)
    			return;
    		
    		switch(msg.what){
    		case SHOW_EDITBOX:
    			mDisplayMgr.changeEditBoxStat(true);
    			
    			break;
    		case HIDE_EDITBOX:
    			mDisplayMgr.changeEditBoxStat(false);
    			
    			break;
    		case STOP_ACTIVITY:
    			Log.v(TAG, "stop activity");    			
    			// Display work is cancelled before finish() so that it stops as the activity
    			// closes.
    			mDisplayMgr.cancelDisplayProcedure();
    			finish();
    			
    			break;
    		}
    	}
    }; 
    
    // Closes the editor when the storage holding the media goes away
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Any broadcast that matches the filter built in onResume, an unmount or eject of a
            // file-scheme volume, closes the activity.
            Log.i(TAG, "onReceiveIntent " + intent.getAction());
            finish();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        mContext = this;
        
        Intent initialIntent = getIntent();
        // getExtras() must be non-null and hold a Parcelable under "shareIntent"; a launch without
        // extras throws a NullPointerException here.
        mDisplayMgr = new DisplayManager4Editor(this, // context 
        										(Intent)initialIntent.getExtras().getParcelable("shareIntent"), // intent
        										mHandler); // handler
        										
    }
    
    @Override
    protected void onPause() {       
        
    	// Cleared first, so any UIThreadWorker call made from here on posts nothing.
    	isApVisible = false;

        super.onPause();     

        Log.i(TAG, "onPause");
        
        mDisplayMgr.onPause();

    }

    protected void onStop(){
        super.onStop();

        Log.v(TAG, "onStop");
        // Only pauses the prepare thread; the full release happens in onDestroy.
        mDisplayMgr.pausePrepareThread();        
    }
    
    /**
     * The flags choose whether the receiver and the adapter are freed; the display manager is
     * released on every call.
     */
    void release(boolean callUnregister, boolean releaseAdapter) { 
    	
    	
    	if(releaseAdapter){
    		if (mAdapter != null)
    		{
    			mAdapter.releaseResource();
    		}
    		mAdapter = null;
    	}
    	
        if(callUnregister){
	        if (mReceiver != null)
	        {        	
	            unregisterReceiver(mReceiver);
	            // Nulled after unregistering, so a later release(true, ...) skips the unregister
	            // call.
	            mReceiver = null;
	        }
        }
        
    	mDisplayMgr.release();
        
        
        System.gc();
    }
   
    @Override
    protected void onResume() {
    	
        Log.i(TAG, "onResume");
        isApVisible = true;
        
        super.onResume();
        
        mDisplayMgr.onResume();

        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenW = display.getWidth();
        mScreenH = display.getHeight();
        // Example: a 480x800 display gives 480 < 800, so SCREEN_PORTRATE becomes true, while
        // 800x480 gives false; init and onConfigurationChanged repeat the same check.
        Constants.SCREEN_PORTRATE = (mScreenW < mScreenH)?true:false; 
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        // Registered on each resume; release(true, ...), called from onDestroy, unregisters it.
        registerReceiver(mReceiver, filter);
        
        init();    
        
        // Builds the adapter and filmstrip here only if mIsPrepared is already true at resume
        // time.
        if(mIsPrepared) completeDisplay();
        
        Log.i(TAG, "end onResume");

    }
    
    /**
     * Creates the adapter if needed, then shows the filmstrip, or finishes when there is nothing
     * to show.
     */
    public void completeDisplay(){
    	
        Log.d(TAG, "completeDisplay");
        createAdapter();
        show();
    	
    }   
    
	  private void show()
	    {

	        if (mAdapter != null)
	        {
	            // An adapter with no items, or no adapter at all, finishes the activity because
	            // there is no photo to display.
	            if (mAdapter.getCount() > 0) {
	                
	                // Failures from setTheme, a NullPointerException or an OutOfMemoryError, are
	                // only logged, and the switch to the filmstrip still runs.
	                try {
	                	mDisplayMgr.setTheme();
	                } catch (NullPointerException e) {
	                    String exception = "setTheme throw Exception:" + e;
	                    Log.e(TAG, exception);
	                } catch (java.lang.OutOfMemoryError er) {
	                    String exception = "OutOfMemoryError throw from set Theme:" + er;
	                    Log.e(TAG, exception);
	                }
	                mDisplayMgr.changeToFilmstrip();
	            } else {    
	            	finish();
	            }
	        } else {
	        	finish();
	        }
	    }
	  
    
    private void createAdapter(){
        // An existing adapter is reused across resumes; release(..., true) nulls it, so the next
        // call builds a new one.
        if (mAdapter == null)
        {
            // The field is typed PhotosAdapter but holds an EditorAdapter built with
            // cacheSize_FilmStrip (20).
            mAdapter = new EditorAdapter(this, cacheSize_FilmStrip);
        }
    }
    
    
    private void init()
    {
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenW = display.getWidth();
        mScreenH = display.getHeight();
        Constants.SCREEN_PORTRATE = (mScreenW < mScreenH)?true:false;
        
        // UI components are initialised after the screen size and orientation flag have been
        // updated.
        mDisplayMgr.initUIConponent();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
		return mDisplayMgr.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The base result is discarded; the manager's answer is what gets returned.
        super.onMenuItemSelected(featureId, item);
        return mDisplayMgr.onMenuItemSelected(featureId, item);
    }    
	

    @Override
    protected void onDestroy(){
        Log.d(TAG, "onDestroy");
        // Frees the receiver and the adapter as well as the manager.
        release(true, true);
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        
        Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mScreenW = display.getWidth();
        mScreenH = display.getHeight();
        Constants.SCREEN_PORTRATE = (mScreenW < mScreenH)?true:false;
        
        mDisplayMgr.onConfigurationChanged(newConfig);
        
    }

    /**
     * Runs only the base Activity handling of a configuration change, skipping the screen
     * measurement and manager forwarding done in onConfigurationChanged.
     */
    public void changedConfig(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
    
    public void UIThreadWorker(final ImageView iv, final Bitmap bmp)
    {
        // While the activity is not visible, nothing is posted and the bitmap is dropped.
        if(isApVisible)
        {
            runOnUiThread(new Runnable()
            {
                @Override
				public void run()
                {
                    if(iv != null && bmp != null)
                    {
                        // The tag records the bitmap's width and height as an int[2], set before
                        // the image itself.
                        iv.setTag(new int[]{bmp.getWidth(), bmp.getHeight()});
                        iv.setImageBitmap(bmp);
                    }
                }

            });
        }

    }

	
}
