package com.ixravan.updater.bean.action;

import lombok.Data;

/**
 * An update action, read from an update descriptor.
 */
@Data
public abstract class Action {
	protected String stage;
	protected String comment;
	protected String content;

	public abstract String getType();
}
