/*
 * Turns app and task lists into byte totals and passes them to StorageBar's updateStorageUsage and
 * updateMemoryUsage.
 */
package com.valdaza.apps.app.manager.data;

import android.content.Context;
import android.view.ViewGroup;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.linearcolorbar.StorageBar;
import com.valdaza.apps.task.manager.types.Task;

import java.util.List;

public class AppStorageBar extends StorageBar {

	public AppStorageBar(AppList appList, StorageBarType type) {
		super(appList.getContext(), appList.getRootView(), type);
	}
	
	public AppStorageBar(Context context, ViewGroup rootView, StorageBarType type) {
		super(context, rootView, type);
	}
	
	/**
	 * Counts a dex or apk file only when its path starts with getPath(). For example, with a bar
	 * path of /data, an apk under /data/app is counted and one under /system/app is not. A null
	 * list reports 0.
	 */
	public void updateAppUsage(List<AppInfo> appList) {
		long appSpaceUsed = 0;
		if (appList != null) {
			for (AppInfo ai : appList) {
				String dexPath = ai.getDexPath();
				if (dexPath != null && dexPath.startsWith(getPath()))
					appSpaceUsed += ai.getDexSize();
				// Unlike dexPath, apkPath is used without a null check.
				if (ai.apkPath.startsWith(getPath()))
					appSpaceUsed += ai.getApkSize();
			}
		}
		updateStorageUsage(appSpaceUsed);
	}
	
	/**
	 * Sums resident non-shared memory across tasks. Unlike updateAppUsage, a null list is not
	 * handled here.
	 */
	public void updateMemoryUsage(List<Task> taskList) {
		long taskMemoryUsed = 0;
		for (Task task : taskList)
			taskMemoryUsed += task.getResidentNonSharedMemory();
		updateMemoryUsage(taskMemoryUsed);
	}
}
