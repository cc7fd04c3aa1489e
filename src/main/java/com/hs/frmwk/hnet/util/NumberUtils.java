package com.hs.frmwk.hnet.util;

/**
 * Numbers on the wire are base-256, most significant byte first.
 */
public class NumberUtils {
	public static byte[] toBase256Number(long value, int length) {
		byte[] bytes = new byte[length];
		for( int i = length - 1; i >= 0; i-- ){
			bytes[i] = (byte)value;
			value >>= 8;
		}
		return bytes;
	}

	/**
	 * The signed int of up to 4 bytes.
	 */
	public static int toDecimalNumber(byte[] bytes) {
		return (int)toDecimalNumberLong(bytes);
	}

	/**
	 * The signed long of up to 8 bytes: the first byte carries the sign.
	 */
	public static long toDecimalNumberLong(byte[] bytes) {
		if( 0 == bytes.length ) return 0L;
		long value = bytes[0];
		for( int i = 1; i < bytes.length; i++ ){
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
