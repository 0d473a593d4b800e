/*
 * Runs the whole app once under Robolectric and prints what it shows. It starts the backend and
 * builds the splash activity. It lets virtual time pass, then looks among the activities the
 * splash started for a ChatActivity, opens that one, and prints its toolbar title and each message
 * row's text.
 */
package com.selreria.chat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The start (README): Robolectric hosts the app. Starts the stand-in backend (unless chat.base is
 * given), runs the splash, follows it into the chat page and prints what that page shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test public void run() throws Exception {
        Backend.start();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Backend.settle();
        // 15 s of virtual main-looper time lets the splash's timers fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15000));
        Intent next;
        // Each call pops one started intent, so the loop drops those not aimed at ChatActivity and
        // ends on null when none is.
        do next = shadowOf(splash).getNextStartedActivity();
        while (next != null && (next.getComponent() == null
                || !ChatActivity.class.getName().equals(next.getComponent().getClassName())));
        if (next == null) {
            // No chat page was started, so the latest toast is printed as the reason.
            System.out.println("splash ended: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, next).setup().get();
        Backend.settle();
        System.out.println("== " + ((TextView) chat.findViewById(R.id.toolbar_title)).getText() + " ==");
        RecyclerView recycler = chat.findViewById(R.id.recycler);
        // Only rows the RecyclerView has laid out are children, so only those are printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView text = recycler.getChildAt(i).findViewById(R.id.text);
            System.out.println(text.getText());
        }
    }
}
