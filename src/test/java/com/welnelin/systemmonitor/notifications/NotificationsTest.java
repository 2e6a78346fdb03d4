/*
 * Drives the notification services through their settings the way a user would. Each call to set
 * writes a preference and then lets Phone run the services that the change started; the tests then
 * read back what ShadowNotificationManager holds. Every test boots the phone with the battery at
 * 78 and opens SettingsNotifications first. All MonitorThreads are halted before and after each
 * test, so no thread keeps posting into the next one. filled waits for a notification's first
 * values, which in this unlicensed run are dashes.
 */
package com.welnelin.systemmonitor.notifications;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welnelin.systemmonitor.fragment.Pages.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.scheduler.MemoryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.welnelin.systemmonitor.scheduler.TrafficMonitor;
import com.welnelin.systemmonitor.settings.Settings;
import com.welnelin.systemmonitor.settings.SettingsNotifications;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The status-bar notifications, switched on and set in their settings screen (unlicensed run). */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Holds every notification the app posts, keyed by id.
     */
    private final ShadowNotificationManager posted =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void start() throws Exception {
        // Threads are ended before boot and before the settings screen opens, so none of them
        // posts into this test's notifications.
        stop();
        Phone.boot(78);
        Robolectric.setupActivity(SettingsNotifications.class);
    }

    /** Ends every monitor thread, this test's and those that earlier tests left running. */
    @After
    public void stop() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MonitorThread) {
                ((MonitorThread) thread).halt();
                // join waits for each halted thread to finish, so the next test starts with none.
                thread.join();
            }
    }

    /** Stores a setting as its screen does; the system then runs what the screen started. */
    private void set(int key, Object value) throws Exception {
        SharedPreferences.Editor editor = prefs.edit();
        String name = app.getString(key);
        if (value instanceof Boolean)
            editor.putBoolean(name, (Boolean) value);
        else if (value instanceof Integer)
            editor.putInt(name, (Integer) value);
        else
            editor.putString(name, (String) value);
        // commit writes synchronously, so the change listeners have run, and recorded any starts,
        // by the time runStartedServices looks for them.
        editor.commit();
        Phone.runStartedServices();
    }

    private View apply(RemoteViews views) {
        // Inflates the RemoteViews into a real view tree under a throwaway parent, so tests can
        // read texts, visibility and images.
        return views.apply(app, new FrameLayout(app));
    }

    private List<String> texts(RemoteViews views, int... ids) {
        View root = apply(views);
        List<String> texts = new ArrayList<>();
        for (int id : ids)
            texts.add(((TextView) root.findViewById(id)).getText().toString());
        return texts;
    }

    private int drawable(String name) {
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }

    /** The notification id once its monitor has filled the values in. */
    private Notification filled(final int id) throws Exception {
        // Polls until the notification exists and its first value reads "-", the mark that its
        // monitor has filled the values in.
        waitFor(() -> posted.getNotification(id) != null
                && texts(posted.getNotification(id).contentView, R.id.statVal0).get(0).equals("-"));
        return posted.getNotification(id);
    }

    /**
     * Charts are shown as bitmaps, so their sizes are the rendered pixel sizes.
     */
    private static Bitmap chart(View big, int id) {
        return ((BitmapDrawable) ((ImageView) big.findViewById(id)).getDrawable()).getBitmap();
    }

    @Test
    public void switchesPostEachMonitorsNotificationWithItsIconValuesAndChart() throws Exception {
        set(R.string.settings_notifications_cpu_key, true);
        set(R.string.settings_notifications_ram_key, true);
        set(R.string.settings_notifications_io_key, true);
        set(R.string.settings_notifications_net_key, true);

        // Unlicensed: the level-0 icon and "-" for every value.
        int[] ids = {22380, 32380, 52380};
        // ids, kinds and titles run in parallel: index 0 is RAM, 1 is I/O and 2 is network, each
        // with its drawable prefix and the five title texts of its layout.
        String[] kinds = {"ram", "io", "net"};
        List<List<String>> titles = asList(asList("RAM", "Usage", "Free", "Used", "Total"),
                asList("I/O", "Usage", "Read", "Write", ""), asList("Network", "Total", "Receive", "Send", ""));
        for (int i = 0; i < ids.length; i++) {
            Notification n = filled(ids[i]);
            assertEquals(drawable(kinds[i] + "0"), n.getSmallIcon().getResId());
            assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
            assertEquals(titles.get(i), texts(n.contentView, R.id.title0, R.id.statTitle0,
                    R.id.statTitle1, R.id.statTitle2, R.id.statTitle3));
            // Only RAM fills a fourth value (under Total); I/O and network leave it empty.
            assertEquals(i == 0 ? "-" : "", texts(n.contentView, R.id.statVal3).get(0));
            // The big view's chart is 300 dp wide, converted to pixels at the current display
            // density.
            assertEquals((int) MonitorView.dpToPx(300, app.getResources()),
                    chart(apply(n.bigContentView), R.id.update).getWidth());
        }

        // One column a core (at most 4), its percentage and speed.
        Notification cpu = filled(12380);
        assertEquals(drawable("cpu0"), cpu.getSmallIcon().getResId());
        // Counts cpu0, cpu1 and so on under this machine's sysfs, capped at 4 because the
        // notification has four columns.
        int cores = Math.min(4, new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+")).length);
        assertEquals(asList("CPU 1", "-", "-"), texts(cpu.contentView, R.id.title0, R.id.statTitle0, R.id.statVal0));
        View big = apply(cpu.bigContentView);
        for (int i = 0; i < 4; i++) {
            int update = app.getResources().getIdentifier("update" + i, "id", app.getPackageName());
            // Columns past the core count are hidden: with 2 cores, update2 and update3 are GONE.
            assertEquals(i < cores ? View.VISIBLE : View.GONE, big.findViewById(update).getVisibility());
        }
        // More than two cores halve each chart's height, to 75 dp instead of 150 dp.
        assertEquals(cores > 2 ? 75 : 150, (int) MonitorView.pxToDp(chart(big, R.id.update0).getHeight(), app.getResources()));
        // With no update frequency set, every monitor thread runs at a 1000 ms interval.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MonitorThread)
                assertEquals(1000, ((MonitorThread) thread).interval);
    }

    @Test
    public void networkChartCountsMobileUploads() throws Exception {
        set(R.string.settings_notifications_net_key, true);
        // The instance Phone ran, so the test can reach its monitor and views directly.
        NetworkNotificationService service = Phone.service(NetworkNotificationService.class);
        TrafficMonitor traffic = (TrafficMonitor) service.monitor;
        // Halting and joining first means no background sample can overwrite the counters set
        // next.
        traffic.halt();
        traffic.join();
        // 1000 bytes sent over the mobile network and nothing else in the interval
        traffic.totalTx = traffic.totalBytes = traffic.mobileTx = traffic.mobileTotal = 1000;
        traffic.totalRx = traffic.mobileRx = traffic.wifiRx = traffic.wifiTx = traffic.wifiTotal = 0;
        // One update from these counters must put 1000 bytes as the newest chart point, so a
        // mobile upload counts toward the network total.
        service.onUpdate();
        List<Float> values = service.monitorViews[0].values;
        assertEquals(1000f, values.get(values.size() - 1), 0);
    }

    @Test
    public void settingsReachTheRunningNotificationsTapsOpenThePageOrSettings() throws Exception {
        // The screen is an entry of the main settings.
        PreferenceScreen main = ((PreferenceFragment) Robolectric.setupActivity(Settings.class)
                .getFragmentManager().findFragmentById(R.id.contentFrame)).getPreferenceScreen();
        // Searches the main settings screen for the entry whose intent targets
        // SettingsNotifications; if several match, the last one is kept.
        Intent entry = null;
        for (int i = 0; i < main.getPreferenceCount(); i++)
            if (main.getPreference(i).getIntent() != null && main.getPreference(i).getIntent().getComponent()
                    .getClassName().equals(SettingsNotifications.class.getName()))
                entry = main.getPreference(i).getIntent();
        // The entry's intent must resolve, which means the screen is a declared activity.
        assertNotNull(app.getPackageManager().resolveActivity(entry, 0));

        set(R.string.settings_notifications_ram_key, true);
        // Tapping the RAM notification opens MainActivity with pos set to the RAM tab's id.
        Intent[] tap = shadowOf(filled(22380).contentIntent).getSavedIntents();
        assertEquals(1, tap.length);
        assertEquals(MainActivity.class.getName(), tap[0].getComponent().getClassName());
        assertEquals(R.id.tab_ram, tap[0].getIntExtra("pos", 0));

        set(R.string.settings_notifications_show_expanded_ram_key, false);
        set(R.string.notif_priority_ram_key, app.getString(R.string.notif_priority_max));
        set(R.string.settings_notifications_ram_updatefreq_key, 5);
        // set ran the services after each change, so the notification already reflects all three
        // settings: no expanded view, max priority, and a RAM monitor interval of 5 s.
        Notification ram = posted.getNotification(22380);
        assertNull(ram.bigContentView);
        assertEquals(Notification.PRIORITY_MAX, ram.priority);
        // Only running MemoryMonitors are counted, so a halted earlier instance adds nothing;
        // exactly one must remain, at 5 × 1000 ms.
        List<Long> intervals = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof MemoryMonitor && ((MemoryMonitor) thread).running)
                intervals.add(((MemoryMonitor) thread).interval);
        assertEquals(asList(5000L), intervals);

        set(R.string.settings_notifications_click_action, app.getString(R.string.action_open_settings));
        set(R.string.settings_notification_display_all_cores_key, false);
        set(R.string.settings_notifications_cpu_key, true);
        // With all cores off, the CPU notification shows a single column: one title and an empty
        // second title.
        Notification cpu = filled(12380);
        assertEquals(asList("CPU", "", "-", ""), texts(cpu.contentView, R.id.title0, R.id.title1,
                R.id.statTitle0, R.id.statTitle1));
        // With open-settings as the click action, a tap starts a back stack of three intents: the
        // main activity, then settings, then the notifications screen.
        tap = shadowOf(cpu.contentIntent).getSavedIntents();
        assertEquals(asList(MainActivity.class.getName(), Settings.class.getName(), SettingsNotifications.class.getName()),
                asList(tap[0].getComponent().getClassName(), tap[1].getComponent().getClassName(),
                        tap[2].getComponent().getClassName()));

        set(R.string.settings_notifications_ram_key, false);
        // Switching RAM off must remove its notification.
        assertNull(posted.getNotification(22380));
    }

    @Test
    public void batteryNotificationFollowsTheRecordedBatteryAndItsButtonsRedraw() throws Exception {
        // The battery history starts at boot (its switch defaults to on).
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Boot starts the battery history service, which records the levels the notification
        // charts.
        shadowOf(Looper.getMainLooper()).idle();
        set(R.string.battery_notif_icon_color, app.getString(R.string.white));
        set(R.string.settings_notifications_battery_key, true);
        // Right after the switch is turned on, with no new battery change yet, the notification
        // text says it is waiting.
        assertEquals("Waiting for data...", posted.getNotification(1239112).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());

        Phone.battery(60, 100, 0, 300);
        Phone.battery(59, 100, 0, 300);
        Phone.battery(58, 100, 0, 300);
        // Unlicensed: the level-0 icon in the chosen colour and "-" for the times.
        Notification n = posted.getNotification(1239112);
        // The icon name joins the level with the colour chosen above, here battery0_white.
        assertEquals(drawable("battery0_white"), n.getSmallIcon().getResId());
        assertEquals("-", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(asList("-", "-"), texts(n.bigContentView, R.id.title0, R.id.statTitle0));

        View big = apply(n.bigContentView);
        // The battery chart is 250 dp wide, narrower than the monitors' 300 dp.
        assertEquals((int) MonitorView.dpToPx(250, app.getResources()), chart(big, R.id.update).getWidth());
        int[] buttons = {R.id.actionBack, R.id.actionForward, R.id.actionMinus, R.id.actionPlus};
        String[] extras = {"ACTION_BACK_EXTRA", "ACTION_FORWARD_EXTRA", "ACTION_MINUS_EXTRA", "ACTION_PLUS_EXTRA"};
        // Each button press starts the battery service with its own boolean extra. Running that
        // single start must post a new Notification object, so each press redraws.
        for (int i = 0; i < buttons.length; i++) {
            big.findViewById(buttons[i]).performClick();
            Intent pressed = shadowOf(app).peekNextStartedService();
            assertTrue(extras[i], pressed.getBooleanExtra(extras[i], false));
            assertEquals(1, Phone.runStartedServices());
            // Compares the previous notification with the current one and keeps the current one in
            // n for the next press.
            assertNotSame(n, n = posted.getNotification(1239112));
        }

        // A changed priority stays through the next battery update.
        set(R.string.notif_priority_battery_key, app.getString(R.string.notif_priority_max));
        // The next battery broadcast rebuilds the notification, and the max priority set just
        // before must survive it.
        Phone.battery(57, 100, 0, 300);
        assertEquals(Notification.PRIORITY_MAX, posted.getNotification(1239112).priority);
    }
}
