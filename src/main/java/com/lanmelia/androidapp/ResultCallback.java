package com.lanmelia.androidapp;

import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Receives results from a capture flow: the saved file with its orientation values, the image, or
 * a cancel.
 */
public interface ResultCallback {

    void onResult(String fileName, int[] orientation, String category, HashMap extras);
    void onImage(Bitmap image, boolean iconsVisible, String fileName);
    void onCancel();
}
