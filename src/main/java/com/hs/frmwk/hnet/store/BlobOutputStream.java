package com.hs.frmwk.hnet.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

/**
 * Buffers writes and stores them into a JDBC Blob with setBytes on flush or close, from the
 * Blob's start. Blob positions start at 1.
 */
public class BlobOutputStream extends OutputStream {
	private Blob blob = null;
	private long pos = 1L;
	private ByteArrayOutputStream bufferStream = new ByteArrayOutputStream(4096);

	public BlobOutputStream(Blob blob){
		this.blob = blob;
	}

	public void write(int b) {
		bufferStream.write(b);
	}

	public void write(byte[] b, int off, int len) {
		bufferStream.write(b, off, len);
	}

	public void flush() throws IOException {
		if( bufferStream.size() > 0 ){
			try{
				pos += blob.setBytes(pos, bufferStream.toByteArray());
				bufferStream.reset();
			}catch(SQLException e){
				throw new IOException("Cannot write blob: " + e.getMessage(), e);
			}
		}
	}

	public void close() throws IOException {
		flush();
	}
}
