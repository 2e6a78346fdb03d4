/*
 * Shows charge and discharge speed statistics: the current cycle's speed and hourly rate, plus the
 * historical charge and discharge speed, hourly rate and time for a full cycle. reload fills every
 * field once when the view is created and again on each battery update broadcast received between
 * onResume and onPause. The charging flag from the sticky battery information only chooses the
 * titles of the current-cycle fields.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.battery.BatteryStatsCalculator;
import com.welnelin.systemmonitor.lib.R;

public class BatteryStatsFragment extends SherlockFragment {

    private TextView mTvCycleSpeedTitle;
    private TextView mTvCycleSpeed;
    private TextView mTvCycleRateTitle;
    private TextView mTvCycleRate;
    private TextView mTvChargeSpeed;
    private TextView mTvChargeRate;
    private TextView mTvChargeTime;
    private TextView mTvDisChargeSpeed;
    private TextView mTvDisChargeRate;
    private TextView mTvDisChargeTime;

    private View mLayout;

    private Context mContext;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = getActivity();

        mLayout = inflater.inflate(R.layout.battery_stats_layout, container, false);

        mTvCycleSpeed = (TextView) mLayout.findViewById(R.id.textViewCycleSpeed);
        mTvCycleRate = (TextView) mLayout.findViewById(R.id.textViewCycleRateHour);

        mTvCycleSpeedTitle = (TextView) mLayout.findViewById(R.id.textViewCycleSpeedTitle);
        mTvCycleRateTitle = (TextView) mLayout.findViewById(R.id.textViewCycleRateTitle);

        mTvChargeSpeed = (TextView) mLayout.findViewById(R.id.textViewStatsChargeSpeed);
        mTvChargeRate = (TextView) mLayout.findViewById(R.id.textViewStatsChargeRateHour);
        mTvChargeTime = (TextView) mLayout.findViewById(R.id.textViewStatsTimeToCharge);

        mTvDisChargeSpeed = (TextView) mLayout.findViewById(R.id.textViewStatsDisChargeSpeed);
        mTvDisChargeRate = (TextView) mLayout.findViewById(R.id.textViewStatsDisChargeRateHour);
        mTvDisChargeTime = (TextView) mLayout.findViewById(R.id.textViewStatsTimeToDisCharge);

        reload();

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter battIntent = new IntentFilter("com.welnelin.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE");

        // onResume does not reload, so the values stay as last filled until the next broadcast
        // arrives.
        mContext.registerReceiver(battReceiver, battIntent);
    }

    private BroadcastReceiver battReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            reload();

        }
    };

    @Override
    public void onPause() {
        super.onPause();
        mContext.unregisterReceiver(battReceiver);
    }

    /**
     * Each speed is used as milliseconds per percentage point: getTimeInHMS shows it as a
     * duration, and an hour, 3,600,000 ms, divided by it gives percent per hour. A speed of -1 is
     * shown as N/A in every field derived from it.
     */
    private void reload() {

        BatteryInfo bi = BatteryService.getCurrentBatteryInfoSticky(mContext);

        // Chooses charge or discharge wording for the current-cycle titles only; the historical
        // fields keep their layout titles.
        boolean isCharging = bi.isCharging;

        long charge = BatteryStatsCalculator.getChargeSpeedHistory(mContext, true);
        long discharge = BatteryStatsCalculator.getChargeSpeedHistory(mContext, false);
        long cycle = BatteryStatsCalculator.getChargeSpeedCurrent(mContext);

        mTvCycleSpeedTitle.setText(getString(isCharging ? R.string.charge_speed_1_
                : R.string.discharge_speed_1_));

        mTvCycleSpeed.setText(cycle == -1 ? "N/A" : StringUtils.getTimeInHMS(cycle, mContext));

        mTvCycleRateTitle.setText(getString(isCharging ? R.string.charge_rate_per_hour
                : R.string.discharge_rate_per_hour));

        // Example: a cycle of 72,000 ms per percent gives 3600000 / 72000 = 50.0%; the cast to
        // double keeps the fraction, and %% prints the percent sign.
        mTvCycleRate.setText(cycle == -1 ? "N/A" : String
                .format("%.1f%%", 3600000 / (double) cycle));

        mTvChargeSpeed.setText(charge == -1 ? "N/A" : StringUtils.getTimeInHMS(charge, mContext));

        mTvChargeRate.setText(charge == -1 ? "N/A" : String
                .format("%.1f%%", 3600000 / (double) charge));

        // Time for a full 0 to 100 percent cycle is the per-percent speed times 100, e.g. 72,000
        // ms becomes 7,200,000 ms, which is 2 hours.
        mTvChargeTime.setText(charge == -1 ? "N/A" : StringUtils.getTimeInHMS(charge * 100,
                mContext));

        mTvDisChargeSpeed.setText(discharge == -1 ? "N/A" : StringUtils.getTimeInHMS(discharge,
                mContext));

        mTvDisChargeRate.setText(discharge == -1 ? "N/A" : String.format("%.1f%%", 3600000
                / (double) discharge));

        // Same derivation for discharge: the per-percent speed times 100 gives the time from full
        // to empty.
        mTvDisChargeTime.setText(discharge == -1 ? "N/A" : StringUtils.getTimeInHMS(discharge * 100,
                mContext));

    }
}
