package com.hs.frmwk.hrmi;

/**
 * Base of the service objects that serve stubs' calls on the server.
 */
public class ProxyBase {
}
