/*
 * Performs operations on a chat session through one private sender. clear and deleteMessage each
 * pass their op name to send. send builds the JSON body, posts it with the shared client and maps
 * the reply envelope to onDone with the server's message, or to onError. Network, envelope and
 * parse failures all go to onError.
 */
package com.selreria.chat.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 会话操作（POST /api/chat_ops.php）：
 *   op=clear  → 清空整个会话
 *   op=delete → 删除单条消息 mid
 * 失败回调 Listener.onError。
 */
public final class ChatOpsApi {

    public interface Listener {
        void onDone(String msg);
        void onError(String msg);
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private ChatOpsApi() {}

    public static void clear(String slug, String sid, String access, String device,
                             String phone, Listener l) {
        // mid is fixed at 0 for clear, and the field is still sent.
        send("clear", slug, sid, access, device, phone, 0, l);
    }

    public static void deleteMessage(String slug, String sid, String access, String device,
                                     String phone, long mid, Listener l) {
        send("delete", slug, sid, access, device, phone, mid, l);
    }

    /**
     * A null slug or sid is sent as "". A null or empty access, device or phone is left out of the
     * body.
     */
    private static void send(String op, String slug, String sid, String access, String device,
                             String phone, long mid, Listener l) {
        JSONObject body = new JSONObject();
        try {
            body.put("op", op);
            body.put("slug", slug == null ? "" : slug);
            body.put("session_id", sid != null ? sid : "");
            // mid is always written, so the server receives 0 for clear and the message id for
            // delete.
            body.put("mid", mid);
            if (access != null && !access.isEmpty()) body.put("access_token", access);
            if (device != null && !device.isEmpty()) body.put("device_token", device);
            if (phone != null && !phone.isEmpty()) body.put("phone", phone);
        } catch (Exception ignored) {}

        Request req = new Request.Builder()
                .url(Api.url("/api/chat_ops.php"))
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        Api.client().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                l.onError("网络异常：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The HTTP status is not checked; only the envelope's code decides the
                    // outcome. A missing code counts as success because optInt defaults to 0, and
                    // an empty or non-JSON body lands in the catch.
                    String resp = response.body() != null ? response.body().string() : "";
                    JSONObject o = new JSONObject(resp);
                    if (o.optInt("code") != 0) {
                        l.onError(o.optString("msg", "操作失败"));
                        return;
                    }
                    // The server's msg is passed through. When it is absent, the same default text
                    // is used for both ops.
                    l.onDone(o.optString("msg", "已清空"));
                } catch (Exception e) {
                    l.onError("操作响应异常");
                }
            }
        });
    }
}
