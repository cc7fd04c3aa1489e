package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

/**
 * Calls the service method with the transport's own parameter objects; no bytes are involved.
 */
public class InMemoryDispatcher implements Dispatcher {
	public void dispatch(HNetTransport trans, CommandService service, byte mark) throws Exception {
		service.getMethod().invoke(service.getService(), trans.getParamList().toArray());
	}
}
