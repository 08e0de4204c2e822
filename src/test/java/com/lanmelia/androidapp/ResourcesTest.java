/*
 * Inflates each listed layout under a Material Light theme, so a missing resource, an attribute
 * that fails to resolve or an unknown view class fails the test with an inflation exception.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void layoutsInflate() {
        // activity_main holds the map fragment and the camera view: MainActivity inflates it in its own tests.
        int[] layouts = {
            R.layout.activity_login, R.layout.activity_maintenance, R.layout.activity_web,
            R.layout.activity_logstack, R.layout.custom_style_dialog, R.layout.dialog_view_queryinput,
            R.layout.dialogview_input, R.layout.dialogview_message, R.layout.generaldialog,
            R.layout.map_layer_item, R.layout.resultview_textview, R.layout.session_list_text_view,
            R.layout.selector_search_field, R.layout.activity_parcel_fetch, R.layout.maptile_downloader_dialog };
        // Wrapping the application in a theme gives inflation a theme to resolve theme attributes
        // against.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Material_Light);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int layout : layouts) {
            // With a parent but attachToRoot false, the root's layout parameters are read against
            // a FrameLayout. The inflated tree is then dropped.
            inflater.inflate(layout, new FrameLayout(context), false);
        }
    }
}
