package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * The headers of one name that have no type of their own, in the order received.
 */
public class ExtensionHeaderList implements Header {

	private List<ExtensionHeader> m_headers = new ArrayList<ExtensionHeader>();

	public ExtensionHeaderList(ExtensionHeader first) {
		m_headers.add(first);
	}

	public void add(ExtensionHeader header) {
		m_headers.add(header);
	}

	public ExtensionHeader getFirst() {
		return m_headers.get(0);
	}

	@Override
	public String getName() {
		return getFirst().getName();
	}

	@Override
	public String encode() {
		StringBuilder text = new StringBuilder();
		for (ExtensionHeader header : m_headers)
			text.append(header.encode());
		return text.toString();
	}
}
