/*
 * Tests Config against a temporary Tomcat home: loading the dialect and the war version, rewriting
 * the schema setting in place, and finding the HTTP port in server.xml.
 */
package com.ixravan.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
	@TempDir
	File home;

	/**
	 * Builds a war that holds only a manifest with the given Implementation-Version, and creates
	 * its parent directories first.
	 */
	static void war(File file, String version) throws Exception {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		file.getParentFile().mkdirs();
		new JarOutputStream(new FileOutputStream(file), mf).close();
	}

	@Test
	void loadReadsDialectAndInstalledVersion() throws Exception {
		Files.writeString(home.toPath().resolve("ixravan.properties"),
				"spring.jpa.properties.hibernate.dialect=org.hibernate.dialect.PostgreSQLDialect\n");
		Config cfg = new com.ixravan.updater.okm70.Config();
		cfg.load(home);
		assertEquals("org.hibernate.dialect.PostgreSQLDialect", Config.HIBERNATE_DIALECT);
		// Without a war, load leaves IXRAVAN_VERSION null even when the properties file is read.
		assertNull(Config.IXRAVAN_VERSION);

		war(new File(home, "webapps/ixravan.war"), "7.0.1-DEV");
		// The Config fields are static, so this second load overwrites what the first one set and
		// now finds the war's manifest version.
		cfg.load(home);
		assertEquals("7.0.1-DEV", Config.IXRAVAN_VERSION.getVersion());
	}

	@Test
	void hibernateConfigSetsTheSchemaSettingAndKeepsTheOtherLines() throws Exception {
		File file = new File(home, "IxraVan.cfg");
		// The spaced line "hibernate.hbm2ddl = none" is expected to match the key pattern and be
		// rewritten as key=value, with the lines around it kept in order.
		Files.writeString(file.toPath(), "hibernate.dialect=H2Dialect\nhibernate.hbm2ddl = none\n# end\n");
		new com.ixravan.updater.okm63.Config().hibernateConfig(file.getPath(), "update");
		assertEquals("hibernate.dialect=H2Dialect\nhibernate.hbm2ddl=update\n# end\n", Files.readString(file.toPath()));

		// With no matching line, the setting is appended as the last line.
		Files.writeString(file.toPath(), "hibernate.dialect=H2Dialect\n");
		new com.ixravan.updater.okm63.Config().hibernateConfig(file.getPath(), "update");
		assertEquals("hibernate.dialect=H2Dialect\nhibernate.hbm2ddl=update\n", Files.readString(file.toPath()));
	}

	@Test
	void tomcatUrlComesFromTheHttpConnector() throws Exception {
		// With no conf/server.xml, the default port 8080 is used.
		assertEquals("http://localhost:8080", Config.getTomcatUrl(home));

		new File(home, "conf").mkdir();
		// The AJP connector is skipped and the first non-AJP connector with a port wins, which
		// gives 8181.
		Files.writeString(home.toPath().resolve("conf/server.xml"), "<Server><Service>"
				+ "<Connector port=\"8009\" protocol=\"AJP/1.3\"/><Connector port=\"8181\" protocol=\"HTTP/1.1\"/>"
				+ "</Service></Server>");
		assertEquals("http://localhost:8181", Config.getTomcatUrl(home));
	}
}
