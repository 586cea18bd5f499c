/*
 * Immutable value for one earthquake list entry as built by EarthquakeDao; distance is null when
 * no location fix existed, and depth is 0 when the database had none.
 */
package earthquake.list;

public class EarthquakeRow {

    public final long eventId;
    public final double magnitude;
    public final long time;
    public final String shortLocation;
    public final Double distance;
    public final double depth;

    public EarthquakeRow(
            long eventId,
            double magnitude,
            long time,
            double depth,
            String shortLocation,
            Double distance
    ) {
        this.eventId = eventId;
        this.magnitude = magnitude;
        this.time = time;
        this.shortLocation = shortLocation;
        this.distance = distance;
        this.depth = depth;
    }
}
