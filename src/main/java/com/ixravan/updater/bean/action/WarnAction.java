/*
 * Action tagged with the fixed type label "Warn", adding no fields.
 */
package com.ixravan.updater.bean.action;

import lombok.Data;

/**
 * Custom warn action 
 */
@Data
public class WarnAction extends Action {

	@Override
	public String getType() {
		return "Warn";
	}
}
