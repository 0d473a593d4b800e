/*
 * Exercises the bottom bar's three pages under Robolectric against the backend. Each test logs
 * users in through the real API helpers in Backend, drives the page, then uses settle or waitFor
 * so HTTP answers reach the main looper before anything is asserted. Page content is compared as
 * the newline-joined text of all its TextViews, collected depth-first. It also checks the unread
 * badge and the start-up upload of an avatar file that was stored only as a local path.
 */
package com.selreria.chat;

import static com.selreria.chat.Backend.as;
import static com.selreria.chat.Backend.login;
import static com.selreria.chat.Backend.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selreria.chat.Backend.User;
import com.selreria.chat.api.DmApi;
import com.selreria.chat.data.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The bottom bar, its badge and the three pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class BottomBarTest {

    /**
     * Starts the backend only when chat.base is unset, and initialises Store before each test.
     */
    @Before public void setUp() throws Exception { Backend.start(); }

    /** All text that a view shows, children included. */
    private static String text(View v) {
        // A TextView, EditText and Button included, gives its text plus a newline, and its
        // children are not searched.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        // Children are visited in order; views that are neither TextView nor ViewGroup add
        // nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /**
     * settle after setup lets the page's HTTP answers and their main-thread posts finish before
     * assertions.
     */
    private static <T extends Activity> T open(Class<T> page) throws Exception {
        T act = Robolectric.buildActivity(page).setup().get();
        Backend.settle();
        return act;
    }

    @Test public void theLegacyAvatarFileIsUploadedAtStart() throws Exception {
        Backend.login("13400000001");
        File legacy = new File(RuntimeEnvironment.getApplication().getFilesDir(), "my_avatar.jpg");
        Files.write(legacy.toPath(), Backend.jpeg());
        // Only a local file path is stored, with no url yet.
        Store.setMyAvatarPath(legacy.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The upload is polled for up to 10 s. Done means a "/img/" url, the local file deleted
        // and its path cleared.
        Backend.waitFor(() -> Store.myAvatarUrl().startsWith("/img/") && !legacy.exists() && Store.myAvatarPath().isEmpty());
    }

    @Test public void eachTabOpensItsPageAndTheCurrentOneDoesNothing() throws Exception {
        Activity messages = open(SimpleMessagesActivity.class);
        messages.findViewById(R.id.btn_messages).performClick();
        // Tapping the tab of the page already shown starts nothing.
        assertNull(shadowOf(messages).getNextStartedActivity());
        messages.findViewById(R.id.btn_contacts).performClick();
        // Contacts is started for a result with request code 77; profile and messages are plain
        // starts.
        ShadowActivity.IntentForResult contacts = shadowOf(messages).getNextStartedActivityForResult();
        assertEquals(SimpleContactsActivity.class.getName(), contacts.intent.getComponent().getClassName());
        assertEquals(77, contacts.requestCode);
        messages.findViewById(R.id.btn_profile).performClick();
        assertEquals(SimpleProfileActivity.class.getName(), shadowOf(messages).getNextStartedActivity().getComponent().getClassName());
        Activity profile = open(SimpleProfileActivity.class);
        profile.findViewById(R.id.btn_messages).performClick();
        assertEquals(SimpleMessagesActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void theBadgeFollowsTheUnreadCount() throws Exception {
        // Set before the page opens, so the badge shows the current value once it is attached.
        BadgeState.get().setUnread(5);
        TextView badge = open(SimpleProfileActivity.class).findViewById(R.id.badge_messages);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("5", badge.getText().toString());
        // Later changes reach the attached badge directly: 120 is capped to "99+" and 0 hides it.
        BadgeState.get().setUnread(120);
        assertEquals("99+", badge.getText().toString());
        BadgeState.get().setUnread(0);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test public void contactsListsTheShownAgentsLastUsedFirstAndATapOpensThatChat() throws Exception {
        Store.init(RuntimeEnvironment.getApplication());
        // Marks writer as most recently used, so it is listed before helper.
        Store.touchAgent("writer");
        SimpleContactsActivity act = open(SimpleContactsActivity.class);
        RecyclerView list = act.findViewById(R.id.recycler);
        // Each row gives the agent's name, then its welcome line.
        assertEquals("写作助理\n想写点什么？\n小助手\n你好，我是小助手，有什么可以帮你？\n", text(list));
        list.getChildAt(0).performClick();
        Intent chat = shadowOf(act).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("writer", chat.getStringExtra("slug"));
        // The chat opens with CLEAR_TASK and the contacts page finishes.
        assertTrue((chat.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(act.isFinishing());
    }

    @Test public void messagesListsConversationsAndGroupsOnceLoggedIn() throws Exception {
        ActivityController<SimpleMessagesActivity> page = Robolectric.buildActivity(SimpleMessagesActivity.class).setup();
        // Before any login, the page shows only the login prompt.
        assertTrue(text(page.get().getWindow().getDecorView()).startsWith("请先在聊天页用手机号登录\n"));
        // b logs in last and so is the current user: the message and the group below come from b,
        // with a as the receiver and member.
        User a = login("13400000011"), b = login("13400000012");
        ok(l -> DmApi.send(a.uid, "在吗", l));
        ok(l -> DmApi.groupCreate("周末爬山", Collections.singletonList(a.uid), l));
        as(a);
        // pause and resume make the page reload as a.
        page.pause().resume();
        Backend.settle();
        String shown = text(page.get().getWindow().getDecorView());
        // Expected: b's default nickname, the last message, the unread count 1, then the group
        // with an empty line for its missing last message.
        assertTrue(shown, shown.startsWith("用户0012\n在吗\n1\n周末爬山\n\n"));
    }

    @Test public void profileSavesANicknameUploadsAnAvatarAndRefusesAnEmptyNickname() throws Exception {
        Backend.login("13400000021");
        SimpleProfileActivity act = open(SimpleProfileActivity.class);
        TextView nick = act.findViewById(R.id.nick_value);
        assertEquals("用户0021", nick.getText().toString());
        nick.performClick();
        ChatActivityTest.confirm("小明");
        nick.performClick();
        // An empty nickname is refused with a toast, and the shown value stays "小明".
        ChatActivityTest.confirm("");
        assertEquals("小明", nick.getText().toString());
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast());

        ((ViewGroup) nick.getParent()).getChildAt(0).performClick();
        // The first child of the nickname row's parent starts a pick for result, and the test
        // answers it with Backend.picked's JPEG.
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, Backend.picked());
        Backend.waitFor(() -> Store.myAvatarUrl().startsWith("/img/"));
    }
}
