package ru.pelvitra.zvezdatv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

/** The stand-in API server for the tests and the start command, and the main-looper wait they share. */
public final class Backend {
    private static StubServer server;

    private Backend() {
    }

    /** Starts the stand-in once per JVM and points the app's API host at it (read in ZvezdaApplication.onCreate). */
    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0, new File("stubs/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("zvezdatv.api.host", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper (where Volley delivers replies) until done is true; false after timeoutMs. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
