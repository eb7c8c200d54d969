/*
 * Builds and runs one HTTP GET with the Apache client: get creates the request, use, header and
 * charset configure it in any order, and asString executes it, so use must be called before
 * asString.
 */
package com.lansatec.lwwp;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * A GET through a given HttpClient: Http.get(url).use(client).header(name, value).charset(name)
 * .asString() returns the body decoded in that charset. A failed request or an answer that is not
 * 2xx throws.
 */
public class Http {
	private final HttpGet request;
	private HttpClient client;
	private String charset = "UTF-8";

	private Http(String url) {
		// Spaces, as in a DeviantArt "popular in:" query, are not legal in a URI.
		request = new HttpGet(url.replace(" ", "%20"));
	}

	public static Http get(String url) {
		return new Http(url);
	}

	public Http use(HttpClient client) {
		this.client = client;
		return this;
	}

	public Http header(String name, String value) {
		request.addHeader(name, value);
		return this;
	}

	public Http charset(String charset) {
		this.charset = charset;
		return this;
	}

	public String asString() throws IOException {
		HttpResponse response = client.execute(request);
		// The body is read before the status check, so the entity is consumed even when the answer
		// then throws; an answer without an entity counts as an empty body.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), charset);
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300)
			throw new IOException("HTTP " + status + " for " + request.getURI());
		return body;
	}
}
