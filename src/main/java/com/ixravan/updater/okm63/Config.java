/*
 * Fixed names for this updater variant: Hibernate property keys, the config file and webapp names,
 * and the latest version string 6.3.13.
 */
package com.ixravan.updater.okm63;

/**
 * Updater configuration
 */
public class Config extends com.ixravan.updater.Config {
	
	@Override
	public String getPropertyHibernateDialect() {
		return "hibernate.dialect";
	}
	
	@Override
	public String getPropertyHibernateHbm2ddl() {
		return "hibernate.hbm2ddl";
	}
	
	@Override
	public String getIxravanConfig() {
		return "IxraVan.cfg";
	}
	
	@Override
	public String getIxravanWebapp() {
		return "IxraVan";
	}
	
	@Override
	public String getLastVersion() {
		return "6.3.13";
	}
}
