/*
 * Holds a server's host and port with no setters. cloneSource gives an equal copy, and toString
 * prints "host:port" for connect messages.
 */
package com.hs.frmwk.hnet.transport;

/**
 * Where a server listens.
 */
public class ConnectionSource {
	private String host = null;
	private int port = 0;

	public ConnectionSource(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() { return this.host; }
	public int getPort() { return this.port; }

	public ConnectionSource cloneSource() {
		return new ConnectionSource(this.host, this.port);
	}

	public String toString() { return this.host + ":" + this.port; }
}
