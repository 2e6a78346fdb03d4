/*
 * Drives the floating monitor windows. They are opened from MainActivity's menu and from the
 * floating settings screen, and they are worked through their own buttons, taps and drags. Every
 * check reads the window views that Robolectric's window manager holds. After each action that
 * starts, changes or stops a window, the tests call Phone.runStartedServices before looking at
 * views or preferences. Preferences record which windows are open, their sizes and the click
 * action, and they are checked alongside the views. stop clears what would leak into the next
 * test: the activity, every floating service, the static update interval and any
 * TopAppsStatsThread still running.
 */
package com.welnelin.systemmonitor.floating;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.welnelin.systemmonitor.fragment.Pages.idle;
import static com.welnelin.systemmonitor.fragment.Pages.text;
import static com.welnelin.systemmonitor.fragment.Pages.waitFor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.fragment.TopAppsStatsThread;
import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.settings.SeekBarPreference;
import com.welnelin.systemmonitor.settings.Settings;
import com.welnelin.systemmonitor.settings.SettingsFloating;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The floating windows on the device stand-in, opened by the pages' menu item and by their settings. */
@RunWith(RobolectricTestRunner.class)
public class FloatingWindowsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set only by the menu test; stop tears it down when present.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void boot() throws Exception {
        Phone.boot(78);
        // Celsius is stored as the temperature unit so the windows do not pick a unit from the
        // locale.
        prefs.edit().putString(app.getString(R.string.temperature_units_key), "0").commit();
    }

    @After
    public void stop() throws Exception {
        if (main != null)
            main.pause().stop().destroy();
        // Each floating service is asked to stop by intent; runStartedServices then handles those
        // stops.
        for (Class<?> c : asList(CpuFloatingService.class, CpuTempFloatingService.class, GpuFloatingService.class,
                RamFloatingService.class, IoFloatingService.class, NetFloatingService.class))
            app.stopService(new Intent(app, c));
        Phone.runStartedServices();
        // updateInterval is static and so survives from one test to the next; it is put back to 0.
        CpuFloatingService.updateInterval = 0;
        // Joining every TopAppsStatsThread still alive keeps one test's thread from running on
        // into the next.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof TopAppsStatsThread)
                thread.join();
    }

    /** The floating windows that the window manager shows. */
    private List<View> windows() {
        // Only views that contain a close button count as floating windows; other views the window
        // manager holds are left out.
        ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        List<View> windows = new ArrayList<>();
        for (View view : wm.getViews())
            if (view.findViewById(R.id.closeButton) != null)
                windows.add(view);
        return windows;
    }

    private View window() {
        // Fails unless exactly one floating window is open, then returns it.
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    private static float newest(View window) {
        // The newest sample of the window's first graph is the last element of its values list.
        List<Float> values = ((MonitorView) window.findViewById(R.id.monitorview0)).values;
        return values.get(values.size() - 1);
    }

    private static long meminfo(String key) throws Exception {
        // Matching on key plus colon keeps a key such as Active from also matching Active(anon).
        // The first number after the key is returned in the file's own unit, kB, and 0 means the
        // key was not found.
        for (String line : FileUtils.readLines(new File("/proc/meminfo"), "UTF-8"))
            if (line.startsWith(key + ":"))
                return Long.parseLong(line.split("\\s+")[1]);
        return 0;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now and the meta state is 0. The event goes through
        // dispatchTouchEvent, so the view's own touch handling decides what it means.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private PreferenceFragment floatingSettings() {
        // Builds a new SettingsFloating activity on each call and returns the PreferenceFragment
        // in its contentFrame.
        return (PreferenceFragment) Robolectric.setupActivity(SettingsFloating.class).getFragmentManager()
                .findFragmentById(R.id.contentFrame);
    }

    @Test
    public void eachPageMenuItemOpensItsLiveWindowAndASecondTapClosesIt() throws Exception {
        // The traffic totals are set once and never change, so the network window's newest sample
        // is 0.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.runStartedServices();
        // Each row holds the page's tab, the expected window title, and the preference that
        // records whether that window is open.
        int[][] pages = {{R.id.tab_cpu, R.string.cpu_title, R.string.settings_floating_cpu_key},
                {R.id.tab_cpu_temperature, R.string.cpu_temperature, R.string.settings_floating_cpu_temp_key},
                {R.id.tab_gpu, R.string.gpu, R.string.settings_floating_gpu_key},
                {R.id.tab_ram, R.string.ram_title, R.string.settings_floating_ram_key},
                {R.id.tab_io, R.string.io_title, R.string.settings_floating_io_key},
                {R.id.tab_net, R.string.network_title, R.string.settings_floating_net_key}};
        for (int[] page : pages) {
            // Selecting the tab decides which window the menu item below opens.
            main.get().findViewById(page[0]).performClick();
            shadowOf(main.get()).clickMenuItem(R.id.menu_flying_monkey);
            Phone.runStartedServices();
            final View window = window();
            assertEquals(app.getString(page[1]), text(window, R.id.windowTitle));
            // Opening a window also stores its preference as true.
            assertTrue(prefs.getBoolean(app.getString(page[2]), false));
            // The run is unlicensed: the graph runs, the stats show "-".
            waitFor(() -> !text(window, R.id.statVal0).isEmpty());
            assertEquals("-", text(window, R.id.statVal3));
            float value = newest(window);
            if (page[0] == R.id.tab_cpu) {
                // Counts the cpuN folders to decide whether the second graph and the core row
                // should be visible.
                int cores = new File("/sys/devices/system/cpu").list((dir, name) -> name.matches("cpu\\d+")).length;
                assertEquals(cores > 1 ? View.VISIBLE : View.GONE, window.findViewById(R.id.quadCoreLayout).getVisibility());
                assertEquals(cores > 1 ? View.VISIBLE : View.GONE, window.findViewById(R.id.monitorview1).getVisibility());
                assertTrue(value >= 0 && value <= 100);
            } else if (page[0] == R.id.tab_cpu_temperature) {
                assertEquals(420f, value, 0);
            } else if (page[0] == R.id.tab_gpu) {
                // gpubusy 300000/1200000 = 25 %, at 320 of 450 MHz.
                assertEquals(25f * 320 / 450, value, 1e-4);
            } else if (page[0] == R.id.tab_ram) {
                long total = meminfo("MemTotal");
                // Used RAM as a percentage, total minus free minus cached, within 5 points since
                // memory moves between reads.
                assertEquals(100.0 * (total - meminfo("MemFree") - meminfo("Cached")) / total, value, 5);
            } else if (page[0] == R.id.tab_io) {
                assertTrue(value >= 0 && value <= 100);
            } else {
                assertEquals(0f, value, 0);
                // The network graph's scale maximum is 100 × 1024.
                assertEquals(100 * 1024, ((MonitorView) window.findViewById(R.id.monitorview0)).maxValue, 0);
            }

            // A second tap on the same menu item closes the window and stores false for its
            // preference.
            shadowOf(main.get()).clickMenuItem(R.id.menu_flying_monkey);
            Phone.runStartedServices();
            assertTrue(windows().isEmpty());
            assertFalse(prefs.getBoolean(app.getString(page[2]), true));
        }

        // Top apps: the window opens and, the run being unlicensed, closes at once.
        main.get().findViewById(R.id.tab_top_apps).performClick();
        shadowOf(main.get()).clickMenuItem(R.id.menu_flying_monkey);
        // One service start is handled, yet no window remains, the service is gone and the
        // preference is false.
        assertEquals(1, Phone.runStartedServices());
        assertTrue(windows().isEmpty());
        assertNull(Phone.service(TopAppsFloatingService.class));
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_floating_topapps_key), true));
    }

    @Test
    public void floatingSettingsStartChangeAndStopTheCpuWindow() throws Exception {
        PreferenceFragment top = (PreferenceFragment) Robolectric.setupActivity(Settings.class)
                .getFragmentManager().findFragmentById(R.id.contentFrame);
        // The third entry of the top settings screen links to SettingsFloating.
        assertEquals(SettingsFloating.class.getName(),
                top.getPreferenceScreen().getPreference(2).getIntent().getComponent().getClassName());

        PreferenceFragment settings = floatingSettings();
        TwoStatePreference cpu = (TwoStatePreference) settings.findPreference(app.getString(R.string.settings_floating_cpu_key));
        // Checking the preference opens the CPU window once runStartedServices runs.
        cpu.setChecked(true);
        Phone.runStartedServices();
        View window = window();
        CpuFloatingService service = Phone.service(CpuFloatingService.class);
        // The core row shows only when there is more than one core.
        assertEquals(CpuInfo.cpuCount() > 1 ? View.VISIBLE : View.GONE, window.findViewById(R.id.quadCoreLayout).getVisibility());

        CheckBoxPreference allCores = (CheckBoxPreference) settings.findPreference(
                app.getString(R.string.settings_floating_display_all_cores_key));
        // Turning off all cores hides the core row in the window already open, without opening a
        // new one.
        allCores.setChecked(false);
        Phone.runStartedServices();
        assertEquals(View.GONE, window.findViewById(R.id.quadCoreLayout).getVisibility());

        ((SeekBarPreference) settings.findPreference("transparency")).setValue(40);
        // Transparency 40 leaves 60 % opacity, so the white background's alpha is 255 × 0.6 = 153.
        Phone.runStartedServices();
        assertEquals(Color.argb(153, 255, 255, 255),
                ((ColorDrawable) window.findViewById(R.id.stats_layout).getBackground()).getColor());

        ((CheckBoxPreference) settings.findPreference(app.getString(R.string.settings_floating_cpu_showgraph_key))).setChecked(false);
        Phone.runStartedServices();
        // Turning off the graph hides the whole graph layout.
        assertEquals(View.GONE, window.findViewById(R.id.graphsLayout).getVisibility());

        ((ListPreference) settings.findPreference(app.getString(R.string.settings_floating_cpu_updatefreq_key_new))).setValue("2");
        Phone.runStartedServices();
        // Update frequency "2" becomes a 2000 ms interval on the running monitor thread. The
        // window is still the same view, not a new one.
        assertEquals(2000, service.monitorThread.interval);
        assertEquals(window, window());

        cpu.setChecked(false);
        // Unchecking stops the service and removes its window.
        Phone.runStartedServices();
        assertTrue(windows().isEmpty());
        assertNull(Phone.service(CpuFloatingService.class));

        // A closed window stays closed when the cores setting changes.
        allCores.setChecked(true);
        // A settings change for a closed window neither reopens it nor turns its preference back
        // on.
        Phone.runStartedServices();
        assertTrue(windows().isEmpty());
        assertFalse(prefs.getBoolean(app.getString(R.string.settings_floating_cpu_key), true));
    }

    @Test
    public void windowDragsResizesMinimizesOpensTheAppAndCloses() throws Exception {
        TwoStatePreference ram = (TwoStatePreference) floatingSettings().findPreference(
                app.getString(R.string.settings_floating_ram_key));
        ram.setChecked(true);
        Phone.runStartedServices();
        View window = window();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // The starting position and size, kept for comparison after the drag and the resize.
        int x = params.x, y = params.y, width = params.width, height = params.height;
        // A new RAM window is 230 dp wide, converted to pixels.
        assertEquals((int) MonitorView.dpToPx(230, app.getResources()), width);

        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 130, 90);
        touch(window, MotionEvent.ACTION_UP, 130, 90);
        params = (WindowManager.LayoutParams) window().getLayoutParams();
        // Down at (100, 100) and up at (130, 90) move the window by the pointer's delta: +30 in x
        // and -10 in y.
        assertEquals(asList(x + 30, y - 10), asList(params.x, params.y));
        // A drag is no tap.
        assertNull(shadowOf(app).getNextStartedActivity());

        View resize = window.findViewById(R.id.buttonResize);
        touch(resize, MotionEvent.ACTION_DOWN, 200, 200);
        touch(resize, MotionEvent.ACTION_MOVE, 260, 240);
        touch(resize, MotionEvent.ACTION_UP, 260, 240);
        params = (WindowManager.LayoutParams) window().getLayoutParams();
        // Dragging the resize button by (60, 40) grows the width and height by the same amounts.
        assertEquals(asList(width + 60, height + 40), asList(params.width, params.height));
        // The new width is stored in dp under the RAM width key, which is what a reopened window
        // reads.
        assertEquals((int) MonitorView.pxToDp(width + 60, app.getResources()),
                prefs.getInt(app.getString(R.string.floating_ram_width_key), 0));

        // Minimize removes the window and posts the notification with id 64380, titled with the
        // window's name.
        window.findViewById(R.id.minimizeButton).performClick();
        assertTrue(windows().isEmpty());
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(64380);
        assertEquals("RAM is minimized", notification.extras.getString(Notification.EXTRA_TITLE));
        // A size change while minimized is taken on restore.
        idle();
        // A height of 180 dp is stored, then a changeDimension start asks the service to apply
        // sizes. While minimized the window stays hidden.
        prefs.edit().putInt(app.getString(R.string.floating_ram_height_key), 180).commit();
        app.startService(new Intent(app, RamFloatingService.class).putExtra("changeDimension", true));
        Phone.runStartedServices();
        assertTrue(windows().isEmpty());
        // Sending the notification's content intent restores the same window, now 180 dp tall, and
        // removes the notification.
        notification.contentIntent.send();
        Phone.runStartedServices();
        assertEquals(window, window());
        assertEquals((int) MonitorView.dpToPx(180, app.getResources()), window.getLayoutParams().height);
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(64380));

        // A tap without movement opens MainActivity at the RAM tab.
        window.performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(R.id.tab_ram, open.getIntExtra("pos", 0));

        // With the click action set to open settings, a tap starts three activities.
        prefs.edit().putString(app.getString(R.string.settings_floating_click_action),
                app.getString(R.string.action_open_settings)).commit();
        window.performClick();
        // The back stack MainActivity, Settings, SettingsFloating, newest first.
        List<String> opened = new ArrayList<>();
        // Drains every started activity until none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; )
            opened.add(intent.getComponent().getClassName());
        assertEquals(asList(SettingsFloating.class.getName(), Settings.class.getName(), MainActivity.class.getName()), opened);

        // Close stops the service and unchecks the preference, which the checked settings screen
        // shows.
        window.findViewById(R.id.closeButton).performClick();
        Phone.runStartedServices();
        assertTrue(windows().isEmpty());
        assertNull(Phone.service(RamFloatingService.class));
        assertFalse(ram.isChecked());

        // The next window takes the saved size.
        ram.setChecked(true);
        Phone.runStartedServices();
        // The reopened window takes the width saved by the earlier resize, not the 230 dp default.
        assertEquals(width + 60, window().getLayoutParams().width);
    }
}
