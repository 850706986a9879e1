/*
 * Runs SQL, HQL and script calls and reads the repository UUID through a server's REST API,
 * overriding the updater's shared action helpers. Every public call first logs in through login
 * and sends the returned Authorization header value on its follow-up request. The query and script
 * calls write their text to a temporary file, upload it as a multipart form part, parse the JSON
 * reply with Jackson, and delete the file afterwards. All requests read the static REST_ENDPOINT,
 * so setTomcatUrl must run before the other calls to reach a server other than the localhost
 * default.
 */
package com.ixravan.updater.okm70;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixravan.updater.bean.rest.Auth;
import com.ixravan.updater.bean.rest.HqlQueryResults;
import com.ixravan.updater.bean.rest.ScriptExecutionResult;
import com.ixravan.updater.bean.rest.SqlQueryResults;
import com.ixravan.updater.util.Console;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.fusesource.jansi.Ansi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActionUtils extends com.ixravan.updater.util.ActionUtils {
	private static final Logger log = LoggerFactory.getLogger(ActionUtils.class);
	/**
	 * Marks each uploaded temp file as binary content, so the server receives a file part rather
	 * than a plain text field.
	 */
	private static final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");
	/**
	 * Static and mutable: every instance shares this one value, setTomcatUrl overwrites it, and
	 * each request built below reads it at call time.
	 */
	private static String REST_ENDPOINT = "http://localhost:8080/ixravan/rest";

	@Override
	public String executeSQL(String user, String password, String query) throws IOException {
		log.debug("executeSQL({}, ****, {})", user, query);
		// Each call logs in anew, because no token is cached between calls.
		String token = login(user, password);
		OkHttpClient client = new OkHttpClient();
		ObjectMapper objectMapper = new ObjectMapper();
		// The query text is sent as an uploaded file rather than as a form field; the temp file
		// lands in the default temp directory.
		File file = File.createTempFile("upd", ".sql");
		FileUtils.writeStringToFile(file, query, StandardCharsets.UTF_8);
		RequestBody fileBody = RequestBody.create(file, MEDIA_TYPE);

		MultipartBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("query", file.getName(), fileBody)
				.build();

		Request request = new Request.Builder()
				.header("Authorization", token)
				.url(REST_ENDPOINT + "/repository/sql")
				.post(requestBody)
				.build();

		// The outer try deletes the temp file after the response has closed, whether the method
		// returns, throws, or falls through to the end.
		try {
			try (Response resp = client.newCall(request).execute()) {
				if (resp.isSuccessful()) {
					ResponseBody respBody = resp.body();

					if (respBody != null) {
						String respBodyStr = respBody.string();
						SqlQueryResults res = objectMapper.readValue(respBodyStr, SqlQueryResults.class);
						// String.valueOf yields "null" instead of throwing if Jackson maps a JSON
						// null body to a null object.
						return String.valueOf(res);
					} else {
						log.error("SQL - Null response body: {}", resp.message());
						throw new IOException("SQL - Null response body: " + resp.message());
					}
				} else {
					// On a non-2xx status the SQL path logs the error and prints the query in red,
					// then falls through to return null rather than throwing; callers must
					// therefore handle a null result.
					log.error("SQL - Error when executing: {}", query);
					log.error("SQL - Error: {}", resp.message());
					Console.printlnLog("SQL error: " + query, Ansi.Color.RED);
					Console.reset();
				}
			}
		} finally {
			if (!file.delete()) log.warn("File cannot be deleted: {}", file);
		}

		return null;
	}

	@Override
	public String executeHQL(String user, String password, String query) throws IOException {
		log.debug("executeHQL({}, ****, {})", user, query);
		String token = login(user, password);
		OkHttpClient client = new OkHttpClient();
		ObjectMapper objectMapper = new ObjectMapper();
		File file = File.createTempFile("upd", ".hql");
		FileUtils.writeStringToFile(file, query, StandardCharsets.UTF_8);
		RequestBody fileBody = RequestBody.create(file, MEDIA_TYPE);

		MultipartBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("query", file.getName(), fileBody)
				.build();

		Request request = new Request.Builder()
				.header("Authorization", token)
				.url(REST_ENDPOINT + "/repository/hql")
				.post(requestBody)
				.build();

		try {
			try (Response resp = client.newCall(request).execute()) {
				if (resp.isSuccessful()) {
					ResponseBody respBody = resp.body();
					if (respBody != null) {
						String respBodyStr = respBody.string();
						HqlQueryResults res = objectMapper.readValue(respBodyStr, HqlQueryResults.class);
						// Only the string form of the results field is returned, not the whole
						// response object.
						return String.valueOf(res.getResults());
					} else {
						log.error("HQL - Null response body: {}", resp.message());
						throw new IOException("HQL - Null response body: " + resp.message());
					}
				} else {
					log.error("HQL - Error when executing: {}", query);
					// The HQL path reports the numeric HTTP status, for example 500, where the
					// other paths report the reason phrase.
					log.error("HQL - Error: {}", resp.code());
					throw new IOException("HQL error: " + resp.code());
				}
			}
		} finally {
			if (!file.delete()) log.warn("File cannot be deleted: {}", file);
		}
	}

	@Override
	public String executeBSH(String user, String password, String script) throws IOException {
		log.debug("executeBSH({}, ****, {})", user, script);
		String token = login(user, password);
		OkHttpClient client = new OkHttpClient();
		ObjectMapper objectMapper = new ObjectMapper();
		File file = File.createTempFile("upd", ".bsh");
		FileUtils.writeStringToFile(file, script, StandardCharsets.UTF_8);
		RequestBody fileBody = RequestBody.create(file, MEDIA_TYPE);

		MultipartBody requestBody = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("script", file.getName(), fileBody)
				.build();

		Request request = new Request.Builder()
				.header("Authorization", token)
				.url(REST_ENDPOINT + "/repository/script")
				.post(requestBody)
				.build();

		try {
			try (Response resp = client.newCall(request).execute()) {
				if (resp.isSuccessful()) {
					ResponseBody respBody = resp.body();
					if (respBody != null) {
						String respBodyStr = respBody.string();
						ScriptExecutionResult res = objectMapper.readValue(respBodyStr, ScriptExecutionResult.class);
						// Only the script's standard output is returned; the other fields of the
						// result are dropped.
						return res.getStdout();
					} else {
						log.error("BSH - Null response body: {}", resp.message());
						throw new IOException("BSH - Null response body: " + resp.message());
					}
				} else {
					log.error("BSH - Error when executing: {}", script);
					log.error("BSH - Error: {}", resp.message());
					throw new IOException("BSH error: " + resp.message());
				}
			}
		} finally {
			if (!file.delete()) log.warn("File cannot be deleted: {}", file);
		}
	}

	@Override
	public String getRepositoryId(String user, String password) throws IOException {
		log.debug("getRepositoryId({}, ****)", user);
		String token = login(user, password);
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder()
				.header("Authorization", token)
				.url(REST_ENDPOINT + "/repository/configuration/uuid")
				.get()
				.build();

		try (Response resp = client.newCall(request).execute()) {
			if (resp.isSuccessful()) {
				ResponseBody respBody = resp.body();
				if (respBody != null) {
					String respBodyStr = respBody.string();
					// The body is trimmed so that a trailing newline does not become part of the
					// id.
					return respBodyStr.trim();
				} else {
					log.error("Null response body: {}", resp.message());
					throw new IOException("Null response body: " + resp.message());
				}
			} else {
				log.error("RepositoryId error: {}", resp.message());
				throw new IOException("RepositoryId error: " + resp.message());
			}
		}
	}

	@Override
	public void setTomcatUrl(String tomcatUrl) {
		// The context path is appended verbatim, so tomcatUrl should hold the scheme, host and
		// port with no trailing slash; a trailing slash would produce a double slash in every URL.
		REST_ENDPOINT = tomcatUrl + "/ixravan/rest";
	}

	@Override
	public String getRestEndPoint() {
		return REST_ENDPOINT;
	}

	/**
	 * Login REST API.
	 */
	private String login(String username, String password) throws IOException {
		// Posts the credentials as JSON and returns the Authorization response header unchanged,
		// ignoring the body. Any non-2xx status raises an IOException, which aborts the calling
		// operation before its own request is sent.
		log.debug("login({}, ****)", username);
		Auth auth = new Auth(username, password);
		OkHttpClient client = new OkHttpClient();
		ObjectMapper objectMapper = new ObjectMapper();
		RequestBody requestBody = RequestBody.create(objectMapper.writeValueAsString(auth), MediaType.parse("application/json"));
		Request request = new Request.Builder()
				.url(REST_ENDPOINT + "/auth/login")
				.post(requestBody)
				.build();

		try (Response resp = client.newCall(request).execute()) {
			if (resp.isSuccessful()) {
				return resp.header("Authorization");
			} else {
				log.error("Authentication error: {}", resp.message());
				throw new IOException("Authentication error: " + resp.message());
			}
		}
	}
}
