/*
 * Content-Length header that keeps the length both as its header text and as an int for
 * getContentLength.
 */
package com.normetro.rtsp.header.impl;

import com.normetro.rtsp.header.ContentLengthHeader;

public class ContentLengthHeaderImpl extends HeaderImpl implements ContentLengthHeader {

	private int m_length;

	public ContentLengthHeaderImpl(int length) {
		super("Content-Length", Integer.toString(length));
		m_length = length;
	}

	@Override
	public int getContentLength() {
		return m_length;
	}
}
