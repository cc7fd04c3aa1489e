/*
 * A file store backed by an Informix `IfxBblob`. The constructor and the setter cast whatever
 * object they receive, so an object of another type throws `ClassCastException` there. Reads use
 * the blob's own binary stream. Writes go through `IfxBlobOutputStream`, which buffers the bytes
 * and writes them into the blob from its first byte.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFileStore;
import com.informix.jdbc.IfxBblob;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HNetFileStoreToIfxBlob implements HNetFileStore {
	static Logger logger = LogManager.getLogger(HNetFileStoreToIfxBlob.class);

	private IfxBblob blob = null;
	
	public HNetFileStoreToIfxBlob(){}
	/**
	 * The cast happens at construction, so a wrong type fails here and not at first use.
	 */
	public HNetFileStoreToIfxBlob(Object blob){ this.blob = (IfxBblob)blob; }
	
	public void setBlob(Object blob) { this.blob = (IfxBblob)blob; }
	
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
			try{
				is = this.blob.getBinaryStream();
			}catch(Exception e){
				// A failed open is logged, and null is returned instead of throwing.
				logger.fatal("Cannot open blob inputstream!", e);
			}
		}else{
			logger.warn("Cannot open blob inputstream. Blob is null!");
		}
		return is;
	}

	public OutputStream getOutputStream() {
		OutputStream os = null;
		if( null != this.blob ){
			try{
				// Each stream starts writing at blob position 1, so it overwrites from the
				// beginning, and closing it also closes the blob.
				os = new IfxBlobOutputStream(blob);
			}catch(Exception e){
				logger.fatal("Cannot open blob outputstream!", e);
			}
		}else{
			logger.warn("Cannot open blob outputstream. Blob is null!");
		}
		return os;
	}
}
