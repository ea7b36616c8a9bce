/*
 * Shows the image at a content URI as a full-screen wallpaper preview. When the done button is
 * pressed, the decoded bitmap goes to PEUtils.setWallPaper on a worker thread. onCreate posts
 * mLoadBitmapRunnable to the main-thread handler, which resolves the URI to a file path. It then
 * either decodes the file directly or, for content the DRM client can handle, sends one or more
 * DrmInfo requests whose decrypted bytes come back through onEvent. On success both paths set
 * mBitmap and run scaleBitmapAndSetToImageView on the UI thread, while mActivityState lets the
 * runnables stop once onDestroy has begun.
 */
package com.htc.photoenhancer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.drm.DrmEvent;
import android.drm.DrmInfo;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.drm.ProcessedData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements the DRM event listener so that results of drmClient.processDrmInfo calls are
 * delivered to onEvent.
 */
public class WallpaperPreviewer extends BaseActivity implements DrmManagerClient.OnEventListener {

    /********************************
     *  Constant
     ********************************/
    private static final String LOG_TAG = WallpaperPreviewer.class.getSimpleName();
    
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds the same wait dialog for
     * both, but separate ids let the loading and saving dialogs be shown and removed
     * independently.
     */
    private static final int DIALOG_PROGRESS = 1000;
    private static final int DIALOG_WAITING_SAVING = 2000; 
    
    // orientation=2
    // landscape: 横长
    private static final int ORIENTATION_LANDSCAPE = Configuration.ORIENTATION_LANDSCAPE; 
    // orientation=1
    // portrait: 直长
    private static final int ORIENTATION_PORTRAIT = Configuration.ORIENTATION_PORTRAIT;
     
    
    // Activity Lifecycle
    private static final short INVALID      = 0;
    /**
     * Only these three states are ever assigned to mActivityState. ON_STOP is set in onDestroy,
     * not onStop, so the load and update runnables bail out only once the activity is being
     * destroyed.
     */
    private static final short ON_PAUSE     = 3;
    private static final short ON_STOP      = 4;
    private static final short ON_RESUME    = 5;
    
    /********************************
    *  Members
    ********************************/
    
    // Activity Lifecycle
    private short mActivityState = ON_PAUSE; 
    
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so it
     * posts to the main looper and mLoadBitmapRunnable runs on the UI thread after onCreate
     * returns.
     */
    private Handler     mHandler = new Handler();
    private HtcFooter   mFooter = null;
    private StaticImageView     mImageView = null; // View to display wallpaper
    
    private Bitmap      mBitmap = null; // (must) not being null, when Saver is running. Otherwise, saved wallpaper is an empty image.
    /**
     * Content URI from the launching intent. mTargetPath is the file path the media store reports
     * for it; the load runnable fills it in, and the DRM calls need it.
     */
    private Uri         mTargetUri;
    private String      mTargetPath;
    private BitmapUpdater mBitmapUpdater;
    
    /**
     * MIME type from the intent, passed unchanged to PEUtils.setWallPaper.
     */
    private String      mType;
    
    // For create, keep landacape/portrait status.
    private int mOrientation = INVALID;

