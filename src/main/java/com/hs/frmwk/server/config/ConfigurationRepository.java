package com.hs.frmwk.server.config;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;

/**
 * Reads configurations kept in files outside the main configuration.
 */
public class ConfigurationRepository {
	/**
	 * Returns the child element called name of the XML file systemId, or null when the file has
	 * none. A file that cannot be read or parsed ends in a ConfigurationException.
	 */
	public static Configuration getConfiguration(String systemId, String name) throws ConfigurationException {
		Configuration root = null;
		try{
			root = new DefaultConfigurationBuilder().buildFromFile(systemId);
		}catch(ConfigurationException e){
			throw e;
		}catch(Exception e){
			throw new ConfigurationException("Cannot read configuration file: " + systemId, e);
		}
		return root.getChild(name, false);
	}
}
