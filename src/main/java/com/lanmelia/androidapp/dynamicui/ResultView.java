/*
 * Collects the user's current selections as keyed entries, renders them as one HTML summary line,
 * and offers send, attach-image and next-view buttons in a strip beside it. Callers change the
 * entries through appendPath, putResult, setImageResult, removeResult and clearResults; each
 * change rebuilds the summary in refreshVisual, and most then recheck button visibility in
 * updateActionButtons, which needs setRequiredKeys to have run first. The insertion-ordered
 * results map is the state shared by the summary builder, the sendability check and the send
 * handler. Pressing send builds a note package from the dynamic UI manager's results, enqueues it
 * outside the test environment, then resets or clears the main view.
 */
package com.lanmelia.androidapp.dynamicui;

import app.dynamicui.DynamicUIManager;
import app.dynamicui.InputsStore;
import app.dynamicui.ValueSelector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.ResultCallback;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import util.Preconditions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result View that holds the current selection results.
 * Can hold images, freetext, etc., any input
 * retrieved by calling views.
 */
public class ResultView extends LinearLayout
		implements View.OnClickListener, ResultCallback {
	/**
	 * Insertion-ordered map from result key to ResultEntry. The "path" key is special:
	 * clearResults keeps it, and on its own it never makes the results sendable.
	 */
	private LinkedHashMap results = new LinkedHashMap<String, ResultEntry>();
    /**
     * HTML summary rebuilt by refreshVisual; getVisualResult and several log messages also read
     * it.
     */
    String visualResult = "";
	private TextView resultText = null;
	/*  this array holds the keys that must be found in results
	to enable sending the results */
	private ArrayList requiredKeys = null;
    /**
     * When set, at least one of these keys must be present before sending is allowed.
     */
    private JSONArray optionalKeys = null;
	/**
	 * Keys whose entries appear in the summary, in the order addDisplayKey received them; the
	 * capacity only pre-sizes the list.
	 */
	private ArrayList displayKeys = new ArrayList(24);
	/**
	 * Stays -1 until setRequiredKeys runs; after that the results map needs at least this many
	 * entries to be sendable.
	 */
	private int requiredKeyCount = -1;
	private Context context;
    /**
     * Field names passed to applyViewValues after a send; while null, the main view is cleared
     * instead.
     */
    private ArrayList sendResetFields = null;

	public ThemedButton sendButton = null;
	private ThemedButton attachButton = null;
	private ImageView attachedImage = null;
	private DynamicButton nextViewButton = null;
	private Point screenSize = null;
	private RelativeLayout container = null;
	/**
	 * Set by showActions; keeps the attach button visible even when updateActionButtons hides the
	 * send button.
	 */
	private boolean attachVisible = false;
	private String imagePath = null;
	private SelectionView callback = null;
	static String separator = ", ";
	/**
	 * Set after the first attach press, so a later press with an image already present shows a
	 * warning dialog; clearResults resets it.
	 */
	private boolean attachPressed = false;
    /**
     * Short, large and extra image counts from the last onResult, sent as strings with the note.
     */
    private int[] imageCounts = {0, 0, 0};
	
	 //the view that holds the result name/string and send button.
	public ResultView(Context ctx, SelectionView callback) {
		// The text takes 3/5 of the screen width so the right-aligned buttons from initViews fit
		// beside it; on a 1080 px wide screen the text is 648 px and each button 180 px.
		super(ctx);
		context = ctx;
		this.setOrientation(VERTICAL);
		this.callback = callback;
		this.screenSize = AppUtils.getScreenSize();

		//inflate the result text view and add it to the container
		LayoutInflater inflater = (LayoutInflater)
				LanmeliaApp.getAppContext().
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		container = new RelativeLayout(ctx);
		this.addView(container);
		// Minimum strip height is a tenth of the screen height, e.g. 192 px on a 1920 px tall
		// screen.
		container.setMinimumHeight(this.screenSize.y / 10);
		resultText = (TextView) inflater.inflate(R.layout.resultview_textview, null);
		resultText.setWidth(this.screenSize.x * 3/ 5); // leave 2/5 space for send button
		resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		resultText.setTextColor(ThemeColors.getDefaultTextColor());
		resultText.setSelected(true);
		this.setBackgroundColor(ThemeColors.getStateColor("default"));
		this.setLayoutParams(new LayoutParams(screenSize.x, LayoutParams.WRAP_CONTENT));
		container.addView(resultText);
		// A click on the strip itself reaches onClick with the "resultview_expand" tag and toggles
		// the text height.
		this.setOnClickListener(this);
		this.setTag("resultview_expand");
		// Must run after the container exists, because initViews adds the buttons and image view
		// into it.
		initViews(ctx);
	}

    /**
     * Returns what goes before the next segment: nothing when the text is empty or ends with a
     * colon, so a value directly follows a group heading, and ", " otherwise. "<b>Color</b>:" gets
     * no separator, while "<b>Color</b>:red" gets ", ".
     */
    private String glue(String text) {
        String divider;
        if (text.isEmpty()) {
            divider = "";
        } else if (text.length() > 0 && text.charAt(text.length() - 1) == ':') {
            divider = "";
        } else {
            divider = separator;
        }

        return divider;
    }
	
	/**
	 * Applies the shared style and routes clicks to this view's onClick, which dispatches on each
	 * button's tag; long labels are cut with an ellipsis on one line.
	 */
	private void styleButton(Button b) {
		b.setTextColor(ThemeColors.getDefaultTextColor());
		b.setOnClickListener(this);
		b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		b.setSingleLine();
		b.setEllipsize(TextUtils.TruncateAt.END);
	}
	
	private void initViews(Context context) {
        // We need to have a full send button in the area next to the result
        sendButton = new ThemedButton(context);
        sendButton.setText(AppUtils.getLocalizedString(R.string.sendButtonText));
        sendButton.setTag("send");
        container.addView(sendButton);
        sendButton.setVisibility(GONE);
        RelativeLayout.LayoutParams activatorParams = new RelativeLayout.LayoutParams((this.screenSize.x / 6), LayoutParams.WRAP_CONTENT);
        activatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        sendButton.setLayoutParams(activatorParams);
        styleButton(sendButton);
		// We need to have a button to attach an image.
		attachButton = new ThemedButton(context);
		String attachButtonText = AppUtils.getLocalizedString(R.string.pictureButtonText) +
				" <span><small>&#128206</small></span>";
		attachButton.setText(Html.fromHtml(attachButtonText));
		attachButton.setTag("attach");
		container.addView(attachButton);
		attachButton.setVisibility(GONE);
		activatorParams = new RelativeLayout.LayoutParams((this.screenSize.x / 6), LayoutParams.WRAP_CONTENT);
		activatorParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// A right margin of one button width plus 4 px puts the attach button just left of the
		// send button, e.g. 184 px on a 1080 px wide screen.
		activatorParams.rightMargin = (this.screenSize.x / 6) + 4;
		attachButton.setLayoutParams(activatorParams);
		styleButton(attachButton);
		attachedImage = new ImageView(context);
		attachedImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The image view's tag records its size, null meaning small and "big" meaning enlarged;
		// the click listener below uses it to toggle.
		setAttachedImageViewLayout("small");
		attachedImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Rezise attached image view.
				if (attachedImage.getTag() != null)
					setAttachedImageViewLayout("small");
				else
					setAttachedImageViewLayout("big");
			}
		});
		container.addView(attachedImage);
		// updateActionButtons hides the attach button again unless attachVisible is set or the
		// keys are sendable.
		this.attachButton.setVisibility(VISIBLE);
	}

	/**
	 * Small is a sixth of the width by a ninth of the height, offset by width/2.25; big is width
	 * and height divided by 2.2, offset by width/4.5. On 1080x1920, small is 180x213 at 480 and
	 * big is 490x872 at 240. Any other size string changes nothing.
	 */
	private void setAttachedImageViewLayout(String size) {
		if (size.equals("small")) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((this.screenSize.x / 6), this.screenSize.y / 9);
			lp.leftMargin = (int) (this.screenSize.x / 2.25F);
			attachedImage.setLayoutParams(lp);
			attachedImage.setTag(null);
		} else if (size.equals("big")) {
			attachedImage.setTag("big");
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int) (this.screenSize.x / 2.2F), (int) (this.screenSize.y / 2.2F));
			lp.leftMargin = (int) (this.screenSize.x / 4.5F);
			attachedImage.setLayoutParams(lp);
		}
	}
	
	// runs every time we update the results, checks if button to enter new scene
	// should be shown, etc.
	private void updateActionButtons() {

		// sendButton should only appear when keys ready
		sendButton.setVisibility(View.GONE);
		if(!attachVisible)
			attachButton.setVisibility(View.GONE);
		else
			attachButton.setVisibility(View.VISIBLE);


		if(nextViewButton != null)
			nextViewButton.setVisibility(View.GONE);
		// Without setRequiredKeys, send and next-view stay hidden, attach shows only if
		// attachVisible, and an error is logged.
		if(requiredKeys == null) {
            LogSender.logMessage("error: manageResultActionButtons() no required keys set!!");
			return;
		}
		// When sendable, send and attach both show regardless of attachVisible, and the send
		// listener is reattached, undoing disableSend.
		if(areResultKeysOk()) {
			// show send button
			sendButton.setVisibility(View.VISIBLE);
            sendButton.setOnClickListener(this);
			attachButton.setVisibility(View.VISIBLE);

			// check if we might need to show a button for a next view
			for(Object v : results.keySet()) {
				if (!((ResultEntry) results.get(v)).nextView.isEmpty()) {
					String id = ((ResultEntry) results.get(v)).nextView;
					JSONObject nextViewSnapshot = LanmeliaApp.appState.dynamicUIManager.getSelectionContent(id);
					// If the snapshot lookup returns null and no button exists yet, nextViewButton
					// stays null and no button is shown.
					if (nextViewButton == null && nextViewSnapshot != null) {
						// If button didn't exist, create it.
						nextViewButton = new DynamicButton(getContext(), nextViewSnapshot);
						nextViewButton.setTag("nextview");
						nextViewButton.setTypeface(null, Typeface.BOLD);
						container.addView(nextViewButton);
						RelativeLayout.LayoutParams nextViewParams = new RelativeLayout.LayoutParams((this.screenSize.x / 6), LayoutParams.WRAP_CONTENT);
						nextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						// A right margin of two seventh-widths plus 6 px, e.g. 2 * 154 + 6 = 314
						// px on a 1080 px wide screen.
						nextViewParams.rightMargin = (((this.screenSize.x / 7) * 2) + 6);
						nextViewButton.setLayoutParams(nextViewParams);
						styleButton(nextViewButton);
					}
					if (nextViewButton != null)
						nextViewButton.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	}

    /**
     * value is what gets sent, visual is the summary text, nextView is a view id looked up through
     * getSelectionContent, and groupVisual is the heading the entry is grouped under. The
     * no-argument constructor uses empty strings so checks like nextView.isEmpty() and
     * visualResult.contains(groupVisual) never see null.
     */
    public class ResultEntry {
        String value, visual, nextView, groupVisual;
        ResultEntry(String value, String visual, String nextView, String groupVisual) {
            this.value = value;
            this.visual = visual;
            this.nextView = nextView;
            this.groupVisual = groupVisual;
        }
        ResultEntry() {
            this.value = "";
            this.visual = "";
            this.nextView = "";
            this.groupVisual = "";
        }
    }
	
	/**
	 * Every check runs and any failing one makes the result false: each required key present, at
	 * least requiredKeyCount entries, not "path" alone, and at least one optional key when
	 * optionalKeys is set. With requiredKeyCount 3, path plus one selection gives 2 entries and
	 * fails.
	 */
	private boolean areResultKeysOk() {
		boolean retVal = true;

		if (requiredKeys.size() > 0) {
			for (Object key : requiredKeys) {
					if (!results.containsKey(key))
						retVal = false;
			}
		}

		if(results.size() < requiredKeyCount)
			retVal = false;

		if(results.size() == 1 && results.containsKey("path"))
			retVal = false;

        try {
            if (optionalKeys != null) {
                boolean atLeastOne = false;
                for (int i = 0; i < optionalKeys.length(); i++) {
                    String optionalKey = optionalKeys.getString(i);
                    if (results.containsKey(optionalKey))
                        atLeastOne = true;
                }
                if (!atLeastOne)
                    retVal = false;
            }
        } catch (Exception e) {
            // A JSON error while reading the optional keys skips that check and keeps the result
            // of the earlier ones.
            LogSender.logMessage("ERROR: resultKeysOK() failure (config error?): " + e.toString());
        }

		return retVal;
	}
	
	private void refreshVisual() {
		resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// The path shows in bold only when it is the sole entry; otherwise the summary starts
		// empty and getVisualResult prefixes the path itself. Display keys follow, then "text",
		// then "image".
		if(results.size() > 1 || !results.containsKey("path"))
			visualResult = "";
		else
			visualResult = "<b>" + ((ResultEntry) results.get("path")).visual + "</b>";

		for (Object v : displayKeys) {
		    if(results.containsKey(v)) {
                ResultEntry entry = ((ResultEntry) results.get(v));
                // A heading is added only when its text isn't already in the summary, so entries
                // of one group share one heading; an empty groupVisual is always contained and so
                // adds none.
                if (!visualResult.contains(entry.groupVisual)) {
                    if (!visualResult.isEmpty())
                        visualResult = visualResult + " <b>" + entry.groupVisual + "</b>:";
                    else
                        visualResult += "<b>" + entry.groupVisual + "</b>:";
                }
            	// For group "Color" with entries red then blue: the first pass gives
            	// "<b>Color</b>:" and glue adds nothing, so "<b>Color</b>:red"; the second finds
            	// the heading and appends ", blue".
            	visualResult += glue(visualResult) +
					((ResultEntry) results.get(v)).visual;
            }
		}
		if(results.containsKey("text"))
			visualResult += glue(visualResult) +
					((ResultEntry) results.get("text")).visual;

		if(results.containsKey("image")) {
			visualResult += glue(visualResult) +
                    ((ResultEntry) results.get("image")).visual;

			// set attached image.
			imagePath = ((ResultEntry) results.get("image")).value;
			// Only paths containing "jpg" are decoded; for any other path the image view keeps its
			// previous bitmap and visibility.
			if (imagePath.contains("jpg")) {
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				attachedImage.setImageBitmap(bitmap);
				attachedImage.setVisibility(View.VISIBLE);
			}
		} else {
			attachedImage.setImageBitmap(null);
			imagePath = "";
			attachedImage.setVisibility(View.GONE);
		}

		AppUtils.setHtmlText(resultText, visualResult);
		// Text of 31 to 44 characters uses 16 sp, 45 or more uses 14 sp, and anything shorter uses
		// 18 sp.
		int textLength = resultText.length();
		// set text size depending on length.
		if (textLength > 30 && textLength < 45)
			resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		else if (textLength >= 45)
			resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		else
			resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		DebugLog.log("", "results UPDATED VISUAL RESULTS:" + visualResult);
	}

	@Override
	public void onCancel() {
		// While this view is visible, cancelling moves focus to the parent view.
		if (getVisibility() == VISIBLE)
			((View) getParent()).requestFocus();
	}

	@Override
	public void onImage(Bitmap newImage, boolean panel, String name) {
		// The image goes to the activity only when DynamicUIManager has one.
		if (DynamicUIManager.getActivity() != null)
			DynamicUIManager.getActivity().showPostImage(newImage, panel);
	}

	@Override
	public void onResult(String tag, int[] imageCounts, String userNote, HashMap txtExif) {
		DebugLog.log("attach", "image ready");
		// The tag is a file name in the app's files directory; the earlier image file, if any, is
		// deleted before setImageResult replaces the "image" entry with the new path.
		String path = LanmeliaApp.getAppContext().getFilesDir() + "/" + tag;
		// Remove image in case it's there.
		if (results.containsKey("image"))
			if (!((ResultEntry)results.get("image")).value.isEmpty())
				AppUtils.deleteFile(((ResultEntry)results.get("image")).value);
        this.imageCounts = imageCounts;
		setImageResult(path);
	}
	
	// appends a key and a visual segment to the path result.
	public void appendPath(String llkey, String path) {
		// Segments are joined with "/": appending "b"/"B" to value "a" and visual "A" gives "a/b"
		// and "A/B". Only the summary is refreshed, not the buttons.
		if(results.containsKey("path")) {
			ResultEntry pathEntry = (ResultEntry) results.get("path");
			pathEntry.value = pathEntry.value + "/" + llkey;
			pathEntry.visual = pathEntry.visual + "/" + path;
			results.put("path", pathEntry);
		} else {
			results.put("path", new ResultEntry(llkey, path, "", ""));
		}
		refreshVisual();

	}
	
	// adds a key whose result is shown in the visual result.
	public void addDisplayKey(String llkey) {
		displayKeys.add(llkey);
	}
	
	/**
	 * Only values are copied; visual, nextView and groupVisual are dropped, and the HashMap does
	 * not keep the insertion order.
	 */
	public HashMap<String, String> getResultsForSending() {
		HashMap<String, String> resultsStrings =
				new HashMap<String, String>();
		
		for(Object k : results.keySet())
			resultsStrings.put((String) k, ((ResultEntry) results.get(k)).value);

		return resultsStrings; 
	}
	
	public String getVisualResult() {
        String ret = "";
		// When other entries exist the summary leaves the path out, so it is prefixed here with ",
		// "; when the path is alone the summary already holds it in bold.
		if(results.containsKey("path") && results.size() > 1)
			ret = ((ResultEntry)results.get("path")).visual + ", ";

        ret += visualResult;
		DebugLog.log("", "results getVisualResult():" + ret);
		
		return ret;
	}
	
	public void showActions() {
		attachVisible = true;
		updateActionButtons();
	}

	public void disableSend() {
		// Lasts only until updateActionButtons next finds the keys sendable and reattaches the
		// listener.
		sendButton.setOnClickListener(null);
	}
	
	public void putResult(String key, String value, String visual, String nextView,
						  ValueSelector selector) {

		// An entry under an existing key is replaced. The map must be updated before the buttons
		// are checked, and the base-info callback runs last with the live results map.
		ResultEntry e = new ResultEntry();

		e.value = value;
		e.visual = visual;
		e.nextView = nextView;
		if (selector != null)
			e.groupVisual = selector.getSelectorGroupVisual();
		results.put(key, e);

		refreshVisual();
		// resultsmap key value must be put before
		updateActionButtons();
		// set basemaninfos after calling action buttons.
		if (selector != null)
			if (selector.keyBaseinfo && selector.hasSelectedValues())
				this.callback.updateSelectorBaseInfos(results, key);
	}

	public void clearResults() {
		if (results.containsKey("image"))
			results.remove("image");
		if (results.containsKey("text"))
			results.remove("text");

		// Every key other than "path" is removed through the iterator, which avoids a
		// ConcurrentModificationException while looping over the map.
		Iterator i = results.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry entry = (Map.Entry) i.next();
			// don't remove path
			if (!((String)entry.getKey()).equals("path")) {
				DebugLog.log("", "results removeResult now removing#" +
						(String)entry.getKey() + "# key end");
				i.remove();
			}
		}

		attachPressed = false;
		refreshVisual();
		// check if submit button(s) need to be shown/hidden/enabled/disabled now
		updateActionButtons();
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() == "send") {
			// Sendability is checked again at click time; a failure only logs a warning.
			if(areResultKeysOk()) {
                ArrayList outputNodes = LanmeliaApp.appState.dynamicUIManager.getResults();
                JSONArray jsonOut = new JSONArray(outputNodes);

                String numOfshort = imageCounts[0] == 0 ? "0" : Integer.toString(imageCounts[0]);
                String numOfLarge = imageCounts[1] == 0 ? "0" : Integer.toString(imageCounts[1]);
                String numOfExtra = imageCounts[2] == 0 ? "0" : Integer.toString(imageCounts[2]);

                // Handle the case of seng an image for which we don't havbe an image.
                String imgPath = "";
                // If the image file no longer exists, the note is sent without an image and the
                // entry is dropped.
                if (results.containsKey("image")) {
                    imgPath = ((ResultEntry) results.get("image")).value;
                    File checkIfStillImage = new File(imgPath);
                    if (!checkIfStillImage.exists()) {
                        imgPath = "";
                        results.remove("image");
                        LogSender.logMessage("sending note edit with existing image (not resending image due to not present in disk)");
                    }
                }

                // Check if we are editing an existing note. In that case we change the UUID and add it to the upload queue along with the edited visual.
                Map packageAsMap;
                String editNoteUUID = callback.getEditNoteUUID();
                // A non-empty edit UUID rebuilds the note under that id and also updates the
                // stored local copy; otherwise a new note package is built.
                if (editNoteUUID != null && !editNoteUUID.isEmpty()) {
                    packageAsMap = AppUtils.buildNoteParamsWithId(imgPath, jsonOut, numOfshort, numOfLarge, numOfExtra, editNoteUUID);
                    // After creating the edited note, we need to change it in the local view.
                    try {
                        InputsStore.editNote(editNoteUUID, new JSONArray((String) packageAsMap.get("note")), LanmeliaApp.appState.dynamicUIManager.getVisualResults());
                    } catch (JSONException e) {
                        LogSender.logMessage("edit note: exception, local editing failed:" + e.toString());
                    }
                } else {
                    packageAsMap = AppUtils.buildNoteParams(imgPath, jsonOut, numOfshort, numOfLarge, numOfExtra);
                }
                // Check if we have selected session and store it on the note for future use.
                String selectedSessionId = callback.getCurrentSessionId();
                String selectedSessionName = callback.getCurrentSessionName();
                // The session is written into the package only when both its id and name are
                // non-empty.
                if (selectedSessionName != null && !selectedSessionName.isEmpty() &&
                        selectedSessionId != null && !selectedSessionId.isEmpty()) {
                    DebugLog.log("resView", "sesname: " + selectedSessionName);
                    packageAsMap.remove("session_id");
                    packageAsMap.put("session_id", selectedSessionId);
                    packageAsMap.remove("sessionName");
                    packageAsMap.put("sessionName", selectedSessionName);
                }

				DebugLog.log("", "NotesStorage added packet contents:" + packageAsMap);
				DebugLog.log("", " queue send note results=" + outputNodes.toString());

                // In the test environment nothing is enqueued or stored, but the reset and the
                // toast still happen.
                if(!LanmeliaApp.getLoginManager().getEnvironment().equalsIgnoreCase("test")) {
                    LanmeliaApp.appState.apiClient.enqueue(packageAsMap);
                    InputsStore.addInput(packageAsMap, LanmeliaApp.appState.dynamicUIManager.getVisualResults(), InputsStore.CATEGORY_NOTES);
                }

                // reset app after sending
                if (sendResetFields != null && !callback.isDismissed())
                    LanmeliaApp.appState.dynamicUIManager.applyViewValues(sendResetFields);
                else
                    LanmeliaApp.appState.dynamicUIManager.clearMainView();

                 AppUtils.showToast(LanmeliaApp.appState.getLocalizedString("addedToQueue", true), Toast.LENGTH_SHORT);
			} else {
				LogSender.logMessage("warning:send button pressed with result keys NOT OK!");
			}
		} else if (v.getTag() == "attach") {
			DebugLog.log("ATTACH", "attach image");
			// If image has already beeen taken just give a warning to the user.
			if (results.containsKey("image"))
				if (this.attachPressed)
					AppUtils.showAppDialog(
						AppUtils.getLocalizedString(R.string.pictureWarningTex),
						AppUtils.getLocalizedString(R.string.pictureWarningTitle),
						context, DynamicUIManager.getActivity(), false, false);
			callback.acceptFreeTextEditor();
			LanmeliaApp.appState.dynamicUIManager.openNote(this);
			this.attachPressed = true;
        } else if (v.getTag() == "resultview_expand") {
			// Enlarge resultview for better readnig.
			// If has already been expanded, go back small;
            if (this.resultText.getHeight() > this.screenSize.y / 8) {
                this.resultText.setMaxHeight(this.screenSize.y / 8);
                this.resultText.setSingleLine(true);
            } else {
                this.resultText.setHeight(this.screenSize.y / 3);
                this.resultText.setSingleLine(false);
            }
		} else if (v.getTag() == "nextview") {
			// Show nextView from DynamicButton tag (id).
			DynamicUIManager.openView(this.nextViewButton, true);
		}
	}
	
	/* removes a result from the results map
	but leaves the other results. */
	public void removeResult(String key) {
		Preconditions.checkArgument(key.isEmpty(), false);
		// Removing an absent key still refreshes the summary and rechecks the buttons.
		results.remove(key);
		refreshVisual();
		updateActionButtons();
	}
	
	/* Sets the keys that must be present before the results
	can be sent. */
	public void setRequiredKeys(String arrayString, int minOptionalKeys, JSONArray optionalKeysArray) {
        this.optionalKeys = optionalKeysArray;
		/* add 1 because by default it always has the path
		key that is always there */
		requiredKeyCount = minOptionalKeys + 1;
		DebugLog.log("", "required keys amount for " + visualResult + " :" + requiredKeyCount);
		requiredKeys = new ArrayList();

		// An empty string leaves no required keys, but the count and optional keys set above still
		// apply.
		if(arrayString.isEmpty()) {
			return;
		}

		JSONArray jsonArr;
		try {
			jsonArr = new JSONArray(arrayString);
			for(int i = 0; i < jsonArr.length(); i++) {
				try {
					// Each element is stored through toString, so numeric keys become strings; an
					// unparsable string leaves the list empty.
					requiredKeys.add(jsonArr.get(i).toString());
				} catch (JSONException jsonException) {
					LogSender.logMessage("setRequiredKeys exception1:" + jsonException.getMessage() + "mVisualResultStr:" + visualResult);
				}
			}
		} catch (JSONException jsonException) {
			LogSender.logMessage("setRequiredKeys exception2:" + jsonException.getMessage() + "mVisualResultStr:" + visualResult + " keys:" + arrayString);
		}
	}

    // Quick and dirty way to put image results in result view view.
    public void setImageResult(String path) {
        // The image entry shows the localized word in parentheses and carries the file path as its
        // value; with no selector it has no group heading.
        String visual = "(" + LanmeliaApp.appState.getLocalizedString("image", false) + ")";
        putResult("image", path, visual, "", null);
    }

    public void setSendResetFields(String fields) {
        // Replaces any earlier list. On a parse failure the list stays empty but not null, so
        // after a send applyViewValues gets an empty list instead of clearMainView running.
        this.sendResetFields = new ArrayList();
        JSONArray jsonArr;
        try {
            jsonArr = new JSONArray(fields);
            for(int i = 0; i < jsonArr.length(); i++) {
                try {
                    this.sendResetFields.add(jsonArr.get(i).toString());
                } catch (JSONException jsonException) {
                    LogSender.logMessage("setSendResetFields exception:" + jsonException.getMessage());
                }
            }
        } catch (JSONException jsonException) {
            LogSender.logMessage("setSendResetFields exception:" + jsonException.getMessage());
        }
    }


}
