/*
 * Runs the login screen: it checks the typed credentials, tries an offline match against saved
 * auth, and otherwise posts a login request while a progress spinner shows. A submit runs submit,
 * then the permission request, then onRequestPermissionsResult, then attemptLogin. From there,
 * either tryOfflineLogin matches, the main activity opens at once and a no-auth login is still
 * posted, or postLogin sends a full login whose reply passes through handleLoginResponse and
 * handleLoginData. State is shared through the app-wide login manager and app state: loadAuth
 * fills the manager for a username, fillCredentials copies it into the form, and handleLoginData
 * writes settings, features, strings and map configs.
 */
package com.lanmelia.androidapp.login;

import app.dynamicui.LogoCache;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.FeatureUtils;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.ServerSettings;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.RequestListener;
import com.lanmelia.androidapp.networking.WebUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Login screen for the mobile app */
public class LoginActivity extends Activity implements View.OnClickListener{

    // UI references.
    private EditText usernameInput;
    /**
     * All view fields are null until onCreate binds them, so no method that touches them may run
     * before onCreate.
     */
    private EditText passwordInput;
    private View loginForm;
    private View progressView;
    private TextView statusText;
    private TextView messageText;
    /**
     * Holds the password text of the latest attempt; attemptLogin sets it to an empty string in
     * passwordless mode.
     */
    private String password;
    /**
     * Stays null until onCreate; updateRegisterButton must not run before then.
     */
    private Button registerButton = null;

    public LoginActivity() {

    }

    /**
     * Attempts to sign in the account specified by the login form.
     */
    private void attemptLogin() {
        // Reset errors.
        usernameInput.setError(null);
        passwordInput.setError(null);

        // Store values at the time of the login attempt.
        String username;
        View focusView = null;
        boolean cancel = false;
        username = getUsername();

        // Check for a valid password, if the user entered one.
        if (LanmeliaApp.getLoginManager().isPasswordless() == false) {
             // Only in password mode is an empty password an error.
             password = passwordInput.getText().toString();
            if (TextUtils.isEmpty(password)) {
                passwordInput.setError(getString(R.string.error_field_required));
                focusView = passwordInput;
                cancel = true;
            }
        }
        else {
            password = "";
        }

        // Check for a valid username.
        if (TextUtils.isEmpty(username)) {
            // Username is validated after password, so if both are empty the focus ends on the
            // username field, the first field in the form.
            usernameInput.setError(getString(R.string.error_field_required));
            focusView = usernameInput;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // tryOfflineLogin calls loadAuth for the typed username, so the login manager holds
            // that user's saved auth for the calls below.
            if (tryOfflineLogin()){
                DebugLog.log("AuthMgr", "Offline login is ok for user:" + LanmeliaApp.getLoginManager().getUsername());
                LanmeliaApp.getLoginManager().saveLatestAuth();
                // Offline success still posts a login with the no-auth action so server data is
                // refreshed, but navigation does not wait for it; openMainActivity runs right
                // after.
                postLogin(true);
                openMainActivity();
            }
            else {
                // Show a progress spinner, and kick off a background task to
                // perform the user login attempt.
                statusText.setText(R.string.login_progress_signing_in);
                showProgress(true);
                // Stores the hashCode of the typed text as the password hash before the request,
                // so a later tryOfflineLogin can match the same input.
                LanmeliaApp.getLoginManager().setPasswordHash(passwordInput.getText().toString().hashCode());
                postLogin(false);
            }
        }
    }

    private void updateRegisterButton() {
        // The register button appears only when both fields are empty and the localized strings
        // have loaded, since its label comes from those strings.
        if (TextUtils.isEmpty(passwordInput.getText()) && TextUtils.isEmpty(getUsername()) && LanmeliaApp.appState.mobileStrings != null) {
            registerButton.setText(LanmeliaApp.appState.getLocalizedString("noCredsRegister", true));
            registerButton.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE rather than GONE keeps the button's layout space reserved.
            registerButton.setVisibility(View.INVISIBLE);
        }
    }

