/*
 * A DBCP PoolingDataSource that sets the Oracle driver's default row prefetch on each connection
 * it hands out, when the URL looks like Oracle. The constructor decides once, by a
 * case-insensitive search for "oracle", whether the URL is Oracle, and passes the access flag to
 * the base class only in that case. getConnection borrows from the pool and, when both the Oracle
 * test and the access flag hold, unwraps to the innermost connection to apply the prefetch.
 */
package com.hs.frmwk.datasource;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleConnection;

import org.apache.commons.dbcp.DelegatingConnection;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HsPoolingDataSource extends PoolingDataSource {

	final static Logger log = LogManager.getLogger(HsPoolingDataSource.class);

	private String driverName;

	private int prefetch;

	private boolean isOracle = false;

    private boolean isAccessToUnderlyingConnectionAllowed = false;

	public HsPoolingDataSource(ObjectPool pool
			, String driverName, int prefetch, boolean accessToUnderlyingConnectionAllowed) {
		super(pool);
		
		this.driverName = driverName;
		this.prefetch = prefetch;
		
		// Example: "jdbc:oracle:thin:..." lower-cased contains "oracle", so isOracle becomes true;
		// a URL without that word leaves prefetch unused.
		String driverUriLower = this.driverName.toLowerCase();            
        if (driverUriLower.indexOf("oracle") >= 0) {
        	isOracle= true;
        }

        this.isAccessToUnderlyingConnectionAllowed = accessToUnderlyingConnectionAllowed;
        if(isOracle) {
            if(log.isInfoEnabled()) {
                log.info("[HsPoolingDataSource.getConnection] setAccessToUnderlyingConnectionAllowed :" + accessToUnderlyingConnectionAllowed);
            }
		    // Without access allowed, DBCP's pooled wrapper returns null from
		    // getInnermostDelegate, which is why getConnection checks for null.
		    super.setAccessToUnderlyingConnectionAllowed(accessToUnderlyingConnectionAllowed);
        }
	}

	public Connection getConnection() throws SQLException {
		Connection conn = super.getConnection();
		if(log.isInfoEnabled()){
			log.info("[HsPoolingDataSource.getConnection] driverName = " + driverName 
								+ ", prefetch = " + prefetch);
		}
        if(isOracle&&isAccessToUnderlyingConnectionAllowed) {
          try {
		    conn.getMetaData();
            // This cast fails if the URL contains "oracle" but the innermost connection is not an
            // OracleConnection; the connection then goes back to the pool.
            OracleConnection oconn = (OracleConnection)((DelegatingConnection)conn).getInnermostDelegate();
            if(oconn == null) {
                log.info("oracle delegate connection is null");
            } else {
                // Set on every borrow, so a reused physical connection gets the current prefetch
                // value each time it is handed out.
                oconn.setDefaultRowPrefetch(prefetch);
                if(log.isInfoEnabled()){
                    log.info(
                            "[HsPoolingDataSource.getConnection] set default prefetch size to "
                            + prefetch
                            + " getDefaultRowPrefetch :"
                            + oconn.getDefaultRowPrefetch());
                }
            }
          } catch(SQLException | RuntimeException e) {
              // Closing returns the borrowed connection to the pool before the error reaches the
              // caller, so a failed setup does not hold a pool slot.
              conn.close();
              throw e;
          }
        }
        return conn;
	}
}
