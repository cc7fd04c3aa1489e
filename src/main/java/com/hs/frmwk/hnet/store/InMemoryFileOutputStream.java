package com.hs.frmwk.hnet.store;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes into an InMemoryFile, growing its data as needed. Unless appending, the file is
 * truncated first.
 */
public class InMemoryFileOutputStream extends OutputStream {
	private InMemoryFile file = null;

	public InMemoryFileOutputStream(InMemoryFile file, boolean append){
		this.file = file;
		if( !append ) this.file.size = 0L;
	}

	public void write(int b) throws IOException {
		write(new byte[]{ (byte)b }, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// allocateMore makes room for at least len bytes past size.
		if( file.size + len > file.data.length ) file.allocateMore(len);
		System.arraycopy(b, off, file.data, (int)file.size, len);
		file.size += len;
	}
}
