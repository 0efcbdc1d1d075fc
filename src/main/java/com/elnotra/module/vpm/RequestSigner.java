package com.elnotra.module.vpm;

import com.elnotra.videoplayer.SignatureGenerator;

/**
 * Signs the session token: the signature part of SignatureGenerator's token, which holds the
 * algorithm.
 */
public class RequestSigner {

    /** Returns the signature of app, login and the timestamp ts (ms). */
    public static String sign(String app, String login, long ts) {
        String token = new SignatureGenerator().buildSignature(app, login, ts);
        return token.substring(token.lastIndexOf(";sig=") + 5);
    }
}
