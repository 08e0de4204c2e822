/*
 * Builds one selector column: an optional title bar whose right-aligned subtitle shows a check
 * mark once a value is chosen, a search field created on first expand, and a ListView whose
 * SelectorAdapter shows the configured visual and logical value pairs as DynamicButton rows. The
 * config JSON supplies the values and styling. A click on a row makes it the only chosen value, or
 * clears it, and reports the result to the ResultView controller. The SelectionView callback
 * supplies initial values and receives extra selector requests. A long click toggles an expanded
 * mode that widens the column and can show the search field, whose text filters the adapter.
 */
package app.dynamicui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.dynamicui.DynamicButton;
import com.lanmelia.androidapp.dynamicui.ResultView;
import com.lanmelia.androidapp.dynamicui.SelectionView;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ValueSelector extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	// layout for a group of selectable values shown in a list, with an optional title and search field

  public SelectionView callback = null;
  /**
   * Ids from config extra_selectors, handed to the callback with each click unless this selector
   * is tagged extra.
   */
  private ArrayList extraSelectors = null;

  /**
   * Config init_value divided by 100, passed to the adapter with the values.
   */
  private float initialValue = 0.0f;
  private ResultView controller = null;

  private String selectorId = "";
  private String visualUnit = "";

  private RelativeLayout titleLayout = null;
  private TextView titleView = null;
  private TextView subtitleView = null;

  private EditText searchField = null;
  private ListView listView = null;

  private String selectorGroupVisual = "";
  private SelectorAdapter adapter = null;
  /**
   * The search field is shown only when the value count, padding included, is above this limit.
   */
  private int searchLimit = 1;
  
  private ArrayList visualValues = null;
  private ArrayList logicalValues = null;
  private ArrayList priorityValues = null;
  /**
   * Column width as given by the caller; expanded mode doubles it, up to half the screen width.
   */
  private int cellWidth = 1000;
  private JSONObject config = null;

  /**
   * Whether the column is in expanded mode; each long click flips it.
   */
  private boolean expanded = false;
  private String keyboardPref = "";
  private TextWatcher textWatcher = null;
  /**
   * keyBaseinfo and initBaseinfo become true only when their config value is exactly the string
   * "1".
   */
  public boolean keyBaseinfo = false;
  public boolean initBaseinfo = false;

  private int titleBgColor = Color.WHITE;
  private int titleTextColor = Color.WHITE;

  /**
   * Reads the config in order. id, visual_values and logical_values must be present: a missing one
   * raises JSONException, which is logged and skips the rest of the setup, including attaching the
   * adapter, though the list is still added.
   */
  public ValueSelector(Context context, JSONObject config_, int width, ResultView ctrl, SelectionView scrView) {
    super(context);
    setOrientation(LinearLayout.VERTICAL);
    config = config_;
    cellWidth = width;
    controller = ctrl;
    callback = scrView;

    listView = new ListView(context);
    adapter = new SelectorAdapter(this);
    listView.setScrollbarFadingEnabled(false);
    
    try {
      if (!config_.isNull("visual_title")) {
        float totalHeight = AppUtils.getScreenSize().y;
        // The title bar takes one eighth of the screen height, e.g. 240 px on a 1920 px tall
        // screen.
        int titleHeight = (int) (totalHeight / 8);
        
        titleLayout = new RelativeLayout(context);
        titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(width, titleHeight));
        
        titleView = new TextView(context);
        titleView.setWidth(width);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        subtitleView = new TextView(context);
        subtitleView.setTextColor(Color.LTGRAY);
        subtitleView.setGravity(Gravity.RIGHT);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(width, titleHeight);
        // Right margin of a tenth of the column, e.g. 100 px for a 1000 px column.
        sparams.setMargins(0, 0, cellWidth / 10, 0);
        subtitleView.setLayoutParams(sparams);

        titleLayout.addView(titleView);
        titleLayout.addView(subtitleView);

        setTitleText(config_.getString("visual_title"));
        // Light grey text on dark grey is the default, replaced below by title_text_color and
        // title_bg_color when configured.
        titleView.setTextColor(Color.LTGRAY);
        titleLayout.setBackgroundColor(Color.DKGRAY);
        if (!config_.isNull("title_text_color")) {
          titleTextColor = Color.parseColor(config_.getString("title_text_color"));
          titleView.setTextColor(titleTextColor);
          subtitleView.setTextColor(titleTextColor);
        }
        if (!config_.isNull("title_bg_color")) {
          titleBgColor = Color.parseColor(config_.getString("title_bg_color"));
          titleLayout.setBackgroundColor(titleBgColor);
        }
        addView(titleLayout);
      }

      selectorId = config_.getString("id");
      // The controller learns this selector's id before handleInitialSelections below puts any
      // result under it.
      controller.addDisplayKey(selectorId);
      visualValues = AppUtils.jsonArrayToList(config_.getJSONArray("visual_values"));
      logicalValues = AppUtils.jsonArrayToList(config_.getJSONArray("logical_values"));
      if (!config_.isNull("key_baseinfo"))
        if (config_.getString("key_baseinfo").equals("1"))
          keyBaseinfo = true;
      if (!config_.isNull("keyboard_pref"))
        keyboardPref = config_.getString("keyboard_pref");
      if (!config_.isNull("init_baseinfo"))
        if (config_.getString("init_baseinfo").equals("1"))
          initBaseinfo = true;
      if (!config_.isNull("search_limit"))
        searchLimit = Integer.parseInt(config_.getString("search_limit"));
      if (!config_.isNull("priority_values"))
        priorityValues = AppUtils.jsonArrayToList(config_.getJSONArray("priority_values"));
      if (!config_.isNull("visual_unit"))
        visualUnit = config_.getString("visual_unit");
      if (!config_.isNull("extra_selectors"))
        extraSelectors = AppUtils.jsonArrayToList(config_.getJSONArray("extra_selectors"));

      if (!config_.isNull("init_value"))
        try {
          // init_value is read as integer hundredths: "250" gives 2.5, while a non-integer such as
          // "2.5" fails parseInt and the value stays 0.
          initialValue = (float)Integer.parseInt(config_.getString("init_value")) / 100.0f;
        }
        catch (Exception e) {
          // keep the default initial value
        }

      // padding cells at the end of the list
      visualValues.add("");
      // Both lists get the same two padding entries, so their sizes stay equal, which
      // getValueForLogical requires; the blank visual text leaves the two end cells empty.
      logicalValues.add("padding1");
      visualValues.add("");
      logicalValues.add("padding2");

      if (priorityValues != null && priorityValues.size() > 0) {
        // Priority values are padded only when present, so they stay as long as the other two
        // lists.
        priorityValues.add("padding1");
        priorityValues.add("padding2");
      }
      
      adapter.setData(visualValues, logicalValues, priorityValues, initialValue, visualUnit);
      listView.setAdapter(adapter);

      // Runs after the adapter has its data, because it selects and highlights adapter entries.
      handleInitialSelections();

      if (!config_.isNull("cell_bg_color")) {
        listView.setBackgroundColor(Color.parseColor(config_.getString("cell_bg_color")));
      }
      if (!config_.isNull("group_id")) {
        selectorGroupVisual = config_.getString("group_id_visual");
      }
      
    } 
    catch (JSONException e) {
      LogSender.logMessage("addValueSelector exception:" + e.getMessage());
    }

    addView(listView);
  }

  /**
   * Attaches the filter watcher only once, however often the list is expanded; each text change
   * filters the adapter with the field's full text.
   */
  private void addSearchWatcher() {
    if (textWatcher != null)
      return;
    textWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
        }
        
        public void beforeTextChanged(CharSequence s, int start,      
                                      int count, int after) {
        }
        
        public void onTextChanged(CharSequence s, int start,         
                                  int before, int count) {
          adapter.filter(s);
        }
      };
    searchField.addTextChangedListener(textWatcher); 
  }
  
  /**
   * Asks the callback for a preset value for this selector's id; null means there is none.
   * Otherwise the value is marked selected, sending is disabled, the check mark is updated and the
   * result is stored with its visual label, which is empty when the logical value is unknown. The
   * highlight runs 10 ms later through a Handler rather than at once.
   */
  private void handleInitialSelections() {
    try {
      Log.v("handleInitialSelections", config.toString());
      final String name = config.getString("id");
      final String initialValue = callback.getInitialSelectorValue(name);
      if (initialValue == null)
        return;

      String visualValue = getValueForLogical(initialValue);
      adapter.setSelected(initialValue);
      controller.disableSend();
      updateCheckmark();
      controller.putResult(name, initialValue, visualValue, "",  ValueSelector.this);
      Handler handler = new Handler();
      handler.postDelayed(new Runnable() {
          public void run() {
            adapter.highlight(initialValue);
          }
        }, 10);
    }
    catch (JSONException e) {
      LogSender.logMessage("handleInitialSelections() exception e:" + e.toString());
    }
  }

  private void updateCheckmark() {
    // subtitleView exists only when visual_title was configured, so without it there is no mark.
    if (subtitleView == null)
      return;
    if (isValueChosen()) {
      subtitleView.setText("\u2714");
    }
    else
      subtitleView.setText("");
  }
  
  /**
   * Inflates the search field on first need, hidden, with decimal number input when keyboard_pref
   * is numeric.
   */
  private void ensureSearchField() {
    if (searchField == null) {
      // search field layout resource
      searchField = (EditText)DynamicUIManager.getLayoutInflater().inflate(R.layout.selector_search_field, null);
      searchField.setVisibility(View.GONE);
      if (keyboardPref.equals("numeric"))
        searchField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
      // The field goes under the title, or above the list when there is no title.
      addView(searchField, titleLayout == null ? 0 : 1);
    }
  }

  /**
   * Posted so it runs after the current event. searchField exists here because a collapse only
   * follows an expand, and expanding creates the field.
   */
  private void hideSearchField() {
    new Handler().post(new Runnable() {
        public void run() {
          searchField.clearFocus();
          AppUtils.hideKeyboard(searchField);
          if (titleView != null)
            titleView.setVisibility(View.VISIBLE);
          searchField.setVisibility(View.GONE);
        }
      });
  }
  
	/**
	 * Keeps at most one chosen row. Clicking an unchosen row clears all rows and the adapter
	 * selection, stores the row's value under selectorId and marks the row. Clicking the chosen
	 * row unmarks it and removes the result. When the row's dividerStart is new_selection, its
	 * dividerEnd goes to putResult as the reset text. Sending is disabled first in both cases.
	 */
	@Override
	public void onClick(View v) {
    DynamicButton chosen = (DynamicButton)v;
    controller.disableSend();
    boolean wasChosen = chosen.chosen;// get current state before
    
    if (!wasChosen) {
      clearChosen();
    }

    String extra = ""; // value to extra selectors to determine what ids to set as selected

		if (wasChosen) {
      chosen.setChosen(false);
      controller.removeResult(selectorId);
      adapter.setSelected("");
    }
		else {
      String resetAppend = "";
      if (chosen.dividerStart.equals("new_selection"))
        resetAppend = chosen.dividerEnd;
      controller.putResult(selectorId, chosen.selectorId, chosen.visualName, resetAppend, ValueSelector.this);
      chosen.setChosen(true);
      adapter.setSelected(chosen.selectorId);
    }

    // Only a newly chosen extra_selector row passes its dividerEnd on; every other click passes
    // "", so the callback gets a value on each click.
    if (!wasChosen) {
      extra = chosen.dividerEnd;
      if (!extra.isEmpty()) {
        if (!chosen.dividerStart.equals("extra_selector")) { // only extra selector buttons pass their value on
          extra = "";
        }
      }
    }
    else
      extra = "";

		// A selector tagged extra does not call addExtraSelector itself.
		if (!getTag().equals("extra"))
		  callback.addExtraSelector(extra, extraSelectors);
		updateCheckmark();
	}

  /**
   * Returning true consumes the long click, so no normal click follows it.
   */
  @Override
  public boolean onLongClick(View v) {
    if (expanded)
      setExpandedList(false);
    else
      setExpandedList(true);
    return true;
  }

  public boolean hasSelections() {
    if (adapter == null)
      return false;
    return (adapter.selectedItems.size() > 0);
  }

  public void highlightValue(String value) {
    adapter.highlight(value);
  }

  /**
   * Resets the rows currently attached to the list, and clears the adapter's selection as well.
   */
  private void clearChosen() {
		for (int i = 0; i < listView.getChildCount(); ++i) {
      DynamicButton btn = (DynamicButton)listView.getChildAt(i);
      btn.setChosen(false);
    }
    adapter.setSelected("");
  }

  /**
   * Linear lookup of the visual label at the index of the first matching logical value. Returns ""
   * when either list is missing, their sizes differ or nothing matches.
   */
  private String getValueForLogical(String logical) {
    if (visualValues == null || logicalValues == null)
      return "";
    if (visualValues.size() != logicalValues.size())
      return "";
    for (int key = 0; key < logicalValues.size(); ++key) {
      String value = (String)logicalValues.get(key);
      if (value.equals(logical))
        return (String)visualValues.get(key);
    }
    return "";
  }

  public ListView getListView() {
    return listView;
  }

  public String getSelectorGroupVisual() {
    return selectorGroupVisual;
  }

  public boolean hasSelectedValues() {
    return (adapter.selectedItems.size() > 0);
  }

  public boolean isValueChosen() {
    return (!adapter.getSelectedValues().isEmpty());
  }

  /**
   * Refreshes the adapter's highlights, then sets each attached row highlighted exactly when its
   * id is among the adapter's selected items.
   */
  public void highlightSelected() {
    adapter.refreshHighlights();
    ListView listView = getListView();
    for (int i = 0; i < listView.getChildCount(); ++i) {
      DynamicButton btn = (DynamicButton)listView.getChildAt(i);
      if (adapter.selectedItems.contains(btn.selectorId)) {
        DebugLog.log("", "baseinfo setting highlighted");
        btn.setHighlighted(true, true);
      }
      else {
        DebugLog.log("", "baseinfo setting NOT highlighted");
        btn.setHighlighted(false, true);
      }
    }
  }
  
	/**
	 * Same clearing as a deselecting click, without the extra selector callback.
	 */
	public void resetSelection() {
    clearChosen();
    updateCheckmark();
    controller.removeResult(selectorId);
	}

  /**
   * Expanding doubles the width but caps it at half the screen: with cellWidth 400 on a 1080 px
   * wide screen, 800 becomes 540. When the cap falls below cellWidth (cellWidth 600 gives 540),
   * the method returns right after setting the adapter expanded. Field width, hint and visibility
   * then stay unchanged.
   */
  private void setExpandedList(boolean expand) {
    expanded = expand;
    if (expand) {
      ensureSearchField();

      adapter.setExpanded(true);
      int exp = cellWidth * 2;
      if (exp > AppUtils.getScreenSize().x /2)
        exp = AppUtils.getScreenSize().x / 2;
      if (exp < cellWidth) // still too small
        return;
      searchField.setWidth(exp);
      // titleView is null when there is no visual_title.
      if (titleView != null)
        titleView.setWidth(exp);
    }
    else {
      adapter.setExpanded(false);
      searchField.setWidth(cellWidth);
      if (titleView != null)
        titleView.setWidth(cellWidth);
    }

    if (expand) {
      String txt = "";
      if (titleView == null)
        txt = AppUtils.getLocalizedString(R.string.find);
      else
        txt = AppUtils.getLocalizedString(R.string.find) + " " + titleView.getText();
      searchField.setHint(txt);
      addSearchWatcher();
      // logicalValues includes the two padding entries, so with the default limit of 1, three real
      // values count as 5 and the field appears.
      if (searchLimit < (logicalValues.size()))
        searchField.setVisibility(View.VISIBLE);
    }
    else {
      hideSearchField();
    }
  }

  /**
   * Called only after titleView exists; compact mode separates block elements with single line
   * breaks.
   */
  private void setTitleText(String html) {
    titleView.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));
  }

  public int getCellWidth() {
    return cellWidth;
  }

  public String getSelectorId() {
    return selectorId;
  }
}
