package com.lanmelia.androidapp.dynamicui;

import android.graphics.Color;

import com.lanmelia.androidapp.LanmeliaApp;

public abstract class ThemeColors {
    
    /**
     * Requires LanmeliaApp.appState and its theme to be set. An empty theme buttonColor selects
     * the built-in pair of colors for both states.
     */
    static int getStateColor(String state) {
        if (LanmeliaApp.appState.theme.buttonColor.isEmpty()) {
            if (state.equals("pressed")) return Color.parseColor("#114411");
            else return Color.parseColor("#115511");
        } else {
            if (state.equals("pressed")) return Color.parseColor(LanmeliaApp.appState.theme.pressedButtonColor);
            else return Color.parseColor(LanmeliaApp.appState.theme.buttonColor);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // some default constants relating to theme
    ///////////////////////////////////////////////////////////////////////////
    public static int getDefaultTextColor() {
        // An empty theme textColor falls back to the platform white. A non-empty value must be a
        // color string Color.parseColor accepts, or it throws.
        if (LanmeliaApp.appState.theme.textColor.isEmpty()==false) {
            return Color.parseColor(LanmeliaApp.appState.theme.textColor);
        }
        else return LanmeliaApp.getAppContext().getResources().getColor(android.R.color.white);
    }
}
