/*
 * Shared base for the local album activities. On creation it may start decoding a camera preview,
 * but only when a subclass enables it. On destroy it posts data to the shoebox engine, again only
 * when enabled. gotoFragment maps a scene identity to the activity that hosts it, copies the
 * current intent with the identity and any extras added, starts that activity for result 5037, and
 * can finish the caller.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumMain.ActivityMainHostBase;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationFullscreen;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationThumbnail;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationTier;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;

public abstract class  ActivityMainLocalTabHost extends ActivityMainHostBase {
    
    /**
     * Decoder for the latest camera preview. It stays null until an enabled camera action has been
     * seen.
     */
    private DecodePreViewImage mDecodePreViewImage = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkIntentForDecodePreviewImage(getIntent());
    }
    
    @Override
    protected void onDestroy() {
    	// This is off by default. Subclasses that return true post data on every destroy, before
    	// the base destroy runs.
    	if(enablePostDataToShoebox()){
    		MediaWeightHandler.postActionsToEngine(this);
    	}
        super.onDestroy();
    }
    
    protected void checkIntentForDecodePreviewImage(Intent intent) {
        // Nothing happens unless a subclass makes enableDecodePreviewImage return true. Actions
        // other than the three camera ones are also ignored. Each camera action passes its own
        // source type code to the decoder.
        if (enableDecodePreviewImage() && intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) {
                    startDecodePreViewImage(intent, 4099);
                } else if ("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action)){
                    startDecodePreViewImage(intent, 4098);
                } else if("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action)){
                	startDecodePreViewImage(intent, 4100);
                }
            }
        }
    }
    
    DecodePreViewImage getDecodePreViewImage() {
        return mDecodePreViewImage;
    }
    
    private void startDecodePreViewImage(Intent intent,int srcType) {
        // Every start replaces the held decoder with a new one, and the earlier reference is
        // dropped.
        mDecodePreViewImage = new DecodePreViewImage();
        mDecodePreViewImage.startDecode(this, intent, srcType);
    }
    
    protected boolean enableDecodePreviewImage() {
        return false;
    }

    @Override
    public void gotoFragment(Bundle bundle, String szSceneIdentity, boolean bCloseSelf) {
    	gotoFragment(this, bundle, szSceneIdentity, bCloseSelf);
    }
    
    public static void gotoFragment(Activity argActivity, Bundle bundle, String szSceneIdentity, boolean bCloseSelf) {
    	Intent actIntent = argActivity.getIntent();
    	Intent newIntent = null;
    	if (null!=actIntent) {
    		// The current intent is cloned so its action and extras travel to the target while the
    		// caller's own intent stays unchanged.
    		newIntent =(Intent) actIntent.clone();
    	} else {
    		newIntent = new Intent();
    	}

		// Identities are grouped by host: tab host, thumbnail, fullscreen, and three location
		// activities. For example, "SceneLocationThumbnail2D_City" goes to
		// ActivityMainLocationTier.
		if ("SceneLocalFolder2D".equals(szSceneIdentity) || "SceneLocalTagsFolder".equals(szSceneIdentity)
				|| "SceneDlScrShotThumbnail2D".equals(szSceneIdentity)
				|| "EventsScene".equals(szSceneIdentity) || "YearScene".equals(szSceneIdentity)
				|| "FeedScene".equals(szSceneIdentity) || "GridScene".equals(szSceneIdentity)
				|| "Location_city".equals(szSceneIdentity)) {
			newIntent.setClass(argActivity, ActivityMainTabHost.class);
		} else if ("SceneLocalPhotoThumbnail2D".equals(szSceneIdentity) || "SceneTagPhotoThumbnail2D".equals(szSceneIdentity) 
		        || "TimelineThumbnail2D".equals(szSceneIdentity)) {
			newIntent.setClass(argActivity, ActivityMainLocalThumbnail.class);
		} else if ("SceneLocalPhotoFullscreen".equals(szSceneIdentity) || "SceneTagPhotoFullscreen".equals(szSceneIdentity) 
		        || "SceneDlScrShotFullscreen".equals(szSceneIdentity) || "SceneLocalPhotoBurstShot".equals(szSceneIdentity)
		        || "TimelineFullscreenScene".equals(szSceneIdentity) || "FeedGridFullscreenScene".equals(szSceneIdentity)
		        || "SceneLocalPhotoSelfie".equals(szSceneIdentity)
		        ) {
			newIntent.setClass(argActivity, ActivityMainLocalFullscreen.class);
		} else if ("SceneLocationThumbnail2D".equals(szSceneIdentity)) {
			newIntent.setClass(argActivity, ActivityMainLocationThumbnail.class);
		} else if ("SceneLocationThumbnail2D_City".equals(szSceneIdentity)) {
			newIntent.setClass(argActivity, ActivityMainLocationTier.class);
		} else if ("SceneLocationFullscreen".equals(szSceneIdentity)) {
			newIntent.setClass(argActivity, ActivityMainLocationFullscreen.class);
		} else {
			// An unsupported identity returns here without starting anything. The caller is not
			// finished, even when bCloseSelf is true.
			Log.w("ActivityMainLocalTabHost", "[HTCAlbum][ActivityMainLocalTabHost][gotoFragment]: not supported: " + szSceneIdentity);
			return;
		}

		// setFlags replaces any flags copied from the cloned intent with CLEAR_TOP alone.
		newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		newIntent.putExtra("goto_scene", szSceneIdentity);
		if (null != bundle) {
			// Extras from bundle are added after goto_scene, so a bundle that carries goto_scene
			// overrides it.
			newIntent.putExtras(bundle);
		}
		try {
			argActivity.startActivityForResult(newIntent, 5037);
		} catch (ActivityNotFoundException e) {
			Log.w("ActivityMainLocalTabHost", "[HTCAlbum][ActivityMainLocalTabHost][gotoFragment][ActivityNotFound]: " + newIntent.getClass());
		}

		// The caller is finished even when the start failed with ActivityNotFoundException.
		if (bCloseSelf) {
			argActivity.finish();
		}
	}    
	/**
	 * This is off by default. Subclasses that return true post data in onDestroy.
	 */
	public boolean enablePostDataToShoebox(){
		return false;
	}
}
