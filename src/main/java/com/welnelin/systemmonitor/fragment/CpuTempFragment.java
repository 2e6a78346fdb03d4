/*
 * Graphs CPU temperature and shows its current, minimum, maximum and average values. onResume
 * creates a CpuSpeedMonitor with this fragment as its listener and onPause halts it. Each onUpdate
 * adds currentTemperature to the graph and, when Globals.userScrolled is true, posts a text
 * refresh. The graph's samples survive view recreation in a static list that onDestroyView saves
 * and onCreateView copies back.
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
import com.welnelin.systemmonitor.scheduler.CpuSpeedMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

import java.util.List;

public class CpuTempFragment extends Fragment implements MonitorThread.UpdateListener {

    /**
     * Static, so the history outlives both the view and the fragment instance. It refers to the
     * old view's values list itself, not a copy.
     */
    private static List<Float> savedHistory;

    private MonitorView monitorView;

    private CpuSpeedMonitor tempMonitor;

    private TextView currentView;
    private TextView minView;
    private TextView maxView;
    private TextView avgView;

    private Handler handler;

    public static int updateInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();

        // Fixed at one second here, unlike CpuFragment, which reads its interval from a
        // preference.
        updateInterval = 1000;

        View view = inflater.inflate(R.layout.cpu_temp_fragment_layout, null);

        monitorView = (MonitorView) view.findViewById(R.id.monitorview);
        monitorView.timeScale = 1000d;
        monitorView.autoScale = true;
        // Copies the saved samples into the new graph before any new value is added.
        if (savedHistory != null)
            monitorView.values.addAll(savedHistory);
        monitorView.setEdges(true, false, false);

        currentView = (TextView) view.findViewById(R.id.cpuTempCurrentValue);
        minView = (TextView) view.findViewById(R.id.cpuTempMinValue);
        maxView = (TextView) view.findViewById(R.id.cpuTempMaxValue);
        avgView = (TextView) view.findViewById(R.id.cpuTempAvgValue);
        
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (tempMonitor != null)
            stopMonitor();

        // Any earlier monitor is halted first. The activity is also passed to the monitor.
        tempMonitor = new CpuSpeedMonitor(updateInterval, this, getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        stopMonitor();
    }

    @Override
    public void onDestroyView() {
        savedHistory = monitorView.values;

        super.onDestroyView();
    }

    private void stopMonitor() {
        if (tempMonitor != null) {
            tempMonitor.halt();
            tempMonitor = null;
        }
    }

    @Override
    public final void onUpdate() {
        monitorView.addValue(tempMonitor.currentTemperature, Globals.userScrolled);

        if (Globals.userScrolled) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The runnable may run after the fragment has left its activity, so it checks
                    // first. If onPause has already set tempMonitor to null, the getter call
                    // throws and the catch swallows it.
                    if (getActivity() != null && !isDetached()) {
                        try {
                            currentView.setText(tempMonitor.getCurrentTemperature());
                            minView.setText(tempMonitor.getMinTemperature());
                            maxView.setText(tempMonitor.getMaxTemperature());
                            avgView.setText(tempMonitor.getAvgTemperature());
                        } catch (NullPointerException ignore) {
                        }
                    }
                }
            });
        }
    }
}
