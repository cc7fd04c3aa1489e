package com.hs.frmwk.hnet.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	/**
	 * Reads until len bytes have come or the stream ends. Returns the count read, or -1 when the
	 * stream ended before the first byte.
	 */
	public static int read(InputStream in, byte[] bytes, int off, int len) throws IOException {
		int total = 0;
		while( total < len ){
			int readLen = in.read(bytes, off + total, len - total);
			if( -1 == readLen ) return (0 == total) ? -1 : total;
			total += readLen;
		}
		return total;
	}
}
