/*
 * Robolectric end-to-end tests against the test server whose URL TestServer.use returns. They
 * cover a camera capture driven by sensor events and shutter clicks, the sample's way through the
 * send queue, a queue that keeps going past a packet whose file is missing, the quota notice with
 * its buy flow, log stack volume from tapped points, and a double tap on the shutter. setUp
 * registers a back camera, both sensors and GPS, and resets static state that lives across tests.
 * Each test registers or logs in a user, opens the main screen for a session and checks the
 * server's report.
 */
package com.lanmelia.androidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lanmelia.androidapp.login.LoginActivity;
import com.lanmelia.androidapp.logstack.LogstackActivity;
import com.lanmelia.androidapp.networking.SendQueue;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** A sample photo through the send queue to the server, the quota notice, the log stack editor. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Base URL from TestServer.use. Every post and the expected buy link are built from it.
     */
    private String server;
    /**
     * Kept so that capture can address its events to exactly these sensors.
     */
    private Sensor accel, mag;

    @Before
    public void setUp() throws Exception {
        server = TestServer.use(context);
        // One back-facing camera, registered under id "0" with the camera service.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", back);
        accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(accel);
        shadowOf(context.getSystemService(SensorManager.class)).addSensor(mag);
        shadowOf(context.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // static state that may outlive another test: the pending sample and notice, the queue's in-flight mark
        MainActivity.pendingImageData = null;
        AppUtils.setPendingMessage("");
        LanmeliaApp.appState.apiClient.stop();
    }

    /** A form post of the test's own to the server stand-in (register a user, use up its quota, read a report). */
    private String post(String path, String form) throws Exception {
        // The form goes in as given, without escaping, so its values must not hold & or =.
        HttpURLConnection con = (HttpURLConnection) new URL(server + "/trest/estima/" + path).openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws here on an error status, so a failed post fails the test.
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private JSONObject report(String user, String session) throws Exception {
        // The reply's data field holds JSON as a string, so it is parsed a second time.
        return new JSONObject(new JSONObject(post("mobilepoll/", "username=" + user + "&session=" + session
                + "&required=samplesList")).getString("data"));
    }

    private ActivityController<MainActivity> mainScreen(String session) {
        // setup runs create, start and resume; the session is then submitted by name.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().submitSession(session, true, null);
        return screen;
    }

    /** Camera button, the phone held upright (a basal sample), the shutter; the sample is then pending. */
    private void capture(MainActivity main) throws Exception {
        capture(main, 1);
    }

    /** As capture(main), the shutter tapped taps times in a row. */
    private void capture(MainActivity main, int taps) throws Exception {
        main.findViewById(R.id.cameraButton).performClick();
        CameraViewX camera = main.findViewById(R.id.camera_view);
        // Sensor events are sent only once the camera view is showing.
        TestServer.await(() -> camera.getVisibility() == View.VISIBLE);
        SensorManager sensors = context.getSystemService(SensorManager.class);
        // Three readings 40 ms apart, with gravity of 9.81 along y only. The test later expects
        // this as roll "-90" and the category "basal".
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                    .setValues(new float[] {0f, 9.81f, 0f}).setTimestamp(i * 40_000_000L).build(), accel);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mag)
                    .setValues(new float[] {0f, 20f, -40f}).setTimestamp(i * 40_000_000L).build(), mag);
        }
        for (int i = 0; i < camera.getChildCount(); i++)
            if (camera.getChildAt(i) instanceof ImageButton) {
                for (int tap = 0; tap < taps; tap++)
                    camera.getChildAt(i).performClick();  // the shutter
                break;
            }
        // The sample counts as pending once pendingImageData is set.
        TestServer.await(() -> MainActivity.pendingImageData != null);
    }

    @Test
    public void captureGoesThroughTheSendQueueToTheServer() throws Exception {
        post("register/", "username=camera&password=pw");
        TestServer.login(context, "camera", "pw");
        MainActivity main = mainScreen("camera").get();
        capture(main);
        // While the photo is shown the sample waits in the queue, with its angles and type.
        assertEquals(1, LanmeliaApp.appState.apiClient.size());
        assertEquals("-90", MainActivity.pendingImageData.get("roll"));
        JSONObject data = new JSONObject((String) MainActivity.pendingImageData.get("data"));
        assertEquals("basal", data.getString("category"));
        assertTrue(data.has("yaw") && data.has("pitch") && data.has("roll"));
        BitmapFactory.Options jpeg = new BitmapFactory.Options();
        jpeg.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) MainActivity.pendingImageData.get("imagePath"), jpeg);
        assertEquals(1600 + "x" + 900, jpeg.outWidth + "x" + jpeg.outHeight);  // the server's sample_quality
        // Once the queue has drained, the counter shows the unsent label with 0 and the server
        // lists the sample as basal.
        TestServer.await(() -> LanmeliaApp.appState.apiClient.size() == 0);
        assertEquals(main.getString(R.string.unsent) + ":0", ((TextView) main.findViewById(R.id.queue_size_text)).getText().toString());
        assertEquals("basal", report("camera", "camera").getJSONArray("samples").getJSONObject(0).getString("category"));
    }

    @Test
    public void queueGoesOnAfterAPacketWhoseFileIsMissing() throws Exception {
        post("register/", "username=queue&password=pw");
        // Auth is loaded and a manual session set directly, without going through the login
        // screen.
        LanmeliaApp.getLoginManager().loadAuth("queue");
        LanmeliaApp.appState.setManualSession("queue");
        File photo = new File(context.getFilesDir(), "image.present.jpg");
        // A three-byte file: the report only compares the sample id with the file name.
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        SendQueue queue = LanmeliaApp.appState.apiClient;
        // The first packet names a file that was never written. It must not block the second: the
        // queue drains to empty, and the server holds only image.present.jpg.
        queue.enqueue(AppUtils.buildSampleParams(photo.getParent() + "/image.missing.jpg", "0", "0", "-90", null));
        queue.enqueue(AppUtils.buildSampleParams(photo.getPath(), "0", "0", "-90", null));
        TestServer.await(() -> queue.size() == 0);
        JSONArray samples = report("queue", "queue").getJSONArray("samples");
        assertEquals(1, samples.length());
        assertEquals("image.present.jpg", samples.getJSONObject(0).getString("id"));
    }

    private static String notice() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Empty when no dialog is showing or it lacks textView1, so an await on contains keeps
        // polling instead of throwing.
        return d == null || !d.isShowing() || d.findViewById(R.id.textView1) == null ? ""
                : ((TextView) d.findViewById(R.id.textView1)).getText().toString();
    }

    @Test
    public void noQuotaKeepsTheSampleAndOffersMoreSamples() throws Exception {
        post("register/", "username=quota&password=pw");
        // Two of the quota's three samples are used before login. The third is used once the main
        // screen is up, so the capture meets a used-up quota.
        for (int i = 1; i <= 2; i++)
            post("upload/", "username=quota&session=quota&sampleIdentifier=earlier" + i);
        TestServer.login(context, "quota", "pw");
        Robolectric.buildActivity(LoginActivity.class).setup();  // the login screen fetches the server's links
        // The buy button needs the buysamples link, which comes with the login screen's fetch.
        TestServer.await(() -> !AppUtils.getWebLink("buysamples").isEmpty());
        MainActivity main = mainScreen("quota").get();
        post("upload/", "username=quota&session=quota&sampleIdentifier=earlier3");  // the third of 3
        capture(main);
        TestServer.await(() -> notice().contains("used up"));
        // The refused sample stays in the queue instead of being dropped.
        assertEquals(1, LanmeliaApp.appState.apiClient.size());
        // "buy more samples": a password, the buy page, and on return the account refresh.
        View buyMore = ShadowDialog.getLatestDialog().findViewById(R.id.buttonLeft);
        assertEquals(View.VISIBLE, buyMore.getVisibility());
        buyMore.performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.inputField)).setText("pw");
        prompt.findViewById(R.id.buttonPositive).performClick();
        // The buy page is opened for a result, with the server's buysamples link as its weblink
        // extra.
        Intent buy = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(server + "/trest/estima/buysamples/", buy.getStringExtra("weblink"));
        // RESULT_OK starts the account refresh. The await that follows needs a dialog other than
        // the password prompt.
        shadowOf(main).receiveResult(buy, Activity.RESULT_OK, new Intent());
        // The refreshed login data still says no quota, and its notice shows again; the sample stays.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != prompt && notice().contains("used up"));
        assertEquals(1, LanmeliaApp.appState.apiClient.size());
        // The server still counts three samples, so nothing from the queue was uploaded.
        assertEquals(3, report("quota", "quota").getJSONArray("samples").length());
    }

    @Test
    public void logStackMeasuredFromItsPhotoIsUploaded() throws Exception {
        TestServer.login(context, "forester", "pine-2024");
        ActivityController<MainActivity> screen = mainScreen("log stack");
        MainActivity main = screen.get();
        // A log stack session shows its logo on the main screen.
        assertEquals(View.VISIBLE, main.findViewById(R.id.logStackLogoIcon).getVisibility());
        capture(main);
        // The capture opens the log stack editor for a result, and its intent is replayed into a
        // LogstackActivity built here.
        Intent editor = shadowOf(main).getNextStartedActivityForResult().intent;
        // The main screen is paused and stopped while the editor runs, and restarted only after
        // the result is delivered.
        screen.pause().stop();
        LogstackActivity stack = Robolectric.buildActivity(LogstackActivity.class, editor).setup().get();
        View ok = stack.findViewById(R.id.ImageButton03);
        // Three taps make the boundary, a triangle with base 200 (x 100 to 300) and height 200 (y
        // 100 to 300): area 20000 px².
        tap(stack, 100, 100);
        ViewGroup container = stack.findViewById(R.id.container);
        View ring = container.getChildAt(container.getChildCount() - 1);
        int[] at = new int[2];
        ring.getLocationInWindow(at);  // the ring sits where the finger tapped
        // The ring's centre in window coordinates must match the tap point.
        assertEquals("100,100", (at[0] + ring.getWidth() / 2) + "," + (at[1] + ring.getHeight() / 2));
        tap(stack, 300, 100);
        tap(stack, 200, 300);
        ok.performClick();
        tap(stack, 150, 200);  // the stick's two ends, on the photo zoomed 1.7x
        // The 100 px gap on screen becomes 212 - 154 = 58 px in photo coordinates, close to 100 /
        // 1.7 ≈ 58.8.
        tap(stack, 250, 200);
        ok.performClick();
        // hull 20000 px², stick 58 px, 5.0 m logs: 20000 / 58² * 5.0 * 0.9
        assertEquals("26.8 m3 / 5.0 m", ((TextView) stack.findViewById(R.id.textViewVolume)).getText().toString());
        // The third OK ends the editor with RESULT_OK and the measurements as JSON.
        ok.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(stack).getResultCode());
        Intent result = shadowOf(stack).getResultIntent();
        JSONObject data = new JSONObject(result.getStringExtra("logstackData"));
        // The boundary keeps the tapped screen coordinates, while the stick points are in the
        // zoomed photo's coordinates.
        assertEquals("[[100,100],[300,100],[200,300]]", data.getJSONArray("boundaryPoints").toString());
        assertEquals("[[154,214],[212,214]]", data.getJSONArray("stickPoints").toString());
        assertEquals(5.0, data.getDouble("logstack_length"), 1e-6);
        shadowOf(main).receiveResult(editor, Activity.RESULT_OK, result);
        // Restarting the main screen after the result lets the queue send. The report then shows
        // one stack of 5.0 m.
        screen.restart().resume();
        TestServer.await(() -> LanmeliaApp.appState.apiClient.size() == 0);
        assertTrue(report("forester", "log stack").getString("htmlreport").contains("log stacks: 1 (5.0 m)"));
    }

    private static void tap(Activity a, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN then UP at the same point 50 ms apart makes one tap. Idling the main looper runs
        // the work the tap posted before the caller asserts.
        a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aDoubleTapOnTheShutterTakesOnePhoto() throws Exception {
        post("register/", "username=double&password=pw");
        TestServer.login(context, "double", "pw");
        MainActivity main = mainScreen("double").get();
        capture(main, 2);
        // A second photo, if one were taken, would need time to be saved. After the sleep and the
        // idle, the queue must still hold exactly one sample.
        Thread.sleep(1000); // time for a second photo to be saved
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, LanmeliaApp.appState.apiClient.size());
    }
}
