package com.selreria.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.selreria.chat.api.Api;
import com.selreria.chat.api.AuthApi;
import com.selreria.chat.api.DmApi;
import com.selreria.chat.data.Store;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

import stub.ChatBackend;

/** Test helpers: the stand-in backend for the whole run, waiting for OkHttp answers, logging in. */
public final class Backend {
    private Backend() {}

    private static ChatBackend server;

    /** Starts the stand-in once per JVM on a free loopback port, unless chat.base is given. */
    public static synchronized void start() throws Exception {
        // Store is set up on every call, while the server starts only once. After the first start
        // chat.base is set, which skips this branch.
        Store.init(RuntimeEnvironment.getApplication());
        if (System.getProperty("chat.base") == null) {
            // Port 0 lets the server take a free port. Its base then becomes chat.base for the
            // app.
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
        // Waits at most 10 s of wall time. The assertion after the loop fails the test if the
        // condition never held.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Waits until no HTTP call is running and the main looper has run all that they posted. */
    public static void settle() throws InterruptedException {
        // At least one round always runs. The loop ends only when no call is running and the
        // looper is empty, as a posted task may start a new call.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        } while (Api.client().dispatcher().runningCallsCount() > 0 || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** A JPEG file, handed back as the result of the app's image picker. */
    public static Intent picked() throws java.io.IOException {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        java.nio.file.Files.write(f.toPath(), jpeg());
        return new Intent().setData(android.net.Uri.fromFile(f));
    }

    /** A small real JPEG, as the app's Bitmap.compress makes it. */
    public static byte[] jpeg() {
        // An 8×8 image filled with one colour keeps the upload small.
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bm.eraseColor(0xFF07C160);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A logged-in user, kept so that a test can act as either of two. */
    public static final class User { public String phone, token; public int uid; }

    /** Logs in through AuthApi (which stores uid and token) and keeps the phone as ChatActivity does. */
    public static User login(String phone) throws InterruptedException {
        // A one-element array lets the listener hand back its result. Null means no answer yet.
        String[] result = {null};
        AuthApi.phoneLogin(1, phone, "", new AuthApi.PhoneListener() {
            @Override public void onSuccess(String p, String status, String expiresAt) { result[0] = "ok"; }
            @Override public void onError(String msg) { result[0] = msg; }
        });
        waitFor(() -> result[0] != null);
        // Anything other than "ok" is the error message and fails the test.
        if (!"ok".equals(result[0])) throw new AssertionError(result[0]);
        Store.setPhone(phone);
        User u = new User();
        u.phone = phone;
        u.token = Store.userToken();
        u.uid = Store.myUid();
        return u;
    }

    /** Logs in as phone and uploads a new avatar; returns its url, an image that the stand-in serves. */
    public static String avatarUrl(String phone) throws Exception {
        login(phone);
        // Flag 0 is Base64.DEFAULT.
        return ok(l -> DmApi.setAvatar(android.util.Base64.encodeToString(jpeg(), 0), l)).getString("avatar_url");
    }

    /** Acts as u from now on, without a new login. */
    public static void as(User u) {
        Store.setPhone(u.phone);
        Store.setUserToken(u.token);
        Store.setMyUid(u.uid);
    }

    /** A DmApi call's answer: its data, or its error message. */
    public static Object answer(Consumer<DmApi.DmListener> call) throws Exception {
        // get blocks this thread for up to 10 s and does not run the main looper.
        CompletableFuture<Object> f = new CompletableFuture<>();
        call.accept(new DmApi.DmListener() {
            @Override public void onData(JSONObject data) { f.complete(data); }
            @Override public void onError(String msg) { f.complete(msg); }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    public static JSONObject ok(Consumer<DmApi.DmListener> call) throws Exception {
        Object r = answer(call);
        // A String answer is an error message, so it fails the test.
        if (r instanceof String) throw new AssertionError(r);
        return (JSONObject) r;
    }
}
