/*
 * A file store backed by a `File` on disk. `skipCount` hides that many leading bytes:
 * `getInputStream` skips past them and `length` subtracts them. `appendMode` decides whether
 * `getOutputStream` keeps or replaces the existing contents. Open errors are logged and null is
 * returned, so callers must check the streams they get back.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetFileStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HNetFileStoreToFile implements HNetFileStore {
	static Logger logger = LogManager.getLogger(HNetFileStoreToFile.class);

	private File file = null;
	/**
	 * Counts the leading bytes of the file that are left out of both reads and the reported
	 * length.
	 */
	private long skipCount = 0l;
	private boolean appendMode = false;
	
	public HNetFileStoreToFile(){}
	public HNetFileStoreToFile(File file){ this.file = file; }
	public HNetFileStoreToFile(File file, long skipCount){
		this.file = file;
		this.skipCount = skipCount;
	}

	public void setFile(File file){ this.file = file; }
	public File getFile() { return this.file; }
	public Object getStorage(){ return getFile(); }
	
	public void setSkipCount(long skipCount){ this.skipCount = skipCount; }
	public long getSkipCount() { return this.skipCount; }

	public void setAppendMode(boolean appendMode){ this.appendMode = appendMode; }
	public boolean getAppendMode(){ return this.appendMode; }
	
	public long length() {
		if( null == file ) return 0l;
		if( (!file.exists()) || (file.isDirectory()) ) return 0l;
		// Example: a 1000-byte file with `skipCount` 200 reports 800; a missing file or a
		// directory reports 0 before any subtraction.
		return (file.length() - skipCount);
	}

	public InputStream getInputStream() {
		InputStream is = null;
		if(null != file){
			try{
				// A path that is not a regular file yields an empty stream rather than null, so
				// readers simply see no data.
				if( file.isFile() ){
					is = new FileInputStream(file);
					if(skipCount > 0){
						// Moves past the skipped bytes, so that what is read matches `length()`.
						is.skip(skipCount);
					}
				}else{
					byte[] bytes = new byte[0];
					is = new ByteArrayInputStream(bytes);
				}
			}catch(Exception e){
				logger.fatal("Cannot open file inputstream: "+file, e);
			}
		}else{
			logger.warn("Cannot open file inputstream. File is null or not available: "+file);
		}
		return is;
	}

	public OutputStream getOutputStream() {
		FileOutputStream os = null;
		if( null != file ){
			try{
				// With `appendMode` true, new bytes go after the existing ones; with false, the
				// file is truncated first.
				os = new FileOutputStream(file.getCanonicalPath(), appendMode);
			}catch(Exception e){
				logger.fatal("Cannot open file outputstream!", e);
			}
		}else{
			logger.warn("Cannot open file outputstream. File is null!");
		}
		return os;
	}
	
	public String toString(){
		// Returns null when no file is set.
		return (null == this.file) ? null : file.toString();
	}
}
