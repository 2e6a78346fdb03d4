/*
 * Inflates the same menu resource as the parent and handles menu_flying_monkey by starting
 * TopAppsFloatingService with a mainApp extra set to true; the show-all toggle and every other
 * item go to ProcessesFragment.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.floating.TopAppsFloatingService;

public class ProcessesFragmentPro extends ProcessesFragment {
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.topapps_fragment_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_flying_monkey) {
			Intent i = new Intent(getActivity(), TopAppsFloatingService.class);
			i.putExtra("mainApp", true);
			getActivity().startService(i);
		}
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

}
