package com.ixravan.updater.core;

/**
 * General exception thrown by the app
 */
public class OKMException extends Exception {
	private static final long serialVersionUID = 1L;

	public OKMException(String an_exception) {
		super(an_exception);
	}

	/**
	 * Keeps the original exception as the cause.
	 */
	public OKMException(String an_exception, Exception anotherException) {
		super(an_exception, anotherException);
	}
}
