/*
 * Shows recorded system history in four swipeable pages (CPU, RAM, I/O, network). The data is
 * either the live recording kept by HistoryBgService or, when the activity is started with a
 * SEE_ONLY name, a saved recording loaded from storage. onCreate picks the theme, puts the chosen
 * data into the static history field and wires the pager adapter. The adapter is also the page
 * listener that recolors the toolbar, title strip and status bar for each page. In the live view
 * only, the menu lets the user save the current recording under a name, or start and stop the
 * background service.
 */
package com.welnelin.systemmonitor.historybg;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.Toast;

import com.welnelin.systemmonitor.App;
import com.welnelin.systemmonitor.backend.FormatUtils;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.R;

public class HistoryBgActivity extends ActionBarActivity {

    /**
     * Indexed by page position alongside pageTitles and pageFragments; all three must keep the
     * same length and order, because getCount uses only pageFragments.length.
     */
    private static final int[] accentColors = new int[] {
            R.color.holo_blue_dark,
            R.color.holo_purple_dark,
            R.color.holo_green_dark,
            R.color.holo_orange_dark
    };

    /**
     * Set in onCreate to the service's live HistoryData or to a loaded recording; being static, it
     * can be reached without a reference to this activity, and each new instance replaces it.
     */
    public static HistoryData history;

    private static final int[] pageTitles = new int[] {
            R.string.cpu_title,
            R.string.ram_title,
            R.string.io_title,
            R.string.network_title
    };

    /**
     * Instantiated by reflection in getItem, so each class needs an accessible no-argument
     * constructor.
     */
    private static final Class[] pageFragments = {
            CpuHistoryFragment.class,
            HistoryFragment.class,
            IoHistoryFragment.class,
            NetHistoryFragment.class
    };

    private ViewPager pager;
    private HistoryPagerAdapter pagerAdapter;
    private PagerTitleStrip titleStrip;

    /**
     * Null for the live view; otherwise the saved recording's name from the SEE_ONLY extra, which
     * also hides the menu and is passed on to every page.
     */
    private String scheduleName;

    /**
     * Read in onCreate from history_bg_status_key, which the service sets while it records, and
     * flipped by the stop/start item. It picks which icon onPrepareOptionsMenu shows.
     */
    private boolean running;

