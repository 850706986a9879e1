/*
 * Checked exception for version errors, a message-only subtype of OKMException.
 */
package com.ixravan.updater.core;

/**
 * General IxraVan version exception
 */
public class OKMVersionException extends OKMException {
	private static final long serialVersionUID = 1L;

	public OKMVersionException(String message) {
		super(message);
	}
}
