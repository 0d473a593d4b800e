/*
 * Sends a question and answer pair to /api/knowledge.php as a JSON POST and reports the server's
 * verdict through a Listener. save builds the body, enqueues the call and then reads the reply's
 * code and msg fields. Each call ends in exactly one onSuccess or onError, made on an OkHttp
 * worker thread.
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

/** 收录知识点（POST /api/knowledge.php） */
public final class KnowledgeApi {
    private KnowledgeApi(){}
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public interface Listener { void onSuccess(String msg); void onError(String msg); }

    public static void save(String slug, String sessionId, String accessToken, String phone, String question, String answer, Listener l) {
        JSONObject b = new JSONObject();
        try {
            b.put("slug", slug==null?"":slug);
            b.put("session_id", sessionId==null?"":sessionId);
            // Token and phone are left out entirely when null or empty, while slug, session id,
            // question and answer are always sent, with null turned into "".
            if (accessToken!=null && !accessToken.isEmpty()) b.put("access_token", accessToken);
            if (phone!=null && !phone.isEmpty()) b.put("phone", phone);
            b.put("question", question==null?"":question);
            b.put("answer", answer==null?"":answer);
        } catch (Exception ignored) {}
        Request req = new Request.Builder().url(Api.url("/api/knowledge.php"))
            .post(RequestBody.create(b.toString(), JSON)).build();
        Api.client().newCall(req).enqueue(new Callback() {
            // Unlike Http, the failure message carries the exception's own text.
            @Override public void onFailure(Call call, IOException e) { l.onError("网络异常："+e.getMessage()); }
            @Override public void onResponse(Call call, Response response) throws IOException {
                try {
                    String json = response.body()!=null? response.body().string() : "";
                    JSONObject o = new JSONObject(json);
                    // optInt gives 0 when code is absent, so a JSON reply without a code field
                    // counts as success; a body that is not JSON throws and lands in the catch
                    // below.
                    if (o.optInt("code")!=0) l.onError(o.optString("msg","收录失败"));
                    else l.onSuccess(o.optString("msg","已收录"));
                } catch (Exception e) { l.onError("收录响应异常"); }
            }
        });
    }
}
