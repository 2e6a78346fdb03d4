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
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.welnelin.systemmonitor.scheduler.TrafficMonitor;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

/**
 * Network traffic extension. Content is published from the monitor's onUpdate callbacks.
 */
public class NetSysMonExtension extends DashClockExtension implements MonitorThread.UpdateListener {

	private boolean unlicensed;
	/** Monitor interval */
	private int updateInterval;
	private Intent contentIntent;
	private NetScreenReceiver screenReceiver;
	private TrafficMonitor monitor;

	@Override
	public void onCreate() {
		super.onCreate();

		unlicensed = FormatUtils.isSignatureInvalid(this.getApplicationContext());
	}

	@Override
	protected void onUpdateData(int reason) {

		// The preference is in seconds, and the default 3 gives 3000 ms. It is reread on every
		// onUpdateData.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// update freq preference
		updateInterval = prefs.getInt(App.appContext.getString(R.string.settings_extension_net_updatefreq_key),
				3) * 1000;

		setUpdateWhenScreenOn(true);

		// A running monitor is kept. A stopped one (its thread has ended) or one dropped by the
		// screen receiver is recreated with the current interval.
		if (monitor != null) {
			if (!monitor.running) {
				monitor = new TrafficMonitor(updateInterval, this);
			}
		} else {
			monitor = new TrafficMonitor(updateInterval, this);
		}
	}

	@Override
	protected void onInitialize(boolean reconnect) {
		super.onInitialize(reconnect);
		contentIntent = new Intent(this, MainActivity.class);
		// The click opens MainActivity at this extension's tab.
		contentIntent.putExtra("pos", R.id.tab_net);

		// stop monitoring on screen off and on unlock
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		// A reconnect runs this again: the earlier receiver goes before the new one is registered.
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
		}
		screenReceiver = new NetScreenReceiver();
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

	public final class NetScreenReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Both screen off and unlock drop the monitor until the next onUpdateData.
			if (monitor != null) {
				monitor.running = false;
				monitor = null;
			}
		}
	}

	@Override
	public final void onUpdate() {
		// totalBytes is split by the interval the monitor samples with, which a running monitor
		// keeps after the setting changes.
		String[] parts = FormatUtils.splitSpeed(monitor.totalBytes, monitor.interval);
		// status line, double row wrapped
		String status = parts[0] + "\n" + parts[1];
		String body = "";

		body = App.appContext.getString(R.string.receive_speed) + " " + monitor.getRxText()
				+ "\n" + App.appContext.getString(R.string.send) + " " + monitor.getTxText();

		// The status puts the two parts on separate lines, while the expanded title joins them
		// with no separator.
		publishUpdate(new ExtensionData()
				.visible(true)
				.icon(R.drawable.iconnet)
				.status(unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : status)
				.expandedTitle(
						unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : App.appContext
								.getString(R.string.through) + " " + parts[0] + parts[1])
				.expandedBody(unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : body)
				.clickIntent(contentIntent));
	}
}
