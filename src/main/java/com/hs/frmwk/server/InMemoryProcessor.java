/*
 * Serves a command that already sits on an in-memory transport, with no socket reading of its own.
 * process takes the command id from the transport, finds a CommandService through the selector and
 * hands both to an InMemoryDispatcher. The selector is either injected or fetched once through
 * JNDI on first use and then kept in the field. When no service matches, the first ReturnCode
 * among the transport's parameters is set to 3001 instead. Lookup and dispatch failures are logged
 * and not rethrown, so process never passes an exception to its caller.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.InMemoryDispatcher;

import java.net.Socket;
import java.util.Iterator;
import java.util.List;

import javax.naming.InitialContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class InMemoryProcessor implements CommandProcessor {
	static Logger logger = LogManager.getLogger(InMemoryProcessor.class);
	/**
	 * Stays null until setCommandServiceSelector or the first successful JNDI lookup in process;
	 * once set, it is reused by every later call.
	 */
	private CommandServiceSelector selector = null;
	private Dispatcher defaultDispatcher = null;

	public InMemoryProcessor() {
		// One dispatcher per processor, shared by all calls to process.
		this.defaultDispatcher = new InMemoryDispatcher();
	}

	public void setCommandServiceSelector(CommandServiceSelector selector) {
		this.selector = selector;
	}

	public CommandServiceSelector getCommandServiceSelector() {
		return this.selector;
	}

	public void setHeaderWithoutRequestedCommandId(boolean value) {
	}

	public boolean getHeaderWithoutRequestedCommandId() {
		return false;
	}

	public void setConnectionTimeout(int connectionTimeout) {
	}

	public int getConnectionTimeout() {
		return 0;
	}

	public void setConnectionTimeoutForHeader(int connectionTimeoutForHeader) {
	}

	public int getConnectionTimeoutForHeader() {
		return 0;
	}

	public void setAccessMonitoring(boolean accessMonitoring) {
	}

	public boolean getAccessMonitoring() {
		return false;
	}

	public void process(Socket soc) {
	}

	public void process(HNetTransport trans) {
		if (logger.isDebugEnabled()) {
			logger.debug("Processing request");
		}
		int commandId = trans.getCommandId();
		// Always 0 here, because no mark byte is read on this path; it is passed on unchanged.
		byte commandMark = 0;
		// If the JNDI lookup fails, the request is dropped before any service is chosen, so the
		// transport's return code is left as it was.
		if (null == this.selector) {
			try {
				InitialContext context = new InitialContext();
				this.selector = (CommandServiceSelector) context.lookup(CommandServiceSelector.JNDI_NAME);
			} catch (Exception ne) {
				if (logger.isErrorEnabled()) {
					logger.error("Cannot lookup command-service-selector: " + ne.getMessage());
				}
				return;
			}
		}
		CommandService service = null;
		try {
			service = this.selector.selectService(commandId);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.error("Cannot find service for command# " + commandId + ": " + e.getMessage(), e);
				} else {
					logger.error("Cannot find service for command# " + commandId + ": " + e.getMessage());
				}
			}
			return;
		}
		// A missing service is reported to the client through the return code, while a selector
		// exception returns without setting one.
		if (null == service) {
			if (logger.isErrorEnabled()) {
				logger.error("Cannot find service for command# " + commandId);
			}
			receiveJunkDataAndSendError(trans, commandMark);
		} else {
			trans.setContextCommandId(commandId);
			try {
				this.defaultDispatcher.dispatch(trans, service, commandMark);
			} catch (Exception e) {
				if (logger.isErrorEnabled()) {
					if (logger.isDebugEnabled()) {
						logger.error("Dispatching exception occurred (#" + commandId + "): " + e.getMessage(), e);
					} else {
						logger.error("Dispatching exception occurred (#" + commandId + "): " + e.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Walks the parameters in order, sets only the first ReturnCode to 3001 and stops. If the list
	 * holds no ReturnCode, nothing changes and no error reaches the client.
	 */
	private void receiveJunkDataAndSendError(HNetTransport trans, byte commandMark) {
		List params = trans.getParamList();
		Iterator it = params.iterator();
		while (it.hasNext()) {
			Object p = it.next();
			if (p instanceof ReturnCode) {
				((ReturnCode) p).setValue(3001);
				return;
			}
		}
	}
}
