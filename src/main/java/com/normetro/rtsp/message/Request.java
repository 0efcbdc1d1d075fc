/*
 * Request whose method and URI make up its first line; the version is always written as RTSP/1.0,
 * whatever the parsed line held.
 */
package com.normetro.rtsp.message;

import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.impl.RequestLine;

/**
 * An RTSP/1.0 request.
 */
public class Request extends Message {

	private String m_method;
	private URIImpl m_uri;

	/**
	 * Only the method and URI are copied; the line's version is dropped.
	 */
	public void setRequestLine(RequestLine line) {
		m_method = line.getMethod();
		m_uri = line.getURI();
	}

	public String getMethod() {
		return m_method;
	}

	public void setMethod(String method) {
		m_method = method;
	}

	public URIImpl getRequestURI() {
		return m_uri;
	}

	public void setRequestURI(URIImpl uri) {
		m_uri = uri;
	}

	@Override
	protected String getFirstLine() {
		return m_method + " " + m_uri + " RTSP/1.0";
	}
}
