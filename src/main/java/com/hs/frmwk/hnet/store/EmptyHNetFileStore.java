/*
 * A file store with no backing storage. Its length is 0, its input stream is always empty, and its
 * output stream is a new in-memory buffer on each call.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmptyHNetFileStore implements HNetFileStore {
	static Logger logger = LogManager.getLogger(EmptyHNetFileStore.class);

	public Object getStorage() { return null; }

	public long length() { return 0l; }

	public InputStream getInputStream() {
		ByteArrayInputStream bais = null;
		try{
			byte[] bytes = new byte[0];
			bais = new ByteArrayInputStream(bytes);
		}catch(Exception e){}
		return bais;
	}

	/**
	 * The returned buffer is not kept by the store, so bytes written to it never show up in
	 * `length` or `getInputStream`.
	 */
	public OutputStream getOutputStream() {
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream();
		}catch(Exception e){}
		return baos;
	}
}
