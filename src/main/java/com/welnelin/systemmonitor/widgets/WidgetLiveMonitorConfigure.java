/*
 * Lets the user set up one home-screen monitor widget: a preview built from a MonitorView filled
 * with random values sits above a preference list bound to the widget's own preferences file
 * "widget-<id>". onCreate picks a WidgetStyle from the widget's provider class, seeds default
 * colors, builds the preview and attaches WidgetConfigFragment. Every preference change, and every
 * window focus change, runs applyPreferences, which redraws the preview from the stored values.
 * Menu actions save and finish, reset colors, export or import the settings file, and share a
 * picture of the preview. Finishing returns the widget id as the result and either starts the
 * matching update service or updates the battery widget directly.
 */
package com.welnelin.systemmonitor.widgets;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnelin.systemmonitor.MonitorView;
import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.styles.BatteryWidgetStyle;
import com.welnelin.systemmonitor.styles.CpuWidgetStyle;
import com.welnelin.systemmonitor.styles.IoWidgetStyle;
import com.welnelin.systemmonitor.styles.NetworkWidgetStyle;
import com.welnelin.systemmonitor.styles.RamWidgetStyle;
import com.welnelin.systemmonitor.styles.WidgetStyle;
import com.welnelin.systemmonitor.fragment.FileChooserFragment;
import com.welnelin.systemmonitor.settings.SeekBarPreference;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The preview views are kept in fields so applyPreferences can restyle them on every change.
 * appWidgetId is read once in onCreate and names the preferences file that every other method
 * opens.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class WidgetLiveMonitorConfigure extends ActionBarActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, FileChooserFragment.OnDirectoryChosenListener {

    /**
     * Stays 0 until onCreate reads the intent extra. Every preferences name, settings file path
     * and result intent is built from it.
     */
    int appWidgetId = 0;

    /**
     * Static, so all instances of this activity share it. It is replaced in each onCreate that
     * gets past the id check, and it supplies the default colors, titles and label type.
     */
    private static WidgetStyle widgetStyle;

    private MonitorView monitor;

    private TextView stat0;
    private TextView stat1;
    private TextView stat2;
    private TextView stat3;

    private View layoutView;

    private TextView titleView;
    private TextView statTitle1;
    private TextView statTitle0;
    private TextView statTitle2;
    private TextView statTitle3;

    /**
     * App-wide theme index from the default preferences: 0 is light and 1 is dark. It is separate
     * from the string "theme" in the widget file that applyPreferences reads for the preview.
     */
    private int theme;

    static final String[] keyTable = new String[]{
            "abbc",
            "bdif",
            "dij"
    };

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so that the views
        // inflate with it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        theme = prefs.getInt("theme", 0);
        switch (theme) {
            case 0:
                setTheme(R.style.AppThemeWidgetLightConfig);
                break;
            case 1:
                setTheme(R.style.AppThemeDarkWidgetConfig);
                break;
            // An unknown stored index falls back to light and is written back just below, so the
            // next launch reads 0.
            default:
                theme = 0;
                setTheme(R.style.AppThemeWidgetLightConfig);
                break;
        }
        prefs.edit().putInt("theme", theme).commit();
        super.onCreate(savedInstanceState);


        // Find the widget id from the intent.
        Intent intent = getIntent();
        // With no extras, appWidgetId stays 0, which equals INVALID_APPWIDGET_ID, so the check
        // below ends the activity.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            // The return keeps the rest of the setup from running on an activity that is already
            // finishing.
            return;
        }

        // Null info falls back to the CPU style. getServiceClass likewise picks the CPU service
        // when the info is missing.
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(appWidgetId);
        if (info == null) {
            widgetStyle = new CpuWidgetStyle();
        } else {
            // Providers are matched by their exact fully qualified class name. Any provider not
            // listed here also gets the CPU style.
            String className = info.provider.getClassName();
            if (CpuWidgetProvider.class.getName().equals(className)) {
                widgetStyle = new CpuWidgetStyle();
            } else if (RamWidgetProvider.class.getName().equals(className)) {
                widgetStyle = new RamWidgetStyle();
            } else if (IoWidgetProvider.class.getName().equals(className)) {
                widgetStyle = new IoWidgetStyle();
            } else if (NetworkWidgetProvider.class.getName().equals(className)) {
                widgetStyle = new NetworkWidgetStyle();
            } else if (BatteryWidgetCompleteProvider.class.getName().equals(className)) {
                widgetStyle = new BatteryWidgetStyle();
            } else {
                widgetStyle = new CpuWidgetStyle();
            }
        }

        // The OK result is set at the start, so the configuration is reported as successful for
        // this id however the activity is left.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);


        // The per-widget preferences file, opened in MODE_MULTI_PROCESS like every other access to
        // it in this file.
        SharedPreferences sp = getSharedPreferences("widget-" + appWidgetId, Context.MODE_MULTI_PROCESS);

        // Defaults come from the style's color resources. The title color default uses the fill
        // color resource, the same fallback that applyPreferences uses.
        int c0 = getResources().getColor(widgetStyle.getFillColorRes());
        int c1 = getResources().getColor(widgetStyle.getLineColorRes());
        int c2 = getResources().getColor(widgetStyle.getGridColorRes());
        int c3 = getResources().getColor(widgetStyle.getFillColorRes());
        // Writing back getInt(key, default) keeps any value already stored and adds the style
        // default only when the key is missing, so reopening the screen never overwrites the
        // user's colors.
        sp.edit()
                .putInt("fillColor", sp.getInt("fillColor", c0))
                .putInt("gridColor", sp.getInt("gridColor", c2))
                .putInt("lineColor", sp.getInt("lineColor", c1))
                .putInt("widgetTitleColor", sp.getInt("widgetTitleColor", c3))
                .commit();

        setContentView(R.layout.widget_config);

        // If the window theme already supplies an action bar, setSupportActionBar throws
        // IllegalStateException. The exception is logged and setup continues with the existing
        // bar.
        try {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        layoutView = findViewById(R.id.layout);

        // This needs a non-null support action bar, supplied either by the toolbar or by the
        // theme.
        getSupportActionBar().setSubtitle(R.string.widget_configuration);
        // Only theme 1 gets the dark material background; theme 0 gets the light one.
        int backColor = theme == 1 ? R.color.background_material_dark : R.color.background_material_light;

        View configView = findViewById(R.id.widgetConfigFragment);
        configView.setBackgroundResource(backColor);
        if (theme != 3) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) configView.getLayoutParams();
            params.topMargin = 0;
            configView.setLayoutParams(params);
        }

        stat0 = (TextView) findViewById(R.id.widgetStat0);
        stat1 = (TextView) findViewById(R.id.widgetStat1);
        stat2 = (TextView) findViewById(R.id.widgetStat2);
        stat3 = (TextView) findViewById(R.id.widgetStat3);

        statTitle0 = (TextView) findViewById(R.id.widgetStatTitle0);
        statTitle1 = (TextView) findViewById(R.id.widgetStatTitle1);
        statTitle2 = (TextView) findViewById(R.id.widgetStatTitle2);
        statTitle3 = (TextView) findViewById(R.id.widgetStatTitle3);

        stat0.setText(widgetStyle.getStatText0());
        stat1.setText(widgetStyle.getStatText1());
        stat2.setText(widgetStyle.getStatText2());
        stat3.setText(widgetStyle.getStatText3());

        statTitle0.setText(widgetStyle.getStatTitle0());
        statTitle1.setText(widgetStyle.getStatTitle1());
        statTitle2.setText(widgetStyle.getStatTitle2());
        statTitle3.setText(widgetStyle.getStatTitle3());

        titleView = (TextView) findViewById(R.id.widgetTitle);
        titleView.setText(widgetStyle.getTitleRes());
        // The graph is a MonitorView created in code. It replaces whatever view the layout holds
        // at index 0 of the container.
        monitor = new MonitorView(this);

        ViewGroup parent = (ViewGroup) findViewById(R.id.widgetMonitorContainer);
        parent.removeViewAt(0);
        parent.addView(monitor, 0);

        // After addView the view carries the container's default LinearLayout params. These are
        // changed so it fills the width and takes the leftover height through weight 1 with height
        // 0.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) monitor.getLayoutParams();
        params.width = LinearLayout.LayoutParams.MATCH_PARENT;
        params.height = 0;
        params.weight = 1;
        monitor.setLayoutParams(params);

        // Each sample below comes from a fresh Random in the range 0 to 99, so the preview graph
        // differs on every launch.
        monitor.liveUpdate = false;
        monitor.setEdges(false, false, false);
        // Fill the preview graph with random sample values
        for (int i = 0; i < 1000; ++i)
            monitor.addValue(new Random().nextInt(100), false);

        // This opens the same file as sp above. onDestroy removes the listener under the same
        // name, so the registration does not outlive the activity.
        SharedPreferences widgetPrefs = getSharedPreferences("widget-" + appWidgetId, Context.MODE_MULTI_PROCESS);
        widgetPrefs.registerOnSharedPreferenceChangeListener(this);

        // The fragment gets the id through its arguments, which it needs in order to bind to the
        // same preferences file name.
        WidgetConfigFragment fragment = new WidgetConfigFragment();
        Bundle extra = new Bundle();
        extra.putInt("widgetId", appWidgetId);
        fragment.setArguments(extra);

        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.widgetConfigFragment, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        // If onCreate returned early, no listener was registered, and unregistering an absent
        // listener does nothing.
        getSharedPreferences("widget-" + appWidgetId, Context.MODE_MULTI_PROCESS).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This also runs on the first focus gain, by which time layoutView has usually been
        // measured, so the size math in applyPreferences sees real dimensions. It also picks up
        // changes made while a dialog or chooser covered the window.
        super.onWindowFocusChanged(hasFocus);
        applyPreferences();
    }

    @Override
    public void onBackPressed() {
        // finishConfigure already calls finish(); super.onBackPressed then finishes the same
        // activity again.
        finishConfigure();
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.widget_config_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint({"WorldReadableFiles", "SdCardPath"})
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Every branch except save falls through to the superclass call at the end, and that
        // call's result is returned.
        if (item.getItemId() == R.id.save) {
            finishConfigure();
            return true;
        } else if (item.getItemId() == R.id.resetDefault) {
            // The settings file on disk is deleted, then the four colors are written with the
            // style defaults unconditionally, unlike onCreate, which keeps stored values.
            File settings = new File("/data/data/com.welnelin.systemmonitor/shared_prefs/widget-" + appWidgetId + ".xml");
            settings.delete();
            SharedPreferences prefs = getSharedPreferences("widget-" + appWidgetId, Context.MODE_MULTI_PROCESS);
            int c0 = getResources().getColor(widgetStyle.getFillColorRes());
            int c1 = getResources().getColor(widgetStyle.getLineColorRes());
            int c2 = getResources().getColor(widgetStyle.getGridColorRes());
            int c3 = getResources().getColor(widgetStyle.getFillColorRes());
            prefs.edit()
                    .putInt("fillColor", c0)
                    .putInt("gridColor", c2)
                    .putInt("lineColor", c1)
                    .putInt("widgetTitleColor", c3)
                    .commit();
            // A new fragment replaces the old one, so the preference list is rebuilt and shows the
            // reset values.
            showPreferenceFragment();
        } else if (item.getItemId() == R.id.saveTheme) {
            // The user is asked for a name, the settings file is copied into the app's files
            // directory under that name, and the copy is offered through ACTION_SEND.
            final EditText text = new EditText(this);
            text.setHint("Theme name");
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Choose a name").setView(text);
            builder.setPositiveButton("Next", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                    String name = text.getText().toString();
                    String path = "/data/data/com.welnelin.systemmonitor/shared_prefs/widget-" + appWidgetId + ".xml";
                    {
                        File toCheck = new File(path);
                        toCheck.setReadable(true, false);
                    }

                    File out = null;
                    // Example: "dark" becomes "dark.xml", and "a/b.xml" becomes "a_b.xml" after
                    // the separator is replaced.
                    if (!TextUtils.isEmpty(name)) {
                        if (!name.endsWith(".xml")) {
                            name = name + ".xml";
                        }
                        // A file name holds no path separator; getFileStreamPath rejects one.
                        name = name.replace(File.separatorChar, '_');
                        File themeCopy = getFileStreamPath(name);
                        try {
                            FileUtils.copyFile(new File(path), themeCopy);
                            out = themeCopy;
                        } catch (IOException e) {
                            // If the copy fails, the settings file itself is sent, just as when no
                            // name was given.
                            out = new File(path);
                        }
                    } else {
                        out = new File(path);
                    }

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.setType("text/xml");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(out));
                    // Any exception from startActivity is caught, not only
                    // ActivityNotFoundException, and a toast is shown instead.
                    try {
                        startActivity(Intent.createChooser(intent, "Save theme to"));
                    } catch (Exception e) {
                        Toast.makeText(WidgetLiveMonitorConfigure.this, "No activity to handle this", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                }
            });
            builder.create().show();
        } else if (item.getItemId() == R.id.loadTheme) {
            Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            getContentIntent.setType("text/xml");
            // Request code 10 sends the picked document to the import branch of onActivityResult.
            startActivityForResult(Intent.createChooser(getContentIntent, "Load theme from"), 10);
        } else if (item.getItemId() == R.id.shareTheme) {

            // The wallpaper is set as the layout's background for the picture. The layout is then
            // drawn into a bitmap that frames widgetBg with its margin on every side, and the
            // bitmap is shared as a PNG.
            View layout = findViewById(R.id.layout);
            layout.setBackgroundDrawable(getWallpaper());
            View widgetBg = layout.findViewById(R.id.widgetBg);

            // Only the left margin is read, and it is used on all four sides. applyPreferences
            // sets all four margins to the same value when widget size options exist.
            float margin = ((LinearLayout.LayoutParams) widgetBg.getLayoutParams()).leftMargin;

            // Example: a 600x300 widgetBg with a 64px margin gives a 728x428 bitmap.
            Bitmap returnedBitmap = Bitmap.createBitmap((int) (widgetBg.getWidth() + 2 * margin), (int) (widgetBg.getHeight() + 2 * margin), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(returnedBitmap);
            // The translation puts widgetBg's top-left corner at (margin, margin), so drawing the
            // whole layout crops it to the frame. For example, widgetBg at left 100 and top 50
            // with a 64 margin shifts the canvas by (-36, 14).
            canvas.translate(margin + -widgetBg.getLeft(), margin + -widgetBg.getTop());
            layout.draw(canvas);
            FileOutputStream out = null;

            // getFileStreamPath and openFileOutput name the same file in the app's files
            // directory, so the URI below points at the bytes written here.
            File bitmapFile = getFileStreamPath("widget-share.png");
            try {
                out = openFileOutput("widget-share.png", Context.MODE_WORLD_READABLE);
                // The quality argument has no effect for PNG, which is lossless.
                returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                layout.setBackgroundDrawable(null);

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_SUBJECT, "System Monitor Widget Theme");
                intent.putExtra(Intent.EXTRA_TEXT, "Check out this theme that I made for my " + getString(widgetStyle.getTitleRes()) + " widget, " +
                        "using System Monitor for Android.\n\n" +
                        "Play Store: https://play.google.com/store/apps/details?id=com.example.systemmonitor\n\n" +
                        "Sent from my " + android.os.Build.MODEL + " using System Monitor");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(bitmapFile));
                startActivity(Intent.createChooser(intent, "Share to"));


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // closeQuietly handles both the stream already closed above and the null left when
                // openFileOutput fails.
                IOUtils.closeQuietly(out);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * After finishing, the widget is refreshed. CPU, RAM, IO and network widgets get their
     * service, and the CPU service is also used when the info is missing. When getServiceClass
     * returns null, which covers the battery provider and any other unlisted one, the battery
     * update is called directly. getServiceClass queries the widget manager on each of its two
     * calls.
     */
    private void finishConfigure() {
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
        if (getServiceClass() != null) {
            Intent intent = new Intent(getApplicationContext(), getServiceClass());
            // The "changed" extra carries the id of the widget whose settings changed.
            intent.putExtra("changed", appWidgetId);
            startService(intent);
        } else {
            BatteryWidgetCompleteProvider.updateWidget(getApplicationContext(), appWidgetId, AppWidgetManager.getInstance(getApplicationContext()));
        }
    }

    /**
     * The fragment is replaced rather than added, so only one config fragment stays in the
     * container. Each new copy binds to the same widget file again.
     */
    private void showPreferenceFragment() {
        Fragment fr = new WidgetConfigFragment();
        Bundle extra = new Bundle();
        extra.putInt("widgetId", appWidgetId);
        fr.setArguments(extra);
        getFragmentManager().beginTransaction().replace(R.id.widgetConfigFragment, fr).commit();
    }

    @SuppressLint("SdCardPath")
    @Override
    public final void onDirectoryChosen(File dir) {
        // The settings file is copied into the chosen folder as widget-<id>.xml, replacing any
        // file of that name there. A copy failure shows a short toast.
        String path = "/data/data/com.welnelin.systemmonitor/shared_prefs/widget-" + appWidgetId + ".xml";
        File out = new File(dir, "widget-" + appWidgetId + ".xml");
        try {
            FileUtils.copyFile(new File(path), out);
            Toast.makeText(this, "Saved to " + out.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "Couldn't save the file.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @SuppressLint("SdCardPath")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10 imports a picked theme over this widget's settings file. Request code 11
        // exports that file into the folder named by the FOLDER extra.
        if (resultCode == RESULT_OK && requestCode == 10 && data.getData() != null) {
            Uri themeUri = data.getData();
            InputStream in = null;
            FileOutputStream out = null;
            try {
                File widgetSettings = new File("/data/data/com.welnelin.systemmonitor/shared_prefs/widget-" + appWidgetId + ".xml");
                in = getContentResolver().openInputStream(themeUri);
                // Read in full first, so a failed read leaves the settings file as it was.
                byte[] themeBytes = IOUtils.toByteArray(in);
                out = new FileOutputStream(widgetSettings);
                out.write(themeBytes);
            } catch (FileNotFoundException e) {
                Toast.makeText(this, "Couldn't load the theme.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } catch (IOException e) {
                Toast.makeText(this, "Couldn't load the theme.", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
            // The list is rebuilt even after a failed load, so it shows whatever the file holds
            // afterwards.
            showPreferenceFragment();
        } else if (resultCode == RESULT_OK && requestCode == 11 && data.hasExtra("FOLDER")) {
            // This is the same copy as onDirectoryChosen, but a failure here is only logged and no
            // toast is shown.
            String path = "/data/data/com.welnelin.systemmonitor/shared_prefs/widget-" + appWidgetId + ".xml";
            File dir = new File(data.getStringExtra("FOLDER"));
            File out = new File(dir, "widget-" + appWidgetId + ".xml");
            try {
                FileUtils.copyFile(new File(path), out);
                Toast.makeText(this, "Saved to " + out.getAbsolutePath(), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps the provider class to its update service. It returns the CPU service when there is no
     * provider info, and null for any other provider, including the battery one.
     */
    private Class<?> getServiceClass() {
        AppWidgetProviderInfo info = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetInfo(appWidgetId);
        ComponentName cn = info != null ? info.provider : null;
        if (cn != null && cn.getClassName() != null) {
            String className = cn.getClassName();
            if (CpuWidgetProvider.class.getName().equals(className)) {
                return CpuWidgetService.class;
            } else if (RamWidgetProvider.class.getName().equals(className)) {
                return RamWidgetService.class;
            } else if (IoWidgetProvider.class.getName().equals(className)) {
                return IoWidgetService.class;
            } else if (NetworkWidgetProvider.class.getName().equals(className)) {
                return NetworkWidgetService.class;
            } else {
                return null;
            }
        }
        return CpuWidgetService.class;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Fires for any key in the widget file. The whole preview is reapplied rather than only
        // the changed key.
        applyPreferences();
    }

    public static void applyGridLineWidth(int progress, MonitorView monitor) {
        // A slider value of 0 to 100 maps to a width of 0 to 10: 10 gives 1.0, and 55 gives 5.5.
        monitor.setGridLineWidth((progress / 100.0f) * 10.0f);
    }

    public static void applyLineWidth(int progress, MonitorView monitor) {
        monitor.setLineWidth((progress / 100.0f) * 10.0f);
    }

    public static void applyGridColor(int gridColor, MonitorView monitor) {
        monitor.setGridColor(gridColor);
    }

    public static void applyLineColor(int lineColor, MonitorView monitor) {
        monitor.setLineColor(lineColor);
    }

    public static void applyFillColor(int fillColor, MonitorView monitor) {
        monitor.setFillColor(fillColor);
    }

    public static void applyGraphZoom(int zoom, MonitorView monitor, Context context) {
        // The margin is max(1, zoom) / 50 times 5dp in pixels. The default of 50 gives exactly
        // 5dp, 100 gives 10dp, and 0 is clamped to 1, giving 0.1dp.
        monitor.setMargin(Math.max(1, zoom) / 50.0f * MonitorView.dpToPx(5, context.getResources()));
        monitor.invalidate();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applyPreferences() {
        SharedPreferences prefs = getSharedPreferences("widget-" + appWidgetId, Context.MODE_MULTI_PROCESS);

        if (prefs.getBoolean("showLabel", false)) {
            // When showLabel is off, label type 0 is passed; otherwise the style decides the label
            // type.
            monitor.setLabelType(widgetStyle.getLabelType());
        } else {
            monitor.setLabelType(0);
        }

        setViewVisible(prefs.getBoolean("showTitle", true), R.id.widgetTitle);

        //Get stat visibility
        boolean show0 = prefs.getBoolean("showStat0", true);
        boolean show1 = prefs.getBoolean("showStat1", true);
        boolean show2 = prefs.getBoolean("showStat2", true);
        boolean show3 = prefs.getBoolean("showStat3", true);

        //Check if all stat are not visible
        boolean allStatsHidden = !(show0 || show1 || show2 || show3);

        //Hide stat layout if nothing should be visible
        if (allStatsHidden) {
            findViewById(R.id.statsLayout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.statsLayout).setVisibility(View.VISIBLE);
            setViewVisible(show0, R.id.statLayout0);
            setViewVisible(show1, R.id.statLayout1);
            setViewVisible(show2, R.id.statLayout2);
            setViewVisible(show3, R.id.statLayout3);
        }

        // Widget size options exist only from Jelly Bean on. On older versions widgetBg keeps its
        // layout size and margins.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle options = AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetOptions(appWidgetId);
            if (options != null) {
                // Sizes are in dp. A missing key reads as 0, which sends the code to the fallback
                // layout below.
                int maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
                int maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
                int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
                int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

                // Max width is paired with min height in landscape, and min width with max height
                // in portrait, matching how the framework reports widget sizes for each
                // orientation.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    maxHeight = minHeight;
                } else {
                    maxWidth = minWidth;
                }
                View bg = findViewById(R.id.widgetBg);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bg.getLayoutParams();


                // All four margins are set to 32dp. The share capture reads one of them back as
                // its frame width.
                int padding = (int) MonitorView.dpToPx(32, getResources());
                params.topMargin = params.bottomMargin = params.leftMargin = params.rightMargin = padding;


                // The widget may take half the screen along the split axis, less twice the margin,
                // and is only ever scaled down. Example: a portrait layout of 1080x1800 with 84px
                // margins leaves 912x732; a 1824x600 widget gets scale min(0.5, 1.22) = 0.5 and
                // becomes 912x300.
                if (maxWidth > 0 && maxHeight > 0) {
                    maxWidth = (int) MonitorView.dpToPx(maxWidth, getResources());
                    maxHeight = (int) MonitorView.dpToPx(maxHeight, getResources());
                    float screenWidth = layoutView.getWidth();
                    float screenHeight = layoutView.getHeight();
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                        screenWidth *= 1.0f;
                        screenHeight *= 0.5f;
                    } else {
                        screenWidth *= 0.5f;
                        screenHeight *= 1.0f;
                    }
                    screenWidth -= (params.bottomMargin * 2);
                    screenHeight -= (params.bottomMargin * 2);
                    float scale = 1.0f;
                    if (maxWidth > screenWidth || maxHeight > screenHeight) {
                        scale = Math.min(screenWidth / maxWidth, screenHeight / maxHeight);
                    }
                    maxWidth = (int) (maxWidth * scale);
                    maxHeight = (int) (maxHeight * scale);

                    params.height = maxHeight;
                    params.width = maxWidth;
                } else {
                    // Without size info, widgetBg takes the leftover space by weight: width 0 and
                    // full height in landscape, full width and height 0 in portrait.
                    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        maxWidth = 0;
                        maxHeight = ViewGroup.LayoutParams.MATCH_PARENT;
                    } else {
                        maxWidth = ViewGroup.LayoutParams.MATCH_PARENT;
                        maxHeight = 0;
                    }
                    params.weight = 1;
                    params.width = maxWidth;
                    params.height = maxHeight;
                }

                bg.setLayoutParams(params);
            }
        }

        int backgroundResource;
        int foregroundColor;
        // The preview theme is a string in the widget file parsed as an int: "0" means light, and
        // any other number means dark. A non-numeric string throws NumberFormatException.
        if (Integer.parseInt(prefs.getString("theme", "0")) == 0) {
            backgroundResource = R.drawable.appwidget_bg;
            foregroundColor = getResources().getColor(R.color.abc_primary_text_material_light);
        } else {
            backgroundResource = R.drawable.appwidget_dark_bg;
            foregroundColor = getResources().getColor(R.color.abc_primary_text_material_dark);
        }


        {
            findViewById(R.id.widgetBg).setBackgroundResource(backgroundResource);
        }


        stat0.setTextColor(foregroundColor);
        stat1.setTextColor(foregroundColor);
        stat2.setTextColor(foregroundColor);
        stat3.setTextColor(foregroundColor);

        statTitle0.setTextColor(foregroundColor);
        statTitle1.setTextColor(foregroundColor);
        statTitle2.setTextColor(foregroundColor);
        statTitle3.setTextColor(foregroundColor);

        monitor.setLabelColor(foregroundColor);


        // The default zoom of 50 gives a 5dp graph margin.
        applyGraphZoom(prefs.getInt("graphZoom", 50), monitor, getApplicationContext());

        // This runs after the drawable is set, so a custom color replaces it. With customBg on and
        // no bgColor stored, the background becomes transparent.
        if (prefs.getBoolean("customBg", false)) {
            int bgColor = prefs.getInt("bgColor", Color.TRANSPARENT);
            findViewById(R.id.widgetBg).setBackgroundColor(bgColor);
        }

        // These fallbacks match the style defaults seeded in onCreate, so a missing key still
        // draws the style colors.
        int fillColor = prefs.getInt("fillColor", getResources().getColor(widgetStyle.getFillColorRes()));
        monitor.setFillColor(fillColor);
        int lineColor = prefs.getInt("lineColor", getResources().getColor(widgetStyle.getLineColorRes()));
        monitor.setLineColor(lineColor);
        int gridColor = prefs.getInt("gridColor", getResources().getColor(widgetStyle.getGridColorRes()));
        monitor.setGridColor(gridColor);
        int titleColor = prefs.getInt("widgetTitleColor", getResources().getColor(widgetStyle.getFillColorRes()));
        titleView.setBackgroundColor(titleColor);
        // Title text defaults to white, whatever the preview theme.
        int titleTextColor = prefs.getInt("widgetTitleTextColor", Color.WHITE);
        titleView.setTextColor(titleTextColor);
        // Both widths default to 10, which becomes 1.0 after the scaling in the apply helpers.
        applyLineWidth(prefs.getInt("lineWidth", 10), monitor);
        applyGridLineWidth(prefs.getInt("gridLineWidth", 10), monitor);
    }

    /**
     * GONE rather than INVISIBLE, so hidden parts give up their space in the layout.
     */
    private void setViewVisible(boolean b, int id) {
        if (b) {
            findViewById(id).setVisibility(View.VISIBLE);
        } else {
            findViewById(id).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the preference screen stored in the widget's own file and keeps the summaries of list
     * and slider preferences in step with their values.
     */
    public static final class WidgetConfigFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The arguments must carry widgetId; a missing key reads as 0, which would bind the
            // screen to "widget-0".
            int widgetId = getArguments().getInt("widgetId");
            // The name and mode must be set before addPreferencesFromResource, so the preferences
            // bind to the widget file rather than the default preferences.
            getPreferenceManager().setSharedPreferencesName("widget-" + widgetId);
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
            addPreferencesFromResource(R.xml.widget_config_preferences);
        }

        @Override
        public final void onResume() {
            super.onResume();

            // Set up a listener whenever a key changes
            updateSummaries();
            // The listener is registered only while the fragment is resumed, paired with onPause.
            // Summaries are refreshed first because values may have changed while it was paused.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public final void onPause() {
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // All summaries are refreshed, then the changed key's summary is set again from the
            // preference object; for a list, getEntry gives the entry for its current value.
            updateSummaries();
            Preference pref = findPreference(key);

            if (pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                pref.setSummary(listPref.getEntry());
            } else if (pref instanceof SeekBarPreference) {
                SeekBarPreference seekBarPref = (SeekBarPreference) pref;
                pref.setSummary(seekBarPref.currentValue + seekBarPref.unitText);
            }
        }


        private void updateSummaries() {
            // Every stored key is visited, including keys with no preference on screen; for those,
            // findPreference returns null and the instanceof checks skip them.
            Map<String, ?> prefs = getPreferenceScreen().getSharedPreferences().getAll();
            for (String key : prefs.keySet()) {
                String value = prefs.get(key).toString();
                Preference pref = findPreference(key);
                if (pref instanceof ListPreference) {
                    ListPreference listPref = (ListPreference) pref;
                    int index = listPref.findIndexOfValue(value);
                    // A stored list value with no matching entry clears the summary.
                    pref.setSummary(index >= 0 ? listPref.getEntries()[index] : null);
                } else if (pref instanceof SeekBarPreference) {
                    SeekBarPreference seekBarPref = (SeekBarPreference) pref;
                    // The slider summary is its current value followed by its unit text.
                    pref.setSummary(seekBarPref.currentValue + seekBarPref.unitText);
                }
            }
        }
    }
}
