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

import java.util.List;

/**
 * Shows disk I/O history as usage, read and write speed statistics, cumulative byte totals and a
 * usage graph. With a SEE_ONLY argument it reads HistoryBgActivity.mBgData once. Otherwise it
 * registers as a HistoryBgService listener and reads HistoryBgService.mIoData. addVal folds each
 * sample into running figures and the graph. updateLayout posts a runnable that formats them into
 * the views. onUpdate either adds the newest sample or, when sleeped is true, resets and rebuilds
 * from the whole list.
 */
public class IoFragmentHistoryBg extends SherlockFragment implements HistoryBgService.HistoryBgListener {
	private boolean mSeeOnly;
	private IoData ioData;
	
	private float mUsageAvg;
	private float mUsageMin;
	private float mUsageMax;
	/**
	 * The read and write "Avg" fields are running sums of per-second rates; they are divided by
	 * mDataSize only when displayed.
	 */
	private long mReadAvg;
	private long mReadMin;
	private long mReadMax;
	private long mWriteAvg;
	private long mWriteMin;
	private long mWriteMax;
	/**
	 * Cumulative raw byte counts, not rates; mTotalTotal is read plus written.
	 */
	private long mTotalRead;
	private long mTotalWrite;
	private long mTotalTotal;
	
	private int mDataSize;
	private Handler mHandler;

	private View layout;
	private TimeMonitorView timeMonitorView;
	private TextView tvUsageAvg;
	private TextView tvUsageMin;
	private TextView tvUsageMax;
	private TextView tvUsageLast;
	private TextView tvReadAvg;
	private TextView tvReadMin;
	private TextView tvReadMax;
	private TextView tvReadLast;
	private TextView tvWriteAvg;
	private TextView tvWriteMin;
	private TextView tvWriteMax;
	private TextView tvWriteLast;
	private TextView tvTotalRead;
	private TextView tvTotalWrite;
	private TextView tvTotalTotal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mSeeOnly = getArguments().getString("SEE_ONLY") != null;
		
