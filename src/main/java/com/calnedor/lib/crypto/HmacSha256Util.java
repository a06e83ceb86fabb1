/*
 * Computes an HMAC-SHA256 of data under key, turning both into bytes with the platform default
 * charset, and returns the MAC passed through ByteEncoder.encodeToString. It returns null when the
 * algorithm lookup, key setup or MAC step throws one of the caught exceptions.
 */
package com.calnedor.lib.crypto;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HmacSha256Util {
    public static String hmacSha256(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
            return ByteEncoder.encodeToString(mac.doFinal(data.getBytes()));
        } catch (NoSuchAlgorithmException | InvalidKeyException | IllegalStateException e) {
            return null;
        }
    }
}
