/*
 * An image button for one DrawingView mode. The icon and margins are chosen from the mode. A click
 * reports the mode to DrawToolbar.onToolSelected. Selection shows as a green color filter, and the
 * undo button never shows it.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;

class ToolButton extends ImageButton {

    private int tool = DrawingView.MODE_NONE;
    private DrawToolbar toolbar = null;

    public ToolButton(Context context, int tool, DrawToolbar drawToolbar) {
        super(context);
        this.tool = tool;
        this.toolbar = drawToolbar;

        // The side is one twelfth of the screen width, so 90 px on a 1080 px screen. Margins are
        // converted from dp.
        int sideLen = (int)(AppUtils.getScreenSize().x /12f);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(sideLen, sideLen);
        layout.setMargins(AppUtils.dpToPx(2, context),
                AppUtils.dpToPx(6, context),
                AppUtils.dpToPx(2, context),
                AppUtils.dpToPx(6, context));

        // Independent checks. A mode outside these four gets no image.
        if(tool == DrawingView.MODE_TAP) {
            this.setImageResource(R.mipmap.draw_tool_select_icon);
        }
        if(tool == DrawingView.MODE_EDIT) {
            this.setImageResource(R.mipmap.draw_tool_edit_icon);
        }
        if(tool == DrawingView.MODE_NONE) {
            this.setImageResource(R.mipmap.pan_icon);
        }
        if(tool == DrawingView.MODE_UNDO) {
            this.setImageResource(R.mipmap.draw_tool_delete_icon);

            // The extra 22 dp on the left sets undo apart from the mode buttons.
            layout.setMargins(AppUtils.dpToPx(22, context),
                    AppUtils.dpToPx(6, context),
                    AppUtils.dpToPx(2, context),
                    AppUtils.dpToPx(6, context));

        }

        this.setScaleType(ScaleType.FIT_XY);
        this.setLayoutParams(layout);
        this.setClickable(true);
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugLog.log("DrawFeaturesTool/DrawToolButton", "tool clicked");
                toolbar.onToolSelected(ToolButton.this.tool, ToolButton.this);
            }
        });


    }

    public int getTool() {
        return tool;
    }

    @Override
    public void setSelected(boolean selected) {

        if(tool == DrawingView.MODE_UNDO) {
            /* no selection */
            return;
        }

        if(selected) {
            // DST_ATOP with alpha 200 keeps the icon's shape and tints it green.
            this.setColorFilter(Color.argb(200, 0,200,0), PorterDuff.Mode.DST_ATOP);
        } else {
            this.clearColorFilter();
        }
    }
}
