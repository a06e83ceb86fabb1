/*
 * Holds one UTF-8 Charset constant, looked up by name when the class loads.
 */
package com.calnedor.lib.crypto;

import java.nio.charset.Charset;

public final class CryptoCharsets {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
