/*
 * Converts the backend's UTC "yyyy-MM-dd HH:mm:ss" strings to epoch milliseconds and formats
 * milliseconds in the device zone, dropping the date for times on the current day.
 */
package com.selreria.chat.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** 时间工具：后端时间为 UTC 的 yyyy-MM-dd HH:mm:ss。 */
public final class TimeUtil {
    private TimeUtil() {}

    /** UTC 时间串 → 毫秒时间戳；无法解析时返回 0。 */
    public static long parseUtc(String s) {
        if (s == null || s.isEmpty()) return 0;
        try {
            // SimpleDateFormat is not thread-safe, so each call builds its own.
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects values such as month 13 instead of rolling them over, and
            // those return 0.
            f.setLenient(false);
            return f.parse(s).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /** 本机时区显示：今天为 HH:mm，否则 yyyy-MM-dd HH:mm。 */
    public static String fmt(long ms) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        // "Today" means the same local year and day of year.
        boolean today = now.get(Calendar.YEAR) == c.get(Calendar.YEAR)
                && now.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.US).format(new Date(ms));
    }
}
