/*
 * Gives the base updater Config the fixed Spring JPA property keys, configuration file name,
 * webapp name and latest version string for this server release.
 */
package com.ixravan.updater.okm70;

public class Config extends com.ixravan.updater.Config {
	@Override
	public String getPropertyHibernateDialect() {
		return "spring.jpa.properties.hibernate.dialect";
	}

	@Override
	public String getPropertyHibernateHbm2ddl() {
		return "spring.jpa.hibernate.ddl-auto";
	}

	@Override
	public String getIxravanConfig() {
		return "ixravan.properties";
	}

	@Override
	public String getIxravanWebapp() {
		return "ixravan";
	}

	@Override
	public String getLastVersion() {
		return "7.0.2";
	}
}
