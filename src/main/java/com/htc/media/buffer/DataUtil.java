/*
 * Combines two bytes into a signed 16-bit value in the given byte order; the low byte is masked so
 * its sign bits cannot leak into the high byte.
 */
package com.htc.media.buffer;

import java.nio.ByteOrder;

public class DataUtil {
	public static short toShort(byte b0, byte b1, ByteOrder bo) {
		short val;
		if (bo == ByteOrder.BIG_ENDIAN) {
			val = (short) ((short) b0 << 8);
			short tmp = (short) (b1 & 0xff);
			val |= tmp;
		} else {
			val = (short) ((short) b1 << 8);
			short tmp = (short) (b0 & 0xff);
			val |= tmp;
		}
		return val;
	}
}
