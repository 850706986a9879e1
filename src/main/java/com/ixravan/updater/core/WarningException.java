package com.ixravan.updater.core;

/**
 * General warning exception thrown only to register an alert situation
 */
public class WarningException extends Exception {
	/**
	 * Extends Exception directly, so a catch of OKMException does not catch it.
	 */
	private static final long serialVersionUID = 1L;

	public WarningException(String message) {
		super(message);
	}
}
