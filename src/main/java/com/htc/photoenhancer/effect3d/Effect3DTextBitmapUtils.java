/*
 * Turns a date or location value into a white text bitmap for a four-season 3D effect template.
 * createTextBitmap is the entry point: isLocationDataType sends the param's dataType either to
 * getLocationComponent and the district or two-string builders, or to getDateComponent and the
 * date builder. Each builder reads size, shadow, typeface and alignment from one element of the
 * template (year, month, week, day, district or city), may upper-case the text according to that
 * element's flag, and hands everything to ImageUtil for drawing. The component getters catch their
 * own exceptions and return an empty string instead.
 */
package com.htc.photoenhancer.effect3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import com.htc.photoenhancer.effect3d.Effect3DFourSeasonTemplateXmlParser.FourSeasonTemplate;
import com.htc.photoenhancer.effect3d.TypographyData.TypographyTemplate;
import com.htc.photoenhancer.utility.ImageUtil;

public class Effect3DTextBitmapUtils
{
	/**
	 * Input bundle for createTextBitmap. dateString is read as year, month and day at indices 0 to
	 * 2, and locationString as a district and a city joined by the first ", ". currentTemplate is
	 * looked up with TypographyTemplate.getKey to detect the album template, and context is passed
	 * on to the builders.
	 */
	public static class Effect3DTextBitmapParam {
		public int currentTemplate;
		public int dataType;
		public String dateString[];
		public String locationString;
		public Context context;
		public FourSeasonTemplate template;
	}
	
	/**
	 * Draws date text. Settings start from the template's year element; the switch then overrides
	 * them for type 7 (day), types 1 and 6 (month) and type 2 (week), and repeats the year
	 * settings for 0, 4 and 5. Any type without a case keeps the year defaults.
	 */
	public static Bitmap createTemplateTextBitmap(Context context,
			String templateString, FourSeasonTemplate template, int dataType) {
		Bitmap bitmap = null;
		int textBgWidth = 0, textBgHeight = 0;
		float shadowRadius = 0, shadowXdis = 0, shadowYdis = 0;
		Typeface typeface = null;
		int textSize = 0;
		Align align = null;

		textBgWidth = template.year.assest.width;
		textBgHeight = template.year.assest.height;
		shadowRadius = template.year.shadow.radius;
		shadowXdis = template.year.shadow.xdis;
		shadowYdis = template.year.shadow.ydis;
		typeface = template.year.font.style;
		textSize = template.year.font.size;
		align = template.year.font.alignment;
		// Types 1, 2, 6 and 7 are skipped here because their own element's uppercase flag decides
		// in the switch. Types 0, 4 and 5 may be upper-cased here and again in the switch, which
		// leaves the text unchanged.
		if( template.year.font.uppercase && dataType != 1 && dataType != 2 && dataType != 6 && dataType != 7 ){
			templateString = templateString.toUpperCase();
		}
	
		switch (dataType) {
		case 7: {
			textBgWidth = template.day.assest.width;
			textBgHeight = template.day.assest.height;
			shadowRadius = template.day.shadow.radius;
			shadowXdis = template.day.shadow.xdis;
			shadowYdis = template.day.shadow.ydis;
			typeface = template.day.font.style;
			textSize = template.day.font.size;
			align = template.day.font.alignment;
			if( template.day.font.uppercase ){
				templateString = templateString.toUpperCase();
			}
		}
			break;
		case 1:
		case 6: {
			textBgWidth = template.month.assest.width;
			textBgHeight = template.month.assest.height;
			shadowRadius = template.month.shadow.radius;
			shadowXdis = template.month.shadow.xdis;
			shadowYdis = template.month.shadow.ydis;
			typeface = template.month.font.style;
			textSize = template.month.font.size;
			align = template.month.font.alignment;
			if( template.month.font.uppercase ){
				templateString = templateString.toUpperCase();
			}
		}
			break;
		case 2: {
			textBgWidth = template.week.assest.width;
			textBgHeight = template.week.assest.height;
			shadowRadius = template.week.shadow.radius;
			shadowXdis = template.week.shadow.xdis;
			shadowYdis = template.week.shadow.ydis;
			typeface = template.week.font.style;
			textSize = template.week.font.size;
			align = template.week.font.alignment;
			if( template.week.font.uppercase ){
				templateString = templateString.toUpperCase();
			}
		}
			break;
		case 0:
		case 4:
		case 5: {
			textBgWidth = template.year.assest.width;
			textBgHeight = template.year.assest.height;
			shadowRadius = template.year.shadow.radius;
			shadowXdis = template.year.shadow.xdis;
			shadowYdis = template.year.shadow.ydis;
			typeface = template.year.font.style;
			textSize = template.year.font.size;
			align = template.year.font.alignment;
			if( template.year.font.uppercase ){
				templateString = templateString.toUpperCase();
			}
		}
			break;
		}

		// The text is drawn white with a fill style, at the chosen size, typeface and alignment,
		// inside a bitmap of the element's asset width and height.
		bitmap = ImageUtil.getTextBitmap(templateString, textBgWidth,
				textBgHeight, shadowRadius, shadowXdis, shadowYdis, 255,
				textSize, 0, typeface, Color.WHITE, Paint.Style.FILL, align);
		return bitmap;
	}

