package com.ixravan.updater.bean.action;

import lombok.Data;

/**
 * Custom File action: writes its content to the file of its name
 */
@Data
public class FileAction extends Action {
	private String name;

	@Override
	public String getType() {
		return "File";
	}
}
