package com.hs.frmwk.datasource;

import javax.sql.DataSource;

/**
 * Hands out named data sources. Providers bind themselves in JNDI under this interface's name.
 */
public interface DataSourceProvider {
	public DataSource getDefaultDataSource();

	public DataSource getDataSource(String name);
}
