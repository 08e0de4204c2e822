/*
 * Draws input pins for sessions as map markers and keeps them in batches keyed by session id
 * joined with figure group name. showSessionPins fetches inputs from InputsStore, classifies each
 * with getPinType, builds a marker with createPin and stores the batch. Batches for an empty
 * session id are transient: their markers are removed whenever pins for any session are shown.
 * Other batches persist until replaced under the same key or cleared by clearAllPins.
 * setPointLabelsShown toggles point-type markers in persistent batches only.
 */
package com.lanmelia.androidapp.map;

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
import com.lanmelia.androidapp.DebugLog;

import app.dynamicui.InputsStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinManager {

    private GoogleMap map = null;
    /**
     * Raw map whose values are PinBatch instances; keys are sessionId + figureGroupName with no
     * separator.
     */
    private Map pinBatches = null;


    PinManager(GoogleMap workingMap) {
        map = workingMap;
        // A map of marker collections keyed by session id and figure group name
        pinBatches = new HashMap<String, PinManager.PinBatch>(64);
    }

    /**
     * Three elements give an opaque RGB color, and four are read as red, green, blue, alpha (alpha
     * last, unlike MarkerUtils.parseColor), so [255,0,0,128] is half-transparent red. Other
     * lengths, or a missing or non-array key, keep the default.
     */
    private static int parseColor( JSONObject pin, String key, int defaultColor ) {
        int color = defaultColor;
        try {
            JSONArray labelColor = pin.getJSONArray(key);
            if(labelColor.length() == 3)
                color = Color.rgb(labelColor.getInt(0), labelColor.getInt(1), labelColor.getInt(2));
            else if(labelColor.length() == 4)
                color = Color.argb(labelColor.getInt(3), labelColor.getInt(0), labelColor.getInt(1), labelColor.getInt(2));
        } catch( JSONException e ) {
            //Ok, not labeled
        }
        return color;
    }

    private Marker createPin( JSONObject pin )  {
        int type = getPinType(pin);
        // Type 10 is tested before the general branch so labeled points get a drawn label instead
        // of a resource icon; any failure, including a missing "label", yields null.
        if (type == 10) {
            Marker marker = null;
            try {
                LatLng position = getPosition( pin );
                marker = map.addMarker(new MarkerOptions()
                        .position(position)
                        .icon(BitmapDescriptorFactory.fromBitmap(createLabelIcon(pin)))
                );
                // The anchor is the centre of the point drawn below the label, so that point sits
                // on the coordinate.
                marker.setAnchor(0.5f, 5/6f);
                // The pin type doubles as the cluster group, so only pins of the same type cluster
                // together.
                marker.setClusterGroup(type);
                return marker;
            } catch( Exception e ) {
                //Ok, Not drawn
                return null;
            }
        }

        // Non-negative types other than 10 take their icon from AppUtils.getSampleTypeIcon; -1
        // (unclassified) draws nothing.
        if(type >= 0) {

            int icon_id =  AppUtils.getSampleTypeIcon( type );
            LatLng pos = getPosition(pin);
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position( pos )
                            .icon( BitmapDescriptorFactory.fromResource(icon_id))
                    );
                    marker.setAnchor(0.5f, 0.5f);
                    marker.setClusterGroup(type);

            return marker;
        } else
            return null;
    }

    /**
     * Draws the rounded label in the top two-thirds of a 1.5x square canvas, with a ringed dot
     * centred in the bottom third (at 5/6 of the height, the marker's anchor).
     */
    private static Bitmap createLabelIcon(JSONObject pin) throws JSONException {
        Rect bounds;
        Paint paint;

        float screenDiag = (float) AppUtils.getScreenDiagonal();
        String text = pin.getString("label");
        int fillColor = parseColor( pin, "labelBgColor", Color.GRAY );
        int pointFillColor = parseColor( pin, "labelPointFillColor", Color.WHITE );

        float diff = screenDiag - 4.0F;
        float scale = 0.14F + 0.008F * diff;
        int mkr_size = (int) (scale * AppUtils.getScreenRatio());

        // Example: mkr_size 100 gives a 150 px square canvas, a 150×100 label band, and a dot at
        // height 125 with radius about 16.7 inside a black ring 3 px wider.
        Bitmap bitmap = Bitmap.createBitmap((int)(mkr_size*1.5f), (int)(mkr_size*1.5f), Bitmap.Config.ARGB_8888);

        float textScale = mkr_size;
        Typeface font = Typeface.create("Helvetica", Typeface.BOLD);
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        paint.setTypeface(font);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textScale/1.8f);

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
        RectF rect = new RectF(0,0,canvas.getWidth(), canvas.getHeight()*2/3);

        paint.setStrokeWidth(textScale/12f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        canvas.drawRoundRect(rect, mkr_size/4.0f, mkr_size/4.0f, paint);

        paint.setStrokeWidth(0f);
        paint.setColor(Color.WHITE);
        // The baseline is raised by mkr_size/6 from the canvas center so the text sits inside the
        // label band, not across the dot.
        canvas.drawText(text, xPos, yPos-mkr_size/6f, paint);
        paint.setColor(Color.BLACK);
        canvas.drawCircle(xPos, canvas.getHeight()*5/6f, 3f + mkr_size/6f, paint);
        paint.setColor(pointFillColor);
        canvas.drawCircle(xPos, canvas.getHeight()*5/6f, mkr_size/6f, paint);

        return bitmap;
    }

    /**
     * A category wins first, then a visible GPS fix (8), then a point geometry (9), which becomes
     * 10 when both label and labelBgColor are present. It returns -1 when nothing matches or a
     * JSON error is logged.
     */
    private int getPinType(JSONObject pin) {
        int type = -1;
        try {
            if (hasCategory(pin)) {
                type = AppUtils.getSampleTypeId( pin.getString("category") );
            } else if( isVisibleInput(pin)) {
                type = 8;
            } else if( isPointGeometry(pin) ) {
                type = 9;
                if(pin.has("label") && pin.has("labelBgColor") ) {
                    type = 10;
                }
            }
        } catch (JSONException e) {
            com.lanmelia.androidapp.networking.LogSender.logMessage("getInputImageType exception:" + e.toString());
        }

        return type;
    }

    /**
     * latitude/longitude are read as strings and parsed, with the "coordinates" array [lat, lng]
     * as the fallback; it returns null when neither is present or parsing fails.
     */
    private LatLng getPosition( JSONObject pin ) {

        double lat, lng;

        try {
            if (!pin.isNull("latitude") && !pin.isNull("longitude")) {
                lat = Double.parseDouble(pin.getString("latitude"));
                lng = Double.parseDouble(pin.getString("longitude"));
            } else if( !pin.isNull("coordinates")) {
                JSONArray coords = pin.getJSONArray("coordinates");
                lat = coords.getDouble(0);
                lng = coords.getDouble(1);
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }

        return new LatLng(lat, lng);
    }

    private boolean isPointGeometry( JSONObject input ) {
        try {
            if (!input.isNull("type")) {
                return (input.getString("type").equals("point"));
            }
        } catch( Exception e ) {
            ;
        }
        return false;
    }

    private boolean isVisibleInput( JSONObject input ) {
        //Returns true if input has visible gps data...
        try {
            if( !input.isNull("latitude") && !input.isNull("longitude")) {
                // A zero coordinate counts as having no GPS fix (the app's position before its
                // first fix is 0,0); negative ones are the western and southern hemispheres.
                if( input.getDouble("latitude") != 0.0 && input.getDouble("longitude") != 0.0 ) {

                    // Only an explicit visible of 0 or generated of 1 hides the input; absent keys
                    // or other values let it show.
                    if( !input.isNull("visible") && input.getInt("visible") == 0)
                        return false;
                    if( !input.isNull("generated") && input.getInt("generated") == 1)
                        return false;
                    return true;
                }
            }
        } catch( JSONException e ) {
            return false;
        }
        return false;
    }

    private boolean hasCategory( JSONObject input ) {
        return(!input.isNull("category") );
    }

    //--------------------------------------------------------------

    private void clearTransientPins() {
        // Removes the markers of transient batches but leaves their entries in the map.
        for(Object keyObj : pinBatches.keySet()) {
            PinBatch b = (PinBatch)pinBatches.get((String)keyObj);
            if( b.isTransient() ) {
                b.removePins();
            }
        }
    }

    /**
     * Calls showSessionPins once per figure; each call with a non-empty session id clears only
     * transient batches, so persistent batches for all figures accumulate.
     */
    public void showFigureGroup(FigureGroup fg) {
        if( fg == null) return;

        for(Object obj : fg.getFigures() ) {
            MapFigure mf = (MapFigure)obj;
            showSessionPins(mf.name, mf.sessionId);
        }
        setPointLabelsShown(MapHandler.isFiguresEnabled());
    }

    public void showSessionPins( String figureGroupName, String sessionId ) {
        // An empty session id wipes every batch before drawing; a non-empty one clears only
        // transient batches.
        if( sessionId.isEmpty()) {
            clearAllPins();
        } else {
            clearTransientPins();
        }

        // An existing batch under the same key is removed first, so repeated calls replace markers
        // instead of duplicating them.
        if(pinBatches.containsKey( sessionId+figureGroupName ) ) {
            ((PinBatch)pinBatches.get( sessionId+figureGroupName )).removePins();
            pinBatches.remove( sessionId+figureGroupName );
        }

        ArrayList<JSONObject> inputs = InputsStore.getInputsForSession(sessionId, figureGroupName );
        // The batch is persistent only for a non-empty session id.
        PinBatch pb = new PinBatch(!sessionId.isEmpty());

        for( JSONObject pin : inputs ) {
            try {
                // createPin returning null adds no entry; exceptions are logged per pin and do not
                // stop the loop.
                Marker m = createPin( pin );
                if (m != null) {
                    PinEntry pe = new PinEntry( m, pin);
                    pb.pins.add(pe);
                }
            } catch( Exception e ) {
                com.lanmelia.androidapp.networking.LogSender.logMessage("refreshPins exception:" + e.toString() );
            }

        }
        DebugLog.log("", "(refreshPins) refreshSessionPins showing " + pb.pins.size() + " inputs for session name:" + figureGroupName);
        pinBatches.put( sessionId+figureGroupName, pb );
        // Reapplies the current figures setting so new point markers match it.
        setPointLabelsShown(MapHandler.isFiguresEnabled());

    }

    public void clearAllPins() {

        for(Object keyObj : pinBatches.keySet()) {
            PinBatch b = (PinBatch)pinBatches.get((String)keyObj);
            b.removePins();
        }
        pinBatches.clear();

    }

    /**
     * Only persistent batches and entries whose type is "point" change; entries without "type"
     * throw a JSONException that is ignored.
     */
    public void setPointLabelsShown( boolean show) {
        try {
            for (Object keyObj : pinBatches.keySet()) {
                PinBatch b = (PinBatch) pinBatches.get((String) keyObj);
                if (!b.isTransient()) {

                    for (Object obj : b.pins) {
                        PinEntry pe = (PinEntry) obj;
                        try {
                            if (pe.data.getString("type").equals("point")) {
                                pe.marker.setVisible(show);
                            }
                        } catch (JSONException ex) { }
                    }
                }
            }
        } catch( Exception  e ) {
            com.lanmelia.androidapp.networking.LogSender.logMessage("error: setExtraGeometryLabelsShown exception, e:" + e.toString() );
        }
    }

    private class PinEntry {
        private Marker marker = null;
        private JSONObject data = null ;
        PinEntry(Marker m, JSONObject jdata ) {
            marker = m;
            data = jdata;
        }

        /**
         * Drops both references after removing the marker, so each entry must be removed only
         * once.
         */
        public void removeFromMap() {
            marker.remove();
            marker = null;
            data = null;
        }
    }


    private class PinBatch {

        public ArrayList pins = null;
        private boolean persistent;

        PinBatch(boolean persistent) {
            pins = new ArrayList<PinEntry>();
            this.persistent = persistent;
        }

        public boolean isTransient() {
            return !persistent;
        }

        public void removePins() {

            for( Object o : pins ) {
                PinEntry pe = (PinEntry)o;
                pe.removeFromMap();
            }
            // Replaces the list instead of clearing it, leaving the batch empty but still usable.
            pins = new ArrayList<PinEntry>();
        }
    }
}
