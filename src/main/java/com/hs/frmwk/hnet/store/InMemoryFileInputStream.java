/*
 * Streams bytes from an InMemoryFile's data array while keeping its own position. Bytes past the
 * file's length are never returned, even when the array is larger.
 */
package com.hs.frmwk.hnet.store;

import java.io.InputStream;

/**
 * Reads the first length() bytes of an InMemoryFile.
 */
public class InMemoryFileInputStream extends InputStream {
	private InMemoryFile file = null;
	private long pos = 0L;

	public InMemoryFileInputStream(InMemoryFile file){
		this.file = file;
	}

	public int available() {
		return (int)(file.length() - pos);
	}

	public int read() {
		if( pos >= file.length() ) return -1;
		return file.data[(int)pos++] & 0xFF;
	}

	public int read(byte[] b, int off, int len) {
		if( 0 == len ) return 0;
		int readLen = Math.min(len, available());
		// A count of zero or less means the position is at or past the end, so -1 is returned as
		// the InputStream contract requires.
		if( readLen <= 0 ) return -1;
		System.arraycopy(file.data, (int)pos, b, off, readLen);
		pos += readLen;
		return readLen;
	}

	public long skip(long n) {
		long skipped = Math.max(0L, Math.min(n, file.length() - pos));
		pos += skipped;
		return skipped;
	}
}
