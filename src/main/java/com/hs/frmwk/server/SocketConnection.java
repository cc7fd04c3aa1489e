/*
 * Serves one request per socket. run passes the socket to any CommandProcessor and logs an
 * exception instead of rethrowing it. It then always shuts down and closes the socket and finally
 * releases the current ManagedThread's disposables.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.server.thread.ManagedThread;

import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SocketConnection implements Runnable {
	static Logger logger = LogManager.getLogger(SocketConnection.class);
	private CommandProcessor processor = null;
	private Socket socket = null;

	public SocketConnection(CommandProcessor processor, Socket socket) {
		this.processor = processor;
		this.socket = socket;
	}

	public void run() {
		try {
			this.processor.process(this.socket);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.error("Couldn't process socket (" + this.socket + "): " + e.getMessage(), e);
				} else {
					logger.error("Couldn't process socket (" + this.socket + "): " + e.getMessage());
				}
			}
		} finally {
			// Each shutdown and close step has its own guard so that a failure in one does not
			// skip the rest. Clearing the field makes the cleanup run only once.
			if (null != this.socket) {
				try {
					this.socket.shutdownInput();
				} catch (Exception e) {
				}
				try {
					this.socket.shutdownOutput();
				} catch (Exception e) {
				}
				try {
					this.socket.close();
				} catch (Exception e) {
				}
				this.socket = null;
			}
		}
		// Released after the socket is closed. On a thread that is not a ManagedThread, the cast
		// fails and is logged only as a warning.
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
}
