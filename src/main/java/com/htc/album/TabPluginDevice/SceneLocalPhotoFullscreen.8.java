package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.fullfilmview.FullFilmView;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements
                CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    protected ShareMenuManager mShareManager;

    protected FileOperationManager mFileOPMgr;

    protected ZoeImageProcessorManager mZoeImageProcessorManager;
    protected ZoeImageProcessorListener mZoeImageProcessorListener;
    protected OnlineImageProcessorManager mOnlineImageProcessorManager;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener;
    private Uri mEffectedUri;
    boolean mDoReloadWhenLoadComplete;

    private DrmItemClickListener mDrmItemClickListener;
    private boolean mDoItemClickWhenBindAdapter;
    private boolean mDrmDecoded;
    private boolean mSkipHideControlBarFlow;
    private GalleryMedia mCompareGalleryMedia;
    private Intent mShareData;

    private AbsCrabWalkView.OnScrollListener mSlidingFooterScrollListener;
    private ArrayList<PagerTabSpecWrapper> mPluginList;

	/**
	 * Returns true only for a DRM item. While mDoItemClickWhenBindAdapter is set, any DRM item
	 * counts as pressed with no hit test. Otherwise the touch point comes from the last click's
	 * motion event, or the view centre if there is none.
	 */
	private boolean isDRMPressed(final int position) {
		
		boolean isDRMPressed = false;
		MediaListAdapter adapter = (MediaListAdapter)mAdapter;

		if(adapter==null){
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]adapter is null");
		}else{
				final GalleryMedia image = adapter.getItem(position);
				if(image!=null){
					FullFilmView ffv = (FullFilmView) mMainView;
					if( ffv !=null ){
						if(image.isDrm()){
							// Falls back to the view centre; >>1 halves the size, so a 1080x1920
							// view gives (540, 960).
							int posX = (ffv.getWidth())>>1;
							int posY = (ffv.getHeight())>>1;
							MotionEvent me =  ffv.getItemClickInfo().motionEvent;
							if(me!=null){
								posX = (int)me.getX();
								posY = (int)me.getY();
							}
							if( mDoItemClickWhenBindAdapter){
								isDRMPressed = true;
							}else{
								isDRMPressed = isHitIndicator(posX,posY);
							}
						}
					}else{
						Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]main view null");
					}
				}else{
					Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]image is null");
				}
		}
		return isDRMPressed;
	}
	
    /**
     * Returns true only when the dialog is scheduled. It is skipped once mDrmDecoded is set and
     * for DRM type 1. The casts assume that every item reporting isDrm() is an
     * ImageManager.DrmMedia.
     */
    private boolean showDrmConsumeDialog(final int position,final GalleryMedia image) {
        boolean ret = false;
        if (image != null && image.isDrm() && !mDrmDecoded && ((ImageManager.DrmMedia) image).getDrmType() != 1) {
            ret = true;
            ((ImageManager.DrmMedia) image).setDrmStateToNonCheck();
            final Activity activity = mSceneControl.activityReference();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The item is looked up again by position because the adapter may change
                        // before the posted runnable runs. The DRM check is repeated for the same
                        // reason.
                        GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(position);
                        if (image != null && image.isDrm()) {
                        	DrmManager.showMessage(mSceneControl.activityReference(), 
                                    ((ImageManager.DrmMedia) image).getDrmStateWithoutDialog(), image,mDrmItemClickListener);
                        }                    
                    } catch (Exception e) {
                        Log.w("SceneLocalPhotoFullscreen", "[showDrmConsumeDialog] Exception: " + e);
                    }
                }
            });
        }
        return ret;
    }
    
    // A hit is a touch inside the central fifth of the view, or on the DRM indicator of a DRM item.
    private boolean isHitIndicator(int posX,int posY){
    	boolean isIndicator = false;
    	FullFilmView ffv = (FullFilmView) mMainView;
    	if( ffv ==null){
    		Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][isHitIndicator]main view null");
    	}else{
	    	// Touch coordinates are shifted by the view position before comparing with the centre.
	    	// For a 1080-wide view at left 0, wSection is 216 and halfWidth 540, so posX between
	    	// 325 and 755 is inside.
	    	int wSection = ffv.getWidth()/5;
	    	int hSection = ffv.getHeight()/5;
	    	int halfWidth = (ffv.getWidth())>>1;
	    	int halfHeight = (ffv.getHeight())>>1;	
	    	int top = (int)(((FullFilmView)ffv).getPosition().mY);
	    	int left = (int)(((FullFilmView)ffv).getPosition().mX);
	    	boolean inHor = Math.abs(posX-left - halfWidth) < wSection ? true:false;
	    	boolean inVer = Math.abs(posY -top - halfHeight) < hSection ? true:false;
	    	boolean onDrmIndicator = false;
	    	boolean isDRM = false;
	    	// Any failure reading the selected item, such as a null adapter or item, leaves isDRM
	    	// false, so only the central region counts.
	    	try{
	    		isDRM = ((MediaListAdapter) mAdapter).getItem(ffv.getSelectedItemPosition()).isDrm();
	    	}catch(Exception e){
	    		
	    	}
	    	if( isDRM ){
	    		onDrmIndicator = ffv.isHitDrmIndicator(posX,posY);
	    	}
	    	isIndicator = (inHor && inVer)|| onDrmIndicator;
    	}
    	return isIndicator;
    }
    
    @Override
    public GalleryFooterBar onCreateFooterBar(int flag) {
        // Returns null when there is no activity. Style 3 builds the scrolling footer and style 1
        // the fixed one.
        Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar] + ");
        GalleryFooterBar footer = null;
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            Context context = mSceneControl.activityReference();
            if (CustFeatureItem.enableScrollFooterBar()) {
                footer = GalleryFooterBar.makeFooter(context, 3);
                final ViewGroup rootView = footer.getRootView();
                if (rootView != null) {
                    final View container = rootView.findViewById(R.id.gallery_sliding_footer_container);
                    // The scroll listener is attached only when the container really is a
                    // CrabWalkView; other layouts get a footer without it.
                    if (container != null && container instanceof CrabWalkView) {
                        CrabWalkView crabWalk = (CrabWalkView) container;
                        crabWalk.setOnScrollListener(mSlidingFooterScrollListener);
                    }
                }
            } else {
                footer = GalleryFooterBar.makeFooter(context, 1);
            }
            footer.setBackgroundStyleMode(8);
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar]can't get context");
        }
        return footer;
    }

    @Override
    public void onRefreshFooterBar(final GalleryFooterBar footer) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar] + ");
        }
        MediaListAdapter mediaListAdapter = (MediaListAdapter) mAdapter;
        if (mediaListAdapter != null && mSceneControl != null && mSceneControl.activityReference() != null) {
            ContextThemeWrapper context = mSceneControl.activityReference();
            int index = ((FullFilmView) mMainView).getSelectedItemPosition();
            GalleryMedia comGalleryMedia = null;
            comGalleryMedia = mediaListAdapter.getItem(index);

            // With no media at the selected index the footer is left as it was, not cleared.
            if (comGalleryMedia == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get image at index " + index);
            } else {
                // Records which media this footer was built for. startShare reads it under the
                // same lock to share that media even if the selection has moved.
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(comGalleryMedia);
                }
                //===================================================
                // handle footerbar refresh
                //===================================================
                footer.clear();
                footer.setDividerEnabled(false);
                GalleryCollection collection = mediaListAdapter.getCollection();

                // This MIME type is treated as DRM even when isDrm() is false.
                boolean isWMDrm = "video/x-wmv-drm".equals(comGalleryMedia.getMimeType());
                boolean isDRM = comGalleryMedia.isDrm() || isWMDrm;
                boolean isLocal = !comGalleryMedia.isCloud();
                boolean isUserTag = collection.isUserTag();

                boolean supportDeletion = isLocal;
                // for media is corrupted
                if (comGalleryMedia.isCorrupted()) {
                    if (collection.supportRemove() || isUserTag) {
                        footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(),
                                R.string.gallery_comm_va_remove);
                    } else if (supportDeletion) {
                        footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(), R.string.footer_bar_delete);
                    }
                    footer.addButton(context, 0, 11, CustSkinnable.getDrawable_Info_Dark_Rest(), R.string.footer_bar_details);
                } else {
                    // Buttons appear in the order they are added, so moving these blocks reorders
                    // the footer.
                    if (CustFeatureItem.enableChinaSenseCustomization()) {
                        // support copy
                        boolean isCopyable = comGalleryMedia.isSharable();

                        if (isCopyable && !isWMDrm) {
                            footer.addDefaultButton(context, 0, 1);
                        }

                    }
                    final boolean supportRemove = collection.supportRemove();
                    if (supportDeletion || supportRemove || isUserTag) {
                        FooterButton button = (FooterButton) footer.addDefaultButton(context, 0, 2);
                        // The same button is relabelled as remove when the collection supports
                        // removal or is a user tag, rather than adding a second button.
                        if ((supportRemove || isUserTag) && button != null) {
                            button.setTextResource(R.string.gallery_comm_va_remove);
                        }
                    }

                    if (isLocal) {
                        // Zoe items are handled with photos here even when isVideo() is true.
                        if (!comGalleryMedia.isVideo() || comGalleryMedia.isZoe()) {
                            if (!isDRM) {
                                FooterButton button = (FooterButton) footer.addDefaultButton(context, 0, 10);
                            }
                        } else {
                            if (!isDRM) {
                                boolean isTrimExists = CustFeatureItem.isTrimExists(context);
                                if (isTrimExists) {
                                    FooterButton button = (FooterButton) footer.addDefaultButton(context, 0, 14);
                                }
                            }
                        }
                    }
                    if (comGalleryMedia.isCloud()) {
                        footer.addButton(context, 0, 95, R.drawable.icon_btn_download_dark,
                                R.string.gallery_download);
                    }
                    // for creator page
                    if (HelperUtil.isAbleGotoCreatorPage(comGalleryMedia) && mPluginList != null) {
                        for (PagerTabSpecWrapper item : mPluginList) {
                            if (PhotoSuitPluginHelper.isPluginSupportedMedia(item, comGalleryMedia)) {
                                FooterButton btn = (FooterButton) footer.addButton(context, 0, item.getControlID(), 0, 0);
                                btn.setImageDrawable(item.getItemDrawable());
                                btn.setTextString(item.getTabTitle(context));

                                // A plugin with control ID 300 replaces the button added with ID
                                // 10. This only works because that button was added earlier in
                                // this pass.
                                if (300 == item.getControlID()) {
                                    footer.removeButton(10);
                                }
                            }
                        }
                    }
                    if (CustFeatureItem.enableChinaSenseCustomization()) {
                        footer.addButton(context, 0, 17, R.drawable.icon_btn_menu_dark,
                                R.string.footer_bar_more);
                    }
                }
            }
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get context");
        }
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Activity activity=null;
    	if( mSceneControl == null ){
    		;
    	}else{
    		activity = mSceneControl.activityReference();
    	}
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult] + ");
        // Runs for request code 32520 whatever the result code. The control bars are shown and
        // message 20028 is rescheduled 5000 ms out. Removing it first keeps only one pending
        // message.
        if (32520 == requestCode) {
            mSkipHideControlBarFlow = true;
            onRemoveMessage(20028);
            showControlBars();
            onPostMessage(20028, null, 5000);
        }
        // edit-date flow
        if (5225 == requestCode) {
            if (3 == resultCode || 0 == resultCode) {
                Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode,
                        ", requestCode = ", requestCode);
            } else {
                if (activity != null) {
                    if (activity instanceof com.htc.album.AlbumMain.ActivityMainTabHost) {
                        ActivityMainTabHost actMainTabHost = (ActivityMainTabHost) activity;
                        Bundle bundle = new Bundle();
                        // Tags the reload with this host's hash code as the sender id.
                        bundle.putInt("key_local_broadcast_sender_id", actMainTabHost.hashCode());
                        actMainTabHost.onNotifyReload(0, bundle);
                    }
                }
                if (Activity.RESULT_OK == resultCode) {
                    onPostBack(); // Simulate user click BACK Key to leave this
                                  // screen

                    Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] simulate backkey to leave. isSuccess = ", resultCode, ", requestCode = ",
                            requestCode);
                } else {
                    MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                    GalleryCollection gCollection = ((adapter == null) ? null : (GalleryCollection) adapter.getCollection());
                    if (gCollection != null) {
                        adapter.setObservedDataChange();
                        // Dropping the intermediate bundle makes the next load rebuild from the
                        // collection instead of cached data.
                        adapter.setIntermediateDataBundle(null);
                        Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] do-Reload  isSuccess = ", resultCode, ", requestCode = ", requestCode);
                    } else {
                        Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] gCollection is Null.  isSuccess = ", resultCode, ", requestCode = ",
                                requestCode, ", isNull(mAdapter) = ", (mAdapter == null));
                    }
                }
            }
        } else {
        // Every request code below is handled only on RESULT_OK. 32520 still gets its control-bar
        // handling above on other results.
        switch(resultCode){
            case Activity.RESULT_OK:
                switch (requestCode) {
                // Handle data if the result is OK
                    case 32512:
                        onActivityResult_CROP_NONE(resultCode, data);
                        break;
                    case 32520:
                        onActivityResult_EFFECT(resultCode,data);
                        break;
                    case 5208:
                        if(data==null){
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][MSG_FILE_OPERATION_FOLDER_PICKER]data is null");
                        }else{
                            String folderLocation = data.getStringExtra("file_operation_target_folder_location");
                            if(mFileOPMgr!=null)
                                mFileOPMgr.doCopyMoveOperation(folderLocation);
                        }
                        break;
                    case 55536:
                        if(data==null){
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][RESULT_PHOTO_DMC]data is null");
                        }else{
                            // Without an itemIndex extra the current selection is kept.
                            int newIndex = data.getIntExtra("itemIndex", ((FullFilmView) mMainView).getSelectedItemPosition());
                            onLastViewItemSyncIntent(newIndex, mSceneControl.activityIntent());
                            gotoFragment(null, this.getThumbnailSceneId(), true);
                        }
                        break;
                    case 5050:
                    case 5051:
                        MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                        if (data != null && adapter != null) {
                            String strUri = data.getStringExtra("data");
                            if(strUri==null){
                                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]strUri is null");                                
                            }else{
                                  // The reload is deferred until the current load completes. The
                                  // new Uri is registered so the collection can locate the added
                                  // item.
                                  mEffectedUri = Uri.parse(strUri);
                                  GalleryCollection collection = (GalleryCollection) ((MediaListAdapter) mAdapter).getCollection();
                                  collection.setNewAddedUri(mEffectedUri);
                                  adapter.setIntermediateDataBundle(null);
                                  mDoReloadWhenLoadComplete = true;                              
                            }
                        }else{
                            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]data or adapter is null");
                        }
                        break;
                    case 34819:
                        // Stored only; startShare consumes it.
                        mShareData = data;
                        break;

                    default:
                        break;
                }
            	Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][RotateListener][onActivityResult] - ");
                break;
            default:
                break;
        }
        }
    }

	/**
	 * Shares the stored result at most once, because mShareData is cleared before the share
	 * starts. It does nothing unless the view, adapter, activity and share data are all present.
	 */
	private void startShare(){
		Activity activity =null;
		if(mSceneControl == null){
			Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. mSceneControl=null");
			return;
		}
		activity = mSceneControl.activityReference();
		if(mMainView!=null && mAdapter!=null && activity!=null && mShareData!=null){
			Intent data = mShareData;
			Log.d("SceneLocalPhotoFullscreen", "[startShare] share data="+data);
			mShareData = null;
			int index = ((FullFilmView) mMainView).getSelectedItemPosition();
			GalleryMedia comGalleryMedia = ((MediaListAdapter) mAdapter).getItem(index);
			// prefer the media last shown in the footer bar, if it is still in the adapter
			synchronized (mCompareGalleryMedia) {
			    // getMediaIndex returns -1 when the footer's media is no longer in the adapter;
			    // the current selection is then used.
			    int newIndex = ((MediaListAdapter) mAdapter).getMediaIndex(mCompareGalleryMedia);
			    if(newIndex>-1){
			        index = newIndex;
			         comGalleryMedia = ((MediaListAdapter) mAdapter).getItem(index);
			    }
            }
			if(comGalleryMedia==null){
				Log.d("SceneLocalPhotoFullscreen", "[startShare] can't share: media is null!");
				return;
			}
			IComparableRI ri = mShareManager.convertRI(activity, data);
			if (ri == null) {
				Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, ri=null");
				return;
			}
			Intent shareIntent = ri.createIntent();
			if (shareIntent == null) {
				Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, shareIntent null, ri=" + ri.toString());
				return;
			}
			// Records the package of the chosen target on the outgoing intent.
			shareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);
			
			boolean isShareVoiceMemory = "com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction());
			// use image processor for Zoe image
			if (mZoeImageProcessorManager != null && comGalleryMedia.isZoe() && !isShareVoiceMemory) {
			    int iShareType = ri.getSupportType();
			    mShareManager.onPrepareZoeShareIntent(shareIntent, -1, iShareType);
			    mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
			    mZoeImageProcessorManager.OnMenuItemSelected(2, comGalleryMedia, shareIntent);
			} else if (mOnlineImageProcessorManager != null && comGalleryMedia.isCloud() && !isShareVoiceMemory) {
			    mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
			    mOnlineImageProcessorManager.OnMenuItemSelected(2, comGalleryMedia, shareIntent);
			} else if (true == isShareVoiceMemory) {
				onPrepareShareMemory(shareIntent, comGalleryMedia);
				try {
					activity.startActivity(shareIntent);
				} catch (Exception e) {
					Log.w("SceneLocalPhotoFullscreen", "[onClickShareItemSelected] exception: " + e);
				}
				// Runs even if starting the share activity threw, since the exception is only
				// logged.
				GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
			} else {
			    MenuManager.doShareSingleMedia(activity, shareIntent, comGalleryMedia.getUri(), comGalleryMedia.getMimeType());
			 }
		}else{
			Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. activity="+activity+", mShareData"+mShareData);
		}
	}
	
}
