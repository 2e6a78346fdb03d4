/*
 * Adds to the CPU temperature screen an options menu from fragment_menu, with an item that starts
 * CpuTempFloatingService with the mainApp extra set to true. Any other item goes to
 * CpuTempFragment.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.floating.CpuTempFloatingService;

public class CpuTempFloatingFragment extends CpuTempFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.menu_flying_monkey) {
            // The service is started through the activity, so getActivity must be non-null when
            // the item is chosen.
            Intent i = new Intent(getActivity(), CpuTempFloatingService.class);
            i.putExtra("mainApp", true);
            getActivity().startService(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
