/*
 * Wraps an InputStream, logging one line when it is opened, with the status code, and one when it
 * is closed. Every read, skip, mark, reset and available call passes straight to the wrapped
 * stream.
 */
package net.cyvolor.iam.extension.emulation.request.intercept.resource;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class LoggingInputStream extends InputStream {

    private static final String TAG = LoggingInputStream.class.getSimpleName();

    private InputStream stream;
    private String url;

    public LoggingInputStream(String url, int statusCode, InputStream stream) {
        Log.i(TAG, "OPEN "+statusCode+" response stream for "+url);
        this.url = url;
        this.stream = stream;
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        // The CLOSE line is logged only after the wrapped close succeeds. If close throws, nothing
        // is logged and the exception propagates.
        stream.close();
        Log.i(TAG, "CLOSE response stream for "+url);
    }

    @Override
    public void mark(int readLimit) {
        stream.mark(readLimit);
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return stream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws IOException {
        return stream.read(buffer, offset, count);
    }

    @Override
    public synchronized void reset() throws IOException {
        stream.reset();
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return stream.skip(byteCount);
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

}
