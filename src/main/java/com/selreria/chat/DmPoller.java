package com.selreria.chat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.selreria.chat.api.DmApi;
import com.selreria.chat.data.Store;

import org.json.JSONArray;
import org.json.JSONObject;

/** 私信轮询：主线程定时器，登录后按游标拉新私信，更新角标并逐条通知。 */
public final class DmPoller {

    /**
     * The delay runs from the end of one tick to the start of the next.
     */
    static final long INTERVAL_MS = 5000;
    private static final String CHANNEL = "dm";

    private static final Handler main = new Handler(Looper.getMainLooper());
    /** The application the timer runs for; a second start for it changes nothing. */
    private static Context app;
    /** 重置游标后的第一次回包只挪游标、不通知（否则旧消息会全部弹出）。 */
    private static volatile boolean quietNext = false;

    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            poll();
            // The tick always reschedules itself, even when poll() skips the request.
            main.postDelayed(this, INTERVAL_MS);
        }
    };

    private DmPoller() {}

    public static void start(Context ctx) {
        Context a = ctx.getApplicationContext();
        // Starting again for the same application is a no-op. Otherwise any queued tick is removed
        // first, so only one loop runs.
        if (a == app) return;
        app = a;
        main.removeCallbacks(TICK);
        main.post(TICK);
    }

    /** uid 变化时调用：游标归零。 */
    public static void resetCursor() {
        Store.setDmLastId(0);
        quietNext = true;
    }

    private static void poll() {
        // While logged out, no request is made, but the timer keeps ticking.
        if (Store.phone().isEmpty() || Store.userToken().isEmpty()) return;
        DmApi.poll(Store.dmLastId(), new DmApi.DmListener() {
            @Override public void onData(JSONObject d) {
                main.post(() -> handle(d));
            }
            @Override public void onError(String msg) {}
        });
    }

    private static void handle(JSONObject d) {
        if (d == null) return;
        // A missing last_id keeps the current cursor.
        Store.setDmLastId(d.optLong("last_id", Store.dmLastId()));
        BadgeState.get().setUnread(d.optInt("unread"));
        boolean quiet = quietNext;
        // The quiet flag is used up by the first reply after a reset, whether or not it holds
        // messages.
        quietNext = false;
        JSONArray arr = d.optJSONArray("messages");
        if (quiet || arr == null || arr.length() == 0) return;
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            // Creating a channel that already exists has no effect, so repeating this on every
            // batch is harmless.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "私信", NotificationManager.IMPORTANCE_DEFAULT));
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject m = arr.optJSONObject(i);
            if (m == null) continue;
            String text = m.optString("content");
            // Tag and id together key each notification, so every message gets its own and a
            // repeated id replaces the earlier one.
            nm.notify(CHANNEL, m.optInt("id"), new NotificationCompat.Builder(app, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notify)
                    .setContentTitle(m.optString("from_name"))
                    .setContentText(text.isEmpty() ? "[图片]" : text)
                    .setAutoCancel(true)
                    .build());
        }
    }
}
