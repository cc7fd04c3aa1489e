package com.hs.frmwk.hnet;

/**
 * Makes the objects that receive parameters of a service call.
 */
public interface HNetMarshalFactory {
	public HNetMarshal getInstance();
}
