/*
 * Gives the IoFragment screen the fragment_menu options menu and handles its item by starting
 * IoFloatingService with the mainApp extra set to true. Any other item is passed to IoFragment.
 */
package com.welnelin.systemmonitor.fragment;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.floating.IoFloatingService;

public class IoFloatingFragment extends IoFragment {
    
    

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_flying_monkey) {
            Intent i = new Intent(getActivity(), IoFloatingService.class);
            i.putExtra("mainApp", true);
            getActivity().startService(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
