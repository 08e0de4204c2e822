package com.lanmelia.androidapp.parcelfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.FeatureUtils;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.TestServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Open a parcel from the list (server and cached), and create one from the map centre. */
@RunWith(RobolectricTestRunner.class)
public class ParcelJobsTest {
    /** The main screen of the test, closed after it: its map handler and receivers would outlive it. */
    private ActivityController<MainActivity> mainScreen;

    @After
    public void closeMainScreen() {
        // Null when setup never ran, as when login throws; the lifecycle is walked back in order,
        // pause and stop before destroy.
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    /** Logs the user in on the server stand-in and opens the main screen with its map. */
    private MainActivity loginAndOpenMain(String user, String password) throws Exception {
        TestServer.login(RuntimeEnvironment.getApplication(), user, password);
        // the shipped forester also has logstack, whose mode hides the parcel button
        FeatureUtils.setFeature("logstack", false);
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainScreen.get();
        // The map manager appears only after setup returns, and callers read
        // main.mapManager.getMap() at once, so wait for it here.
        TestServer.await(() -> activity.mapManager != null);
        return activity;
    }

    /** Taps the parcel button and starts the parcel screen it asks for. */
    private static ParcelFetchActivity openParcelScreen(MainActivity main) {
        main.findViewById(R.id.load_parcel_button).performClick();
        // Peek, not get: the start stays queued so returnResult can take it and check its request
        // code.
        return Robolectric.buildActivity(ParcelFetchActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
    }

    /** Hands the finished screen's result back to the main screen. */
    private static void returnResult(MainActivity main, ParcelFetchActivity screen) {
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Every parcel screen start, from the button or from a finished creation, uses request
        // code 100.
        assertEquals(100, started.requestCode);
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs the queued main-thread work so the parcel is drawn and the button renamed before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The server moves to the address (a closed port: it is gone), and the login picks it up. */
    private static void serverMoves(MainActivity main, String user, String address) {
        // commit writes at once, so loadAuth below already reads the new prefix.
        main.getSharedPreferences("devTools", 0).edit().putString("serverPrefix", address).commit();
        LanmeliaApp.getLoginManager().loadAuth(user);
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Depth first; returns the first shown TextView, buttons included, whose text equals the given
     * one, or null. A hidden copy of the label is passed over.
     */
    private static View findButton(View v, String text) {
        if (v instanceof TextView && v.isShown() && text(v).equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findButton(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Hidden markers are not counted, so this checks the badges shown, not only those added.
     */
    private static int visibleMarkers(GoogleMap map) {
        int n = 0;
        for (Marker m : map.getMarkers()) if (m.isVisible()) n++;
        return n;
    }

    /** Fetch on the crosshair panel opened from the parcel screen's create button. */
    private static Dialog startCreate(MainActivity main) {
        ParcelFetchActivity screen = openParcelScreen(main);
        // Lets the parcel screen settle before its create button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.createNewOnMapButton).performClick();
        returnResult(main, screen);
        // Found by its localized label, so this follows the app's language.
        findButton(main.findViewById(R.id.rl), LanmeliaApp.appState.getLocalizedString("fetch", true)).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void openParcelFromListThenCancelThenFromCache() throws Exception {
        MainActivity main = loginAndOpenMain("visitor", "birch-2024");
        GoogleMap map = main.mapManager.getMap();
        ParcelFetchActivity screen = openParcelScreen(main);
        ListView list = screen.findViewById(R.id.listView1);
        // The visitor's server list holds exactly one parcel.
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        EditText search = screen.findViewById(R.id.searchbox);
        // A term matching nothing empties the list; "demo" then finds "Demo parcel", so the filter
        // ignores case.
        search.setText("zzz");
        TestServer.await(() -> list.getAdapter().getCount() == 0);
        search.setText("demo");
        TestServer.await(() -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        // Opening from the server finishes asynchronously, so wait; the cached copy below finishes
        // at once.
        TestServer.await(screen::isFinishing);
        returnResult(main, screen);

        // two stands drawn with their badges, the parcel named on the button, the camera on it
        assertEquals(2, map.getPolygons().size());
        // One badge per stand: two polygons, two shown markers.
        assertEquals(2, visibleMarkers(map));
        assertEquals("Demo parcel", text(main.findViewById(R.id.load_parcel_button)));
        assertEquals(61.43795, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(23.8813, map.getCameraPosition().target.longitude, 1e-6);

        // a fix inside the first stand switches the session to it
        TestServer.fix(main, 61.4380, 23.8800);
        assertEquals("Stand 1", LanmeliaApp.appState.getManualSession());
        assertEquals("demo-1-1", LanmeliaApp.appState.getSessionId());

        // Cancel clears the parcel
        screen = openParcelScreen(main);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.cancelButton).performClick();
        returnResult(main, screen);
        assertEquals(0, map.getPolygons().size());
        // All markers, hidden or not: Cancel removes them rather than hiding them.
        assertEquals(0, map.getMarkers().size());
        assertEquals("Load parcel", text(main.findViewById(R.id.load_parcel_button)));

        // the cached copy is listed and opens with the server gone
        serverMoves(main, "visitor", "http://127.0.0.1:9");
        screen = openParcelScreen(main);
        shadowOf(Looper.getMainLooper()).idle();
        ListView cached = screen.findViewById(R.id.listView1);
        // Cached entries carry a " (local)" suffix in the list, which the main screen's button
        // leaves off.
        assertEquals("Demo parcel (local)", cached.getAdapter().getItem(0).toString());
        shadowOf(cached).performItemClick(0);
        assertTrue(screen.isFinishing());
        returnResult(main, screen);
        assertEquals(2, map.getPolygons().size());
        assertEquals("Demo parcel", text(main.findViewById(R.id.load_parcel_button)));
    }

    @Test
    public void createParcelAtMapCentre() throws Exception {
        MainActivity main = loginAndOpenMain("forester", "pine-2024");
        GoogleMap map = main.mapManager.getMap();
        // The new parcel is made at this centre, and the camera is expected back at 62.0, 25.0
        // afterwards.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(62.0, 25.0), 16));
        Dialog naming = startCreate(main);
        ((EditText) naming.findViewById(R.id.input_edit)).setText("North corner");
        naming.findViewById(R.id.button_ok).performClick();
        // OK closes the naming dialog at once; the creation goes on in the background.
        assertFalse(naming.isShowing());

        // the server's task is polled until the parcel is ready, then the parcel screen loads it
        TestServer.await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent load = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Built from the started intent itself, as no button tap opens this screen.
        ParcelFetchActivity screen = Robolectric.buildActivity(ParcelFetchActivity.class, load).setup().get();
        TestServer.await(screen::isFinishing);
        returnResult(main, screen);
        assertEquals(1, map.getPolygons().size());
        assertEquals("North corner", text(main.findViewById(R.id.load_parcel_button)));
        assertEquals(62.0, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(25.0, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void pollingFailureShowsConnectionErrorDialog() throws Exception {
        pollingFailsWith("http://127.0.0.1:9"); // no server
    }

    @Test
    public void pollReplyThatBreaksOffShowsConnectionErrorDialog() throws Exception {
        pollingFailsWith(TestServer.brokenReplies());
    }

    private void pollingFailsWith(String pollAddress) throws Exception {
        MainActivity main = loginAndOpenMain("forester", "pine-2024");
        Dialog naming = startCreate(main);
        // Autoname creates the parcel without typing a name.
        naming.findViewById(R.id.button_autoname).performClick();
        // the import request is on its way; the status polls go to the other address
        serverMoves(main, "forester", pollAddress);
        // Compared by identity: any new dialog ends the wait, and it must then be the error.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != naming);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // textView1 of the error dialog holds the localized message.
        assertEquals(LanmeliaApp.appState.getLocalizedString("connectionError", true), text(error.findViewById(R.id.textView1)));
    }
}
