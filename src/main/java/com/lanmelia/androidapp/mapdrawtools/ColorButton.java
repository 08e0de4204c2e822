/*
 * A square swatch for one hex color in the drawing toolbar. A click passes the color and the
 * button itself to DrawToolbar.onColorSelected. setSelected replaces the background with a rounded
 * drawable: a green outline and full opacity when selected, or an outline in its own color at
 * alpha 160 when not.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;

class ColorButton extends View {

    private String color = null;
    private DrawToolbar toolbar = null;

    public ColorButton(Context context, String color, DrawToolbar drawToolbar) {
        super(context);
        this.color = color;
        this.toolbar = drawToolbar;
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        this.setBackgroundColor(Color.parseColor(color));
        // The side is one sixteenth of the screen width, so 67 px on a 1080 px screen. The margins
        // are raw pixels, not dp.
        int sideLen = (int)(AppUtils.getScreenSize().x /16f);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(sideLen, sideLen);
        layout.setMargins(2, 6, 2,  6);
        this.setLayoutParams(layout);
        setClickable(true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.log("DrawFeaturesTool", "tool clicked");
                toolbar.onColorSelected(ColorButton.this.color, ColorButton.this);
            }
        });
    }

    public String getColor() {
        return color;
    }

    @Override
    public void setSelected(boolean selected) {

        int baseColor = Color.parseColor(color);
        int stroke = baseColor;
        if(selected) {
            /* green */
            stroke = Color.rgb(0, 221, 0);

        }
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AppUtils.getScreenSize().x/220f);
        gradientDrawable.setColor(baseColor);
        // On a 1080 px screen the outline is 8 px wide and the corner radius is about 4.9 px.
        gradientDrawable.setStroke((int)(AppUtils.getScreenSize().x /128f), stroke);
        gradientDrawable.setAlpha(selected ? 255 : 160);

        this.setBackground(gradientDrawable);
    }
}
