/*
 * Static helpers that turn raw readings into display text: percentages, transfer speeds, clock
 * frequencies, byte sizes, temperatures, durations, times and day names. There is also a check of
 * the app's signatures against a string-array resource. The only shared data are two lookup
 * tables, weekdayIds and byteUnits. Several methods read localized strings through App.appContext.
 * formatTemperature also stores a default unit preference the first time it runs.
 */
package com.welnelin.systemmonitor.backend;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import packageguard.PackageUtils;

@SuppressLint("DefaultLocale")
public final class FormatUtils {
    
    /**
     * Sunday comes first, so Calendar.DAY_OF_WEEK (1 to 7) minus one indexes this table.
     */
    static int[] weekdayIds = new int[]{
            R.string.sunday,
            R.string.monday,
            R.string.tuesday,
            R.string.wednesday,
            R.string.thursday,
            R.string.friday,
            R.string.saturday
    };

    /**
     * The index is how many times the value was divided by 1024. The last entry, TB, is the
     * largest unit.
     */
    private static final String[] byteUnits = new String[] {
            "%.0f Bytes",
            "%.0f KB",
            "%.1f MB",
            "%.1f GB",
            "%.3f TB"
    };

    public static String formatPercent(final float percent) {
        // The -1 failure value of the monitors shows as "0%".
        if (percent < -0.1F) {
            return "0%";
        }
        return String.format("%.0f%%", percent);
    }

    public static String formatPercentOrOffline(final float percent) {
        // Unlike formatPercent, the boundary is inclusive here, and the -1 failure value reads
        // "Offline".
        if (percent <= -0.1F) {
            return "Offline";
        }
        return String.format("%.0f%%", percent);
    }

    public static String formatSpeed(final double bytes, final long millis) {
        // Scales bytes measured over millis to bytes per second. For example, 2048 bytes over 500
        // ms gives 4096 B/s, which is 4 in "%.0fKB/s". Each unit switches at 1000 but divides by
        // 1024, so 1000 to 1023 B/s shows "1KB/s".
        final double speed = (1000 / (double)millis) * bytes;
        double value;
        String unit;
        if (speed >= 1000) {
            value = speed / 1024.0;
            unit = "%.0fKB/s";
        }
        else {
            value = speed;
            unit = "%.0fB/s";
        }

        if (value >= 1000) {
            value = value / 1024.0;
            unit = "%.1fMB/s";
        }
        if (value >= 1000) {
            value = value / 1024.0;
            unit = "%.1fGB/s";
        }
        return String.format(unit, value);
    }