    /**
     * True when FormatUtils reports the signature invalid; saving then shows a dialog instead of
     * storing anything.
     */
    private boolean unlicensed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.appContext);
        // Below Honeycomb the dark theme (1) is the default; newer versions default to light (0).
        int defaultTheme = 0;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            defaultTheme = 1;
        }

        // setTheme must run before super.onCreate and setContentView so the style applies to the
        // inflated views; a stored value other than 0, 1 or 2 leaves the activity's declared theme
        // in place.
        switch (sp.getInt("theme", defaultTheme)) {
            case 0: //light
                setTheme(R.style.AppTheme);
                break;
            case 1: //dark
                setTheme(R.style.AppThemeDark);
                break;
            case 2:
                setTheme(R.style.AppTheme);
                break;
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(R.string.background_history_title);

        pager = (ViewPager) findViewById(R.id.viewPager);
        titleStrip = (PagerTitleStrip) findViewById(R.id.pager_title_strip);

        // The name is also the key the recording was saved under, in the form "night"1000-2000
        // built by scheduleFinish.
        scheduleName = getIntent().getStringExtra("SEE_ONLY");
        if (scheduleName == null) {
            // The live view shares the service's object, and so the same lists the service appends
            // to.
            history = HistoryBgService.history;
        } else {
            history = (HistoryData) BatteryService.loadObject(App.appContext, "history", scheduleName);
        }
        pagerAdapter = new HistoryPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Because the adapter is also the page listener, every page change recolors the bars.
        pager.setOnPageChangeListener(pagerAdapter);

        running = sp.getBoolean(getString(R.string.history_bg_status_key), false);

        unlicensed = FormatUtils.isSignatureInvalid(this);

        // set color for the action bar before the first onPageSelected
        ViewTreeObserver vto = pager.getViewTreeObserver();
        // Removes itself on the first call so the coloring runs only once; returning true lets
        // that first draw go ahead.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                pager.getViewTreeObserver().removeOnPreDrawListener(this);
                int currentColor = getResources().getColor(accentColors[pager.getCurrentItem()]);
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(currentColor));
                titleStrip.setBackgroundColor(currentColor);
                // darken it by 30%
                int darkerColor = Color.rgb(
                        (int) (0.7f * Color.red(currentColor)),
                        (int) (0.7f * Color.green(currentColor)),
                        (int) (0.7f * Color.blue(currentColor)));
                // Lollipop and later set the status bar color directly, KitKat goes through
                // App.tintStatusBar, and older versions leave the status bar as it is.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    HistoryBgActivity.this.getWindow().setStatusBarColor(darkerColor);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    App.tintStatusBar(HistoryBgActivity.this, darkerColor);
                }
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Saved recordings are read-only, so they get no save or stop/start items.
        if (scheduleName == null) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.bg_activity_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save) {
            // Saving is offered only in the package with exactly this name; any other package name
            // gets a dialog that links to that app's Play Store listing.
            if (!getPackageName().equals("com.welnelin.systemmonitor")) {
                new AlertDialog.Builder(this)
                        .setTitle(App.appContext.getString(R.string.full_version_feature_title))
                        .setMessage(R.string.full_version_feature_message)
                        .setPositiveButton("Play Store", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.welnelin.systemmonitor"));
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .create()
                        .show();
            } else if (unlicensed) { // check if license is ok
                new AlertDialog.Builder(this)
                        .setTitle(App.appContext.getString(R.string.unlicensed_dialog_title))
                        .setMessage(R.string.unlicensed_dialog_body)
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {}
                        })
                        .create()
                        .show();
            } else {
                // The text typed here becomes the quoted part of the saved file's name.
                final EditText text = new EditText(this);
                text.setHint(App.appContext.getString(R.string.history_bg_history_enter_name));
                new AlertDialog.Builder(this)
                        .setTitle(R.string.history_bg_save_menu)
                        .setView(text)
                        .setPositiveButton(R.string.history_bg_save_menu, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int in) {
                                String name = text.getEditableText().toString();

                                // The file name embeds the times of the first and last CPU
                                // samples, and both fall back to now when there are no samples;
                                // e.g. name a with samples at 1000 and 2000 gives "a"1000-2000.
                                long startTime = HistoryBgService.history.samples.size() > 0 ? HistoryBgService.history.samples.get(0).timestamp : System.currentTimeMillis();
                                long endTime = HistoryBgService.history.samples.size() > 0 ? HistoryBgService.history.samples.get(HistoryBgService.history.samples.size() - 1).timestamp : System.currentTimeMillis();

                                // Stores the service's current history, not this activity's field;
                                // in the live view they are the same object unless the service has
                                // been recreated since.
                                BatteryService.saveObject(App.appContext, "history", "\"" + name + "\"" + startTime + "-" + endTime, HistoryBgService.history);
                                Toast.makeText(App.appContext, "File saved", Toast.LENGTH_SHORT).show();

                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int in) {
                            }
                        })
                        .create()
                        .show();
            }
        } else if (item.getItemId() == R.id.stop_start) {
            // Starting again recreates the activity so the new instance reads
            // HistoryBgService.history afresh and the running state from the service.
            running = !running;
            Intent i = new Intent(App.appContext, HistoryBgService.class);
            if (running) {
                startService(i);
                finish();
                startActivity(new Intent(App.appContext, HistoryBgActivity.class));
            } else {
                // Stopping keeps this activity open: the service's onDestroy clears the status
                // flag and halts the collectors, while the recorded lists stay readable here.
                stopService(i);
            }
        }

        // Makes onPrepareOptionsMenu run again so the icon matches the new state; older versions
        // call it anyway each time the menu opens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (scheduleName == null) {
            // Index 0 is the play icon and 1 the stop icon, so a running service shows stop;
            // recycle hands the TypedArray back for reuse.
            TypedArray ta = getTheme().obtainStyledAttributes(new int[]{R.attr.playIcon, R.attr.stopIcon});
            menu.findItem(R.id.stop_start).setIcon(ta.getDrawable(running ? 1 : 0));
            ta.recycle();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private final class HistoryPagerAdapter extends FragmentPagerAdapter
            implements ViewPager.OnPageChangeListener {

        public HistoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            try {
                // Each call builds a fresh page and passes SEE_ONLY along as an argument; if
                // reflection fails, the trace is printed and null is returned.
                Fragment f = (Fragment) pageFragments[i].newInstance();
                Bundle args = new Bundle();
                args.putString("SEE_ONLY", scheduleName);
                f.setArguments(args);
                return f;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public int getCount() {
            return pageFragments.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return App.appContext.getString(pageTitles[position]);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Same coloring as the one-shot pre-draw listener, keyed by the newly selected page.
            int currentColor = getResources().getColor(accentColors[position]);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(currentColor));
            titleStrip.setBackgroundColor(currentColor);
            // darken it by 30%
            int darkerColor = Color.rgb(
                    (int) (0.7f * Color.red(currentColor)),
                    (int) (0.7f * Color.green(currentColor)),
                    (int) (0.7f * Color.blue(currentColor)));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                HistoryBgActivity.this.getWindow().setStatusBarColor(darkerColor);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                App.tintStatusBar(HistoryBgActivity.this, darkerColor);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }

}
