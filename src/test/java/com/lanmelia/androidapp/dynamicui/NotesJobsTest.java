/*
 * Tests the note menu sent by the server, the send queue and the session report on the main
 * screen. The helper logs in as visitor, builds MainActivity, waits until both the map and the
 * server's top menu are in place, and switches to a session named by the test. Views are found by
 * type through a walk that keeps only shown views, and selector values are picked by title and
 * visual name. A send is detected by comparing the keys of the SendQueueStorage preferences before
 * and after the tap, and an upload by that store emptying. Waits run the main looper through
 * TestServer.await, and teardown idles the looper before closing the activity.
 */
package com.lanmelia.androidapp.dynamicui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.dynamicui.InputsStore;
import app.dynamicui.LogoCache;
import app.dynamicui.ValueSelector;
import app.report.NoteView;
import app.report.ReportView;

import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.TestServer;
import com.lanmelia.androidapp.parcelfetch.ParcelFetchActivity;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The server's note menu to a sent note; the session report and the notes list. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    /**
     * Stays null in tests that never build the main screen, such as the logo test, and teardown
     * then skips it.
     */
    private ActivityController<MainActivity> mainScreen;

    @After
    public void closeMainScreen() {
        // Idling before destroy lets the broadcasts still pending reach receivers that are
        // registered at that point.
        shadowOf(Looper.getMainLooper()).idle(); // the app's broadcasts are delivered in this test
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    /** visitor on the main screen with the server's menu (getui/), in a session of the test's own. */
    private MainActivity mainScreen(String session) throws Exception {
        // This class has no @Before, so each test logs in through this helper. The server itself
        // is started once and reused.
        TestServer.login(RuntimeEnvironment.getApplication(), "visitor", "birch-2024");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        LinearLayout menu = main.findViewById(R.id.topMenuLayout);
        // The map callback and the getui/ menu both arrive asynchronously, so both must be present
        // before the session switch.
        TestServer.await(() -> main.mapManager != null && menu.getChildCount() > 0);
        // The second argument is passed as null.
        main.mapManager.switchSession(session, null);
        return main;
    }

    /** Opens the server's "Observation" page. */
    private static void openPage(MainActivity main) {
        LinearLayout menu = main.findViewById(R.id.topMenuLayout);
        // The first menu entry must read "observation", so a changed menu fails here and not at a
        // later lookup.
        assertEquals("observation", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
    }

    /** Taps the value shown as visual in the page's selector titled title. */
    private static void choose(ViewGroup page, String title, String visual) throws Exception {
        // The selector may be created only after the page opens, so it is searched for again in
        // every await round. It is ready once its list has laid out cells.
        ValueSelector[] selector = new ValueSelector[1];
        TestServer.await(() -> (selector[0] = selector(page, title)) != null && selector[0].getListView().getChildCount() > 0);
        // The first cell whose visualName matches is clicked. Otherwise the error names both the
        // title and the missing value.
        for (View cell : views(selector[0].getListView(), DynamicButton.class)) {
            if (((DynamicButton) cell).visualName.equals(visual)) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError(title + ": " + visual + " not shown");
    }

    /**
     * A selector matches when any shown TextView inside it has exactly the title text. The first
     * match in tree order wins, and null means none matched.
     */
    private static ValueSelector selector(ViewGroup page, String title) {
        for (View selector : views(page, ValueSelector.class)) {
            for (View text : views(selector, TextView.class)) if (((TextView) text).getText().toString().equals(title)) return (ValueSelector) selector;
        }
        return null;
    }

    /**
     * The first shown ResultView on the page. It throws IndexOutOfBoundsException when none is
     * shown.
     */
    private static ResultView resultBar(ViewGroup page) {
        return (ResultView) views(page, ResultView.class).get(0);
    }

    /**
     * Packets are read straight from the SharedPreferences store, mode 0 being private. Each key
     * is a packet id and each value a JSON string.
     */
    private static Map<String, ?> queue(MainActivity main) {
        return main.getSharedPreferences("SendQueueStorage", 0).getAll();
    }

    /** A note sent from the Observation page with the given species; returns its queued packet. */
    private static JSONObject sendNote(MainActivity main, String species) throws Exception {
        ViewGroup page = main.findViewById(R.id.mainContainerRLayout);
        openPage(main);
        choose(page, "Species", species);
        // A copy of the keys before sending, so the new packet is the one key missing from it.
        Set<String> queued = new HashSet<>(queue(main).keySet());
        resultBar(page).sendButton.performClick();
        // The first key absent before the tap is the new packet. If no new key is found, the test
        // fails with "nothing queued".
        for (Map.Entry<String, ?> packet : queue(main).entrySet()) {
            if (!queued.contains(packet.getKey())) return new JSONObject((String) packet.getValue());
        }
        throw new AssertionError("nothing queued");
    }

    /**
     * Pre-order walk, so index 0 is the first match in layout order. isShown also needs every
     * ancestor to be visible, which drops hidden pages and cells.
     */
    private static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root) && root.isShown()) found.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    @Test
    public void menuFromTheServerSendsANoteToTheQueueAndTheNotes() throws Exception {
        MainActivity main = mainScreen("menu");
        JSONObject packet = sendNote(main, "Spruce");

        // The note holds the path and the chosen value's id from the menu, not its visual name.
        assertEquals("[{\"path\":\"observation\",\"species\":\"2\"}]", packet.getString("note"));
        assertEquals("menu", packet.getString("sessionName"));
        // The stored note's uuid equals the packet's note_id, and its visual text joins the page
        // and the species.
        JSONObject stored = (JSONObject) InputsStore.getNotes().get(0);
        assertEquals(packet.getString("note_id"), stored.getString("uuid"));
        assertEquals("observation, Spruce", stored.getString("visual"));
        // Only after the upload has emptied the queue is the page expected to be hidden.
        TestServer.await(() -> queue(main).isEmpty()); // uploaded
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainContainerRLayout).getVisibility());
    }

    @Test
    public void sendShowsOnlyWhenTheRequiredKeysAreChosen() throws Exception {
        MainActivity main = mainScreen("required keys");
        ViewGroup page = main.findViewById(R.id.mainContainerRLayout);
        openPage(main);
        // Damage alone leaves the required Species key unset.
        choose(page, "Damage", "Wind");
        ResultView bar = resultBar(page);
        // The button is gone but still clickable in code. The empty queue shows the click handler
        // itself refuses to send.
        assertEquals(View.GONE, bar.sendButton.getVisibility()); // species is required
        bar.sendButton.performClick();
        assertTrue(queue(main).isEmpty());

        choose(page, "Species", "Pine");
        assertEquals(View.VISIBLE, bar.sendButton.getVisibility());
        // Choosing the same value again clears it, so the required key is missing once more.
        choose(page, "Species", "Pine"); // chosen again: unchosen
        assertEquals(View.GONE, bar.sendButton.getVisibility());
    }

    /** Opens "Demo parcel" from the parcel screen, and a fix inside its first stand selects that stand. */
    private static void openStand(MainActivity main) throws Exception {
        // The parcel screen is started for a result, which Robolectric records but does not
        // launch. The test builds it from the peeked intent.
        main.findViewById(R.id.load_parcel_button).performClick();
        ParcelFetchActivity screen = Robolectric.buildActivity(ParcelFetchActivity.class,
                shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
        // The list is filled from the server asynchronously, and exactly one parcel is expected.
        ListView list = screen.findViewById(R.id.listView1);
        TestServer.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicking the parcel makes the screen finish with a result, which the next await waits
        // for.
        shadowOf(list).performItemClick(0);
        TestServer.await(screen::isFinishing);
        // Unlike the earlier peek, getNextStartedActivityForResult removes the request.
        // receiveResult then delivers the screen's result code and intent to the main screen.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // A 5 m fix at these coordinates falls inside the first stand, which selects it.
        TestServer.fix(main, 61.4380, 23.8800);
    }

    @Test
    public void reportReachesTheButtonAndTheReportView() throws Exception {
        MainActivity main = mainScreen("report");
        openStand(main);
        sendNote(main, "Birch");
        TestServer.await(() -> queue(main).isEmpty());
        // Polls are 12 s apart, so 12 s of looper time brings the next report poll after the
        // upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); // the next poll
        TextView reportButton = main.findViewById(R.id.reportButton);
        TestServer.await(() -> reportButton.getText().toString().equals("samples: 0, notes: 1"));
        // with the parcel open, the bottom buttons each keep a room of their own
        List<Rect> shown = new ArrayList<>();
        // Each button must be at least partly on screen, and its rectangle must not overlap any
        // earlier one. Four buttons give six pairwise checks.
        for (int id : new int[] {R.id.load_parcel_button, R.id.mapTileLoadingButton, R.id.reportButton, R.id.btnRecenter}) {
            Rect r = new Rect();
            assertTrue(main.findViewById(id).getGlobalVisibleRect(r));
            for (Rect other : shown) assertFalse(Rect.intersects(r, other));
            shown.add(r);
        }

        reportButton.performClick();
        ReportView report = (ReportView) views(main.findViewById(R.id.report_layout), ReportView.class).get(0);
        List<View> notes = views(report, NoteView.class);
        assertTrue(views(notes.get(0), TextView.class).stream().anyMatch(t -> ((TextView) t).getText().toString().equals("observation, Birch")));
        List<View> pages = views(report, WebView.class);
        // The HTML each WebView received is read from the shadow's last loadDataWithBaseURL call.
        String html = ((ShadowWebView) Shadow.extract(pages.get(0))).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>Stand 1</h3>") && html.contains("Species: Birch"));
        String stand = ((ShadowWebView) Shadow.extract(pages.get(1))).getLastLoadDataWithBaseURL().data;
        assertTrue(stand, stand.startsWith("<b>Stand 1</b>")); // the stand's base data on the second page
        // Back closes the report view by setting it to GONE.
        main.onBackPressed();
        assertEquals(View.GONE, report.getVisibility());
    }

    @Test
    public void deletedNoteGoesToTheQueueAndLeavesTheList() throws Exception {
        MainActivity main = mainScreen("note deletion");
        String kept = sendNote(main, "Pine").getString("note_id");
        String deleted = sendNote(main, "Spruce").getString("note_id");
        // Both notes are uploaded first, so the queue is empty before the delete.
        TestServer.await(() -> queue(main).isEmpty());
        main.findViewById(R.id.reportButton).performClick();
        NoteView notes = (NoteView) views(main.findViewById(R.id.report_layout), NoteView.class).get(0);
        // Each row is tagged with its note's uuid, the same value as the packet's note_id.
        View row = notes.findViewWithTag(deleted);

        ((ViewGroup) row).getChildAt(3).performClick(); // Ⓧ
        // Cancelling must change nothing: both notes stay and nothing is queued.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertEquals(2, InputsStore.getNotes().size());
        assertTrue(queue(main).isEmpty());

        ((ViewGroup) row).getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        // The row is hidden as INVISIBLE, not removed, so the reference still works.
        assertEquals(View.INVISIBLE, row.getVisibility());
        assertEquals(kept, ((JSONObject) InputsStore.getNotes().get(0)).getString("uuid"));
        assertEquals(1, InputsStore.getNotes().size());
        // The delete packet is queued under the deleted note's id, and its note payload carries
        // only the delete flag.
        JSONObject packet = new JSONObject((String) queue(main).get(deleted));
        assertEquals("[{\"delete\":true}]", packet.getString("note"));
        assertNull(queue(main).get(kept));
    }

    @Test
    public void selectorWithoutTitleTakesTapsAndLongPresses() throws Exception {
        MainActivity main = mainScreen("untitled selector");
        // The menu is read from the server's data file in the working directory. The second
        // selection (Damage) loses its visual_title, and the changed menu is handed straight to
        // the UI manager without a server round trip.
        JSONObject menu = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")))).getJSONObject("menu");
        menu.getJSONArray("menustructure").getJSONObject(0).getJSONArray("selections").getJSONObject(1).remove("visual_title"); // Damage
        LanmeliaApp.appState.dynamicUIManager.updateUiStructures(menu.toString());
        ViewGroup page = main.findViewById(R.id.mainContainerRLayout);
        openPage(main);
        choose(page, "Species", "Pine");
        ValueSelector[] damage = new ValueSelector[1];
        // The second selector appears only after Species is chosen. It has no title to search by,
        // so it is taken by index once two are shown and it has cells.
        TestServer.await(() -> views(page, ValueSelector.class).size() == 2
                && (damage[0] = (ValueSelector) views(page, ValueSelector.class).get(1)).getListView().getChildCount() > 0);
        View wind = damage[0].getListView().getChildAt(1);

        wind.performClick();
        assertTrue(damage[0].isValueChosen());
        // performLongClick returns true when a handler takes the press. The first press expands
        // the cell and the second collapses it.
        assertTrue(wind.performLongClick()); // expanded
        assertTrue(wind.performLongClick()); // and back
        resultBar(page).sendButton.performClick();
        // The visual text lists the page, then the chosen values in selector order.
        assertEquals("observation, Pine, Wind", ((JSONObject) InputsStore.getNotes().get(0)).getString("visual"));
    }

    @Test
    public void reportPollingGoesOnAfterAnErrorPage() throws Exception {
        TestServer.login(RuntimeEnvironment.getApplication(), "visitor", "birch-2024");
        AtomicInteger polls = new AtomicInteger();
        // Port 0 lets the system pick a free port. Every path gets a 200 status with an HTML body,
        // and only paths ending in /mobilepoll/ are counted.
        HttpServer errorPages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errorPages.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/mobilepoll/")) polls.incrementAndGet();
            byte[] page = "<html><body>Bad gateway</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        errorPages.start();
        try {
            // the server address now answers every request with an error page
            RuntimeEnvironment.getApplication().getSharedPreferences("devTools", 0).edit()
                    .putString("serverPrefix", "http://127.0.0.1:" + errorPages.getAddress().getPort()).commit();
            // The login is loaded again after the server address changes, so the main screen built
            // next talks to the error server.
            LanmeliaApp.getLoginManager().loadAuth("visitor");
            mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
            // Each await round also moves the looper on by 1 s. With polls 12 s apart, a second
            // poll needs about a dozen rounds, well within await's limit of 500.
            TestServer.await(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // polls come 12 s apart
                return polls.get() >= 2;
            });
        } finally {
            // Stopping in finally with no delay frees the port even when the await fails.
            errorPages.stop(0);
        }
    }

    @Test
    public void logoSavedAsJpegIsFoundInTheCache() throws Exception {
        // A tile from the server is saved as JPEG under the name "customer". The test passes once
        // the cache can give a URI for that name.
        String tile = TestServer.use(RuntimeEnvironment.getApplication()) + "/trest/estima/tiles/grid/3/4/2.png";
        new LogoCache().loadLogo(tile, "customer", null, Bitmap.CompressFormat.JPEG);
        TestServer.await(() -> LogoCache.getLogoUri("customer") != null);
    }

    @Test
    public void aValueNamingAPageTheMenuLacksStillShowsSend() throws Exception {
        MainActivity main = mainScreen("next page");
        ViewGroup page = main.findViewById(R.id.mainContainerRLayout);
        openPage(main);
        ResultView bar = resultBar(page);
        // The value names a page the menu does not have, and the send button must still be shown.
        bar.putResult("species", "1", "Pine", "no such page", null); // a value that opens a next page
        assertEquals(View.VISIBLE, bar.sendButton.getVisibility());
    }
}
