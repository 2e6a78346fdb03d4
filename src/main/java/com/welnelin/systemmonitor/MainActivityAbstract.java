/*
 * Hosts a ten-page ViewPager of system monitor fragments beside a navigation drawer fragment, and
 * keeps the pager, the title strip background and the drawer's selection in step. Subclasses
 * supply the settings screen and the fragment classes for the first five pages. MonitorAdapter
 * builds the rest and also acts as the page-change and battery-color listener. The selected page
 * is restored from an intent extra or from preferences on start, and written back to preferences
 * on pause. When the layout has no DrawerLayout, the pager is instead resized to sit beside a
 * fixed navigation panel.
 */
package com.welnelin.systemmonitor;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.lib.R;
import com.welnelin.systemmonitor.systemfragments.BatteryFragment;
import com.welnelin.systemmonitor.systemfragments.BatteryStatsFragment;
import com.welnelin.systemmonitor.systemfragments.BatteryTemperatureFragment;
import com.welnelin.systemmonitor.systemfragments.CpuFreqStatsFragment;
import com.welnelin.systemmonitor.systemfragments.StorageFragment;
import com.welnelin.systemmonitor.transformers.ZoomOutPageTransformer;

import java.util.Locale;

/**
 * The main activity manages the {@link ViewPager} that shows the fragments
 * that monitor the system
 *
 */
public abstract class MainActivityAbstract extends SherlockFragmentActivity implements NavigationDrawerFragment.MenuItemSelectedListener {


    /**
     * Page indices; each one indexes titles, colors and fragmentClasses, so all three arrays must
     * keep the same order and a length of ten.
     */
    public static final int POSITION_CPU = 0;
    public static final int POSITION_RAM = 1;
    public static final int POSITION_IO = 2;
    public static final int POSITION_NET = 3;
    public static final int POSITION_TOPAPPS = 4;
    public static final int POSITION_CPU_FREQS = 5;
    public static final int POSITION_STORAGE = 6;
    public static final int POSITION_BATTERY_HIST = 7;
    public static final int POSITION_BATTERY_STATS = 8;
    public static final int POSITION_BATTERY_TEMP = 9;

    /**
     * Static flag shared across the app; MonitorAdapter sets it to true on every scroll callback
     * and on every scroll-state change.
     */
    public static boolean drawingAllowed = true;

    /**
     * Theme code as resolved by setTheme(): 0 for AppTheme, 1 for AppThemeDark, 2 for
     * AppThemeLightDark.
     */
    private int theme;
    /**
     * Null when the inflated layout has no drawer_layout view; every drawer call is guarded by
     * that check.
     */
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ViewPager viewPager;
    private PagerTitleStrip titleStrip;
    private NavigationDrawerFragment navigationFragment;
    /**
     * Filled by MonitorAdapter's constructor, so it stays null until the adapter is created in
     * onCreate.
     */
    protected Class<? extends Fragment>[] fragmentClasses;

    /**
     * Title string per page, indexed by the POSITION_ constants.
     */
    private static final int[] titles = {
            R.string.cpu_title, R.string.ram_title, R.string.io_title, R.string.network_title, R.string.top_apps_title, R.string.cpu_frequencies,
            R.string.storage_stats, R.string.battery_title, R.string.battery_stats, R.string.battery_temperature,
    };