    // Data passed with every DRM content request
    public static final byte[] DRM_ALLOW_COMBINE_DELIVERY = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0
    };
    
    //ProcessedData를 저장
    private TemplateDataSaver mImageDataSaver = null;
    // Number of chunked DRM content requests
    private long mDrmRequestTimes = 0L;
    
    /**
     * Mutable holder for the decrypted bytes received so far. onEvent replaces the array with a
     * longer copy for each chunk instead of growing it in place, and release clears it.
     */
    private static class TemplateDataSaver {
        private byte[] data;
        
        public TemplateDataSaver() {
            setData(null);
        }
        
        public void setData(byte[] data) {
            this.data = data;
        }
        
        public byte[] getData() {
            return data;
        }
    }
    
    /**
     * Loads mBitmap only when it is still null. If the URI has no path in the media store, or
     * display rights are not valid, the runnable only logs; mBitmap stays null, so onOk returns
     * without saving.
     */
    private Runnable mLoadBitmapRunnable = new Runnable() {

        @Override
        public void run() {
            // ON_STOP means onDestroy has started and release may have nulled the views and the
            // DRM client, so nothing below may run.
            if (mActivityState == ON_STOP) {
                return;
            }
            
            // The progress dialog is shown only while the activity is resumed; a paused activity
            // skips it.
            if (mActivityState == ON_RESUME ) {
                showDialog(DIALOG_PROGRESS);
            }

            if (mBitmap == null) {
                ContentResolver resolver = getContentResolver();

                // Queries the DATA column, which holds the file path. A null cursor or an empty
                // result leaves mTargetPath null, and the runnable ends at the log at the bottom.
                Cursor c = resolver.query(mTargetUri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        mTargetPath = c.getString(0);
                    }
                    c.close();
                }

                if (mTargetPath != null) {

                    // DRM files are not decoded from the stream. Their plaintext is requested from
                    // the DRM framework instead and arrives in onEvent.
                    if (drmClient.canHandle(mTargetPath, "application/x-android-drm-fl")) {

                        // Files of 1MB or more are requested in 512KB chunks
                        long lFileSize = new File(mTargetPath).length();
                        Log.d(LOG_TAG,"drm file size = "+lFileSize);
                        // Files of at least 1 MiB are split into 512 KiB requests, rounding up.
                        // Example: 1,300,000 bytes gives 1,300,000 / 524,288 = 2 with remainder
                        // 251,424, so 3 requests. Anything under 1,048,576 bytes leaves
                        // mDrmRequestTimes at its initial 0 and uses one unchunked request.
                        if (lFileSize >= 1*1024*1024) {
                            mDrmRequestTimes = lFileSize/(512*1024);
                            if (lFileSize%(512*1024)>0) {
                                mDrmRequestTimes = mDrmRequestTimes+1;
                            }
                            
                        }
                        Log.d(LOG_TAG,"drm file mDrmRequestTimes = "+mDrmRequestTimes);
                        
                        // A fresh holder, so onEvent starts appending to an empty buffer for this
                        // load.
                        mImageDataSaver = new TemplateDataSaver();

                        Log.v(LOG_TAG,"drm can handle");

                        // Requests are sent only if display rights are currently valid.
                        if (DrmStore.RightsStatus.RIGHTS_VALID == drmClient.checkRightsStatus(mTargetPath, DrmStore.Action.DISPLAY )) {
                            
                            // Single request with no Offset, Size or Last keys. onEvent reads the
                            // missing Last as false and still decodes, because mDrmRequestTimes is
                            // 0.
                            if (mDrmRequestTimes<=0) {
                                DrmInfo drmInfo = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_PROGRESS_INFO, DRM_ALLOW_COMBINE_DELIVERY,
                                        "application/vnd.oma.drm.message");
                                
                                drmInfo.put("ReqisterPlaybackPath", mTargetPath);
                                drmInfo.put("Path", mTargetPath);
                                drmInfo.put("Action", String.valueOf(DrmStore.Action.DISPLAY));
                                Log.v(LOG_TAG, "processDrmInfo path = " + mTargetPath);
                                drmClient.processDrmInfo(drmInfo);
                            }
                            else {
                                // i counts down from mDrmRequestTimes to 1, so mDrmRequestTimes -
                                // i is the zero-based chunk index.
                                for (long i=mDrmRequestTimes ;i>0 ;i-- ) {
                                    // Continuing the 3-request example, the offsets are 0, 524,288
                                    // and 1,048,576.
                                    long lofSet = ((mDrmRequestTimes-i))*512*1024;
                                    
                                    long retrieve_length = 0;
                                    
                                    // Every chunk but the last is 512 KiB; the last takes the
                                    // remainder, which is 251,424 bytes in the example.
                                    long lleftsize = lFileSize - lofSet;
                                    if (lleftsize>=512*1024) {
                                        retrieve_length = 512*1024;
                                    }
                                    else {
                                        retrieve_length = lleftsize;
                                    }
                                    
                                    boolean is_last = false;
                                    // Last is true only on the final request (i == 1). onEvent
                                    // waits for it before decoding the joined bytes, and it
                                    // appends in arrival order, so the chunks must come back in
                                    // request order for the image to decode.
                                    if (i==1) {
                                        is_last = true;
                                    }
                                    Log.v(LOG_TAG,"getDrmImageContent : offset : "+lofSet);
                                    Log.v(LOG_TAG,"getDrmImageContent : retrieve_length : "+retrieve_length);
                                    DrmInfo drmInfo = new DrmInfo(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_PROGRESS_INFO, DRM_ALLOW_COMBINE_DELIVERY,
                                            "application/vnd.oma.drm.message");
                                    drmInfo.put("Path", mTargetPath);
                                    drmInfo.put("ReqisterPlaybackPath", mTargetPath);
                                    
                                    drmInfo.put("Offset",   String.valueOf(lofSet));
                                    drmInfo.put("Size",   String.valueOf(retrieve_length));
                                    // Stored as a Boolean object, which onEvent casts back.
                                    drmInfo.put("Last",   is_last);
    
                                    drmClient.processDrmInfo(drmInfo);
                                }
                            }
                            
    
                        } else {
                            Log.v(LOG_TAG,"right is not valild");
                        }
                    } else { // Not DRM
                        Log.v(LOG_TAG,"drm cannot handle");
                        try {
                            // Non-DRM content is decoded straight from the content resolver; any
                            // failure is logged and leaves mBitmap null.
                            InputStream is = resolver.openInputStream(mTargetUri);
                            mBitmap = BitmapFactory.decodeStream(is);
                            is.close(); // close inputstream
                        } catch (FileNotFoundException e) {
                            Log.e(LOG_TAG, "decode fail, FileNotFoundException = " + e.getMessage());
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "decode fail, IOException = " + e.getMessage());
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "decode fail, Exception = " + e.getMessage());
                        }
                        
                        // A null bitmap here means opening or decoding failed, so the activity
                        // finishes instead of showing an empty preview.
                        if (mBitmap == null) {
                            Log.e(LOG_TAG, "[mLoadBitmapRunnable][run] Unable to get thumb bitmap, go finish...");
                            finish();
                        }
                        else {
                            // Scaling updates the image view, so it goes through runOnUiThread.
                            // Since this runnable already runs on the UI thread via mHandler,
                            // runOnUiThread executes it immediately.
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    scaleBitmapAndSetToImageView();
                                }
                            });
                        }
                        
                    }
                } else {
                    Log.v(LOG_TAG, "mTargetPath = null");
                }
            }
        }
    };

    /********************************
    *  start override functions....
    *********************************/

    @Override
    public void onCreate(Bundle icicle) {
        // requestWindowFeature must come before setContentView, otherwise the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(icicle);
        
        
        this.setContentView(R.layout.specific_enhancer_cropimage);
        
        // Remove unused image view
        CropImage.CropImageView cropiv = (CropImage.CropImageView)findViewById(R.id.image);
        // The layout also holds a crop view that is not used here; it is hidden so only the
        // preview view shows.
        if (cropiv != null) {
            cropiv.setVisibility(View.GONE);
        }
        
        mImageView = (StaticImageView)findViewById(R.id.imageView);
        mImageView.setVisibility(View.VISIBLE);

        // Get original image uri from intent
        Intent intent = getIntent();
        mTargetUri = intent.getData();
        mType = intent.getType();
        mTargetPath = null;
        
        // The client must exist and have this activity as its listener before the load runnable
        // runs, since that runnable's processDrmInfo calls report back through onEvent.
        drmClient = new DrmManagerClient(this);
        drmClient.setOnEventListener(this);
        
        HtcFooterButton btn = (HtcFooterButton) findViewById(R.id.crop_done_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onOk();
            }
        });
        
        btn = (HtcFooterButton) findViewById(R.id.crop_cancel_btn);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Finish the activity when media is unmounted
        setupReceiver();
        
        mFooter = (HtcFooter) findViewById(R.id.footer_crop);
        mFooter.setBackgroundStyleMode(8);
        mFooter.ReverseLandScapeSequence(true);
        
        // Footer placement depends on orientation, so it is applied here and again on each
        // configuration change. The bitmap load is then posted so that it runs after onCreate
        // returns.
        mOrientation = this.getResources().getConfiguration().orientation;
        relayout(mOrientation);
        
        // Start loading bitmap...
        mHandler.post(mLoadBitmapRunnable);
    }

    @Override
    protected void onPause() {
        // Flag activity state is onPause.
        mActivityState = ON_PAUSE;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityState = ON_RESUME;
    }

    @Override
    protected void onDestroy() {
        // ON_STOP is set before release so that any runnable still getting to run returns early
        // instead of using fields that release nulls.
        Log.d(LOG_TAG, "[onDestroy]");
        
        // Flag activity state is onStop, to avoid threads doing when activity leave background.
        mActivityState = ON_STOP;
        
        // Release all resources
        release();
        super.onDestroy();
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_PROGRESS:
        case DIALOG_WAITING_SAVING:
            // A cancelable wait dialog serves both ids. showDialog caches it per id until
            // removeDialog is called.
            dialog = HtcProgressDialog.show(this, null, this.getResources().getString(R.string.enhancer_comm_va_wait), true, true);
            break;
        default:
            dialog = super.onCreateDialog(id, args);
            break;
        }
        return dialog;
    }

    /********************************
    *  Internal work functions....
    *********************************/

    private void release() {
        // Remove data from ImageDataSaver
    	if (mImageDataSaver != null) {
    		mImageDataSaver.setData(null);	
    	}
            
        // Remove Broadcast Receriver
        try {
            // unregisterReceiver throws when the receiver is already removed, which happens after
            // onReceive unregisters it on unmount, so the exception is caught and logged.
            unregisterReceiver(mReceiver);
        } catch (Exception e) {
            Log.e(LOG_TAG, "[release] Exception: " + e);
        }
        
        // Remove all callbacks and messages
        mHandler.removeCallbacks(mLoadBitmapRunnable);
        // removeCallbacks matches by reference, so the runnables are removed before their fields
        // are nulled.
        mHandler.removeCallbacks(mBitmapUpdater);
        mLoadBitmapRunnable = null;
        mBitmapUpdater = null;

        if (mImageView != null) {
        	mImageView.forceRecycleBitmaps();
            mImageView = null;
        }
        
        if (mImageView != null) {
            mImageView.setImageBitmap(null);
            mImageView = null;
        }

        // Recycling frees the full-size pixel memory immediately; bitmaps that are already
        // recycled are skipped.
        if (mBitmap != null) {
            if (!mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            mBitmap = null;
        }

        // Dismisses and drops the cached dialogs so they do not outlive the activity.
        removeDialog(DIALOG_PROGRESS);
        removeDialog(DIALOG_WAITING_SAVING);

        // The listener is cleared before the client is released, so no further onEvent calls reach
        // this activity after its fields are nulled.
        if (drmClient != null) {
            drmClient.setOnEventListener(null);
            drmClient.release();
            drmClient = null;
        }
    }
    
    /************************************************************
     * Media unmount finishes the activity: add
     * intent filter Intent.ACTION_MEDIA_UNMOUNTED
     ************************************************************/
    private void setupReceiver() {
        // Media broadcasts carry a file: URI for the mount point, and a filter with no data scheme
        // would not match intents that carry data.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addDataScheme("file");
        registerReceiver(mReceiver, intentFilter);
    }
    
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(LOG_TAG, "[onReceive] Actioin received: " + intent.getAction());
            
            // DeviceStorageManager decides whether this broadcast counts as a storage disconnect;
            // other broadcasts are ignored.
            if (DeviceStorageManager.isStorageDisconnected(intent)) {
                // check if there is  sdcard unmount
                try {
                    // The receiver unregisters itself so that a second broadcast cannot finish the
                    // activity again; release later tolerates the receiver already being gone.
                    unregisterReceiver(mReceiver);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "[onReceive] Exception: " + e);
                }
                
                // finish Wallpaper Previewer 
                if (!WallpaperPreviewer.this.isFinishing()) {
                    finish();
                    Log.d(LOG_TAG, "[onReceive] Activity is finishing...");
                }
            }
        }
    };
    
    /**
     * Does nothing until a bitmap has loaded. The wait dialog is skipped if the activity is
     * finishing, and saving runs on the Saver thread rather than the UI thread.
     */
    private void onOk() {
        if (mBitmap == null) {
            return;
        }
        if (!isFinishing()) {
            showDialog(DIALOG_WAITING_SAVING);
        }
        Thread save_worker = new Saver();
        save_worker.start();
    }

    /**
     * Sets RESULT_OK on success or RESULT_CANCELED on IOException, then finishes in both cases;
     * the wait dialog is removed by release during onDestroy.
     */
    private class Saver extends Thread {
        public Saver() {
            setName("WallpaperSaver");
        }

        @Override
        public void run() {
            try {
                PEUtils.setWallPaper(WallpaperPreviewer.this, mBitmap, mType);
                setResult(RESULT_OK);
            } catch (IOException e) {
                Log.e(LOG_TAG, "[Saver][run] Failed to set wallpaper.", e);
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    }
    
    
    public static class StaticImageView extends ImageViewTouchBase {

        public StaticImageView(Context c) {
            super(c);
        }

        public StaticImageView(Context c, AttributeSet a) {
            super(c,a);
        }
        
        /* Handle orientation change */
        @Override 
        protected void onLayout(boolean changed,int left,int top,int right,int bottom) {
            // After each layout, including one caused by rotation, the displayed bitmap is set
            // again with a reset base so it is re-fitted to the new bounds. mBitmapDisplayed and
            // mBitmapIsThumbnail are inherited state.
            super.onLayout(changed,left,top,right,bottom);  
            if (mBitmapDisplayed != null) {
                setImageBitmapResetBase(mBitmapDisplayed, true, mBitmapIsThumbnail);
            }
        }  
            
    }
    
    /**
     * Swaps in mNewBitmap, centres an unzoomed view and removes the progress dialog; it returns at
     * once if onDestroy has begun.
     */
    private class BitmapUpdater implements Runnable {

        private Bitmap mNewBitmap;

        @Override
        public void run() {
            // Quit, if thread is stopping.
            if (mActivityState == ON_STOP) {
                return;
            }
            
            // The identity check avoids resetting the view when the same bitmap or no bitmap is
            // supplied.
            if (mNewBitmap != mBitmap && mNewBitmap != null) {
                mBitmap = mNewBitmap;
                mImageView.setImageBitmapResetBase(mBitmap, true, false);
            }

            // A scale of 1 means the view sits at its base fit, so the image is centred; a zoomed
            // view keeps its position.
            if (mImageView.getScale() == 1F) {
                mImageView.center(true, true, false);
            }

            removeDialog(DIALOG_PROGRESS);
        }
    };
    
    
    /*******************************************************
     * Setup menu footer button in action bar.
     * In our case, do nothing.
     *******************************************************/ 
    @Override
    protected void setupActionBarInternal(ActionBarContainer gfs) {
        // Not implemented.
    }


    /**
     * Rights-acquisition progress events carry the decrypted image bytes, while registration,
     * unregistration and other types return without action. Each non-empty chunk is appended to
     * mImageDataSaver, and when the final chunk arrives, or for a single unchunked request, the
     * joined bytes are decoded into mBitmap.
     */
    @Override
    public void onEvent(DrmManagerClient client, DrmEvent event) {
        DrmInfoStatus status = (DrmInfoStatus) event.getAttribute(DrmEvent.DRM_INFO_STATUS_OBJECT);
        DrmInfo info = (DrmInfo) event.getAttribute(DrmEvent.DRM_INFO_OBJECT);
        Log.v(LOG_TAG,"onEvent info Path  = " + info.get("Path")+" ;info getMimeType =  " + info.getMimeType()+" ; data lentgh = " + info.getData().length);

        Log.v(LOG_TAG,"onEvent status.infoType = " + status.infoType + " ; status.mimeType = " + status.mimeType + " ; status.infoType = " + status.infoType);

        switch (status.infoType) {
        case DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_PROGRESS_INFO:
            ProcessedData pdata = status.data;
            
            // Missing or empty processed data adds nothing and does not trigger decoding, even for
            // the last request.
            if (pdata != null && pdata.getData() != null && pdata.getData().length>0) {
                // Append the received chunk to the data collected so far
                byte[] original =mImageDataSaver.getData();
                byte[] currentbyte =pdata.getData();
                // ByteArrayBuffer grows as needed, so 16 only sizes the first allocation. Old and
                // new bytes are copied into one new array; for example, 1,048,576 bytes held plus
                // the 251,424-byte final chunk gives 1,300,000.
                ByteArrayBuffer buffer= new ByteArrayBuffer(16);
                buffer.clear();
                if (null!=original) {
                    buffer.append(original, 0, original.length);
                }
                if (null!=currentbyte) {
                    buffer.append(currentbyte, 0, currentbyte.length);
                }
                mImageDataSaver.setData(buffer.toByteArray());

                boolean is_last = false;
                // The single-request path never puts Last, so a null entry reads as false.
                if (info.get("Last") ==null) {
                    is_last = false;
                }
                else
                {
                    is_last = (Boolean) info.get("Last");
                }
                Log.d(LOG_TAG,"onEvent islast = "+is_last);
                
                Log.d(LOG_TAG,"onEvent mDrmRequestTimes = "+mDrmRequestTimes);
                // clear only resets this local buffer; the bytes live on in mImageDataSaver.
                // Decoding happens on the Last chunk, or on any chunk when mDrmRequestTimes is 0.
                buffer.clear();
                // Decode once all data has been received
                if (is_last || mDrmRequestTimes==0) {
                    byte[] data =mImageDataSaver.getData();
                    if (data!= null && data.length>0 ) {
                        Log.v(LOG_TAG,"data.length = " + data.length);

                        InputStream is = null;
                        try {
                            is = new ByteArrayInputStream(data);
                             // The decoded bitmap becomes mBitmap for both the preview and saving;
                             // scaling is handed to the UI thread because it updates the image
                             // view.
                             mBitmap = BitmapFactory.decodeStream(is);
                             if (mBitmap!= null)
                              {
                                 runOnUiThread(new Runnable() {
                                     @Override
                                     public void run() {
                                         scaleBitmapAndSetToImageView();
                                     }
                                 });
                              }
                             else
                             {
                                 Log.e(LOG_TAG,"image could not be decode ");
                                 // Bytes that do not decode to an image end the activity.
                                 finish();
                             }
                             
                            }
                            catch (Exception e) {
                                Log.e(LOG_TAG,"Exception = " + e);
                            }
                            finally {
                                if (is!=null) {
                                    try {
                                        is.close();
                                    } catch (IOException e) {
                                        Log.e(LOG_TAG,"IOException = " + e);
                                    } // close inputstream
                                }
                            }
                    }
                    else
                    {
                        Log.v(LOG_TAG,"data== null");
                        // No collected bytes at decode time also ends the activity.
                        finish();
                    }
                }
            }
            break;
        // These types fall through to default and are ignored.
        case DrmInfoRequest.TYPE_REGISTRATION_INFO:
        case DrmInfoRequest.TYPE_UNREGISTRATION_INFO:
        default:
            return;
        }
    }
    
    /**
     * Created in onCreate and nulled in release; the load runnable calls it only between those
     * points.
     */
    private DrmManagerClient drmClient;
    
    /**
     * Must run on the UI thread with mBitmap non-null. ImageBufferController computes a shrink
     * ratio from the image and screen sizes. At 1 the bitmap is shown as is; otherwise a scaled
     * copy is shown while mBitmap keeps the full-size image for saving.
     */
    public void scaleBitmapAndSetToImageView() {
        int nScreenWidth  = getResources().getDisplayMetrics().widthPixels;
        int nScreenHeight = getResources().getDisplayMetrics().heightPixels;
        
        int mOriginalImageWidth  = mBitmap.getWidth();
        int mOriginalImageHeight = mBitmap.getHeight();

        float shrinkRatio = ImageBufferController.calcShrinkRatioForPreview(mOriginalImageWidth, mOriginalImageHeight, nScreenWidth, nScreenHeight);
        if (shrinkRatio == 1f) // no scaling needed!
        {
            mImageView.setImageBitmapResetBase(mBitmap, true, true);
        } 
        else 
        {
            // Dividing by the ratio shrinks both sides equally and the int cast truncates. For
            // example, 4000x3000 with a ratio of 2.5 gives 1600x1200.
            int resizeW = (int) (mOriginalImageWidth / shrinkRatio);
            int resizeH = (int) (mOriginalImageHeight / shrinkRatio);
            // create scale bitmap!!
            Bitmap bitmapScaler = Bitmap.createScaledBitmap(
                mBitmap,
                resizeW,
                resizeH,
                true
            );
            
            mImageView.setImageBitmapResetBase(bitmapScaler, true, true);
        }
        // As in BitmapUpdater, only an unzoomed view is centred. The progress dialog from the load
        // runnable is removed once the image is shown.
        if (mImageView.getScale() == 1F) {
            mImageView.center(true, true, false);
        }
        removeDialog(DIALOG_PROGRESS);
    }
    
    /**
     * Called only when the activity handles the change itself instead of being recreated; it moves
     * the footer for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        mOrientation = config.orientation;
        relayout(mOrientation);
    }
    
    /**
     * Landscape puts the footer as a full-height column on the right edge, and portrait as a
     * full-width row at the bottom. Any other orientation value leaves the current layout params
     * untouched.
     */
    private void relayout(int orientation) {
        // Re-layout footer
        if (orientation == ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams params_footer = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
            
            params_footer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mFooter.setLayoutParams(params_footer);
        } else if (orientation == ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams params_footer = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params_footer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mFooter.setLayoutParams(params_footer);
        }
    }
}
