package com.welnelin.systemmonitor;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.welnelin.systemmonitor.fragment.CpuFragment;
import com.welnelin.systemmonitor.fragment.CpuTempFragment;
import com.welnelin.systemmonitor.fragment.GpuFragment;
import com.welnelin.systemmonitor.fragment.IoFragment;
import com.welnelin.systemmonitor.fragment.NetworkFragment;
import com.welnelin.systemmonitor.fragment.RamFragment;
import com.welnelin.systemmonitor.fragment.TopAppsBaseFragment;
import com.welnelin.systemmonitor.settings.Settings;

/**
 * The launcher activity: Globals with the page classes of this build and the main settings.
 */
public class MainActivity extends Globals {

    @Override
    protected void openSettings() {
        startActivity(new Intent(this, Settings.class));
    }

    @Override
    protected Class<? extends Fragment> getNetFragmentClass() {
        return NetworkFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getIoFragmentClass() {
        return IoFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getRamFragmentClass() {
        return RamFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getCpuFragmentClass() {
        return CpuFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getTopAppsFragmentClass() {
        return TopAppsBaseFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getCpuTempFragmentClass() {
        return CpuTempFragment.class;
    }

    @Override
    protected Class<? extends Fragment> getGpuFragmentClass() {
        return GpuFragment.class;
    }
}
