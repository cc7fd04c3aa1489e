package com.hs.frmwk.hnet;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A value that writes itself to and reads itself from the HNet wire. Failures are thrown as
 * HNetExceptions.
 */
public interface HNetMarshal {
	public void marshal(OutputStream out);

	public void unmarshal(InputStream in);

	/**
	 * The number of bytes marshal writes.
	 */
	public int getByteLength();
}
