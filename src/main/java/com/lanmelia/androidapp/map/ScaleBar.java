/*
 * Draws a map scale bar from the attached map's projection. attachMap stores the map and measures
 * at once. refresh samples 100 pixels of the map, picks the bar length in metres and its width in
 * pixels, and requests a redraw. onDraw then paints the bar and its label from those two stored
 * values. Nothing in the class measures again by itself, so refresh has to be called whenever the
 * map moves or zooms.
 */
package com.lanmelia.androidapp.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

/**
 * Map scale: a bar of a round length in metres (1, 2 or 5 times a power of ten) that fits the
 * view's width, measured from the attached map's projection on each refresh.
 */
public class ScaleBar extends View {

    public enum ColorMode { COLOR_MODE_DARK, COLOR_MODE_WHITE }

    /**
     * Read only in onDraw: dark paints black, and the default white paints white. A change shows
     * on the next redraw.
     */
    public ColorMode colorMode = ColorMode.COLOR_MODE_WHITE;

    private GoogleMap map = null;
    /**
     * Stays 0 until a measurement succeeds, and onDraw draws nothing while it is 0.
     */
    private int barMeters = 0;
    private float barPixels = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ScaleBar(Context context) {
        super(context);
    }

    public ScaleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachMap(GoogleMap map) {
        this.map = map;
        refresh();
    }

    // measures the map along the bar's own top edge and redraws
    public void refresh() {
        // Without a map, or before layout gives the view a width, there is nothing to measure, so
        // the previous bar stays.
        if (map == null || getWidth() == 0)
            return;

        int sample = 100;
        LatLng a = map.getProjection().fromScreenLocation(new Point(getLeft(), getTop()));
        LatLng b = map.getProjection().fromScreenLocation(new Point(getLeft() + sample, getTop()));
        float[] dist = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, dist);
        float metersPerPixel = dist[0] / sample;
        // A zero distance, as when both sample points fall on the same place, would make barPixels
        // a division by zero, so the old bar is kept.
        if (metersPerPixel <= 0)
            return;

        float maxMeters = metersPerPixel * (getWidth() - getPaddingLeft() - getPaddingRight());
        int meters = 1;
        // Example: 3 m per pixel over 200 px of inner width gives maxMeters 600. The loop stops at
        // 100 because 1000 > 600, and 500 <= 600 then gives 500 m, drawn 500 / 3 ≈ 166.7 px long.
        while (meters * 10 <= maxMeters)
            meters *= 10;
        if (meters * 5 <= maxMeters)
            meters *= 5;
        else if (meters * 2 <= maxMeters)
            meters *= 2;

        barMeters = meters;
        barPixels = meters / metersPerPixel;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barMeters == 0)
            return;

        paint.setColor(colorMode == ColorMode.COLOR_MODE_DARK ? Color.BLACK : Color.WHITE);
        paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));

        float left = getPaddingLeft();
        // Raised by one stroke width so the thick line is not cut off at the bottom edge. The end
        // ticks rise half the text size above it.
        float bottom = getHeight() - getPaddingBottom() - paint.getStrokeWidth();
        float tick = paint.getTextSize() / 2;
        canvas.drawLine(left, bottom, left + barPixels, bottom, paint);
        canvas.drawLine(left, bottom, left, bottom - tick, paint);
        canvas.drawLine(left + barPixels, bottom, left + barPixels, bottom - tick, paint);

        // Lengths are 1, 2 or 5 times a power of ten, so from 1000 up they are whole kilometres
        // and the integer division loses nothing: 5000 gives "5 km".
        String label = barMeters >= 1000 ? (barMeters / 1000) + " km" : barMeters + " m";
        canvas.drawText(label, left + paint.getStrokeWidth() * 2, bottom - paint.getStrokeWidth() * 2, paint);
    }
}
