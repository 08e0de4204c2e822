/*
 * Robolectric tests for the log stack tools. One checks the convex hull and volume arithmetic
 * directly on pixel points. The other drives LogstackActivity with synthetic touches: it places
 * three points, shows the guide lines, pinch-zooms the photo and taps beside a line, then checks
 * where the new point lands. The touch helper builds each multi-finger event and runs the main
 * looper, so the activity has handled it before the test goes on.
 */
package com.lanmelia.androidapp.logstack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;

import java.util.ArrayList;
import java.util.Arrays;

import logstack.view.BoundaryPointView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogstackVolumeTest {

    /**
     * Builds a point with only its pixel coordinates set.
     */
    private static StackPoint pt(int x, int y) {
        StackPoint p = new StackPoint();
        p.x = x;
        p.y = y;
        return p;
    }

    @Test
    public void volumeFromHullOfTappedPointsAndStick() {
        // A 200 x 200 px square tapped in any order, with an inner point that the hull drops.
        StackPoint[] hull = ConvexHull.convexHull(new StackPoint[] {
                pt(200, 200), pt(0, 0), pt(100, 100), pt(0, 200), pt(200, 0) });
        // The inner point (100, 100) lies on the square's diagonal and is dropped, leaving the
        // four corners.
        assertEquals(4, hull.length);
        // The stick runs 100 px along the top edge of the square.
        ArrayList<StackPoint> stick = new ArrayList<>(Arrays.asList(pt(0, 0), pt(100, 0)));
        // 40000 px² over a 100 px stick is 4, times 2 m and 0.90.
        assertEquals(7.2f, VolumeCalculator.calculateVolume(stick, new ArrayList<>(Arrays.asList(hull)), 2f), 1e-4);
    }

    /** Fingers on the screen at x, y pairs, handed to the activity. */
    private static void touch(Activity a, int action, float... xy) {
        // Each x, y pair is one finger; an odd trailing value is ignored because the count is
        // halved downwards.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids follow array order, so the first pair is pointer 0.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Every finger shares one timestamp for down and event time, and the event goes straight
        // to the activity's onTouchEvent instead of through the view tree.
        a.onTouchEvent(MotionEvent.obtain(t, t, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tapNextToAGuideLineOnTheZoomedPhotoLandsOnTheLine() {
        LogstackActivity stack = Robolectric.buildActivity(LogstackActivity.class, new Intent()).setup().get();
        // Three taps, a down and an up each, mark points at x 100, 300 and 200.
        for (float[] p : new float[][] {{100, 100}, {300, 100}, {200, 300}}) {
            touch(stack, MotionEvent.ACTION_DOWN, p[0], p[1]);
            touch(stack, MotionEvent.ACTION_UP, p[0], p[1]);
        }
        // Shows the guide lines, which the loop below finds as plain RelativeLayout children of
        // the container.
        stack.findViewById(R.id.imageButtonLines).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // two fingers spread apart, 200, 250 (the pinch starts) and 350 px: the photo zoomed 1.4x
        // about the screen centre
        float x = AppUtils.getScreenSize().x / 2f, y = AppUtils.getScreenSize().y / 2f;
        // Puts pointer index 1 into the action bits, which the second finger's down and up events
        // need.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(stack, MotionEvent.ACTION_DOWN, x, y - 100);
        touch(stack, MotionEvent.ACTION_POINTER_DOWN | second, x, y - 100, x, y + 100);
        touch(stack, MotionEvent.ACTION_MOVE, x, y - 125, x, y + 125);
        touch(stack, MotionEvent.ACTION_MOVE, x, y - 175, x, y + 175);
        touch(stack, MotionEvent.ACTION_POINTER_UP | second, x, y - 175, x, y + 175);
        touch(stack, MotionEvent.ACTION_UP, x, y - 175);

        ViewGroup container = stack.findViewById(R.id.container);
        View left = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            // The exact class check skips subclasses of RelativeLayout, and the child with the
            // smallest x is taken as the left line.
            if (v.getClass() == RelativeLayout.class && (left == null || v.getX() < left.getX())) left = v;
        }
        int[] shown = new int[2];
        // The window position reflects the zoom, unlike getX, so the tap aims at where the line is
        // drawn.
        left.getLocationInWindow(shown);
        touch(stack, MotionEvent.ACTION_DOWN, shown[0] + 5, 200); // 5 px right of the line as shown
        touch(stack, MotionEvent.ACTION_UP, shown[0] + 5, 200);
        BoundaryPointView added = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof BoundaryPointView) added = (BoundaryPointView) container.getChildAt(i);
        }
        // The line keeps its unzoomed x of 100, and the tap 5 px beside it on the zoomed photo
        // snaps to that same 100.
        assertEquals(100f, left.getX(), 0);
        assertEquals(100f, added.posX, 0);
    }
}
