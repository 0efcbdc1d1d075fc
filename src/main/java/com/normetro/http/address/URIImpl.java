package com.normetro.http.address;

import java.net.URISyntaxException;

/**
 * The URI of an HTTP request line.
 */
public class URIImpl extends com.normetro.rtsp.address.URIImpl {

	public URIImpl(String uri) throws URISyntaxException {
		super(uri);
	}
}
