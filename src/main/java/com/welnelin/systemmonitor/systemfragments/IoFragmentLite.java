/*
 * Shows I/O usage as a graph in a MonitorView, with usage, read-speed and write-speed labels, fed
 * by an IoMonitor that is rebuilt on every resume and stopped on every pause. The monitor calls
 * onUpdate back, and onUpdate posts the new graph sample and label text to the main thread. Graph
 * samples outlive the view through a static list that is saved in onDestroyView and copied back in
 * onCreateView, so a recreated view keeps its history.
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
import com.welnelin.systemmonitor.monitor.IoMonitor;
import com.welnelin.systemmonitor.monitor.MonitorAbstract;

import java.util.List;

public class IoFragmentLite extends SherlockFragment implements MonitorAbstract.MonitorListener, MonitorFragment {
	
	private IoMonitor mIoMonitor;
	private MonitorView monitorView;
	private TextView usageTv, writeSpeedTv, readSpeedTv;
	private Handler mHandler;
	private Context mContext;

	/**
	 * Static, so it survives view and fragment recreation; it holds the list object taken from the
	 * last destroyed MonitorView, and stays null until a view has been destroyed once.
	 */
	private static List<Float> vals = null;
	public static int updateFrequency;
	
	private void initKey(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		// The stored setting is in seconds and becomes milliseconds: the default 1 gives 1000, and
		// a stored 3 gives 3000. onCreateView runs this before onResume, so resumeMonitor sees the
		// value.
		updateFrequency = sp.getInt(getString(R.string.settings_app_io_updatefreq_key), 1)*1000;
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	mContext = getActivity();
        mHandler = new Handler();
        
        initKey();
        View v = inflater.inflate(R.layout.io_fragment_layout, null);
        monitorView = (MonitorView) v.findViewById(R.id.monitorview);
        
        if(vals!=null)
        	monitorView.values.addAll(vals);
        
        usageTv = (TextView) v.findViewById(R.id.usageAvg);
        readSpeedTv = (TextView) v.findViewById(R.id.readSpeedValue);
        writeSpeedTv = (TextView) v.findViewById(R.id.writeSpeedValue);
        
        setHasOptionsMenu(true);
        return v;
    }
    
    @Override
	public void onDestroyView() {
    	// Keeps the graph's own list object, and the next onCreateView copies its samples into the
    	// new view.
    	vals = monitorView.values;
		super.onDestroyView();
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
   		if (mIoMonitor != null) {
    		mIoMonitor.stopRunning();
    		mIoMonitor = null;
    	}
    }
    
    @Override
    public void resumeMonitor() {
    	// Any running monitor is stopped first, so at most one monitor feeds this fragment at a
    	// time.
    	if(mIoMonitor != null)
    		pauseMonitor();
    	
		mIoMonitor = new IoMonitor(updateFrequency, true, this, true);
    }
    
	@Override
	public void onUpdate() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The task runs later on the main thread, when the fragment may already be
				// detached or have no activity.
				if(getActivity()==null || isDetached()){
					return;
				}
				// The catch also covers fields that are null by the time the task runs, such as
				// mIoMonitor after pauseMonitor.
				try{
					// The sample is always added to the graph, with the drawing flag passed along;
					// the labels are set only when drawing is allowed.
					monitorView.addValue(mIoMonitor.mUsage, MainActivityAbstract.drawingAllowed);
					if(!MainActivityAbstract.drawingAllowed)
						return;
					
					usageTv.setText(mIoMonitor.getUsageString());
					readSpeedTv.setText(mIoMonitor.getReadSpeed());
					writeSpeedTv.setText(mIoMonitor.getWriteSpeed());
				}
				catch(NullPointerException ignored){
					
				}
			}
		});		
	}
}
