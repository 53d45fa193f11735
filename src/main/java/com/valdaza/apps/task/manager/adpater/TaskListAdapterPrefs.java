/*
 * Holds the task list adapter's display options as public fields. Each setter returns this, so
 * several options can be set in one chained expression. The three enums name the item style, the
 * list or grid layout and the colour theme.
 */
package com.valdaza.apps.task.manager.adpater;

public class TaskListAdapterPrefs {

	public static enum TaskItemStyle {

		Gradient, Transparent
	}

	public static enum TaskListStyle {

		Simple_List, Detailed_List, Simple_Grid, Detailed_Grid
	}

	public static enum TaskListTheme {

		Dark_Theme, Light_Theme
	}

	public TaskItemStyle taskItemStyle;
	public TaskListStyle taskListStyle;
	public TaskListTheme taskListTheme;
	public boolean showExcludedIcon;
	public boolean showProcessIcon;
	public boolean showColors;

	/**
	 * By default rows use a detailed list, the dark theme and gradient items. The excluded-icon,
	 * process-icon and colour flags are all on.
	 */
	public TaskListAdapterPrefs() {
		taskListStyle = TaskListStyle.Detailed_List;
		taskListTheme = TaskListTheme.Dark_Theme;
		taskItemStyle = TaskItemStyle.Gradient;
		showExcludedIcon = true;
		showProcessIcon = true;
		showColors = true;
	}

	public TaskListAdapterPrefs setShowColors(boolean showColors) {
		this.showColors = showColors;
		return this;
	}

	public TaskListAdapterPrefs setShowExcludedIcon(boolean show) {
		this.showExcludedIcon = show;
		return this;
	}

	public TaskListAdapterPrefs setShowProcessIcon(boolean show) {
		this.showProcessIcon = show;
		return this;
	}

	public TaskListAdapterPrefs setTaskItemStyle(TaskItemStyle taskItemStyle) {
		this.taskItemStyle = taskItemStyle;
		return this;
	}

	public TaskListAdapterPrefs setTaskListStyle(TaskListStyle taskListStyle) {
		this.taskListStyle = taskListStyle;
		return this;
	}

	public TaskListAdapterPrefs setTaskListTheme(TaskListTheme taskListTheme) {
		this.taskListTheme = taskListTheme;
		return this;
	}
}
