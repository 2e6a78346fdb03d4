/*
 * Hosts the main settings fragment, which keeps two preferences in step with the rest of the
 * program. The theme list shows and stores an int. It then restarts MainActivity in a fresh task
 * with the "settings" extra, which sends the user back to this screen under the new theme.
 * Switching the battery history on or off starts or stops BatteryService at once.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.battery.BatteryService;

/**
 * Main settings: theme, temperature units, the pages' update intervals, battery history, the
 * DashClock extensions, the background history, and the ways to the other two settings screens.
 */
public class Settings extends BaseSettingsActivity {

    private static final String THEME = "theme";

    @Override
    protected final BaseSettingsFragment createSettingsFragment() {
        return new MainSettingsFragment();
    }

    public static final class MainSettingsFragment extends BaseSettingsFragment
            implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The theme is stored as an int (read with getInt everywhere), so the list itself
            // persists nothing and only shows the stored value.
            ListPreference theme = (ListPreference) findPreference(THEME);
            // 0 is used when no theme is stored yet; the list needs the String form of the int to
            // select its entry.
            theme.setValue(String.valueOf(getPreferenceScreen().getSharedPreferences().getInt(THEME, 0)));
            theme.setOnPreferenceChangeListener(this);
        }

        @Override
        protected final int getPreferencesResId() {
            return R.xml.settings_prefs;
        }

        /**
         * Stores the chosen theme and restarts the program on this screen, so that every activity
         * takes the new theme.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // commit writes synchronously, so the new theme is stored before the restarted
            // activity reads it.
            getPreferenceScreen().getSharedPreferences().edit()
                    .putInt(THEME, Integer.parseInt((String) newValue)).commit();
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("settings", true);
            // CLEAR_TASK together with NEW_TASK drops every activity of the old task, this one
            // included, so none keeps the old theme.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            getActivity().finish();
            // Returning false keeps the ListPreference from persisting its String under the same
            // key, which getInt could then no longer read.
            return false;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            super.onSharedPreferenceChanged(sharedPreferences, key);
            if (key.equals(App.appContext.getString(R.string.battery_history_key))) {
                // A missing key counts as on, matching a first start, where the service runs.
                if (sharedPreferences.getBoolean(key, true)) {
                    startServiceClass(BatteryService.class);
                } else {
                    stopServiceClass(BatteryService.class);
                }
            }
        }
    }
}
