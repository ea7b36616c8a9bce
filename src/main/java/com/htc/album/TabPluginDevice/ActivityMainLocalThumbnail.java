/*
 * Thumbnail grid activity that, before base creation, makes sure the intent carries both forms of
 * the collection. The GalleryCollection goes under collection_info and its raw Collection under
 * collection_data. Whichever one arrives, the other is derived from it, and the collection's type,
 * source type and id are copied into their own extras. Every identity is then served by the local
 * thumbnail fragment.
 */
package com.htc.album.TabPluginDevice;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

public class ActivityMainLocalThumbnail extends ActivityMediaOutputBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Extras are filled in before super.onCreate so base creation already sees them.
    	Intent intent = getIntent();
    	if(intent != null) {
    		GalleryCollection collection = (GalleryCollection)intent.getParcelableExtra("collection_info");
    		
    		// When collection_info is present it takes precedence. collection_data is refreshed
    		// from it only when its data is non-null.
    		if(collection != null) {
    			Collection collectionData = collection.getData();
    			if(collectionData != null) {
    				Log.d2("ActivityMainLocalThumbnail", "Put collection for ui plugin");
    				intent.putExtra("collection_data", collectionData);
    			}
    		} else {
    			/* only the raw collection data was passed: wrap it as GalleryCollection */
    			Collection collectionData = (Collection)intent.getParcelableExtra("collection_data");
    			if(collectionData != null) {
    				// The wrapper is built through CollectionMaker and stored back, so both extras
    				// describe the same collection.
    				collection = CollectionMaker.makeCollection(this, collectionData);
        			intent.putExtra("collection_info", collection);
    			}
    		}
    		
    		// When neither extra is present, nothing is added.
    		if(collection != null) {
    			updateCollectionDataToIntent(collection, intent);
    		}
    	}
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Fragment fragmentFactory(String strIdentity) {
        // The identity is ignored and a new thumbnail fragment is returned every time.
        return new FragmentMainLocalThumbnail();
    }
    
    @Override
    protected boolean requestRegisterFileOperationListener() {
        return true;
    }
    
    private void updateCollectionDataToIntent(GalleryCollection collection, Intent intent) {
    	// A null collection or intent leaves the extras unchanged.
    	if(collection != null && intent != null) {
    		intent.putExtra("collection_type", collection.getType());
    		intent.putExtra("collection_source_type", collection.getSourceType());
    		intent.putExtra("collection_id", collection.getId());
    	}
    }
    
    @Override
    public boolean enablePostDataToShoebox(){
    	return true;
    }

	@Override
	protected int getCustomizeThemeID() {
		return R.style.gallery_Theme_Override_NoWindBackground;
	}

	@Override
	protected boolean enableRegisterReloadListener(){
		return true;
	}

	@Override
	protected boolean enableRegisterImageRotatedListener() {
		return true;
	}

}
