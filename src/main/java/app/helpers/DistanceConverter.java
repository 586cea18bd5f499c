package app.helpers;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/// Converts kilometer distances in text to miles.
public abstract class DistanceConverter {

    /// Matches a number followed by "km" or "kilometer(s)", case-insensitively.
    private static final Pattern kilometerPattern =
            Pattern.compile("(?i)(\\d+(?:\\.\\d+)?)\\s*(?:km|kilometer(?:s)?)\\b");

    /// Converts kilometer distance expressions in text to miles. The rest of the text
    /// remains unchanged.
    public static String convertKmToMiles(String input) {

        if (input == null||input.isEmpty()) {
            return input;
        }
        // Every match contains a 'k' or 'K', so input without one skips the regex entirely.
        if (findKilometerIndex(input) < 0) {
            return input;
        }

        Matcher matcher = kilometerPattern.matcher(input);
        if (!matcher.find()) {
            return input;
        }

        StringBuffer sb = new StringBuffer(input.length() + 8);
        do {
            // Group 1 holds only digits with an optional decimal part, so parsing cannot fail. For
            // example, "5 km" gives 3.106855 miles.
            double km = Double.parseDouble(matcher.group(1));
            double miles = km * 0.621371;
            String replacement = formatMiles(miles) + " mi";
            // quoteReplacement keeps any '$' or '\' in the replacement literal.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        } while (matcher.find());

        matcher.appendTail(sb);
        return sb.toString();
    }

    /// Formats miles with at most one decimal below 10 miles and as whole miles otherwise.
    private static String formatMiles(double miles) {
        if (miles >= 20.0) {
            return Long.toString(Math.round(miles));
        }
        if (miles < 10.0) {
            double tenths = Math.round(miles * 10.0) / 10.0;
            // Whole tenths drop the decimal: 3.0 gives "3" and 9.96 rounds to 10.0, giving "10".
            // Locale.US keeps '.' as the separator.
            if (tenths == Math.floor(tenths)) {
                return String.format(Locale.US, "%.0f", tenths);
            }
            return String.format(Locale.US, "%.1f", tenths);
        }
        // From 10 up to 20 the result is also rounded to whole miles, e.g. 12.4 gives "12".
        return Long.toString(Math.round(miles));
    }

    /// Returns the index of the first 'k' or 'K', or -1 if there is none; a cheap check before the regex.
    private static int findKilometerIndex(String input) {
        int inputLength = input.length();
        for (int i = 0; i < inputLength; i++) {
            char character = input.charAt(i);
            if (character == 'k' || character == 'K') {
                return i;
            }
        }
        return -1;
    }


}
