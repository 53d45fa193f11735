/*
 * Hosts a swipeable pager of CPU tool pages next to a sliding side menu that shows CPU info, and
 * routes menu and lifecycle events to the helper behind the current page. onCreate builds the
 * title list and hands it to a FragmentPagerAdapter that makes one CpuControlFragment per title.
 * It also publishes this activity and the titles in static fields. Fragments reach back through
 * those statics, while this activity reaches each page's helper through CpuControlFragment's
 * static getters, matching pages by their localized titles. So onCreate must run before any page
 * view is built, and a helper getter returns null until its page has been created.
 */
package com.valdaza.apps.cpu.control.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdaza.apps.cpu.control.data.CpuSliders;
import com.valdaza.apps.cpu.info.data.CpuInfo;
import com.jrummyapps.cpucontrol.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CpuControlActivity extends SlidingFragmentActivity {
    /**
     * Menu item ID for the kernel tweaks entry, checked in onOptionsItemSelected before any
     * page-specific handling so it works on every page.
     */
    static final int MENU_KERNEL_TWEAKS = 99999;
    
    /**
     * Static so CpuControlFragment can read the current page title without holding this instance;
     * replaced by each new activity's onCreate.
     */
    private static String[] mTitles;
    /**
     * The most recently created instance, read by the static getters below and by
     * CpuControlFragment's load callbacks.
     */
    private static CpuControlActivity activity;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private FragmentAdapter mAdapter;
    /**
     * Info helper bound to the sliding behind view, separate from the CPU info page helper kept by
     * CpuControlFragment; both receive the pause, resume and destroy calls below.
     */
    private CpuInfo mCpuInfo;
    
    private static class FragmentAdapter extends FragmentPagerAdapter {
        
        /**
         * Shadows the outer static titles; page count and page titles come only from the array
         * passed to the constructor.
         */
        private String[] mTitles;
        
        public FragmentAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            mTitles = titles;
        }
        
        @Override
        public int getCount() {
            return mTitles.length;
        }
        
        @Override
        public Fragment getItem(int position) {
            // A page's fragment is identified only by its title, so position 1 in the default list
            // yields the profiles page.
            String title = mTitles[position];
            return CpuControlFragment.newInstance(title);
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }
        
    }
    
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageScrollStateChanged(int state) {}
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        
        @Override
        public void onPageSelected(int position) {
            // Rebuilds the options menu so onCreateOptionsMenu adds the newly selected page's
            // items.
            invalidateOptionsMenu();
            // Pages with their own action-bar navigation list reinstall it when selected; every
            // other page restores standard navigation and the title, undoing a list left by the
            // previous page.
            if (getViewPagerTitle().equals(getString(R.string.title_sysctl_tweaks))) {
                CpuControlFragment.getSysctlTweaks().setNavigationList();
            } else if (getViewPagerTitle().equals(getString(R.string.title_governor_tweaks))) {
                CpuControlFragment.getScalingGovernorTweaks().setNavigationList();
            } else {
                getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
        }
        
    };
    
    public static CpuControlActivity getActivity() {
        return activity;
    }
    
    /**
     * Falls back to 0 when no activity exists yet, so getViewPagerTitle then returns the first
     * title.
     */
    public static int getViewPagerPosition() {
        if (activity != null) return activity.mPager.getCurrentItem();
        return 0;
    }
    
    /**
     * Null until onCreate has stored the titles, which is why callers in CpuControlFragment test
     * for null.
     */
    public static String getViewPagerTitle() {
        if (mTitles != null) return mTitles[getViewPagerPosition()];
        return null;
    }
    
    public void exitSlider(View v) {
        // Needs the CPU info page's view to have been created, since the helper comes from
        // CpuControlFragment's static field.
        CpuControlFragment.getCpuInfo().exitSlider(v);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and setContentView; the
        // framework rejects requests after content is added.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_titles);
        setSupportProgressBarVisibility(false);
        
        List<String> titles = getTitles();
        
        View behind_view = View.inflate(this, R.layout.cpu_info, null);
        setBehindContentView(behind_view);
        setSlidingActionBarEnabled(true);
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        sm.setBehindOffsetRes(R.dimen.actionbar_home_width);
        sm.setBehindScrollScale(0.25f);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        // The side-menu helper loads its info as soon as the behind view is attached, independent
        // of the pager pages.
        mCpuInfo = new CpuInfo(this, (ViewGroup) behind_view);
        mCpuInfo.loadInfo();
        // Titles and the static activity are stored before the adapter is attached, because page
        // views created for the pager call getViewPagerTitle and getActivity.
        mTitles = titles.toArray(new String[0]);
        activity = this;
        mAdapter = new FragmentAdapter(getSupportFragmentManager(), mTitles);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        TitlePageIndicator indicator = (TitlePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(mPager);
        indicator.setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Triangle);
        mIndicator = indicator;
        // Page changes are observed through the indicator, which relays the pager's page events to
        // mPageChangeListener.
        mIndicator.setOnPageChangeListener(mPageChangeListener);
        // A limit of one less than the page count keeps every fragment alive, so the static
        // helpers in CpuControlFragment stay bound to live views.
        mPager.setOffscreenPageLimit(mTitles.length - 1);
    }
    
    /**
     * Page order is sliders, profiles, benchmark. The other titles handled in the menu code are
     * paged by KernelTweaksActivity.
     */
    protected List<String> getTitles() {
        List<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.title_cpu_sliders));
        titles.add(getString(R.string.title_cpu_profiles));
        titles.add(getString(R.string.title_benchmark));
        return titles;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The kernel tweaks item is added on every page, ahead of the current page's own items.
        menu.add(0, MENU_KERNEL_TWEAKS, 0, getString(R.string.title_kernel_tweaks)).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Any exception here, such as a null helper for a page whose view is not built yet, is
        // ignored so the base menu is still returned.
        try {
            String title = mTitles[mPager.getCurrentItem()];
            if (title.equals(getString(R.string.title_cpu_sliders))) {
                // Sliders, profiles, CPU info and benchmark pages turn off the action bar's custom
                // view; the voltage, sysctl and governor pages leave it as it is.
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                CpuControlFragment.getCpuSliders().onCreateOptionsMenu(menu);
            } else if (title.equals(getString(R.string.title_cpu_profiles))) {
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                CpuControlFragment.getCpuProfiles().onCreateOptionsMenu(menu);
            } else if (title.equals(getString(R.string.title_voltage_control))) {
                CpuControlFragment.getVoltageControl().onCreateOptionsMenu(menu);
            } else if (title.equals(getString(R.string.title_sysctl_tweaks))) {
                CpuControlFragment.getSysctlTweaks().onCreateOptionsMenu(menu);
            } else if (title.equals(getString(R.string.title_cpu_info))) {
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                CpuControlFragment.getCpuInfo().onCreateOptionsMenu(menu);
            } else if (title.equals(getString(R.string.title_governor_tweaks))) {
                CpuControlFragment.getScalingGovernorTweaks().onCreateOptionsMenu(menu);
            } else if (title.equals(getString(R.string.title_benchmark))) {
                getSupportActionBar().setDisplayShowCustomEnabled(false);
                CpuControlFragment.getBenchmark().onCreateOptionsMenu(menu);
            }
        } catch (Exception ignored) {
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; both info helpers and the sliders helper are shut down, and
        // a failure in one skips the rest.
        try {
            if (mCpuInfo != null) mCpuInfo.onDestroy();
            CpuSliders cpu_sliders = CpuControlFragment.getCpuSliders();
            if (cpu_sliders != null) cpu_sliders.onDestroy();
            CpuInfo cpu_info = CpuControlFragment.getCpuInfo();
            if (cpu_info != null) cpu_info.onDestroy();
        } catch (Exception ignored) {
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home toggles the sliding menu and the kernel tweaks item opens its activity whatever the
        // page; otherwise the current page's helper gets the item, and falls through to super when
        // it returns false.
        String title = mTitles[mPager.getCurrentItem()];
        int id = item.getItemId();
        if (id == android.R.id.home) {
            toggle();
            return true;
        } else if (id == MENU_KERNEL_TWEAKS) {
            startActivity(new Intent(this, KernelTweaksActivity.class));
            return true;
        } else if (title.equals(getString(R.string.title_cpu_sliders))) {
            if (CpuControlFragment.getCpuSliders().onOptionsItemSelected(item)) return true;
        } else if (title.equals(getString(R.string.title_cpu_profiles))) {
            if (CpuControlFragment.getCpuProfiles().onOptionsItemSelected(item)) return true;
        } else if (title.equals(getString(R.string.title_voltage_control))) {
            if (CpuControlFragment.getVoltageControl().onOptionsItemSelected(item)) return true;
        } else if (title.equals(getString(R.string.title_sysctl_tweaks))) {
            if (CpuControlFragment.getSysctlTweaks().onOptionsItemSelected(item)) return true;
        } else if (title.equals(getString(R.string.title_cpu_info))) {
            if (CpuControlFragment.getCpuInfo().onOptionsItemSelected(item)) return true;
        } else if (title.equals(getString(R.string.title_benchmark))) {
            if (CpuControlFragment.getBenchmark().onOptionsItemSelected(item)) return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the sliders helper and both info helpers are paused, with onPuase
        // being the info helper's pause method.
        try {
            CpuSliders cpu_sliders = CpuControlFragment.getCpuSliders();
            if (cpu_sliders != null) cpu_sliders.onPause();
            CpuInfo cpu_info = CpuControlFragment.getCpuInfo();
            if (cpu_info != null) cpu_info.onPuase();
            if (mCpuInfo != null) mCpuInfo.onPuase();
        } catch (Exception ignored) {
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Not wrapped in try like onPause; the null checks cover helpers whose pages have not been
        // created yet.
        CpuSliders cpu_sliders = CpuControlFragment.getCpuSliders();
        if (cpu_sliders != null) cpu_sliders.onResume();
        CpuInfo cpu_info = CpuControlFragment.getCpuInfo();
        if (cpu_info != null) cpu_info.onResume();
        if (mCpuInfo != null) mCpuInfo.onResume();
    }
    
}
