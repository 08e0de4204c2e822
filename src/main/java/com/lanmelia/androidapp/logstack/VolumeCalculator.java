package com.lanmelia.androidapp.logstack;

import com.lanmelia.androidapp.DebugLog;

import java.util.ArrayList;

// VolumeCalculator class used for calculating logstack volume
public abstract class VolumeCalculator {
    // Calculate the area of a polygon described as a set of points
    private static double polygonArea(ArrayList<StackPoint> pointsIn)  {
        // Shoelace formula; points must be in drawing order and need not repeat the first point.
        // Empty input gives 0.
        int n = pointsIn.size();
        double area = 0.0;

        for (int p = 0; p < n; p++) {
            // Wraps to index 0, so the last point connects back to the first and closes the
            // polygon.
            int q = (p + 1) % n;
            area += pointsIn.get(p).x * pointsIn.get(q).y - pointsIn.get(q).x * pointsIn.get(p).y;
        }
        // Sign depends on winding direction; the caller takes the absolute value.
        return area / 2.0;
    }

    // Return the distance between the two selected points, in pixels
    private static float stickLength(ArrayList<StackPoint> pointsIn) {
        // Needs at least two points; only the first two are used.
        StackPoint pt1= pointsIn.get(0);
        StackPoint pt2 = pointsIn.get(1);

        float dx = pt1.x - pt2.x;
        float dy = pt1.y - pt2.y;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // Calculate the volume of a pile of logstack
    public static float calculateVolume(ArrayList<StackPoint> stickPoint, ArrayList<StackPoint> polygonPoints, float stickInMeters) {
        double areaInPx = polygonArea(polygonPoints);
        float stickInPx = stickLength(stickPoint);
        DebugLog.log("", "logstackactivity calculateVolume" + ", areaInPx:" + areaInPx + ", stickInPx:" + stickInPx);

        // Pixel area divided by stick length squared gives the area in stick units. Example: 40000
        // px² with a 100 px stick gives 4. A zero-length stick gives infinity or NaN.
        double areaInMeters = Math.abs(areaInPx / Math.abs(stickInPx * stickInPx));
        // The stick is a one-metre reference, so that is square metres. Multiplied by the log
        // length in metres (the caller's picker value) and a fixed 0.90 factor. Example: 4 × 2 m ×
        // 0.90 = 7.2.
        float volume = (float)(stickInMeters * areaInMeters * 0.90);

        DebugLog.log("", "logstackactivity areaInMeters:" + areaInMeters + ", volume:" + volume);
        return volume;
    }

}
