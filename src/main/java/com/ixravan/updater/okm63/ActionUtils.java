/*
 * Sends SQL, HQL and BSH text to the repository REST service and turns the JSON replies into
 * strings. Each execute method writes the text to a temp file, posts it as a multipart form part
 * with Basic auth, parses the body with Jackson, and deletes the file in a finally block. The
 * endpoint base is one static field shared by every instance: setTomcatUrl rewrites it, and until
 * then calls go to localhost:8080. On failure, executeSQL logs and returns null, while executeHQL
 * and executeBSH throw IOException.
 */
package com.ixravan.updater.okm63;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixravan.updater.bean.rest.HqlQueryResults;
import com.ixravan.updater.bean.rest.ScriptExecutionResult;
import com.ixravan.updater.bean.rest.SqlQueryResults;
import com.ixravan.updater.util.Console;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Credentials;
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
	 * The query or script is sent as raw bytes rather than as a text type.
	 */
	private static final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");
	/**
	 * Static and non-final, so setTomcatUrl on any instance changes the target for all of them.
	 */
	private static String REST_ENDPOINT = "http://localhost:8080/IxraVan/services/rest";
	
	/**
	 * Posts the query to executeSqlQuery and returns String.valueOf of the parsed results, so a
	 * null results list yields the text "null". A non-success status or a missing body is logged
	 * and printed in red, and null is returned instead of throwing, so callers must check for
	 * null.
	 */
	@Override
	public String executeSQL(String user, String password, String query) throws IOException {
		log.debug("executeSQL({}, ****, {})", user, query);
		// The temp file exists only for the upload. The finally block below removes it even when
		// the call or the parsing throws.
		File file = File.createTempFile("upd", ".sql");
		FileUtils.writeStringToFile(file, query, StandardCharsets.UTF_8);
		OkHttpClient client = new OkHttpClient();
		ObjectMapper objectMapper = new ObjectMapper();
		RequestBody fileBody = RequestBody.create(file, MEDIA_TYPE);
		// The form part name "query" is what the endpoint reads. The part's filename is the temp
		// file's generated name.
		MultipartBody requestBody = new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("query", file.getName(), fileBody)
			.build();
		// Credentials.basic encodes user:password into the Basic Authorization header sent with
		// every call.
		Request request = new Request.Builder()
			.addHeader("Authorization", Credentials.basic(user, password))
			.url(REST_ENDPOINT+"/repository/executeSqlQuery")
			.post(requestBody)
			.build();
		
		try {
			// Try-with-resources closes the response, and with it the body stream that string()
			// reads once.
			try (Response response = client.newCall(request).execute()) {
				if (response.isSuccessful()) { 
					ResponseBody respBody = response.body();
					
					if (respBody != null) {
						String respBodyStr = respBody.string();
						SqlQueryResults res = objectMapper.readValue(respBodyStr, SqlQueryResults.class);
						return String.valueOf(res.getResults());
					} else {
						log.error("SQL - Null response body: {}", response.message());
						Console.printlnLog("SQL - Null response body: " + query, Ansi.Color.RED);
						Console.reset();
						return null;
					}
				} else {
					log.error("SQL - Error when executing: {}", query);
					log.error("SQL - Error: {}", response.message());
					Console.printlnLog("SQL error: " + query, Ansi.Color.RED);
					Console.reset();
					return null;
				}
			} 
		} finally {
			// A failed delete is only logged and does not change the result.
			if (!file.delete())
				log.warn("File cannot be deleted: {}", file);		
		}	
	}

	/**
	 * Same flow as executeSQL but against executeHqlQuery, parsing HqlQueryResults. A missing body
	 * or a non-success status throws IOException carrying the response message.
	 */
	@Override
	public String executeHQL(String user, String password, String query) throws IOException {
		log.debug("executeHQL({}, ****, {})", user, query);
		File file = File.createTempFile("upd", ".hql");
		FileUtils.writeStringToFile(file, query, StandardCharsets.UTF_8);
		OkHttpClient client = new OkHttpClient();
		ObjectMapper objectMapper = new ObjectMapper();
		RequestBody fileBody = RequestBody.create(file, MEDIA_TYPE);
		MultipartBody requestBody = new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("query", file.getName(), fileBody)
			.build();
		Request request = new Request.Builder()
			.addHeader("Authorization", Credentials.basic(user, password))
			.url(REST_ENDPOINT+"/repository/executeHqlQuery")
			.post(requestBody)
			.build();
		
		try {
			try (Response response = client.newCall(request).execute()) {
				if (response.isSuccessful()) { 
					ResponseBody respBody = response.body();
					
					if (respBody != null) {
						String respBodyStr = respBody.string();
						HqlQueryResults res = objectMapper.readValue(respBodyStr, HqlQueryResults.class);
						return String.valueOf(res.getResults());
					} else {
						log.error("HQL - Null response body: {}", response.message());
						throw new IOException("HQL - Null response body: " + response.message());
					}
				} else {
					log.error("HQL - Error when executing: {}", query);
					log.error("HQL - Error: {}", response.message());
					throw new IOException("HQL error: " + response.message());
				}
			} 
		} finally {
			if (!file.delete())
				log.warn("File cannot be deleted: {}", file);		
		}	
	}
	
	/**
	 * Uses the form part "script" and the executeScript endpoint. It returns the script's stdout
	 * from ScriptExecutionResult, not a results list, and throws IOException on a missing body or
	 * a non-success status.
	 */
	@Override
	public String executeBSH(String user, String password, String script) throws IOException {
		log.debug("executeBSH({}, ****, {})", user, script);
		File file = File.createTempFile("upd", ".bsh");
		FileUtils.writeStringToFile(file, script, StandardCharsets.UTF_8);
		OkHttpClient client = new OkHttpClient();
		ObjectMapper objectMapper = new ObjectMapper();
		RequestBody fileBody = RequestBody.create(file, MEDIA_TYPE);
		MultipartBody requestBody = new MultipartBody.Builder()
			.setType(MultipartBody.FORM)
			.addFormDataPart("script", file.getName(), fileBody)
			.build();
		Request request = new Request.Builder()
			.addHeader("Authorization", Credentials.basic(user, password))
			.url(REST_ENDPOINT+"/repository/executeScript")
			.post(requestBody)
			.build();
		
		try {
			try (Response response = client.newCall(request).execute()) {
				if (response.isSuccessful()) { 
					ResponseBody respBody = response.body();
					
					if (respBody != null) {
						String respBodyStr = respBody.string();
						ScriptExecutionResult res = objectMapper.readValue(respBodyStr, ScriptExecutionResult.class);
						return res.getStdout();
					} else {
						log.error("BSH - Null response body: {}", response.message());
						throw new IOException("BSH - Null response body: " + response.message());
					}
				} else {
					log.error("BSH - Error when executing: {}", script);
					log.error("BSH - Error: {}", response.message());
					throw new IOException("BSH error: " + response.message());
				}
			}
		} finally {
			if (!file.delete())
				log.warn("File cannot be deleted: {}", file);		
		}	
	}

	/**
	 * Helper method to get the repository unique ID
	 */
	@Override
	public String getRepositoryId(String user, String password) throws IOException {
		// The script prints the UUID, so it reaches the stdout that executeBSH returns.
		String bsh = "print(com.ixravan.api.OKMRepository.getInstance().getRepositoryUuid(null))";
		// trim strips surrounding whitespace, such as a line break printed with the ID.
		return executeBSH(user, password, bsh).trim();
	}
	
	@Override
	public void setTomcatUrl(String tomcatUrl) {
		REST_ENDPOINT = tomcatUrl+"/IxraVan/services/rest";
	}

	@Override
	public String getRestEndPoint() {
		return REST_ENDPOINT;
	}
}
