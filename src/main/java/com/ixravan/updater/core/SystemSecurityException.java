package com.ixravan.updater.core;

/**
 * Exception to recognize a system security error 
 */
public class SystemSecurityException extends OKMException {
	/**
	 * A subclass of OKMException, so a catch of OKMException also catches it.
	 */
	private static final long serialVersionUID = 1L;

	public SystemSecurityException(String message) {
		super(message);
	}
}
