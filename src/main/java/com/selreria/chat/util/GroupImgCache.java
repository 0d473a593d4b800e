/*
 * Keeps group chat images as files in one filesDir folder under two naming schemes: u<hash>.jpg
 * for images keyed by URL and g<gid>_<imgId>.jpg for images keyed by group and image id. Saves
 * write the raw bytes, then trim the folder to the 200 most recently modified files across both
 * schemes. Reads drop files older than 30 days, counted from their last write. Every operation
 * swallows errors and reports a miss as null or by doing nothing.
 */
package com.selreria.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * 本地群聊图片缓存。
 * 位置：filesDir/group_img/g{gid}_{img_id}.jpg（按 URL 缓存为 u{md5}.jpg），保留最近 200 张、30 天。
 */
public final class GroupImgCache {

    private static final int MAX_FILES = 200;
    /**
     * The 30L keeps this in long arithmetic: 30 days is 2,592,000,000 ms, beyond the int range.
     */
    private static final long TTL_MS = 30L * 24 * 3600 * 1000;

    private GroupImgCache() {}

    private static File dir(Context ctx) {
        File d = new File(ctx.getFilesDir(), "group_img");
        // Runs on every call, so a deleted folder is recreated by the next operation.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** 对 URL 做稳定缓存 key（MD5 十六进制，失败时退回 hashCode）。 */
    private static String urlKey(String url) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(url.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // MD5 yields 16 bytes, so the key is 32 lowercase hex chars; the hashCode fallback is
            // at most 8 chars and collides more easily.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Throwable e) {
            return Integer.toHexString(url.hashCode());
        }
    }

    /** 按图片 URL 保存本地缓存。 */
    public static void saveUrl(Context ctx, String url, byte[] data) {
        // Fewer than three bytes counts as no image, and nothing is written.
        if (url == null || url.isEmpty() || data == null || data.length < 3) return;
        try {
            File f = new File(dir(ctx), "u" + urlKey(url) + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            trim(ctx);
        } catch (Throwable ignored) {}
    }

    /** 按图片 URL 读取本地缓存；无或过期返回 null。 */
    public static Bitmap loadUrl(Context ctx, String url) {
        if (url == null || url.isEmpty()) return null;
        try {
            File f = new File(dir(ctx), "u" + urlKey(url) + ".jpg");
            if (!f.isFile()) return null;
            // Age comes from lastModified, which reads do not update, so an image expires 30 days
            // after it was saved even if it is opened daily.
            if (System.currentTimeMillis() - f.lastModified() > TTL_MS) {
                f.delete();
                return null;
            }
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Throwable e) {
            return null;
        }
    }

    /** 删除某 URL 的缓存。 */
    public static void removeUrl(Context ctx, String url) {
        if (url == null || url.isEmpty()) return;
        try {
            File f = new File(dir(ctx), "u" + urlKey(url) + ".jpg");
            if (f.isFile()) f.delete();
        } catch (Throwable ignored) {}
    }

    /** 保存原始图片字节。 */
    public static void save(Context ctx, int gid, int imgId, byte[] data) {
        if (data == null || data.length < 3) return;
        try {
            File f = new File(dir(ctx), "g" + gid + "_" + imgId + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
            }
            trim(ctx);
        } catch (Throwable ignored) {}
    }

    /** 按 img_id 读取本地缓存图（扫描缓存目录匹配 img_id）；无或过期返回 null。 */
    public static Bitmap load(Context ctx, int imgId) {
        try {
            File root = dir(ctx);
            File[] files = root.listFiles();
            if (files == null) return null;
            String tail = "_" + imgId + ".jpg";
            for (File f : files) {
                // Matches on the suffix only, so gid is not checked; u<hash> names hold no
                // underscore and never match, and with several matches the first in listing order
                // wins.
                if (!f.getName().endsWith(tail)) continue;
                if (System.currentTimeMillis() - f.lastModified() > TTL_MS) {
                    f.delete();
                    // An expired first match returns null without looking at the other files.
                    return null;
                }
                return BitmapFactory.decodeFile(f.getAbsolutePath());
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** 清空某群全部缓存图。 */
    public static void clearGroup(Context ctx, int gid) {
        try {
            File root = dir(ctx);
            File[] files = root.listFiles();
            if (files == null) return;
            // The trailing underscore keeps gid 1 from matching g12_ files.
            String prefix = "g" + gid + "_";
            for (File f : files) {
                if (f.getName().startsWith(prefix)) f.delete();
            }
        } catch (Throwable ignored) {}
    }

    private static void trim(Context ctx) {
        try {
            File root = dir(ctx);
            File[] files = root.listFiles();
            if (files == null || files.length <= MAX_FILES) return;
            // Oldest modification first, so e.g. 203 files means the three least recently saved
            // are deleted.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            int del = files.length - MAX_FILES;
            for (int i = 0; i < del; i++) files[i].delete();
        } catch (Throwable ignored) {}
    }
}
