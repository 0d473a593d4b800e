package com.selreria.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selreria.chat.api.Api;
import com.selreria.chat.api.AuthApi;
import com.selreria.chat.data.Store;

import java.util.function.BooleanSupplier;

import stub.ChatBackend;

/** Test helpers: the stand-in backend for the whole run, waiting for OkHttp answers, logging in. */
public final class Backend {
    private Backend() {}

    private static ChatBackend server;

    /** Starts the stand-in once per JVM on a free loopback port, unless chat.base is given. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("chat.base") == null) {
            server = ChatBackend.start(0);
            System.setProperty("chat.base", server.base());
        }
    }

    /** Stops the stand-in, and starts it again (empty) on the same port once body has run. */
    public static synchronized void whileDown(org.junit.function.ThrowingRunnable body) throws Throwable {
        String base = server.base();
        server.stop();
        try {
            body.run();
        } finally {
            server = ChatBackend.start(Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
        }
    }

    /** Runs the main looper until the condition holds (answers arrive on OkHttp threads). */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until no HTTP call is running and the main looper has run what they posted. */
    public static void settle() throws InterruptedException {
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        } while (Api.client().dispatcher().runningCallsCount() > 0);
    }

    /** Logs in through AuthApi (which stores uid and token) and keeps the phone as ChatActivity does. */
    public static void login(String phone) throws InterruptedException {
        String[] result = {null};
        AuthApi.phoneLogin(1, phone, "", new AuthApi.PhoneListener() {
            @Override public void onSuccess(String p, String status, String expiresAt) { result[0] = "ok"; }
            @Override public void onError(String msg) { result[0] = msg; }
        });
        waitFor(() -> result[0] != null);
        if (!"ok".equals(result[0])) throw new AssertionError(result[0]);
        Store.setPhone(phone);
    }
}
