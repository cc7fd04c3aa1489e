/*
 * Holds file contents in a byte array. `data` is the capacity and `size` is how many of its bytes
 * are in use. The constructors fill it from a disk file, from an `HNetMarshal` writing into a
 * buffer, or from Java serialization; the no-argument one starts with an empty 4096-byte buffer.
 * `allocateMore` grows the capacity for callers that append. Readers should use `length()` or
 * `toByteArray()`, since the raw array can be longer than the contents.
 */
package com.hs.frmwk.hnet.store;

import com.hs.frmwk.hnet.HNetMarshal;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class InMemoryFile {
	protected byte[] data = null;
	/**
	 * Number of bytes in use; it is never larger than `data.length`.
	 */
	protected long size = 0L;

	public InMemoryFile(){
		this.data = new byte[4096];
		this.size = 0L;
	}
	public InMemoryFile(byte[] data){
		// The given array is used as-is, not copied, so later changes to it show through.
		this.data = data;
		size = this.data.length;
	}
	public InMemoryFile(File dataFile) throws IOException {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ByteArrayOutputStream baos = null;
		try{
			fis = new FileInputStream(dataFile);
			bis = new BufferedInputStream(fis);
			baos = new ByteArrayOutputStream(4096);
			byte[] bytes = new byte[4096];
			int readLen = bis.read(bytes, 0, bytes.length);
			// The loop reads until -1, so the whole file is loaded regardless of its size.
			while(-1 != readLen){
				baos.write(bytes, 0, readLen);
				readLen = bis.read(bytes, 0, bytes.length);
			}
			baos.flush();
			data = baos.toByteArray();
			size = data.length;
		}catch(IOException e){
			throw e;
		}finally{
			if( null != baos ){ try{ baos.close(); }catch(Exception e){} }
			if( null != bis ){ try{ bis.close(); }catch(Exception e){} }
			if( null != fis ){ try{ fis.close(); }catch(Exception e){} }
		}
	}
	public InMemoryFile(HNetMarshal hnm) throws IOException {
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream(4096);
			// Whatever the object marshals becomes the file's contents.
			hnm.marshal(baos);
			baos.flush();
			data = baos.toByteArray();
			size = data.length;
		}catch(IOException e){
			throw e;
		}finally{
			if( null != baos ){ try{ baos.close(); }catch(Exception e){} }
		}
	}
	public InMemoryFile(Serializable ser) throws IOException {
		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try{
			baos = new ByteArrayOutputStream(4096);
			oos = new ObjectOutputStream(baos);
			oos.writeObject(ser);
			oos.flush();
			data = baos.toByteArray();
			size = data.length;
		}catch(IOException e){
			throw e;
		}finally{
			if( null != baos ){ try{ baos.close(); }catch(Exception e){} }
			// The object stream is reset and closed after the bytes have already been taken.
			if( null != oos ){ try{ oos.reset(); oos.close(); }catch(Exception e){} }
		}
	}
	
	public long length(){ return size; }

	/**
	 * Returns the whole backing array, which may have unused bytes after `length()`.
	 */
	public byte[] getRawData() { return data; }

	public byte[] toByteArray() {
		byte[] bytes = null;
		try {
			bytes = new byte[(int)size];
			// Copies only the bytes in use, so the result is exactly `size` long.
			System.arraycopy(data, 0, bytes, 0, (int)size);
		} catch (Exception e) {}
		return bytes;
	}

	public void writeTo(OutputStream out) throws IOException {
		out.write(data, 0, (int)size);
	}
	
	protected void allocateMore(int needSize) throws IOException {
		// Growth is the largest of the needed size, 4096 and the current `size`, so a full buffer
		// at least doubles. For example, `size` 10000 and `needSize` 100 give a new capacity of
		// 20000.
		int allocMoreSize = Math.max(needSize, 4096);
		if( size > allocMoreSize ) allocMoreSize = (int)size;
		// allocate more
		byte[] temp = new byte[(int)size+allocMoreSize];
		// Only the first `size` bytes are carried over; spare capacity after them is not.
		System.arraycopy(data, 0, temp, 0, (int)size);
		// clear existing
		data = null;
		data = temp;
	}
}
