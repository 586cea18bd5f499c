package app.text;

/**
 * A source of text, read by app.util.NullableText.
 */
public interface TextSource {

    /// Returns the source's text.
    String text();
}
