/*
 * Abstract activity that shows monitoring screens as swipeable pages, with a navigation drawer
 * listing the same tabs. onCreate picks a theme and builds the ordered tab list; subclasses supply
 * the fragment classes for several tabs and the settings action. The inner adapter creates each
 * page's fragment by reflection and, on every page change, recolours the action bar, title strip,
 * status bar and drawer selection. A one-shot pre-draw listener chooses the first page from an
 * intent extra or from the position that onPause saves in default preferences. The tab list and
 * the static scroll flag are the state these parts share.
 */
package com.welnelin.systemmonitor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.welnelin.systemmonitor.backend.CpuInfo;
import com.welnelin.systemmonitor.backend.CpuMonitor;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.fragment.BatteryHistoryFragment;
import com.welnelin.systemmonitor.fragment.BatteryStatsFragment;
import com.welnelin.systemmonitor.fragment.BatteryTemperatureFragment;
import com.welnelin.systemmonitor.fragment.CacheFragment;
import com.welnelin.systemmonitor.fragment.CpuFreqFragment;
import com.welnelin.systemmonitor.fragment.StorageFragment;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.transformer.PageTransformer;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class Globals extends ActionBarActivity implements
        NavigationDrawerFragment.ItemSelectedListener {

    /**
     * Describes one tab; equals and hashCode use only tabId, so two instances with the same id are
     * equal whatever their colour, title or fragment class.
     */
    public static final class TabInfo {
        public int tabId;
        public int titleRes;
        public int colorRes;
        public Class<? extends Fragment> fragmentClass;

        public TabInfo(int tabId, int colorRes, int titleRes, Class<? extends Fragment> fragmentClass) {
            this.tabId = tabId;
            this.colorRes = colorRes;
            this.titleRes = titleRes;
            this.fragmentClass = fragmentClass;
        }

        /**
         * Leaves colorRes and titleRes at 0 and fragmentClass null, so an instance built this way
         * carries only an id.
         */
        public TabInfo(int tabId) {
            this.tabId = tabId;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + tabId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            TabInfo other = (TabInfo) obj;
            if (tabId != other.tabId)
                return false;
            return true;
        }
    }

	private static final String THEME = "theme";
	private ViewPager viewPager;
	private PagerTitleStrip pagerTitleStrip;
	protected List<TabInfo> tabs;
    /**
     * Static, so the value is shared by every instance of every subclass; the shown code only ever
     * sets it to true.
     */
    public static boolean userScrolled = true;
	/**
	 * 0 selects the light style and 1 the dark style; see the switch in onCreate.
	 */
	private int theme;
	private NavigationDrawerFragment navigationDrawerFragment;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Load the "last seen" theme
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// -1 means no theme has been saved yet, which falls through to the default branch.
		theme = prefs.getInt(THEME, -1);
		switch (theme) {
		case 0:
			setTheme(R.style.AppTheme);
			break;
		case 1:
			setTheme(R.style.AppThemeDark);
			break;
		default:
            boolean kernelApp = getPackageName().equals("com.example.kernelapp");
            // Light (0) on Honeycomb or later unless the package name matches the one compared
            // above; dark (1) otherwise. The choice is saved, so later launches take case 0 or 1
            // directly.
            theme = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && !kernelApp ? 0 : 1;
			setTheme(theme == 1 ? R.style.AppThemeDark : R.style.AppTheme);
			prefs.edit().putInt(THEME, theme).apply();
			break;
		}

		// setTheme runs before super.onCreate and setContentView, so the inflated views pick up
		// the chosen style.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.nav_drawer);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		// A tab's index in this list is its pager position. The temperature and GPU tabs are
		// optional, so the positions of every later tab depend on the device.
		tabs = new LinkedList<>();
		tabs.add(new TabInfo(R.id.tab_cpu, R.color.holo_blue_dark,
				R.string.cpu_title, getCpuFragmentClass()));
		// The temperature tab is added only when a temperature file is found and exists on this
		// device.
		if (CpuInfo.findTemperatureFile() != null && CpuInfo.findTemperatureFile().exists()) {
			tabs.add(new TabInfo(R.id.tab_cpu_temperature,
					R.color.holo_blue_dark, R.string.cpu_temperature, getCpuTempFragmentClass()));
		}
        if (CpuMonitor.getInstance().isSupported()) {
            tabs.add(new TabInfo(R.id.tab_gpu,
                    R.color.holo_blue_dark, R.string.gpu, getGpuFragmentClass()));
        }
		tabs.add(new TabInfo(R.id.tab_ram, R.color.holo_purple_dark,
				R.string.ram_title, getRamFragmentClass()));
		tabs.add(new TabInfo(R.id.tab_io, R.color.holo_green_dark,
				R.string.io_title, getIoFragmentClass()));
		tabs.add(new TabInfo(R.id.tab_net, R.color.holo_orange_dark,
				R.string.network_title, getNetFragmentClass()));
		tabs.add(new TabInfo(R.id.tab_top_apps, R.color.holo_red_dark,
                R.string.top_apps_title, getTopAppsFragmentClass()));
		tabs.add(new TabInfo(R.id.tab_cpu_freqs,
				R.color.holo_blue_light, R.string.cpu_frequencies,
                CpuFreqFragment.class));
		tabs.add(new TabInfo(R.id.tab_storage_stats,
				R.color.holo_blue_dark,
				R.string.storage_stats, StorageFragment.class));
		tabs.add(new TabInfo(R.id.tab_apps_cache,
				R.color.holo_blue_dark,
				R.string.cache_stats, CacheFragment.class));
		tabs.add(new TabInfo(R.id.tab_battery_history,
				R.color.holo_red_light,
				R.string.battery_title, BatteryHistoryFragment.class));
		tabs.add(new TabInfo(R.id.tab_battery_stats,
				R.color.holo_blue_dark,
				R.string.battery_stats, BatteryStatsFragment.class));
		tabs.add(new TabInfo(R.id.tab_battery_temperature,
				R.color.holo_blue_light,
				R.string.battery_temperature, BatteryTemperatureFragment.class));

		navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.drawerFragment);
		navigationDrawerFragment.retainItems(tabs);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		viewPager.setPageTransformer(true, new PageTransformer());
		pagerTitleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);

		// Runs once, before the first frame: the listener removes itself at once, and the adapter
		// set later in onCreate is already attached by then.
		viewPager.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						viewPager.getViewTreeObserver()
								.removeOnPreDrawListener(this);
						
						int selFromActivity = getIntent().getIntExtra(
								"pos", 0);
						int selectedPage;
						// findTabIndex returns 0 for an unknown id. For example, with both
						// optional tabs present an extra of R.id.tab_ram maps to 3 (cpu 0,
						// temperature 1, GPU 2, ram 3).
						int idx = findTabIndex(selFromActivity);		
						if (idx < 0 || idx >= tabs.size()) {
							idx = 0;
						}
						// Index 0 means either no extra, an unknown tab id or the first tab, so
						// the last page saved in onPause is restored instead. A page saved with
						// more optional tabs than now becomes the last one, as the pager shows.
						if (idx == 0 || viewPager.getCurrentItem() == idx) {
							// dont change
							SharedPreferences prefs = PreferenceManager
									.getDefaultSharedPreferences(App.appContext);
							selectedPage = Math.min(prefs.getInt("pos", 0), tabs.size() - 1);
							if (selectedPage != 0
									&& viewPager.getCurrentItem() != selectedPage) {
								
								viewPager.setCurrentItem(selectedPage);
							}							
						} else {
							viewPager.setCurrentItem(idx);
							selectedPage = idx;							
						}

						// The same recolouring runs in onPageSelected; it is done here as well for
						// the page shown first.
						TabInfo info = tabs.get(selectedPage);
						int colorRes = info.colorRes;
						// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>"
						if (info.fragmentClass
								.equals(BatteryHistoryFragment.class)) {
							// This lookup finds the fragment only if the adapter has already
							// created it; otherwise the tab's own colour is kept.
							BatteryHistoryFragment fragment = (BatteryHistoryFragment) getSupportFragmentManager()
									.findFragmentByTag(
											"android:switcher:"
													+ R.id.viewPager
													+ ":"
													+ selectedPage);
							if (fragment != null) {
								colorRes = fragment.getLineResId();
							}
						} else if (info.fragmentClass.equals(CacheFragment.class)) {
							CacheFragment fragment = (CacheFragment) getSupportFragmentManager()
									.findFragmentByTag(
											"android:switcher:"
													+ R.id.viewPager
													+ ":"
													+ selectedPage);
							fragment.loadIfNeeded();
						} else if (info.fragmentClass.equals(StorageFragment.class)) {
							StorageFragment fragment = (StorageFragment) getSupportFragmentManager()
									.findFragmentByTag(
											"android:switcher:"
													+ R.id.viewPager
													+ ":"
													+ selectedPage);
							fragment.loadIfNeeded();
						}
						
						int color = getResources().getColor(colorRes);
						navigationDrawerFragment.selectItem(info.tabId, colorRes);
						getSupportActionBar().setBackgroundDrawable(
								new ColorDrawable(color));
						pagerTitleStrip.setBackgroundResource(colorRes);

						// Status bar uses a darker shade of the tab color
						int darker = Color.rgb(
								(int) (Color.red(color) * 0.7f),
								(int) (Color.green(color) * 0.7f),
								(int) (Color.blue(color) * 0.7f));
						// Lollipop and later set the window's status bar colour directly, KitKat
						// goes through App.tintStatusBar, and older versions leave the status bar
						// unchanged.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							getWindow().setStatusBarColor(darker);
						} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							App.tintStatusBar(Globals.this, darker);
						}

						return true;
					}
				});

		TabPagerAdapter pagerAdapter = new TabPagerAdapter(
				getSupportFragmentManager());

		viewPager.setAdapter(pagerAdapter);
		// The adapter also receives page-change events, which drive the recolouring in
		// onPageSelected.
		viewPager.setOnPageChangeListener(pagerAdapter);
		// Only one page on each side of the current one is kept built.
		viewPager.setOffscreenPageLimit(1);

		// An intent carrying settings=true opens the subclass's settings at once.
		if (getIntent().getBooleanExtra("settings", false)) {
			openSettings();
		}

		SharedPreferences defaultPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// The battery history preference defaults to true, so the service starts unless the user
		// has turned it off.
		if (defaultPrefs.getBoolean(
				App.appContext.getString(R.string.battery_history_key), true)) {
			Intent serviceIntent = new Intent(App.appContext, BatteryService.class);
			startService(serviceIntent);
		}

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		// A layout without a DrawerLayout shows the drawer fragment beside the pager; onResume
		// then narrows the pager to the space left over, once the drawer is laid out.
		if (drawerLayout != null) {
			// Opening or closing the drawer invalidates the options menu so that it is rebuilt for
			// the new state.
			drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
					R.string.drawer_close) {

				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onDrawerClosed(View drawerView) {
					invalidateOptionsMenu();
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					invalidateOptionsMenu();
				}

			};

			drawerLayout.setDrawerListener(drawerToggle);
			// These enable the home button that onOptionsItemSelected uses to toggle the drawer.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (drawerLayout == null) {
			// Posted so that it runs after the layout pass, when the drawer has its width.
			viewPager.post(new Runnable() {
				@Override
				public void run() {
					// For example, a 1280-pixel-wide screen with a 320-pixel drawer gives the
					// pager 960 pixels.
					int drawerWidth = navigationDrawerFragment.getView().getWidth();
					int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
					int width = screenWidth - drawerWidth;
					ViewGroup.LayoutParams params = viewPager.getLayoutParams();
					params.width = width;
					viewPager.setLayoutParams(params);
				}
			});
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		if (drawerLayout != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// drawerToggle is null when the layout has no DrawerLayout.
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home toggles the left drawer, and the settings item delegates to the subclass. Anything
		// else, or home with no drawer, returns false so the item counts as unhandled.
		if (item.getItemId() == android.R.id.home) {
			if (drawerLayout == null) {
				return false;
			}
			if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
		} else if (item.getItemId() == R.id.menu_settings) {
			openSettings();
		} else {
			return false;
		}
		return true;

	}

	/**
	 * Serves pages from tabs and also listens for page changes and battery line changes to keep
	 * the colours in sync with the page shown.
	 */
	private final class TabPagerAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener, BatteryHistoryFragment.OnLineChangeListener {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only for a position with no existing fragment under its
		 * tag. The class is instantiated through its no-argument constructor, and the method
		 * returns null if that fails.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			try {
				fragment = tabs.get(position).fragmentClass.newInstance();

				// The battery history fragment reports line colour changes back to this adapter
				// through onLineChanged.
				if (tabs.get(position).fragmentClass
						.equals(BatteryHistoryFragment.class)) {
					((BatteryHistoryFragment) fragment).listener = this;
				}
			} catch (InstantiationException | IllegalAccessException e) {
				e.printStackTrace();
				fragment = null;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Upper-casing with Locale.US keeps titles the same on every device locale; some
			// locales map letters such as "i" differently.
			return App.appContext.getString(tabs.get(position).titleRes).toUpperCase(
					Locale.US);
		}

		@Override
		public void onLineChanged(int colorRes) {
			// A line change from the battery page is applied only while that page is current, so a
			// page kept off screen cannot recolour the bars.
			if (tabs.get(viewPager.getCurrentItem()).fragmentClass
					.equals(BatteryHistoryFragment.class)) {
				pagerTitleStrip.setBackgroundResource(colorRes);
				getSupportActionBar().setBackgroundDrawable(
						new ColorDrawable(getResources().getColor(colorRes)));
				navigationDrawerFragment.selectItem(
						tabs.get(viewPager.getCurrentItem()).tabId, colorRes);
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Both scroll callbacks set the shared flag to true on every event.
			userScrolled = true;
		}

		@Override
		public void onPageSelected(int position) {
            // Pages not yet created have no fragment under their tag, so each lookup is
            // null-checked, and the tab's own colour is used instead.
            TabInfo info = tabs.get(position);
			int colorRes = info.colorRes;
			if (info.fragmentClass.equals(BatteryHistoryFragment.class)) {
				BatteryHistoryFragment fragment = (BatteryHistoryFragment) getSupportFragmentManager()
						.findFragmentByTag(
								"android:switcher:" + R.id.viewPager + ":"
										+ position);
				if (fragment != null) {
					colorRes = fragment.getLineResId();
				}
			} else if (info.fragmentClass.equals(CacheFragment.class)) {
				CacheFragment fragment = (CacheFragment) getSupportFragmentManager()
						.findFragmentByTag(
								"android:switcher:" + R.id.viewPager + ":"
										+ position);
				if (fragment != null) {
					fragment.loadIfNeeded();
				}
			} else if (info.fragmentClass.equals(StorageFragment.class)) {
				StorageFragment fragment = (StorageFragment) getSupportFragmentManager()
						.findFragmentByTag(
								"android:switcher:" + R.id.viewPager + ":"
										+ position);
				if (fragment != null) {
					fragment.loadIfNeeded();
				}
			}	

			int color = getResources().getColor(colorRes);
			navigationDrawerFragment.selectItem(info.tabId, colorRes);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
			pagerTitleStrip.setBackgroundResource(colorRes);

			int darker = Color.rgb((int) (Color.red(color) * 0.7f),
					(int) (Color.green(color) * 0.7f),
					(int) (Color.blue(color) * 0.7f));
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(darker);
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				App.tintStatusBar(Globals.this, darker);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
            userScrolled = true;
		}

	}

	private int findTabIndex(int tabId) {
		// Linear search over tabs; an unknown id gives 0, the same as the first tab.
		for (int i = 0; i < tabs.size(); ++i) {
			if (tabs.get(i).tabId == tabId) {
				return i;
			}
		}
		return 0;
	}

	@Override
	protected void onPause() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(Globals.this);
		SharedPreferences.Editor editor = prefs.edit();
		// The pager position is stored, not the tab id, so the value depends on which optional
		// tabs exist; onCreate clamps it on restore.
		editor.putInt("pos", viewPager.getCurrentItem());
		// commit writes synchronously, so the position is stored before the activity goes on
		// pausing.
		editor.commit();
		super.onPause();
	}

	@Override
	public final void onItemSelected(int tabId) {
		int idx = findTabIndex(tabId);
		TabInfo tabInfo = tabs.get(idx);
		if (idx != viewPager.getCurrentItem()) {
			viewPager.setCurrentItem(idx, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		}

		int colorRes = tabInfo.colorRes;
		if (tabInfo.fragmentClass.equals(BatteryHistoryFragment.class)) {
			BatteryHistoryFragment fragment = (BatteryHistoryFragment) getSupportFragmentManager()
					.findFragmentByTag(
							"android:switcher:" + R.id.viewPager + ":"
									+ idx);
			colorRes = fragment.getLineResId();
		}

		navigationDrawerFragment.selectItem(tabId, colorRes);
	}

    /**
     * Opened from the menu, or from onCreate when the intent carries settings=true.
     */
    protected abstract void openSettings();

    protected abstract Class<? extends Fragment> getNetFragmentClass();

    protected abstract Class<? extends Fragment> getIoFragmentClass();

    protected abstract Class<? extends Fragment> getRamFragmentClass();

    protected abstract Class<? extends Fragment> getCpuFragmentClass();

    protected abstract Class<? extends Fragment> getTopAppsFragmentClass();

    /**
     * Called only when the temperature file exists; getGpuFragmentClass is likewise called only
     * when CpuMonitor reports support.
     */
    protected abstract Class<? extends Fragment> getCpuTempFragmentClass();

    protected abstract Class<? extends Fragment> getGpuFragmentClass();

}
