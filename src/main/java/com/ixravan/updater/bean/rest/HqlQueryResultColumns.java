/*
 * JAXB-mapped holder for the column names of an HQL query result, under root element
 * hqlQueryResultColumns.
 */
package com.ixravan.updater.bean.rest;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import lombok.Data;

@Data
@XmlRootElement(name = "hqlQueryResultColumns")
public class HqlQueryResultColumns {
	@XmlElement(name = "columns", required = true)
	private List<String> columns = new ArrayList<>();

	@Override
	public String toString() {
		// Prints only the list, for example [id, name].
		return String.valueOf(columns);
	}
}
