/*
 * A network screen with one extra menu action. The menu_flying_monkey item starts
 * NetFloatingService with the boolean extra "mainApp" set to true, and any other item goes to
 * NetworkFragment's handling.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.floating.NetFloatingService;

public class NetworkFloatingMenuFragment extends NetworkFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates fragment_menu without calling the superclass method.
        inflater.inflate(R.menu.fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.menu_flying_monkey:
                Intent intent = new Intent(getActivity(), NetFloatingService.class);
                intent.putExtra("mainApp", true);
                getActivity().startService(intent);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        // The result is true for the service item, otherwise whatever the superclass returned.
        return handled;
    }
}
