/*
 * Action tagged with the fixed type label "Info", adding no fields.
 */
package com.ixravan.updater.bean.action;

import lombok.Data;

/**
 * Custom Info action 
 */
@Data
public class InfoAction extends Action {
	
	@Override
	public String getType() {
		return "Info";
	}
}
