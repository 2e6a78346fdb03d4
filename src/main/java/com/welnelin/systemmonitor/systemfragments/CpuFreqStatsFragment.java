/*
 * Lists how long the CPU has spent at each frequency, both as rows with time and percentage and as
 * a pie chart, with one state highlighted in both. reload rebuilds the rows and the pie from
 * CpuUtils.getTimeInStates on every call. It runs on view creation, on the refresh menu item,
 * after a confirmed timer reset, and whenever the selection changes by tapping a row or the pie.
 * mSelected and numStates carry the selection and the state count between reloads.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.FrequenciesPieChart;
import com.welnelin.systemmonitor.backend.CpuUtils;
import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.lib.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class CpuFreqStatsFragment extends SherlockFragment implements View.OnClickListener {

    private View mLayout;
    private FrequenciesPieChart mPie;
    private int mSelected;
    private int numStates;
    private Context mContext;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        mLayout = inflater.inflate(R.layout.cpu_freq_state_layout, container, false);
        // Each new view starts with the first state selected.
        mSelected = 0;
        mContext = getActivity();

        reload(inflater);

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.cpu_freqs_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res;

        if (item.getItemId() == R.id.replay) {
            reload();
            res = true;
        }
        else if (item.getItemId() == R.id.resetFrequencies) {
            // Asks for confirmation first; only the positive button resets, and the negative
            // button does nothing.
            new AlertDialog.Builder(mContext).setTitle(R.string.reset_timers)
                    .setMessage(R.string.are_you_sure_message)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            try {
                                // The display reloads only after a successful reset. An
                                // IOException is printed and shown, and the display is left
                                // unchanged.
                                CpuUtils.resetTimeInStates(mContext);
                                reload();
                            }
                            catch (final IOException e) {
                                e.printStackTrace();
                                Toast.makeText(getSherlockActivity(), "Error resetting timers", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }).setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    }).create().show();
            res = true;
        }
        else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    private void reload() {
        // Builds an inflater from the current activity for callers, such as menu and click
        // handlers, that have none.
        reload(LayoutInflater.from(getSherlockActivity()));
    }

    private void reload(final LayoutInflater inflater) {
        try {
            // Rows go into the container whose id is named "cpu0". It is emptied first, so each
            // reload replaces the rows rather than appending to them.
            final ViewGroup cpuLayout = (ViewGroup) mLayout.findViewById(getResources().getIdentifier("cpu0", "id", getSherlockActivity()
                    .getPackageName()));

            cpuLayout.removeAllViews();

            int i = 0;

            // States are read fresh on every reload, so the rows and the pie show the counters at
            // that moment. A read failure ends the reload with the row container already emptied.
            final List<CpuUtils.CpuTimeInStateItem> states = CpuUtils.getTimeInStates(mContext);

            for (final CpuUtils.CpuTimeInStateItem item : states) {
                final View itemLayout = inflater.inflate(R.layout.cpu_freq_state_item, null);

                final TextView freq = (TextView) itemLayout.findViewById(R.id.tvFreq);
                final TextView time = (TextView) itemLayout.findViewById(R.id.tvFreqTime);
                final TextView perc = (TextView) itemLayout.findViewById(R.id.tvFreqPercentage);

                freq.setText(item.label);
                time.setText(StringUtils.getTimeInHMSShort(item.time, getSherlockActivity()));
                perc.setText(StringUtils.getPercentage(item.percentage));

                // Row colors cycle through the pie's color table. Entry [0] is the selected row's
                // background and entry [1] the text color for other rows; with an 8-row table,
                // state 9 would use row 1.
                final int[][] colors = FrequenciesPieChart.colors;

                if (i == mSelected) {
                    mSelected = i;
                    itemLayout.setBackgroundColor(colors[i % colors.length][0]);
                }

                final int textColor;

                // The selected row gets white text on its colored background.
                if (i == mSelected) {
                    textColor = Color.WHITE;
                }
                else {
                    textColor = colors[i % colors.length][1];
                }

                freq.setTextColor(textColor);
                time.setTextColor(textColor);
                perc.setTextColor(textColor);

                itemLayout.setOnClickListener(this);
                // The row's id is its index, which onClick reads back as the new selection.
                itemLayout.setId(i);

                i++;

                cpuLayout.addView(itemLayout);
            }

            // numStates is the count the pie click handler wraps around.
            numStates = i;

            mPie = (FrequenciesPieChart) mLayout.findViewById(R.id.pie);

            final List<FrequenciesPieChart.PieItem> slices = new LinkedList<FrequenciesPieChart.PieItem>();

            for (final CpuUtils.CpuTimeInStateItem timeItem : states) {
                final FrequenciesPieChart.PieItem pieItem = new FrequenciesPieChart.PieItem();

                // A state with frequency 0 or less is labelled as deep sleep instead of with a MHz
                // value.
                if (timeItem.frequency <= 0) {
                    pieItem.labelBottom = "Deep sleep";
                }
                else {
                    pieItem.labelBottom = (String) StringUtils.getFrequencyInMhz(timeItem.frequency);
                }

                pieItem.labelTop = StringUtils.getTimeInHMSShort(timeItem.time, mContext);
                pieItem.percentage = timeItem.percentage;
                pieItem.value = timeItem.time;

                slices.add(pieItem);
            }

            // The pie gets the same selection index as the rows, so both highlight the same state.
            mPie.setValues(slices, mSelected);
            mPie.setClickable(true);
            mPie.setOnClickListener(mPieClickListener);
        }
        catch (final FileNotFoundException e) {
            // FileNotFoundException is caught before its superclass IOException, as Java requires,
            // and gets a more specific message.
            Toast.makeText(getSherlockActivity(), "Frequencies file not found", Toast.LENGTH_SHORT).show();
        }
        catch (final IOException e) {
            Toast.makeText(getSherlockActivity(), "Error reading file", Toast.LENGTH_SHORT).show();
        }
    }

    private View.OnClickListener mPieClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Each pie tap moves the selection one state forward and wraps around: with 4 states,
            // 3 goes to 0. With no states there is nothing to select.
            if (numStates == 0) {
                return;
            }
            mSelected = (mSelected + 1) % numStates;
            reload();
        }
    };

    @Override
    public void onClick(final View v) {
        // The tapped row's id is its state index, as set in reload.
        mSelected = v.getId();
        reload();
    }
}
