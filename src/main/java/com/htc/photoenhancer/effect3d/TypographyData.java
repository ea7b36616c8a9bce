/*
 * Numbered typography templates, each with a fixed int value; getKey looks a template up by that
 * value.
 */
package com.htc.photoenhancer.effect3d;

import android.util.SparseArray;

import java.util.EnumSet;

public class TypographyData {
	public static enum TypographyTemplate {
		TEMPLATE_MAGAZINE(0),
		TEMPLATE_ALBUM(1),
		TEMPLATE_CALENDAR(2),
		TEMPLATE_MOVIE(3),
		TEMPLATE_TITLE_SLIDE(4),
		TEMPLATE5(5),
		TEMPLATE6(6),
		TEMPLATE7(7),

		NUM_OF_TEMPLATE(8);

		private static SparseArray<TypographyTemplate> mTemplateArray = new SparseArray<TypographyTemplate>();

		private final int value;

		static {
			// Fills the lookup from every constant, including NUM_OF_TEMPLATE, so getKey(8)
			// returns NUM_OF_TEMPLATE.
			for(TypographyTemplate type : EnumSet.allOf(TypographyTemplate.class)) {
				mTemplateArray.put(type.getValue(), type);
			}
		}

		private TypographyTemplate(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/** The template of this value; null for none. */
		public static TypographyTemplate getKey(int value) {
			return mTemplateArray.get(value);
		}
	};
}
