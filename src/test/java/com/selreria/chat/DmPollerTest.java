/*
 * Tests the direct-message poller and its service. DmPoller.start polls once at once and then on
 * each INTERVAL_MS tick. tick advances virtual time by one interval and waits for the HTTP calls.
 * A message newer than the stored cursor gives one notification and one badge count, and a later
 * tick does not repeat it. After resetCursor, the first answer only moves the cursor. DmService
 * must go to the foreground with the app's notification icon and name.
 */
package com.selreria.chat;

import static com.selreria.chat.Backend.as;
import static com.selreria.chat.Backend.login;
import static com.selreria.chat.Backend.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.selreria.chat.Backend.User;
import com.selreria.chat.api.DmApi;
import com.selreria.chat.data.Store;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DmPollerTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { Backend.start(); }

    private List<Notification> notifications() {
        // Notifications posted so far, read from the shadow NotificationManager.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The next tick of the timer, after its first one that start runs at once. */
    private static void tick() throws Exception {
        // One interval of virtual time runs exactly the next scheduled poll, and settle waits for
        // its answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DmPoller.INTERVAL_MS));
        Backend.settle();
    }

    @Test public void aNewMessageIsNotifiedAndCountedOnce() throws Exception {
        // b logs in last, so as(a) is needed to poll as a.
        User a = login("13500000001"), b = login("13500000002");
        as(a);
        DmPoller.start(app);
        // The first poll finishes before b sends, so the message is newer than a's cursor.
        Backend.settle();
        as(b);
        ok(l -> DmApi.send(a.uid, "在吗", l));
        as(a);
        TextView badge = new TextView(app);
        // The badge must be attached before the tick that counts the message.
        BadgeState.get().attach(badge);
        tick();
        assertEquals(1, notifications().size());
        Notification n = notifications().get(0);
        // The title is the sender's nickname, and the text is the message.
        assertEquals("用户0002", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("在吗", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals("1", badge.getText().toString());
        tick();
        // The second tick sees no newer message, so there is still only one notification.
        assertEquals(1, notifications().size());
    }

    @Test public void afterAResetTheFirstAnswerOnlyMovesTheCursor() throws Exception {
        User a = login("13500000011"), b = login("13500000012");
        as(b);
        // Sent before a's poller starts; its id is the cursor expected after the first answer.
        long id = ok(l -> DmApi.send(a.uid, "旧消息", l)).getLong("id");
        as(a);
        DmPoller.resetCursor();
        DmPoller.start(app);
        Backend.settle();
        // After the reset, the first answer moves the cursor to the newest id and posts nothing.
        assertEquals(id, Store.dmLastId());
        assertTrue(notifications().isEmpty());
    }

    @Test public void theServiceGoesToTheForegroundWithItsNotification() {
        // create and then startCommand with flags 0 and start id 1, so the service reaches its
        // foreground call.
        ServiceController<DmService> c = Robolectric.buildService(DmService.class).create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals(R.drawable.ic_notify, n.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
    }
}
