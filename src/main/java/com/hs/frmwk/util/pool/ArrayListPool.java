/*
 * Pools ArrayList instances. configure() builds the GenericObjectPool from properties and
 * registers this object as its factory. The factory creates lists on demand and empties each one
 * when it comes back.
 */
package com.hs.frmwk.util.pool;

import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArrayListPool extends ContainerPool implements PoolableObjectFactory {
	static Logger logger = LogManager.getLogger(ArrayListPool.class);
	
	private int initialCapacity = 0;

	public ArrayListPool(){
		
	}
	
	public ArrayListPool(int initialCapacity){
		this.initialCapacity=initialCapacity;
	}
	
	public void configure(Properties props) {
		createPool(props);
		getPool().setFactory(this);
	}

	// Implementation for PoolableObjectFactory
    public Object makeObject() throws Exception
    {
    	ArrayList list=null;
    	// A capacity of zero or less falls back to the ArrayList default constructor.
    	if(initialCapacity>0){
    		list=new ArrayList(initialCapacity);
    	}else{
    		list=new ArrayList();
    	}
    	
        return list;
    }

    public boolean validateObject(Object obj)
    {
       return true;
    }

    public void activateObject(Object obj) throws Exception
    {
    }

    /**
     * Clearing on return means the next borrower gets a list with no elements left from the
     * previous user.
     */
    public void passivateObject(Object obj) throws Exception
    {
        ((ArrayList) obj).clear();
    }

    public void destroyObject(Object obj) throws Exception
    {
    }
}
