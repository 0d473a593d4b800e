/*
 * Sends one chat question and reads the reply as a server-sent event stream. send builds the JSON
 * body, enqueues the call on the shared client and returns the Call so the caller can cancel it.
 * onResponse reads the body line by line, joins data: lines into a frame until a blank line, and
 * passes each frame to handleFrame. handleFrame dispatches on the frame's "t" field to the
 * Listener. A done or err frame stops reading, while a read error or an end of stream before
 * either one is reported through onFail.
 */
package com.selreria.chat.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** POST /api/chat.php —— SSE 流式回复 */
public final class ChatApi {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Callbacks run on OkHttp's thread. onChunk and onTail can fire any number of times while
     * frames arrive.
     */
    public interface Listener {
        /** 流式增量 */
        void onChunk(String chunk);
        /** 流结束：sid / question / model / access_token */
        void onDone(String sid, String question, String model, String accessToken);
        /** 流中返回的错误帧 */
        void onErr(String msg);
        /** 网络/解析失败 */
        void onFail(String msg);
        /** tail 帧的内容 */
        void onTail(String chunk);
    }

    private ChatApi() {}

    /**
     * 发起一次流式问答。返回 Call 便于外部取消。
     *
     * @param slug         Agent slug
     * @param message      问题
     * @param sessionId    上下文 session_id，可为空
     * @param deviceToken  本机 id，可为空
     * @param imageDataUrl 图片，可为空
     * @param phone        用户手机号，可为空
     */
    public static Call send(String slug, String message, String sessionId,
                            String deviceToken, String imageDataUrl, String phone,
                            Listener listener) {
        JSONObject body = new JSONObject();
        try {
            body.put("slug", slug);
            body.put("message", message == null ? "" : message);
            // stream is always true because the reply is parsed as SSE below. Optional fields are
            // left out entirely when they are null or empty.
            body.put("stream", true);
            if (sessionId != null && !sessionId.isEmpty()) body.put("session_id", sessionId);
            if (deviceToken != null && !deviceToken.isEmpty()) body.put("device_token", deviceToken);
            if (phone != null && !phone.isEmpty()) body.put("phone", phone);
            if (imageDataUrl != null && !imageDataUrl.isEmpty()) body.put("image", imageDataUrl);
        } catch (Exception ignored) {}

        Request req = new Request.Builder()
                .url(Api.url("/api/chat.php"))
                .addHeader("Accept", "text/event-stream")
                .post(RequestBody.create(body.toString(), JSON))
                .build();

        // The Call is kept so it can be returned. Cancelling it ends in onFail, either through
        // onFailure or through the IOException branch while reading.
        final Call call = Api.client().newCall(req);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onFail("网络异常：" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful() || response.body() == null) {
                    int code = response.code();
                    String msg;
                    // 409/403/404 优先展示后端 JSON 中的 msg
                    if (code == 409 || code == 403 || code == 404) {
                        try {
                            String resp = response.body() != null ? response.body().string() : "";
                            String serverMsg = new JSONObject(resp).optString("msg", "");
                            msg = serverMsg.isEmpty() ? ("服务异常（" + code + "）") : serverMsg;
                        } catch (Exception e) {
                            msg = "服务异常（" + code + "）";
                        }
                    } else {
                        msg = "服务异常（" + code + "）";
                    }
                    // The body may be unread here, so closing it releases the connection.
                    response.close();
                    listener.onFail(msg);
                    return;
                }
                InputStream is = response.body().byteStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                StringBuilder data = new StringBuilder();
                boolean finished = false;
                try {
                    String line;
                    // finished is tested before readLine, so nothing more is read after a terminal
                    // frame.
                    while (!finished && (line = br.readLine()) != null) {
                        if (line.startsWith("data:")) {
                            // substring(5) drops the "data:" prefix and trim removes the optional
                            // space. Several data lines in one event are joined with '\n', so a
                            // JSON payload split across lines still parses.
                            String payload = line.substring(5).trim();
                            if (data.length() > 0) data.append('\n');
                            data.append(payload);
                        } else if (line.trim().isEmpty()) {
                            // Consecutive blank lines do not dispatch empty frames, because the
                            // buffer is cleared after each dispatch.
                            if (data.length() > 0) {
                                finished = handleFrame(data.toString(), listener);
                                data.setLength(0);
                            }
                        }
                    }
                    // If the stream ends without a done or err frame, any pending data that lacks
                    // a trailing blank line is dropped and the call is reported as interrupted.
                    if (!finished) {
                        listener.onFail("连接中断，请重试");
                    }
                } catch (IOException e) {
                    listener.onFail("连接中断，请重试");
                } finally {
                    // Closing the reader also closes the response body stream. An error while
                    // closing is ignored.
                    try { br.close(); } catch (IOException ignored) {}
                }
            }
        });
        return call;
    }

    /** 处理一帧 SSE data（JSON），返回是否终止 */
    private static boolean handleFrame(String json, Listener l) {
        try {
            JSONObject o = new JSONObject(json);
            String t = o.optString("t", "");
            switch (t) {
                case "c":
                    l.onChunk(o.optString("c", ""));
                    break;
                case "done":
                    l.onDone(o.optString("sid", ""), o.optString("question", ""),
                            o.optString("model", ""), o.optString("access_token", ""));
                    return true;
                case "err":
                    l.onErr(o.optString("msg", "出错了"));
                    return true;
                case "tail":
                    l.onTail(o.optString("c", ""));
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
