package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.fullfilmview.FullFilmView;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback
,INfcSupport{
	
	private final boolean DEBUG;
	protected FileOperationManager mFileOPMgr;
	protected ZoeImageProcessorManager mZoeImageProcessorManager;
	protected ZoeImageProcessorListener mZoeImageProcessorListener;
	protected OnlineImageProcessorManager mOnlineImageProcessorManager;
	protected OnlineImageProcessorListener mOnlineImageProcessorListener;
	private GalleryMedia mCompareGalleryMedia;
	private boolean mIsRotated;
	private int mOriginalDegree;
	private GalleryMedia mRotateImage;
	protected int mAnimationState;
	private ArrayList<PagerTabSpecWrapper> mPluginList;

	@Override
	public Bundle onCreateAnimation(int nAnimState) {
		Bundle bundle = super.onCreateAnimation(nAnimState);
		
		mAnimationState = nAnimState;
		final FullFilmView view = (FullFilmView) mMainView;
		final ISceneDisplayControl sceneControl = mSceneControl;

		if (view != null && sceneControl != null) {
			final int idx = view.getSelectedItemPosition();

			if(view.queryItemImageTexture(idx) == null) {
				// Poll for the selected texture in 16 ms steps before notifying that the animation is ready.
				Thread t = new Thread(new Runnable() {
					public void run() {
						int i=0;
						// Waits while the texture is missing, for at most 17 sleeps (i = 0, 16, …
						// 256), about 272 ms, and then notifies anyway, so the animation never
						// waits forever on a texture that does not arrive.
						for(; view.queryItemImageTexture(idx) == null && i < 257; i+=16) {
							try {
								Thread.sleep(16);
							} catch(Exception e) {}
						}
						sceneControl.onNotifyAnimationReady();
						// Reads mMainView again instead of the captured view, because it may have
						// been cleared while this thread slept; if it is null, the preparator is
						// not resumed.
						FullFilmView mainView = (FullFilmView)mMainView;
						if(mainView != null)
							mainView.resumePreparator(false);
						if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: "+ i);
					}
				});
				t.start();
			} else {
				sceneControl.onNotifyAnimationReady();
				((FullFilmView) mMainView).resumePreparator(false);
				if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: 0");
			}
			
			// Only animation state 2 replaces messages 20042 and 20047 with 20043 and 20048; each
			// old message is removed first so the two cannot both be pending.
			switch (nAnimState) {
			case 2:
				onRemoveMessage(20042);
				onPostMessage(20043, null, 0);
				onRemoveMessage(20047);
				onPostMessage(20048, null, 0);
				break;
			}	
		} else {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][onCreateAnimation] view or sceneControl is null ");
		}        
		return bundle;
	}	

	@Override
	public void onAnimationEnd(int nAnimState) {
		super.onAnimationEnd(nAnimState);

		// In states 0 and 1 the preparator resumes with true, unlike the false passed when the
		// animation is created, and any pending 20028 is dropped.
		switch (nAnimState) {
		case 0:
		case 1: {
			((FullFilmView) mMainView).resumePreparator(true);
			onRemoveMessage(20028);
			break;
		}
		}
	}

	/**
	 * Returns true only when the folder selector was opened. It returns false when the scene
	 * control or activity is missing, when a move is already running, or when no manager could be
	 * created.
	 */
	private boolean onMove(int position, GalleryMedia galleryMedia){
		boolean ret = false;
		if(mSceneControl == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] mSceneControl=null");
		}else{
			Activity activity = mSceneControl.activityReference();
			if(activity == null){
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] activity=null");
			} else if(!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)) {
				// There is no other file operation in processing.
				ret = false;
				initFileOperationManager();
				if(mFileOPMgr != null){
					// The same manager serves both move and copy, so the type must be set before
					// the selector opens.
					mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
					openFileOperationFolderSelector(activity, position, galleryMedia);
					ret = true;
				}
			}
		}
		return ret;
	}

	private boolean onCopy(int position, GalleryMedia galleryMedia){
		boolean ret = false;
		if(mSceneControl == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] mSceneControl=null");
		}else{
			Activity activity = mSceneControl.activityReference();
			if(activity == null){
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] activity=null");
			} else if(!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)) {
				// There is no other file operation in processing.
				ret = false;
				initFileOperationManager();
				if(mFileOPMgr != null){
					mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
					openFileOperationFolderSelector(activity, position, galleryMedia);
					ret = true;
				}
			}
		}
		return ret;
	}

	private void onAddTag(final GalleryMedia image, final Activity activity){
		final Bundle bundle = new Bundle();
		bundle.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
		bundle.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, true);
		bundle.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, true);
		bundle.putParcelable(AddTagsActivity.KEY_ORIGINAL_TAG_SOURCE_MEDIA, image.getData());
		bundle.putParcelable("key_selected_media", image );
		// The adapter's collection must be an AlbumCollection, or the cast throws.
		VirtualAlbumOperationManager.startVirtualOperation(activity, 10005, (AlbumCollection)((MediaListAdapter)mAdapter).getCollection(), image, bundle);
	}

	/**
	 * Only the first rotation records the original degree and image; later taps keep them. Each
	 * tap adds 90 to the current degree, for example 270 to 360, and the value is passed on
	 * without wrapping.
	 */
	private void onRotateClockwise( GalleryMedia image , MediaListAdapter adapter , int position) {
		int degree = image.getDegreesRotated();
		if (!mIsRotated) {
			mIsRotated = true;
			mOriginalDegree = degree;
			mRotateImage = image;
		}
		degree = degree + 90;
		updateMainViewAndAdapterForImageRotate(adapter,degree,position,false);
	}


	@Override
	public void onControlButtonClick(ControlButton<?> button) {			
		if (mSceneControl == null) {
			if (Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen","[onControlButtonClick] can't get SceneControl");
			return;
		}
		final Activity activity = mSceneControl.activityReference();			
		if (activity == null) {
			if (Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen","[onControlButtonClick] can't get activity");
			return;
		}

		if (activity.isFinishing() || mSceneControl.activityLifeCycle() == 7) {
			if (Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen","[onControlButtonClick] the activity is Finishing or destroyed");
			return;
		}

		final MediaListAdapter adapter = (MediaListAdapter)mAdapter;

		if (null == mMainView || adapter == null) {
			return;
		}
		
		int position = ((FullFilmView) mMainView).getSelectedItemPosition();
		GalleryMedia image = adapter.getItem(position);
		// The view's selected position is only a fallback; if mCompareGalleryMedia is still in the
		// adapter, its index and item are used instead.
		synchronized (mCompareGalleryMedia) {
			int newPos = adapter.getMediaIndex(mCompareGalleryMedia);
			if (newPos > -1) {
				position = newPos;
				image = adapter.getItem(newPos);
			}
		}

		if (image == null) {
			Log.d("SceneLocalPhotoFullscreen", "[onControlButtonClick] image is null");
			return;
		}

		// Buttons in group 1 are not handled here; the log says they go through the share-via
		// activity.
		if (1 == button.getGroupId()) {
			Log.d("SceneLocalPhotoFullscreen", "[onControlButtonClick] should use share via activity");
			return;
		}

		switch (button.getId()) {
		case 1:
			onShare(activity, image);
			break;
		case 2:
			onDelete(position, image);
			break;
		case 10:
			showEdit(button, position, image);
			if (mSceneControl != null)
				GalleryIntroduceHelper.prepareGalleryIntro(
						mSceneControl.activityReference(),
						1,
						2);
			break;
		case 3:
			onCamera();
			break;
		case 27:
			onShowOnMap(position, image);
			break;
		case 7:
			onSetAs(position, image);
			break;
		case 17:{
			if(button != null){
				button.clearBubble();
				showMoreButton(activity.getApplicationContext(), image, adapter.getCollection(), button);
			}
		}
			break;
		case 14:
			onTrim(position,image);
			break;
		case 28:
			onHighlight(position, image);
			break;
		case 63:
			onCopy(position, image);
			break;
		case 62:
			onMove(position, image);
			break;
		case 95:
			// -1 means no download was queued, and then the system UI is left as it is.
			long downloadID = PPDownloadUtil.requestPhysicalFileDownload(activity, position, image);
			if (-1L != downloadID)
				WindowHelper.showSystemUI(activity);
			break;
		case 71:
			startVirtualOperation(10001, (AlbumCollection)adapter.getCollection(), image);
			break;
		case 78:
			onMediaOutput();
			break;
			
		case 18:
			onPrint(position, image);
			break;
		case 91:
			AlbumLauncher.gotoVisualSearch(activity, image.getUri());
			break;
		case 98:
			EditDateActivity.launch(activity,adapter.getCollection(), image,false,5225);
			break;
		case 11:
			onDetails(position ,image );
			break;
		case 12:
			onProtectionInfo(position ,image );
			break;
		case 103:
			onRotateClockwise( image , adapter , position);
			break;
		default:
			// Ids that match no case reach the creator plugins only if they are registered as
			// create-view ids; all others are ignored.
			if(isCreateViewControlButtonID(button.getId())) {
				handleCreatorPackage(button.getId(),image,adapter);
			}
			break;
		}
	}
	/**
	 * Sends the image to the plugin whose control id matches: cloud items go through the online
	 * processor, Zoe items through the Zoe processor when the plugin lacks Zoe support, and
	 * everything else goes straight to the creator.
	 */
	private void handleCreatorPackage(int id,GalleryMedia image ,MediaListAdapter adapter) {
		if(image == null || adapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: parameter is null");
			return ;
		}
		Uri uri = image.getUri();
		String type = image.getMimeType();
		if(uri != null && type != null) {
			PagerTabSpecWrapper item = null;
			if(mPluginList != null) {
				// The first non-null spec with a matching id wins.
				for(PagerTabSpecWrapper spec : mPluginList ) {
					if(spec != null && id == spec.getControlID()) {
						item = spec;
						break;
					}
				}
			}
			if(item == null) {
				Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: item is null");
				return;
			}
			Intent tempIntent = new Intent();
			tempIntent.setDataAndType(uri, type);
			int degree = image.getDegreesRotated();
			// After a rotate in this scene, the plugin gets the degree recorded before the first
			// rotation, not the current one.
			if (true == mIsRotated) {
				degree = mOriginalDegree;
			}
			tempIntent.putExtra("degree", degree);
			if(image.isCloud()) {
				if(mOnlineImageProcessorManager == null ) {
					mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(),mSceneControl.mfragmentReference(),(ObserverAdapter)mAdapter,mOnlineImageProcessorListener);
				}
				// The listener is given the id and spec before processing starts, so it knows
				// which plugin to continue with.
				mOnlineImageProcessorListener.setControlButtonIDAndSpec(id, item);
				mOnlineImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);

			}
			else if(!item.supportZoe() && image.isZoe()) {
				if(mZoeImageProcessorManager == null ) {
					mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(),mSceneControl.mfragmentReference(),(ObserverAdapter)mAdapter,mZoeImageProcessorListener);
				}
				// Extraction index -1 and convert type 2 are passed to the Zoe processor as they
				// stand.
				tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
				tempIntent.putExtra("zoe_convert_type", 2);
				mZoeImageProcessorListener.setControlButtonIDAndSpec(id, item);
				mZoeImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);

			}
			else {
				GalleryCollection galleryCollection = adapter.getCollection();
				Bundle bundleOfShareBubble = null;
				if(galleryCollection != null) {
					bundleOfShareBubble = galleryCollection.getExportedBundle();
				}
				gotoCreator(uri, type,item, bundleOfShareBubble, degree);
			}
		} else {
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage] uri or type is null");
		}
	}
	/**
	 * Each bit set in the exclusion mask hides one entry. Entries are added in the order they
	 * should appear.
	 */
	private void showMoreButton(Context context, GalleryMedia image , GalleryCollection collection ,ControlButton<?> button) {
		if(context == null || image == null || collection == null || button == null){
			Log.w("SceneLocalPhotoFullscreen", "[showMoreButton] parameter is null");
			return;
		}
		int exclusion = makeMoreMenuExclusion(image, collection, context);		
		// For videos, media output is offered only when bit 0x40000 is set. For photos, the branch
		// below adds it when that bit is clear, so a photo gets it once whenever bit 0x1 is clear.
		if ((exclusion & 0x1) == 0 && (exclusion & 0x40000) != 0) {
			DLNAHelper.addMediaOutputButton(context, button);
		}

		if (MenuManager.canSetFavorite(image, collection)) {
			button.addBubble(28, 0, R.string.gallery_menu_my_favorite);
		}
		// Set as is offered only for non-video, non-Zoe items.
		if(!image.isVideo()  && (exclusion&0x4) == 0){

			if(!image.isZoe())
			{
				button.addBubble(7, 0, R.string.footer_bar_setas);
			}
		}
		if((exclusion&0x1000000) == 0){
			button.addBubble(71, 0, R.string.gallery_menu_add_to_album);
		}
		if((exclusion&0x20000000) == 0) {
			button.addBubble(101, 0, R.string.gallery_menu_add_tags);
		}
		if ( image.supportVisualSearch(context) ){
			button.addBubble(91, 0, R.string.gallery_menu_visual_search);
		}
		if(collection.supportEditDate() && (exclusion&0x10000000) == 0){
			button.addBubble(98, 0 ,R.string.gallery_edit_date);
		}

		if(image.isVideo()) {
			if((exclusion&0x100000)==0){
				button.addBubble(62, 0 , R.string.gallery_comm_va_move_to);
			}
			if((exclusion&0x200000)==0){
				button.addBubble(63, 0, R.string.menu_copy_to);
			}
			// Videos show the map entry only when they carry a latitude and longitude; photos only
			// check the mask.
			if((exclusion & 0x400) == 0){
				if (image.hasLatLong()) {
					button.addBubble(27, 0, R.string.footer_bar_show_on_map);
				}
			}
			if((exclusion&0x40) == 0) {
				button.addBubble(11, 0,R.string.footer_bar_details);
			}
		} else {
			if((exclusion&0x100000)==0){
				button.addBubble(62, 0, R.string.gallery_comm_va_move_to);
			}
			if((exclusion&0x200000)==0){
				button.addBubble(63, 0, R.string.menu_copy_to);
			}

			if((exclusion & 0x40000) == 0){
				if((exclusion & 0x1) == 0){
					DLNAHelper.addMediaOutputButton(context, button);
				}
				button.addBubble(18, 0,R.string.gallery_menu_google_cloud_print);
			}
			if((exclusion & 0x400) == 0){
				button.addBubble(27, 0, R.string.footer_bar_show_on_map);
			}
			if((exclusion&0x20) == 0){
				button.addBubble(103, 0, R.string.meun_rotate);
			}
			if((exclusion&0x80) == 0){
				button.addBubble(12, 0, R.string.footer_bar_protection_info);
			}
			if((exclusion & 0x40) == 0) {
				button.addBubble(11, 0,R.string.footer_bar_details);
			}
		}
	}



	private void openFileOperationFolderSelector(Activity activity, int position, GalleryMedia selectedImage){
		if(activity == null){
			if(Constants.DEBUG)Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the activity refernece is null.");
			return;
		}
		if(selectedImage == null){
			if(Constants.DEBUG)Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the selected image is null.");
			return;
		}
		ArrayList<Uri> selectedImageList = new ArrayList<Uri>();
		selectedImageList.add(selectedImage.getUri());
		ArrayList<Integer> imagePositionIndexList = new ArrayList<Integer>();
		imagePositionIndexList.add(position);
		MediaListAdapter adapter = (MediaListAdapter)mAdapter;
		// The collection must be an AlbumCollection, or the cast throws.
		GalleryCollection collectionInfo = (AlbumCollection)adapter.getCollection();
		if(mFileOPMgr != null)mFileOPMgr.callFileOperationFolderSelector(activity, collectionInfo, selectedImageList, imagePositionIndexList);
	}

	/**
	 * Creates the manager once and reuses it. It stays null while the fragment or adapter is
	 * missing, so callers check it again afterwards.
	 */
	private void initFileOperationManager(){
		if(mSceneControl == null){
			Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initFileOperationManager] scene control is null.");
		} else {
			Fragment fragment = mSceneControl.mfragmentReference();
			if(mFileOPMgr == null && fragment != null && mAdapter != null)
				mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter)mAdapter).getCollectionManager(), new FileOperationListener());
		}
	}
	protected GalleryCollection prepareswitchToBurst(final Context context, final String data, final String bubblename,
			final Bundle argument, final GalleryCollection oldCollection) {
		return new BurstShotCollection(context, data, bubblename);
	}
	protected GalleryCollection prepareswitchToSelfie(final Context context, final String cameraData,
			final Bundle argument , final GalleryCollection oldCollection) {
		return new SelfieCollection(context, cameraData);
	}
	protected GalleryCollection prepareSwitchToZoe(final Context context, final String zoeData,
			final Bundle argument , final GalleryCollection oldCollection) {
		// A supplied argument bundle gets the folder type written into it; a null argument gets a
		// local bundle instead.
		Bundle bundler = (argument == null) ? new Bundle() : argument;
		bundler.putString("folder_type", "com.htc.HTCAlbum.ZOE");
		return new ZoeCollection(context,zoeData);
	}
	protected String getBurstShotSceneId() {
		return "SceneLocalPhotoBurstShot";
	}
	protected String getSelfieSceneId() {
		return "SceneLocalPhotoSelfie";
	}
	protected String getZoeFramesSceneId() {
		return "SceneLocalPhotoZoeFrames";
	}
}
