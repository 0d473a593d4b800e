/*
 * Drives DmApi's direct-message, group, image-host and unread calls, switching the acting user
 * between logged-in accounts with as and checking the JSON each call returns. Three helpers,
 * error, image and host, turn DmApi's listener callbacks into plain return values, so each test
 * reads as a straight sequence of calls. The static ok helper from Backend fills that role for the
 * ordinary listener. Each test logs in phone numbers that no other test uses, so their users and
 * messages stay apart even if the backend keeps state across the Backend.start call made before
 * every test.
 */
package com.selreria.chat.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static com.selreria.chat.Backend.as;
import static com.selreria.chat.Backend.login;
import static com.selreria.chat.Backend.ok;

import com.selreria.chat.Backend;
import com.selreria.chat.Backend.User;
import com.selreria.chat.data.Store;
import com.selreria.chat.util.GroupImgCache;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DmApi against the stand-in backend, as two logged-in users. */
@RunWith(RobolectricTestRunner.class)
public class DmApiTest {

    @Before public void setUp() throws Exception { Backend.start(); }

    /**
     * Treats a String result from Backend.answer as the error message. Any other result fails the
     * test, so a call that is expected to be refused cannot quietly succeed.
     */
    private static String error(Consumer<DmApi.DmListener> call) throws Exception {
        Object r = Backend.answer(call);
        if (!(r instanceof String)) throw new AssertionError("no error: " + r);
        return (String) r;
    }

