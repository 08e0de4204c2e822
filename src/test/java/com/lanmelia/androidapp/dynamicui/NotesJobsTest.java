package com.lanmelia.androidapp.dynamicui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.dynamicui.InputsStore;
import app.dynamicui.ValueSelector;
import app.report.NoteView;
import app.report.ReportView;

import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.TestServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/** J9: the server's note menu to a sent note; J8: the session report and the notes list. */
@RunWith(RobolectricTestRunner.class)
public class NotesJobsTest {
    private ActivityController<MainActivity> mainScreen;

    @After
    public void closeMainScreen() {
        shadowOf(Looper.getMainLooper()).idle(); // the app's broadcasts are delivered in this test
        if (mainScreen != null) mainScreen.pause().stop().destroy();
    }

    /** visitor on the main screen with the server's menu (getui/), in a session of the test's own. */
    private MainActivity mainScreen(String session) throws Exception {
        TestServer.login(RuntimeEnvironment.getApplication(), "visitor", "birch-2024");
        mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        LinearLayout menu = main.findViewById(R.id.topMenuLayout);
        TestServer.await(() -> main.mapManager != null && menu.getChildCount() > 0);
        main.mapManager.switchSession(session, null);
        return main;
    }

    /** Opens the server's "Observation" page. */
    private static void openPage(MainActivity main) {
        LinearLayout menu = main.findViewById(R.id.topMenuLayout);
        assertEquals("observation", ((TextView) menu.getChildAt(0)).getText().toString());
        menu.getChildAt(0).performClick();
    }

    /** Taps the value shown as visual in the page's selector titled title. */
    private static void choose(ViewGroup page, String title, String visual) throws Exception {
        ValueSelector[] selector = new ValueSelector[1];
        TestServer.await(() -> (selector[0] = selector(page, title)) != null && selector[0].getListView().getChildCount() > 0);
        for (View cell : views(selector[0].getListView(), DynamicButton.class)) {
            if (((DynamicButton) cell).visualName.equals(visual)) {
                cell.performClick();
                return;
            }
        }
        throw new AssertionError(title + ": " + visual + " not shown");
    }

    private static ValueSelector selector(ViewGroup page, String title) {
        for (View selector : views(page, ValueSelector.class)) {
            for (View text : views(selector, TextView.class)) if (((TextView) text).getText().toString().equals(title)) return (ValueSelector) selector;
        }
        return null;
    }

    private static ResultView resultBar(ViewGroup page) {
        return (ResultView) views(page, ResultView.class).get(0);
    }

    private static Map<String, ?> queue(MainActivity main) {
        return main.getSharedPreferences("SendQueueStorage", 0).getAll();
    }

    /** A note sent from the Observation page with the given species; returns its queued packet. */
    private static JSONObject sendNote(MainActivity main, String species) throws Exception {
        ViewGroup page = main.findViewById(R.id.mainContainerRLayout);
        openPage(main);
        choose(page, "Species", species);
        Set<String> queued = new HashSet<>(queue(main).keySet());
        resultBar(page).sendButton.performClick();
        for (Map.Entry<String, ?> packet : queue(main).entrySet()) {
            if (!queued.contains(packet.getKey())) return new JSONObject((String) packet.getValue());
        }
        throw new AssertionError("nothing queued");
    }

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
        MainActivity main = mainScreen("J9 menu");
        JSONObject packet = sendNote(main, "Spruce");

        assertEquals("[{\"path\":\"observation\",\"species\":\"2\"}]", packet.getString("note"));
        assertEquals("J9 menu", packet.getString("sessionName"));
        JSONObject stored = (JSONObject) InputsStore.getNotes().get(0);
        assertEquals(packet.getString("note_id"), stored.getString("uuid"));
        assertEquals("observation, Spruce", stored.getString("visual"));
        TestServer.await(() -> queue(main).isEmpty()); // uploaded
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainContainerRLayout).getVisibility());
    }

    @Test
    public void sendShowsOnlyWhenTheRequiredKeysAreChosen() throws Exception {
        MainActivity main = mainScreen("J9 keys");
        ViewGroup page = main.findViewById(R.id.mainContainerRLayout);
        openPage(main);
        choose(page, "Damage", "Wind");
        ResultView bar = resultBar(page);
        assertEquals(View.GONE, bar.sendButton.getVisibility()); // species is required
        bar.sendButton.performClick();
        assertTrue(queue(main).isEmpty());

        choose(page, "Species", "Pine");
        assertEquals(View.VISIBLE, bar.sendButton.getVisibility());
        choose(page, "Species", "Pine"); // chosen again: unchosen
        assertEquals(View.GONE, bar.sendButton.getVisibility());
    }

    @Test
    public void reportReachesTheButtonAndTheReportView() throws Exception {
        MainActivity main = mainScreen("J8 report");
        sendNote(main, "Birch");
        TestServer.await(() -> queue(main).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12)); // the next poll
        TextView reportButton = main.findViewById(R.id.reportButton);
        TestServer.await(() -> reportButton.getText().toString().equals("samples: 0, notes: 1"));

        reportButton.performClick();
        ReportView report = (ReportView) views(main.findViewById(R.id.report_layout), ReportView.class).get(0);
        List<View> notes = views(report, NoteView.class);
        assertTrue(views(notes.get(0), TextView.class).stream().anyMatch(t -> ((TextView) t).getText().toString().equals("observation, Birch")));
        ShadowWebView reportPage = Shadow.extract(views(report, WebView.class).get(0));
        String html = reportPage.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h3>J8 report</h3>") && html.contains("Species: Birch"));
        main.onBackPressed();
        assertEquals(View.GONE, report.getVisibility());
    }

    @Test
    public void deletedNoteGoesToTheQueueAndLeavesTheList() throws Exception {
        MainActivity main = mainScreen("J8 delete");
        String kept = sendNote(main, "Pine").getString("note_id");
        String deleted = sendNote(main, "Spruce").getString("note_id");
        TestServer.await(() -> queue(main).isEmpty());
        main.findViewById(R.id.reportButton).performClick();
        NoteView notes = (NoteView) views(main.findViewById(R.id.report_layout), NoteView.class).get(0);
        View row = notes.findViewWithTag(deleted);

        ((ViewGroup) row).getChildAt(3).performClick(); // Ⓧ
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        assertEquals(2, InputsStore.getNotes().size());
        assertTrue(queue(main).isEmpty());

        ((ViewGroup) row).getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
        assertEquals(View.INVISIBLE, row.getVisibility());
        assertEquals(kept, ((JSONObject) InputsStore.getNotes().get(0)).getString("uuid"));
        assertEquals(1, InputsStore.getNotes().size());
        JSONObject packet = new JSONObject((String) queue(main).get(deleted));
        assertEquals("[{\"delete\":true}]", packet.getString("note"));
        assertNull(queue(main).get(kept));
    }
}
