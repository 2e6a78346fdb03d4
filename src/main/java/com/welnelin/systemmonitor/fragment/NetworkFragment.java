/*
 * Shows network throughput from a TrafficMonitor as a value-labelled graph plus three text
 * readouts. onCreateView reads the interval and rebuilds the graph from static saved samples and a
 * saved scale. onResume starts a monitor and onPause halts it. Each onUpdate widens the graph
 * scale if needed and adds the sample on the calling thread. When Globals.userScrolled is true, it
 * also posts the text updates through the Handler. onDestroyView saves the samples and the scale
 * for the next view.
 */
package com.welnelin.systemmonitor.fragment;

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
import com.welnelin.systemmonitor.scheduler.MonitorThread;
import com.welnelin.systemmonitor.scheduler.TrafficMonitor;

import java.util.List;

public class NetworkFragment extends Fragment implements MonitorThread.UpdateListener {

    private Handler handler;

    private MonitorView monitorView;

    private TrafficMonitor networkMonitor;

    /**
     * Graph maximum in bytes, starting at 100 × 1024 = 102400. It is static, so a scale that has
     * grown carries over to later views and instances.
     */
    private static double savedScale = 100.0 * 1024.0;

    private static List<Float> savedValues = null;

    private TextView throughputText;
    private TextView rxSpeedText;
    private TextView txSpeedText;

    /**
     * Milliseconds: the stored seconds (default 1) times 1000.
     */
    public static int updateInterval;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Bound to the thread running onCreateView, so the posted text updates run there.
        handler = new Handler();

        updateInterval = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                App.appContext.getString(R.string.settings_app_net_updatefreq_key), 1) * 1000;

        View v = inflater.inflate(R.layout.network_fragment_layout, null);

        monitorView = (MonitorView)v.findViewById(R.id.monitorview);
        monitorView.setLabelType(MonitorView.LabelType.VALUE);

        // Copies the saved samples into the new graph's list, which becomes the saved list again
        // on the next destroy.
        if(savedValues != null) {
            monitorView.values.addAll(savedValues);
        }

        monitorView.setEdges(false, false, false);

        // Restores the scale unless it holds -1.
        if(savedScale != -1) {
            monitorView.maxValue = savedScale;
        }

        throughputText = (TextView)v.findViewById(R.id.throughputValue);
        rxSpeedText = (TextView)v.findViewById(R.id.readSpeedValue);
        txSpeedText = (TextView)v.findViewById(R.id.writeSpeedValue);

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Keeps references to the graph's list and its current maximum, so the next onCreateView
        // can restore both.
        savedValues = monitorView.values;
        savedScale = monitorView.maxValue;

        super.onDestroyView();
    }

    /**
     * Called on each monitor update. The graph is updated directly,
     * the text views through the handler.
     */
    @Override
    public final void onUpdate() {

        // Raises the scale to fit the newest total and never lowers it. For example, a maximum of
        // 102400 and a total of 150000 give 150000.
        monitorView.maxValue = Math.max(monitorView.maxValue,
                networkMonitor.totalBytes);

        monitorView.addValue(networkMonitor.totalBytes, Globals.userScrolled);

        // Texts change only while Globals.userScrolled is true, though the graph always gets the
        // sample.
        if (Globals.userScrolled) {

            handler.post(new Runnable() {
                @Override
                public final void run() {
                    if (getActivity() != null && !isDetached()) {
                        // networkMonitor is nulled in onPause, so a post that runs after a pause
                        // can meet a null; the catch skips that refresh.
                        try {
                            throughputText.setText(networkMonitor.getTotalText());
                            rxSpeedText.setText(networkMonitor.getRxText());
                            txSpeedText.setText(networkMonitor.getTxText());
                        } catch (NullPointerException e) {
                            // ignored
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Halts a monitor left from before, so only one feeds onUpdate.
        if(networkMonitor != null) {
            stopMonitor();
        }
        // Uses the interval from the last onCreateView.
        networkMonitor = new TrafficMonitor(updateInterval, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopMonitor();
    }

    private void stopMonitor() {
        if(networkMonitor != null) {
            // Nulled so a later onResume does not halt it twice.
            networkMonitor.halt();
            networkMonitor = null;
        }
    }

}
