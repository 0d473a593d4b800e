/*
 * Wraps OkHttp in two asynchronous helpers, get and post. Each resolves the address through
 * Api.url, sends on Api.client() and reports through the small Callback interface. Both enqueue
 * the call, so the callback runs on an OkHttp worker thread rather than on the caller's thread.
 */
package com.selreria.chat.api;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class Http {
    private Http(){}

    /**
     * ok receives the body of any completed response, whatever its status code; fail receives only
     * a fixed user-facing message and never the exception.
     */
    public interface Callback { void ok(String body); void fail(String err); }

    public static void get(String path, Callback cb){
        Request r = new Request.Builder().url(Api.url(path)).get().build();
        Api.client().newCall(r).enqueue(new okhttp3.Callback(){
            @Override public void onFailure(Call c, IOException e){ cb.fail("网络异常，请稍后重试"); }
            @Override public void onResponse(Call c, Response res) throws IOException {
                // try-with-resources closes the body after reading it; a null body becomes "" and
                // a read error goes to fail instead.
                try (ResponseBody b = res.body()) { cb.ok(b == null ? "" : b.string()); }
                catch (Exception e){ cb.fail("读取失败"); }
            }
        });
    }

    public static void post(String path, String json, Callback cb){
        // The json string is sent as given, as a UTF-8 JSON body.
        Request r = new Request.Builder().url(Api.url(path))
            .post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8"))).build();
        Api.client().newCall(r).enqueue(new okhttp3.Callback(){
            @Override public void onFailure(Call c, IOException e){ cb.fail("网络异常，请稍后重试"); }
            @Override public void onResponse(Call c, Response res) throws IOException {
                try (ResponseBody b = res.body()) { cb.ok(b == null ? "" : b.string()); }
                catch (Exception e){ cb.fail("读取失败"); }
            }
        });
    }
}
