/*
 * Stand-in for the maker's socket-pool library, which no registry serves: a plain Socket that
 * only carries the real-close mode its users set and read.
 */
package com.hs.net.sopool;

import java.net.Socket;

public class PoolableSocket extends Socket {
	private boolean realCloseMode = true;

	public void setRealCloseMode(boolean realCloseMode) {
		this.realCloseMode = realCloseMode;
	}

	public boolean getRealCloseMode() {
		return this.realCloseMode;
	}
}
