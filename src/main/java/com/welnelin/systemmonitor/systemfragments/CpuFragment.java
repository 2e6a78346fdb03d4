/*
 * Extends the lite CPU screen with a menu item that opens a floating CPU monitor service and
 * leaves everything else to CpuFragmentLite.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.CpuUtils;
import com.welnelin.systemmonitor.floating.CpuFloatingService;

public class CpuFragment extends CpuFragmentLite {

    private Context mContext;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        // The menu is picked by core count, and the parent's onCreateOptionsMenu is not called, so
        // exactly one of these two menus is inflated.
        if (CpuUtils.getNumCpus() > 1) {
            inflater.inflate(R.menu.cpu_fragment_menu, menu);
        }
        else {
            inflater.inflate(R.menu.cpu_fragment_single_core_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean res;

        if (item.getItemId() == R.id.menu_flying_monkey) {
            // Starts CpuFloatingService with a "mainApp" extra set to true. Any other item, such
            // as the core display toggle, falls through to CpuFragmentLite.
            final Intent intent = new Intent(mContext, CpuFloatingService.class);
            intent.putExtra("mainApp", true);
            mContext.startService(intent);
            res = true;
        }
        else {
            res = super.onOptionsItemSelected(item);
        }

        return res;
    }
}
