/*
 * Checks that TimeUtil reads backend timestamps as UTC and formats them in the default time zone.
 * The default zone is pinned to Asia/Shanghai for the test and restored after each test, so other
 * tests keep the JVM's own zone.
 */
package com.selreria.chat.util;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class TimeUtilTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After public void restoreZone() { TimeZone.setDefault(zone); }

    @Test public void backendTimesReadAsUtcAndShowInTheDevicesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        long t = TimeUtil.parseUtc("2024-03-05 22:07:08");
        // 2024-03-05 00:00 UTC is 19787 days after the epoch. Adding 22:07:08 (79628 s) gives
        // 1709676428 s, and UTC+8 puts that at 06:07 the next day.
        assertEquals(1709676428000L, t);
        assertEquals("2024-03-06 06:07", TimeUtil.fmt(t));
        long now = System.currentTimeMillis();
        // A time from the current day is expected as hour and minute only.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(now)), TimeUtil.fmt(now));
    }

    @Test public void unreadableTimesAreZero() {
        // Unreadable text, an impossible month and day, an empty string and null all give 0 rather
        // than throwing or rolling the date over.
        assertEquals(0, TimeUtil.parseUtc("昨天"));
        assertEquals(0, TimeUtil.parseUtc("2024-13-45 10:00:00"));
        assertEquals(0, TimeUtil.parseUtc(""));
        assertEquals(0, TimeUtil.parseUtc(null));
    }
}
