/*
 * Marshals a store's content, optionally deflated, and rebuilds received content into a fresh
 * store. getByteLength and marshal share the deflated field: when compressing, getByteLength
 * deflates once, and marshal reuses and then clears that buffer, so calling them in that order
 * deflates only once. Whether to compress is read from the calling thread's TransportContext on
 * each call, so both calls agree only when they run on the same thread with the same attributes.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.store.EmptyHNetFileStore;
import com.hs.frmwk.hnet.store.HNetFileStoreToFile;
import com.hs.frmwk.hnet.store.HNetFileStoreToInMemoryFile;
import com.hs.frmwk.hnet.store.InMemoryFile;
import com.hs.frmwk.hnet.transport.TransportContext;
import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Carries the content of an HNetFileStore. On the wire: one byte, 1 when the content is deflated,
 * the 8-byte count of content bytes that follow, then those bytes. The content is deflated when
 * the thread's TransportContext has forceToCompress true or compressOption 1. Received content
 * goes to a new store: a temporary file when useTempFile is true, else memory.
 */
public class HNetFile implements HNetMarshal {
	static Logger logger = LogManager.getLogger(HNetFile.class);

	private HNetFileStore store = new EmptyHNetFileStore();
	/**
	 * When true, unmarshal puts received content in a temporary file marked for deletion at JVM
	 * exit rather than in memory.
	 */
	private boolean useTempFile = false;
	/** Deflated content computed by getByteLength, kept for the marshal that follows. */
	private byte[] deflated = null;

	public HNetFile(){}
	public HNetFile(boolean useTempFile){ this.useTempFile = useTempFile; }
	public HNetFile(HNetFileStore store){ this.store = store; }

	public void setFileStore(HNetFileStore store){ this.store = store; }
	public HNetFileStore getFileStore(){ return this.store; }

	public void marshal(OutputStream out) {
		// Reuses the buffer left by getByteLength when there is one. Clearing it straight after
		// means a later marshal deflates the store again instead of resending old bytes.
		byte[] bytes = isCompressing() ? ((null != deflated) ? deflated : deflate()) : null;
		deflated = null;
		MarshalUtils.marshal(out, (byte)((null != bytes) ? 1 : 0));
		if( null != bytes ){
			MarshalUtils.marshal(out, (long)bytes.length);
			MarshalUtils.marshal(out, bytes);
			return;
		}
		// Uncompressed content is streamed in 4096-byte chunks against a length taken up front. A
		// store that yields fewer bytes than it reported fails with code 37 instead of sending a
		// short body.
		long length = store.length();
		MarshalUtils.marshal(out, length);
		InputStream in = store.getInputStream();
		try{
			byte[] buffer = new byte[4096];
			while( length > 0 ){
				int chunk = (int)Math.min(buffer.length, length);
				if( chunk != IOUtils.read(in, buffer, 0, chunk) )
					throw new HNetException(37, "The file store ended before its length: " + store);
				out.write(buffer, 0, chunk);
				length -= chunk;
			}
		}catch(IOException e){
			throw new HNetException(37, "IOException during sending file parameter", e);
		}finally{
			try{ in.close(); }catch(Exception e){}
		}
	}

	public void unmarshal(InputStream in) {
		// The flag and length are read before a new store replaces the current one. The length
		// counts wire bytes, so for deflated content it is the compressed size, which is inflated
		// as it is written.
		boolean compressed = (1 == MarshalUtils.unmarshalByte(in));
		long length = MarshalUtils.unmarshalLong(in);
		OutputStream out = null;
		try{
			if( useTempFile ){
				File file = File.createTempFile("hnet", ".tmp");
				file.deleteOnExit();
				store = new HNetFileStoreToFile(file);
			}else{
				store = new HNetFileStoreToInMemoryFile(new InMemoryFile());
			}
			out = store.getOutputStream();
			// Closing out in finally also closes the inflater, which finishes inflating and closes
			// the store's own stream.
			if( compressed ) out = new InflaterOutputStream(out);
			byte[] buffer = new byte[4096];
			while( length > 0 ){
				int chunk = (int)Math.min(buffer.length, length);
				MarshalUtils.unmarshalByteArray(in, buffer, 0, chunk);
				out.write(buffer, 0, chunk);
				length -= chunk;
			}
		}catch(IOException e){
			throw new HNetException(35, "IOException during receiving file parameter", e);
		}finally{
			try{ if( null != out ) out.close(); }catch(Exception e){}
		}
	}

	public int getByteLength() {
		if( isCompressing() ){
			deflated = deflate();
			// 9 is the flag byte plus the 8-byte length. A 100-byte store sent uncompressed gives
			// 109.
			return 9 + deflated.length;
		}
		return 9 + (int)store.length();
	}

	private boolean isCompressing() {
		return Boolean.TRUE.equals(TransportContext.getAttribute("forceToCompress"))
			|| Integer.valueOf(1).equals(TransportContext.getAttribute("compressOption"));
	}

	private byte[] deflate() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
		InputStream in = store.getInputStream();
		try{
			DeflaterOutputStream dos = new DeflaterOutputStream(baos);
			byte[] buffer = new byte[4096];
			int readLen = in.read(buffer);
			while( -1 != readLen ){
				dos.write(buffer, 0, readLen);
				readLen = in.read(buffer);
			}
			dos.close();
		}catch(IOException e){
			throw new HNetException(37, "Cannot compress file parameter", e);
		}finally{
			try{ in.close(); }catch(Exception e){}
		}
		return baos.toByteArray();
	}
}
