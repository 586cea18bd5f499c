/*
 * Draws a map scale bar over a Google map on every draw pass. It maps two screen points, at 40%
 * and 70% of the view width on the vertical middle, to coordinates, measures the distance between
 * them on the ground, and prints that distance under a bar of the same on-screen length.
 * formatDistance picks metric or imperial units and a rounding step from the distance.
 */
package app.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.R;

public final class ScaleBarView extends View {

    private final GoogleMap map;	
    private final float strokeWidth = 2;	
    /**
     * Eight dp in pixels between the bottom edge and the text.
     */
    private final float marginPx;	
    private final boolean whiteBar;
    private final boolean imperial;

    public ScaleBarView(Context context, GoogleMap map, boolean whiteBar, boolean imperialUnits) {
        super(context);

        this.map = map;
        final float dpi = context.getResources().getDisplayMetrics().xdpi;
        final float dpi2 = context.getResources().getDisplayMetrics().ydpi;
        marginPx = AppUtils.dpToPx(context, 8);

        this.whiteBar = whiteBar;
        this.imperial = imperialUnits;
    }

    private void drawScaleBar(Canvas canvas) {
        final Projection projection = map.getProjection();
        // Nothing is drawn before the map can supply a projection.
        if (projection == null)	{ return; }	

        Paint bar = new Paint();
        bar.setColor(whiteBar ? 0xFFFFFFFF : 0xFF000000);
        bar.setAntiAlias(true);
        bar.setStrokeWidth(strokeWidth);

        Paint font = new Paint();
        font.setColor(whiteBar ? 0xFFFFFFFF : 0xFF000000);
        font.setAntiAlias(true);
        font.setTextSize(this.getResources().getDimension(R.dimen.map_scale_bar_font));

        drawBar(canvas, font, bar);
    }

    private void drawBar(Canvas canvas, Paint font, Paint bar) {
        final Projection projection = map.getProjection();
        if (projection != null)	{
            int frmX = (int)(this.getWidth() * 0.4);
            int toX = (int)(this.getWidth() * 0.7);
			
            // Get lat long bounds of scale bar 
            LatLng startLatLng = projection.fromScreenLocation(new Point(frmX, this.getHeight()/2));
            LatLng endLatLng = projection.fromScreenLocation(new Point(toX, this.getHeight()/2));
            Location startLocation = new Location("ScaleBar location p1");
            Location endLocation = new Location("ScaleBar location p2");
            startLocation.setLatitude(startLatLng.latitude);
            endLocation.setLatitude(endLatLng.latitude);
            startLocation.setLongitude(startLatLng.longitude);
            endLocation.setLongitude(endLatLng.longitude);

            // Calculate distance and convert to appropriate units
            float distanceInMeters = startLocation.distanceTo(endLocation);
            String unit = formatDistance(distanceInMeters);

            // Measure bar length
            Rect tBounds = new Rect();
            font.getTextBounds(unit, 0, unit.length(), tBounds);
            // Tick length is one fifth of the label height, so the bar geometry scales with the
            // font size.
            int lineLength = (int)((double)tBounds.height()/5.0); 
            int distance = toX - frmX;
            int fromY = (int)((double)tBounds.height() * 0.5);

            //Draw bar			
            float yLine = this.getHeight() - marginPx - tBounds.height() - lineLength - strokeWidth;
            canvas.drawRect(frmX, yLine, frmX+distance, yLine+strokeWidth, bar);
            // The right tick runs from half a label height above the bar down to the text
            // baseline; the left tick spans half a label height above and below.
            canvas.drawRect(frmX+distance, yLine-fromY, frmX+distance+strokeWidth, 
                    yLine+lineLength+tBounds.height(), bar);
            canvas.drawRect(frmX - strokeWidth, yLine-fromY, frmX, 
                    yLine+fromY, bar);

            //draw text
            canvas.drawText(unit, frmX + distance/2 - tBounds.width()/2, 
                    yLine+tBounds.height()+strokeWidth+lineLength, font);
        }
    }

    private String formatDistance(float distanceInMeters) {
        if (imperial) {
            // Display in miles (or feet for < 1 mile)
            final float METERS_PER_MILE = 1609.344f;
            final float FEET_PER_METER = 3.28084f;
            float distanceInMiles = distanceInMeters / METERS_PER_MILE;

            // A span of 1500 miles becomes round(150) * 10 = "1500 mi"; from 100 up to 1000 miles
            // it rounds to a whole mile.
            if (distanceInMiles >= 1000f)
                return Math.round(distanceInMiles / 10f) * 10 + " mi";
            if (distanceInMiles >= 100f)
                return Math.round(distanceInMiles) + " mi";
            // 2.46 miles gives round(24.6) = 25, divided by 10.0, so "2.5 mi".
            if (distanceInMiles >= 1f)
                return Math.round(distanceInMiles * 10f) / 10.0 + " mi";
            // Less than 1 mile -> show in feet
            float distanceInFeet = distanceInMeters * FEET_PER_METER;
            // Under one mile the label switches to feet, rounded to the nearest ten from 1000 ft
            // up.
            if (distanceInFeet >= 1000f)
                return Math.round(distanceInFeet / 10f) * 10.0 + " ft";
            return Math.round(distanceInFeet) + " ft";
        } else {
            // Display in kilometers (or meters for < 1 km)
            if (distanceInMeters >= 1000000f)
                return Math.round(distanceInMeters/10000f) * 10 + " km";
            if (distanceInMeters >= 10000f)
                return Math.round(distanceInMeters/1000f) + " km";
            if (distanceInMeters >= 1000f)
                return Math.round(distanceInMeters/100f) / 10.0 + " km";
            if (distanceInMeters > 10) 
                return Math.round(distanceInMeters) + " m"; 
            return Math.round(distanceInMeters) + " m";
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Save and restore keep any canvas state change made while drawing from leaking past this
        // view.
        canvas.save();
        drawScaleBar(canvas);
        canvas.restore();
    }
}
