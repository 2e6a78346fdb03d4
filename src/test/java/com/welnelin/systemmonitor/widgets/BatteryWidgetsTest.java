/*
 * Places the battery chart and battery circle widgets in a WidgetHost after Phone.boot(50), then
 * checks what they render. The chart test creates BatteryService, feeds three falling battery
 * readings and checks titles, placeholder values, a hidden fourth stat and a real-size graph. The
 * circle test goes through BatteryWidgetConfiguration: it picks pure blue in the colour picker,
 * sets the ring width and saves. It then checks the id-prefixed preference keys and polls the
 * widget's bitmap until the ring pixel turns blue.
 */
package com.welnelin.systemmonitor.widgets;

import static com.welnelin.systemmonitor.host.Phone.battery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.welnelin.systemmonitor.R;
import com.welnelin.systemmonitor.battery.BatteryService;
import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.host.ShadowWallpaper;
import com.welnelin.systemmonitor.host.WidgetHost;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The battery chart and battery circle widgets on the launcher's home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaper.class)
public class BatteryWidgetsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WidgetHost host;

    @Before
    public void boot() throws Exception {
        // The phone is booted before the host is built, so each test starts from fresh simulated
        // state.
        Phone.boot(50);
        host = new WidgetHost();
    }

    /**
     * Expects a drawn widget: host.view gives null before the first draw, as the chart test
     * asserts, and the casts assume an ImageView holding a BitmapDrawable.
     */
    private Bitmap image(int id, int viewId) {
        return ((BitmapDrawable) ((ImageView) host.view(id).findViewById(viewId)).getDrawable()).getBitmap();
    }

    @Test
    public void chartWidgetFollowsTheBatteryUpdates() throws Exception {
        // The service is created before the widget is placed, so the battery readings below reach
        // a running recorder.
        Robolectric.buildService(BatteryService.class).create();
        int id = host.place(BatteryWidgetCompleteProvider.class);
        // Nothing recorded yet: nothing drawn.
        assertNull(host.view(id));

        // Three readings with the level falling 50, 49, 48 and the other arguments equal; after
        // them the widget has been drawn.
        battery(50, 100, 0, 300);
        battery(49, 100, 0, 300);
        battery(48, 100, 0, 300);
        assertEquals("Battery", host.text(id, R.id.widgetTitle));
        assertEquals(app.getString(R.string.battery_empty_at), host.text(id, R.id.widgetStatTitle1));
        assertEquals(app.getString(R.string.battery_empty_in), host.text(id, R.id.widgetStatTitle2));
        // Unlicensed: no values.
        assertEquals("-", host.text(id, R.id.widgetStat0));
        assertEquals("-", host.text(id, R.id.widgetStat1));
        assertEquals("-", host.text(id, R.id.widgetStat2));
        assertEquals(View.GONE, host.view(id).findViewById(R.id.statLayout3).getVisibility());
        // The graph was rendered into a bitmap at least 180 px wide.
        assertTrue(image(id, R.id.update).getWidth() >= 180);
    }

    /**
     * Depth-first, adding a view before its children, so the list follows the layout's tree order;
     * the picker steps rely on that order.
     */
    private static void views(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view))
            found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views(((ViewGroup) view).getChildAt(i), type, found);
    }

    @Test
    public void circleWidgetSavesPickedColourAndWidthAndRedraws() throws Exception {
        int id = host.place(BatteryWidgetProvider.class);
        // 200 px square, ring of radius 80 around the centre; at 50 % the arc covers the right half.
        assertNotEquals(0xFF0000FF, image(id, R.id.batteryWidgetImage).getPixel(20, 100));

        Activity screen = Robolectric.buildActivity(BatteryWidgetConfiguration.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Three Next clicks advance the configuration to the page with the inner-circle colour.
        for (int i = 0; i < 3; i++)
            screen.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.innerCircleColorLayout).getVisibility());
        screen.findViewById(R.id.colorInnerCircle).performClick();
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        List<View> found = new ArrayList<>();
        views(picker.getWindow().getDecorView(), SeekBar.class, found);
        // Fed to the first four SeekBars in tree order; the saved value 0xFF0000FF shows they are
        // alpha, red, green and blue: FF, 00, 00, FF.
        int[] blue = {255, 0, 0, 255};
        for (int i = 0; i < blue.length; i++)
            ((SeekBar) found.get(i)).setProgress(blue[i]);
        found.clear();
        views(picker.getWindow().getDecorView(), Button.class, found);
        // The picker is confirmed by its first Button in tree order.
        found.get(0).performClick();
        ((SeekBar) screen.findViewById(R.id.circleWidthSeekBar)).setProgress(150);

        shadowOf(screen).clickMenuItem(R.id.save);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Widget settings live in the default preferences under keys prefixed with the widget id,
        // so each placed widget keeps its own colour and width.
        assertEquals(0xFF0000FF, prefs.getInt(id + "-innerCircleColor", 0));
        assertEquals(150, prefs.getInt(id + "-innerCircleWidth", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // The screen's thread has the widgets redraw.
        long end = System.currentTimeMillis() + 10000;
        // The redraw runs on another thread, so the loop polls every 50 ms and idles the main
        // looper so posted work runs; it fails after 10 s.
        while (image(id, R.id.batteryWidgetImage).getPixel(20, 100) != 0xFF0000FF) {
            assertTrue("not redrawn", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
