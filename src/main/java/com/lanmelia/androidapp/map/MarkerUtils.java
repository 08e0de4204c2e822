/*
 * Builds map markers and their bitmap icons: border markers from JSON records with a text block as
 * marker data, and labeled figure markers whose colors follow selection and highlight. Icon size
 * scales with AppUtils.getScreenDiagonal and getScreenRatio, and both icon builders measure the
 * text, shrink it once if it is too wide, draw a filled rounded square and then the text centered
 * on it. Small JSON helpers turn arrays into a LatLng or a color.
 */
package com.lanmelia.androidapp.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MarkerUtils {

    /**
     * Returns null after logging when any required field fails: "sij" must hold a JSON array
     * string and "suhde" must exist, while "nro" falls back to "v" for the icon text.
     */
    public static Marker createBorderMarker(GoogleMap map, JSONObject obj ) {

        Marker marker;
        try {
            marker = map.addMarker(new MarkerOptions()
                    .position(parseLatLng( new JSONArray( obj.getString("sij")) ))
                    .icon(BitmapDescriptorFactory.fromBitmap(createTextIcon( obj.has("nro") ? obj.getString("nro") : "v",  obj.getString("suhde"))))
            );

            // Centers the square icon on the coordinate.
            marker.setAnchor(0.5f, 0.5f);

            // The data text is one "label: value" line per field, with "-" for absent keys, and
            // tark gets a " m" suffix.
            String html = "Numero: " +  (obj.has("nro") ? obj.getString("nro") : "viitta") + '\n';
            html +=        "Rakenne: " +  (obj.has("rak") ? obj.getString("rak") : "-") + '\n';
            html +=        "N\u00e4kyvyys: " +  (obj.has("suhde") ? obj.getString("suhde") : "-") + '\n';
            html +=        "Rajamerkkilaji: " +  (obj.has("laji") ? obj.getString("laji") : "-") + '\n';
            html +=        "P\u00e4ivitys pvm: " +  (obj.has("pvm") ? obj.getString("pvm") : "-") + '\n';
            html +=        "Olemassaolo: " +  (obj.has("olem") ? obj.getString("olem") : "-") + '\n';
            html +=        "L\u00e4hdeaineisto: " +  (obj.has("lahde") ? obj.getString("lahde") : "-") + '\n';
            html +=        "Sijainnin tarkkuus: " +  (obj.has("tark") ? (obj.getString("tark") + " m") : "-");

            marker.setData(html);
            marker.setTitle("Rajamerkki");

            return marker;

        } catch (Exception ex) {
            com.lanmelia.androidapp.networking.LogSender.logMessage("MapUtils: Error in addBordermarker: " + ex.toString());
            return null;
        }
    }

    static Bitmap createTextIcon(String text, String suhde) {
        Rect bounds;
        Paint paint;

        float screenDiag = (float) AppUtils.getScreenDiagonal();
        float diff = screenDiag - 4.0F;
        // For a 6-inch diagonal, diff is 2 and scale is 0.136; with a screen ratio of 1000 the
        // icon is 136 px square. A result of zero or less makes Bitmap.createBitmap throw.
        float scale = 0.12F + 0.008F * diff;
        int mkr_size = (int) (scale * AppUtils.getScreenRatio());
        // Exact string match; only this value switches the background to gray.
        boolean isVisible = suhde.equals("N\u00e4kyviss\u00e4");


        Bitmap bitmap = Bitmap.createBitmap(mkr_size, mkr_size, Bitmap.Config.ARGB_8888);

        float textScale = mkr_size;
        Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isVisible ? Color.BLACK : Color.BLACK);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        // Text starts at half the icon size; if the measured width reaches the canvas width minus
        // 2, it is shrunk once to 1/2.5 and not measured again.
        paint.setTextSize(textScale/2.0f);

        bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int tw = bounds.width();
        Canvas canvas = new Canvas(bitmap);

        //Shrink the label if it does not fit
        if( tw >= canvas.getWidth() - 2 ) {
            paint.setTextSize(textScale/2.5f);
        }


        int xPos = (canvas.getWidth() / 2) - 2;     // -2 for border
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)); // -((paint.descent() + paint.ascent()) / 2) is the distance from the baseline to the center.
        RectF rect = new RectF(0,0,canvas.getWidth(), canvas.getHeight());

        paint.setStrokeWidth(textScale/12f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(isVisible ? Color.GRAY : Color.BLACK);
        // The corner radius is a quarter of the icon size, and the stroke is 1/12 of it, drawn
        // together with the fill.
        canvas.drawRoundRect(rect, mkr_size/4.0f, mkr_size/4.0f, paint);

        paint.setStrokeWidth(0f);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, xPos , yPos, paint);

        return bitmap;
    }


    /**
     * Uses a larger base scale (0.2) than the border icon. The background is selectedStrokeColor
     * when selected, otherwise defaultStrokeColor, or selectedFillColor if highlighted; text is
     * black when selected and white otherwise.
     */
    static Bitmap createStyledIcon(String text, Context context, boolean selected, boolean highlighted) {
        Rect bounds;
        Paint paint;

        float screenDiag = (float) AppUtils.getScreenDiagonal();
        float diff = screenDiag - 4.0F;
        float scale = 0.2F + 0.008F * diff;
        int mkr_size = (int) (scale * AppUtils.getScreenRatio());

        Bitmap bitmap = Bitmap.createBitmap(mkr_size, mkr_size, Bitmap.Config.ARGB_8888);

        float textScale = mkr_size;
        Typeface font = Typeface.create("Helvetica", Typeface.NORMAL);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        int fillColor = selected ? MapFigure.selectedStrokeColor : MapFigure.defaultStrokeColor;
        paint.setColor(fillColor);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textScale/2.0f);

        bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int tw = bounds.width();
        Canvas canvas = new Canvas(bitmap);

        //Shrink the label if it does not fit
        if( tw >= canvas.getWidth() - 2 ) {
            paint.setTextSize(textScale/2.5f);
        }


        int xPos = (canvas.getWidth() / 2) - 2;     // -2 for border
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)); // -((paint.descent() + paint.ascent()) / 2) is the distance from the baseline to the center.
        RectF rect = new RectF(0,0,canvas.getWidth(), canvas.getHeight());

        paint.setStrokeWidth(textScale/12f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(selected ? MapFigure.selectedStrokeColor : MapFigure.defaultStrokeColor);
        if (highlighted) {
            paint.setColor(selected ? MapFigure.selectedStrokeColor : MapFigure.selectedFillColor);
        }

        canvas.drawRoundRect(rect, mkr_size / 4.0f, mkr_size / 4.0f, paint);

        paint.setStrokeWidth(0f);
        paint.setColor(selected ? Color.BLACK : Color.WHITE);
        canvas.drawText(text, xPos , yPos, paint);

        return bitmap;
    }


    /**
     * Index 0 is latitude and index 1 longitude; a shorter or non-numeric array throws
     * JSONException.
     */
    public static LatLng parseLatLng(JSONArray array) throws JSONException{
        return new LatLng(array.getDouble(0), array.getDouble(1));
    }

    /**
     * Expects alpha first, then red, green and blue, so [255,255,0,0] is opaque red; fewer than
     * four elements throws.
     */
    public static int parseColor(JSONArray color) throws JSONException {
        return Color.argb(color.getInt(0),
                color.getInt(1),
                color.getInt(2),
                color.getInt(3));
    }

    /**
     * No exception handling here; failures from map.addMarker or icon creation reach the caller.
     */
    public static Marker addLabeledMarker(GoogleMap map, LatLng latlng, String text, Context context, boolean selected, boolean highlighted ) {
        Marker marker = map.addMarker(new MarkerOptions()
                .position(latlng)
                .icon(BitmapDescriptorFactory.fromBitmap(createStyledIcon(text, context, selected, highlighted)))
        );
        marker.setAnchor(0.5f, 0.5f);
        return marker;
    }



}
