/*
 * A file store backed by an Oracle `BLOB`. Before handing out a stream it opens the blob if it is
 * closed: read-only for input and read-write for output. Stream errors are logged and null is
 * returned. A failure while reading the length is thrown as HNetException 37 instead of being
 * reported as zero.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;

import oracle.sql.BLOB;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HNetFileStoreToOracleBlob implements HNetFileStore {
	static Logger logger = LogManager.getLogger(HNetFileStoreToOracleBlob.class);

	private BLOB blob = null;
	
	public HNetFileStoreToOracleBlob(){}
	public HNetFileStoreToOracleBlob(Object blob){ this.blob = (BLOB)blob; }
	
	public void setBlob(Object blob) { this.blob = (BLOB)blob; }
	
	public Object getStorage() { return this.blob; }

	public long length() {
		if( null == this.blob ) return 0l;
		try {
			return this.blob.length();
		} catch (Exception e) {
			// The error is thrown rather than turned into 0, so a blob whose size cannot be read
			// is not treated as empty.
			throw new HNetException(37, "Cannot read blob length", e);
		}
	}

	public InputStream getInputStream() {
		InputStream is = null;
		if(null != this.blob){
			try{
				// Only a closed blob is reopened, in read-only mode, since that is enough for
				// reading.
				if( !blob.isOpen() ){
					logger.warn("The blob has been closed!");
					blob.open(BLOB.MODE_READONLY);
				}else{
					logger.debug("The blob has been opened!");
				}
				is = this.blob.getBinaryStream();
			}catch(Exception e){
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
				if( !blob.isOpen() ){
					logger.warn("The blob has been closed!");
					// Writing needs read-write mode, which is why it differs from the input path.
					blob.open(BLOB.MODE_READWRITE);
				}else{
					logger.debug("The blob has been opened!");
				}
				// The stream comes from the blob itself.
				os = blob.getBinaryOutputStream();
			}catch(Exception e){
				logger.fatal("Cannot open blob outputstream!", e);
			}
		}else{
			logger.warn("Cannot open blob outputstream. Blob is null!");
		}
		return os;
	}
}
