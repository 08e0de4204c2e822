/*
 * Builds one full-screen page of a stack of dynamic UI views from a caller button's JSON: either a
 * column of submenu buttons, or a ResultView above a horizontally scrolling row of ValueSelectors,
 * with an optional single-line free text editor. open() lazily creates the layouts, makes a new
 * ResultView and editor, then calls openPage(), which splits the button's selections into submenu
 * buttons and queued selector items. scheduleNextPending() and queueRunner then build one selector
 * per posted run, and attach the scroll view once the queue drains. Selector choices, typed text
 * and the note data passed to open() all end up as results in the shared ResultView. show(),
 * hide(), reset() and resetKeys() reuse or clear the same instance when it is revisited in the
 * stack.
 */
package com.lanmelia.androidapp.dynamicui;

import app.dynamicui.DynamicUIManager;
import app.dynamicui.InputsStore;
import app.dynamicui.ValueSelector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.FeatureUtils;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A RelativeLayout sized to the whole screen, which is also the click listener for the submenu
 * buttons it creates.
 */
public class SelectionView extends RelativeLayout implements View.OnClickListener
{
    private static final String LOG_TAG = "com.lanmelia.androidapp.dynamicui.d";

    /**
     * Root container holding submenuLayout; it is created on the first open() and kept across
     * later opens.
     */
    private RelativeLayout contentLayout = null;
    private Activity activity = null;
    /**
     * Created anew in every open(), so results from a previous open are not carried over.
     */
    private ResultView resultView = null;
    /**
     * Created anew in every open(); it is only attached when the caller button allows free text
     * and the page has no submenu buttons.
     */
    private EditText freeTextEditor = null;

    /**
     * Vertical column; its first child is either the ResultView or the submenu buttons, and the
     * scroll view is appended once rendering finishes.
     */
    private LinearLayout submenuLayout = null;
    /**
     * Horizontal row of ValueSelectors inside scrollView. Several methods cast every child to
     * ValueSelector, so nothing else may be added here.
     */
    private LinearLayout selectorsLayout = null;
    private HorizontalScrollView scrollView = null;
    /**
     * Exists only while queued selectors are being rendered; it is nulled when the queue drains.
     */
    private TextView loadingView = null;
    private TextView sessionLabel = null;
    private TextView versionLabel = null;

    /**
     * Screen size in pixels, read once in the constructor; buttons, selectors and the editor are
     * sized from it.
     */
    private int width = -1;
    private int height = -1;
    private int index = 0; // index in the stack of views

    /**
     * Set by openPage to the clamped number of selectors per page; addExtraSelector reuses it so
     * extras match the page's selector width.
     */
    private int columns = 3; // number of columns in a page

    private String currentSessionId = null;
    private String currentSessionName = null;

    /**
     * Only written by dismiss() and read by isDismissed(); nothing in this class acts on it.
     */
    private boolean dismissed = false;
    /**
     * Note data passed to open(); its "image", "text", "uuid" and other keys are read when editing
     * an existing note.
     */
    private JSONObject initialData = null;

    /**
     * Copied from the caller button in openPage.
     */
    public String requiredBaseinfoSelector = ""; // required baseinfo selector of the opened page

    /**
     * Holds the arguments of one deferred addSelectorView call.
     */
    private class PendingItem
    {
        JSONObject data = null;
        int columns = 0;
        String tag = "";
    }

    /**
     * Null whenever nothing is queued: enqueueSelector creates it, and queueRunner sets it back to
     * null after rendering the last item.
     */
    ArrayList pending = null; // items in queue waiting for rendering

    /*
     * Queue runner
     */
    final Runnable queueRunner = new Runnable()
    {
        @Override
        public void run()
        {
            if (pending.size() == 0)
                return;

            // Taking the head keeps the selectors in the same left-to-right order as the JSON
            // array.
            PendingItem p = (PendingItem)pending.get(0);
            addSelectorView(p.data, p.columns, p.tag);

            pending.remove(0);

            if (pending.size() > 0)
            {
                scheduleNextPending();
            }
            else
            {
                // Queue drained: nulling pending makes the scheduleNextPending call below return
                // at its null check without posting again. Dropping loadingView lets a later queue
                // create a fresh loading text.
                pending = null;
                loadingView.setVisibility(View.GONE);
                loadingView = null;
                // The selectors become visible only now, appended below the ResultView and any
                // free text editor.
                submenuLayout.addView(scrollView);

                scheduleNextPending();
            }
        }
    };

