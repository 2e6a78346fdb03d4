/*
 * Adds a menu whose floating-monitor item starts IoFloatingService with a "mainApp" extra set to
 * true, passing every other item to IoFragmentLite.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.floating.IoFloatingService;

public class IoFragment extends IoFragmentLite {

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        // The parent's onCreateOptionsMenu is not called, so only this menu is inflated.
        inflater.inflate(R.menu.fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res;

        if (item.getItemId() == R.id.menu_flying_monkey) {
            final Intent intent = new Intent(getActivity(), IoFloatingService.class);
            intent.putExtra("mainApp", true);
            getActivity().startService(intent);
            res = true;
        }
        else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }
}
