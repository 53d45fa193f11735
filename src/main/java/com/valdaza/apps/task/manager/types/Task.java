/*
 * Wraps one running Android process and the service and task records that match it, and works out
 * data about it on demand: package info, label, icon, memory figures, stat and statm records, OOM
 * info and status. Each one-argument getter loads its value on first use and caches it, while each
 * no-argument getter returns only what is already cached. Package info is shared by the icon,
 * label and AppInfo paths through the loadedPackageInfo flag. The object can be passed as a
 * Parcelable, with writeToParcel and CREATOR reading and writing fields in the same fixed order.
 */
package com.valdaza.apps.task.manager.types;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Debug;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;

import com.valdaza.apps.app.manager.appicon.AppIcon;
import com.valdaza.apps.app.manager.appicon.AppIconCache;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.task.manager.util.ProcessInfo;
import com.valdaza.apps.task.manager.util.ProcessInfo.OomPriority;
import com.valdaza.apps.task.manager.util.ProcessInfo.ProcessStatus;
import com.valdaza.apps.task.manager.util.ProcessInfo.ProcessStatus.Status;
import com.valdaza.apps.task.manager.util.ProcessInfo.StatInfo;
import com.valdaza.apps.task.manager.util.ProcessInfo.StatInfo.Stat;
import com.valdaza.apps.task.manager.util.ProcessInfo.StatmInfo;
import com.valdaza.apps.task.manager.util.ProcessInfo.StatmInfo.Statm;
import com.valdaza.apps.task.manager.util.ProcessInfo.TaskInfo;
import com.valdaza.apps.task.manager.util.TaskUtil;
import com.jrummyapps.appmanager.utils.R;

import java.util.List;

public class Task implements Parcelable {

	private AppInfo appInfo;
	private Debug.MemoryInfo memoryInfo;
	private String appName;
	private Drawable icon;
	private PackageInfo packageInfo;
	private TaskInfo taskInfo;
	private StatInfo.Stat stat;
	private StatmInfo.Statm statm;
	private OomPriority.OomInfo oomInfo;
	private ProcessStatus.Status status;
	/**
	 * Set once a package lookup has been tried, even a failed one, so getPackageInfo, loadIcon and
	 * loadLabel do not query again for a package that is not installed and leave packageInfo null.
	 */
	private boolean loadedPackageInfo;

	public ActivityManager.RunningAppProcessInfo processInfo;
	public String processName;
	public String packageName;
	public boolean isSystemProcess;
	public boolean isService;
	public boolean isActiveApp;
	/**
	 * Selection state only; it is copied by the copy constructor and carried through the parcel.
	 */
	public boolean isChecked;
	public boolean isExcluded;
	public ProcessType processType;
	public ActivityManager.RunningServiceInfo runningServiceInfo;
	public ActivityManager.RunningTaskInfo runningTaskInfo;

	public Task() {
		// need for parcel
	}

	/**
	 * excludedNames must not be null. For a process named "com.example.app:remote", packageName
	 * becomes "com.example.app" and isExcluded is true only if the full process name is in the
	 * list. When preloadTaskInfo is true, loadTaskInfo fills stat, statm, oomInfo and status right
	 * away instead of on first use.
	 */
	public Task(ActivityManager.RunningAppProcessInfo processInfo, ActivityManager.RunningServiceInfo runningServiceInfo, ActivityManager.RunningTaskInfo runningTaskInfo, List<String> excludedNames, boolean preloadTaskInfo) {
		this.processInfo = processInfo;
		processName = processInfo.processName;
		packageName = processInfo.processName.split(":")[0];
		this.runningServiceInfo = runningServiceInfo;
		this.runningTaskInfo = runningTaskInfo;
		isSystemProcess = TaskUtil.isSystemProcess(processInfo.processName);
		isService = runningServiceInfo != null;
		isActiveApp = runningTaskInfo != null;
		isExcluded = excludedNames.contains(processName);
		// The process named "system" is mapped to the "android" package, so later package, icon
		// and label lookups use that package.
		if (processInfo.processName.equals("system")) {
			packageName = "android";
		}
		// Tests run from first to last match: a system process that also has a running service is
		// typed System_Process, not Service.
		if (isSystemProcess) {
			processType = ProcessType.System_Process;
		} else if (isService) {
			processType = ProcessType.Service;
		} else if (isActiveApp) {
			processType = ProcessType.Active_Application;
		} else {
			processType = ProcessType.Inactive_Application;
		}
		if (preloadTaskInfo) {
			loadTaskInfo();
		}
	}

