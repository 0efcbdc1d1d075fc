/*
 * Turns one name/value pair, already split by ParserFactory, into a header object. The name is
 * matched case-insensitively, but plain headers keep the original spelling.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.impl.ContentLengthHeaderImpl;
import com.normetro.rtsp.header.impl.HeaderImpl;
import com.normetro.rtsp.header.impl.SessionHeaderImpl;
import com.normetro.rtsp.header.impl.TransportHeaderImpl;

import java.text.ParseException;

/**
 * Parses one header: Content-Length, Session and Transport get their types, any other name
 * becomes a plain header.
 */
public class HeaderParser {

	private String m_name;
	private String m_value;

	HeaderParser(String name, String value) {
		m_name = name;
		m_value = value;
	}

	public Header parse() throws ParseException {
		String name = m_name.toLowerCase();
		if (name.equals("content-length")) {
			try {
				// Values from ParserFactory arrive trimmed; a value that is not a number, such as
				// "12a", becomes a ParseException at offset 0.
				return new ContentLengthHeaderImpl(Integer.parseInt(m_value));
			}
			catch (NumberFormatException e) {
				throw new ParseException("Bad Content-Length: " + m_value, 0);
			}
		}
		if (name.equals("session"))
			return new SessionHeaderImpl(m_value);
		if (name.equals("transport"))
			return new TransportHeaderImpl(m_value);
		// Plain HeaderImpl objects are the ones that Message.addHeader gathers into one list per
		// name.
		return new HeaderImpl(m_name, m_value);
	}
}
