/*
 * Gives static entry points that build sinks and sources over files, sockets and java.io streams,
 * and wrap either one in a buffered form. Each method passes its arguments unchanged to JvmStreams
 * or RealStreams and returns the result, so the behaviour lives there. The class is abstract and
 * keeps no state.
 */
package app.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Factory methods for sinks, sources and their buffered wrappers. */
public abstract class Streams {
    public static final Sink sink(OutputStream $this$sink) {
        return JvmStreams.sink($this$sink);
    }

    public static final Sink sink(Socket $this$sink) throws IOException {
        return JvmStreams.sink($this$sink);
    }

    public static final boolean isAndroidGetsocknameError(AssertionError $this$isAndroidGetsocknameError) {
        return JvmStreams.isAndroidGetsocknameError($this$isAndroidGetsocknameError);
    }

    /**
     * The int and Object arguments go unchanged to JvmStreams.sink$default along with the file and
     * append flag.
     */
    public static Sink sink(File $this$sink, boolean append, int i, Object object) {
        return JvmStreams.sink$default($this$sink, append, i, object);
    }

    public static final Sink blackholeSink() {
        return RealStreams.blackholeSink();
    }

    /**
     * Buffering goes through RealStreams, while the raw sinks and sources come from JvmStreams.
     */
    public static final BufferedSink buffer(Sink $this$buffer) {
        return RealStreams.buffer($this$buffer);
    }

    public static final Sink sink(File $this$sink) {
        return JvmStreams.sink($this$sink);
    }

    public static final Sink sink(File $this$sink, boolean append) {
        return JvmStreams.sink($this$sink, append);
    }

    public static final Source source(File $this$source) {
        return JvmStreams.source($this$source);
    }

    public static final Source source(InputStream $this$source) {
        return JvmStreams.source($this$source);
    }

    public static final Source source(Socket $this$source) throws IOException {
        return JvmStreams.source($this$source);
    }

    public static final BufferedSource buffer(Source $this$buffer) {
        return RealStreams.buffer($this$buffer);
    }
}
