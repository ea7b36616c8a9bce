package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.processor.BaseProcessor;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.widget.IImageAnimateListener;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport
{
    /**
     * Set to true once the user confirms a DRM item, which hides the DRM file name bar.
     */
    private boolean mDrmDecoded;

    private OnItemClickListener mOnItemClickListener;
    
    private Uri[] mUrisForNFC;

    /**
     * Stays null until the background load returns at least one plugin.
     */
    private ArrayList<PagerTabSpecWrapper> mPluginList;

    /**
     * Static, holding the context only weakly, so a pending task keeps neither this scene nor its
     * activity alive.
     */
    private static class GetPluginListTask extends AsyncTask<Void, Void, ArrayList<PagerTabSpecWrapper>>
    {
        private IAsyncTaskCallBack<ArrayList<PagerTabSpecWrapper>> mCallBack = null;
        private WeakReference<Context> mContextRef;
        
        public GetPluginListTask(Context context, IAsyncTaskCallBack<ArrayList<PagerTabSpecWrapper>> callBack)
        {
            mContextRef = new WeakReference<Context>(context);
            mCallBack = callBack;
        }

        @Override
        protected void onPreExecute()
        {
            if(mCallBack!= null)
            {
                mCallBack.onPreExecute();
            }
        }

        @Override
        protected ArrayList<PagerTabSpecWrapper> doInBackground(Void... arg0)
        {
            ArrayList<PagerTabSpecWrapper> allPlugin = null;
            // Yields null when the task is cancelled or the context has been collected.
            if(!isCancelled() && mContextRef != null)
            {
                Context context = mContextRef.get();
                if(context != null)
                {
                    allPlugin = PhotoSuitPluginHelper.getAllPlugins(context);
                    prepareControlID(allPlugin);
                }
            }
            return allPlugin;
        }

        @Override
        protected void onPostExecute(ArrayList<PagerTabSpecWrapper> list)
        {
            if(Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onPostExecute");
            if(mCallBack != null)
                mCallBack.onPostExecute(list);    
        }

        @Override
        protected void onCancelled()
        {
            if(Constants.DEBUG)
                Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onCancelled");
            if(mCallBack != null)
                mCallBack.onCancelled();
        }

        // Photo Enhancer gets the fixed control ID 300, the other plugins get 301 up to 400.
        private void prepareControlID(ArrayList<PagerTabSpecWrapper> list)
        {
            int count = 0;
            if(null == list || 0 == list.size())
            {
                Log.d("SceneLocalPhotoFullscreen", "[prepareControlID]: empty list");
                return;
            }
            
            for(PagerTabSpecWrapper item : list)
            {
                String packageName = null;
                String className = null;
                // A null entry is skipped without using an ID slot.
                if(null == item)
                    continue;

                packageName = item.getPackageName();
                className = item.getClassName();

                if(PhotoSuitPluginHelper.isPhotoEhancer(packageName, className))
                {
                    item.setControlID(300);
                    continue;
                }

                count++;
                // At most 100 plugins other than Photo Enhancer get an ID, 301 to 400. The 101st
                // ends the loop, and it and every later item keep the control ID they already had.
                // Photo Enhancer uses no slot: for [A, Enhancer, B], A gets 301, Enhancer 300 and
                // B 302.
                if(count + 300 <= 400)
                {
                    item.setControlID(300 + count);
                }
                else
                {
                    Log.w("SceneLocalPhotoFullscreen", "[prepareControlID]: plugin list count > plugin reserve buffer count, return. plugin info:"
                            + packageName + " " + className);
                    break;
                }
            }
        }
    }

    private class GetPluginListCallBack implements IAsyncTaskCallBack<ArrayList<PagerTabSpecWrapper>>
    {
        public void onPostExecute(ArrayList<PagerTabSpecWrapper> pluginList)
        {
            // A null or empty result leaves the previous plugin list in place. The control bars
            // are rebuilt only when the list changes.
            if(null != pluginList && pluginList.size() > 0)
            {
                mPluginList = pluginList;
                invalidateControlBars();
            }
            else
            {
                Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: no plugins available");
            }
        }

        public void onPreExecute()
        {
        }

        public void onCancelled()
        {
        }
    }

    private class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener
    {
        @Override
        public void handleKeyEventIHT(int keyCode)
        {
            boolean bIsMediaNull;

            // Up or down on the D-pad only shows hidden control bars. Nothing happens when the
            // bars are already showing or the selected item is null.
            if((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && mSceneControl != null && mMainView != null && mAdapter != null)
            {
                GalleryMedia item = ((MediaListAdapter)mAdapter).getItem(((FullFilmView)mMainView).getSelectedItemPosition());
                bIsMediaNull = (item == null);
                if(!bIsMediaNull)
                {
                    // Drops any pending 20028 message before the bars are toggled.
                    onRemoveMessage(20028);
                    if(!isControlBarShowing())
                    {
                        // Focus is sent down into the 3D view only for items that are not Zoe.
                        if(!item.isZoe() && mSceneControl instanceof SunnyContainerView)
                            ((SunnyContainerView)mSceneControl).set3DViewNextFocus(View.FOCUS_DOWN, -1);
                        toggleControlBarsVisibility();
                    }
                }
            }
        }

        public void onKeyEventClickIRT(int keyCode, int position)
        {
            // Center or Enter on an item plays or launches it.
            if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            {
                playOrLaunchMedia(position, true);
            }
        }

    }

    private void gotoCreator(Uri imageUri, String mime,
    PagerTabSpecWrapper spec, Bundle collectionBundle , int degreesRotated)
    {
        if(null == imageUri || null == mime || null == spec || null == collectionBundle )
        {
            Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: parameter is null. Skip");
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: activity is null. Skip");
			return;
		}
        
        // The plugin receives the URI converted by MediaProviderHelper.convertToMPUri, not the URI
        // the scene holds.
        Uri mpImageUri = MediaProviderHelper.convertToMPUri(imageUri, mime);
        Intent launchIntent = PhotoSuitPluginHelper.createIntent(spec, mpImageUri, mime, null);
        Bundle pickerExtras = new Bundle(1);
        pickerExtras.putBoolean("key_request_native_uri", true);
        launchIntent.putExtra("key_gallery_extras", pickerExtras);
        launchIntent.putExtra("key_picker_action", "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM");

        if(null != collectionBundle )
            launchIntent.putExtra("key_bundle_collection", collectionBundle );

        
        // Collect User profiling information
        UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.CREATE_VIEW, spec.getClassName());

        try
        {
            // Photo Enhancer is started for a result with request code 32520 and also gets the
            // rotation and the caller's package. Other plugins are started plainly, without a
            // result.
            if(PhotoSuitPluginHelper.isPhotoEhancer(spec.getPackageName(), spec.getClassName()))
            {
                launchIntent.putExtra("degree", degreesRotated);
                launchIntent.putExtra("com_htc_photoenhancer_key_caller_package", activity.getPackageName());

                activity.startActivityForResult(launchIntent, 32520);
            }
            else
                activity.startActivity(launchIntent);
        }
        catch(Exception e)
        {
            Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: exception : ", e);
        }
    }

    protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener
    {
        protected String TAG = "ZoeImageProcessorListener";
        int mCommonLocalMenuID = -1; // Use for display menu
        int mControlButtonID = -1; // Use for control bar
        private PagerTabSpecWrapper mSpec = null; // Use for control bar

        public ZoeImageProcessorListener()
        {
        }

        /**
         * Each setter clears the other request first, so only a menu action or a control-bar
         * action is pending, never both.
         */
        public void setCommonLocalMenuID(int id)
        {
            resetParameter();
            mCommonLocalMenuID = id;
        }

        public void setControlButtonIDAndSpec(int id, PagerTabSpecWrapper spec)
        {
            resetParameter();
            mControlButtonID = id;
            mSpec = spec;
        }

        private void resetParameter()
        {
            mCommonLocalMenuID = -1;
            mControlButtonID = -1;
            mSpec = null;
        }

        @Override
        public void OnProcessBegin()
        {
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter!=null)
            {
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessBegin]adapter.unregisterObserver()");
                // The observer stays off until OnProcessEnd, so the list is not refreshed while
                // the processor writes its output.
                adapter.setEnableObserver(false);
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr)
        {
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            // The observer is turned back on before any early return, so a failed or cancelled
            // result never leaves the adapter ignoring changes made while processing ran.
            if(adapter!=null)
            {
                    Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]adapter.registerObserver()");
                    adapter.setEnableObserver(true);
            }
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]+");

            // <1> Get all necesarry information.
            if(null == processorMgr)
            {
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get processor manager");
                resetParameter();
                return;
            }

            ISceneDisplayControl sceneControl = mSceneControl;
            if(sceneControl == null || sceneControl.activityReference() == null)
            {
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get activity");
                resetParameter();
                return;
            }
            Activity activity = sceneControl.activityReference();

            Intent source = processorMgr.getSource();
            if(null == source)
            {
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get source intent");
                resetParameter();
                return;
            }
            
            source.getData();
            source.getType();
           
            // <2> Get result data.
            int resultCode = processorMgr.getResultCode();
            Uri resultMediaUri = null;
            String resultUriString = null;
            String resultMimeType = null;

            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]Result:" + resultCode);
            // Only a result code of 0 triggers the pending action. Any other code just resets it.
            if(resultCode == 0)
            {
                Intent result = processorMgr.getResult();
                
                resultMediaUri = result.getData();
                // When the result carries no data URI, the first EXTRA_STREAM entry is used. Any
                // further entries are ignored.
                if(resultMediaUri == null)
                {
                    ArrayList<Uri> zoeList = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(zoeList != null && zoeList.size() > 0)
                        resultMediaUri = zoeList.get(0);
                }
                resultMimeType = result.getType();
                resultUriString = resultMediaUri == null ? null : resultMediaUri.toString();
                
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result Uri: " + resultUriString);
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result MimeType: " + resultMimeType);

                // point the source intent at the processed result
                source.setDataAndType(resultMediaUri, resultMimeType);
                
                // <3> Do request action.
                if(CommonLocalMenuID.SHARE == mCommonLocalMenuID)
                    MenuManager.doShareSingleMedia(activity, source, resultMediaUri, resultMimeType);
                else if(CommonLocalMenuID.SETAS == mCommonLocalMenuID)
                    MenuManager.doSetAsSingleMedia(activity ,source, resultMediaUri, resultMimeType,false);
                else if(CommonLocalMenuID.PRINT == mCommonLocalMenuID)
                {
                    // Printing needs the URI as a string, so it is skipped when the result gave no
                    // URI.
                    if(null != resultUriString)
                        MenuManager.CallPrintDialog2(activity ,resultUriString, resultMimeType
                                        ,source.getStringExtra("filename"));
                }
                else if (isCreateViewControlButtonID(mControlButtonID))
                {
                    // The rotation comes from the source intent and is 0 when absent. It is passed
                    // on to gotoCreator, which forwards it only to Photo Enhancer.
                    int degree = source.getIntExtra("degree",0);
                    GalleryCollection galleryCollection = adapter.getCollection() ; 
                    Bundle collectionBundle =  null ;
                    if(galleryCollection != null ) collectionBundle = galleryCollection.getExportedBundle();
                    
                    gotoCreator(resultMediaUri, resultMimeType, mSpec , collectionBundle , degree );
                }
            }
            // Every exit path resets the pending request, so a later result cannot rerun an action
            // meant for an earlier one.
            resetParameter();
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]-");
        }

        @Override
        public void OnCancelPirorProcess()
        {
            resetParameter();
        }

        @Override
        public void OnCancelProcessing()
        {
            resetParameter();
        }
    }

    protected class OnlineImageProcessorListener extends ZoeImageProcessorListener
    {
        public OnlineImageProcessorListener()
        {
            super();
            // Behaves exactly like the Zoe listener. Only the log tag differs.
            TAG = "OnlineImageProcessorListener";
        }
    }

    class NfcZoeExtractionProcessListener implements BaseProcessor.OnProcessListener
    {
        @Override
        public void OnProcessBegin()
        {
        }

        @Override
        public void OnProcessEnd(Object result)
        {
            if(result instanceof Intent)
            {
                ArrayList<Uri> zoeList = ((Intent)result).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(zoeList != null && zoeList.size() > 0)
                {
                    // Only the first extracted URI is offered over NFC.
                    Uri resultUri = zoeList.get(0);
                    resultUri = MediaManager.convertURI_MMPtoMP(resultUri);
                    if(resultUri != null)
                    {
                        // only file and content uris can be pushed over NFC
                        String scheme = resultUri.getScheme();
                        if("file".equals(scheme) || "content".equals(scheme))
                        {
                            // The NFC URIs are replaced only when the extraction yields a usable
                            // URI. Otherwise the earlier value stays.
                            mUrisForNFC = new Uri[]{resultUri};
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][OnProcessEnd] uri=" + resultUri);
                        }
                    }
                }
            }
        }
    }
    
    private class ImageAnimationListener implements IImageAnimateListener {
        @Override
        public void onAnimateBegin() {
            onAnimationBegin();
        }
        
        @Override
        public void onAnimateEnd() {
            onAnimationEnd();
        }
        
        @Override
        public void onAnimateEndSwitched() {
            onAnimationSwitched();
        }
    }

    class DrmItemClickListener implements DrmManager.OnDrmItemClickListener {
        @Override
        public boolean onCancel() {
            // Always returns true when the DRM prompt is cancelled.
            return true;
        }
        
        @Override
        public void onDrmItemClick(int type) {
            int position = ((FullFilmView)mMainView).getSelectedItemPosition();
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (adapter != null) {
                GalleryMedia image = adapter.getItem(position);
                if (image != null) {
                    if (image.isDrm()) {
                        if (image.isVideo()) {
                            // A DRM video is handled only when a click listener exists. The click
                            // is then replayed so the now-decoded video opens.
                            if (mOnItemClickListener != null) {
                                mDrmDecoded = true;
                                // The argument is always false here, since mDrmDecoded was just
                                // set true.
                                showDrmFileNameBar(!mDrmDecoded,false);
                                mOnItemClickListener.onItemClick((SView) mMainView, position);
                            }
                        } else {
                            mDrmDecoded = true;
                            // An animated GIF, one with more than one frame, locks the adapter
                            // with 6. Every other DRM image uses 2. For a GIF the item is assumed
                            // to be an ImageManager.DrmMedia.
                            if ("image/gif".equals(image.getMimeType()) && ((ImageManager.DrmMedia) image).getFrameCount() > 1 ) {
                                lockAdapterIHT(6);
                            } else {
                                lockAdapterIHT(2);    
                            }
                            showDrmFileNameBar(!mDrmDecoded,false);
                            ((FullFilmView)mMainView).onMediaItemRefreshIHT(position, 16);
                        }
                    }
                }
            }
        }
    };
    
    private class OnItemTouchedListener implements FullFilmView.OnItemTouchedListener {
        @Override
        public void onItemDown(SView parent, int position) {
            FullFilmView ffv = (FullFilmView)mMainView;
            if ( ffv == null ) {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemDown]main view null");
                return;
            }
            
            // The DRM pressed state is set on touch down only when isDRMPressed confirms it for
            // this position.
            if ( isDRMPressed(position) ) {
                ffv.onDRMPressed(true);
            }
        }

        @Override
        public void onItemUp(SView parent, int position) {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if ( adapter == null ) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]adapter is null");
                return;
            }
            
            GalleryMedia image = adapter.getItem(position);
            if ( image == null ) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]image is null");
                return;
            }
            
            // The pressed state is cleared on release for any DRM item, whether or not it was set
            // on touch down.
            if ( image.isDrm() ) {
                FullFilmView ffv = (FullFilmView)mMainView;
                if ( ffv == null ) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]main view null");
                    return;
                }
                
                ffv.onDRMPressed(false);
            }
        }
    };
    
    private class OnItemClickListener implements FullFilmView.OnItemClickListener
    {
        @Override
        public void onItemClick(SView parent, int position)
        {
            // A tap is handled as a simulated screen touch at that position.
            doSimulateScreenTouched(position, false);
        }
    }
    
    private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener
    {    
        @Override
        public void onScrollStateChanged(FullFilmView view, int scrollState) {
            // The scroll state is posted as message 20303 and handled later, not inside this
            // callback.
            onPostMessage(20303, Integer.valueOf(scrollState), 0);
        }

        @Override
        public void onScroll(FullFilmView view, int currentItemIndex) {
            // The outer-class qualifier is required: this class declares its own onScroll, so an
            // unqualified call would not reach the scene's onScroll(int).
            SceneLocalPhotoFullscreen.this.onScroll(currentItemIndex);
        }
    }

}
