/*
 * Builds named, pooled JDBC data sources from an Avalon configuration and serves them by name or
 * by a configured default name. The configuration can be swapped for an external one named by the
 * "extern" attribute. configure turns each child element into a commons-pool GenericObjectPool,
 * wrapped by a PoolableConnectionFactory and an HsPoolingDataSource. It may bind the source into
 * JNDI, warms the pool, and stores the source and pool under the same name in two maps. initialize
 * binds the provider itself into JNDI, and stop clears and closes every pool in the pool map.
 */
package com.hs.frmwk.datasource;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.server.config.ConfigurationRepository;
import com.hs.frmwk.util.StringUtils;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.activity.Startable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DbcpDataSourceProvider extends AbstractAvalonComponent implements
		DataSourceProvider,
		Configurable,
		Startable,
		Initializable,
		Serviceable {

	static Logger logger = LogManager.getLogger(DbcpDataSourceProvider.class);

	/**
	 * Keyed by each child's "name" attribute. A later child with the same name replaces the
	 * earlier entry here and in connectionPoolMap.
	 */
	private HashMap dataSourceMap = new HashMap();
	/**
	 * Holds the same keys as dataSourceMap; stop walks this map to shut the pools down.
	 */
	private HashMap connectionPoolMap = new HashMap();
	/**
	 * Empty until configure reads the required "default" attribute; getDefaultDataSource looks
	 * this name up in dataSourceMap.
	 */
	private String defaultDataSourceName = "";

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.avalon.framework.configuration.Configurable#configure(org.apache.avalon.framework.configuration.Configuration)
	 */
	public void configure(Configuration defConfiguration)
			throws ConfigurationException {

		Configuration configuration = null;
		// After property substitution, a non-empty "extern" value is looked up in the repository
		// together with this element's name. A null result falls back to the inline configuration
		// at the next check.
		String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern",""));
		if(!"".equals(systemId)) {
			configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
		}
		if(null == configuration) {
			configuration = defConfiguration;
		}

		logger.info("Configuring DbcpDataSourceProvider...");

		// Avalon's getAttribute without a default value throws ConfigurationException when the
		// attribute is absent, which aborts the whole configure call.
		defaultDataSourceName = configuration.getAttribute("default");

		// Every child element is treated as a data source, whatever its element name.
		Configuration dataSourceConfs[] = configuration.getChildren();
		int dataSourceCount = (null == dataSourceConfs) ? 0 : dataSourceConfs.length;

		for (int i = 0; i != dataSourceCount; i++) {
			Configuration srcConf = dataSourceConfs[i];

			// Required in the same way as "default"; a child without "name" aborts configure.
			String name = srcConf.getAttribute("name");

			String resourceName = srcConf.getAttribute("resource", "");

			String driverClass = StringUtils.replaceByProperties(srcConf
					.getChild("driverClass").getValue(""));

			String driverName = StringUtils.replaceByProperties(srcConf.getChild(
					"driverName").getValue(""));

			String user = StringUtils.replaceByProperties(srcConf.getChild("user")
					.getValue(""));

			String password = StringUtils.replaceByProperties(srcConf
					.getChild("password").getValue(""));

			// Defaults when an element is absent: maxActive 10, maxIdle 10, minIdle 0, idle
			// eviction age 10 * 60 * 1000 = 600000 ms, and 3 tests per eviction run. A
			// non-positive eviction interval (default -1) means commons-pool runs no idle evictor.
			int maxActive = srcConf.getChild("maxActive").getValueAsInteger(10);

			int maxIdle = srcConf.getChild("maxIdle").getValueAsInteger(10);

			int minIdle = srcConf.getChild("minIdle").getValueAsInteger(0);

			long minEvictableIdleTimeMillis = srcConf.getChild(
					"minEvictableIdleTimeMillis").getValueAsLong(10 * 60 * 1000);

			long timeBetweenEvictionRunsMillis = srcConf.getChild(
					"timeBetweenEvictionRunsMillis").getValueAsLong(-1);

			int numTestsPerEvictionRun = srcConf.getChild(
					"numTestsPerEvictionRun").getValueAsInteger(3);

			// Milliseconds a borrow waits when the pool is exhausted and the action is "block";
			// the default is 10000.
			long maxWait = srcConf.getChild("maxWait").getValueAsLong(10000);

			boolean testOnBorrow = srcConf.getChild("testOnBorrow")
					.getValueAsBoolean(false);

			boolean testOnReturn = srcConf.getChild("testOnReturn")
					.getValueAsBoolean(false);

			boolean testWhileIdle = srcConf.getChild("testWhileIdle")
					.getValueAsBoolean(false);

			String validationQuery = srcConf.getChild("validationQuery")
					.getValue("");

            // A missing or empty query becomes null, so connections are not validated with a query.
            if("".equals(validationQuery)) {
                validationQuery = null;
            }

			boolean readOnly = srcConf.getChild("readOnly").getValueAsBoolean(
					false);

			boolean autoCommit = srcConf.getChild("autoCommit")
					.getValueAsBoolean(true);

			String exhaustedAction = srcConf.getChild(
					"exhaustedAction").getValue("grow");

            // Matching is exact and case-sensitive, so "Block", "FAIL" or any unknown value keeps
            // the grow behaviour, which lets the pool exceed maxActive.
            byte exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_GROW;
            if("fail".equals(exhaustedAction)) {
                exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
            } else if("block".equals(exhaustedAction)) {
                exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
            }

            String connectMaxIdleParam = srcConf.getChild("connectMaxIdle").getValue(null);
            // A missing element gives null, so only the exact text "false" turns warm-up off;
            // absent or any other value means true. The same rule holds for
            // accessToUnderlyingConnectionAllowed below.
            boolean connectMaxIdle = !("false".equals(connectMaxIdleParam));

			int prefetchSize = srcConf.getChild("prefetchSize").getValueAsInteger(10);

            String accessToUnderlyingConnectionAllowedParam = srcConf.getChild("accessToUnderlyingConnectionAllowed").getValue(null);
            boolean accessToUnderlyingConnectionAllowed = !("false".equals(accessToUnderlyingConnectionAllowedParam));

			try {
                // With no driver class, registration is skipped and the URL must match a driver
                // DriverManager already knows. The class is loaded through the thread's context
                // class loader.
                if (null != driverClass && !"".equals(driverClass)) {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    Class driverClazz = cl.loadClass(driverClass);
                    DriverManager.registerDriver((Driver) driverClazz.newInstance());
                }
			} catch (Exception e) {
				logger.fatal("Cannot register jdbc driver! " + driverClass, e);
				// A driver failure skips this child entirely, so it never reaches either map and
				// getDataSource returns null for its name.
				continue;
			}

			try {
                // Created without a factory; the PoolableConnectionFactory constructor below
                // installs itself as this pool's factory, so the pool must exist first.
                GenericObjectPool connectionPool = new GenericObjectPool(null);
                connectionPool.setMaxActive(maxActive);
                connectionPool.setMaxIdle(maxIdle);
                connectionPool.setMinIdle(minIdle);
                connectionPool.setMaxWait(maxWait);
                connectionPool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
                connectionPool.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
                connectionPool.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
                connectionPool.setTestOnBorrow(testOnBorrow);
                connectionPool.setTestOnReturn(testOnReturn);
                connectionPool.setTestWhileIdle(testWhileIdle);

                connectionPool.setWhenExhaustedAction(exhaustedActionOption);
                
                // driverName is the JDBC URL that DriverManager connects with; HsPoolingDataSource
                // also scans it for "oracle".
                ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(driverName, user, password);

                // Passing null as the statement pool factory turns off prepared-statement pooling.
                // A null validationQuery means no query validation, even when the test flags are
                // on.
                PoolableConnectionFactory poolableConnectionFactory =
			        new PoolableConnectionFactory(connectionFactory, connectionPool,
					null, validationQuery, readOnly, autoCommit);
 
				HsPoolingDataSource source = new HsPoolingDataSource(connectionPool, driverName, prefetchSize, accessToUnderlyingConnectionAllowed);

                // JNDI binding happens only for a non-empty "resource" attribute. Both context
                // creation and rebind failures are only logged, so the source is still stored in
                // the maps.
                if(!"".equals(resourceName)) {
                    InitialContext ctx = null;
                    try {
                        ctx = new InitialContext();
                    } catch (Exception ne) {
                        logger.warn("Cannot create InitialContext!", ne);
                    }

                    if(null != ctx) {
                        try {
                            ctx.rebind(resourceName, source);
                        } catch (Exception ne) {
                            logger.warn("Cannot bind data source!", ne);
                        }
                    }
                }

                dataSourceMap.put(name, source);
				connectionPoolMap.put(name, connectionPool);

                // Warm-up borrows up to maxIdle connections at once, then closes them, which
                // returns them to the pool as idle connections. Example: with maxIdle 10,
                // maxActive 5 and "fail", borrow number six throws, j is 5, and the five borrowed
                // connections are returned.
                if(connectMaxIdle) {
                    logger.info("Initializing default data connections for: " + name);

                    if(maxIdle > 0) {
                        // Slots after a failed borrow stay null and are skipped by the closing
                        // loop.
                        Connection conns[] = new Connection[maxIdle];
                        int j = 0;
                        try {
                            try {
                                for(j = 0; j < maxIdle; j ++) {
                                    //Create it
                                    conns[j] = source.getConnection();
                                    logger.info("[" + j + "] Activated a data connection: " + conns[j]);
                                    if(logger.isDebugEnabled()) {
                                        logger.debug("isClosed? " + conns[j].isClosed());
                                    }
                                }
                            } catch(Exception cone) {
                                logger.error("Initialized " + j + " connections, but failed next: " + cone.getMessage());
                            }
                       } finally {
                           // Close them
                            for(int k = 0; k < maxIdle; k ++) {
                                if(null != conns[k]) {
                                    try { conns[k].close();
                                    if(logger.isDebugEnabled()) {
                                        logger.debug("isClosed? " + conns[k].isClosed());
                                    }
                                    logger.info("[" + k + "] Deactivated a data connection:  " + conns[k]); } catch(Exception ce) {}
                                }
                            }
                       }
                    }
                }

			} catch (Exception e) {
				// Any failure while building is logged and the loop moves on to the next child. If
				// the failure comes after the maps were filled, the entry stays.
				logger.fatal("Cannot make pooling data source!", e);
			}

		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.avalon.framework.activity.Initializable#initialize()
	 */
	public void initialize() throws Exception {
        // Binds this provider under the interface name. Errors are only logged, so the lookup may
        // find nothing.
        try {
            InitialContext context = new InitialContext();
            context.rebind(DataSourceProvider.class.getName(), this);
        } catch(Exception e) {
            logger.warn("Cannot bind data source provider!", e);
        }
	}

	/**
	 * Does nothing; the data sources are usable as soon as configure has returned.
	 */
	public void start() throws Exception {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.avalon.framework.activity.Startable#stop()
	 */
	public void stop() throws Exception {
		// clear destroys the idle connections and close shuts the pool. Per-pool exceptions are
		// swallowed so the other pools are still processed. The maps are not emptied, so lookups
		// still return the sources afterwards.
		Iterator it = connectionPoolMap.values().iterator();
		while (it.hasNext()) {
		    try {
                GenericObjectPool pool = (GenericObjectPool) it.next();
                pool.clear();
                pool.close();
		    } catch(Exception e) {}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.avalon.framework.service.Serviceable#service(org.apache.avalon.framework.service.ServiceManager)
	 */
	public void service(ServiceManager manager) throws ServiceException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hs.frmwk.datasource.DataSourceProvider#getDefaultDataSource()
	 */
	public DataSource getDefaultDataSource() {
		// Returns null when no child was named like the "default" attribute.
		return getDataSource(defaultDataSourceName);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.hs.frmwk.datasource.DataSourceProvider#getDataSource(java.lang.String)
	 */
	public DataSource getDataSource(String name) {
		// Returns null for a name that was never registered or was skipped during configure.
		return (DataSource) dataSourceMap.get(name);
	}
}
