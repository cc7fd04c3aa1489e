package com.hs.frmwk.server.commands;

import com.hs.frmwk.hnet.transport.HNetTransport;

/**
 * Calls a service with the parameters of the request on the transport.
 */
public interface Dispatcher {
	public void dispatch(HNetTransport trans, CommandService service, byte mark) throws Exception;
}
