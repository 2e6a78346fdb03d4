/*
 * Background thread that, while run is true, takes snapshots of each process's CPU stat text and
 * each uid's traffic total before and after a sleep, turns the differences into App rows, and
 * posts a sorted copy to the adapter on the handler's thread. App objects are cached in appTable
 * by label and pid, so the same object and its loaded icon are reused from pass to pass. The first
 * pass sleeps only 100 ms; later passes sleep for updateFrequency. The UI thread sets run,
 * showAllProcesses and currentComparator while the loop reads them.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Debug;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;

import com.welnelin.systemmonitor.backend.CpuUtils;
import com.welnelin.systemmonitor.backend.RamUtils;
import com.welnelin.systemmonitor.lib.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressLint("UseSparseArrays")
public class ProcessesMonitor extends Thread {
	/**
	 * Volatile, so a false written from the UI thread is seen by the loop at its next check of the
	 * while condition.
	 */
	public volatile boolean run = true;

	private String[] cpuStat = new String[2];
	public Map<String, App> appTable;

	/**
	 * Snapshots taken before and after the sleep, keyed by pid; entries are updated in place and
	 * never removed.
	 */
	public Map<Integer, AppState> processStatsBefore;
	public Map<Integer, AppState> processStatsAfter;

	public boolean first;
	private int[] pidArray;
	public boolean showAllProcesses;
	
	/**
	 * System CPU usage over the last interval, rounded to a whole number and passed on to each
	 * process's usage calculation.
	 */
	private float cpuUsage;

	class AppState {
		long networkStats;
		String cpuStats;

		public AppState(long networkStats, String cpuStats) {
			this.networkStats = networkStats;
			this.cpuStats = cpuStats;
		}
	}
	
	public String cpuBefore, cpuAfter;

	public TopAppsAdapter topAppsAdapter;
	public List<App> apps;
	private ActivityManager activityManager;
	private PackageManager pm;
	public Comparator<App> currentComparator;

	private Handler handler;
	private View progressBar;

	public static int updateFrequency;

	public ProcessesMonitor(TopAppsAdapter adapter, Context context,
			Handler handler, View progressBar) {
		this.processStatsAfter = new HashMap<Integer, AppState>();
		this.processStatsBefore = new HashMap<Integer, AppState>();
		this.appTable = new HashMap<String, App>();
		this.apps = new ArrayList<App>(200);
		this.topAppsAdapter = adapter;

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Stored seconds become milliseconds: the default 1 gives 1000.
		updateFrequency = sp.getInt(
				context.getString(R.string.settings_app_topapps_updatefreq_key),
				1) * 1000;

		this.activityManager = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE));
		pm = context.getPackageManager();
		this.handler = handler;

		this.progressBar = progressBar;
	}

	@Override
	public void run() {
		first = true;
		while (run) {
			fillStats(processStatsBefore);

			// cpuStat[0] and cpuBefore are two separate reads: the first pair gives the overall
			// usage, and the second gives the busy-time difference.
			cpuStat[0] = CpuUtils.readSystemStat(0);
			cpuBefore = CpuUtils.readSystemStat(0);

			try {
				Thread.sleep(first ? 100 : updateFrequency);
				first = false;
			} catch (InterruptedException e) {
			}

			cpuStat[1] = CpuUtils.readSystemStat(0);

			cpuUsage = Math.round(CpuUtils
						.getSystemCpuUsage(cpuStat[0], cpuStat[1]));

			fillStats(processStatsAfter);

			cpuAfter = CpuUtils.readSystemStat(0);
			// uptimeDiff is the change in busy time between the two reads, and it is the base for
			// each process's CPU share.
			long cpu1 = CpuUtils.getSystemBusyTime(cpuBefore.split(" "));
			long cpu2 = CpuUtils.getSystemBusyTime(cpuAfter.split(" "));

			long uptimeDiff = cpu2 - cpu1;

			// apps is refilled from scratch on every pass, while appTable keeps the objects.
			apps.clear();
			// Pids handled as app processes are removed from this set below, leaving only the pids
			// that the Linux side lists.
			Set<Integer> allPids = CpuUtils.getPidsSet();
			float usage;
			long memory;
			String name;
			for(ActivityManager.RunningAppProcessInfo pi : activityManager.getRunningAppProcesses()){
				AppState appStateBefore = processStatsBefore.get(pi.pid);
				AppState appStateAfter = processStatsAfter.get(pi.pid);

				// A process that started or ended during the sleep lacks one of the snapshots, so
				// it is skipped for this pass.
				if (appStateBefore == null || appStateAfter == null) 					
					continue;
				
				String before = appStateBefore.cpuStats;
				String after = appStateAfter.cpuStats;
				// Traffic is counted per uid, so processes that share a uid each get the same
				// total.
				long totalNetwork = appStateAfter.networkStats - appStateBefore.networkStats;
				usage = CpuUtils.getProcessCpuUsage(before, after, uptimeDiff, cpuUsage);

				// A one-element array, reused for every getProcessMemoryInfo call.
				if (pidArray == null)
					pidArray = new int[1];
				pidArray[0] = pi.pid;
				Debug.MemoryInfo[] mi = activityManager.getProcessMemoryInfo(pidArray);
				// PSS values are in kilobytes, and multiplying by 1024 gives bytes: 10000 + 5000 +
				// 2000 kB = 17000 kB = 17408000 bytes.
				memory = (long) mi[0].dalvikPss + mi[0].nativePss + mi[0].otherPss;
				memory*=1024;

				// A process that hosts several packages adds one row per package, each with the
				// same usage, memory and network; a package whose info is not found adds no row
				// and leaves its pid in allPids.
				for (String pkg : pi.pkgList) {
					try {
						ApplicationInfo ai = pm.getApplicationInfo(pkg, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
						name = (String) ai.loadLabel(pm);

						// Keyed by label and pid, for example "Maps-1234".
						App app = appTable.get(name + "-" + pi.pid);
						if (app == null)
							app = new App();

						synchronized (app) {
							app.name = name;
							app.packageName = pkg;
							// The icon is loaded only once for each cached App.
							if (app.drawable == null)
								app.drawable = ai.loadIcon(pm);
							app.usage = usage;
							app.memory = memory;
							app.network = totalNetwork;
						}
						appTable.put(name + "-" + pi.pid, app);
						apps.add(app);
						allPids.remove(pi.pid);
					}
					catch (PackageManager.NameNotFoundException ignored) {
					}

				}
			}
			
			if (showAllProcesses) {//add applications not visible in android, but in linux
				for (int pid : allPids) {
					AppState appStateBefore = processStatsBefore.get(pid);
					AppState appStateAfter = processStatsAfter.get(pid);

					if (appStateBefore == null || appStateAfter == null) 					
						continue;

					String before = appStateBefore.cpuStats;
					String after = appStateAfter.cpuStats;
					// For these pids fillStats stores a traffic total of 0 and never changes it,
					// so the difference stays 0 unless fillStats also saw the pid as an app
					// process.
					long totalNetwork = appStateAfter.networkStats - appStateBefore.networkStats;

					usage = CpuUtils.getProcessCpuUsage(before, after, uptimeDiff, cpuUsage);
					name = (String) CpuUtils.getProcessName(pid);

					// Keyed by process name and pid, so processes with the same name get their own
					// App object.
					App app = appTable.get(name + "-" + pid);
					if (app == null)
						app = new App();

					synchronized (app) {
						app.name = name;
						// These rows carry no icon, which also clears an icon left over from an
						// earlier pass.
						app.drawable = null;
						app.usage = usage;
						app.memory = RamUtils.memoryUsedByProcess(pid);
						app.network = totalNetwork;
					}
					appTable.put(name + "-" + pid, app);
					apps.add(app);
				}
			}
			
			synchronized (apps) {
				try {
					// An ArrayIndexOutOfBoundsException from the sort is dropped, and the rows are
					// posted as they stand.
					Collections.sort(apps, currentComparator);
				}
				catch (ArrayIndexOutOfBoundsException ignored) {
				}
			}

			// A copy is posted, since the next pass clears and refills apps.
			final List<App> sortedApps = new ArrayList<App>(apps);
			handler.post(new Runnable() {
				@Override
				public void run() {
					synchronized (topAppsAdapter) {
						topAppsAdapter.adapterApps.clear();
						topAppsAdapter.adapterApps.addAll(sortedApps);
					}
					topAppsAdapter.notifyDataSetChanged();
					// Hides the progress bar once the first results reach the list.
					progressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	private void fillStats(Map<Integer, AppState> processStats){
		// With showAllProcesses on, every pid gets a CPU stat entry; new entries start with a
		// traffic total of 0.
		if (showAllProcesses) {
			for (int pid : CpuUtils.getPids()) {
				AppState as = processStats.get(pid);
				if (as == null) {
					as = new AppState(0, CpuUtils.readProcessStat(pid));
					processStats.put(pid, as);		
				}
				else {
					as.cpuStats = CpuUtils.readProcessStat(pid);
				}
			}
		}
		
		// App processes get both fields, which overwrites the CPU text read for them above.
		// Traffic is received plus transmitted bytes for the process's uid.
		for (ActivityManager.RunningAppProcessInfo pi : activityManager.getRunningAppProcesses()) {
			AppState as = processStats.get(pi.pid);

			if (as == null) {
				long ns = TrafficStats.getUidRxBytes(pi.uid) + TrafficStats.getUidTxBytes(pi.uid);
				String ps = CpuUtils.readProcessStat(pi.pid);
				processStats.put(pi.pid, new AppState(ns, ps));
			}
			else {
				as.networkStats = TrafficStats.getUidRxBytes(pi.uid)
						+ TrafficStats.getUidTxBytes(pi.uid);
				as.cpuStats = CpuUtils.readProcessStat(pi.pid);
			}
		}
	}
}
