package com.ixravan.updater;

import com.ixravan.updater.bean.AppVersion;
import com.ixravan.updater.util.TomcatUtils;
import com.ixravan.updater.util.VersionUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Updater configuration, with the names that each IxraVan line gives to its files and properties
 */
public abstract class Config {
	private static final Logger log = LoggerFactory.getLogger(Config.class);
	public static final String APP_VERSION = Config.class.getPackage().getImplementationVersion();
	/**
	 * Base of the update server, or the system property update.url where it is set.
	 */
	public static String UPDATE_URL = System.getProperty("update.url", "https://update.example/updater");
	public static String HIBERNATE_DIALECT;
	public static AppVersion IXRAVAN_VERSION;
	/**
	 * Seconds
	 */
	public static int SYSTEM_EXECUTION_TIMEOUT = 300;

	public abstract String getPropertyHibernateDialect();

	public abstract String getPropertyHibernateHbm2ddl();

	public abstract String getIxravanConfig();

	public abstract String getIxravanWebapp();

	public abstract String getLastVersion();

	/**
	 * The configuration of the IxraVan line installed in the working directory.
	 */
	public static Config getInstance() {
		if (VersionUtils.detectVersion() == 63) {
			return new com.ixravan.updater.okm63.Config();
		} else {
			return new com.ixravan.updater.okm70.Config();
		}
	}

	/**
	 * The Tomcat URL from the HTTP connector of conf/server.xml, port 8080 where there is none.
	 */
	public static String getTomcatUrl(File tomcatHome) throws Exception {
		File serverXml = new File(tomcatHome, "conf" + File.separator + "server.xml");
		String port = String.valueOf(TomcatUtils.TOMCAT_PORT);

		if (serverXml.exists()) {
			NodeList connectors = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(serverXml)
					.getElementsByTagName("Connector");

			for (int i = 0; i < connectors.getLength(); i++) {
				Element connector = (Element) connectors.item(i);
				// A connector without protocol is HTTP/1.1
				if (!connector.getAttribute("protocol").toLowerCase().contains("ajp") && !connector.getAttribute("port").isEmpty()) {
					port = connector.getAttribute("port");
					break;
				}
			}
		}

		return "http://localhost:" + port;
	}

	/**
	 * Load the Hibernate dialect and the installed IxraVan version from the Tomcat home.
	 */
	public void load(File tomcatHome) throws IOException {
		Properties props = new Properties();

		try (InputStream is = Files.newInputStream(new File(tomcatHome, getIxravanConfig()).toPath())) {
			props.load(is);
		}

		HIBERNATE_DIALECT = props.getProperty(getPropertyHibernateDialect());
		IXRAVAN_VERSION = null;
		File war = new File(tomcatHome, "webapps" + File.separator + getIxravanWebapp() + ".war");

		if (war.exists()) {
			try (JarFile jar = new JarFile(war)) {
				Manifest mf = jar.getManifest();
				String version = mf == null ? null : mf.getMainAttributes().getValue("Implementation-Version");

				if (version != null) {
					IXRAVAN_VERSION = AppVersion.parse(version);
				}
			}
		}

		log.info("load({}) => {}, {}", tomcatHome, HIBERNATE_DIALECT, IXRAVAN_VERSION);
	}

	/**
	 * Set the Hibernate schema setting in a configuration file, its other lines kept.
	 */
	public void hibernateConfig(String file, String value) throws IOException {
		String key = getPropertyHibernateHbm2ddl();
		Pattern keyLine = Pattern.compile("^\\s*" + Pattern.quote(key) + "\\s*[=:].*$");
		File cfgFile = new File(file);
		List<String> lines = Files.readAllLines(cfgFile.toPath(), StandardCharsets.UTF_8);
		boolean found = false;

		for (int i = 0; i < lines.size(); i++) {
			if (keyLine.matcher(lines.get(i)).matches()) {
				lines.set(i, key + "=" + value);
				found = true;
			}
		}

		if (!found) {
			lines.add(key + "=" + value);
		}

		Files.write(cfgFile.toPath(), lines, StandardCharsets.UTF_8);
	}
}
