/*
 * Drives a screen that shows either a ListView or a GridView, plus an overlay layout holding a
 * progress bar, a center text and a small message. mListStyle decides which of the two lists
 * showList and hideList act on. The adapter, listener, selector and fast-scroll setters apply to
 * both lists, so switching style keeps them consistent. Visibility changes play appear or
 * disappear animations and are skipped when a view already has the target visibility. The usual
 * flow is showProgress while loading, then either showEmptyList with a message or
 * hideCenterMessage to reveal the list.
 */
package com.valdaza.apps.views;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jrummyapps.ui.R;

public class BaseListView extends AndroidView {

    public enum ListStyle {
        ListView, GridView
    }

    protected ListView mListView;
    protected GridView mGridView;
    protected LinearLayout mEmptyListLayout;
    protected ProgressBar mProgressBar;
    protected TextView mCenterText;
    protected TextView mSmallMessage;
    /**
     * Starts as ListView in the constructor and changes only through setListStyle.
     */
    protected ListStyle mListStyle;

    public BaseListView(Activity context) {
        this(context, getRootView(context));
    }

    /**
     * The layout under root must contain all six ids, because later methods use these fields
     * without null checks.
     */
    public BaseListView(Context context, ViewGroup root) {
        super(context, root);
        mListView = (ListView) root.findViewById(R.id.listview);
        mGridView = (GridView) root.findViewById(R.id.gridview);
        mEmptyListLayout = (LinearLayout) root.findViewById(R.id.empty_listview_layout);
        mProgressBar = (ProgressBar) root.findViewById(R.id.listview_progress);
        mCenterText = (TextView) root.findViewById(R.id.listview_emptytext);
        mSmallMessage = (TextView) root.findViewById(R.id.small_message);
        mListStyle = ListStyle.ListView;
    }

    public TextView getCenterText() {
        return mCenterText;
    }

    public LinearLayout getEmptyListLayout() {
        return mEmptyListLayout;
    }

    public GridView getGridView() {
        return mGridView;
    }

    public ListStyle getListStyle() {
        return mListStyle;
    }

