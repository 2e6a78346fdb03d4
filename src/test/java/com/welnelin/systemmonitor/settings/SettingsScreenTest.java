/*
 * Builds the smallest concrete activity on BaseSettingsActivity, whose fragment inflates
 * R.xml.settings_prefs, so everything checked comes from the base classes and that XML. The test
 * then reads the default SharedPreferences to see how each preference behaves. It checks that seek
 * bars store ints and summaries carry an " s" suffix, that values above the maximum are clamped,
 * that a list summary follows its stored string, and that the theme list is not persistent.
 */
package com.welnelin.systemmonitor.settings;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main settings' preferences on the shared settings base: stored types and summaries. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Static and public so the activity can be instantiated without an enclosing test object.
     */
    public static class Screen extends BaseSettingsActivity {
        @Override
        protected BaseSettingsFragment createSettingsFragment() {
            return new BaseSettingsFragment() {
                @Override
                protected int getPreferencesResId() {
                    return R.xml.settings_prefs;
                }
            };
        }
    }

    @Test
    public void seekBarsStoreIntsAndSummariesFollowValues() {
        Screen screen = Robolectric.setupActivity(Screen.class);
        BaseSettingsActivity.BaseSettingsFragment fragment = (BaseSettingsActivity.BaseSettingsFragment)
                screen.getFragmentManager().findFragmentById(R.id.contentFrame);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(screen);
        String cpuKey = screen.getString(R.string.settings_app_cpu_updatefreq_key);
        SeekBarPreference cpu = (SeekBarPreference) fragment.findPreference(cpuKey);

        // the default is stored as the int that the CPU page reads
        assertEquals(1, prefs.getInt(cpuKey, -1));
        assertEquals("1 s", cpu.getSummary());
        // Set up only by opening the screen: the int default must already be written for a key the
        // test never touches.
        assertEquals(12, prefs.getInt("battery_visible_range_key", -1));

        cpu.setValue(5);
        assertEquals(5, prefs.getInt(cpuKey, -1));
        assertEquals("5 s", cpu.getSummary());
        // clamped to android:max
        cpu.setValue(99);
        // Both the preference's in-memory value and the stored int are checked, so the clamp
        // applies before persisting: 99 becomes 10.
        assertEquals(10, cpu.currentValue);
        assertEquals(10, prefs.getInt(cpuKey, -1));

        // The value is written to the preferences, not through the preference itself, so the
        // summary has to follow outside writes. The stored string "1" selects the second entry.
        prefs.edit().putString(screen.getString(R.string.temperature_units_key), "1").commit();
        assertEquals("Fahrenheit (ºF)", String.valueOf(fragment.findPreference(
                screen.getString(R.string.temperature_units_key)).getSummary()));
        // the theme list stores nothing itself: the theme stays an int
        assertEquals(false, fragment.findPreference("theme").isPersistent());
    }
}
