/*
 * Wraps a mutable int that MarshalUtils writes and reads as four bytes, matching the fixed
 * getByteLength of 4.
 */
package com.hs.frmwk.hnet;

import com.hs.frmwk.hnet.util.MarshalUtils;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An int in/out parameter, 4 bytes on the wire.
 */
public class IntHolder implements HNetMarshal {
	/**
	 * Starts at 0, which a no-argument instance sends until it is set.
	 */
	private int value = 0;

	public IntHolder(){}
	public IntHolder(int value){ this.value = value; }

	public void setValue(int value){ this.value = value; }
	public int getValue(){ return this.value; }

	public void marshal(OutputStream out){ MarshalUtils.marshal(out, this.value); }

	public void unmarshal(InputStream in){ this.value = MarshalUtils.unmarshalInt(in); }

	public int getByteLength(){ return 4; }
}
