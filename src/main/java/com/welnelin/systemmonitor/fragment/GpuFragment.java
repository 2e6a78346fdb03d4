/*
 * Graphs a usage figure and shows usage, frequency, and minimum and maximum frequency as text, all
 * read from a BatteryMonitor. The monitor exists from onResume to onPause and calls onUpdate.
 * onUpdate adds usage to the graph and, when Globals.userScrolled is true, posts the text refresh
 * through a Handler. The graph's samples are kept across view recreation in a static list saved in
 * onDestroyView.
 */
package com.welnelin.systemmonitor.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.Globals;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.scheduler.BatteryMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

import java.util.List;

public class GpuFragment extends Fragment implements MonitorThread.UpdateListener {

    /**
     * Static, so the history outlives the view and the instance. It refers to the old view's list,
     * not a copy.
     */
    private static List<Float> savedHistory;

    private MonitorView monitorView;

    private BatteryMonitor gpuMonitor;

    private TextView statView0;
    private TextView statView1;
    private TextView statView2;
    private TextView statView3;

    private Handler handler;

    public static int updateInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();

        updateInterval = 1000;

        View view = inflater.inflate(R.layout.gpu_fragment_layout, null);

        monitorView = (MonitorView) view.findViewById(R.id.monitorview);
        // Copies the saved samples into the new graph before the monitor starts adding values in
        // onResume.
        if (savedHistory != null)
            monitorView.values.addAll(savedHistory);
        monitorView.setEdges(false, false, false);

        statView0 = (TextView) view.findViewById(R.id.statValue0);
        statView1 = (TextView) view.findViewById(R.id.statValue1);
        statView2 = (TextView) view.findViewById(R.id.statValue2);
        statView3 = (TextView) view.findViewById(R.id.statValue3);
        
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (gpuMonitor != null)
            stopMonitor();

        // Any earlier monitor is halted first, so only one stays referenced.
        gpuMonitor = new BatteryMonitor(updateInterval, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        stopMonitor();
    }

    @Override
    public void onDestroyView() {
        // Saves the list so the next onCreateView can copy it into the new graph.
        savedHistory = monitorView.values;

        super.onDestroyView();
    }

    private void stopMonitor() {
        if (gpuMonitor != null) {
            gpuMonitor.halt();
            gpuMonitor = null;
        }
    }

    @Override
    public final void onUpdate() {
        monitorView.addValue(gpuMonitor.usage, Globals.userScrolled);

        if (Globals.userScrolled) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Guards against the fragment having left its activity. A gpuMonitor already
                    // set to null by onPause throws here, and the catch swallows it.
                    if (getActivity() != null && !isDetached()) {
                        try {
                            statView0.setText(FormatUtils.formatPercent(gpuMonitor.usage));
                            // These frequencies are formatted from Hz to MHz, whereas the CPU
                            // frequency screen formats kHz.
                            statView1.setText(FormatUtils.formatHzAsMhz(gpuMonitor.frequency));
                            statView2.setText(FormatUtils.formatHzAsMhz(gpuMonitor.minFrequency));
                            statView3.setText(FormatUtils.formatHzAsMhz(gpuMonitor.maxFrequency));
                        } catch (NullPointerException ignore) {
                        }
                    }
                }
            });
        }
    }
}
