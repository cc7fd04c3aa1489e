/*
 * A file store backed by an `InMemoryFile` byte buffer. It follows the same rules as the disk-file
 * store: `skipCount` hides leading bytes from reads and from `length`, and `appendMode` is passed
 * on to the output stream. A missing file or a failed open is logged and leaves the stream getters
 * returning null.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HNetFileStoreToInMemoryFile implements HNetFileStore {
	static Logger logger = LogManager.getLogger(HNetFileStoreToInMemoryFile.class);

	private InMemoryFile file = null;
	/**
	 * Counts the leading bytes of the buffer that are left out of both reads and the reported
	 * length.
	 */
	private long skipCount = 0l;
	private boolean appendMode = false;
	
	public HNetFileStoreToInMemoryFile(){}
	public HNetFileStoreToInMemoryFile(InMemoryFile file){ this.file = file; }
	public HNetFileStoreToInMemoryFile(InMemoryFile file, long skipCount){
		this.file = file;
		this.skipCount = skipCount;
	}

	public void setInMemoryFile(InMemoryFile file){ this.file = file; }
	public InMemoryFile getInMemoryFile() { return file; }
	public Object getStorage(){ return getInMemoryFile(); }
	
	public void setSkipCount(long skipCount){ this.skipCount = skipCount; }
	public long getSkipCount() { return this.skipCount; }
	
	public void setAppendMode(boolean appendMode){ this.appendMode = appendMode; }
	public boolean getAppendMode(){ return this.appendMode; }
	
	public long length() {
		if( null == file ) return 0l;
		// Example: a 500-byte buffer with `skipCount` 100 reports 400.
		return (file.length() - skipCount);
	}

	public InputStream getInputStream() {
		InputStream is = null;
		if(null != file){
			try{
				is = new InMemoryFileInputStream(file);
				if(skipCount > 0){
					// Skips the hidden prefix, so that the bytes read match `length()`.
					is.skip(skipCount);
				}
			}catch(Exception e){
				logger.fatal("Cannot open in-memory file inputstream!", e);
			}
		}else{
			logger.warn("Cannot open in-memory file inputstream. File is null!");
		}
		return is;
	}

	public OutputStream getOutputStream() {
		OutputStream os = null;
		if( null != file ){
			try{
				// `appendMode` is handed to the stream, which decides how it treats existing
				// contents.
				os = new InMemoryFileOutputStream(file, appendMode);
			}catch(Exception e){
				logger.fatal("Cannot open in-memory file outputstream!", e);
			}
		}else{
			logger.warn("Cannot open in-memory file outputstream. File is null!");
		}
		return os;
	}
}
