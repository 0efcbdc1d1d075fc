/*
 * Splits a request line on runs of white space into exactly three parts and builds a RequestLine,
 * turning URI errors into ParseException.
 */
package com.normetro.rtsp.parser;

import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.impl.RequestLine;

import java.net.URISyntaxException;
import java.text.ParseException;

/**
 * Parses "METHOD uri VERSION".
 */
public class RequestLineParser {

	private String m_line;

	public RequestLineParser(String line) {
		m_line = line;
	}

	public RequestLine parse() throws ParseException {
		String[] parts = m_line.trim().split("\\s+");
		// A missing version or an extra word, as in "PLAY x" or "PLAY x y RTSP/1.0", fails here.
		if (parts.length != 3)
			throw new ParseException("Bad request line: " + m_line.trim(), 0);
		try {
			return new RequestLine(parts[0], new URIImpl(parts[1]), parts[2]);
		}
		catch (URISyntaxException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}
}
