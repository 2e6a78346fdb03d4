/*
 * Shows memory usage as a live graph plus usage, free, used and total text. A MemoryMonitor is
 * created on each resume with the interval read from preferences, and it is halted on pause. Its
 * callback onUpdate adds the usage sample to the graph and, while Globals.userScrolled is set,
 * posts a text refresh to the main thread. Graph samples outlive the view through a static list
 * handed back on the next onCreateView.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.Globals;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.scheduler.MemoryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

import java.util.List;

/**
 * RAM fragment
 */
public class RamFragment extends Fragment implements MonitorThread.UpdateListener {
    /**
     * Set from preferences in onCreateView; the stored value is in seconds with a default of 1, so
     * 3 becomes 3000.
     */
    public static int updateIntervalMs;
    /**
     * Current context
     */
    private Context context;
    /**
     * Monitor thread
     */
    private MemoryMonitor monitor;
    /**
     * monitorview
     */
    private MonitorView monitorView;
    /**
     * Free ram text view
     */
    private TextView freeRamView;
    /**
     * Used ram text view
     */
    private TextView usedRamView;
    /**
     * Total ram text view
     */
    private TextView totalRamView;
    /**
     * Ram usage text view
     */
    private TextView usageAvgView;
    /**
     * ui handler for updating the views
     */
    private Handler handler;
    /**
     * Static, so samples survive both view recreation and replacement of the fragment instance
     * within the process.
     */
    private static List<Float> savedSamples;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created here, on the main thread, so posts from the monitor's callback run where views
        // may be touched.
        handler = new Handler();
        context = getActivity();
        updateIntervalMs = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(App.appContext.getString(R.string.settings_app_ram_updatefreq_key), 1) * 1000;
        View v = inflater.inflate(R.layout.ram_fragment_layout, null);
        monitorView = (MonitorView) v.findViewById(R.id.monitorview);
        if (savedSamples != null)
            monitorView.values.addAll(savedSamples);
        monitorView.setEdges(false, false, false);
        usageAvgView = (TextView) v.findViewById(R.id.usageAvg);
        freeRamView = (TextView) v.findViewById(R.id.freeRamValue);
        totalRamView = (TextView) v.findViewById(R.id.totalRamValue);
        usedRamView = (TextView) v.findViewById(R.id.usedRamValue);
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Keeps a reference to the graph's own list, so samples added after this point also land
        // in it.
        savedSamples = monitorView.values;
        super.onDestroyView();
    }

    @Override
    public void onUpdate() {
        // A sample is recorded on every update, but the text views are refreshed only while
        // Globals.userScrolled is set.
        monitorView.addValue(monitor.usagePercent, Globals.userScrolled);
        if (Globals.userScrolled)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // check if fragment is still attached
                    if (getActivity() != null && !isDetached()) {
                        try {
                            usageAvgView.setText(monitor.getUsageText());
                            freeRamView.setText(monitor.getAvailableText());
                            totalRamView.setText(monitor.getTotalText());
                            usedRamView.setText(monitor.getUsedText());
                        } catch (NullPointerException e) {
                        }
                    }
                }
            });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Halts any monitor still running so only one reports at a time; the new one uses the
        // current interval and context.
        if (monitor != null)
            stopMonitor();
        monitor = new MemoryMonitor(updateIntervalMs, this, context);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Halting here stops callbacks while the fragment is paused; onResume builds a fresh
        // monitor.
        stopMonitor();
    }

    /**
     * Stops the monitoring
     */
    private void stopMonitor() {
        if (monitor != null) {
            monitor.halt();
            monitor = null;
        }
    }
}
