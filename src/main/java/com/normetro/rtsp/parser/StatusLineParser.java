package com.normetro.rtsp.parser;

import com.normetro.rtsp.header.impl.StatusLine;

import java.text.ParseException;

/**
 * Parses "VERSION code reason"; the reason may hold spaces or be empty.
 */
public class StatusLineParser {

	private String m_line;

	public StatusLineParser(String line) {
		m_line = line;
	}

	public StatusLine parse() throws ParseException {
		String[] parts = m_line.trim().split(" ", 3);
		try {
			return new StatusLine(parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2].trim() : "");
		}
		catch (RuntimeException e) {
			throw new ParseException("Bad status line: " + m_line.trim(), 0);
		}
	}
}
