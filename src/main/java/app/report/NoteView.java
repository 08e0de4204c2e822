/*
 * Builds a screen of the user's stored notes, one row per note, where notes can be selected,
 * edited, deleted one at a time or deleted in bulk. refresh() rebuilds every row from
 * InputsStore.getNotes(); each row holds a checkbox, the note's HTML text, an edit button and a
 * delete-one button, and is followed by a one-pixel separator. Rows, separators and checkboxes are
 * found again through tags built from the note uuid, so hideNote and onClick depend on those tag
 * formats. selectedUuids holds the current selection, and updateDeleteButton shows the bulk delete
 * button whenever that list is non-empty.
 */
package app.report;

import app.dynamicui.DynamicUIManager;
import app.dynamicui.InputsStore;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.dynamicui.ThemeColors;
import com.lanmelia.androidapp.dynamicui.ThemedButton;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONObject;

public class NoteView extends RelativeLayout implements View.OnClickListener {

    private TextView        headerText = null;
    private LinearLayout    notesContainer = null;
    private ScrollView      notesScroll = null;

    /**
     * Screen size is read once, when the view is built; every row width and margin below is
     * derived from these two values.
     */
    private int             screenWidth = AppUtils.getScreenSize().x;
    private int             screenHeight = AppUtils.getScreenSize().y;

    private Context         context = null;

    /**
     * Uuids of notes flagged as generated, rebuilt on each refresh; those notes get a white row
     * and a hidden edit button.
     */
    public ArrayList        generatedUuids = new ArrayList();
    /**
     * Uuids of the currently selected rows, in the order they were selected; cleared on refresh
     * and after a bulk delete.
     */
    public ArrayList        selectedUuids = new ArrayList();

    /**
     * Bulk delete button; it stays visible from construction until the first refresh or the first
     * selection change hides it.
     */
    public ThemedButton     deleteButton = null;

    public NoteView(Context context) {
        super(context);
        this.context = context;

        setBackgroundColor(AppUtils.getResourceColor(android.R.color.background_dark));

        headerText = new TextView(context);
        headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        headerText.setTypeface(null, Typeface.BOLD);
        headerText.setWidth(screenWidth);

        addView(headerText);

        notesContainer = new LinearLayout(context);
        notesContainer.setOrientation(LinearLayout.VERTICAL);

        notesScroll = new ScrollView(context);
        // The list fills the screen but starts an eighth of the screen height down, which leaves a
        // band for the header and the delete button; on an 800 px tall screen the top margin is
        // 100 px.
        notesScroll.setLayoutParams(new LayoutParams(screenWidth, screenHeight));
        ((LayoutParams)notesScroll.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_TOP);
        ((LayoutParams)notesScroll.getLayoutParams()).topMargin = screenHeight / 8;

        notesScroll.addView(notesContainer);
        addView(notesScroll);

        deleteButton = new ThemedButton(this.context);
        deleteButton.setTextColor(ThemeColors.getDefaultTextColor());
        deleteButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        deleteButton.setEllipsize(TextUtils.TruncateAt.END);
        // A third of the screen wide and pinned to the right edge, so it sits in the band above
        // the list.
        deleteButton.setLayoutParams(new LayoutParams(screenWidth / 3, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) deleteButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        deleteButton.setText(AppUtils.getLocalizedString(R.string.delete_stand_text));

        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        addView(deleteButton);
    }

    /**
     * Shows the bulk delete button while one or more rows are selected; INVISIBLE rather than GONE
     * keeps its space in the layout.
     */
    private void updateDeleteButton() {
        if (selectedUuids.size() >= 1) {
            deleteButton.setVisibility(VISIBLE);
        } else {
            deleteButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Asks for confirmation before deleting every selected note; Cancel or a back press only
     * closes the dialog.
     */
    private void showDeleteDialog() {
        String message = AppUtils.getLocalizedString(R.string.delete_stand_text) + "?";
        String titleMsg = AppUtils.getLocalizedString(R.string.confirm_text);

        Dialog dlg = new Dialog(context);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.custom_style_dialog);
        TextView header = (TextView) dlg.findViewById(R.id.dialog_header);
        AppUtils.setHtmlText(header, titleMsg);
        dlg.setCancelable(true);
        TextView mssageTextView = dlg.findViewById(R.id.dialog_message);
        mssageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        AppUtils.setHtmlText(mssageTextView, message);

        final Dialog finalDlg = dlg;
        Button OkBtn = (Button) dlg.findViewById(R.id.ok_button);
        OkBtn.setVisibility(VISIBLE);
        OkBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                finalDlg.dismiss();

                // Each note is removed from the store and its row and separator are hidden; the
                // list is not rebuilt, so the other rows keep their positions.
                for (String itemUUID : (ArrayList<String>) selectedUuids) {

                    InputsStore.deleteNote(itemUUID);
                    hideNote(itemUUID);
                }

                // The selection is cleared only after the loop, because the loop iterates over
                // this same list.
                selectedUuids.clear();
                updateDeleteButton();

            }
        });

