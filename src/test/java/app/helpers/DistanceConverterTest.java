/*
 * Checks that kilometre distances inside a text become miles: 5 km reads as 3.1 mi, while 20 km
 * and 100 kilometers read as 12 mi and 62 mi.
 */
package app.helpers;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DistanceConverterTest {
    @Test
    public void kilometresInTextBecomeMilesWithTheirRounding() {
        assertEquals("3.1 mi NE of Town", DistanceConverter.convertKmToMiles("5 km NE of Town"));
        assertEquals("12 mi and 62 mi", DistanceConverter.convertKmToMiles("20km and 100 kilometers"));
        // A text with no kilometre value comes back unchanged.
        assertEquals("no distance", DistanceConverter.convertKmToMiles("no distance"));
    }
}
