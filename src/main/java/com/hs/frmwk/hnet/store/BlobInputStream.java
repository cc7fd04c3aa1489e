/*
 * Reads a `java.sql.Blob` through the `InputStream` API. A zero-based position `pos` is turned
 * into the Blob's one-based offset for each `getBytes` call. `mark` and `reset` save and restore
 * that position, and `skip` clamps it to the length read at construction. `available` always
 * reports 0.
 */
package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class BlobInputStream extends InputStream {
	private Blob blob = null;
	private long length = 0l;
	private long pos = 0l;
	private long markedPos = 0l;

	public BlobInputStream(Blob blob){
		this.blob = blob;
		try{
			// If `length()` fails, `length` stays 0 and `skip` clamps against that.
			this.length = this.blob.length();
		}catch(Exception e){}
	}
	
	@Override
	public int available() throws IOException {
		return 0;
	}

	@Override
	public void close() throws IOException {}

	@Override
	public void mark(int readlimit) { markedPos = pos; }
	
	@Override
	public boolean markSupported() { return true; }

	@Override
	public int read() throws IOException {
		int b = -1;
		byte[] bytes = new byte[1];
		int readLen = this.read(bytes, 0, 1);
		// The byte is masked to 0..255, so a 0xFF byte is not mistaken for the end-of-stream value
		// -1.
		b = (readLen > 0) ? (bytes[0] & 0xFF) : -1;
		return b;
	}

	@Override
	public int read(byte[] b) throws IOException {
		return this.read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int readLen = -1;
		try{
			// Blob positions start at 1, so the next byte is at pos + 1. getBytes may return
			// fewer than len bytes, and none at the end of the blob, which reads as -1.
			byte[] bytes = blob.getBytes(pos + 1, len);
			if(null != bytes){
				readLen = bytes.length;
				if(readLen > 0){
					System.arraycopy(bytes, 0, b, off, readLen);
					pos += readLen;
				}else if(len > 0){
					readLen = -1;
				}
			}
		}catch(SQLException e){
			throw new IOException(e.getMessage());
		}
		return readLen;
	}
	
	@Override
	public void reset() throws IOException { pos = markedPos; }
	
	@Override
	public long skip(long n) throws IOException {
		// Example: with `pos` 90, `length` 100 and n 20, `pos` becomes 110, n drops to 10 and
		// `pos` is set to 100.
		pos += n;
		if( pos > length ){
			n = n - (pos - length);
			pos = length;
		}
		return n;
	}
}
