/*
 * Static screen-size helpers for sizing views. They measure the real display once into landscape
 * width, landscape height and a scale ratio, cache the shorter side of the display size, and set
 * LayoutParams widths or heights from dimension resources, that ratio, or a fraction of the
 * screen. Each method that writes LayoutParams does so inside a try that only logs failures, so a
 * view with no LayoutParams keeps its size. The ratio stays 1 until a measuring call runs, so the
 * scaled setters apply no scaling before that.
 */
package com.htc.zeroediting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ZeroParams {
	public static boolean PLAY_EXPORT_AT_THE_SAME_TIME = true;
	public static boolean CANCEL_EXPORT_ON_PAUSE = true;
	public static boolean IS_HTC_DEVICE = false;

	// === screen resolution relative ===
	private static int mLandscapeScreenW = 1;
	/**
	 * Like the width above it, 1 means not yet measured, and both getters trigger a measurement
	 * when they see it.
	 */
	private static int mLandscapeScreenH = 1;
	public static void calculateDimensionScaleRatioByScreenResulotion(Context context) {
		int w = 0;
		int h = 0;
	
		// getRealSize gives the full display size, while getScreenW below uses getSize.
		Point screenSize = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenSize);
		w = screenSize.x;
		h = screenSize.y;

		int landscapeScreenW = 0;
		int landscapeScreenH = 0;

		// Puts the longer side in W. A 1080x2340 portrait screen gives W=2340 and H=1080, and at
		// density 3 the ratio is 1080/(360*3)=1.0.
		if (w > h) {
			landscapeScreenW = w;
			landscapeScreenH = h;
		} else {
			landscapeScreenW = h;
			landscapeScreenH = w;
		}
		mLandscapeScreenW = landscapeScreenW;
		mLandscapeScreenH = landscapeScreenH;
		// The dimensions are laid out for a screen 360dp across its shorter side.
		sDimensionScaleRatio = landscapeScreenH / (360f * context.getResources().getDisplayMetrics().density);
		Log.d("ZeroParams", "getLandscapeScreenW =" + mLandscapeScreenW);
		Log.d("ZeroParams", "getLandscapeScreenH =" + mLandscapeScreenH);
	}
	public static int getLandscapeScreenW(Context context) {		
		// Either getter's measurement fills both sides and the ratio at once; after that, the
		// cached values are returned.
		if (mLandscapeScreenW == 1) {
			calculateDimensionScaleRatioByScreenResulotion(context);
		}
		return mLandscapeScreenW;
	}
	public static int getLandscapeScreenH(Context context) {
		if (mLandscapeScreenH == 1) {
			calculateDimensionScaleRatioByScreenResulotion(context);
		}
		return mLandscapeScreenH;
	}
	public static void setAsActionBtnWidth(View v, Activity act) {
		try {
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// For a null activity, calculateButtonWidth returns -1, which LayoutParams reads as
			// MATCH_PARENT.
			params.width = calculateButtonWidth(act);
		}
		catch (Exception e) {
			Log.d("ZeroParams", "setAsActionBtnWidth, exception = " + e);
		}
	}
	public static void setAsActionBtnWidth(View v, Context context) {
		try {
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// A fixed dimension resource with no scaling, unlike the Activity overload's
			// screen-fraction width.
			params.width = context.getResources().getDimensionPixelSize(R.dimen.action_button_min_width);
		}
		catch (Exception e) {
			Log.d("ZeroParams", "setAsActionBtnWidth, exception = " + e);
		}
	}
	private static float sDimensionScaleRatio = 1f;
	/** The screen's shorter side against the 360dp the dimensions are laid out for (1 until measured). */
	public static float getDimensionScaleRatio() {
		return sDimensionScaleRatio;
	}
	public static void setAsProgressBarHeight(View v, Context context) {
		// Passing -1 leaves the width alone. A ratio of 1.5 on a 20px dimension gives a 30px
		// height, truncated by the int cast.
		setScaledSize(v, -1, (int) (sDimensionScaleRatio * context.getResources().getDimensionPixelSize(R.dimen.vh_portrait_progressbar_height)));
	}
	public static void setAsBroadcastWidth(View v, Context context) {
		setScaledSize(v, (int) (sDimensionScaleRatio * context.getResources().getDimensionPixelSize(R.dimen.vh_broadcast_button_width)), -1);
	}
	private static void setScaledSize(View v, int width, int height) {
		try {
			ViewGroup.LayoutParams params = v.getLayoutParams();
			// Negative values mean "keep this side", so MATCH_PARENT (-1) and WRAP_CONTENT (-2)
			// cannot be set through here.
			if (width >= 0) params.width = width;
			if (height >= 0) params.height = height;
		}
		catch (Exception e) {
			Log.d("ZeroParams", "setScaledSize, exception = " + e);
		}
	}
	/**
	 * Gives the view the height of one item of the controller's theme list; as setAsActionBtnWidth,
	 * a view with no LayoutParams yet is logged and left as it is.
	 */
	public static void setAsThemeListItemHeight(View v, Context context) {
		try {
			ViewGroup.LayoutParams params = v.getLayoutParams();
			params.height = context.getResources().getDimensionPixelSize(R.dimen.vh_landscape_themeitem_height);
		}
		catch (Exception e) {
			Log.d("ZeroParams", "setAsThemeListItemHeight, exception = " + e);
		}
	}
	/**
	 * Stays -1 until measured; getScreenW measures again while the value is 0 or less.
	 */
	private static int sScreenW = -1;
	// Cached shorter side of the display size
	private static int getScreenW(Activity act) {
		if (act == null) {
			return -1;
		}
		if (sScreenW <= 0 ) {
			Display display = ((WindowManager)act.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	        if (display != null) {
	            Point size = new Point();
	            display.getSize(size);
	            // Taking the shorter side makes the width the same in portrait and landscape.
	            sScreenW = Math.min(size.x, size.y);
	        }
		}
		return sScreenW;
	}
	public static int calculateButtonWidth(Activity act) {
		if (act == null) {
			return -1;
		}
		int screenW = getScreenW(act);
		// A 1080px shorter side gives (int)(1080*0.147) = (int)158.76 = 158px. If getScreenW gives
		// -1, (int)(-0.147) gives 0.
		double f = 0.147;
		int result = (int)(screenW * f);
		Log.d("ZeroParams", "calculateButtonWidth(), result = " + result);
		return result;
	}
}
