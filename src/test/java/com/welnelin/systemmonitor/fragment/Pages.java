/*
 * Helpers shared by the page tests for hosting a fragment, driving Robolectric's paused main
 * looper, faking installed packages and building files. host attaches a page and then calls idle,
 * and waitFor alternates idle with a condition check. Tests that read rows call waitFor first,
 * then texts or text. The two write overloads build the file trees the storage test scans.
 */
package com.welnelin.systemmonitor.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helpers: hosts a page in a plain support FragmentActivity, waits, installs, writes files. */
public final class Pages {

    /**
     * The activity is created, started and resumed by setup(), and the page is added synchronously
     * under android.R.id.content. The returned page is the same instance that was passed in, so
     * callers can keep it typed.
     */
    static <F extends Fragment> F host(F page) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, page).commitNow();
        // commitNow runs the transaction, but work the page posts to the main looper during
        // creation only runs once the looper is idled.
        idle();
        return page;
    }

    /**
     * Robolectric's main looper runs posted tasks only when told to, so every check of state
     * updated by posted work must follow a call here.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (background threads post to it), at most 30 s. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // The loop idles before the first check and after every 50 ms sleep, so a condition that
        // is already true returns without sleeping.
        long end = System.currentTimeMillis() + 30000;
        for (idle(); !done.call(); idle()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * installPackage registers the PackageInfo with the shadow PackageManager, and
     * nonLocalizedLabel makes label the app's label without a string resource.
     */
    static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** The text of the TextView id in each child row of rows. */
    static List<String> texts(ViewGroup rows, int id) {
        // Every child must contain a TextView with that id, or the cast or the call on the missing
        // view fails.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(id)).getText().toString());
        return texts;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Parents are created first, and the file is filled with the given number of zero bytes, so
     * its length on disk equals bytes.
     */
    static File write(File file, int bytes) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
        return file;
    }

    /**
     * Unlike the size overload, this one creates no parent folders, so the parent must already
     * exist.
     */
    static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
