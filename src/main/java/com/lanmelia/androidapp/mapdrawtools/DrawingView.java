/*
 * Provides a full-screen touch layer over the map that turns finger positions into a chain of
 * DrawPoints and groups each finished chain into a Drawing. The chain is a singly linked list from
 * tail, the newest point, back through each point's next field to the first one. In MODE_TAP a
 * press and drag adds points and lifting the finger ends the stroke; in MODE_EDIT each separate
 * press adds one point; in MODE_NONE touches pass through to the map. Changing mode or colour ends
 * the current stroke, and MODE_UNDO is handled as an action rather than stored as a mode.
 * pointCount counts points across the current stroke and all finished drawings.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;
import java.util.Collections;

public class DrawingView extends View {
    public static int MODE_TAP = 1;
    public static int MODE_EDIT = 2;
    public static int MODE_UNDO = 3;
    public static int MODE_NONE = 4;

    /**
     * addPoint refuses only once pointCount exceeds this, so at most 251 points fit in one
     * session.
     */
    private static int MAX_POINTS = 250;
    /**
     * In metres, as measured by Location.distanceBetween.
     */
    private static int MIN_POINT_SPACING = 5;
    /**
     * Overwritten in the constructor from the screen width, in pixels.
     */
    private static int TOUCH_TOLERANCE = 8;

    private int mode = MODE_TAP;
    private DrawPoint tail = null;
    private Point lastTouch = null;
    private long pointCount = 0;
    private String currentColor = "#FF0000";
    private ArrayList drawings = null;
    private GoogleMap map;
    private DrawPoint activePoint = null;

    public DrawingView(Context context, GoogleMap newMap) {
        super(context);
        map = newMap;
        Point res = AppUtils.getScreenSize();
        // Example: a screen 1080 pixels wide gives a tolerance of 9 pixels.
        TOUCH_TOLERANCE = (int)(res.x / 120f);
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                // enable simple map panning
                if (mode == MODE_NONE) {
                    // Returning false leaves the event unconsumed so the map underneath can pan
                    // and zoom.
                    return false;
                }
                // it's simple tap or on release
                if (mode == MODE_TAP && action == MotionEvent.ACTION_UP) {
                    finishDrawing();
                    return true;
                }
                // in edit mode we simply take into account first touch
                if (mode == MODE_EDIT && action != MotionEvent.ACTION_DOWN) {
                    return true;
                }
                // touch start
                Point touch = new Point((int) event.getX(), (int) event.getY());
                LatLng loc = map.getProjection().fromScreenLocation(touch);
                // connect with the previous touched point
                if (tail != null) {
                    if (lastTouch != null) {
                        double dist = Math.sqrt(Math.pow(lastTouch.x - touch.x, 2) + Math.pow(lastTouch.y - touch.y, 2));
                        // Finger moves smaller than the tolerance are consumed without adding a
                        // point or updating lastTouch, so small jitter accumulates until it passes
                        // the threshold.
                        if (dist < TOUCH_TOLERANCE) {
                            return true;
                        }
                    }
                    // add new point
                    // check that this point is not too close to the previous one
                    LatLng prev = tail.getLatLng();
                    float res[] = new float[2];
                    Location.distanceBetween(loc.latitude, loc.longitude, prev.latitude, prev.longitude, res);
                    // A point closer than 5 metres on the ground to the tail is dropped, but
                    // lastTouch still moves to this touch.
                    if (res[0] > MIN_POINT_SPACING) {
                        addPoint(loc, map);
                    }
                } else {
                    addPoint(loc, map);
                }
                lastTouch = touch;
                return true;
            }
        });
        // The view starts out passing touches to the map until a drawing mode is chosen.
        switchMode(MODE_NONE);
    }

    /**
     * In edit mode a stroke with exactly one point (its tail has no earlier point) is marked with
     * a circle; any other state removes the marker.
     */
    private void updateHighlight() {
        if (mode == MODE_EDIT && tail != null && tail.next == null) {
            activePoint = tail;
            activePoint.showCircle(true, MapDrawingManager.getMap());
        } else if (activePoint != null) {
            activePoint.showCircle(false, MapDrawingManager.getMap());
            activePoint = null;
        }
    }

    /**
     * In edit mode this removes the newest point of the current stroke. Otherwise it ends the
     * current stroke and then removes the most recently finished drawing, which may be the stroke
     * just ended.
     */
    private void undo() {
        if (mode == MODE_EDIT && tail != null) {
            tail.removeFromMap();
            pointCount--;
            // next links to the earlier point, so this makes the previous point the tail.
            tail = tail.next;
            updateHighlight();
        } else  {
            // remove whole drawing
            finishDrawing();
            if (drawings != null && drawings.size() > 0) {
                Drawing d = (Drawing)drawings.get(drawings.size() - 1);
                d.removeFromMap();
                pointCount -= d.getPointCount();
                drawings.remove(d);
            }
        }
    }

    /**
     * Hands the points to a new Drawing and clears tail; pointCount is left as is because it also
     * counts finished drawings.
     */
    private void finishDrawing() {
        if (tail == null) {
            return;
        }
        if (drawings == null) {
            drawings = new ArrayList();
        }
        Drawing d = new Drawing(getPoints());
        drawings.add(d);
        tail = null;
    }

    public ArrayList<Drawing> getDrawings() {
        finishDrawing();
        return drawings;
    }

    /**
     * Walks from the newest point back to the first, then reverses, so the list runs in drawing
     * order.
     */
    public ArrayList<DrawPoint> getPoints() {
        ArrayList<DrawPoint> points = new ArrayList<>();
        DrawPoint p = tail;
        while (p != null) {
            points.add(p);
            p = p.next;
        }
        Collections.reverse(points);
        return points;
    }

    public void addPoint(LatLng loc, GoogleMap map) {
        if (pointCount > MAX_POINTS) {
            LogSender.logMessage("drawing max point count reached");
            return;
        }
        // add point to map
        DrawPoint p = new DrawPoint(loc, tail, currentColor);
        p.addPolylineTo(map);
        tail = p;
        updateHighlight();
        pointCount++;
    }

    /**
     * Removes both the current stroke and all finished drawings from the map, then resets to
     * MODE_NONE with yellow as the next colour.
     */
    void clear() {
        ArrayList<DrawPoint> points = getPoints();
        if (points != null) {
            for (DrawPoint temp : points) {
                temp.removeFromMap();
            }
        }
        if (drawings != null) {
            for (Drawing d : (ArrayList<Drawing>) drawings) {
                d.removeFromMap();
            }
        }
        drawings = null;
        tail = null;
        pointCount = 0;
        switchMode(MODE_NONE);
        setCurrentColor("#FFFF00");
    }

    void switchMode(int newMode) {
        if (newMode == MODE_TAP || newMode == MODE_EDIT || newMode == MODE_NONE) {
            if (newMode != mode) {
                // we finish drawing if it's already in progress
                finishDrawing();
            }
            this.mode = newMode;
        } else if (newMode == MODE_UNDO) {
            undo();
        }
    }

    /**
     * A new colour always starts a new stroke, so each Drawing holds points of one colour.
     */
    void setCurrentColor(String color) {
        if (color.equals(currentColor)) {
            return;
        }
        currentColor = color;
        finishDrawing();
    }

    /**
     * Unlike switchMode, sets the mode without ending the current stroke or checking the value.
     */
    void setMode(int mode) {
        this.mode = mode;
    }

}