        Button cancelBtn = (Button) dlg.findViewById(R.id.cancel_button);
        cancelBtn.setVisibility(VISIBLE);
        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Opens the dynamic UI editor for one note. The uuid is the part of the button tag before the
     * first "##", and the stored note is resolved into a dynamic UI id and its saved selections;
     * the editor is called only when the id is non-empty and the selections exist, and otherwise
     * the click does nothing.
     */
    private void editNote(ThemedButton editButton, JSONObject celljObj) {

        String[] parts = ((String) editButton.getTag()).split("##");
        String noteUuid = parts[0];
        Hashtable result = DynamicUIManager.resolveNoteIds(InputsStore.getNote(noteUuid));

        JSONObject jsonSelections = (JSONObject) result.get("noteSelections");
        String dynUiId = (String) result.get("dynUiId");

        if (!dynUiId.isEmpty() && jsonSelections != null) {
            LanmeliaApp.appState.dynamicUIManager.editNote(dynUiId, jsonSelections, noteUuid, celljObj);
        }
    }

    /**
     * Hides, without removing, every direct child of the list whose tag contains the uuid; this
     * covers both the row and its separator, because each is tagged with the bare uuid.
     */
    private void hideNote(String uuid) {
        for(int i=0; i < notesContainer.getChildCount(); i++) {

            View v = notesContainer.getChildAt(i);

            if (v.getTag().toString().contains(uuid)) {
                v.setVisibility(INVISIBLE);
            }

        }
    }

