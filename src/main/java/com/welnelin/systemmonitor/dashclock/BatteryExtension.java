package com.welnelin.systemmonitor.dashclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.MainActivity;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import java.util.List;

/**
 * DashClock extension that shows the time until the battery is full or empty, based on the last
 * prediction entry. It is redrawn whenever the battery info update broadcast arrives.
 */
public class BatteryExtension extends DashClockExtension {

	private boolean unlicensed;
	private BatteryUpdateReceiver updateReceiver;
	private Intent contentIntent;

	@Override
	public void onCreate() {
		super.onCreate();

		// When unlicensed, the status, title and body all show the unlicensed dialog title, and
		// the icon uses level 0.
		unlicensed = FormatUtils.isSignatureInvalid(this.getApplicationContext());

		updateReceiver = new BatteryUpdateReceiver();
		IntentFilter filter = new IntentFilter("com.welnelin.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE");
		// Each broadcast with this action re-runs onUpdateData. The receiver is unregistered in
		// onDestroy.
		registerReceiver(updateReceiver, filter);
	}

	@Override
	protected void onUpdateData(int reason) {
		BatteryInfo info;
		String status = "", title = "", body = "";

		boolean batteryHistoryEnabled = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean(App.appContext.getString(R.string.battery_history_key), true);

		if (batteryHistoryEnabled) {
			// get battery info
			info = BatteryService.getLastBatteryInfo(this);
		} else {
			info = BatteryService.getBatteryInfo(this);
		}

		// With null info nothing is published, so the previously published data stays on screen.
		if (info != null) {

			String doneAtTitle;

			if (info.charging) {
				doneAtTitle = App.appContext.getString(R.string.battery_charged_at);
				title = App.appContext.getString(R.string.battery_charged_in);
			} else {
				doneAtTitle = App.appContext.getString(R.string.battery_empty_at);
				title = App.appContext.getString(R.string.battery_empty_in);
			}

			// Data is only published when battery history is enabled and a prediction is
			// available (the list stays empty until a speed is known).
			if (batteryHistoryEnabled) {
				// get battery prediction
				List<BatteryHistoryEntry> predictions = BatteryService.getPrediction(this);

				if (predictions != null && !predictions.isEmpty()) {

					long timeEstimation;

					// no estimation if the battery is empty while discharging
					// or already full while charging
					if ((!info.charging && info.level == 0) || (info.charging && info.level == 100)) {
						timeEstimation = 0;
					} else {
						// The last prediction entry's time is taken as the predicted full or
						// empty time. An entry 2 h ahead gives 7,200,000 ms.
						timeEstimation = predictions.get(predictions.size() - 1).time
								- System.currentTimeMillis();
					}

					// Converts back to an absolute time. With an estimation of 0 this is simply
					// now.
					long timeSum = timeEstimation + System.currentTimeMillis();

					// doneAt = Time +", "+ date
					String doneAt = FormatUtils.formatTime(timeSum, this) + ", " + FormatUtils.formatDate(timeSum);

					body = FormatUtils.formatDuration(timeEstimation);

					// For example, level 57 looks up the drawable "battery57_white". getIdentifier
					// returns 0 when no such drawable exists.
					int iconResourceId = getResources().getIdentifier(
							"battery" + (unlicensed ? 0 : info.level) + "_white", "drawable", getPackageName());

					setUpdateWhenScreenOn(true);

					// wrap the string (body) at the second space, or at the
					// only one, to force multiline
					status = wrapAtSpace(body, countSpaces(body) == 1 ? 1 : 2);

					// The title must take the duration before body is overwritten with the date
					// line.
					title += " " + body;
					body = doneAtTitle + " " + doneAt;

					publishUpdate(new ExtensionData().visible(true).icon(iconResourceId)
							.status(unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : status)
							.expandedTitle(
									unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : title)
							.expandedBody(
									unlicensed ? App.appContext.getString(R.string.unlicensed_dialog_title) : body)
							.clickIntent(contentIntent));
				}
			}
		}
	}

	/**
	 * Replaces the given occurrence of a space with a line break
	 * 
	 * @param s
	 *            {@link String} to wrap
	 * @param occurrence
	 *            {@link Integer} number of the space to replace
	 * @return {@link String} wrapped, or unchanged if there is no such space
	 */
	private static String wrapAtSpace(String s, int occurrence) {

		// Spaces are counted from 1, so an occurrence of 0 or beyond the space count returns s
		// unchanged.
		char[] sArray = s.toCharArray();
		int spaceCount = 0;

		for (int i = 0; i < sArray.length; i++) {
			if (' ' == sArray[i]) {
				spaceCount++;
				if (spaceCount == occurrence) {
					sArray[i] = '\n';
					s = new String(sArray);
					break;
				}
			}
		}

		return s;
	}

	private static int countSpaces(String s) {
		int counter = 0;
		for (int i = 0; i < s.length(); i++) {
			if (' ' == s.charAt(i)) {
				counter++;
			}
		}
		return counter;
	}

	@Override
	protected void onInitialize(boolean reconnect) {
		super.onInitialize(reconnect);

		contentIntent = new Intent(this, MainActivity.class);
		// The click opens MainActivity with the battery history tab selected.
		contentIntent.putExtra("pos", R.id.tab_battery_history);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (updateReceiver != null) {
			unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
	}

	final class BatteryUpdateReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// call data update
			onUpdateData(UPDATE_REASON_UNKNOWN);
		}
	}
}
