/*
 * A Button that is built either from a JSON menu config or as a fixed-width selector entry, and
 * that keeps selection flags which decide its background. The config constructor copies optional
 * keys into public fields and parses numeric values from strings; a JSONException stops the
 * copying at the failing key and is logged, so the remaining fields keep their defaults. On
 * selector buttons, the chosen and highlighted flags pick one of three backgrounds, and
 * setSelector reuses a button for another id while keeping its background. Ids starting with
 * "padding" are disabled and blank, and ids containing "divider_" are hidden by setShown.
 */
package com.lanmelia.androidapp.dynamicui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.dynamicui.DynamicUIManager;
import util.Preconditions;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicButton extends ThemedButton {
    public String 		visualName 				= "";
    public String 		selectorId 				= "";
    public String 		allowFreeText			= "";
    public JSONObject 	freeTextSettings 		= null;
    
    public int 			showAttachImageAlways	=0;
    
    public String       dividerStart            ="";        // from a divider value in format divider_start##background_color##textcolor
    public String       dividerEnd              ="";
    
    public boolean      chosen                  =false;
    public boolean      highlighted             =false;
    
    /**
     * Stays 99999 unless the config supplies max_selectors_page or a matching
     * max_selectors_page_size rule.
     */
    public int          maxSelectorsPage        =99999;
    public int          minSelectorsPage        =-1;
    public String       requiredBaseinfoSelector="";
    public String       selections              ="";
    public JSONObject   config                  =null;
    public String       requiredKeys            ="";
    public JSONArray    requiredKeysOr          =null;
    public int          requiredKeysAmount      =0;
    
    /**
     * The screen size is read once at construction, and every margin and padding below is a
     * fraction of it.
     */
    private int 		screenWidth				= AppUtils.getScreenSize().x;
    private int 		screenHeight			= AppUtils.getScreenSize().y;
    
    public String       sendOnlyResetFields     ="";

    /**
     * Only the selector constructor sets this; other buttons keep 500 if applyWidth is called on
     * them.
     */
    private int         width                   =500;
    
    ///////////////////////////////////////////////////////////////////////////
    // constructor
    ///////////////////////////////////////////////////////////////////////////
    public DynamicButton (Context context,JSONObject config) {
        super(context);

        this.config=config;
        
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins scale with the screen: on 1080x1920 the left and right margins are 6px
        // (1080/180) and the top margin is 16px (1920/120).
        lp.leftMargin=screenWidth/180;
        lp.rightMargin=screenWidth/180;
        lp.topMargin=screenHeight/120;
        setLayoutParams(lp);
        setTextColor(ThemeColors.getDefaultTextColor());
        // set the static properties
        try {
            // getString throws if the key is missing, so a config without visual_name or id skips
            // every field below; the tag and text size after the catch are still set.
            visualName=config.getString("visual_name").toLowerCase();
            selectorId=config.getString("id");
            // Integer.parseInt needs a decimal string, and its NumberFormatException is not a
            // JSONException, so the catch below does not handle it.
            if (config.isNull("max_selectors_page")==false) maxSelectorsPage=Integer.parseInt(config.getString("max_selectors_page"));
            try {
                if (config.isNull("max_selectors_page_size")==false) {
                    // The value is a JSON array encoded inside a string, holding objects whose
                    // above_display_size and max are also strings. Every rule whose threshold is
                    // below the screen diagonal overwrites the limit in array order, so with a
                    // diagonal of 7 and rules (5 → 8), (6 → 10) the result is 10. A failure
                    // part-way keeps the value reached so far.
                    JSONArray sizes=new JSONArray(config.getString("max_selectors_page_size"));
                    for (int i=0;i<sizes.length();i++) {
                        JSONObject size=sizes.getJSONObject(i);
                        int aboveDisplay=Integer.parseInt((String) size.get("above_display_size"));
                        if (AppUtils.getScreenDiagonal()>aboveDisplay) {
                            maxSelectorsPage=Integer.parseInt((String)size.get("max"));
                        }
                    }
                }
            }
            catch (Exception e) {
                LogSender.logMessage(" getting max_selectors_page_size failed:"+e.toString());
            }

            if (config.isNull("key_baseinfo_required_selector")==false) requiredBaseinfoSelector=config.getString("key_baseinfo_required_selector");
            if (config.isNull("min_selectors_page")==false) minSelectorsPage=Integer.parseInt(config.getString("min_selectors_page"));
            
            if (config.isNull("allow_free_text")==false) allowFreeText=config.getString("allow_free_text");
            if (config.isNull("free_text_settings")==false) freeTextSettings=config.getJSONObject("free_text_settings");

            if (config.isNull("selections")==false) selections=config.getString("selections");
            if (config.isNull("required_keys")==false) requiredKeys=config.getString("required_keys");
            try {
                // On failure the field is forced back to null so later code sees either a full
                // array or nothing.
                if (config.isNull("required_keys_OR")==false) requiredKeysOr=config.getJSONArray("required_keys_OR");
            }
            catch (Exception e) {
                requiredKeysOr=null;
                LogSender.logMessage("ERROR: getJSONArray() for required_keys_OR failed:"+e.toString());
            }
            if (config.isNull("required_keys_amount")==false) requiredKeysAmount=Integer.parseInt(config.getString("required_keys_amount"));
            
            if (config.isNull("show_attach_image_always")==false) showAttachImageAlways=Integer.parseInt(config.getString("show_attach_image_always"));

            if (config.isNull("send_onlyreset_fields")==false) sendOnlyResetFields=config.getString("send_onlyreset_fields");

            // Reached only when every read above succeeded, so a JSONException leaves the button
            // with no text.
            setText(visualName);

        } catch (JSONException e) {
            LogSender.logMessage("DynButton init failed:"+ e.getMessage());
        }
        // Config buttons are tagged "menu_button" and selector buttons "selector_button".
        setTag("menu_button");
        setAllCaps(false);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    }

    ///////////////////////////////////////////////////////////////////////////
    // constructor for selector buttons
    ///////////////////////////////////////////////////////////////////////////
    public DynamicButton (Context context, String newVisualName, String newSelectorId, int width) {
        super(context);
        
        // ThemedButton.setBackground returns early for states in this list, so a touch-down keeps
        // the chosen or highlighted background. super() has already painted the default background
        // before this call.
        this.addState("pressed");
        this.width = width;

        visualName = newVisualName;
        selectorId = newSelectorId;

        selections="";
        
        setText(visualName);
        // chosen is still false here, so this applies the primary drawable;
        // DynamicUIManager.primaryDrawable must be set before a selector button is built.
        setChosen(chosen);
        setTag("selector_button");
        setTextColor(ThemeColors.getDefaultTextColor());
        setSingleLine();
        setMaxLines(1);
        setHorizontallyScrolling(true);
        setGravity(Gravity.LEFT);
        // The left padding scales with the screen, for example 1080/130 = 8px.
        setPadding(screenWidth/130, 1, 2, 1);
        applyWidth();
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        
        // Runs last so that a padding id blanks the text set above.
        updateEnabled();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // reset the background from the chosen and highlighted status
    ///////////////////////////////////////////////////////////////////////////
    private void refreshBackground() {
        Drawable shape = null;
        // chosen wins over highlighted; only an unchosen button shows the highlight.
        if (chosen) {
            shape = LanmeliaApp.getAppContext().getResources().getDrawable(R.drawable.vertical_button_layout_rder);
            // The ADD filter tints the drawable with the theme's default-state color.
            shape.setColorFilter(ThemeColors.getStateColor("default"), android.graphics.PorterDuff.Mode.ADD);
            setBackgroundDrawable(shape);
            setTextColor(ThemeColors.getDefaultTextColor());
        }
        else {
            if (highlighted) {
                // Each button gets its own drawable from the shared constant state instead of the
                // shared instance.
                setBackgroundDrawable(DynamicUIManager.secondaryDrawable.getConstantState().newDrawable());
                setTextColor(getResources().getColor(android.R.color.black));
            }
            else {
                setBackgroundDrawable(DynamicUIManager.primaryDrawable.getConstantState().newDrawable());
                setTextColor(ThemeColors.getDefaultTextColor());
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // selectors whose id starts with padding are disabled and show no text
    ///////////////////////////////////////////////////////////////////////////
    private void updateEnabled() {
        if (selectorId.startsWith("padding")) {
            setText("");
            setEnabled(false);
        }
        else setEnabled(true);
    }
    
    public void applyWidth() {
        // Leaves a sixteenth of the width as a gap: 500 becomes 500 - 31 = 469 with integer
        // division.
        setWidth(width-(width/16));
    }
    
    /**
     * With updateBackground false, only the flag changes, and it shows on the next
     * refreshBackground, for example from setChosen.
     */
    public void setHighlighted(boolean highlighted, boolean updateBackground) {
        this.highlighted=highlighted;
        if (updateBackground) refreshBackground();
    }
    
    public void adjustLayout() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The height is a tenth of the screen, 192px on a 1920px screen, with side margins of
        // width/155 and a top margin of height/96.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, screenHeight/10);
        lp.leftMargin=screenWidth/155;
        lp.rightMargin=screenWidth/155;
        lp.topMargin=screenHeight/96;
        setLayoutParams(lp);
    }

    ///////////////////////////////////////////////////////////////////////////
    // reset the id and text. not the background
    ///////////////////////////////////////////////////////////////////////////
    public void setSelector(String newVisualName, String newSelectorId) {
        visualName = newVisualName;
        selectorId = newSelectorId;
        setText(visualName);
        // This also re-enables a button that earlier held a padding id.
        updateEnabled();
    }

    ///////////////////////////////////////////////////////////////////////////
    // setChosen() and refresh background
    ///////////////////////////////////////////////////////////////////////////
    public void setChosen(boolean newStatus) {
        chosen=newStatus;
        refreshBackground();
    }

    ///////////////////////////////////////////////////////////////////////////
    // setDivider() and setShown()
    ///////////////////////////////////////////////////////////////////////////
    public void setDivider(String value) {
        // The value must split on "##" into at least three parts, so "divider_start##A##B" gives
        // dividerStart A and dividerEnd B. An empty value clears both fields.
        if (value.isEmpty()==false) {
            String splitted[]=value.split("##");
            Preconditions.check(splitted[0].equals("divider_start"));
            this.dividerStart=splitted[1];
            this.dividerEnd=splitted[2];
        }
        else {
            this.dividerStart="";
            this.dividerEnd="";
        }
    }

    public void setShown(boolean shown) {
        // Divider ids are never shown; GONE also removes the button from the layout space.
        if (shown && selectorId.contains("divider_")==false) setVisibility(VISIBLE);
        else setVisibility(GONE);
    }
}
