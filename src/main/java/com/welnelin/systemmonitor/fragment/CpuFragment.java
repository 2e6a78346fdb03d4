/*
 * Shows live CPU usage as either per-core graphs or one combined graph, plus usage and frequency
 * text. onResume creates a CpuMonitor with this fragment as its listener and onPause halts it, so
 * a monitor exists only between the two. Each onUpdate pushes one sample per drawn core into the
 * MonitorViews of MultiCpuLayout. When Globals.userScrolled is true it also posts text updates
 * through a Handler. The displayAllCores preference sets how many cores are drawn; the menu
 * toggles it and configureCpus applies it.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.Globals;
import com.welnelin.systemmonitor.MultiCpuLayout;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.scheduler.CpuMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

public class CpuFragment extends Fragment implements MonitorThread.UpdateListener {

    MultiCpuLayout cpuLayout;

    TextView usageAvgView;
    TextView speedView;
    TextView minSpeedView;
    TextView maxSpeedView;

    private View statsLayout;

    private CpuMonitor monitor;

    private Context context;

    /**
     * Update period in milliseconds. It is static, so every instance and subclass shares it, and
     * onResume reads it when building the monitor.
     */
    public static int updateInterval;

    /**
     * Number of cores drawn, either 1 or the full CPU count. It is static, and onUpdate loops over
     * it.
     */
    private static int coreCount;

    private Handler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();

        // The preference holds seconds and is scaled to milliseconds: the default 1 gives 1000,
        // and a stored 3 gives 3000.
        updateInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                App.appContext.getString(R.string.settings_app_cpu_updatefreq_key), 1) * 1000;

        // The Handler is bound to the thread running onCreateView, so runnables posted from
        // onUpdate set the text on that thread.
        handler = new Handler();

        View view = inflater.inflate(R.layout.cpu_fragment_layout, container, false);

        cpuLayout = (MultiCpuLayout)view.findViewById(R.id.multiCpuLayout);

        usageAvgView = (TextView)view.findViewById(R.id.usageAvg);
        speedView    = (TextView)view.findViewById(R.id.speedValue);
        minSpeedView = (TextView)view.findViewById(R.id.minSpeedValue);
        maxSpeedView = (TextView)view.findViewById(R.id.maxSpeedValue);

        statsLayout = view.findViewById(R.id.stats_layout);

        configureCpus(savedInstanceState);

        setHasOptionsMenu(true);

        return view;
    }

    private void configureCpus(Bundle savedInstanceState) {
        int cpuCount = CpuInfo.countCpus();

        // When displayAllCores is off (it defaults to on), one combined graph is drawn. On an
        // 8-core device with it on, coreCount is 8.
        if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("displayAllCores", true))
            coreCount = 1;
        else
            coreCount = cpuCount;

        // On a restore the layout is left as it is. Passing null, as the menu toggle does, forces
        // it to be resized to coreCount.
        if (savedInstanceState == null)
            cpuLayout.setNumCpus(coreCount);

        // The stats block is shown only for the single graph. Per-core text goes into cpuLayout's
        // stat items instead.
        if(coreCount > 1) {
            statsLayout.setVisibility(View.GONE);
        }
        else {
            statsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(CpuInfo.cpuCount() > 1)
            inflater.inflate(R.menu.cpu_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.display_all_cores) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = prefs.edit();
            // Flips the stored flag, reading an absent value as true, so the first toggle stores
            // false. commit writes synchronously, so configureCpus below already sees the new
            // value.
            edit.putBoolean("displayAllCores", !prefs.getBoolean("displayAllCores", true));
            edit.commit();

            configureCpus(null);

            return true;
        }

        return false;
    }

    @Override
    public final void onUpdate() {
        // With a single view the first usage entry is shown, otherwise it is skipped
        int offset = coreCount == 1 ? 0 : 1;
        for (int i = 0; i < coreCount; i++) {
            cpuLayout.getMonitorViews()[i].offline = CpuInfo.isCpuOffline(i);
            // Core i reads usage[i + offset]. With 4 cores, core 2 reads usage[3]; with a single
            // graph, core 0 reads usage[0].
            cpuLayout.getMonitorViews()[i].addValue(monitor.usage[i + offset], Globals.userScrolled);

            if (Globals.userScrolled) {
                if (coreCount > 1) {
                    // The values are copied into finals before posting, so the runnable shows this
                    // sample whenever it runs.
                    final int cpuIndex = i;
                    final String usage = monitor.getUsage(i + offset);
                    // The frequency is indexed by i without the offset, unlike usage.
                    final String frequency = monitor.getFrequency(i);

                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            try {
                                View[] cpuStatItems = cpuLayout.getCpuStatItems();
                                // The stat items are fetched again when the runnable runs and the
                                // index is bounds-checked, so an index past the current array is
                                // skipped.
                                if (cpuIndex < 0 || cpuIndex >= cpuStatItems.length)
                                    return;
                                View cpuStatItem = cpuStatItems[cpuIndex];
                                TextView cpuTitle = (TextView)cpuStatItem.findViewById(R.id.cpuTitle);
                                TextView cpuStatTitle = (TextView)cpuStatItem.findViewById(R.id.cpuStatTitle);
                                TextView cpuStatVal = (TextView)cpuStatItem.findViewById(R.id.cpuStatVal);
                                cpuTitle.setText("CPU " + (cpuIndex+1));
                                cpuStatTitle.setText(usage);
                                cpuStatVal.setText(frequency);
                            } catch (NullPointerException ignore) { }
                        }
                    });
                } else {
                    final String usage = monitor.getUsage(i + offset);
                    // The single view shows core 0's frequency next to the values from
                    // getMinFrequency and getMaxFrequency.
                    final String frequency = monitor.getFrequency(0);
                    final String minSpeed = monitor.getMinFrequency();
                    final String maxSpeed = monitor.getMaxFrequency();
                    handler.post(new Runnable() {
				        @Override
				        public final void run () {
                            try {
                                usageAvgView.setText(usage);
                                speedView.setText(frequency);
                                minSpeedView.setText(minSpeed);
                                maxSpeedView.setText(maxSpeed);
                            }
                            catch (NullPointerException ignore) {  }
					    }
				    });
                }
            }
        }
    }

    /**
     * Null-safe, so a second call does nothing. Dropping the reference lets onResume tell whether
     * a monitor exists.
     */
    private void stopMonitor() {
        if(monitor != null) {
            monitor.halt();
            monitor = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        stopMonitor();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any earlier monitor is halted first, so only the new one stays referenced.
        if(monitor != null)
            stopMonitor();

        monitor = new CpuMonitor(updateInterval, this);
    }
}
