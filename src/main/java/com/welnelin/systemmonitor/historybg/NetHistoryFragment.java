/*
 * Shows network history for Wi-Fi and mobile data: one graph per link of the combined
 * receive-plus-send rate, and for each direction the average and maximum per-second rate, the last
 * rate and the total bytes. onCreateView resets all accumulators and replays either the fixed
 * history in HistoryBgActivity or the service's network sample list. In live mode the fragment is
 * a registered listener, so onUpdate can replay the list after missed updates or add just the
 * newest sample. addSample turns each sample into per-second rates and updates sums, maxima,
 * totals and the graph scale. updateViews then posts the text refresh to the handler created in
 * onCreateView.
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

public class NetHistoryFragment extends Fragment implements HistoryBgService.UpdateListener {

	private View rootView;
	private TimeMonitorView wifiMonitorView, mobileMonitorView;
	private TextView wifiRecvAvgView, wifiRecvMaxView, wifiRecvLastView,
			wifiRecvTotalView;
	private TextView wifiSendAvgView, wifiSendMaxView, wifiSendLastView,
			wifiSendTotalView;
	private TextView mobileRecvAvgView, mobileRecvMaxView, mobileRecvLastView,
			mobileRecvTotalView;
	private TextView mobileSendAvgView, mobileSendMaxView, mobileSendLastView,
			mobileSendTotalView;

	/**
	 * Set from the SEE_ONLY argument; when true, the fixed history is shown and no listener is
	 * registered.
	 */
	private boolean seeOnly;

	/**
	 * Sum and Max fields hold per-second rates; Total fields hold raw bytes summed over samples.
	 */
	private long wifiRecvSum;
	private long wifiRecvMax;
	private long wifiRecvTotal;
	private long wifiSendSum;
	private long wifiSendMax;
	private long wifiSendTotal;

	/**
	 * Mobile counterparts of the Wi-Fi accumulators, kept the same way from the mobile byte
	 * counts.
	 */
	private long mobileRecvSum;
	private long mobileRecvMax;
	private long mobileRecvTotal;
	private long mobileSendSum;
	private long mobileSendMax;
	private long mobileSendTotal;

	/**
	 * Number of samples behind the sums, and the divisor for every average.
	 */
	private int sampleCount;
	private NetSample lastSample;

	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Any non-null SEE_ONLY string selects the fixed history.
		seeOnly = getArguments().getString("SEE_ONLY") != null;
		if (!seeOnly) {
			// Removed again in onDestroy, so onUpdate can be called whenever the fragment exists.
			HistoryBgService.networkListeners.add(this);
		}
	}

	@Override
	public void onDestroy() {
		if (!seeOnly) {
			HistoryBgService.networkListeners.remove(this);
		}
		super.onDestroy();
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Posted refreshes run on the thread that created this handler.
		handler = new Handler();
		rootView = inflater.inflate(R.layout.net_fragment_history_layout, null);

		wifiMonitorView = (TimeMonitorView) rootView
				.findViewById(R.id.monitorviewWifi);
		wifiMonitorView.clearSamples();
		// The graph ceiling starts at 100 and only grows as addSample meets larger combined rates,
		// so a quiet history is still drawn against a scale of at least 100.
		wifiMonitorView.maxValue = 100;

		mobileMonitorView = (TimeMonitorView) rootView
				.findViewById(R.id.monitorviewMobile);
		mobileMonitorView.clearSamples();
		mobileMonitorView.maxValue = 100;

		wifiRecvAvgView = (TextView) rootView.findViewById(R.id.wifiRecvAvg);
		wifiRecvMaxView = (TextView) rootView.findViewById(R.id.wifiRecvMax);
		wifiRecvLastView = (TextView) rootView.findViewById(R.id.wifiRecvLast);
		wifiRecvTotalView = (TextView) rootView
				.findViewById(R.id.wifiRecvTotal);
		wifiSendAvgView = (TextView) rootView.findViewById(R.id.wifiSendAvg);
		wifiSendMaxView = (TextView) rootView.findViewById(R.id.wifiSendMax);
		wifiSendLastView = (TextView) rootView.findViewById(R.id.wifiSendLast);
		wifiSendTotalView = (TextView) rootView
				.findViewById(R.id.wifiSendTotal);
		mobileRecvAvgView = (TextView) rootView.findViewById(R.id.mobileRecvAvg);
		mobileRecvMaxView = (TextView) rootView.findViewById(R.id.mobileRecvMax);
		mobileRecvLastView = (TextView) rootView
				.findViewById(R.id.mobileRecvLast);
		mobileRecvTotalView = (TextView) rootView
				.findViewById(R.id.mobileRecvTotal);
		mobileSendAvgView = (TextView) rootView.findViewById(R.id.mobileSendAvg);
		mobileSendMaxView = (TextView) rootView.findViewById(R.id.mobileSendMax);
		mobileSendLastView = (TextView) rootView
				.findViewById(R.id.mobileSendLast);
		mobileSendTotalView = (TextView) rootView
				.findViewById(R.id.mobileSendTotal);

		// All sums, maxima and totals start at zero because loadSamples below adds every sample
		// again.
		wifiRecvSum = 0;
		wifiRecvMax = 0;
		wifiRecvTotal = 0;
		wifiSendSum = 0;
		wifiSendMax = 0;
		wifiSendTotal = 0;

		mobileRecvSum = 0;
		mobileRecvMax = 0;
		mobileRecvTotal = 0;
		mobileSendSum = 0;
		mobileSendMax = 0;
		mobileSendTotal = 0;

		if (seeOnly) {
			loadSamples(HistoryBgActivity.history.networkSamples);
		} else {
			// Replays while holding the list's monitor, so it does not run alongside other code
			// synchronized on the same list.
			synchronized (HistoryBgService.networkSampleList) {
                loadSamples(HistoryBgService.networkSampleList);
            }
		}

		return rootView;
	}

    /**
     * Expects the accumulators to be reset first. It records the count and last sample, folds in
     * each sample, then posts one refresh; an empty list changes no text.
     */
    private void loadSamples(List<NetSample> samples) {
        sampleCount = samples.size();

        if (sampleCount != 0) {
            lastSample = samples.get(sampleCount - 1);

            for (NetSample sample : samples) {
                addSample(sample);
            }

            updateViews();
        }
    }


	@Override
    public final void onUpdate(boolean missedUpdates) {
		// Missed updates reset every accumulator and both graphs, then replay the whole list; otherwise
		// only the newest sample is added.
		if (missedUpdates) {
			// A missed update starts every accumulator over before the full list is replayed.
			wifiRecvSum = 0;
			wifiRecvMax = 0;
			wifiRecvTotal = 0;
			wifiSendSum = 0;
			wifiSendMax = 0;
			wifiSendTotal = 0;

			mobileRecvSum = 0;
			mobileRecvMax = 0;
			mobileRecvTotal = 0;
			mobileSendSum = 0;
			mobileSendMax = 0;
			mobileSendTotal = 0;

			// Both graphs are emptied so the replay does not draw points twice.
			wifiMonitorView.clearSamples();
			mobileMonitorView.clearSamples();

			loadSamples(HistoryBgService.networkSampleList);
		} else {
			// Only the newest element is added, while sampleCount is the full list size, so each
			// call stands for exactly one new sample.
			sampleCount = HistoryBgService.networkSampleList.size();

			lastSample = HistoryBgService.networkSampleList.get(sampleCount
					- 1);
			addSample(lastSample);
			updateViews();
		}
	}

	private void addSample(NetSample sample) {

		// Scales the amount of one sampling interval to a per-second rate
		double factor = 1000. / sample.intervalMillis;
		// 3000 bytes received over a 1500 ms interval gives a factor of about 0.667 and a rate of
		// 2000 bytes per second; the cast drops any fraction.
		long newWifiRecv = (long)(sample.wifiRecv * factor);
		wifiRecvSum += newWifiRecv;
		wifiRecvMax = Math.max(wifiRecvMax, newWifiRecv);
		// Totals add raw bytes, so they give the amount moved whatever the interval.
		wifiRecvTotal += sample.wifiRecv;
		long newWifiSend = (long)(sample.wifiSend * factor);
		wifiSendSum += newWifiSend;
		wifiSendMax = Math.max(wifiSendMax, newWifiSend);
		wifiSendTotal += sample.wifiSend;

		long newMobileRecv = (long)(sample.mobileRecv * factor);
		mobileRecvSum += newMobileRecv;
		mobileRecvMax = Math.max(mobileRecvMax, newMobileRecv);
		mobileRecvTotal += sample.mobileRecv;
		long newMobileSend = (long)(sample.mobileSend * factor);
		mobileSendSum += newMobileSend;
		mobileSendMax = Math.max(mobileSendMax, newMobileSend);
		mobileSendTotal += sample.mobileSend;

		// Receive and send rates are added before the cast: 100.6 + 200.6 gives 301, while casting
		// each first would give 300.
		long newWifiValue = (long)(sample.wifiRecv * factor + sample.wifiSend * factor);
		// Raises the graph ceiling when this rate exceeds it; nothing here lowers it.
		wifiMonitorView.maxValue = Math.max(wifiMonitorView.maxValue, newWifiValue);
		wifiMonitorView.addSample(new BatteryHistoryEntry(
				sample.timestamp, newWifiValue));

		long newMobileValue = (long)(sample.mobileRecv * factor + sample.mobileSend * factor);
		mobileMonitorView.maxValue = Math.max(mobileMonitorView.maxValue, newMobileValue);
		mobileMonitorView.addSample(new BatteryHistoryEntry(
				sample.timestamp, newMobileValue));
	}

	/**
	 * The posted task checks for a missing activity or a detached fragment before touching any
	 * view, and reads the accumulators as they are when it runs.
	 */
	private void updateViews() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (getActivity() == null || isDetached()) {
					return;
				}
				// The long division truncates: rates of 1000, 1500 and 2001 sum to 4501, and 4501
				// / 3 gives 1500.
				wifiRecvAvgView.setText(FormatUtils.formatSpeed(wifiRecvSum
						/ sampleCount, 1000));
				wifiRecvMaxView.setText(FormatUtils.formatSpeed(wifiRecvMax,
						1000));
				wifiRecvTotalView.setText(FormatUtils.formatSize(wifiRecvTotal));
				// The last value is formatted from raw bytes and the sample's own interval, unlike
				// the averages and maxima, which are already per second.
				wifiRecvLastView.setText(FormatUtils.formatSpeed(
						lastSample.wifiRecv, lastSample.intervalMillis));

                wifiSendAvgView.setText(FormatUtils.formatSpeed(wifiSendSum
                        / sampleCount, 1000));
				wifiSendMaxView.setText(FormatUtils.formatSpeed(wifiSendMax,
						1000));
				wifiSendTotalView.setText(FormatUtils
						.formatSize(wifiSendTotal));
				wifiSendLastView.setText(FormatUtils.formatSpeed(
						lastSample.wifiSend, lastSample.intervalMillis));

                mobileRecvAvgView.setText(FormatUtils.formatSpeed(mobileRecvSum
                        / sampleCount, 1000));
				mobileRecvMaxView.setText(FormatUtils.formatSpeed(
						mobileRecvMax, 1000));
				mobileRecvLastView.setText(FormatUtils.formatSpeed(
						lastSample.mobileRecv, lastSample.intervalMillis));
				mobileRecvTotalView.setText(FormatUtils
						.formatSize(mobileRecvTotal));
                mobileSendAvgView.setText(FormatUtils.formatSpeed(mobileSendSum
                        / sampleCount, 1000));
				mobileSendMaxView.setText(FormatUtils.formatSpeed(
						mobileSendMax, 1000));
				mobileSendTotalView.setText(FormatUtils
						.formatSize(mobileSendTotal));
				mobileSendLastView.setText(FormatUtils.formatSpeed(
						lastSample.mobileSend, lastSample.intervalMillis));

				// Both graphs are redrawn after the texts so they show the points and ceilings
				// that addSample set.
				wifiMonitorView.invalidate();
				mobileMonitorView.invalidate();
			}
		});
	}
}
