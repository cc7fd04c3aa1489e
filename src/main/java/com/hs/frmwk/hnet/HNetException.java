package com.hs.frmwk.hnet;

/**
 * Failure of the HNet layer. Codes used: 34 cannot connect, 35 cannot receive, 36 unknown
 * command, 37 cannot send, 40 unsupported charset.
 */
public class HNetException extends RuntimeException {
	private int code = 0;

	public HNetException(int code) {
		this(code, null, null);
	}

	public HNetException(int code, String message) {
		this(code, message, null);
	}

	public HNetException(int code, String message, Throwable cause) {
		super("[HNet-" + code + "]" + ((null == message) ? "" : " " + message), cause);
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
