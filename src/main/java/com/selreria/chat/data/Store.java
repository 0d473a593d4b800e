/*
 * Keeps the app's persistent values in one private SharedPreferences file: a random device id,
 * per-agent session ids, tokens, cached history and last-used times, the signed-in user's phone,
 * token, uid and avatar, and message cursors. init must run before any other method, since every
 * accessor dereferences sp. Writes use apply, so a later read sees the new value at once while the
 * disk write happens in the background. Getters return "" or 0 when nothing is stored.
 */
package com.selreria.chat.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/** SharedPreferences 存储：会话 id、token 等（部分按 agent slug 区分）。 */
public final class Store {
    private Store(){}
    /**
     * Null until init is called.
     */
    private static SharedPreferences sp;

    public static void init(Context c){ sp = c.getSharedPreferences("chat", Context.MODE_PRIVATE); }

    /** 稳定设备标识：首次随机生成，之后复用。 */
    public static String deviceId(){
        String id = sp.getString("device_id", "");
        if (id == null || id.isEmpty()) {
            // Sixteen random bytes give a 32-character lowercase hex id; bytes 0x0a and 0xff, for
            // example, become "0aff". The id is stored once, so later calls return the same value.
            byte[] b = new byte[16]; new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder(); for (byte x: b) sb.append(String.format("%02x", x));
            id = sb.toString(); sp.edit().putString("device_id", id).apply();
        }
        return id;
    }

    /**
     * Per-agent keys are a prefix plus the slug, so a null slug reads the key "sid_null".
     */
    public static String sessionId(String slug){ return sp.getString("sid_"+slug, ""); }
    /**
     * A null slug or value leaves the stored value unchanged.
     */
    public static void setSessionId(String slug, String v){ if(slug!=null && v!=null) sp.edit().putString("sid_"+slug, v).apply(); }

    /**
     * Reads the same "token_" key as accessToken, so both pairs of methods share one stored value
     * per slug.
     */
    public static String deviceToken(String slug){ return sp.getString("token_"+slug, ""); }
    public static void setDeviceToken(String slug, String v){ if(slug!=null && v!=null) sp.edit().putString("token_"+slug, v).apply(); }

    /** 该智能体缓存的历史消息（JSON）。 */
    public static String cachedHistory(String slug){ return sp.getString("hist_"+slug, ""); }
    public static void setCachedHistory(String slug, String v){ if(slug!=null && v!=null) sp.edit().putString("hist_"+slug, v).apply(); }

    /** 手机号。 */
    public static String phone(){ return sp.getString("phone", ""); }
    public static void setPhone(String v){ if(v!=null) sp.edit().putString("phone", v).apply(); }

    /** 我的头像本地路径。*/
    public static String myAvatarPath(){ return sp.getString("my_avatar", ""); }
    /**
     * Unlike setPhone, a null path is stored as "" and so clears the saved path.
     */
    public static void setMyAvatarPath(String v){ sp.edit().putString("my_avatar", v==null?"":v).apply(); }

    /** 我的头像服务端 URL。 */
    public static String myAvatarUrl(){ return sp.getString("my_avatar_url", ""); }
    public static void setMyAvatarUrl(String v){ sp.edit().putString("my_avatar_url", v==null?"":v).apply(); }

    /** 站内用户 token。 */
    public static String userToken(){ return sp.getString("user_token", ""); }
    public static void setUserToken(String v){ if(v!=null) sp.edit().putString("user_token", v).apply(); }
    /** 我的站内用户 uid。 */
    public static int myUid(){ return sp.getInt("my_uid", 0); }
    public static void setMyUid(int v){ sp.edit().putInt("my_uid", v).apply(); }
    /** 私信增量游标（最近的消息 id）。 */
    public static long dmLastId(){ return sp.getLong("dm_last_id", 0); }
    public static void setDmLastId(long v){ sp.edit().putLong("dm_last_id", v).apply(); }

    public static long gmLastId(){ return sp.getLong("gm_last_id", 0); }
    public static void setGmLastId(long v){ sp.edit().putLong("gm_last_id", v).apply(); }
    /** 智能体最近使用时间（毫秒时间戳）。 */
    public static long agentUsedAt(String slug){ return slug==null||slug.isEmpty()? 0 : sp.getLong("used_"+slug, 0); }
    public static void touchAgent(String slug){ if(slug!=null && !slug.isEmpty()) sp.edit().putLong("used_"+slug, System.currentTimeMillis()).apply(); }

    /** 群"清空我的记录"：本地水位（该群此 mid 以前的群消息）。 */
    public static long groupClearedBefore(int gid){ return sp.getLong("gm_clear_"+gid, 0); }
    public static void setGroupClearedBefore(int gid, long mid){ sp.edit().putLong("gm_clear_"+gid, mid).apply(); }

    /** 已读的站内通知 id。 */
    public static long noticeReadId(){ return sp.getLong("notice_read_id", 0); }
    public static void setNoticeReadId(long v){ sp.edit().putLong("notice_read_id", v).apply(); }

    /** 访问凭据（按 slug 存储）。 */
    public static String accessToken(String slug){ return sp.getString("token_"+slug, ""); }
    public static void setAccessToken(String slug, String v){ if(slug!=null && v!=null) sp.edit().putString("token_"+slug, v).apply(); }
}
