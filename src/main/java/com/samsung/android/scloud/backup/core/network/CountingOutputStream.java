/*
 * Wraps an output stream and reports every write to a progress listener, passing the size of that
 * write, the running byte count and the fixed total given to the constructor.
 */
package com.samsung.android.scloud.backup.core.network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CountingOutputStream extends FilterOutputStream {

    private final NetworkUtil.PDMProgressListener listener;
    private long transferred;
    private long total;

    public CountingOutputStream(final long total, final OutputStream out,
            final NetworkUtil.PDMProgressListener listener) {
        super(out);
        this.listener = listener;
        this.transferred = 0;
        this.total = total;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // NO, double-counting, as super.write(byte[], int, int) delegates to
        // write(int).
        out.write(b, off, len);
        // Each call reports exactly once, for example writing 4096 and then 100 bytes against a
        // total of 5000 reports (4096, 4096, 5000) and then (100, 4196, 5000).
        this.transferred += len;
        this.listener.transferred(len, this.transferred, this.total);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        this.transferred++;
        this.listener.transferred(1, this.transferred, this.total);
    }
}