	/**
	 * Draws one location part. District settings are the default and are kept for types 3 and 8;
	 * type 9 switches to the city element.
	 */
	public static Bitmap createDistrictTextBitmap(Context context, String locationStr,
			FourSeasonTemplate template, int dataType) {
		Bitmap bitmap = null;
		int textBgWidth = 0, textBgHeight = 0;
		float shadowRadius = 0, shadowXdis = 0, shadowYdis = 0;
		Typeface typeface = null;
		int textSize = 0;
		Align align = null;

		textBgWidth = template.district.assest.width;
		textBgHeight = template.district.assest.height;
		shadowRadius = template.district.shadow.radius;
		shadowXdis = template.district.shadow.xdis;
		shadowYdis = template.district.shadow.ydis;
		typeface = template.district.font.style;
		textSize = template.district.font.size;
		align = template.district.font.alignment;
		// Type 9 is skipped here so that only the city element's flag can upper-case city text.
		if( template.district.font.uppercase && dataType != 9 ){
			locationStr = locationStr.toUpperCase();
		}

		switch (dataType) {
			case 3:
			case 8:{
				textBgWidth = template.district.assest.width;
				textBgHeight = template.district.assest.height;
				shadowRadius = template.district.shadow.radius;
				shadowXdis = template.district.shadow.xdis;
				shadowYdis = template.district.shadow.ydis;
				typeface = template.district.font.style;
				textSize = template.district.font.size;
				align = template.district.font.alignment;
				if( template.district.font.uppercase ){
					locationStr = locationStr.toUpperCase();
				}
			}break;
			case 9:{
				textBgWidth = template.city.assest.width;
				textBgHeight = template.city.assest.height;
				shadowRadius = template.city.shadow.radius;
				shadowXdis = template.city.shadow.xdis;
				shadowYdis = template.city.shadow.ydis;
				typeface = template.city.font.style;
				textSize = template.city.font.size;
				align = template.city.font.alignment;
				if( template.city.font.uppercase ){
					locationStr = locationStr.toUpperCase();
				}
			}
		}
											
		bitmap = ImageUtil.getTextBitmap(locationStr, textBgWidth, textBgHeight,
					shadowRadius, shadowXdis, shadowYdis, 255, textSize, 0,
					typeface, Color.WHITE, Paint.Style.FILL, align);
		return bitmap;
	}

	/**
	 * Draws a two-part location using the district element's size, shadow, alignment and uppercase
	 * flag, and passes both the district and the city typeface to
	 * ImageUtil.getTextBitmapForTwoStrings. The district uppercase flag applies to the whole
	 * string, city part included.
	 */
	public static Bitmap createTwoStringTextBitmap(Context context,
			String textString, FourSeasonTemplate template) {
		Bitmap bitmap = null;
		int textBgWidth = 0, textBgHeight = 0;
		float shadowRadius = 0, shadowXdis = 0, shadowYdis = 0;
		Typeface typeface = null, typeface2 = null;
		int textSize = 0;
		Align align = null;

		textBgWidth = template.district.assest.width;
		textBgHeight = template.district.assest.height;
		shadowRadius = template.district.shadow.radius;
		shadowXdis = template.district.shadow.xdis;
		shadowYdis = template.district.shadow.ydis;
		typeface = template.district.font.style;
		typeface2 = template.city.font.style;
		textSize = template.district.font.size;
		align = template.district.font.alignment;
		if( template.district.font.uppercase ){
			textString = textString.toUpperCase();
		}
		
		bitmap = ImageUtil.getTextBitmapForTwoStrings(textString, textBgWidth,
					textBgHeight, shadowRadius, shadowXdis, shadowYdis, 255,
					textSize, 0, typeface, typeface2, Color.WHITE,
					Paint.Style.FILL, align);
		return bitmap;
	}