    /*
     * The constructor
     * Pass int param to indicate the order of the created objects
     */
    public SelectionView(Context context, int id)
    {
        super(context);

        // Screen dimensions are fixed for the lifetime of this view, even if the screen size
        // changes later.
        Point p = AppUtils.getScreenSize();
        width = p.x;
        height = p.y;
        // Position in the view stack, returned by getIndex().
        index = id;

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        setLayoutParams(params);

        setBackgroundColor(AppUtils.getResourceColor(android.R.color.black));
    }

    /*
     * Reads the current session and updates the session label
     */
    private void updateSessionLabel()
    {
        // The session id is cached for getCurrentSessionId(); a name is stored only when the id is
        // non-empty.
        currentSessionId = LanmeliaApp.appState.getSessionId();
        currentSessionName = null;

        if (currentSessionId != null && !currentSessionId.isEmpty())
            currentSessionName = LanmeliaApp.appState.getManualSession();

        String title = "";
        // The feature flag only chooses the label prefix; both branches show the manual session
        // value.
        if (FeatureUtils.isLogStackEnabled())
            title = AppUtils.getLocalizedString(R.string.app_session) + ": " + LanmeliaApp.appState.getManualSession();
        else
            title = AppUtils.getLocalizedString(R.string.current_location) + ": " + LanmeliaApp.appState.getManualSession();

        // sessionLabel is created in openPage, so this needs a page to have been opened first;
        // show() relies on that as well.
        sessionLabel.setText(title);
    }

