package com.lanmelia.androidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Pair;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lanmelia.androidapp.login.AuthorizationMgr;
import com.lanmelia.androidapp.login.LoginActivity;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import server.MeasurementServer;

/** Test support: the measurement server stand-in on 127.0.0.1, and waiting for the app's network calls. */
public final class TestServer {
    /**
     * Null until the first use(). Being static, later calls reuse the running server.
     */
    private static String address;
    /** The server's data folder (data.json, uploads/, client.log). */
    public static java.io.File folder;

    /** Starts the server once (a fresh data folder) and points the app's server setting at it. */
    public static String use(Context context) throws Exception {
        if (address == null) {
            int port;
            // Port 0 makes the system pick a free port. The socket is closed so the server can
            // bind that port.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            folder = Files.createTempDirectory("server").toFile();
            MeasurementServer.main(new String[] {"" + port, folder.toString()});
            address = "http://127.0.0.1:" + port;
        }
        // commit() writes synchronously, so the app reads this address as soon as use() returns.
        // It is written on every call, not only when the server starts.
        context.getSharedPreferences("devTools", Context.MODE_PRIVATE).edit().putString("serverPrefix", address).commit();
        return address;
    }

    /**
     * Logs the user in on the server stand-in as the login screen does (mobileLogin/ loginV2, the
     * login data, the stored login), with the screen in touch mode (it was tapped), and gives the
     * phone a camera feature and its battery broadcast, so that
     * Robolectric.buildActivity(MainActivity.class).setup() shows the main screen.
     */
    public static void login(Context context, String user, String password) throws Exception {
        use(context);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A sticky broadcast also reaches receivers registered later. This one reports 80 of 100,
        // a level of 80%.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        AuthorizationMgr auth = LanmeliaApp.getLoginManager();
        auth.loadAuth(user);
        // The stored hash is String.hashCode of the password.
        auth.setPasswordHash(password.hashCode());
        String[] answer = new String[1];
        WebUtils.postCommonRequest(WebUtils.getLanmeliaUrl() + "mobileLogin/", Arrays.asList(new Pair<>("username", user),
                new Pair<>("password", password), new Pair<>("action", "loginV2")), new RequestCallback() {
            @Override
            protected void onSuccess(String result) {
                answer[0] = result;
            }

            @Override
            protected void onFailure(String error) {
                answer[0] = error;
            }
        });
        // Set on success and on failure alike. An error text then fails the JSON parse below.
        await(() -> answer[0] != null);
        // The reply's "data" field is itself a JSON string, so it is parsed twice.
        LoginActivity.handleLoginData(new JSONObject(new JSONObject(answer[0]).getString("data")));
        auth.startSession();
        auth.saveLatestAuth();
    }

    /** The address of a server whose every reply is a 200 that breaks off after its headers. */
    public static String brokenReplies() throws IOException {
        // Left open for the thread's lifetime. The daemon flag keeps the thread from holding the
        // JVM open.
        ServerSocket cut = new ServerSocket(0);
        Thread server = new Thread(() -> {
            while (true) {
                try (Socket s = cut.accept()) {
                    // Headers promise 100 bytes, but only "{" follows before output is shut, so
                    // every body is cut short.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{".getBytes());
                    s.shutdownOutput();
                    // Reads until the client closes, then accepts the next connection. Any
                    // IOException ends the loop.
                    s.getInputStream().transferTo(OutputStream.nullOutputStream());
                } catch (IOException e) {
                    return;
                }
            }
        });
        server.setDaemon(true);
        server.start();
        return "http://127.0.0.1:" + cut.getLocalPort();
    }

    /** A 5 m GPS fix handed to the main screen, and the main looper run after it. */
    public static void fix(MainActivity main, double latitude, double longitude) {
        // No time is set on this fix, unlike the location test's fix.
        Location fix = new Location("gps");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        main.updateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each 20 ms of real sleep for other threads plus 20 ms of looper
        // time: about 10 s of each.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Checked once more, so a condition that turns true on the last round still passes.
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
