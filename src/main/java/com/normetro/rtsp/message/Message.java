package com.normetro.rtsp.message;

import com.normetro.mimemessage.SDPMessage;
import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.ContentLengthHeaderImpl;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.header.impl.HeaderImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * An RTSP message: the first line, the headers and an optional body. The HTTP messages extend it.
 */
public abstract class Message {

	private List<Header> m_headers = new ArrayList<Header>();
	private String m_content;
	private Object m_mimeContent;

	/** The request or status line, without its CRLF */
	protected abstract String getFirstLine();

	/**
	 * Add a header. Headers without a type of their own are kept by name in one
	 * ExtensionHeaderList. A null header is ignored.
	 */
	public void addHeader(Header header) {
		if (header == null)
			return;
		if (header.getClass() == HeaderImpl.class) {
			Header list = getHeader(header.getName());
			if (list instanceof ExtensionHeaderList) {
				((ExtensionHeaderList) list).add((ExtensionHeader) header);
				return;
			}
			// The HTTP list is also an RTSP one, so one kind serves both message families.
			header = new com.normetro.http.header.impl.ExtensionHeaderList((ExtensionHeader) header);
		}
		m_headers.add(header);
	}

	public void addHeader(String name, String value) {
		addHeader(new HeaderImpl(name, value));
	}

	/**
	 * @return the header of that name (any case), or null
	 */
	public Header getHeader(String name) {
		for (Header header : m_headers) {
			if (header.getName().equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	public ContentLengthHeader getContentLength() {
		Header header = getHeader("Content-Length");
		return header instanceof ContentLengthHeader ? (ContentLengthHeader) header : null;
	}

	/**
	 * Set the body and its Content-Length. A body of Content-Type application/sdp is also parsed
	 * into an SDPMessage.
	 */
	public void setMessageContent(String content) {
		m_headers.remove(getHeader("Content-Length"));
		m_headers.add(new ContentLengthHeaderImpl(content.length()));
		m_content = content;
		Header type = getHeader("Content-Type");
		if (type instanceof ExtensionHeaderList
				&& ((ExtensionHeaderList) type).getFirst().getValue().trim().startsWith("application/sdp"))
			m_mimeContent = new SDPMessage(content);
		else
			m_mimeContent = content;
	}

	public String getMessageContent() {
		return m_content;
	}

	/**
	 * @return the parsed body: an SDPMessage for SDP, otherwise the text; null without a body
	 */
	public Object getMIMEContent() {
		return m_mimeContent;
	}

	public String encode() {
		StringBuilder text = new StringBuilder(getFirstLine()).append("\r\n");
		for (Header header : m_headers)
			text.append(header.encode());
		text.append("\r\n");
		if (m_content != null)
			text.append(m_content);
		return text.toString();
	}
}
