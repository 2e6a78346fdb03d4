/*
 * Drives the real Settings activity. The theme list's change listener is called directly with "1";
 * the test checks the int it stores, the new summary, the restart of MainActivity with a true
 * "settings" extra, and that Settings finishes. The battery-history key is then flipped straight
 * in SharedPreferences, and the Application's shadow must record a stop and then a start of
 * BatteryService.
 */
package com.welnelin.systemmonitor.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.battery.BatteryService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main settings screen: the theme stored as an int, battery history starting its service. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void themeIsStoredAsAnIntAndTheProgramRestartsOnSettings() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.contentFrame);
        ListPreference theme = (ListPreference) fragment.findPreference("theme");
        assertEquals("0", theme.getValue());

        // Calling the listener directly skips any write the ListPreference would make itself.
        // Android's getInt throws ClassCastException on a key holding a String, so the next
        // assertion also proves the listener stored an int.
        theme.getOnPreferenceChangeListener().onPreferenceChange(theme, "1");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals(1, prefs.getInt("theme", -1));
        assertEquals("Dark", String.valueOf(theme.getSummary()));
        // The restart intent is taken from the activity's own shadow, the one Settings used to
        // start MainActivity.
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("settings", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void batteryHistorySwitchStartsAndStopsItsService() {
        Settings settings = Robolectric.setupActivity(Settings.class);
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        String key = settings.getString(R.string.battery_history_key);

        // The key is changed on the preferences, not on the switch, so the service must follow any
        // write while the screen is open. Each getNext call takes the oldest recorded intent off
        // the shadow's queue, so the stop check has to come before the start.
        prefs.edit().putBoolean(key, false).commit();
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        prefs.edit().putBoolean(key, true).commit();
        assertEquals(BatteryService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
