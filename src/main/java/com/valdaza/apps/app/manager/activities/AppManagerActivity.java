/*
 * Hosts a three-page swipeable pager for the app list, task list and backup list inside a
 * sliding-menu activity that has a left menu and a right menu. Choosing a page changes which side
 * menus can open and how they are dragged, shows or closes each list's multi-select menu, and
 * slows the task list's refresh while it is off screen. Lifecycle calls, activity results and
 * options-menu events are passed on to the list objects returned by static getters on
 * AppManagerTab; menu handling picks the list by comparing the current page title with string
 * resources. A static reference to the running activity is set in onCreate and cleared in
 * onDestroy, and root status is checked on a background thread into a static flag.
 */
package com.valdaza.apps.app.manager.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.jfeinstein.jazzyviewpager.JazzyViewPager;
import com.valdaza.apps.app.manager.data.AppList;
import com.valdaza.apps.app.manager.data.AppManagerSlider;
import com.valdaza.apps.app.manager.data.BackupList;
import com.valdaza.apps.app.manager.fragments.AppManagerTab;
import com.valdaza.apps.dialogs.EasyDialog;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.task.manager.data.IgnoreList;
import com.valdaza.apps.task.manager.data.Minfree;
import com.valdaza.apps.task.manager.data.StartupKiller;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.R;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

public class AppManagerActivity extends SlidingFragmentActivity {

    private static final String TAG = "AppManagerActivity";

    /**
     * Page gap in dp; setJazzyPager converts it to pixels for the current screen density.
     */
    private static final int PAGER_MARGIN = 14;
    /**
     * 30,000 ms (30 s) refresh period given to the task list while another page is showing;
     * selecting page 1 calls resetRefreshInterval to restore the list's own period.
     */
    private static final int OFF_PAGE_REFRESH_INTERVAL = 1000 * 30;

    /**
     * Null before onCreate runs and again after onDestroy, so callers of getTheAppManager must
     * check for null.
     */
    private static AppManagerActivity theAppManager;
    /**
     * Written by the thread started in onCreate; it reads false until Root.isRooted returns.
     */
    public static boolean sIsRooted;
    private PageIndicator mIndicator;
    private JazzyViewPager mPager;
    private AppListAdapter mAdapter;
    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered; it also makes a second unregister call do nothing.
     */
    private boolean mBackupReceiverIsRegistered;

