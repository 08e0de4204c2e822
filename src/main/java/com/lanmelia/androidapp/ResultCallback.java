package com.lanmelia.androidapp;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Receives results from a capture flow: text with marks, an image, or a cancel.
 */
public interface ResultCallback {

    void onResult(String input, int[] marks, String session, HashMap extras);
    void onImage(Bitmap image, boolean circleEnabled, String exif);
    void onCancel();
}
