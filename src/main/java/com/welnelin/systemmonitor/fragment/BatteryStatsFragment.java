/*
 * Shows battery speed statistics: the current cycle's time per percent and rate per hour, plus
 * averages for charging and for discharging with the implied full-cycle time. BatteryStatsHelper
 * gives each figure as milliseconds per percent, where -1 means none is known, and updateStats
 * turns each figure into text. The views are filled once in onCreateView and again on every
 * BatteryService update broadcast received between onResume and onPause. An options-menu item
 * offers to reset charging, discharging or all statistics.
 */
package com.welnelin.systemmonitor.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.battery.BatteryStatsHelper;
import com.welnelin.systemmonitor.R;

public class BatteryStatsFragment extends Fragment {

    /**
     * Taken from the hosting activity in onCreateView; the receiver and the BatteryService calls
     * use it.
     */
    private Context context;
    private TextView chargeSpeedView;
    private TextView chargeRateView;
    private TextView timeToChargeView;
    private TextView dischargeSpeedView;
    private TextView dischargeRateView;
    private TextView timeToDischargeView;

    /**
     * The cycle views follow the current direction: on each update their titles switch between
     * charge and discharge wording.
     */
    private TextView cycleSpeedView;
    private TextView cycleRateHourView;
    private TextView cycleSpeedTitleView;
    private TextView cycleRateTitleView;

    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.battery_stats_layout, container, false);

        cycleSpeedView = (TextView) rootView.findViewById(R.id.textViewCycleSpeed);
        cycleRateHourView = (TextView) rootView.findViewById(R.id.textViewCycleRateHour);
        cycleSpeedTitleView = (TextView) rootView.findViewById(R.id.textViewCycleSpeedTitle);
        cycleRateTitleView = (TextView) rootView.findViewById(R.id.textViewCycleRateTitle);
        chargeSpeedView = (TextView) rootView.findViewById(R.id.textViewStatsChargeSpeed);
        chargeRateView = (TextView) rootView.findViewById(R.id.textViewStatsChargeRateHour);
        timeToChargeView = (TextView) rootView.findViewById(R.id.textViewStatsTimeToCharge);
        dischargeSpeedView = (TextView) rootView.findViewById(R.id.textViewStatsDisChargeSpeed);
        dischargeRateView = (TextView) rootView.findViewById(R.id.textViewStatsDisChargeRateHour);
        timeToDischargeView = (TextView) rootView.findViewById(R.id.textViewStatsTimeToDisCharge);

        // Needed so that onCreateOptionsMenu is called and the reset item appears.
        setHasOptionsMenu(true);

        updateStats();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.resetStats) {
            // The item order fixes the which index below: 0 resets charging statistics, 1
            // discharging statistics, and 2 all of them. Reordering the array without changing the
            // switch would reset the wrong set.
            new AlertDialog.Builder(getActivity()).setTitle(R.string.reset_battery_statistics).setItems(new String[]{App.appContext.getString(R.string.reset_charging_statistics), App.appContext.getString(R.string.reset_discharging_statistics), App.appContext.getString(R.string.reset_all_statistics)}, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            BatteryService.resetStatistics(context, true);
                            break;
                        case 1:
                            BatteryService.resetStatistics(context, false);
                            break;
                        case 2:
                            BatteryService.resetAllStatistics(context);
                            break;
                    }
                }
            }).create().show();
        }
        // The super result is returned even after the dialog opens; Fragment's default returns
        // false, so the item is not reported as consumed here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.battery_stats_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(BatteryService.ACTION_BATTERY_INFO_UPDATE);
        // There is no refresh on resume, so until a broadcast arrives the figures stay as
        // onCreateView set them.
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        context.unregisterReceiver(receiver);
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            updateStats();
        }
    };

    private void updateStats() {

        // The live charging state decides whether the cycle slots are labelled for charging or for
        // discharging.
        boolean charging = BatteryService.getBatteryInfo(context).charging;

        // true asks for the charging average and false for the discharging one; each is
        // milliseconds per percent, or -1.
        long chargeTime = BatteryStatsHelper.getAverageTimePerPercent(context, true);
        long disChargeTime = BatteryStatsHelper.getAverageTimePerPercent(context, false);

        long cycleTime = BatteryStatsHelper.getCurrentTimePerPercent(context);

        cycleSpeedTitleView.setText(App.appContext.getString(charging ? R.string.charge_speed_1_ : R.string.discharge_speed_1_));
        // A value of -1 shows N/A in both the duration slot and the rate slot.
        cycleSpeedView.setText(cycleTime == -1 ? "N/A" : FormatUtils.formatDuration(cycleTime));
        cycleRateTitleView.setText(App.appContext.getString(charging ? R.string.charge_rate_per_hour : R.string.discharge_rate_per_hour));
        // Milliseconds per percent become percent per hour: 3,600,000 ms in an hour divided by
        // 90,000 ms per percent gives "40.0%".
        cycleRateHourView.setText(cycleTime == -1 ? "N/A" : String.format("%.1f%%", 3600000.0 / cycleTime));

        chargeSpeedView.setText(chargeTime == -1 ? "N/A" : FormatUtils.formatDuration(chargeTime));
        chargeRateView.setText(chargeTime == -1 ? "N/A" : String.format("%.1f%%", 3600000.0 / chargeTime));
        // One percent's time multiplied by 100 gives a full 0 to 100 span: 90,000 ms becomes
        // 9,000,000 ms, which is two and a half hours.
        timeToChargeView.setText(chargeTime == -1 ? "N/A" : FormatUtils.formatDuration(chargeTime * 100));

        dischargeSpeedView.setText(disChargeTime == -1 ? "N/A" : FormatUtils.formatDuration(disChargeTime));
        dischargeRateView.setText(disChargeTime == -1 ? "N/A" : String.format("%.1f%%", 3600000.0 / disChargeTime));
        timeToDischargeView.setText(disChargeTime == -1 ? "N/A" : FormatUtils.formatDuration(disChargeTime * 100));
    }
}
