/*
 * Static helpers used across the app. They classify a captured sample from its pitch and roll into
 * a numeric sample type, map those type ids to names and drawable icons, and build the string
 * parameter maps sent with samples and notes, reading the shared LanmeliaApp.appState and the
 * login manager. They also show the app's message, choice and purchase dialogs, check and request
 * runtime permissions, and read screen, battery, locale and clock values. A few static fields hold
 * state for the whole process: cached screen metrics, a one-time flag for the startup message, and
 * a pending message that setPendingMessage stores and showPendingDialogDelayed later shows and
 * clears. The map from buildSampleParams carries yaw, pitch and roll as strings, and
 * getSampleTypeName parses them back to classify the sample.
 */
package com.lanmelia.androidapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import util.Preconditions;
import com.lanmelia.androidapp.login.WebActivity;
import com.lanmelia.androidapp.networking.LogSender;
import compass.OrientationSensor;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static and is called
 * through the class name.
 */
abstract public class AppUtils {

    /**
     * Returns a new random UUID in its standard 36-character text form. buildNoteParams uses it as
     * the default note_id.
     */
    public static String newUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Puts a fresh random UUID between the two parts, e.g. pre "img_" and post ".jpg" give "img_"
     * + uuid + ".jpg"; each call yields a different string.
     */
    public static String wrapWithUuid(String pre, String post) {
        return pre + UUID.randomUUID().toString() + post;
    }

    /**
     * Joins the server prefix and the username into a relative path. An empty prefix gives just
     * the username. A prefix of five characters or fewer gets a "/" separator, so "abc" gives
     * "abc/user". A longer prefix is cut to its first five characters and followed by "../", so
     * "abcdefgh" gives "abcde../user".
     */
    public static String getUserPathPrefix() {
        String folder = LanmeliaApp.getLoginManager().getServerPrefix();
        String username = LanmeliaApp.getLoginManager().getUsername();
        if (!folder.isEmpty()) {
            if (folder.length() > 5) {
                folder = folder.substring(0, 5);
                folder += "../";
            }
            else {
                folder += "/";
            }
        }
        return folder + username;
    }

    /**
     * Looks up the login item at path links/<linkname> and reads its "fi" entry when the device
     * locale's country is FI in any letter case, otherwise its "default" entry. Any failure is
     * logged and returns "", including a missing key or a null node, which the generic catch
     * handles. Callers must therefore accept an empty URL.
     */
    public static String getWebLink(String linkname) {
        String url = "";
        try {
            List<String> path = Arrays.asList("links", linkname);
            JSONObject node = LanmeliaApp.appState.getLoginItem(path);
            if (getCountryCode().equalsIgnoreCase("fi")) {
                url = node.getString("fi");
            } else {
                url = node.getString("default");
            }
        }
        catch (JSONException e) {
            DebugLog.log("getWebLink", "getWebLink error (JSONException) key:" + linkname);
        }
        catch (Exception e) {
            DebugLog.log("getWebLink", "getWebLink error Exception key:" + linkname+" exc:"+e.toString());
        }
        return url;
    }

    public static void hideKeyboard(EditText editText) {
        // Uses the application context instead of the activity; only the edit text's window token
        // matters for the hide call, and flag 0 requests no special hide behaviour.
        InputMethodManager imm = (InputMethodManager) LanmeliaApp.getAppContext().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    // Sample type ids and their names
    private static final Map sampleTypeNames = new HashMap() {{
        // Keys are autoboxed Integers, so lookups must pass an int or an Integer; a Long key would
        // never match. Ids 8 and 9 have icons in getSampleTypeIcon but no name here, so they map
        // to null.
        put(1, "basal");
        put(2, "width");
        put(3, "height");
        put(4, "areamarker");
        put(5, "canopy");
        put(6, "invalid");
        put(7, "logstack");
        put(11, "stump");
    }};

    /**
     * Reverse of sampleTypeNames, from name to id. Both tables must be edited together when a type
     * is added, or a name-to-id-to-name round trip breaks.
     */
    private static final Map sampleTypeIds = new HashMap() {{
        put("basal", 1);
        put("width", 2);
        put("height", 3);
        put("areamarker", 4);
        put("canopy", 5);
        put("invalid", 6);
        put("logstack", 7);
        put("stump", 11);
    }};

    /**
     * Returns the id for a known name, e.g. "stump" gives 11, and -1 for any unknown name,
     * including null, because no null key is ever stored.
     */
    public static Integer getSampleTypeId(String sampleType) {
        if (sampleTypeIds.containsKey(sampleType)) {
            return (Integer)sampleTypeIds.get(sampleType);
        }
        else {
            return -1;
        }
    }

    /**
     * Picks the map icon for a sample type id. Any id not listed, including 6 (invalid), keeps the
     * default marker. Canopy (5) and stump (11) share the same drawable, and height and width
     * share one as well.
     */
    public static int getSampleTypeIcon(int sampleType) {
        int icon = R.drawable.iconmarkerdefault;  // default marker
        if (sampleType == 5) {  // canopy
            icon = R.drawable.iconmarkermap;
        }
        else if (sampleType == 1) {  // basal
            icon = R.drawable.iconmarkersingle;
        }
        else if (sampleType == 4) {  // area marker
            icon = R.drawable.iconmarker;
        }
        else if (sampleType == 3 || sampleType == 2) {  // height or width
            icon = R.drawable.ic_trackheight;
        }
        else if (sampleType == 8) {
            icon = R.drawable.iconmaps;
        }
        else if (sampleType == 9) {
            icon = R.drawable.iconmapmessage;
        }
        else if (sampleType == 7) {  // log stack
            icon = R.drawable.ic_logstack;
        }
        else if (sampleType == 11) {  // stump
            icon = R.drawable.iconmarkermap;
        }
        return icon;
    }

    public static boolean hasLocationPermissions(Activity activity) {
        // Both fine and coarse location must be granted. The coarse check runs only when fine
        // passed, so a denied fine permission logs a single warning.
        boolean hasPermission = true;
        if (!hasPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            hasPermission = false;
        }

        if (hasPermission && !hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            hasPermission = false;
        }

        return hasPermission;
    }

    /**
     * Returns whether the permission is granted. Each denied check also sends a warning log line
     * naming the permission, so calling this often produces repeated log messages.
     */
    public static boolean hasPermission(Activity activity, String permission) {
        boolean hasPermission = true;
        if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            LogSender.logMessage("WARNING:permission not granted:"+permission);
        }

        return hasPermission;
    }

