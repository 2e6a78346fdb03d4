/*
 * Shows disk I/O activity in a DashClock tile. onUpdateData reads the interval setting and creates
 * a DiskIoMonitor whenever none is running, passing this extension as its listener, and onUpdate
 * publishes the monitor's texts. The screen receiver stops and drops the monitor on screen off or
 * unlock, so the next onUpdateData builds a fresh one.
 */
package com.welnelin.systemmonitor.dashclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.DiskIoMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

public class IoSysMonExtension extends DashClockExtension implements MonitorThread.UpdateListener {

	/**
	 * Set once in onCreate; when true, every text field of the published data shows the unlicensed
	 * title instead of readings.
	 */
	private boolean unlicensed;
	/** Monitor interval */
	private int updateInterval;
	private Intent contentIntent;
	private IoScreenReceiver screenReceiver;
	/**
	 * Null before the first onUpdateData and again after screen off, unlock or onDestroy; only
	 * onUpdateData assigns a new one.
	 */
	private DiskIoMonitor monitor;

	@Override
	public void onCreate() {
		super.onCreate();

		unlicensed = FormatUtils.isSignatureInvalid(this.getApplicationContext());
	}

	@Override
	protected void onUpdateData(int reason) {

		// The interval setting is stored in seconds (default 3) and turned into milliseconds
		// below, so a stored 5 gives 5000.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// update freq preference
		updateInterval = prefs.getInt(App.appContext.getString(R.string.settings_extension_io_updatefreq_key),
				3) * 1000;

		// DashClock calls onUpdateData again when the screen turns on, which recreates the monitor
		// the screen receiver dropped.
		setUpdateWhenScreenOn(true);
		
		// A running monitor is kept. A stopped one (its thread has ended) or one dropped by the
		// screen receiver is recreated here.
		if (monitor != null) {
			if (!monitor.running) {
				// A changed interval takes effect only here, because a running monitor keeps the
				// interval it was built with.
				monitor = new DiskIoMonitor(updateInterval, this);
			}
		} else {
			monitor = new DiskIoMonitor(updateInterval, this);
		}
	}

	@Override
	protected void onInitialize(boolean reconnect) {
		super.onInitialize(reconnect);
		contentIntent = new Intent(this, MainActivity.class);
		// The click opens MainActivity at this extension's tab.
		contentIntent.putExtra("pos", R.id.tab_io);

		// stop monitoring on screen off and on unlock
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// A reconnect runs this again: the earlier receiver goes before the new one is registered.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		screenReceiver = new IoScreenReceiver();
		// Stays registered until the next onInitialize or onDestroy.
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Null when onInitialize never ran, so there is nothing to unregister.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}

		if (monitor != null) {
			// Clearing running makes the monitor count as stopped.
			monitor.running = false;
			monitor = null;
		}
	}

	public final class IoScreenReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Both actions are handled alike: stop and drop the monitor until onUpdateData creates
			// another.
			if (monitor != null) {
				monitor.running = false;
				monitor = null;
			}
		}
	}

	@Override
	public final void onUpdate() {
		String status = "";
		String body = "";

		// The usage text fills both the collapsed status and the expanded title.
		status = monitor.getUsageText();

		body = App.appContext.getString(R.string.read_speed) + " " + monitor.getReadText() + "\n"
				+ App.appContext.getString(R.string.write_speed) + " " + monitor.getWriteText();

		// When unlicensed, status, title and body all show the unlicensed title, while the icon
		// and click intent stay.
		publishUpdate(new ExtensionData()
				.visible(true)
				.icon(R.drawable.iconio)
				.status(unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : status)
				.expandedTitle(
						unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : App.appContext
								.getString(R.string.cpuUsage) + " " + status)
				.expandedBody(unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : body)
				.clickIntent(contentIntent));
	}
}
