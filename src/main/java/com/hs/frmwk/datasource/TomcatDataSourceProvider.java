/*
 * Builds one pooled JDBC data source per child element of the component configuration, keyed by
 * each child's name attribute, and can also publish each one in JNDI. configure does nearly all
 * the work: it may switch to an external configuration, then for each child it reads settings with
 * defaults, registers the driver, wires a GenericObjectPool to a PoolableConnectionFactory, wraps
 * the pool in a TomcatPoolingDataSource and warms it up. initialize publishes the provider itself
 * in JNDI, lookups read the name-keyed map, and stop clears and closes every pool in the second
 * map. Both maps are filled together under the same key, so a name in one is also in the other.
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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.ConnectionFactory;
import org.apache.tomcat.dbcp.dbcp.DriverManagerConnectionFactory;
import org.apache.tomcat.dbcp.dbcp.PoolableConnectionFactory;
import org.apache.tomcat.dbcp.pool.impl.GenericObjectPool;

public class TomcatDataSourceProvider extends AbstractAvalonComponent implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable {

    static Logger logger = LogManager.getLogger(TomcatDataSourceProvider.class);

    /**
     * Maps each name to its TomcatPoolingDataSource and is read by getDataSource; a child that
     * repeats an earlier name replaces that entry here and in connectionPoolMap.
     */
    private HashMap dataSourceMap= new HashMap();
    private HashMap connectionPoolMap= new HashMap();

    /**
     * Holds the configuration's default attribute, which getDefaultDataSource matches against the
     * children's name values.
     */
    private String defaultDataSourceName = "";

    /**
     * @param defConfiguration
     * @throws ConfigurationException
     * @see org.apache.avalon.framework.configuration.Configurable#configure(Configuration)
     */
    public void configure(Configuration defConfiguration)
        throws ConfigurationException 
    {

        Configuration configuration=null;
        // When the extern attribute is non-empty after StringUtils.replaceByProperties, the
        // settings come from the repository entry for that id and this element's name. If the
        // repository returns null, the configuration passed in is used instead.
        String systemId = StringUtils.replaceByProperties(defConfiguration.getAttribute("extern", ""));
        if (!"".equals(systemId))
        {
            configuration = ConfigurationRepository.getConfiguration(systemId, defConfiguration.getName());
        }
        if(null==configuration)
        {
            configuration= defConfiguration;
        }

        logger.info("Configuring TomcatDataSourceProvider...");

        // No default is given, so a missing default attribute makes getAttribute throw
        // ConfigurationException, and configure ends before any pool is built.
        defaultDataSourceName = configuration.getAttribute("default");

        Configuration[] dataSourceConfs = configuration.getChildren();
        int dataSourceCount = null == dataSourceConfs ? 0:dataSourceConfs.length;
        for (int i = 0; i != dataSourceCount; i++) {

            Configuration srcConf = dataSourceConfs[i];

            // The name attribute is required in the same way, and this read sits outside the try
            // blocks, so a child without it aborts configure and leaves the children after it
            // unbuilt.
            String name = srcConf.getAttribute("name");
            String resourceName = srcConf.getAttribute("resource", "");

            String driverClass      = StringUtils.replaceByProperties(srcConf.getChild("driverClass").getValue(""));
            String driverName       = StringUtils.replaceByProperties(srcConf.getChild("driverName").getValue(""));
            String user             = StringUtils.replaceByProperties(srcConf.getChild("user").getValue(""));
            String password         = StringUtils.replaceByProperties(srcConf.getChild("password").getValue(""));

            int maxActive           = srcConf.getChild("maxActive").getValueAsInteger(10);

            int maxIdle             = srcConf.getChild("maxIdle").getValueAsInteger(10);
            int minIdle             = srcConf.getChild("minIdle").getValueAsInteger(0);
            // Idle connections become evictable after 1000 * 60 * 10 = 600000 ms, which is ten
            // minutes. The default interval of -1 means the pool runs no evictor thread, so
            // eviction and idle tests happen only if a positive interval is configured.
            long minEvictableIdleTimeMillis               = srcConf.getChild("minEvictableIdleTimeMillis").getValueAsLong(1000 * 60 * 10);
            long timeBetweenEvictionRunsMillis            = srcConf.getChild("timeBetweenEvictionRunsMillis").getValueAsLong(-1);
            int  numTestsPerEvictionRun = srcConf.getChild("numTestsPerEvictionRun").getValueAsInteger(3);

            long maxWait            = srcConf.getChild("maxWait").getValueAsLong(10000);
            boolean testOnBorrow    = srcConf.getChild("testOnBorrow").getValueAsBoolean(false);
            boolean testOnReturn    = srcConf.getChild("testOnReturn").getValueAsBoolean(false);
            boolean testWhileIdle   = srcConf.getChild("testWhileIdle").getValueAsBoolean(false);
            String validationQuery  = srcConf.getChild("validationQuery").getValue("");
            // A missing or empty validationQuery becomes null, so connections are not validated with a
            // query.
            if ("".equals(validationQuery)) {
                validationQuery= null;
            }

            boolean readOnly        = srcConf.getChild("readOnly").getValueAsBoolean(false);
            boolean autoCommit      = srcConf.getChild("autoCommit").getValueAsBoolean(true);

            // Only the exact strings fail and block change the action. grow, an unknown value or a
            // missing element all let the pool grow past maxActive when it is exhausted, and
            // maxWait matters only for block.
            String exhaustedAction = srcConf.getChild("exhaustedAction").getValue("grow");
            byte exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_GROW;
            if ("fail".equals(exhaustedAction)) {
                exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_FAIL;
            } else if ("block".equals(exhaustedAction)) {
                exhaustedActionOption = GenericObjectPool.WHEN_EXHAUSTED_BLOCK;
            }

            String connectMaxIdleParam = srcConf.getChild("connectMaxIdle").getValue(null);
            // A missing element gives null, which does not equal false, so warm-up is on unless
            // the value is exactly false; accessToUnderlyingConnectionAllowed below follows the
            // same rule.
            boolean connectMaxIdle   = ! "false".equals(connectMaxIdleParam);

            int prefetchSize = srcConf.getChild("prefetchSize").getValueAsInteger(10);

            String accessToUnderlyingConnectionAllowedParam = srcConf.getChild("accessToUnderlyingConnectionAllowed").getValue(null);
            boolean accessToUnderlyingConnectionAllowed = ! "false".equals(accessToUnderlyingConnectionAllowedParam);

            // Load Driver
            try {
                // An empty driverClass skips registration and relies on a driver that
                // DriverManager can already find. Otherwise the class is loaded through the
                // thread's context class loader and a new instance is registered directly.
                if (null!=driverClass && !"".equals(driverClass)) {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    Class driverClazz =  cl.loadClass(driverClass);  
                    DriverManager.registerDriver((Driver)driverClazz.newInstance());
                }
            } catch (Exception e) {
                logger.fatal("Cannot register jdbc driver! " + driverClass, e);
                // A failed driver load skips this child completely: nothing is put in either map,
                // so getDataSource returns null for its name.
                continue;
            }

            try {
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

                // driverName is used as the JDBC URL that DriverManager connects to, such as one
                // starting with jdbc:oracle:thin. TomcatPoolingDataSource scans the same string
                // for oracle.
                ConnectionFactory connectionFactory = new DriverManagerConnectionFactory(driverName, user, password);
                // the constructor registers itself as the pool's object factory
                PoolableConnectionFactory poolableConnectionFactory = new PoolableConnectionFactory(connectionFactory, connectionPool, null, validationQuery, readOnly, autoCommit);

                TomcatPoolingDataSource source = new TomcatPoolingDataSource(connectionPool, driverName, prefetchSize,accessToUnderlyingConnectionAllowed);

                // Publishing in JNDI is optional: an empty resource attribute skips it. A failure
                // to create the context or to rebind is only logged, and the source is still
                // registered in the maps below.
                if (! "".equals(resourceName)) {
                    InitialContext ctx  = null;
                    try {
                        ctx =new InitialContext();
                    } catch (Exception ne) {
                        logger.warn("Cannot create InitialContext!", ne);
                    }
                    if ( null != ctx) {
                        try {
                            ctx.rebind(resourceName, source);
                        } catch (Exception ne) {
                            logger.warn("Cannot bind data source!",  ne);
                        }
                    }
                }
                
                // The source is registered before warm-up, so it stays available by name even if
                // the warm-up borrows fail.
                dataSourceMap.put(name, source);
                connectionPoolMap.put(name, connectionPool);
                
                if (connectMaxIdle) {
                    logger.info("Initializing default data connections for: "+name);
                    if (maxIdle > 0) {
                        // Warm-up borrows maxIdle connections at once and then closes them all,
                        // which hands them back to the pool as idle connections. For example, with
                        // maxIdle 10 and a failure on the third borrow, j is 2, only dc[0] and
                        // dc[1] are filled, and only those two are returned in finally.
                        Connection[]dc = new Connection[maxIdle];
                        int j=0;
                        try {
                            for(; j < maxIdle; j++) {
                                dc[j] = source.getConnection();
                                logger.info("["+j+"] Activated a data connection: "+dc[j]);
                                if (logger.isDebugEnabled()) {
                                    logger.debug("isClosed? "+dc[j].isClosed());
                                }
                            }
                        } catch(Exception cone) {
                            logger.error("Initialized "+j+
                                                      " connections, but failed next: "+cone.getMessage());
                        }
                        finally {
                            // Slots after the last successful borrow are null and are skipped.
                            // Close errors are swallowed so that one bad connection does not stop
                            // the rest from being returned.
                            for(int k=0; k < maxIdle; k++) {
                                try {
                                    if (null != dc[k]) {
                                        dc[k].close();
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("isClosed? "+dc[k].isClosed());
                                        }
                                        logger.info("["+k+"] Deactivated a data connection:  "+dc[k]);
                                    }
                                } catch(Exception cdcone) {
                                }
                            }
                        } 
                    }
                } 
            } catch (Exception e) {
                // Any failure while building this pool or source is logged, and the loop moves on
                // to the next child.
                logger.fatal("Cannot make pooling data source!", e);
            }
        }
    }

    /**
     * @param manager
     * @throws ServiceException
     * @see org.apache.avalon.framework.service.Serviceable#service(ServiceManager)
     */
    public void service(ServiceManager manager) throws ServiceException {
    }

    /**
     * @see org.apache.avalon.framework.activity.Initializable#initialize()
     */
    public void initialize() throws Exception {
        try {
            InitialContext context = new InitialContext();
            // Publishes this provider under the interface name so other code can look it up in
            // JNDI. Any failure is only logged.
            context.rebind(DataSourceProvider.class.getName(), this);
        } catch (Exception e) {
            logger.warn("Cannot bind data source provider!", e);
        }
    }

    /**
     * @see org.apache.avalon.framework.activity.Startable#start()
     */
    public void start() throws Exception {
    }

    /**
     * @see org.apache.avalon.framework.activity.Startable#stop()
     */
    public void stop() throws Exception {
        // Each pool is cleared, which destroys its idle connections, and then closed. An exception
        // from one pool is swallowed so that the remaining pools are still shut down.
        Iterator it = connectionPoolMap.values().iterator();
        while(it.hasNext()) {
            try {
                GenericObjectPool pool = (GenericObjectPool) it.next();
                pool.clear();
                pool.close();
            } catch(Exception e) {
            }
        }
    }

    /**
     * @see com.hs.frmwk.datasource.DataSourceProvider#getDefaultDataSource()
     */
    public DataSource getDefaultDataSource() {
        // Returns null if no child carried the default name, or if that child was skipped because
        // of an error.
        return getDataSource(defaultDataSourceName);
    }

    /**
     * Returns null for an unknown name, because HashMap.get finds no entry for it.
     */
    public DataSource getDataSource(String name) {
        return (DataSource) dataSourceMap.get(name);
    }

}
