/*
 * Transport header kept as its raw text; on each call, parameters are found or replaced by
 * splitting that text on semicolons.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.TransportHeader;

public class TransportHeaderImpl extends HeaderImpl implements TransportHeader {

	/**
	 * @param value e.g. "RTP/AVP/TCP;unicast;interleaved=0-1"
	 */
	public TransportHeaderImpl(String value) {
		super("Transport", value);
	}

	@Override
	public String getParameter(String name) {
		for (String param : m_value.split(";")) {
			param = param.trim();
			// The match needs the "=", so a bare flag such as "unicast" is never returned.
			if (param.startsWith(name + "="))
				return param.substring(name.length() + 1);
		}
		return null;
	}

	@Override
	public void setParameter(String name, String value) {
		StringBuilder text = new StringBuilder();
		for (String param : m_value.split(";")) {
			if (!param.trim().startsWith(name + "="))
				text.append(param.trim()).append(';');
		}
		// The parameter always ends up last: setting interleaved=2-3 on
		// "RTP/AVP/TCP;unicast;interleaved=0-1" gives "RTP/AVP/TCP;unicast;interleaved=2-3".
		m_value = text.append(name).append('=').append(value).toString();
	}
}
