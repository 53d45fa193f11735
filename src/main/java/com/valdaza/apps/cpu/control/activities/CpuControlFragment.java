/*
 * Builds the view for one pager page, chosen by the title it was created with, and exposes each
 * page type's helper through static getters so the host activity can forward menu and lifecycle
 * events. onCreateView inflates the layout for its title, builds the matching helper and starts
 * loading where needed. It stores the helper in a static field shared by all instances, replacing
 * any earlier one of that type. Load callbacks use CpuControlActivity's static accessors to toggle
 * progress, refresh the menu, or install a navigation list only while their page is shown.
 */
package com.valdaza.apps.cpu.control.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdaza.apps.benchmark.data.Benchmark;
import com.valdaza.apps.cpu.control.data.CpuProfiles;
import com.valdaza.apps.cpu.control.data.CpuSliders;
import com.valdaza.apps.cpu.control.data.ScalingGovernorTweaks;
import com.valdaza.apps.cpu.info.data.CpuInfo;
import com.valdaza.apps.sysctl.conf.data.SysctlTweaks;
import com.valdaza.apps.voltage.control.data.VoltageControl;
import com.jrummyapps.cpucontrol.R;

public final class CpuControlFragment extends Fragment {
    /**
     * Bundle key under which the page title survives fragment recreation.
     */
    private static final String KEY_TITLE = "KernelTweaksFragment:Title";
    
    /**
     * One static slot per page type, shared by every instance; each stays null until its page's
     * view is built, and the newest view of that type replaces it.
     */
    private static CpuInfo mCpuInfo;
    private static CpuSliders mCpuSliders;
    private static CpuProfiles mCpuProfiles;
    private static VoltageControl mVoltageControl;
    private static SysctlTweaks mSysctlTweaks;
    private static ScalingGovernorTweaks mScalingGovernorTweaks;
    private static Benchmark mBenchmark;
    
    /**
     * Set by newInstance or restored in onCreate; selects which page onCreateView builds.
     */
    private String mTitle;
    
    public static Benchmark getBenchmark() {
        return mBenchmark;
    }
    
    public static CpuInfo getCpuInfo() {
        return mCpuInfo;
    }
    
    public static CpuProfiles getCpuProfiles() {
        return mCpuProfiles;
    }
    
    public static CpuSliders getCpuSliders() {
        return mCpuSliders;
    }
    
    public static ScalingGovernorTweaks getScalingGovernorTweaks() {
        return mScalingGovernorTweaks;
    }
    
    public static SysctlTweaks getSysctlTweaks() {
        return mSysctlTweaks;
    }
    
    public static VoltageControl getVoltageControl() {
        return mVoltageControl;
    }
    
    public static CpuControlFragment newInstance(String title) {
        final CpuControlFragment f = new CpuControlFragment();
        // The title goes straight into a field rather than the arguments bundle, so
        // onSaveInstanceState is what carries it across recreation.
        f.mTitle = title;
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TITLE)) {
            mTitle = savedInstanceState.getString(KEY_TITLE);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Captured as finals so the load listeners can later compare them against the pager's
        // current title.
        final String CPU_SLIDERS = getString(R.string.title_cpu_sliders);
        final String SYSCTL_TWEAKS = getString(R.string.title_sysctl_tweaks);
        final String GOVERNOR_TWEAKS = getString(R.string.title_governor_tweaks);
        // Stays null when the title matches no branch, in which case the page has no view.
        ViewGroup v = null;
        if (mTitle.equals(getString(R.string.title_cpu_sliders))) {
            v = (ViewGroup) inflater.inflate(R.layout.cpu_sliders, null);
            mCpuSliders = new CpuSliders(getActivity(), v, new CpuSliders.OnLoadListener() {
                @Override
                public void onFinished() {
                    // Hides the progress bar and rebuilds the menu so onCreateOptionsMenu runs
                    // again once sliders have loaded.
                    CpuControlActivity.getActivity().setSupportProgressBarVisibility(false);
                    CpuControlActivity.getActivity().invalidateOptionsMenu();
                }
                
                @Override
                public void onStart() {
                    // The progress bar is shown only while the sliders page is current, so loading
                    // that starts offscreen shows nothing on another page.
                    String title = CpuControlActivity.getViewPagerTitle();
                    if (title != null && title.equals(CPU_SLIDERS)) CpuControlActivity.getActivity()
                            .setSupportProgressBarVisibility(true);
                }
            });
        } else if (mTitle.equals(getString(R.string.title_cpu_profiles))) {
            v = (ViewGroup) inflater.inflate(R.layout.profiles, null);
            mCpuProfiles = new CpuProfiles(getActivity(), v);
        } else if (mTitle.equals(getString(R.string.title_voltage_control))) {
            v = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
            mVoltageControl = new VoltageControl(getActivity(), v);
            mVoltageControl.load();
        } else if (mTitle.equals(getString(R.string.title_sysctl_tweaks))) {
            v = (ViewGroup) inflater.inflate(R.layout.sysctl_tweaks, null);
            mSysctlTweaks = new SysctlTweaks(getActivity(), v);
            mSysctlTweaks.setOnLoadListener(new SysctlTweaks.OnLoadListener() {
                @Override
                public void onFinished() {
                    // If the sysctl page is not current when loading ends, onPageSelected installs
                    // the navigation list on arrival instead.
                    String title = CpuControlActivity.getViewPagerTitle();
                    if (title != null && title.equals(SYSCTL_TWEAKS))
                        mSysctlTweaks.setNavigationList();
                }
            });
            mSysctlTweaks.load();
        } else if (mTitle.equals(getString(R.string.title_benchmark))) {
            v = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
            mBenchmark = new Benchmark(getActivity(), v);
        } else if (mTitle.equals(getString(R.string.title_governor_tweaks))) {
            v = (ViewGroup) inflater.inflate(R.layout.lv_main, null);
            mScalingGovernorTweaks = new ScalingGovernorTweaks(getActivity(), v);
            mScalingGovernorTweaks.setOnLoadListener(new ScalingGovernorTweaks.OnLoadListener() {
                @Override
                public void onFinished() {
                    // Same rule as the sysctl page: the list is installed now only while the
                    // governor page is the one shown.
                    String title = CpuControlActivity.getViewPagerTitle();
                    if (title != null && title.equals(GOVERNOR_TWEAKS))
                        mScalingGovernorTweaks.setNavigationList();
                }
            });
            mScalingGovernorTweaks.loadTweaks();
        } else if (mTitle.equals(getString(R.string.title_cpu_info))) {
            v = (ViewGroup) inflater.inflate(R.layout.cpu_info, null);
            mCpuInfo = new CpuInfo(getActivity(), v);
            // This page helper gets setCpuSlideInfo before loading, unlike the side-menu helper
            // built in CpuControlActivity.
            mCpuInfo.setCpuSlideInfo();
            mCpuInfo.loadInfo();
        }
        return v;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so onCreate can restore the title when the fragment is recreated from state.
        outState.putString(KEY_TITLE, mTitle);
    }
    
}