    /**
     * Rebuilds the whole list from the store and resets the selection, the generated set and the
     * delete button; an item that throws while being built is logged and skipped, so the rest of
     * the list still appears.
     */
    public void refresh() {

        headerText.setText(LanmeliaApp.appState.getLocalizedString("inputs_for_stand", true) + " " + LanmeliaApp.appState.getManualSession());

        notesContainer.removeAllViews();
        ArrayList noteItems = InputsStore.getNotes();

        generatedUuids.clear();
        selectedUuids.clear();
        deleteButton.setVisibility(INVISIBLE);

        for (Iterator iterator = noteItems.iterator(); iterator.hasNext();) {
            JSONObject item = (JSONObject) iterator.next();
            try {

                // Because && binds tighter than ||, a note is skipped when its "visible" field is
                // "0" or its "readonly" field is "1"; a missing field does not cause a skip.
                if (!item.isNull("visible") && item.getString("visible").equals("0") || !item.isNull("readonly") && item.getString("readonly").equals("1")) {
                    continue;
                }

                JSONObject selectionViewContent = DynamicUIManager.resolveNoteView(item);
                // The note uuid is added to the resolved view content, which the edit button then
                // carries as its selection view content.
                if (selectionViewContent != null) {
                    selectionViewContent.put("uuid", item.get("uuid").toString());
                }

                LinearLayout itemRootLayout = new LinearLayout(context);
                itemRootLayout.setOrientation(LinearLayout.HORIZONTAL);
                itemRootLayout.setBaselineAligned(false);
                itemRootLayout.setClickable(true);
                itemRootLayout.setOnClickListener(this);
                itemRootLayout.setBackgroundColor(AppUtils.getResourceColor(android.R.color.background_dark));
                itemRootLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                CheckBox check1 = new CheckBox( context);
                check1.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                check1.setOnClickListener(this);

                TextView textView = new TextView(context);
                textView.setSingleLine(false);
                textView.setMaxLines(100);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                textView.setTextColor(Color.LTGRAY);

                // Generated notes get a white row with smaller black text and are recorded in
                // generatedUuids.
                if (item.getInt("generated") == 1) {
                    itemRootLayout.setBackgroundColor(Color.WHITE);
                    textView.setTextColor(Color.BLACK);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    generatedUuids.add(item.get("uuid").toString());
                }

                // 48 dp converted to pixels. The text gets the screen width minus a sixth of it
                // and minus those 48 dp; on a 1200 px screen at density 2 that is 1200 - (200 +
                // 96) = 904 px, which leaves room for the checkbox and the two narrow buttons.
                int height = (int) (48 * Resources.getSystem().getDisplayMetrics().density);
                int buttonMargins = (screenWidth/6) +  height;
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams((screenWidth - buttonMargins), ViewGroup.LayoutParams.WRAP_CONTENT);
                textParams.gravity = Gravity.CENTER;
                textView.setLayoutParams(textParams);
                textView.setHorizontallyScrolling(false);

                AppUtils.setHtmlText(textView, item.get("visual").toString());

                ThemedButton editButton = new ThemedButton(context);
                editButton.setSelectionViewContent(selectionViewContent);
                // The edit button is hidden when the note has no resolvable view content, and also
                // when the note is generated.
                if (editButton.getSelectionViewContent() == null) {
                    editButton.setVisibility(INVISIBLE);
                }

                if (item.getInt("generated") == 1) {
                    editButton.setVisibility(INVISIBLE);
                }

                editButton.setTextColor(Color.WHITE);
                editButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                editButton.setEllipsize(TextUtils.TruncateAt.END);

                // Each button is a fourteenth of the screen wide, 85 px on a 1200 px screen, with
                // small top and left margins scaled from the screen size.
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(screenWidth / 14, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.topMargin = screenHeight / 150;
                buttonParams.leftMargin = screenWidth / 140;
                editButton.setLayoutParams(buttonParams);
                // editNote and onClick split this "uuid##visual" tag to get back the note uuid
                // and, for the view button, its label.
                editButton.setTag(item.get("uuid") + "##" + item.get("visual"));
                editButton.setText(Html.fromHtml("<b>&#9998;</b>"));

                editButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ThemedButton vb = (ThemedButton) v;
                        editNote(vb, vb.getSelectionViewContent());
                    }
                });

                ThemedButton viewButton = new ThemedButton(context);
                viewButton.setTextColor(Color.WHITE);
                viewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                viewButton.setEllipsize(TextUtils.TruncateAt.END);

                buttonParams = new LinearLayout.LayoutParams(screenWidth / 14, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonParams.topMargin = screenHeight / 150;
                buttonParams.leftMargin = screenWidth / 140;
                viewButton.setLayoutParams(buttonParams);
                viewButton.setTag(item.get("uuid") + "##" + item.get("visual"));
                viewButton.setText(Html.fromHtml("<b>&#9421;</b>"));

                // Unlike the edit button, this button goes to the shared onClick, which treats any
                // ThemedButton it receives as a request to delete one note.
                viewButton.setOnClickListener(this);

                // These are the tag formats that onClick and hideNote rely on: the row carries the
                // bare uuid and the checkbox carries "uuid##check".
                itemRootLayout.setTag(item.get("uuid"));

                check1.setTag(item.get("uuid") + "##check");

                itemRootLayout.addView(check1);
                itemRootLayout.addView(textView);
                itemRootLayout.addView(editButton);
                itemRootLayout.addView(viewButton);

                notesContainer.addView(itemRootLayout);

                View view = new View(context);
                view.setLayoutParams(new LayoutParams(screenWidth, 1));
                view.setBackgroundColor(AppUtils.getResourceColor(android.R.color.darker_gray));
                // The separator shares the row's tag, so hideNote hides both together.
                view.setTag(item.get("uuid"));
                notesContainer.addView(view);
            }
            catch (Exception e) {
                LogSender.logMessage("NoteView init failed:" + e.toString());
            }
        }
    }

    /**
     * Shared handler for row, checkbox and view-button clicks. The view button (a ThemedButton,
     * tagged "uuid##visual") asks to delete that one note. The row (a bare uuid tag) or its
     * checkbox (a "##check" tag) toggles selection. The row's selected state, not the checkbox's
     * own state, decides the direction of the toggle.
     */
    @Override
    public void onClick(View view) {
        String tag = (String) view.getTag();
        // A limit of -1 keeps trailing empty parts, so a view-button tag with an empty label still
        // yields parts[1].
        String[] parts = tag.split("##", -1);

        // The checkbox and the row for this uuid are looked up across this whole view; the row is
        // added before its separator, which carries the same tag, so the row is the one found.
        CheckBox check1 = (CheckBox)findViewWithTag(parts[0] + "##check");
        LinearLayout layout = (LinearLayout)findViewWithTag(parts[0]);

        if (view instanceof ThemedButton) {

            final String uuid = parts[0];
            final String label = parts[1];

            // The prompt names the single note by its visual text, taken from the second part of
            // the button tag.
            String message = AppUtils.getLocalizedString(R.string.delete_stand_text2) + ": " + label + "?";
            String titleMsg = AppUtils.getLocalizedString(R.string.confirm_text);

            final Dialog dlg = new Dialog(context);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.custom_style_dialog);
            TextView header = (TextView) dlg.findViewById(R.id.dialog_header);
            AppUtils.setHtmlText(header, titleMsg);
            dlg.setCancelable(true);
            TextView mssageTextView = dlg.findViewById(R.id.dialog_message);
            mssageTextView.setMovementMethod(LinkMovementMethod.getInstance());
            AppUtils.setHtmlText(mssageTextView, message);

            Button OkBtn = (Button) dlg.findViewById(R.id.ok_button);
            OkBtn.setVisibility(VISIBLE);
            OkBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes only this note, hides its row and separator, and drops the note from
                    // the selection if it was selected.
                    dlg.dismiss();
                    InputsStore.deleteNote(uuid);
                    hideNote(uuid);
                    selectedUuids.remove(uuid);
                    updateDeleteButton();
                }
            });

            Button cancelBtn = (Button) dlg.findViewById(R.id.cancel_button);
            cancelBtn.setVisibility(VISIBLE);
            cancelBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });

            dlg.show();
        }
        else {
            // A clicked checkbox has already toggled itself by the time this runs, so it is set
            // explicitly here to match the row's new state, which keeps the two in step.
            if (!layout.isSelected()) {
                selectedUuids.add(parts[0]);
                check1.setChecked(true);
                layout.setSelected(true);
            }
            else  {
                selectedUuids.remove(parts[0]);
                check1.setChecked(false);
                layout.setSelected(false);
            }
        }

        updateDeleteButton();
    }

}
