/*
 * Drives the main screen under Robolectric against the local measurement server that TestServer
 * starts. Before each test the location permissions are granted and the user is logged in. Most
 * tests build MainActivity through a helper that waits until the map manager exists. The tests
 * then type session names into the session editor, feed a GPS fix through the background location
 * service, dispatch two-finger touches on the map, or call onReport before the map is ready. The
 * controller and service fields carry what a test created over to the @After method, and
 * TestServer.await runs the main looper while network replies arrive on other threads.
 */
package com.lanmelia.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Pair;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.map.LocProviderBackground;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The main screen's sessions and location, and the two-finger ruler, on the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    /**
     * The Robolectric application: its shadow grants the permissions and hands out started service
     * intents, and its location manager is the one the location test feeds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** Closed after each test, so its map handler, receivers and location client do not outlive it. */
    private ActivityController<MainActivity> mainScreen;
    /**
     * Set only by the location test, from the intent the main screen started, so it stays null in
     * the other tests.
     */
    private ServiceController<LocProviderBackground> locationService;

    /**
     * There is no login in the tests themselves, so each one starts with a stored login and
     * setup() shows the main screen.
     */
    @Before
    public void logIn() throws Exception {
        // The location permission the login screen asks for, as the user allows it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Starts the server on first use only, then reuses it and repoints the app's server
        // setting at it for every test.
        TestServer.login(app, "forester", "pine-2024");
    }

    /**
     * Each field is null when its test never created it or failed first, hence the checks.
     */
    @After
    public void closeMainScreen() {
        if (mainScreen != null) {
            mainScreen.pause().stop().destroy();
        }
        if (locationService != null) {
            locationService.destroy();
        }
    }

    /**
     * setup() takes the activity through create, start and resume. The map is delivered later, so
     * mapManager is null right after setup.
     */
    private MainActivity mainScreen() throws Exception {
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mainScreen.get();
        // await gives up after 500 rounds of 20 ms sleep plus 20 ms of looper time, roughly 10 s,
        // and fails the test.
        TestServer.await(() -> activity.mapManager != null);
        return activity;
    }

    /**
     * Depth-first search that returns the first ListView at or under view, or null when there is
     * none. The list is found by type, not by id.
     */
    private static ListView sessionList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // The instanceof test sits in the loop condition, so a leaf view ends the loop with no
        // cast and no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = sessionList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * Focus comes first and the looper is idled so focus handlers run before the text arrives.
     * DONE then commits the name, and the second idle runs whatever that posts before the caller
     * asserts.
     */
    private void type(SessionTextEditor editor, String name) {
        editor.requestFocus();
        shadowOf(Looper.getMainLooper()).idle();
        editor.setText(name);
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The sample is uploaded straight to the server, so the only count the report can show comes
     * from the server.
     */
    @Test
    public void aNameTypedInTheEditorSwitchesTheSessionAndItsReport() throws Exception {
        // A sample under "ridge" on the server gives that session a report and a place in the server's list.
        boolean[] uploaded = new boolean[1];
        // The upload/ form fields go in as name/value pairs. onFailure does nothing, so a failed
        // upload leaves the flag false and the await below fails the test.
        WebUtils.postCommonRequest(WebUtils.getLanmeliaUrl() + "upload/", Arrays.asList(new Pair<>("username", "forester"),
                new Pair<>("session", "ridge"), new Pair<>("sampleIdentifier", "ridge-1"), new Pair<>("sample_type", "basal"),
                new Pair<>("dateTime", "2024-06-01T10:00:00Z"), new Pair<>("latitude", "61.44"), new Pair<>("longitude", "23.88")),
                new RequestCallback() {
                    @Override
                    protected void onSuccess(String result) {
                        // A one-element array, because the anonymous class can only capture an
                        // effectively final local.
                        uploaded[0] = true;
                    }

                    @Override
                    protected void onFailure(String error) {
                    }
                });
        // Waiting before the screen opens makes sure the server already holds the sample when the
        // session is switched.
        TestServer.await(() -> uploaded[0]);
        MainActivity activity = mainScreen();
        SessionTextEditor editor = activity.getSessionEditor();
        TextView reportButton = activity.findViewById(R.id.reportButton);

        // Typed first, so it should end up second in the list, after "ridge".
        type(editor, "pine-ridge");
        type(editor, "ridge");

        assertEquals("ridge", LanmeliaApp.appState.getManualSession());
        // The report text arrives from the server asynchronously. The expected counts are one
        // sample (the upload above) and no notes.
        TestServer.await(() -> reportButton.getText().toString().equals("samples: 1, notes: 0"));
        // The list holds the typed names, newest first, the earlier one whole, then the server's sessions.
        editor.requestFocus();
        // Idling after focus lets the editor fill and show its session list before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = sessionList(activity.findViewById(R.id.sidebarlayout));
        assertEquals("\u270D ridge", list.getAdapter().getItem(0).toString());
        assertEquals("\u270D pine-ridge", list.getAdapter().getItem(1).toString());
        boolean serverSession = false;
        // Entries from index 2 on come from the server. Only the "ridge / " prefix is checked, not
        // the rest of the label.
        for (int i = 2; i < list.getAdapter().getCount(); i++) {
            serverSession |= list.getAdapter().getItem(i).toString().startsWith("ridge / ");
        }
        assertTrue(serverSession);
    }

    /**
     * Follows a fix from the platform location manager through the background service to the app
     * state and the map.
     */
    @Test
    public void aLocationFixReachesTheIndicatorOnTheMap() throws Exception {
        MainActivity activity = mainScreen();
        // Background GPS is on by default, so the main screen starts the background provider.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocProviderBackground.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself. The test builds it from that same
        // intent and delivers one start command (flags 0, startId 1).
        locationService = Robolectric.buildService(LocProviderBackground.class, started).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(61.5);
        fix.setLongitude(23.75);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        // The shadow passes the fix to the listeners registered on this manager. The idle runs
        // anything they post to the main looper.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // LatLng compares by value, so a new object with the fix's coordinates matches the stored
        // one.
        LatLng here = new LatLng(61.5, 23.75);
        assertEquals(here, LanmeliaApp.appState.currentLocation);
        GoogleMap map = activity.mapManager.getMap();
        // The accuracy circle is taken to be the map's first circle. Its radius must equal the 20
        // m accuracy exactly (delta 0).
        Circle accuracy = map.getCircles().get(0);
        assertEquals(here, accuracy.getCenter());
        assertEquals(20, accuracy.getRadius(), 0);
        assertTrue(map.getMarkers().stream().anyMatch(marker -> marker.getPosition().equals(here)));
    }

    /**
     * Builds one event for all the given fingers, each offset by the map's window origin, so
     * callers give points relative to the map. Pointer ids are the array indices, so passing the
     * fingers in the same order keeps each finger's id stable across events.
     */
    private static void touch(MainActivity activity, int action, Point... fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers.length];
        int[] origin = new int[2];
        activity.findViewById(R.id.map).getLocationInWindow(origin);
        for (int i = 0; i < fingers.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = origin[0] + fingers[i].x;
            coords[i].y = origin[1] + fingers[i].y;
            coords[i].pressure = 1;
        }
        // Arguments after the coords are: meta state 0, button state 0, x/y precision 1, device 0,
        // edge flags 0, touchscreen source, flags 0. Every event has down time 0 and event time
        // 100.
        MotionEvent event = MotionEvent.obtain(0, 100, action, fingers.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
    }

    @Test
    public void twoFingersHeldOnTheMapShowADistanceRuler() throws Exception {
        MainActivity activity = mainScreen();
        GoogleMap map = activity.mapManager.getMap();
        // Two fingers held still on the map, clear of the buttons, then one lifted.
        Point first = new Point(100, 150);
        Point second = new Point(180, 250);
        touch(activity, MotionEvent.ACTION_DOWN, first);
        // The finger's index is shifted into the action's index bits: ACTION_POINTER_DOWN (5) with
        // index 1 shifted by 8 gives 0x105, meaning the second finger goes down.
        touch(activity, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second);
        // Two moves to the same positions stand for both fingers held still.
        touch(activity, MotionEvent.ACTION_MOVE, first, second);
        touch(activity, MotionEvent.ACTION_MOVE, first, second);
        touch(activity, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second);

        // fromScreenLocation takes map-relative pixels, the same frame the touch helper offset
        // from, so these are the ruler's expected ends.
        LatLng start = map.getProjection().fromScreenLocation(first);
        LatLng end = map.getProjection().fromScreenLocation(second);
        // The ruler's line is the first polyline coloured opaque white. get() throws if there is
        // none.
        Polyline dashed = map.getPolylines().stream().filter(line -> line.getColor() == 0xffffffff).findFirst().get();
        assertEquals(Arrays.asList(start, end), dashed.getPoints());
        // The midpoint averages latitude and longitude separately, for example 61.40 and 61.50
        // give 61.45.
        LatLng middle = new LatLng((start.latitude + end.latitude) / 2, (start.longitude + end.longitude) / 2);
        List<Marker> markers = map.getMarkers();
        assertTrue(markers.stream().anyMatch(marker -> marker.getPosition().equals(middle) && marker.getIcon() != null));
        // The ruler clears itself after 15 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // After 15 s of looper time no polyline of any colour is left.
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void anEmptyReportBeforeTheMapIsReadyFillsTheReportButton() throws Exception {
        // Only create and start run, so the map callback posted during setup has not been
        // delivered yet.
        mainScreen = Robolectric.buildActivity(MainActivity.class).create().start();
        MainActivity activity = mainScreen.get();
        assertNull(activity.mapManager); // the map calls back after the current work
        // An empty report string gives no counts, so the button must fall back to the localized
        // "not known" text.
        activity.onReport("");
        assertEquals(LanmeliaApp.appState.getLocalizedString("ba_not_known_mainview_text", true),
                ((TextView) activity.findViewById(R.id.reportButton)).getText().toString());
    }
}
