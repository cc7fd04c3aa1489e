/*
 * Client stub that opens a transport and reads the server's reply header fields from it.
 * receiveAck and receiveHeaders read from the transport field that createTransport sets, and store
 * what they decode in fields that the getters return afterwards. receiveHeaders reads three 4-byte
 * numbers in a fixed order: the total byte count, the compress option and a length. It then reads
 * exactly that many protocol bytes. Each getInstance call returns a new HNetFile built with true.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalFactory;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.hnet.transport.HNetTransportFactory;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BfStubBase extends StubBase implements HNetMarshalFactory {

    static Logger logger = LogManager.getLogger(BfStubBase.class);
    
    /**
     * Defaults to 1, which createTransport hands to the transport and also turns into the
     * forceToCompress context attribute.
     */
    protected int compressOption = 1;
    protected int receivedAckValue = 0;
    protected int receivedTotalBytes = 0;
    protected int receivedCompressOption = 1;
    protected byte[] receivedProtocolBytes;
    
	/**
	 * 파일 업로드시 압축 여부
	 * 1 이면 전송 시 항상 압축하도록 설정된다.
	 */
    @Override
	public void setCompressOption(int compressOption) {
		this.compressOption = compressOption;
	}

	/**
	 * 파일 업로드시 압축 여부
	 */
    @Override
	public int getCompressOption() {
		return compressOption;
	}
    
    @Override
	public HNetTransport createTransport() {
		// The default source is cloned only when no connection source is set, so a source that is
		// already assigned is reused.
		if(null == connectionSource) {
			connectionSource = defaultConnectionSource.cloneSource();
		}
		transport = HNetTransportFactory.getFactory().getTransport(connectionSource, retryCount, soTimeout, retryWait);
		transport.setCompressOption(compressOption);
		if(1 == compressOption) {
			TransportContext.setAttribute("forceToCompress", new Boolean(true));
		}
		if(null != progressListener ) {
        	transport.setProgressListener(progressListener);        		
        }
		return transport;
	}
    
    @Override
	public boolean isValidTransport(HNetTransport trans, byte[] validMarks) {
		// Accepts every transport, whatever marks are passed.
		return true;
	}

	/**
	 * Receive Ack from the server
	 */
    public void receiveAck() {
    	byte []						bytes		= new byte[4];
    	
    	transport.receive(bytes, 0, 4);
    	// The four bytes are decoded by NumberUtils.toDecimalNumber, the same conversion
    	// MarshalUtils uses for 4-byte int values.
    	receivedAckValue   = NumberUtils.toDecimalNumber(bytes);
    	if(logger.isDebugEnabled()){
    		logger.debug("receivedAckValue: " + receivedAckValue);
    	}
    }

    /**
     * Receives the total byte count, the compress option and the
     * length-prefixed protocol bytes from the server.
     */
    public void receiveHeaders() {
    	byte []						bytes		= new byte[4];
    	int							length;
    	
    	transport.receive(bytes, 0, 4);
    	receivedTotalBytes 		= NumberUtils.toDecimalNumber(bytes);
    	transport.receive(bytes, 0, 4);

    	receivedCompressOption  = NumberUtils.toDecimalNumber(bytes);
    	transport.receive(bytes, 0, 4);

        length  				= NumberUtils.toDecimalNumber(bytes);
        // A negative length is rejected here because receiveBytes would otherwise size its first
        // array from it.
        if (length < 0) {
        	throw new HNetException(35, "Invalid protocol bytes length: " + length);
        }
        receivedProtocolBytes 	= receiveBytes(length);
    	
    	if(logger.isDebugEnabled()){
    		logger.debug("receivedTotalBytes: " + receivedTotalBytes);
        	logger.debug("receivedCompressOption: " + receivedCompressOption);
    		logger.debug("receivedProtocolBytes: " + new String(receivedProtocolBytes));
    	}
    }
    
    private byte[] receiveBytes(int length) {
    	// The buffer starts at no more than 8192 bytes and grows by doubling, capped at length.
    	// For length 20000 it grows 8192, 16384, then 20000. A length of 0 skips the loop and
    	// returns an empty array.
    	byte[] buffer = new byte[Math.min(length, 8192)];
    	int received = 0;
    	while (received < length) {
    		if (received == buffer.length) {
    			// The doubling is done in long, so it cannot overflow before the cap by length is
    			// applied.
    			buffer = Arrays.copyOf(buffer, (int) Math.min(length, buffer.length * 2L));
    		}
    		// Each pass requests the rest of the current buffer and advances received by that full
    		// count.
    		int count = buffer.length - received;
    		transport.receive(buffer, received, count);
    		received += count;
    	}
    	return buffer;
    }

    public int getReceivedAckValue() {
    	return receivedAckValue;
    }
    
    public int getReceivedTotalBytes() {
    	return receivedTotalBytes;
    }

    public int getReceivedCompressOption() {
    	return receivedCompressOption;
    }
    
    public byte[] getReceivedProtocolBytes() {
    	return receivedProtocolBytes;
    }
    
	@Override
	public HNetMarshal getInstance() {
		return new HNetFile(true);
	}
}
