/*
 * Wraps a DBCP PoolingDataSource so that connections to an Oracle URL get the configured default
 * row prefetch each time they are borrowed. The constructor decides once whether the URL names
 * Oracle, and only then passes the underlying-connection flag to the superclass. getConnection
 * depends on that flag to reach the Oracle connection.
 */
package com.hs.frmwk.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.DelegatingConnection;
import org.apache.tomcat.dbcp.dbcp.PoolingDataSource;
import org.apache.tomcat.dbcp.pool.ObjectPool;

public class TomcatPoolingDataSource extends PoolingDataSource {

	static Logger logger = LogManager.getLogger(TomcatPoolingDataSource.class);
	
	private String driverName;
	private int prefetch;
	private boolean isOracle = false;
	
	private boolean isAccessToUnderlyingConnectionAllowed=false;

	public TomcatPoolingDataSource(
		ObjectPool pool,
		String driverName,
		int prefetch,
		boolean accessToUnderlyingConnectionAllowed) {
		super(pool);
		this.driverName = driverName;
		this.prefetch = prefetch;
		// driverName must not be null. The case-insensitive substring test marks a URL such as
		// jdbc:oracle:thin as Oracle.
		String driverUriLower = this.driverName.toLowerCase();
		if (driverUriLower.indexOf("oracle")>=0) {
			isOracle = true;
		}
		isAccessToUnderlyingConnectionAllowed =accessToUnderlyingConnectionAllowed;
		
		if(isOracle) {
			if(logger.isInfoEnabled()) {
				logger.info("[TomcatPoolingDataSource.getConnection] setAccessToUnderlyingConnectionAllowed :"+accessToUnderlyingConnectionAllowed);
			}
			// Non-Oracle sources keep the superclass default for underlying access.
			super.setAccessToUnderlyingConnectionAllowed(accessToUnderlyingConnectionAllowed);
		}
		
	}

	/**
	 * @see javax.sql.DataSource#getConnection()
	 */
	public Connection getConnection() throws SQLException {

		Connection conn = super.getConnection();

		if(logger.isInfoEnabled()) {
			logger.info("[TomcatPoolingDataSource.getConnection] driverName = "
				+ this.driverName + ", prefetch = " + this.prefetch);
		}
		// The innermost delegate can only be reached when underlying access was enabled on the
		// superclass, which the constructor did only for Oracle. Any other source returns the
		// pooled connection unchanged.
		if (isOracle && isAccessToUnderlyingConnectionAllowed) { 
			try {
				conn.getMetaData();
				// Assumes the innermost delegate is an OracleConnection; any other type throws
				// ClassCastException, and the connection goes back to the pool. Prefetch is
				// reapplied on every borrow, including reused connections.
				OracleConnection oconn = (OracleConnection) ((DelegatingConnection) conn).getInnermostDelegate();

				if(oconn == null) {
					logger.info("oracle delegate connection is null");
				} else {
					// Sets how many rows Oracle fetches per round trip for statements created on
					// this connection afterwards; with prefetch 10, rows arrive ten at a time.
					oconn.setDefaultRowPrefetch(prefetch);
					if(logger.isInfoEnabled()) {
						logger.info("[TomcatPoolingDataSource.getConnection] set default prefetch size to " + prefetch + " getDefaultRowPrefetch :" + oconn.getDefaultRowPrefetch());
					}
				}
			} catch (SQLException | RuntimeException e) {
				conn.close();
				throw e;
			}
		}

		return conn;

	}
}
