/*
 * Lists running processes in a ListFragment whose adapter is filled by a TopAppsStatsThread.
 * onCreate builds the Handler and the adapter. onCreateView inflates the layout and maps four
 * header buttons to comparators. onResume stops any earlier stats thread, starts a fresh one
 * sorted by CPU, and marks the CPU header; onPause clears the thread's running flag. Clicking a
 * header highlights it, switches the thread's comparator and re-sorts the shown list at once. A
 * checkable menu item flips whether all processes are shown and stores that choice in preferences.
 */
package com.welnelin.systemmonitor.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * This fragment displays the running processes
 */
@SuppressLint("UseSparseArrays")
public class TopAppsBaseFragment extends ListFragment implements View.OnClickListener {

    private AppListAdapter adapter;

    private Context context;

    private Handler handler;

    private TopAppsStatsThread updater;

    private HashMap<Integer, Comparator<CacheItem>> sortComparators;

    private TextView selectedButton;

    private View progressBar;
    private View rootView;

    /**
     * Sets up the list adapter and the options menu
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Bound to the thread running onCreate. The stats thread posts each cycle's results
        // through it.
        handler = new Handler();

        // One adapter lasts for the fragment's life and is handed to every stats thread started in
        // onResume. It is shut down only in onDestroy.
        adapter = new AppListAdapter(getActivity(), R.layout.apps_top_entry);
        setListAdapter(adapter);

        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        adapter.shutdown();
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem showAll = menu.findItem(R.id.menu_show_all_processes);
        // The check mark mirrors the stored flag, which defaults to false.
        showAll.setChecked(PreferenceManager.getDefaultSharedPreferences(App.appContext).getBoolean("showAllProcesses", false));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topapps_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_show_all_processes) {
            // Needs an updater, which exists from the first onResume. Flipping its flag changes
            // the next cycle. Storing it lets the thread made on the next resume start with the
            // same value.
            updater.showAllProcesses = !updater.showAllProcesses;
            item.setChecked(updater.showAllProcesses);
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean("showAllProcesses", updater.showAllProcesses).commit();
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.context = getActivity();

        rootView = inflater.inflate(R.layout.top_apps_layout, null);
        progressBar = rootView.findViewById(R.id.progressBar);

        rootView.findViewById(R.id.buttonCPU)
                .setOnClickListener(this);
        rootView.findViewById(R.id.buttonRAM)
                .setOnClickListener(this);
        rootView.findViewById(R.id.buttonCPUTIME)
                .setOnClickListener(this);
        rootView.findViewById(R.id.buttonName)
                .setOnClickListener(this);

        // Keyed by the header button view ids, and rebuilt on each onCreateView.
        sortComparators = new HashMap<Integer, Comparator<CacheItem>>();
        sortComparators.put(R.id.buttonName, new CacheItem.ByNameComparator());
        sortComparators.put(R.id.buttonCPU, new CacheItem.ByPercentComparator());
        sortComparators.put(R.id.buttonRAM, new CacheItem.BySizeComparator());
        sortComparators.put(R.id.buttonCPUTIME, new CacheItem.ByLastUsedComparator());

        return rootView;
    }


    /**
     * Stops the stats thread
     */
    @Override
    public void onPause() {

        // Only clears the flag. The thread finishes its current cycle, including one more post to
        // the adapter, and then exits without being joined.
        if (updater != null)
            updater.running = false;

        super.onPause();
    }

    /**
     * Stops the old stats thread and starts a new one sorted by CPU usage
     */
    @Override
    public void onResume() {

        if (updater != null) {
            // The old thread may still finish a cycle and post once while the new one starts.
            updater.running = false;
        }

        // The constructor also toggles the progress bar's visibility, and the first posted result
        // hides it.
        updater = new TopAppsStatsThread(adapter, getActivity(), handler, progressBar);

        // Sorting always starts by CPU on resume, with the CPU label underlined and the label
        // chosen before plain again.
        updater.comparator = sortComparators.get(R.id.buttonCPU);
        if (selectedButton != null) {
            selectedButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            selectedButton.setText(selectedButton.getText().toString());
        }
        selectedButton = (TextView) rootView.findViewById(R.id.buttonCPU);
        selectedButton.setText(Html.fromHtml("<u>" + selectedButton.getText() + "</u>"));

        // Read from preferences again, so a choice stored from the menu carries over.
        updater.showAllProcesses = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("showAllProcesses", false);

        // Started after the comparator and flag are set, so the first cycle already uses them.
        updater.start();

        super.onResume();
    }

    @Override
    public void onClick(View view) {
        // Only a TextView header changes highlight, but the comparator below is switched for any
        // clicked view.
        if(view instanceof TextView) {
            selectedButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            // The text loses its underline by being set back as a plain string.
            String newText = selectedButton.getText().toString().replaceAll("<u>", "").replaceAll("</u>", "");
            selectedButton.setText(newText);

            TextView tv = (TextView)view;
            tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            selectedButton = tv;
            selectedButton.setText(Html.fromHtml("<u>" + selectedButton.getText() + "</u>"));
        }
        // Uses the id lookup from onCreateView. The list is the copy last posted by the stats
        // thread.
        updater.comparator = sortComparators.get(view.getId());
        // Sorts under the list's own lock. A sort that throws ArrayIndexOutOfBoundsException is
        // ignored and the list is shown as it stands.
        synchronized (adapter.items) {
            try {
                Collections.sort(adapter.items, updater.comparator);
            } catch(ArrayIndexOutOfBoundsException e) {

            }
        }
        // Redraws with the new order right away instead of waiting for the next cycle.
        adapter.notifyDataSetChanged();
    }
}
