package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.TileDecoder;

/**
 * Fullscreen scene for local media shown in a FullFilmView. It handles the switch to burst, selfie
 * and Zoe scenes, and the share, edit, set-as, highlight, trim and delete actions on the selected
 * item.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {
	
    /**
     * Cleared when the bubble is dismissed outside the Zoe frames scene.
     */
    private boolean mSkipRefreshAdapter;
    
    private HtcAlertDialog mDeleteContinuousShotDialog;
    private DeleteManager mDeleteMgr;

	// --- START burst & selfie
    // copy of the burst / selfie cover being browsed in its own scene
    private GalleryMedia mBrowsedBurstSelfieMedia;
	// --- END burst & selfie
    
    protected MenuManager mMenuMgr; 
    protected OnlineImageProcessorManager mOnlineImageProcessorManager;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener;
    protected ZoeImageProcessorManager mZoeImageProcessorManager;
    protected ZoeImageProcessorListener mZoeImageProcessorListener;
    protected ShareMenuManager mShareManager; 
    private DimensionShareHelper mDimensionLinkHelper;

    
    private void switchToContinuousShot() {
    	Log.d("SceneLocalPhotoFullscreen", "[switchToContinuousShot] + ");
    	
        Context context = mSceneControl.activityReference();
    	if (context != null) {
    		GalleryCollection c = ((MediaListAdapter)mAdapter).getCollection();
    		int position = ((FullFilmView)mMainView).getSelectedItemPosition();
    		GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(position);
    		// Only a continuous-shot cover leads anywhere. For any other image this method does
    		// nothing.
    		if (image != null && image.isContinuousPhotoCover()) {
    			String bucketId = image.getBucketId();
            	Log.d("SceneLocalPhotoFullscreen", "[switchToBurst]" + bucketId);
            	
            	String dataPath = image.getDataPath();
            	Bundle bundle = new Bundle();
            	GalleryCollection collection = null;
        		String nextSceneId = null;
         			
        		// Burst is tested before selfie, so a cover that is both opens the burst scene.
        		if (image.isBurstPhoto()) {
	     			// --------------------------- Continuous Shot ----------------------------------
            		collection = prepareswitchToBurst(context, bucketId, dataPath, bundle, c);
            		nextSceneId = getBurstShotSceneId();
            	} else if (image.isSelfie()) {
            		// --------------------------- Selfie Shot ----------------------------------
              		collection = prepareswitchToSelfie(context, dataPath, bundle, c);
                	nextSceneId = getSelfieSceneId();
            	}
            	bundle.putParcelable("collection_info", collection);
                ((FullFilmView)mMainView).purgeTextureMapsForMemory(true);
                // release decoder and textures before leaving the scene
                TileDecoder tileDecoder = ((FullFilmView)mMainView).getTileDecoder();
                if (tileDecoder != null) {
                	tileDecoder.freeBitmapRegionDecoder();
                }
            	((FullFilmView)mMainView).purgeTileTextures();
            	
                // The view is unzoomed before leaving, so it is not still zoomed on return.
                if (((FullFilmView)mMainView).isFullScreenAndZoomed()) {
                	((FullFilmView)mMainView).unzoomCenter();
                }
                
                // The cover is copied before the scene switch, so the burst/selfie scene can be
                // matched against it later.
                mBrowsedBurstSelfieMedia = new GalleryMedia(image);

                mSceneControl.gotoScene(bundle, nextSceneId, false);
				Log.d("SceneLocalPhotoFullscreen", "[switchToContinuousShot] - ");

    		}
    	}
    }
    
    private void switchToZoe() {
    	Log.d("SceneLocalPhotoFullscreen", "[switchToZoe] + ");
    	
    	if (mSceneControl == null || mAdapter == null || mMainView == null) {
    		Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] mSceneControl / mAdapter / mMainView is null.");
    		return;
    	}
        
    	Context context = mSceneControl.activityReference();
        if(context == null) {
        	Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] context is null.");
        	return;
        }
        
        GalleryCollection c = ((MediaListAdapter)mAdapter).getCollection();
        int position = ((FullFilmView)mMainView).getSelectedItemPosition();
        GalleryMedia image = ((MediaListAdapter)mAdapter).getItem(position);
        if(image != null && image.isZoe()) {
            // A Zoe stored as video is treated as V2. The collection is then limited to the video
            // part, otherwise to the photo part.
            boolean isZoeV2 = image.isVideo();
        	Log.d("SceneLocalPhotoFullscreen", "[switchToZoe]");
        	
        	String dataPath = image.getDataPath();
        	String mediaPath = dataPath;
        	Bundle bundle = new Bundle();
        	bundle.putParcelable("key_source_collection", c);
        	// For a Zoe photo the companion video path comes from ImageManager. For a Zoe video,
        	// the data path already is the video.
        	if (!image.isVideo() && image.isZoe()) {
        		mediaPath = ImageManager.getZoeVideo(dataPath);
        	}
           	bundle.putString("key_zoe_video_path", mediaPath);
           	GalleryCollection collection = prepareSwitchToZoe(context, dataPath, bundle, c);
           	// The V2 and photo/video-only flags are set only on a ZoeCollection. Any other
           	// collection goes into the bundle unchanged.
           	if (collection instanceof ZoeCollection) {
           	    ((ZoeCollection)collection).setIsZoeV2(isZoeV2);
           	    if(!isZoeV2) {
                    ((ZoeCollection)collection).setZoePhotoOnly(true);
                    ((ZoeCollection)collection).setZoeVideoOnly(false);
           	    } else {
                    ((ZoeCollection)collection).setZoeVideoOnly(true);
                    ((ZoeCollection)collection).setZoePhotoOnly(false);
           	    }
            }
        	bundle.putParcelable("collection_info", collection);
            ((FullFilmView)mMainView).purgeTextureMapsForMemory(true);
            // release decoder and textures before leaving the scene
            TileDecoder tileDecoder = ((FullFilmView)mMainView).getTileDecoder();
            if (tileDecoder != null) {
            	tileDecoder.freeBitmapRegionDecoder();
            }
        	((FullFilmView)mMainView).purgeTileTextures();
        	
            if (((FullFilmView)mMainView).isFullScreenAndZoomed()) {
            	((FullFilmView)mMainView).unzoomCenter();
            }
        	
            mSceneControl.gotoScene(bundle, getZoeFramesSceneId(), false);

			Log.d("SceneLocalPhotoFullscreen", "[switchToZoe] - ");  
        }
    }
    
    private void launchDuoLensEditor() {
        Log.d("SceneLocalPhotoFullscreen", "[launchDuoLensEditor] + ");
        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[launchDuoLensEditor]null sceneControl");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        // A finishing activity is skipped so nothing is launched from it.
        if (activity == null || activity.isFinishing()) { 
            Log.w("SceneLocalPhotoFullscreen", "[launchDuoLensEditor]null activity or activity finishing");
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (mMainView == null || adapter == null) {
            return;
        }

        int position = ((FullFilmView) mMainView).getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(position);
        // Only dual-lens images open the enhancer. For anything else this returns silently.
        if (image == null || !image.isDualLens()) {
            return;
        }
        // The capacity is 2, matching the two extras put below.
        Bundle extras = new Bundle(2);
        extras.putBoolean("com_htc_photoenhancer_key_redirect", true);
        extras.putBoolean("com_htc_photoenhancer_key_show_category", false);
        MenuManager.launchEnhancerMode(activity, image.getUri(), image.getMimeType(), image.getDataPath(), image.getDegreesRotated(), extras);

        Log.d("SceneLocalPhotoFullscreen", "[launchDuoLensEditor] - ");
    }

    protected void showShare(Bundle bundle, GalleryMedia image) {
        Log.d("SceneLocalPhotoFullscreen", "[showShare] + ");

        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen", "[showShareMenu] sceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null || activity.isFinishing()) { 
            Log.w("SceneLocalPhotoFullscreen", "[showShareMenu] activity is null or finishing");
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        FullFilmView mainView = (FullFilmView) mMainView;
        if (adapter == null || mainView == null ) {
            Log.w("SceneLocalPhotoFullscreen", "[showShareMenu] adapter/mainView is null");
            return;
        }
        
        // A null image aborts the share only after the scene, activity, adapter and view checks
        // pass.
        if (image == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showShare]can't get image");
            return;
        }
        
        mShareManager.launchLocalSingleShare(activity, image, bundle);
        Log.d("SceneLocalPhotoFullscreen", "[showShare] - ");
    }

    private void onPrepareShareMemory(Intent intent, GalleryMedia image) {
    	Activity activity = mSceneControl.activityReference();
	    if(activity == null || image == null) {
	    	return;
	    }

	    // The adapter's collection is cast to AlbumCollection, so this is only valid for
	    // album-backed collections. coverId is always -1 here.
	    AlbumCollection acol = (AlbumCollection)(((MediaListAdapter)mAdapter).getCollection());
        if(acol != null) {
        	int coverId = -1;
        	ShoeboxHelper.fillShareToMemoryIntent(intent, image, acol, coverId);
	    }
	}
    
    private void showEdit(ControlButton<?> btn, int pos, GalleryMedia image) {
        Log.w("SceneLocalPhotoFullscreen", "[showEdit] + ");
        if(btn == null || mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] Can't get Activity.");
            return ;
        }

        if(mMainView == null || mAdapter == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] MainView or Adapter is null.");
            return;
        }
        
        if(image == null) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] Can't get image.");
            return;
        }
        
        // The button's bubble is cleared before the effects editor opens.
        btn.clearBubble();
        onEffects(pos, mSceneControl.activityReference(), image);        
    }
    
    /**
     * Builds a bit mask in which each set bit hides one "more" menu item. Null media returns 0,
     * which hides nothing. Example: a non-DRM cloud video with tags enabled gets 1 | 0x100000 |
     * 0x200000 = 0x300001.
     */
    protected int makeMoreMenuExclusion(GalleryMedia media, GalleryCollection collection, Context context) {
        int exclusion = 0;
        if (media == null) {
            Log.w("SceneLocalPhotoFullscreen", "[makeMoreMenuExclusion]image is null");
            return exclusion;
        }
        
        boolean isPureVideo = false;
        boolean isWMDrm = false;
        boolean canShowSetAs = true;
        boolean canShowPrint = false;
        boolean canShowFileOperations = false;
        boolean isDRMFL = false;
        boolean isDRM = false;
        isPureVideo = media.isVideo() && !media.isZoe();
        isWMDrm = "video/x-wmv-drm".equals(media.getMimeType());
        ImageManager.DrmMedia media_drm = media.isDrm() ? (ImageManager.DrmMedia)media : null;
        isDRM = media.isDrm() || isWMDrm;
        // WMV DRM is forced to type 1. Other DRM media report their own type, and non-DRM media
        // get -1, so isDRMFL is only true for type 1.
        int drmType = isWMDrm ? 1 : (media_drm != null ? media_drm.getDrmType() : -1);
        isDRMFL = drmType == 1;
        // DRM media may offer set-as only when the DRM type is 1. Non-DRM media always may.
        canShowSetAs = isDRM ? isDRMFL : true;
        canShowPrint = !isPureVideo && !media.isDrm() && !isWMDrm && (media.isZoe() || PrintUtil.isPrintSupport(media.getMimeType()));
        // This narrows the line above: print is never offered for any video or Zoe, even though
        // the line above lets a Zoe through. So print needs a still, non-DRM image whose MIME type
        // PrintUtil supports.
        canShowPrint = canShowPrint && !media.isVideo() && !media.isZoe();
        // The collection is dereferenced here without a null check, so callers must pass a
        // collection whenever media is non-null.
        canShowFileOperations = !isDRM && !isWMDrm && collection.supportPhysicalManagement() && !media.isCloud();
        
        boolean isOnline = media.isCloud();
        if(isOnline) {
            exclusion |= 1;
        }
        
        if(isPureVideo) {
            if(!canShowFileOperations) {
                exclusion |= 0x100000;
                exclusion |= 0x200000;
            }
            
            if(!canShowSetAs) {
                exclusion |= 0x200;
            }
            
            if(!CustFeatureItem.enableTags()) {
            	exclusion |= 0x20000000;
            }
            
        } else {
            if(!canShowSetAs) {
                exclusion |= 4;
            }
            
            if(!CustFeatureItem.enableTags()) {
            	exclusion |= 0x20000000;
            }
            
        // The same file-operation bits are set in both branches, whenever the media is DRM or
        // cloud or the collection lacks physical management.
        if(!canShowFileOperations) {
            exclusion |= 0x100000;
            exclusion |= 0x200000;
        }
            
            if(!canShowPrint) {
                exclusion |= 0x40000;
            } else {
                // The printer lookup only runs when print is otherwise allowed.
                boolean isPrintExists = PrintUtil.isPrintExists(context);
                if(!isPrintExists) {
                    exclusion |= 0x40000;
                }
            }
            
            boolean hasGPSInfo = media.hasLatLong();
            if(!hasGPSInfo || MenuManager.DISABLE_GEOCODE_RELEATE_FUNCTION) {
                //not support gps function
                exclusion |= 0x400;
            }
            
            // Inverted on purpose. The 0x80 item is hidden for every non-DRM photo, so it only
            // shows for DRM media.
            if(!isDRM) {
                exclusion |= 0x80;
            }
            
            boolean isChinaCSSupported = CustFeatureItem.enableChinaSenseCustomization() && !media.isDrm() && !isPureVideo;
            if(!isChinaCSSupported) {
                exclusion |= 0x20;
            }

        }
        return exclusion;
    }
    
    @Override
    public void onBubblePopped() {
        // Message 20028 stays cancelled while the bubble is showing.
        onRemoveMessage(20028);
    }

    @Override
    public void onBubbleDismissed() {
        if (mSceneControl != null 
        && mSceneControl.getForegroundScene() != null
        && mSceneControl.getForegroundScene().sceneIdentity() != "SceneLocalPhotoZoeFrames") {
        	onPostMessage(20028, null, 5000);
            mSkipRefreshAdapter = false;
        }
    }

    private void onShare(Activity act, GalleryMedia image) {
        if (image == null) {
            Log.w("SceneLocalPhotoFullscreen", "[onShare]: image is null");
        } else if (image.is3DMacro() && mDimensionLinkHelper.checkDimensionShareExist(act)) {
            // Message 20028 is cancelled while the 3D share dialog is up. Choosing the share menu
            // posts 20702 with the image and no delay.
            onRemoveMessage(20028);
            // checking 3D Link to share
            mDimensionLinkHelper.createDimensionShareDialog(act, new DimensionShareHelper.DimensionDialogListener() {
                @Override
                public void onLaunchDimensionShare() {
                    mDimensionLinkHelper.startDimensionShare(act, image.getUri());
                    mDimensionLinkHelper.dimissDimensionDialog();
                }

                @Override
                public void onLaunchShareMenu() {
                    onPostMessage(20702, image, 0);
                }
            });
        } else {
            showShare(null, image);
        }
    }
    
    protected void onSetAs(int pos, GalleryMedia image) {
        if (mMainView == null || mAdapter == null || mSceneControl == null || mSceneControl.activityReference() == null || mMenuMgr == null) {
                Log.e("SceneLocalPhotoFullscreen", "[onSetAs] MainView or Adapter or SceneControl or Activity or MenuMgr is null");
                return;
        }
        if (image == null) {
                Log.w("SceneLocalPhotoFullscreen", "[onSetAs] image null at pos:" + pos);
                return;
        }
        boolean isOnlineMedia = image.isCloud();
        boolean isZoe = image.isZoe();
        MenuManager.OnMenuItemSelectedListener setAsListener = null;
        // Zoe is checked before cloud, so a cloud Zoe uses the Zoe processor. If neither listener
        // exists, setAsListener stays null.
        if(isZoe && mZoeImageProcessorListener != null) {
                setAsListener = MenuManager.setupMenuItemSelectedListener(image, mZoeImageProcessorManager, null, -1);
                mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        } else if(isOnlineMedia && mOnlineImageProcessorListener != null) {
                setAsListener = MenuManager.setupMenuItemSelectedListener(image, mOnlineImageProcessorManager, null, -1);
                mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        }
        mMenuMgr.showSetAsMenu(mSceneControl.activityReference(), image, pos, false, pos, setAsListener);
    }
    
    private void onHighlight(int pos, GalleryMedia image) {
        if(image == null || mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        
        // Records the highlight action with MediaWeightHandler before the highlight is set.
        MediaWeightHandler.pushAction((int)image.Id(), 8, 
            image.isVideo(), 1, image.isCorrupted());
        
        mMenuMgr.setHighlight(mSceneControl.activityReference(), image, true);
        
        // Removing before posting restarts the 5 s delay instead of queuing a second 20028.
        onRemoveMessage(20028);
        onPostMessage(20028, null, 5000);
    }

    private void onTrim(int pos, GalleryMedia image) {
        if (image == null || image.getUri() == null) {
            return;
        }
        Activity act = mSceneControl.activityReference();
        MenuManager.callTrimApplication(act, image.getUri().toString());
    }

    protected void onDelete(int position, GalleryMedia selectedImg) {
        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (mMainView == null || adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] mMainView or mAdapter is null");
            return;
        }

        if (selectedImg == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] selectedImg is null");
            return;
        }	

        GalleryCollection c = adapter.getCollection();
        // A continuous-shot cover in a collection that cannot remove items is deleted as a whole
        // group, after confirmation, instead of as a single media.
        if (selectedImg.isContinuousPhotoCover() && c != null && !c.supportRemove()) { 
            onDeleteContinuousShot(position, selectedImg);
            return;
        }

        if (mDeleteMgr == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] mDeleteMgr is null");
            return;
        }

        mDeleteMgr.deleteSingleMedia(position, selectedImg, adapter.getCollection());
        // The adapter is locked after the single delete is requested.
        lockAdapterIHT(1);
    }

    private void onDeleteContinuousShot(int position, GalleryMedia selectedImg) {
        if (mSceneControl == null) {
            Log.e("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: SceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) { 
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: Activity is null");
            return;
        }

        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
        if (adapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: adapter is null");
            return;
        }

        if (selectedImg == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: selectedImg is null");
            return;
        }

        // The group size fills the count placeholder in the confirmation text.
        final int totalCount = selectedImg.getGroupSize(activity);
        int message_id = com.htc.album.R.string.fullscreen_confirm_delete_all_continuous_shot;
        PPManager ppMgr = new PPManager(activity);
        // When PPManager reports a login, the cloud wording of the group-delete message is used.
        if(true == ppMgr.isLogin()){
            message_id = com.htc.album.R.string.gallery_fullscreen_confirm_cloud_delete_all_continuous_shot;
        }
        String message = String.format(activity.getString(message_id),totalCount);

        // The adapter is locked before the dialog shows. Cancel, and the negative button, unlock
        // it. The positive button does not unlock here; it hands off to doDeleteContinuousShot.
        lockAdapterIHT(1);
        mDeleteContinuousShotDialog = new HtcAlertDialog.Builder(activity)
        .setTitle(com.htc.album.R.string.menu_delete)
        .setMessage(message)
        .setPositiveButton(com.htc.album.R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doDeleteContinuousShot(position, selectedImg);
            }
        })
        .setNegativeButton(com.htc.album.R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                unlockAdapterIHT();
                dialog.dismiss();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener(){            
            @Override
            public void onCancel(DialogInterface dialog) {
                unlockAdapterIHT();
            }
        })
        .create();

        // The dialog is only shown when the builder returned one.
        if(mDeleteContinuousShotDialog != null) {
            mDeleteContinuousShotDialog.show();
        }
    }

}
