package com.normetro.rtsp.parser;

import java.text.ParseException;

/**
 * Picks the parser of one header line.
 */
public class ParserFactory {

	/**
	 * @param line "Name: value", with or without its CRLF
	 * @throws ParseException when the line is no header
	 */
	public static HeaderParser createParser(String line) throws ParseException {
		int colon = line.indexOf(':');
		if (colon <= 0)
			throw new ParseException("Not a header: " + line.trim(), 0);
		return new HeaderParser(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
	}
}
