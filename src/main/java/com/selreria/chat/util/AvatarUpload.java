/*
 * Uploads the user's avatar as a 256×256 JPEG sent base64 through DmApi.setAvatar, and migrates an
 * older locally stored avatar file. Both paths need a stored phone and user token. Image work runs
 * on a new thread, and a successful upload saves the returned URL in Store and deletes the local
 * file. Migration calls upload with no listener, so its outcome shows only in Store.
 */
package com.selreria.chat.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.selreria.chat.api.DmApi;
import com.selreria.chat.data.Store;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.json.JSONObject;

/**
 * 我的头像上传/迁移：256×256 JPEG base64 走 DmApi.setAvatar，成功后写入
 * Store.myAvatarUrl，并删除旧本地 my_avatar.jpg（如有）。
 */
public final class AvatarUpload {

    private static final int SIDE = 256;
    private static final int QUALITY = 78;

    public interface Listener {
        void onDone(String avatarUrl);
        void onError(String message);
    }

    private AvatarUpload() {}

    /** 上传我的头像：短边居中裁成正方形，缩到 256*256。 */
    public static void upload(Context ctx, Bitmap source, Listener listener) {
        if (source == null) {
            if (listener != null) listener.onError("图片无效");
            return;
        }
        // Checked on the caller's thread, so these early errors are reported synchronously; later
        // errors come from the worker thread or from DmApi.
        if (Store.phone().isEmpty() || Store.userToken().isEmpty()) {
            if (listener != null) listener.onError("请先在聊天页登录手机号");
            return;
        }
        new Thread(() -> {
            try {
                Bitmap base = cropSquare(source);
                // Cropping first keeps the scale to 256×256 from distorting the aspect ratio.
                Bitmap small = Bitmap.createScaledBitmap(base, SIDE, SIDE, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                small.compress(Bitmap.CompressFormat.JPEG, QUALITY, baos);
                String b64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
                DmApi.setAvatar(b64, new DmApi.DmListener() {
                    @Override
                    public void onData(JSONObject data) {
                        // A reply without avatar_url stores and reports an empty string.
                        String url = data.optString("avatar_url", "");
                        Store.setMyAvatarUrl(url);
                        clearLegacyLocal(ctx);
                        if (listener != null) listener.onDone(url);
                    }

                    @Override
                    public void onError(String msg) {
                        if (listener != null) listener.onError(msg);
                    }
                });
            } catch (Exception e) {
                // Covers crop, scale and encode failures, and any exception thrown while starting
                // the request.
                if (listener != null) listener.onError("图片处理失败");
            }
        }).start();
    }

    /** 旧本地头像迁移：无 URL 则上传，有 URL 则只清本地。 */
    public static void migrateLegacy(Context ctx) {
        if (Store.phone().isEmpty() || Store.userToken().isEmpty()) return;
        // An existing URL means an avatar is already on the server, so the local file is only
        // removed, never uploaded.
        if (!Store.myAvatarUrl().isEmpty()) {
            clearLegacyLocal(ctx);
            return;
        }
        final String path = Store.myAvatarPath();
        if (path.isEmpty()) return;
        File f = new File(path);
        if (!f.isFile()) {
            Store.setMyAvatarPath("");
            return;
        }
        new Thread(() -> {
            Bitmap bm = null;
            try { bm = BitmapFactory.decodeFile(path); } catch (Exception ignored) {}
            if (bm == null) {
                // An unreadable file is dropped rather than retried on every start.
                clearLegacyLocal(ctx);
                return;
            }
            upload(ctx, bm, null);
        }).start();
    }

    private static Bitmap cropSquare(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        // Returns the source itself when already square; e.g. 400×300 gives side 300 at x 50, y 0.
        if (w == h) return src;
        int side = Math.min(w, h);
        int x = (w - side) / 2;
        int y = (h - side) / 2;
        return Bitmap.createBitmap(src, x, y, side, side);
    }

    public static void clearLegacyLocal(Context ctx) {
        try {
            // Deletes this fixed name in filesDir, not whatever path Store holds, then clears the
            // stored path in every case.
            File f = new File(ctx.getFilesDir(), "my_avatar.jpg");
            if (f.isFile()) f.delete();
        } catch (Exception ignored) {}
        Store.setMyAvatarPath("");
    }
}
