/*
 * Stand-in for the Dropbox API server, which can't be had here: answers the SDK's
 * requests in-process from the local folder that the system property dropbox.root
 * names, as the account's Dropbox. It serves a path's metadata (with its contents when
 * listed), a file's bytes (with the X-Dropbox-Metadata header), the account info, and
 * Dropbox's 404 error for a path that does not exist; the SDK parses the answers.
 */
package com.dropbox.client2.android;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Answers Dropbox SDK requests in-process from the folder named by the dropbox.root property, with
 * no network: execute splits the URI path, and entry and answer build the JSON for metadata, file
 * bytes, account info and 404 errors.
 */
@SuppressWarnings("unchecked")
public class LocalDropboxServer implements HttpClient {
	private final HttpParams _params = new BasicHttpParams();

	public HttpParams getParams() {
		return _params;
	}

	/**
	 * Answers /1/account/info, /1/metadata/&lt;root&gt;/&lt;path&gt; and /1/files/&lt;root&gt;/&lt;path&gt;
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		File root = new File(System.getProperty("dropbox.root"));
		// The root segment in parts[3] is ignored, so /1/metadata/sandbox/a and
		// /1/metadata/dropbox/a both resolve to root/a.
		String[] parts = request.getURI().getPath().split("/", 5);
		if (parts[2].equals("account")) {
			JSONObject account = new JSONObject();
			account.put("display_name", root.getName());
			account.put("quota_info", new JSONObject());
			return answer(200, "OK", account);
		}
		String path = "/" + (parts.length > 4 ? parts[4] : "");
		File file = new File(root, path);
		if (!file.exists()) {
			JSONObject error = new JSONObject();
			error.put("error", "Path '" + path + "' not found");
			return answer(404, "Not Found", error);
		}
		JSONObject entry = entry(file, path);
		if (parts[2].equals("files")) {
			HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
			response.setEntity(new FileEntity(file, "application/octet-stream"));
			response.addHeader("X-Dropbox-Metadata", entry.toJSONString());
			return response;
		}
		if (file.isDirectory() && request.getURI().getQuery().contains("list=true")) {
			JSONArray contents = new JSONArray();
			for (File child : file.listFiles()) {
				contents.add(entry(child, (path.endsWith("/") ? path : path + "/") + child.getName()));
			}
			entry.put("contents", contents);
		}
		return answer(200, "OK", entry);
	}

	private static JSONObject entry(File file, String path) {
		JSONObject entry = new JSONObject();
		entry.put("path", path);
		entry.put("is_dir", file.isDirectory());
		entry.put("bytes", file.isDirectory() ? 0L : file.length());
		return entry;
	}

	private static HttpResponse answer(int status, String reason, JSONObject body) throws IOException {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, reason);
		response.setEntity(new StringEntity(body.toJSONString(), "UTF-8"));
		return response;
	}

	// The SDK calls none of these
	public ClientConnectionManager getConnectionManager() {
		throw new UnsupportedOperationException();
	}

	public HttpResponse execute(HttpUriRequest request, HttpContext context) {
		throw new UnsupportedOperationException();
	}

	public HttpResponse execute(HttpHost target, HttpRequest request) {
		throw new UnsupportedOperationException();
	}

	public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) {
		throw new UnsupportedOperationException();
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler) {
		throw new UnsupportedOperationException();
	}

	public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> handler, HttpContext context) {
		throw new UnsupportedOperationException();
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler) {
		throw new UnsupportedOperationException();
	}

	public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> handler,
			HttpContext context) {
		throw new UnsupportedOperationException();
	}
}
