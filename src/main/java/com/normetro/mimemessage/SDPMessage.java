package com.normetro.mimemessage;

import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import java.util.ArrayList;
import java.util.List;

/**
 * A session description (RFC 4566) split into its media descriptions: each begins at an m= line
 * and holds the fields up to the next one. Lines that are no field are skipped.
 */
public class SDPMessage {

	private List<MediaDescription> m_mediaDescriptions = new ArrayList<MediaDescription>();

	public SDPMessage(String text) {
		MediaDescription media = null;
		for (String line : text.split("\r?\n")) {
			SDPField field = SDPField.parse(line.trim());
			if (field instanceof MediaDescriptionField) {
				media = new MediaDescription();
				m_mediaDescriptions.add(media);
			}
			if (field != null && media != null)
				media.m_fields.add(field);
		}
	}

	public List<MediaDescription> getMediaDescriptions() {
		return m_mediaDescriptions;
	}

	/**
	 * One media section: its m= line and the fields that follow it.
	 */
	public static class MediaDescription {

		private List<SDPField> m_fields = new ArrayList<SDPField>();

		/** The fields of one type, e.g. "a", in order */
		public List<SDPField> getFields(String type) {
			List<SDPField> fields = new ArrayList<SDPField>();
			for (SDPField field : m_fields) {
				if (field.getType().equals(type))
					fields.add(field);
			}
			return fields;
		}
	}
}
