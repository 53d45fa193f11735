/*
 * Shows a sliding side menu of batch operation categories next to a list of the operations in the
 * chosen category, and hands the chosen operation with its matching apps to BatchListActivity. The
 * menu rows and the list contents come from two index-aligned tables: a row's title resource picks
 * the operation ids at the same index. The chosen row's title resource id is saved in preferences
 * and read back in onCreate before the menu is built, so the next launch highlights the same row
 * and lists its operations. BatchList owns the operation ids and re-renders through its adapter
 * whenever setItems replaces them.
 */
package com.valdaza.apps.app.manager.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.valdaza.apps.app.manager.data.BatchHelper;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.app.manager.utils.AppManagerHelper;
import com.valdaza.apps.util.main.Prefs;
import com.valdaza.apps.util.ui.Font;
import com.valdaza.apps.views.AndroidView;
import com.valdaza.apps.views.BaseListView;
import com.jrummyapps.appmanager.R;

import java.util.ArrayList;
import java.util.List;

public class BatchActivity extends SlidingFragmentActivity {

    private static final int SLIDE_CONTENT_BACKGROUND = 0xff1c1c1c;

    /**
     * Stores the string resource id of the last chosen menu title, not a position, so onCreate
     * matches it against column 0 of SLIDE_MENU_IDS.
     */
    private static final String PREF_SELECTED_BATCH_OPTION = "last_selected_batch_option";

    /**
     * Each row is {title string, icon drawable}, and row i must stay in step with
     * BATCH_LIST_IDS[i], since loadSlidingMenuView and onCreate both pair the two tables by index;
     * adding a category means adding to both arrays at the same position.
     */
    private static final int[][] SLIDE_MENU_IDS = new int[][] {
        { R.string.btn_backup, R.drawable.ic_action_archive },
        { R.string.title_cloud_backups, R.drawable.ic_action_cloud },
        { R.string.btn_restore, R.drawable.ic_action_install_apk },
        { R.string.btn_uninstall, R.drawable.ic_action_remove },
        { R.string.tb_delete, R.drawable.ic_action_delete },
        { R.string.tb_move, R.drawable.ic_action_phone },
        { R.string.btn_freeze, R.drawable.ic_action_freeze },
        { R.string.btn_clear_data, R.drawable.ic_action_stop },
        { R.string.btn_google_play, R.drawable.ic_action_google_play },
    };

    /**
     * Operation ids listed in BatchList for each menu category, in the same order as
     * SLIDE_MENU_IDS; for example index 5, the move title, yields MOVE_IDS.
     */
    private static final int[][] BATCH_LIST_IDS = new int[][] {
        BatchHelper.Arrays.BACKUP_IDS,
        BatchHelper.Arrays.CLOUD_BACKUP_IDS,
        BatchHelper.Arrays.RESTORE_IDS,
        BatchHelper.Arrays.UNINSTALL_IDS,
        BatchHelper.Arrays.DELETE_IDS,
        BatchHelper.Arrays.MOVE_IDS,
        BatchHelper.Arrays.FREEZE_IDS,
        BatchHelper.Arrays.CLEAR_DATA_IDS,
        BatchHelper.Arrays.GOOGLE_PLAY_IDS
    };

    /**
     * Created when the class loads and shared by all instances; used only to delay the first menu
     * toggle in onCreate.
     */
    private static final Handler sHandler = new Handler();

    /**
     * Set in onCreate and read by the menu rows and by BatchListAdapter.getView, so these views
     * are only built after onCreate has assigned them.
     */
    private static Typeface robotoRegular, robotoLight, robotoThin;

    /**
     * Holds every menu row so a click can clear the selected state and icon tint of all the other
     * rows.
     */
    private View[] mMenuViews = new View[SLIDE_MENU_IDS.length];

    private BatchList mBatchList;
    /**
     * String resource id of the category restored from preferences, compared with each row title
     * to choose the row highlighted at start.
     */
    private int mLastSelectedId;
    private Prefs mPrefs;

    /*
     * ============================================================================= Private Methods
     * =============================================================================
     */
    private void loadSlidingMenu() {
        // Installs the generated menu as the behind view, slides it in from the left with a
        // full-screen swipe, and shows the action bar home button as a way to open it.
        final SlidingMenu menu = getSlidingMenu();
        final ActionBar actionBar = getSupportActionBar();
        setBehindContentView(loadSlidingMenuView());
        setSlidingActionBarEnabled(true);
        menu.setMode(SlidingMenu.LEFT);
        menu.setSecondaryShadowDrawable(R.drawable.shadowright);
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        // The behind offset uses the home-button width, so that strip of content stays visible
        // while the menu is open.
        menu.setBehindOffsetRes(R.dimen.actionbar_home_width);
        menu.setBehindScrollScale(0.25f);
        actionBar.setDisplayHomeAsUpEnabled(true);
        setSlidingActionBarEnabled(false);
    }