    /*
     * Adds a submenu button
     */
    private void addSubmenuButton(JSONObject buttonData)
    {
        // Buttons span the full screen width, and their clicks come back to onClick.
        DynamicButton button = new DynamicButton(LanmeliaApp.getAppContext(), buttonData);
        button.setWidth(width);
        button.setOnClickListener(this);
        submenuLayout.addView(button);

        try
        {
            // layout compensation for small screens with many buttons
            int amountOfButtons = 0;
            // Only DynamicButtons are counted, because submenuLayout may also hold the ResultView
            // or other views.
            for (int ii = 0; ii < submenuLayout.getChildCount(); ++ii)
            {
                View v = submenuLayout.getChildAt(ii);
                if (v instanceof DynamicButton)
                    amountOfButtons++;
            }

            // With five or more buttons on a screen diagonal below 6.5, every button is adjusted
            // again on each added button. For example, adding a sixth button reruns adjustLayout
            // on all six.
            if (amountOfButtons >= 5)
            {
                if (AppUtils.getScreenDiagonal() < 6.5)
                {
                    for (int ii = 0; ii < submenuLayout.getChildCount(); ++ii)
                    {
                        View v = submenuLayout.getChildAt(ii);
                        if (v instanceof DynamicButton)
                        {
                            DynamicButton b = (DynamicButton)v;
                            b.adjustLayout();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // A failure here is only logged; the button stays added.
            LogSender.logMessage("addSubmenuButton many buttons layout compensation caused a crash:" + e.toString());
        }
    }

    /*
     * View creation is intensive. We use Handler to queue them and render
     * one-by-one so that UI transition remains smooth
     */
    private void enqueueSelector(JSONObject selectionData, int columns, String tag)
    {
        // Only queues the item; nothing is rendered until scheduleNextPending posts queueRunner.
        if (pending == null)
            pending = new ArrayList();

        PendingItem p = new PendingItem();
        p.data = selectionData;
        p.columns = columns;
        p.tag = tag;
        pending.add(p);
    }

    /*
     * Queueing is intensive. So we're adding one-by-one using Handler
     * so the app doesn't freeze when opening dynamic ui pages
     */
    private void scheduleNextPending()
    {
        // Returns without posting when the queue was never created or has already been drained.
        if (pending == null)
            return;

        if (pending.size() > 0)
        {
            // The loading text is created once per queue and centered over this view.
            if (loadingView == null)
            {
                loadingView = new TextView(activity);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                loadingView.setLayoutParams(params);
                loadingView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
                loadingView.setText(AppUtils.getLocalizedString(R.string.loading_lang) + "...");
                addView(loadingView);
            }

            // A no-argument Handler posts to the calling thread's Looper. The 1 ms delay lets the
            // pending layout and draw pass run before the next selector is built.
            Handler handler = new Handler();
            handler.postDelayed(queueRunner, 1);
        }
    }

    /*
     * Checks whether at least one selector has a selection
     */
    private boolean hasAnySelection() {
        // Stops at the first selector that reports a selection.
        for (int ii = 0; ii < selectorsLayout.getChildCount(); ++ii) {
            ValueSelector s = (ValueSelector) selectorsLayout.getChildAt(ii);
            if (s.hasSelections()) {
                return true;
            }
        }

        return false;
    }

    /*
     * This is basically just a logical grouping of a single selectable item
     * E.g. radio buttons that have values (for example a list of fish species)
     * This adds a single selector
     */
    private void addSelectorView(JSONObject selectionData, int columns, String tag)
    {
        // Integer division, so with a width of 1080 and 3 columns each selector is 360 px wide;
        // with 7 columns each is 154 px.
        int selectorWidth = width / columns;

        try
        {
            // Only the string "1" makes the selector full width; other values keep the column
            // width, and a getString failure is logged while the column width is kept.
            if (selectionData.has("full_screen_selector"))
            if (selectionData.getString("full_screen_selector").equals("1"))
                selectorWidth = width;
        }
        catch (Exception e)
        {
            LogSender.logMessage("something went wrong with full_screen_selection selector setting:" + e.toString());
        }

        // The selector receives resultView and this view, so it can record results and call back
        // into updateSelectorBaseInfos or addExtraSelector.
        ValueSelector selector = new ValueSelector(activity, selectionData, selectorWidth, resultView, this);
        // Page selectors get the tag "" and extra selectors get "extra"; removeExtraSelectors and
        // addExtraSelector tell them apart by this tag.
        selector.setTag(tag);
        selectorsLayout.addView(selector);
    }

    /*
     * If we're editing notes, this imports note's photo
     */
    private void handleInitialImageResult()
    {
        try
        {
            // The stored image value is handed to the ResultView as is.
            if (initialData != null)
            if (initialData.has("image"))
                resultView.setImageResult(initialData.getString("image"));
        }
        catch (JSONException e)
        {
            LogSender.logMessage("handleInitialImageResult() exception, e:" + e.toString());
        }
    }

    /*
     * If we're editing notes, this imports note's text
     */
    private void handleInitialTextResult()
    {
        try
        {
            if (initialData != null)
            if (initialData.has("text"))
            {
                // The text is applied only when an editor exists. Empty text still clears the
                // editor but records no "text" result.
                if (freeTextEditor != null)
                {
                    String value = initialData.getString("text");
                    freeTextEditor.setText(value);

                    if (!value.isEmpty())
                        resultView.putResult("text", value, value, "", null);
                }
            }
        }
        catch (JSONException e)
        {
            LogSender.logMessage("handleInitialTextResult() exception, e:" + e.toString());
        }
    }

    /*
     * Opens this view's page
     * 1. Loads submenu object if available
     * 2. Adds control buttons
     * 3. Places Selectors
     */
    private void openPage(DynamicButton callerButton, JSONObject data)
    {
        // The path entry is appended before anything else, so it is present even if parsing the
        // selections fails.
        resultView.appendPath(callerButton.selectorId, callerButton.visualName);
        boolean openingFreeText = false;

        DebugLog.log("selectionview", "openingbutton:" + callerButton.visualName + " " + callerButton.allowFreeText);

        // Any allowFreeText value other than "0" turns the editor on; submenu buttons can turn it
        // off again below.
        if (!callerButton.allowFreeText.equals("0"))
            openingFreeText = true;

        // A missing "hint" key throws and is logged, which keeps the default hint set in open().
        if (callerButton.freeTextSettings != null)
            try
            {
                String hint = callerButton.freeTextSettings.getString("hint");
                freeTextEditor.setHint(hint);
            }
            catch (Exception e)
            {
                LogSender.logMessage("freetext settings setting hint failed:" + e.toString());
            }

        // create status line
        if (sessionLabel == null)
        {
            sessionLabel = new TextView(activity);
            sessionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            sessionLabel.setAlpha(0.7f);
            sessionLabel.setTypeface(null, Typeface.BOLD);
            sessionLabel.setTextColor(AppUtils.getResourceColor(android.R.color.holo_orange_light));
            sessionLabel.setBackgroundColor(AppUtils.getResourceColor(android.R.color.black));

            // The session label takes a third of the screen width at the bottom left; the version
            // label sits at the bottom right.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / 3, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.addRule(ALIGN_PARENT_LEFT);
            sessionLabel.setLayoutParams(params);
            addView(sessionLabel);
        }

        if (versionLabel == null)
        {
            versionLabel = new TextView(activity);
            versionLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            versionLabel.setAlpha(0.7f);
            versionLabel.setTextColor(AppUtils.getResourceColor(android.R.color.holo_orange_light));
            versionLabel.setBackgroundColor(AppUtils.getResourceColor(android.R.color.black));

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(ALIGN_PARENT_BOTTOM);
            params.addRule(ALIGN_PARENT_RIGHT);

            versionLabel.setLayoutParams(params);
            addView(versionLabel);
            versionLabel.setText(DynamicUIManager.getCodeset());
        }

        // Runs after the label exists, because updateSessionLabel writes into it.
        updateSessionLabel();

        // set required parameters
        if (callerButton.requiredKeys != null)
            resultView.setRequiredKeys(callerButton.requiredKeys, callerButton.requiredKeysAmount, callerButton.requiredKeysOr);

        if (!callerButton.sendOnlyResetFields.isEmpty())
            resultView.setSendResetFields(callerButton.sendOnlyResetFields);

        // Any value above zero shows the ResultView actions from the start.
        if (callerButton.showAttachImageAlways > 0)
            resultView.showActions();

        // Clears whatever a previous open left in the column and puts the ResultView at the top.
        submenuLayout.removeAllViews();
        submenuLayout.addView(resultView);

        try
        {
            // If the selections string is not valid JSON, the exception is logged, nothing is
            // queued, and the page shows only the ResultView and possibly the editor.
            JSONArray selections = new JSONArray(callerButton.selections);

            int amountOfItems = selections.length();

            // Page columns: the selection count is capped at maxSelectorsPage, then raised to
            // minSelectorsPage. With 5 selections, max 3 and min 2 this gives 3; with 1 selection
            // it gives 2, so a single selector takes half the width.
            int columns = callerButton.maxSelectorsPage;

            if (columns < amountOfItems)
                amountOfItems = columns;

            if (amountOfItems < callerButton.minSelectorsPage)
                amountOfItems = callerButton.minSelectorsPage;

            requiredBaseinfoSelector = callerButton.requiredBaseinfoSelector; // used for baseinfopage

            this.columns = amountOfItems;

            for (int ii = 0; ii < selections.length(); ++ii)
            {
                JSONObject o = (JSONObject) selections.get(ii);

                // isNull is true for a missing key as well as a JSON null, so any entry without
                // values becomes a submenu button.
                if (o.isNull("visual_values")) // this is not a value selector, but button
                {
                    DebugLog.log(LOG_TAG, "No values so this is a subselection view item");
                    addSubmenuButton(o);
                    // A page with submenu buttons is a menu, so the result area is removed and
                    // free text is disabled.
                    submenuLayout.removeView(resultView);
                    openingFreeText = false;
                }
                else
                {
                    // Value selectors all share the clamped column count and the empty tag.
                    enqueueSelector(o, amountOfItems, "");
                }
            }
        }
        catch (JSONException e)
        {
            LogSender.logMessage("selectionview openPage exception:" + e.getMessage());
        }

        // Added before the queued selectors are rendered, so the editor sits between the
        // ResultView and the scroll view that queueRunner appends later.
        if (openingFreeText)
            submenuLayout.addView(freeTextEditor);

        // Starts rendering the queued selectors; it does nothing if no entry was a value selector.
        scheduleNextPending();
    }

    /*
     * Used to remove extra selectors, that have some conditional visibility
     */
    private void removeExtraSelectors(String conditionalKeySelector)
    {
        // Only "extra"-tagged selectors are considered. An empty key removes all of them,
        // otherwise only the one with a matching id is removed.
        for (int ii = 0; ii < selectorsLayout.getChildCount(); ++ii)
        {
            ValueSelector s = (ValueSelector) selectorsLayout.getChildAt(ii);
            if (!s.getTag().equals("extra"))
                continue;

            if (s.getSelectorId().equals(conditionalKeySelector) || conditionalKeySelector.isEmpty())
            {
                selectorsLayout.removeView(s);
                // The selector's result is removed together with its view, so the ResultView keeps
                // no value for a hidden selector.
                resultView.removeResult(s.getSelectorId());
                // Removing a child shifts the rest left, so the index is stepped back to avoid
                // skipping the next child.
                --ii;
            }
        }
    }

    /*
     * Returns the order index of this view
     */
    public int getIndex()
    {
        return index;
    }

    /*
     * Marks this view as dismissed
     */
    public void dismiss()
    {
        dismissed = true;
    }

    /*
     * Hides this view and retains UI state
     */
    public void hide()
    {
        // Children and results stay in place, so show() can bring the page back.
        setVisibility(GONE);
        clearFocus();
    }

    /*
     * updateSelectorBaseinfo
     * Updates all other selectors and auto-selects values
     * according to the selection of the source key
     */
    public void updateSelectorBaseInfos(LinkedHashMap results, String sourceKey)
    {
        // Called with the results map and the key that just changed. Every other selector is
        // re-highlighted from note values linked to the new source value.
        for (int ii = 0; ii < selectorsLayout.getChildCount(); ++ii)
        {
            ValueSelector s = (ValueSelector) selectorsLayout.getChildAt(ii);
            if (s.getSelectorId().equals(sourceKey))
                continue;

            // deselect, as maybe needs a new selection
            s.highlightSelected();

            // Looked up on every pass; the results map must contain sourceKey, or entry.value
            // fails.
            ResultView.ResultEntry entry = (ResultView.ResultEntry) results.get(sourceKey);

            // search related note items
            ArrayList items = InputsStore.getBaseinfoNoteValues(sourceKey, entry.value, s.getSelectorId());
            DebugLog.log("", "updateSelectorBaseinfos values:" + items + " selector id:" + s.getSelectorId());

            // When nothing matches, highlightValue(null) is still called for the selector.
            if (items.size() > 0) // there might be multiple values matching the note
                s.highlightValue((String)items.get(0)); // so we'll take the first one
            else
                s.highlightValue(null);
        }
    }

    /*
     * Accepts the free text editor content as a result
     */
    public void acceptFreeTextEditor()
    {
        if (freeTextEditor != null)
        {
            AppUtils.hideKeyboard(freeTextEditor);

            Editable et = freeTextEditor.getText();
            String s = "";
            if (et != null)
                s = et.toString();

            // Only non-empty text is recorded, so clearing the editor leaves any earlier "text"
            // result in place.
            if (!s.isEmpty())
                resultView.putResult("text", s, s, "", null);

            try
            {
                Handler handler = new Handler();
                // clearFocus is posted to run after the current event rather than inline, and the
                // editor is checked again when the post runs.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (freeTextEditor != null)
                                freeTextEditor.clearFocus();
                        }
                        catch (Exception e)
                        {
                            LogSender.logMessage("mFreetextEditor.clearFocus() exception:" + e.toString());
                        }
                    }
                });
            }
            catch (Exception e)
            {
                LogSender.logMessage("acceptFreeTextEditor exception:" + e.toString());
            }
        }
    }

