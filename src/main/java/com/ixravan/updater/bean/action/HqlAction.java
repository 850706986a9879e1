package com.ixravan.updater.bean.action;

import lombok.Data;

/**
 * Custom HQL action for DM repository
 * HQL: Hibernate Query Language 
 * DM: Document Management
 */
@Data
public class HqlAction extends Action {

	/**
	 * Fixed type tag identifying this action as an HQL query.
	 */
	@Override
	public String getType() {
		return "HQL";
	}
}