	/**
	 * Copies field references, so the new Task shares the same info, stat and drawable objects as
	 * the source.
	 */
	public Task(Task that) {
		this.processInfo = that.processInfo;
		this.packageName = that.packageName;
		this.processName = that.processName;
		this.processType = that.processType;
		this.isSystemProcess = that.isSystemProcess;
		this.isActiveApp = that.isActiveApp;
		this.isService = that.isService;
		this.isChecked = that.isChecked;
		this.isExcluded = that.isExcluded;
		this.memoryInfo = that.memoryInfo;
		this.appName = that.appName;
		this.icon = that.icon;
		this.packageInfo = that.packageInfo;
		this.taskInfo = that.taskInfo;
		this.stat = that.stat;
		this.statm = that.statm;
		this.oomInfo = that.oomInfo;
		this.status = that.status;
		this.loadedPackageInfo = that.loadedPackageInfo;
		this.runningServiceInfo = that.runningServiceInfo;
		this.runningTaskInfo = that.runningTaskInfo;
		this.appInfo = that.appInfo;
	}

	public static String formatFileSize(Context context, long size) {
		// From ECLAIR on, the short format is used, which shows fewer digits.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			return Formatter.formatShortFileSize(context, size);
		} else {
			return Formatter.formatFileSize(context, size);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	/**
	 * Builds AppInfo once, from package info fetched with the given flags. If package info was
	 * already loaded, even with other flags or without success, those earlier results are reused
	 * and the flags here have no effect.
	 */
	public AppInfo getAppInfo(PackageManager pm, int flags) {
		if (appInfo == null) {
			PackageInfo info = getPackageInfo(pm, flags);
			if (info != null) {
				appInfo = new AppInfo(info);
			}
		}
		return appInfo;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppName(PackageManager pm) {
		if (appName == null) loadLabel(pm);
		return appName;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Drawable getIcon(Context context) {
		if (icon == null) loadIcon(context);
		return icon;
	}

	public Debug.MemoryInfo getMemoryInfo() {
		return memoryInfo;
	}

	/**
	 * Asks only for this pid. The result is kept only when exactly one entry comes back; otherwise
	 * memoryInfo stays null and the next call queries again.
	 */
	public Debug.MemoryInfo getMemoryInfo(ActivityManager am) {
		if (memoryInfo == null) {
			Debug.MemoryInfo[] minfo = am.getProcessMemoryInfo(new int[]{processInfo.pid});
			if (minfo != null && minfo.length == 1) {
				memoryInfo = minfo[0];
			}
		}
		return memoryInfo;
	}

	public OomPriority.OomInfo getOomInfo() {
		if (oomInfo == null) loadOomInfo();
		return oomInfo;
	}

	public PackageInfo getPackageInfo() {
		return packageInfo;
	}

	public PackageInfo getPackageInfo(PackageManager pm) {
		return getPackageInfo(pm, 0);
	}

	public PackageInfo getPackageInfo(PackageManager pm, int flags) {
		if (!loadedPackageInfo) loadPackageInfo(pm, flags);
		return packageInfo;
	}

	public String getPss(Context context, ActivityManager am) {
		return formatFileSize(context, getPssMemory(am));
	}

	/**
	 * getTotalPss is in kilobytes, so it is scaled to bytes: 2048 kB gives 2,097,152. It returns 0
	 * when memory info could not be obtained, so callers cannot tell "unknown" from zero.
	 */
	public long getPssMemory(ActivityManager am) {
		Debug.MemoryInfo memoryInfo = getMemoryInfo(am);
		if (memoryInfo != null) {
			return memoryInfo.getTotalPss() * 1024;
		} else {
			return 0;
		}
	}

	/**
	 * Loads statm on demand. It returns 0 when no statm record is available.
	 */
	public long getResidentNonSharedMemory() {
		Statm statm = getStatm();
		if (statm != null) {
			return statm.getResidentNonSharedMemory();
		} else {
			return 0;
		}
	}

	public long getResidentSharedMemory() {
		Statm statm = getStatm();
		if (statm != null) {
			return statm.getSharedMemory();
		} else {
			return 0;
		}
	}

	public String getRss(Context context) {
		return formatFileSize(context, getRssMemory());
	}

	public long getRssMemory() {
		StatmInfo.Statm statm = getStatm();
		if (statm != null) {
			return statm.getResidentMemory();
		} else {
			return 0;
		}
	}

	/**
	 * Builds a flat snapshot for display. getOomInfo and getStat load their data on first use. The
	 * three memory figures come from statm and fall back to 0 when it is unavailable, and the
	 * effective memory is the non-shared resident part.
	 */
	public SimpleProcessInfo getSimpleProcessInfo(Context c) {
		SimpleProcessInfo simpleProcess = new SimpleProcessInfo();
		simpleProcess.processType = processType.getName(c);
		simpleProcess.processName = processName;
		simpleProcess.oomGroup = getOomInfo().oomGroup.getName(c);
		simpleProcess.importanceLevel = ProcessInfo.getImportanceLevelName(c, processInfo.importance);
		simpleProcess.excluded = isExcluded;
		simpleProcess.pid = processInfo.pid;
		simpleProcess.oomValue = getOomInfo().priority;
		simpleProcess.importance = processInfo.importance;
		simpleProcess.cpuTime = getStat().getCpuTimeMs();
		simpleProcess.timeSinceStarted = getStat().getStartTime();
		simpleProcess.rssMemory = getRssMemory();
		simpleProcess.sharedMemory = getResidentSharedMemory();
		simpleProcess.effectiveMemory = getResidentNonSharedMemory();
		return simpleProcess;
	}

	/**
	 * When the loader returns null, stat stays null and each later call tries again.
	 */
	public StatInfo.Stat getStat() {
		if (stat == null) loadStat();
		return stat;
	}

	public StatmInfo.Statm getStatm() {
		if (statm == null) {
			loadStatm();
		}
		return statm;
	}

	public ProcessStatus.Status getStatus() {
		if (status == null) {
			loadStatus();
		}
		return status;
	}

	/**
	 * Loading task info also replaces the cached stat, statm, oomInfo and status with the values
	 * from that snapshot.
	 */
	public TaskInfo getTaskInfo() {
		if (taskInfo == null) {
			loadTaskInfo();
		}
		return taskInfo;
	}

	public String getUss(Context context, ActivityManager am) {
		return formatFileSize(context, getUssMemory(am));
	}

	/**
	 * USS here is the total private dirty size in kilobytes, scaled to bytes the same way as PSS.
	 */
	public long getUssMemory(ActivityManager am) {
		Debug.MemoryInfo memoryInfo = getMemoryInfo(am);
		if (memoryInfo != null) {
			return memoryInfo.getTotalPrivateDirty() * 1024;
		} else {
			return 0;
		}
	}

	public boolean isChecked() {
		return isChecked;
	}

	/**
	 * The shared icon cache is checked on every call. On a miss, package info is looked up at most
	 * once per Task, and if the package is unknown the platform default app icon is used. The
	 * result goes into this Task only.
	 */
	public Drawable loadIcon(Context context) {
		Drawable cachedIcon = AppIconCache.sAppIconCache.get(context, packageName);
		if (cachedIcon != null) {
			this.icon = cachedIcon;
			return this.icon;
		}
		if (!loadedPackageInfo) {
			loadedPackageInfo = true;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			} catch (NameNotFoundException e) {
				// ignore
			}
		}
		if (packageInfo == null) {
			icon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
		} else {
			icon = AppIcon.loadAppIcon(context.getResources(), context.getPackageManager(), packageInfo.applicationInfo);
		}
		return icon;
	}

	/**
	 * The label comes from the application, plus the process suffix from the last colon. For
	 * example, label "Maps" with process "com.example.maps:service" gives "Maps:service". If the
	 * package is unknown, the raw process name is used.
	 */
	public String loadLabel(PackageManager pm) {
		if (!loadedPackageInfo) {
			loadedPackageInfo = true;
			try {
				packageInfo = pm.getPackageInfo(packageName, 0);
			} catch (NameNotFoundException e) {
				// ignore
			}
		}
		if (packageInfo != null) {
			appName = packageInfo.applicationInfo.loadLabel(pm).toString();
			if (processName.contains(":")) appName += processName.substring(processName.lastIndexOf(":"));
		} else {
			appName = processName;
		}
		return appName;
	}

	public void loadOomInfo() {
		oomInfo = OomPriority.getOomInfo(processInfo);
	}

	/**
	 * Unlike the other paths, this always queries again, whatever loadedPackageInfo holds. On
	 * NameNotFoundException, any earlier packageInfo is kept.
	 */
	public PackageInfo loadPackageInfo(PackageManager pm, int flags) {
		loadedPackageInfo = true;
		try {
			packageInfo = pm.getPackageInfo(packageName, flags);
		} catch (NameNotFoundException e) {
			// ignore
		}
		return packageInfo;
	}

	public void loadStat() {
		stat = StatInfo.getStat(processInfo.pid);
	}

	public void loadStatm() {
		statm = StatmInfo.getStatm(processInfo.pid);
	}

	public void loadStatus() {
		status = ProcessStatus.getStatusInfo(processInfo);
	}

	/**
	 * Takes one combined snapshot and copies its parts into the single-value caches, overwriting
	 * anything loaded separately before.
	 */
	public void loadTaskInfo() {
		taskInfo = ProcessInfo.getTaskInfo(processInfo);
		stat = taskInfo.stat;
		statm = taskInfo.statm;
		oomInfo = taskInfo.oomInfo;
		status = taskInfo.status;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setMemoryInfo(Debug.MemoryInfo memoryInfo) {
		this.memoryInfo = memoryInfo;
	}

	public void setOomInfo(OomPriority.OomInfo oomInfo) {
		this.oomInfo = oomInfo;
	}

	public void setPackageInfo(PackageInfo packageInfo) {
		this.packageInfo = packageInfo;
	}

	public void setStat(Stat stat) {
		this.stat = stat;
	}

	public void setStatm(Statm statm) {
		this.statm = statm;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * tinfo must not be null. Its parts replace the cached stat, statm, status and OOM info, just
	 * as loadTaskInfo does.
	 */
	public void setTaskInfo(TaskInfo tinfo) {
		taskInfo = tinfo;
		stat = taskInfo.stat;
		statm = taskInfo.statm;
		status = taskInfo.status;
		oomInfo = taskInfo.oomInfo;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    dest.writeParcelable(processInfo, 0);
	    dest.writeString(packageName);
	    dest.writeString(processName);
	    dest.writeParcelable(processType, 0);
	    dest.writeInt((isSystemProcess) ? 1 : 0);
	    dest.writeInt((isActiveApp) ? 1 : 0);
	    dest.writeInt((isService) ? 1 : 0);
	    dest.writeInt((isChecked) ? 1 : 0);
	    dest.writeInt((isExcluded) ? 1 : 0);
	    dest.writeParcelable(runningServiceInfo, 0);
	    dest.writeParcelable(runningTaskInfo, 0);
	    dest.writeParcelable(memoryInfo, 0);
	    dest.writeString(appName);
	    dest.writeParcelable(packageInfo, 0);
	    dest.writeParcelable(taskInfo, 0);
	    dest.writeParcelable(stat, 0);
	    dest.writeParcelable(statm, 0);
	    dest.writeParcelable(status, 0);
	    dest.writeParcelable(oomInfo, 0);
	}
	
	public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
	    public Task createFromParcel(Parcel in) {
	        Task info = new Task();
	        // One class loader, from TaskInfo, is used for every nested Parcelable, including the
	        // framework types.
	        ClassLoader classLoader = TaskInfo.class.getClassLoader();
	    	info.processInfo = in.readParcelable(classLoader);
	    	info.packageName = in.readString();
	    	info.processName = in.readString();
	    	info.processType = in.readParcelable(classLoader);
	    	// Only a stored 1 reads back as true, matching the 1/0 encoding in writeToParcel.
	    	info.isSystemProcess = in.readInt() == 1;
	    	info.isActiveApp = in.readInt() == 1;
	    	info.isService = in.readInt() == 1;
	    	info.isChecked = in.readInt() == 1;
	    	info.isExcluded = in.readInt() == 1;
	    	info.runningServiceInfo = in.readParcelable(classLoader);
	    	info.runningTaskInfo = in.readParcelable(classLoader);
	    	info.memoryInfo = in.readParcelable(classLoader);
	    	info.appName = in.readString();
	    	info.packageInfo = in.readParcelable(classLoader);
	    	info.taskInfo = in.readParcelable(classLoader);
	    	info.stat = in.readParcelable(classLoader);
	    	info.statm = in.readParcelable(classLoader);
	    	info.status = in.readParcelable(classLoader);
	    	info.oomInfo = in.readParcelable(classLoader);
	        return info;
	    }

	    public Task[] newArray(int size) {
	        return new Task[size];
	    }
	};
}
