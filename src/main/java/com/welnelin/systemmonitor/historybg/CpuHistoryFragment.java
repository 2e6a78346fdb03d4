/*
 * Shows a CPU history: a graph of load over time, plus average, minimum, maximum and last values
 * for load and for the value in cpuUser[0], which is shown as a frequency. onCreateView resets the
 * running values and replays either the fixed history in HistoryBgActivity (when a SEE_ONLY
 * argument is present) or the service's live sample list. In live mode the fragment is registered
 * as a listener, so onUpdate can add new samples. addSample folds one sample into the accumulators
 * and the graph, and updateViews posts the text refresh to the handler that onCreateView creates.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CpuHistoryFragment extends Fragment implements HistoryBgService.UpdateListener {

	private View rootView;
	private TimeMonitorView monitorView;
	private TextView usageAvgView, usageMinView, usageMaxView, usageLastView;
	private TextView freqAvgView, freqMinView, freqMaxView, freqLastView;

	/**
	 * True when a SEE_ONLY argument was given; the fragment then shows a fixed history and never
	 * registers with the service.
	 */
	private boolean seeOnly;

	/**
	 * Running total of clamped cpuLoad[0] values, divided by sampleCount to get the average.
	 */
	private float usageSum;
	private float usageMax;
	private float usageMin;

	private int freqMax;
	private int freqMin;

	private int sampleCount;
	private CpuSample lastSample;

	private Handler handler;

	/**
	 * Occurrence count per cpuUser[0] value, filled by addSample and read by findMostFrequent.
	 */
	private Map<Integer, Integer> freqCounts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any non-null SEE_ONLY string selects the fixed history, and missing arguments mean live
		// mode.
		String seeOnlyString = getArguments() == null ? null : getArguments().getString("SEE_ONLY");
		seeOnly = seeOnlyString != null;
		if (!seeOnly) {
			// Stays registered until onDestroy, so onUpdate can be called whenever the fragment
			// exists.
			HistoryBgService.cpuListeners.add(this);
		}
	}

	@Override
	public void onDestroy() {
		if (!seeOnly) {
			HistoryBgService.cpuListeners.remove(this);
		}
		super.onDestroy();
	}

	@SuppressLint("UseSparseArrays")
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		handler = new Handler();
		rootView = inflater.inflate(R.layout.cpu_fragment_history_layout, null);

		monitorView = (TimeMonitorView) rootView.findViewById(R.id.monitorview);
		// Emptied because loadSamples below replays every sample into the graph.
		monitorView.clearSamples();

		usageAvgView = (TextView) rootView.findViewById(R.id.usageAvg);
		usageMinView = (TextView) rootView.findViewById(R.id.usageMin);
		usageMaxView = (TextView) rootView.findViewById(R.id.usageMax);
		usageLastView = (TextView) rootView.findViewById(R.id.usageLast);
		freqAvgView = (TextView) rootView.findViewById(R.id.freqAvg);
		freqMinView = (TextView) rootView.findViewById(R.id.freqMin);
		freqMaxView = (TextView) rootView.findViewById(R.id.freqMax);
		freqLastView = (TextView) rootView.findViewById(R.id.freqLast);

		usageSum = 0;
		// These start values let the first sample set both extremes: a load of 37 gives min(100,
		// 37) = 37 and max(0, 37) = 37.
		usageMin = 100;
		usageMax = 0;

		freqMax = 0;
		// Starting at Integer.MAX_VALUE makes the first frequency become the minimum.
		freqMin = Integer.MAX_VALUE;

		freqCounts = new HashMap<Integer, Integer>();

		if (seeOnly) {
			loadSamples(HistoryBgActivity.history.samples);
		} else {
			// Replays while holding the list's monitor, so it does not run alongside other code
			// synchronized on the same list.
			synchronized (HistoryBgService.cpuSamples) {
				loadSamples(HistoryBgService.cpuSamples);
			}
		}

		return rootView;
	}

    /**
     * Expects the accumulators to be reset already. It sets sampleCount and lastSample from the
     * list, folds every sample in, then posts one refresh; an empty list leaves the views
     * untouched.
     */
    private void loadSamples(List<CpuSample> samples) {
        sampleCount = samples.size();

        if (sampleCount != 0) {
            lastSample = samples.get(sampleCount - 1);

            for (CpuSample sample : samples) {
                addSample(sample);
            }

            updateViews();
        }
    }

	@Override
	public final void onUpdate(boolean missedUpdates) {
		// Missed updates reset every accumulator and replay the whole service list; otherwise only the
		// newest sample is added to the running values.
		if (missedUpdates) {
			usageSum = 0;
			freqCounts.clear();
			usageMin = 100;
			usageMax = 0;

			freqMax = 0;
			freqMin = Integer.MAX_VALUE;

			monitorView.clearSamples();

			loadSamples(HistoryBgService.cpuSamples);
		} else {
			// Only the list's last element is added, while sampleCount comes from the full list
			// size, so each call stands for exactly one new sample.
			sampleCount = HistoryBgService.cpuSamples.size();

			lastSample = HistoryBgService.cpuSamples.get(sampleCount
					- 1);
			addSample(lastSample);
			updateViews();
		}
	}

	private void addSample(CpuSample sample) {
        // The clamp writes back into the sample itself, so the sums, the graph and the last-value
        // display all see it: -5 becomes 0.
        sample.cpuLoad[0] = Math.max(0, sample.cpuLoad[0]);
        usageSum += sample.cpuLoad[0];
        usageMin = Math.min(usageMin, sample.cpuLoad[0]);
        usageMax = Math.max(usageMax, sample.cpuLoad[0]);

        // Count how often each frequency occurs; the most frequent one is shown as average
        Integer freqCount = freqCounts.get(sample.cpuUser[0]);
        if (freqCount == null) {
            freqCount = 0;
        }
        freqCount += 1;
        freqCounts.put(sample.cpuUser[0], freqCount);

        freqMin = Math.min(freqMin, sample.cpuUser[0]);
        freqMax = Math.max(freqMax, sample.cpuUser[0]);

        monitorView.addSample(new BatteryHistoryEntry(sample.timestamp, sample.cpuLoad[0]));
	}

	private void updateViews() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null || isDetached()) {
					return;
				}
				int mostFrequent = findMostFrequent();
				// Zero or negative frequencies are shown as Offline: if most samples held 0, the
				// most frequent key is 0 and the average slot reads Offline.
				freqAvgView.setText(mostFrequent <= 0 ? "Offline" : FormatUtils.formatFrequency(findMostFrequent()));
				freqMinView.setText(freqMin <= 0 ? "Offline" : FormatUtils.formatFrequency(freqMin));
				freqMaxView.setText(freqMax <= 0 ? "Offline" : FormatUtils.formatFrequency(freqMax));
				freqLastView.setText(lastSample.cpuUser[0] <= 0 ? "Offline" : FormatUtils.formatFrequency(lastSample.cpuUser[0]));

				// Loads of 20, 40 and 60 give 120 / 3 = 40.
				usageAvgView.setText(FormatUtils.formatPercentPrecise(usageSum / sampleCount));
				usageMaxView.setText(FormatUtils.formatPercentPrecise(usageMax));
				usageMinView.setText(FormatUtils.formatPercentPrecise(usageMin));
				usageLastView.setText(FormatUtils.formatPercentPrecise(lastSample.cpuLoad[0]));

				monitorView.invalidate();
			}

			// Returns the key with the highest count. On a tie the first key met in HashMap order
			// wins, and an empty map gives 0.
			private int findMostFrequent() {
				int maxKey = 0;
				int maxValue = 0;

				for (Integer key : freqCounts.keySet()) {
					Integer value = freqCounts.get(key);

					if (value > maxValue) {
						maxValue = value;
						maxKey = key;
					}
				}

				return maxKey;
			}
		});
	}
}
