/*
 * Shows CPU history as average, minimum, maximum and latest usage and frequency, plus a usage
 * graph. With a SEE_ONLY argument it reads HistoryBgActivity.mBgData once. Otherwise it registers
 * as a HistoryBgService listener and reads HistoryBgService.mCpuData. Each sample goes through
 * addVal, which folds it into running figures and the graph. updateLayout then posts a runnable
 * that writes the figures to the views. onUpdate either folds in only the newest sample or, when
 * sleeped is true, resets everything and rebuilds from the whole list.
 */
package com.welnelin.systemmonitor.historybg;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.welnelin.systemmonitor.TimeMonitorView;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.battery.TimeValue;
import com.welnelin.systemmonitor.lib.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuFragmentHistoryBg extends SherlockFragment implements HistoryBgService.HistoryBgListener {
    private boolean mSeeOnly;
    private CpuData cpuData;

    /**
     * Maps each frequency to how many samples reported it; the most common key is what the
     * "average" frequency view shows.
     */
    private Map<Integer, Integer> frequencies;
    /**
     * Running sum of usage, not a mean; it is divided by mDataSize only when displayed.
     */
    private float mUsageAvg;
    private float mUsageMin;
    private float mUsageMax;
    private int mFreqMax;
    private int mFreqMin;

    /**
     * Size of the list at the last read, used as the divisor for average usage.
     */
    private int mDataSize;
    private Handler mHandler;

    private View layout;
    private TimeMonitorView timeMonitorView;
    private TextView tvUsageAvg;
    private TextView tvUsageMin;
    private TextView tvUsageMax;
    private TextView tvUsageLast;
    private TextView tvFreqAvg;
    private TextView tvFreqMin;
    private TextView tvFreqMax;
    private TextView tvFreqLast;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the presence of a SEE_ONLY string is tested; its value is ignored, and a fragment
        // without arguments is live.
        this.mSeeOnly = getArguments() != null && getArguments().getString("SEE_ONLY") != null;
        
        // Registration and removal in onDestroy use the same condition, so a live fragment is
        // always removed from the listener set when destroyed.
        if (!this.mSeeOnly) {
            HistoryBgService.mListenersCpu.add(this);
        }
    }

    @Override
    public void onDestroy() {
        if (!this.mSeeOnly) {
            HistoryBgService.mListenersCpu.remove(this);
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("UseSparseArrays")
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The handler is bound to the thread running onCreateView, so updateLayout's view writes
        // run on that thread.
        this.mHandler = new Handler();
        this.layout = inflater.inflate(R.layout.cpu_fragment_history_layout, null);
        this.timeMonitorView = (TimeMonitorView) this.layout.findViewById(R.id.monitorview);
        this.timeMonitorView.clearValues();

        this.tvUsageAvg = (TextView) this.layout.findViewById(R.id.usageAvg);
        this.tvUsageMin = (TextView) this.layout.findViewById(R.id.usageMin);
        this.tvUsageMax = (TextView) this.layout.findViewById(R.id.usageMax);
        this.tvUsageLast = (TextView) this.layout.findViewById(R.id.usageLast);
        this.tvFreqAvg = (TextView) this.layout.findViewById(R.id.freqAvg);
        this.tvFreqMin = (TextView) this.layout.findViewById(R.id.freqMin);
        this.tvFreqMax = (TextView) this.layout.findViewById(R.id.freqMax);
        this.tvFreqLast = (TextView) this.layout.findViewById(R.id.freqLast);

        // Minimum usage starts at 100 and maximum at 0, the ends of the percentage range, so the
        // first sample replaces both; the frequency minimum starts at Integer.MAX_VALUE for the
        // same reason.
        this.mUsageAvg = 0;
        this.mUsageMin = 100;
        this.mUsageMax = 0;
        this.mFreqMax = 0;
        this.mFreqMin = Integer.MAX_VALUE;
        this.frequencies = new HashMap<Integer, Integer>();

        if (this.mSeeOnly) {
	        updateFromBeginning(HistoryBgActivity.mBgData.cpuData);
        } else {
        	// Holds the live list's monitor while its size, last element and contents are read.
        	synchronized (HistoryBgService.mCpuData) {
	            updateFromBeginning(HistoryBgService.mCpuData);
			}
        }
        return this.layout;
    }

    /**
     * Folds every sample into the figures and takes the newest as the "last" values. An empty list
     * returns early, leaving cpuData unset and skipping updateLayout, so no division by a zero
     * size occurs.
     */
    private void updateFromBeginning(final List<CpuData> array) {
        this.mDataSize = array.size();
        if (this.mDataSize == 0) {
            return;
        }

        this.cpuData = array.get(this.mDataSize - 1);
        for (final CpuData cpuData : array) {
            addVal(cpuData);
        }

        updateLayout();
    }

    @Override
    public void onUpdate(final boolean sleeped) {
        // When sleeped is true, all figures and the graph are cleared first, so the full rebuild
        // does not count samples twice.
        if (sleeped) {
            this.mUsageAvg = 0;
            this.frequencies.clear();
            this.mUsageMin = 100;
            this.mUsageMax = 0;
            this.mFreqMax = 0;
            this.mFreqMin = Integer.MAX_VALUE;
            this.timeMonitorView.clearValues();

            updateFromBeginning(HistoryBgService.mCpuData);
        } else {
            // Folds in only the newest element, so the figures stay right only if exactly one
            // sample was appended since the previous call; mDataSize still takes the full list
            // size as the divisor.
            this.mDataSize = HistoryBgService.mCpuData.size();
            this.cpuData = HistoryBgService.mCpuData.get(this.mDataSize - 1);
            addVal(this.cpuData);

            updateLayout();
        }
    }

    /**
     * Negative usage is clamped to 0 in the sample object itself before it is counted. Only index
     * 0 of each array is read.
     */
    private void addVal(final CpuData cpuData) {
        cpuData.usage[0] = Math.max(0, cpuData.usage[0]);
        this.mUsageAvg += cpuData.usage[0];
        this.mUsageMin = Math.min(this.mUsageMin, cpuData.usage[0]);
        this.mUsageMax = Math.max(this.mUsageMax, cpuData.usage[0]);

        Integer freqTimes = this.frequencies.get(cpuData.frequency[0]);
        if (freqTimes == null) {
            freqTimes = Integer.valueOf(0);
        }
        this.frequencies.put(cpuData.frequency[0], freqTimes.intValue() + 1);
        this.mFreqMin = Math.min(this.mFreqMin, cpuData.frequency[0]);
        this.mFreqMax = Math.max(this.mFreqMax, cpuData.frequency[0]);

        this.timeMonitorView.addValue(new TimeValue(cpuData.timestamp, cpuData.usage[0]));
    }

    private void updateLayout() {
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The post may run after the fragment has left its activity, and in that case no
                // view is written.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                final int freqAvg = getFreqAvg();
                // Any frequency below 1, including the 0 that getFreqAvg returns for an empty map,
                // is shown as "Offline".
                CpuFragmentHistoryBg.this.tvFreqAvg.setText(freqAvg < 1 ? "Offline" : StringUtils.getFrequency(getFreqAvg()));
                CpuFragmentHistoryBg.this.tvFreqMin.setText(CpuFragmentHistoryBg.this.mFreqMin < 1 ? "Offline" : StringUtils.getFrequency(CpuFragmentHistoryBg.this.mFreqMin));
                CpuFragmentHistoryBg.this.tvFreqMax.setText(CpuFragmentHistoryBg.this.mFreqMax < 1 ? "Offline" : StringUtils.getFrequency(CpuFragmentHistoryBg.this.mFreqMax));
                CpuFragmentHistoryBg.this.tvFreqLast.setText(CpuFragmentHistoryBg.this.cpuData.frequency[0] < 1 ? "Offline" : StringUtils.getFrequency(CpuFragmentHistoryBg.this.cpuData.frequency[0]));

                // Example: usages 20, 40 and 60 give a sum of 120 over mDataSize 3, which shows as
                // 40.
                CpuFragmentHistoryBg.this.tvUsageAvg.setText(StringUtils.getPercentage(CpuFragmentHistoryBg.this.mUsageAvg / CpuFragmentHistoryBg.this.mDataSize));
                CpuFragmentHistoryBg.this.tvUsageMax.setText(StringUtils.getPercentage(CpuFragmentHistoryBg.this.mUsageMax));
                CpuFragmentHistoryBg.this.tvUsageMin.setText(StringUtils.getPercentage(CpuFragmentHistoryBg.this.mUsageMin));
                CpuFragmentHistoryBg.this.tvUsageLast.setText(StringUtils.getPercentage(CpuFragmentHistoryBg.this.cpuData.usage[0]));

                CpuFragmentHistoryBg.this.timeMonitorView.invalidate();
            }

            // Returns the most frequent frequency, not a mean: counts {800: 3, 1200: 5} give 1200.
            // Only a strictly larger count replaces the pick, so a tie goes to whichever key the
            // HashMap iterates first.
            private int getFreqAvg() {
                int maxVal = 0;
                int avgFreq = 0;
                for (final int freq : CpuFragmentHistoryBg.this.frequencies.keySet()) {
                    final Integer times = CpuFragmentHistoryBg.this.frequencies.get(freq);
                    if (times.intValue() > maxVal) {
                        maxVal = times.intValue();
                        avgFreq = freq;
                    }
                }
                return avgFreq;
            }
        });
    }
}
