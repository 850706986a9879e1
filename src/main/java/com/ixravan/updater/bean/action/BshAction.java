package com.ixravan.updater.bean.action;

import lombok.Data;

/**
 * Custom BSH action.
 * Similar to SqlAction, but for BSH instead of SQL
 */
@Data
public class BshAction extends Action {

	/**
	 * Fixed type tag identifying this action as a BSH script.
	 */
	@Override
	public String getType() {
		return "BSH";
	}
}
