package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.address.URIImpl;

/**
 * The first line of a request: method, URI and version.
 */
public class RequestLine {

	private String m_method;
	private URIImpl m_uri;
	private String m_version;

	public RequestLine(String method, URIImpl uri, String version) {
		m_method = method;
		m_uri = uri;
		m_version = version;
	}

	public String getMethod() {
		return m_method;
	}

	public URIImpl getURI() {
		return m_uri;
	}

	public String getVersion() {
		return m_version;
	}
}
