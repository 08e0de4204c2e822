package app.dynamicui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.dynamicui.DynamicButton;

import java.util.ArrayList;

/**
 * Builds the value cells of a ValueSelector. With priority values only those are listed until the
 * selector is expanded; a "divider_start##kind##value" entry is not listed but marks the values
 * after it, until the next divider entry.
 */
public class SelectorAdapter extends BaseAdapter {

  private ValueSelector selector = null;
  private ArrayList visualValues = new ArrayList();
  private ArrayList logicalValues = new ArrayList();
  private ArrayList dividers = new ArrayList();        // divider value of each entry
  private ArrayList priorityIndexes = null;            // entries listed while not expanded
  private ArrayList shownIndexes = new ArrayList();     // entries listed now, in list order
  private String unit = "";
  private String filterText = "";
  private String highlighted = null;
  private boolean expanded = false;

  public ArrayList selectedItems = new ArrayList();     // logical values

  public SelectorAdapter(ValueSelector selector) {
    this.selector = selector;
  }

  /**
   * visual and logical are parallel lists, index for index. Priority values missing from logical
   * are dropped. A null or empty priority keeps the priority indexes of an earlier call.
   */
  public void setData(ArrayList visual, ArrayList logical, ArrayList priority, float initialValue, String unit) {
    visualValues = visual;
    logicalValues = logical;
    this.unit = unit;

    String divider = "";
    dividers.clear();
    for (Object value : logical) {
      // A divider_start entry sets the divider for itself and the entries after it, and any other
      // divider_ entry clears it. Example: a, divider_start##k##v, b, divider_end, c gives "",
      // start, start, "", "".
      if (((String) value).contains("divider_"))
        divider = ((String) value).startsWith("divider_start") ? (String) value : "";
      dividers.add(divider);
    }

    if (priority != null && priority.size() > 0) {
      priorityIndexes = new ArrayList();
      for (Object value : priority)
        if (logical.indexOf(value) >= 0)
          priorityIndexes.add(logical.indexOf(value));
    }
    refreshShown();

    // init_value: start the list at the first value not below it
    if (initialValue != 0.0f) {
      for (int i = 0; i < shownIndexes.size(); i++) {
        float value = AppUtils.parseFloatOrDefault((String) logical.get((Integer) shownIndexes.get(i)));
        if (value >= initialValue) {
          scrollTo(i);
          break;
        }
      }
    }
  }

  private void refreshShown() {
    shownIndexes.clear();
    for (int i = 0; i < logicalValues.size(); i++) {
      String visual = (String) visualValues.get(i);
      if (((String) logicalValues.get(i)).contains("divider_"))
        continue;
      // Entries with empty visual text pass any filter, and an empty filter passes every entry.
      if (!visual.isEmpty() && !visual.toLowerCase().contains(filterText))
        continue;
      shownIndexes.add(i);
    }
    // Collapsed lists only priority entries that passed the filter, in the priority list's order
    // rather than the data order.
    if (!expanded && priorityIndexes != null) {
      ArrayList listed = new ArrayList();
      for (Object index : priorityIndexes)
        if (shownIndexes.contains(index))
          listed.add(index);
      shownIndexes = listed;
    }
    notifyDataSetChanged();
  }

  private void scrollTo(final int position) {
    // posted, as the list may not have this adapter yet
    selector.getListView().post(new Runnable() {
      public void run() {
        selector.getListView().setSelection(position);
      }
    });
  }

  public void filter(CharSequence text) {
    filterText = text.toString().toLowerCase();
    refreshShown();
  }

  public void setExpanded(boolean expand) {
    expanded = expand;
    refreshShown();
  }

  public void setSelected(String value) {
    selectedItems.clear();
    if (!value.isEmpty())
      selectedItems.add(value);
    notifyDataSetChanged();
  }

  public ArrayList getSelectedValues() {
    return selectedItems;
  }

  // highlights the value (null for none) and scrolls to it
  public void highlight(String value) {
    highlighted = value;
    notifyDataSetChanged();
    // An unknown value gives index -1, which no shown index equals, so it is highlighted but
    // nothing scrolls.
    int position = shownIndexes.indexOf(logicalValues.indexOf(value));
    if (value != null && position >= 0)
      scrollTo(position);
  }

  // only the selected value stays highlighted
  public void refreshHighlights() {
    highlighted = selectedItems.isEmpty() ? null : (String) selectedItems.get(0);
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return shownIndexes.size();
  }

  @Override
  public Object getItem(int position) {
    return logicalValues.get((Integer) shownIndexes.get(position));
  }

  @Override
  public long getItemId(int position) {
    // This is the data index, not the position, so an entry keeps its id through filtering and
    // expanding.
    return (Integer) shownIndexes.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    int index = (Integer) shownIndexes.get(position);
    String visual = (String) visualValues.get(index);
    String logical = (String) logicalValues.get(index);
    if (!visual.isEmpty() && !unit.isEmpty())
      visual += " " + unit;

    // A recycled cell keeps the listeners set when it was made; only its texts are replaced.
    DynamicButton cell = (DynamicButton) convertView;
    if (cell == null) {
      cell = new DynamicButton(selector.getContext(), visual, logical, selector.getCellWidth());
      cell.setOnClickListener(selector);
      cell.setOnLongClickListener(selector);
    }
    else
      cell.setSelector(visual, logical);

    // same width as the expanded title, if the screen leaves room for it
    int expandedWidth = Math.min(selector.getCellWidth() * 2, AppUtils.getScreenSize().x / 2);
    if (expanded && expandedWidth > selector.getCellWidth())
      cell.setWidth(expandedWidth - expandedWidth / 16);
    else
      cell.applyWidth();

    // Every state is set on each call, as a recycled cell may still show another entry's.
    cell.setDivider((String) dividers.get(index));
    cell.setShown(true);
    cell.setHighlighted(logical.equals(highlighted), false);
    cell.setChosen(selectedItems.contains(logical));
    return cell;
  }
}
