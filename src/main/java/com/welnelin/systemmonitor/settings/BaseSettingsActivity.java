/*
 * Provides the common frame for the app's settings screens: an activity that applies the saved
 * theme, shows a toolbar with an Up arrow and hosts one preference fragment chosen by a subclass.
 * The nested fragment base inflates a subclass's preference XML and keeps list and seek-bar
 * summaries matched to the stored values. It listens for preference changes while its view exists.
 * Subclasses extend onSharedPreferenceChanged and call through first, so the summaries refresh
 * before they act.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;

import java.util.Map;

public abstract class BaseSettingsActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The stored theme defaults to 1 (AppThemeDarkSettings) below Honeycomb and to 0
        // otherwise. Values 0 and 2 both pick AppThemeSettings, and any other value leaves the
        // manifest theme in place. setTheme must run before super.onCreate and setContentView, or
        // the views would be inflated with the old theme.
        int theme = PreferenceManager.getDefaultSharedPreferences(this).getInt("theme",
                Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 1 : 0);
        switch (theme) {
            case 0:
                setTheme(R.style.AppThemeSettings);
                break;
            case 1:
                setTheme(R.style.AppThemeDarkSettings);
                break;
            case 2:
                setTheme(R.style.AppThemeSettings);
                break;
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frame);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // here would stack a second copy in contentFrame.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.contentFrame, createSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Every menu item, including the Up arrow enabled above, closes the screen and reports the
        // event as handled.
        finish();
        return true;
    }

    protected abstract BaseSettingsFragment createSettingsFragment();

    public static abstract class BaseSettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // From Honeycomb on, the fragment reads the file named package + "_preferences", the
            // same name getDefaultSharedPreferences uses, with MODE_MULTI_PROCESS so that values
            // written by other processes are reread. This has to happen before
            // addPreferencesFromResource binds the inflated preferences to storage.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                PreferenceManager preferenceManager = getPreferenceManager();
                preferenceManager.setSharedPreferencesName(getActivity().getPackageName()
                        + "_preferences");
                preferenceManager.setSharedPreferencesMode(Context.MODE_PRIVATE
                        | Context.MODE_MULTI_PROCESS);
            }
            addPreferencesFromResource(getPreferencesResId());
            updateSummaries();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Paired with the removal in onDestroyView, so the listener is attached only while the
            // view exists.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateSummaries();
        }

        /**
         * Walks every stored entry rather than every preference; a key with no preference on this
         * screen gets null from findPreference and fails both instanceof checks. For a list,
         * stored "2" with entry values {"1","2"} gives index 1 and the summary entries[1]. An
         * unknown value gives -1 and clears the summary.
         */
        private void updateSummaries() {
            Map<String, ?> all = getPreferenceScreen().getSharedPreferences().getAll();
            for (String key : all.keySet()) {
                String value = all.get(key).toString();
                Preference pref = findPreference(key);
                if (pref instanceof ListPreference) {
                    ListPreference listPreference = (ListPreference) pref;
                    int index = listPreference.findIndexOfValue(value);
                    pref.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
                } else if (pref instanceof SeekBarPreference) {
                    SeekBarPreference seekBarPreference = (SeekBarPreference) pref;
                    pref.setSummary(seekBarPreference.currentValue + seekBarPreference.unitText);
                }
            }
        }

        /**
         * Static and built on the application context, so it does not need the fragment to be
         * attached. startService on a running service hands it a new intent instead of creating a
         * second instance.
         */
        protected static void startServiceClass(Class<?> clazz) {
            final Intent i = new Intent(App.appContext, clazz);
            App.appContext.startService(i);
        }

        protected static void stopServiceClass(Class<?> clazz) {
            final Intent i = new Intent(App.appContext, clazz);
            App.appContext.stopService(i);
        }

        protected abstract int getPreferencesResId();
    }
}
