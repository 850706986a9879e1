/*
 * Tests both REST clients by queuing MockWebServer answers in request order and then checking the
 * recorded paths, headers and bodies. The 7.0 client is expected to log in before every call and
 * send back the token it gets; the 6.3 client sends basic credentials on each call. Also covered
 * are descriptor parsing, error answers, the service check timeout, and the dialect rules that
 * decide which SQL actions run and how their booleans are written. Config.HIBERNATE_DIALECT is
 * static and read by evalDialect and translateQuery, so each test starts from H2 again.
 */
package com.ixravan.updater.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixravan.updater.Config;
import com.ixravan.updater.bean.action.Action;
import com.ixravan.updater.bean.action.FileAction;
import com.ixravan.updater.bean.action.SqlAction;
import com.ixravan.updater.core.OKMException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActionUtilsTest {
	/**
	 * One column N and one row holding "3". SCRIPT answers with a null result and "uuid-1" on
	 * stdout.
	 */
	private static final String ROWS = "{\"columns\":{\"columns\":[\"N\"]},\"results\":[[\"3\"]]}";
	private static final String SCRIPT = "{\"result\":null,\"stdout\":\"uuid-1\\n\",\"stderr\":\"\"}";
	private MockWebServer server;

	@BeforeEach
	void start() throws IOException {
		server = new MockWebServer();
		server.start();
		// Under H2, evalDialect passes generic SQL actions and those whose dialect the H2 dialect
		// name contains. translateQuery leaves booleans as written, since H2 is neither Oracle nor
		// SQL Server.
		Config.HIBERNATE_DIALECT = "org.hibernate.dialect.H2Dialect";
	}

	@AfterEach
	void stop() throws IOException {
		server.shutdown();
	}

	private <T extends ActionUtils> T client(T actUtils) {
		actUtils.setTomcatUrl("http://" + server.getHostName() + ":" + server.getPort());
		return actUtils;
	}

	private static MockResponse json(String body) {
		return new MockResponse().setBody(body);
	}

	private static MockResponse login() {
		// The token comes back in a header, and the SQL request is expected to carry it as "Bearer
		// tok".
		return new MockResponse().addHeader("Authorization", "Bearer tok");
	}

	private List<Action> checkApi() throws Exception {
		// getInstance gives the okm70 client here, since the test working directory holds no
		// IxraVan.cfg; it serves only to reach parseActions.
		return ActionUtils.getInstance().parseActions(getClass().getResourceAsStream("/updates/check-api.xml"));
	}

	private String execute(ActionUtils actUtils, List<Action> actions, String stage) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		actUtils.executeActions("okmAdmin", "admin", actions, stage, new PrintStream(out, true, StandardCharsets.UTF_8));
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void checkApiThrough70Client() throws Exception {
		ActionUtils actUtils = client(new com.ixravan.updater.okm70.ActionUtils());
		// Each of the three calls logs in first, so six answers alternate between login and
		// result.
		server.enqueue(login());
		server.enqueue(json(ROWS));
		server.enqueue(login());
		server.enqueue(json(ROWS));
		server.enqueue(login());
		server.enqueue(json(SCRIPT));

		// The 7.0 client prints the SQL result as the SqlQueryResults toString, then the HQL rows,
		// then the script's stdout. The println after the script's own newline gives the final
		// blank line.
		assertEquals("SqlQueryResults(columns=[N], results=[[3]])\n[[3]]\nuuid-1\n\n", execute(actUtils, checkApi(), "pre"));

		RecordedRequest auth = server.takeRequest();
		assertEquals("/ixravan/rest/auth/login", auth.getPath());
		assertEquals("{\"username\":\"okmAdmin\",\"password\":\"admin\"}", auth.getBody().readUtf8());
		RecordedRequest sql = server.takeRequest();
		assertEquals("/ixravan/rest/repository/sql", sql.getPath());
		assertEquals("Bearer tok", sql.getHeader("Authorization"));
		// The query goes as a multipart part named query, with a file name beginning "upd".
		assertTrue(sql.getBody().readUtf8().contains("name=\"query\"; filename=\"upd"));
		// Skips the login before the HQL call; the one two lines down comes before the script.
		server.takeRequest();
		assertEquals("/ixravan/rest/repository/hql", server.takeRequest().getPath());
		server.takeRequest();
		RecordedRequest bsh = server.takeRequest();
		assertEquals("/ixravan/rest/repository/script", bsh.getPath());
		assertTrue(bsh.getBody().readUtf8().contains("getRepositoryUuid(null)"));
	}

	@Test
	void checkApiThrough63Client() throws Exception {
		ActionUtils actUtils = client(new com.ixravan.updater.okm63.ActionUtils());
		server.enqueue(json(ROWS));
		server.enqueue(json(ROWS));
		server.enqueue(json(SCRIPT));

		// The 6.3 client makes no login request, and it prints SQL results as bare rows.
		assertEquals("[[3]]\n[[3]]\nuuid-1\n\n", execute(actUtils, checkApi(), "pre"));
		for (String path : new String[]{"executeSqlQuery", "executeHqlQuery", "executeScript"}) {
			RecordedRequest req = server.takeRequest();
			assertEquals("/IxraVan/services/rest/repository/" + path, req.getPath());
			assertEquals(Credentials.basic("okmAdmin", "admin"), req.getHeader("Authorization"));
		}
	}

	@Test
	void repositoryIdIsTrimmedInBothClients() throws Exception {
		server.enqueue(login());
		// The leading space and the newline are trimmed. The 6.3 client takes the id from the
		// script's stdout instead.
		server.enqueue(json(" uuid-1\n"));
		assertEquals("uuid-1", client(new com.ixravan.updater.okm70.ActionUtils()).getRepositoryId("okmAdmin", "admin"));
		server.enqueue(json(SCRIPT));
		assertEquals("uuid-1", client(new com.ixravan.updater.okm63.ActionUtils()).getRepositoryId("okmAdmin", "admin"));
	}

	@Test
	void errorAnswers() throws Exception {
		ActionUtils okm70 = client(new com.ixravan.updater.okm70.ActionUtils());
		server.enqueue(new MockResponse().setResponseCode(401));
		// A 401 on the 7.0 login throws, even for SQL, whose own failures give null.
		assertThrows(IOException.class, () -> okm70.executeSQL("okmAdmin", "wrong", "SELECT 1"));
		// A failed SQL is reported and gives null; HQL and BSH failures throw
		server.enqueue(login());
		server.enqueue(new MockResponse().setResponseCode(500));
		assertNull(okm70.executeSQL("okmAdmin", "admin", "SELECT 1"));
		server.enqueue(login());
		server.enqueue(new MockResponse().setResponseCode(500));
		assertThrows(IOException.class, () -> okm70.executeHQL("okmAdmin", "admin", "from NodeBase"));

		ActionUtils okm63 = client(new com.ixravan.updater.okm63.ActionUtils());
		server.enqueue(new MockResponse().setResponseCode(401));
		// The 6.3 client has no login step, so a 401 is the SQL call's own failure and gives null.
		assertNull(okm63.executeSQL("okmAdmin", "wrong", "SELECT 1"));
		server.enqueue(new MockResponse().setResponseCode(500));
		assertThrows(IOException.class, () -> okm63.executeBSH("okmAdmin", "admin", "print(1)"));
	}

	@Test
	void checkServiceGivesUpAfterTheTimeout() {
		int timeout = Config.SYSTEM_EXECUTION_TIMEOUT;
		// With a zero timeout, checkService gives up after the single 503. The finally block
		// restores the static value for the other tests.
		Config.SYSTEM_EXECUTION_TIMEOUT = 0;
		server.enqueue(new MockResponse().setResponseCode(503));
		try {
			assertThrows(OKMException.class, () -> NetworkUtils.checkService(client(new com.ixravan.updater.okm63.ActionUtils()), "okmAdmin", "admin"));
		} finally {
			Config.SYSTEM_EXECUTION_TIMEOUT = timeout;
		}
	}

	@Test
	void parseActionsReadsEveryElementInOrder() throws Exception {
		List<Action> actions = ActionUtils.getInstance().parseActions(getClass().getResourceAsStream("/updates/7.0/7.0.2.xml"));
		// Ten elements, kept in document order, with each type's name coming from getType.
		assertEquals("Info SQL SQL SQL HQL Warn BSH File SQL Info",
				actions.stream().map(Action::getType).collect(Collectors.joining(" ")));
		assertEquals("pre", actions.get(0).getStage());
		assertEquals("post", actions.get(9).getStage());
		assertEquals("PostgreSQL version", actions.get(2).getComment());
		assertEquals("SELECT version()", actions.get(2).getContent());
		assertEquals("generic", ((SqlAction) actions.get(1)).getDialect());
		assertEquals("postgresql", ((SqlAction) actions.get(2)).getDialect());
		assertEquals("UPDATE-7.0.2.txt", ((FileAction) actions.get(7)).getName());

		// The DOCTYPE is resolved from the jar's /dtd, and the rm element fails in the switch on
		// tag names.
		String unknown = "<!DOCTYPE update PUBLIC \"-//IxraVan//DTD Update 1.0//EN\" \"update-1.0.dtd\"><update><rm stage=\"pre\"/></update>";
		assertThrows(IOException.class, () -> ActionUtils.getInstance().parseActions(new ByteArrayInputStream(unknown.getBytes())));
	}

	@Test
	void dialectRules() {
		Config.HIBERNATE_DIALECT = "org.hibernate.dialect.PostgreSQLDialect";
		assertTrue(ActionUtils.evalDialect("generic"));
		assertTrue(ActionUtils.evalDialect("postgresql"));
		assertFalse(ActionUtils.evalDialect("oracle"));
		// With PostgreSQL, a generic query keeps true, because only Oracle and SQL Server get 1
		// and 0.
		assertEquals("UPDATE T SET A = true", ActionUtils.translateQuery("UPDATE T SET A = true", "generic"));

		Config.HIBERNATE_DIALECT = "oracle";
		assertTrue(ActionUtils.evalDialect("oracle"));
		// Matching is by whole word and case-insensitive, so both TRUE and false are replaced. A
		// query for the oracle dialect itself is left as written.
		assertEquals("UPDATE T SET A = 1 WHERE B = 0", ActionUtils.translateQuery("UPDATE T SET A = TRUE WHERE B = false", "generic"));
		assertEquals("UPDATE T SET A = true", ActionUtils.translateQuery("UPDATE T SET A = true", "oracle"));
	}
}
