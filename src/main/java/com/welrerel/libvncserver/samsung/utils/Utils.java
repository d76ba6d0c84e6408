package com.welrerel.libvncserver.samsung.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the RFB messages, which arrive as lists of bytes (big-endian numbers).
 */
public class Utils {

	/**
	 * Reads a number at offset: 's' an unsigned 16-bit, 'l' a signed 32-bit value.
	 */
	public static int getInt(List<Byte> bytes, char type, int offset) {
		int len = Character.toLowerCase(type) == 's' ? 2 : 4;
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (bytes.get(offset + i) & 0xff);
		}
		return value;
	}

	public static boolean equals(List<Byte> bytes, byte[] other) {
		if (bytes.size() != other.length) {
			return false;
		}
		for (int i = 0; i < other.length; i++) {
			if (bytes.get(i) != other[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the numbers the format names ('s' 16-bit, 'l' 32-bit, either case) from offset on,
	 * stopping at the end of the bytes.
	 */
	public static List<Integer> getValues(List<Byte> bytes, String format, int offset) {
		List<Integer> values = new ArrayList<Integer>();
		for (char type : format.toCharArray()) {
			int len = Character.toLowerCase(type) == 's' ? 2 : 4;
			if (offset + len > bytes.size()) {
				break;
			}
			values.add(getInt(bytes, type, offset));
			offset += len;
		}
		return values;
	}

	public static byte[] getRGBfromRGBA(byte[] rgba, int width, int height) {
		byte[] rgb = new byte[width * height * 3];
		for (int i = 0; i < width * height; i++) {
			rgb[i * 3] = rgba[i * 4];
			rgb[i * 3 + 1] = rgba[i * 4 + 1];
			rgb[i * 3 + 2] = rgba[i * 4 + 2];
		}
		return rgb;
	}
}
