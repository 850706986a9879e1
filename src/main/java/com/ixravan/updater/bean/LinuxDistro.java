/*
 * Identifier, name and version of a Linux distribution, as plain fields.
 */
package com.ixravan.updater.bean;

import lombok.Data;

@Data
public class LinuxDistro {
	private String id;
	private String name;
	private String version;
}
