/*
 * Turns reply text into a styled CharSequence and fetches the images that text names. render
 * copies plain text unchanged, makes each **…** run bold, and shows each image as an ImageSpan
 * only if its bitmap is already in the shared cache; otherwise it shows the alt text.
 * preloadImages scans the same pattern, downloads each uncached image on OkHttp threads, stores
 * the decoded bitmap under its full() address and posts onLoaded to the main thread, so a later
 * render call can show the image. The loading set, guarded by its own lock, keeps one download per
 * address at a time.
 */
package com.selreria.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.LruCache;

import com.selreria.chat.api.Api;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 回复文本渲染：**粗体** 加粗，![alt](url) 在图片已加载时显示图片，否则显示 alt，其余原样。
 */
public final class TextRenderer {

    /** group 1：粗体内容；group 2/3：图片 alt 与 url。 */
    private static final Pattern MARKUP = Pattern.compile("\\*\\*(.+?)\\*\\*|!\\[([^\\]]*)\\]\\(([^)\\s]+)\\)");

    /** 已加载的图片（按完整地址），最多 16 张。 */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(16);
    /** 正在下载的地址，避免同一张图同时拉两次。 */
    private static final Set<String> loading = new HashSet<>();
    /**
     * OkHttp callbacks run on dispatcher threads, so onLoaded is posted through this main-looper
     * handler.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private TextRenderer() {}

    /**
     * Example: "a **b** ![x](/p.png)" with nothing cached gives "a b x" with only "b" bold. Null
     * text gives an empty builder.
     */
    public static CharSequence render(Context ctx, String text) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (text == null) return sb;
        Matcher m = MARKUP.matcher(text);
        int last = 0;
        while (m.find()) {
            // Copies the plain text between the previous match and this one.
            sb.append(text, last, m.start());
            // The span start is taken after the plain run, so each span covers only the piece
            // inserted for this match.
            int start = sb.length();
            // A non-null group 1 means the bold form matched; otherwise the image form matched,
            // where group 2 may be empty.
            if (m.group(1) != null) {
                sb.append(m.group(1));
                sb.setSpan(new StyleSpan(Typeface.BOLD), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                // The lookup uses the same full() key that preloadImages stores, so "/p.png" and
                // its full address share one entry.
                Bitmap bm = cache.get(full(m.group(3)));
                String alt = m.group(2);
                if (bm == null) {
                    // With no bitmap, there is no span, and an empty alt adds nothing.
                    sb.append(alt);
                } else {
                    // An empty alt still needs one character for the image to stand on.
                    sb.append(alt.isEmpty() ? "\uFFFC" : alt);
                    sb.setSpan(new ImageSpan(ctx, bm), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            last = m.end();
        }
        // Appends the text after the last match; with no match, this is the whole text.
        sb.append(text, last, text.length());
        return sb;
    }

    /** 拉取文本中尚未加载的图片；每到一张在主线程运行 onLoaded。 */
    public static void preloadImages(Context ctx, String text, Runnable onLoaded) {
        if (text == null) return;
        Matcher m = MARKUP.matcher(text);
        while (m.find()) {
            // Bold matches have no url and are skipped.
            if (m.group(3) == null) continue;
            final String url = full(m.group(3));
            synchronized (loading) {
                // The cache check and the add share one lock with done(). add returns false while
                // another call is fetching the same address.
                if (cache.get(url) != null || !loading.add(url)) continue;
            }
            Request req;
            try {
                // Request.Builder.url throws IllegalArgumentException for an address it cannot
                // parse.
                req = new Request.Builder().url(url).build();
            } catch (IllegalArgumentException e) {
                // A url in the reply text that is not one stays as its alt text.
                continue;
            }
            Api.client().newCall(req).enqueue(new Callback() {
                // A failed call only frees the address, so a later preload can try again.
                @Override public void onFailure(Call c, IOException e) { done(url); }
                @Override public void onResponse(Call c, Response r) {
                    try (ResponseBody b = r.body()) {
                        // A non-2xx answer, a missing body or undecodable bytes give null, so
                        // nothing is cached and onLoaded is not posted.
                        Bitmap bm = r.isSuccessful() && b != null ? BitmapFactory.decodeStream(b.byteStream()) : null;
                        if (bm != null) {
                            cache.put(url, bm);
                            main.post(onLoaded);
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Runs on every path, including exceptions swallowed above, so the address
                        // never stays marked as loading after an answer.
                        done(url);
                    }
                }
            });
        }
    }

    private static void done(String url) {
        synchronized (loading) { loading.remove(url); }
    }

    /** 相对地址拼到后端地址上（与 AvatarLoader 相同）。 */
    private static String full(String url) {
        // Example: "img/a.png" becomes Api.url("/img/a.png"), while anything starting with "http"
        // is kept as is.
        return url.startsWith("http") ? url : Api.url(url.startsWith("/") ? url : ("/" + url));
    }
}
