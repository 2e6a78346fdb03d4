/*
 * Shows CPU usage graphs for up to four cores, along with usage and frequency text, fed by a
 * CpuMonitor that calls onUpdate with each sample. onCreateView finds the views, restores graph
 * history from static lists and applies the core-count preference through changeVisibility.
 * onResume creates the monitor and onPause stops it. onDestroyView saves graph history back to the
 * statics. Text updates are posted through a Handler rather than set inside onUpdate, and the
 * displayAllCores preference, toggled from the menu on multi-core devices, switches between one
 * graph and one graph per core.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.MainActivityAbstract;
import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.backend.CpuUtils;
import com.welnelin.systemmonitor.lib.R;
import com.welnelin.systemmonitor.monitor.CpuMonitor;
import com.welnelin.systemmonitor.monitor.MonitorAbstract;

import java.util.List;

public class CpuFragmentLite extends SherlockFragment implements MonitorAbstract.MonitorListener, MonitorFragment {

    /**
     * Interval in milliseconds passed to each new CpuMonitor. It is static, so every instance
     * shares the last value read by initKey.
     */
    public static int updateFrequency;

    private Context mContext;
    private Handler cpuHandler;
    private CpuMonitor mCpuMonitor;
    private View mLayout;
    private MonitorView monitorView;
    private MonitorView monitorView2;
    private MonitorView monitorView3;
    private MonitorView monitorView4;
    private MonitorView[] monitorViews;
    private TextView usageTv;
    private TextView speedTv;
    private TextView minSpeedTv;
    private TextView maxSpeedTv;
    private View quadcoreLayout;
    private View statsLayout;
    private TextView[] cpuStatVal;
    private TextView[] cpuStatTitle;
    private TextView[] cpuTitle;
    private View statsLayoutCpu;

    /**
     * These statics outlive the view. numCpus is how many graphs are drawn, from 1 to 4, and vals
     * to vals4 keep each graph's history from onDestroyView until the next onCreateView.
     */
    private static boolean displayAllCores;
    private static int numCpus;
    private int realNumCpus;
    private static List<Float> vals;
    private static List<Float> vals2;
    private static List<Float> vals3;
    private static List<Float> vals4;
    private boolean mStartOnResume;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        mContext = getActivity();

        initKey();

        cpuHandler = new Handler();

        mLayout = inflater.inflate(R.layout.cpu_fragment_layout, null);

        monitorView = (MonitorView) mLayout.findViewById(R.id.monitorview);
        // Restores the history saved by onDestroyView, so a recreated view, for example after
        // rotation, continues the graphs instead of starting empty.
        if (vals != null) {
            monitorView.values.addAll(vals);
        }

        monitorView2 = (MonitorView) mLayout.findViewById(R.id.monitorview2);
        if (vals2 != null) {
            monitorView2.values.addAll(vals2);
        }

        monitorView3 = (MonitorView) mLayout.findViewById(R.id.monitorview3);
        if (vals3 != null) {
            monitorView3.values.addAll(vals3);
        }

        monitorView4 = (MonitorView) mLayout.findViewById(R.id.monitorview4);
        if (vals4 != null) {
            monitorView4.values.addAll(vals4);
        }

        // Index i in this array is core i; changeVisibility and onUpdate both reach the graphs
        // through it.
        monitorViews = new MonitorView[]{monitorView, monitorView2, monitorView3, monitorView4};

        usageTv = (TextView) mLayout.findViewById(R.id.usageAvg);
        speedTv = (TextView) mLayout.findViewById(R.id.speedValue);
        minSpeedTv = (TextView) mLayout.findViewById(R.id.minSpeedValue);
        maxSpeedTv = (TextView) mLayout.findViewById(R.id.maxSpeedValue);

        quadcoreLayout = mLayout.findViewById(R.id.quadCoreLayout);

        statsLayout = mLayout.findViewById(R.id.stats_layout);
        statsLayoutCpu = mLayout.findViewById(R.id.stats_layout_cpu);

        cpuStatTitle = new TextView[4];
        cpuStatVal = new TextView[4];
        cpuTitle = new TextView[4];

        // The per-core text views are found by name, for example "cpuStatTitle2", "cpuStatVal2"
        // and "cpuTitle2" for the third core. The layout must define all four sets, since
        // changeVisibility touches every index.
        for (int i = 0; i < 4; i++) {
            final int idUsage = getResources().getIdentifier("cpuStatTitle" + i, "id", mContext.getPackageName());
            final int idFreq = getResources().getIdentifier("cpuStatVal" + i, "id", mContext.getPackageName());
            final int idTitle = getResources().getIdentifier("cpuTitle" + i, "id", mContext.getPackageName());

            cpuStatTitle[i] = (TextView) mLayout.findViewById(idUsage);
            cpuStatVal[i] = (TextView) mLayout.findViewById(idFreq);
            cpuTitle[i] = (TextView) mLayout.findViewById(idTitle);
        }

        // Must follow the lookups above, because it sets the visibility of views in all three
        // arrays and in monitorViews.
        changeVisibility();
        setHasOptionsMenu(true);

        return mLayout;
    }

    /**
     * With displayAllCores off, one graph is drawn. With it on, which is the default, there is one
     * graph per core up to the four views, so 8 cores give min(8, 4) = 4 and 2 cores give 2.
     */
    private void initNumCpus() {
        realNumCpus = CpuUtils.getNumCpus();
        displayAllCores = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("displayAllCores", true);

        if (!displayAllCores) {
            numCpus = 1;
        }
        else {
            numCpus = Math.min(realNumCpus, monitorViews.length);

        }
    }

    private void changeVisibility() {
        initNumCpus();

        // Hides indices from 3 down to numCpus and shows the rest; with numCpus = 2, indices 3 and
        // 2 are hidden and 0 and 1 are shown.
        for (int i = 3; i >= numCpus; i--) {
            monitorViews[i].setVisibility(View.GONE);
            cpuStatTitle[i].setVisibility(View.GONE);
            cpuStatVal[i].setVisibility(View.GONE);
            cpuTitle[i].setVisibility(View.GONE);
        }
        for (int i = 0; i < numCpus; i++) {
            monitorViews[i].setVisibility(View.VISIBLE);
            cpuStatTitle[i].setVisibility(View.VISIBLE);
            cpuStatVal[i].setVisibility(View.VISIBLE);
            cpuTitle[i].setVisibility(View.VISIBLE);
        }

        // quadcoreLayout is shown in landscape only when four graphs are drawn, and in portrait
        // whenever two or more are.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (numCpus < 4) {
                quadcoreLayout.setVisibility(View.GONE);
            }
            else {
                quadcoreLayout.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (numCpus < 2) {
                quadcoreLayout.setVisibility(View.GONE);
            }
            else {
                quadcoreLayout.setVisibility(View.VISIBLE);
            }
        }

        // Several graphs use the per-core stats block. A single graph uses the block with average
        // usage, current speed and min/max speed.
        if (numCpus > 1) {
            statsLayout.setVisibility(View.GONE);
            statsLayoutCpu.setVisibility(View.VISIBLE);
        }
        else {
            statsLayout.setVisibility(View.VISIBLE);
            statsLayoutCpu.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {


        // The toggle menu is inflated only on multi-core devices, so a single-core device gets no
        // options here.
        if (CpuUtils.getNumCpus() > 1) {


            inflater.inflate(R.menu.cpu_fragment_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res;

        if (item.getItemId() == R.id.display_all_cores) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            final SharedPreferences.Editor editor = sp.edit();
            // Flips the stored flag (default true) and writes it before changeVisibility, which
            // re-reads it through initNumCpus. The running monitor is not restarted; onUpdate uses
            // the new numCpus on its next call.
            editor.putBoolean("displayAllCores", !sp.getBoolean("displayAllCores", true));
            editor.commit();
            changeVisibility();
            res = true;
        }
        else {
            res = false;
        }

        return res;
    }

    @Override
    public void onDestroyView() {
        // Keeps each graph's value list so the next onCreateView can copy it into the new graphs.
        vals = monitorView.values;
        vals2 = monitorView2.values;
        vals3 = monitorView3.values;
        vals4 = monitorView4.values;
        super.onDestroyView();
    }

    @Override
    public void onUpdate() {
        // In single-graph mode, entry 0 of cpuUsage is drawn. Otherwise core i reads entry i + 1,
        // so with two cores the graphs take entries 1 and 2, while frequencies use getCpuFreq(0)
        // and getCpuFreq(1) without the shift.
        final int jump = numCpus == 1 ? 0 : 1;

        for (int i = 0; i < numCpus; ++i) {
            // The offline flag is refreshed for each drawn core before its value is added.
            monitorViews[i].offline = CpuUtils.isCpuOffline(i);
            monitorViews[i].addValue(mCpuMonitor.cpuUsage[i + jump], MainActivityAbstract.drawingAllowed);

            // addValue also receives drawingAllowed; when it is false, no stats text is posted for
            // this sample.
            if (MainActivityAbstract.drawingAllowed) {
                if (numCpus > 1) {
                    updateStats(i, mCpuMonitor.getCpuUsage(i + jump), mCpuMonitor.getCpuFreq(i));
                }
                else {
                    updateStats(mCpuMonitor.getCpuUsage(i + jump), mCpuMonitor.getCpuFreq(0), mCpuMonitor.getMinCpuFreq(0),
                            mCpuMonitor.getMaxCpuFreq(0));
                }
            }
        }
    }

    /**
     * Single-graph stats. The text is set in a Runnable posted to cpuHandler, which was created in
     * onCreateView, so it runs on that thread's looper. If the views are gone by then, the
     * NullPointerException is caught and that update is dropped.
     */
    private void updateStats(final String usage, final String freq, final String min, final String max) {
        cpuHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    usageTv.setText(usage);
                    speedTv.setText(freq);
                    minSpeedTv.setText(min);
                    maxSpeedTv.setText(max);
                }
                catch (final NullPointerException e) {
                }
            }
        });
    }

    /**
     * Per-core stats: usage goes to cpuStatTitle[cpu] and frequency to cpuStatVal[cpu], posted the
     * same way as the single-graph stats.
     */
    private void updateStats(final int cpu, final String usage, final String freq) {
        cpuHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cpuStatTitle[cpu].setText(usage);
                    cpuStatVal[cpu].setText(freq);
                }
                catch (final NullPointerException e) {
                }
            }
        });
    }

    /**
     * Stops the monitor and clears the field, so resumeMonitor and repeated pauses can tell that
     * no monitor is running.
     */
    @Override
    public void pauseMonitor() {
        if (mCpuMonitor != null) {
            mCpuMonitor.stopRunning();
            mCpuMonitor = null;
        }
    }

    @Override
    public void resumeMonitor() {
        // An existing monitor is stopped first, so calling this twice does not leave the old
        // monitor running beside the new one.
        if (mCpuMonitor != null) {
            pauseMonitor();
        }

        // Uses the current updateFrequency and registers this fragment as the listener whose
        // onUpdate receives each sample.
        mCpuMonitor = new CpuMonitor(updateFrequency, true, this, true);

    }

    @Override
    public void onPause() {
        super.onPause();

        pauseMonitor();
    }

    @Override
    public void onResume() {
        super.onResume();

        resumeMonitor();
    }

    private void initKey() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        // The setting is stored in seconds with a default of 1; a stored 2 gives 2000 ms.
        updateFrequency = sp.getInt(getString(R.string.settings_app_cpu_updatefreq_key), 1) * 1000;
    }
}
