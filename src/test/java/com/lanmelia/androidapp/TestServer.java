package com.lanmelia.androidapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import server.MeasurementServer;

/** Test support: the measurement server stand-in on 127.0.0.1, and waiting for the app's network calls. */
public final class TestServer {
    private static String address;
    /** The server's data folder (data.json, uploads/, client.log). */
    public static java.io.File folder;

    /** Starts the server once (a fresh data folder) and points the app's server setting at it. */
    public static String use(Context context) throws Exception {
        if (address == null) {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            folder = Files.createTempDirectory("server").toFile();
            MeasurementServer.main(new String[] {"" + port, folder.toString()});
            address = "http://127.0.0.1:" + port;
        }
        context.getSharedPreferences("devTools", Context.MODE_PRIVATE).edit().putString("serverPrefix", address).commit();
        return address;
    }

    /** Runs the main looper until the condition holds (the app's calls answer on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
