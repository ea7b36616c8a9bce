/*
 * DMC scene for the local burst-shot photos. Both back paths return to the camera shots
 * collection: they go to the previous scene when launched from the gallery and LocalPhotoDMCScene
 * exists, or else rebuild that scene's extras and jump to it. Binding the adapter holds rendering
 * for 500 ms, and message 5021, posted with the same delay, resumes it.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.RenderThread;

public class LocalBurstShotDMCScene extends LocalDMCScene<LocalBurstShotDMCAdapter> {

	public LocalBurstShotDMCScene(Context context) {
		super(context);
	}
	
	@Override
	public String sceneIdentity() {
		return "LocalBurstShotDMCScene";
	}

	@Override
	public String adapterIdentity() {
		return "LocalBurstShotDMCAdapter";
	}

	@Override
	protected String getLaunchAction() {		
		return "com.htc.album.action.LAUNCH_LOCAL_BURSTSHOT_PHOTO_DMC";
	}

	@Override
	protected Intent getBackIntent() {
		// Intent for browsing the camera shots collection, carrying the current renderer id.
		Intent intent = new Intent("com.htc.album.action.DLNA_BROWSE_LOCAL");
    	
    	Uri uri = Uri.EMPTY;
    	intent.setDataAndType(uri, "*/*");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("Render", mRendererID);
    	
    	intent.putExtra("collection_source", 0);
    	intent.putExtra("key_bucket_id", "collection_camera_shots");
    	intent.putExtra("key_folder_name", "collection_camera_shots");
    	intent.putExtra("folder_type", "collection_camera_shots");
    	intent.putExtra("browse_mode", true);

		return intent;
	}

	@Override
	protected LocalBurstShotDMCAdapter createAdapter(GalleryCollection collection, Bundle bundle) {
		Activity activity = mSceneControl.activityReference();
		return new LocalBurstShotDMCAdapter(activity, getHandler(), collection);
	}
	
	@Override
	public boolean onBackPressed() {
		// Both the hardware back key and the action bar back consume the event and go to the
		// camera shots scene.
		launchCameraShots();
		return true;
	}
	
	@Override
    public boolean onActionBackPressedOverride() {
		launchCameraShots();
		return true;
	}
	
	private void launchCameraShots() {
		Intent intent = mSceneControl.activityIntent();

		// Changes the action on the activity's own intent, which is the intent the target scene is
		// entered with.
		intent.setAction("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC");

		if (mFromGallery && mSceneControl.isSceneExist("LocalPhotoDMCScene")) {
			mSceneControl.gotoPreviousScene();
		} else { 
			// When LocalPhotoDMCScene is not on the stack, the extras it needs are rebuilt:
			// renderer id, the camera shots collection, and the burst's cover photo id.
			Bundle bundle = new Bundle();
			bundle.putBoolean("from_gallery", true);
			bundle.putString("Render", mRendererID);
			bundle.putInt("collection_source", 0);
			bundle.putString("key_bucket_id", "collection_camera_shots");
			bundle.putString("folder_type", "collection_camera_shots");
			bundle.putString("key_folder_name", "collection_camera_shots");

			AlbumCollection cameraC = CollectionMaker.makeSmartCollection(mSceneControl.activityReference().getApplicationContext(),
					"collection_camera_shots");

			bundle.putParcelable("collection_info", cameraC);
			cameraC.saveToPerference();

			LocalBurstShotDMCAdapter adapter = mAdapter;
			BurstShotCollection burstCollection = (BurstShotCollection) adapter.getCollection();
			GalleryMedia media = burstCollection.getCoverImage();
			if (media != null) {
				bundle.putInt("photoId", (int) media.Id());
			}

			// An item index of -1 is passed on with the photo id.
			bundle.putInt("itemIndex", -1);
			intent.putExtras(bundle);
			mSceneControl.gotoScene(null, "LocalPhotoDMCScene", true);
		}
	}
	
	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		
		// Hold rendering briefly; a delayed message resumes it.
		RenderThread renderThread = mMainView.getRenderThread();
		if(null != renderThread) {
			// Rendering is forced off for 500 ms, and message 5021 is posted with the same delay
			// to turn it back on.
			renderThread.requestForceDisableRenderingBeforeTimeMillis(500);
			onPostMessage(5021, null, 500);
		}
	}

	@Override
	public boolean onMessage(Message message) {
		boolean handled = false;
		// While the scene is being sent to the background securely, no message is handled and
		// false is returned, 5021 included.
		if (!isSecureSendToBackground()) {
			switch (message.what) {

			case 5021:
				RenderThread renderThread = mMainView.getRenderThread();
				// Rendering is resumed only when the render thread is ready, but the message
				// counts as handled either way.
				if (renderThread != null && renderThread.isRenderThreadReady()) {
					renderThread.cancelForceDisableRenderingBeforeTimeMillis();
					renderThread.resumeThread();
				}
				handled = true;
				break;

			default: 
				handled = super.onMessage(message);
				break;
			}
		}

		return handled;
	}

}
