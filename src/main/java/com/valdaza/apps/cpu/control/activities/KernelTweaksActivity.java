/*
 * Reuses CpuControlActivity with its own four page titles, returned in page order, and a menu
 * without the kernel tweaks item.
 */
package com.valdaza.apps.cpu.control.activities;

import com.actionbarsherlock.view.Menu;
import com.jrummyapps.cpucontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The kernel pages of CpuControlActivity: voltages, sysctl, governor tweaks and CPU info.
 */
public class KernelTweaksActivity extends CpuControlActivity {

    @Override
    protected List<String> getTitles() {
        List<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.title_voltage_control));
        titles.add(getString(R.string.title_sysctl_tweaks));
        titles.add(getString(R.string.title_governor_tweaks));
        titles.add(getString(R.string.title_cpu_info));
        return titles;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        // Removed after super has built the menu, so the item exists to remove; the parent's
        // return value is passed on.
        menu.removeItem(MENU_KERNEL_TWEAKS);
        return result;
    }

}
