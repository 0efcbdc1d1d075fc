/*
 * Session header that keeps its raw "id;timeout=n" text and reads the id and timeout back out of
 * it on each call.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.SessionHeader;

public class SessionHeaderImpl extends HeaderImpl implements SessionHeader {

	/**
	 * @param value "id" or "id;timeout=n"
	 */
	public SessionHeaderImpl(String value) {
		super("Session", value);
	}

	@Override
	public String getSessionId() {
		return m_value.split(";")[0].trim();
	}

	@Override
	public int getTimeout() {
		for (String param : m_value.split(";")) {
			param = param.trim();
			// For "ab12;timeout=60" this returns 60; a timeout that is not a number throws
			// NumberFormatException.
			if (param.startsWith("timeout="))
				return Integer.parseInt(param.substring(8).trim());
		}
		return -1;
	}
}
