/*
 * Wraps an HTTP request entity so that, while it is written to the connection, each write reports
 * the percentage of its content length sent so far to a ProgressCallback.
 */
package com.garriria.server.imaphotos;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntityWrapper extends HttpEntityWrapper {
    private final ProgressCallback progressCallback;

    public ProgressHttpEntityWrapper(final HttpEntity entity, final ProgressCallback progressCallback) {
        super(entity);
        this.progressCallback = progressCallback;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A stream that is already a counting stream is reused as is, so bytes are not counted
        // twice when writeTo receives one.
        out = (out instanceof ProgressFilterOutputStream 
            ? out 
            : new ProgressFilterOutputStream(out, progressCallback, getContentLength())
        );
        wrappedEntity.writeTo(out);
    }

    public static interface ProgressCallback {
        void progress(float percentage);
    }
    
    static class ProgressFilterOutputStream extends FilterOutputStream {
        private final ProgressCallback progressCallback;
        private long transferred;
        private long totalBytes;

        ProgressFilterOutputStream(OutputStream out, ProgressCallback progressCallback, long totalBytes) {
            super(out);
            this.progressCallback = progressCallback;
            this.transferred = 0;
            this.totalBytes = totalBytes;
        }
        
        /**
         * Overridden so that a whole block is forwarded and counted at once; FilterOutputStream's
         * own version would write and report one byte at a time.
         */
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            this.transferred += length;
            this.progressCallback.progress(getCurrentProgress());
        }

        @Override
        public void write(int byteValue) throws IOException {
            out.write(byteValue);
            this.transferred++;
            this.progressCallback.progress(getCurrentProgress());
        }
        
        private float getCurrentProgress() {
            // Divides transferred by totalBytes as a float and multiplies by 100, e.g. 250 of 1000
            // bytes gives 25.0. An unknown length of -1 gives negative values.
            return ((float)this.transferred / this.totalBytes) * 100;
        }
    }
}
