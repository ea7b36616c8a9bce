/*
 * Builds a JSON table of a fixed set of UI strings translated into every locale the app's assets
 * provide, keyed first by locale name and then by a short key. getStrings fills the
 * key-to-resource map on first use, then calls getString once per locale and key. getString
 * resolves each id through a new Resources object configured for that locale. The key map is a
 * static field shared by all callers.
 */
package com.htc.duoshare.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.htc.duoshare.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizeUtil {
	/**
	 * Maps JSON keys to string resource ids; filled by buildHashMap and never cleared.
	 */
	private static HashMap<String, Integer> STRING_LISTS = new HashMap<String, Integer>();
	
	private static void buildHashMap()
	{
		// The size check makes the fill happen only on the first call; later calls leave the map
		// as it is.
		if(STRING_LISTS.size()<=0){
			STRING_LISTS.put("dimension_plus_ori_title", R.string.duo_share_dimension_plus_ori_title);
			
			STRING_LISTS.put("hint_view_3d_effect_mouse", R.string.duo_share_hint_view_3d_effect_mouse);
			STRING_LISTS.put("hint_view_3d_effect_gyro", R.string.duo_share_hint_view_3d_effect_gyro);
			STRING_LISTS.put("hint_view_3d_effect_touch", R.string.duo_share_hint_view_3d_effect_touch);
			STRING_LISTS.put("ufocus_web_hint",R.string.duo_share_hint_view_ufocus_refocus);

			STRING_LISTS.put("duo_share_web_primary_title", R.string.duo_share_web_primary_title);
			STRING_LISTS.put("duo_share_web_sub_title", R.string.duo_share_web_sub_title);
			STRING_LISTS.put("duo_share_web_webgl_error",R.string.duo_share_web_webgl_error);
		}
	}
	
	/**
	 * Output shape: {"en_US": {"ufocus_web_hint": "...", ...}, ...}, with one inner object per
	 * entry of AssetManager.getLocales(). A JSONException from put propagates to the caller.
	 */
	public static JSONObject getStrings(Context context, DisplayMetrics metrics)throws JSONException
	{
		buildHashMap();
		AssetManager am = context.getAssets();
		String[] locales = am.getLocales();
		JSONObject jsoni18n = new JSONObject();
		Set<String> keys = STRING_LISTS.keySet();
		for(String locale:locales){
			JSONObject jsoni18nForOneLang = new JSONObject();
			for(String key : keys){
				int id = STRING_LISTS.get(key);
				jsoni18nForOneLang.put(key, getString(context, metrics, locale, id));
			}
			jsoni18n.put(locale, jsoni18nForOneLang);
		}
		return jsoni18n;
	}
	
	/**
	 * Splits the locale name on "_", so "zh_TW" becomes language "zh" and country "TW", while "fr"
	 * stays a language-only locale.
	 */
	public static String getString(Context context, DisplayMetrics metrics, String locale, int id) {
		Configuration conf = context.getResources().getConfiguration();
		Locale targetLocale = null;
		String[] tokens = locale.split("_");
		targetLocale = new Locale(locale);
		if (tokens.length > 1) {
			targetLocale = new Locale(tokens[0], tokens[1]);
		}
		// The locale is set on the Configuration obtained from the context's resources, and that
		// Configuration is then handed to a new Resources instance built over the same assets and
		// metrics.
		conf.locale = targetLocale;
		Resources res = new Resources(context.getAssets(), metrics, conf);
		return res.getString(id);
	}
}
