/*
 * Pools HashMap instances the same way the list pool does. configure() creates the pool and makes
 * this object its factory, which builds maps on demand and clears each one as it is returned.
 */
package com.hs.frmwk.util.pool;

import java.util.HashMap;
import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HashMapPool extends ContainerPool implements PoolableObjectFactory {
	static Logger logger = LogManager.getLogger(HashMapPool.class);
	
	private int initialCapacity = 0;

	public HashMapPool(){
		
	}
	
	public HashMapPool(int initialCapacity){
		this.initialCapacity=initialCapacity;
	}
	
	public void configure(Properties props) {
		createPool(props);
		getPool().setFactory(this);
	}

	// Implementation for PoolableObjectFactory
    public Object makeObject() throws Exception
    {
    	HashMap map=null;
    	// Zero or a negative capacity uses the HashMap default constructor instead.
    	if(initialCapacity>0){
    		map=new HashMap(initialCapacity);
    	}else{
    		map=new HashMap();
    	}
    	
        return map;
    }

    public boolean validateObject(Object obj)
    {
       return true;
    }

    public void activateObject(Object obj) throws Exception
    {
    }

    /**
     * Clearing on return means the next borrower sees no entries left by the previous one.
     */
    public void passivateObject(Object obj) throws Exception
    {
        ((HashMap) obj).clear();
    }

    public void destroyObject(Object obj) throws Exception
    {
    }
}
