/*
 * Pairs a JDBC connection with the thread that created the wrapper, so an Avalon dispose can find
 * a connection left open and act on it. The action is read once at class load from the system
 * property "<class name>.disposeOption". "warn" logs at fatal level, "ignore" does nothing, and
 * any other value rolls back and closes. dispose acts only on the creating thread and always drops
 * its reference, so a second dispose does nothing.
 */
package com.hs.frmwk.datasource;

import java.sql.Connection;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ManagedConnection implements Disposable {

	static Logger logger = LogManager.getLogger(ManagedConnection.class);

	public static final int DISPOSE_FORCE_CLOSE = 1;
	public static final int DISPOSE_WARNING = 2;
	public static final int DISPOSE_IGNORE = 3;

	private Connection conn = null;
	private Thread contextThread = null;

	private static int disposeOption = DISPOSE_FORCE_CLOSE;
	static {
		try {
			String param = System.getProperty(ManagedConnection.class.getName() + ".disposeOption");
			if("warn".equals(param)) {
				disposeOption = DISPOSE_WARNING;
			} else if("ignore".equals(param)) {
				disposeOption = DISPOSE_IGNORE;
			}
		} catch(Exception e) {
			// If reading the property fails, for example through a SecurityException, force-close
			// is kept.
			disposeOption = DISPOSE_FORCE_CLOSE;
		}
	}

	/**
	 * Wrap the connection
	 * @param cn
	 */
	public ManagedConnection(Connection cn) {
		try {
			conn = cn;
			contextThread = Thread.currentThread();
		} catch (Exception e) {
			logger.error("[ManagedConnection] " + e);
		}
	}

	/**
	 * Check the connection lifecycle
	 */
	public void dispose() {

		if (logger.isDebugEnabled()) {
			logger.debug("[ManagedConnection.dispose()] START");
		}

		if (null != conn) {
			try {
				if (!conn.isClosed()) {
					// A call from another thread takes no action on the connection but still
					// clears the reference below.
					if(contextThread == Thread.currentThread()) {
						if(DISPOSE_FORCE_CLOSE == disposeOption) {
							logger.warn("[ManagedConnection.dispose()] Found a connection which is not closed. Will rollback and close the connection.");
							// Rollback comes first so that uncommitted work is discarded before
							// closing. Each step swallows its own exception, so close is still
							// tried when rollback fails, for example under auto-commit.
							try { conn.rollback(); logger.warn("[ManagedConnection.dispose()] Rollbacked the connection: " + conn); } catch(Exception ce) {}
							try { conn.close(); logger.warn("[ManagedConnection.dispose()] Closed the connection: " + conn); } catch(Exception ce) {}
						} else if(DISPOSE_WARNING == disposeOption) {
							logger.fatal("[ManagedConnection.dispose()] Found a connection which is not closed.");
						} else {
							//no operation, just ignore.
						}
					}
				}
			} catch (Throwable e) {
				//ignore any exception
			}
			// Cleared on every path, including after a Throwable, so the wrapper no longer refers
			// to the connection.
			conn = null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("[ManagedConnection.dispose()] END)");
		}
	}
}
