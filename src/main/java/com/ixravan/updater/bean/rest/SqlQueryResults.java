package com.ixravan.updater.bean.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Columns and rows of an SQL query result, each value as text.
 */
@Data
@XmlRootElement(name = "sqlQueryResults")
public class SqlQueryResults {
	private SqlQueryResultColumns columns;
	private List<List<String>> results = new ArrayList<>();
}
