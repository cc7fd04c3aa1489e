package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetException;

import java.io.IOException;
import java.net.Socket;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Makes transports over sockets.
 */
public class HNetTransportFactory {
	static Logger logger = LogManager.getLogger(HNetTransportFactory.class);
	private static HNetTransportFactory factory = new HNetTransportFactory();

	public static HNetTransportFactory getFactory() {
		return factory;
	}

	/**
	 * Connects to the source, trying again retryCount times retryWait ms apart; soTimeout is the
	 * read timeout. Ends in HNetException 34 when no try connects.
	 */
	public HNetTransport getTransport(ConnectionSource source, int retryCount, int soTimeout, int retryWait) {
		IOException failure = null;
		for( int i = 0; i <= retryCount; i++ ){
			if( i > 0 ){
				try{ Thread.sleep(retryWait); }catch(InterruptedException e){ break; }
			}
			try{
				Socket soc = new Socket(source.getHost(), source.getPort());
				soc.setSoTimeout(soTimeout);
				return getTransport(soc);
			}catch(IOException e){
				logger.warn("Cannot connect to " + source + ": " + e.getMessage());
				failure = e;
			}
		}
		throw new HNetException(34, "Cannot connect to " + source, failure);
	}

	public HNetTransport getTransport(Socket soc) throws IOException {
		return new HNetTransport(soc.getInputStream(), soc.getOutputStream());
	}
}
