/*
 * Declares a byte source that keeps an internal buffer, reachable through buffer(), and can also
 * be used as a ReadableByteChannel or read through inputStream(). It adds reads of typed values,
 * strings and byte arrays.
 */
package app.io;

import java.io.EOFException;
import java.io.InputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

/**
 * A source with an internal buffer.
 */
public interface BufferedSource extends Source, ReadableByteChannel {
    public BaseActivity buffer();

    public String f0();

    public String readString(Charset charset);

    public byte[] readByteArray(long byteCount);

    public void l(BaseActivity sink, long byteCount) throws EOFException;

    public ByteString readByteString(long byteCount);

    public long readAll(Sink sink);

    public String K(long count);

    public int select(Options options);

    public void a(long count);

    public void w0(long count);

    public byte readByte();

    public short readShort() throws EOFException;

    public int readInt();

    /**
     * Only some reads declare EOFException; readByte and readInt declare none.
     */
    public long readLong() throws EOFException;

    public void readFully(byte b[]) throws EOFException;

    public long I() throws EOFException;

    public long y0() throws EOFException;

    public boolean exhausted();

    public InputStream inputStream();
}
