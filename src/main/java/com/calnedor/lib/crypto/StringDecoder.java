/*
 * Turns bytes into a String as UTF-8, using CryptoCharsets.UTF_8, and passes null through as null.
 */
package com.calnedor.lib.crypto;

import java.nio.charset.Charset;

public class StringDecoder {
    public static String decodeUtf8(byte[] s) {
        return decode(s, CryptoCharsets.UTF_8);
    }

    private static String decode(byte[] s, Charset charset) {
        return s == null ? null : new String(s, charset);
    }
}
