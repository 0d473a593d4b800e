/*
 * Tests the splash page. Once its delay has passed, it starts ChatActivity for the default agent,
 * helper, with that agent's fields as extras, and finishes itself. When the backend is down, it
 * toasts a network error and finishes without starting a chat. Both tests grant the notification
 * permission before the splash is built, and time moves only through the shadow main looper.
 */
package com.selreria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before public void setUp() throws Exception {
        Backend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @Test public void splashOpensTheDefaultAgentOnceItsTimeHasPassed() throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Backend.settle();
        // settle runs only pending work, so nothing is started before the splash time.
        assertNull("not before the splash time", shadowOf(c.get()).getNextStartedActivity());
        // 3.5 s of virtual time passes the splash delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent it = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(1, it.getIntExtra("agent_id", 0));
        assertEquals("helper", it.getStringExtra("slug"));
        assertEquals("小助手", it.getStringExtra("name"));
        assertEquals("你好，我是小助手，有什么可以帮你？", it.getStringExtra("welcome"));
        assertTrue(it.getBooleanExtra("auth", false));
        // With no avatar, the extra is the empty string, not null.
        assertEquals("", it.getStringExtra("avatar_url"));
        assertTrue(c.get().isFinishing());
    }

    @Test public void withNoBackendTheErrorIsToastedAndTheAppEnds() throws Throwable {
        // whileDown stops the server, runs this block, then starts an empty server again on the
        // same port.
        Backend.whileDown(() -> {
            ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
            Backend.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络异常"));
            assertTrue(c.get().isFinishing());
            // After the error, no page is started and the splash ends.
            assertNull(shadowOf(c.get()).getNextStartedActivity());
        });
    }
}
