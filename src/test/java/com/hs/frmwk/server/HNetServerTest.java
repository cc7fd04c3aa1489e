/*
 * Starts a real HNetServer on a local port for each test and drives it through HNetTransport
 * calls. start builds the server XML around a CommandServiceSelector holding the given commands.
 * connect opens a transport to the server's port, and call sends the parameters and reads the
 * reply into the same holders. Greeter, Monitored and Answerer are the services and dispatcher
 * behind COMMANDS, which StubTest also uses, and the tests cover pooled and unpooled connections,
 * unknown commands, direct dispatchers, access monitoring, progress reporting and connect retries.
 */
package com.hs.frmwk.server;

import static org.junit.Assert.*;

import com.hs.frmwk.datasource.ManagedConnection;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.StringHolder;
import com.hs.frmwk.hnet.transport.ConnectionSource;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.ProgressListener;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.thread.ManagedThread;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.junit.After;
import org.junit.Test;

public class HNetServerTest {
	public static class Greeter {
		public void greet(StringHolder name, ReturnCode rc) {
			// Changes both holders in place so the test sees both values come back over the wire.
			name.setValue("Hello, " + name.getValue());
			rc.setValue(rc.getValue() + 1);
		}
	}

	public static class Monitored {
		static Connection open = null;
		/**
		 * The thread name goes back so the test can check that monitoring renamed the thread; the
		 * connection is kept in a static field so the test can see it closed later.
		 */
		public void work(StringHolder threadName) throws Exception {
			threadName.setValue(Thread.currentThread().getName());
			open = DriverManager.getConnection("jdbc:h2:mem:monitored");
			// Autocommit is off and the connection is registered with the current thread; the cast
			// requires the work to run on a ManagedThread.
			open.setAutoCommit(false);
			((ManagedThread) Thread.currentThread()).addDisposable(new ManagedConnection(open));
		}
	}

	/** Answers with 42 when it is given no service. */
	public static class Answerer implements Dispatcher {
		public void dispatch(HNetTransport trans, CommandService service, byte mark) {
			// Reads the request into one IntHolder, then replies with one int: 42 when no service
			// is passed, -1 otherwise; the test expects 42 for command 1003.
			trans.clearParams();
			trans.add(new IntHolder());
			trans.receiveAll();
			trans.clearParams();
			trans.add(new IntHolder(null == service ? 42 : -1));
			trans.sendAll();
		}
	}

	/**
	 * Public because StubTest reuses it; 1003 names Greeter but is handled by Answerer.
	 */
	public static final String COMMANDS = "<command id='1001' class='" + Greeter.class.getName() + "' method='greet' description='greeting'/>"
		+ "<command id='1002' class='" + Monitored.class.getName() + "' method='work' description='monitored work'/>"
		+ "<command id='1003' class='" + Greeter.class.getName() + "' dispatcher='" + Answerer.class.getName() + "'/>";

	private HNetServer server = null;

	@After
	public void stop() {
		if( null != server ) server.stop();
	}

	public static HNetServer start(String attributes, String commands) throws Exception {
		// port='0' leaves the choice of port to the server, so clients ask getPort() rather than
		// use a fixed number.
		String xml = "<hnet-server port='0' host='127.0.0.1' " + attributes + "><component class='"
			+ CommandServiceSelector.class.getName() + "'>" + commands + "</component></hnet-server>";
		HNetServer server = new HNetServer(new DefaultConfigurationBuilder().build(new ByteArrayInputStream(xml.getBytes())));
		server.start();
		return server;
	}

	public static HNetTransport connect(HNetServer server) {
		return HNetTransportFactory.getFactory().getTransport(new ConnectionSource("127.0.0.1", server.getPort()), 0, 5000, 0);
	}

	/**
	 * Clears parameters left from an earlier call on the same transport before adding new ones;
	 * receiveAll writes the reply into the holders.
	 */
	static void call(HNetTransport trans, int commandId, HNetMarshal[] params) {
		trans.clearParams();
		trans.setCommandId(commandId);
		for( int i = 0; i < params.length; i++ ) trans.add(params[i]);
		trans.sendAll();
		trans.receiveAll();
	}