    /**
     * Builds the menu in code: a vertical layout holding a scroll view that wraps a column of
     * inflated rows, each followed by a 1 dp divider; each row's click handler captures its own
     * title, icon and operation ids.
     */
    private View loadSlidingMenuView() {
        // One density-independent pixel converted to pixels, used as the divider height.
        int dividerHeight = AndroidView.convertDpToPx(getBaseContext(), 1);

        LinearLayout menu = new LinearLayout(this);
        LayoutParams linlaParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setLayoutParams(linlaParams);
        menu.setBackgroundResource(R.drawable.bg_stripes_dark_drawable);
        ScrollView buttonholder = new ScrollView(this);
        buttonholder.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        buttonholder.setVerticalScrollBarEnabled(false);
        buttonholder.setBackgroundColor(SLIDE_CONTENT_BACKGROUND);
        LinearLayout buttons = new LinearLayout(this);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttons.setOrientation(LinearLayout.VERTICAL);
        buttons.setLayoutParams(params);
        menu.addView(buttonholder);
        buttonholder.addView(buttons);

        for (int i = 0; i < SLIDE_MENU_IDS.length; i++) {
            View row = View.inflate(this, R.layout.batch_item_row, null);
            final ImageView icon = (ImageView) row.findViewById(R.id.icon);
            TextView name = (TextView) row.findViewById(R.id.title);
            final int title = SLIDE_MENU_IDS[i][0];
            int iconResId = SLIDE_MENU_IDS[i][1];
            final int[] ids = BATCH_LIST_IDS[i];

            mMenuViews[i] = row;
            row.setClickable(true);
            row.setBackgroundResource(R.drawable.btn_slide);
            icon.setImageResource(iconResId);
            name.setText(title);
            name.setTypeface(robotoRegular);

            final View divider = new View(this);
            LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);
            divider.setBackgroundColor(0xff171616);
            divider.setLayoutParams(dividerParams);

            buttons.addView(row);
            buttons.addView(divider);

            // Highlights the restored category; mLastSelectedId must already be set when this
            // method runs, which onCreate ensures.
            if (title == mLastSelectedId) {
                row.setSelected(true);
                icon.setColorFilter(0xff0099cc);
            }

            final View button = row;

            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks this row selected and tinted, then resets every other row to white, so
                    // exactly one row is highlighted after any click.
                    button.setSelected(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                        icon.setColorFilter(0xff0099cc);
                    for (View view : mMenuViews) {
                        if (view != button) {
                            view.setSelected(false);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                                ((ImageView) view.findViewById(R.id.icon))
                                        .setColorFilter(Color.WHITE);
                        }
                    }
                    // mBatchList is created in onCreate only after the menu exists, so the list
                    // update is skipped if it has not been created yet.
                    if (mBatchList != null) {
                        mBatchList.setItems(ids);
                    }
                    // Closes the menu to reveal the updated list, then stores the title so the
                    // next launch restores this category.
                    toggle();
                    mPrefs.setInt(PREF_SELECTED_BATCH_OPTION, title);
                }
            });
        }
        return menu;
    }

    /*
     * ============================================================================= Overridden Method
     * =============================================================================
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPrefs = new Prefs(this);
        // Defaults to the first category's title when nothing has been saved.
        mLastSelectedId = mPrefs.getInt(PREF_SELECTED_BATCH_OPTION, SLIDE_MENU_IDS[0][0]);
        robotoRegular = Font.getRobotoRegular(getAssets());
        robotoLight = Font.getRobotoLight(getAssets());
        robotoThin = Font.getRobotoThin(getAssets());

        // The content layout is set and mLastSelectedId is read before loadSlidingMenu, so the
        // menu view can mark the restored row.
        setContentView(R.layout.lv_main);
        loadSlidingMenu();

        // The whole window stays hidden until the delayed callback below, 100 ms later, toggles
        // the menu and makes the window visible again.
        final ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
        rootView.setVisibility(View.INVISIBLE);

        // Falls back to the backup operations when the saved title matches no row; otherwise the
        // matching index picks the array, e.g. a saved tb_move title stops the loop at i = 5 and
        // selects MOVE_IDS.
        int[] ids = BatchHelper.Arrays.BACKUP_IDS;
        for (int i = 0; i < SLIDE_MENU_IDS.length; i++) {
            if (mLastSelectedId == SLIDE_MENU_IDS[i][0]) {
                ids = BATCH_LIST_IDS[i];
                break;
            }
        }
        mBatchList = new BatchList(BatchActivity.this);
        mBatchList.setItems(ids);

        AppManagerHelper.checkPremiumFeature(BatchActivity.this,
                "premium_app_batch_operations");

        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toggle();
                rootView.setVisibility(View.VISIBLE);
            }
        }, 100);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens or closes the sliding menu instead of an options menu.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            toggle();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button, enabled in loadSlidingMenu, opens or closes the sliding menu.
            case android.R.id.home:
                toggle();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * List of the operation ids for the current category; each row shows the operation's title and
     * how many apps it applies to, and a tap opens BatchListActivity for that operation.
     */
    static class BatchList extends BaseListView implements OnItemClickListener {

        private BatchHelper.Filter mBatchFilter;
        private BatchListAdapter mAdapter;
        private List<Integer> mItems;

        public BatchList(Activity activity) {
            super(activity);
            mBatchFilter = new BatchHelper.Filter(mContext);
            mItems = new ArrayList<Integer>();
            mAdapter = new BatchListAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions index straight into mItems, the same list the adapter renders.
            int titleResId = mItems.get(position);
            // Users without the premium version get the upgrade dialog and nothing else; this
            // check comes before any filtering.
            if (!AppUtils.isPremiumVersion(mContext)) {
                AppManagerHelper.showPremiumVersionDialog(mContext);
                return;
            }
            // Both move operations need apps2sd support; without it a toast explains and no screen
            // opens.
            if ((titleResId == BatchHelper.Ids.MOVE_APPS_ON_SD_CARD_TO_PHONE
                    || titleResId == BatchHelper.Ids.MOVE_USER_APPS_TO_THE_SD_CARD)
                    && !AppUtils.isApps2SdSupported()) {
                Toast.makeText(mContext, R.string.tst_moving_apps_is_not_supported, Toast.LENGTH_LONG).show();
                return;
            }
            List<AppInfo> infoList = mBatchFilter.getAppsFromId(titleResId);
            // Don't show the BatchListActivity if the list is empty
            if (infoList.isEmpty()) {
                return;
            }
            // Copied into an ArrayList because the parcelable-list extra takes that type.
            ArrayList<AppInfo> rawInfoList = new ArrayList<AppInfo>();
            rawInfoList.addAll(infoList);
            Intent intent = new Intent(mContext, BatchListActivity.class);
            intent.putParcelableArrayListExtra(BatchListActivity.EXTRA_APPLIST, rawInfoList);
            intent.putExtra(BatchListActivity.EXTRA_ACTION_ID, titleResId);
            // The id travels with the list so BatchListActivity can title and run the same
            // operation; this activity then finishes, so going back from the list does not return
            // here.
            startActivity(intent);
            getActivity().finish();
        }

        /**
         * Replaces the rows with the given ids in order, keeping duplicates, and refreshes the
         * adapter; a call with no ids empties the list.
         */
        public void setItems(int... ids) {
            mItems.clear();
            for (int id : ids) {
                mItems.add(id);
            }
            mAdapter.notifyDataSetChanged();
        }

        class BatchListAdapter extends BaseAdapter {

            private LayoutInflater mInflater;

            public BatchListAdapter() {
                mInflater = LayoutInflater.from(mContext);
            }

            @Override
            public int getCount() {
                return mItems.size();
            }

            @Override
            public Object getItem(int position) {
                return mItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                return mItems.get(position).hashCode();
            }

            /**
             * Reuses the ViewHolder of a recycled row when one is given, sets the title from the
             * resource id, and fills the count by running the filter for that id on every bind, so
             * scrolling repeats the app query for each visible row.
             */
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                final ViewHolder holder;
                if (view == null) {
                    holder = new ViewHolder();
                    view = mInflater.inflate(R.layout.batch_option_row, null);
                    holder.mTitleText = (TextView) view.findViewById(R.id.name);
                    holder.mCountText = (TextView) view.findViewById(R.id.num_apps);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                int resId = (Integer) getItem(position);
                holder.mTitleText.setText(resId);
                holder.mTitleText.setTypeface(robotoLight);
                holder.mCountText.setTypeface(robotoThin);

                List<AppInfo> list = mBatchFilter.getAppsFromId(resId);
                holder.mCountText.setText(Integer.toString(list.size()));

                return view;
            }

            class ViewHolder {
                private TextView mTitleText;
                private TextView mCountText;
            }
        }
    }
}
