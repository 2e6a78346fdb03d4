/*
 * Shows the current battery temperature together with the average, maximum and minimum of the
 * stored history, and plots that history on the battery graph layout. It reuses the battery
 * fragment layout, retitling its four stat fields and giving the graph a fixed maximum. onResume
 * registers for the battery service's update broadcast and refreshes once, each broadcast
 * refreshes again, and onPause unregisters. The four buttons forward zoom and paging to the graph
 * view.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.battery.TimeValue;
import com.welnelin.systemmonitor.lib.R;

import java.util.List;

public class BatteryTemperatureFragment extends Fragment {

    private TextView statTitle0, statTitle1, statTitle2, statTitle3;
    private TextView statVal0, statVal1, statVal2, statVal3;
    private View batteryLayout;
    private View batteryStats;
    private BatteryMonitorView batteryHistoryView;

    private Context mContext;

    private View.OnClickListener onMinusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.onZoomOut();
        }
    };

    private View.OnClickListener onPlusClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.onZoomIn();
        }
    };

    private View.OnClickListener onBackClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.onBack();
        }
    };

    private View.OnClickListener onForwardClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.onForward();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContext = getActivity();
        batteryLayout = inflater.inflate(R.layout.battery_fragment, null);

        batteryLayout.findViewById(R.id.minus).setOnClickListener(onMinusClick);
        batteryLayout.findViewById(R.id.plus).setOnClickListener(onPlusClick);
        batteryLayout.findViewById(R.id.back).setOnClickListener(onBackClick);
        batteryLayout.findViewById(R.id.forward).setOnClickListener(onForwardClick);

        batteryStats = batteryLayout.findViewById(R.id.batteryStats);
        batteryHistoryView = (BatteryMonitorView) batteryLayout
                .findViewById(R.id.batteryHistoryView);
        batteryHistoryView.setTextSize(12);
        // Turns on the graph's fixed maximum of 1000, then invalidates so the view redraws with
        // it.
        batteryHistoryView.useMax = true;
        batteryHistoryView.maxValue = 1000f;
        batteryHistoryView.invalidate();

        statTitle0 = (TextView) batteryStats.findViewById(R.id.utilizationTitle);
        statTitle1 = (TextView) batteryStats.findViewById(R.id.speedTitle);
        statTitle2 = (TextView) batteryStats.findViewById(R.id.minSpeedTitle);
        statTitle3 = (TextView) batteryStats.findViewById(R.id.maxSpeedTitle);

        statVal0 = (TextView) batteryStats.findViewById(R.id.usageAvg);
        statVal1 = (TextView) batteryStats.findViewById(R.id.speedValue);
        statVal2 = (TextView) batteryStats.findViewById(R.id.minSpeedValue);
        statVal3 = (TextView) batteryStats.findViewById(R.id.maxSpeedValue);

        // Here the four fields read current, average, maximum and minimum, in that order, so
        // statTitle2 is the maximum and statTitle3 the minimum.
        statTitle0.setText(R.string.battery_temperature);
        statTitle1.setText(R.string.statistics_average);
        statTitle2.setText(R.string.max);
        statTitle3.setText(R.string.min);

        statVal0.setText("");
        statVal1.setText("");
        statVal2.setText("");
        statVal3.setText("");

        View plus = batteryLayout.findViewById(R.id.plus);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) plus.getLayoutParams();
        // The plus and minus buttons get the graph's bounds.right as their left margin, taken as
        // the value stands when the view is created.
        params.leftMargin = batteryHistoryView.bounds.right;
        plus.setLayoutParams(params);

        View minus = batteryLayout.findViewById(R.id.minus);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) minus.getLayoutParams();
        params1.leftMargin = batteryHistoryView.bounds.right;
        minus.setLayoutParams(params1);

        return batteryLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter battIntent = new IntentFilter("com.welnelin.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE");

        mContext.registerReceiver(battReceiver, battIntent);

        // Refreshes at once rather than waiting for the first broadcast.
        updateStats();
    }

    private BroadcastReceiver battReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            updateStats();
        }
    };

    private void updateStats() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean historyActive = pref.getBoolean(getString(R.string.battery_history_key), true);

        BatteryInfo bi = null;

        if (historyActive) {
            // Read the values kept by the battery service
            bi = BatteryService.getCurrentBatteryInfo(mContext);
        } else {
            // Otherwise read the sticky battery information
            bi = BatteryService.getCurrentBatteryInfoSticky(mContext);
        }

        if (bi == null) {
            return;
        }

        // The float reading is rounded to an int before formatting, e.g. 31.6 becomes 32.
        int temperature = Math.round(bi.temperature);

        statVal0.setText(StringUtils.getTemperature(temperature, 0, mContext));

        // Without history only the current value is shown; the three statistics show dashes and
        // the graph is not updated.
        if (!historyActive) {
            statVal1.setText("-");
            statVal2.setText("-");
            statVal3.setText("-");
            return;
        }

        final List<TimeValue> temperatureHistory = BatteryService
                .getTemperatureHistory(mContext);

        // An empty history shows dashes for average, maximum and minimum, as without history.
        if (temperatureHistory != null) {
            // Each helper runs only for a non-empty list, so getAvg never divides by zero; the
            // helpers return values already truncated to int before Math.round.
            statVal1.setText(temperatureHistory.isEmpty() ? "-" : StringUtils.getTemperature(
                    Math.round(getAvg(temperatureHistory)), 0, mContext));
            statVal2.setText(temperatureHistory.isEmpty() ? "-" : StringUtils.getTemperature(
                    Math.round(getMax(temperatureHistory)), 0, mContext));
            statVal3.setText(temperatureHistory.isEmpty() ? "-" : StringUtils.getTemperature(
                    Math.round(getMin(temperatureHistory)), 0, mContext));

            batteryHistoryView.setValues(temperatureHistory);
            // postInvalidate schedules a redraw of the graph and may be called from any thread.
            batteryHistoryView.postInvalidate();

        }
    }

    /**
     * Starts from Integer.MAX_VALUE so the first smaller value replaces it; the float minimum is
     * truncated toward zero, e.g. 312.8 gives 312.
     */
    private int getMin(List<TimeValue> temperatureHistory) {
        float min = Integer.MAX_VALUE;
        for (TimeValue tv : temperatureHistory) {
            if (tv.value < min) {
                min = tv.value;
            }
        }

        return (int) min;
    }

    /**
     * Starts from -Integer.MAX_VALUE so the first larger value replaces it; the result is
     * truncated the same way as getMin.
     */
    private int getMax(List<TimeValue> temperatureHistory) {
        float max = -Integer.MAX_VALUE;
        for (TimeValue tv : temperatureHistory) {
            if (tv.value > max) {
                max = tv.value;
            }
        }

        return (int) max;
    }

    /**
     * Float sum divided by the count, then truncated: 300, 310 and 325 sum to 935, and 935 / 3 is
     * about 311.67, returned as 311.
     */
    private int getAvg(List<TimeValue> temperatureHistory) {
        float sum = 0f;
        for (TimeValue tv : temperatureHistory) {
            sum += tv.value;
        }

        return (int) (sum / temperatureHistory.size());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Matches the registration in onResume, so no broadcasts reach the fragment while it is
        // paused.
        mContext.unregisterReceiver(battReceiver);
    }
}
