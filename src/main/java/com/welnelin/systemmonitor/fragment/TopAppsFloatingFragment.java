/*
 * Top-processes screen with one extra menu action. It inflates the same topapps_fragment_menu as
 * the base. The menu_flying_monkey item starts TopAppsFloatingService with the boolean extra
 * "mainApp" set to true. Any other item, such as the show-all toggle, falls to
 * TopAppsBaseFragment.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.floating.TopAppsFloatingService;

/**
 * This fragment displays the running processes
 */
public class TopAppsFloatingFragment extends TopAppsBaseFragment {

    /**
     * Overrides the base menu with the same topapps_fragment_menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topapps_fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the service item, otherwise takes the base class result.
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.menu_flying_monkey:
                Intent intent = new Intent(getActivity(), TopAppsFloatingService.class);
                // The extra travels with the intent to TopAppsFloatingService.
                intent.putExtra("mainApp", true);
                getActivity().startService(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
