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
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.CpuMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

/**
 * CPU extension. Content is published from the monitor's onUpdate callbacks, not from
 * onUpdateData.
 */
public class CpuSysMonExtension extends DashClockExtension implements MonitorThread.UpdateListener {

	private boolean unlicensed;
	/** Monitor interval */
	private int updateInterval;
	private CpuScreenReceiver screenReceiver;
	private int displayedCores, cpuCount;
	private Intent contentIntent;
	private CpuMonitor monitor;

	@Override
	public void onCreate() {
		super.onCreate();

		unlicensed = FormatUtils.isSignatureInvalid(this.getApplicationContext());
	}

	@Override
	protected void onUpdateData(int reason) {

		// The update frequency preference is in seconds, with a default of 3, giving 3000 ms. It
		// only applies when a new monitor is created.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// update freq preference
		updateInterval = prefs.getInt(App.appContext.getString(R.string.settings_extension_cpu_updatefreq_key),
				3) * 1000;
		// displayedCores is cpuCount when the all-cores setting is on and 1 otherwise. A value of
		// 1 selects the Cur/Min/Max layout in onUpdate.
		cpuCount = CpuInfo.cpuCount();
		// get display per-core cpu usage
		displayedCores = prefs.getBoolean(App.appContext.getString(R.string.settings_extension_all_cores_key), false) ? cpuCount
				: 1;

		setUpdateWhenScreenOn(true);

		// A running monitor is kept. A stopped one (its thread has ended) or one dropped by the
		// screen receiver is replaced by a new one with the current interval.
		if (monitor != null) {
			if (!monitor.running) {
				monitor = new CpuMonitor(updateInterval, this);
			}
		} else {
			monitor = new CpuMonitor(updateInterval, this);
		}
	}

	@Override
	protected void onInitialize(boolean reconnect) {
		super.onInitialize(reconnect);
		contentIntent = new Intent(this, MainActivity.class);

		// stop monitoring on screen off and on unlock
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// A reconnect runs this again: the earlier receiver goes before the new one is registered.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		screenReceiver = new CpuScreenReceiver();
		registerReceiver(screenReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}

		if (monitor != null) {
			monitor.running = false;
			monitor = null;
		}
	}

	public final class CpuScreenReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Both screen off and unlock stop and drop the monitor, so callbacks cease until the
			// next onUpdateData creates a new one.
			if (monitor != null) {
				monitor.running = false;
				monitor = null;
			}
		}
	}

	@Override
	public final void onUpdate() {
		String cpuUsage = "";
		String status = "";
		String body = "";

		// Usage index 0 is the overall value, and cores are 1..displayedCores. getFrequency for
		// core i takes i - 1.
		cpuUsage = monitor.getUsage(0);
		status = cpuUsage + "\n" + monitor.getFrequency(0);

		if (displayedCores > 1) {
			for (int i = 1; i <= displayedCores; i++) {
				body += "CPU" + i + " " + monitor.getUsage(i) + " " + monitor.getFrequency(i - 1) + "\n";
			}
			// Drops the newline left after the last core line.
			body = body.substring(0, body.lastIndexOf('\n'));
		} else {
			body = "Cur " + monitor.getFrequency(0) + "\n" + "Min " + monitor.getMinFrequency() + "\n" + "Max "
					+ monitor.getMaxFrequency();
		}

		publishUpdate(new ExtensionData()
				.visible(true)
				.icon(R.drawable.iconcpu)
				.status(unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : status)
				.expandedTitle(
						unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : App.appContext
								.getString(R.string.cpuUsage) + " " + cpuUsage)
				.expandedBody(unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : body)
				.clickIntent(contentIntent));
	}
}
