/*
 * Fetches the agent list from the backend and hands it to a Listener without blocking the caller.
 * fetch sends a GET through the shared client from Api, and OkHttp calls back on its own thread.
 * onResponse checks the HTTP status, parses the JSON envelope, requires code 0 and maps each entry
 * of data.agents to an Agent. Transport, HTTP, envelope and parse failures all end in onError.
 */
package com.selreria.chat.api;

import com.selreria.chat.model.Agent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/** GET /api/agents.php —— 拉取 AI 列表。 */
public final class AgentsApi {

    /**
     * Callbacks run on OkHttp's callback thread. An exception thrown inside onAgents is caught by
     * the handler below and reported through onError as well.
     */
    public interface Listener {
        void onAgents(List<Agent> agents);
        void onError(String msg);
    }

    private AgentsApi() {}

    public static void fetch(Listener listener) {
        Request req = new Request.Builder().url(Api.url("/api/agents.php")).build();
        Api.client().newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError("网络异常：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // A non-2xx reply is closed unread, and only the status is reported; for
                    // example, a 500 reply gives the service-error text containing 500.
                    if (!response.isSuccessful()) {
                        response.close();
                        listener.onError("服务异常（" + response.code() + "）");
                        return;
                    }
                    // A missing body becomes "", which JSONObject rejects, so that case lands in
                    // the catch as a parse failure.
                    String body = response.body() != null ? response.body().string() : "";
                    JSONObject obj = new JSONObject(body);
                    // optInt returns 0 for a missing key, so an envelope with no "code" field
                    // counts as success.
                    if (obj.optInt("code") != 0) {
                        listener.onError(obj.optString("msg", "加载失败"));
                        return;
                    }
                    JSONObject d = obj.optJSONObject("data");
                    // A missing data object or agents array gives an empty list through onAgents,
                    // not an error.
                    JSONArray arr = d != null ? d.optJSONArray("agents") : null;
                    List<Agent> agents = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) {
                            // getJSONObject throws on a non-object element, which drops the whole
                            // list into the catch. The opt* reads default missing fields to 0, ""
                            // or false.
                            JSONObject a = arr.getJSONObject(i);
                            agents.add(new Agent(
                                    a.optInt("id"),
                                    a.optString("slug"),
                                    a.optString("name"),
                                    a.optString("avatar_url"),
                                    a.optString("welcome_msg"),
                                    a.optBoolean("is_default"),
                                    a.optBoolean("show_in_app"),
                                    a.optBoolean("auth_enabled")
                            ));
                        }
                    }
                    listener.onAgents(agents);
                } catch (Exception e) {
                    listener.onError("数据解析失败");
                }
            }
        });
    }
}
