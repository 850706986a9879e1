package com.ixravan.updater.bean.rest;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Result of a script run by the repository: its return value and its output.
 */
@Data
@XmlRootElement(name = "scriptExecutionResult")
public class ScriptExecutionResult {
	private String result;
	private String stdout;
	private String stderr;
}
