package com.normetro.rtsp.header;

/**
 * Transport: protocol/profile[/lower];cast;name=value...
 */
public interface TransportHeader extends Header {

	/** Sets or replaces the parameter name=value */
	void setParameter(String name, String value);

	/** The value of parameter name, or null when it is absent */
	String getParameter(String name);
}
