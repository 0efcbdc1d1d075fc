package com.normetro.mimemessage.sdp.fields;

/**
 * One "x=value" line of a session description.
 */
public class SDPField {

	private String m_type;
	protected String m_value;

	public SDPField(String type, String value) {
		m_type = type;
		m_value = value;
	}

	/**
	 * @return the field of the line (m= and a= get their own types), or null for no field
	 */
	public static SDPField parse(String line) {
		if (line.length() < 2 || line.charAt(1) != '=')
			return null;
		String type = line.substring(0, 1);
		String value = line.substring(2);
		if (type.equals("m"))
			return new MediaDescriptionField(value);
		if (type.equals("a"))
			return new AttributeField(value);
		return new SDPField(type, value);
	}

	public String getType() {
		return m_type;
	}

	public String encode() {
		return m_type + "=" + m_value;
	}
}
