package com.lanmelia.androidapp.logstack;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogstackVolumeTest {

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
        assertEquals(4, hull.length);
        ArrayList<StackPoint> stick = new ArrayList<>(Arrays.asList(pt(0, 0), pt(100, 0)));
        // 40000 px² over a 100 px stick is 4, times 2 m and 0.90.
        assertEquals(7.2f, VolumeCalculator.calculateVolume(stick, new ArrayList<>(Arrays.asList(hull)), 2f), 1e-4);
    }
}
