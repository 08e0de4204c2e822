/*
 * Robolectric tests that drive the login, web page, maintenance and main screens against the local
 * TestServer, then check what each step leaves behind: started intents, toasts, feature flags,
 * settings read back from storage, the active server address and log lines the server received.
 * setUp points the app at the test server and gives the emulated phone a camera and a charged
 * battery before every test. Most logins go through typeAndLogIn, which clicks the button and then
 * answers the permission request itself. Replies arrive in the background, so tests wait with
 * TestServer.await and read results from LanmeliaApp's static state, FeatureUtils, WebUtils and
 * named SharedPreferences files such as devTools.
 */
package com.lanmelia.androidapp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmelia.androidapp.AppState;
import com.lanmelia.androidapp.FeatureUtils;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.ServerSettings;
import com.lanmelia.androidapp.TestServer;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.WebUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Points the app at the test server; the same call returns the server's base address,
        // which later assertions build expected URLs from.
        TestServer.use(app);
        // The phone: a camera (the main screen's photo view needs one) and a battery.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // The sticky broadcast reports 80 of a scale of 100, an 80 percent charge, so any later
        // registration for battery changes receives it at once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
    }

    /** Types the credentials and presses log in; the permission answer continues the login. */
    private static LoginActivity typeAndLogIn(String user, String password) {
        // Builds and fully sets up a fresh login screen, then hands it to the overload below.
        return typeAndLogIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), user, password);
    }

    private static LoginActivity typeAndLogIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click is expected to start a permission request rather than finish the login by
        // itself.
        login.findViewById(R.id.log_in_button).performClick();
        // Taking this intent off the queue stops it from being mistaken for the main screen intent
        // that the tests peek for afterwards.
        shadowOf(login).getNextStartedActivity(); // the permission request
        // Delivers an answer for request code 1 with empty permission and result arrays; the tests
        // rely on any answer letting the login carry on.
        login.onRequestPermissionsResult(1, new String[0], new int[0]);
        return login;
    }

    @Test
    public void twoUsersLogInInTurnAndReachTheMainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView register = login.findViewById(R.id.register_button);
        // A visible register button is taken as the sign that the basics from the server have
        // loaded.
        TestServer.await(() -> register.getVisibility() == View.VISIBLE); // the basics, fields empty
        register.performClick();
        Intent web = shadowOf(login).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The register link is the server's base address followed by the registration path.
        assertEquals(TestServer.use(app) + "/trest/estima/register/", web.getStringExtra("weblink"));
        // Opening the page with a different link shows that the web screen appends the mobile
        // query parameter to whatever link it is given.
        WebActivity page = Robolectric.buildActivity(WebActivity.class, web.putExtra("weblink", "https://forest.example/register/")).setup().get();
        assertEquals("https://forest.example/register/?mobile=1", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        typeAndLogIn(login, "forester", "pine-2024");
        // Peeking waits without consuming the intent, so the next line can still take it.
        TestServer.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // These flags, the tile configuration, the GPS radius, JPEG quality and localized strings
        // are all expected to reflect forester's login reply, applied app-wide.
        assertTrue(FeatureUtils.isLogStackEnabled());
        assertTrue(FeatureUtils.isTrailsEnabled());
        assertEquals(1, LanmeliaApp.appState.mapTileConfigs.size());
        assertEquals(10, LanmeliaApp.appState.gpsSettings.getInt("visible_geo_radius"));
        assertEquals(90, ServerSettings.getJpegQuality());
        assertEquals("Find", LanmeliaApp.appState.getLocalizedString("find", true));
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.text_screen_name)).getText().toString().endsWith("/forester"));

        // A second login on a new login screen, in the same app process.
        LoginActivity second = typeAndLogIn("visitor", "birch-2024");
        TestServer.await(() -> shadowOf(second).peekNextStartedActivity() != null);
        // The visitor's flags replace forester's rather than adding to them, so log stack and
        // trails are off again.
        assertTrue(FeatureUtils.isFeatureEnabled("no_license_user"));
        assertFalse(FeatureUtils.isLogStackEnabled());
        assertFalse(FeatureUtils.isTrailsEnabled());
    }

    @Test
    public void emptyUsernameAndWrongPasswordAreRefused() throws Exception {
        LoginActivity login = typeAndLogIn("", "pine-2024");
        // An empty user name is caught on the form: the field gets the required error and the
        // status text stays empty.
        assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertEquals("", ((TextView) login.findViewById(R.id.statusText)).getText().toString()); // not signing in

        // forester has not logged in on this phone: no stored password lets "wrong" in offline.
        LoginActivity wrong = typeAndLogIn("forester", "wrong");
        // The toast comes from the background login, so the test waits for one to appear.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A refused password shows the second failure text, clears the password field and starts
        // no screen.
        assertEquals(app.getString(R.string.mobile_toast_login_failed2), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) wrong.findViewById(R.id.password)).getText().toString());
        assertNull(shadowOf(wrong).getNextStartedActivity());

        // A server whose reply breaks off after its headers: the login fails and says so.
        app.getSharedPreferences("devTools", 0).edit().putString("serverPrefix", TestServer.brokenReplies()).commit();
        // Clears the earlier toast so the wait below can only be satisfied by a new one.
        ShadowToast.reset();
        typeAndLogIn("visitor", "birch-2024");
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // A broken reply shows the first failure text, which differs from the text for a refused
        // password.
        assertEquals(app.getString(R.string.mobile_toast_login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingSetOnTheMaintenanceScreenIsReadBackAfterReopening() {
        MaintenanceActivity screen = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        SeekBar distance = screen.findViewById(R.id.DistanceSeekBar);
        distance.setProgress(50);
        // The stop-tracking callback, which a lifted finger would trigger, is called by hand after
        // the progress is set to 50.
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        screen.findViewById(R.id.locationVisibleCheckBox).performClick();

        // A new AppState that loads the settings plays the part of an app restart, so the values
        // must have reached storage.
        AppState restarted = new AppState(app);
        restarted.loadAppSettings();
        // Bar progress 50 reads back as a minimum distance of 200, and the reopened screen labels
        // it "200 cm".
        assertEquals(200, restarted.getMinDistance());
        assertFalse(restarted.isLocationVisible());
        MaintenanceActivity reopened = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        assertEquals(50, ((SeekBar) reopened.findViewById(R.id.DistanceSeekBar)).getProgress());
        assertEquals("200 cm", ((TextView) reopened.findViewById(R.id.DistanceLabel)).getText().toString());
        assertFalse(((CheckBox) reopened.findViewById(R.id.locationVisibleCheckBox)).isChecked());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text takes its real width
    public void serverAddressEditorChangesTheServerUrl() throws Exception {
        // Keeps the live test server's address for later, then stores an address where nothing
        // listens.
        String address = TestServer.use(app);
        app.getSharedPreferences("devTools", 0).edit().putString("serverPrefix", "http://127.0.0.1:1").commit();
        // Loading and saving forester's login gives the app a remembered user that the address
        // change must drop.
        LanmeliaApp.getLoginManager().loadAuth("forester");
        LanmeliaApp.getLoginManager().saveLatestAuth();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup(); // no server there
        // Pausing leaves the login screen in the background, to be resumed once the address has
        // changed.
        login.pause();

        MaintenanceActivity screen = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        // The log button fills the log layout, including a view tagged emptyDrawings and a row of
        // queue entries.
        screen.findViewById(R.id.logButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View emptyDrawings = screen.getWindow().getDecorView().findViewWithTag("emptyDrawings");
        // Native graphics give the text its real width, so this checks that the view has a width
        // and fits inside its parent.
        assertTrue(emptyDrawings.getWidth() > 0 && emptyDrawings.getRight() <= ((View) emptyDrawings.getParent()).getWidth()); // on the screen
        ViewGroup queueRow = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.logLayout)).getChildAt(0);
        for (int i = 0; i < 6; i++) {
            queueRow.getChildAt(0).performClick();
        }
        screen.serverPrefixField.setText("172.20.0.5"); // a private network: plain http
        // Pressing done applies the field: a bare address gets an http scheme and the app's path
        // appended.
        screen.serverPrefixField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("http://172.20.0.5/trest/estima/", WebUtils.getLanmeliaUrl());
        // An address outside the private ranges is not reported as private.
        assertFalse(WebUtils.isPrivateIP("176.16.0.5"));
        screen.serverPrefixField.setText(address);
        screen.serverPrefixField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(address + "/trest/estima/", WebUtils.getLanmeliaUrl());
        // Changing the server leaves no remembered login, so the user name is empty.
        assertEquals("", LanmeliaApp.getLoginManager().getUsername());

        // Back on the login screen, the basics come from the new address.
        login.resume();
        View register = login.get().findViewById(R.id.register_button);
        // Resuming makes the screen load the basics again, and a visible register button shows
        // they came from the new address.
        TestServer.await(() -> register.getVisibility() == View.VISIBLE);
    }

    @Test
    public void loggedMessageReachesTheServerWhenTheMainScreenResumesAndIsCleared() throws Exception {
        // Gives the log line a user to be sent under.
        LanmeliaApp.getLoginManager().loadAuth("forester");
        LogSender.logMessage("a log line for the server");
        // Starting the main screen is what sends the stored log lines.
        Robolectric.buildActivity(MainActivity.class).setup();

        File serverLog = new File(TestServer.folder, "client.log");
        // The server appends what it receives to client.log in its folder, which may take a moment
        // to appear.
        TestServer.await(() -> serverLog.exists() && read(serverLog).contains("a log line for the server"));
        String log = read(serverLog);
        int line = log.indexOf("a log line for the server");
        // The last header line starting with "--- " before the message must name the user and the
        // app version.
        assertTrue(log.substring(log.lastIndexOf("--- ", line), line).contains(" user=forester appVersion=1.0/1\n"));
        SharedPreferences kept = app.getSharedPreferences("LogSenderStorage", 0);
        // Once sent, the message is removed from the log kept on the phone.
        TestServer.await(() -> !kept.getString("log", "").contains("a log line for the server"));
    }

    /**
     * Reads a whole file as text, turning failures into an unchecked exception so the method can
     * be called inside await lambdas.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
