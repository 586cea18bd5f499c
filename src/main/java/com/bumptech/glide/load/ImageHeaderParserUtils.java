/*
 * Runs a list of image header parsers in order over one image source and returns the first
 * definite answer for orientation, image type or JPEG MPF presence. The source can be a file
 * descriptor rewinder, an InputStream or a ByteBuffer. Each public method wraps its source in an
 * anonymous callback that calls one parser and then restores the source position, so the next
 * parser starts from the same place. The private loops d, h and l drive those callbacks over the
 * list and stop at the first parser whose answer is not the "no answer" value.
 */
package com.bumptech.glide.load;

import pool.ArrayPool;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import stream.ResettableInputStream;

import util.ByteBufferUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Utility methods for obtaining image headers without full decodes.
 *
 */
public abstract class ImageHeaderParserUtils {
    /**
     * For a file descriptor, a fresh stream is opened over the rewound descriptor for every
     * parser. The finally block releases that stream and calls rewindAndGet again, even when the
     * parser throws, so later parsers and the caller get the descriptor back.
     */
    public static int getOrientation(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return d(parsers, new k_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                ResettableInputStream is = null;
                try {
                    is = new ResettableInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getOrientation(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * A null stream yields -1 without asking any parser. Otherwise one mark is taken before the
     * loop and reset after each parser, so all parsers read the same leading bytes.
     */
    public static int b(final List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }

        // Streams without mark support are wrapped in a ResettableInputStream backed by the array
        // pool, so the mark and reset calls below can be used on either kind.
        final InputStream markedStream = !is.markSupported() ? new ResettableInputStream(is, byteArrayPool) : is;
        // The read limit is 5,242,880 bytes (5 MiB). Under the InputStream contract, a parser that
        // reads past it may leave reset unable to return to the mark.
        markedStream.mark(5242880);

        return d(parsers, new k_2() {
            @Override
            public int a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getOrientation(markedStream, byteArrayPool);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * The buffer goes to each parser as is and is rewound afterwards through ByteBufferUtils, so
     * every parser starts from the same position; a null buffer gives -1.
     */
    public static int c(final List<ImageHeaderParser> parsers, final ByteBuffer value, final ArrayPool byteArrayPool) throws IOException {
        if (value == null) {
            return -1;
        } else {
            return d(parsers, new k_2() {
                @Override
                public int a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.getOrientation(value, byteArrayPool);
                    } finally {
                        ByteBufferUtils.rewind(value);
                    }
                }
            });
        }
    }

    /**
     * Asks each parser in list order and returns the first orientation that is not -1. An empty
     * list, or every parser answering -1, gives -1, and an IOException from any parser ends the
     * loop and propagates.
     */
    private static int d(List parsers, k_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int orientation = parser.a((ImageHeaderParser) parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same descriptor handling as getOrientation, but asks for the image type, and the parser is
     * not given the array pool.
     */
    public static ImageHeaderParser.ImageType e(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return h(parsers, new l_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                ResettableInputStream is = null;
                try {
                    is = new ResettableInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.getType(is);
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Stream variant for image type: a null stream gives UNKNOWN, and otherwise the same
     * mark-once, reset-after-each-parser cycle as b applies.
     */
    public static ImageHeaderParser.ImageType f(final List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        final InputStream markedStream = !is.markSupported() ? new ResettableInputStream(is, byteArrayPool) : is;
        markedStream.mark(5242880);

        return h(parsers, new l_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Buffer variant for image type; the parser reads the buffer directly and needs no pool, and
     * the finally block rewinds it.
     */
    public static ImageHeaderParser.ImageType g(final List<ImageHeaderParser> parsers, final ByteBuffer value) throws IOException {
        if (value == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        } else {
            return h(parsers, new l_2() {
                @Override
                public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.getType(value);
                    } finally {
                        ByteBufferUtils.rewind(value);
                    }
                }
            });
        }
    }

    /**
     * Returns the first type other than UNKNOWN; with no parsers, or only UNKNOWN answers, the
     * result is UNKNOWN.
     */
    private static ImageHeaderParser.ImageType h(List<ImageHeaderParser> parsers, l_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = parser.a((ImageHeaderParser) parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Descriptor variant of the MPF check, using the same reopen-and-rewind cycle per parser as
     * getOrientation.
     */
    public static boolean i(final List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool) throws IOException {
        return l(parsers, new j_2() {
            @Override
            public boolean a(ImageHeaderParser parser) throws IOException {
                ResettableInputStream is = null;
                try {
                    is = new ResettableInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return parser.hasJpegMpf(is, byteArrayPool);
                } finally {
                    if (is != null) {
                        is.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    /**
     * Stream variant of the MPF check; a null stream gives false without asking any parser.
     */
    public static boolean j(final List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return false;
        }

        final InputStream markedStream = !is.markSupported() ? new ResettableInputStream(is, byteArrayPool) : is;
        markedStream.mark(5242880);

        return l(parsers, new j_2() {
            @Override
            public boolean a(ImageHeaderParser parser) throws IOException {
                try {
                    return parser.hasJpegMpf(markedStream, byteArrayPool);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Buffer variant of the MPF check; a null buffer gives false.
     */
    public static boolean k(final List<ImageHeaderParser> parsers, final ByteBuffer value, final ArrayPool byteArrayPool) throws IOException {
        if (value == null) {
            return false;
        } else {
            return l(parsers, new j_2() {
                @Override
                public boolean a(ImageHeaderParser parser) throws IOException {
                    try {
                        return parser.hasJpegMpf(value, byteArrayPool);
                    } finally {
                        ByteBufferUtils.rewind(value);
                    }
                }
            });
        }
    }

    /**
     * Returns at the first parser that reports true, so later parsers are not called; an empty
     * list gives false.
     */
    private static boolean l(List parsers, j_2 parser) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            if (parser.a((ImageHeaderParser) parsers.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Callback shapes that let the three loops share one source-handling pattern: j_2 yields a
     * boolean, l_2 an image type and k_2 an orientation int.
     */
    private interface j_2 {
        boolean a(ImageHeaderParser parser) throws IOException;
    }

    private interface l_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }

    private interface k_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }
}
