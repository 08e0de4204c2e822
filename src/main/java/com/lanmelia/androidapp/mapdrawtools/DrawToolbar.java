/*
 * A vertical layout with a horizontal row of four tool buttons (tap, edit, pan/none, undo) and
 * five color swatches below it. Clicks from the buttons come back here. The choice is passed on to
 * the DrawingView, and exactly one button per group is highlighted. The undo button is visible
 * only in tap and edit modes. reset restores the highlight and visibility defaults but does not
 * call the DrawingView.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;

public class DrawToolbar extends LinearLayout {

    private DrawingView tool = null;
    private ArrayList colorButtons = null;
    private ArrayList toolButtons = null;
    /**
     * The undo button, which is also in toolButtons.
     */
    private ToolButton optionsButton = null;

    public DrawToolbar(Context context, DrawingView tool) {
        super(context);

        this.tool = tool;

        toolButtons = new ArrayList();
        toolButtons.add(new ToolButton(context, DrawingView.MODE_TAP, this));
        toolButtons.add(new ToolButton(context, DrawingView.MODE_EDIT, this));
        toolButtons.add(new ToolButton(context, DrawingView.MODE_NONE, this));
        optionsButton = new ToolButton(context, DrawingView.MODE_UNDO, this);
        toolButtons.add(optionsButton);

        LinearLayout toolButtonsGroup = new LinearLayout(context);
        toolButtonsGroup.setOrientation(HORIZONTAL);

        Iterator iter = toolButtons.iterator();
        while(iter.hasNext()) {
            ToolButton b = (ToolButton)iter.next();
            toolButtonsGroup.addView(b);
        }
        addView(toolButtonsGroup);

        colorButtons = new ArrayList();
        colorButtons.add(new ColorButton(context, "#FFFF00",this));
        colorButtons.add(new ColorButton(context, "#00FFFF",this));
        colorButtons.add(new ColorButton(context, "#FF00FF",this));
        colorButtons.add(new ColorButton(context, "#000000",this));
        colorButtons.add(new ColorButton(context, "#C0C0C0",this));

        iter = colorButtons.iterator();

        while(iter.hasNext()) {
            ColorButton b = (ColorButton)iter.next();
            addView(b);
        }
        this.setOrientation(VERTICAL);
    }

    private void setOptionsVisible(boolean b) {
        optionsButton.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    /**
     * Highlights by comparing hex strings exactly, so two swatches with the same string would both
     * light up.
     */
    public void onColorSelected(String color, ColorButton selectedButton) {
        tool.setCurrentColor(color);
        Iterator iter = colorButtons.iterator();
        while(iter.hasNext()) {
            ColorButton b = (ColorButton)iter.next();
            b.setSelected(false);
            if(b.getColor().equals(selectedButton.getColor())) {
                b.setSelected(true);
            }
        }
    }

    public void onToolSelected(int whichTool, ToolButton selectedButton) {
        // Called even for undo, before the early return, so the DrawingView always receives the
        // mode.
        tool.switchMode(whichTool);
        if(whichTool == DrawingView.MODE_UNDO) {
            // undo does not change the selection
            return;
        }

        // Undo stays visible only while tap or edit is the active mode.
        this.setOptionsVisible(whichTool == DrawingView.MODE_TAP || whichTool == DrawingView.MODE_EDIT);
        Iterator iter = toolButtons.iterator();
        while(iter.hasNext()) {
            ToolButton b = (ToolButton)iter.next();
            b.setSelected(false);
            if(b.getTool()== whichTool) {
                b.setSelected(true);
            }
        }
    }

    /**
     * Changes only the highlights and undo visibility. The DrawingView's mode and color are left
     * as they are.
     */
    public void reset() {
        setOptionsVisible(false);

        Iterator iter = toolButtons.iterator();
        while(iter.hasNext()) {
            ToolButton b = (ToolButton)iter.next();
            b.setSelected(false);
            if(b.getTool() == DrawingView.MODE_NONE) {
                b.setSelected(true);
            }
        }

        iter = colorButtons.iterator();
        while(iter.hasNext()) {
            ColorButton b = (ColorButton)iter.next();
            b.setSelected(false);
            if(b.getColor().equals("#FFFF00")) {
                b.setSelected(true);
            }
        }
    }

}
