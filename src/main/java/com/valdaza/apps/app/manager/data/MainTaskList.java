package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.view.ViewGroup;

import com.valdaza.apps.task.manager.data.TaskList;

/**
 * The task list shown in the App Manager's tasks tab.
 */
public class MainTaskList extends TaskList {

	public MainTaskList(Context context, ViewGroup rootView) {
		super(context, rootView);
	}

}
