/*
 * Keeps a pooled socket open across many requests. run calls PoolingHNetProcessor.process on the
 * same socket and transport again and again. It stops when a cycle throws, when the socket's
 * real-close mode becomes true after a cycle, or after setCanContinue(false). After every cycle it
 * releases the thread's disposables. On exit it turns real-close mode back on and closes the
 * socket, each shutdown and close step on its own.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.net.sopool.PoolableSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PoolingSocketConnection implements Runnable {
	static Logger logger = LogManager.getLogger(PoolingSocketConnection.class);
	/**
	 * Checked only at the top of each cycle, so a change made through setCanContinue takes effect
	 * after the running process call returns.
	 */
	private boolean canContinue = true;
	private PoolingHNetProcessor processor = null;
	private PoolableSocket socket = null;
	private HNetTransport trans = null;
	private InputStream in = null;
	private OutputStream out = null;

	public PoolingSocketConnection(PoolingHNetProcessor processor, Socket soc, HNetTransport trans,
			InputStream in, OutputStream out) {
		this.processor = processor;
		// The socket must be a PoolableSocket, otherwise this cast throws ClassCastException.
		this.socket = (PoolableSocket) soc;
		// Kept off while serving. The loop treats it turning true as a signal to stop, and run
		// sets it true again before the final close.
		this.socket.setRealCloseMode(false);
		this.trans = trans;
		this.in = in;
		this.out = out;
	}

	public void setCanContinue(boolean canContinue) {
		this.canContinue = canContinue;
	}

	public void run() {
		try {
			// A timeout of 0 makes reads block with no limit while waiting for the next request. A
			// failure here is only logged and serving goes on.
			this.socket.setSoTimeout(0);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.error("Cannot set socket timeout: " + e.getMessage(), e);
				} else {
					logger.error("Cannot set socket timeout: " + e.getMessage());
				}
			}
		}
		while (this.canContinue) {
			try {
				this.processor.process(this.socket, this.trans);
				// Checked only after a cycle that succeeded; a failed cycle stops the loop in the
				// catch block.
				if (this.socket.getRealCloseMode()) {
					this.canContinue = false;
				}
			} catch (Exception e) {
				this.canContinue = false;
				if (logger.isErrorEnabled()) {
					if (logger.isDebugEnabled()) {
						logger.error("Couldn't process socket (" + this.socket + "): " + e.getMessage(), e);
					} else {
						logger.error("Couldn't process socket (" + this.socket + "): " + e.getMessage());
					}
				}
			}
			// Runs after every cycle, failed ones included, so per-request resources do not build
			// up over a long-lived connection.
			try {
				((ManagedThread) Thread.currentThread()).releaseDisposables();
			} catch (Exception de) {
				if (logger.isWarnEnabled()) {
					if (logger.isDebugEnabled()) {
						logger.warn("Cannot release disposables from managed thread: " + de.getMessage(), de);
					} else {
						logger.warn("Cannot release disposables from managed thread: " + de.getMessage());
					}
				}
			}
		}
		// Set before the streams and socket are closed, so the final close below happens in
		// real-close mode.
		this.socket.setRealCloseMode(true);
		try {
			this.socket.shutdownInput();
		} catch (Exception e) {
		}
		try {
			this.socket.shutdownOutput();
		} catch (Exception e) {
		}
		if (null != this.in) {
			try {
				this.in.close();
			} catch (Exception e) {
			}
		}
		if (null != this.out) {
			try {
				this.out.close();
			} catch (Exception e) {
			}
		}
		try {
			this.socket.close();
		} catch (Exception e) {
		}
	}
}
