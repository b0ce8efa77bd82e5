package com.elvetro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Starts the replacement backend (stubs/server) once per test run on a free loopback port and
 * points the app and the SDK at it through the elvetro.api.url setting. Call server() from a
 * test class's @BeforeClass, before the application starts. When elvetro.api.url is set already
 * (the README's start, against a standalone server), that server is used and server() is null.
 */
public final class TestBackend {
    private static StubServer sServer;

    public static synchronized StubServer server() {
        if (sServer == null && System.getProperty("elvetro.api.url") == null) {
            sServer = StubServer.start(0);
            System.setProperty("elvetro.api.url", sServer.url());
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds: network replies arrive on other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
