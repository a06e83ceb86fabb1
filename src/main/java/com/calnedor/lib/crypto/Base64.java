package com.calnedor.lib.crypto;

/**
 * Base64 decoding (RFC 4648, standard and URL-safe alphabets) on top of BaseNCodec. Characters
 * outside the alphabet, such as line breaks, are skipped; the first pad character ends the input.
 */
public class Base64 extends BaseNCodec {
    private static final byte[] DECODE_TABLE = new byte[128];

    static {
        java.util.Arrays.fill(DECODE_TABLE, (byte) -1);
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < alphabet.length(); i++) {
            DECODE_TABLE[alphabet.charAt(i)] = (byte) i;
        }
        DECODE_TABLE['-'] = 62;
        DECODE_TABLE['_'] = 63;
    }

    public Base64() {
        super(3, 4, 0, 0);
    }

    /**
     * Collects 6 bits per character and writes a byte triple for every 4 characters. A call with a
     * negative length marks the end, where 2 or 3 leftover characters give 1 or 2 more bytes.
     */
    @Override
    void decode(byte[] input, int offset, int length, Context context) {
        if (context.eof) {
            return;
        }
        if (length < 0) {
            context.eof = true;
        }
        for (int i = 0; i < length; i++) {
            byte b = input[offset + i];
            if (b == pad) {
                context.eof = true;
                break;
            }
            if (!isInAlphabet(b)) {
                continue;
            }
            context.ibitWorkArea = (context.ibitWorkArea << 6) | DECODE_TABLE[b];
            context.modulus = (context.modulus + 1) % 4;
            if (context.modulus == 0) {
                byte[] buffer = ensureBufferSize(3, context);
                buffer[context.pos++] = (byte) (context.ibitWorkArea >> 16);
                buffer[context.pos++] = (byte) (context.ibitWorkArea >> 8);
                buffer[context.pos++] = (byte) context.ibitWorkArea;
            }
        }
        if (context.eof && context.modulus > 1) {
            byte[] buffer = ensureBufferSize(3, context);
            if (context.modulus == 2) {
                buffer[context.pos++] = (byte) (context.ibitWorkArea >> 4);
            } else {
                buffer[context.pos++] = (byte) (context.ibitWorkArea >> 10);
                buffer[context.pos++] = (byte) (context.ibitWorkArea >> 2);
            }
            context.modulus = 0;
        }
    }

    @Override
    protected boolean isInAlphabet(byte b) {
        return b >= 0 && DECODE_TABLE[b] != -1;
    }
}
