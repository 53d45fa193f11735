package com.valdaza.apps.task.manager.data;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskPrefs;
import com.valdaza.apps.views.AndroidView;

/**
 * The ignore list part of the task manager's side menu: the processes "end all" leaves running; a
 * tap takes one off the list.
 */
public class IgnoreList extends AndroidView {

	private TaskPrefs mPrefs;

	public IgnoreList(Activity activity, View sidebar) {
		super(activity, (ViewGroup) sidebar);
		mPrefs = new TaskPrefs(activity);
	}

	public IgnoreList load() {
		LinearLayout list = (LinearLayout) findViewById(R.id.ignore_list);
		list.removeAllViews();
		for (final String processName : mPrefs.getIgnoreList()) {
			addRow(list, processName, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					remove(processName);
				}
			});
		}
		return this;
	}

	/** A row of the side menu's lists: the name, which a tap acts on (the startup killer's too). */
	static void addRow(LinearLayout list, String name, View.OnClickListener onClick) {
		TextView row = new TextView(list.getContext());
		row.setText(name);
		row.setPadding(16, 16, 16, 16);
		row.setBackgroundResource(R.drawable.list_item);
		row.setOnClickListener(onClick);
		list.addView(row);
	}

	/** The shown task list marks the task again and calls back to reload this list. */
	private void remove(String processName) {
		Toast.makeText(mContext, mContext.getString(R.string.tst_removed, processName), Toast.LENGTH_SHORT).show();
		TaskList taskList = TaskList.getTaskList();
		if (taskList != null) {
			for (Task task : taskList.getTasks()) {
				if (task.processName.equals(processName)) {
					taskList.removeTaskFromIgnoreList(task);
					return;
				}
			}
		}
		mPrefs.removeTaskFromIgnoreList(processName);
		load();
	}

}
