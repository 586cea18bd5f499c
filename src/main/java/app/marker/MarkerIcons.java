/*
 * Builds Google Maps markers for quakes and for volcano reports, including the title text,
 * stacking order, opacity and icon. createMarkerOptions computes text, zIndex and alpha, then
 * calls createIconDescriptor, which calls buildIcon. buildIcon either draws a circle icon with
 * rings onto a Canvas or picks a packaged drawable, depending on the style. Both paths take the
 * age thresholds from getAgeScale. Drawn icons and drawable descriptors are cached in the
 * MarkerStyle. Volcano icons get a drop shadow and are cached in the static iconCache until
 * clearCache is called.
 */
package app.marker;

import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.helpers.EventViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.R;

/**
 * Utility class for creating Google Maps markers.
 */
public abstract class MarkerIcons {

    /**
     * Shadowed volcano icons keyed by drawable resource id. It is filled only by loadShadowedIcon
     * and emptied only by clearCache, so a resource keeps its first rendering until then.
     */
    private static final SparseArray<BitmapDescriptor> iconCache = new SparseArray<>();

    /**
     * Set marker text (title and snippet) from Quake data.
     */
    public static void setMarkerText(Context c, Marker marker, Quake q) {
        // Any null argument leaves the marker unchanged rather than failing.
        if (c == null || marker == null || q == null)
            return;
        
        // The location becomes the snippet, and an empty string stands in for a missing location.
        String subTitle = q.loc != null ? q.loc : "";
        // q.time holds seconds, so it is scaled to milliseconds to match the current time in the
        // relative span call below.
        long timeMillis = System.currentTimeMillis();
        CharSequence timeSpan = DateUtils.getRelativeTimeSpanString(q.time*1000, timeMillis, 0);
        String title;
        // The title format matches the one in createMarkerOptions: "not felt" text, then "M<mag>
        // ?" for preliminary or special-source quakes, then plain "M<mag>", each followed by the
        // relative time. For example, a magnitude 4.5 quake gives "M4.5  -  5 minutes ago".
        if (q.isNotFelt()) {
            title = c.getString(R.string.wasnotfelt) + "  -  " + timeSpan;
        } else if (q.isPreliminary || q.isSpecialSource()) {
            title = "M" + q.mag + " ?  -  " + timeSpan;
        } else {
            title = "M" + q.mag + "  -  " + timeSpan;
        }
        // The location goes into the snippet, so the info window shows magnitude and age on the
        // first line and the place below it.
        marker.setTitle(title);
        marker.setSnippet(subTitle);
    }

    /**
     * Create MarkerOptions for a quake marker with all common properties set.
     */
    public static MarkerOptions createMarkerOptions(Context c, Quake q, boolean manuallyHidden, boolean earthquakes, MarkerStyle style,
                                                    float zoom, boolean selected, boolean highlight) {
        // All values are read from the Quake once up front. The millisecond timestamp and the
        // current time feed both the relative time text and the age in seconds.
        double lat = q.lat;
        double lon = q.lon;
        double distanceKm = q.distanceKm;
        String subTitle = q.loc != null ? q.loc : "";
        long timestampMilliSec = q.time*1000;
        long timeMillis = System.currentTimeMillis();

        // Future mode picks the magnitude-based opacity branch below, and only when earthquakes is
        // true.
        boolean pastAndAfter =
                (style.getMode() == MarkerStyle.MODE_FUTURE)
                        && earthquakes;
        float markerAlpha;
        
        // Minimum resolution 0 lets the platform choose the unit, from seconds up.
        CharSequence relativeTimeDiff = DateUtils.getRelativeTimeSpanString(timestampMilliSec, timeMillis, 0);
        String snippet;
        if (q.isNotFelt()) {
            snippet = c.getString(R.string.wasnotfelt) + "  -  " + relativeTimeDiff;
        } else if (q.isPreliminary || q.isSpecialSource()) {
            snippet = "M" + Double.toString(q.mag) + " ?  -  " + relativeTimeDiff;
        } else {
            snippet = "M" + Double.toString(q.mag) + "  -  " + relativeTimeDiff;
        }
        // Age in whole seconds, measured against the same current time as the text. A quake time
        // in the future gives a negative age, which still counts as very recent below.
        int ageSec = (int) ((timeMillis) / 1000 - q.time);

        // Both this method and buildIcon read the thresholds from getAgeScale, so text opacity and
        // icon colour agree on which quakes are recent.
        AgeScale as = getAgeScale();
        int veryRecentSec = as.veryRecentSec;
        int recentSec = as.recentSec;
        // Example with the default thresholds (3600 s and 86400 s): a magnitude 5.5 quake at 600 s
        // old gets 2000 + round(30.25)=30 + max(1, 3600/600)*5=30, so 2060. Math.max(1, ageSec)
        // avoids division by zero at age 0, where the last term becomes 3600*5=18000.
        int ageBonus = ageSec < veryRecentSec ? 2000 // newer quakes above older ones
                : ageSec < recentSec ? 1000 : 1;
        // larger earthquakes and more current quakes on top:
        int zIndex = ageBonus + (int) Math.round(q.mag * q.mag) + Math.max(1, veryRecentSec / Math.max(1, ageSec)) * 5;
        // The compound assignment truncates the double back to int. Magnitude 5.5 adds
        // 1.5*5000=7500, so the example becomes 9560, which puts large quakes above any small but
        // recent one.
        if (q.mag > 5.0)
            zIndex += (q.mag - 4.0) * 5000;
        // A hidden marker gets a fixed, very large zIndex that ignores magnitude and age.
        if (manuallyHidden)
            zIndex = 100_000_000;

        // Three opacity rules. Drawable styles fade earthquakes with age (0.95, 0.8, 0.5). Future
        // mode scales with magnitude. Otherwise only very recent earthquakes reach 0.95, and every
        // other case stays at 0.8.
        if (style.useDrawables()) {
            // Drawable styles are age-driven, not magnitude-driven.
            if (earthquakes && ageSec < veryRecentSec)
                markerAlpha = 0.95f;
            else if (earthquakes && ageSec < recentSec)
                markerAlpha = 0.8f;
            else if (earthquakes)
                markerAlpha = 0.5f;
            else
                markerAlpha = 0.8f;
        } else if (earthquakes && pastAndAfter) {
            // Bands at 7.5 and 6.5, for example magnitude 7.0 gives 0.7.
            if (q.mag >= 7.5) {
                markerAlpha = 0.8f;
            } else if (q.mag >= 6.5) {
                markerAlpha = 0.7f;
            } else {
                markerAlpha = 0.6f;
            }
        } else {
            // For non-earthquake markers distance replaces age: closer than about 12 km counts as
            // very close. Both branches give 0.8 for them, so only the earthquake case raises the
            // value.
            if ((earthquakes && ageSec < veryRecentSec) || (!earthquakes && (distanceKm < 12.01f))) { // very recent or very close
                markerAlpha = 0.8f;
                if (earthquakes) {
                    markerAlpha = 0.95f;
                }
            } else {
                markerAlpha = 0.8f;
            }
        }

        // Title, snippet, position and zIndex are set for hidden markers too. Only appearance is
        // skipped below.
        MarkerOptions o = new MarkerOptions()
                .title(snippet)
                .snippet(subTitle)
                .position(new LatLng(lat, lon))
                .zIndex(zIndex);
        // Hidden markers get no alpha, anchor or icon, and no icon is built for them.
        if (!manuallyHidden) {
            // A selected marker gets at least 0.95. Any other marker keeps the computed alpha.
            o.alpha(selected ? Math.max(0.95f, markerAlpha) : markerAlpha)
                    .anchor(0.5f, 0.5f)
                    .infoWindowAnchor(0.5f, 0.5f); // icon center
            // The descriptor comes from the style's cache when the same key was drawn before. A
            // null result leaves the map's default icon in place.
            BitmapDescriptor descriptor = createIconDescriptor(c, q, manuallyHidden, earthquakes, style, zoom, selected, highlight);
            if (descriptor != null) {
                o.icon(descriptor);
            }
        }
        return o;
    }

