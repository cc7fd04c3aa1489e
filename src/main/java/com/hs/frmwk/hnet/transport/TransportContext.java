package com.hs.frmwk.hnet.transport;

import java.util.HashMap;

/**
 * Attributes of the current thread's transport work, such as forceToCompress.
 */
public class TransportContext {
	private static ThreadLocal attributes = new ThreadLocal() {
		protected Object initialValue() {
			return new HashMap();
		}
	};

	public static void setAttribute(String name, Object value) {
		((HashMap) attributes.get()).put(name, value);
	}

	public static Object getAttribute(String name) {
		return ((HashMap) attributes.get()).get(name);
	}
}
