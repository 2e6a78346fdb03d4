/*
 * Robolectric tests that start MainActivity after Phone.boot(60). They check the tabs, the stored
 * theme, the battery service, page restore, the intent extras and the drawer colours. Each start
 * drives the activity through setup and then runs Phone.runStartedServices, so services started
 * during the start have run before any assertion. Values are planted in and read from the
 * application's default SharedPreferences, which the activity honours on its start.
 */
package com.welnelin.systemmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;

import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.fragment.BatteryHistoryFragment;
import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The program's start and its navigation, through MainActivity on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests write here before a start and read what the start left behind.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void boot() throws Exception {
        // Runs before each test; the 60 comes back as the battery level in the first test.
        Phone.boot(60);
    }

    private ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs the services the start asked for, so effects such as the stored battery info exist
        // before anything is asserted.
        Phone.runStartedServices();
        return controller;
    }

    private static ViewPager pager(MainActivity activity) {
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    @Test
    public void startShowsEveryTabOfThePhoneAndStartsTheBatteryService() throws Exception {
        MainActivity activity = start(new Intent()).get();

        List<Integer> tabs = new ArrayList<>();
        for (Globals.TabInfo tab : activity.tabs) {
            tabs.add(tab.tabId);
        }
        // A tab's pager index is its place in this list, so tab_ram is 3 and tab_io is 4, as the
        // later tests rely on.
        assertEquals(Arrays.asList(R.id.tab_cpu, R.id.tab_cpu_temperature, R.id.tab_gpu, R.id.tab_ram,
                R.id.tab_io, R.id.tab_net, R.id.tab_top_apps, R.id.tab_cpu_freqs, R.id.tab_storage_stats,
                R.id.tab_apps_cache, R.id.tab_battery_history, R.id.tab_battery_stats,
                R.id.tab_battery_temperature), tabs);
        assertEquals(13, pager(activity).getAdapter().getCount());
        // Index 1 is the Cpu temperature tab, and its title comes back in capitals.
        assertEquals("CPU TEMPERATURE", pager(activity).getAdapter().getPageTitle(1).toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar).getVisibility());
        assertNotNull(activity.getSupportActionBar());
        // A first start stores theme 0; -1 would mean nothing was written.
        assertEquals(0, prefs.getInt("theme", -1));
        // The history is on by default, so the service ran and recorded the level given to
        // Phone.boot(60).
        assertEquals(60, BatteryService.getLastBatteryInfo(app).level);
    }

    @Test
    public void storedThemeAndSwitchedOffBatteryHistoryAreKept() throws Exception {
        // Theme 1 and the history switch turned off are stored before the start, so the start must
        // honour both.
        prefs.edit().putInt("theme", 1).putBoolean(app.getString(R.string.battery_history_key), false).commit();
        MainActivity activity = start(new Intent()).get();

        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
        // isLightTheme resolving to 0 shows that theme 1 applied a dark theme.
        assertEquals(0, light.data);
        // null shows the service never ran.
        assertEquals(null, BatteryService.getLastBatteryInfo(app));
    }

    @Test
    public void nextStartReopensTheLastPageAndExtrasChooseTabOrSettings() throws Exception {
        ActivityController<MainActivity> first = start(new Intent());
        // Page 4 must outlive destroy and come back on the next plain start.
        pager(first.get()).setCurrentItem(4);
        first.pause().stop().destroy();
        assertEquals(4, pager(start(new Intent()).get()).getCurrentItem());

        MainActivity ram = start(new Intent().putExtra("pos", R.id.tab_ram)).get();
        // The "pos" extra carries a tab id, not an index: tab_ram maps to page 3.
        assertEquals(3, pager(ram).getCurrentItem());

        // The "settings" extra, which Settings sends after a theme change, makes MainActivity open
        // Settings straight away.
        MainActivity settings = start(new Intent().putExtra("settings", true)).get();
        assertEquals(Settings.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity already took the first Settings intent off the queue, so the
        // helper checks the menu's own start.
        activityMenuOpensSettings(settings);
    }

    @Test
    public void aPageSavedWithMoreTabsThanNowOpensTheLastTab() throws Exception {
        // saved by a start that found more optional tabs than the 13 of this phone
        prefs.edit().putInt("pos", 13).commit();
        // 13 is one past the last of the 13 pages, so the pager falls back to index 12.
        assertEquals(12, pager(start(new Intent()).get()).getCurrentItem());
    }

    private void activityMenuOpensSettings(MainActivity activity) {
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings)));
        assertEquals(Settings.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void drawerAndSwipesChangeThePageAndItsColours() throws Exception {
        MainActivity activity = start(new Intent()).get();
        ViewPager pager = pager(activity);
        View drawer = activity.findViewById(R.id.drawerFragment);

        drawer.findViewById(R.id.tab_io).performClick();
        // Lets the work posted to the main looper run, so the page change and its colour updates
        // take effect.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, pager.getCurrentItem());
        int green = app.getResources().getColor(R.color.holo_green_dark);
        assertColours(activity, drawer.findViewById(R.id.tab_io), green);
        // The Cpu item, selected before, goes back to transparent.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) drawer.findViewById(R.id.tab_cpu).getBackground()).getColor());

        pager.setCurrentItem(10);
        shadowOf(Looper.getMainLooper()).idle();
        BatteryHistoryFragment battery = (BatteryHistoryFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewPager + ":10");
        int line = app.getResources().getColor(battery.getLineResId());
        // At the battery level set by boot(60), the history page's line colour is batteryQ3Line,
        // and the drawer and bars follow it.
        assertEquals(app.getResources().getColor(R.color.batteryQ3Line), line);
        assertColours(activity, drawer.findViewById(R.id.tab_battery_history), line);
    }

    private static void assertColours(MainActivity activity, View drawerItem, int color) {
        assertEquals(color, ((ColorDrawable) drawerItem.getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.pager_title_strip).getBackground()).getColor());
        // Each channel is multiplied by 0.7 and truncated. Example: red 153 becomes 107.
        int darker = Color.rgb((int) (Color.red(color) * 0.7f), (int) (Color.green(color) * 0.7f),
                (int) (Color.blue(color) * 0.7f));
        assertEquals(darker, activity.getWindow().getStatusBarColor());
        // The colour changes must not close the activity.
        assertFalse(activity.isFinishing());
    }
}
