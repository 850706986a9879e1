package com.ixravan.updater.util;

import com.ixravan.updater.Config;
import com.ixravan.updater.bean.action.Action;
import com.ixravan.updater.bean.action.BshAction;
import com.ixravan.updater.bean.action.FileAction;
import com.ixravan.updater.bean.action.HqlAction;
import com.ixravan.updater.bean.action.InfoAction;
import com.ixravan.updater.bean.action.SqlAction;
import com.ixravan.updater.bean.action.WarnAction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.fusesource.jansi.Ansi.Color;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the actions of an update descriptor and runs them through the REST API of the installed
 * IxraVan line.
 */
public abstract class ActionUtils {
	private static final Logger log = LoggerFactory.getLogger(ActionUtils.class);
	/**
	 * One for the whole run: a resolver on the jar opens its file system, which can be done only once.
	 */
	private static LocalResolver resolver;

	public abstract String executeSQL(String user, String password, String query) throws IOException;

	public abstract String executeHQL(String user, String password, String query) throws IOException;

	public abstract String executeBSH(String user, String password, String script) throws IOException;

	public abstract String getRepositoryId(String user, String password) throws IOException;

	public abstract void setTomcatUrl(String tomcatUrl);

	public abstract String getRestEndPoint();

	/**
	 * The REST client of the IxraVan line installed in the working directory.
	 */
	public static ActionUtils getInstance() {
		if (VersionUtils.detectVersion() == 63) {
			return new com.ixravan.updater.okm63.ActionUtils();
		} else {
			return new com.ixravan.updater.okm70.ActionUtils();
		}
	}

	/**
	 * The actions of an update descriptor in document order, its DTD read from the jar.
	 */
	public List<Action> parseActions(InputStream is) throws Exception {
		if (resolver == null) {
			resolver = new LocalResolver(ActionUtils.class.getResource("/dtd").toURI());
		}

		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		db.setEntityResolver(resolver);
		NodeList nodes = db.parse(is).getDocumentElement().getChildNodes();
		List<Action> actions = new ArrayList<>();

		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nodes.item(i);
				Action act;

				switch (element.getTagName()) {
					case "sql":
						act = new SqlAction();
						((SqlAction) act).setDialect(element.getAttribute("dialect"));
						break;
					case "hql":
						act = new HqlAction();
						break;
					case "bsh":
						act = new BshAction();
						break;
					case "file":
						act = new FileAction();
						((FileAction) act).setName(element.getAttribute("name"));
						break;
					case "info":
						act = new InfoAction();
						break;
					case "warn":
						act = new WarnAction();
						break;
					default:
						throw new IOException("Unknown action: " + element.getTagName());
				}

				act.setStage(element.getAttribute("stage"));
				act.setComment(element.getAttribute("comment"));
				act.setContent(element.getTextContent().trim());
				actions.add(act);
			}
		}

		return actions;
	}

	/**
	 * Run the actions of a stage in order, printing each comment and result.
	 */
	public void executeActions(String user, String password, List<Action> actions, String stage, PrintStream out) throws IOException {
		for (Action act : actions) {
			if (!stage.equals(act.getStage()) || (act instanceof SqlAction && !evalDialect(((SqlAction) act).getDialect()))) {
				continue;
			}

			Console.printlnLog("  * " + act.getComment(), Color.YELLOW);
			String result = null;

			if (act instanceof SqlAction) {
				// A null result is a failure that executeSQL has reported already
				result = executeSQL(user, password, translateQuery(act.getContent(), ((SqlAction) act).getDialect()));
			} else if (act instanceof HqlAction) {
				result = executeHQL(user, password, act.getContent());
			} else if (act instanceof BshAction) {
				result = executeBSH(user, password, act.getContent());
			} else if (act instanceof FileAction) {
				File file = new File(EnvironmentDetector.getWorkingDir(), ((FileAction) act).getName());
				FileUtils.writeStringToFile(file, act.getContent(), StandardCharsets.UTF_8);
				result = "Written " + file;
			} else if (act instanceof WarnAction) {
				Console.printlnLog(act.getContent(), Color.RED);
			} else {
				result = act.getContent();
			}

			if (result != null) {
				out.println(result);
				log.info("Result: {}", result);
			}
		}
	}

	/**
	 * List an action for the user to run it by hand
	 */
	public void printAction(Action act) {
		String content = act.getContent();

		if (act instanceof SqlAction) {
			String dialect = ((SqlAction) act).getDialect();
			if (!evalDialect(dialect)) {
				return;
			}
			content = translateQuery(content, dialect);
		}

		Console.println("[" + act.getType() + "] " + act.getComment(), Color.YELLOW);
		if (act instanceof FileAction) {
			Console.println("File name: " + ((FileAction) act).getName(), Color.YELLOW);
		}
		Console.println(content, act instanceof WarnAction ? Color.RED : Color.DEFAULT);
		Console.println();
	}

	/**
	 * True for a generic action, or one whose dialect the configured Hibernate dialect names.
	 */
	public static boolean evalDialect(String dialect) {
		return SqlAction.DIALECT_GENERIC.equals(dialect) || (dialect != null && Config.HIBERNATE_DIALECT != null
				&& Config.HIBERNATE_DIALECT.toLowerCase().contains(dialect.toLowerCase()));
	}

	/**
	 * A generic query with its boolean literals written 1 and 0 where the database has no boolean
	 * type (Oracle and SQL Server); any other query as it is.
	 */
	public static String translateQuery(String query, String dialect) {
		String db = Config.HIBERNATE_DIALECT == null ? "" : Config.HIBERNATE_DIALECT.toLowerCase();

		if (SqlAction.DIALECT_GENERIC.equals(dialect)
				&& (db.contains(SqlAction.DIALECT_ORACLE) || db.contains(SqlAction.DIALECT_SQLSERVER))) {
			return query.replaceAll("(?i)\\btrue\\b", "1").replaceAll("(?i)\\bfalse\\b", "0");
		}

		return query;
	}
}