	// data types 3, 8 and 9 are location parts, all others are date parts
	public static boolean isLocationDataType(int dataType) {
		boolean isLocationDataType = (dataType == 3 || 
										dataType == 8 ||
										dataType == 9 );  
		return isLocationDataType;
	}
	
	/**
	 * For location types under the album template, a component that still contains ", " is drawn
	 * as two strings. Every other location case falls through to a single district or city bitmap,
	 * including an album component with no separator.
	 */
	public static Bitmap createTextBitmap(Effect3DTextBitmapParam param) {
		Bitmap bitmap = null;
		if (isLocationDataType(param.dataType)) {
			if(TypographyTemplate.getKey( param.currentTemplate ).equals(TypographyTemplate.TEMPLATE_ALBUM) ){
				String strLocation = param.locationString;
				strLocation = getLocationComponent( param.dataType,strLocation );
				// Only type 3 (the whole location) or a type 9 city that itself contains ", " can
				// pass. For "A, B, C", type 9 gives "B, C", while type 8 takes the text before the
				// first separator and so never contains one.
				boolean bDistricAndCity = (null != strLocation) && (strLocation.split(", ", 2).length >= 2);
				if( bDistricAndCity ){
					bitmap = Effect3DTextBitmapUtils.createTwoStringTextBitmap(
														param.context,
														strLocation,
														param.template );
					return bitmap;
				}
			}
			// Recomputed because the earlier strLocation is scoped to the album block.
			String strLocation = getLocationComponent( param.dataType, param.locationString );
			bitmap = Effect3DTextBitmapUtils.createDistrictTextBitmap(
												param.context,
												strLocation,
												param.template,
												param.dataType );
		} else {
			String dateString = getDateComponent( param.dataType, param.dateString );		
			bitmap = Effect3DTextBitmapUtils.createTemplateTextBitmap(
												param.context,
												dateString,
												param.template,
												param.dataType);
		}
		return bitmap;
	}
	
	/**
	 * Every derived value is built before the switch, so the month element must contain a space.
	 * Without one, day_month has a single entry and reading index 1 throws; the catch logs it and
	 * even type 0 returns an empty string. A null or short array ends the same way.
	 */
	public static String getDateComponent( int type, String dateArray[] ){
		String result = "";
		try {
			//YMD order: 0, 1, 2
			String year = dateArray[0];
			String month = dateArray[1];
			String day = dateArray[2];

            // Example: the month element "Abc 12x" splits at the first space into "Abc" and "12x".
            // month_des becomes "Abc", and day_des becomes "12" once non-digits are removed.
            String[] day_month = month.split(" ", 2);
            String month_day_year = day_month[0].trim() + ", " + year;
            String month_des = day_month[0].trim();
            String day_des = day_month[1].trim();
            day_des = day_des.replaceAll("\\D+","");
            // Element 2 comes first, then the full month element, then the year.
            String year_month_day_week = day + ", " + month + ", " + year;
            
			switch (type) {
				case 1: {
					result = month;
				}break;
				case 0: {
					result = year;
				}break;
				case 2: {
					result = day;
				}break;
				case 5: {
					result = month_day_year;
				}break;
				case 6:{
					result = month_des;
				}break;				
				case 7:{	
					result = day_des;
				}break;
				case 4: {
					result = year_month_day_week;
				}break;
				// Types without a case, such as the location types, keep the empty result.
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the whole location for type 3, the trimmed text after the first ", " for type 9, and
	 * the trimmed text before it for type 8. Null or empty input, or any other type, gives an
	 * empty string.
	 */
	public static String getLocationComponent( int type, String location ){
		String result = "";
		try {
			if( null == location || location.length() == 0 ){
				return result;
			}
			// The limit of 2 splits only at the first separator. "A, B, C" gives district "A" and
			// city "B, C"; "A" alone gives district "A" and an empty city.
			String[] locationArray = location.split(", ", 2);
			String districtString = "";
			String cityString = "";
			if (locationArray.length >= 1) {
				districtString = locationArray[0].trim();
			}
			if (locationArray.length >= 2) {
				cityString = locationArray[1].trim();
			}
			
			switch (type) {
				case 3: {
					// Returned untrimmed, unlike the two parts.
					result = location;
				}break;
				case 9:{
					result = cityString;
				}break;
				case 8: {
					result = districtString;
				}break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