    public String getCurrentSessionId()
    {
        return currentSessionId;
    }

    public String getCurrentSessionName()
    {
        return currentSessionName;
    }

    public String getEditNoteUUID() {
        // Null unless the note data passed to open() had a "uuid" key.
        return getInitialSelectorValue("uuid");
    }

    public ResultView getResultView()
    {
        return resultView;
    }

    public boolean getSendButtonVisibility()
    {
        // False when no page has been opened yet; otherwise it follows the visibility of the
        // ResultView's send button.
        if (resultView != null)
            return resultView.sendButton.getVisibility() == View.VISIBLE;
        else
            return false;
    }

    /*
     * Shows this view again and resets its selections
     */
    public void show()
    {
        setVisibility(VISIBLE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // Passing null clears all results and resets every selector.
        resetKeys(null);

        if (freeTextEditor != null)
            freeTextEditor.setText("");

        updateSessionLabel();

        // scrollView is used without a null check, so show() requires an open() since the last
        // reset().
        scrollView.scrollTo(0, 0);
    }

    /*
     * Opens current page
     */
    public void open(Activity a, DynamicButton callerButton, JSONObject data)
    {
        activity = a;
        initialData = data;

        // Each layout is built only when null; reset() nulls selectorsLayout and scrollView, so
        // the next open() rebuilds them.
        if (contentLayout == null)
        {
            contentLayout = new RelativeLayout(a);
            addView(contentLayout);
        }

        if (submenuLayout == null)
        {
            submenuLayout = new LinearLayout(activity);
            submenuLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.addView(submenuLayout);
        }

        if (selectorsLayout == null)
        {
            selectorsLayout = new LinearLayout(activity);
            selectorsLayout.setOrientation(LinearLayout.HORIZONTAL);

            // The row is twice the screen width and seven eighths of its height; with a height of
            // 1920 that is 1920 - 240 = 1680 px.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width * 2, height - height / 8);
            selectorsLayout.setLayoutParams(params);

            scrollView = new HorizontalScrollView(activity);
            scrollView.addView(selectorsLayout);
            scrollView.setScrollbarFadingEnabled(false);
        }

        // Removes views from a previous open; openPage clears the column again before filling it.
        submenuLayout.removeAllViews();

        setBackgroundColor(Color.BLACK);

        resultView = new ResultView(activity, this);

        freeTextEditor = new EditText(activity);
        freeTextEditor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        freeTextEditor.setSingleLine();
        freeTextEditor.setWidth(width);

        freeTextEditor.setHint(LanmeliaApp.appState.getLocalizedString("input_text_hint", true));
        // openPage must run after the editor exists, because it may set the editor's hint and
        // attach the editor.
        openPage(callerButton, data);

        setVisibility(VISIBLE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // On Done, non-empty text is recorded, focus moves to the editor's parent, and the
        // keyboard is hidden. Returning false lets the default action handling run as well.
        freeTextEditor.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    freeTextEditor.setCursorVisible(false);

                    String value = freeTextEditor.getText().toString();
                    if (!value.isEmpty())
                        resultView.putResult("text", value, value, "", null);

                    View parent = (View) freeTextEditor.getParent();
                    parent.requestFocus();

                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(freeTextEditor.getWindowToken(), 0);
                }

                return false;
            }
        });

        // Note data is applied after openPage, once the ResultView and editor exist; queued
        // selectors may not have been rendered yet at this point.
        handleInitialImageResult();
        handleInitialTextResult();
    }

    /*
     * Opens the view of a pressed dynamic button
     */
    @Override
    public void onClick(View v)
    {
        // Clicks on a hidden page in the stack are ignored.
        if (getVisibility() != View.VISIBLE)
            return;

        // Only views whose tag contains "_button" open a new view; the tag must be non-null.
        if (v.getTag().toString().contains("_button"))
        {
            DynamicUIManager.openView((DynamicButton)v, false);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A hidden view lets the key go to other handlers.
        if (getVisibility() != VISIBLE)
            return false;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back is always consumed and handed to DynamicUIManager.
            DynamicUIManager.handleBack(true);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);

    }

    /**
     * Returns null when there is no note data, when the key is missing, or when getString fails.
     */
    public String getInitialSelectorValue(String key)
    {
        try
        {
            if (initialData != null)
            if (initialData.has(key))
                return initialData.getString(key);

        }
        catch (JSONException e)
        {
            LogSender.logMessage("getInitialSelectorValue exception:"
                    + e.toString());
        }

        return null;
    }

    /*
     * Adds the extra selector with the given id from the given list,
     * or removes all extra selectors when the id is empty
     */
    public void addExtraSelector(String keyToEnable, ArrayList listOfSelectors)
    {
        // An empty key means removing every extra selector.
        if (keyToEnable.isEmpty())
        {
            // this is a call to remove extra selectors
            removeExtraSelectors(keyToEnable);
            return;
        }

        if (listOfSelectors == null)
        {
            LogSender.logMessage("handleExtraSelectors error: extra selector id without selectors");
            return;
        }

        // check if already added and needs no adding
        boolean alreadyAdded = false;
        // Only extra selectors are checked, so a page selector with the same id does not block the
        // add.
        for (int ii = 0; ii < selectorsLayout.getChildCount(); ++ii)
        {
            ValueSelector s = (ValueSelector) selectorsLayout.getChildAt(ii);
            if (!s.getTag().equals("extra"))
                continue;

            if (s.getSelectorId().equals(keyToEnable))
            {
                alreadyAdded = true;
                break;
            }
        }

        if (alreadyAdded)
            return; // don't add again

        // Each list entry must be a JSON string. Every entry whose "id" matches is added at the
        // current column width; an entry without "id" is logged and skipped.
        for (Object o2 : listOfSelectors)
        {
            String json = (String) o2;
            try
            {
                JSONObject o = new JSONObject(json);

                if (o.getString("id").equals(keyToEnable))
                    addSelectorView(o, columns, "extra");


            }
            catch (JSONException e)
            {
                LogSender.logMessage("exception in addExtraSelector:" + e.getMessage());
            }
        }
    }

    public void reset()
    {
        hide();
        if (selectorsLayout != null)
            selectorsLayout.removeAllViews();
        // Nulling these makes the next open() rebuild them, and makes resetKeys return immediately
        // until then.
        selectorsLayout = null;
        scrollView = null;
    }

    public boolean isDismissed()
    {
        return dismissed;
    }

    /*
     * Resets the selectors of the given keys, or all of them when no keys are given
     */
    public synchronized void resetKeys(ArrayList newKeys)
    {
        // Synchronized, so two resetKeys calls on this instance never run at the same time.
        DebugLog.log("", "results cache resetKeys:" + selectorsLayout);

        if (selectorsLayout == null)
            return;

        // Results are wiped when no keys are given or no selectors exist.
        if (selectorsLayout.getChildCount() == 0 || newKeys == null)
            resultView.clearResults();

        // Computed once before the loop. If any selector has a selection, every selector is reset
        // whatever newKeys holds: with newKeys ["a"] and a selection in "b", both "a" and "b" are
        // reset.
        boolean hasAnySelection = hasAnySelection();

        for (int ii = 0; ii < selectorsLayout.getChildCount(); ++ii)
        {
            ValueSelector s1 = (ValueSelector) selectorsLayout.getChildAt(ii);
            if (newKeys == null || newKeys.contains(s1.getSelectorId()) || hasAnySelection)
            {
                DebugLog.log("", "cache now reseting key " + s1.getSelectorId());
                s1.resetSelection();
                s1.highlightSelected();
            }
        }

        // The image result is removed on every call that reaches this point.
        resultView.removeResult("image");
    }
}
