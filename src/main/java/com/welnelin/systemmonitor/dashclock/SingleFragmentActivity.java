/*
 * Base activity that shows one fragment supplied by createContentFragment inside a frame layout
 * with a toolbar action bar, where the home button finishes the activity.
 */
package com.welnelin.systemmonitor.dashclock;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.welnelin.systemmonitor.R;

public abstract class SingleFragmentActivity extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_frame);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		// On recreation the fragment manager restores the earlier fragment, so adding again would
		// duplicate it.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.contentFrame, createContentFragment()).commit();
		}
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public abstract Fragment createContentFragment();

}
