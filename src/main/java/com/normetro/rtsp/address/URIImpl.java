package com.normetro.rtsp.address;

import java.net.URISyntaxException;

/**
 * The URI of a request line, kept as given.
 */
public class URIImpl {

	private String m_uri;

	/**
	 * @throws URISyntaxException when the text is empty or holds white space
	 */
	public URIImpl(String uri) throws URISyntaxException {
		if (uri == null || uri.length() == 0 || uri.matches(".*\\s.*"))
			throw new URISyntaxException(String.valueOf(uri), "Not a request URI");
		m_uri = uri;
	}

	@Override
	public String toString() {
		return m_uri;
	}
}
