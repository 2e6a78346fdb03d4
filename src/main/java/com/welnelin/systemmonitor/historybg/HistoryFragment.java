/*
 * Shows a memory usage history as a chart plus average, minimum, maximum and latest labels, all
 * built from a list of HistoryEntry samples. When the SEE_ONLY argument is present it draws the
 * samples held by HistoryBgActivity.history once. Otherwise it registers with HistoryBgService in
 * onCreate, draws the service's current list, and appends one sample each time onUpdate is called.
 * Running totals live in fields that are reset in onCreateView. Label updates are posted through a
 * Handler created there.
 */
package com.welnelin.systemmonitor.historybg;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.TimeMonitorView;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryHistoryEntry;
import com.welnelin.systemmonitor.R;

import java.util.List;

public class HistoryFragment extends Fragment implements HistoryBgService.UpdateListener {

    private Handler handler;
    private View rootView;
    private TimeMonitorView monitorView;

    /**
     * True when the SEE_ONLY argument holds any non-null string; in that mode the fragment never
     * registers as a listener.
     */
    private boolean seeOnly;

    private TextView avgText, minText, maxText, lastText;
    /**
     * Sum and extremes cover every sample added since the last onCreateView. Starting at min 100
     * and max 0 means a first sample of 37 sets both min and max to 37.
     */
    private float totalSum;
    private float minValue, maxValue;

    private HistoryEntry lastEntry;
    private int count;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle.
        seeOnly = getArguments().getString("SEE_ONLY") != null;
        if(!seeOnly)
            HistoryBgService.memoryListeners.add(this);
    }

    @Override
    public void onDestroy() {
        // Mirrors the registration in onCreate so the service's listener list does not keep a
        // destroyed fragment.
        if(!seeOnly)
            HistoryBgService.memoryListeners.remove(this);

        super.onDestroy();
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The Handler binds to the thread running onCreateView, so refreshLabels' posts touch the
        // views there whatever thread calls onUpdate.
        handler = new Handler();

        rootView = inflater.inflate(R.layout.ram_fragment_history_layout, null);
        monitorView = (TimeMonitorView) rootView.findViewById(R.id.monitorview);
        monitorView.clearSamples();

        avgText = (TextView) rootView.findViewById(R.id.usageAvg);
        minText = (TextView) rootView.findViewById(R.id.usageMin);
        maxText = (TextView) rootView.findViewById(R.id.usageMax);
        lastText = (TextView) rootView.findViewById(R.id.usageLast);
        // These are reset together with clearSamples above because every sample is re-added below.
        // Without the reset, recreating the view would count old samples twice.
        totalSum = 0;
        minValue = 100;
        maxValue = 0;

        if(seeOnly) {
            showEntries(HistoryBgActivity.history.memorySamples);
        } else {
            // Iterates while holding the list's monitor, so no other code that synchronizes on the
            // same list can change it during the loop.
            synchronized (HistoryBgService.memorySampleList) {
                showEntries(HistoryBgService.memorySampleList);
            }
        }
        return rootView;
    }

    private void showEntries(List<HistoryEntry> list) {
        // count is later the divisor for the average: samples 20, 40 and 60 give totalSum 120,
        // count 3 and an average of 40.
        count = list.size();
        if(count != 0) {
            lastEntry = list.get(count - 1);
            for(HistoryEntry rh : list)
                addEntry(rh);
            refreshLabels();
        }
    }

    @Override
    public final void onUpdate(boolean missedUpdates) {
        // Takes only the last element as the new sample and the whole list size as the count, so
        // each call adds exactly one entry to the totals and the chart.
        count = HistoryBgService.memorySampleList.size();
        lastEntry = HistoryBgService.memorySampleList.get(count - 1);
        addEntry(lastEntry);
        refreshLabels();
    }

    private void addEntry(HistoryEntry rh) {
        totalSum+=rh.usage;
        minValue = Math.min(minValue, rh.usage);
        maxValue = Math.max(maxValue, rh.usage);
        // The chart takes BatteryHistoryEntry objects, so each memory sample is copied into one
        // with the same time and usage.
        monitorView.addSample(new BatteryHistoryEntry(rh.time, rh.usage));
    }

    private void refreshLabels() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the fragment has left its activity; in that case the
                // labels are skipped.
                if (getActivity() != null && !isDetached()) {
                    avgText.setText(FormatUtils.formatPercentPrecise(totalSum / count));
                    maxText.setText(FormatUtils.formatPercentPrecise(maxValue));
                    minText.setText(FormatUtils.formatPercentPrecise(minValue));
                    lastText.setText(FormatUtils.formatPercentPrecise(lastEntry.usage));
                    monitorView.invalidate();
                }
            }
        });
    }

}
