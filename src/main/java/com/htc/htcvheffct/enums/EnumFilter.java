/*
 * Numbers the special filters so that their values carry on the numbering that BaseOfEnums starts
 * at FILTER_FILM_GRAIN. value() gives a constant's number, and valueMap maps each number back to
 * its constant.
 */
package com.htc.htcvheffct.enums;

import com.htc.photoenhancer.vh.htcvheffct.enums.BaseOfEnums;

import java.util.Map;
import java.util.TreeMap;

/**
 * The special filters, numbered on from BaseOfEnums.FILTER_FILM_GRAIN in the same order.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public enum EnumFilter {
	FILTER_FILM_GRAIN,
	FILTER_SPARK,
	FILTER_VIGNNETTE,
	FILTER_VIGNNETTE_WITH_TRANSFORM,
	FILTER_DOF,
	FILTER_DOF_WITH_TRANSFORM,
	FILTER_BOARDWALK,
	FILTER_GOTHAM,
	FILTER_DISTRICT,
	FILTER_MULTI_TEXTURE_COMPOSITION;

	private static final int BEGINNING_VALUE = BaseOfEnums.FILTER_FILM_GRAIN.ordinal();

	private int value;

	private static Map valueMap = new TreeMap();

	static
	{
		for(int i=0; i < EnumFilter.values().length; i++)
		{
			// Each constant's value is the base plus its position; FILTER_SPARK, for example, gets
			// the base plus 1.
			EnumFilter.values()[i].value = BEGINNING_VALUE + i;
			valueMap.put(EnumFilter.values()[i].value, EnumFilter.values()[i]);
		}
	}

	public int value()
	{
		return value;
	}
}
