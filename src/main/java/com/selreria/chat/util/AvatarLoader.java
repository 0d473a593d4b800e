/*
 * Puts avatar images into ImageViews: pictures fetched over HTTP, generated letter tiles when
 * there is no picture, and a grid composite for groups. Every path shares one static LRU cache
 * keyed by the raw URL or by a letter key. Network fetch and decode run on a three-thread pool,
 * and results are applied through a main-thread Handler. Each view's tag records what it should
 * show now, and a background result is applied only if the tag still matches, so a recycled view
 * is not overwritten by a stale download. The public methods touch views directly and so belong on
 * the main thread.
 */
package com.selreria.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.selreria.chat.R;
import com.selreria.chat.api.Api;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 头像加载工具（带内存缓存 + 主线程回调）。
 *
 *  - load: 用 url 拉图，URL 无效或失败时显示占位（已设 background）
 *  - loadUser: 用户头像。URL 为空时回落到"首字母"位图
 *  - loadGroupAvatar: 群头像合成（九宫格），字段 members = [{display, uid, avatar_url}, ...]
 */
public final class AvatarLoader {

    /** 内存缓存，最多 24 张位图。 */
    private static final LruCache<String, Bitmap> cache = new LruCache<>(24);

    /** 后台线程池（3 线程），避免开线程爆炸。 */
    private static final ExecutorService io = Executors.newFixedThreadPool(3);

    /** 主线程 Handler。 */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private AvatarLoader() {}

    // ---- 单头像（URL → 失败回退占位）----

