/*
 * Runs WidgetLiveMonitorConfigure end to end for a RAM widget. Setup links /data/data/<package> to
 * the app's data directory so the screen finds its files, and teardown removes only that link. The
 * test checks the preview and turns off showStat3, waiting until the setting reaches the widget's
 * own preference file. It saves the theme through a naming dialog and ChooseFolderActivity into a
 * temporary folder, resets to defaults, and loads the file back through the chooser's result. It
 * then shares a preview picture and saves, and the hosted widget must redraw with the loaded
 * setting.
 */
package com.welnelin.systemmonitor.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.backend.ChooseFolderActivity;
import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.host.ShadowWallpaper;
import com.welnelin.systemmonitor.host.WidgetHost;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/** The live widget's configuration screen: preview, theme save and load through the folder chooser, share, reset and save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaper.class)
public class WidgetLiveMonitorConfigureTest {

    /**
     * The folder the theme is saved into and loaded from; JUnit deletes it after each test.
     */
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private WidgetHost host;
    private Activity screen;
    private Path data;

    @Before
    public void boot() throws Exception {
        Phone.boot(80);
        AbstractMonitorWidgetService.allWidgetIds.clear();
        host = new WidgetHost();
        // The phone keeps the app's files in /data/data/<package>, where the screen looks for them.
        data = Paths.get("/data/data", app.getPackageName());
        // A link left by an earlier run would make createSymbolicLink fail, so it is removed
        // first. deleteIfExists removes the link itself, never the directory it points to.
        Files.deleteIfExists(data);
        Files.createSymbolicLink(data, app.getDataDir().toPath());
    }

    @After
    public void stop() throws Exception {
        Phone.stopRunningServices();
        // Only the link goes; the app's data directory stays.
        Files.deleteIfExists(data);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private SharedPreferences widgetPrefs(int id) {
        // The same "widget-<id>" file that is read back as XML in the test, one file per widget.
        return app.getSharedPreferences("widget-" + id, Context.MODE_MULTI_PROCESS);
    }

    private CheckBoxPreference showStat3() {
        PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentById(R.id.widgetConfigFragment);
        return (CheckBoxPreference) prefs.findPreference("showStat3");
    }

    /**
     * Each share, save or load action must start a chooser as its very next activity; the intent
     * it wraps is what the test follows.
     */
    private Intent chosen() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void savesRedrawsAndRoundTripsItsTheme() throws Exception {
        int id = host.place(RamWidgetProvider.class);
        Phone.runStartedServices();

        screen = Robolectric.buildActivity(WidgetLiveMonitorConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        assertEquals(app.getString(R.string.ram_title), text(R.id.widgetTitle));
        assertEquals(app.getString(R.string.totalRam), text(R.id.widgetStatTitle3));
        assertEquals("1000MB", text(R.id.widgetStat3));
        showStat3().setChecked(false);
        assertEquals(View.GONE, screen.findViewById(R.id.statLayout3).getVisibility());
        File prefsFile = new File(data.toFile(), "shared_prefs/widget-" + id + ".xml");
        // The setting reaches the file some time after setChecked returns, so the loop polls
        // (without sleeping) and fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !FileUtils.readFileToString(prefsFile, "UTF-8").contains("showStat3"); )
            assertTrue(System.currentTimeMillis() < end);

        // Save theme: named, then sent to the folder chooser, which saves it in the chosen folder.
        shadowOf(screen).clickMenuItem(R.id.saveTheme);
        AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(named).getView()).setText("mine");
        named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the positive button posted, so the chooser has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent send = chosen();
        // The app must list ChooseFolderActivity as the first target for its own send intent.
        assertEquals(ChooseFolderActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(send, 0).get(0).activityInfo.name);
        // Makes the temporary folder the chooser's starting folder, so its choose button writes
        // mine.xml there.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_chosen_folder", tmp.getRoot().getPath()).commit();
        // The copied intent keeps the action, data and extras but is sent explicitly to
        // ChooseFolderActivity, standing in for the user's pick in the system chooser.
        Activity chooser = Robolectric.buildActivity(ChooseFolderActivity.class,
                new Intent(send).setClass(app, ChooseFolderActivity.class)).setup().get();
        chooser.findViewById(R.id.choose).performClick();
        File theme = new File(tmp.getRoot(), "mine.xml");
        // The theme file uses the SharedPreferences XML format, so the unchecked box appears as a
        // boolean entry with value false.
        assertTrue(FileUtils.readFileToString(theme, "UTF-8").contains("\"showStat3\" value=\"false\""));

        shadowOf(screen).clickMenuItem(R.id.resetDefault);
        shadowOf(Looper.getMainLooper()).idle();
        // Reset restores the default true both in the stored preferences and in the visible
        // checkbox.
        assertTrue(widgetPrefs(id).getBoolean("showStat3", true));
        assertTrue(showStat3().isChecked());

        // Load theme: the folder chooser offers itself for the file; the picked file replaces the
        // widget's settings.
        shadowOf(screen).clickMenuItem(R.id.loadTheme);
        Intent get = chosen();
        assertEquals(ChooseFolderActivity.class.getName(),
                app.getPackageManager().queryIntentActivities(get, 0).get(0).activityInfo.name);
        // The request the screen made is kept so receiveResult can hand the result back under the
        // matching request code.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        Activity files = Robolectric.buildActivity(ChooseFolderActivity.class,
                new Intent(get).setClass(app, ChooseFolderActivity.class)).setup().get();
        ListView list = (ListView) files.findViewById(android.R.id.list);
        // Rows are built fresh through getView and assumed to be TextViews; the row named mine.xml
        // is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row).getText().toString().equals(theme.getName()))
                row.performClick();
        }
        assertEquals(Uri.fromFile(theme), shadowOf(files).getResultIntent().getData());
        // The chooser's result code and file Uri are passed back to the screen, which then
        // replaces the widget's settings with the file's.
        shadowOf(screen).receiveResult(picker, shadowOf(files).getResultCode(), shadowOf(files).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(widgetPrefs(id).getBoolean("showStat3", true));
        assertFalse(showStat3().isChecked());

        // Share theme: a picture of the preview.
        shadowOf(screen).clickMenuItem(R.id.shareTheme);
        Uri picture = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri points to a file that decodes as an image of positive width.
        assertTrue(BitmapFactory.decodeFile(picture.getPath()).getWidth() > 0);

        // Save: the widget redraws with the loaded settings.
        shadowOf(screen).clickMenuItem(R.id.save);
        assertTrue(screen.isFinishing());
        // Started services run after the screen finishes, so the widget is redrawn from the loaded
        // settings before the host's views are read.
        Phone.runStartedServices();
        assertEquals(View.GONE, host.view(id).findViewById(R.id.statLayout3).getVisibility());
        assertEquals(app.getString(R.string.ram_title), host.text(id, R.id.widgetTitle));
    }
}
