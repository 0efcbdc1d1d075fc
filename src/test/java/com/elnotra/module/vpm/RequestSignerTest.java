package com.elnotra.module.vpm;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The token's signature: MD5 over the time stamp, the salt and the lowercased app and login. */
public class RequestSignerTest {

    @Test
    public void signatureDependsOnTimeAndLowercasedNames() {
        String sig = RequestSigner.sign("CamApp", "Host1", 1700000000000L);
        assertEquals("8ECB82E1A31FD81DD986AD7F255F7DCE", sig);
        assertEquals(sig, RequestSigner.sign("camapp", "HOST1", 1700000000000L));
        assertNotEquals(sig, RequestSigner.sign("CamApp", "Host1", 1700000001000L));
        assertNotEquals(sig, RequestSigner.sign("CamApp", "Host2", 1700000000000L));
    }
}
