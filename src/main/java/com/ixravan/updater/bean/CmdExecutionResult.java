/*
 * Output text, error text and exit value of a command run.
 */
package com.ixravan.updater.bean;

import lombok.Data;

@Data
public class CmdExecutionResult {
	private String stdout;
	private String stderr;
	private int exitValue;
}
