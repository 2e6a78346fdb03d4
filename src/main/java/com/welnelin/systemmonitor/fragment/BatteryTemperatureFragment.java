/*
 * Shows battery temperature: the current reading, the average, maximum and minimum over the stored
 * temperature history, and a history graph. It reuses the battery_fragment layout and its stat
 * slots, turns on Y-axis labels for the graph and shifts the zoom buttons past the label area.
 * updateStats runs on resume and on each BatteryService update broadcast; the receiver is
 * registered in onResume and removed in onPause. When the history preference is off, only the
 * current temperature is shown and the statistics show a dash.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.R;

import java.util.List;

public class BatteryTemperatureFragment extends Fragment {


    private View rootView;

    private BatteryMonitorView batteryHistoryView;

    private Context context;

    private View statsView;

    private TextView utilizationTitleView;
    private TextView speedTitleView;
    private TextView maxTitleView;
    private TextView minTitleView;
    private TextView temperatureView;

    private TextView averageValueView;
    private TextView maxValueView;
    private TextView minValueView;

    /**
     * The four button listeners forward straight to the graph view's zoom and pan methods.
     */
    private View.OnClickListener minusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.zoomOut();
        }
    };

    private View.OnClickListener plusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.zoomIn();
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.panBack();
        }
    };

    private View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            batteryHistoryView.panForward();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        rootView = inflater.inflate(R.layout.battery_fragment, null);

        rootView.findViewById(R.id.minus).setOnClickListener(minusListener);
        rootView.findViewById(R.id.plus).setOnClickListener(plusListener);
        rootView.findViewById(R.id.back).setOnClickListener(backListener);
        rootView.findViewById(R.id.forward).setOnClickListener(forwardListener);

        statsView = rootView.findViewById(R.id.batteryStats);

        batteryHistoryView = (BatteryMonitorView) rootView.findViewById(R.id.batteryHistoryView);
        batteryHistoryView.setTextSize(12);
        // Unlike the level graph, this one shows Y-axis labels and gets a maxValue of 1000;
        // invalidate asks for a redraw with these settings.
        batteryHistoryView.showYAxisLabels = true;
        batteryHistoryView.maxValue = 1000;
        batteryHistoryView.invalidate();

        utilizationTitleView = (TextView) statsView.findViewById(R.id.utilizationTitle);
        speedTitleView = (TextView) statsView.findViewById(R.id.speedTitle);
        // Titles and values pair by slot: the min-speed slot holds the maximum title and value,
        // and the max-speed slot holds the minimum ones.
        maxTitleView = (TextView) statsView.findViewById(R.id.minSpeedTitle);
        minTitleView = (TextView) statsView.findViewById(R.id.maxSpeedTitle);
        temperatureView = (TextView) statsView.findViewById(R.id.usageAvg);
        averageValueView = (TextView) statsView.findViewById(R.id.speedValue);
        maxValueView = (TextView) statsView.findViewById(R.id.minSpeedValue);
        minValueView = (TextView) statsView.findViewById(R.id.maxSpeedValue);

        utilizationTitleView.setText(R.string.battery_temperature);
        speedTitleView.setText(R.string.statistics_average);
        maxTitleView.setText(R.string.max);
        minTitleView.setText(R.string.min);
        temperatureView.setText("");
        averageValueView.setText("");
        maxValueView.setText("");
        minValueView.setText("");

        // Both zoom buttons get a left margin equal to the right edge of the graph's labelBounds.
        // The cast throws ClassCastException unless their parent gives them RelativeLayout params.
        View plus = rootView.findViewById(R.id.plus);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) plus.getLayoutParams();
        lp.leftMargin = batteryHistoryView.labelBounds.right;
        plus.setLayoutParams(lp);

        View minus = rootView.findViewById(R.id.minus);
        lp = (RelativeLayout.LayoutParams) minus.getLayoutParams();
        lp.leftMargin = batteryHistoryView.labelBounds.right;
        minus.setLayoutParams(lp);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(BatteryService.ACTION_BATTERY_INFO_UPDATE);
        context.registerReceiver(receiver, intentFilter);

        // Fills the views at once instead of waiting for the first broadcast.
        updateStats();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            updateStats();
        }
    };

    private void updateStats() {
        // The history preference defaults to true. With it on, the last stored info is read;
        // otherwise live info is read.
        boolean useHistory = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(App.appContext.getString(R.string.battery_history_key), true);

        BatteryInfo batteryInfo;
        if (useHistory) {
            batteryInfo = BatteryService.getLastBatteryInfo(context);
        } else {
            batteryInfo = BatteryService.getBatteryInfo(context);
        }

        if (batteryInfo != null) {
            // The current reading is rounded to the nearest value, whereas the statistics below
            // are cast to int before rounding.
            temperatureView.setText(FormatUtils.formatTemperature(Math.round(batteryInfo.temperature), context));

            if (!useHistory) {
                averageValueView.setText("-");
                maxValueView.setText("-");
                minValueView.setText("-");
            } else {
                // With history on but no temperature list, the statistic slots and the graph keep
                // their earlier values.
                final List<BatteryHistoryEntry> tempList = BatteryService.getTemperatureHistory(context);
                if (tempList != null) {
                    float sum = 0.0F;
                    for (BatteryHistoryEntry entry : tempList) {
                        sum = entry.value + sum;
                    }
                    // The (int) cast truncates before Math.round runs: a sum of 110 over 3 entries
                    // is 36.67, which displays as 36.
                    averageValueView.setText(FormatUtils.formatTemperature(Math.round((int) (sum / tempList.size())), context));

                    // Start values are the int range limits as floats
                    float max = Integer.MIN_VALUE;
                    // Each pass keeps the larger value, so once the list has entries max ends as
                    // the highest one.
                    for (BatteryHistoryEntry entry : tempList) {
                        max = entry.value > max ? entry.value : max;
                    }
                    maxValueView.setText(FormatUtils.formatTemperature(Math.round((int) max), context));

                    float min = Integer.MAX_VALUE;
                    for (BatteryHistoryEntry entry : tempList) {
                        min = entry.value < min ? entry.value : min;
                    }
                    minValueView.setText(FormatUtils.formatTemperature(Math.round((int) min), context));

                    // The same list that gave the statistics goes to the graph, and postInvalidate
                    // schedules its redraw.
                    batteryHistoryView.setValues(tempList);
                    batteryHistoryView.postInvalidate();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        context.unregisterReceiver(receiver);
    }
}
