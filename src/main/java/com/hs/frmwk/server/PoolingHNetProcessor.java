/*
 * Serves one framed request per cycle on a socket-backed transport. Each cycle reads a 5-byte
 * header: four characters parsed as the command id, then one mark byte. It then resolves the
 * CommandService through the injected selector and dispatches to the service's own direct
 * dispatcher if it has one, otherwise to a shared ReflectDispatcher. Header problems become
 * HNetException(35) and an unknown command becomes HNetException(36). These propagate to the
 * caller, which for PoolingSocketConnection ends its request loop. With access monitoring on, the
 * running ManagedThread is tagged with the service description.
 */
package com.hs.frmwk.server;

import com.hs.frmwk.hnet.CommandIdFormatter;
import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.ReturnCode;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.CommandServiceSelector;
import com.hs.frmwk.server.commands.Dispatcher;
import com.hs.frmwk.server.commands.dispatcher.ReflectDispatcher;
import com.hs.frmwk.server.thread.ManagedThread;

import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PoolingHNetProcessor implements CommandProcessor {
	static Logger logger = LogManager.getLogger(PoolingHNetProcessor.class);
	/**
	 * Must be set through setCommandServiceSelector before process runs, because there is no
	 * lookup fallback and selectService is called on it directly.
	 */
	private CommandServiceSelector selector = null;
	private HNetTransportFactory factory = null;
	private Dispatcher defaultDispatcher = null;
	private boolean accessMonitoring = false;

	public PoolingHNetProcessor() {
		this(false);
	}

	public PoolingHNetProcessor(boolean accessMonitoring) {
		this.accessMonitoring = accessMonitoring;
		// The factory is obtained once at construction and used by process(Socket) to get a
		// transport for each socket passed in.
		this.factory = HNetTransportFactory.getFactory();
		this.defaultDispatcher = new ReflectDispatcher();
	}

	public void setAccessMonitoring(boolean accessMonitoring) {
		this.accessMonitoring = accessMonitoring;
	}

	public boolean getAccessMonitoring() {
		return this.accessMonitoring;
	}

	/**
	 * Serves one request on a transport over the socket.
	 */
	public void process(Socket soc) throws Exception {
		process(soc, this.factory.getTransport(soc));
	}

	/**
	 * Can run repeatedly on the same transport, one request per call, as PoolingSocketConnection
	 * does.
	 */
	public void process(Socket soc, HNetTransport trans) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug("PoolingHNetProcessor starts a cycle.");
		}
		int commandId = 0;
		byte commandMark = 0;
		try {
			byte[] bytes = new byte[5];
			// Asks for exactly 5 bytes. A short read, for example 3 bytes at end of stream, logs
			// the bytes that did arrive and fails.
			int readLen = trans.receive(bytes, 0, 5);
			if (readLen != 5) {
				if (logger.isWarnEnabled()) {
					logger.warn("The command id byte size is not 5.");
					if (logger.isDebugEnabled()) {
						for (int i = 0; i < readLen; i++) {
							logger.debug("bytes[" + i + "]: " + bytes[i]);
						}
					}
				}
				throw new HNetException(35);
			}
			// The first four bytes become a String in the platform default charset before parsing.
			// Any failure in this block, including the short-read exception above, is rethrown as
			// HNetException(35), so the caller sees the same code for both.
			commandId = CommandIdFormatter.parse(new String(bytes, 0, 4));
			commandMark = bytes[4];
		} catch (Exception e) {
			throw new HNetException(35);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("PoolingHNetProcessor has read commandId: " + commandId + ", commandMark: " + commandMark);
		}
		// Exceptions from the selector pass straight to the caller.
		CommandService service = this.selector.selectService(commandId);
		if (null == service) {
			if (logger.isErrorEnabled()) {
				logger.error("Cannot find service for command# " + commandId);
			}
			throw new HNetException(36);
		}
		// The cast fails on a thread that is not a ManagedThread, and that failure is ignored so
		// monitoring never stops a request.
		if (this.accessMonitoring) {
			try {
				((ManagedThread) Thread.currentThread()).setAccessDescription(service.getDescription());
			} catch (Exception e) {
			}
		}
		trans.setContextCommandId(commandId);
		// A direct dispatcher receives null as the service and works from the transport and mark
		// alone.
		Dispatcher directDispatcher = service.getDirectDispatcher();
		if (null == directDispatcher) {
			if (logger.isDebugEnabled()) {
				logger.debug("PoolingHNetProcessor will dispatch using default dispatcher.");
			}
			this.defaultDispatcher.dispatch(trans, service, commandMark);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("PoolingHNetProcessor will dispatch using direct dispatcher.");
			}
			directDispatcher.dispatch(trans, null, commandMark);
		}
		if (logger.isDebugEnabled()) {
			logger.debug("PoolingHNetProcessor finished a cycle.");
		}
	}

	public void setCommandServiceSelector(CommandServiceSelector selector) {
		this.selector = selector;
	}

	/**
	 * Reads an IntHolder holding a total size, reads and discards that many bytes, then replies
	 * with only ReturnCode(3001). Each step logs and rethrows its failure.
	 */
	private void receiveJunkDataAndSendError(HNetTransport trans) throws Exception {
		IntHolder totalSizeHolder = new IntHolder();
		trans.add(totalSizeHolder);
		try {
			trans.receiveAll();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + e.getMessage(),
							e);
				} else {
					logger.error("Cannot receive total size in receiveJunkDataAndSendError method: " + e.getMessage());
				}
			}
			throw e;
		}
		int totalSize = totalSizeHolder.getValue();
		byte[] junks = new byte[totalSize];
		try {
			trans.receive(junks, 0, totalSize);
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage(),
							e);
				} else {
					logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage());
				}
			}
			throw e;
		}
		// Drops the received IntHolder so the reply carries only the return code.
		trans.clearParams();
		trans.add(new ReturnCode(3001));
		try {
			trans.sendAll();
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				if (logger.isDebugEnabled()) {
					logger.error("Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage(),
							e);
				} else {
					logger.error(
							"Cannot receive data in receiveJunkDataAndSendError method: " + e.getMessage());
				}
			}
			throw e;
		}
	}
}
