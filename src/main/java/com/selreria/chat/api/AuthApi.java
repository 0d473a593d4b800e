/*
 * Authorizes a phone number for an agent and records the identity it returns. phoneLogin posts
 * agent_id, phone and an optional device_token as JSON through the shared client. On a code-0
 * reply it writes uid and user_token into Store and resets DmPoller's cursor when the uid changes
 * to a new positive value. It then reports phone, status and expiry to the listener, and any
 * failure goes to onError.
 */
package com.selreria.chat.api;

import com.selreria.chat.DmPoller;
import com.selreria.chat.data.Store;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** POST /api/phone_auth.php —— 手机号授权，保存返回的 uid / user_token */
public final class AuthApi {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface PhoneListener {
        void onSuccess(String phone, String status, String expiresAt);
        void onError(String msg);
    }

    private AuthApi() {}

    /**
     * The phone is trimmed and null is sent as "". device_token is left out when it is null or
     * empty.
     */
    public static void phoneLogin(int agentId, String phone, String deviceToken, PhoneListener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("agent_id", agentId);
            body.put("phone", phone == null ? "" : phone.trim());
            if (deviceToken != null && !deviceToken.isEmpty()) body.put("device_token", deviceToken);
        } catch (Exception ignored) {}

        Request req = new Request.Builder()
                .url(Api.url("/api/phone_auth.php"))
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        Api.client().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError("网络异常：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The HTTP status is not checked, so the body is read as the envelope whatever
                    // the status. An empty or non-JSON body ends in the catch.
                    String resp = response.body() != null ? response.body().string() : "";
                    JSONObject obj = new JSONObject(resp);
                    if (obj.optInt("code") != 0) {
                        listener.onError(obj.optString("msg", "授权失败"));
                        return;
                    }
                    JSONObject d = obj.optJSONObject("data");
                    if (d != null) {
                        // The old uid is read before being overwritten so the change test below
                        // can compare them. A missing uid is still stored as 0, and a missing
                        // token is stored as "".
                        int newUid = d.optInt("uid", 0);
                        int oldUid = Store.myUid();
                        Store.setMyUid(newUid);
                        Store.setUserToken(d.optString("user_token", ""));
                        // For example, moving from uid 12 to 15 resets the cursor. A reply with no
                        // uid stores 0 but does not reset it, and a repeat login with the same uid
                        // keeps the cursor.
                        if (newUid > 0 && newUid != oldUid) {
                            DmPoller.resetCursor(); // uid 变化清游标
                        }
                    }
                    // When data is absent, Store is left untouched and onSuccess receives three
                    // empty strings.
                    listener.onSuccess(
                            d != null ? d.optString("phone", "") : "",
                            d != null ? d.optString("status", "") : "",
                            d != null ? d.optString("expires_at", "") : ""
                    );
                } catch (Exception e) {
                    listener.onError("授权响应异常");
                }
            }
        });
    }
}