    public AppManagerSlider mSlidingView;
    /**
     * This field and the two below are built over the same right-hand slide view and loaded in
     * onCreate.
     */
    public IgnoreList mIgnoreList;
    public Minfree mMinfreeManager;
    public StartupKiller mStartupKiller;
    public EasyDialog mProgressDialog;
    private static SharedPreferences sharedPrefs;
    
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // The switch reads the pager's current item rather than the position argument. Pages
            // follow the title order built in onCreate: 0 is apps, 1 is tasks, 2 is backups.
            SlidingMenu menu = getSlidingMenu();
            switch (mPager.getCurrentItem()) {
                case 0:
                    // Only the left menu is enabled, and a drag from anywhere on screen opens it.
                    menu.setMode(SlidingMenu.LEFT);
                    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
                    AppList appList = AppManagerTab.getTheAppList();
                    if (appList != null && appList.isAnyAppsSelected()) {
                        appList.getMultiSelAppsMenu().show();
                    }
                    // The task list is hidden on this page, so it is slowed to 30 s and its
                    // selection mode is closed so it does not stay over the app list.
                    TaskList appListTask = AppManagerTab.getTheTaskList();
                    if (appListTask != null) {
                        appListTask.setRefreshInterval(OFF_PAGE_REFRESH_INTERVAL);
                        if (appListTask.getMultiSelTasksMode().isShowing()) {
                            appListTask.getMultiSelTasksMode().finish(true);
                        }
                    }
                    break;
                case 1:
                    // The task page enables both menus. Margin touch mode means only edge drags
                    // open a menu, so swipes in the middle change pages.
                    menu.setMode(SlidingMenu.LEFT_RIGHT);
                    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                    TaskList fragTask = AppManagerTab.getTheTaskList();
                    if (fragTask != null) {
                        fragTask.resetRefreshInterval();
                        if (fragTask.isAnyAppsSelected()) {
                            fragTask.getMultiSelTasksMode().show();
                        }
                    }
                    AppList fragApp = AppManagerTab.getTheAppList();
                    if (fragApp != null && fragApp.getMultiSelAppsMenu().isShowing()) {
                        fragApp.getMultiSelAppsMenu().finish(true);
                    }
                    // Both the app list and the backup list lose their selection menus here,
                    // because neither list is visible on the task page.
                    AppList fragBackup = AppManagerTab.getTheBackupList();
                    if (fragBackup != null && fragBackup.getMultiSelAppsMenu().isShowing()) {
                        fragBackup.getMultiSelAppsMenu().finish(true);
                    }
                    break;
                // Covers page 2, the backup list, and any higher index.
                default:
                    menu.setMode(SlidingMenu.LEFT);
                    menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
                    AppList appListBackup = AppManagerTab.getTheBackupList();
                    if (appListBackup != null && appListBackup.isAnyAppsSelected()) {
                        appListBackup.getMultiSelAppsMenu().show();
                    }
                    TaskList appListTasks = AppManagerTab.getTheTaskList();
                    if (appListTasks != null) {
                        appListTasks.setRefreshInterval(OFF_PAGE_REFRESH_INTERVAL);
                        if (appListTasks.getMultiSelTasksMode().isShowing()) {
                            appListTasks.getMultiSelTasksMode().finish(true);
                        }
                    }
                    break;
            }
            // Before Honeycomb the menu is rebuilt after a short delay
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppManagerActivity.this.invalidateOptionsMenu();
                    }
                }, 300);
            } else {
                AppManagerActivity.this.invalidateOptionsMenu();
            }
        }

    };

    private BroadcastReceiver mAppBackupReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.valdaza.apps.app.manager.actions.BACKUP_COMPLETE")) {
                // The three titles are restored only when the adapter shows exactly two pages.
                // setTitles then calls notifyDataSetChanged so the pager adds the backup page.
                if (mAdapter.getCount() == 2) {
                    mAdapter.setTitles(new String[] {
                            getString(R.string.title_app_list),
                            getString(R.string.title_task_list),
                            getString(R.string.title_backup_list)
                    });
                }
                // Unregisters after the first matching broadcast, so the receiver acts only once.
                unregisterTheBackupReceiver();
            }
        }
    };

    private void unregisterTheBackupReceiver() {
        if (mBackupReceiverIsRegistered) {
            unregisterReceiver(mAppBackupReceiver);
            mBackupReceiverIsRegistered = false;
        }
    }

    /**
     * The result is compared with string resources in the options-menu methods, so the titles must
     * stay exactly those resource strings.
     */
    public String getCurrentTabName() {
        return mAdapter.mTitles[mPager.getCurrentItem()];
    }
    
    public static AppManagerActivity getTheAppManager() {
        return theAppManager;
    }

    /**
     * Every list that exists, and the slider, receives each result; each one decides from the
     * request code whether the result is its own.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppList appList = AppManagerTab.getTheAppList();
        if (appList != null) {
            appList.onActivityResult(requestCode, resultCode, data);
        }
        TaskList appListTask = AppManagerTab.getTheTaskList();
        if (appListTask != null) {
            appListTask.onActivityResult(requestCode, resultCode, data);
        }
        BackupList backupList = AppManagerTab.getTheBackupList();
        if (backupList != null) {
            backupList.onActivityResult(requestCode, resultCode, data);
        }
        if (mSlidingView != null) {
            mSlidingView.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these calls come before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.simple_jazzy_titles);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Defaults to true on first launch. The flag is saved as false before the tutorial starts,
        // so the tutorial is shown only once.
        if(sharedPrefs.getBoolean("am_first_time", true)) {
        	Prefs prefs = new Prefs(sharedPrefs);
        	prefs.setBoolean("am_first_time", false);
        	startActivity(new Intent(AppManagerActivity.this, Tutorial.class));
        }
        
        theAppManager = this;
        // Shown immediately with indeterminate progress; nothing in this class dismisses it.
        mProgressDialog = new EasyDialog.Builder(AppManagerActivity.this)
                .setTitle(R.string.please_wait)
                .setIndeterminateProgress(R.string.loading)
                .setIndeterminateHorizontalProgress("")
                .show();

        // Both slide layouts are inflated without a parent and attached below as the left and
        // right menus.
        final View slidingViewLeft = View.inflate(AppManagerActivity.this,
                R.layout.app_manager_slide, null);
        final View slidingViewRight = View.inflate(AppManagerActivity.this,
                R.layout.task_manager_slide, null);

        ActionBar actionBar = getSupportActionBar();
        SlidingMenu menu = getSlidingMenu();

        mSlidingView = new AppManagerSlider(AppManagerActivity.this, slidingViewLeft);
        mIgnoreList = new IgnoreList(this, slidingViewRight).load();
        mMinfreeManager = new Minfree(this, slidingViewRight).load();
        mStartupKiller = new StartupKiller(this, slidingViewRight).load();

        setBehindContentView(slidingViewLeft);
        setSlidingActionBarEnabled(true);
        // LEFT_RIGHT is set before the secondary menu is attached, and the mode ends as LEFT on
        // the last step. That matches page 0, which onPageSelected also sets to LEFT.
        menu.setMode(SlidingMenu.LEFT_RIGHT);
        menu.setSecondaryMenu(slidingViewRight);
        menu.setSecondaryShadowDrawable(R.drawable.shadowright);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.actionbar_home_width);
        menu.setBehindScrollScale(0.25f);
        menu.setMode(SlidingMenu.LEFT);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Scrolls both menus back to the top on close, so they reopen at their first item.
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                mSlidingView.scrollToTop();
                ((ScrollView) slidingViewRight.findViewById(R.id.scrollView1)).fullScroll(View.FOCUS_UP);
            }
        });

        // This order fixes the page indices used by onPageSelected.
        String[] titles = new String[] {
                getString(R.string.title_app_list),
                getString(R.string.title_task_list),
                getString(R.string.title_backup_list)
        };

        mPager = (JazzyViewPager) findViewById(R.id.pager);
        mIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        mAdapter = new AppListAdapter(getSupportFragmentManager(), titles);
        // Restores the saved transition name. Enum.valueOf throws IllegalArgumentException if the
        // stored string does not match a TransitionEffect constant exactly.
        setJazzyPager(JazzyViewPager.TransitionEffect.valueOf(sharedPrefs
                .getString("app_list_transition_effect", JazzyViewPager.TransitionEffect.Standard.toString())));
        mIndicator.setViewPager(mPager);
        ((TitlePageIndicator)mIndicator).setFooterIndicatorStyle(TitlePageIndicator.IndicatorStyle.Underline);
        // The listener is attached to the indicator, which receives the pager's page events after
        // setViewPager.
        mIndicator.setOnPageChangeListener(mPageChangeListener);
        mIndicator.setCurrentItem(0);
        // A limit of 2 keeps up to two pages on each side in memory, so with three pages all of
        // them stay loaded.
        mPager.setOffscreenPageLimit(2);

        new Thread() {
            @Override
            public void run() {
                // Prepares a Looper on this worker thread before the root check runs; the thread
                // never calls Looper.loop.
                Looper.prepare();
                sIsRooted = Root.isRooted(AppManagerActivity.this);
            }
        }.start();

        // Opens the menu 300 ms after creation when the preference is on; the default is off.
        if (sharedPrefs.getBoolean("show_slide_menu_on_start", false)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppManagerActivity.this.toggle();
                }
            }, 300);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the list for the visible tab adds items, then the superclass builds the rest of the
        // menu.
        String tabTitle = getCurrentTabName();
        if (tabTitle.equals(getString(R.string.title_app_list))) {
            AppList appList = AppManagerTab.getTheAppList();
            if (appList != null)
                appList.onCreateOptionsMenu(menu);
        } else if (tabTitle.equals(getString(R.string.title_task_list))) {
            TaskList appListTask = AppManagerTab.getTheTaskList();
            if (appListTask != null)
                appListTask.onCreateOptionsMenu(menu);
        } else if (tabTitle.equals(getString(R.string.title_backup_list))) {
            BackupList appListBackup = AppManagerTab.getTheBackupList();
            if (appListBackup != null)
                appListBackup.onCreateOptionsMenu(menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Forwards destruction to each existing list, then clears the static reference so
        // getTheAppManager returns null.
        super.onDestroy();
        AppList appList = AppManagerTab.getTheAppList();
        TaskList appListTask = AppManagerTab.getTheTaskList();
        BackupList appListBackup = AppManagerTab.getTheBackupList();
        if (appList != null) {
            appList.onDestroy();
        }
        if (appListTask != null) {
            appListTask.onDestroy();
        }
        if (appListBackup != null) {
            appListBackup.onDestroy();
        }
        theAppManager = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The visible tab's list handles the item first. If it does not consume the item, the home
        // button toggles the sliding menu, and anything else goes to the superclass.
        String tabTitle = getCurrentTabName();
        if (tabTitle.equals(getString(R.string.title_app_list))) {
            AppList appList = AppManagerTab.getTheAppList();
            if (appList != null && appList.onOptionsItemSelected(item))
                return true;
        } else if (tabTitle.equals(getString(R.string.title_task_list))) {
            TaskList appListTask = AppManagerTab.getTheTaskList();
            if (appListTask != null && appListTask.onOptionsItemSelected(item))
                return true;
        } else if (tabTitle.equals(getString(R.string.title_backup_list))) {
            BackupList appListBackup = AppManagerTab.getTheBackupList();
            if (appListBackup != null && appListBackup.onOptionsItemSelected(item))
                return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                toggle();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Pauses every existing list, not only the one for the visible page.
        super.onPause();
        AppList appList = AppManagerTab.getTheAppList();
        TaskList appListTask = AppManagerTab.getTheTaskList();
        BackupList appListBackup = AppManagerTab.getTheBackupList();
        if (appList != null) {
            appList.onPause();
        }
        if (appListTask != null) {
            appListTask.onPause();
        }
        if (appListBackup != null) {
            appListBackup.onPause();
        }
    }

    @Override
    public void onResume() {
        // Resumes every existing list and the left slider; the right-hand managers receive no
        // resume call here.
        super.onResume();
        AppList appList = AppManagerTab.getTheAppList();
        TaskList appListTask = AppManagerTab.getTheTaskList();
        BackupList appListBackup = AppManagerTab.getTheBackupList();
        if (appList != null) {
            appList.onResume();
        }
        if (appListTask != null) {
            appListTask.onResume();
        }
        if (appListBackup != null) {
            appListBackup.onResume();
        }
        if (mSlidingView != null) {
            mSlidingView.onResume();
        }
    }

    /**
     * Sets the transition effect, sets the adapter again and reapplies the page margin. onCreate
     * calls this with the saved effect.
     */
    public void setJazzyPager(JazzyViewPager.TransitionEffect effect) {
        mPager.setTransitionEffect(effect);
        mPager.setAdapter(mAdapter);

        mPager.setPageMargin(AndroidView.convertDpToPx(getBaseContext(), PAGER_MARGIN));
    }

    /**
     * Page count and titles come from mTitles. Each page is an AppManagerTab created from its
     * title and index.
     */
    protected class AppListAdapter extends FragmentPagerAdapter {

        /**
         * Also read directly by getCurrentTabName; its length is the page count.
         */
        private String[] mTitles;

        public AppListAdapter(FragmentManager fm, String[] titles) {
            super(fm);
            mTitles = titles;
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position. The
         * callback registers each created view with JazzyViewPager so the pager can animate its
         * transitions.
         */
        @Override
        public Fragment getItem(int position) {
            return AppManagerTab.newInstance(new AppManagerTab.OnCreateViewListener() {
                @Override
                public void onCreated(View view, int position) {
                    mPager.setObjectForPosition(view, position);
                }
            }, mTitles[position], position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles[position];
        }

        /**
         * Replaces the whole title array and tells the pager to update its page count and titles.
         */
        public void setTitles(String[] titles) {
            mTitles = titles;
            notifyDataSetChanged();
        }

    }

}