		if (!this.mSeeOnly) {
			HistoryBgService.mListenersIo.add(this);
		}
	}

	@Override
	public void onDestroy() {
		if (!this.mSeeOnly) {
			HistoryBgService.mListenersIo.remove(this);
		}
		super.onDestroy();
	}

	@Override
	@SuppressLint("UseSparseArrays")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The handler is bound to the thread running onCreateView, so the posted view updates run
		// there.
		mHandler = new Handler();
		layout = inflater.inflate(R.layout.io_fragment_history_layout, null);
		this.timeMonitorView = (TimeMonitorView) layout.findViewById(R.id.monitorview);
		this.timeMonitorView.clearValues();

		tvUsageAvg = (TextView) layout.findViewById(R.id.usageAvg);
		tvUsageMin = (TextView) layout.findViewById(R.id.usageMin);
		tvUsageMax = (TextView) layout.findViewById(R.id.usageMax);
		tvUsageLast = (TextView) layout.findViewById(R.id.usageLast);
		tvReadAvg = (TextView) layout.findViewById(R.id.readAvg);
		tvReadMax = (TextView) layout.findViewById(R.id.readMax);
		tvReadMin = (TextView) layout.findViewById(R.id.readMin);
		tvReadLast = (TextView) layout.findViewById(R.id.readLast);
		tvWriteAvg = (TextView) layout.findViewById(R.id.writeAvg);
		tvWriteMax = (TextView) layout.findViewById(R.id.writeMax);
		tvWriteMin = (TextView) layout.findViewById(R.id.writeMin);
		tvWriteLast = (TextView) layout.findViewById(R.id.writeLast);
		tvTotalRead = (TextView) layout.findViewById(R.id.totalRead);
		tvTotalWrite = (TextView) layout.findViewById(R.id.totalWrite);
		tvTotalTotal = (TextView) layout.findViewById(R.id.totalTotal);

		mUsageAvg = 0;
		// Minimum usage starts at 100 and the byte-rate minimums at Long.MAX_VALUE, so the first
		// sample replaces them.
		mUsageMin = 100;
		mUsageMax = 0;
		mReadAvg = 0;
		mReadMin = Long.MAX_VALUE;
		mReadMax = 0;
		mWriteAvg = 0;
		mWriteMin = Long.MAX_VALUE;
		mWriteMax = 0;
		mTotalRead = 0;
		mTotalWrite = 0;
		mTotalTotal = 0;

		if (this.mSeeOnly) {
			updateFromBeginning(HistoryBgActivity.mBgData.ioData);
        } else {
			// Holds the live list's monitor while its size, last element and contents are read.
			synchronized (HistoryBgService.mIoData) {
				updateFromBeginning(HistoryBgService.mIoData);
			}
		}
		return layout;
	}

	/**
	 * Folds every sample into the figures and keeps the newest as ioData. An empty list returns
	 * before updateLayout, so no division by a zero mDataSize happens.
	 */
	private void updateFromBeginning(List<IoData> array) {
		mDataSize = array.size();
		if (mDataSize == 0)
			return;

		ioData = array.get(mDataSize - 1);
		for (IoData ioData : array) {
			addVal(ioData);
		}

		updateLayout();
	}

	@Override
	public void onUpdate(boolean sleeped) {
		if (sleeped) {
			// The sleeped branch clears every figure and the graph before the rebuild, so samples
			// are not counted twice.
			mUsageAvg = 0;
			mUsageMin = 100;
			mUsageMax = 0;
			this.mReadAvg = 0;
			this.mReadMin = Long.MAX_VALUE;
			this.mReadMax = 0;
			this.mWriteAvg = 0;
			this.mWriteMin = Long.MAX_VALUE;
			this.mWriteMax = 0;
			this.mTotalRead = 0;
			this.mTotalWrite = 0;
			this.mTotalTotal = 0;
			this.timeMonitorView.clearValues();
			
			updateFromBeginning(HistoryBgService.mIoData);
		} else {
			// Only the newest element is folded in, so the figures stay right only if exactly one
			// sample was appended since the previous call.
			mDataSize = HistoryBgService.mIoData.size();
			ioData = HistoryBgService.mIoData.get(mDataSize - 1);
			addVal(ioData);
			
			updateLayout();
		}
	}

	/**
	 * Updates usage figures and the graph, then turns the interval's byte counts into per-second
	 * rates for the speed figures, while the totals take the raw counts.
	 */
	private void addVal(IoData ioData) {
		this.mUsageAvg += ioData.usage;
		this.mUsageMin = Math.min(mUsageMin, ioData.usage);
		this.mUsageMax = Math.max(mUsageMax, ioData.usage);
		
		this.timeMonitorView.addValue(new TimeValue(ioData.timestamp, ioData.usage));
		
		// divide by update interval
		double multiplier = 1000.0 / ioData.updateInterval;
		// Example: 4096 bytes over a 2000 ms interval gives a multiplier of 0.5 and a rate of 2048
		// bytes per second; the cast to long truncates any fraction.
		long ioDataSecondRead = (long) (ioData.bytesRead * multiplier);
		this.mReadAvg += ioDataSecondRead;
		this.mReadMin = Math.min(this.mReadMin, ioDataSecondRead);
		this.mReadMax = Math.max(this.mReadMax, ioDataSecondRead);
		long ioDataSecondWrite = (long) (ioData.bytesWritten * multiplier);
		this.mWriteAvg += ioDataSecondWrite;
		this.mWriteMin = Math.min(this.mWriteMin, ioDataSecondWrite);
		this.mWriteMax = Math.max(this.mWriteMax, ioDataSecondWrite);
		
		this.mTotalRead += ioData.bytesRead;
		this.mTotalWrite += ioData.bytesWritten;
		this.mTotalTotal += ioData.bytesRead+ ioData.bytesWritten;
	}

	private void updateLayout() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The post may run after the fragment has left its activity, and in that case no
				// view is written.
				if (getActivity() == null || isDetached()) {
					return;
				}
				tvUsageAvg.setText(StringUtils.getPercentage(mUsageAvg
						/ mDataSize));
				tvUsageMax.setText(StringUtils.getPercentage(mUsageMax));
				tvUsageMin.setText(StringUtils.getPercentage(mUsageMin));
				tvUsageLast.setText(StringUtils.getPercentage(ioData.usage));
				
				// Averages, minimums and maximums are already per second, so they are passed with
				// a 1000 interval. The "Last" views instead pass the raw bytes with the sample's
				// own interval.
				tvReadAvg.setText(StringUtils.getSpeedSecond(mReadAvg / mDataSize, 1000));
				tvReadMin.setText(StringUtils.getSpeedSecond(mReadMin, 1000));
				tvReadMax.setText(StringUtils.getSpeedSecond(mReadMax, 1000));
				tvReadLast.setText(StringUtils.getSpeedSecond(ioData.bytesRead, ioData.updateInterval));

				tvWriteAvg.setText(StringUtils.getSpeedSecond(mWriteAvg / mDataSize, 1000));
				tvWriteMin.setText(StringUtils.getSpeedSecond(mWriteMin, 1000));
				tvWriteMax.setText(StringUtils.getSpeedSecond(mWriteMax, 1000));
				tvWriteLast.setText(StringUtils.getSpeedSecond(ioData.bytesWritten, ioData.updateInterval));
				
				tvTotalRead.setText(StringUtils.getMemoryFromBytesPrecision(mTotalRead));
				tvTotalWrite.setText(StringUtils.getMemoryFromBytesPrecision(mTotalWrite));
				tvTotalTotal.setText(StringUtils.getMemoryFromBytesPrecision(mTotalTotal));

				timeMonitorView.invalidate();
			}
		});
	}
}
