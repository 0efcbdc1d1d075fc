package com.normetro.rtsp.header.impl;

/**
 * A header as a name and its text. It serves RTSP and HTTP messages alike; the typed headers
 * extend it and read their fields from the text.
 */
public class HeaderImpl implements com.normetro.http.header.ExtensionHeader {

	private String m_name;
	protected String m_value;

	public HeaderImpl(String name, String value) {
		m_name = name;
		m_value = value;
	}

	@Override
	public String getName() {
		return m_name;
	}

	@Override
	public String getValue() {
		return m_value;
	}

	@Override
	public String encode() {
		return m_name + ": " + m_value + "\r\n";
	}
}
