package com.hs.frmwk.server;

import com.hs.frmwk.server.commands.CommandServiceSelector;

import java.net.Socket;

/**
 * Serves a request that arrives on a socket with the service its command id selects.
 */
public interface CommandProcessor {
	public void process(Socket soc) throws Exception;

	public void setCommandServiceSelector(CommandServiceSelector selector);
}
