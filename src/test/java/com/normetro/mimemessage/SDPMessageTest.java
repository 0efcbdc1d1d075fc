/*
 * Checks that SDPMessage gives each m= line and the fields after it their own media description,
 * and that each attribute field splits into a name and a value that encodes back as written.
 */
package com.normetro.mimemessage;

import static org.junit.Assert.assertEquals;

import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;

import org.junit.Test;

import java.util.List;

/**
 * Media sections and attributes of a session description.
 */
public class SDPMessageTest {

    @Test
    public void splitsMediaSectionsAndTheirAttributes() {
        // The video m= line ends in a bare LF and is followed by a line that is no field; the
        // assertions below expect rtpmap to still become its own field and "no field" to add no
        // attribute.
        SDPMessage sdp = new SDPMessage("v=0\r\ns=cam\r\na=control:*\r\n"
                + "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:trackID=2\r\n"
                + "m=video 0 RTP/AVP 96\na=rtpmap:96 H264/90000\r\nno field\r\na=recvonly\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0I=,aM4=\r\na=control:trackID=1\r\n");
        List<SDPMessage.MediaDescription> media = sdp.getMediaDescriptions();
        assertEquals(2, media.size());
        assertEquals("audio", ((MediaDescriptionField) media.get(0).getFields("m").get(0)).getMedia());
        // Two, not three: the a=control:* before the first m= line is not counted in the audio
        // section.
        assertEquals(2, media.get(0).getFields("a").size());
        assertEquals("video", ((MediaDescriptionField) media.get(1).getFields("m").get(0)).getMedia());

        StringBuilder attributes = new StringBuilder();
        for (SDPField field : media.get(1).getFields("a")) {
            AttributeField attribute = (AttributeField) field;
            attributes.append(attribute.getAttributeField()).append('|')
                    .append(attribute.getParsedAttributeValue().encode()).append('\n');
        }
        // recvonly has no value, so its value encodes as empty, while the fmtp value comes back
        // whole with its ';', '=' and ',' characters.
        assertEquals("rtpmap|96 H264/90000\nrecvonly|\n"
                + "fmtp|96 packetization-mode=1;sprop-parameter-sets=Z0I=,aM4=\ncontrol|trackID=1\n", attributes.toString());
    }
}
