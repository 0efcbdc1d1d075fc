/*
 * Builds an HTTPS connection from a URL, request method and headers gathered through chained
 * setters, then opens it with a TLS socket factory. setUrl and setMethod must be called before
 * open; open applies the timeouts and headers, keeps the connection so disconnect can close it,
 * and returns it without connecting.
 */
package com.elnotra.module.vpm.utils;

import android.content.Context;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsClient {

	private static final String tag = "IcHttpsClient";
	private HttpsURLConnection connection;
	/** connect timeout, value is milliseconds, default 15 second  */
	private static int connectTimeout = 15000;
	private static final int readTimeout = 60000;
	private Map<String, String> headers = new HashMap<String, String>();
	private String url;
	private String method;
	private Context context;

	public HttpsClient(Context context) {
		this.context = context.getApplicationContext();
	}

	private SSLContext createSslContext() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments make the context use the platform's default key managers, trust
			// managers and random source.
			sslContext.init(null, null, null);
			return sslContext;
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
	}

	public HttpsClient setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public HttpsClient putHeader(String key, String value) {
		headers.put(key, value);
		return this;
	}
	
	public HttpsURLConnection open() {

		try {
			// The cast fails for a non-HTTPS URL; that and any other exception in this block are
			// printed and turn into a null return.
			connection = (HttpsURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setDoInput(true);
			if (!"GET".equalsIgnoreCase(method)) {
				connection.setDoOutput(true);
			}
			connection.setConnectTimeout(connectTimeout);
			connection.setReadTimeout(readTimeout);
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				connection.setRequestProperty(entry.getKey(), entry.getValue());
			}

			connection.setSSLSocketFactory(createSslContext().getSocketFactory());
			return connection;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * connectTimeout is static, so this changes the connect timeout of every HttpsClient opened
	 * afterwards, not just this one.
	 */
	public void setConnectTimeout(int timeout){
		connectTimeout = timeout;
	}
	
	public HttpsClient setMethod(String method) {
		this.method = method;
		return this;
	}

	public void disconnect() {
		try {
			if (connection != null) {
				connection.disconnect();
			}
		} catch (Exception e) {
		}
	}
}
