/*
 * Shows disk I/O activity as a graph of usage percent and three text readouts, all fed by a
 * DiskIoMonitor. onCreateView reads the update interval from preferences and builds the Handler.
 * onResume creates a monitor with that interval and this fragment as listener, and onPause halts
 * it. Each onUpdate posts a runnable through the Handler that adds the monitor's usagePercent to
 * the graph and, when Globals.userScrolled is true, refreshes the texts. Graph samples outlive the
 * view in a static list that the next view copies back.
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
import com.welnelin.systemmonitor.scheduler.DiskIoMonitor;
import com.welnelin.systemmonitor.scheduler.MonitorThread;

import java.util.List;

public class IoFragment extends Fragment implements MonitorThread.UpdateListener {

    /**
     * Milliseconds: the preference stores seconds (default 1) and is multiplied by 1000, so 3
     * becomes 3000. It is static, so every instance sees the value read last.
     */
    public static int updateInterval;

    private Handler handler;

    private Context context;

    private MonitorView monitorView;

    private DiskIoMonitor ioMonitor;

    private TextView readSpeedText;
    private TextView writeSpeedText;
    private TextView usageAvgText;

    /**
     * Static, so the samples survive view recreation and are shared by all instances of this
     * class. It stays null until the first onDestroyView.
     */
    private static List<Float> savedValues = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        this.context = getActivity();

        // Bound to the thread running onCreateView, so the runnables posted in onUpdate run there.
        handler = new Handler();

        updateInterval = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                App.appContext.getString(R.string.settings_app_io_updatefreq_key), 1) * 1000;

        View v = inflater.inflate(R.layout.io_fragment_layout, null);

        monitorView = (MonitorView)v.findViewById(R.id.monitorview);

        if(savedValues != null) {
            // Copies the saved samples into the new graph's own list. That list is saved again on
            // the next onDestroyView.
            monitorView.values.addAll(savedValues);
        }

        monitorView.setEdges(false, false, false);


        usageAvgText = (TextView)v.findViewById(R.id.usageAvg);
        readSpeedText = (TextView)v.findViewById(R.id.readSpeedValue);
        writeSpeedText = (TextView)v.findViewById(R.id.writeSpeedValue);

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Stores a reference to the graph's list, not a copy.
        savedValues = monitorView.values;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Halts a monitor left from an earlier resume, so only one monitor calls onUpdate.
        if(ioMonitor != null) {
            stopMonitor();
        }
        // Uses the interval read by the last onCreateView.
        ioMonitor = new DiskIoMonitor(updateInterval, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        stopMonitor();
    }

    private void stopMonitor() {
        if(ioMonitor != null) {
            // Nulled after halting, so onResume sees no active monitor.
            ioMonitor.halt();
            ioMonitor = null;
        }
    }

    /**
     * Called on each monitor update. The graph and the text views
     * are updated through the handler.
     */
    @Override
    public final void onUpdate() {

        handler.post(new Runnable() {
            @Override
            public final void run() {
                if(getActivity() != null && !isDetached()) {
                    // ioMonitor is nulled in onPause, so a runnable that runs after a pause can
                    // meet a null; the catch drops that one sample.
                    try {
                        monitorView.addValue(ioMonitor.usagePercent, Globals.userScrolled);
                        if(Globals.userScrolled) {
                            usageAvgText.setText(ioMonitor.getUsageText());
                            readSpeedText.setText(ioMonitor.getReadText());
                            writeSpeedText.setText(ioMonitor.getWriteText());
                        }
                    } catch(NullPointerException e) {
                        // ignored
                    }
                }
            }
        });
    }
}
