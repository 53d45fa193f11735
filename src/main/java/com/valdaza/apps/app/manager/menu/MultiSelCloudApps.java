/*
 * Builds a contextual action bar for selecting cloud apps entirely in code, using fixed item ids 1
 * to 5. Each tap is reported as a MultiSelectAction to the single registered OnActionClickListener
 * instead of being acted on here. The caller sets the listener, calls show() to start the mode on
 * the Sherlock activity the AndroidView provides, and pushes the count through setNumSelectedText.
 * When the mode is destroyed the listener receives SelectNone so the caller can clear its
 * selection. mIsShowing and mActionMode track whether a mode is open, and finish() only acts while
 * one is.
 */
package com.valdaza.apps.app.manager.menu;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.valdaza.apps.views.AndroidView;
import com.jrummyapps.appmanager.cloud.R;

public class MultiSelCloudApps implements ActionMode.Callback {

    public interface OnActionClickListener {
        void onClick(MultiSelectAction action);
    }

    /**
     * Actions passed to the listener; SelectNone comes only from onDestroyActionMode, the rest
     * from menu taps.
     */
    public enum MultiSelectAction {
        SelectAll,
        SelectInverse,
        SelectNone,
        DeleteCloudApps,
        RestoreCloudApps
    }

    protected AndroidView   mBaseData;
    protected ActionMode    mActionMode;
    protected Menu          mMenu;
    protected TextView      mNumSelectedText;
    protected boolean       mIsShowing;
    protected boolean       mCanShow;
    protected Context       mContext;

    private OnActionClickListener mOnActionClickListener;

    public MultiSelCloudApps(AndroidView context) {
        // True only when the view supplies a support menu inflater; callers read it through
        // canShow().
        mCanShow = context.getSupportMenuInflater() != null;
        mContext = context.getContext();
        mBaseData = context;
    }

    public boolean canShow() {
        return mCanShow;
    }

    public void finish() {
        if (mActionMode != null) mActionMode.finish();
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    /**
     * Ids match the ones assigned in onCreateActionMode. Id 1 is the sub-menu parent and matches
     * no case, so tapping it only opens the sub-menu. The listener must be set before any tap,
     * since it is called without a null check.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case 2: // SELECT ALL
                mOnActionClickListener.onClick(MultiSelectAction.SelectAll);
                break;
            case 3: // SELECT INVERSE
                mOnActionClickListener.onClick(MultiSelectAction.SelectInverse);
                break;
            case 4: // RESTORE
                mOnActionClickListener.onClick(MultiSelectAction.RestoreCloudApps);
                break;
            case 5: // DELETE
                mOnActionClickListener.onClick(MultiSelectAction.DeleteCloudApps);
        }
        return true;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {

        mActionMode = mode;
        mIsShowing = true;

        // These ids are the contract with onActionItemClicked. Id 1 is the multi-select sub-menu
        // holding select all (2) and select inverse (3), while restore (4) and delete (5) sit
        // directly on the bar with their titles.
        SubMenu subMenu = menu.addSubMenu(0, 1, 0, R.string.m_multi_select);
        subMenu.setIcon(R.drawable.ic_action_select_all);
        subMenu.add(0, 2, 0, R.string.m_select_all).setIcon(R.drawable.ic_action_select_all);
        subMenu.add(0, 3, 0, R.string.m_select_inverse).setIcon(R.drawable.ic_action_select_inverse);
        menu.add(0, 4, 0, R.string.btn_restore).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(0, 5, 0, R.string.db_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        // The count view replaces the mode's title and stays empty until the caller calls
        // setNumSelectedText.
        mNumSelectedText = new TextView(mContext);
        mNumSelectedText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mNumSelectedText.setTextSize(18);
        mActionMode.setCustomView(mNumSelectedText);
        mMenu = menu;
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Tells the listener to clear the selection, then nulls the count view so later
        // setNumSelectedText calls do nothing until a new mode opens.
        mOnActionClickListener.onClick(MultiSelectAction.SelectNone);
        mNumSelectedText = null;
        mActionMode = null;
        mIsShowing = false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return true;
    }

    /**
     * Fills the num_selected string with the count, e.g. 3 for three apps; does nothing while no
     * mode is open.
     */
    public void setNumSelectedText(int numSelected) {
        if (mNumSelectedText != null) mNumSelectedText.setText(mContext.getString(R.string.num_selected, numSelected));
    }

    /**
     * Returns this so it can be chained, as in new
     * MultiSelCloudApps(view).setOnActionClickListener(listener).show().
     */
    public MultiSelCloudApps setOnActionClickListener(OnActionClickListener listener) {
        mOnActionClickListener = listener;
        return this;
    }

    /**
     * Tries both activity accessors and starts the mode on each one that returns non-null.
     */
    public void show() {
        SherlockActivity act = mBaseData.getSherlockActivity();
        if (act != null) act.startActionMode(this);
        SherlockFragmentActivity frag = mBaseData.getSherlockFragmentActivity();
        if (frag != null) frag.startActionMode(this);
    }

}
