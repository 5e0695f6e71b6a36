/*
 * Performs HTTP GET requests against one base URL. webGet appends an optional path and the
 * parameters as a URL-encoded query, opens an HttpURLConnection with fixed timeouts, and returns
 * the whole body decoded as UTF-8. A non-2xx status or any exception gives null instead of
 * throwing.
 */
package com.rallalia.mobappcreator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plain HTTP GET against the backend: base URL + path + "?" + the URL-encoded parameters.
 */
public class WebService {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private String webServiceUrl;

	public WebService(String webServiceUrl) {
		this.webServiceUrl = webServiceUrl;
	}

	// Returns the body (UTF-8), or null on any failure
	public String webGet(String methodName, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder url = new StringBuilder(webServiceUrl);
			if (methodName != null) url.append(methodName);
			if (params != null && !params.isEmpty()) {
				url.append(url.indexOf("?") < 0 ? "?" : "&");
				boolean first = true;
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (!first) url.append("&");
					first = false;
					// A null value is sent as an empty one, 'key='.
					String value = param.getValue() != null ? param.getValue() : "";
					url.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
				}
			}

			conn = (HttpURLConnection) new URL(url.toString()).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod("GET");
			// Integer division keeps only the status class: 204 / 100 is 2 and goes on, 404 / 100
			// is 4 and returns null.
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}

			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on every path, including the early null returns.
			if (conn != null) conn.disconnect();
		}
	}
}
