/*
 * Lists how long the CPU has spent at each frequency, both as coloured rows and as a pie chart,
 * using CpuInfo.loadFrequencyTimes. populateStates rebuilds both views from a fresh load. refresh
 * calls it from the replay item, the reset dialog and both click paths. selectedIndex is the
 * shared state: a row click sets it, a pie click advances it, and populateStates highlights that
 * row and hands the index to the chart.
 */
package com.welnelin.systemmonitor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelin.systemmonitor.FrequenciesPieChart;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.FormatUtils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CpuFreqFragment extends Fragment implements View.OnClickListener {

    private Context context;

    private View rootView;

    private FrequenciesPieChart pieChart;

    /**
     * Index of the highlighted state. It is reset to 0 each time the view is created.
     */
    private int selectedIndex;

    /**
     * Row count from the last pass that finished the row loop. The pie click uses it to wrap the
     * selection.
     */
    private int stateCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.cpu_freq_state_layout, container, false);

        selectedIndex = 0;

        context = getActivity();

        populateStates(inflater);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cpu_freqs_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the two items handled here. Anything else is passed to Fragment.
        boolean handled = true;

        if (item.getItemId() == R.id.replay) {
            refresh();
        }
        else if(item.getItemId() == R.id.resetFrequencies) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle(R.string.reset_timers);
            dialogBuilder.setMessage(R.string.are_you_sure_message);
            dialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    try {
                        // Saves the frequency times, then reloads the list. On an IOException the
                        // trace is printed, the error is shown and the list is not refreshed.
                        CpuInfo.saveFrequencyTimes(context);
                        refresh();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The negative listener is empty, so choosing No only closes the dialog.
            dialogBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) { }
            });
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void refresh() {
        // The inflater is taken from the activity, because the one given to onCreateView is not
        // kept.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        populateStates(inflater);
    }

    private void populateStates(LayoutInflater inflater) {
        try {
        // The row container is looked up by its resource name at run time. Clearing it first makes
        // each refresh replace the rows rather than append to them.
        final int listContainerId = getResources().getIdentifier("cpu0", "id", getActivity().getPackageName());
        ViewGroup listContainer = (ViewGroup)rootView.findViewById(listContainerId);
        listContainer.removeAllViews();
        final List<CpuInfo.FrequencyTime> times = CpuInfo.loadFrequencyTimes(context);
        int statesCount = 0;
        for(CpuInfo.FrequencyTime cpuFreqState : times){
            // Each state becomes one row. The row's id is set below to its position, which onClick
            // reads back as the selected index.
            View freqView = inflater.inflate(R.layout.cpu_freq_state_item, null);
            TextView freqText = (TextView)freqView.findViewById(R.id.tvFreq);
            TextView freqTimeView = (TextView)freqView.findViewById(R.id.tvFreqTime);
            TextView freqTimePercentage = (TextView)freqView.findViewById(R.id.tvFreqPercentage);
            freqText.setText(cpuFreqState.label);
            long time = cpuFreqState.time;
            freqTimeView.setText(FormatUtils.formatUptime(time));
            freqTimePercentage.setText(FormatUtils.formatPercentPrecise(cpuFreqState.percentage));

            int[][] colors = FrequenciesPieChart.colors;
            if(statesCount == selectedIndex) {
                selectedIndex = statesCount;
                // Colours cycle by position: if colors held 8 pairs, row 9 would use pair 1.
                // Column 0 is the selected row's background and column 1 is the text colour of the
                // other rows.
                freqView.setBackgroundColor(colors[statesCount%colors.length][0]);
            }
            // The selected row gets white text on its coloured background. The other rows keep the
            // background they were inflated with.
            int textColor = statesCount == selectedIndex ? Color.WHITE : colors[statesCount%colors.length][1];
            freqText.setTextColor(textColor);
            freqTimeView.setTextColor(textColor);
            freqTimePercentage.setTextColor(textColor);
            freqView.setOnClickListener(this);
            freqView.setId(statesCount);

            listContainer.addView(freqView);

            statesCount++;
        }

        stateCount = statesCount;

        pieChart = (FrequenciesPieChart)rootView.findViewById(R.id.pie);
        List<FrequenciesPieChart.PieSlice> pieSlices = new LinkedList<FrequenciesPieChart.PieSlice>();
        for(CpuInfo.FrequencyTime cpuFreqState : times){
            FrequenciesPieChart.PieSlice ps = new FrequenciesPieChart.PieSlice();
            // A frequency of zero or less is labelled Deep sleep. Other frequencies are stored in
            // kHz and formatted as MHz.
            if(cpuFreqState.frequency <= 0)
                ps.label = "Deep sleep";
            else
                ps.label = (String) FormatUtils.formatKhzAsMhz(cpuFreqState.frequency);
            ps.timeText = FormatUtils.formatUptime(cpuFreqState.time);
            ps.percentage = cpuFreqState.percentage;
            ps.time = cpuFreqState.time;
            pieSlices.add(ps);
        }
        // The chart is passed the same selectedIndex that was used for the row colours.
        pieChart.setSlices(pieSlices, selectedIndex, true);
        pieChart.setClickable(true);                              
        pieChart.setOnClickListener(pieClickListener);
        rootView.findViewById(R.id.freqsFileNotFound).setVisibility(View.GONE);
        } catch(Exception e) {
            // Any exception reveals the freqsFileNotFound view, which a later successful load
            // hides again. Rows added before the failure stay on screen.
            rootView.findViewById(R.id.freqsFileNotFound).setVisibility(View.VISIBLE);
        };
    }

    /**
     * Created along with the fragment and attached to the chart again on every populateStates
     * pass.
     */
    private View.OnClickListener pieClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // Advances the selection cyclically. With 4 states, index 3 wraps to 0; with none
            // there is nothing to select.
            if (stateCount > 0)
                selectedIndex = (selectedIndex + 1) % stateCount;
            refresh();
        }
    };

    @Override
    public void onClick(View v) {
        // Row ids equal their positions, so clicking the third row selects index 2.
        selectedIndex = v.getId();
        refresh();
    }
}
