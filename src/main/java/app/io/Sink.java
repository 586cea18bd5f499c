/*
 * Declares a writable byte stream: write takes a BaseActivity and a byte count, and each sink
 * exposes a Timeout.
 */
package app.io;

import java.io.Closeable;
import java.io.Flushable;

/**
 * A writable stream of bytes.
 */
public interface Sink extends Closeable, Flushable {
    public void write(BaseActivity source, long byteCount);

    @Override
    public void flush();

    public Timeout timeout();

    @Override
    public void close();
}
