/*
 * Returns the theme's multiply color after initialising the common theme from a themed wrapper of
 * the given context. init runs on every call, so callers need no setup step first.
 */
package com.htc.duoexporter.util;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.htc.duoexporter.R;
import com.htc.lib1.cc.util.HtcCommonUtil;

public class CustSkinnable 
{
	private static void init(Context context) 
	{
		HtcCommonUtil.initTheme(
				new ContextThemeWrapper(context, R.style.HtcDeviceDefault_CategoryThree),
				3
		);        	
	}
	
	public static int getColor_Multiply(Context context) 
	{
		init(context);
		return HtcCommonUtil.getCommonThemeColor(context, R.styleable.ThemeColor_multiply_color);
	}
}