    private void fetchBasics() {
        long curTimeMillis = System.currentTimeMillis();
        long timeSinceLastUpdate = curTimeMillis - LanmeliaApp.appState.lastUpdateTime;
        // One second in maintenance mode means, in effect, a check on every resume.
        int secondsBeforeNextUpateInMaintenanceMode = 1;
        int secondsBeforeNextUpateToUpdateStatusMessages = 3600;
        // if we are in maintenance mode, we check the server on every start, otherwise periodically
        if ( !LanmeliaApp.getLoginManager().getStatusMessage().isEmpty() ) {
            secondsBeforeNextUpateToUpdateStatusMessages = secondsBeforeNextUpateInMaintenanceMode;
        }

        // Integer division drops milliseconds: after 3,600,999 ms the quotient is 3600, which is
        // not above 3600, so no fetch; at 3,601,000 ms it is 3601 and the fetch runs.
        if (timeSinceLastUpdate / 1000 > secondsBeforeNextUpateToUpdateStatusMessages) {
            LogSender.logMessage("Doing fetchBasics(), seconds since last:" + timeSinceLastUpdate / 1000);
            WebUtils.doNoAuthLogin("", "", new RequestListener() {
                @Override
                public void onSuccess(String response) {
                    DebugLog.log("fetchBasics", "fetchBasics success");
                    // The timestamp is captured before the request and stored only on success, so
                    // a failed fetch is retried on the next resume.
                    LanmeliaApp.appState.lastUpdateTime = curTimeMillis;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        if (jsonObject.getString("status").equals("success")) {
                            if (jsonObject.has("data")) {
                                JSONObject data = new JSONObject(jsonObject.getString("data"));
                                LanmeliaApp.appState.setLoginData(data, "");
                                LanmeliaApp.appState.loadLoginData("");
                                // The button is refreshed after the new login data loads, because
                                // its label and visibility depend on the mobile strings.
                                updateRegisterButton();
                            }
                        }

                    } catch (JSONException je) {
                        LogSender.logMessage("fetchBasics response parsing failed:" + je.getMessage());
                    }
                }
                @Override
                public void onFailure(String response) {
                    DebugLog.log("fetchBasics", "fetchBasics error:" + response);
                }
            });
        }
        else {
            // Inside the interval the cached strings are used as they are.
            updateRegisterButton();
        }
    }

    private String getUsername() {
        // Lower-cased and trimmed so that "  Alice " and "alice" load the same saved auth.
        return usernameInput.getText().toString().toLowerCase().trim();
    }


    /**
     * Applies a login data object to app-wide state; null or empty data changes nothing. Each
     * field is parsed in its own try block, so one malformed field is logged and skipped without
     * stopping the rest.
     */
    public static void handleLoginData(JSONObject data) {
        if (data != null && data.length() != 0) {
            // extract settings relevant for the camera handling
            ServerSettings.saveSettings(data);

            // Features are cleared first so that only flags in this response (logstack, the
            // features list, trails) stay set after a new login.
            FeatureUtils.clearFeatures();

            try{
                if (data.has("mobileAuthToken")) {
                    String authToken = data.getString("mobileAuthToken");
                    LanmeliaApp.getLoginManager().updateMobileAuthToken(authToken);
                }
            } catch (Exception ee) {
                LogSender.logMessage("error: loginv2 data mobileAuthToken parsing failed!");
            }


            try{
                if (data.has("mobilestrings")) {
                    JSONObject mobileStrings = new JSONObject(data.getString("mobilestrings"));
                    LanmeliaApp.appState.setMobileStrings(mobileStrings);
                }
            } catch (Exception ee) {
                LogSender.logMessage("error: loginv2 data mobilestrings parsing failed!");
            }

            try{
                if (data.has("customer_type")) {
                    if (data.getString("customer_type").equals("logstack")) {
                        // This runs only when customer_type equals "logstack", so the flag is set
                        // to true.
                        FeatureUtils.setFeature("logstack", data.getString("customer_type").equals("logstack"));
                    }
                }
            } catch (Exception ee) {
                LogSender.logMessage("error: loginv2 data customer_type parsing failed!");
            }

            try{
                if (data.has("features")) {
                    JSONArray features = data.getJSONArray("features");
                    for (int i = 0; i < features.length(); i++) {
                        // Each string in the array switches on a feature flag of that name;
                        // features not listed stay cleared.
                        FeatureUtils.setFeature(features.getString(i),true);
                    }
                }
            } catch (Exception ee) {
                LogSender.logMessage("error: loginv2 data features parsing failed!");
            }

            try{
                if (data.has("quota")) {
                    JSONObject quota = new JSONObject(data.getString("quota"));
                    if (!quota.isNull("quota_message")) {
                        AppUtils.setPendingMessage(quota.getString("quota_message"));
                    }
                }
            } catch (Exception ee) {
                LogSender.logMessage("error: loginv2 data quota_message parsing failed!");
            }

            try{
                if (data.has("maps")) {
                    JSONArray ja = new JSONArray(data.getString("maps"));
                    // Map configs are stored under the login manager's current username; a missing
                    // "maps" key stores an empty array, which replaces any maps from before.
                    LanmeliaApp.appState.setMapConfigs(LanmeliaApp.getLoginManager().getUsername(), ja, false);
                }
                else {
                    LanmeliaApp.appState.setMapConfigs(LanmeliaApp.getLoginManager().getUsername(), new JSONArray(), false);
                }
            } catch (Exception ee) {
                LogSender.logMessage("error: loginv2 data maps parsing failed!");
            }

            try {
                if (data.has("gps_settings")) {
                    // The "trails" feature follows whether gps_settings is present.
                    FeatureUtils.setFeature("trails",true);
                    JSONObject ja = new JSONObject(data.getString("gps_settings"));
                    LanmeliaApp.appState.setGpsSettings(ja);
                    DebugLog.log("","gps_settings saved:" + ja.toString());
                }
                else {
                    FeatureUtils.setFeature("trails",false);
                }
            } catch (Exception ee) {
                LogSender.logMessage("error: loginv2 data gps_settings parsing failed!");
            }
        }
    }

    /**
     * Shows the progress UI and hides the login form, or the reverse.
     */
    private void showProgress(final boolean show) {
        // Both views fade over the platform's short animation time; the form and the spinner
        // cross-fade in opposite directions.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Made visible before the fade so a fade-in can be seen; the end listener sets GONE only
        // after a fade-out finishes.
        progressView.setVisibility(View.VISIBLE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        loginForm.setVisibility(View.VISIBLE);
        loginForm.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginForm.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Returns true only when this username has a stored password hash and the typed text matches
     * the saved hash in one of two ways.
     */
    private boolean tryOfflineLogin(){
        String username = getUsername();
        String stored;
        String authToken;
        LanmeliaApp.getLoginManager().loadAuth(username);
        authToken = LanmeliaApp.getLoginManager().getMobileAuthToken();
        DebugLog.log("AuthMgr", "tryOfflineLogin(), user:" + username + " auth:" + authToken);
        stored = LanmeliaApp.getLoginManager().getStoredPasswordHash();
        // Without a stored hash there is nothing to compare, so the login goes online.
        if (stored.isEmpty()) {
            return false;
        }
        String inputPass = passwordInput.getText().toString();
        // First match: the typed password's hashCode equals the saved hash.
        if ( inputPass.hashCode() == LanmeliaApp.getLoginManager().getPasswordHash() ) {
                DebugLog.log("AuthMgr", "offline login ok due to inputted pwd" );
                return true;
        }
        // Second match: the text itself is the saved hash in decimal, as fillCredentials writes it
        // into the password field.
        if ( AppUtils.parseIntOrDefault(inputPass) == LanmeliaApp.getLoginManager().getPasswordHash() ) {
            DebugLog.log("AuthMgr", "offline login ok due to pwd is saved hash" );
            return true;
        }
        return false;
    }

    private void loadLogo() {
        ImageView imageView = ((ImageView) findViewById(R.id.logoImage));
        // Uses the cached logo for the current customer name if there is one, and the bundled
        // drawable if not.
        Uri cachedUri = LogoCache.getLogoUri(LanmeliaApp.appState.dynamicUIManager.customerName);
        if (cachedUri != null) {
            imageView.setImageURI(cachedUri);
        }
        else {
            imageView.setImageResource(R.drawable.trestimalogo_small);
        }
    }

    private void updateMessage() {
        messageText = (TextView)findViewById(R.id.messageText);
        String statusMessage = LanmeliaApp.getLoginManager().getStatusMessage();
        // An empty status message hides the view entirely, so it takes no layout space.
        if (statusMessage.isEmpty()) {
            messageText.setText("");
            messageText.setVisibility(View.GONE);
        }
        else {
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(statusMessage);
        }
    }

    private void fillCredentials() {
        // When a hash is saved, its decimal text is put into the password field, so an unchanged
        // form can pass tryOfflineLogin's second check.
        if (LanmeliaApp.getLoginManager().hasPasswordHash()){
            String username = LanmeliaApp.getLoginManager().getUsername();
            String tmpHash = LanmeliaApp.getLoginManager().getPasswordHash().toString();
            usernameInput.setText(username);
            passwordInput.setText(tmpHash);
        }
        else {
            String username = LanmeliaApp.getLoginManager().getUsername();
            usernameInput.setText(username);
            passwordInput.setText("");
        }
    }

    /**
     * Closes open network connections before finishing, so pending requests do not call back into
     * a finished screen.
     */
    @Override
    public void onBackPressed() {
        WebUtils.closeConnections();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().setBackgroundDrawableResource(R.drawable.background_login);

        AppUtils.checkDeviceSensors();

        // Set up the login form.
        usernameInput = (EditText) findViewById(R.id.username);

        // Leaving the username field loads that user's saved auth and refills the form, which
        // replaces whatever is in the password field.
        usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    LanmeliaApp.getLoginManager().loadAuth(getUsername());
                    fillCredentials();
                }
            }
        });

        passwordInput = (EditText) findViewById(R.id.password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL covers the hardware Enter key; both paths go through submit so
                // permissions are requested first.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    submit();
                    return true;
                }
                return false;
            }
        });

        loginForm = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
        statusText = (TextView)findViewById(R.id.statusText);
        ImageButton maintenanceButton = (ImageButton) findViewById(R.id.maintenanceButton);
        maintenanceButton.setOnClickListener(this);
        Button logInBtn = (Button)findViewById(R.id.log_in_button);
        logInBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });
        registerButton = (Button)findViewById(R.id.register_button);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The web activity is started for a result so that a username registered there
                // comes back through onActivityResult.
                String weblink = AppUtils.getWebLink("register");
                DebugLog.log("register new user", "Register new user clicked, link:" + weblink);
                openWebLink(weblink);
            }
        });

        // Fills the form as soon as the views are bound; onResume fills it again with the latest
        // auth.
        fillCredentials();

        int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (res != ConnectionResult.SUCCESS) {
            // Request code 1000 belongs to the Play services error dialog; onActivityResult only
            // handles 1001.
            GooglePlayServicesUtil.getErrorDialog(res,this, 1000).show();
        }

        ((TextView)findViewById(R.id.version)).setText(LanmeliaApp.appState.appVersion);

        loadLogo();
    }

    /**
     * Continues with the login attempt once the permission request has been answered.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String [] permissions, int [] grantResults){
        // The login goes ahead whatever the grant results are; this callback only ends the
        // permission step that submit starts.
        attemptLogin();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume refreshes the message, logo, stored login data, form values and basic server
        // data, in case they changed while the screen was hidden.
        updateMessage();
        loadLogo();
        LanmeliaApp.appState.loadLoginData("");
        fillCredentials();
        fetchBasics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Requests the required permissions; the login continues in onRequestPermissionsResult.
     */
    public void submit() {
        // The login does not start here; it starts in onRequestPermissionsResult once the request
        // is answered.
        AppUtils.requestRequiredPermissions(this);
    }

    /**
     * Sends the login request to the server
     */
    public void postLogin(boolean offlineLoginOK) {
        DebugLog.log("login", WebUtils.getLanmeliaUrl() + "mobileLogin/... offlineLoginOK:" + offlineLoginOK);
        List<Pair<String, String>> params = new ArrayList<Pair<String, String>>();
        params.add(new Pair<String, String>("username", LanmeliaApp.getLoginManager().getUsername()));
        // Sends the raw field text, which may be the saved hash that fillCredentials put there.
        params.add(new Pair<String, String>("password", passwordInput.getText().toString()));

        if (!offlineLoginOK) {
            // A full login uses loginV2; after an offline success, loginV2_noauth only fetches
            // data, because the user is already in.
            params.add(new Pair<String, String>("action", "loginV2"));
        }
        else {
            params.add(new Pair<String, String>("action", "loginV2_noauth"));
        }
        WebUtils.postCommonRequest(WebUtils.getLanmeliaUrl() + "mobileLogin/", params, new RequestCallback() {
            @Override
            public void onFailure(String response) {
                DebugLog.log("login", "login error:" + response);
                // After an offline login the user has left this screen, so a failed background
                // request shows no toast.
                if (!offlineLoginOK) {
                    AppUtils.showToast(AppUtils.getLocalizedString(R.string.mobile_toast_login_failed), Toast.LENGTH_LONG);
                }
                showProgress(false);
                // The password field is cleared on every failure so the next attempt must re-enter
                // or refill it.
                passwordInput.setText("");

            }

            @Override
            public void onSuccess(String response) {
                DebugLog.log("login", "login success");
                handleLoginResponse(response, offlineLoginOK);
            }
        });
    }

    void handleLoginResponse(String response, boolean offlineLoginOK) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.getString("status").equals("success")) {
                if (jsonObject.has("data")) {
                    handleLoginData(new JSONObject(jsonObject.getString("data")));
                }
                // Only an online login starts a session, saves auth and opens the main screen
                // here; the offline path has done the last two already.
                if (!offlineLoginOK){
                    LanmeliaApp.getLoginManager().startSession();
                    LanmeliaApp.getLoginManager().saveLatestAuth();
                    openMainActivity();
                }
            }
            else {
                LogSender.logMessage("login failed:" + response);
                // The toast is posted to the UI thread because this runs from the request
                // callback.
                runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.showToast(AppUtils.getLocalizedString(R.string.mobile_toast_login_failed2), Toast.LENGTH_LONG);
                    }
                });
                passwordInput.setText("");
            }
        }
        catch (JSONException je) {
            LogSender.logMessage("login response parsing failed:" + je.getMessage());
            passwordInput.setText("");
        }
        // The progress view is hidden on every path, both success and failure.
        showProgress(false);
    }

    @Override
    public void onClick(View view) {
        // This activity is the click listener only for the maintenance button, so any click here
        // opens the maintenance screen.
        final Intent mIntent = new Intent(this, MaintenanceActivity.class);
        startActivity(mIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code openWebLink uses; a non-empty webUsername from the web page is
        // saved with no password hash, so it pre-fills the form next time.
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                String username = bundle.getString("webUsername");
                if (username != null && !username.isEmpty()) {
                    UserAuth userAuth = new UserAuth(username, null, "");
                    LanmeliaApp.getLoginManager().saveAuth(userAuth);
                }
            }
        }
    }

    /**
     * Opens the privacy policy in a browser
     */
    public void openPrivacyPolicyHandler(View v) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setData(Uri.parse("https://www.vendor-site.example/privacypolicy"));
        startActivity(intent);
    }

    void openWebLink(String weblink) {
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("weblink", weblink);
        startActivityForResult(intent, 1001);
    }

    /**
     * Opens the main screen without finishing this one.
     */
    void openMainActivity() {
        final Intent mIntent = new Intent(this, MainActivity.class);
        startActivity(mIntent);
    }
}
