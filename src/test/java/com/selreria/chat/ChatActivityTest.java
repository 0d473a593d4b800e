/*
 * Tests the chat page against the backend: a streamed answer and its cached history, long-press
 * actions, clearing, sending a picked image, replacing the avatar, and the phone prompt for an
 * agent that needs login. The h2000dp screen matters because shown reads only laid-out rows. Its
 * helpers open, shown, say, field and confirm drive the page the way a user would and then settle,
 * and other tests reuse them.
 */
package com.selreria.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selreria.chat.data.Store;
import com.selreria.chat.model.Agent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A tall screen, so that the list lays out every message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatActivityTest {

    /**
     * Package-visible for reuse by other tests; its welcome line is the only row before any
     * message.
     */
    static final Agent WRITER = new Agent(2, "writer", "写作助理", "", "想写点什么？", false, true, false);
    private static final Agent HELPER = new Agent(1, "helper", "小助手", "", "你好", true, true, true);
    /**
     * The backend's reply to "你好": "收到：" plus the question, then a line with the agent's name.
     */
    private static final String ANSWER = "收到：你好\n—— 写作助理";

    @Before public void setUp() throws Exception { Backend.start(); }

    /**
     * Opens the page with the same intent MainActivity.chatIntent builds for the app.
     */
    static ChatActivity open(Agent a) throws Exception {
        ChatActivity act = Robolectric.buildActivity(ChatActivity.class,
                MainActivity.chatIntent(RuntimeEnvironment.getApplication(), a)).setup().get();
        Backend.settle();
        return act;
    }

    /** The texts that the message list shows. */
    static List<String> shown(Activity act) {
        RecyclerView r = act.findViewById(R.id.recycler);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < r.getChildCount(); i++) {
            out.add(((TextView) r.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return out;
    }

    static void say(Activity act, String text) throws Exception {
        ((EditText) act.findViewById(R.id.input)).setText(text);
        act.findViewById(R.id.send).performClick();
        Backend.settle();
    }

    /**
     * A long press on a row opens an action dialog; the view with actionId inside it is clicked.
     */
    private static void action(ChatActivity act, int row, int actionId) throws Exception {
        ((RecyclerView) act.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(actionId).performClick();
        Backend.settle();
    }

    /**
     * Depth-first search for the first EditText under v, or null if there is none.
     */
    static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = field(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Fills the latest dialog's field (unless text is null) and presses its confirm button. */
    static void confirm(String text) throws Exception {
        // Casts to the AndroidX AlertDialog, so any other latest dialog fails here.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // null is for dialogs with no field, such as the clear confirmation.
        if (text != null) field(d.getWindow().getDecorView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.settle();
    }

    @Test public void aQuestionStreamsItsAnswerKeepsTheSessionAndShowsOnReopen() throws Exception {
        ChatActivity act = open(WRITER);
        assertEquals(Arrays.asList("想写点什么？"), shown(act));
        say(act, "你好");
        assertEquals(Arrays.asList("你好", ANSWER), shown(act));
        // The first answer stores a session id and an access token under the agent's slug.
        assertFalse(Store.sessionId("writer").isEmpty());
        assertFalse(Store.accessToken("writer").isEmpty());

        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, act.getIntent()).setup().get();
        // Asserted before settle, so the rows come from the stored history, not from the network.
        assertEquals("from the cache at once", Arrays.asList("你好", ANSWER), shown(again));
        Backend.settle();
        assertEquals(Arrays.asList("你好", ANSWER), shown(again));
    }

    @Test public void messageActionsCopyQuoteCollectAndDelete() throws Exception {
        ChatActivity act = open(WRITER);
        say(act, "你好");
        // Row 1 is the answer, so copy puts ANSWER on the clipboard.
        action(act, 1, R.id.act_copy);
        ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ANSWER, cm.getPrimaryClip().getItemAt(0).getText().toString());
        action(act, 1, R.id.act_collect);
        assertEquals("已收录", ShadowToast.getTextOfLatestToast());
        action(act, 0, R.id.act_quote);
        assertEquals(View.VISIBLE, act.findViewById(R.id.quote_bar).getVisibility());
        say(act, "再说说");
        // The quoted text is sent as 「…」 plus a newline before the new text, and the quote bar
        // hides after sending.
        assertEquals("「你好」\n再说说", shown(act).get(2));
        assertEquals(View.GONE, act.findViewById(R.id.quote_bar).getVisibility());
        action(act, 0, R.id.act_delete);
        // Deleting row 0 of four leaves three, and reopening also shows three, so the deletion is
        // stored.
        assertEquals(3, shown(act).size());
        assertEquals(3, shown(open(WRITER)).size());
    }

    @Test public void clearEmptiesTheListAndTheCache() throws Exception {
        ChatActivity act = open(WRITER);
        say(act, "你好");
        shadowOf(act).clickMenuItem(R.id.action_clear);
        confirm(null);
        assertEquals(0, shown(act).size());
        // The cached history becomes the empty string, and reopening shows only the welcome line.
        assertEquals("", Store.cachedHistory("writer"));
        assertEquals(Arrays.asList("想写点什么？"), shown(open(WRITER)));
    }

    @Test public void anImageIsPickedPreviewedAndSent() throws Exception {
        ChatActivity act = open(WRITER);
        TextView send = act.findViewById(R.id.send);
        // With empty input the button reads "+" and opens an ACTION_GET_CONTENT picker; after a
        // pick it reads "发送".
        assertEquals("+", send.getText().toString());
        send.performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Backend.picked());
        assertEquals(View.VISIBLE, act.findViewById(R.id.preview_row).getVisibility());
        assertEquals("发送", send.getText().toString());
        // Sending with empty input sends only the image, shown as "[图片]"; the preview row then
        // hides.
        say(act, "");
        assertEquals(Arrays.asList("[图片]", "收到：[图片]\n—— 写作助理"), shown(act));
        assertEquals(View.GONE, act.findViewById(R.id.preview_row).getVisibility());
    }

    @Test public void longPressOnMyAvatarUploadsANewOne() throws Exception {
        // Logged in first, so the avatar upload has a user token.
        Backend.login("13300000002");
        ChatActivity act = open(WRITER);
        say(act, "你好");
        ((RecyclerView) act.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.avatar).performLongClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Backend.picked());
        // The upload is asynchronous and is polled until the stored url starts with "/img/".
        Backend.waitFor(() -> Store.myAvatarUrl().startsWith("/img/"));
    }

    @Test public void anAgentWithLoginAsksForThePhoneAndRefusesAnEmptyOne() throws Exception {
        ChatActivity act = open(HELPER);
        say(act, "你好");
        // HELPER asks for a phone before answering. An empty phone is refused with a toast, and
        // the question stays unanswered.
        confirm("");
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("你好"), shown(act));
        // Sending again and giving a valid phone stores it and gets the question answered.
        act.findViewById(R.id.send).performClick();
        confirm("13300000001");
        assertEquals("13300000001", Store.phone());
        assertTrue(shown(act).get(1).startsWith("收到：你好"));
    }
}
