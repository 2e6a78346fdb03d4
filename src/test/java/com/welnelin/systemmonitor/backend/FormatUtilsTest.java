/*
 * Checks the app-wide helpers in FormatUtils and CpuUtils under Robolectric. It covers the
 * application class and its static context, the signature check, units and percents, durations,
 * relative dates, temperature units and the combined CPU frequency ratio. The formatting tests pin
 * exact strings, so any change to rounding, spacing or unit words must update them. The date test
 * depends on the current clock, and the temperature test sets the default locale and restores it
 * in a finally block.
 */
package com.welnelin.systemmonitor.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.preference.PreferenceManager;


import com.welnelin.systemmonitor.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void appIsTheApplicationAndHoldsItsContext() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        // App.appContext is the very object Robolectric created as the application, not a copy or
        // a wrapper.
        assertSame(app, App.appContext);
    }

    @Test
    public void signatureOfOwnMakingIsInvalid() {
        Context app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo returns the shadow package manager's own record, so
        // replacing its signatures changes what the app reads back.
        PackageInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("0123456789abcdef")};
        // A signature made up in the test must be reported invalid.
        assertTrue(FormatUtils.isSignatureInvalid(app));
    }

    @Test
    public void unitsSwitchAtThousandAndDivideBy1024() {
        // Speeds take a byte count and a time in milliseconds: 999 bytes in 1000 ms stays in
        // bytes.
        assertEquals("999B/s", FormatUtils.formatSpeed(999, 1000));
        // 2048 bytes in 500 ms is 4096 B/s, and 4096 / 1024 = 4, shown as 4KB/s with no decimals.
        assertEquals("4KB/s", FormatUtils.formatSpeed(2048, 500));
        assertEquals("1.0MB/s", FormatUtils.formatSpeed(1024 * 1024, 1000));
        assertEquals("1.0GB/s", FormatUtils.formatSpeed(1024 * 1024 * 1024, 1000));
        assertEquals("999B", FormatUtils.formatSize(999));
        // 1536000 / 1024 = 1500 KB, which is over 999, so it moves up a unit: 1500 / 1024 ≈ 1.46,
        // shown as 1.5MB.
        assertEquals("1.5MB", FormatUtils.formatSize(1536000));
        assertEquals("2.0GB", FormatUtils.formatSize(2L * 1024 * 1024 * 1024));
        // formatBytes puts a space before the unit and uses no decimals here: 1536 bytes is 1.5
        // KB, printed as 2 KB.
        assertEquals("2 KB", FormatUtils.formatBytes(1536));
        // 2^50 bytes is 1024 TB. TB is the largest unit, so the value stays in TB and is shown
        // with three decimals.
        assertEquals("1024.000 TB", FormatUtils.formatBytes(1L << 50));
        assertEquals("2.0GB", FormatUtils.formatSizeMb(2048));
        // 3.5 MB given in bytes prints as 3MB, with the half dropped.
        assertEquals("3MB", FormatUtils.formatMegabytes(3 * 1024 * 1024 + 512 * 1024));
        // Frequencies are given in kHz: 1512000 kHz is 1.512 GHz, shown with one decimal. 800000
        // kHz stays as whole MHz, and 0 shows a dash.
        assertEquals("1.5GHz", FormatUtils.formatFrequency(1512000));
        assertEquals("800MHz", FormatUtils.formatFrequency(800000));
        assertEquals("-", FormatUtils.formatFrequency(0));
    }

    @Test
    public void percentAndOfflineRules() {
        // formatPercent shows a negative value as 0%. formatPercentOrOffline shows Offline for any
        // value below zero, down to -0.1, while 0 itself is 0%.
        assertEquals("0%", FormatUtils.formatPercent(-1));
        assertEquals("50%", FormatUtils.formatPercent(50));
        assertEquals("Offline", FormatUtils.formatPercentOrOffline(-1));
        assertEquals("Offline", FormatUtils.formatPercentOrOffline(-0.1F));
        assertEquals("0%", FormatUtils.formatPercentOrOffline(0));
        // 0.456 keeps two decimals, 5.25 keeps one and rounds up to 5.3, and 42 keeps none.
        assertEquals("0.46%", FormatUtils.formatPercentPrecise(0.456F));
        assertEquals("5.3%", FormatUtils.formatPercentPrecise(5.25F));
        assertEquals("42%", FormatUtils.formatPercentPrecise(42F));
    }

    @Test
    public void durationsUseSingularAndPluralWords() {
        // Durations show at most two units, largest first, with singular words for 1: 26 h is 1
        // day 2 hours.
        assertEquals("1 day 2 hours", FormatUtils.formatDuration((26 * 3600) * 1000L));
        assertEquals("1 hour 1 minute", FormatUtils.formatDuration(3660 * 1000L));
        // 301 s shows only 5 minutes, with the extra second dropped, while 65 s below keeps its 5
        // seconds.
        assertEquals("5 minutes", FormatUtils.formatDuration(301 * 1000L));
        assertEquals("1 minute 5 seconds", FormatUtils.formatDuration(65 * 1000L));
        assertEquals("1 second", FormatUtils.formatDuration(1000L));
        // formatUptime uses hours and minutes once there are hours, else minutes and seconds: 3723
        // s is 1 h 2 min 3 s, printed as 01h02m.
        assertEquals("01h02m", FormatUtils.formatUptime(3723000L));
        assertEquals("00m05s", FormatUtils.formatUptime(5000L));
    }

    @Test
    public void relativeDaysAndWeekdays() {
        Calendar day = Calendar.getInstance();
        assertEquals("Today", FormatUtils.formatDate(day.getTimeInMillis()));
        day.add(Calendar.DAY_OF_YEAR, -1);
        // The Yesterday check is skipped when yesterday's day of year is 365 or more, which
        // happens across a year boundary.
        if (day.get(Calendar.DAY_OF_YEAR) < 365) {
            assertEquals("Yesterday", FormatUtils.formatDate(day.getTimeInMillis()));
        }
        day.set(2026, Calendar.JANUARY, 15);
        Calendar now = Calendar.getInstance();
        // The weekday check is skipped when today's day of year is within one of 15, where Today
        // or Yesterday would be printed instead of the weekday.
        if (Math.abs(now.get(Calendar.DAY_OF_YEAR) - 15) > 1) {
            assertEquals("Thursday", FormatUtils.formatDate(day.getTimeInMillis()));
        }
    }

    @Test
    public void temperatureUnitFollowsTheStoredSettingAndDefaultsByLocale() {
        Context app = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.US);
            // In the US locale with no stored unit, 365 tenths of a degree, 36.5 °C, is shown as
            // 36.5 × 9/5 + 32 = 97.7, rounded to 98 °F. That default, "1", is written to
            // preferences.
            assertEquals("98ºF", FormatUtils.formatTemperature(365, app).toString());
            assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app)
                    .getString("temperature_units_key", null));
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("temperature_units_key", "0").commit();
            // With "0" stored, the same 365 gives 36.5 °C, shown as 37.
            assertEquals("37ºC", FormatUtils.formatTemperature(365, app).toString());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aggregateFrequencyRatioSumsEveryCore() {
        // The phone's cpu0 and cpu1 run at different shares of their maximum.
        float cur = 0, max = 0;
        for (int k = 0; k < CpuUtils.getNumCpus(); k++) {
            cur += CpuUtils.getCpuFreqCur(k);
            max += CpuUtils.getCpuFreqMax(k);
        }
        // The multiplier asked for core 0 is the sum of current frequencies over the sum of maxima
        // across all cores, not core 0's own ratio.
        assertEquals(cur / max, CpuUtils.getCpuFrequencyMultiplier(0), 1e-6f);
    }
}
