/*
 * Models one drawn stroke as an ordered list of DrawPoint objects plus its bounding box, built
 * either from stored JSON or from points collected on screen. convertServerGeometry reshapes a
 * server geometry into the same JSON layout the JSON constructor reads and toJson writes, so local
 * files and server data share one path. After construction, addToMap draws one polyline through
 * all points and remembers its width and colour for setEmphasized; removeFromMap and
 * setDrawingVisible act on both the points and that polyline. toQueuePacket and toDeletePacket
 * wrap the points or a delete flag into a request map keyed by the drawing id.
 */
package com.lanmelia.androidapp.mapdrawtools;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Drawing {
    private ArrayList points;
    private LatLngBounds bounds = null;
    private boolean highlighted = false;
    private int color = -1;
    private float width = -1;
    // required
    private String id;
    private Polyline polyline = null;

    /**
     * Reads {"id":..., "points":[...]}; any exception, including a missing key, is logged and the
     * object keeps only the fields set before the failure.
     */
    public Drawing(JSONObject obj) {
        points = new ArrayList<>();
        ArrayList tempList = new ArrayList<>();
        try {
            id = obj.getString("id");
            JSONArray arr = obj.getJSONArray("points");
            // first convert to array
            int index;
            for (index = 0; index < arr.length(); index++) {
                JSONObject point = arr.getJSONObject(index);
                tempList.add(point);
            }
            DrawPoint lastDP = null;
            // Each DrawPoint is built with the one created before it, chaining them in file order
            // the same way DrawingView chains touched points.
            for (index = 0; index < tempList.size(); index++) {
                JSONObject point = (JSONObject)tempList.get(index);
                lastDP = new DrawPoint(point, lastDP);
                points.add(lastDP);
            }
            computeBounds();
        } catch (Exception e) {
            DebugLog.log("Drawing","constructor failed:"+e.toString());
        }
    }

    /**
     * Maps server keys to local ones: "uuid" becomes "id", "latLngs" becomes "points", and each
     * "lng" becomes "lon". Every point gets the geometry's colour, or "#FFFFFF" when "color" is
     * absent or null. Example: {"uuid":"a","type":"t","latLngs":[{"lat":1,"lng":2}]} gives
     * {"id":"a","type":"t","points":[{"lat":1.0,"lon":2.0,"color":"#FFFFFF"}]}. On a JSONException
     * the partly filled result is still returned, and the JSON constructor then logs its own
     * failure.
     */
    public static JSONObject convertServerGeometry(JSONObject geom) {
        JSONObject result = new JSONObject();
        try {
            String color = "#FFFFFF";
            if (!geom.isNull("color")) {
                color = geom.getString("color");
            }
            String uuid = geom.getString("uuid");
            String type = geom.getString("type");
            JSONArray latLngs = geom.getJSONArray("latLngs");
            JSONArray points = new JSONArray();
            for (int i=0; i<latLngs.length(); i++) {
                JSONObject latLng = latLngs.getJSONObject(i);
                JSONObject point = new JSONObject();
                point.put("lat", latLng.getDouble("lat"));
                point.put("lon", latLng.getDouble("lng"));
                point.put("color", color);
                points.put(point);
            }
            result.put("id", uuid);
            result.put("type", type);
            result.put("points", points);
        } catch (JSONException e) {
            LogSender.logMessage("convertServerGeometry JSONException:"+e.toString());
        }
        return result;
    }

    /**
     * Gets a fresh id rather than one from the caller, and keeps the given list itself as its
     * point list.
     */
    public Drawing(ArrayList points) {
        this.id = AppUtils.newUuid();
        this.points = points;
        computeBounds();
        highlightIfSingle();
    }

    private void highlightIfSingle() {
        // size counts from 1 while indexes from 0
        if (points != null && points.size() == 1) {
            ((DrawPoint) points.get(0)).showCircle(true, MapDrawingManager.getMap());
            return;
        }
    }

    /**
     * The bounds include every point; loadDrawings compares them with the visible map region to
     * decide whether to show the drawing.
     */
    private void computeBounds() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (DrawPoint p : (ArrayList<DrawPoint>)points) {
            builder.include(p.getLatLng());
        }
        bounds = builder.build();
    }

    public void addToMap(GoogleMap map) {
        ArrayList<LatLng> polyPoints = new ArrayList<>();
        // Takes the first point's colour.
        int color = -1;
        for (DrawPoint p : (ArrayList<DrawPoint>)points) {
            polyPoints.add(p.getLatLng());
            if (polyPoints.size() == 1) {
                color = p.getColor();
            }
        }
        PolylineOptions options = new PolylineOptions().addAll(polyPoints).zIndex(100).color(color);
        polyline = map.addPolyline(options);
        // Attaching this object and the "drawing" tag lets code that receives the clickable
        // polyline map it back to its Drawing.
        polyline.setData(this);
        polyline.setTag("drawing");
        polyline.setClickable(true);
        // Captured after drawing so setEmphasized can always scale from, and return to, the map's
        // actual default width.
        width = polyline.getWidth();
        this.color = polyline.getColor();
        highlightIfSingle();
    }

    public String getId() {
        return id;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public Map toQueuePacket() {
        Map packet = null;
        try {
            JSONArray arr = new JSONArray();
            JSONObject obj = new JSONObject();
            JSONArray mobileGeometries = new JSONArray();
            for (DrawPoint p : (ArrayList<DrawPoint>)points) {
                JSONObject drawPoint = new JSONObject();
                // Every point gets the time of packing, not of drawing, with accuracy and altitude
                // sent as zero and longitude under "long".
                drawPoint.put("time", AppUtils.getCurrentTimestamp());
                drawPoint.put("lat", p.getLatLng().latitude);
                drawPoint.put("long", p.getLatLng().longitude);
                drawPoint.put("acc", 0d);
                drawPoint.put("alt", 0d);
                drawPoint.put("color", p.getColorHex());
                mobileGeometries.put(drawPoint);
            }
            obj.put("drawing", mobileGeometries);
            arr.put(obj);
            packet = AppUtils.buildNoteParamsWithId("", arr, "0", "0", "0", getId());
        } catch (Exception e) {
            LogSender.logMessage("Drawing getQueuePacket failed:"+e.toString());
        }
        return packet;
    }

    /**
     * Sends the same id with an empty point array and "delete": true; returns null if building the
     * map fails.
     */
    public Map toDeletePacket() {
        Map packet = null;
        try {
            JSONArray arr = new JSONArray();
            JSONObject obj = new JSONObject();
            JSONArray mobileGeometries = new JSONArray();
            obj.put("drawing", mobileGeometries);
            obj.put("delete", true);
            arr.put(obj);
            packet = AppUtils.buildNoteParamsWithId("", arr, "0", "0", "0", getId());
        } catch (Exception e) {
            LogSender.logMessage("Drawing getQueuePacket failed:"+e.toString());
        }
        return packet;
    }

    public int getPointCount() {
        return points.size();
    }

    public void removeFromMap() {
        if (points != null) {
            for (DrawPoint p : (ArrayList<DrawPoint>)points) {
                p.removeFromMap();
            }
        }
        if (polyline != null) {
            polyline.remove();
            polyline = null;
        }
    }

    public void setEmphasized(boolean value) {
        if (polyline == null) {
            return;
        }
        // Example: a stored width of 10 becomes 25 when emphasized and 10 again when not; before
        // addToMap there is no polyline and nothing changes.
        polyline.setWidth(value ? 2.5f * width : width);
    }

    public void setDrawingVisible(boolean visible) {
        if (points != null) {
            for (DrawPoint p : (ArrayList<DrawPoint>) points) {
                p.setVisible(visible);
            }
        }
        if (polyline != null) {
            polyline.setVisible(visible);
        }
    }

    /**
     * Produces the layout the JSON constructor reads, so a saved file can be read back into an
     * equal Drawing; saveDrawing skips writing when this returns null.
     */
    public JSONObject toJson() {
        // do not save drawings with at most one point
        if (points != null && points.size() <= 1) {
            return null;
        }
        JSONObject jsonObj = null;
        try {
            jsonObj = new JSONObject();
            jsonObj.put("id", id);
            JSONArray arr = new JSONArray();
            for (DrawPoint p : (ArrayList<DrawPoint>)points) {
                arr.put(p.toJson());
            }
            jsonObj.put("points", arr);
        } catch (Exception e) {
            LogSender.logMessage("Drawing.toJson() failed:" + e.toString());
        }
        return jsonObj;
    }

}
