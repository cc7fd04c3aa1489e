package com.hs.frmwk.hnet;

/**
 * The result code of a service call.
 */
public class ReturnCode extends IntHolder {
	public ReturnCode(){}
	public ReturnCode(int value){ super(value); }
}
