/*
 * Builds and drives a menu UI defined by a server-supplied JSON document. The document is stored
 * per username in SharedPreferences and loaded into the static uiStructures, and its
 * "menustructure" array becomes buttons in the activity's top, left and right menu layouts. A
 * button click opens a SelectionView in the main container. Views are cached by button hash, so
 * reopening a button reuses its view, and back navigation pops views off that container. A
 * separate overlay container holds one view for editing an existing note, and results are gathered
 * from whichever container is active, grouped by each view's depth index. init must run first,
 * because it sets the static activity, inflater and containers that the rest of the code reads.
 */
package app.dynamicui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.ResultCallback;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.dynamicui.DynamicButton;
import com.lanmelia.androidapp.dynamicui.SelectionView;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import util.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicUIManager implements View.OnClickListener{

    private final static String logTag = "J0.a";

    /**
     * Customisation values come from the root of uiStructures or from restorePreferences; an empty
     * string means the value is not set.
     */
    public String logoUrl = "", fgColor = "", bgColor = "", textColor = "", customerName = "", uiVersion = "";
    public LogoCache logoCache = new LogoCache();
    private static LayoutInflater layoutInflater;
    private static MainActivity activity;
    /**
     * Parsed structures shared by the static methods; null until loadUiStructures has parsed a
     * stored, non-empty value.
     */
    private static JSONObject uiStructures;
    /**
     * Holds the list built by the most recent createMainButtons run.
     */
    private ArrayList mainMenuButtons = null;

    /**
     * Each entry is a Pair of a button's hashCode and the SelectionView opened for it;
     * initViewCache resets the views and replaces the list.
     */
    private static ArrayList viewCache;  // used currentView-objects
    private static RelativeLayout mainContainer, sideContainer, overlayContainer;
    /**
     * The top view of the main container's stack; its index is the depth used by openView,
     * getResults and getVisualResults.
     */
    private static SelectionView currentView = null;
    /**
     * Non-null only while a view opened by editNote is shown; while it is set, back handling and
     * result gathering use it instead of the main stack.
     */
    private static SelectionView overlayView = null;
    public static Drawable primaryDrawable, secondaryDrawable;


    /**
     * Every value is reset before reading, so a structure that lacks a key does not keep a value
     * from older structures. An exception stops the reading, and any value not yet read stays
     * empty. For example, a "colors" object without "text" leaves fgColor and bgColor set but
     * textColor empty. The theme, logo cache and preferences are then updated from whatever was
     * read.
     */
    private void readUiCustomisation() {

        uiVersion = "";
        customerName = "";
        logoUrl = "";
        fgColor = "";
        bgColor = "";
        textColor = "";

        try{

           // all values are for uistructures root level
           if(!uiStructures.isNull("version"))
               uiVersion = uiStructures.getString("version");

            // The logo URL and customer name are taken only together; if either is missing, both
            // stay empty and the logo cache is cleared below.
            if(!uiStructures.isNull("logoUrl") && !uiStructures.isNull("customername")) {
                logoUrl = uiStructures.getString("logoUrl");
                customerName = uiStructures.getString("customername");
            }

            if(!uiStructures.isNull("colors")) {
              JSONObject colors = uiStructures.getJSONObject("colors");
              // getString throws when a colour key is missing, which ends the try block and leaves
              // the remaining colours empty.
              fgColor = colors.getString("foreground");
              bgColor = colors.getString("background");
              textColor = colors.getString("text");
            }
        } catch(Exception e){
            LogSender.logMessage("readUICustomisationValues exception:" +e.toString());
        }

        applyTheme();
        DebugLog.log("","uicustom: version:" +uiVersion+" logoUrl:"+ logoUrl +" customer:"+ customerName  +" fgColor:"+ fgColor +" bgColor:"+ bgColor +" textColor:"+ textColor );

        // With both values present, the logo is downloaded only when no cached file exists for
        // this customer name; otherwise every cached logo is deleted.
        if(!customerName.isEmpty() && !logoUrl.isEmpty()) {

            // already cached?
           if(LogoCache.getLogoUri(customerName) == null)
                logoCache.loadLogo(logoUrl , customerName, null, Bitmap.CompressFormat.PNG);
        }
        else
            logoCache.clearLogos();

        savePreferences(); // called for new uistructures only, so this is a decent place for saving

    }


    /**
     * The result always holds "dynUiId", which is empty when nothing resolves, and holds
     * "noteSelections" only when one selection was found. "noteLogical" is JSON text holding an
     * array, and only a one-element array resolves. For example, a path "a/b/c" gives the id "c",
     * and a path without "/" gives the whole path.
     */
    static public Hashtable resolveNoteIds(JSONObject dynNote){

        Hashtable res = new Hashtable();
        JSONObject noteSelections = null;
        JSONArray dynUiIds;
        String dynUiId = "";

        if(dynNote != null){
            try{
                if(dynNote.has("noteLogical")){

                    // The value is stored as a string, so it is parsed again into an array here.
                    dynUiIds = new JSONArray(dynNote.getString("noteLogical"));

                    if(dynUiIds.length() == 1){  // only a single selection is handled
                        noteSelections = dynUiIds.getJSONObject(0);
                        String[] parts = noteSelections.getString("path").split("/");

                        // the last element is uiId
                        dynUiId = parts[parts.length -1];
                    }
                }
                else
                    dynNote.has("logical");

            } catch(JSONException e){
                LogSender.logMessage("resolveDynUiId JSONException, e:"+e.toString());
            }

        }

        // dynUiId is never null here, which Hashtable requires; noteSelections is added only when
        // set for the same reason.
        res.put("dynUiId", dynUiId);
        if(noteSelections != null)
            res.put("noteSelections", noteSelections);

        return res;
    }


    /**
     * Returns null when no id resolves or no selection with that id exists. Any exception from the
     * lookup, including one caused by uiStructures not being loaded yet, is logged and also gives
     * null.
     */
    static public JSONObject resolveNoteView(JSONObject dynNote){
        String dynUiId;
        JSONObject selectionObj = null;

        try{
            dynUiId = (String) resolveNoteIds(dynNote).get("dynUiId");

            if(!dynUiId.isEmpty())
                selectionObj = getSelectionContent(dynUiId);

        } catch(Exception e){
            LogSender.logMessage("resolveNoteDynUiView generic exception, e:"+e.toString());
        }

        return selectionObj;
    }


    /**
     * An empty string is ignored, so the stored structures stay in place. The key is the username
     * followed by "_uistructures" in the "DynamicUIStorage" file, so each user keeps separate
     * structures. commit writes synchronously before the reload below parses the new value into
     * uiStructures.
     */
    static private void saveUiStructures(String freshUiStructures){

        if(freshUiStructures.isEmpty())
            return;

        String key, uniqueUserId, username;

        username = (LanmeliaApp.getLoginManager()).getUsername();

        SharedPreferences settings = LanmeliaApp.getAppContext().getSharedPreferences("DynamicUIStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        uniqueUserId = username;

        key = uniqueUserId  +"_uistructures";
        editor.putString(key, freshUiStructures);
        editor.commit();

        LogSender.logMessage("Saved UI structures.");

        loadUiStructures(); // re-load to take into effect..
    }


    /**
     * The customisation values go into the "DynamicUIManager" file under fixed keys, not per user;
     * restorePreferences reads the same keys back.
     */
    private void savePreferences(){
        SharedPreferences settings = LanmeliaApp.getAppContext().getSharedPreferences("DynamicUIManager", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("logoUrl", logoUrl);
        editor.putString("fgColor", fgColor);
        editor.putString("bgColor", bgColor);
        editor.putString("textColor", textColor);
        editor.putString("customerName", customerName);
        editor.putString("uiVersion", uiVersion);

        editor.commit();
    }

    /**
     * Stored values are restored in memory and the colors to the button theme; logos are not
     * loaded here.
     */
    public void restorePreferences(Context context){
        // The "" defaults match the reset state used by readUiCustomisation, so a fresh install
        // behaves like structures without customisation.
        SharedPreferences settings = context.getSharedPreferences("DynamicUIManager", Context.MODE_PRIVATE);
        logoUrl = settings.getString("logoUrl","");
        fgColor = settings.getString("fgColor","");
        bgColor = settings.getString("bgColor","");
        textColor = settings.getString("textColor","");
        customerName = settings.getString("customerName","");
        uiVersion = settings.getString("uiVersion","");
        applyTheme();
    }

    // the button theme follows the customisation colors: foreground for buttons, background when pressed
    private void applyTheme(){
        LanmeliaApp.appState.theme.buttonColor = fgColor;
        LanmeliaApp.appState.theme.pressedButtonColor = bgColor;
        LanmeliaApp.appState.theme.textColor = textColor;
    }


    /**
     * Returns false before init has looked up the main container.
     */
    public static boolean hasMainViews() {

        if (mainContainer == null)
            return false;

        return (mainContainer.getChildCount() > 0);
    }

    /**
     * Order matters: the structures are saved and reloaded before customisation is read and
     * buttons are rebuilt, because both read the static uiStructures. A status other than
     * "success" changes nothing.
     */
    private void handleUiResponse(String jsonResp){

        try {
            JSONObject json = new JSONObject(jsonResp);

            // getString throws when "status" is missing, and the catch below only logs it.
            String status = json.getString("status");

            if (status.equals("success")) {
                LogSender.logMessage("UI fetch success.");

                // "data" carries the structures as JSON text; saveUiStructures also reloads them
                // into uiStructures before the next steps read it.
                saveUiStructures(json.getString("data"));

                // re-read since UI update may have brought changes; the theme colours first, so the new buttons wear them
                readUiCustomisation();

                createMainButtons();
            }

        } catch (JSONException e) {
            LogSender.logMessage("UI fetch error:" + e.getMessage());
        }
    }

    /**
     * The language of the structures is taken from the first menustructure entry's "lang" and
     * compared with the current language code. On a mismatch, the UI is fetched again when no
     * figures exist yet; otherwise the figure data is reloaded.
     */
    private void refreshOnLanguageChange() {
        if (uiStructures == null)
            return;

        String langOld = "";

        if(!uiStructures.isNull("menustructure")){
            try {

                // If this lookup fails, langOld stays "", which differs from any non-empty
                // language code, so a refresh follows.
                langOld = uiStructures.getJSONArray("menustructure").getJSONObject(0).getString("lang");

            } catch (JSONException e) {}

            if( langOld.equals(AppUtils.getLanguageCode()))
                return;

            if(activity.mapManager.getFigures() == null) { // no figures fetched yet, update UI and exit

                fetchUi(); // update as soon as possible.
                LogSender.logMessage("refreshing dynamicUI due to lang change, lang before:"+langOld+", now:"+AppUtils.getLanguageCode());

            } else { // parcel mode app..

                if (activity.mapManager != null) {

                    activity.mapManager.reloadFigureData(); // figures are reloaded due to changed texts.
                    LogSender.logMessage("refreshing dynamicUI due to lang change (with parcel), lang before:"+langOld+", now:"+AppUtils.getLanguageCode());
                }

            }// else parcel mode app..
        }
    }

    /**
     * Returns true when an overlay was closed, which lets callers treat a back press or a clear as
     * handled by that step alone.
     */
    private static boolean closeOverlay(){

        if(overlayView != null){
            overlayView.hide();
            overlayContainer.removeAllViews();
            // The Z value moves the overlay back behind other content, undoing the 1000 set by
            // editNote.
            overlayContainer.setZ(-1000);
            overlayContainer.setVisibility(View.GONE);

            overlayView = null;

            return true;
        }

        return false;
    }


    /**
     * Steps run in order: an open overlay is closed first. If showConfirmation is set and the
     * current view shows its send button, a dialog is shown and false is returned without popping
     * anything. Otherwise the top view is popped. The dialog's Yes button calls handleBack(false),
     * which skips the dialog and pops.
     */
    public static boolean handleBack(boolean showConfirmation){

        if(closeOverlay())
            return true;

        if(showConfirmation && currentView.getSendButtonVisibility()) {
            final String notUndoneInfoStr = AppUtils.getLocalizedString(R.string.ch_goBackInfoDetail);
            final String titleText = AppUtils.getLocalizedString(R.string.ch_goBackInfoTitle);

            final Dialog dialog = new Dialog(currentView.getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.generaldialog);

            ((TextView) dialog.findViewById(R.id.textViewDialogTitle)).setText(titleText);

            dialog.setCancelable(true);

            // explanation/notice text
            TextView text = (TextView) dialog.findViewById(R.id.textViewDialogGeneralInfo);
            text.setMovementMethod(LinkMovementMethod.getInstance());
            text.setText(notUndoneInfoStr);

            // yes. proceed with naving back?
            Button dialogBtnYes = (Button) dialog.findViewById(R.id.btnDlgYes);
            dialogBtnYes.setVisibility(View.VISIBLE);
            dialogBtnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    handleBack(false); // ..and now really DO the going back
                }
            });

            // cancel action (back, NOT go).
            Button dialogBtnNo = (Button) dialog.findViewById(R.id.btnDlgNo);
            dialogBtnNo.setVisibility(View.VISIBLE);
            dialogBtnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();


          return false;
        }

        // The current view is hidden and taken out of the container; it stays in viewCache, so
        // openView can show it again.
        currentView.hide();
        mainContainer.removeView(currentView);


        // The last child is the view added most recently, so it becomes the current view again.
        if(mainContainer.getChildCount() > 0) {
            final int childindex = mainContainer.getChildCount() - 1;
            currentView = (SelectionView) mainContainer.getChildAt(childindex);
        }
        else{
            mainContainer.setVisibility(View.INVISIBLE); // mainview becomes empty
        }

        return true;
    }


    /**
     * The output is a new map, so res1 is not changed by the puts; for keys other than "path", a
     * value from res2 replaces one under the same key. Values are cast to String, so a non-string
     * value throws ClassCastException.
     */
    private HashMap mergeResults(HashMap res1, HashMap res2){
        HashMap output = new HashMap(res1);

        for(Iterator iterator = res2.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();

            if(key == "path")  // path should be combined
            {
                if(output.containsKey("path")){
                    output.put("path", (String) output.get("path") + "/"+ (String) res2.get("path") ); // combine path with "/" divider
                }
            }
            else{  // not path... --> normal add/replace java map
                output.put(key, (String) res2.get(key) );
            }

        }

        return output;
    }


    /**
     * Does nothing without loaded structures. Otherwise all three menu layouts are emptied, and
     * one DynamicButton is made for each menustructure entry, placed by "layout_position" with
     * "top" as the default. A button with any other position is created and listed but added to no
     * layout.
     */
    private void createMainButtons(){

        if (uiStructures == null)
            return;

        LinearLayout topContainer = (LinearLayout) activity.findViewById(R.id.topMenuLayout);
        LinearLayout leftContainer = (LinearLayout) activity.findViewById(R.id.leftMenuLayout);
        LinearLayout rightContainer = (LinearLayout) activity.findViewById(R.id.rightMenuLayout);

        topContainer.removeAllViews();
        leftContainer.removeAllViews();
        rightContainer.removeAllViews();

        ArrayList<DynamicButton> createdButtons = new ArrayList<DynamicButton>();

        // fetch top items from uistructures
        try {

            // getString on an array value returns its JSON text, which is parsed here into a new
            // array.
            JSONArray menu = new JSONArray(uiStructures.getString("menustructure"));

            for (int i = 0; i < menu.length(); ++i) {

                JSONObject selection = (JSONObject) menu.get(i);

                String layoutPosition = "top";

                if (!selection.isNull("layout_position")) {
                    layoutPosition = selection.getString("layout_position");
                }

                DynamicButton btn = new DynamicButton(LanmeliaApp.getAppContext(), selection);
                createdButtons.add(btn);
                btn.setOnClickListener(this);

                if (layoutPosition.equals("top"))
                    topContainer.addView(btn);
                else if (layoutPosition.equals("left")) {

                    // Side buttons get a seventh of the screen width; on a 1080-pixel-wide screen
                    // that is 154 pixels after integer division.
                    btn.setWidth(AppUtils.getScreenSize().x / 7); // roughly

                    leftContainer.addView(btn);
                }
                else if (layoutPosition.equals("right"))
                {
                    rightContainer.addView(btn);

                    btn.setWidth(AppUtils.getScreenSize().x / 7); // roughly
                }

            }

        } catch (JSONException e) {
            LogSender.logMessage("createMainLevelButtons exception:" + e.getMessage());
        }

        // After a JSON error, the buttons created before it stay in their layouts and in this
        // list.
        mainMenuButtons = createdButtons;
    }


    /**
     * Depth-first search in document order. An entry is tested before its children, so with
     * duplicate ids the first one met wins. A JSON error in one entry is logged, and the search
     * goes on with the next sibling.
     */
    private static JSONObject findSelectionById(String selection_id, JSONArray selections){
        JSONObject result = null;

        for (int i = 0; i < selections.length(); ++i) {

            try {
               JSONObject selection = (JSONObject)selections.get(i);

                if(!selection.isNull("id") &&  selection.getString("id").toString().equals(selection_id))
                   return selection;

                if(selection.isNull("selections"))
                    continue;

                // recurse deeper
                JSONArray childSelections = selection.getJSONArray("selections");
                result = findSelectionById(selection_id,childSelections);
                if(result != null)
                    return result;  // found from children

            } catch (JSONException e) {
                LogSender.logMessage("doFindSelectionViewContent error, exc:"+e.toString());
            }

         }

        return result; // null, if reach here .. nothing found

    }


    /**
     * Posts the username, language code and app version to the server URL followed by "getui/". A
     * successful response goes through handleUiResponse. WebUtils.stopGetUI is called after both
     * success and failure.
     */
    private void fetchUi() {

        DebugLog.log(logTag, "fetchUI()");

        Preconditions.checkArgument(!(LanmeliaApp.getLoginManager()).getUsername().isEmpty(), true);
        Preconditions.checkArgument(!(LanmeliaApp.getLoginManager()).getServerUrl().isEmpty(), true);

        ArrayList params = new ArrayList();

        params.add(new Pair<String, String>("username", (LanmeliaApp.getLoginManager()).getUsername()));
        params.add(new Pair<String, String>("lang", AppUtils.getLanguageCode()));
        params.add(new Pair<String, String>("appVersion", LanmeliaApp.appState.appVersion));

        WebUtils.postCommonRequest((LanmeliaApp.getLoginManager()).getServerUrl() +"getui/", params, new RequestCallback(){

            @Override
            public void onFailure(String errMsg) {
                LogSender.logMessage("fetchUI error:" + errMsg);
                WebUtils.stopGetUI();
            }

            @Override
            public void onSuccess(String resp) {
                handleUiResponse(resp);

                WebUtils.stopGetUI();
            }
        });
    }


    public static LayoutInflater getLayoutInflater(){
        return layoutInflater;
    }

    public static MainActivity getActivity(){
        return activity;
    }

    /**
     * Returns null when no entry has this id or when "menustructure" is missing or not an array.
     */
    public static JSONObject getSelectionContent(String selectionId){

        JSONObject selectionContents = null;

        try {
            JSONArray menu = uiStructures.getJSONArray("menustructure");
            selectionContents = findSelectionById(selectionId, menu);  // uistructure "id" --> selectionContents
        } catch (JSONException e) {
            LogSender.logMessage("getSelectionViewContent exception:"+e.toString());
        }

        return selectionContents;
    }

    /**
     * Resets every cached SelectionView and starts an empty list. init and updateUiStructures call
     * it so that views built from older structures are not reused.
     */
    private void initViewCache(){

        if(viewCache != null){

            // remove/reset existing data..
            for (Iterator iterator = viewCache.iterator(); iterator.hasNext(); ) {

                Pair pair = (Pair)iterator.next();

                DebugLog.log("","view cache init removing existing view... ");

                ((SelectionView)pair.second).reset(); // .second is SelectionView

            }

            viewCache.clear();
            viewCache = null;
        }

        viewCache = new ArrayList();
        DebugLog.log("","view cache init done");
    }


    /**
     * Reads the structures stored for the current username. Empty or unparsable text leaves
     * uiStructures as it was, either null or the previously loaded value.
     */
    private static void loadUiStructures(){ // load

        String key, uiStructuresStore, uniqueUserId, username;

        username = (LanmeliaApp.getLoginManager()).getUsername();

        SharedPreferences settings = LanmeliaApp.getAppContext().getSharedPreferences("DynamicUIStorage", Context.MODE_PRIVATE);

        uniqueUserId = username;

        key = uniqueUserId + "_uistructures";
        uiStructuresStore = settings.getString(key, "");

        if (!uiStructuresStore.isEmpty()) {

            try {
                uiStructures = new JSONObject(uiStructuresStore);
            } catch (JSONException e) {
                LogSender.logMessage("DynamicUIManager load() failed:" + e.getMessage());
            }
        }

    }


    /**
     * Returns "" when no structures are loaded, the key is absent, or it cannot be read as a
     * string.
     */
    public static String getCodeset() {
        String codesetStr = "";

        if (uiStructures != null) {

            if (!uiStructures.isNull("codeset")) {

                try {

                    codesetStr = uiStructures.getString("codeset");

                } catch (JSONException e) {

                }
            }
        }

        return codesetStr;
    }



    public static boolean hasOverlay() {

        if (overlayContainer == null)
            return false;

        return (overlayContainer.getChildCount() > 0);
    }


    /**
     * The view's depth index is the current view's index, or 0 when there is none, plus one when
     * replace is true; for example, a current index of 2 with replace gives 3. The cache is
     * searched by the button's hashCode. A cached view keeps the index it was built with and is
     * moved to the top of the container by removing it and adding it again. Otherwise a new
     * SelectionView is opened, added and cached.
     */
    static public void openView(final DynamicButton selectedButton, boolean replace) {

        DebugLog.log("","cache openNewView:"+selectedButton.hashCode() + " hashViewCache count:"+viewCache.size());

        mainContainer.setVisibility(View.VISIBLE);
        int index = 0;

        if (currentView != null)
            index = currentView.getIndex();

        if(replace)
            ++index;

        boolean found = false;

        // search all existing views
        for (Iterator iterator = viewCache.iterator(); iterator.hasNext();) {

            Pair pair = (Pair) iterator.next();

            DebugLog.log("","cache try hash:"+selectedButton.hashCode());

            if ((int) pair.first == selectedButton.hashCode() )  // .first is identifier layout
             {

                if ((View)pair.second != null)
                    mainContainer.removeView((View)pair.second);  // remove from view, if already there

                mainContainer.addView((View)pair.second);
                currentView = (SelectionView) pair.second;
                currentView.show();
                found = true;

                DebugLog.log("","cached view FOUND hash:"+selectedButton.hashCode());
            }

        } // all view cache ends

        if (found == false) {

            Pair selectionViewObjectContainer;
            SelectionView selectionView = new SelectionView(activity, index);

            // "null" is parent view(original calling view) reference for possible future data update.
            selectionView.open(activity, selectedButton, null);

            mainContainer.addView(selectionView);

            selectionViewObjectContainer = new Pair(selectedButton.hashCode(), selectionView);

            viewCache.add(selectionViewObjectContainer);

            currentView = selectionView;

            DebugLog.log("","NO cached view FOUND hash(construct new):"+selectedButton.hashCode());
        }
    }


    /**
     * Only the main stack's current view receives the values, even while an overlay is open.
     */
    public void applyViewValues(ArrayList values)  {

        if(currentView == null)  // should not occur
            return;

        currentView.resetKeys(values);
    }



    /**
     * The camera opens through the activity, passing the app state's volume-down camera setting
     * and the callback to run when it finishes.
     */
    public void openNote(ResultCallback finishCallback){

       activity.openCamera(true, finishCallback, LanmeliaApp.appState.isVolumeDownCamEnabled());
    }


    /**
     * While an overlay is open, only the overlay is closed, and the main stack is kept.
     */
    public void clearMainView(){
        if(closeOverlay())
            return;

        mainContainer.removeAllViews();
        mainContainer.setVisibility(View.INVISIBLE);
        currentView = null; // a new root view starts again at depth 0
    }



    /**
     * The overlay container is made visible and raised to Z 1000, above the main views. A new view
     * at index 0 is opened from the note's selection with the given attributes. The uuid is put
     * into the caller's attributes object before the open, so the view receives it. A
     * JSONException from that put is logged, and the overlay then stays visible and empty.
     */
    public void editNote(String dynUiId, JSONObject attributes,
                         String uuid, JSONObject dynUiNote){

        try {
            overlayContainer.setVisibility(View.VISIBLE);
            overlayContainer.setZ(1000);


            int index = 0;
            SelectionView selectionView = new SelectionView(activity, index);
            selectionView.dismiss();

            // initialize with goal selection.
            DynamicButton initialSelection = new DynamicButton(activity, dynUiNote);

            attributes.put("uuid", uuid);

            // assigns it into layout with the shown attributes
            selectionView.open(activity, initialSelection, attributes);

            overlayView = selectionView;

            overlayContainer.addView(selectionView);

        } catch(JSONException e){
            LogSender.logMessage("editNote, json exc:" + e.toString());
        }

    }


    // overlay view takes precedence over the current main view
    SelectionView getActiveView() {

        if (overlayView != null)
            return overlayView;
        else
            return currentView;
    }

    @Override
    public void onClick(View v) {
        // Only DynamicButtons are registered with this listener, by createMainButtons, so the cast
        // holds for clicks routed here.
        openView((DynamicButton) v, false);
    }


    /**
     * For each depth from 0 up to the active view's index, the result maps of all views at that
     * depth in the active container are merged in child order into one JSONObject. A depth with no
     * views adds nothing, so the list can be shorter than the depth count. For example, views at
     * depths 0, 1 and 1 with an active index of 1 give two objects, the second merged from both
     * depth-1 views.
     */
    public ArrayList getResults() {

        SelectionView rootView = getActiveView();
        ViewGroup activeContainer = getActiveContainer();

        HashMap mergedResults = null;
        ArrayList<JSONObject> returnedResults = new ArrayList<JSONObject>();

        for (int viewidx = 0; viewidx <= rootView.getIndex(); ++viewidx) {

            // no results objects yet or resetting them after new (potentially new type..) view..
            mergedResults = null;

            for (int i = 0, count = activeContainer.getChildCount(); i < count; ++i) {

                SelectionView curview = (SelectionView)activeContainer.getChildAt(i);

                int curViewIdx = curview.getIndex();

                // i.e. this sub-view is actually higher in attribute chain..
                if (curViewIdx != viewidx)
                    continue;

                HashMap res1 = curview.getResultView().getResultsForSending();

                if(mergedResults == null)
                    mergedResults = res1;
                else
                 mergedResults = mergeResults(mergedResults, res1);
              } // child views go thru..ends

            if(mergedResults != null) // this has been set based on added results
              returnedResults.add(new JSONObject(mergedResults));

        } // rootviews (index) through..ends


        DebugLog.log("","results getResults():"+returnedResults.toString());

        return returnedResults;

    }


     /**
      * Pairs with getActiveView, so results are gathered from the container holding the active
      * view.
      */
     RelativeLayout getActiveContainer() {

        if (overlayView != null)
            return overlayContainer;
        else
            return mainContainer;

    }


    /**
     * Same depth walk as getResults: views at one depth are joined with "/", and depths are
     * separated by newlines. An empty depth still adds a newline after earlier text.
     */
    public String getVisualResults() {

        SelectionView rootView = getActiveView();
        ViewGroup activeContainer = getActiveContainer();

        String resultMsg = "";

        for (int viewidx = 0; viewidx <= rootView.getIndex(); ++viewidx) {

            // For example, one view at depth 0 showing "A" and two at depth 1 showing "B" and "C"
            // give "A\nB/C".
            if(!resultMsg.isEmpty())
                resultMsg += "\n";

            String viewlevelfinalstr = "";

            for (int i = 0, count = activeContainer.getChildCount(); i < count; ++i) {

                SelectionView curview = (SelectionView)activeContainer.getChildAt(i);

                int curViewIdx = curview.getIndex();

                if (curViewIdx != viewidx) // i.e. this sub-view is actually higher in attribute chain..
                    continue;

                String progressiveStr = curview.getResultView().getVisualResult();

                if(!viewlevelfinalstr.isEmpty())
                    viewlevelfinalstr += "/" + progressiveStr;
                else
                 viewlevelfinalstr = progressiveStr;

            }

            resultMsg += viewlevelfinalstr;
        }

        DebugLog.log("","results getVisualResults():"+resultMsg);

        return resultMsg;
    }


    //  stage menu navigation, handling selection
    public boolean handleBackPressed() {
       return
        handleBack(true);

    }

    // ============ inits, loaders -section =====
    public DynamicUIManager(){

    }


    /**
     * The activity, inflater, drawables, view cache and containers are set up before any
     * structures are used. Stored structures are always loaded. A fetch starts only when the map
     * manager reports that no latest parcel was loaded. Buttons are then built from the stored
     * structures; a fetched response rebuilds them later through handleUiResponse.
     */
    public void init( Activity parentActiv){
        activity = (MainActivity)parentActiv;
        layoutInflater = (LayoutInflater) LanmeliaApp.getAppContext().getSystemService(LanmeliaApp.getAppContext().LAYOUT_INFLATER_SERVICE);

        primaryDrawable = LanmeliaApp.getAppContext().getResources().getDrawable(R.drawable.button_rounded);
        secondaryDrawable = LanmeliaApp.getAppContext().getResources().getDrawable(R.drawable.button_rounded_secondary);

        initViewCache();

        mainContainer = (RelativeLayout) activity.findViewById(R.id.mainContainerRLayout);

        overlayContainer = (RelativeLayout) activity.findViewById(R.id.overlayContainerRLayout);

        sideContainer = (RelativeLayout) activity.findViewById(R.id.layoutSideBar);

        if(activity.mapManager.loadLatestParcel())
          loadUiStructures();
        else{
          loadUiStructures();
          fetchUi(); // entry to start fetching ui.
        }

        createMainButtons();

        // The language check runs last because it reads uiStructures and may start a fetch itself.
        refreshOnLanguageChange();
    }


    /**
     * saveUiStructures already reloads for non-empty input, and the second load also covers empty
     * input by re-reading what is stored. Customisation values are not read again here, only the
     * view cache and the buttons are rebuilt.
     */
    public void updateUiStructures(String ui) {
        saveUiStructures(ui);

        loadUiStructures();

        initViewCache();

        createMainButtons();
    }

}
