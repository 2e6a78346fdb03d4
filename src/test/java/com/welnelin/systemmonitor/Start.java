/*
 * Drives the whole app under Robolectric at a fixed phone-sized configuration. It starts
 * MainActivity and lets each ViewPager page run for a while, then follows the settings menu and
 * every preference that carries an intent, saving a PNG of each window. Files are named by a
 * two-digit index and a slug: pages first, Settings as 20 and linked screens from 21. Because of
 * this, a directory listing sorts in visiting order. shoot idles the main looper before drawing,
 * so pending layout and posted updates are in the picture.
 */
package com.welnelin.systemmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.welnelin.systemmonitor.host.Phone;
import com.welnelin.systemmonitor.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The program's start (see README): Robolectric, the host, launches MainActivity on the device
 * stand-in, visits every page, then opens Settings from the menu and each screen that Settings links
 * to, and writes a picture of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void run() throws Exception {
        // Boot happens before MainActivity is built.
        Phone.boot(64);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // runStartedServices is called right after setup, so services asked for while the activity
        // was being created are handled before any page is shown.
        Phone.runStartedServices();
        MainActivity activity = controller.get();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        File screens = new File("target/screens");
        // mkdirs returns false when the folder already exists; its result is ignored and later
        // writes go into the folder either way.
        screens.mkdirs();
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Passing false turns off the scroll animation, so the page switches at once.
            pager.setCurrentItem(page, false);
            // Fifteen rounds of a 100 ms sleep and a main-looper idle give about 1.5 s of real
            // time. Work posted to the main looper from other threads in that time is run by each
            // idle.
            for (int i = 0; i < 15; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The title is lower-cased and every run of other characters becomes one hyphen; for
            // example "CPU Temp." becomes "cpu-temp-".
            String title = pager.getAdapter().getPageTitle(page).toString().toLowerCase().replaceAll("[^a-z0-9]+", "-");
            // %02d pads the page index to two digits, so a page at index 3 with that title is
            // written as 03-cpu-temp-.png.
            shoot(activity, String.format("%02d-%s", page, title));
        }
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        // Robolectric records the intent from the menu click instead of launching it, so the
        // Settings activity is built from that intent by hand on the next line.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
        shoot(settings, "20-settings");
        List<Intent> links = new ArrayList<>();
        // contentFrame holds the PreferenceFragment whose preference screen is walked for links.
        collectLinks(((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.contentFrame)).getPreferenceScreen(), links);
        for (int i = 0; i < links.size(); i++) {
            // Each link names its target class. asSubclass throws ClassCastException if that class
            // is not an Activity, which fails the run.
            Class<? extends Activity> target = Class.forName(links.get(i).getComponent().getClassName())
                    .asSubclass(Activity.class);
            Activity opened = Robolectric.buildActivity(target, links.get(i)).setup().get();
            // Linked screens are numbered from 21 in the depth-first order collectLinks found
            // them, named by the class's simple name.
            shoot(opened, String.format("%02d-%s", 21 + i, target.getSimpleName().toLowerCase()));
        }
        // Tears MainActivity down in lifecycle order, so its pause, stop and destroy code also
        // runs.
        controller.pause().stop().destroy();
    }

    /** The screens Settings links to, as a user finds them: each preference with an intent. */
    private static void collectLinks(PreferenceGroup group, List<Intent> links) {
        // Depth first: a preference with an intent is taken as a link and its children are
        // skipped. Only groups without an intent are descended into.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference.getIntent() != null)
                links.add(preference.getIntent());
            else if (preference instanceof PreferenceGroup)
                collectLinks((PreferenceGroup) preference, links);
        }
    }

    private static void shoot(Activity activity, String name) throws Exception {
        // Idling first lets posted layout and updates finish before the decor view is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if the decor view has not been laid out and
        // its width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens", name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect; the file is
            // overwritten on each run.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote " + file);
    }
}
