package com.normetro.mimemessage.sdp.fields;

/**
 * m=media port proto fmt...
 */
public class MediaDescriptionField extends SDPField {

	public MediaDescriptionField(String value) {
		super("m", value);
	}

	/** The media type, e.g. "video" */
	public String getMedia() {
		return m_value.trim().split(" ")[0];
	}
}
