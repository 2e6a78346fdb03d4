/*
 * ListView adapter over the public, mutable list adapterApps, which callers fill with App entries.
 * getView reuses convertView when given one and fills the icon, name, CPU, RAM and network views
 * from the App at that position. Each view is null-checked, so entry layouts that lack some of
 * these ids still work. Tapping a row opens the system app-details screen for that app's package.
 */
package com.welnelin.systemmonitor.systemfragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnelin.systemmonitor.backend.StringUtils;
import com.welnelin.systemmonitor.lib.R;

import java.util.ArrayList;
import java.util.List;

public class TopAppsAdapter extends BaseAdapter {

	private final Context context;

	public List<App> adapterApps;
	private LayoutInflater inflater;
	private int entryLayout;

	public TopAppsAdapter(Context context, int entryLayout) {
		inflater = LayoutInflater.from(context);
		// Only the starting capacity is 200; the list grows past it.
		adapterApps = new ArrayList<App>(200);
		this.entryLayout = entryLayout;
		this.context = context;
	}

	@Override
	public int getCount() {
		return adapterApps.size();
	}

	@Override
	public Object getItem(int position) {
		return adapterApps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		if (convertView != null) {
			v = convertView;
		} else
			v = inflater.inflate(entryLayout, null);

		ImageView iv = (ImageView) v.findViewById(R.id.topAppIcon);
		TextView tvName = (TextView) v.findViewById(R.id.topAppName);
		TextView tvUsageCpu = (TextView) v.findViewById(R.id.topAppUsageCpu);
		TextView tvUsageRam = (TextView) v.findViewById(R.id.topAppUsageRam);
		TextView tvUsageNet = (TextView) v.findViewById(R.id.topAppUsageNet);

		final App app = adapterApps.get(position);

		// The App's fields are read while holding the list's monitor, which serializes these reads
		// with any code that locks the same list.
		synchronized (adapterApps) {
			if (iv != null) {
				if (app.drawable != null) {
					iv.setImageDrawable(app.drawable);
				} else
					iv.setImageResource(android.R.drawable.sym_def_app_icon);
			}
			if (tvName != null)
				tvName.setText(app.name);
			if (tvUsageCpu != null) {
				// One decimal place, so a usage of 12.345 shows as "12.3%".
				tvUsageCpu.setText(String.format("%.1f%%", app.usage));
			}
			if (tvUsageRam != null)
				tvUsageRam.setText(StringUtils.getMemoryFromBytes(app.memory));
			if (tvUsageNet != null)
				tvUsageNet.setText(StringUtils.getSpeedSecond(app.network,
						ProcessesMonitor.updateFrequency));

		}
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Apps with no package name make the row click do nothing.
				if (app.packageName != null) {
					Intent intent = new Intent(
							android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					Uri uri = Uri.fromParts("package", app.packageName, null);
					intent.setData(uri);
					// The new-task flag is needed because context may not be an Activity when
					// starting another activity from it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}

			}
		});

		return v;
	}
}
