/*
 * Holds the three parts of a request line, which getFirstLine joins with single spaces, e.g.
 * method GET and the default version give "GET <uri> HTTP/1.1".
 */
package com.normetro.http.message;

import com.normetro.http.address.URIImpl;

/**
 * An HTTP request.
 */
public class Request extends Message {

	private String m_method;
	private URIImpl m_uri;
	/**
	 * Used until setHTTPVersion is called; MessageParser always replaces it with the parsed
	 * version.
	 */
	private String m_version = "HTTP/1.1";

	public String getMethod() {
		return m_method;
	}

	public void setMethod(String method) {
		m_method = method;
	}

	public void setRequestURI(URIImpl uri) {
		m_uri = uri;
	}

	/** e.g. "HTTP/1.0" */
	public void setHTTPVersion(String version) {
		m_version = version;
	}

	public String getHTTPVersion() {
		return m_version;
	}

	@Override
	protected String getFirstLine() {
		return m_method + " " + m_uri + " " + m_version;
	}
}
