package com.selreria.chat.api;

import com.selreria.chat.data.Store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/** 私信 / 群聊 / 未读 REST 客户端（action 分发，回包 {code,msg,data}）*/
public final class DmApi {
  private DmApi() {}

  /**
   * Every success and error callback runs on the thread that delivers the response, so a caller
   * that updates UI must switch threads itself.
   */
  public interface DmListener {
    void onData(JSONObject data);
    void onError(String msg);
  }

  /** 目录接口（/api/directory.php），回调 data 对象 */
  public static void directory(DmListener l) {
    JSONObject body = new JSONObject();
    // Failures while building the body are swallowed, so the request still goes out with whatever
    // fields were added before the exception.
    try {
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
    } catch (Exception ignored) {}
    Http.post("/api/directory.php", body.toString(), new Http.Callback() {
      @Override public void ok(String resp) {
        try {
          JSONObject o = new JSONObject(resp);
          // Any nonzero code is an error; a missing code reads as 0 and counts as success, and
          // onData may then receive null when data is absent.
          if (o.optInt("code") != 0) { l.onError(o.optString("msg", "加载失败")); return; }
          l.onData(o.optJSONObject("data"));
        } catch (Exception e) { l.onError("响应异常，请稍后重试"); }
      }
      @Override public void fail(String msg) { l.onError(msg); }
    });
  }