    /**
     * Shared icon builder behind createIconBitmap and createIconDescriptor. output chooses whether
     * a raw Bitmap or a cached BitmapDescriptor is returned. The key is the packed cache key for
     * drawn icons, and 0 for hidden markers and drawables.
     */
    private static IconResult buildIcon(Context c, Quake q, boolean manuallyHidden, boolean earthquakes, MarkerStyle style,
                                        float zoom, boolean selected, boolean highlight, IconOutput output) {
        // Hidden markers yield an empty result with key 0 and no bitmap or descriptor.
        if (manuallyHidden) {
            return new IconResult(0, null, null);
        }

        // Future and force modes shrink the drawn size and raise the magnitude thresholds below,
        // so their many larger events do not crowd the map.
        boolean futureQuake = style.getMode() == MarkerStyle.MODE_FUTURE;
        boolean force = style.getMode() == MarkerStyle.MODE_FORCE;
        // Example: 4.37 gives floor(17.48)=17, so 4.25. The quarter-step value bounds how many
        // distinct cache keys occur.
        double roundMagnitude = Math.floor(q.mag * 4) * 0.25; // round down to 0.25
        // magnitude used for sizes, reduced depending on the style mode
        double sizeMagnitude = roundMagnitude;
        // Future mode at 6.1 gives 6.0 - 2 = 4.0 for sizing and ring count, while colours still
        // use roundMagnitude.
        if (futureQuake) {
            sizeMagnitude -= 2.0;
        } else if (force) {
            sizeMagnitude -= 1.0;
        }
        double distanceKm = q.distanceKm;
        long timestampSec = q.time;
        long timeSec = System.currentTimeMillis() / 1000;
        int ageSec = (int) (timeSec - timestampSec);
        AgeScale as = getAgeScale();
        int veryRecentSec = as.veryRecentSec;
        int recentSec = as.recentSec;

        // Drawn path: choose size band and colours, pack a cache key, and return early on a
        // descriptor hit. Otherwise compute stroke widths and ring radii, draw halo, fill,
        // coloured ring and fading rings, then cache the result.
        if (!style.useDrawables()) {
            // Icon and color depending on magnitude and age
            int centerColorId = selected ? R.color.selected : R.color.marker_border_general;
            int fillColorId;
            int ringColorId;
            int sizeIndex; // 1-6
            int minMag;
            // Highlighted earthquakes are banded by magnitude, and each mode uses its own
            // thresholds. Other earthquakes are banded by age, and non-earthquake markers by
            // distance.
            if (highlight && earthquakes) {
                if (futureQuake) {
                    if (roundMagnitude >= 7) {
                        sizeIndex = 1;
                        fillColorId = R.color.evq_color_5;
                        ringColorId = R.color.evq_color_6;
                    } else if (roundMagnitude >= 6) {
                        sizeIndex = 2;
                        fillColorId = R.color.evq_color_7;
                        ringColorId = R.color.evq_color_8;
                    } else if (roundMagnitude >= 5.5) {
                        sizeIndex = 3;
                        fillColorId = R.color.evq_color_11;
                        ringColorId = R.color.evq_color_12;
                    } else if (roundMagnitude >= 5) {
                        sizeIndex = 4;
                        fillColorId = R.color.evq_color_1;
                        ringColorId = R.color.evq_color_2;
                    } else {
                        sizeIndex = 5;
                        fillColorId = R.color.evq_color_9;
                        ringColorId = R.color.evq_color_10;
                    }
                } else if (force) {
                    if (roundMagnitude >= 6.5) {
                        sizeIndex = 1;
                        fillColorId = R.color.evq_color_5;
                        ringColorId = R.color.evq_color_6;
                    } else if (roundMagnitude >= 5.5) {
                        sizeIndex = 2;
                        fillColorId = R.color.evq_color_7;
                        ringColorId = R.color.evq_color_8;
                    } else if (roundMagnitude >= 5) {
                        sizeIndex = 3;
                        fillColorId = R.color.evq_color_11;
                        ringColorId = R.color.evq_color_12;
                    } else if (roundMagnitude >= 4) {
                        sizeIndex = 4;
                        fillColorId = R.color.evq_color_1;
                        ringColorId = R.color.evq_color_2;
                    } else {
                        sizeIndex = 5;
                        fillColorId = R.color.evq_color_9;
                        ringColorId = R.color.evq_color_10;
                    }
                } else {
                    if (roundMagnitude >= 5) {
                        sizeIndex = 1;
                        fillColorId = R.color.evq_color_5;
                        ringColorId = R.color.evq_color_6;
                    } else if (roundMagnitude >= 4.5) {
                        sizeIndex = 2;
                        fillColorId = R.color.evq_color_7;
                        ringColorId = R.color.evq_color_8;
                    } else if (roundMagnitude >= 4) {
                        sizeIndex = 3;
                        fillColorId = R.color.evq_color_11;
                        ringColorId = R.color.evq_color_12;
                    } else if (roundMagnitude >= 3) {
                        sizeIndex = 4;
                        fillColorId = R.color.evq_color_1;
                        ringColorId = R.color.evq_color_2;
                    } else {
                        sizeIndex = 5;
                        fillColorId = R.color.evq_color_9;
                        ringColorId = R.color.evq_color_10;
                    }
                }
            } else if (earthquakes) {
                // by age
                if (ageSec > veryRecentSec) {
                    // Ages between the two thresholds get band 3. Older ones get band 4. Ages at
                    // or below veryRecentSec get band 1.
                    if (ageSec <= recentSec) {
                        sizeIndex = 3;
                        fillColorId = R.color.evq_color_11;
                        ringColorId = R.color.evq_color_12;
                    } else {
                        sizeIndex = 4;
                        fillColorId = R.color.evq_color_1;
                        ringColorId = R.color.evq_color_2;
                    }
                } else {
                    sizeIndex = 1;
                    fillColorId = R.color.evq_color_5;
                    ringColorId = R.color.evq_color_6;
                }
            } else { // by distance
                // Six distance bands with the same tolerance edges as the drawable table in
                // getDrawableResId: 12.01, 25.001, 50.001, 100.001 and 200.001 km.
                if (distanceKm < 12.01f) {
                    sizeIndex = 1;
                    fillColorId = R.color.evq_color_5;
                    ringColorId = R.color.evq_color_6;
                } else if (distanceKm < 25.001f) {
                    sizeIndex = 2;
                    fillColorId = R.color.evq_color_7;
                    ringColorId = R.color.evq_color_8;
                } else if (distanceKm < 50.001f) {
                    sizeIndex = 3;
                    fillColorId = R.color.evq_color_11;
                    ringColorId = R.color.evq_color_12;
                } else if (distanceKm < 100.001f) {
                    sizeIndex = 4;
                    fillColorId = R.color.evq_color_1;
                    ringColorId = R.color.evq_color_2;
                } else if (distanceKm < 200.001f) {
                    sizeIndex = 5;
                    fillColorId = R.color.evq_color_9;
                    ringColorId = R.color.evq_color_10;
                } else {
                    sizeIndex = 6;
                    fillColorId = R.color.evq_color_3;
                    ringColorId = R.color.evq_color_4;
                }
            }

            // minMag is the lowest rounded magnitude that gets outer rings. It is 4, 5 in force
            // mode or 6 in future mode, plus one below zoom 4. Zero when the style shows no rings.
            if (style.showRings()) {
                if (force) {
                    minMag = 5;
                } else if (futureQuake) {
                    minMag = 6;
                } else {
                    minMag = 4;
                }
                if (zoom < 4.0) {
                    minMag++; // fewer rings at very low zoom
                }
            } else {
                minMag = 0; // no ring threshold
            }

            // The shade level supplies the stroke factor, fill alpha, ring alpha and ring fade
            // used in drawing, and its index becomes part of the cache key.
            MarkerStyle.ShadeLevel shade = MarkerStyle.getShadeLevel(style.shadeSetting, zoom, 0, selected);
            // Each input takes its own decimal place. Example: shade index 1, mode 2, selected,
            // size band 3, minMag 5, magnitude 4.25 gives 10,000,000 + 2,000,000 + 100,000 +
            // 30,000 + 5,000 + 425 = 12,135,425. Keys stay distinct only while each field stays
            // below its place, for example roundMagnitude*100 under 1000.
            int cacheKey = shade.index * 10_000_000
                    + style.getMode() * 1_000_000
                    + (selected ? 1 : 0) * 100_000
                    + sizeIndex * 10_000
                    + minMag * 1000
                    + (int) Math.round(roundMagnitude * 100.0);
            // Only descriptor requests consult the cache, so a bitmap request always draws a fresh
            // Bitmap that the caller owns.
            if (output == IconOutput.DESCRIPTOR) {
                BitmapDescriptor cached = style.getCachedIcon(cacheKey);
                if (cached != null) {
                    return new IconResult(cacheKey, null, cached);
                }
            }

            // Ring growth stops once the radius reaches this width, so large quakes cannot produce
            // an unbounded icon.
            float pin_w = 50 * MyApplication.density;

            // The radius in pixels scales the size magnitude's size by 1.5 and by screen density.
            // The style scale is applied on top of that.
            float base_quake_size = AppUtils.magnitudeToSize(sizeMagnitude) * 1.5f * MyApplication.density;
            float quake_size = (float) style.scale * base_quake_size;

            boolean shade1 = shade == MarkerStyle.ShadeLevel.MEDIUM;
            boolean shadeL = shade == MarkerStyle.ShadeLevel.LIGHT;

            // Halo
            float halo_stroke_base;
            // A thin halo is added only for light shading below size magnitude 4, and it is
            // thinner for band 3. Otherwise the halo is just the outline stroke.
            if (sizeMagnitude < 4 && sizeIndex == 3 && shade == MarkerStyle.ShadeLevel.LIGHT) {
                halo_stroke_base = 0.1f * MyApplication.density;
            } else if (sizeMagnitude < 4 && shade == MarkerStyle.ShadeLevel.LIGHT) {
                halo_stroke_base = 0.2f * MyApplication.density;
            } else {
                halo_stroke_base = 0;
            }

            // Stroke widths depending on magnitude, size and selection
            float full_stroke_base = 0.5f * MyApplication.density;
            // Unselected markers get stroke widths tuned by band and shade. Selected ones get a 1
            // dp base, thicker from magnitude 6. The wider of the two base values sets the
            // coloured ring stroke.
            float red_green_base = 1.8f * MyApplication.density;
            float outline_stroke_base;
            // Later conditions only apply if the earlier ones failed, so the band 3 cases below
            // apply only when the first light-shade test did not.
            if (!selected) {
                outline_stroke_base = 0.5f * MyApplication.density;
                if (roundMagnitude < 5 && sizeIndex > 3 && shade == MarkerStyle.ShadeLevel.LIGHT) {
                    full_stroke_base = 0.8f * MyApplication.density;
                } else if (sizeIndex == 3 && shadeL) {
                    full_stroke_base = 1.3f * MyApplication.density;
                } else if (sizeIndex == 3 && shade1) {
                    full_stroke_base = 1.6f * MyApplication.density;
                } else if (sizeIndex < 4 && shade == MarkerStyle.ShadeLevel.LIGHT) {
                    full_stroke_base = 1.0f * MyApplication.density;
                }
                // The negated comparison makes red_green_base the smaller of 1.8 dp and the
                // magnitude-dependent width, so from magnitude 4 the base is at most 1 dp.
                float mag4Stroke = roundMagnitude >= 4 ? 1.0f * MyApplication.density : full_stroke_base;
                if (!(mag4Stroke > red_green_base)) {
                    red_green_base = mag4Stroke;
                }
                // Large size bands at size magnitude 4 or more get a thinner outline than small or
                // high-band markers.
                if (sizeIndex < 3 && sizeMagnitude >= 4) {
                    outline_stroke_base = 0.2f * MyApplication.density;
                } else if (sizeIndex >= 4 || !(sizeMagnitude < 5)) {
                    outline_stroke_base = 0.25f * MyApplication.density;
                }
            } else {
                // Selected markers start from a 1 dp stroke. Only magnitude 6 and up reaches 1.5
                // dp for the red_green_base candidate.
                full_stroke_base = 1.0f * MyApplication.density;
                float mag6Stroke = roundMagnitude >= 6 ? 1.5f * MyApplication.density : full_stroke_base;
                if (!(mag6Stroke > red_green_base)) {
                    red_green_base = mag6Stroke;
                }
                if (sizeIndex == 3 && shadeL) {
                    full_stroke_base = 1.3f * MyApplication.density;
                } else if (sizeIndex == 3 && shade1) {
                    full_stroke_base = 1.6f * MyApplication.density;
                }
                outline_stroke_base = 0.6f * MyApplication.density;
                if (sizeIndex == 3 || sizeIndex == 2) {
                    outline_stroke_base = 0.4f * MyApplication.density;
                } else if (sizeIndex > 3 && sizeMagnitude < 5) {
                    outline_stroke_base = 0.8f * MyApplication.density;
                }
            }
            // The final stroke is the wider base times the shade's stroke factor. Small unselected
            // markers in bands 1 to 3 below size magnitude 5 get 20 percent more so their ring
            // stays visible.
            float max_base = Math.max(red_green_base, full_stroke_base);
            float combined_stroke_width = max_base * shade.strokeFactor;
            if (!selected && sizeIndex < 4 && sizeMagnitude < 5) {
                combined_stroke_width *= 1.2;
            }

            // Also dependent on color shade
            float outline_stroke = outline_stroke_base * (shade.strokeFactor * 0.1f + 0.9f);

            // Ring spacing
            float ring_base = 6f * MyApplication.density * (float) style.scale;
            // One ring per whole magnitude above 3: size magnitude 6.25 gives 3 rings, and
            // anything below 4 gives none after the clamp.
            int nr_rings = (int) Math.floor(sizeMagnitude) - 3;
            if (futureQuake) {
                // In future mode a 6.x quake always gets exactly one ring.
                if ((int) Math.floor(roundMagnitude) == 6){
                    nr_rings = 1;
                }
            }
            // A negative count from small magnitudes is clamped to zero so the loops below do
            // nothing.
            nr_rings = Math.max(0, nr_rings);

            // Outer radius including the rings, limited by the pin size
            float ring_size;
            // Outer radius: each ring adds half the stroke plus a gap, and the gap grows 2.1 times
            // per ring (6, 12.6, 26.46 dp times scale). Growth stops once the radius reaches
            // pin_w. The drawing loop below repeats this, so the bitmap fits the rings.
            if (nr_rings > 0 && style.showRings() && roundMagnitude >= minMag) {
                ring_size = quake_size;

                float r_factor = ring_base;
                for (int k=0; k<nr_rings; k++) {
                    if (ring_size < pin_w){
                        ring_size += 0.5*combined_stroke_width;
                        ring_size += r_factor;
                        r_factor = 2.1f*r_factor;
                    }
                }
            } else { // No rings
                ring_size = quake_size;
            }
            // Diameter plus stroke and both outline widths. Example without rings: radius 10 px,
            // stroke 2, outline 0.5 gives 23, so a 24 px square bitmap.
            float icon_size = ring_size * 2.0f + combined_stroke_width + 2.0f * outline_stroke;

            int wh = (int) Math.ceil(icon_size + 1.0f);
            Bitmap bmp = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // Circles are centred on half the icon size, not half the rounded bitmap width,
            // leaving the spare pixel at the right and bottom.
            float wh2 = icon_size * 0.5f;

            // 1) Halo around fill ellipse
            if ((outline_stroke + halo_stroke_base) > 0.05f*MyApplication.density) {
                // Drawn first, in the centre colour and wider than the coloured ring, so it shows
                // as a border on both sides of it. Its radius is shifted by half the outline minus
                // the halo.
                Paint pr = new Paint(Paint.ANTI_ALIAS_FLAG);
                pr.setStyle(Paint.Style.STROKE);
                pr.setStrokeWidth(combined_stroke_width + outline_stroke + halo_stroke_base);
                pr.setColor(c.getResources().getColor(centerColorId));
                pr.setAlpha(selected ? 200 : 180);
                canvas.drawCircle(wh2, wh2, quake_size + (outline_stroke-halo_stroke_base)*0.5f, pr);
            }

            // 2) Fill ellipse
            Paint pfill = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The fill shares its radius with the coloured ring drawn next, which paints over the
            // fill's edge.
            pfill.setStyle(Paint.Style.FILL);
            pfill.setColor(c.getResources().getColor(fillColorId));
            float quakeSizePx = quake_size;
            float fillBrightness = shade.fillAlpha;
            // Example: shade fill alpha 0.5, a small unselected marker gives 255*0.5*1.15 = 146.
            // The result is always clamped to 18..235, so a fill never vanishes or turns fully
            // opaque.
            float sizeBoost = quakeSizePx <= (12f * MyApplication.density) ? 1.15f : 0.95f;
            float focusBoost = selected ? 0.85f : 1.0f;
            float liveBoost = 1.0f;
            if (selected) {
                if (sizeIndex <= 2) {
                    liveBoost = 0.92f;
                } else if (sizeIndex >= 4) {
                    liveBoost = 1.03f;
                }
            }
            int fillAlpha = Math.max(18, Math.min(235, (int) (255f * fillBrightness * sizeBoost * focusBoost * liveBoost)));
            pfill.setAlpha(fillAlpha);
            canvas.drawCircle(wh2, wh2, quake_size, pfill);

            // 3) Colored ring around fill ellipse
            Paint pcol = new Paint(Paint.ANTI_ALIAS_FLAG);
            pcol.setStyle(Paint.Style.STROKE);
            pcol.setStrokeWidth(combined_stroke_width);
            pcol.setColor(c.getResources().getColor(ringColorId));
            // Ring alpha starts from the shade level, is raised for small bands, and is then
            // clamped to 120..255.
            int ringAlpha = (int) (shade.ringAlpha * 255f);
            if (!selected) {
                if ((sizeIndex == 3) && shadeL) {
                    ringAlpha = 225;
                }
                if ((sizeIndex == 3) && shade1) {
                    ringAlpha = 245;
                } else if (sizeIndex < 4) {
                    ringAlpha = (int) (ringAlpha * 1.25);
                }
            } else {
                if ((sizeIndex == 3) && shadeL) {
                    ringAlpha = 225;
                }
                if ((sizeIndex == 3) && shade1) {
                    ringAlpha = 245;
                } else if (sizeIndex < 4) {
                    ringAlpha = (int) (ringAlpha * 1.25);
                }
            }
            // Example: ring alpha 0.6 gives 153, and band 2 lifts it to 191, which lies within
            // 120..255.
            ringAlpha = Math.max(120, Math.min(255, ringAlpha));
            pcol.setAlpha(ringAlpha);
            canvas.drawCircle(wh2, wh2, quake_size, pcol);

            // 4) Fading rings around the colored ring for larger magnitudes
            if (nr_rings > 0 && style.showRings() && roundMagnitude >= minMag) {

                // Each outer ring is a wide faint stroke in the marker_ring colour plus a thin
                // line drawn with pcol. Both alphas divide by 1.7 per ring, so 80, 47, 27 for the
                // wide stroke at ring fade 1.0.
                Paint pring = new Paint(Paint.ANTI_ALIAS_FLAG);
                pring.setStyle(Paint.Style.STROKE);
                pring.setColor(c.getResources().getColor(R.color.marker_ring));
                pcol.setStrokeWidth(0.9f*MyApplication.density);

                // This must be set individually for each ring
                int ringAlphaBase = selected ? 60 : 80;
                // Alphas scale with the shade's ring fade. They must be reassigned inside the loop
                // because pring and pcol are shared across rings.
                int ringRingAlpha = (int) (ringAlphaBase * shade.ringFade);
                int ringRingAlphaFade = (int) (70 * shade.ringFade);

                // The radius walk mirrors the sizing loop above: the same start, gap doubling by
                // 2.1 and pin_w limit. The rings therefore stay inside the bitmap sized from
                // ring_size.
                float ring_radius = quake_size;
                for (int k=0; k<nr_rings; k++) {
                    if (ring_radius < pin_w){
                        float half_ring = ring_base * 0.5f;
                        float ring_outer = ring_radius + (combined_stroke_width * 0.5f + half_ring);
                        pring.setStrokeWidth(0.3f*ring_base);
                        pring.setAlpha(ringRingAlpha);
                        canvas.drawCircle(wh2, wh2, ring_outer, pring);

                        // The next ring starts half a gap beyond this ring's centre line.
                        ring_radius = ring_outer + half_ring; // distance between rings
                        pcol.setAlpha(ringRingAlphaFade);
                        canvas.drawCircle(wh2, wh2, ring_radius, pcol);
                        ringRingAlpha = (int) (ringRingAlpha / 1.7);
                        ringRingAlphaFade = (int) (ringRingAlphaFade / 1.7);

                        ring_base = 2.1f*ring_base;
                    }
                }
            }

            // Bitmap requests return before caching, so the cache only ever holds descriptors.
            if (output == IconOutput.BITMAP) {
                return new IconResult(cacheKey, bmp, null);
            }
            // The descriptor is stored under the packed key, so later markers with the same shade,
            // mode, selection, band, ring threshold and rounded magnitude reuse it without
            // drawing.
            BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bmp);
            style.cacheIcon(cacheKey, descriptor);
            return new IconResult(cacheKey, null, descriptor);
        } else {
            // Predefined drawables
            int bitmapID = getDrawableResId(earthquakes, ageSec, veryRecentSec, recentSec, distanceKm, q.mag);
            // Drawable path: the bitmap is decoded on every request, while descriptors are cached
            // in the style under the resource id. The result key is 0 here.
            if (output == IconOutput.BITMAP) {
                Bitmap bitmap = BitmapFactory.decodeResource(c.getResources(), bitmapID);
                return new IconResult(0, bitmap, null);
            }
            // The resource id itself is the cache key for drawables.
            BitmapDescriptor cached = style.getCachedIcon(bitmapID);
            if (cached == null) {
                cached = BitmapDescriptorFactory.fromResource(bitmapID);
                style.cacheIcon(bitmapID, cached);
            }
            return new IconResult(0, null, cached);
        }
    }

    /**
     * Only the volcano shadow cache is emptied. Quake icons cached in a MarkerStyle are not
     * touched.
     */
    public static void clearCache() {
        iconCache.clear();
    }

    /**
     * Age thresholds in seconds, depending on the "ageColorScale" setting
     * and on the time span of the loaded quakes.
     */
    public static AgeScale getAgeScale() {
        // Thresholds are in seconds, with defaults of 1 hour and 1 day. Setting 2 narrows "recent"
        // to 6 hours, and 1 uses 1 day and 2 days. Setting 0 adapts to the loaded time span, 3
        // keeps the defaults, and any other value uses 1 day and 6 days.
        int ageColorScale = MyApplication.getIntPref("ageColorScale");
        int timeSpanSec = QuakeCache.maxAge();
        int veryRecentSec = 3600;
        int recentSec = 86400;
        if (ageColorScale == 2) {
            recentSec = 21600;
        } else if (ageColorScale == 1) {
            veryRecentSec = 86400;
            recentSec = 172800;
        } else if (ageColorScale == 0) {
            // Automatic mode: a span of at most 1 day uses 1 hour and 6 hours. Over 7 days uses 7
            // and 30 days, and over 2 days uses 1 and 2 days. Spans between 1 and 2 days keep the
            // defaults.
            if (timeSpanSec <= 86400) {
                recentSec = 21600;
            } else if (timeSpanSec > 604800) {
                veryRecentSec = 604800;
                recentSec = 2592000;
            } else if (timeSpanSec > 172800) {
                veryRecentSec = 86400;
                recentSec = 172800;
            }
        } else if (ageColorScale != 3) {
            veryRecentSec = 86400;
            recentSec = 518400;
        }
        // A new AgeScale is built on each call, so a changed preference takes effect at the next
        // marker build.
        return new AgeScale(veryRecentSec, recentSec);
    }

    /**
     * Returns a freshly drawn or decoded bitmap, never a cached one. Hidden markers give null
     * without calling buildIcon.
     */
    public static Bitmap createIconBitmap(Context c, Quake q, boolean manuallyHidden, boolean earthquakes,
                                          MarkerStyle style,
                                          float zoom, boolean selected, boolean highlight) {
        if (manuallyHidden) {
            return null;
        }
        IconResult result = buildIcon(c, q, manuallyHidden, earthquakes, style, zoom, selected, highlight, IconOutput.BITMAP);
        return result.bitmap;
    }

    /**
     * Returns the style-cached descriptor when present, otherwise builds and caches one. Null for
     * hidden markers.
     */
    public static BitmapDescriptor createIconDescriptor(Context c, Quake q, boolean manuallyHidden, boolean earthquakes,
                                                        MarkerStyle style,
                                                        float zoom, boolean selected, boolean highlight) {
        if (manuallyHidden) {
            return null;
        }
        IconResult result = buildIcon(c, q, manuallyHidden, earthquakes, style, zoom, selected, highlight, IconOutput.DESCRIPTOR);
        return result.descriptor;
    }

    /**
     * Create MarkerOptions for a volcano/eruption marker.
     */
    public static MarkerOptions createVolcanoMarkerOptions(Context c, QuakeReport quake, boolean manuallyHidden) {
        // The title is the intensity label, and the icon is the drawable for the same intensity.
        MarkerOptions mm;
        String title = EventViews.intensityLabel(quake.intensity, c);
        String snippet;
        int iconid = EventViews.intensityIcon(quake.intensity);

        // Set title and snippet
        if (!TextUtils.isEmpty(quake.description)) {
            // Long descriptions are cut to 40 characters with an ellipsis. With no description the
            // marker has no snippet at all.
            snippet = EventViews.truncateWithEllipsis(quake.description, 40);
            mm = new MarkerOptions().title(title).snippet(snippet).position(new LatLng(quake.latitude, quake.longitude));
        } else {
            mm = new MarkerOptions().title(title).position(new LatLng(quake.latitude, quake.longitude));
        }
        
        // Set icon
        if (!manuallyHidden) {
            // Hidden volcano markers keep title and position but get no icon, alpha or anchor.
            Resources light = c.getResources();
            DisplayMetrics displayMetrics = light.getDisplayMetrics();

            // The shadowed icon is built once per resource id and then served from iconCache.
            BitmapDescriptor icon = loadShadowedIcon(iconid, light, displayMetrics);
            mm.alpha(0.9f)
                    .icon(icon)
                    .anchor(0.5f, 0.5f); // icon center
        }
        return mm;
    }

    /**
     * Shrinks the drawable to 80 percent, blurs its alpha channel into a soft shadow, draws the
     * shadow offset down and right, and draws the icon centred on top. The descriptor is cached by
     * resource id.
     */
    private static BitmapDescriptor loadShadowedIcon(int iconRes, Resources res, DisplayMetrics metrics) {
        BitmapDescriptor cached = iconCache.get(iconRes);
        if (cached != null) {
            return cached;
        }

        // If the resource cannot be decoded as a bitmap, the plain resource descriptor is returned
        // uncached, so decoding is retried on the next call.
        Bitmap base = BitmapFactory.decodeResource(res, iconRes);
        if (base == null) {
            return BitmapDescriptorFactory.fromResource(iconRes);
        }

        // Slightly shrink the icon
        float shadowSizeFactor = 0.8f;

        // Truncating casts: a 48 px side becomes 38 px. Filtering is on for smoother scaling.
        Bitmap scaled = Bitmap.createScaledBitmap(base,
                (int) (base.getWidth() * shadowSizeFactor),
                (int) (base.getHeight() * shadowSizeFactor),
                true);
        // The scaled copy can be the same object as the base, so the base is recycled only when a
        // separate bitmap was made.
        if (scaled != base) {
            base.recycle();
        }
        // Shadow parameters - blur radius and bottom-right offset
        float shadowBlurRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, metrics);
        // Blur and offsets are given in dp and converted to pixels with the display metrics, so
        // the shadow looks the same on every density.
        float shadowOffsetX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f, metrics);
        float shadowOffsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.7f, metrics);

        Paint alphaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        alphaPaint.setMaskFilter(new BlurMaskFilter(shadowBlurRadius, BlurMaskFilter.Blur.NORMAL));

        // extractAlpha writes the mask's position relative to the source here. With a blur the
        // mask is larger than the source, so the values are negative.
        int[] offset = new int[2];
        // Use the scaled base for shadow alpha mask
        Bitmap shadowAlpha = scaled.extractAlpha(alphaPaint, offset);

        // The canvas is wide enough for either the icon or the blurred mask plus the offset on
        // both sides, so the shadow is not clipped.
        int shadowWidth = shadowAlpha.getWidth();
        int shadowHeight = shadowAlpha.getHeight();
        int finalWidth = Math.max(scaled.getWidth(), shadowWidth + 2 * (int) Math.ceil(shadowOffsetX));
        int finalHeight = Math.max(scaled.getHeight(), shadowHeight + 2 * (int) Math.ceil(shadowOffsetY));

        Bitmap result = Bitmap.createBitmap(finalWidth, finalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(0x55000000);
        // Offsets that centre the icon on the possibly larger canvas.
        float dx = (finalWidth - scaled.getWidth()) / 2f;
        float dy = (finalHeight - scaled.getHeight()) / 2f;
        // Aligns the blurred mask with the centred icon, then moves the shadow down and to the right.
        float offsetX = dx + (float) offset[0] + shadowOffsetX;
        // Adding the extractAlpha offset aligns the blurred mask with the centred icon before the
        // dp shift moves it down and right.
        float offsetY = dy + (float) offset[1] + shadowOffsetY;
        // An alpha-only bitmap is drawn in the paint's colour, here semi-transparent black, which
        // gives a dark translucent shadow.
        canvas.drawBitmap(shadowAlpha, offsetX, offsetY, shadowPaint);
        shadowAlpha.recycle();

        // The icon is drawn after the shadow so it sits on top.
        canvas.drawBitmap(scaled, dx, dy, null);

        // The cached descriptor is reused on later calls until clearCache.
        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(result);
        iconCache.put(iconRes, descriptor);
        return descriptor;
    }

    /**
     * Helper to create a Quake with given parameters.
     */
    public static Quake newEarthquake(double mag, int timepast, double dist) {
        // Only magnitude, distance and time are set, and every other Quake field keeps its
        // default.
        Quake q = new Quake();
        q.mag = mag;
        q.distanceKm = dist;
        // timepast is seconds before now, so 3600 makes a quake one hour old in seconds as q.time
        // expects.
        q.time = (System.currentTimeMillis() / 1000) - timepast;
        return q;
    }

    /**
     * Get the appropriate drawable resource ID based on age and distance thresholds.
     * @param earthquakes true to use the age thresholds, false to use the distance thresholds
     * @param safetyDiffSec age of the quake in seconds
     * @param cutoffSautiVeryRecent very recent threshold in seconds
     * @param cutoffSautiRecent recent threshold in seconds
     * @param dist distance in km
     * @param roundMag magnitude
     * @return drawable resource ID
     */
    private static Integer getDrawableResId(boolean earthquakes, int safetyDiffSec, int cutoffSautiVeryRecent,
                                            int cutoffSautiRecent, double dist, double roundMag) {
        // Chooses a drawable by band: age for earthquakes, distance in km otherwise, then by
        // magnitude in whole steps. Earthquakes only ever reach the first three bands. Magnitudes
        // of 11 or more match no inner branch and keep this default.
        Integer timeMode = R.drawable.s_sm_2; // default

        // Very recent or very close
        if ((earthquakes && safetyDiffSec < cutoffSautiVeryRecent)
                || (!earthquakes && (dist < 12.01f))) {
            // In the two nearest or newest bands, magnitude up to 1.0 uses the nodata drawable.
            // Example: 3.7 at 10 km falls below 4 and picks s_sm_2.
            if (roundMag <= 1.0) {
                timeMode = R.drawable.s_sm_nodata;
            } else if (roundMag < 2) {
                timeMode = R.drawable.s_sm_0;
            } else if (roundMag < 3) {
                timeMode = R.drawable.s_sm_1;
            } else if (roundMag < 4) {
                timeMode = R.drawable.s_sm_2;
            } else if (roundMag < 5) {
                timeMode = R.drawable.s_sm_3;
            } else if (roundMag < 6) {
                timeMode = R.drawable.s_sm_4;
            } else if (roundMag < 7) {
                timeMode = R.drawable.s_sm_5;
            } else if (roundMag < 8) {
                timeMode = R.drawable.s_sm_6;
            } else if (roundMag < 11) {
                timeMode = R.drawable.s;
            }

        // Slightly less recent
        } else if ((earthquakes && safetyDiffSec < cutoffSautiRecent)
                || (!earthquakes && (dist < 25.001f))) {
            // The same magnitude steps as the first band, in the recent set of drawables.
            if (roundMag <= 1.0) {
                timeMode = R.drawable.s_r_nodata;
            } else if (roundMag < 2) {
                timeMode = R.drawable.s_r_0;
            } else if (roundMag < 3) {
                timeMode = R.drawable.s_r_1;
            } else if (roundMag < 4) {
                timeMode = R.drawable.s_r_2;
            } else if (roundMag < 5) {
                timeMode = R.drawable.s_r_3;
            } else if (roundMag < 6) {
                timeMode = R.drawable.s_r_4;
            } else if (roundMag < 7) {
                timeMode = R.drawable.s_r_5;
            } else if (roundMag < 8) {
                timeMode = R.drawable.s_r_6;
            } else if (roundMag < 11) {
                timeMode = R.drawable.s_recent;
            }

        // Not recent
        } else if (earthquakes || (!earthquakes && (dist < 50.001f))) {
            // From this band on, magnitudes up to 2 use the nodata drawable, and 8 to below 11 use
            // the _4_but variant.
            if (roundMag <= 2) {
                timeMode = R.drawable.s_nr_nodata;
            } else if (roundMag < 3) {
                timeMode = R.drawable.s_nr_1;
            } else if (roundMag < 4) {
                timeMode = R.drawable.s_nr_2;
            } else if (roundMag < 5) {
                timeMode = R.drawable.s_nr_3;
            } else if (roundMag < 6) {
                timeMode = R.drawable.s_nr_4;
            } else if (roundMag < 7) {
                timeMode = R.drawable.s_nr_5;
            } else if (roundMag < 8) {
                timeMode = R.drawable.s_nr_6;
            } else if (roundMag < 11) {
                timeMode = R.drawable.s_nr_4_but;
            }

        // Up to 100 km
        } else if (!earthquakes && (dist < 100.001f)) {
            // Non-earthquake markers from about 50 to 100 km, with the same magnitude steps.
            if (roundMag <= 2) {
                timeMode = R.drawable.s_nr2_nodata;
            } else if (roundMag < 3) {
                timeMode = R.drawable.s_nr2_1;
            } else if (roundMag < 4) {
                timeMode = R.drawable.s_nr2_2;
            } else if (roundMag < 5) {
                timeMode = R.drawable.s_nr2_3;
            } else if (roundMag < 6) {
                timeMode = R.drawable.s_nr2_4;
            } else if (roundMag < 7) {
                timeMode = R.drawable.s_nr2_5;
            } else if (roundMag < 8) {
                timeMode = R.drawable.s_nr2_6;
            } else if (roundMag < 11) {
                timeMode = R.drawable.s_nr2_4_but;
            }

        // Up to 200 km
        } else if (!earthquakes && (dist < 200.001f)) {
            if (roundMag <= 2) {
                timeMode = R.drawable.s_nr3_nodata;
            } else if (roundMag < 3) {
                timeMode = R.drawable.s_nr3_1;
            } else if (roundMag < 4) {
                timeMode = R.drawable.s_nr3_2;
            } else if (roundMag < 5) {
                timeMode = R.drawable.s_nr3_3;
            } else if (roundMag < 6) {
                timeMode = R.drawable.s_nr3_4;
            } else if (roundMag < 7) {
                timeMode = R.drawable.s_nr3_5;
            } else if (roundMag < 8) {
                timeMode = R.drawable.s_nr3_6;
            } else if (roundMag < 11) {
                timeMode = R.drawable.s_nr3_4_but;
            }
        // Farther away
        } else if (!earthquakes) {
            // Distances beyond about 200 km fall here, and these branches are only reached when
            // earthquakes is false.
            if (roundMag <= 2) {
                timeMode = R.drawable.s_nr4_nodata;
            } else if (roundMag < 3) {
                timeMode = R.drawable.s_nr4_1;
            } else if (roundMag < 4) {
                timeMode = R.drawable.s_nr4_2;
            } else if (roundMag < 5) {
                timeMode = R.drawable.s_nr4_3;
            } else if (roundMag < 6) {
                timeMode = R.drawable.s_nr4_4;
            } else if (roundMag < 7) {
                timeMode = R.drawable.s_nr4_5;
            } else if (roundMag < 8) {
                timeMode = R.drawable.s_nr4_6;
            } else if (roundMag < 11) {
                timeMode = R.drawable.s_nr4_4_but;
            }
        }
        // The boxed Integer is unboxed at the call site into an int resource id.
        return timeMode;
    }

    /**
     * Selects what buildIcon returns: BITMAP gives a fresh bitmap and DESCRIPTOR gives a cached
     * descriptor.
     */
    public enum IconOutput {
        BITMAP,
        DESCRIPTOR,
        BOTH
    }

    /**
     * Pair of age thresholds in seconds. Ages below veryRecentSec count as very recent and ages
     * below recentSec as recent.
     */
    public static final class AgeScale {
        public final int veryRecentSec;
        public final int recentSec;

        public AgeScale(int veryRecentSec, int recentSec) {
            this.veryRecentSec = veryRecentSec;
            this.recentSec = recentSec;
        }
    }

    /**
     * Result of buildIcon. Usually only one of bitmap and descriptor is set, matching the
     * requested output, and a hidden marker leaves both null.
     */
    public static final class IconResult {
        /**
         * Packed cache key for drawn icons. It is 0 for hidden markers and drawable icons, whose
         * cache key is the resource id.
         */
        public final int key;
        public final Bitmap bitmap;
        public final BitmapDescriptor descriptor;

        public IconResult(int key, Bitmap bitmap, BitmapDescriptor descriptor) {
            this.key = key;
            this.bitmap = bitmap;
            this.descriptor = descriptor;
        }
    }
}
