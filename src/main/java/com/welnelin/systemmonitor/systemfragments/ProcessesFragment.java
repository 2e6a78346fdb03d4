/*
 * Lists running apps through a TopAppsAdapter that a ProcessesMonitor thread fills with
 * per-process CPU, memory and network figures. Four header buttons pick the sort comparator; a
 * click moves the arrow view under that button, re-sorts the adapter's list and refreshes it. The
 * "showAllProcesses" preference, toggled from the menu, decides whether the monitor also lists
 * processes that are not reported as app processes. onResume builds the monitor from rootView, the
 * comparators map and the progress bar, which onCreateView sets up first.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.lib.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class ProcessesFragment extends SherlockListFragment implements View.OnClickListener {
	private TopAppsAdapter tpAdapter;
	private Handler mHandler;
	private Context mContext;
	private ProcessesMonitor monitor;
	private View progressBar, arrowCPU;
	private View rootView;
	/**
	 * Maps each header button's view id to the comparator used when that button is clicked.
	 */
	private HashMap<Integer, Comparator<App>> comparators;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler();
		tpAdapter = new TopAppsAdapter(getSherlockActivity(), R.layout.apps_top_entry);
	
		setListAdapter(tpAdapter);

		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The check mark follows the stored preference, which defaults to false.
		menu.findItem(R.id.menu_show_all_processes).setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("showAllProcesses", false));
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topapps_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_show_all_processes) {
			// Flipping the live monitor's flag takes effect on its next pass, and storing it lets
			// the next monitor built by onResume start with the same value.
			monitor.showAllProcesses = !monitor.showAllProcesses;
			item.setChecked(monitor.showAllProcesses);
			PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean("showAllProcesses", monitor.showAllProcesses).commit();
		}
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContext = getActivity();
		rootView = inflater.inflate(R.layout.top_apps_layout, null);
		progressBar = rootView.findViewById(R.id.progressBar);
		arrowCPU = rootView.findViewById(R.id.imageViewArrowCpu);
		rootView.findViewById(R.id.buttonCPU).setOnClickListener(this);
		rootView.findViewById(R.id.buttonRAM).setOnClickListener(this);
		rootView.findViewById(R.id.buttonCPUTIME).setOnClickListener(this);
		rootView.findViewById(R.id.buttonName).setOnClickListener(this);

		comparators = new HashMap<Integer, Comparator<App>>();
		comparators.put(R.id.buttonName, new App.AppNameComparator());
		comparators.put(R.id.buttonCPU, new App.AppCpuComparator());
		comparators.put(R.id.buttonRAM, new App.AppRamComparator());
		comparators.put(R.id.buttonCPUTIME, new App.AppCpuTimeComparator());

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing run ends the loop after its current pass; the thread is not interrupted, so a
		// sleep already in progress runs to its end.
		if(monitor!=null)
			monitor.run = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A Thread can be started only once, so each resume stops the old loop and starts a new
		// monitor. The sort order resets to CPU, and the arrow with it.
		if(monitor!=null)
			monitor.run = false;
		monitor = new ProcessesMonitor(tpAdapter, getSherlockActivity(), mHandler, progressBar);
		monitor.currentComparator = comparators.get(R.id.buttonCPU);
		// Moves the arrow to the CPU button and sorts the rows already shown with the CPU
		// comparator.
		onClick(rootView.findViewById(R.id.buttonCPU));
		monitor.showAllProcesses = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("showAllProcesses", false);
		monitor.start();
	}

	@Override
	public void onClick(View v) {
		// The arrow is placed below the clicked button and aligned to its right edge.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) arrowCPU.getLayoutParams();
		params.addRule(RelativeLayout.BELOW, v.getId());
		params.addRule(RelativeLayout.ALIGN_RIGHT, v.getId());
		arrowCPU.setLayoutParams(params);
		monitor.currentComparator = comparators.get(v.getId());

		// The sort runs while holding the list's lock, and an ArrayIndexOutOfBoundsException
		// thrown by it is dropped.
		synchronized (tpAdapter.adapterApps) {
			try {
				Collections.sort(tpAdapter.adapterApps, monitor.currentComparator);
			}
			catch (ArrayIndexOutOfBoundsException ignored) {
			}
		}
		// Refreshes the list even if the sort was dropped.
		tpAdapter.notifyDataSetChanged();
		
	}
}
