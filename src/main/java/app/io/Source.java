/*
 * Declares a readable byte stream: read takes a BaseActivity and a byte count and returns a long.
 */
package app.io;

import java.io.Closeable;
import java.io.IOException;

/**
 * A readable stream of bytes.
 */
public interface Source extends Closeable {
    long read(BaseActivity sink, long byteCount);

    @Override
    public void close() throws IOException;

    public Timeout timeout();
}
