package com.ixravan.updater.util;

import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Gives the actions access to the styles of ToStringStyle, such as SHORT_PREFIX_STYLE.
 */
public class CustomToStringStyle extends ToStringStyle {
	private static final long serialVersionUID = 1L;
}
