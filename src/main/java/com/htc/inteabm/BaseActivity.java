/*
 * Base activity that applies the HTC theme read at creation, reinitialises the shared image loader
 * with a default configuration, and builds display options that subclasses can use. On resume it
 * compares the current theme id with the one stored at creation and recreates the activity if they
 * differ. setInsetStatusBar replaces the window background with a two-layer drawable whose bottom
 * layer carries the theme colour.
 */
package com.htc.inteabm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;

import com.htc.inteabm.utils.Utils;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.visual_search.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public abstract class BaseActivity extends Activity {
	public ImageLoader imageLoader = ImageLoader.getInstance();
	public DisplayImageOptions options;
	private int mThemeId = 0;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id is kept in mThemeId so onResume can detect a theme change made while the activity
        // was in the background.
        int themeId = HtcCommonUtil.getHtcThemeId(this, 3);
        if(mThemeId != themeId)
        	mThemeId = themeId;
        setTheme(mThemeId);
        
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())  
        .build();
	    // ImageLoader is a process-wide singleton, so another activity may already have
	    // initialised it; it is destroyed first so init applies this new configuration.
	    if (imageLoader.isInited()) {
	    	imageLoader.destroy();
	    	imageLoader.init(config);
	    } else {
	    	imageLoader.init(config);
	    }
	    
                                   // Photo frame drawable stands in while loading and for empty or
                                   // bad URIs; RGB_565 and power-of-two downsampling keep cached
                                   // bitmaps smaller in memory.
                                   options = new DisplayImageOptions.Builder()
                                  	.showStubImage(R.drawable.common_photo_frame)          // 设置图片下载期间显示的图片  
                                  	.showImageForEmptyUri(R.drawable.common_photo_frame)  // 设置图片Uri为空或是错误的时候显示的图片  
                                  	.bitmapConfig(Bitmap.Config.RGB_565)  
                                  	.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)  
                                  	.cacheInMemory(true)  
                                  	.build();
    }
	public void setInsetStatusBar(boolean showStatus) {
		getWindow().setBackgroundDrawableResource(R.drawable.common_app_bkg);
		int color = Utils.getColorThemeCategory(this, 1);
		Drawable[] array= new Drawable[]{getWindow().getDecorView().getBackground(), getWindow().getDecorView().getBackground()};
		LayerDrawable layerDrawable= new LayerDrawable(array);
		((ColorDrawable)layerDrawable.getDrawable(0)).setColor(color);
		// With showStatus true, layer 1 starts 75 pixels down, leaving layer 0's theme colour
		// visible behind the status bar area.
		layerDrawable.setLayerInset(1, 0, showStatus?75:0, 0, 0);  //status bar 75
		getWindow().setBackgroundDrawable(layerDrawable);
		getWindow().getDecorView().invalidate();
	}

	@Override
	protected void onResume() {
		super.onResume();
		 int themeId = HtcCommonUtil.getHtcThemeId(this, 3);
		 if( themeId != mThemeId){
		    	// recreate() is posted to the next animation frame rather than called directly
		    	// inside onResume.
		    	getWindow().getDecorView().postOnAnimation(new Runnable() {
					
					@Override
					public void run() {
				       recreate();
					}
				});
		    	
		    }
	}
}
