/*
 * Wraps an OutputStream and adds the length of each byte array passed to write(byte[]) to
 * bytesWritten. Flush and close go straight to the wrapped stream. Only whole-array writes are
 * counted, because no other write method exists.
 */
package org.solrefen.mycpd.export.pdf.writer;

import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream {

    OutputStream out;
    public long bytesWritten;

    public CountingOutputStream(OutputStream out) {
        this.out = out;
        this.bytesWritten = 0;
    }

    public long getBytesWritten() {
        return bytesWritten;
    }

    public void write(byte[] b) throws IOException {
        bytesWritten += b.length;
        out.write(b);
    }

    public void close() throws IOException {
        out.close();
    }

    public void flush() throws IOException {
        out.flush();
    }
}
