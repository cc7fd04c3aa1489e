/*
 * Extends ProxyBase as a marshal factory whose getInstance returns a new HNetFile built with true.
 */
package com.hs.frmwk.hrmi;

import com.hs.frmwk.hnet.HNetFile;
import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalFactory;

public class BfProxyBase extends ProxyBase implements HNetMarshalFactory{
	@Override
	public HNetMarshal getInstance() {
		return new HNetFile(true);
	}		
}
