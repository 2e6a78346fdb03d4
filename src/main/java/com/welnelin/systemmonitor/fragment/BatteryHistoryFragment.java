/*
 * Shows the battery charge level, its history graph and a predicted time to full or empty,
 * refreshing from BatteryService broadcasts while the fragment is resumed. onCreateView binds the
 * shared battery_fragment layout and reuses its statistic slots with battery titles. onResume
 * registers the receiver and refreshes at once, and onPause unregisters it, so the two calls must
 * stay paired. Each refresh stores batteryLevel, which getLineResId maps to a colour, and then
 * passes that colour to the optional listener.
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
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.R;

import java.util.List;

public class BatteryHistoryFragment extends Fragment {

    /**
     * Callback for the host of the fragment; after each refresh it receives a colour resource id
     * from getLineResId.
     */
    public interface OnLineChangeListener {
        void onLineChanged(int resId);
    }

    private View rootView;

    private BatteryMonitorView historyView;

    private Context context;

    private View statsView;
    private TextView percentageView;
    private TextView completeAtView;
    private TextView timeToEmptyView;
    private TextView maxSpeedTitleView;
    private TextView usageAvgView;
    private TextView speedValueView;
    private TextView minSpeedValueView;
    private TextView maxSpeedValueView;

    /**
     * Last level read in refreshBatteryInfo. It stays 0 until the first refresh with non-null
     * info, so getLineResId returns the lowest band until then.
     */
    private float batteryLevel;

    /**
     * Public and optional: the host sets it, and it is null-checked before each call.
     */
    public OnLineChangeListener listener;

    /**
     * The four button listeners forward straight to the graph view's zoom and pan methods and keep
     * no state here.
     */
    private View.OnClickListener minusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            historyView.zoomOut();
        }
    };

    private View.OnClickListener plusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            historyView.zoomIn();
        }
    };

    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            historyView.panBack();
        }
    };

    private View.OnClickListener forwardListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            historyView.panForward();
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

        historyView = (BatteryMonitorView) rootView.findViewById(R.id.batteryHistoryView);
        historyView.setTextSize(12);

        // The layout's speed-named ids are reused. The utilization title holds the percentage
        // heading, the speed title the completion heading, the min-speed title the time-left
        // heading, and usageAvg the level value.
        percentageView = (TextView) statsView.findViewById(R.id.utilizationTitle);
        completeAtView = (TextView) statsView.findViewById(R.id.speedTitle);
        timeToEmptyView = (TextView) statsView.findViewById(R.id.minSpeedTitle);
        maxSpeedTitleView = (TextView) statsView.findViewById(R.id.maxSpeedTitle);
        usageAvgView = (TextView) statsView.findViewById(R.id.usageAvg);
        speedValueView = (TextView) statsView.findViewById(R.id.speedValue);
        minSpeedValueView = (TextView) statsView.findViewById(R.id.minSpeedValue);
        maxSpeedValueView = (TextView) statsView.findViewById(R.id.maxSpeedValue);

        // The value slots are blanked here and filled by refreshBatteryInfo; in this fragment
        // maxSpeedTitle and maxSpeedValue stay empty.
        percentageView.setText(R.string.battery_percentage);
        completeAtView.setText("Complete at");
        timeToEmptyView.setText(R.string.battery_time_to_empty);
        maxSpeedTitleView.setText("");
        usageAvgView.setText("");
        speedValueView.setText("");
        minSpeedValueView.setText("");
        maxSpeedValueView.setText("");

        return rootView;
    }

    /**
     * Splits the level into four quarter bands whose lower bounds are inclusive: 24.9 gives
     * batteryQ1Line, 25 gives batteryQ2Line, 74.9 gives batteryQ3Line, and 75 or more gives
     * batteryQ4Line.
     */
    public int getLineResId() {
        int resId;

        if (batteryLevel < 25) {
            resId = R.color.batteryQ1Line;
        } else if (batteryLevel < 50) {
            resId = R.color.batteryQ2Line;
        } else if (batteryLevel < 75) {
            resId = R.color.batteryQ3Line;
        } else {
            resId = R.color.batteryQ4Line;
        }

        return resId;
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter(BatteryService.ACTION_BATTERY_INFO_UPDATE);
        // Registered here and removed in onPause, so updates reach the views only while the
        // fragment is visible.
        context.registerReceiver(batteryInfoReceiver, intentFilter);

        refreshBatteryInfo();

        if (listener != null) {
            listener.onLineChanged(getLineResId());
        }
    }

    /**
     * Each battery update refreshes the views and then reports the line colour, which may have
     * changed; synchronized serializes calls on this receiver object.
     */
    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            refreshBatteryInfo();

            if (listener != null) {
                listener.onLineChanged(getLineResId());
            }
        }
    };

    private void refreshBatteryInfo() {
        // The preference defaults to true, so history is used unless it is turned off. With
        // history, the last stored info is read; without it, live info is read and the prediction
        // and graph steps are skipped.
        boolean useHistory = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(App.appContext.getString(R.string.battery_history_key), true);

        BatteryInfo batteryInfo;
        if (useHistory) {
            batteryInfo = BatteryService.getLastBatteryInfo(context);
        } else {
            batteryInfo = BatteryService.getBatteryInfo(context);
        }

        // With null info nothing changes, so the earlier values stay on screen.
        if (batteryInfo != null) {
            batteryLevel = batteryInfo.level;
            boolean charging = batteryInfo.charging;
            usageAvgView.setText(FormatUtils.formatPercentPrecise(batteryLevel));
            completeAtView.setText(App.appContext.getString(charging ? R.string.battery_charged_at : R.string.battery_empty_at));
            timeToEmptyView.setText(App.appContext.getString(charging ? R.string.battery_charged_in : R.string.battery_empty_in));

            // Without history there is no prediction, so both time slots show a dash.
            if (!useHistory) {
                speedValueView.setText("-");
                minSpeedValueView.setText("-");
            } else {
                List<BatteryHistoryEntry> predictions = BatteryService.getPrediction(context);

                // A missing or empty prediction list returns early and leaves the time slots and
                // the graph as they were.
                if (predictions == null || predictions.size() == 0)
                    return;

                long timeLeft;
                // A battery already at its end point (discharging at 0 or charging at 100) counts
                // as done now. Otherwise the time left is measured up to the time of the last
                // prediction entry.
                if ((!charging && batteryLevel == 0) || (charging && batteryLevel == 100))
                    timeLeft = 0;
                else
                    timeLeft = predictions.get(predictions.size() - 1).time - System.currentTimeMillis();

                // This gives back the last prediction's time, or now when forced to 0. For
                // example, an entry 2 h ahead gives timeLeft = 7,200,000 ms and a completion
                // time equal to that entry's time.
                long timeComplete = System.currentTimeMillis() + timeLeft;

                // The completion slot gets the clock time and date, and the next slot gets the
                // remaining duration.
                speedValueView.setText(FormatUtils.formatTime(timeComplete, context) + ", " + FormatUtils.formatDate(timeComplete));
                minSpeedValueView.setText(FormatUtils.formatDuration(timeLeft));

                // The graph is updated only when level history exists. Predictions are passed in
                // before the values, and postInvalidate schedules a redraw from any thread.
                List<BatteryHistoryEntry> entries = BatteryService.getLevelHistory(context);
                if (entries != null) {
                    if (predictions != null) {
                        historyView.setPredictionArray(predictions);
                    }
                    historyView.setValues(entries);
                    historyView.postInvalidate();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        context.unregisterReceiver(batteryInfoReceiver);
    }
}
