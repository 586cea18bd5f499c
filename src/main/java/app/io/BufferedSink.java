/*
 * Declares a byte sink that keeps an internal buffer, reachable through buffer(), and can also be
 * used as a WritableByteChannel; each write method returns a BufferedSink, so calls can be
 * chained.
 */
package app.io;

import java.nio.channels.WritableByteChannel;

/**
 * A sink with an internal buffer.
 */
public interface BufferedSink extends Sink, WritableByteChannel {
    public BaseActivity buffer();

    public BufferedSink write(byte[] source);

    public BufferedSink write(ByteString byteString);

    public long writeAll(Source source);

    public BufferedSink writeUtf8(String string);

    public BufferedSink write(byte[] source, int offset, int byteCount);

    public BufferedSink E(int value);

    public BufferedSink v(int value);

    public BufferedSink z(int value);

    public BufferedSink X(long value);

    public BufferedSink x0(long value);

    public BufferedSink H();

    public BufferedSink u();

    /**
     * flush is redeclared without IOException, so callers need not catch it.
     */
    @Override
    public void flush();
}
