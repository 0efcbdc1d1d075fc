/*
 * Builds a signed query-style string of the form "app=…;login=…;ts=…;sig=…". The signature is the
 * uppercase hex MD5 of a string that mixes the timestamp, the lowercased app and login, and three
 * slices of a fixed salt. The slice boundaries are derived from the timestamp itself.
 */
package com.elnotra.videoplayer;

import java.security.MessageDigest;

public class SignatureGenerator {
  private static final String className = "com.elnotra.vpp.k";
  // Salt mixed into the signature input; needs at least 54 characters.
  private static final String free = "PLACEHOLDER-SIGNATURE-SALT-PLACEHOLDER-SIGNATURE-SALT-PLACEHOLDER-SIGNATURE";
  private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

  private boolean enabled = false;
  private boolean cached = false;

  /**
   * Writes two uppercase hex characters per byte, so 16 MD5 bytes give 32 characters. The mask
   * before the shift keeps negative bytes in range: a byte of 0xA7 gives 'A' then '7'.
   */
  private static char[] toHex(byte[] data) {
    int len = data.length;
    char[] output = new char[len << 1];
    int cursor = 0;
    for (int idx = 0; idx < len; ++idx) {
      output[cursor++] = hexDigits[(data[idx] & 0xF0) >>> 4];
      output[cursor++] = hexDigits[data[idx] & 0x0F];
    }
    return output;
  }

  public String buildSignature(String app, String login, long ts) {
    // A timestamp of -1 means "now plus 15 minutes", in milliseconds.
    if (ts == -1) {
      ts = System.currentTimeMillis() + 15 * 60 * 1000;
    }
    // firstShift is the day number since the epoch mod 20, and secondShift is the whole-second
    // count mod 20. For example, with firstShift 3 and secondShift 7 the salt is cut at 13 and 25:
    // characters 0–13, then 13–25, then 25 to the end.
    int firstShift = (int) ((ts / (24 * 60 * 60 * 1000)) % 20);
    int secondShift = (int) ((ts / 1000) % 20);
    String input = "";
    int cursor = 0;
    input += ts;
    input += free.substring(cursor, cursor = firstShift + 10);
    input += app.toLowerCase();
    input += free.substring(cursor, cursor = firstShift + 10 + 5 + secondShift);
    input += ts;
    input += free.substring(cursor);
    input += login.toLowerCase();
    try {
      // getBytes uses the platform default charset, so non-ASCII app or login values hash
      // differently across charsets.
      byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes());
      String result = "";
      result += "app=" + app;
      result += ";login=" + login;
      result += ";ts=" + ts;
      result += ";sig=" + new String(toHex(digest));
      return result;
    } catch(Exception e) {
      // On any failure the exception is printed and the method returns null, so callers must
      // handle a null signature.
      System.out.println("sig gen failed exception: " + e);
    }
    return null;
  }
}
