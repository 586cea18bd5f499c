package app.util;

import androidx.annotation.Nullable;

import app.text.TextSource;

/**
 * Null-safe helpers for text sources.
 */
public abstract class NullableText {

    /// Returns the text source's text, or null when the optional source is absent.
    @Nullable
    public static String textOf(@Nullable TextSource source) {
        // An absent source maps to null, so callers must handle null either way.
        return source != null ? source.text() : null;
    }

}
