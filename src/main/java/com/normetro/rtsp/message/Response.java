/*
 * Response whose first line and status come from its StatusLine, so setStatusLine must be called
 * before encoding or reading the code.
 */
package com.normetro.rtsp.message;

import com.normetro.rtsp.header.impl.StatusLine;

/**
 * An RTSP/1.0 response.
 */
public class Response extends Message {

	private StatusLine m_statusLine;

	public void setStatusLine(StatusLine statusLine) {
		m_statusLine = statusLine;
	}

	public int getStatusCode() {
		return m_statusLine.getStatusCode();
	}

	public String getReasonPhrase() {
		return m_statusLine.getReasonPhrase();
	}

	@Override
	protected String getFirstLine() {
		return m_statusLine.encode();
	}
}
