/*
 * Multipart entity that reports the running total of bytes written while the body is serialized.
 * It does this by wrapping the output stream passed to writeTo.
 */
package com.calnedor.services.utils.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

public class ProgressMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public interface ProgressListener {
        void onProgress(long num);
    }

    public ProgressMultipartEntity(final ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        super.writeTo(new ProgressOutputStream(outstream, listener));
    }

    /**
     * Counts only bytes written through the three-argument write. Single-byte writes go through
     * FilterOutputStream without being counted.
     */
    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long written;

        public ProgressOutputStream(final OutputStream outstream, final ProgressListener listener) {
            super(outstream);
            this.listener = listener;
            written = 0;
        }

        @Override
        public void write(byte[] buffer, int offset, int len) throws IOException {
            // Writes straight to the wrapped stream instead of calling super.write, which
            // FilterOutputStream implements one byte at a time.
            out.write(buffer, offset, len);
            this.written += len;
            // Reports the total so far, not the size of this chunk. For example, writes of 4096
            // and then 2048 bytes report 4096 and then 6144.
            listener.onProgress(written);
        }
    }
}
