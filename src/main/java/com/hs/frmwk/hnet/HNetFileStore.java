package com.hs.frmwk.hnet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the content of an HNetFile is kept.
 */
public interface HNetFileStore {
	public Object getStorage();

	public long length();

	public InputStream getInputStream();

	public OutputStream getOutputStream();
}
