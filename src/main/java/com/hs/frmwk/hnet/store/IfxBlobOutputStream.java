/*
 * Writes into an Informix `IfxBblob` by collecting bytes in memory and copying each batch in with
 * `setBytes` at the next free position. A batch goes out once the buffer holds more than 25 × 4096
 * = 102400 bytes, or when `flush` or `close` is called. `close` flushes whatever is left and then
 * closes the blob.
 */
package com.hs.frmwk.hnet.store;

import com.informix.jdbc.IfxBblob;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class IfxBlobOutputStream extends OutputStream {
	public final static int BUFFER_LEN = 4096;

	private IfxBblob blob = null;
	/**
	 * Zero-based count of bytes already written to the blob; the next batch starts at `pos + 1`.
	 */
	private long pos = 0l;
	private long length = 0l;
	private ByteArrayOutputStream bufferStream = null;

	public IfxBlobOutputStream(IfxBblob blob){
		this.blob = blob;
		bufferStream = new ByteArrayOutputStream(BUFFER_LEN);
		try{
			this.length = this.blob.length();
		}catch(Exception e){}
	}
	
	public void close() throws IOException {
		try{
			try{
				if(bufferStream.size() > 0) flush();
			}finally{
				// The blob is closed in `finally`, even when the last flush fails.
				blob.close();
			}
		}catch(SQLException e){
			throw new IOException("Cannot close blob column: "+e.getMessage());
		}
	}

	public void flush() throws IOException {
		int length = bufferStream.size();
		if(length > 0){
			try{
				byte[] bytes = bufferStream.toByteArray();
				// Blob positions start at 1, so the next byte goes to pos + 1.
				blob.setBytes(pos + 1, bytes);
				pos += length;
				// Clear buffer
				try {
					bufferStream.close();
					bufferStream = null;
				}catch(Exception e){}
				// Reallocate buffer
				bufferStream = new ByteArrayOutputStream(BUFFER_LEN);
			}catch(SQLException e){
				throw new IOException("Cannot write binary stream: "+e.getMessage());
			}
		}
	}

	public void write(byte[] b) throws IOException { 
		this.write(b, 0, b.length);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		bufferStream.write(b, off, len);
		// Example: after three 40000-byte writes the buffer holds 120000 bytes, more than 102400,
		// so it is flushed.
		if(bufferStream.size() > (BUFFER_LEN * 25)) flush();
	}

	public void write(int b) throws IOException {
		// Single-byte writes do not check the threshold; those bytes stay buffered until the next
		// array write, `flush` or `close`.
		bufferStream.write(b);
	}
}
