/*
 * Computes list item sizes, the grid gap and the action bar height in pixels, and caches them in
 * static fields shared by all callers. A cached value of 0 or less counts as not yet computed, so
 * a failed lookup is retried on the next call. A positive value is kept for the life of the
 * process, even if the screen or orientation changes later. The landscape item size comes from the
 * portrait item's aspect ratio and half the landscape screen width.
 */
package com.htc.album.mapview.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import com.htc.albummapview.R;

public class ParameterUtil {
    private static int sListItemHeightPortrait = 0;
    private static int sListItemHeightLandscape = 0;
    private static int sListItemWidthPortrait = 0;
    private static int sListItemWidthLandscape = 0;
    private static int sGridViewSpacing = 0;
    private static int sActionBarHeight = 0;

    public static int getListItemHeight(Context context){
        if(context == null) return 0;
        return isPortrait(context) == true? getListItemHeightPortrait(context): getListItemHeightLandscape(context);
    }

    private static boolean isPortrait(Context context){
    	return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }
    
    private static int getListItemHeightPortrait(Context context){
        if(sListItemHeightPortrait <= 0){
            sListItemHeightPortrait =
                    context.getResources().getDimensionPixelOffset(R.dimen.albummapview_item_height);
        }
        return sListItemHeightPortrait;
    }

    private static int getListItemHeightLandscape(Context context){
        if(sListItemHeightLandscape <= 0){
            // Worked case: a portrait item 500 high on a 1000-wide portrait screen gives ratio
            // 0.5. A 1920-wide landscape screen with a gap of 20 then gives width 950 and height
            // 475. If the portrait width is 0, the ratio stays 1.
            float wp_mw_Ratio = 1F;
            float wp_width = getListItemWidthPortrait(context);
            float wp_height = getListItemHeightPortrait(context);
            if (Float.compare(0F, wp_width) != 0)
            {
                wp_mw_Ratio = wp_height / wp_width;
            }
            sListItemHeightLandscape = (int)((float)getListItemWidthLandscape(context) * wp_mw_Ratio);
        }
        return sListItemHeightLandscape;
    }

    private static int getListItemWidthPortrait(Context context){
        if(sListItemWidthPortrait <= 0){
        	sListItemWidthPortrait = getDisplayWidthPortrait(context);
        }
        return sListItemWidthPortrait;
    }

    private static int getDisplayWidthPortrait(Context context){
    	// Picks x or y by the current orientation, so the result is the width the screen would
    	// have in portrait whichever way the device is held.
    	return isPortrait(context) == true ? getScreenDisplayDimension(context).x: getScreenDisplayDimension(context).y;
    }

    private static Point getScreenDisplayDimension(Context context){
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point screenSize = null;
		// A missing display or a zero dimension yields (0, 0). That makes the derived widths 0 or
		// less, so they are left uncached.
		if (display == null)
		{
			screenSize = new Point();
		}
		else
		{
			screenSize = new Point();
			display.getSize(screenSize);
			if (screenSize.x == 0 || screenSize.y == 0)
			{
				screenSize = new Point();
			}
		}
		return screenSize;
    }

    private static int getListItemWidthLandscape(Context context){
        if(sListItemWidthLandscape <= 0){
        	sListItemWidthLandscape =
        			(getScreenDisplayWidthLandscape(context) - getGridViewGap(context)) / 2;
        }
        return sListItemWidthLandscape;
    }

    private static int getScreenDisplayWidthLandscape(Context context){
    	return isPortrait(context) == true? getScreenDisplayDimension(context).y: getScreenDisplayDimension(context).x;
    }

    public static int getGridViewGap(Context context){
        if(context == null) return 0;
        if(sGridViewSpacing <= 0){
          sGridViewSpacing = context.getResources().getDimensionPixelSize(R.dimen.gridview_gap);
        }
        return sGridViewSpacing;
    }

    public static int getActionBarHeight(Context context){
        if(context == null) return 0;
        if(sActionBarHeight <= 0){
            TypedArray ta = context.obtainStyledAttributes(R.styleable.albummapview_style);
            sActionBarHeight = ta.getDimensionPixelSize(
                                   R.styleable.albummapview_style_android_actionBarSize, 0);
            // The styled attributes are recycled once read; a missing attribute gives 0.
            ta.recycle();
        }
        return sActionBarHeight;
    }
}
