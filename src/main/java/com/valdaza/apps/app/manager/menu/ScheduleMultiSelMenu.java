/*
 * Manages the contextual action bar used to delete schedules selected in ScheduleActivity, using
 * that activity's selection list, schedule list, adapter refresh and database directly. update()
 * is the entry point after a selection change. It opens the mode when the first schedule is
 * selected, closes it when none remain, and otherwise refreshes the count. The static
 * ScheduleActivity.sSelectionMode flag is set true when the mode starts and false when it ends.
 * onDestroyActionMode also clears the selected flag of each schedule, so the list leaves selection
 * mode.
 */
package com.valdaza.apps.app.manager.menu;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valdaza.apps.app.manager.schedules.ScheduleActivity;
import com.valdaza.apps.app.manager.schedules.ScheduleInfo;
import com.jrummyapps.appmanager.R;

import java.util.List;

public class ScheduleMultiSelMenu implements ActionMode.Callback {

    /**
     * Only menu item id, shared by onCreateActionMode and onActionItemClicked.
     */
    private static final int MENU_DELETE = 1;
    protected ActionMode    mActionMode;
    protected Menu          mMenu;
    protected TextView      mNumSelectedText;
    protected boolean       mIsShowing;
    protected boolean       mCanShow;
    protected ScheduleActivity mContext;

    public ScheduleMultiSelMenu(ScheduleActivity context) {
        // True only when the activity supplies a support menu inflater; update() does nothing
        // otherwise.
        mCanShow = context.getSupportMenuInflater() != null;
        mContext = context;
    }

    public boolean canShow() {
        return mCanShow;
    }

    public void finish() {
        if (mActionMode != null) mActionMode.finish();
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        if (item.getItemId() == MENU_DELETE) {
            // The selection is kept in a local list so its ids are still available after the
            // entries are removed from mSchedules below.
            List<ScheduleInfo> selected = mContext.getSelected();
            mContext.mDatabase.close();
            // The list and adapter are updated first, so the screen changes before the database
            // rows are deleted one by one by id.
            mContext.mSchedules.removeAll(selected);
            mContext.notifyDataSetChanged();
            mContext.mDatabase.open(false);
            for (ScheduleInfo sched : selected) {
                mContext.mDatabase.delete(sched.id);
            }
        }
        // Any tap, delete or not, ends the mode, which runs onDestroyActionMode and resets the
        // selection state.
        finish();
        return false;
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mActionMode = mode;
        mIsShowing = true;
        mMenu = menu;

        menu.add(0, MENU_DELETE, 0, R.string.m_delete).setIcon(R.drawable.ic_action_delete)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Created before setNumSelectedText below, which skips the update while the view is null.
        mNumSelectedText = new TextView(mContext);
        mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mNumSelectedText.setTextSize(18);
        mActionMode.setCustomView(mNumSelectedText);
        setNumSelectedText();
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the selected flag of each schedule still selected and turns off the activity's
        // selection mode, then refreshes the list so the selection marks disappear.
        List<ScheduleInfo> selected = mContext.getSelected();
        for (ScheduleInfo s : selected) s.selected = false;
        ScheduleActivity.sSelectionMode = false;
        mContext.notifyDataSetChanged();
        // Nulling the count view makes later setNumSelectedText calls no-ops until a new mode
        // opens.
        mNumSelectedText = null;
        mActionMode = null;
        mIsShowing = false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    public void setNumSelectedText() {
        if (mNumSelectedText != null) {
            int selected = mContext.getSelected().size();
            mNumSelectedText.setText(mContext.getString(R.string.num_selected, selected));
        }
    }

    public void show() {
        ScheduleActivity.sSelectionMode = true;
        mContext.startActionMode(this);
    }

    /**
     * Example: selecting one schedule while the mode is closed opens it, and onCreateActionMode
     * shows 1. Selecting a second only refreshes the count to 2. Clearing both closes the mode
     * through finish().
     */
    public void update() {
        if (!mCanShow) return;
        boolean mSelectionMode = !mContext.getSelected().isEmpty();
        if (mSelectionMode && !mIsShowing) {
            ScheduleActivity.sSelectionMode = true;
            show();
        } else if (!mSelectionMode && mIsShowing) {
            ScheduleActivity.sSelectionMode = false;
            finish();
        } else if (mIsShowing) {
            setNumSelectedText();
        }
    }

}
