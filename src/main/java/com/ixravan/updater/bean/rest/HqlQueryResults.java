package com.ixravan.updater.bean.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

/**
 * Columns and rows of an HQL query result, each value as text.
 */
@Data
@XmlRootElement(name = "hqlQueryResults")
public class HqlQueryResults {
	private HqlQueryResultColumns columns;
	private List<List<String>> results = new ArrayList<>();
}