  /** 更新头像。base64Jpeg=null 时发送空串 */
  public static void setAvatar(String base64Jpeg, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "set_avatar");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      // A null avatar is sent as the empty string, so the key is always present in the request.
      body.put("avatar", base64Jpeg == null ? "" : base64Jpeg);
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 单个用户资料 */
  public static void peerInfo(int uid, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "peer");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      body.put("uid", uid);
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 会话列表 */
  public static void conversations(DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "conversations");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 发送私信 */
  public static void send(int toUid, String content, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "send");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      body.put("to_uid", toUid);
      body.put("content", content == null ? "" : content);
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 拉取与对方的私信消息（afterId 之后）*/
  public static void fetch(int peerUid, long afterId, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "fetch");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      body.put("peer_uid", peerUid);
      // afterId is the last message id already held; only messages after it are returned.
      body.put("after_id", afterId);
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 轮询新消息 */
  public static void poll(long afterId, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "poll");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      body.put("after_id", afterId);
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 设置个人昵称（null 发送空串）*/
  public static void setNickname(String nickname, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "profile");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      body.put("nickname", nickname == null ? "" : nickname);
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 删除一条私信 */
  public static void delete(long id, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "delete");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      body.put("id", id);
    } catch (Exception ignored) {}
    post(body, l);
  }

  /** 清空与对方的私信 */
  public static void clear(int peerUid, DmListener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("action", "clear");
      body.put("phone", Store.phone());
      body.put("user_token", Store.userToken());
      body.put("peer_uid", peerUid);
    } catch (Exception ignored) {}
    post(body, l);
  }

  // ───────── 群聊（/api/group.php）─────────

  /** 我所在的群列表 */
  public static void groupList(DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "list");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 创建群；memberUids 可为 null（发送空数组）*/
  public static void groupCreate(String name, List<Integer> memberUids, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "create");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("name", name == null ? "" : name);
      // A null list is sent as an empty array instead of being omitted, so the field is always
      // present.
      b.put("member_uids", new JSONArray(memberUids == null ? new ArrayList<Integer>() : memberUids));
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 群信息 */
  public static void groupInfo(int groupId, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "info");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 发群消息 */
  public static void groupSend(int groupId, String content, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "send");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
      b.put("content", content == null ? "" : content);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 拉群消息（afterId 之后）*/
  public static void groupFetch(int groupId, long afterId, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "fetch");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
      b.put("after_id", afterId);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 发群图片（base64 内容）*/
  public static void groupSendImage(int groupId, String base64, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "send_image");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
      b.put("image", base64 == null ? "" : base64);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 发群图片（外链方式）*/
  public static void groupSendImageUrl(int groupId, String url, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      // This shares the send_image action with groupSendImage; the server tells them apart by
      // whether image or image_url is present.
      b.put("action", "send_image");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
      b.put("image_url", url == null ? "" : url);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 发私信图片（外链方式）*/
  public static void dmSendImage(int peerUid, String url, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      // This goes to dm.php, where to_uid identifies the peer; the group variants send group_id
      // instead.
      b.put("action", "send_image");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("to_uid", peerUid);
      b.put("image_url", url == null ? "" : url);
    } catch (Exception ignored) {}
    post(b, l);
  }

  // ───────── 图片外链（外链方式）─────────

  /** 图床回调：imgHost 返回 base / key；uploadToHost 返回外链 url 与空串 */
  public interface HostListener {
    void onData(String base, String key);
    void onError(String msg);
  }

  /** 取图床配置（base + key）*/
  public static void imgHost(HostListener l) {
    // This call goes straight to the client without phone or user_token, unlike the dm and group
    // actions.
    Request req = new Request.Builder().url(Api.url("/api/img_host.php")).get().build();
    Api.client().newCall(req).enqueue(new Callback() {
      @Override public void onFailure(Call c, IOException e) { l.onError("网络异常，请稍后重试"); }
      @Override public void onResponse(Call c, Response r) throws IOException {
        try (ResponseBody rb = r.body()) {
          // An absent body is parsed as the empty string, which throws and lands in the generic
          // error branch.
          JSONObject o = new JSONObject(rb == null ? "" : rb.string());
          if (o.optInt("code") != 0) { l.onError(o.optString("msg", "获取配置失败")); return; }
          JSONObject d = o.optJSONObject("data");
          // A missing data object yields empty base and key instead of an error, so callers should
          // check for empty strings before uploading.
          l.onData(d == null ? "" : d.optString("base", ""), d == null ? "" : d.optString("key", ""));
        } catch (Exception e) { l.onError("响应异常，请稍后重试"); }
      }
    });
  }

  /** 上传 JPEG 到图床；key 非空时一并提交。回调首参为回包中的 url */
  public static void uploadToHost(String base, String key, byte[] jpeg, HostListener l) {
    MultipartBody.Builder mb = new MultipartBody.Builder().setType(MultipartBody.FORM);
    // A null or empty key is left out of the form completely rather than sent as an empty field.
    if (key != null && !key.isEmpty()) mb.addFormDataPart("key", key);
    // The upload is always named img.jpg with type image/jpeg, whatever the bytes actually
    // contain.
    mb.addFormDataPart("file", "img.jpg", RequestBody.create(jpeg, MediaType.get("image/jpeg")));
    Request req = new Request.Builder().url(base).post(mb.build()).build();
    Api.client().newCall(req).enqueue(new Callback() {
      @Override public void onFailure(Call c, IOException e) { l.onError("图片上传失败，请检查网络"); }
      @Override public void onResponse(Call c, Response r) throws IOException {
        try (ResponseBody rb = r.body()) {
          JSONObject o = new JSONObject(rb == null ? "" : rb.string());
          if (o.optInt("code") != 0) { l.onError(o.optString("msg", "图片上传失败")); return; }
          // The second argument is always the empty string here; only the first, the returned url,
          // carries data.
          l.onData(o.optString("url", ""), "");
        } catch (Exception e) { l.onError("图片上传失败，请稍后重试"); }
      }
    });
  }

  /**
   * Exactly one of onData or onError is called per request, from the network thread.
   */
  public interface ImageListener { void onData(byte[] bytes); void onError(String msg); }

  /** 纯 GET 下载外链字节（校验 JPEG 魔数；不带鉴权）*/
  public static void fetchImageUrl(String url, ImageListener l) {
    Request req;
    try { req = new Request.Builder().url(url).get().build(); }
    catch (IllegalArgumentException e) { l.onError("图片加载失败"); return; }
    Api.client().newCall(req).enqueue(new Callback() {
      @Override public void onFailure(Call c, IOException e) { l.onError("图片加载失败"); }
      @Override public void onResponse(Call c, Response r) throws IOException {
        try (ResponseBody rb = r.body()) {
          if (rb == null) { l.onError("图片加载失败"); return; }
          byte[] b = rb.bytes();
          // Only the first two bytes are checked against the JPEG start marker, even though at
          // least three must be present; a non-2xx status or any other leading bytes is reported
          // as expired.
          if (r.isSuccessful() && b.length >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) l.onData(b);
          else l.onError("图片已过期");
        } catch (Exception e) { l.onError("图片加载失败"); }
      }
    });
  }

  /** 下载群图片（/api/group_img.php，校验 JPEG 魔数）*/
  public static void groupImageFetch(int imgId, ImageListener l) {
    JSONObject b = new JSONObject();
    // Unlike the other group calls, this one sends no action field and expects raw image bytes
    // instead of a JSON envelope.
    try { b.put("phone", Store.phone()); b.put("user_token", Store.userToken()); b.put("img_id", imgId); } catch (Exception ignored) {}
    Request req = new Request.Builder().url(Api.url("/api/group_img.php"))
        .post(RequestBody.create(b.toString(), MediaType.get("application/json; charset=utf-8"))).build();
    Api.client().newCall(req).enqueue(new Callback() {
      @Override public void onFailure(Call c, IOException e) { l.onError("网络异常，请稍后重试"); }
      @Override public void onResponse(Call c, Response r) throws IOException {
        try (ResponseBody rb = r.body()) {
          if (rb == null) { l.onError("读取失败"); return; }
          byte[] bytes = rb.bytes();
          // A JSON error envelope from the server fails the marker check and is shown as expired
          // rather than with its message.
          if (r.isSuccessful() && bytes.length >= 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8) l.onData(bytes);
          else l.onError("图片已过期");
        } catch (Exception e) { l.onError("读取失败"); }
      }
    });
  }

  /** 删群消息；imgId > 0 时一并提交 img_id */
  public static void groupDelete(long id, int imgId, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "delete");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("id", id);
      // An imgId of zero or below leaves img_id out, so only text messages are deleted without it.
      if (imgId > 0) b.put("img_id", imgId);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 改群名 */
  public static void groupRename(int groupId, String name, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "rename");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
      b.put("name", name == null ? "" : name);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 退群 */
  public static void groupLeave(int groupId, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "leave");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  /** 批量邀请入群；uids 可为 null（发送空数组）*/
  public static void groupInvite(int groupId, List<Integer> uids, DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "invite");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
      b.put("group_id", groupId);
      b.put("uids", new JSONArray(uids == null ? new ArrayList<Integer>() : uids));
    } catch (Exception ignored) {}
    postGroup(b, l);
  }

  // ───────── 全局未读通知（/api/unread.php）─────────

  /** 未读汇总 */
  public static void unreadSummary(DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "summary");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
    } catch (Exception ignored) {}
    postUnread(b, l);
  }

  /** 标记全局通知 */
  public static void markNotice(DmListener l) {
    JSONObject b = new JSONObject();
    try {
      b.put("action", "mark_notice");
      b.put("phone", Store.phone());
      b.put("user_token", Store.userToken());
    } catch (Exception ignored) {}
    postUnread(b, l);
  }

  /**
   * postUnread, postGroup and post differ only in endpoint path; the envelope handling and default
   * messages are identical.
   */
  private static void postUnread(JSONObject body, DmListener l) {
    Http.post("/api/unread.php", body.toString(), new Http.Callback() {
      @Override public void ok(String resp) {
        try {
          JSONObject o = new JSONObject(resp);
          if (o.optInt("code") != 0) { l.onError(o.optString("msg", "操作失败")); return; }
          l.onData(o.optJSONObject("data"));
        } catch (Exception e) { l.onError("响应异常，请稍后重试"); }
      }
      @Override public void fail(String msg) { l.onError(msg); }
    });
  }

  private static void postGroup(JSONObject body, DmListener l) {
    Http.post("/api/group.php", body.toString(), new Http.Callback() {
      @Override public void ok(String resp) {
        try {
          JSONObject o = new JSONObject(resp);
          if (o.optInt("code") != 0) { l.onError(o.optString("msg", "操作失败")); return; }
          l.onData(o.optJSONObject("data"));
        } catch (Exception e) { l.onError("响应异常，请稍后重试"); }
      }
      @Override public void fail(String msg) { l.onError(msg); }
    });
  }

  private static void post(JSONObject body, DmListener l) {
    Http.post("/api/dm.php", body.toString(), new Http.Callback() {
      @Override public void ok(String resp) {
        try {
          JSONObject o = new JSONObject(resp);
          // Any nonzero code is passed to onError, using the server's msg when present; a body
          // that is not JSON is reported with the generic response error.
          if (o.optInt("code") != 0) { l.onError(o.optString("msg", "操作失败")); return; }
          l.onData(o.optJSONObject("data"));
        } catch (Exception e) { l.onError("响应异常，请稍后重试"); }
      }
      @Override public void fail(String msg) { l.onError(msg); }
    });
  }
}
