/*
 * Pools instances of a single class. configure() sets up the pool with this object as its factory.
 * Beans are made through the no-argument constructor, initialize() runs on Initializable ones when
 * they are created, and dispose() runs on Disposable ones when the pool destroys them.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.avalon.framework.activity.Disposable;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BeanPool extends ContainerPool implements PoolableObjectFactory {
	static Logger logger = LogManager.getLogger(BeanPool.class);
	
	private Class type = null;
	
	public BeanPool(Class type){
		super();
		this.type=type;
	}

	public void configure(Properties props) {
        createPool(props);
        getPool().setFactory(this);
	}

	// Implementation for PoolableObjectFactory
    public Object makeObject() throws Exception
    {
    	Object obj=type.newInstance();
    	
    	if(obj instanceof Initializable)
    		((Initializable)obj).initialize();
    	
        return obj;
    }

    public boolean validateObject(Object obj)
    {
        return true;
    }

    public void activateObject(Object obj) throws Exception
    {
    }

    /**
     * Nothing is reset on return. A borrowed bean keeps whatever state the previous borrower left,
     * and initialize() does not run again.
     */
    public void passivateObject(Object obj) throws Exception
    {
    }

    public void destroyObject(Object obj) throws Exception
    {
    	if(obj instanceof Disposable)
    		((Disposable)obj).dispose();
    }
}