    /**
     * Default title strip and drawer highlight color per page; on the battery history page the
     * fragment's current color replaces it when the fragment exists.
     */
    private static final int[] colors = {
            R.color.holo_blue_dark, R.color.holo_purple_dark, R.color.holo_green_dark, R.color.holo_orange_dark, R.color.holo_red_dark,
            R.color.holo_blue_light, R.color.holo_blue_dark, R.color.holo_red_light, R.color.holo_blue_dark, R.color.holo_blue_light,
    };

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Must run before super.onCreate and setContentView so the chosen style applies to the
        // inflated views.
        setTheme();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_drawer);

        navigationFragment =
                (NavigationDrawerFragment)getSupportFragmentManager().findFragmentById(R.id.drawerFragment);

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        titleStrip = (PagerTitleStrip)findViewById(R.id.pager_title_strip);

        // Posted so it runs after onCreate returns, once the adapter set below is attached and the
        // pager can move to the requested page.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                // A nonzero "pos" extra that differs from the current item wins; otherwise the
                // page saved in onPause is used. For example, with no extra and a saved value of
                // 5, the pager moves to page 5 and colors[5] is applied.
                int pos = intent.getIntExtra("pos", 0);
                if (pos != 0 && viewPager.getCurrentItem() != pos) {
                    viewPager.setCurrentItem(pos);
                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    pos = sp.getInt("pos", 0);
                    if (pos != 0 && viewPager.getCurrentItem() != pos)
                        viewPager.setCurrentItem(pos);
                }

                int color = colors[pos];
                if (pos == POSITION_BATTERY_HIST) {
                    // FragmentPagerAdapter tags its fragments as android:switcher:<pager
                    // id>:<position>, so this finds page 7's instance if it was created; otherwise
                    // the default colors[7] stays.
                    BatteryFragment batteryFragment =
                            (BatteryFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.viewPager+":"+POSITION_BATTERY_HIST);
                    if (batteryFragment != null)
                        color = batteryFragment.getCurrentColor();
                }

                navigationFragment.setSelected(pos, color);
                titleStrip.setBackgroundResource(color);
            }
        });

        // The adapter doubles as the page-change listener, so swipes update the strip color and
        // the drawer selection.
        MonitorAdapter monitorAdapter =  new MonitorAdapter(getSupportFragmentManager());
        viewPager.setAdapter(monitorAdapter);
        viewPager.setOnPageChangeListener(monitorAdapter);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);

        Intent i = getIntent();
        // A "settings" extra opens the settings screen right away through the subclass.
        boolean setts = i.getBooleanExtra("settings", false);
        if (setts)
            startSettings();

        if (theme == 1)
            getSherlock().getActionBar().setBackgroundDrawable(getResources().getDrawable(android.R.color.black));


        // Battery history recording is on by default when the preference has never been set.
        boolean start = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.battery_history_key), true);

        if (start) {
            startService(new Intent(getApplicationContext(), BatteryService.class));
        }

        // Only layouts that include a drawer_layout get the toggle and the home-as-up button.
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerToggle = new ActionBarDrawerToggle(this,
                    mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

                /** Called when a drawer has settled in a completely closed state. */
                @Override
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onDrawerClosed(View view) {
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }

                /** Called when a drawer has settled in a completely open state. */
                @Override
                public void onDrawerOpened(View drawerView) {
                    invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                }
            };

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // Makes the home icon act as the drawer toggle, which onOptionsItemSelected handles.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without a drawer, the navigation panel sits beside the pager, so the pager width becomes
        // the display width minus the panel width.
        if (mDrawerLayout == null) {
            // Posted to run after the layout pass, when the navigation panel has its width.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    int navW = navigationFragment.getView().getWidth();

                    Display display = getWindowManager().getDefaultDisplay();
                    @SuppressWarnings("deprecation")
                    int width = display.getWidth();
                    // For example, a 1280 px display with a 320 px panel leaves 960 px for the
                    // pager.
                    int w = width - navW;

                    ViewGroup.LayoutParams params = viewPager.getLayoutParams();
                    params.width = w;
                    viewPager.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        if (mDrawerLayout != null)
            mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null)
            mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the "theme" preference and applies the matching style. A missing value (-1) resolves
     * to 0 on Honeycomb or later. It resolves to 1 on older devices or when the package name
     * equals the hard-coded string. The result is saved, so later launches take the explicit
     * branches.
     */
    private void setTheme() {

        int defaultTheme = -1;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        theme = sp.getInt("theme", defaultTheme);

        switch (theme) {
            case 0: {
                setTheme(R.style.AppTheme);
                break;
            }
            case 1: {
                setTheme(R.style.AppThemeDark);
                break;
            }
            case 2: {
                setTheme(R.style.AppThemeLightDark);
                break;
            }
            default: {
                boolean status = getPackageName().equals("com.franco.kernel");
                // if it is an HoneyComb device or later
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !status)
                    theme = 0;
                else
                    theme = 1;

                setTheme(theme == 1 ? R.style.AppThemeDark : R.style.AppTheme);
                sp.edit().putInt("theme", theme).commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Uses the ActionBarSherlock inflater because the menu is that library's Menu type.
        MenuInflater mi = getSherlock().getMenuInflater();
        mi.inflate(R.menu.activity_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        // Home toggles the left drawer only when a drawer exists. Without one, home falls through
        // the settings check and is reported as not consumed.
        if (item.getItemId() == android.R.id.home && mDrawerLayout != null) {
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            else
                mDrawerLayout.openDrawer(Gravity.LEFT);
        } else if (item.getItemId() == R.id.menu_settings)
            startSettings();
        else
            consumed = false;

        return consumed;
    }

    /**
     * Opens the settings screen; called from the settings menu item and from onCreate when the
     * "settings" extra is set.
     */
    protected abstract void startSettings();

    @Override
    protected void onPause() {

        // Saves the current page so the posted runnable in onCreate can restore it on the next
        // start; commit writes synchronously before the activity pauses.
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
        e.putInt("pos", viewPager.getCurrentItem());
        e.commit();

        super.onPause();
    }

    /**
     * Creates a new fragment for each page and reacts to page changes and to battery color
     * changes.
     */
    private class MonitorAdapter extends FragmentPagerAdapter implements BatteryFragment.OnColorChangedListener, ViewPager.OnPageChangeListener {

        public MonitorAdapter(FragmentManager fm) {
            super(fm);

            // Slots 0 to 4 come from subclass hooks; slots 5 to 9 are fixed classes.
            fragmentClasses = new Class[10];
            fragmentClasses[0] = getCpuFragmentClass();
            fragmentClasses[1] = getRamFragmentClass();
            fragmentClasses[2] = getIoFragmentClass();
            fragmentClasses[3] = getNetFragmentClass();
            fragmentClasses[4] = getProcessesFragmentClass();
            fragmentClasses[5] = CpuFreqStatsFragment.class;            // CpuFreqStatsFragment
            fragmentClasses[6] = StorageFragment.class;                 // StorageFragment
            fragmentClasses[7] = BatteryFragment.class;                 // BatteryFragment
            fragmentClasses[9] = BatteryTemperatureFragment.class;      // BatteryTemperatureFragment
            fragmentClasses[8] = BatteryStatsFragment.class;            // BatteryStatsFragment
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // newInstance needs a public no-argument constructor; if instantiation throws, the
                // stack trace is printed and null is returned.
                Fragment fragment = fragmentClasses[position].newInstance();
                if (position == POSITION_BATTERY_HIST) {
                    BatteryFragment batteryFragment = (BatteryFragment) fragment;
                    // Registers the adapter so the battery fragment can push its color changes to
                    // the title strip and drawer.
                    batteryFragment.setListener(this);
                }

                return fragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public int getCount() {
            // Ten, the size allocated in the constructor.
            return fragmentClasses.length;
        }

        @Override
	    public CharSequence getPageTitle(int position) {
            // Locale.US keeps the upper-casing independent of the device language.
            return getString(titles[position]).toUpperCase(Locale.US);
	    }

        @Override
        public void onColorChanged(int resourceId) {
            // Color changes from the battery fragment are ignored unless its page is the one
            // showing.
            if (viewPager.getCurrentItem() == POSITION_BATTERY_HIST) {
                titleStrip.setBackgroundResource(resourceId);
                navigationFragment.setSelected(viewPager.getCurrentItem(), resourceId);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            drawingAllowed = true;
        }

        @Override
        public void onPageSelected(int pos) {
            // Same color choice as in onCreate: the page default, replaced by the battery
            // fragment's current color on the battery history page.
            int color = colors[pos];
            if (pos == POSITION_BATTERY_HIST) {
                BatteryFragment batteryFragment =
                        (BatteryFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.viewPager+":"+POSITION_BATTERY_HIST);
                if (batteryFragment != null)
                    color = batteryFragment.getCurrentColor();
            }

            titleStrip.setBackgroundResource(color);
            navigationFragment.setSelected(pos, color);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            drawingAllowed = true;
        }
    }

    /**
     * Called by the navigation drawer. It moves the pager with animation, closes the drawer if
     * there is one, and highlights the entry with the page color. When the page actually changes,
     * the title strip is recolored through onPageSelected.
     */
    @Override
    public void onItemSelected(int pos) {
        if (pos != viewPager.getCurrentItem())
            viewPager.setCurrentItem(pos, true);

        if (mDrawerLayout != null)
            mDrawerLayout.closeDrawer(Gravity.LEFT);

        int color = colors[pos];
        if (pos == POSITION_BATTERY_HIST) {
            BatteryFragment batteryFragment =
                    (BatteryFragment)getSupportFragmentManager().findFragmentByTag("android:switcher:"+R.id.viewPager+":"+POSITION_BATTERY_HIST);
            if (batteryFragment != null)
                color = batteryFragment.getCurrentColor();
        }
        navigationFragment.setSelected(pos, color);
    }

    /**
     * Hooks returning the fragment classes for pages 0 to 4. MonitorAdapter's constructor calls
     * them, so they cannot rely on state set after the adapter is created in onCreate.
     */
    protected abstract Class<? extends Fragment> getCpuFragmentClass();
    protected abstract Class<? extends Fragment> getRamFragmentClass();
    protected abstract Class<? extends Fragment> getIoFragmentClass();
    protected abstract Class<? extends Fragment> getNetFragmentClass();
    protected abstract Class<? extends Fragment> getProcessesFragmentClass();
}
