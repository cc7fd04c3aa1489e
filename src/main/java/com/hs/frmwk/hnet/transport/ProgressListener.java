package com.hs.frmwk.hnet.transport;

/**
 * Hears how far a transport has come in sending or receiving its parameters.
 */
public interface ProgressListener {
	/**
	 * @param done bytes sent or received so far
	 * @param total bytes in all, or -1 where it is not known before receiving
	 */
	public void progress(long done, long total);
}
