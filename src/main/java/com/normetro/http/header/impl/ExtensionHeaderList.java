package com.normetro.http.header.impl;

import com.normetro.http.header.Header;
import com.normetro.rtsp.header.ExtensionHeader;

/**
 * The headers of one name without a type of their own; the list of RTSP messages as well.
 */
public class ExtensionHeaderList extends com.normetro.rtsp.header.impl.ExtensionHeaderList implements Header {

	public ExtensionHeaderList(ExtensionHeader first) {
		super(first);
	}
}
