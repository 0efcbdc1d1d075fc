package com.normetro.mimemessage.sdp.fields;

/**
 * a=name[:value]
 */
public class AttributeField extends SDPField {

	public AttributeField(String value) {
		super("a", value);
	}

	/** The attribute name, e.g. "rtpmap" */
	public String getAttributeField() {
		int colon = m_value.indexOf(':');
		return colon < 0 ? m_value : m_value.substring(0, colon);
	}

	/** The text after the name, e.g. "96 H264/90000"; empty for a flag */
	public Value getParsedAttributeValue() {
		int colon = m_value.indexOf(':');
		return new Value(colon < 0 ? "" : m_value.substring(colon + 1));
	}

	/**
	 * The value of an attribute.
	 */
	public static class Value {

		private String m_text;

		Value(String text) {
			m_text = text;
		}

		public String encode() {
			return m_text;
		}
	}
}