    /**
     * Completes one future from whichever callback fires, so callers tell the outcomes apart by
     * type: a byte[] on success, a String message on error. A listener that never calls back makes
     * get throw a TimeoutException after 10 seconds.
     */
    private static Object image(Consumer<DmApi.ImageListener> call) throws Exception {
        CompletableFuture<Object> f = new CompletableFuture<>();
        call.accept(new DmApi.ImageListener() {
            @Override public void onData(byte[] bytes) { f.complete(bytes); }
            @Override public void onError(String msg) { f.complete(msg); }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    /**
     * Packs the outcome into a pair: {base, key} on success and {null, message} on error. Index 1
     * therefore carries the error text, and uploadToHost's success is read from index 0 as the
     * uploaded URL.
     */
    private static String[] host(Consumer<DmApi.HostListener> call) throws Exception {
        CompletableFuture<String[]> f = new CompletableFuture<>();
        call.accept(new DmApi.HostListener() {
            @Override public void onData(String base, String key) { f.complete(new String[]{base, key}); }
            @Override public void onError(String msg) { f.complete(new String[]{null, msg}); }
        });
        return f.get(10, TimeUnit.SECONDS);
    }

    @Test public void directMessagesGoBothWaysAndAreDeletedAndCleared() throws Exception {
        User a = login("13100000001"), b = login("13100000002");
        as(a);
        // ChatBackend's directory lists every user except the caller, so b must appear in a's
        // list.
        assertTrue(ok(DmApi::directory).getJSONArray("users").toString().contains("\"uid\":" + b.uid));
        // The id is kept so that deleting it can be tried first by the recipient, then by the
        // sender.
        long id = ok(l -> DmApi.send(b.uid, "你好", l)).getLong("id");
        ok(l -> DmApi.dmSendImage(b.uid, "http://127.0.0.1/img/x.jpg", l));
        as(b);
        // b has a as its only peer, so entry 0 is a. The unread count of 2, for the text and the
        // image, is read before fetch; ChatBackend's fetch marks fetched messages addressed to the
        // caller as read.
        JSONObject conv = ok(DmApi::conversations).getJSONArray("conversations").getJSONObject(0);
        assertEquals(a.uid, conv.getInt("peer_uid"));
        assertEquals(2, conv.getInt("unread"));
        // after_id 0 returns every message in send order, so the text is at 0 and the image URL at
        // 1.
        JSONArray msgs = ok(l -> DmApi.fetch(a.uid, 0, l)).getJSONArray("messages");
        assertEquals("你好", msgs.getJSONObject(0).getString("content"));
        assertEquals("http://127.0.0.1/img/x.jpg", msgs.getJSONObject(1).getString("image_url"));
        assertEquals(b.uid, ok(l -> DmApi.peerInfo(b.uid, l)).getInt("uid"));
        // Only the sender may delete. b, the recipient, is refused, and the same id then succeeds
        // for a, leaving just the image.
        assertEquals("消息不存在", error(l -> DmApi.delete(id, l)));
        as(a);
        ok(l -> DmApi.delete(id, l));
        assertEquals(1, ok(l -> DmApi.fetch(b.uid, 0, l)).getJSONArray("messages").length());
        // Clear removes the messages in both directions between the pair, so nothing is left for
        // either side.
        ok(l -> DmApi.clear(b.uid, l));
        assertEquals(0, ok(l -> DmApi.fetch(b.uid, 0, l)).getJSONArray("messages").length());
    }

    @Test public void groupsCarryMessagesAndImagesAndMembers() throws Exception {
        User a = login("13100000011"), b = login("13100000012"), c = login("13100000013");
        as(a);
        int gid = ok(l -> DmApi.groupCreate("小组", Collections.singletonList(b.uid), l)).getInt("group_id");
        // The creator joins the group alongside the one listed uid, which gives 2 members.
        assertEquals(2, ok(l -> DmApi.groupInfo(gid, l)).getJSONArray("members").length());
        ok(l -> DmApi.groupSend(gid, "大家好", l));
        byte[] jpeg = Backend.jpeg();
        // Flag 0 is Base64.DEFAULT, which inserts line breaks. ChatBackend decodes with the MIME
        // decoder, which skips them.
        int imgId = ok(l -> DmApi.groupSendImage(gid, android.util.Base64.encodeToString(jpeg, 0), l)).getInt("img_id");
        as(b);
        JSONArray msgs = ok(l -> DmApi.groupFetch(gid, 0, l)).getJSONArray("messages");
        assertEquals("大家好", msgs.getJSONObject(0).getString("content"));
        assertEquals(imgId, msgs.getJSONObject(1).getInt("img_id"));
        byte[] got = (byte[]) image(l -> DmApi.groupImageFetch(imgId, l));
        assertArrayEquals(jpeg, got);
        // The cache round trip expects Backend.jpeg() to decode to an image 8 pixels wide.
        GroupImgCache.save(RuntimeEnvironment.getApplication(), gid, imgId, got);
        assertEquals(8, GroupImgCache.load(RuntimeEnvironment.getApplication(), imgId).getWidth());
        assertEquals("新名字", ok(l -> DmApi.groupRename(gid, "新名字", l)).getString("name"));
        // Inviting c brings the group to a, b and c.
        assertEquals(3, ok(l -> DmApi.groupInvite(gid, Arrays.asList(c.uid), l)).getJSONArray("members").length());
        ok(l -> DmApi.groupLeave(gid, l));
        // Once b has left, b is no longer a member, so even reading the group's info is refused.
        assertEquals("不在该群", error(l -> DmApi.groupInfo(gid, l)));
        as(a);
        // msgs still holds b's earlier fetch, so entry 0 is a's text message, which only its
        // sender a may delete.
        long first = msgs.getJSONObject(0).getLong("id");
        ok(l -> DmApi.groupDelete(first, 0, l));
        assertEquals(1, ok(l -> DmApi.groupFetch(gid, 0, l)).getJSONArray("messages").length());
    }

    @Test public void imagesGoThroughTheImageHost() throws Exception {
        String[] cfg = host(DmApi::imgHost);
        byte[] jpeg = Backend.jpeg();
        String url = host(l -> DmApi.uploadToHost(cfg[0], cfg[1], jpeg, l))[0];
        assertNotNull(url);
        assertArrayEquals(jpeg, (byte[]) image(l -> DmApi.fetchImageUrl(url, l)));
        // With a key the host did not hand out, the upload fails and its message lands in slot 1.
        assertEquals("key 无效", host(l -> DmApi.uploadToHost(cfg[0], "wrong", jpeg, l))[1]);
    }

    @Test public void unreadCountsANewMessageUntilMarked() throws Exception {
        User a = login("13100000021"), b = login("13100000022");
        as(b);
        ok(l -> DmApi.send(a.uid, "在吗", l));
        as(a);
        // b's single message is unread for a, and marking notices then zeroes both the reply and
        // the following summary.
        assertEquals(1, ok(DmApi::unreadSummary).getInt("dm"));
        assertEquals(0, ok(DmApi::markNotice).getInt("total"));
        assertEquals(0, ok(DmApi::unreadSummary).getInt("total"));
    }

    @Test public void errorsReachOnErrorWithTheServersMessage() throws Exception {
        User a = login("13100000031"), b = login("13100000032");
        as(a);
        assertEquals("内容为空", error(l -> DmApi.send(b.uid, "", l)));
        // ChatBackend trims the nickname before its emptiness check, so a lone space counts as
        // blank.
        assertEquals("昵称不能为空", error(l -> DmApi.setNickname(" ", l)));
        // The token is replaced with one the backend never issued, so the send that follows is
        // expected to come back as not logged in.
        Store.setUserToken("stale");
        assertEquals("请先登录", error(l -> DmApi.send(b.uid, "hi", l)));
        // A reachable URL that answers with JSON instead of an image, and an unknown group image
        // id, both give the expired message. A string that is not a URL gives the load-failure
        // message.
        assertEquals("图片已过期", image(l -> DmApi.fetchImageUrl(Api.url("/api/agents.php"), l)));
        assertEquals("图片加载失败", image(l -> DmApi.fetchImageUrl("nope", l)));
        assertEquals("图片已过期", image(l -> DmApi.groupImageFetch(999, l)));
    }
}
