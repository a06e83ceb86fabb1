/*
 * Shared base for byte-to-text codecs that decodes through a growable byte buffer kept in a
 * Context. A subclass supplies decode(byte[], int, int, Context) and isInAlphabet.
 * ensureBufferSize hands out the buffer, growing it as needed, and readResults copies the written
 * bytes out. decode(byte[]) runs one whole pass: it feeds the input, calls decode again with
 * length -1 on the same Context, then reads everything between readPos and pos. getEncodedLength
 * sizes the output from the block sizes and the optional line chunking set in the constructor.
 */
package com.calnedor.lib.crypto;

import java.util.Arrays;

public abstract class BaseNCodec {
    @Deprecated
    protected final byte padDefault = (byte) 61;
    /**
     * Line length in encoded characters, rounded down to whole encoded blocks; 0 means no line
     * separators are counted.
     */
    protected final int lineLength;
    private final int lineSeparatorLength;
    protected final byte pad;
    private final int unencodedBlockSize;
    private final int encodedBlockSize;

    /**
     * Holds state across decode calls on one stream. pos is the write index into buffer and
     * readPos is the read index.
     */
    static class Context {
        int ibitWorkArea;
        long lbitWorkArea;
        byte[] buffer;
        int pos;
        int readPos;
        boolean eof;
        int currentLinePos;
        int modulus;

        Context() {
        }

        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]", new Object[]{getClass().getSimpleName(), Arrays.toString(this.buffer), Integer.valueOf(this.currentLinePos), Boolean.valueOf(this.eof), Integer.valueOf(this.ibitWorkArea), Long.valueOf(this.lbitWorkArea), Integer.valueOf(this.modulus), Integer.valueOf(this.pos), Integer.valueOf(this.readPos)});
        }
    }

    protected BaseNCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int lineSeparatorLength) {
        this(unencodedBlockSize, encodedBlockSize, lineLength, lineSeparatorLength, (byte) 61);
    }

    protected BaseNCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int lineSeparatorLength, byte pad) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        boolean useChunking = lineLength > 0 && lineSeparatorLength > 0;
        // For example, lineLength 76 with encoded blocks of 4 stays 76, 10 becomes 8, and 3
        // becomes 0, which turns chunking off.
        this.lineLength = useChunking ? (lineLength / encodedBlockSize) * encodedBlockSize : 0;
        this.lineSeparatorLength = lineSeparatorLength;
        this.pad = pad;
    }

    /**
     * The first call creates a buffer of the default size and resets both indexes. Later calls
     * double the length and copy the old bytes, keeping pos and readPos.
     */
    private byte[] allocateBuffer(Context context) {
        if (context.buffer == null) {
            context.buffer = new byte[getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            byte[] b = new byte[(context.buffer.length * 2)];
            System.arraycopy(context.buffer, 0, b, 0, context.buffer.length);
            context.buffer = b;
        }
        return context.buffer;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    int available(Context context) {
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    abstract void decode(byte[] input, int offset, int length, Context context);

    protected abstract boolean isInAlphabet(byte b);

    protected byte[] ensureBufferSize(int size, Context context) {
        // Grows at most once per call, by doubling, when pos plus size would pass the end.
        if (context.buffer == null || context.buffer.length < context.pos + size) {
            return allocateBuffer(context);
        }
        return context.buffer;
    }

    int readResults(byte[] b, int bPos, int bAvail, Context context) {
        if (context.buffer != null) {
            int len = Math.min(available(context), bAvail);
            System.arraycopy(context.buffer, context.readPos, b, bPos, len);
            context.readPos += len;
            if (context.readPos >= context.pos) {
                // Dropping the drained buffer makes the next ensureBufferSize start a fresh one
                // with pos and readPos back at 0.
                context.buffer = null;
            }
            return len;
        }
        // With no buffer, this returns -1 once eof is set and 0 otherwise.
        return context.eof ? -1 : 0;
    }

    public byte[] decode(byte[] pArray) {
        if (pArray == null || pArray.length == 0) {
            return pArray;
        }
        Context context = new Context();
        decode(pArray, 0, pArray.length, context);
        decode(pArray, 0, -1, context);
        // If nothing was written, pos and readPos stay 0, so an empty array comes back.
        byte[] buf = new byte[(context.pos - context.readPos)];
        readResults(buf, 0, buf.length, context);
        return buf;
    }

    protected boolean containsAlphabetOrPad(byte[] arrayOctet) {
        if (arrayOctet == null) {
            return false;
        }
        for (byte element : arrayOctet) {
            // Returns at the first byte that equals the pad or is in the alphabet; an empty array
            // gives false.
            if (this.pad == element || isInAlphabet(element)) {
                return true;
            }
        }
        return false;
    }

    public long getEncodedLength(byte[] pArray) {
        // Rounds up to whole blocks: 10 bytes with blocks of 3 in and 4 out gives 4 blocks, which
        // is 16 bytes.
        long len = ((long) (((pArray.length + this.unencodedBlockSize) - 1) / this.unencodedBlockSize)) * this.encodedBlockSize;
        if (this.lineLength > 0) {
            // Adds one separator per started line: with lineLength 8 and separator length 2, 16
            // gives (8+16-1)/8 = 2 lines, so 16 + 4 = 20.
            return ((((this.lineLength + len) - 1) / this.lineLength) * this.lineSeparatorLength) + len;
        }
        return len;
    }
}
