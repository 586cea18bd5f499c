/*
 * Turns elapsed time and dates into text. formatTimeAgoDetailed takes the largest unit (year,
 * week, day, hour, minute or second) that fits the gap between now and an epoch-seconds value,
 * gets its name from three string arrays indexed in that same order, and can add a second, smaller
 * unit; formatTimeAgo is the single-unit form. The other methods convert days to milliseconds and
 * print a fixed-pattern timestamp.
 */
package app.helpers;

import android.content.Context;
import android.content.res.Resources;

import com.garmetec.garmetec.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class TimeFormatter {

    /**
     * Returns a relative "time ago" string for the given epoch seconds, using a single unit.
     */
    public static String formatTimeAgo(Context ctx, long epochSeconds) {
        return formatTimeAgoDetailed(ctx, epochSeconds, false, true);
    }

    public static String formatTimeAgoDetailed(Context ctx, long epochSeconds,
                                               boolean preferShort, boolean forceSingleUnit) {
        // Rounds the current time up to a whole second to match epochSeconds.
        long nowSec  = (long) Math.ceil(System.currentTimeMillis() * 0.001);
        long diffSec = nowSec - epochSeconds;

        // Gaps under 5 seconds, and any time in the future (negative gap), read as just now.
        if (diffSec < 5L) {
            return ctx.getString(R.string.justNow);
        }

        // Seconds per year (365 days), week, day, hour, minute and second; the three resource
        // arrays must have at least six entries in this order.
        long[] units = {31536000, 604800, 86400, 3600, 60, 1};

        Resources r = ctx.getResources();
        String[] oneUnits     = r.getStringArray(R.array.timeUnitsPartSingle);
        String[] multiUnits   = r.getStringArray(R.array.timeUnitsPartMultiple);
        String[] shortUnits   = r.getStringArray(R.array.timeUnitsPartShort);

        // Starts at seconds, then takes the first, largest unit not bigger than the gap.
        int idx = units.length - 1;
        for (int i = 0; i < units.length; i++) {
            if (diffSec >= units[i]) { idx = i; break; }
        }

        long factor = diffSec / units[idx];     // floor of computed
        if (factor <= 0) factor = 1L;           // never say “0i”

        String chosenUnit = pickUnitName(
                factor,
                oneUnits[idx],
                multiUnits[idx],
                shortUnits[idx],
                preferShort
        );

        // optional second, smaller unit
        boolean composed = false;
        Long secondVal = null;
        String secondUnitName = null;

        // A second unit is added only when the main count is 1 or 2 and the unit is not seconds;
        // e.g. a 5400 s gap gives 1 hour, a 1800 s remainder, and 30 minutes.
        if (!forceSingleUnit && factor < 3L && idx < units.length - 1) {
            long remainder = diffSec - factor * units[idx];
            long nextVal   = remainder / units[idx + 1];
            if (nextVal > 0L) {
                composed = true;
                secondVal = nextVal;
                secondUnitName = pickUnitName(
                        nextVal,
                        oneUnits[idx + 1],
                        multiUnits[idx + 1],
                        shortUnits[idx + 1],
                        preferShort
                );
            }
        }

        if (composed && secondVal != null && secondUnitName != null) {
            String fmt = r.getString(R.string.timeAgoComposed);
            // The composed format takes count, unit, count, unit in that order.
            return String.format(Locale.getDefault(), fmt, factor, chosenUnit, secondVal, secondUnitName);
        }

        String fmt = r.getString(R.string.timeAgoSingle);
        return String.format(Locale.getDefault(), fmt, factor, chosenUnit);
    }

    private static String pickUnitName(long value,
                                       String singular,
                                       String plural,
                                       String shortForm,
                                       boolean preferShort) {
        // The short form is used for any count, so singular and plural are ignored.
        if (preferShort) return shortForm;
        return value == 1 ? singular : plural;
    }

    public static long daysToMillis(int days) {
        // The cast to long comes before multiplying, so large day counts do not overflow int; e.g.
        // 30 days is 2592000000 ms.
        return (long) days * 24 * 60 * 60 * 1000;
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss", or "never" if not positive.
     */
    static String formatDateTime(long millis) {
        if (millis <= 0L) {
            return "never";
        }
        // Uses a new formatter on each call in the default time zone, with US digits for a stable
        // layout.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date(millis));
    }

}
