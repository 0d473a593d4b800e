/*
 * Holds the backend base URL and the single OkHttpClient that every API class here uses for its
 * requests.
 */
package com.selreria.chat.api;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/** 后端地址与共享的 OkHttpClient */
public final class Api {

    /**
     * Read once at class load from the system property chat.base, with a built-in fallback. url()
     * only concatenates, so paths must begin with "/".
     */
    public static final String BASE_URL = System.getProperty("chat.base", "https://api.chat.example");

    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    private Api() {}

    public static OkHttpClient client() {
        return client;
    }

    public static String url(String path) {
        return BASE_URL + path;
    }
}
