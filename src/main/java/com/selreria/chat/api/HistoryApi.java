package com.selreria.chat.api;

import com.selreria.chat.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** 取服务器存储的对话历史（/api/history.php）。*/
public final class HistoryApi {
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

  private HistoryApi() {}

  /**
   * Holds one message; createdAt comes from TimeUtil.parseUtc and mid is the server's message id.
   */
  public static class Item {
    /**
     * True only when role is exactly "user"; any other role, including a missing one, counts as
     * not from the user.
     */
    public final boolean isUser;       // role=user
    public final String content;
    public final long createdAt;       // 由 created_at 解析
    /** 服务端消息 id */
    public final long mid;
    Item(boolean isUser, String content, long createdAt, long mid) {
      this.isUser = isUser; this.content = content; this.createdAt = createdAt; this.mid = mid;
    }
  }

  public interface Listener {
    void onHistory(List<Item> items);
    void onError(String message);
  }

  /**
   * @param sessionId 会话 ID（null 时发送空串）
   * @param accessToken 非空时提交
   * @param deviceToken 非空时提交
   * @param phone 非空时提交
   */
  public static void fetch(String slug, String sessionId, String accessToken,
                           String deviceToken, String phone, Listener l) {
    JSONObject body = new JSONObject();
    try {
      body.put("slug", slug == null ? "" : slug);
      body.put("session_id", sessionId == null ? "" : sessionId);
      // Each credential is sent only when it is non-empty, so the server may receive any subset of
      // them.
      if (accessToken != null && !accessToken.isEmpty()) body.put("access_token", accessToken);
      if (deviceToken != null && !deviceToken.isEmpty()) body.put("device_token", deviceToken);
      if (phone != null && !phone.isEmpty()) body.put("phone", phone);
    } catch (Exception ignored) {}
    Request req = new Request.Builder()
        .url(Api.url("/api/history.php"))
        .post(RequestBody.create(body.toString(), JSON)).build();
    Api.client().newCall(req).enqueue(new Callback() {
      @Override public void onFailure(Call c, IOException e) {
        // The raw IOException message is shown to the user here, unlike DmApi, which uses fixed
        // wording.
        l.onError("网络异常：" + e.getMessage());
      }
      @Override public void onResponse(Call c, Response resp) throws IOException {
        try {
          // The body is read once here; a null body is treated as empty text, which then fails to
          // parse.
          String s = resp.body() != null ? resp.body().string() : "";
          JSONObject o = new JSONObject(s);
          if (o.optInt("code") != 0) { l.onError(o.optString("msg", "加载历史失败")); return; }
          // A missing data object throws a NullPointerException here, which is reported as a parse
          // failure.
          JSONArray arr = o.optJSONObject("data").optJSONArray("messages");
          List<Item> items = new ArrayList<>();
          // A missing messages array gives an empty list instead of an error.
          if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
              // A non-object entry throws here and the whole history load fails, not just that
              // entry.
              JSONObject m = arr.getJSONObject(i);
              items.add(new Item("user".equals(m.optString("role")),
                  m.optString("content"), TimeUtil.parseUtc(m.optString("created_at")),
                  m.optLong("mid")));
            }
          }
          l.onHistory(items);
        } catch (Exception e) {
          l.onError("历史数据解析失败");
        }
      }
    });
  }
}