    public static void load(Context ctx, String url, ImageView iv, boolean isUser) {
        // The placeholder is the view background, so clearing the image below leaves it visible
        // until a download lands, or for good if the download fails.
        iv.setBackgroundResource(isUser ? R.drawable.bg_avatar_user
                                        : R.drawable.bg_avatar_agent);
        iv.setImageDrawable(null);
        // The tag is set before any early return, so an empty URL or a cache hit also cancels a
        // download still running for an earlier URL on this recycled view.
        iv.setTag(url);
        if (url == null || url.isEmpty()) return;
        // The key is the URL as passed, not the resolved full URL, so one picture given once as a
        // relative path and once as an absolute one takes two cache entries.
        Bitmap hit = cache.get(url);
        if (hit != null) {
            iv.setImageBitmap(hit);
            return;
        }
        // Relative paths are resolved against the API base: "avatars/7.png" becomes
        // Api.url("/avatars/7.png"), while anything starting with "http", https included, is used
        // unchanged.
        final String full = url.startsWith("http") ? url :
                Api.url(url.startsWith("/") ? url : ("/" + url));
        io.execute(() -> {
            try {
                Request req = new Request.Builder().url(full).build();
                try (Response resp = Api.client().newCall(req).execute()) {
                    // A non-2xx status, a missing body, undecodable bytes or any exception all end
                    // silently with the placeholder left in place; nothing is cached on failure,
                    // so the next call tries again.
                    if (!resp.isSuccessful() || resp.body() == null) return;
                    try (InputStream in = resp.body().byteStream()) {
                        Bitmap bm = BitmapFactory.decodeStream(in);
                        if (bm == null) return;
                        // Cached on the worker before posting, so a later call for the same URL
                        // hits memory even if this view has moved on.
                        cache.put(url, bm);
                        main.post(() -> {
                            // The tag is compared at delivery time, not at request time, so only
                            // the latest URL requested for the view gets drawn.
                            if (url.equals(iv.getTag())) iv.setImageBitmap(bm);
                        });
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    // ---- 用户头像：图优先，没图回落字母圆 ----

    public static void loadUser(Context ctx, String url, ImageView iv, String name, int uid) {
        if (url != null && !url.isEmpty()) {
            load(ctx, url, iv, true);
        } else {
            iv.setImageDrawable(null);
            // No url is pending now, so an earlier download for this view is dropped.
            iv.setTag(null);
            // The background is removed because the letter bitmap draws its own circle, and a
            // leftover placeholder would show around it.
            iv.setBackground(null);
            iv.setImageBitmap(letter(ctx, name, uid));
        }
    }

    /** 头像带首字母的圆形位图（用作占位）。 */
    public static Bitmap letter(Context ctx, String name, int uid) {
        // The key includes both name and uid, so a renamed user gets a new tile, and each distinct
        // pair takes a slot in the cache shared with downloaded pictures.
        String key = "letter:" + name + ":" + uid;
        Bitmap hit = cache.get(key);
        if (hit != null) return hit;

        // 48dp in pixels, e.g. density 2.0 gives a 96 by 96 bitmap; the cast truncates any
        // fraction.
        int size = (int) (48 * ctx.getResources().getDisplayMetrics().density);
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        int[] palette = {0xFF8A6D3B, 0xFF7A8B6F, 0xFF6F7F92, 0xFF9C7A6A, 0xFF7D6B8A, 0xFF5F8A7A};
        // Color depends only on uid, so it survives renames: uid 13 gives 13 % 6 = 1, the second
        // color.
        p.setColor(palette[Math.abs(uid) % palette.length]);
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);

        String ch;
        if (name == null || name.trim().isEmpty()) {
            ch = "友";
        } else {
            String trimmed = name.trim();
            // Takes the first UTF-16 char after trimming, so "  alice" draws "a" with no
            // upper-casing.
            ch = trimmed.substring(0, 1);
        }
        p.setColor(0xFFFFFFFF);
        p.setTextSize(size * 0.42f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = p.getFontMetrics();
        // Centers the glyphs vertically: ascent is negative and descent positive, so with size 96,
        // ascent -40 and descent 10, the baseline is 48 + 15 = 63 and the text midline sits at 48.
        float baseline = size / 2f - (fm.ascent + fm.descent) / 2f;
        c.drawText(ch, size / 2f, baseline, p);

        cache.put(key, bm);
        return bm;
    }

    // ---- 方形头像：图优先，没图回落字母方块 ----

    public static void loadSquare(Context ctx, String url, ImageView iv, String name, int uid) {
        // Unlike load, the letter square is shown at once and kept as the fallback, and the
        // outline clip rounds the picture to the background shape.
        iv.setBackgroundResource(R.drawable.bg_avatar_square);
        iv.setClipToOutline(true);
        iv.setImageDrawable(null);
        Bitmap fallback = letterSquare(ctx, name, uid);
        iv.setTag(url);
        if (url == null || url.isEmpty()) {
            iv.setImageBitmap(fallback);
            return;
        }
        Bitmap hit = cache.get(url);
        if (hit != null) {
            iv.setImageBitmap(hit);
            return;
        }
        // Shown while the download runs; a failed download leaves it in place.
        iv.setImageBitmap(fallback);
        final String full = url.startsWith("http") ? url :
                Api.url(url.startsWith("/") ? url : ("/" + url));
        io.execute(() -> {
            try {
                Request req = new Request.Builder().url(full).build();
                try (Response resp = Api.client().newCall(req).execute()) {
                    if (!resp.isSuccessful() || resp.body() == null) return;
                    try (InputStream in = resp.body().byteStream()) {
                        Bitmap bm = BitmapFactory.decodeStream(in);
                        if (bm == null) return;
                        cache.put(url, bm);
                        main.post(() -> {
                            if (url.equals(iv.getTag())) iv.setImageBitmap(bm);
                        });
                    }
                }
            } catch (Exception ignored) {}
        });
    }

    /** 字母方块头像（群回落用）。 */
    public static Bitmap letterSquare(Context ctx, String name, int uid) {
        // The "sq:" prefix keeps square and circular tiles for the same name and uid in separate
        // cache entries.
        String key = "sq:" + name + ":" + uid;
        Bitmap hit = cache.get(key);
        if (hit != null) return hit;

        int size = (int) (48 * ctx.getResources().getDisplayMetrics().density);
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int[] palette = {0xFF8A6D3B, 0xFF7A8B6F, 0xFF6F7F92, 0xFF9C7A6A, 0xFF7D6B8A, 0xFF5F8A7A};
        p.setColor(palette[Math.abs(uid) % palette.length]);
        RectF rect = new RectF(0, 0, size, size);
        c.drawRoundRect(rect, size * 0.12f, size * 0.12f, p);

        String ch = (name == null || name.trim().isEmpty()) ? "群" : name.trim().substring(0, 1);
        p.setColor(0xFFFFFFFF);
        p.setTextSize(size * 0.42f);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        Paint.FontMetrics fm = p.getFontMetrics();
        float baseline = size / 2f - (fm.ascent + fm.descent) / 2f;
        c.drawText(ch, size / 2f, baseline, p);

        cache.put(key, bm);
        return bm;
    }

    /**
     * 九宫格合成群头像（最多9张成员，未填位保留底色）。
     * members = [{display, uid, avatar_url}, ...]。
     */
    public static void loadGroupAvatar(Context ctx, ImageView iv, JSONArray members, int gid) {
        iv.setBackgroundResource(R.drawable.bg_avatar_square);
        iv.setClipToOutline(true);
        // The tag depends only on gid, so refreshes are dropped once another group is bound to
        // this view, while a newer call for the same gid still accepts them.
        String tag = "grp:" + gid;
        iv.setTag(tag);

        // 合并位图
        Bitmap bm = compositeGroup(ctx, members, gid);
        // Drawn at once from whatever is cached now, with letter squares standing in for pictures
        // not yet in memory.
        iv.setImageBitmap(bm);

        // 后台补图（变化时无感替换）
        if (members == null || members.length() == 0) return;
        for (int i = 0; i < members.length(); i++) {
            JSONObject m = members.optJSONObject(i);
            if (m == null) continue;
            String url = m.optString("avatar_url", "");
            // Members with no URL or an already cached one need no fetch; a URL shared by several
            // uncached members is fetched once for each of them.
            if (url.isEmpty() || cache.get(url) != null) continue;
            final String full = url.startsWith("http") ? url :
                    Api.url(url.startsWith("/") ? url : ("/" + url));
            io.execute(() -> {
                try {
                    Request req = new Request.Builder().url(full).build();
                    try (Response resp = Api.client().newCall(req).execute()) {
                        if (!resp.isSuccessful() || resp.body() == null) return;
                        try (InputStream in = resp.body().byteStream()) {
                            Bitmap p = BitmapFactory.decodeStream(in);
                            if (p == null) return;
                            cache.put(url, p);
                            main.post(() -> {
                                if (tag.equals(iv.getTag())) {
                                    // Each finished download rebuilds the whole grid from the
                                    // captured members array, so with k missing pictures the grid
                                    // may be redrawn k times, each time with every picture cached
                                    // so far.
                                    iv.setImageBitmap(compositeGroup(ctx, members, gid));
                                }
                            });
                        }
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    private static Bitmap compositeGroup(Context ctx, JSONArray members, int gid) {
        int size = (int) (48 * ctx.getResources().getDisplayMetrics().density);
        int n = (members == null) ? 0 : Math.min(members.length(), 9);
        // Up to four members use a 2×2 grid, more use 3×3; e.g. 3 members leave the bottom-right
        // cell in the base color, 5 leave four cells blank.
        int cols = n <= 4 ? 2 : 3;
        Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        p.setColor(0xFFE8E4DC);
        c.drawRect(0, 0, size, size, p);

        // Integer division: when size is not a multiple of cols the leftover pixels stay base
        // color, e.g. size 64 gives cell 21 and a 1 px strip at right and bottom.
        int cell = size / cols;
        for (int i = 0; i < n && i < cols * cols; i++) {
            JSONObject m = members.optJSONObject(i);
            String display = m == null ? "" : m.optString("display", "");
            int uid = m == null ? 0 : m.optInt("uid", 0);
            String url = m == null ? "" : m.optString("avatar_url", "");
            Bitmap piece;
            // A picture is used only while it is in memory; once evicted from the 24-entry cache
            // the cell falls back to a letter square.
            Bitmap hit = url.isEmpty() ? null : cache.get(url);
            if (hit != null) {
                piece = hit;
            } else {
                piece = letterSquare(ctx, display, uid);
            }
            // Row-major placement: with cols 3, index 4 lands at column 1, row 1, the center cell.
            int px = (i % cols) * cell;
            int py = (i / cols) * cell;
            Rect dst = new Rect(px, py, px + cell, py + cell);
            // A null source rect scales the whole piece into the cell, and the filter flag smooths
            // that downscale.
            c.drawBitmap(piece, null, dst, p);
        }
        return bm;
    }
}
