/*
 * Builds one row per core from cpu_core_item, taking child 0 of each row as the graph and child 1
 * as its stat item, and exposes both arrays in core order for the caller to fill. setNumCpus
 * rebuilds everything, so graphs handed out earlier are detached and the new ones start empty. On
 * restore the rows are rebuilt from the saved count.
 */
package com.welnelin.systemmonitor;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The CPU page's graphs: one row per core, each a MonitorView beside its stat item (cpuTitle,
 * cpuStatTitle, cpuStatVal). With one core the stat item is hidden and the page's own stats show.
 * The core count survives a state restore.
 */
public class MultiCpuLayout extends LinearLayout {

    private MonitorView[] monitorViews = new MonitorView[0];
    private View[] cpuStatItems = new View[0];

    public MultiCpuLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MultiCpuLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setNumCpus(int count) {
        // Removes all old rows, so arrays returned earlier now point at detached views.
        removeAllViews();
        MonitorView[] graphs = new MonitorView[count];
        View[] items = new View[count];
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int i = 0; i < count; i++) {
            // With attachToRoot false the row gets this layout's LayoutParams, and it is added on
            // its own below.
            ViewGroup row = (ViewGroup) inflater.inflate(R.layout.cpu_core_item, this, false);
            graphs[i] = (MonitorView) row.getChildAt(0);
            items[i] = row.getChildAt(1);
            if (count == 1) {
                items[i].setVisibility(GONE);
            }
            addView(row);
        }
        // The arrays are replaced only after every row exists.
        monitorViews = graphs;
        cpuStatItems = items;
    }

    public MonitorView[] getMonitorViews() {
        return monitorViews;
    }

    public View[] getCpuStatItems() {
        return cpuStatItems;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("super", super.onSaveInstanceState());
        // Taken from the array length, so it is 0 before the first setNumCpus call.
        state.putInt("numCpus", monitorViews.length);
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable("super"));
        // The rebuilt rows are empty; their graphs have to be filled again by the caller.
        setNumCpus(bundle.getInt("numCpus"));
    }
}
