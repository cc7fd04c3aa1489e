/*
 * A file store backed by a `java.sql.Blob`. Reads go through `BlobInputStream`, which tracks its
 * own position over the blob. Writes go through a new `BlobOutputStream` on each call. With no
 * blob set, `length` is 0 and both stream getters log a warning and return null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HNetFileStoreToBlob implements HNetFileStore {
	static Logger logger = LogManager.getLogger(HNetFileStoreToBlob.class);

	private Blob blob = null;
	
	public HNetFileStoreToBlob(){}
	public HNetFileStoreToBlob(Blob blob){ this.blob = blob; }
	
	public void setBlob(Blob blob) { this.blob = blob; }
	
	public Object getStorage() { return this.blob; }

	public long length() {
		if( null == this.blob ) return 0l;
		try {
			return this.blob.length();
		} catch (Exception e) {
			// An error while reading the length is thrown, so a non-empty blob is never sent as empty.
			throw new HNetException(37, "Cannot read blob length", e);
		}
	}

	public InputStream getInputStream() {
		InputStream is = null;
		if(null != this.blob){
			is = new BlobInputStream(this.blob);
		}else{
			logger.warn("Cannot open blob inputstream. Blob is null!");
		}
		return is;
	}

	public OutputStream getOutputStream() {
		OutputStream os = null;
		if( null != this.blob ){
			// A new stream is made on each call, so two calls do not share a write position.
			os = new BlobOutputStream(blob);
		}else{
			logger.warn("Cannot open blob outputstream. Blob is null!");
		}
		return os;
	}
}
