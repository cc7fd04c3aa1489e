package com.hs.frmwk.hnet.transport;

import com.hs.frmwk.hnet.HNetException;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends and receives the parameters of one call at a time over a pair of streams. A request is
 * the command id header, the 4-byte total size of the parameters, then the parameters; a reply
 * is the parameters alone. A transport with no streams only holds parameters for in-process
 * calls.
 */
public class HNetTransport {
	static Logger logger = LogManager.getLogger(HNetTransport.class);

	private InputStream in = null;
	private OutputStream out = null;
	private ArrayList params = new ArrayList();
	/** -1: no command id, so sendAll writes a reply. */
	private int commandId = -1;
	private int contextCommandId = -1;
	private int compressOption = 0;
	private ProgressListener progressListener = null;
	/** Bytes read from the input stream so far. */
	private long received = 0;

	public HNetTransport() {
	}

	public HNetTransport(InputStream in, OutputStream out) {
		this.in = new BufferedInputStream(in) {
			public synchronized int read() throws IOException {
				int b = super.read();
				if( b >= 0 ) received++;
				return b;
			}
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				int readLen = super.read(b, off, len);
				if( readLen > 0 ) received += readLen;
				return readLen;
			}
		};
		this.out = new BufferedOutputStream(out);
	}

	public void add(HNetMarshal param) { params.add(param); }
	public void clearParams() { params.clear(); }
	public List getParamList() { return params; }

	public void setCommandId(int commandId) { this.commandId = commandId; }
	public int getCommandId() { return this.commandId; }

	/** The command being served, on the server side. */
	public void setContextCommandId(int contextCommandId) { this.contextCommandId = contextCommandId; }
	public int getContextCommandId() { return this.contextCommandId; }

	/** 1 deflates the files this transport sends. */
	public void setCompressOption(int compressOption) { this.compressOption = compressOption; }

	public void setProgressListener(ProgressListener progressListener) { this.progressListener = progressListener; }

	public void sendAll() {
		TransportContext.setAttribute("compressOption", Integer.valueOf(compressOption));
		int[] lengths = new int[params.size()];
		long total = 0;
		for( int i = 0; i < lengths.length; i++ ){
			lengths[i] = ((HNetMarshal) params.get(i)).getByteLength();
			total += lengths[i];
		}
		if( commandId >= 0 ){
			MarshalUtils.marshalCommandId(out, commandId);
			MarshalUtils.marshal(out, (int) total);
		}
		long done = 0;
		for( int i = 0; i < lengths.length; i++ ){
			((HNetMarshal) params.get(i)).marshal(out);
			done += lengths[i];
			if( null != progressListener ) progressListener.progress(done, total);
		}
		try{
			out.flush();
		}catch(IOException e){
			throw new HNetException(37, "IOException during sending parameters", e);
		}
	}

	public void receiveAll() {
		long start = received;
		for( Iterator it = params.iterator(); it.hasNext(); ){
			((HNetMarshal) it.next()).unmarshal(in);
			if( null != progressListener ) progressListener.progress(received - start, -1);
		}
	}

	/**
	 * Reads len bytes unless the stream ends first; returns the count read, -1 at the end.
	 */
	public int receive(byte[] bytes, int off, int len) {
		try{
			return IOUtils.read(in, bytes, off, len);
		}catch(IOException e){
			throw new HNetException(35, "IOException during receiving", e);
		}
	}

	public void close() {
		try{ if( null != out ) out.close(); }catch(Exception e){}
		try{ if( null != in ) in.close(); }catch(Exception e){}
	}
}
