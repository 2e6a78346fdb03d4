/*
 * Launcher activity that fills in the hooks of Globals: each getter returns the fragment class for
 * one page (network, I/O, RAM, CPU, top apps, CPU temperature and GPU), and openSettings opens the
 * Settings activity. Every page uses a floating variant, and the network page uses
 * NetworkFloatingMenuFragment. Another build can show different pages by overriding these getters.
 */
package com.welnelin.systemmonitor;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welnelin.systemmonitor.fragment.CpuFloatingFragment;
import com.welnelin.systemmonitor.fragment.CpuTempFloatingFragment;
import com.welnelin.systemmonitor.fragment.GpuFloatingFragment;
import com.welnelin.systemmonitor.fragment.IoFloatingFragment;
import com.welnelin.systemmonitor.fragment.NetworkFloatingMenuFragment;
import com.welnelin.systemmonitor.fragment.RamFloatingFragment;
import com.welnelin.systemmonitor.fragment.TopAppsFloatingFragment;
import com.welnelin.systemmonitor.settings.Settings;

/**
 * The launcher activity: Globals with the page classes of this build and the main settings.
 */
public class MainActivity extends Globals {

    @Override
    protected void openSettings() {
        // Starts Settings as a separate activity on top of this one instead of swapping a fragment
        // in place.
        startActivity(new Intent(this, Settings.class));
    }

    @Override
    protected Class<? extends Fragment> getNetFragmentClass() {
        return NetworkFloatingMenuFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getIoFragmentClass() {
        return IoFloatingFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getRamFragmentClass() {
        return RamFloatingFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getCpuFragmentClass() {
        return CpuFloatingFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getTopAppsFragmentClass() {
        return TopAppsFloatingFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getCpuTempFragmentClass() {
        return CpuTempFloatingFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getGpuFragmentClass() {
        return GpuFloatingFragment.class;
    }
}
