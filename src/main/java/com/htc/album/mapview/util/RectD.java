/*
 * Holds a latitude/longitude box as doubles and turns boxes into a where clause string over
 * latitude and longitude columns. A box whose left is greater than its right is treated as
 * wrapping across the 180th meridian, and both the clause builder and the subset test branch on
 * that case. The clause selects points inside one box while leaving out points that fall in any
 * box of a second list.
 */
package com.htc.album.mapview.util;

import java.util.Locale;

public class RectD {
	public double left, top, right, bottom;

	public RectD() {
	}

	public RectD(double left, double top, double right, double bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	@Override
	public String toString() {
		return String
				.format(Locale.ENGLISH, "left:%f top:%f right:%f bottom:%f",
						left, top, right, bottom);
	}

	/**
	 * Top and left bounds are inclusive, bottom and right exclusive. Example: left 170, right -170
	 * gives longitude >= 170 OR longitude < -170. Each excluded box adds an AND term that keeps
	 * only points outside it, and an empty array adds nothing.
	 */
	public static String getWhereStatement(RectD inRect, RectD[] exRectArr) {
		final StringBuilder strBuilderWhere = new StringBuilder(2048);

		final String LATITUDE_TAG	= "latitude";
		final String LONGITUDE_TAG 	= "longitude";
		
		// NOTE: Latitude is (-90 ~ 90)
		// NOTE: Longitude is (-180 ~ 180)
		strBuilderWhere.append(LATITUDE_TAG).append(" <= ").append(inRect.top).append(" AND ")
				.append(LATITUDE_TAG).append(" > ").append(inRect.bottom).append(" AND ");

		if (inRect.isCross180()) {
			// the inRect crosses the 180th meridian
			strBuilderWhere.append("(").append(LONGITUDE_TAG).append(" >= ")
					.append(inRect.left).append(" OR ")
					.append(LONGITUDE_TAG).append(" < ")
					.append(inRect.right).append("  ) AND ");
		} else {
			strBuilderWhere.append("(").append(LONGITUDE_TAG).append(" >= ")
					.append(inRect.left).append(" AND ")
					.append(LONGITUDE_TAG).append(" < ")
					.append(inRect.right).append(" ) AND ");
		}

		// NOTE: latitude/longitude boundary, excluding the (0, 0) position.
		strBuilderWhere.append("( " + LATITUDE_TAG +" >= -80.0 AND " + LATITUDE_TAG +" <= 80.0 AND " + LONGITUDE_TAG +" >= -180.0 AND " + LONGITUDE_TAG +" <= 180.0 AND NOT(" + LATITUDE_TAG +" == 0.0 AND " + LONGITUDE_TAG +" == 0.0))");

		for (RectD exRect : exRectArr) {
			strBuilderWhere.append(" AND (");
			strBuilderWhere.append(LATITUDE_TAG);
			strBuilderWhere.append(" > ").append(exRect.top).append(" OR ")
					.append(LATITUDE_TAG);
			strBuilderWhere.append(" <= ").append(exRect.bottom)
					.append(" OR ");
			if (exRect.isCross180()) {
				strBuilderWhere.append(LONGITUDE_TAG);
				strBuilderWhere.append(" < ").append(exRect.left).append(
						" AND ")
						.append(LONGITUDE_TAG);
				strBuilderWhere.append(" >= ").append(exRect.right);
			} else {
				strBuilderWhere.append(LONGITUDE_TAG);
				strBuilderWhere.append(" < ").append(exRect.left).append(" OR ")
						.append(LONGITUDE_TAG);
				strBuilderWhere.append(" >= ").append(exRect.right);
			}
			strBuilderWhere.append(")");
		}

		return strBuilderWhere.toString();
	}

	public boolean isRectSubSetOf(RectD testRect) {
		// Latitude bounds must lie strictly inside the test box, so an equal top or bottom returns
		// false.
		if (this.top < testRect.top && this.bottom > testRect.bottom) {
			if (this.isCross180()) {
				if (testRect.isCross180() && this.left >= testRect.left
						&& this.right <= testRect.right) {
					return true;
				}
			} else {
				if (testRect.isCross180()) {
					// The test box wraps, so it covers [test.left, 180] and [-180, test.right]. A
					// non-wrapping box lies inside it if it starts at or east of test.left, or
					// ends at or west of test.right.
					if (this.left >= testRect.left || this.right <= testRect.right) {
						return true;
					}
				} else {
					if (this.left >= testRect.left && this.right <= testRect.right) {
						return true;
					}
				}
			}
		}

		return false;
	}

	private boolean isCross180() {
		return left > right;
	}
}
