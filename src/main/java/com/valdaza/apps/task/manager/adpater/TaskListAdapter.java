/*
 * Adapts the TaskList's tasks to list or grid rows. getView reuses a recycled row only when its
 * view id equals the hash of the current list style; otherwise it builds a new TaskViewHolder. It
 * then binds the task at that position. The adapter exposes its inflater, fonts, icon loader,
 * prefs, TaskList and icon click listener for TaskViewHolder to use. setAdapterPrefs triggers a
 * redraw, while setListItems only swaps the list.
 */
package com.valdaza.apps.task.manager.adpater;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valdaza.apps.app.manager.appicon.AppIconLoader;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.util.ui.Font;

import java.util.List;

public class TaskListAdapter extends BaseAdapter {

	public static interface OnIconClickListener {
		public void onIconClick(Task task);
	}
	
	protected AppIconLoader mAppIconLoader;
	
	private TaskListAdapterPrefs mAdapterPrefs;
	
	private Typeface robotoLight, robotoRegular;
	private LayoutInflater mInflater;
	private List<Task> mTasks;
	private OnIconClickListener mOnIconClickListener;
	private TaskList mTaskList;

	public TaskListAdapter(TaskList taskList) {
		// The one-argument form takes the adapter prefs from the TaskList's TaskPrefs.
		this(taskList, taskList.getTaskPrefs().getTaskListAdapterPrefs());
	}

	public TaskListAdapter(TaskList taskList, TaskListAdapterPrefs adapterPrefs) {
		mTaskList = taskList;
		mAdapterPrefs = adapterPrefs;
		mInflater = LayoutInflater.from(mTaskList.getContext());
		mTasks = mTaskList.getListItems();
		mAppIconLoader = new AppIconLoader(mTaskList.getContext());
		
		AssetManager assets = mTaskList.getContext().getAssets();
		// Both typefaces are loaded once per adapter and shared by every row through the getters.
		robotoLight = Font.getRobotoLight(assets);
		robotoRegular = Font.getRobotoRegular(assets);
	}

	public TaskListAdapterPrefs getAdapterPrefs() {
		return mAdapterPrefs;
	}

	public Context getContext() {
		return mTaskList.getContext();
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mTasks == null ? 0 : mTasks.size();
	}

	@Override
	public Task getItem(int position) {
		// Positions at or past the end yield null rather than throwing.
		return mTasks != null && position < mTasks.size() ? mTasks.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The id is the task's hashCode widened to long, or 0 when there is no task.
		return mTasks != null && position < mTasks.size() ? mTasks.get(position).hashCode() : 0;
	}

	public LayoutInflater getLayoutInflater() {
		return mInflater;
	}

	public OnIconClickListener getOnIconClickListener() {
		return mOnIconClickListener;
	}
	
	public Typeface getRobotoLight() {
		return robotoLight;
	}

	public Typeface getRobotoRegular() {
		return robotoRegular;
	}

	public TaskList getTaskList() {
		return mTaskList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaskViewHolder holder;
		// The style enum's hashCode marks which layout a row was built for. A recycled row with a
		// different id, such as after a switch from Detailed_List to Simple_Grid, is discarded and
		// rebuilt. The reuse path expects each built row to carry that id and its TaskViewHolder
		// as the tag.
		final int layoutId = mAdapterPrefs.taskListStyle.hashCode();
		if (convertView == null || convertView.getId() != layoutId) {
			holder = new TaskViewHolder(this);
			convertView = holder.getConvertView();
		} else {
			holder = (TaskViewHolder) convertView.getTag();
		}
		holder.setTask(getItem(position));
		holder.setListItem();
		return convertView;
	}

	public TaskListAdapter setAdapterPrefs(TaskListAdapterPrefs adapterPrefs) {
		mAdapterPrefs = adapterPrefs;
		notifyDataSetChanged();
		return this;
	}

	public void setListItems(List<Task> list) {
		// Nothing is notified here, so the caller must call notifyDataSetChanged for the new list
		// to show.
		mTasks = list;
	}

	public void setOnIconClickListener(OnIconClickListener onIconClickListener) {
		mOnIconClickListener = onIconClickListener;
	}
}
