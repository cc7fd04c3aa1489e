/*
 * Moves one string parameter to and from a byte stream in one of two wire formats, chosen by
 * `length`. A negative `length` selects the variable format: a 4-byte count made by
 * `NumberUtils.toBase256Number`, followed by the UTF-8 bytes. A zero or positive `length` selects
 * the fixed format: exactly `length` bytes, with the value at the front and zero bytes after it.
 * The `cstyle` flag adds a trailing zero byte, and the constructors that take a length count that
 * byte in `length`. `getByteLength` reports the same size that `marshal` writes.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.IOUtils;
import com.hs.frmwk.hnet.util.NumberUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StringHolder implements HNetMarshal {
	static Logger logger = LogManager.getLogger(StringHolder.class);
	
	private String value = null;
	/**
	 * -1 means variable length; any value of 0 or more is the fixed byte count on the wire.
	 */
	private int length = -1;
	private boolean cstyle = false;
	
	public StringHolder(){}
	/**
	 * Constructor for make string holder
	 * @param value
	 */
	public StringHolder(String value){ this.value = value; }
	public StringHolder(boolean cstyle){ this.cstyle = cstyle; }
	public StringHolder(String value, boolean cstyle){
		this(value);
		this.cstyle = cstyle;
	}
	public StringHolder(int length){
		this.length = length;
	}
	public StringHolder(int length, boolean cstyle){
		this(length);
		this.cstyle = cstyle;
		// Example: `StringHolder(10, true)` ends with `length` 11, so ten value bytes plus the
		// terminator.
		if( this.cstyle ) this.length++; // for null character
	}
	public StringHolder(String value, int length){
		this.value = value;
		this.length = length;
	}
	public StringHolder(String value, int length, boolean cstyle){
		this(value, length);
		this.cstyle = cstyle;
		if( this.cstyle ) this.length++; // for null character
	}
	public StringHolder(StringBuffer valueBuffer){
		// The buffer's capacity becomes the fixed size, and the value is cut to at most that many
		// characters.
		this.length = valueBuffer.capacity();
		this.value = valueBuffer.toString().substring(0, Math.min(this.length, valueBuffer.length()));
	}
	public StringHolder(StringBuffer valueBuffer, boolean cstyle){
		this(valueBuffer);
		this.cstyle = cstyle;
		if( this.cstyle ) this.length++; // for null character
	}
	
	/**
	 * Setter/getter for string
	 * @param value
	 */
	public void setValue(String value){ this.value = value; }
	public String getValue(){ return this.value; }
	public void setValue(byte[] bytes) throws Exception { this.value = new String(bytes, "UTF-8"); }
	
	public void setCstyle(boolean cstyle){ this.cstyle = cstyle; }
	public boolean getCstyle(){ return this.cstyle; }
	
	public byte[] getValueBytes() throws Exception {
		byte[] bytes = null;
		// Both null and the empty string give null rather than an empty array, so callers must
		// test for null.
		if( null == this.value || "".equals(this.value) ) bytes = null;
		else if( this.cstyle ){ // Null terminated bytes
			byte[] tempBytes = this.value.getBytes("UTF-8");
			// The new array is zero-filled, so its last slot is already the terminator and only
			// the value bytes need copying.
			bytes = new byte[tempBytes.length+1];
			System.arraycopy(tempBytes, 0, bytes, 0, tempBytes.length);
		}else bytes = this.value.getBytes("UTF-8");
		return bytes;
	}

	@Override
	public boolean equals(Object o){
		boolean same = false;
		if( o instanceof StringHolder ){
			StringHolder other = (StringHolder)o;
			// Holders with different lengths never match, and a holder whose value is null matches
			// nothing, not even another holder with a null value.
			if( other.length == this.length ){
				if( null != other.value ){
					same = other.value.equals(this.value);
				}
			}
		}
		return same;
	}
	
	/**
	 * Setter/getter for buffer length
	 * @param length
	 */
	public void setLength(int length){ this.length = length; }
	public int getLength(){ return this.length; }
	
	public void marshal(OutputStream out){
		try{
			if( this.length < 0 ){ // variable length
				if( (null == this.value) || ("".equals(this.value)) ){
					// A null or empty value is sent as a zero count with no bytes after it.
					byte[] lenBytes = NumberUtils.toBase256Number(0, 4);
					out.write(lenBytes, 0, 4);
				}else{
					byte[] valueBytes = getValueBytes();
					int valueByteLen = valueBytes.length;
					byte[] lenBytes = NumberUtils.toBase256Number(valueByteLen, 4);
					out.write(lenBytes, 0, 4);
					out.write(valueBytes, 0, valueByteLen);
				}
			}else{ // fixed length
				byte[] bytes = new byte[length];
				// The value's UTF-8 bytes must fit in `length`; a longer value makes the copy
				// fail, which surfaces as HNetException 37.
				byte[] srcBytes = (null != value) ? value.getBytes("UTF-8") : new byte[0];
				System.arraycopy(srcBytes, 0, bytes, 0, srcBytes.length);
				out.write(bytes, 0, length);
			}
		}catch(Exception e){
			throw new HNetException(37, "IOException during sending string parameter", e);
		}
	}

	public void unmarshal(InputStream in){
		try{
			if( this.length < 0 ){ // variable length
				byte[] lenBytes = new byte[4];
				int readLen = IOUtils.read(in, lenBytes, 0, 4);
				if( readLen != 4 )
					throw new HNetException(35, 
						"Cannot receive string parameter.");
				else{
					// The received size is kept apart from length, so the holder stays in the
					// variable-length format for its reply.
					int byteLen = NumberUtils.toDecimalNumber(lenBytes);
					if( byteLen > 0 ){
						byte[] strBytes = readBytes(in, byteLen);
						if( null == strBytes )
							throw new HNetException(35, 
								"Cannot receive string parameter.");
						else{
							// In C style the sender's count includes the terminator, so one byte
							// is dropped; for example, a count of 4 for "abc" plus NUL gives
							// "abc".
							if( this.cstyle )
								this.value = new String(strBytes, 0, byteLen - 1, "UTF-8");
							else
								this.value = new String(strBytes, 0, byteLen, "UTF-8");
						}
					}else{
						// A count of zero or less reads back as the empty string, not null.
						this.value = "";
					}
				}
			}else{ // fixed length
				byte[] bytes = new byte[length];
				int readLen = IOUtils.read(in, bytes, 0, length);
				if( readLen != length )
					throw new HNetException(35, 
						"Cannot receive string parameter.");
				else{
					// position of null character
					int i = 0;
					while( (i != readLen) && (0 != bytes[i]) ) i++;
					this.value = new String(bytes, 0, i, "UTF-8");
				}
			}
		}catch(IOException e){
			throw new HNetException(35,
				"IOException during receiving string parameter", e);
		}
	}
	
	private static byte[] readBytes(InputStream in, int length) throws IOException {
		// Reads in chunks of at most 4096 bytes, so a large declared count does not allocate its
		// whole size before the data arrives; a short chunk returns null.
		int bufferLen = Math.min(length, 4096);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(bufferLen);
		byte[] buffer = new byte[bufferLen];
		int remaining = length;
		while( remaining > 0 ){
			int chunk = Math.min(remaining, buffer.length);
			int readLen = IOUtils.read(in, buffer, 0, chunk);
			if( readLen != chunk ) return null;
			baos.write(buffer, 0, readLen);
			remaining -= readLen;
		}
		return baos.toByteArray();
	}

	public int getByteLength() {
		int len = 0;
		try{
			if( length < 0 ){ // variable length
				len += 4; // for bytes length count
				if(null != value) len += value.getBytes("UTF-8").length;
				// Example: "abc" in C style gives 4 + 3 + 1 = 8, matching what `marshal` writes
				// for the variable format.
				if( this.cstyle && (null != value) && (!"".equals(value)) ) len++; // null bytes
			}else{ // fixed length
				len = length;
			}
		}catch(Exception e){
			throw new HNetException(40,
				"Unsupported charset.", e);
		}
		return len;
	}
	
	public void setCapacity(int capacity) { setLength(capacity); }

	public int getCapacity() { return getLength(); }
	
	public String toString(){
		StringBuffer sb = new StringBuffer(
			super.toString()).append(" [").append(getValue()).append(
			(length >= 0 ? (",length=" + length) : ""
			)).append("]");
		return sb.toString();
	}
}
