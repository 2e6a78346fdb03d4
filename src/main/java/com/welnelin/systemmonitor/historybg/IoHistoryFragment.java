/*
 * Shows disk I/O history: a graph of usage over time, with average, minimum, maximum and last
 * values for usage and for per-second read and write rates, plus the total bytes read, written and
 * both. onCreateView resets every accumulator and replays either the fixed history in
 * HistoryBgActivity or the service's disk sample list. In live mode, onUpdate either replays the
 * whole list or adds only its newest sample. addSample turns each sample's byte counts into rates
 * before folding them in, and updateViews posts the text refresh to the handler.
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

public class IoHistoryFragment extends Fragment implements HistoryBgService.UpdateListener {

	private View rootView;
	private TimeMonitorView monitorView;
	private TextView usageAvgView, usageMinView, usageMaxView, usageLastView;
	private TextView readAvgView, readMaxView, readMinView, readLastView;
	private TextView writeAvgView, writeMaxView, writeMinView, writeLastView;
	private TextView totalReadView, totalWriteView, totalTotalView;

	/**
	 * Set from the SEE_ONLY argument; when true, the fixed history is shown and no listener is
	 * registered.
	 */
	private boolean seeOnly;

	private float usageSum;
	private float usageMax;
	private float usageMin;

	/**
	 * Sum of per-second read rates, not of raw bytes; divided by sampleCount to give the average
	 * rate.
	 */
	private long readSum;
	private long readMin;
	private long readMax;

	private long writeSum;
	private long writeMin;
	private long writeMax;
	/**
	 * Raw byte totals over all samples, independent of interval length.
	 */
	private long totalRead;
	private long totalWrite;
	private long totalTotal;

	private int sampleCount;
	private IoSample lastSample;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any non-null SEE_ONLY string selects the fixed history.
		seeOnly = getArguments().getString("SEE_ONLY") != null;
		if (!seeOnly) {
			// Removed again in onDestroy, so the service can call onUpdate whenever the fragment
			// exists.
			HistoryBgService.diskListeners.add(this);
		}
	}

	@Override
	public void onDestroy() {
		if (!seeOnly) {
			HistoryBgService.diskListeners.remove(this);
		}
		super.onDestroy();
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		handler = new Handler();
		rootView = inflater.inflate(R.layout.io_fragment_history_layout, null);

		monitorView = (TimeMonitorView) rootView.findViewById(R.id.monitorview);
		monitorView.clearSamples();

		usageAvgView = (TextView) rootView.findViewById(R.id.usageAvg);
		usageMinView = (TextView) rootView.findViewById(R.id.usageMin);
		usageMaxView = (TextView) rootView.findViewById(R.id.usageMax);
		usageLastView = (TextView) rootView.findViewById(R.id.usageLast);
		readAvgView = (TextView) rootView.findViewById(R.id.readAvg);
		readMaxView = (TextView) rootView.findViewById(R.id.readMax);
		readMinView = (TextView) rootView.findViewById(R.id.readMin);
		readLastView = (TextView) rootView.findViewById(R.id.readLast);
		writeAvgView = (TextView) rootView.findViewById(R.id.writeAvg);
		writeMaxView = (TextView) rootView.findViewById(R.id.writeMax);
		writeMinView = (TextView) rootView.findViewById(R.id.writeMin);
		writeLastView = (TextView) rootView.findViewById(R.id.writeLast);

		totalReadView = (TextView) rootView.findViewById(R.id.totalRead);
		totalWriteView = (TextView) rootView.findViewById(R.id.totalWrite);
		totalTotalView = (TextView) rootView.findViewById(R.id.totalTotal);

		usageSum = 0;
		// Usage minimum starts at 100 and maximum at 0, so the first usage value sets both.
		usageMin = 100;
		usageMax = 0;

		readSum = 0;
		// Long.MAX_VALUE lets the first computed rate become the minimum.
		readMin = Long.MAX_VALUE;
		readMax = 0;

		writeSum = 0;
		writeMin = Long.MAX_VALUE;
		writeMax = 0;

		totalRead = 0;
		totalWrite = 0;
		totalTotal = 0;

		if (seeOnly) {
			loadSamples(HistoryBgActivity.history.diskSamples);
		} else {
			// Replays while holding the list's monitor, so it does not run alongside other code
			// synchronized on the same list.
			synchronized (HistoryBgService.diskSampleList) {
				loadSamples(HistoryBgService.diskSampleList);
			}
		}

		return rootView;
	}

    /**
     * Expects the accumulators to be reset first. It records the count and last sample, folds in
     * each sample, then posts one refresh; an empty list changes no text.
     */
    private void loadSamples(List<IoSample> samples) {
        sampleCount = samples.size();

        if (sampleCount != 0) {
            lastSample = samples.get(sampleCount - 1);

            for (IoSample sample : samples) {
                addSample(sample);
            }

            updateViews();
        }
    }

	@Override
	public final void onUpdate(boolean missedUpdates) {
		// Missed updates reset every accumulator and replay the whole list; otherwise only the newest
		// sample is added.
		if (missedUpdates) {
			usageSum = 0;
			usageMin = 100;
			usageMax = 0;

			readSum = 0;
			readMin = Long.MAX_VALUE;
			readMax = 0;

			writeSum = 0;
			writeMin = Long.MAX_VALUE;
			writeMax = 0;

			totalRead = 0;
			totalWrite = 0;
			totalTotal = 0;

			monitorView.clearSamples();

			loadSamples(HistoryBgService.diskSampleList);
		} else {
			// Only the newest element is folded in, while sampleCount is the full list size, so
			// each call stands for exactly one new sample.
			sampleCount = HistoryBgService.diskSampleList.size();

			lastSample = HistoryBgService.diskSampleList.get(sampleCount - 1);
			addSample(lastSample);
			updateViews();
		}
	}

	private void addSample(IoSample sample) {
		// usage goes unchanged into the usage statistics and the graph.
		usageSum += sample.usage;
		usageMin = Math.min(usageMin, sample.usage);
		usageMax = Math.max(usageMax, sample.usage);

		monitorView.addSample(new BatteryHistoryEntry(sample.timestamp, sample.usage));

		// Scales the amount of one sampling interval to a per-second rate
		double factor = 1000. / sample.intervalMillis;
		// 4096 bytes over a 2000 ms interval gives a factor of 0.5 and a read rate of 2048 bytes
		// per second; the cast drops any fraction.
		long readRate = (long)(sample.readBytes * factor);

		readSum += readRate;
		readMin = Math.min(readMin, readRate);
		readMax = Math.max(readMax, readRate);

		long writeRate = (long)(sample.writeBytes * factor);

		writeSum += writeRate;
		writeMin = Math.min(writeMin, writeRate);
		writeMax = Math.max(writeMax, writeRate);

		// Totals add raw bytes, so they give the amount moved whatever the interval.
		totalRead += sample.readBytes;
		totalWrite += sample.writeBytes;
		totalTotal += sample.readBytes + sample.writeBytes;
	}

	private void updateViews() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null || isDetached()) {
					return;
				}
				// The average is the running sum over sampleCount: usages of 10, 30 and 50 give 90
				// / 3 = 30.
				usageAvgView.setText(FormatUtils.formatPercentPrecise(usageSum
						/ sampleCount));
				usageMaxView.setText(FormatUtils.formatPercentPrecise(usageMax));
				usageMinView.setText(FormatUtils.formatPercentPrecise(usageMin));
				usageLastView.setText(FormatUtils
						.formatPercentPrecise(lastSample.usage));

				// Average, minimum and maximum are already per-second rates, so they use a 1000 ms
				// interval. The last value is formatted from its raw bytes and its own interval.
				readAvgView.setText(FormatUtils.formatSpeed(readSum
						/ sampleCount, 1000));
				readMinView.setText(FormatUtils.formatSpeed(readMin, 1000));
				readMaxView.setText(FormatUtils.formatSpeed(readMax, 1000));
				readLastView.setText(FormatUtils.formatSpeed(lastSample.readBytes, lastSample.intervalMillis));

				writeAvgView.setText(FormatUtils.formatSpeed(writeSum
						/ sampleCount, 1000));
				writeMaxView.setText(FormatUtils.formatSpeed(writeMax, 1000));
				writeMinView.setText(FormatUtils.formatSpeed(writeMin, 1000));
				writeLastView.setText(FormatUtils.formatSpeed(lastSample.writeBytes, lastSample.intervalMillis));

				// Totals are byte amounts, so they are formatted as sizes rather than speeds.
				totalReadView.setText(FormatUtils.formatSize(totalRead));
				totalWriteView.setText(FormatUtils.formatSize(totalWrite));
				totalTotalView.setText(FormatUtils.formatSize(totalTotal));

				// Redraws the graph after addSample has added its points.
				monitorView.invalidate();
			}
		});
	}
}
