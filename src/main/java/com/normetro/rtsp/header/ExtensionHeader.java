package com.normetro.rtsp.header;

/**
 * A header without a type of its own: a name and its text.
 */
public interface ExtensionHeader extends Header {

	String getValue();
}
