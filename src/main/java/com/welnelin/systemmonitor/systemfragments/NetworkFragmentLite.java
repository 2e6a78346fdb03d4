/*
 * Shows network throughput as a graph, with throughput, receive and send labels, fed by a
 * NetMonitor that is rebuilt on every resume and stopped on every pause. Unlike the I/O fragment,
 * onUpdate records the graph sample and raises the graph's maxValue on the calling thread, and
 * posts only the label text to the main thread. The sample list and the graph ceiling both survive
 * view recreation through static fields.
 */
package com.welnelin.systemmonitor.systemfragments;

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
import com.welnelin.systemmonitor.monitor.NetMonitor;

import java.util.List;

public class NetworkFragmentLite extends SherlockFragment implements MonitorAbstract.MonitorListener, MonitorFragment {

	private NetMonitor mNetMonitor;
	private Handler mHandler;
	private TextView readSpeedTv, writeSpeedTv, throughputTv;
	private MonitorView monitorView;

	private static List<Float> vals = null;
	/**
	 * Starting graph ceiling, 100*1024 = 102400, carried across views; onCreateView skips applying
	 * it only when it is -1.
	 */
	private static double maxVal = 100*1024;

	public static int updateFrequency;

	private void initKey() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Seconds become milliseconds: the default 1 gives 1000. This runs in onCreateView, ahead
		// of the resumeMonitor call in onResume.
		updateFrequency = sp.getInt(getString(R.string.settings_app_net_updatefreq_key), 1) * 1000;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mHandler = new Handler();
        
        initKey();
        View v = inflater.inflate(R.layout.network_fragment_layout, null);
        monitorView = (MonitorView) v.findViewById(R.id.monitorview);
        
        if(vals!=null)
        	monitorView.values.addAll(vals);
        if(maxVal!=-1)
        	monitorView.maxValue = maxVal;
        
        throughputTv = (TextView) v.findViewById(R.id.throughputValue);
        readSpeedTv = (TextView) v.findViewById(R.id.readSpeedValue);
        writeSpeedTv = (TextView) v.findViewById(R.id.writeSpeedValue);
        
        setHasOptionsMenu(true);
        return v;
	}

	@Override
	public void onDestroyView() {
		vals = monitorView.values;
		// Saves the ceiling along with the samples, so a rebuilt view does not start from 102400
		// again.
		maxVal = monitorView.maxValue;
		super.onDestroyView();
	}

	@Override
	public void onUpdate() throws NullPointerException{
		// The ceiling only grows: with a max of 102400 and a sample of 150000 it becomes 150000,
		// and it stays there, even after the view is rebuilt.
		monitorView.maxValue = Math.max(monitorView.maxValue, mNetMonitor.mThroughWifi);
		monitorView.addValue(mNetMonitor.mThroughWifi,
				MainActivityAbstract.drawingAllowed);
		// Label text is skipped when drawing is off, but the sample above has already been
		// recorded.
		if (!MainActivityAbstract.drawingAllowed)
			return;
		
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The posted task may run after the fragment is detached or has lost its activity.
				if(getActivity()==null || isDetached()){
					return;
				}
				try{
					throughputTv.setText(mNetMonitor.getThroughString());
					readSpeedTv.setText(mNetMonitor.getReceiveString());
					writeSpeedTv.setText(mNetMonitor.getSendString());
				}
				catch(NullPointerException ignored){
					
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeMonitor();
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseMonitor();
	}

	@Override
	public void pauseMonitor() {
		if (mNetMonitor != null) {
			mNetMonitor.stopRunning();
			mNetMonitor = null;
		}
	}

	@Override
	public void resumeMonitor() {
		if (mNetMonitor != null) {
			pauseMonitor();
		}
		// The new monitor gets this fragment as listener and the interval read in initKey.
		mNetMonitor = new NetMonitor(updateFrequency, true, this, true);
	}
}
