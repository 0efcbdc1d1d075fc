/*
 * Builds every header as a plain name/value HeaderImpl; the typed methods only fix the header
 * name, and the media-type ones join their two parts with a slash, e.g. text and plain give
 * text/plain.
 */
package com.normetro.http.header;

import com.normetro.rtsp.header.impl.HeaderImpl;

/**
 * Creates HTTP headers.
 */
public class HeaderFactory {

	public Header createHeader(String name, String value) {
		return new HeaderImpl(name, value);
	}

	/** Accept: type/subType */
	public Header createAcceptHeader(String type, String subType) {
		return new HeaderImpl("Accept", type + "/" + subType);
	}

	public Header createConnectionHeader(String value) {
		return new HeaderImpl("Connection", value);
	}

	/** Content-Type: type/subType */
	public Header createContentTypeHeader(String type, String subType) {
		return new HeaderImpl("Content-Type", type + "/" + subType);
	}
}
