/*
 * Provides a single Tyrex EnabledDataSource, configured from the data-source child element, and
 * returns it for every lookup whatever the name. configure must run before initialize: configure
 * copies the settings into fields, and initialize builds the source from the driver class, driver
 * name, user and password, then binds the source and the provider itself in JNDI. Until initialize
 * succeeds, lookups return null.
 */
package com.hs.frmwk.datasource;

import com.hs.frmwk.AbstractAvalonComponent;
import com.hs.frmwk.util.StringUtils;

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

import tyrex.resource.jdbc.xa.EnabledDataSource;

public class TyrexDataSourceProvider extends AbstractAvalonComponent implements DataSourceProvider, Configurable, Startable, Initializable, Serviceable {

    static Logger logger = LogManager.getLogger(TyrexDataSourceProvider.class);

    private String driverClass      = "";
    private String driverName       = "";
    private String user             = "";
    private String password         = "";

    private int maxActive           = 10;

    private int maxIdle             = 10;
    private int minIdle             = 0;
    private long minEvictableIdleTimeMillis             = 1000*60*10;
    private long timeBetweenEvictionRunsMillis          = -1;
    private int  numTestsPerEvictionRun         = 3;

    private long maxWait            = 10*1000;
    private boolean testOnBorrow    = false;
    private boolean testOnReturn    = false;
    private boolean testWhileIdle   = false;
    private String validationQuery  = null;

    private boolean readOnly        = false;
    private boolean autoCommit      = true;

    private String resourceName     = "";

    /**
     * Stays null if initialize has not run or failed while building the source; in that case both
     * lookup methods return null.
     */
    private DataSource dataSource= null;

    /**
     * @param configuration
     * @throws ConfigurationException
     * @see org.apache.avalon.framework.configuration.Configurable#configure(Configuration)
     */
    public void configure(Configuration configuration)
        throws ConfigurationException 
    {

        logger.info("Configuring TyrexDataSourceProvider...");

        Configuration srcConf = configuration.getChild("data-source");
        // The resource attribute has no default, so a missing data-source element or attribute
        // makes configure throw ConfigurationException. An empty value turns off JNDI binding in
        // initialize.
        resourceName    = srcConf.getAttribute("resource");

        driverClass  = StringUtils.replaceByProperties(srcConf.getChild("driverClass").getValue(""));
        driverName   = StringUtils.replaceByProperties(srcConf.getChild("driverName").getValue(""));
        user         = StringUtils.replaceByProperties(srcConf.getChild("user").getValue(""));
        password    = StringUtils.replaceByProperties(srcConf.getChild("password").getValue(""));

        // These reads pass no default, so each child element must be present with a value of the
        // right type, or a ConfigurationException propagates. The field initializers remain only
        // for settings that configure never reads.
        maxActive           = srcConf.getChild("maxActive").getValueAsInteger();

        maxIdle             = srcConf.getChild("maxIdle").getValueAsInteger();
        minEvictableIdleTimeMillis              = srcConf.getChild("minEvictableIdleTimeMillis").getValueAsLong();
        // Unlike the reads around it, this one falls back to -1 when the element is absent.
        timeBetweenEvictionRunsMillis                = srcConf.getChild("timeBetweenEvictionRunsMillis").getValueAsLong(-1);

        maxWait            = srcConf.getChild("maxWait").getValueAsLong();
        testOnBorrow    = srcConf.getChild("testOnBorrow").getValueAsBoolean();
        testOnReturn    = srcConf.getChild("testOnReturn").getValueAsBoolean();
        testWhileIdle   = srcConf.getChild("testWhileIdle").getValueAsBoolean();
        // getValue without a default also requires the element to be present; an empty value is
        // turned into null below.
        validationQuery  = srcConf.getChild("validationQuery").getValue();
        if ("".equals(validationQuery)) {
             validationQuery= null;
        }

        readOnly        = srcConf.getChild("readOnly").getValueAsBoolean();
        autoCommit      = srcConf.getChild("autoCommit").getValueAsBoolean();
    }


    /**
     * @see org.apache.avalon.framework.activity.Initializable#initialize()
     */
    public void initialize() throws Exception {
        try {
            // The source is assigned to dataSource before the JNDI steps, so a failed binding
            // still leaves it available to lookups.
            EnabledDataSource ds = new EnabledDataSource();
            ds.setDriverClassName(driverClass);
            ds.setDriverName(driverName);
            ds.setUser(user);
            ds.setPassword(password);

            dataSource= ds;

            // Binding under the resource name is skipped when that name is empty. Failures
            // creating the context or rebinding are logged as warnings only.
            if (! "".equals(resourceName)) {
                InitialContext ctx  = null;
                try {
                    ctx =new InitialContext();
                } catch (Exception ne) {
                    logger.warn("Cannot create InitialContext!", ne);
                }
                if ( null != ctx) {
                    try {
                        ctx.rebind(resourceName, dataSource);
                    } catch (Exception ne) {
                        logger.warn("Cannot bind data source!",  ne);
                    }
                }
            }

            try {
                InitialContext context = new InitialContext();
                // Publishes this provider under the interface name. A failure here is only logged.
                context.rebind(DataSourceProvider.class.getName(), this);
            } catch (Exception e) {
                logger.warn("Cannot bind data source provider!", e);
            }


        } catch (Exception e) {
            // Errors while building the source are logged rather than thrown, so the container
            // sees initialize succeed even when dataSource is still null.
            logger.fatal("Error during creating a data source!", e);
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
    }

    /**
     * @param manager
     * @throws ServiceException
     * @see org.apache.avalon.framework.service.Serviceable#service(ServiceManager)
     */
    public void service(ServiceManager manager) throws ServiceException {
    }

    /**
     * @see com.hs.frmwk.datasource.DataSourceProvider#getDefaultDataSource()
     */
    public DataSource getDefaultDataSource() {
        return dataSource;

    }

    /**
     * The name is ignored; every name, null included, gives the same single source.
     */
    public DataSource getDataSource(String name) {
        return getDefaultDataSource();
    }

}
