/*
 * Pool whose object lifecycle comes entirely from a caller-supplied factory. configure() builds
 * the pool from properties and then attaches that factory.
 */
package com.hs.frmwk.util.pool;

import java.util.Properties;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComponentPool extends ContainerPool {
	static Logger logger = LogManager.getLogger(ComponentPool.class);
	
	private PoolableObjectFactory factory = null;
	
	public ComponentPool(PoolableObjectFactory factory){
		super();
		this.factory=factory;
	}

	public void configure(Properties props) {
        createPool(props);
        getPool().setFactory(factory);
	}

}
