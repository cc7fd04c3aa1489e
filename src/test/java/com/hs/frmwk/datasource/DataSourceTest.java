/*
 * Exercises the data source providers and ManagedConnection against in-memory H2 databases. Each
 * provider test configures and starts a provider through the Avalon lifecycle in start.
 * checkProvider then draws connections from the named sources, checks the JNDI bindings and stops
 * the provider. The TyrexDataSourceProvider test checks its single source and a configuration
 * without maxActive. Tests that use SOURCES set db.name before starting, because the main URL and
 * the external file path are written with ${...} placeholders; ReadOnlyDriver sits between the
 * provider and H2 so the read-only setting can be seen on a connection.
 */
package com.hs.frmwk.datasource;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.avalon.framework.container.ContainerUtil;
import org.junit.Test;

public class DataSourceTest {
	/**
	 * Four sources: main is bound as mainDS and takes its URL from db.name, broken names the class
	 * no.such.Driver, other gives no driver class, and ro goes through ReadOnlyDriver with
	 * readOnly set. checkProvider expects broken to be absent and the other three to work.
	 */
	static final String SOURCES = "<source name='main' resource='mainDS'><driverClass>org.h2.Driver</driverClass>"
		+ "<driverName>jdbc:h2:mem:${db.name}</driverName><user>sa</user><validationQuery>select 1</validationQuery><maxIdle>2</maxIdle></source>"
		+ "<source name='broken'><driverClass>no.such.Driver</driverClass><driverName>jdbc:h2:mem:broken</driverName><validationQuery>select 1</validationQuery></source>"
		+ "<source name='other'><driverName>jdbc:h2:mem:other</driverName><validationQuery>select 1</validationQuery></source>"
		+ "<source name='ro'><driverClass>com.hs.frmwk.datasource.DataSourceTest$ReadOnlyDriver</driverClass>"
		+ "<driverName>jdbc:ro:mem:ro</driverName><readOnly>true</readOnly><maxIdle>1</maxIdle></source>";

