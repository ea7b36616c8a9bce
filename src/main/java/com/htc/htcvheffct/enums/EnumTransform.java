package com.htc.htcvheffct.enums;

import com.htc.photoenhancer.vh.htcvheffct.enums.BaseOfEnums;

import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings({ "rawtypes", "unchecked" })
public enum EnumTransform{

	TRANSFORM_SCALE,
    /** Video frame scale in and out in transformation. */
	TRANSFORM_SCALE_IN_OUT,
    /** Video frame ken burn in transformation. */
	TRANSFOM_KENBURN,
    /** Video frame zoom in transformation. */
	TRANSFOM_ZOOM,
    /** Video frame zoom in and out in transformation. */
	TRANSFORM_ZOOM_IN_OUT;

	/** beginning value of the enumeration */
	private static final int BEGINNING_VALUE = BaseOfEnums.TRANSFORM_SCALE.ordinal();

	/** current value of the enumeration */
	private int value;
	
	/** map of enumeration and corresponding integer value */
	private static Map valueMap = new TreeMap();
	
	// Runs after all constants exist, so value() reads 0 until this block finishes.
	static
	{
		/* initializing beginning and current values of the enumeration elements */
		for(int i=0; i < EnumTransform.values().length; i++)
		{
			// Values continue from BaseOfEnums.TRANSFORM_SCALE.ordinal() in declaration order, so
			// reordering or inserting constants shifts every later value.
			EnumTransform.values()[i].value = BEGINNING_VALUE + i;
			valueMap.put(EnumTransform.values()[i].value, EnumTransform.values()[i]);
		}
	}

	/** returns corresponding integer value of the enumeration */
	public int value()
	{
		return value;
	}
}
