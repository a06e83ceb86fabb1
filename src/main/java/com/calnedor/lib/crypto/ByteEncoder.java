/*
 * Encodes a byte array as standard padded Base64 text using the JDK encoder.
 */
package com.calnedor.lib.crypto;

import java.util.Base64;

public class ByteEncoder {
    public static String encodeToString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