	/** Serves jdbc:ro: as H2, keeping the read-only flag that H2's connections do not report. */
	public static class ReadOnlyDriver implements Driver {
		/**
		 * Returns null for URLs it does not accept, as the Driver contract asks, so DriverManager
		 * can try its other drivers. For jdbc:ro:mem:ro, substring(8) drops the eight characters
		 * of jdbc:ro: and the H2 URL becomes jdbc:h2:mem:ro.
		 */
		public Connection connect(String url, Properties info) throws SQLException {
			if( !acceptsURL(url) ) return null;
			final Connection h2 = DriverManager.getConnection("jdbc:h2:" + url.substring(8), info);
			return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{Connection.class}, new InvocationHandler() {
				// One flag per returned connection; it starts false and follows the last
				// setReadOnly call.
				boolean readOnly = false;
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					// setReadOnly is recorded here and still forwarded to H2 below; only
					// isReadOnly is answered from the flag instead of from H2.
					if( "setReadOnly".equals(method.getName()) ) readOnly = (Boolean) args[0];
					if( "isReadOnly".equals(method.getName()) ) return readOnly;
					return method.invoke(h2, args);
				}
			});
		}
		public boolean acceptsURL(String url) { return url.startsWith("jdbc:ro:"); }
		public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) { return new DriverPropertyInfo[0]; }
		public int getMajorVersion() { return 1; }
		public int getMinorVersion() { return 0; }
		public boolean jdbcCompliant() { return false; }
		public java.util.logging.Logger getParentLogger() { return null; }
	}

	/**
	 * configure, initialize and start run in the order the Avalon lifecycle requires; the
	 * component is returned so callers can cast it to the interface under test.
	 */
	static Object start(Object component, String xml) throws Exception {
		ContainerUtil.configure(component, new DefaultConfigurationBuilder().build(new ByteArrayInputStream(xml.getBytes())));
		ContainerUtil.initialize(component);
		ContainerUtil.start(component);
		return component;
	}

	/**
	 * Running select 1 proves the connection works before its URL is read from the metadata; the
	 * finally block closes it even when the assertion fails.
	 */
	static String url(DataSource source) throws Exception {
		Connection conn = source.getConnection();
		try{
			ResultSet rs = conn.createStatement().executeQuery("select 1");
			assertTrue(rs.next());
			return conn.getMetaData().getURL();
		}finally{
			conn.close();
		}
	}

	/**
	 * Expects main to be the default with db.name resolved to main1, broken to give null rather
	 * than an exception, and ro to report read-only.
	 */
	static void checkProvider(DataSourceProvider provider) throws Exception {
		assertEquals("jdbc:h2:mem:main1", url(provider.getDefaultDataSource()));
		assertEquals("jdbc:h2:mem:other", url(provider.getDataSource("other")));
		assertNull(provider.getDataSource("broken"));
		Connection readOnly = provider.getDataSource("ro").getConnection();
		assertTrue(readOnly.isReadOnly());
		readOnly.close();
		// The default source must be bound under its resource name mainDS, and the provider itself
		// under its interface's class name, both as the very same instances.
		InitialContext context = new InitialContext();
		assertSame(provider.getDefaultDataSource(), context.lookup("mainDS"));
		assertSame(provider, context.lookup(DataSourceProvider.class.getName()));
		// After stop, any exception from getConnection passes; a connection handed out fails the
		// test.
		ContainerUtil.stop(provider);
		try{
			provider.getDefaultDataSource().getConnection();
			fail("a stopped pool hands out connections");
		}catch(Exception e){
		}
	}

	@Test
	public void dbcpProviderServesNamedSources() throws Exception {
		System.setProperty("db.name", "main1");
		checkProvider((DataSourceProvider) start(new DbcpDataSourceProvider(), "<provider default='main'>" + SOURCES + "</provider>"));
	}

	@Test
	public void dbcpProviderReadsExternalFile() throws Exception {
		System.setProperty("db.name", "main1");
		// The external file wraps the same provider element in a config root; the inline
		// configuration points to it through ${ds.file}, so ds.file must be set before start.
		File file = File.createTempFile("datasources", ".xml");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(("<config><provider default='main'>" + SOURCES + "</provider></config>").getBytes());
		out.close();
		System.setProperty("ds.file", file.getPath());
		checkProvider((DataSourceProvider) start(new DbcpDataSourceProvider(), "<provider extern='${ds.file}'/>"));
	}

	@Test
	public void tomcatProviderServesNamedSources() throws Exception {
		System.setProperty("db.name", "main1");
		checkProvider((DataSourceProvider) start(new TomcatDataSourceProvider(), "<provider default='main'>" + SOURCES + "</provider>"));
	}

	@Test
	public void tyrexProviderServesItsSource() throws Exception {
		// settings closes both data-source and provider, so each use only prepends the opening
		// tags, once with maxActive and once without.
		String settings = "<driverClass>org.h2.Driver</driverClass><driverName>jdbc:h2:mem:tyrex</driverName>"
			+ "<user>sa</user><maxIdle>2</maxIdle><minEvictableIdleTimeMillis>1000</minEvictableIdleTimeMillis><maxWait>1000</maxWait>"
			+ "<testOnBorrow>false</testOnBorrow><testOnReturn>false</testOnReturn><testWhileIdle>false</testWhileIdle>"
			+ "<validationQuery>select 1</validationQuery><readOnly>false</readOnly><autoCommit>true</autoCommit></data-source></provider>";
		DataSourceProvider provider = (DataSourceProvider) start(new TyrexDataSourceProvider(),
			"<provider><data-source resource='tyrexDS'><maxActive>5</maxActive>" + settings);
		assertEquals("jdbc:h2:mem:tyrex", url(provider.getDefaultDataSource()));
		// Any name gives back the one default source.
		assertSame(provider.getDefaultDataSource(), provider.getDataSource("any"));
		assertSame(provider.getDefaultDataSource(), new InitialContext().lookup("tyrexDS"));
		try{
			// The same settings without maxActive must fail during configuration with
			// ConfigurationException.
			start(new TyrexDataSourceProvider(), "<provider><data-source resource='tyrexDS'>" + settings);
			fail("configured without maxActive");
		}catch(ConfigurationException e){
		}
	}

	/**
	 * Counts rows in t through a fresh connection, which sees only committed data.
	 */
	static int rows() throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:managed");
		ResultSet rs = conn.createStatement().executeQuery("select count(*) from t");
		rs.next();
		int count = rs.getInt(1);
		conn.close();
		return count;
	}

	@Test
	public void managedConnectionDisposesOnlyOnItsThread() throws Exception {
		// keeper creates the table and stays open to the end, so H2 keeps the in-memory database
		// alive while the other connections close.
		Connection keeper = DriverManager.getConnection("jdbc:h2:mem:managed");
		keeper.createStatement().execute("create table t(x int)");
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:managed");
		// With autocommit off the insert stays uncommitted, which lets the final count show
		// whether it survived dispose.
		conn.setAutoCommit(false);
		Statement st = conn.createStatement();
		st.execute("insert into t values (1)");
		final ManagedConnection managed = new ManagedConnection(conn);
		// Disposing from another thread must leave conn open; a ManagedConnection made on the test
		// thread then closes it, and a count of 0 shows the uncommitted row is gone.
		Thread other = new Thread() {
			public void run() { managed.dispose(); }
		};
		other.start();
		other.join();
		assertFalse(conn.isClosed());
		new ManagedConnection(conn).dispose();
		assertTrue(conn.isClosed());
		assertEquals(0, rows());
		keeper.close();
	}
}
