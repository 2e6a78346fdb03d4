/*
 * Adds a menu to the network fragment: menu_flying_monkey starts NetFloatingService with a mainApp
 * extra set to true, and every other item goes to the parent handler.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.floating.NetFloatingService;

public class NetworkFragment extends NetworkFragmentLite{
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_flying_monkey) {
			Intent i = new Intent(getActivity(),
					NetFloatingService.class);
			i.putExtra("mainApp", true);
			getActivity().startService(i);
		} else
			return super.onOptionsItemSelected(item);
		// Returning true marks the item as consumed.
		return true;
	}
}
