/*
 * Checks two helpers of the crypto package: an HMAC-SHA256 helper against a fixed expected Base64
 * digest, and a UTF-8 decoder that turns bytes back into text and passes null through.
 */
package com.calnedor.lib.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CryptoTest {
    @Test
    public void hmacSha256GivesTheKnownBase64Digest() {
        // RFC 4231 test case 2
        assertEquals("W9zBRr9gdU5qBCQmCJV1x1oAPwidJzmDnexYuWTsOEM=",
                HmacSha256Util.hmacSha256("what do ya want for nothing?", "Jefe"));
    }

    @Test
    public void decodeUtf8ReadsChineseAndPassesNull() {
        // Non-ASCII text is encoded to UTF-8 bytes and must come back unchanged.
        assertEquals("欧洲旅行", StringDecoder.decodeUtf8("欧洲旅行".getBytes(StandardCharsets.UTF_8)));
        assertNull(StringDecoder.decodeUtf8(null));
    }
}