    /**
     * Copies each element as a string into a list sized to the array length. If reading an element
     * throws, the loop stops and the list keeps only the elements read before the failure; the
     * error is logged and not rethrown.
     */
    public static ArrayList jsonArrayToList(JSONArray jsonArray) {
        ArrayList itemlist = new ArrayList<String>(jsonArray.length());
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                itemlist.add(jsonArray.getString(i));
            }
        }
        catch (JSONException e) {
            LogSender.logMessage("jsonArrayToList exception:"+e.getMessage());
        }
        return itemlist;
    }

    /**
     * The resource's entry name, e.g. "startupMessageTitle" for R.string.startupMessageTitle, is
     * used as the key into the server-provided strings, but only once mobileStrings has been
     * loaded. If the lookup gives an empty string, the "(locstring)" placeholder, or the key
     * itself, the string bundled in the app resources is returned instead.
     */
    public static String getLocalizedString(int resId) {
        String locKey = "";
        String localizedStr = "(locstring)";
        if (LanmeliaApp.appState.mobileStrings != null) {
            locKey = LanmeliaApp.getAppContext().getResources().getResourceEntryName(resId);
            localizedStr = LanmeliaApp.appState.getLocalizedString(locKey, true);
        }

        if (localizedStr.isEmpty() || localizedStr.equals("(locstring)") || localizedStr.equals(locKey)) {
            return LanmeliaApp.getAppContext().getResources().getString(resId);
        }

        return localizedStr;
    }

    public static String getMemoryInfo() {
       // Divisor for byte-to-megabyte conversion; integer division truncates, so 157,286,400 used
       // bytes report as 150.
       long mb = (1024*1024);
        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory());
        return "used(MB):" + (used/mb) +" maxHeap(MB):"+(rt.maxMemory()/mb);
    }

    /**
     * Parses the pattern yyyy-MM-dd'T'HH:mm:ss'Z' with the default locale and time zone; the Z is
     * a literal and not a zone offset. On any failure, including null input, it returns the
     * current time, because resultDate starts as new Date().
     */
    static Date parseIsoTimestamp(String timeStampString) {
        Date resultDate = new Date();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            resultDate = sdf.parse(timeStampString);
        }
        catch (Exception e) {
        }
        return resultDate;
    }

    /**
     * Request code 1 identifies this request when the activity receives the permission result
     * callback; the system shows prompts only for permissions not yet granted.
     */
    public static void requestRequiredPermissions(Activity activity) {
        activity.requestPermissions(getRequiredPermissions(), 1);
    }

    private static String[] getRequiredPermissions() {
        return new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION
        };
    }

    /**
     * Expects a map shaped like the one from buildSampleParams. Without a sampleIdentifier entry
     * it returns "". Otherwise the yaw, pitch and roll strings are parsed and classified. A
     * missing or non-numeric angle throws inside the try and gives "invalid". An id with no entry
     * in sampleTypeNames gives null.
     */
    public static String getSampleTypeName(Map params) {
        if (!params.containsKey("sampleIdentifier")) {
            return "";
        }
        try {
            int sampleType = classifySampleType(Double.parseDouble((String) params.get("yaw")),
                    Double.parseDouble((String) params.get("pitch")),
                    Double.parseDouble((String) params.get("roll")));
            return (String) sampleTypeNames.get(sampleType);
        }
        catch (Exception e) {
            return "invalid";
        }
    }

    /**
     * Returns the default locale's language code, such as "fi" or "en".
     */
    public static String getLanguageCode() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    public static String getCountryCode() {
        Locale locale = Locale.getDefault();
        // The country part can be an empty string for a locale without a region, in which case
        // getWebLink falls back to the default link.
        return locale.getCountry();  // ISO 3166 2-letter country code in uppercase such as "FI", "US".
    }

    /*
        This returns value based on Diagonal dimension and either screen height or width
        which one is bigger.
    */
    private static double screenRatio = -1.0f;
    /**
     * Computed once, on the first call, as the longer screen side in pixels divided by the
     * diagonal in inches. For example, 2340 px / 6.443 in is about 363. The negative sentinel
     * marks it as not yet computed, and the cached value is then kept for the life of the process.
     */
    public static  double getScreenRatio() {
        if (screenRatio < 0.0f) {
            screenRatio = Math.max(getScreenSize().x, getScreenSize().y) / getScreenDiagonal();
        }
        return screenRatio;
    }

    /**
     * Diagonal in inches, cached after the first computation; -1 means it has not been computed
     * yet.
     */
    private static double screenDiagonal = -1.0f;
    /**
     * Converts each side from pixels to inches with the per-axis dpi, then applies Pythagoras. For
     * example, 1080 px at 400 dpi is 2.7 in and 2340 px at 400 dpi is 5.85 in, so the diagonal is
     * sqrt(7.29 + 34.2225), about 6.443 in.
     */
    public static double getScreenDiagonal() {
        if (screenDiagonal < 0.0) {
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) LanmeliaApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
            windowManager.getDefaultDisplay().getMetrics(dm);
            Point size = getScreenSize();
            double x = size.x / dm.xdpi;
            double y = size.y / dm.ydpi;
            screenDiagonal = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        }
        return screenDiagonal;
    }

    /**
     * Returns the size reported by Display.getSize for the default display, in pixels. It reflects
     * the current orientation and can be smaller than the physical panel when system bars are
     * excluded.
     */
    public static Point getScreenSize() {
        Display display = ((WindowManager) LanmeliaApp.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);
        return pt;
    }

    public static int getResourceColor(int colorResourceValue) {
        // Resolves the color through the application context's resources, without an activity
        // theme.
        return LanmeliaApp.getAppContext().getResources().getColor(colorResourceValue);
    }

    /**
     * Builds the app's private data directory plus "/shared_prefs/", the folder where Android
     * stores SharedPreferences files; the result ends with a slash.
     */
    public static String getSessionKeyPath() {
        return LanmeliaApp.getAppContext().getDataDir() + "/shared_prefs/";
    }

    /**
     * Shows a password prompt. OK reads the typed password and opens WebActivity with the
     * "buysamples" link, the current username and that password as extras, then dismisses the
     * prompt. Request code 1002 lets the calling activity recognise the result in
     * onActivityResult. Cancel only dismisses.
     */
    public static void showBuySamplesDialog(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogview_input);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.inputDialogTitle);
        dialogTitle.setText(LanmeliaApp.appState.getLocalizedString("buyMoreSamples", true));

        dialog.setCancelable(true);
        TextView dialogMsg = (TextView) dialog.findViewById(R.id.inputTitle);
        // LinkMovementMethod makes any link spans in the message respond to taps.
        dialogMsg.setMovementMethod(LinkMovementMethod.getInstance());
        String msg = LanmeliaApp.appState.getLocalizedString("inputPassword", true);
        dialogMsg.setText(msg);
        Button okButton = (Button) dialog.findViewById(R.id.buttonPositive);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText passwordInput = (EditText)dialog.findViewById(R.id.inputField);
                String password = passwordInput.getText().toString();
                DebugLog.log("buy", "Buy more samples clicked.");
                String url = AppUtils.getWebLink("buysamples");

                Intent weblinkActivity = new Intent(activity, WebActivity.class);
                weblinkActivity.putExtra("weblink", url);
                String username = LanmeliaApp.getLoginManager().getUsername();
                weblinkActivity.putExtra("username", username );
                weblinkActivity.putExtra("password", password );
                activity.startActivityForResult(weblinkActivity, 1002);
                dialog.dismiss();
            }
        });

        Button cancelButton = (Button) dialog.findViewById(R.id.buttonNegative);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Set once the startup message has been shown; nothing in this class resets it, so it stays
     * true for the rest of the process.
     */
    static private boolean startupMessageShown = false;

    /**
     * Does nothing until map tile configs exist and a main activity is registered, so it can be
     * called repeatedly until those conditions hold. Only the first config's license text is used.
     * The flag is set only when that text is non-empty, so an empty text lets a later call try
     * again.
     */
    public static void showStartupMessage() {
        // Show startup message only first time after login while main activity showing.
        if (startupMessageShown) return;
        if (LanmeliaApp.appState.mapTileConfigs == null || LanmeliaApp.appState.mapTileConfigs.size() <= 0) return;
        if (LanmeliaApp.appState.mainActivity == null) return;

        String messageText = LanmeliaApp.appState.mapTileConfigs.get(0).licenseText;
        if (!messageText.isEmpty()) {
            int index = 0;
            try {
                // Appends each license link on its own line. If reading a link throws, the
                // remaining links are skipped but the text gathered so far is still shown.
                for (index = 0; index < LanmeliaApp.appState.mapTileConfigs.get(0).licenseLinks.length(); index++) {
                    messageText += "\n" + LanmeliaApp.appState.mapTileConfigs.get(0).licenseLinks.getString(index).toString();
                }
            }
            catch (Exception e) {}

            SpannableString s = new SpannableString(messageText);
            // Turns web URLs in the text into clickable spans, which work because showAppDialog
            // installs LinkMovementMethod on the message view.
            Linkify.addLinks(s, Linkify.WEB_URLS);
            String dialogTitle = AppUtils.getLocalizedString(R.string.startupMessageTitle);
            MainActivity act = LanmeliaApp.appState.mainActivity;
            // finishOnClose and cancelableButton are both false, so the dialog gets a single OK
            // button and the back key does not close it.
            showAppDialog(s, dialogTitle, act, act, false, false);
            startupMessageShown = true;
        }
    }

    /**
     * Message waiting to be shown by showPendingDialogDelayed; an empty string means nothing is
     * pending.
     */
    private static String pendingMessage = "";
    public static void setPendingMessage(String msg) {
        pendingMessage = msg;
    }

    public static void setHtmlText(TextView view, String htmlString) {
        // FROM_HTML_MODE_COMPACT separates block elements with single line breaks.
        view.setText(Html.fromHtml(htmlString, Html.FROM_HTML_MODE_COMPACT));
    }

    /**
     * Shows a message with an OK button that dismisses it. When showBuyMore is true, a second
     * button opens the buy-samples prompt and then closes this dialog. Any exception while
     * building or showing the dialog is logged instead of thrown, which matters when the activity
     * may already be gone.
     */
    public static void showMessageDialog(final CharSequence msg, String title, final Activity activity, boolean showBuyMore) {
        try {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialogview_message);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
            dialogTitle.setText(title);
            dialog.setCancelable(true);

            TextView dialogMsg = (TextView) dialog.findViewById(R.id.textView1);
            dialogMsg.setMovementMethod(LinkMovementMethod.getInstance());
            dialogMsg.setText(msg);

            Button okButton = (Button) dialog.findViewById(R.id.buttonPositive);
            okButton.setVisibility(View.VISIBLE);

            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            if (showBuyMore) {
                Button buyButton = (Button) dialog.findViewById(R.id.buttonLeft);
                buyButton.setVisibility(View.VISIBLE);
                buyButton.setText(LanmeliaApp.appState.getLocalizedString("buyMoreSamples", true));
                buyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBuySamplesDialog(activity);
                        dialog.dismiss();
                    }
                });
            }

            // Returning true consumes every key event, so the default back handling never runs;
            // the dialog is dismissed only on the back key's release.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        dialog.dismiss();
                    }
                    return true;
                }
            });

            dialog.show();
        }
        catch(Exception e) {
            LogSender.logMessage("showAppDialog crash, probably due to quick logout after login." + e.toString());
        }
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must run on a thread
     * that has one, normally the main thread. The delay is in milliseconds. pendingMessage is read
     * when the task runs, not when it is scheduled, and is cleared afterwards, so each message is
     * shown at most once.
     */
    public static void showPendingDialogDelayed(final Activity activity, final String title, int delay) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
                          @Override
                          public void run() {
                              if (!pendingMessage.isEmpty()) {
                                  // The buy-more button appears only for users with the
                                  // "no_license_user" feature enabled.
                                  boolean showBuyMore = FeatureUtils.isFeatureEnabled("no_license_user");
                                  AppUtils.showMessageDialog(pendingMessage, title, activity, showBuyMore);
                              }
                              pendingMessage = "";
                          }
                      }
                , delay);
    }

    /**
     * Shows the toast with the application context, so it does not depend on an activity. Duration
     * takes the Toast length constants. Any exception is logged and swallowed.
     */
    public static void showToast(String text, int duration) {
        try {
            Toast.makeText(LanmeliaApp.getAppContext(), text, duration ).show();
        }
        catch (Exception e) {
            LogSender.logMessage("showToastNotification exception:"+e.toString());
        }
    }

    /**
     * Appends "i" to the automatic session id when one exists, otherwise appends "s" to the manual
     * session name. For example, id "" and manual "12" give "12s", and id "abc" gives "abci".
     * getSessionKey applies the same rule after replacing nulls with empty strings.
     */
    public static String getSessionName() {
        return LanmeliaApp.appState.getSessionId().isEmpty()
                ? LanmeliaApp.appState.getManualSession()+"s"
                : LanmeliaApp.appState.getSessionId()+"i";
    }

    /**
     * Builds the dialog from context; activity is used only to finish it in the finishOnClose
     * mode. With finishOnClose, OK and back both dismiss and finish the activity, and a second
     * button only dismisses. Otherwise there is a single OK button, and every key is consumed so
     * back never closes the dialog. Exceptions are logged, not thrown.
     */
    public static void showAppDialog(final CharSequence msg, String title, Context context, final Activity activity, boolean finishOnClose, boolean cancelableButton) {
        try {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialogview_message);

            TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
            dialogTitle.setText(title);
            // In the non-finishing branch below, this value is replaced by cancelableButton.
            dialog.setCancelable(true);

            TextView dialogMsg = (TextView) dialog.findViewById(R.id.textView1);
            dialogMsg.setMovementMethod(LinkMovementMethod.getInstance());
            dialogMsg.setText(msg);

            if (finishOnClose) {
                Button okButton = (Button) dialog.findViewById(R.id.buttonPositive);
                okButton.setVisibility(View.VISIBLE);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                Button cancelButton = (Button) dialog.findViewById(R.id.buttonNegative);
                cancelButton.setVisibility(View.VISIBLE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            dialog.dismiss();
                            activity.finish();
                        }
                        return true;
                    }
                });
            }
            else {
                // Cancelable controls touches outside the dialog here; the key listener below
                // still blocks the back key in both cases.
                dialog.setCancelable(cancelableButton);
                Button okButton = (Button) dialog.findViewById(R.id.buttonOne);
                okButton.setVisibility(View.VISIBLE);

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                        // Keys are consumed, so the back button does not close the dialog.
                        return true;
                    }
                });
            }

            dialog.show();
        }
        catch(Exception e) {
            LogSender.logMessage("showAppDialog crash, probably due to quick logout after login."+ e.toString());
        }
    }

    public interface DialogActionListener {
        void onOptionSelected(String actionType);
    }

    /**
     * Shows a dialog at the top of the screen without dimming the content behind it, and returns
     * it so the caller can dismiss it later. OK and cancel call the listener with "ok" or "cancel"
     * before dismissing. Outside touches do not close it. The back key cancels it without calling
     * the listener, because it is cancelable and has no key listener.
     */
    static public Dialog showChoiceDialog(String msg, String title, Context context, final DialogActionListener listener) {
        final Dialog dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setDimAmount(0f);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.TOP;
        window.setAttributes(layoutParams);
        // requestWindowFeature must run before setContentView, or Android throws; the window
        // layout changes above do not depend on the content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogview_message);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialogTitle);
        dialogTitle.setText(title);
        dialog.setCancelable(true);

        TextView dialogMsg = (TextView) dialog.findViewById(R.id.textView1);
        dialogMsg.setMovementMethod(LinkMovementMethod.getInstance());
        dialogMsg.setText(msg);

        Button okButton = (Button) dialog.findViewById(R.id.buttonPositive);
        okButton.setVisibility(View.VISIBLE);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected("ok");
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) dialog.findViewById(R.id.buttonNegative);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onOptionSelected("cancel");
                dialog.dismiss();
            }
        });

        dialog.show();

        return dialog;
    }

    /**
     * Formats the current time in UTC, e.g. as yyyy-MM-ddTHH:mm:ssZ. Locale.US keeps the digits
     * ASCII on every device locale. The parsers in this class use the same pattern but with the
     * default time zone and locale.
     */
    public static String getCurrentTimestamp() {
        SimpleDateFormat utcFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        return utcFormat.format(date);
    }

    /*
    * Marker icons for results
    * */
    public static int getMarkerIcon(int sampleType) {
        // Stays 0 for any id not listed, such as 8 or 9. 0 is never a valid resource id, so unlike
        // getSampleTypeIcon there is no fallback drawable.
        int icon = 0;

        if (sampleType == 5)
            icon = R.drawable.icon_marker_canopy_target;
        else if (sampleType == 1)
            icon = R.drawable.icon_marker_basal_target;
        else if (sampleType == 4)
            icon = R.drawable.icon_marker_area_target;
        else if (sampleType == 3)
            icon = R.drawable.icon_marker_height_target;
        else if (sampleType == 2)
            icon = R.drawable.icon_marker_width_target;
        else if (sampleType == 6)
            icon = R.drawable.icon_marker_sky_target;
        else if (sampleType == 7)
            icon = R.drawable.icon_marker_logstack_target;
        else if (sampleType == 11)
            icon = R.drawable.icon_marker_stump_target;

        return icon;
    }

    /**
     * Returns -1 for null or non-numeric input, since parseFloat throws and the exception is
     * swallowed; a genuine "-1" cannot be told apart from a failure.
     */
    public static float parseFloatOrDefault(String str) {
        float val = -1.0f;
        try {
            val = Float.parseFloat(str);
        }
        catch (Exception e) {}

        return val;
    }

    /**
     * Same rule for integers: "42" gives 42, while "3.5", "" or null give -1.
     */
    public static int parseIntOrDefault(String str) {
        int val = -1;
        try {
            val = Integer.parseInt(str);
        }
        catch (Exception e) {}

        return val;
    }

    /**
     * Returns true regardless of any state; classifySampleType and buildSampleParams consult
     * FeatureUtils.isLogStackEnabled instead of this method.
     */
    public static boolean isLogStackEnabled() {
        return true;
    }

    /**
     * Maps pitch and roll to a sample type id; yaw never affects the result. The checks run in a
     * fixed order, and the first match wins.
     */
    public static int classifySampleType(double yaw, double pitch, double roll) {
        // Roll limit at or below which a sample counts as basal
        int rollMin = FeatureUtils.useWideBasalRange() ? -64 : -70;

        // In log-stack mode only 7 or 6 can be returned, and rollMin is not used. For example,
        // pitch 90 and roll 0 give 7, pitch 30 and roll -80 give 7, and pitch 30 and roll 0 give
        // 6.
        if (LanmeliaApp.appState != null && FeatureUtils.isLogStackEnabled()) {
            // logstacks only gives option invalid or log stack.
            if (pitch >= 80 && pitch <= 100 && roll <= 15 && roll >= -15) {
                return 7;  // log stack
            }
            // Log stacks detected as basal samples also give the log stack option
            if (roll < -77) {
                // The comparison is strict, so roll -77 gives invalid and -78 gives log stack,
                // whatever the pitch.
                return 7;
            }
            else {
                return 6;  // invalid
            }
        }

        // Any orientation that matches none of the windows below stays invalid.
        int sampleType = 6;  // invalid
        double pitchTolerance = 15.0;

        // Pitch near plus or minus 180 with a nearly level roll counts as canopy; this check runs
        // first. For example, pitch 175 and roll 5 give 5.
        if ((pitch >= 170 || pitch <= -170) && roll >= -10 && roll <= 10) {
            sampleType = 5;  // canopy
        }
        else if (roll <= rollMin) {
            // With the wide range, roll -66 gives basal; with the default -70 limit, the same roll
            // falls through to the later checks. Because basal is tested before the area window,
            // roll -80 with pitch 5 is basal.
            sampleType = 1;  // basal
        }
        else if (pitch < pitchTolerance && pitch >= -pitchTolerance && roll <= 15 && roll >= -15) {
            // AreaMarker Sample
            if (FeatureUtils.isFeatureEnabled("stump_vision")) {
                // The same near-level window as the area marker becomes stump when the
                // stump_vision feature is on. For example, pitch 5 and roll 3 give 11 or 4. Pitch
                // exactly 15 fails the strict upper bound and ends up invalid.
                sampleType = 11;  // stump
            }
            else {
                sampleType = 4;  // area marker
            }
        }
        else if (pitch >= 75 && pitch <= 118 && roll <= 10 && roll >= -10) {
            // 75...95 pitch is up and 95...118 down
            if (pitch > 95) {
                // Because the split at 95 is strict, pitch 95 gives width and 96 gives height.
                // Pitch 119 leaves the window and stays invalid.
                sampleType = 3;  // height
            }
            else {
                sampleType = 2;  // width
            }
        }

        return sampleType;
    }

    public static float getBatteryLevel() {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without actually registering a receiver.
        Intent batteryStatus = LanmeliaApp.getAppContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Gives the charge as a fraction of the scale, e.g. level 45 and scale 100 give 0.45.
        return ((float)level / (float)scale);
    }

    /**
     * Replaces each character in the list with an underscore, so "a/b:c?" becomes "a_b_c_"; all
     * other characters pass through unchanged.
     */
    public static String sanitizeFileName(String sampleName) {
        ArrayList<String> unsupportedCharacters = new ArrayList();
        unsupportedCharacters.add("\\");
        unsupportedCharacters.add("/");
        unsupportedCharacters.add("?");
        unsupportedCharacters.add("<");
        unsupportedCharacters.add(">");
        unsupportedCharacters.add("\"");
        unsupportedCharacters.add("+");
        unsupportedCharacters.add("[");
        unsupportedCharacters.add("]");
        unsupportedCharacters.add("'");
        unsupportedCharacters.add(":");

        for (String bad : unsupportedCharacters) {
            sampleName = sampleName.replace(bad, "_");
        }

        return sampleName;
    }

    /**
     * Collects the fields sent with a sample: location, accuracy, user, session, app version,
     * device, a UTC timestamp, the file name, the raw angle strings and the server URL.
     * appState.currentLocation must be set before the call. getSampleTypeName later reads the
     * sampleIdentifier and angle entries from this map.
     */
    public static Map<String, String> buildSampleParams(final String imagePath,
                                                        final String yaw, final String pitch, final String roll,
                                                        JSONObject sensorData) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("imagePath", imagePath);
        params.put("latitude", Double.toString(LanmeliaApp.appState.currentLocation.latitude));
        params.put("longitude", Double.toString(LanmeliaApp.appState.currentLocation.longitude));
        // The cast truncates the search radius, so 12.9 is sent as "12".
        params.put("positionAccuracy", Integer.toString((int)LanmeliaApp.appState.searchRadius));
        params.put("username", LanmeliaApp.getLoginManager().getUsername());
        Preconditions.check(String.valueOf(LanmeliaApp.appState.getManualSession()) != "");
        params.put("sessionName", String.valueOf(LanmeliaApp.appState.getManualSession()));
        String sessionId = LanmeliaApp.appState.getSessionId();
        // A null session id is sent as an empty string, so the key is always present.
        params.put("session_id", sessionId != null ? sessionId : "");
        params.put("appVersion", LanmeliaApp.appState.appVersion);
        params.put("devicename", Build.DEVICE + Build.MODEL);  // e.g. samsung SM-G850FQ
        params.put("dateTime", getCurrentTimestamp());

        // sampleIdentifier is the filename, string after last slash / in imagePath
        String[] imageFileParts = imagePath.split("/");
        // String.split drops trailing empty pieces, so "dir/img.jpg" and "dir/img.jpg/" both give
        // "img.jpg". A path without a slash is kept whole, and an empty path gives "".
        params.put("sampleIdentifier", imageFileParts[imageFileParts.length-1]);

        params.put("yaw", yaw);
        params.put("pitch", pitch);
        params.put("roll", roll);
        params.put("serverUrl", LanmeliaApp.getLoginManager().getServerUrl());

        // The sensor JSON is added under "data" only when provided; without it the key is absent.
        if (sensorData != null) {
            String data = sensorData.toString();
            Preconditions.check(!data.isEmpty());
            params.put("data", data);
        }
        // In log-stack mode every sample is tagged "logstack", whatever its angles.
        if (FeatureUtils.isLogStackEnabled()) {
            params.put("sample_type", "logstack");
        }
        return params;
    }

    /*
     Used to delete note. Note id is used in this call.
     */
    public static Map<String, String> buildDeleteNoteParams(String noteId) {
        // Fills the same common fields as buildNoteParams but sends no angles and no file path.
        Map<String, String> params = new HashMap<String, String>();
        params.put("latitude", Double.toString(LanmeliaApp.appState.currentLocation.latitude));
        params.put("longitude", Double.toString(LanmeliaApp.appState.currentLocation.longitude));
        params.put("positionAccuracy", Integer.toString((int)LanmeliaApp.appState.searchRadius));
        params.put("username", LanmeliaApp.getLoginManager().getUsername());
        Preconditions.check(String.valueOf(LanmeliaApp.appState.getManualSession()) != "");
        params.put("sessionName", String.valueOf(LanmeliaApp.appState.getManualSession()));
        String sessionId = LanmeliaApp.appState.getSessionId();
        params.put("session_id", sessionId != null ? sessionId : "");
        params.put("appVersion", LanmeliaApp.appState.appVersion);
        params.put("devicename", Build.DEVICE + Build.MODEL);  // e.g. samsung SM-G850FQ
        params.put("dateTime", getCurrentTimestamp());
        params.put("serverUrl", LanmeliaApp.getLoginManager().getServerUrl());

        // Note content marks the note as deleted
        JSONArray currentNote = new JSONArray();
        JSONObject delnote = new JSONObject();
        // JSONObject.put declares the checked JSONException, so it has to be caught here. The
        // resulting note string is [{"delete":true}].
        try { delnote.put("delete", true); } catch (JSONException ex) {}
        currentNote.put(delnote);

        String data = currentNote.toString();
        Preconditions.check(!data.isEmpty());
        params.put("note", data);
        params.put("note_id", noteId);

        return params;
    }

    /**
     * Builds the parameters for a new note. The note body is the spoken-sentence array serialized
     * to JSON, and a fresh random UUID becomes note_id on each call. yaw, pitch, roll and filePath
     * must be non-null, because equals and isEmpty are called on them.
     */
    public static Map<String, String> buildNoteParams(String filePath, JSONArray spokenSentences,
                                                        final String yaw, final String pitch, final String roll) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("latitude", Double.toString(LanmeliaApp.appState.currentLocation.latitude));
        params.put("longitude", Double.toString(LanmeliaApp.appState.currentLocation.longitude));
        params.put("positionAccuracy", Integer.toString((int)LanmeliaApp.appState.searchRadius));
        params.put("username", LanmeliaApp.getLoginManager().getUsername());
        Preconditions.check(String.valueOf(LanmeliaApp.appState.getManualSession()) != "");
        params.put("sessionName", String.valueOf(LanmeliaApp.appState.getManualSession()));
        String sessionId = LanmeliaApp.appState.getSessionId();
        params.put("session_id", sessionId != null ? sessionId : "");
        params.put("appVersion", LanmeliaApp.appState.appVersion);
        params.put("devicename", Build.DEVICE + Build.MODEL);  // e.g. samsung SM-G850FQ
        params.put("dateTime", getCurrentTimestamp());

        // The angles are omitted only when all three are exactly the string "0"; a value such as
        // "0.0" counts as non-zero and all three are sent.
        if (!yaw.equals("0") || !pitch.equals("0") || !roll.equals("0")) {
            params.put("yaw", yaw);
            params.put("pitch", pitch);
            params.put("roll", roll);
        }
        params.put("serverUrl", LanmeliaApp.getLoginManager().getServerUrl());

        // An empty path leaves filePath out of the map entirely instead of sending an empty value.
        if (!filePath.isEmpty()) {
            params.put("filePath", filePath);
        }

        // Build note text based on spoken text in input array
        JSONArray currentNote = spokenSentences;

        String data = currentNote.toString();
        Preconditions.check(!data.isEmpty());
        params.put("note", data);
        params.put("note_id", AppUtils.newUuid());

        return params;
    }

    public static Map<String, String> buildNoteParamsWithId(String filePath, JSONArray spokenSentences,
                                                       final String yaw, final String pitch, final String roll,
                                                            String noteId) {
        // The base map already contains a random UUID as note_id, which the next line replaces.
        Map<String, String> params = buildNoteParams(filePath, spokenSentences, yaw, pitch, roll);
        params.put("note_id", noteId); // Overwrite note id from base params
        return params;
    }

    /**
     * Parses the same UTC-style pattern with the default time zone. On a ParseException it returns
     * the date one millisecond after the epoch, so callers can tell a failure from a real date. A
     * null argument is not a ParseException and is not caught here.
     */
    public static  Date parseDateOrEpoch(final String sampleDateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        try {
            return sdf.parse(sampleDateString);
        }
        catch (ParseException ex) {
            return new Date((long)1);  // Epoch
        }
    }

    /**
     * Deletes every entry directly in the app's private files directory. Each delete result is
     * ignored, and a non-empty subdirectory cannot be removed by File.delete, so it stays. The log
     * line is written whether or not anything was deleted.
     */
    public static void deleteQueueFiles() {
        String filepath = LanmeliaApp.getAppContext().getFilesDir()+"/";
        File queueFileDir = new File(filepath);
        if (queueFileDir.isDirectory()) {
            File[] filesToDelete = queueFileDir.listFiles();
            for (File afile : filesToDelete) { afile.delete(); }
        }
        DebugLog.log("Utils","All queue files deleted");
    }

    public static void deleteFile(String filePath) {
        File fileToDelete = new File(filePath);
        // The boolean result is ignored, so a missing or undeletable file passes silently.
        fileToDelete.delete();
    }

    /**
     * Creates an orientation sensor handler only to query sensor availability, stops it, and sends
     * a single log line. The line names device, OS and app version, followed by either the missing
     * sensors or "sensors ok". Any exception is logged with the device and user details instead of
     * being thrown.
     */
    public static void checkDeviceSensors() {
        try {
            OrientationSensor sensorHandler = new OrientationSensor(LanmeliaApp.getAppContext(), null);
            String errMsg = "device: " + LanmeliaApp.appState.deviceModel + ", OS: " +  LanmeliaApp.appState.osVersion + ", v" + LanmeliaApp.appState.appVersion + ":";
            boolean noSensors = false;
            if (!sensorHandler.hasAccelerometer()) {
                errMsg += " accelerometer missing";
                noSensors = true;
            }
            if (!sensorHandler.hasGravitySensor()) {
                errMsg += " magnetometer missing";
                noSensors = true;
            }
            sensorHandler.stop();
            if (!noSensors) {
                errMsg += " sensors ok";
            }
            LogSender.logMessage(errMsg);
        }
        catch(Exception e) {
            LogSender.logMessage("Device check error: device: " + LanmeliaApp.appState.deviceModel + ", v" +  LanmeliaApp.appState.appVersion + ", " +
                    LanmeliaApp.getLoginManager().getUsername() + ", " + e.getStackTrace());
        }
    }

    /**
     * Turns null session values into empty strings before building the key, so a session with
     * neither value yields "s".
     */
    public static String getSessionKey() {
        String manualSesssId = LanmeliaApp.appState.getManualSession();
        if (manualSesssId == null) {
            manualSesssId = "";
        }
        String autoSessionId = LanmeliaApp.appState.getSessionId();
        if (autoSessionId == null) {
            autoSessionId = "";
        }
        return buildSessionKey(manualSesssId, autoSessionId);
    }

    /**
     * An automatic session id takes priority. For example, ("7", "") gives "7s", ("7", "abc")
     * gives "abci", and ("", "") gives "s".
     */
    public static String buildSessionKey(String manualSesssId, String autoSessionId) {
        return autoSessionId.isEmpty() ? manualSesssId + "s" : autoSessionId + "i";
    }

    // Centers as a square.
    public static Rect getCenteredRect(int viewWidth, int blockSize) {
        // Places a square of blockSize at the top, centred horizontally. For example, view 1080
        // and block 400 give left 340, so the rect is (340, 0, 740, 400). A block wider than the
        // view gives a negative left, e.g. 300 and 400 give -50.
        int blockLeft = (viewWidth - blockSize) / 2;
        return new Rect(blockLeft, 0, blockLeft + blockSize, blockSize);
    }

    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Multiplies by the display density and truncates instead of rounding, so 10 dp at density
        // 2.75 gives 27 px, not 28.
        return (int) (dp * (double)density);
    }
}
