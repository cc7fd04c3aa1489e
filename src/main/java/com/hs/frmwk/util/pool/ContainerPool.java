/*
 * Holds one GenericObjectPool per instance, along with the property-driven setup shared by the
 * pool subclasses. A subclass's configure() calls createPool(), which builds the pool with no
 * factory, and then attaches its own factory. borrowObject() and returnObject() only delegate, so
 * configure() must run first or thePool is still null.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class ContainerPool{
	static Logger logger = LogManager.getLogger(ContainerPool.class);
	
	protected GenericObjectPool thePool = null;

    /**
     * These values go unchanged to setWhenExhaustedAction, so they must equal the codes
     * GenericObjectPool uses for fail, block and grow.
     */
    public static final byte WHEN_EXHAUSTED_FAIL = 0;
    public static final byte WHEN_EXHAUSTED_BLOCK = 1;
    public static final byte WHEN_EXHAUSTED_GROW = 2;

	public abstract void configure(Properties props);

    /**
     * Clears idle objects before closing the pool. Does nothing if createPool never ran.
     */
    public void close(String destination) throws Exception
    {
        if(null != thePool)
        {
            thePool.clear();
            thePool.close();
        }
    }

    public Object borrowObject() throws Exception
    {
    	return thePool.borrowObject();
    }

    public void returnObject( Object container ) throws Exception
    {
    	thePool.returnObject(container);
    }

    protected void createPool(Properties props) {
		thePool = new GenericObjectPool( null );

		// Defaults used when a property is missing or unparsable: maxActive 10, maxIdle 0, maxWait
		// 60000 ms, and minEvictableIdleTimeMillis 6000.
		int maxActive = getPropertyAsInteger(props, "maxActive",10);
		int maxIdle = getPropertyAsInteger(props, "maxIdle",0);
		long maxWait = getPropertyAsLong(props, "maxWait",60000);
		long minEvictableIdleTimeMillis = getPropertyAsLong(props, "minEvictableIdleTimeMillis",6000);
		byte exhaustedAction = WHEN_EXHAUSTED_BLOCK;
		// Matching ignores case. A missing property gives block, while any other text, such as
		// "wait", falls through to grow.
		String exhaustedActionOption = getProperty(props, "exhaustedActionOption","block");
		if( "grow".equalsIgnoreCase(exhaustedActionOption) )
			exhaustedAction=WHEN_EXHAUSTED_GROW;
		else if( "block".equalsIgnoreCase(exhaustedActionOption) )
			exhaustedAction=WHEN_EXHAUSTED_BLOCK;
		else if( "fail".equalsIgnoreCase(exhaustedActionOption) )
			exhaustedAction=WHEN_EXHAUSTED_FAIL;
		else
			exhaustedAction=WHEN_EXHAUSTED_GROW;

		thePool.setMaxActive(maxActive);
        thePool.setMaxIdle(maxIdle);
        thePool.setMaxWait(maxWait);
        thePool.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
        thePool.setWhenExhaustedAction(exhaustedAction);

        // With all three tests off, the pool does not call the factories' validateObject on
        // borrow, on return or while objects are idle.
        thePool.setTestOnBorrow(false);
        thePool.setTestOnReturn(false);
        thePool.setTestWhileIdle(false);
    }

    protected GenericObjectPool getPool() {
		return thePool;
	}
    
    protected String getProperty(Properties props, String propName, String defaultValue) {
        String v = props.getProperty(propName);
        if (null == v)
        	v = defaultValue;
        
        if(logger.isDebugEnabled())
        	logger.debug("Return Porperty Value "+propName+":["+v+"]");
        
        return v;
    }
    
    protected int getPropertyAsInteger(Properties props, String propName, int defaultValue) {
    	int iv = 0;
        String v = props.getProperty(propName);
        if (null == v)
           	iv = defaultValue;
        else {
        	// A value that fails to parse yields defaultValue too.
        	try {
        		iv = Integer.parseInt(v);
        	}catch (Exception e) {
        		iv = defaultValue;
        	}
        }

        // Logs the raw property text, not the parsed number. For example, maxActive set to "ten"
        // is logged as [ten], while the method returns the default 10.
        if(logger.isDebugEnabled())
        	logger.debug("Return Porperty Value "+propName+":["+v+"]");
        
        return iv;
    }
    
    protected long getPropertyAsLong(Properties props, String propName, long defaultValue) {
    	long lv = 0;
        String v = props.getProperty(propName);
        if (null == v)
        	lv = defaultValue;
        else {
        	// As with integers, an unparsable value gives defaultValue.
        	try {
        		lv = Long.parseLong(v);
        	}catch (Exception e) {
        		lv = defaultValue;
        	}
        }

        if(logger.isDebugEnabled())
        	logger.debug("Return Porperty Value "+propName+":["+v+"]");
        
        return lv;
    }
    
}
