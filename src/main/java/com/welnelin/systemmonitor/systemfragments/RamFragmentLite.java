/*
 * Shows live RAM usage as a graph plus text fields. On resume it creates a RamMonitor with this
 * fragment as listener, and each onUpdate pushes the latest usage sample into the MonitorView and
 * posts the text updates through a Handler. On pause the monitor is stopped and dropped, so
 * updates only arrive while the fragment is resumed. Graph samples are kept in a static list when
 * the view is destroyed and added back on the next onCreateView, so history survives view
 * recreation.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.welnelin.systemmonitor.MainActivityAbstract;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.lib.R;
import com.welnelin.systemmonitor.monitor.MonitorAbstract;
import com.welnelin.systemmonitor.monitor.RamMonitor;

import java.util.List;

public class RamFragmentLite extends SherlockFragment implements
		MonitorAbstract.MonitorListener, MonitorFragment {

	private TextView usageTv, freeTv, usedTv, totalTv;
	private RamMonitor mRamMonitor;
	private Handler mHandler;
    /**
     * Milliseconds between monitor updates, set by initKey. It is public and static, so every
     * instance and outside readers share the last value loaded.
     */
    public static int updateFrequency;
	private MonitorView monitorView;

	private static List<Float> vals;

	private Context mContext;
	private void initKey() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		// The preference holds seconds and defaults to 1, so a stored value of 3 becomes 3000 ms
		// here.
		updateFrequency = sp.getInt(
				getString(R.string.settings_app_ram_updatefreq_key), 1) * 1000;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Created on the thread running onCreateView, so runnables posted from onUpdate run on
		// that thread and can touch the views.
		mHandler = new Handler();
		mContext = getActivity();
		initKey();
		View v = inflater.inflate(R.layout.ram_fragment_layout, null);

		monitorView = (MonitorView) v.findViewById(R.id.monitorview);

		// Restores samples saved by onDestroyView, so the graph continues instead of starting
		// empty.
		if (vals != null) {
			monitorView.values.addAll(vals);
		}

		usageTv = (TextView) v.findViewById(R.id.usageAvg);
		freeTv = (TextView) v.findViewById(R.id.freeRamValue);
		totalTv = (TextView) v.findViewById(R.id.totalRamValue);
		usedTv = (TextView) v.findViewById(R.id.usedRamValue);

		setHasOptionsMenu(true);

		return v;

	}
	
	@Override
	public void onDestroyView() {
			// Keeps a reference to the graph's value list; it is static, so it also carries over
			// to a new fragment instance.
			vals = monitorView.values;
		super.onDestroyView();
	}

	@Override
	public void onUpdate() {
		// The sample is always recorded, even when drawing is not allowed; the flag is only passed
		// through to addValue.
		monitorView.addValue(mRamMonitor.mUsage,
				MainActivityAbstract.drawingAllowed);

		if (MainActivityAbstract.drawingAllowed) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The posted runnable can run after the fragment has left its activity, so it
					// returns early instead of touching dead views.
					if (RamFragmentLite.this.getActivity() == null
							|| RamFragmentLite.this.isDetached())
						return;
					try {
						usageTv.setText(mRamMonitor.getUsageString());
						freeTv.setText(mRamMonitor.getFreeString());
						totalTv.setText(mRamMonitor.getTotalString());
						usedTv.setText(mRamMonitor.getUsedString());
					} catch (NullPointerException e) {

					}

				}
			});
		}

	}

	public void onResume() {
		super.onResume();
		resumeMonitor();

	}

	@Override
	public void onPause() {
		super.onPause();
		pauseMonitor();
	}

	public void pauseMonitor() {
		if (mRamMonitor != null) {
			mRamMonitor.stopRunning();
			mRamMonitor = null;
		}
	}

	/**
	 * Stops any running monitor first so two never feed this fragment at once. It relies on
	 * mContext and updateFrequency having been set in onCreateView.
	 */
	public void resumeMonitor() {
		if (mRamMonitor != null)
			pauseMonitor();
		mRamMonitor = new RamMonitor(updateFrequency, true, this, mContext,
				true);
	}


}
