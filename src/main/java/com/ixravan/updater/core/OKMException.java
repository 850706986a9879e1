package com.ixravan.updater.core;

/**
 * General exception thrown by the app
 */
public class OKMException extends Exception {
	private static final long serialVersionUID = 1L;

	public OKMException(String message) {
		super(message);
	}

	/**
	 * Keeps the original exception as the cause.
	 */
	public OKMException(String message, Exception cause) {
		super(message, cause);
	}
}