    // Returns true unless one of the app's signatures matches a known key
    public static boolean isSignatureInvalid(final Context context) {
        try {
            Signature[] sigs = PackageUtils.getPackageInfoSafe(context.getPackageManager(),
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            final String[] validKeys = context.getResources().getStringArray(R.array.chaves);
            // A single matching signature is enough. If the package lookup throws
            // NameNotFoundException, the method falls through to true.
            for (final Signature sig : sigs) {
                boolean found = false;
                // Compared as the full character form of the signature bytes from
                // Signature.toCharsString.
                final String realKey = sig.toCharsString();
                for (final String key : validKeys) {
                    if (realKey.equals(key)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Same scaling and thresholds as formatSpeed, but it returns the whole-number value and the
     * unit as separate strings, with no decimals even for MB/s and GB/s.
     */
    public static String[] splitSpeed(final double bytes, final long millis) {
        final double speed = (1000 / (double)millis) * bytes;
        double value;
        String unit;
        if (speed >= 1000) {
            value = speed / 1024.0;
            unit = "KB/s";
        }
        else {
            value = speed;
            unit = "B/s";
        }

        if (value >= 1000) {
            value = value / 1024.0;
            unit = "MB/s";
        }
        if (value >= 1000) {
            value = value / 1024.0;
            unit = "GB/s";
        }
        return new String[] { String.format("%.0f", value), unit };
    }

    public static String formatHzAsMhz(final int freq) {
        // Input is in Hz. For example, 600000000 gives "600MHz".
        return String.format("%.0fMHz", freq / 1000.0 / 1000.0);
    }

    public static String formatFrequency(final double freq) {
        final String result;
        // Input is in kHz. Values below 1, such as 0 or the -1 failure value, show "-". For
        // example, 1500000 kHz is 1500 MHz, which reaches 1000 and gives "1.5GHz" (decimal steps,
        // not 1024).
        if (freq < 1.0) {
            result = "-";
        }
        else {
            String pattern;
            double mhz = freq / 1000.0;
            if (mhz >= 1000) {
                pattern = "%.1fGHz";
                mhz /= 1000.0;
            }
            else {
                pattern = "%.0fMHz";
            }
            result = String.format(pattern, mhz);
        }
        return result;
    }

    public static CharSequence formatKhzAsMhz(int freq) {
        // Input is in kHz, so 800000 gives "800MHz".
        return String.format("%.0fMHz", freq / 1000.0);
    }

    public static String formatSizeMb(double sizeMb) {
        String pattern;
        // From 1000 MB upward the value is divided by 1024. For example, 2048 gives "2.0GB".
        if (sizeMb < 1000) {
            pattern = "%.0fMB";
        }
        else {
            pattern = "%.1fGB";
            sizeMb = sizeMb / 1024.0;
        }
        return String.format(pattern, sizeMb);
    }

    /**
     * Each step switches unit at 1000 and divides by 1024. For example, 1536000 bytes is 1500 KB,
     * shown as "1.5MB". GB is the largest unit.
     */
    public static String formatSize(long size) {
        final String result;
        double sizeKb;
        String pattern;
        // Below 1000 bytes, the value is shown undivided as whole bytes.
        if (size < 1000) {
            pattern = "%.0fB";
            sizeKb = size;
        }
        else {
            pattern = "%.0fKB";
            sizeKb = size / 1024.0;
        }

        double sizeMb;
        if (sizeKb < 1000) {
            result = String.format(pattern, sizeKb);
        }
        else {
            pattern = "%.1fMB";
            sizeMb = sizeKb / 1024.0;

            double sizeGb;
            if (sizeMb < 1000) {
                result = String.format(pattern, sizeMb);
            }
            else {
                pattern = "%.1fGB";
                sizeGb = sizeMb / 1024.0;

                result = String.format(pattern, sizeGb);
            }
        }

        return result;
    }

    public static String formatBytes(long size) {
        double finalSize = size;
        int i = 0;
        do {
            // Unlike formatSize, units switch at 1024. For example, 1536 is divided once to 1.5
            // with index 1; Formatter rounds half up, so the result is "2 KB".
            if (finalSize < 1024 || i == byteUnits.length-1) {
                break;
            }
            finalSize /= 1024.0;
            i++;
        } while (true);

        return String.format(byteUnits[i], finalSize);
    }

    public static String formatMegabytes(final long bytes) {
        // Input is bytes. Integer division truncates to whole megabytes first, so 3.5 MiB shows
        // "3MB".
        final long size = bytes / (1024*1024);

        return FormatUtils.formatSizeMb(size);
    }

    public static String formatPercentPrecise(float percent) {
        // Smaller values keep more decimals: 0.456 gives "0.46%", 5.2 gives "5.2%" and 42.4 gives
        // "42%". The default locale is passed explicitly, so its decimal separator is used.
        if (percent < 1) {
            return String.format(Locale.getDefault(),  "%.2f%%", percent);
        }
        else if (percent < 10) {
            return String.format(Locale.getDefault(),  "%.1f%%", percent);
        }

        return String.format(Locale.getDefault(), "%.0f%%", percent);
    }

    /**
     * temp is in tenths of a degree Celsius. For example, 365 gives "37ºC", or 36.5 * 1.8 + 32 =
     * 97.7, which gives "98ºF".
     */
    public static CharSequence formatTemperature(final int temp, final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String fahrenheitValue = prefs.getString(App.appContext.getString(R.string.temperature_units_key), null);
        // When no unit is stored, Fahrenheit ("1") is chosen only when the default locale equals
        // Locale.US. The choice is committed, so later calls read it back from preferences.
        if (fahrenheitValue == null) {
            final SharedPreferences.Editor editor = prefs.edit();
            fahrenheitValue = (Locale.US.equals(Locale.getDefault())) ? "1" : "0";
            editor.putString(App.appContext.getString(R.string.temperature_units_key), fahrenheitValue);
            editor.commit();
        }

        final boolean fahrenheit = fahrenheitValue.equals("1");

        if (fahrenheit) {
            return String.format("%.0f\u00baF", ((float)temp/10) * 1.8f + 32);
        }
        else {
            return String.format("%.0f\u00baC", (float)temp/10);
        }
    }

    /**
     * Example: 90061000 ms is 90061 s, which is 1 day, 1 hour, 1 minute and 1 second, so only the
     * day and hour are shown. The singular or plural resource is picked for each unit.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        long minutes = (seconds / 60L) % 60L;
        long hours = (seconds / 3600L) % 24L;
        long days = (seconds / 3600L) / 24L;
        seconds %= 60;

        String dayString = App.appContext.getString(days == 1 ? R.string.day : R.string.days);
        String hourString = App.appContext.getString(hours == 1 ? R.string.hour : R.string.hours);
        String minuteString = App.appContext.getString(minutes == 1 ? R.string.minute : R.string.minutes);
        String secondString = App.appContext.getString(seconds == 1 ? R.string.second : R.string.seconds);

        String formattedTime;
        if (days >= 1) {
            formattedTime = String.format("%d %s %d %s", days, dayString, hours, hourString);
        }
        else if (hours >= 1) {
            formattedTime = String.format("%d %s %d %s", hours, hourString, minutes, minuteString);
        }
        else if (minutes > 1) {
            formattedTime = String.format("%d %s", minutes, minuteString);
        }
        else if (minutes >= 1) {
            formattedTime = String.format("%d %s %d %s", minutes, minuteString, seconds, secondString);
        }
        else {
            formattedTime = String.format("%d %s", seconds, secondString);
        }

        return formattedTime;
    }

    public static String formatTime(final long time, final Context context) {
        final java.text.DateFormat dateFormat = DateFormat.getTimeFormat(context);
        return dateFormat.format(new Date(time));
    }

    /**
     * Same split as formatDuration, with zero-padded fields and fixed letters. For example,
     * 3725000 ms is 1 h 2 min 5 s, which gives "01h02m".
     */
    public static String formatUptime(long millis) {
        long seconds = millis / 1000L;
        long minutes = (seconds / 60L) % 60L;
        long hours = (seconds / 3600L) % 24L;
        long days = (seconds / 3600L) / 24L;
        seconds %= 60;

        String dayString = "d";
        String hourString = "h";
        String minuteString = "m";
        String secondString = "s";

        String formattedTime;
        if (days >= 1) {
            formattedTime = String.format("%02d%s%02d%s", days, dayString, hours, hourString);
        }
        else if (hours >= 1) {
            formattedTime = String.format("%02d%s%02d%s", hours, hourString, minutes, minuteString);
        }
        else {
            formattedTime = String.format("%02d%s%02d%s", minutes, minuteString, seconds, secondString);
        }

        return formattedTime;
    }

    public static String formatDate(final long millis) {
        final Date date = new Date(millis);
        return formatRelativeDay(date);
    }

    public static String formatRelativeDay(final Date date) {
        final int stringId;
        final Calendar today = GregorianCalendar.getInstance();
        final Calendar day = GregorianCalendar.getInstance();

        day.setTime(date);

        // Only DAY_OF_YEAR is compared, so the year plays no part. A difference of 0, 1 or -1
        // picks today, yesterday or tomorrow; any other difference gives the weekday name.
        final int dayDifference = today.get(Calendar.DAY_OF_YEAR) - day.get(Calendar.DAY_OF_YEAR);
        if (dayDifference == 0) {
            stringId = R.string.today;
        }
        else if (dayDifference == 1) {
            stringId = R.string.yesterday;
        }
        else if (dayDifference == -1) {
            stringId = R.string.tomorrow;
        }
        else {
            stringId = weekdayIds[day.get(Calendar.DAY_OF_WEEK) - 1];
        }

        return App.appContext.getString(stringId);
    }

}
