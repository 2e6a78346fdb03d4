/*
 * Adds to the CPU usage screen an options menu whose layout depends on the core count, with an
 * item that starts CpuFloatingService with the mainApp extra set to true. Any other menu choice
 * falls through to CpuFragment, which handles the core-display toggle.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.floating.CpuFloatingService;

public class CpuFloatingFragment extends CpuFragment{
    private Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This class keeps its own field because CpuFragment's context is private. onCreate runs
        // before onCreateView, so it is set before any menu callback can use it.
        context = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(CpuInfo.cpuCount() > 1) {
            inflater.inflate(R.menu.cpu_fragment_menu, menu);
        }
        else {
            inflater.inflate(R.menu.cpu_fragment_single_core_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_flying_monkey) {
            Intent i = new Intent(context, CpuFloatingService.class);
            i.putExtra("mainApp", true);
            context.startService(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
