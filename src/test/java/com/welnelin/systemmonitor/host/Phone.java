/*
 * Prepares the Robolectric environment the app expects from a real phone, and runs the services
 * the app starts. boot sets the device name, gives the package a signature, lists the app's own
 * process as foreground, registers StatFs figures for external storage from the real disk, and
 * sends a first battery state; battery can be called again later to change that state.
 * runStartedServices turns the start and stop requests Robolectric records into real service
 * lifecycles. It keeps one ServiceController per class in a static map, which service reads and
 * stopRunningServices empties.
 */
package com.welnelin.systemmonitor.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Host stand-in: plays the parts of the phone and of the installer that Robolectric leaves out.
 */
public final class Phone {

    /** The phone whose kernel files the device stand-in (device/) shows. */
    public static final String DEVICE = "hammerhead";

    private Phone() {
    }

    /**
     * Build.DEVICE of the device stand-in, one signature of the run's own making for the package
     * (it matches no key, so the run is unlicensed), the program's own process among the running
     * ones (Robolectric lists none), the real size of the shared storage folder (Robolectric's
     * StatFs knows none), and a battery at the given level.
     */
    public static void boot(int batteryLevel) throws InterruptedException {
        ShadowBuild.setDevice(DEVICE);
        Application app = RuntimeEnvironment.getApplication();
        // getInternalMutablePackageInfo changes the stored package info in place, so later
        // signature lookups by the app see exactly this one entry.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature("0123456789abcdef")};
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), Process.myPid(), new String[]{app.getPackageName()});
        own.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(own));
        File storage = Environment.getExternalStorageDirectory();
        // Sizes become whole counts of ShadowStatFs.BLOCK_SIZE blocks, rounded down and cast to
        // int. StatFs on this folder then reports the host disk's total, free and usable space.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        // Scale 100 makes the level a plain percentage, and plugged 0 means running on battery.
        battery(batteryLevel, 100, 0, 300);
    }

    /** Plays the battery: a sticky ACTION_BATTERY_CHANGED, as the system sends it. */
    public static void battery(int level, int scale, int plugged, int temperature) throws InterruptedException {
        Thread.sleep(5);
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        // A sticky broadcast is kept, so a receiver registered later, or a registerReceiver call
        // with a null receiver, still gets the last state. idle then delivers it to receivers that
        // are already registered.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The services the system runs, by class name, and the application they run in. */
    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Compared by identity in runStartedServices to tell whether the map belongs to the current
     * test's application.
     */
    private static Application runningApp;

    /**
     * Plays the system's part in startService and stopService, which Robolectric only records:
     * each start the program asked for since the last call goes to the running instance of its
     * service, or to a new one that is created first; each service stopped (stopService or
     * stopSelf) is destroyed. Returns how many starts.
     */
    @SuppressWarnings("unchecked")
    public static int runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Each test gets a new Application. A different one means the controllers in running
        // belong to an earlier test, so they are dropped without being destroyed.
        if (runningApp != app) {
            running.clear();
            runningApp = app;
        }
        int started = 0;
        // Drains Robolectric's queue of recorded starts one at a time. started counts them and is
        // also passed as the startId, so the first start in a call gets id 0.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; started++) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            if (service == null) {
                // A controller is built with the intent and created (onCreate) only when its class
                // is not yet running, so the system's create-once rule holds.
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                running.put(name, service);
            }
            // withIntent sets the intent that onStartCommand receives for this start.
            service.withIntent(intent).startCommand(0, started);
            shadowOf(Looper.getMainLooper()).idle();
            // Stops are handled after each start. A service that stops itself during its command
            // is destroyed before a later start of the same class, which then creates a fresh
            // instance.
            stopServices(app);
        }
        // A final pass catches stops recorded without any start in this call, for example a
        // stopService from a test.
        stopServices(app);
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    private static void stopServices(Application app) {
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            // A stop for a class that is not running is ignored.
            ServiceController<? extends Service> service = running.remove(intent.getComponent().getClassName());
            if (service != null)
                service.destroy();
        }
        for (Iterator<ServiceController<? extends Service>> i = running.values().iterator(); i.hasNext(); ) {
            ServiceController<? extends Service> service = i.next();
            // stopSelf only marks the shadow, so every running service is checked on each pass.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                i.remove();
                service.destroy();
            }
        }
    }

    /** Stops every running service, as the system does when the process ends. */
    public static void stopRunningServices() {
        // Every controller is destroyed and the map is emptied, so service returns null for every
        // class afterwards.
        for (ServiceController<? extends Service> service : running.values())
            service.destroy();
        running.clear();
    }

    /** The running instance of the service class, or null. */
    public static <T extends Service> T service(Class<T> service) {
        ServiceController<? extends Service> controller = running.get(service.getName());
        // Looked up by class name, so only instances started through runStartedServices are found.
        return controller == null ? null : service.cast(controller.get());
    }
}
