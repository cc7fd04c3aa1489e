package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.transport.ConnectionSource;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.ProgressListener;

/**
 * Base of the client stubs: where the server is, how to connect, and the transport of the call.
 */
public abstract class StubBase {
	/** Used by every stub that has no connection source of its own. */
	protected static ConnectionSource defaultConnectionSource = null;

	protected ConnectionSource connectionSource = null;
	protected HNetTransport transport = null;
	protected int retryCount = 3;
	protected int soTimeout = 60000;
	protected int retryWait = 1000;
	protected ProgressListener progressListener = null;

	public static void setDefaultConnectionSource(ConnectionSource source) {
		defaultConnectionSource = source;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	public abstract void setCompressOption(int compressOption);

	public abstract int getCompressOption();

	public abstract HNetTransport createTransport();

	public abstract boolean isValidTransport(HNetTransport trans, byte[] validMarks);
}
