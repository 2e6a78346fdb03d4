/*
 * Shows the battery level, the predicted moment and time left until full or empty, and the level
 * history graph, refreshing whenever the battery service broadcasts an update. onResume registers
 * the receiver and refreshes once, and onPause unregisters it, so updates arrive only while the
 * fragment is resumed. Each refresh reads battery data from the service, rewrites the stat texts,
 * redraws the graph and reports a colour for the current level to an optional listener. The four
 * buttons only forward zoom and paging to the graph view.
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
import android.widget.TextView;

import com.welnelin.systemmonitor.BatteryMonitorView;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.battery.BatteryInfo;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.battery.TimeValue;
import com.welnelin.systemmonitor.lib.R;

import java.util.List;

public class BatteryFragment extends Fragment {

    /**
     * Optional; after each refresh it receives the colour resource id from getCurrentColor, and it
     * is skipped when null.
     */
    private OnColorChangedListener listener;
    private TextView statTitle0, statTitle1, statTitle2, statTitle3;
    private TextView statVal0, statVal1, statVal2, statVal3;
    private View batteryLayout;
    private View batteryStats;
    private BatteryMonitorView batteryHistoryView;

    private Context mContext;

    /**
     * Last battery percentage read by updateStats; getCurrentColor depends on it, and it stays 0
     * until a read succeeds.
     */
    private float perc;

    public interface OnColorChangedListener {
        public abstract void onColorChanged(int color);
    }

    /**
     * Android re-creates fragments through this no-argument constructor, which leaves listener
     * null until setListener is called again.
     */
    public BatteryFragment() {

    }

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public BatteryFragment(OnColorChangedListener listener) {
        setListener(listener);
    }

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

        statTitle0 = (TextView) batteryStats.findViewById(R.id.utilizationTitle);
        statTitle1 = (TextView) batteryStats.findViewById(R.id.speedTitle);
        statTitle2 = (TextView) batteryStats.findViewById(R.id.minSpeedTitle);
        statTitle3 = (TextView) batteryStats.findViewById(R.id.maxSpeedTitle);

        statVal0 = (TextView) batteryStats.findViewById(R.id.usageAvg);
        statVal1 = (TextView) batteryStats.findViewById(R.id.speedValue);
        statVal2 = (TextView) batteryStats.findViewById(R.id.minSpeedValue);
        statVal3 = (TextView) batteryStats.findViewById(R.id.maxSpeedValue);

        // statTitle3 and all values start empty; statTitle1 and statTitle2 are rewritten once the
        // charging state is known, and statVal3 is not filled anywhere in this class.
        statTitle0.setText(R.string.battery_percentage);
        statTitle1.setText("Complete at");
        statTitle2.setText(R.string.battery_time_to_empty);
        statTitle3.setText("");

        statVal0.setText("");
        statVal1.setText("");
        statVal2.setText("");
        statVal3.setText("");

        return batteryLayout;
    }

    /**
     * Maps the percentage to one of four colour resource ids by quarter, for example 40 falls
     * below 50 and gives batteryQ2Line, while exactly 75 gives batteryQ4Line.
     */
    public int getCurrentColor() {
        return (perc < 25 ? R.color.batteryQ1Line : perc < 50 ? R.color.batteryQ2Line
                : perc < 75 ? R.color.batteryQ3Line : R.color.batteryQ4Line);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter battIntent = new IntentFilter("com.welnelin.systemmonitor.battery.ACTION_BATTERY_INFO_UPDATE");

        mContext.registerReceiver(battReceiver, battIntent);

        // Refreshes immediately, because the receiver only fires on the next broadcast.
        updateStats();

        if (listener != null) {
            listener.onColorChanged(getCurrentColor());
        }
    }

    private BroadcastReceiver battReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            updateStats();

            if (listener != null) {
                listener.onColorChanged(getCurrentColor());
            }
        }
    };

    private void updateStats() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);

        // History defaults to on; when on, data comes from the values the service keeps, otherwise
        // from the sticky battery information.
        boolean historyActive = pref.getBoolean(getString(R.string.battery_history_key), true);

        BatteryInfo bi = null;

        if (historyActive) {
            // Read the values kept by the battery service
            bi = BatteryService.getCurrentBatteryInfo(mContext);
        } else {
            bi = BatteryService.getCurrentBatteryInfoSticky(mContext);
        }

        // With no battery data, the previous texts, the stored percentage and the graph stay as
        // they were.
        if (bi == null) {
            return;
        }

        perc = bi.percentage;
        final boolean isCharging = bi.isCharging;

        statVal0.setText(StringUtils.getPercentage(perc));

        statTitle1.setText(getString(isCharging ? R.string.battery_charged_at
                : R.string.battery_empty_at));

        statTitle2.setText(getString(isCharging ? R.string.battery_charged_in
                : R.string.battery_empty_in));

        // Without history there is no prediction, so both time fields show a dash and the graph is
        // not touched.
        if (!historyActive) {
            statVal1.setText("-");
            statVal2.setText("-");
            return;
        }

        List<TimeValue> predictionArray = BatteryService.getPredictionArray(mContext);

        // A missing or empty prediction leaves the time fields and graph as they were.
        if ((predictionArray == null) || (predictionArray.size() == 0)) {
            return;
        }

        Long time = null;

        // Already empty while discharging, or full while charging, means zero time left; otherwise
        // the time left is the last predicted point's timestamp minus now, e.g. a last point
        // 5,400,000 ms ahead gives 1 h 30 min.
        if ((!isCharging && perc == 0) || (isCharging && perc == 100)) {
            time = 0L;
        } else {
            time = predictionArray.get(predictionArray.size() - 1).timestamp
                    - System.currentTimeMillis();
        }

        // Turns the remaining time back into an absolute moment for the time-of-day and weekday
        // text; with time 0 this is the current moment.
        long then = time + System.currentTimeMillis();

        statVal1.setText(StringUtils.getTime(then, mContext) + ", "
                + StringUtils.getDayOfWeek(then, mContext));
        statVal2.setText(StringUtils.getTimeInHMS(time, mContext));

        final List<TimeValue> history = BatteryService.getBatteryHistory(mContext);

        // Prediction and history are both handed to the graph before it is drawn, and the graph is
        // only redrawn when a history exists.
        if (history != null) {
            if (predictionArray != null) {
                batteryHistoryView.setPredictionArray(predictionArray);
            }
            batteryHistoryView.setValues(history);
            batteryHistoryView.draw();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each registration is removed exactly once.
        mContext.unregisterReceiver(battReceiver);
    }
}
