/*
 * Action for SQL that adds a dialect string to the inherited action state and reports the fixed
 * type "SQL".
 */
package com.ixravan.updater.bean.action;

import com.ixravan.updater.util.CustomToStringStyle;

import lombok.Data;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Custom SQL action for relational DB
 * SQL: Structured Query Language 
 */
@Data
public class SqlAction extends Action {
	public static final String DIALECT_GENERIC = "generic";
	public static final String DIALECT_H2 = "h2";
	public static final String DIALECT_HSQL = "hsql";
	public static final String DIALECT_MYSQL = "mysql";
	public static final String DIALECT_POSTGRESQL = "postgresql";
	public static final String DIALECT_ORACLE = "oracle";
	public static final String DIALECT_SQLSERVER = "sqlserver";
	
	/**
	 * Free-form value: nothing here checks it against the DIALECT_ constants, so any string or
	 * null is kept.
	 */
	private String dialect;
	
	@Override
	public String getType() {
		return "SQL";
	}
	
	@Override
	public String toString() {
		return new ToStringBuilder(this, CustomToStringStyle.SHORT_PREFIX_STYLE)
			.append("stage", stage)
			.append("dialect", dialect)
			.append("comment", comment)
			.append("content", content)
			.toString();
	}
}
