/*
 * Drives a DashClock extension under test the way the DashClock app would. The constructor
 * registers a host package signed with the certificate held in DashClockExtension's private
 * DASHCLOCK_SIGNATURE field, checks the extension's manifest entry, creates and binds the service,
 * and calls onInitialize under that package's uid. Afterwards, update asks the extension for data,
 * and waitFor pumps the main looper until publishUpdate has collected enough items in published.
 * setUpdateWhenScreenOn only records the extension's request in a public field. The constructor
 * must finish before update or waitFor, since both rely on the bound extension.
 */
package com.welnelin.systemmonitor.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Host stand-in: plays the DashClock app through the API's own binder interfaces. It finds an
 * extension by its action and meta-data, binds it, initialises it as an installed package signed
 * with the certificate the API accepts from its host, asks for updates and keeps what the
 * extension publishes.
 */
public final class DashClockHost extends IExtensionHost.Stub {

    private static final String PACKAGE = "dashclock.host";
    private static final int UID = 10999;

    /**
     * Every ExtensionData the extension publishes, in order. It is a copy-on-write list, so
     * waitFor can read its size and last item while publishUpdate appends from whatever thread the
     * extension publishes on.
     */
    public final List<ExtensionData> published = new CopyOnWriteArrayList<>();
    public final ServiceController<? extends DashClockExtension> service;
    public boolean updateWhenScreenOn;
    private final IExtension extension;

    public DashClockHost(Class<? extends DashClockExtension> extensionClass) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The certificate is read by reflection from the private static field, so the bytes are
        // never copied by hand; get(null) works because the field is static.
        Field certificate = DashClockExtension.class.getDeclaredField("DASHCLOCK_SIGNATURE");
        certificate.setAccessible(true);
        PackageInfo host = new PackageInfo();
        host.packageName = PACKAGE;
        host.signatures = new Signature[]{(Signature) certificate.get(null)};
        // The extension checks the calling uid at initialisation. Installing the package and
        // mapping UID to it lets that uid resolve to this package and its signature.
        shadowOf(app.getPackageManager()).installPackage(host);
        shadowOf(app.getPackageManager()).setPackagesForUid(UID, PACKAGE);

        // Found as the host finds it: by its action, with the permission it binds with.
        ServiceInfo listed = null;
        // Keeps the entry whose class name equals extensionClass, so other services answering the
        // same action are ignored; if several match, the last one wins.
        for (ResolveInfo r : app.getPackageManager().queryIntentServices(
                new Intent(DashClockExtension.ACTION_EXTENSION), PackageManager.GET_META_DATA))
            if (r.serviceInfo.name.equals(extensionClass.getName()))
                listed = r.serviceInfo;
        // These are the fields the host reads from the listing before it binds: the read
        // permission, protocol version 2 and a description.
        assertEquals(DashClockExtension.PERMISSION_READ_EXTENSION_DATA, listed.permission);
        assertEquals(2, listed.metaData.getInt("protocolVersion"));
        assertFalse(listed.metaData.getString("description").isEmpty());

        // create() runs onCreate before onBind, as the system does on a first bind.
        service = Robolectric.buildService(extensionClass).create();
        extension = IExtension.Stub.asInterface(service.get().onBind(
                new Intent(DashClockExtension.ACTION_EXTENSION).setClass(app, extensionClass)));
        // The calling uid is set only around onInitialize and is reset in finally. Later binder
        // calls in the same test therefore see the default uid again, even if initialising throws.
        ShadowBinder.setCallingUid(UID);
        try {
            extension.onInitialize(this, false);
        } finally {
            ShadowBinder.reset();
        }
    }

    /** Asks for an update and waits, at most 30 s, until count updates have been published. */
    public ExtensionData update(int count) throws Exception {
        // count is the total number of items in published, not the number new from this call. For
        // example, after two earlier publishes, update(3) waits for one more.
        extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
        return waitFor(count);
    }

    public ExtensionData waitFor(int count) throws InterruptedException {
        // The deadline is wall-clock time. Each pass idles the main looper so posted work runs,
        // then sleeps 20 ms to give a background thread time to publish.
        long end = System.currentTimeMillis() + 30000;
        while (published.size() < count) {
            assertTrue("nothing published", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Returns the newest item, which can lie past the count-th one if several arrived within
        // one pass.
        return published.get(published.size() - 1);
    }

    @Override
    public void publishUpdate(ExtensionData data) {
        published.add(data);
    }

    @Override
    public void addWatchContentUris(String[] uris) {
    }

    @Override
    public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
        // Only recorded here; tests read the public field.
        this.updateWhenScreenOn = updateWhenScreenOn;
    }

    @Override
    public void removeAllWatchContentUris() {
    }
}
