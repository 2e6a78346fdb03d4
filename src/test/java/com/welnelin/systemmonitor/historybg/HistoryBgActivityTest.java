/*
 * Exercises the background history feature from Settings through its recording service, its four
 * chart pages, saving, viewing a saved history and scheduled finishing. Tests play the system's
 * role themselves: they take the intents the activity sends, run HistoryBgService through a
 * ServiceController, and deliver alarm intents by hand. Samples land in static lists on
 * HistoryBgService, which the pages read and which the assertions compare with the displayed
 * values. The @Before method boots the environment and sets the sampling interval, and @After
 * destroys any service a test has left running.
 */
package com.welnelin.systemmonitor.historybg;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welnelin.systemmonitor.fragment.Pages.idle;
import static com.welnelin.systemmonitor.fragment.Pages.text;
import static com.welnelin.systemmonitor.fragment.Pages.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.TimeMonitorView;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.settings.Settings;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The background history, opened from Settings, on the device stand-in and this machine's /proc. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBgActivityTest {

    /**
     * Preferences are those of the application context, the same store the activity, service and
     * Settings write to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private ServiceController<HistoryBgService> service;

    @Before
    public void boot() throws Exception {
        // Phone.boot must run before any activity or service reads system files.
        Phone.boot(50);
        // one quick first sample, then none during the test
        prefs.edit().putInt(app.getString(R.string.history_bg_update_interval_key), 60).commit();
    }

    @After
    public void stopService() {
        if (service != null)
            service.destroy();
    }

    /** Taps the entry next to the recording interval in Settings. */
    private HistoryBgActivity openFromSettings() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.contentFrame);
        // The preference click only records a started activity in the shadow, and start launches
        // it from that intent.
        fragment.findPreference("history_bg_open").performClick(fragment.getPreferenceScreen());
        return start(shadowOf(settings).getNextStartedActivity());
    }

    private static HistoryBgActivity start(Intent intent) {
        // The intent must target HistoryBgActivity, otherwise the wrong screen would be built
        // silently.
        assertEquals(HistoryBgActivity.class.getName(), intent.getComponent().getClassName());
        HistoryBgActivity activity = Robolectric.buildActivity(HistoryBgActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts a recording with the menu and plays the system's part: the service runs. */
    private HistoryBgActivity record() {
        HistoryBgActivity activity = openFromSettings();
        shadowOf(activity).clickMenuItem(R.id.stop_start);
        // Starting a recording finishes the current activity and sends a new start for both the
        // service and the activity.
        assertTrue(activity.isFinishing());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HistoryBgService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1, the delivery the system would make for
        // the recorded intent.
        service = Robolectric.buildService(HistoryBgService.class, started).create().startCommand(0, 1);
        return start(shadowOf(activity).getNextStartedActivity());
    }

    /** Swipes to the page and returns its view. */
    private static View page(HistoryBgActivity activity, int position) {
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        // Idling lets the pager attach the fragment for the new position before it is looked up.
        idle();
        // FragmentPagerAdapter tags its fragments android:switcher:<pager id>:<position>, so the
        // tag finds the page just shown.
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + position).getView();
    }

    private static List<BatteryHistoryEntry> drawn(View page, int id) {
        return ((TimeMonitorView) page.findViewById(id)).samples;
    }

    @Test
    public void startingARecordingFillsTheFourPages() throws Exception {
        // A nonzero receive total before the first sample means the first wifi rate is computed
        // from an unchanged total, which shows as 0B/s.
        ShadowTrafficStats.setTotalRxBytes(1000);
        HistoryBgActivity activity = record();
        assertTrue(prefs.getBoolean(app.getString(R.string.history_bg_status_key), false));
        // Recording runs the service in the foreground under this notification id.
        assertEquals(9920, shadowOf(service.get()).getLastForegroundNotificationId());

        // Pages 1 and 2 both show a value under R.id.usageLast, so the same id is used twice.
        int[] lastIds = {R.id.freqLast, R.id.usageLast, R.id.usageLast, R.id.wifiRecvLast};
        View[] pages = new View[4];
        for (int i = 0; i < 4; i++) {
            final View page = pages[i] = page(activity, i);
            final int id = lastIds[i];
            // Each page shows "-" until its first sample arrives, so the test waits for a real
            // value on every page.
            waitFor(() -> !text(page, id).equals("-"));
        }
        // cpu0's scaling_cur_freq on the device stand-in
        assertEquals("1.2GHz", text(pages[0], R.id.freqLast));
        CpuSample cpu = HistoryBgService.cpuSamples.get(0);
        // The first point of the CPU chart carries the time and first core load of the first
        // stored sample.
        assertEquals(asList(cpu.timestamp, cpu.cpuLoad[0]), asList(drawn(pages[0], R.id.monitorview).get(0).time,
                drawn(pages[0], R.id.monitorview).get(0).value));
        // MemTotal of /proc/meminfo, in MB
        long memTotalKb = 0;
        // Non-digits are stripped, so a line like "MemTotal: 8000000 kB" gives 8000000 kB, which
        // divided by 1024 is the total in MB that the sample must report.
        for (String line : FileUtils.readLines(new File("/proc/meminfo"), "UTF-8"))
            if (line.startsWith("MemTotal:"))
                memTotalKb = Long.parseLong(line.replaceAll("\\D", ""));
        HistoryEntry ram = HistoryBgService.memorySampleList.get(0);
        assertEquals(memTotalKb / 1024, ram.total);
        assertEquals(FormatUtils.formatPercentPrecise(ram.usage), text(pages[1], R.id.usageLast));
        IoSample io = HistoryBgService.diskSampleList.get(0);
        assertEquals(FormatUtils.formatSize(io.readBytes + io.writeBytes), text(pages[2], R.id.totalTotal));
        assertEquals(1, drawn(pages[2], R.id.monitorview).size());
        assertEquals("0B/s", text(pages[3], R.id.wifiRecvLast));
        // One sample gives exactly one point on the disk chart and on the mobile network chart.
        assertEquals(1, drawn(pages[3], R.id.monitorviewMobile).size());
    }

    @Test
    public void stopEndsTheService() {
        HistoryBgActivity activity = record();
        shadowOf(activity).clickMenuItem(R.id.stop_start);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(HistoryBgService.class.getName(), stopped.getComponent().getClassName());
        // the system's part: the service ends
        Service ended = service.destroy().get();
        // Clearing the controller keeps @After from destroying the same service a second time.
        service = null;
        // Destroying the service removes its foreground notification and clears the status
        // preference.
        assertTrue(shadowOf(ended).isForegroundStopped());
        assertFalse(prefs.getBoolean(app.getString(R.string.history_bg_status_key), true));
    }

    @Test
    public void saveShowsTheUnlicensedDialog() {
        HistoryBgActivity activity = openFromSettings();
        shadowOf(activity).clickMenuItem(R.id.save);
        assertEquals(app.getString(R.string.unlicensed_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // getDir creates the folder if it is missing, so list() gives an empty array and no saved
        // file.
        assertEquals(0, app.getDir("history", 0).list().length);
    }

    @Test
    public void aSavedHistoryOpensReadOnlyWithItsSamplesDrawn() {
        List<CpuSample> cpu = new ArrayList<>();
        List<HistoryEntry> ram = new ArrayList<>();
        List<IoSample> io = new ArrayList<>();
        List<NetSample> net = new ArrayList<>();
        // Three samples are taken 5000 ms apart starting at 1000000, so the last time is 1010000,
        // matching the end in the name.
        for (int i = 0; i < 3; i++) {
            long time = 1000000 + i * 5000;
            // The first array is the same 960000 in every sample, so its average is that value,
            // shown as 960MHz.
            cpu.add(new CpuSample(new int[]{960000}, new int[]{300000}, new int[]{2265600}, new float[]{10 * i}));
            cpu.get(i).timestamp = time;
            // The usages are 20, 21 and 22, whose average of 21 is displayed as 21%.
            ram.add(new HistoryEntry(20 + i, 1000, 3000, 4000, time));
            io.add(new IoSample(time, 5000));
            io.get(i).readBytes = 5000 * i;
            net.add(new NetSample(time, 5000));
            // A constant 10000 bytes per 5000 ms interval is drawn as 2000 on every point of the
            // wifi chart.
            net.get(i).wifiRecv = 10000;
        }
        // The saved name is the quoted label followed by the start and end times joined by a
        // hyphen.
        String name = "\"night\"1000000-1010000";
        BatteryService.saveObject(app, "history", name, new HistoryData(cpu, ram, io, net));
        // Viewing a saved history must not register a CPU listener, so the count is compared
        // before and after.
        int listeners = HistoryBgService.cpuListeners.size();

        HistoryBgActivity activity = start(new Intent(app, HistoryBgActivity.class).putExtra("SEE_ONLY", name));
        // With SEE_ONLY set the toolbar has no menu, so the saved history cannot be restarted or
        // saved again.
        assertEquals(0, ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().size());
        View cpuPage = page(activity, 0);
        assertEquals(Arrays.asList(0f, 10f, 20f), values(drawn(cpuPage, R.id.monitorview)));
        assertEquals(1010000, drawn(cpuPage, R.id.monitorview).get(2).time);
        assertEquals("960MHz", text(cpuPage, R.id.freqAvg));
        assertEquals("21%", text(page(activity, 1), R.id.usageAvg));
        assertEquals(Arrays.asList(20f, 21f, 22f), values(drawn(page(activity, 1), R.id.monitorview)));
        // 0, 5000 and 10000 bytes in 5 s: 1000 B/s on average
        assertEquals(FormatUtils.formatSpeed(1000, 1000), text(page(activity, 2), R.id.readAvg));
        assertEquals(Arrays.asList(2000f, 2000f, 2000f), values(drawn(page(activity, 3), R.id.monitorviewWifi)));
        assertEquals(listeners, HistoryBgService.cpuListeners.size());
    }

    @Test
    public void aScheduleWithAHyphenInItsNameFinishes() {
        // The finish time is already one second past, so the alarm is due at once, and the
        // schedule covers the minute before it.
        long end = System.currentTimeMillis() - 1000;
        HistoryBgService.scheduleFinish(end - 60000, end, "late-night", app);
        service = Robolectric.buildService(HistoryBgService.class).create();
        // the system's part: the finish alarm starts the service
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.getTriggerAtMs() == end)
                service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 2);
        // The hyphen in "late-night" sits in a tag that also uses a hyphen between the two times,
        // and the service must still finish and stop itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("late-night is finished", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification("\"late-night\"" + (end - 60000) + "-" + end, 12).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Extracts the plotted values in order for direct list comparison.
     */
    private static List<Float> values(List<BatteryHistoryEntry> samples) {
        List<Float> values = new ArrayList<>();
        for (BatteryHistoryEntry sample : samples)
            values.add(sample.value);
        return values;
    }
}
