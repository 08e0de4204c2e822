/*
 * A Button that paints its background from a drawable tinted with the theme's default or pressed
 * color, and switches between them from its own touch listener. Touch-down paints the pressed
 * color, and release or cancel paints the default again. States added through addState are left
 * alone by setBackground, which keeps whatever background is current. selectionViewContent is a
 * JSON value that callers set and read back.
 */
package com.lanmelia.androidapp.dynamicui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;

import java.util.ArrayList;

import org.json.JSONObject;

public class ThemedButton extends Button implements View.OnTouchListener {
    
    private boolean backgroundLocked = false;
    ArrayList<String> states = new ArrayList<String>();
    JSONObject selectionViewContent = null;
    
    public ThemedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Theme lookups dereference LanmeliaApp.appState, so a button inflated before app state
        // exists keeps the platform look with no touch theming.
        if (LanmeliaApp.appState!=null) {
            // Paints the default state at once, so the button is themed before any touch.
            setBackground(false);
            setOnTouchListener(this);
            setTextColor(ThemeColors.getDefaultTextColor());
        }
    }
    
    public ThemedButton(Context context) {
        super(context);
        // Unlike the constructor above, this one does not check LanmeliaApp.appState, so app state
        // and its theme must already exist.
        setBackground(false);
        setOnTouchListener(this);
        setTextColor(ThemeColors.getDefaultTextColor());
    }
    
    public void addState(String state) {
        states.add(state);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // selectionViewContent methods
    ///////////////////////////////////////////////////////////////////////////
    public JSONObject getSelectionViewContent() {
        return selectionViewContent;
    }

    ///////////////////////////////////////////////////////////////////////////
    // on touch -> change background
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_DOWN) {
            setBackground(true);
        }
        else if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
            setBackground(false);
        }
        // Returning false leaves the event unconsumed, so click handling still runs.
        return false;
    }
    
    // states added with addState() keep their current background
    public void setBackground(boolean pressed) {
        if (backgroundLocked) return;
        Drawable shape = LanmeliaApp.getAppContext().getResources().getDrawable(R.drawable.vertical_button_layout);
        String state="default";
        if (pressed) state="pressed";
        // The drawable is already loaded, but a listed state returns here with the background
        // unchanged.
        if (states.contains(state)) return;
        shape.setColorFilter(ThemeColors.getStateColor(state), android.graphics.PorterDuff.Mode.ADD);
        setBackgroundDrawable(shape);
    }
    
    public void setSelectionViewContent(JSONObject selectionViewContent) {
        this.selectionViewContent = selectionViewContent;
    }
}
