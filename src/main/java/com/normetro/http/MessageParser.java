package com.normetro.http;

import com.normetro.http.address.URIImpl;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.impl.RequestLine;
import com.normetro.rtsp.parser.ParserFactory;
import com.normetro.rtsp.parser.RequestLineParser;
import com.normetro.rtsp.parser.StatusLineParser;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses HTTP messages from a stream, with the header parsers of RTSP.
 */
public class MessageParser {

	private int m_consumed;

	/**
	 * @return the characters of the last parseStream input taken by complete messages
	 */
	public int getCharsConsumed() {
		return m_consumed;
	}

	/**
	 * Parse the messages at the start of data.
	 *
	 * @param data the text received
	 * @param headersOnly true: one message that ends at the end of its headers, whatever its
	 *        Content-Length says, since a tunnel's stream follows; false: every complete message
	 *        with its body
	 * @return the messages, or null when none is complete
	 */
	public List<Message> parseStream(String data, boolean headersOnly) throws ParseException {
		m_consumed = 0;
		List<Message> messages = new LinkedList<Message>();
		while (true) {
			int start = m_consumed;
			while (start < data.length() && Character.isWhitespace(data.charAt(start)))
				start++;
			int end = data.indexOf("\r\n\r\n", start);
			if (end < 0)
				break;
			String[] lines = data.substring(start, end).split("\r\n");
			Message message;
			if (lines[0].startsWith("HTTP/")) {
				message = new Response();
				((Response) message).setStatusLine(new StatusLineParser(lines[0]).parse());
			} else {
				RequestLine line = new RequestLineParser(lines[0]).parse();
				Request request = new Request();
				request.setMethod(line.getMethod());
				try {
					request.setRequestURI(new URIImpl(line.getURI().toString()));
				}
				catch (URISyntaxException e) {
					throw new ParseException(e.getMessage(), 0);
				}
				request.setHTTPVersion(line.getVersion());
				message = request;
			}
			for (int i = 1; i < lines.length; i++)
				message.addHeader(ParserFactory.createParser(lines[i]).parse());
			end += 4;
			if (headersOnly) {
				m_consumed = end;
				messages.add(message);
				break;
			}
			ContentLengthHeader length = message.getContentLength();
			if (length != null && length.getContentLength() > 0) {
				if (end + length.getContentLength() > data.length())
					break;
				message.setMessageContent(data.substring(end, end + length.getContentLength()));
				end += length.getContentLength();
			}
			m_consumed = end;
			messages.add(message);
		}
		return messages.isEmpty() ? null : messages;
	}
}
