/*
 * Builds a themed preference screen from a resource that each subclass names, and keeps every list
 * preference's summary showing the label of its stored value. Creation reads the stored "theme"
 * integer, calls the superclass, points the preference manager at the package's shared file on
 * Honeycomb and later, loads the screen and fills the summaries. While registered, a change
 * listener repeats the summary pass on each preference change.
 */
package com.welnelin.systemmonitor.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.lib.R;

import java.util.Map;

public abstract class SettingsAbstract extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Theme index defaults to 1 before Honeycomb and 0 from Honeycomb on; any value other than
		// 0, 1 or 2 leaves the manifest theme in place.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int theme = sp.getInt("theme", Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? 1 : 0);

		switch (theme) {
			case 0:
				setTheme(R.style.AppThemeSettings);
				break;
			case 1:
				setTheme(R.style.AppThemeDarkSettings);
				break;
			case 2:
				setTheme(R.style.AppThemeLightDarkSettings);
				break;
			default:
				break;
		}
		// setTheme has to run before super.onCreate so the chosen style applies when the
		// activity's views are built.
		super.onCreate(savedInstanceState);
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PreferenceManager prefMgr = getPreferenceManager();
			// Uses the same file name as the default preferences, opened in multi-process mode so
			// values written by other processes are picked up.
			prefMgr.setSharedPreferencesName(getPackageName() + "_preferences");
			prefMgr.setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
		}

		addPreferencesFromResource(getPreferencesFile());

		bindListPrefToSummary();
	}

	/**
	 * Sets the summary of every list preference to the entry of its
	 * current value.
	 */
	protected void bindListPrefToSummary() {

		// Walks the stored keys, not the screen's preferences, so a list preference with no saved
		// value keeps its XML summary; a saved value not among the entry values sets the summary
		// to null.
		Map<String, ?> all = getPreferenceScreen().getSharedPreferences().getAll();

		for (String key : all.keySet()) {
			String stringValue = all.get(key).toString();
			Preference p = findPreference(key);
			if (p instanceof ListPreference) {
				ListPreference listPreference = (ListPreference) p;
				int index = listPreference.findIndexOfValue(stringValue);
				p.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home-as-up button enabled in onCreate, closes the screen.
		finish();

		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		bindListPrefToSummary();
	}

	protected abstract int getPreferencesFile();

	protected void startService(Class<?> service) {
		Intent i = new Intent(getApplicationContext(), service);
		startService(i);
	}

	protected void stopService(Class<?> service) {
		stopService(new Intent(getApplicationContext(), service));
	}
}
