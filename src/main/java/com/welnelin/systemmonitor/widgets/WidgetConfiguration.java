/*
 * Lets the user pick which metric a newly placed widget shows, and stores the chosen list position
 * under that widget's id in the default shared preferences. onCreate reads the widget id from the
 * launching intent and lists the options. A tap saves the position and returns RESULT_OK with the
 * same id. loadWidgetPref reads the stored position back later.
 */
package com.welnelin.systemmonitor.widgets;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

public class WidgetConfiguration extends ListActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Joined with the widget id to form the preference key, so widget id 7 is stored under
	 * "widget_7".
	 */
	public static final String PREF_PREFIX_KEY = "widget_";

	/**
	 * The saved value is an index into this array (0 is CPU, 3 is NETWORK), so reordering it
	 * changes what already placed widgets show.
	 */
	private static final String[] options = new String[] { "CPU", "RAM", "I/O",
			"NETWORK" };

	public static final byte[] INTERVAL = { 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the result to CANCELED. This will cause the widget host to cancel
		// out of the widget placement if they press the back button.
		setResult(RESULT_CANCELED);

		// Find the widget id from the intent.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// When the extra is missing, the id stays INVALID_APPWIDGET_ID.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// If return without valid widget we need to exit
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
		}

		// Populate activity here
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, options);
		setListAdapter(adapter);

		getListView().setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
		// pos is the tapped row, so tapping "I/O" stores 2 for this widget.
		saveWidgetPref(this, mAppWidgetId, pos);
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		// The result must carry the widget id for the host to accept the placement.
		setResult(RESULT_OK, resultValue);
		finish();
	}

	public static void saveWidgetPref(Context context, int appWidgetId, int pos) {
		SharedPreferences.Editor editor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		editor.putInt(PREF_PREFIX_KEY + appWidgetId, pos);
		// commit writes synchronously, so the choice is stored before the activity finishes.
		editor.commit();
	}

	public static int loadWidgetPref(Context context, int appWidgetId) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// -1 means nothing was saved for this widget, because valid positions are 0 to 3.
		return prefs.getInt(PREF_PREFIX_KEY + appWidgetId, -1);
	}

}
