/*
 * Builds the server from its configuration. start creates each configured component by class name,
 * runs it through the Avalon lifecycle, and hands any CommandServiceSelector to the one shared
 * processor; it then opens the listening socket and starts the accept loop on its own thread. run
 * accepts until the socket closes, wrapping each connection as pooled or single-request and
 * serving it on a new ManagedThread. stop closes the socket, which ends the loop, and shuts the
 * components down last-first.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.thread.ManagedThread;
import com.hs.net.sopool.PoolableSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.avalon.framework.container.ContainerUtil;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.DefaultConfigurationBuilder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The HNet server. Its XML configuration names the port (0: any free one), an optional host to
 * listen on, pooling (many requests a connection) and access-monitoring, and holds the
 * &lt;component class="..."&gt; elements taken through the Avalon lifecycle, among them the
 * CommandServiceSelector. Each connection is served in its own ManagedThread.
 */
public class HNetServer implements Runnable {
	static Logger logger = LogManager.getLogger(HNetServer.class);

	private Configuration configuration = null;
	private boolean pooling = false;
	private ArrayList components = new ArrayList();
	private PoolingHNetProcessor processor = null;
	private ServerSocket serverSocket = null;

	public HNetServer(Configuration configuration) {
		this.configuration = configuration;
	}

	/**
	 * Takes the components through configure, initialize and start, then listens.
	 */
	public void start() throws Exception {
		this.pooling = configuration.getAttributeAsBoolean("pooling", false);
		this.processor = new PoolingHNetProcessor(configuration.getAttributeAsBoolean("access-monitoring", false));
		Configuration[] componentConfs = configuration.getChildren("component");
		for( int i = 0; i < componentConfs.length; i++ ){
			// Each component needs a public no-argument constructor. A class that is missing or
			// cannot be made aborts start before the socket is opened.
			Object component = Class.forName(componentConfs[i].getAttribute("class")).newInstance();
			ContainerUtil.configure(component, componentConfs[i]);
			ContainerUtil.initialize(component);
			ContainerUtil.start(component);
			components.add(component);
			// If several selectors are configured, the last one replaces the earlier ones.
			if( component instanceof CommandServiceSelector )
				this.processor.setCommandServiceSelector((CommandServiceSelector) component);
		}
		String host = configuration.getAttribute("host", null);
		// Allows a backlog of 50 pending connections. A null address listens on all local
		// interfaces.
		this.serverSocket = new ServerSocket(configuration.getAttributeAsInteger("port"), 50,
				(null == host) ? null : InetAddress.getByName(host)) {
			public Socket accept() throws IOException {
				// accept returns PoolableSocket instances instead of plain sockets, so every
				// connection handed on is one.
				Socket soc = new PoolableSocket();
				implAccept(soc);
				return soc;
			}
		};
		new Thread(this, "HNetServer").start();
		logger.info("HNetServer listens on " + serverSocket.getLocalSocketAddress() + ", pooling=" + pooling);
	}

	/**
	 * Gives the port actually bound, which differs from the configured one when that is 0. It
	 * works only after start has opened the socket.
	 */
	public int getPort() {
		return this.serverSocket.getLocalPort();
	}

	public void run() {
		// Closing the socket in stop makes accept throw. The closed check then skips the error log
		// and ends the loop.
		while( !serverSocket.isClosed() ){
			try{
				Socket soc = serverSocket.accept();
				Runnable connection = null;
				if( pooling ){
					InputStream in = soc.getInputStream();
					OutputStream out = soc.getOutputStream();
					connection = new PoolingSocketConnection(processor, soc, new HNetTransport(in, out), in, out);
				}else{
					connection = new SocketConnection(processor, soc);
				}
				new ManagedThread(connection).start();
			}catch(Exception e){
				if( !serverSocket.isClosed() ) logger.error("Cannot accept a connection: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Stops listening, then stops the components in reverse order.
	 */
	public void stop() {
		try{ serverSocket.close(); }catch(Exception e){}
		for( int i = components.size() - 1; i >= 0; i-- ){
			try{
				ContainerUtil.shutdown(components.get(i));
			}catch(Exception e){
				logger.warn("Cannot stop " + components.get(i) + ": " + e.getMessage());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		final HNetServer server = new HNetServer(new DefaultConfigurationBuilder().buildFromFile(args[0]));
		server.start();
		// The shutdown hook stops the server when the JVM exits. main returns while the non-daemon
		// accept thread keeps the process running.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.stop();
			}
		});
	}
}