	@Test
	public void pooledConnectionServesManyRequests() throws Exception {
		server = start("pooling='true'", COMMANDS);
		HNetTransport trans = connect(server);
		StringHolder name = new StringHolder("world");
		ReturnCode rc = new ReturnCode(10);
		call(trans, 1001, new HNetMarshal[]{ name, rc });
		assertEquals("Hello, world", name.getValue());
		assertEquals(11, rc.getValue());
		// The second call on the same connection starts from the updated holders: the name gains a
		// second prefix and rc goes from 10 to 11 to 12.
		call(trans, 1001, new HNetMarshal[]{ name, rc });
		assertEquals("Hello, Hello, world", name.getValue());
		assertEquals(12, rc.getValue());
		trans.close();
	}

	@Test
	public void unpooledConnectionServesOneRequest() throws Exception {
		server = start("pooling='false'", COMMANDS);
		HNetTransport trans = connect(server);
		StringHolder name = new StringHolder("you");
		call(trans, 1001, new HNetMarshal[]{ name, new ReturnCode() });
		assertEquals("Hello, you", name.getValue());
		try{
			// Without pooling the server ends the connection after one request, so the next call
			// on it fails with code 35.
			call(trans, 1001, new HNetMarshal[]{ name, new ReturnCode() });
			fail("the connection stays open");
		}catch(HNetException e){
			assertEquals(35, e.getCode());
		}
	}

	@Test
	public void unknownCommandClosesOnlyItsConnection() throws Exception {
		server = start("pooling='true'", COMMANDS);
		try{
			// An unknown command fails only its own connection, with code 35; a new connection is
			// still served.
			call(connect(server), 4321, new HNetMarshal[]{ new ReturnCode() });
			fail("an unknown command is answered");
		}catch(HNetException e){
			assertEquals(35, e.getCode());
		}
		StringHolder name = new StringHolder("again");
		call(connect(server), 1001, new HNetMarshal[]{ name, new ReturnCode() });
		assertEquals("Hello, again", name.getValue());
	}

	@Test
	public void directDispatcherAnswers() throws Exception {
		server = start("pooling='true'", COMMANDS);
		IntHolder answer = new IntHolder();
		call(connect(server), 1003, new HNetMarshal[]{ answer });
		assertEquals(42, answer.getValue());
	}

	@Test
	public void accessMonitoringNamesThreadAndReleasesDisposables() throws Exception {
		// With access-monitoring on, the worker thread's name must end with the command's
		// description in brackets.
		server = start("pooling='true' access-monitoring='true'", COMMANDS);
		HNetTransport trans = connect(server);
		StringHolder threadName = new StringHolder();
		call(trans, 1002, new HNetMarshal[]{ threadName });
		assertTrue(threadName.getValue(), threadName.getValue().endsWith("[monitored work]"));
		Connection first = Monitored.open;
		// The second call must have closed the connection registered by the first call and opened
		// a new one.
		call(trans, 1002, new HNetMarshal[]{ threadName });
		assertTrue(first.isClosed());
		assertNotSame(first, Monitored.open);
	}

	@Test
	public void progressListenerHearsRequestBytes() throws Exception {
		server = start("pooling='true'", COMMANDS);
		HNetTransport trans = connect(server);
		final long[] heard = new long[3];
		trans.setProgressListener(new ProgressListener() {
			public void progress(long done, long total) {
				if( total >= 0 ){ heard[0] = done; heard[1] = total; }else heard[2] = done;
			}
		});
		call(trans, 1001, new HNetMarshal[]{ new StringHolder("abc"), new ReturnCode() });
		// Request: 4 + 3 + 4 = 11 bytes for the StringHolder abc and the ReturnCode. Reply,
		// reported with a negative total: 4 + 10 + 4 = 18 bytes for Hello, abc and the code.
		assertEquals(11, heard[0]);
		assertEquals(11, heard[1]);
		assertEquals(4 + "Hello, abc".length() + 4, heard[2]);
	}

	@Test(timeout = 10000)
	public void failedConnectEndsAfterRetries() throws Exception {
		// Binding a socket and closing it gives a local port with nothing listening.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		long begin = System.currentTimeMillis();
		try{
			HNetTransportFactory.getFactory().getTransport(new ConnectionSource("127.0.0.1", closed.getLocalPort()), 2, 1000, 200);
			fail("connected to nothing");
		}catch(HNetException e){
			assertEquals(34, e.getCode());
		}
		// With 2 and 200 as the second and fourth arguments, the failure may come no sooner than
		// 400 ms, and it must carry code 34.
		assertTrue(System.currentTimeMillis() - begin >= 400);
	}
}
