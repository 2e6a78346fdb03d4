/*
 * Checks the pages of MainActivity's pager using the files that Phone.boot prepares and this
 * machine's /proc. start fixes the temperature unit and sets up the activity. Each test opens a
 * page by clicking its drawer item, finds the fragment under the tag FragmentPagerAdapter gives
 * it, and then polls with waitFor, because pages update from background work. Fixed inputs are
 * checked exactly, while /proc figures that keep changing are recomputed here and compared within
 * tolerances. stop tears the activity down and waits for any TopAppsStatsThread, so no updater
 * from one test runs into the next; it also removes the process and folder that the last test
 * creates.
 */
package com.welnelin.systemmonitor.fragment;

import static com.welnelin.systemmonitor.fragment.Pages.text;
import static com.welnelin.systemmonitor.fragment.Pages.texts;
import static com.welnelin.systemmonitor.fragment.Pages.waitFor;
import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.MultiCpuLayout;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryStatsHelper;
import com.welnelin.systemmonitor.host.Phone;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The pages of MainActivity's pager on the device stand-in (hammerhead) and this machine's /proc. */
@RunWith(RobolectricTestRunner.class)
public class LivePagesTest {

    /**
     * Holds the storage root that the tool pages test scans.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Written by the tool pages test for the cache page and deleted in stop.
     */
    private final File cacheApp = new File("/data/data/com.example.alpha");
    /**
     * The sleep process started for the top apps page; it stays null in the other tests.
     */
    private Process alpha;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        Phone.boot(78);
        // Unit "0" shows degrees as ºC; the CPU temperature test switches to "1" for ºF.
        prefs.edit().putString(app.getString(R.string.temperature_units_key), "0").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stop() throws InterruptedException {
        // The activity is destroyed first, then each TopAppsStatsThread is joined so that none
        // outlives the test.
        controller.pause().stop().destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof TopAppsStatsThread)
                thread.join();
        if (alpha != null)
            alpha.destroy();
        FileUtils.deleteQuietly(cacheApp);
    }

    /** Taps the tab's drawer item and returns the page's view. */
    private View open(int tabId) {
        MainActivity activity = controller.get();
        activity.findViewById(tabId).performClick();
        Pages.idle();
        // Clicking the drawer item moves the pager, and its current position selects the
        // fragment's tag.
        int page = ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem();
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + page).getView();
    }

    private static void waitForText(final View page, final int id) throws Exception {
        // A field holds "-" until its first update.
        waitFor(() -> !text(page, id).equals("-"));
    }

    /** The graph's newest sample (a page's graph history outlives its views). */
    private static float last(View page) {
        // The newest sample is the last element; an empty list would throw here.
        List<Float> values = ((MonitorView) page.findViewById(R.id.monitorview)).values;
        return values.get(values.size() - 1);
    }

    private static int percent(String text) {
        // The text is passed as the failure message, so an unexpected format shows what was
        // displayed.
        assertTrue(text, text.matches("\\d+%"));
        return Integer.parseInt(text.substring(0, text.length() - 1));
    }

    /** Sum of one /proc/meminfo (kB) or /proc/diskstats column over the lines starting with key. */
    private static long sum(String file, String key, int column) throws Exception {
        long sum = 0;
        // Splitting on whitespace and colons turns "MemTotal: 123 kB" into MemTotal, 123, kB, so
        // column 1 is the value; in diskstats, columns 5 and 9 are sectors read and sectors
        // written.
        for (String line : FileUtils.readLines(new File(file), "UTF-8"))
            if (line.trim().startsWith(key))
                sum += Long.parseLong(line.trim().split("[\\s:]+")[column]);
        return sum;
    }

    /** Sectors read and written, summed over the lines of /proc/diskstats. */
    private static long sectors() throws Exception {
        // An empty key matches every line, so all devices and partitions are summed.
        return sum("/proc/diskstats", "", 5) + sum("/proc/diskstats", "", 9);
    }

    @Test
    public void cpuPageShowsEachCoreOrOneGraphWithSpeedMinAndMax() throws Exception {
        final View page = open(R.id.tab_cpu);
        MultiCpuLayout layout = (MultiCpuLayout) page.findViewById(R.id.multiCpuLayout);
        // Counts the cpuN entries under this machine's /sys; the per-core view has one graph for
        // each.
        int cores = new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+")).length;
        assertEquals(cores, layout.getMonitorViews().length);
        View[] items = layout.getCpuStatItems();
        // Waits for the second core's frequency so that both items are filled before they are
        // read.
        waitFor(() -> !text(items[1], R.id.cpuStatVal).isEmpty());
        assertEquals(asList("CPU 1", "1.2GHz", "CPU 2", "960MHz"), asList(text(items[0], R.id.cpuTitle),
                text(items[0], R.id.cpuStatVal), text(items[1], R.id.cpuTitle), text(items[1], R.id.cpuStatVal)));
        // Usage is scaled by scaling_cur_freq / scaling_max_freq: 1190400 and 960000 of 2265600 kHz.
        assertTrue(percent(text(items[0], R.id.cpuStatTitle)) <= 53);
        assertTrue(percent(text(items[1], R.id.cpuStatTitle)) <= 42);
        // The list is copied before iterating, since updates may add to the graph's list in the
        // meantime.
        for (float usage : new ArrayList<>(layout.getMonitorViews()[1].values))
            assertTrue(usage >= 0 && usage <= 42.38f);
        // The summary block is hidden while each core has its own graph.
        assertEquals(View.GONE, page.findViewById(R.id.stats_layout).getVisibility());

        // The menu item toggles between one combined graph with the summary and one graph per
        // core.
        shadowOf(controller.get()).clickMenuItem(R.id.display_all_cores);
        assertEquals(1, layout.getMonitorViews().length);
        assertEquals(View.VISIBLE, page.findViewById(R.id.stats_layout).getVisibility());
        waitForText(page, R.id.speedValue);
        // Only the format is checked, since the combined usage depends on when it is read.
        percent(text(page, R.id.usageAvg));
        // These are the current, minimum and maximum speeds, in that order.
        assertEquals(asList("1.2GHz", "300MHz", "2.3GHz"), asList(text(page, R.id.speedValue),
                text(page, R.id.minSpeedValue), text(page, R.id.maxSpeedValue)));

        shadowOf(controller.get()).clickMenuItem(R.id.display_all_cores);
        assertEquals(cores, layout.getMonitorViews().length);
    }

    @Test
    public void cpuTemperaturePageShowsTheThermalFileInTheChosenUnit() throws Exception {
        final View page = open(R.id.tab_cpu_temperature);
        waitForText(page, R.id.cpuTempAvgValue);
        // After one reading, the current, minimum, maximum and average values all equal 42ºC, and
        // the graph holds 420 for that reading.
        assertEquals(nCopies(4, "42ºC"), asList(text(page, R.id.cpuTempCurrentValue),
                text(page, R.id.cpuTempMinValue), text(page, R.id.cpuTempMaxValue), text(page, R.id.cpuTempAvgValue)));
        assertEquals(420f, last(page), 0);

        prefs.edit().putString(app.getString(R.string.temperature_units_key), "1").commit();
        // The page picks up the changed unit preference without being reopened: 42 × 9 / 5 + 32 =
        // 107.6, shown as 108ºF.
        waitFor(() -> text(page, R.id.cpuTempCurrentValue).equals("108ºF"));
    }

    @Test
    public void gpuPageShowsBusyScaledByClockAndTheClocks() throws Exception {
        View page = open(R.id.tab_gpu);
        waitForText(page, R.id.statValue3);
        // gpubusy 300000/1200000 = 25 %, at 320 of 450 MHz.
        assertEquals(asList("18%", "320MHz", "27MHz", "450MHz"), asList(text(page, R.id.statValue0),
                text(page, R.id.statValue1), text(page, R.id.statValue2), text(page, R.id.statValue3)));
        // 25 × 320 / 450 is about 17.78, shown as 18% and stored unrounded in the graph.
        assertEquals(25f * 320 / 450, last(page), 1e-4);
    }

    @Test
    public void ramPageFollowsMeminfo() throws Exception {
        View page = open(R.id.tab_ram);
        waitForText(page, R.id.totalRamValue);
        // meminfo values are in kB, so dividing by 1024 gives MB.
        long total = sum("/proc/meminfo", "MemTotal", 1) / 1024;
        // Available memory is counted as MemFree plus Cached, and used memory is the total minus
        // that.
        long available = (sum("/proc/meminfo", "MemFree", 1) + sum("/proc/meminfo", "Cached", 1)) / 1024;
        assertEquals(FormatUtils.formatSizeMb(total), text(page, R.id.totalRamValue));
        // /proc/meminfo is read at a different moment than the page reads it, so five points of
        // slack are allowed; the graph's last value must match the same figure.
        assertEquals(100.0 * (total - available) / total, percent(text(page, R.id.usageAvg)), 5);
        assertEquals(last(page), percent(text(page, R.id.usageAvg)), 5);
    }

    @Test
    public void ioPageShowsBusyAndSpeedsFromDiskstats() throws Exception {
        // Because sectors are counted before the page opens and again after its texts are read,
        // the delta bounds all I/O the page could have measured.
        long sectors = sectors();
        View page = open(R.id.tab_io);
        waitForText(page, R.id.writeSpeedValue);
        List<String> speeds = asList(text(page, R.id.readSpeedValue), text(page, R.id.writeSpeedValue));
        sectors = sectors() - sectors;
        assertTrue(percent(text(page, R.id.usageAvg)) <= 100);
        // Each speed is a delta of the sectors counted while the page ran, at 512 bytes a sector.
        for (String speed : speeds) {
            // Bytes and kilobytes are whole numbers, while megabytes and gigabytes carry one
            // decimal.
            assertTrue(speed, speed.matches("\\d+(B|KB)/s|\\d+\\.\\d(MB|GB)/s"));
            // The unit's index in B, KB, MB, GB is the power of 1024, so "1.5MB/s" is 1.5 ×
            // 1048576 bytes.
            double bytes = Double.parseDouble(speed.replaceAll("[A-Z/s]", ""))
                    * Math.pow(1024, asList("B", "KB", "MB", "GB").indexOf(speed.replaceAll("[\\d./s]", "")));
            // Each speed may exceed the sector delta by six percent plus one sector.
            assertTrue(speed + " of " + sectors, bytes <= sectors * 512 * 1.06 + 512);
        }
        assertTrue(last(page) >= 0 && last(page) <= 100);
    }

    @Test
    public void networkPageShowsTheTrafficOfOneInterval() throws Exception {
        // Both totals start at 1000 bytes, so the first interval sees no change and shows 0B/s.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        final View page = open(R.id.tab_net);
        waitForText(page, R.id.throughputValue);
        assertEquals(asList("0B/s", 0f), asList(text(page, R.id.throughputValue), last(page)));
        // One interval (1 s) takes in 300000 bytes received and 100000 sent. A change made in the
        // 100 ms pause between two intervals is seen by neither, so it is made again until one is.
        Thread.sleep(300);
        // 300000 + 100000 = 400000 bytes in one second; 400000 / 1024 ≈ 390.6, shown as 391KB/s.
        for (int tries = 1; !text(page, R.id.throughputValue).equals("391KB/s"); tries++) {
            assertTrue(tries <= 5);
            // The totals grow by the same step on each try, so whichever interval sees one change
            // sees exactly 300000 and 100000 bytes.
            ShadowTrafficStats.setTotalRxBytes(1000 + tries * 300000);
            ShadowTrafficStats.setTotalTxBytes(1000 + tries * 100000);
            // Each try polls for up to 2.5 s, idling the main looper every 50 ms so that posted
            // updates reach the view.
            for (long end = System.currentTimeMillis() + 2500; System.currentTimeMillis() < end
                    && !text(page, R.id.throughputValue).equals("391KB/s"); Thread.sleep(50)) {
                Pages.idle();
            }
        }
        assertTrue(((MonitorView) page.findViewById(R.id.monitorview)).values.contains(400000f));
        // 300000 / 1024 ≈ 293.0 and 100000 / 1024 ≈ 97.7, shown as 293KB/s and 98KB/s.
        assertEquals(asList("293KB/s", "98KB/s"), asList(text(page, R.id.readSpeedValue), text(page, R.id.writeSpeedValue)));
        // The graph's scale has reached the largest value seen, 400000.
        assertEquals(400000, ((MonitorView) page.findViewById(R.id.monitorview)).maxValue, 0);
    }

    @Test
    public void batteryAndToolPagesShowTheirContentInThePager() throws Exception {
        // Files of 6000 and 2000 bytes under the scanned root give shares of 75 % and 25 %.
        File root = tmp.newFolder("root");
        Pages.write(new File(root, "a/x1"), 6000);
        Pages.write(new File(root, "b.txt"), 2000);
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        // ROOT_FOLDER points the storage page at this folder.
        prefs.edit().putString("ROOT_FOLDER", root.getPath()).commit();
        // The system's part: the BatteryService that MainActivity started runs.
        Phone.runStartedServices();
        // The two extra readings make 76 the level the history page shows and 320 the temperature,
        // shown as 32ºC.
        Phone.battery(77, 100, 0, 330);
        Phone.battery(76, 100, 0, 320);
        assertEquals(FormatUtils.formatPercentPrecise(76), text(open(R.id.tab_battery_history), R.id.usageAvg));
        View stats = open(R.id.tab_battery_stats);
        assertEquals(app.getString(R.string.discharge_speed_1_), text(stats, R.id.textViewCycleSpeedTitle));
        assertEquals(FormatUtils.formatDuration(BatteryStatsHelper.getAverageTimePerPercent(app, false)),
                text(stats, R.id.textViewStatsDisChargeSpeed));
        assertEquals("32ºC", text(open(R.id.tab_battery_temperature), R.id.usageAvg));

        Pages.install("com.example.alpha", "Alpha");
        // exec -a names the sleep process com.example.alpha, so the top apps page can match it to
        // the label installed just before.
        alpha = new ProcessBuilder("bash", "-c", "exec -a com.example.alpha sleep 60").start();
        final View top = open(R.id.tab_top_apps);
        // Waits until the adapter has a row labelled Alpha.
        waitFor(() -> {
            for (CacheItem row : ((AppListAdapter) ((ListView) top.findViewById(android.R.id.list)).getAdapter()).items)
                if (row.name.equals("Alpha"))
                    return true;
            return false;
        });

        // time_in_state longest first, entries under 1 % dropped.
        ViewGroup freqs = (ViewGroup) open(R.id.tab_cpu_freqs).findViewById(R.id.cpu0);
        assertEquals(asList("300MHz", "422MHz", "653MHz", "2.3GHz", "883MHz", "730MHz", "1.2GHz",
                "960MHz", "1.5GHz", "1.0GHz"), texts(freqs, R.id.tvFreq));
        // The longest state, 300MHz, has a total time of 1 h 08 min.
        assertEquals("01h08m", texts(freqs, R.id.tvFreqTime).get(0));

        final View storage = open(R.id.tab_storage_stats);
        // The stats block becomes visible once the folder scan is done.
        waitFor(() -> storage.findViewById(R.id.stats).getVisibility() == View.VISIBLE);
        ViewGroup rows = (ViewGroup) storage.findViewById(R.id.cpu0);
        assertEquals(asList("a/", "b.txt"), texts(rows, R.id.tvFreq));
        assertEquals(asList("75%", "25%"), texts(rows, R.id.tvFreqPercentage));

        // A single 8192-byte cache file gives one app and 8KB to clean.
        Pages.write(new File(cacheApp, "cache/c"), 8192);
        final View cache = open(R.id.tab_apps_cache);
        assertEquals(View.VISIBLE, cache.findViewById(R.id.askRootPermissions).getVisibility());
        cache.findViewById(R.id.askRootStart).performClick();
        // The scan starts only after the root prompt is passed, and waiting for the progress view
        // to go marks its end.
        waitFor(() -> cache.findViewById(android.R.id.progress).getVisibility() == View.GONE);
        assertEquals("1 app containing cache", text(cache, R.id.cacheNumApps));
        assertEquals("8KB can be cleaned", text(cache, R.id.cacheTotalSize));
    }
}
