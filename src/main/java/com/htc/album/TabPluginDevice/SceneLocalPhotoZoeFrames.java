/*
 * Shows the frames of a single Zoe capture as a full-screen pager (FullFilmView) with a horizontal
 * thumbnail strip, a centred selection-frame overlay and a footer for saving a frame, sharing and
 * editing. When the adapter is bound, an AdapterZoePhoto goes to the pager and is also wrapped in
 * HorizontalAdapter. HorizontalAdapter decodes strip thumbnails on its own IterationTaskThread and
 * keeps them as soft references keyed by position. Picking a strip item calls setPosition, and
 * pager scroll changes re-select the strip item, so the two stay on mSelectedItem. Zoe share,
 * set-as and print run through ZoeImageProcessorManager, whose listener finishes the action by the
 * menu ID stored before processing began; frame saving runs through a lazily built
 * FileOperationManager. A share target picked in another activity is stored in onActivityResult
 * and only acted on in the next onResume.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.helper.AnimationHelper;
import com.htc.album.helper.DynamicThemeHelper;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationDecodeTask;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.fullfilmview.TileDecoder;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SceneLocalPhotoZoeFrames extends SceneLocalMediaGroupBase {
    private static final String LOG_TAG = "SceneLocalPhotoZoeFrames";
    private final boolean DEBUG = Constants.DEBUG;

    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoZoeFrames";
    }

    /**
     * True when the bound ZoeCollection reports the V2 layout. In that mode every strip cell
     * decodes from adapter item 0 with a per-position frame index instead of from item i, and
     * full-film caching is turned off.
     */
    private boolean mIsZoeV2 = false;
    /**
     * Sets mIsZoeV2 before building the adapter. A collection that is not a ZoeCollection leaves
     * the flag as it was from the previous call. The preparator only exists after onCreateScene,
     * so its cache flag is updated only when this runs after scene creation.
     */
    @Override protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        if (collection instanceof ZoeCollection) {
            ZoeCollection zoeCollection = (ZoeCollection) collection;
            if (zoeCollection.getIsZoeV2()) {
                mIsZoeV2 = true;
            }
            else {
                mIsZoeV2 = false;
            }
        }
        if (mFullFilmViewPreparator != null)
            mFullFilmViewPreparator.setCacheEnabled(!mIsZoeV2);
        return new AdapterZoePhoto(mSceneControl.activityReference(), getHandler(), collection);
    }
    @Override public String adapterIdentity() {
        return "AdapterZoePhoto";
    }
    /**
     * Releases the strip's decode thread before the base class tears the adapter down, so no
     * decode task outlives the adapter it reads from.
     */
    @Override public void onDestroyAdapter() {
        if (mHorizontalAdapter != null) {
            mHorizontalAdapter.release();
        }
        super.onDestroyAdapter();
    }
    
    /**
     * The strip, its overlay and its adapter are created in onCreateScene and onBindAdapter and
     * dropped in onDestroyScene. The two selection drawables are tinted with the theme colour in
     * onBindAdapter.
     */
    private ZoeHorizontalView mHorizontalListView = null;
    private ZoeFrameFrontView mFrontView = null;
    private HorizontalAdapter<IMediaData> mHorizontalAdapter = null;
    private Drawable mSelectedItemColor = null;
    private Drawable mSelectedItemColor2 = null;
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener();
    private OnKeyEventClickListener mOnKeyEventClickListener = new OnKeyEventClickListener();
    private FullscreenZoomListener mFullscreenZoomListener = new FullscreenZoomListener();
    
    /**
     * Builds the pager with a GalleryFullScreenViewItem flagged for this scene, and an image
     * preparator configured through a Bundle of limits. The file cache size is added only when
     * isFileCachable() allows it, and half-size decoding only on full-HD or larger screens. The
     * strip and overlay views are created only if they are still null, so a second call reuses
     * them. Returns null when the scene control or its activity is missing; the caller must cope
     * with a null view.
     */
    @Override
    public FullFilmView onCreateScene() {
        FullFilmView fullfilmview = null;

        if (DEBUG)
            Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onCreateScene] + ");
        if (null != mSceneControl) {
            Activity activity = mSceneControl.activityReference();
            if (null == activity) {
                Log.e(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onCreateScene] -: Activity is null");
                return fullfilmview;
            }
            Context context = activity.getApplicationContext();

            GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
            fsvi.setFromSceneLocalPhotoZoeFrames(true);
            fullfilmview = new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
        	mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);
        	Bundle inValue = new Bundle();
            inValue.putInt("TEXTURE_MAX_COUNT", 36);
            inValue.putInt("CACHE_SET", 12);
            inValue.putInt("FULL_MEM_CAHCE_SIZE", 3);
            if (isFileCachable()) {
                inValue.putInt("FULL_FILE_CAHCE_SIZE", 10);
            }
            inValue.putInt("FULL_FILM_FLAG", 1);
            if (LayoutConstants.isFULLHDOrHigher(context))
                inValue.putBoolean("IS_ENABLE_HALF_PREFER_SIZE", true);
        	mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue,
        	        (SSurfaceViewInitBackgroundCallback) null);
        	mFullFilmViewPreparator.setUpdateListener(fullfilmview);
        	mFullFilmViewPreparator.setIsSceneLocalPhotoZoeFrames(true);
            fullfilmview.setPreparation(mFullFilmViewPreparator);
            
            // A fresh listener replaces the field's initial instance, so the pager and the field
            // always refer to the same object.
            mFullscreenZoomListener = new FullscreenZoomListener();
            fullfilmview.setPanZoomListener(mFullscreenZoomListener);
            fullfilmview.setOnScrollListener(new ViewScrollStateChangedListener());
            fullfilmview.setOnItemClickListener(mOnItemClickListener);
            fullfilmview.setOnKeyEventClickListener(mOnKeyEventClickListener);
            
            if (mHorizontalListView == null) {
                mHorizontalListView = new ZoeHorizontalView(activity);
                mHorizontalListView.setVerticalFadingEdgeEnabled(false);
                mHorizontalListView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));
                // The strip reports selection through mFrameItemSelectedListener. With
                // callback-during-fling disabled, the pager is only moved once a fling settles,
                // not for every item passed.
                mHorizontalListView.setOnItemSelectedListener(mFrameItemSelectedListener);
                mHorizontalListView.setCallbackDuringFling(false);
                mHorizontalListView.setVerticalScrollBarEnabled(false);
                mHorizontalListView.setHorizontalScrollBarEnabled(false);
            }        
            
            if (mFrontView == null) {
                mFrontView = new ZoeFrameFrontView(activity);
                mFrontView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT));                
            }
            
            if (DEBUG)
                Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onCreateScene] - ");
        }
        return fullfilmview;
    }
    
    /**
     * Undoes what onPause did, in reverse: decoding is resumed only if the strip is visible, the
     * tile decoder is re-validated and the preparator resumed. startShare runs last, so a share
     * target stored by onActivityResult (request 34819) is handled once the views are live again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mHorizontalAdapter != null && mHorizontalListView.getVisibility() == View.VISIBLE) {
            mHorizontalAdapter.enableThumbnailDecode(true);
        }
        if (mMainView != null) {
            TileDecoder tileDecoder = mMainView.getTileDecoder();
            if (tileDecoder != null)
                tileDecoder.setValid(true);
            mMainView.resumePreparator(true);
            // On full-HD or larger screens a message carrying the current pager position is
            // posted, so work keyed to that item runs after resume.
            if(LayoutConstants.isFULLHDOrHigher(mMainView.getContext()))
                onPostMessage(20045,
                        mMainView.getSelectedItemPosition(), 0);
        }
        startShare();
    }
    
    /**
     * Frees GPU textures, the region decoder and tile textures, and unzooms a zoomed full-screen
     * image, so the scene holds little memory while paused. Thumbnail decoding is paused only when
     * the strip is visible, which matches the condition in onResume. Cached thumbnails outside the
     * visible range are dropped.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mMainView != null) {
            mMainView.purgeTextureMapsForMemory(true);
            TileDecoder tileDecoder = mMainView.getTileDecoder();
            if (tileDecoder != null) {
                tileDecoder.setValid(false);
                tileDecoder.freeBitmapRegionDecoder();
            }
            mMainView.purgeTileTextures();
            if (mMainView.isFullScreenAndZoomed()) {
                mMainView.unzoomCenter();
            }
        }
        if(mMainView != null)
            mMainView.resumePreparator(false);
        if (mHorizontalAdapter != null) {
            if(mHorizontalListView.getVisibility() == View.VISIBLE)
                mHorizontalAdapter.enableThumbnailDecode(false);
            mHorizontalAdapter.removeInvisibleCache();
        }
    }
    
    /**
     * Detaches the pager listeners and pulls the strip, the overlay and their RelativeLayout
     * container out of whatever parent holds them, then clears the fields. A later onCreateScene
     * and showThumbnailList therefore build and attach fresh views. The listener calls assume
     * mMainView is still set at this point.
     */
    @Override
    public void onDestroyScene() {
        mMainView.setPanZoomListener(null);
        mMainView.setOnScrollListener(null);
        mMainView.setOnItemClickListener(null);
        if (mHorizontalListView != null) {
            ViewGroup parentView = (ViewGroup) mHorizontalListView.getParent();//->mHorizontalListViewParent
            if(null != parentView) {
                parentView.removeView(mHorizontalListView);
            }
            mHorizontalListView = null;
        }
        if(null != mFrontView) {
            ViewGroup parentView = (ViewGroup) mFrontView.getParent();//->mHorizontalListViewParent
            if(null != parentView) {
                parentView.removeView(mFrontView);
            }
            mFrontView = null;
        }
        if(mHorizontalListViewParent != null) {
            ViewGroup parentView = (ViewGroup)mHorizontalListViewParent.getParent();
            if(null != parentView) {
                parentView.removeView(mHorizontalListViewParent);
            }
            mHorizontalListViewParent = null;
        }
        super.onDestroyScene();
    }
    
    /**
     * Each time the scene comes to the front, the footer is rebuilt, the strip is shown and
     * scrolled to mSelectedItem.
     */
    @Override
    public void onSendToForeground(Bundle bundle) {
        super.onSendToForeground(bundle);
        createFooterBar(1, defaultControlBarOn());
        showThumbnailList(true);
        setSelectionItem();
    }

    /**
     * Binds the adapter only while an activity exists. It starts on the collection's cover frame
     * (getCoverIndex) rather than item 0 and hands that index to the pager. It then builds the
     * strip adapter, tints the selection drawables, and creates the Zoe processor manager with the
     * current fragment. Rendering is held off for 500 ms, with a message posted after the same
     * delay. The orientation stored in mOrientation is what ZoeHorizontalView.onDraw and
     * HorizontalAdapter.getView use to pick portrait or landscape styling.
     */
    @Override
    public void onBindAdapter() {
        super.onBindAdapter();        
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onBindAdapter] count = " + ((MediaListAdapter) mAdapter).getCount());
            mSelectedItem = 0;
            if (mAdapter instanceof AdapterZoePhoto) {
                mSelectedItem = ((AdapterZoePhoto)mAdapter).getCoverIndex();
            }
            mMainView.setMediaListIHT(mAdapter, mSelectedItem);
            mIsBindAdapter = true;
            
            Activity activity = mSceneControl.activityReference();
            Fragment fragment = mSceneControl.mfragmentReference();
            if(fragment==null){
                Log.e(LOG_TAG,"[HTCAlbum][SceneLocalPhotoZoeFrames][onBindAdapter]fragment is null");
            }
            if (DEBUG) {
                Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onBindAdapter]selectedItemIndex = "
                        + mSelectedItem);
            }
            if (DEBUG)
                Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onBindAdapter] - ");
            
            // The strip adapter wraps the same adapter object as the pager, so strip position i
            // and pager position i refer to the same frame.
            mHorizontalAdapter = new HorizontalAdapter<IMediaData>(activity, (MediaListAdapter) mAdapter, mHorizontalListView);
            mHorizontalListView.setAdapter(mHorizontalAdapter);

            //dynamic theme
            mHorizontalListView.setSelection(mSelectedItem);
            Context context = activity.getApplicationContext();
            int nSelectedItemColor = DynamicThemeHelper.getColorForNormalCategory(activity);
            mSelectedItemColor = context.getResources().getDrawable(R.drawable.common_preset_frame_rest);
            mSelectedItemColor.setColorFilter(nSelectedItemColor, PorterDuff.Mode.MULTIPLY);
            mSelectedItemColor2 = context.getResources().getDrawable(R.drawable.common_preset_frame_pressed);
            mSelectedItemColor2.setColorFilter(nSelectedItemColor, PorterDuff.Mode.MULTIPLY);

            mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), fragment, (ObserverAdapter) mAdapter, mZoeImageProcessorListener);

            onRemoveMessage(10020);
            onPostMessage(10024, null, 0);

            RenderThread renderThread = mMainView.getRenderThread();
            if(renderThread != null) {
                renderThread.requestForceDisableRenderingBeforeTimeMillis(500L);
                onPostMessage(5021, null, 500);
            }
            mOrientation = context.getResources().getConfiguration().orientation;
        } else {
            Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onBindAdapter] mSceneControl or activity is null");
        }
    }
    
    /**
     * The Zoe processor manager gets the first chance at a dialog id; the base class is asked only
     * when it does not handle it. onDismissFragmentDialog below uses the same order.
     */
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle bundle) {
        boolean rtn = false;
        if(mZoeImageProcessorManager != null){
            rtn=mZoeImageProcessorManager.onCreateFragmentDialog(id, bundle);
        }
        if(!rtn)
            rtn = super.onCreateFragmentDialog(id, bundle);
        return rtn;
    }

    @Override
    public boolean onDismissFragmentDialog(int id) {
        boolean rtn = false;
        if(mZoeImageProcessorManager != null)
            rtn = mZoeImageProcessorManager.onDismissFragmentDialog(id);
        if (!rtn)
            rtn = super.onDismissFragmentDialog(id);
        return rtn;
    }
    
    /**
     * Marks the adapter unbound and clears the pager's list before releasing the processor
     * manager. This stops the pager from reading the adapter while the base class unbinds it.
     */
    @Override
    public void onUnbindAdapter() {
        if (DEBUG)
            Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onUnbindAdapter] +  ");
        mIsBindAdapter = false;
        if (mMainView != null)
            mMainView.setMediaListIHT(null);
        
        if (mZoeImageProcessorManager != null)
            mZoeImageProcessorManager.release();
        
        
        super.onUnbindAdapter();
        if (DEBUG)
            Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onUnbindAdapter] - ");
    }
    
    /**
     * Refreshes the footer, the options menu and the strip after a data change. The strip's
     * workaround call keeps thumbnails that still belong to visible frames. An empty strip posts
     * the same message that onBack posts. The list data cache is released on a new thread. That
     * thread first blocks until the pager has finished taking the new list, so the cache is not
     * freed while still being read. The view and adapter are captured in finals, so later changes
     * to the fields do not affect that thread.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        
        invalidateControlBars();
        mSceneControl.invalidateOptionsMenu();
    
        mHorizontalAdapter.workaround_ZoeAdapterDataSetChanged();
        if (mHorizontalAdapter.getCount() == 0) {
            onPostMessage(5022, null, 0);
        }

        final FullFilmView view = mMainView;
        final MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        new Thread(new Runnable() {
            @Override
            public void run(){
                Log.i(LOG_TAG, "[notifyDataSetChanged] Start to wait: view: "+String.valueOf(view));
                if ( view != null) {
                     view.checkSetMediaListComplete_block();
                }
                Log.i(LOG_TAG, "[notifyDataSetChanged] Start to release: "+String.valueOf(adapter));
                if ( adapter != null) {
                     adapter.releaseListDataCache();
                }
            }
        }).start();
    }

    /**
     * Both back paths post the same message after the base handling. onActionBackPressedOverride
     * also routes through onBack and returns true, so the action-bar back is treated as consumed
     * here.
     */
    @Override protected void onPostBackPressed() {
        super.onPostBackPressed();
        onPostMessage(5022, null, 0);
    }
    
    public void onBack() {
        Log.d(LOG_TAG, "onBack");
        onPostMessage(5022, null, 0);
    }
    
    /**
     * Falls back to an empty title when the resources cannot be read, so the caller never receives
     * null.
     */
    @Override
    public String onUpdateActionBarTitle() {
        String strHeader = "";
        try {
            strHeader = mSceneControl.activityReference().getResources().getString(R.string.header_bar_zoe_frames);
        } catch (Exception e) {
            Log.e(LOG_TAG, "[onUpdateActionBarTitle] Can not get activity!!");
        }
        return strHeader;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        onBack();
        return true;
    }

    /**
     * Rebuilds the menu from scratch on each prepare, adding set-as (id 7) and print (id 18) only
     * when their bit is clear in the exclusion mask for the current frame. These ids match the
     * switch in onOptionsItemSelected. A simulated touch is then sent for the current position.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menu.clear();
        int position = mMainView.getSelectedItemPosition();
        GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(position);
        GalleryCollection collection = ((MediaListAdapter) mAdapter).getCollection();
        Context context = mSceneControl.activityReference().getApplicationContext();
        int exclusion = makeMoreMenuExclusion(image, collection, context);
        if ((exclusion & 4) == 0) {
            menu.add(0, 7, 0, R.string.footer_bar_setas);
        }
        if ((exclusion & 0x40000) == 0) {
            menu.add(0, 18, 0, R.string.gallery_menu_google_cloud_print);
        }
        doSimulateScreenTouched(position, true);
        return false;
    }

    // Returns a bit mask of hidden menu items: 4 = set as, 0x40000 = print.
    protected int makeMoreMenuExclusion(GalleryMedia image, GalleryCollection collection, Context context) {
        // A null image returns 0, so nothing is hidden. Example: a WMV-DRM video is DRM with
        // drmType forced to 1, so set-as stays allowed but print is excluded. A plain Zoe with a
        // print service installed yields 0. A DRM file whose getDrmType is not 1 gets both bits,
        // 0x40004.
        int exclusion = 0;
        if (image == null) {
            Log.w(LOG_TAG, "[makeMoreMenuExclusion]image is null");
            return exclusion;
        }
        boolean isPureVideo = image.isVideo() && !image.isZoe();
        boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
        ImageManager.DrmMedia drmfile = image.isDrm() ? (ImageManager.DrmMedia) image : null;
        boolean isDRM = image.isDrm() || isWMDrm;
        int drmType;
        if (isWMDrm) {
            drmType = 1;
        } else if (drmfile != null) {
            drmType = drmfile.getDrmType();
        } else {
            drmType = -1;
        }
        boolean isDRMFL = (drmType == 1);
        boolean canShowSetAs = isDRM ? isDRMFL : true;
        // Print needs a non-video or Zoe item that carries no DRM of either kind and has a
        // printable MIME type (or is a Zoe). Even then, the bit is set when no print service
        // exists on the device.
        boolean canShowPrint = !isPureVideo && !image.isDrm() && !isWMDrm
                && (image.isZoe() || PrintUtil.isPrintSupport(image.getMimeType()));
        if (!canShowSetAs) {
            exclusion |= 4;
        }
        if (!canShowPrint) {
            exclusion |= 0x40000;
        } else if (!PrintUtil.isPrintExists(context)) {
            exclusion |= 0x40000;
        }
        return exclusion;
    }

    /**
     * Receives the result of a frame save started by doZoeSaveFrame. Results are ignored once the
     * activity is finishing or gone, because the dialogs below need a live fragment manager.
     */
    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack {
        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE type) {
        }

        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE type, int nResult, Bundle extraData) {
            if (DEBUG)
                Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onFileOPEnd] " + nResult);
            if (null != mSceneControl) {
                Activity context = mSceneControl.activityReference();
                if (context == null || true == context.isFinishing()) {
                    return;
                }
                switch (nResult){
                    // Success.
                    case 427360: {
                        Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onFileOPEnd] File operation success.");
                        MenuManager.showZoeSaveFrameResult(type, context);
                        
                        // When the save was started from onEdit, the new file is opened in the
                        // standard editor as a JPEG. The flag is cleared afterwards on success, so
                        // a later plain save does not open the editor.
                        if (mIsSaveFrameForEdit && mFileOPMgr != null) {
                            String resultUri = mFileOPMgr.getSelectedItemUri();
                            if (resultUri != null)
                                MenuManager.launchStandardEdit(context, Uri.parse(resultUri), "image/jpeg");
                        }
                        mIsSaveFrameForEdit = false;
                        
                        // Flags the scene bundle so the list is reloaded and the newly saved frame
                        // appears.
                        if (null != mSceneBundle)
                            mSceneBundle.putBoolean("need_reload_list", true);
                    } break;

                    case 427361: {
                        // This result first rescans the files listed in extraData before
                        // reporting, while the next result only shows the error dialog.
                        FileOperationHelper.scanErrorFiles(context, extraData, null);
                        HtcDialogManager.DLG_MESSAGE dialog = mFileOPMgr.createFileOperationErrorDialog(context, nResult, type);
                        dialog.show(context.getFragmentManager(), "SceneLocalPhotoZoeFrames");
                    }
                        break;

                    case 427362: {
                        HtcDialogManager.DLG_MESSAGE dialog = mFileOPMgr.createFileOperationErrorDialog(context, nResult, type);
                        dialog.show(context.getFragmentManager(), "SceneLocalPhotoZoeFrames");
                    }
                        break;

                    // Cancelled.
                    case 427365: {
                        Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][onFileOPEnd] File operation cancelled.");
                    }
                        break;

                    default:
                        break;
                }
            }
        }
    }
    
    private Intent mShareData = null;
    /**
     * Drives the pager from the strip. setPosition is skipped when no activity exists, because it
     * acts on the scene views.
     */
    private AdapterView.OnItemSelectedListener mFrameItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // when the selected item is the same as original, skip setPosition
            if (position != mSelectedItem
                    && mSceneControl != null && mSceneControl.activityReference() != null) {
                setPosition(position);
            }
        }
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * The thumbnail strip, a Gallery with no spacing and full alpha on unselected items. It paints
     * its own background according to the stored orientation.
     */
    public class ZoeHorizontalView extends Gallery {
        private Context mContext = null;
        private NinePatchDrawable npDivider = null;
        private NinePatchDrawable npBgLandscape = null;
        private int horizontalListViewPadding = 0;
        
        public ZoeHorizontalView(Context context) {
            super(context);
            
             mContext = context;
            if (null != mContext && null != mContext.getResources()) {
                npDivider = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.common_b_div);
                
                npBgLandscape = (NinePatchDrawable) mContext.getResources().getDrawable(
                        CustSkinnable.getDrawable_App_Background_Down_Full());
                // Vertical padding is the vertical margin minus the padding around each thumbnail.
                // Example: margin 24 and padding 6 give 18 px above and below. ZoeFrameFrontView
                // uses the same value so the overlay lines up with the thumbnails.
                horizontalListViewPadding = LayoutConstants.getContinuousShotVerticalMargin(mContext) - LayoutConstants.getContinuousShotPadding(mContext);
            }
            
            setSpacing(0);
            setUnselectedAlpha(1.0f);
            
            setHapticFeedbackEnabled(false);
        }

        /**
         * In portrait it draws a translucent black background and a divider of the layout's
         * top-divider height at alpha 153. In landscape it makes the background transparent and
         * draws the background nine-patch only in a bottom band as tall as the portrait footer.
         * Example: height 300 and footer 120 give a band from y 180 to 300. That band is skipped
         * when it would start at or above the top. If any drawable failed to load, nothing is
         * drawn, not even the Gallery items.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (null != mContext && null != npDivider && null != npBgLandscape) {
                int nTopDivider = LayoutConstants.getContinuousShotTopDivider(mContext);
                if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.setBackgroundColor(Color.parseColor("#99000000"));
                    npDivider.setBounds(0, 0, getWidth(), nTopDivider);
                    npDivider.setAlpha(153);
                    npDivider.draw(canvas);
                } else {
                    this.setBackgroundColor(Color.TRANSPARENT);
                    int listViewHeight = getHeight();
                    int listViewWidth = getWidth();
                    int portraitFooterheight = LayoutConstants.getHtcFooterHeightPort(mContext);
                    int top = listViewHeight - portraitFooterheight;
                    if(top >0 && listViewWidth >0) {
                        npBgLandscape.setBounds(0, top, listViewWidth, listViewHeight);
                        npBgLandscape.draw(canvas);
                    }
                }
                
                this.setPadding(0, horizontalListViewPadding, 0, horizontalListViewPadding);
                super.onDraw(canvas);
            }
        }
        
    }
    
    /**
     * A view placed over the strip that draws the rest and pressed frame drawables, tinted with
     * the theme colour, centred horizontally. It marks the slot where the selected thumbnail sits.
     */
    public class ZoeFrameFrontView extends View {
        private Context mContext = null;
        private Drawable frontView = null;
        private Drawable frontView2 = null;
        private int horizontalListViewPadding = 0;
        private int frontWidth = 0;
        
        public ZoeFrameFrontView(Context context) {
            super(context);
            
             mContext = context;
            if (null != mContext && null != mContext.getResources()) {
                frontView = mContext.getResources().getDrawable(R.drawable.common_preset_frame_rest);
                frontView2 = mContext.getResources().getDrawable(R.drawable.common_preset_frame_pressed);
                
                int nSelectedItemColor = DynamicThemeHelper.getColorForNormalCategory(mContext);
                frontView.setColorFilter(nSelectedItemColor, PorterDuff.Mode.MULTIPLY);
                frontView2.setColorFilter(nSelectedItemColor, PorterDuff.Mode.MULTIPLY);
                horizontalListViewPadding = LayoutConstants.getContinuousShotVerticalMargin(mContext) - LayoutConstants.getContinuousShotPadding(mContext);
                int continuousShotPadding = LayoutConstants.getContinuousShotPadding(mContext);
                // The frame is one grid cell plus the thumbnail padding on both sides. Example:
                // grid 180 and padding 6 give 192 px.
                frontWidth = LayoutConstants.getContinuousShotDimensionGrid(mContext)+continuousShotPadding*2;
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (null != frontView && null != frontView2) {
                // Centres the frame horizontally and insets it vertically by the strip padding.
                // Example: width 1080 and frontWidth 192 give left 444 and right 636.
                frontView.setBounds((getWidth()-frontWidth)/2, horizontalListViewPadding, (getWidth()+frontWidth)/2, getHeight()-horizontalListViewPadding);
                frontView2.setBounds((getWidth()-frontWidth)/2, horizontalListViewPadding, (getWidth()+frontWidth)/2, getHeight()-horizontalListViewPadding);
                frontView.draw(canvas);
                frontView2.draw(canvas);
            }
        }
        
    }

    /**
     * Adapter for the strip that reads items from the wrapped AdapterZoePhoto. Decoded bitmaps are
     * cached by position in mBitmapCache. mBitmapCacheIdentifier maps each media identifier to the
     * position it was cached under, which lets restoreNewCacheList move bitmaps to new positions
     * after a data change. Decodes run on a private IterationTaskThread, and results are applied
     * on the UI thread in onTaskEnd.
     */
    private class HorizontalAdapter<IMediaDate> extends BaseAdapter implements IterationTask.TaskCallbackListener {
        private Context mContext;
        private AdapterZoePhoto mZoeAdapter;
        private Gallery mListView2;
        private SparseArray<SoftReference<Bitmap>> mBitmapCache;
        private HashMap<String, Integer> mBitmapCacheIdentifier;
        private IterationTaskThread mIterationTaskThread;
        private LayoutInflater mInflater;
        
        /**
         * Throws unless given a context and an AdapterZoePhoto, so every method below can use
         * mZoeAdapter without null checks. The decode thread starts at MAX_PRIORITY / 2, which is
         * 5.
         */
        HorizontalAdapter(Context context, MediaListAdapter adapter, Gallery parentView) {
            if (context != null && adapter != null && ( adapter instanceof AdapterZoePhoto ) ) {
                mContext = context;
                mZoeAdapter = (AdapterZoePhoto)adapter;
                mListView2 = parentView;
                mBitmapCache = new SparseArray<SoftReference<Bitmap>>();
                mBitmapCacheIdentifier = new HashMap<String, Integer>();
                mIterationTaskThread = new IterationTaskThread("HorizontalAdapter");
                mIterationTaskThread.setPriority(Thread.MAX_PRIORITY / 2);
                mIterationTaskThread.beginThread();
                mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            } else {
                throw new RuntimeException("Can't init HorizontalAdapter: context=" + context + ", adapter=" +adapter);
            }
        }

        /**
         * Pauses or resumes the decode thread without dropping queued tasks. onResume and onPause
         * call it only while the strip is visible.
         */
        public void enableThumbnailDecode(boolean isEnable) {
            if (true == isEnable) {
                mIterationTaskThread.resumeThread();
            }
            else {
                mIterationTaskThread.pauseThread();
            }
        }

        public void release() {
            mIterationTaskThread.release();
        }

        /**
         * Refreshes the strip, then cancels every pending decode, because queued tasks carry
         * positions from the old data. Finally it remaps the cached bitmaps to the new positions.
         */
        public void workaround_ZoeAdapterDataSetChanged() {
            super.notifyDataSetChanged();
            mIterationTaskThread.cancelAllTask();
            restoreNewCacheList();        
        }
        
        /**
         * Builds the key as path, date taken and size joined by underscores, after removing any
         * "_SHOT" from the path. Example: "/d/IMG_SHOT.jpg" taken at 1000 with size 2048 gives
         * "/d/IMG.jpg_1000_2048". A null path is appended as the text "null".
         */
        private String makeIdentifier(IMediaData media) {
            String path = media.getDisplayImageFilePath();
            if (path != null && path.contains("_SHOT")) {
                path = path.replace("_SHOT", "");
            }
            String dateTaken = String.valueOf(media.getDateTaken());
            String size = String.valueOf(media.getSize());
            StringBuffer sb = new StringBuffer();
            sb.append(path);
            sb.append("_");
            sb.append(dateTaken);
            sb.append("_");
            sb.append(size);
            String identifier = sb.toString();
            return identifier;
        }

        /**
         * Runs only when the adapter, both caches and the list view are non-empty. It then
         * rebuilds the cache for the visible range only, clamped to 0 and count-1. Each visible
         * position whose media identifier is in the old map takes the bitmap cached at that old
         * position. Example: a frame cached at 5 that now sits at 4 moves to key 4. Entries
         * outside the visible range are dropped.
         */
        private void restoreNewCacheList() {
            if (mZoeAdapter!=null && mZoeAdapter.getCount() != 0 &&
                mBitmapCache!=null && mBitmapCache.size() != 0 &&
                mBitmapCacheIdentifier != null && mBitmapCacheIdentifier.size() != 0 &&
                mListView2 != null) {
                int count = mZoeAdapter.getCount();
                int firstVisiblePosition = mListView2.getFirstVisiblePosition();
                int lastVisiblePosition = mListView2.getLastVisiblePosition();
                if (firstVisiblePosition < 0) firstVisiblePosition = 0;
                if (lastVisiblePosition > (count-1)) lastVisiblePosition = count-1;
                
                SparseArray<SoftReference<Bitmap>> newBitmapCache = new SparseArray<SoftReference<Bitmap>>();
                HashMap<String, Integer> newBitmapCacheFilePath = new HashMap<String, Integer>();

                for (int i=firstVisiblePosition; i<=lastVisiblePosition; i++) {
                    GalleryMedia media = mZoeAdapter.getItem(mIsZoeV2 ? 0 : i);
                    if (media != null) {
                        // In V2 every position shares media item 0, so the position is appended to
                        // keep one key per frame. This must match the identifier built in getView,
                        // or cached bitmaps are never found again.
                        String identifier = mIsZoeV2 ? makeIdentifier(media) + "_" + i : makeIdentifier(media);
                        Object value = mBitmapCacheIdentifier.get(identifier);
                        if (value instanceof Integer) {
                            int cacheIndex = (Integer)value;
                            if (cacheIndex >= 0) {
                                SoftReference<Bitmap> sf = mBitmapCache.get(cacheIndex);

                                // SparseArray.append behaves like put when the key is not past the
                                // largest key already present. In both branches the bitmap ends up
                                // stored under position i.
                                if (cacheIndex >= newBitmapCacheFilePath.size())
                                    newBitmapCache.append(i, sf);
                                else
                                    newBitmapCache.put(i, sf);
                                newBitmapCacheFilePath.put(identifier, i);
                            }
                        }
                    }
                }
                
                mBitmapCache = newBitmapCache;
                mBitmapCacheIdentifier = newBitmapCacheFilePath;
            }
        }

        @Override
        public int getCount() {
            return mZoeAdapter.getCount();
        }
    
        @Override
        public Object getItem(int position) {
            return mZoeAdapter.getItem(position);
        }
    
        @Override
        public long getItemId(int position) {
            return position;
        }
    
        /**
         * Inflates a cell once and sizes both its image and frame views to a square grid cell;
         * recycled views keep that size. A cached bitmap is shown directly. Otherwise a
         * placeholder frame is shown and a decode task is queued for this position, so a cell
         * scrolled back into view after its soft reference was cleared decodes again.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.specific_gallery_horizontal_zoe_image_item, null);
                
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                                                LayoutConstants.getContinuousShotDimensionGrid(mContext),
                                                                LayoutConstants.getContinuousShotDimensionGrid(mContext));
                ImageView imageViewFrame = (ImageView)convertView.findViewById(R.id.zoe_frames_image_item_imageview_frame);
                imageViewFrame.setLayoutParams(lp);

                ImageView imageView = (ImageView)convertView.findViewById(R.id.zoe_frames_image_item_imageview);
                imageView.setLayoutParams(lp);
            }
            
            ImageView imageView = (ImageView)convertView.findViewById(R.id.zoe_frames_image_item_imageview);
            ImageView imageViewFrame = (ImageView)convertView.findViewById(R.id.zoe_frames_image_item_imageview_frame);
            if (position == getCount() - 1) {
                convertView.setPadding(LayoutConstants.getContinuousShotHorizontalMargin(mContext) / 2 , 0,
                        LayoutConstants.getContinuousShotHorizontalMargin(mContext) / 2, 0);
            } else {
                convertView.setPadding(LayoutConstants.getContinuousShotHorizontalMargin(mContext) / 2  , 0,
                        LayoutConstants.getContinuousShotHorizontalMargin(mContext) / 2, 0);
            }
            
            // Portrait cells have no frame background; landscape cells get the burst frame
            // drawable.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT)
                imageViewFrame.setBackground(null);
            else
                imageViewFrame.setBackgroundResource(R.drawable.gallery_burst_frame);

            Bitmap bitmap = null;
            SoftReference<Bitmap> sf = mBitmapCache.get(position);
            if (sf != null)
                bitmap = sf.get();
            
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(CustSkinnable.getDrawable_CommonPhotoFrame());

                IMediaData mediaItem;
                if(mIsZoeV2) {
                    mediaItem = mZoeAdapter.getItem(0);
                }
                else {
                    mediaItem = mZoeAdapter.getItem(position);
                }
                if (mediaItem != null) {
                    // The request targets a square of one grid cell. In V2 mode it decodes item
                    // 0's file with the Zoe frame index set to the position. Otherwise it decodes
                    // the item at that position.
                    CacheItem tempItem = new CacheItem(CacheItem.IOTYPE.PUSH, 10,
                            mediaItem.getDisplayImageFilePath(), mediaItem.getDateModified(),
                            (int) mediaItem.getSize(), position, null);
                    tempItem.mSubIndex = 0;
                    tempItem.mSourceType = mediaItem.getDecoderType();
                    tempItem.mimeType = mediaItem.getMediaMimeType();
                    tempItem.mInputStream = mediaItem.getDisplayImageInputStream();
                    tempItem.mParcelFileDescriptor = mediaItem.getDisplayImageParcelFileDescriptor();
                    tempItem.mUri = mediaItem.getDisplayImageUri();
                    tempItem.mSourceType = mediaItem.getDecoderType();
                    tempItem.mTargetHeight = LayoutConstants.getContinuousShotDimensionGrid(mContext);
                    tempItem.mTargetWidth = LayoutConstants.getContinuousShotDimensionGrid(mContext);
                    tempItem.mIsZoe = mediaItem.isZoe();
                    tempItem.mIsVideo = mediaItem.isVideo();
                    tempItem.mIdentifier = mIsZoeV2 ? makeIdentifier(mediaItem) + "_" + position : makeIdentifier(mediaItem);

                    IterationDecodeTask task = new IterationDecodeTask();
                    if (mIsZoeV2)
                        task.setZoeIndex(position);
                    task.setTaskIndex(position);
                    task.setCacheItem(tempItem);
                    task.setCallbackListener(this);
                    task.setDecodeFlag(20);
                    if (mIterationTaskThread != null && task != null)
                        mIterationTaskThread.addTask(task);
                }
            }
            // Rotate the thumbnail view to the media orientation.
            if (mAdapter != null) {
                GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(position);
                if (image != null && imageView != null)
                    imageView.setRotation(image.getDegreesRotated());
            }
            return convertView;
        }
        
        /**
         * Collects the keys outside the visible range first and deletes them afterwards. Deleting
         * inside the first loop would shift the indexes that keyAt walks.
         */
        public void removeInvisibleCache() {
            if (mListView2!=null && mBitmapCache!=null) {
                int firstVisiblePosition = mListView2.getFirstVisiblePosition();
                int lastVisiblePosition = mListView2.getLastVisiblePosition();
                ArrayList<Integer> listDeleteKey = new ArrayList<Integer>();
                int size = mBitmapCache.size();
                for (int i=0; i<size; i++) {
                    int key = mBitmapCache.keyAt(i);
                    if (key < firstVisiblePosition || key > lastVisiblePosition) {
                        listDeleteKey.add(key);
                    }
                }
                
                size = listDeleteKey.size();
                for (int i=0; i<size; i++) {
                    int key = listDeleteKey.get(i);
                    mBitmapCache.delete(key);
                }
            }
        }

        @Override
        public void onTaskStart(IterationTask task) {
            
        }
    
        /**
         * Called on the decode thread. The bitmap is handed to the strip's UI thread via post.
         * There it is stored only while the activity is alive and the scene is still registered.
         * It also updates the visible cell directly. Example: first visible 3 and task index 5
         * update child 2. Any failure, such as the view being gone, is logged and dropped.
         */
        @Override
        public void onTaskEnd(Bundle extra, final IterationTask task) {
            if (task instanceof IterationDecodeTask) { 
                final IterationDecodeTask oriTask = (IterationDecodeTask) task;
                if (oriTask != null && oriTask.getCacheItem() != null && mListView2 != null) {
                    mListView2.post(new Runnable() {
                        public void run() {
                            if (mSceneControl != null && mSceneControl.activityReference() != null) {
                                Activity activity = mSceneControl.activityReference();
                                if (activity != null && !activity.isFinishing()) {
                                    ISunnyScene scene = mSceneControl.getScene("SceneLocalPhotoZoeFrames");
                                    if (scene == null) {
                                        Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onTaskEnd] Scene 'SceneLocalPhotoZoeFrames' is null.");
                                        return;
                                    }
                
                                    if (oriTask != null && oriTask.getCacheItem() != null) {
                                        int idx = oriTask.getTaskIndex();
                                        Bitmap bmp = oriTask.getCacheItem().mCacheBmp;
                                        String identifier = oriTask.getCacheItem().mIdentifier;
                                        try {
                                            if (idx >= mBitmapCache.size())
                                            	mBitmapCache.append(idx, new SoftReference<Bitmap>(bmp));
                                            else
                                            	mBitmapCache.put(idx, new SoftReference<Bitmap>(bmp));
                                            mBitmapCacheIdentifier.put(identifier, idx);
                                            
                                            int f = mListView2.getFirstVisiblePosition();
                                            int l = mListView2.getLastVisiblePosition();
                                            if ((f <= idx) && (idx <= l)) {
                                                ImageView imageView = (ImageView) mListView2.getChildAt(idx - f).findViewById(R.id.zoe_frames_image_item_imageview);
                                                imageView.setImageBitmap(bmp);
                                            }
                                        }
                                        catch (Exception e) {
                                            Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onTaskEnd] error:" + e.getMessage());
                                        }                                        
                                    } else {
                                        Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onTaskEnd] Can't get cache item.");
                                    }
                                } else {
                                    Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onTaskEnd] activity is finishing.");
                                } 
                            } else {
                                Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onTaskEnd] mSceneControl or activity is null.");
                            }
                        }
                    });
                } else
                    Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onTaskEnd] Can't get cache item.");
            }
        }
    
        @Override
        public void onTaskCancel(IterationTask task) {
        }
    }
    
    /**
     * Scrolls the strip so the pager's current item is selected.
     */
    void setSelectionItem() {
        if (mHorizontalListView != null)
            mHorizontalListView.setSelection(mSelectedItem);
    }

    /**
     * Needs both strip views and a live activity; otherwise it returns without changes. The strip
     * height is one grid cell plus the vertical margin on both sides. Example: grid 180 and margin
     * 24 give 228. The same LayoutParams object is handed to the overlay, so strip and overlay
     * always share one size. The RelativeLayout container is built once and added to the control
     * view. Each call re-anchors it to the footer for the current orientation.
     */
    @Override
    protected void showThumbnailList(boolean isShow) {
        if (mHorizontalListView == null || mFrontView==null) {
            if(Constants.DEBUG)
                Log.d(LOG_TAG, "[showThumbnailList] no mHorizontalListView or no mFrontView isShow="+isShow);
            return;
        }
        if(mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][showThumbnailList] mSceneControl or  activityReference is null ");
            return ;
        }
        if (Constants.DEBUG)
            Log.d(LOG_TAG, "[showThumbnailList] isShow=" + isShow);
        Context context = mSceneControl.activityReference().getApplicationContext();
        if(context == null) return;
        int ori = context.getResources().getConfiguration().orientation;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mHorizontalListView.getLayoutParams();
        lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        lp.height = LayoutConstants.getContinuousShotDimensionGrid(context) + 2 * LayoutConstants.getContinuousShotVerticalMargin(context);
        mFrontView.setLayoutParams(lp);
        if (mHorizontalListViewParent == null) {
            mHorizontalListViewParent = new RelativeLayout(context);
            if(mHorizontalListViewParent==null) {
                Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][showThumbnailList] mHorizontalListViewParent is null ");
                return ;
            }
            AnimationHelper.enableAutomaticAppearingAnimation(context, mHorizontalListViewParent);
            if(mSceneControl.controlView() == null) {
                Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][showThumbnailList] mSceneControl.controlView() is null ");
                return ;
            }
            mSceneControl.controlView().addView(mHorizontalListViewParent);
        }
        RelativeLayout.LayoutParams lpParent = (RelativeLayout.LayoutParams)mHorizontalListViewParent.getLayoutParams();
        if (lpParent == null) {
            Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][showThumbnailList] LayoutParams is null ");
            return ;
        }
        ControlBarContainer footer = getFooterContainer();
        if (footer != null) {
            // Portrait places the container above the footer; landscape places it left of the
            // footer along the bottom. Calling addRule with 0 removes the rule set for the other
            // orientation, so switching orientation does not leave conflicting anchors.
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                lpParent.addRule(RelativeLayout.ABOVE, footer.getId());
                lpParent.addRule(RelativeLayout.LEFT_OF,0);
                lpParent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
            } else {
                lpParent.addRule(RelativeLayout.LEFT_OF, footer.getId());
                lpParent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lpParent.addRule(RelativeLayout.ABOVE,0);
            }
        }
        lpParent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        // A view is added to the container only once. If it is added while isShow is false, it
        // starts hidden. Later calls only request a new layout.
        if (mHorizontalListView.getParent() == null){
            mHorizontalListViewParent.addView(mHorizontalListView);
            if(!isShow){
                mHorizontalListView.setVisibility(View.GONE);
            }
        }else{
            mHorizontalListView.requestLayout();
        }
        
        if(mFrontView.getParent() == null) {
            mHorizontalListViewParent.addView(mFrontView);
            if (!isShow) {
                mFrontView.setVisibility(View.GONE);
            }
        }
        else {
            mFrontView.requestLayout();
        }

        // Visibility and control views change only when the requested state differs from
        // mIsShowThumbListView. When showing, the strip first scrolls to the selection if it lies
        // outside the visible range. The adapter is then refreshed so cells take the current
        // orientation's styling.
        if (isShow != mIsShowThumbListView) {
            int firstVisible = mHorizontalListView.getFirstVisiblePosition();
            int lastVisible = mHorizontalListView.getLastVisiblePosition();
            if ((true == isShow && ((firstVisible > mSelectedItem) || (mSelectedItem > lastVisible)))) {
                setSelectionItem();
            }
            if(true == isShow){
                mHorizontalListView.setVisibility(View.VISIBLE);
                mFrontView.setVisibility(View.VISIBLE);
            }
            else{
                mHorizontalListView.setVisibility(View.GONE);
                mFrontView.setVisibility(View.GONE);
            }
            showControlView(isShow);
            mIsShowThumbListView = isShow;
            
            if (mHorizontalAdapter != null) {
                mHorizontalAdapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * After the pager's scroll state changes, the strip is moved to the now-selected item.
     */
    @Override 
    protected void onScrollStateChange(Message message) {
        super.onScrollStateChange(message);
        setSelectionItem();
    }
    
    /**
     * Set when a frame is saved so it can be edited. FileOperationListener reads it to open the
     * editor after a successful save, then clears it.
     */
    private boolean mIsSaveFrameForEdit = false;
    /**
     * Chooses among three edit paths. When the device customisation allows the standard editor,
     * the current frame is first saved to a file and edited from there after the save succeeds. A
     * Zoe video opens the enhancer at the current position. Anything else opens the enhancer with
     * the item alone.
     */
    private void onEdit(GalleryMedia image) {
        if (null == mMainView || null == image)
        {
            Log.e(LOG_TAG, "[SceneLocalPhotoZoeFrames][onEdit] -: image is null");
            return;
        }
        if (null == mSceneControl)
        {
            Log.e(LOG_TAG, "[SceneLocalPhotoZoeFrames][onEdit] -: SceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity)
        {
            Log.e(LOG_TAG, "[SceneLocalPhotoZoeFrames][onEdit] -: Activity is null");
            return;
        }

        int pos = mMainView.getSelectedItemPosition();
        
        if (CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
            mIsSaveFrameForEdit = true;
            this.initFileOperationManager();
            MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, pos);
        } else if(image.isVideo() && image.isZoe()) {
            MenuManager.launchEnhancerMode(activity, image, pos, true);
        }

        else {
            MenuManager.launchEnhancerMode(activity, image);
        }
    }
    
    /**
     * Consumes the share target that onActivityResult stored. The field is cleared before any
     * work, so a failure further on does not retry on the next resume. For a Zoe, unless the
     * target is the collection-share action, the share runs through the processor manager, and the
     * listener finishes it with the SHARE menu ID. The collection-share action gets memory extras
     * and is started directly. Other targets go to doShareSingleMedia with the item's own URI.
     */
    private void startShare()
    {
        if (null == mSceneControl) {
            Log.d(LOG_TAG, "[SceneLocalPhotoZoeFrames][startShare] fail to share. mSceneControl=null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == mMainView || null == mAdapter || null == activity || null == mShareData) {
            Log.d(LOG_TAG, "[SceneLocalPhotoZoeFrames][startShare] fail to share. activity=" + activity + ", mShareData"
                    + mShareData);
            return;
        }

        Intent data = mShareData;

        Log.d(LOG_TAG, "[SceneLocalPhotoZoeFrames][startShare] share data=" + data);

        mShareData = null;
        
        int _selectedItemPosition = mMainView.getSelectedItemPosition();
        GalleryMedia _media = ((MediaListAdapter) mAdapter).getItem(_selectedItemPosition);

        if (null == _media) {
            Log.e(LOG_TAG, "[SceneLocalPhotoZoeFrames][startShare]: media is null !");
            return;
        }
        IComparableRI ri = mShareManager.convertRI(activity, data);
        if (ri == null) {
            Log.d(LOG_TAG, "[SceneLocalPhotoZoeFrames][startShare] Can't share, ri=null");
            return;
        }
        // Zoe share
        Intent shareIntent = ri.createIntent();
        if (shareIntent == null) {
            Log.d(LOG_TAG, "[SceneLocalPhotoZoeFrames][startShare] Can't share, shareIntent null, ri="
                    + ri.toString());
            return;
        }
        shareIntent.putExtra("SharedAdapter.KEY_PACKAGE",
                ri.getResolveInfo().activityInfo.packageName);
        // The extraction index tells the receiver which frame of the Zoe to use; it is the pager
        // position at the time of sharing.
        shareIntent.putExtra("zoe_convert_type", 2);
        shareIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", _selectedItemPosition);
        if (mZoeImageProcessorManager != null && _media.isZoe()
                && !(shareIntent.getAction() != null && shareIntent.getAction().equals(
                        "com.htc.zero.SHARE_VIA_COLLECTION"))) {
            mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
            mZoeImageProcessorManager.OnMenuItemSelected(2,
                    _media, shareIntent);
            return;
        } else {
            if (mSceneControl == null || mSceneControl.activityReference() == null) {
                Log.e(LOG_TAG, "[SceneLocalPhotoZoeFrames][onClickShareItemSelected]: SceneControl or Activity is null !");
                return;
            }
            if (shareIntent.getAction() != null && shareIntent.getAction().equals("com.htc.zero.SHARE_VIA_COLLECTION")) {
                onPrepareShareMemory(shareIntent, _media);
                try {
                    activity.startActivity(shareIntent);
                } catch (Exception e) {
                    Log.w(LOG_TAG, "[onClickShareItemSelected] exception: " + e);
                }
                GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
            } else {
                MenuManager.doShareSingleMedia(activity, shareIntent, _media.getUri(), _media.getMimeType());
            }
        }
    }
    protected ShareMenuManager mShareManager = new ShareMenuManager();
    protected Intent mShareIntent = null;
    
    /**
     * Fills the share intent with collection data for a memory share. The adapter's collection is
     * cast to AlbumCollection, and a cover id of -1 is passed.
     */
    private void onPrepareShareMemory(Intent shareIntent, GalleryMedia _media) 
    {
        Activity activity = mSceneControl.activityReference();
        if (activity == null || _media == null) return;
        AlbumCollection acol = (AlbumCollection) ((MediaListAdapter) mAdapter).getCollection();
        if (acol != null) {
            int coverId = -1;
            ShoeboxHelper.fillShareToMemoryIntent(shareIntent, _media, acol, coverId);
        }
    }
    
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();
    
    /**
     * Finishes a Zoe share, set-as or print after the processor manager has converted the item.
     * The action taken is the menu ID stored through setCommonLocalMenuID just before processing
     * started. The adapter's observer is turned off for the duration, so changes made while
     * processing do not reload the list mid-operation.
     */
    protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener
    {
        int mCommonLocalMenuID = -1;
        
        public ZoeImageProcessorListener()
        {
        }

        public void setCommonLocalMenuID(int id)
        {
            mCommonLocalMenuID = id;
        }
        
        @Override
        public void OnProcessBegin()
        {
            MediaListAdapter adapter = (MediaListAdapter) (mAdapter);
            if (adapter != null) {
                Log.i(LOG_TAG, "[ZoeImageProcessorListener][OnProcessBegin]adapter.unregisterObserver()");
                adapter.setEnableObserver(false);
            }
        }
        
        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr)
        {
            MediaListAdapter adapter = (MediaListAdapter) (mAdapter);
            if (adapter != null) {
                Log.i(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd]adapter.registerObserver()");
                adapter.setEnableObserver(true);
            }
            
            Log.d(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd]+");
            if(processorMgr == null){
                Log.w(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd]can't get processor manager");
                return;
            }
            
            ISceneDisplayControl sceneControl = SceneLocalPhotoZoeFrames.this.mSceneControl;

            if (sceneControl == null || sceneControl.activityReference() == null) {
                Log.w(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd]can't get activity");
                return;
            }

            Activity activity = sceneControl.activityReference();
            Intent source = processorMgr.getSource();
            if (source == null) {
                Log.w(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd]can't get source intent");
                return;
            }
            source.getData();
            source.getType();

            int resultCode = processorMgr.getResultCode();
            Log.d(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd]Result:" + resultCode);
            // Only result code 0 is acted on. The output URI comes from the result data, or else
            // from the first EXTRA_STREAM entry. It is written back into the source intent with
            // the result type before dispatching by menu ID. Print is skipped when no URI was
            // found.
            if (resultCode == 0) {
                Intent result = processorMgr.getResult();
                Uri resultUri = result.getData();
                if (resultUri == null) { // try with stream
                    ArrayList<Uri> zoeList = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (zoeList != null && zoeList.size() > 0) {
                        resultUri = zoeList.get(0);
                    }
                }
                String resultType = result.getType();
                Log.d(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd] Result Uri: " + resultUri);
                Log.d(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd] Result MimeType: " + resultType);
                source.setDataAndType(resultUri, resultType);
                // do the share, set as or print feature
                if (mCommonLocalMenuID == CommonLocalMenuID.SHARE) {
                    MenuManager.doShareSingleMedia(activity, source, resultUri, resultType);
                } else if (mCommonLocalMenuID == CommonLocalMenuID.SETAS) {
                    MenuManager.doSetAsSingleMedia(activity, source, resultUri, resultType, false);
                } else if (mCommonLocalMenuID == CommonLocalMenuID.PRINT){
                    if(resultUri!=null) {
                        final String uri = resultUri.toString();
                        MenuManager.CallPrintDialog2(activity, uri, resultType, source.getStringExtra("filename")) ;
                    }
                } else {
                    Log.w(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd] undefine ID "+mCommonLocalMenuID);
                }
            }
            Log.d(LOG_TAG, "[ZoeImageProcessorListener][OnProcessEnd]-");
        }
        
        @Override
        public void OnCancelProcessing()
        {
        }
        
        @Override
        public void OnCancelPirorProcess()
        {
        }
    }
    
    /**
     * Prints only Zoe items. It passes the current frame index and the title as the file name, and
     * sets the listener to PRINT before starting processing. The listener sends the converted URI
     * to the print dialog. Nothing happens when no processor manager exists.
     */
    private void onPrint()
    {
        if (mMainView == null || mAdapter == null || mSceneControl == null || mSceneControl.activityReference() == null ||
            mMenuMgr == null)
        {
            Log.e(LOG_TAG, "[onPrint] MainView or Adapter or SceneControl or Activity or MenuMgr is null");
            return;
        }
        int pos = mMainView.getSelectedItemPosition();
        GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(pos);
        if (image == null || !image.isZoe()) {
            Log.w(LOG_TAG, "[onPrint] image null at pos:" + pos);
            return;
        }
        // pass the source uri.
        Intent tempIntent = new Intent();
        Uri uri = image.getUri();
        tempIntent.setDataAndType(uri, image.getMimeType());
        
        // setup menu selected listener.
        if (mZoeImageProcessorManager != null) {
            tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", pos);
            tempIntent.putExtra("filename", image.getTitle());
            mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
            // call menu selected.
            mZoeImageProcessorManager.OnMenuItemSelected(9, image,
                    tempIntent);
        }
    }

    /**
     * Builds a menu listener that routes the choice through the Zoe processor manager for the
     * current position. The listener's ID is set to SETAS before the set-as menu is shown, so
     * OnProcessEnd applies the result as set-as.
     */
    protected void onSetAs() {
        if (mMainView == null || mAdapter == null || mSceneControl == null || mSceneControl.activityReference() == null ||
            mMenuMgr == null)
        {
            Log.e(LOG_TAG, "[onSetAs] MainView or Adapter or SceneControl or Activity or MenuMgr is null");
            return;
        }
        int pos = mMainView.getSelectedItemPosition();
        GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(pos);
        if (image == null) {
            Log.w(LOG_TAG, "[onSetAs] image null at pos:" + pos);
            return;
        }

        MenuManager.OnMenuItemSelectedListener listener = MenuManager.setupMenuItemSelectedListener(image,
                mZoeImageProcessorManager, null, pos);
        mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        mMenuMgr.showSetAsMenu(mSceneControl.activityReference(), image, pos, false, pos, listener);
    }

    /**
     * Runs the base handling, then dispatches the two items added in onPrepareOptionsMenu. It
     * returns true for every item, including ones it does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onOptionsItemSelected]+");
        switch (item.getItemId()) {
            case 7:
                onSetAs();
                break;

            case 18: // Print
                onPrint();
                break;
        }
        return true;
    }

    protected MenuManager mMenuMgr = new MenuManager();
    protected int mSWButtonState = 0;

    /**
     * Handles footer buttons on the currently selected frame, once the activity is alive and not
     * finishing. Buttons in group 1 are ignored here. The ids match those added in
     * onRefreshFooterBar: 1 share, 76 save frame, 10 edit.
     */
    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        if (null == mSceneControl) {
            if (Constants.DEBUG) {
                Log.w(LOG_TAG, "[onControlButtonClick] can't get SceneControl");
            }
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            if (Constants.DEBUG) {
                Log.w(LOG_TAG, "[onControlButtonClick] can't get activity");
            }
            return;
        }
        if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7) {
            if (Constants.DEBUG) {
                Log.w(LOG_TAG, "[onControlButtonClick] the activity is Finishing or destroyed");
            }
            return;
        }
        Context context = activity.getApplicationContext();

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (null == adapter) {
            if (Constants.DEBUG) {
                Log.w(LOG_TAG, "[onControlButtonClick] can't get adapter");
            }
            return;
        }

        int selectedIndex = mMainView.getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(selectedIndex);

        if(1 == button.getGroupId()){
            Log.d(LOG_TAG, "[onControlButtonClick] should use share via activity");
            return ;
        }
        switch (button.getId()) {
        	case 1: {
        		showShare(button, null);
        	} break;
            case 76: // Zoe_save_frame
                // A plain save clears the edit flag, so FileOperationListener does not open the
                // editor afterwards.
                mIsSaveFrameForEdit = false;
                initFileOperationManager();
                // Save the selected frame.
                MenuManager.doZoeSaveFrame(context, image, mFileOPMgr, selectedIndex);
                break;
            case 10:
                onEdit(image);
                break;
        }
    }
    /**
     * Starts the single-item share chooser for the current frame. The Zoe share support type is
     * set in the extras; a new Bundle is created when none is given.
     */
    protected void showShare(ControlButton<?> shareBtn, Bundle extra) {
    	Log.d(LOG_TAG, "[showShare] + ");
        if (null == shareBtn || null == mSceneControl || mSceneControl.activityReference() == null) {
            Log.e(LOG_TAG, "[showShare]can't get context");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        GalleryMedia image = ((MediaListAdapter) (mAdapter)).getItem(mMainView.getSelectedItemPosition());
        if (null == image) {
            Log.e(LOG_TAG, "[showShare]can't get image");
            return;
        }
        if (null == extra) extra = new Bundle();
        extra.putInt("zoe_share_support_type", 1);
        mShareManager.launchLocalSingleShare(activity, image, extra);
        Log.d(LOG_TAG, "[showShare] - ");
    }

    protected FileOperationManager mFileOPMgr = null;
    /**
     * Creates the file manager once, and only when a fragment and an adapter exist. Until then
     * mFileOPMgr stays null. Its results go to a new FileOperationListener.
     */
    private void initFileOperationManager(){
        if (this.mSceneControl == null) {
            Log.d(LOG_TAG, "[HTCAlbum][SceneLocalPhotoZoeFrames][initFileOperationManager] scene control is null.");
            return;
        }
        Fragment fragment = this.mSceneControl.mfragmentReference();
        if (mFileOPMgr == null && fragment!=null && mAdapter!=null) {
            mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter)mAdapter).getCollectionManager(),new FileOperationListener());
        }
    }
    
    /**
     * Rebuilds the footer each time with three buttons in a fixed order: save frame, share, edit.
     * Their ids are the cases handled in onControlButtonClick.
     */
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        Log.w(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onRefreshFooterBar] + ");
        if (null == mSceneControl) {
            Log.w(LOG_TAG,
                    "[HTCAlbum][SceneLocalPhotoZoeFrames][onRefreshFooterBar]: mSceneControl is null");
            return;
        }

        ContextThemeWrapper themeContext = mSceneControl.activityReference();
        if (null == themeContext) {
            Log.w(LOG_TAG,
                    "[HTCAlbum][SceneLocalPhotoZoeFrames][onRefreshFooterBar]: activity is null");
            return;
        }

        footer.clear();
        footer.setDividerEnabled(false);

        // save frame
        footer.addButton(themeContext, 0, 76,
                CustSkinnable.getDrawable_Save_Dark_Rest(),
                R.string.menu_save_frame);

        footer.addDefaultButton(themeContext, 0, 1);// share
        footer.addDefaultButton(themeContext, 0, 10);// Edit button

    }

    /**
     * Ignores any result other than RESULT_OK. Request 8704 completes a multi-media share with
     * mShareIntent. Request 34819 only stores the data, which startShare consumes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][onActivityResult] + ");
        if (resultCode != Activity.RESULT_OK || mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        Activity activity = mSceneControl.activityReference();
        switch (requestCode) {
            case 8704:
                MenuManager.doShareMultiMedia(activity, mShareIntent, data);
                break;
            case 34819:
                // share target picked, started in onResume
                mShareData = data;
                break;
        }
        Log.d(LOG_TAG, "[HtcAlbum][SceneLocalPhotoZoeFrames][RotateListener][onActivityResult] - ");
    }

    @Override
    public boolean supportDLNA() {
        return true;
    }

    /**
     * Ignores the passed image and collection and sends the Zoe video path and source collection
     * stored in the scene bundle. Without a scene bundle nothing is launched.
     */
    @Override
    protected void doLaunchDMC(Activity activity, String renderer, GalleryMedia image, GalleryCollection collection) {
        if (activity == null || mSceneBundle == null) return;
        GalleryCollection collectionForDLNA = (GalleryCollection) mSceneBundle.getParcelable("key_source_collection");
        String pathForDLNA = mSceneBundle.getString("key_zoe_video_path");
        DLNAHelper.launchLocalVideoDMC(activity, renderer, pathForDLNA, collectionForDLNA, null);
    }

    /**
     * Saves file-operation state only when a manager exists, marked by the fileop_init flag.
     * onRestoreInstanceState checks that flag before rebuilding the manager and restoring the data
     * into it.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mFileOPMgr != null) {
            savedInstanceState.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(savedInstanceState, mFileOPMgr);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getBoolean("fileop_init", false)) {
            initFileOperationManager();
            OnSaveInstanceHelper.onRestoreFileOperationData(savedInstanceState, mFileOPMgr);
        }
    }
}