    public ListView getListView() {
        return mListView;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public TextView getSmallMessage() {
        return mSmallMessage;
    }

    /**
     * Hides the overlay and small message through hideProgress, then fades in the list matching
     * the current style.
     */
    public void hideCenterMessage() {
        showProgress(false);
        showList();
    }

    /**
     * Starting the disappear animation before setting GONE lets it play while the view leaves the
     * layout.
     */
    public void hideEmptyLayout() {
        if (isShowingEmptyLayout()) {
            mEmptyListLayout.startAnimation(AnimationUtils
                    .loadAnimation(mContext, R.anim.disappear));
            mEmptyListLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Only the list of the current style is hidden; the other one keeps whatever visibility it
     * had.
     */
    public void hideList() {
        if (mListStyle == ListStyle.ListView) {
            showListView(false);
        } else if (mListStyle == ListStyle.GridView) {
            showGridView(false);
        }
    }

    /**
     * Hides the whole overlay layout, not only the bar, and leaves mProgressBar's own visibility
     * unchanged. For this reason showEmptyList and setCenterMessage hide the bar explicitly before
     * showing the overlay.
     */
    public void hideProgress() {
        setSmallMessage(false);
        if (isShowingProgress()) {
            mEmptyListLayout.startAnimation(AnimationUtils
                    .loadAnimation(mContext, R.anim.disappear));
            mEmptyListLayout.setVisibility(View.GONE);
        }
    }

    public void hideSmallMessage() {
        mSmallMessage.setVisibility(View.GONE);
    }

    /**
     * Every style other than GridView is answered from the ListView.
     */
    public boolean isListVisible() {
        switch (mListStyle) {
            case GridView:
                return mGridView.getVisibility() == View.VISIBLE;
            default:
                return mListView.getVisibility() == View.VISIBLE;
        }
    }

    public boolean isShowingEmptyLayout() {
        return mEmptyListLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Tests the overlay layout rather than mProgressBar, so it also returns true while the overlay
     * shows an empty-list message.
     */
    public boolean isShowingProgress() {
        return mEmptyListLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Follows the same steps as showEmptyList(true, message): set the text, hide the current list
     * and small message, hide the bar, then fade in the overlay only if it is not already visible.
     */
    public void setCenterMessage(String message) {
        mCenterText.setText(message);
        hideList();
        setSmallMessage(false);
        if (mProgressBar.getVisibility() != View.GONE) {
            mProgressBar.setVisibility(View.GONE);
        }
        if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
            mEmptyListLayout.startAnimation(AnimationUtils
                    .loadAnimation(mContext, R.anim.appear));
            mEmptyListLayout.setVisibility(View.VISIBLE);
        }
    }

    public void setFastScrollEnabled(boolean enable) {
        mListView.setFastScrollEnabled(enable);
        mGridView.setFastScrollEnabled(enable);
    }

    /**
     * Unlike showList and hideList, this switches without animation, forces the unselected view to
     * GONE and makes the selected one VISIBLE even while the overlay is showing.
     */
    public void setListStyle(ListStyle listStyle) {
        mListStyle = listStyle;
        switch (listStyle) {
            case ListView:
                mListView.setVisibility(View.VISIBLE);
                mGridView.setVisibility(View.GONE);
                break;
            case GridView:
                mGridView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.GONE);
                break;
        }
    }

    public void setNumColumns(int n) {
        mGridView.setNumColumns(n);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
        mGridView.setOnItemClickListener(listener);
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
        mListView.setOnItemLongClickListener(listener);
        mGridView.setOnItemLongClickListener(listener);
    }

    /**
     * Changes only the text; visibility of the bar and overlay is left alone.
     */
    public void setProgressText(int resId) {
        mCenterText.setText(resId);
    }

    public void setProgressText(String text) {
        mCenterText.setText(text);
    }

    public void setSelector(int resId) {
        mListView.setSelector(resId);
        mGridView.setSelector(resId);
    }

    /**
     * Makes the small message visible before setting its text, and resolves the string through
     * mContext.
     */
    public void setSmallMessage(int resId) {
        setSmallMessage(true);
        mSmallMessage.setText(mContext.getString(resId));
    }

    public void setSmallMessage(String message) {
        setSmallMessage(true);
        mSmallMessage.setText(message);
    }

    /**
     * Visibility is set only when it differs, so repeated calls with the same value do nothing.
     */
    public void setSmallMessage(boolean show) {
        int vis = show ? View.VISIBLE : View.GONE;
        if (mSmallMessage.getVisibility() != vis) {
            mSmallMessage.setVisibility(vis);
        }
    }

    /**
     * Both views share one adapter instance, so a data change reported by the adapter reaches
     * whichever view is showing.
     */
    public void setUniversalAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
        mGridView.setAdapter(adapter);
    }

    public void showEmptyList(int resId) {
        showEmptyList(true, resId);
    }

    public void showEmptyList(String emptyText) {
        showEmptyList(true, emptyText);
    }

    public void showEmptyList(boolean show, int resId) {
        showEmptyList(show, mContext.getString(resId));
    }

    /**
     * The false branch does the same as hideCenterMessage: it hides the overlay, then shows the
     * current list.
     */
    public void showEmptyList(boolean show, String emptyText) {
        if (show) {
            mCenterText.setText(emptyText);
            hideList();
            setSmallMessage(false);
            if (mProgressBar.getVisibility() != View.GONE) {
                mProgressBar.setVisibility(View.GONE);
            }
            if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
                mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
                mEmptyListLayout.setVisibility(View.VISIBLE);
            }
        } else {
            showProgress(false);
            showList();
        }
    }

    /**
     * Animates only on an actual change of visibility; for example, calling showGridView(true)
     * twice starts one appear animation.
     */
    public void showGridView(boolean show) {
        if (show) {
            if (mGridView.getVisibility() != View.VISIBLE) {
                mGridView.startAnimation(AnimationUtils
                        .loadAnimation(mContext, R.anim.appear));
                mGridView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mGridView.getVisibility() != View.GONE) {
                mGridView.startAnimation(AnimationUtils
                        .loadAnimation(mContext, R.anim.disappear));
                mGridView.setVisibility(View.GONE);
            }
        }
    }

    public void showList() {
        if (mListStyle == ListStyle.ListView) {
            showListView(true);
        } else if (mListStyle == ListStyle.GridView) {
            showGridView(true);
        }
    }

    /**
     * Unlike the no-argument showList, this can also hide the current list.
     */
    public void showList(boolean show) {
        if (mListStyle == ListStyle.ListView) {
            showListView(show);
        } else if (mListStyle == ListStyle.GridView) {
            showGridView(show);
        }
    }

    public void showListView(boolean show) {
        if (show) {
            if (mListView.getVisibility() != View.VISIBLE) {
                mListView.startAnimation(AnimationUtils
                        .loadAnimation(mContext, R.anim.appear));
                mListView.setVisibility(View.VISIBLE);
            }
        } else {
            if (mListView.getVisibility() != View.GONE) {
                mListView.startAnimation(AnimationUtils
                        .loadAnimation(mContext, R.anim.disappear));
                mListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Uses R.string.loading as the center text.
     */
    public void showProgress() {
        showProgress(R.string.loading);
    }

    public void showProgress(int resId) {
        showProgress(mContext.getString(resId));
    }

    public void showProgress(String progressText) {
        mCenterText.setText(progressText);
        showProgress(true);
    }

    /**
     * Showing sets the bar visible and fades the overlay in, but leaves the list's visibility
     * alone, so the list may stay visible under the overlay. Hiding delegates to hideProgress,
     * which does not bring the list back.
     */
    public void showProgress(boolean show) {
        if (show) {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            if (mEmptyListLayout.getVisibility() != View.VISIBLE) {
                mEmptyListLayout.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.appear));
                mEmptyListLayout.setVisibility(View.VISIBLE);
            }
        } else {
            hideProgress();
        }
    }

}
