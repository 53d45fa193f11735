/*
 * Builds and fills one row or cell of the running-process list, shaped by the adapter's list
 * style, item style, theme and sort preferences. The constructor inflates one of four layouts,
 * looks up the views that layout provides, and attaches itself as the view's tag. A caller then
 * hands it a task through setTask and calls setListItem, which sets fonts and runs the style's
 * setter. Each setter reads the task to set the background, name, icon, checkmark and info lines.
 * Icons missing from the task are fetched on a worker thread and applied on the task list's
 * handler.
 */
package com.valdaza.apps.task.manager.adpater;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.apps.app.manager.appicon.AppIconLoader;
import com.valdaza.apps.task.manager.R;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs.TaskItemStyle;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs.TaskListStyle;
import com.valdaza.apps.task.manager.adpater.TaskListAdapterPrefs.TaskListTheme;
import com.valdaza.apps.task.manager.data.TaskList;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.ProcessInfo;
import com.valdaza.apps.task.manager.util.TaskSorter;
import com.valdaza.apps.util.ui.Font;

public class TaskViewHolder {
	
	/**
	 * Source of every preference, the inflater, the context, the task list and its sort type, the
	 * icon loader and the icon-click listener.
	 */
	private TaskListAdapter mAdapter;
	private View convertView;
	private RelativeLayout iconHolder;
	private ImageView taskIcon;
	private TextView processName;
	/**
	 * The three info lines are looked up only by the layouts that have them, so some stay null:
	 * Simple_Grid sets none, Simple_List sets only processInfo1, and Detailed_Grid skips
	 * processInfo2.
	 */
	private TextView processInfo1;
	private TextView processInfo2;
	private TextView processInfo3;
	private ImageView checkmarkIcon;
	private ImageView processIcon;
	private ImageView excludedIcon;
	/**
	 * Task currently bound to this holder; every setter reads it, so setTask must run before
	 * setListItem.
	 */
	private Task task;
	
	public TaskViewHolder(TaskListAdapter adapter) {
		mAdapter = adapter;
		// The style chosen here fixes which views exist for this holder's lifetime, so setListItem
		// must later see the same style.
		switch (mAdapter.getAdapterPrefs().taskListStyle) {
		
		case Simple_List:
			LayoutInflater listInflater = mAdapter.getLayoutInflater();
			convertView = listInflater.inflate(R.layout.lv_item_simple_app, null);
			processInfo1 = (TextView) convertView.findViewById(R.id.app_version);
			processIcon = (ImageView) convertView.findViewById(R.id.app_running_indicator);
			excludedIcon = (ImageView) convertView.findViewById(R.id.backup_indicator);
			break;
			
		case Detailed_List:
			LayoutInflater listInflater2 = mAdapter.getLayoutInflater();
			convertView = listInflater2.inflate(R.layout.lv_item_detailed_app, null);
			processInfo1 = (TextView) convertView.findViewById(R.id.app_version);
			processInfo2 = (TextView) convertView.findViewById(R.id.last_modified_date);
			processInfo3 = (TextView) convertView.findViewById(R.id.apk_size);
			processIcon = (ImageView) convertView.findViewById(R.id.app_running_indicator);
			excludedIcon = (ImageView) convertView.findViewById(R.id.backup_indicator);
			break;
			
		case Simple_Grid:
			LayoutInflater gridInflater = mAdapter.getLayoutInflater();
			convertView = gridInflater.inflate(R.layout.gv_item_simple_app, null);
			break;
			
		case Detailed_Grid:
			LayoutInflater gridInflater2 = mAdapter.getLayoutInflater();
			convertView = gridInflater2.inflate(R.layout.gv_item_detailed_app, null);
			processInfo1 = (TextView) convertView.findViewById(R.id.app_version);
			processInfo3 = (TextView) convertView.findViewById(R.id.apk_size);
			processIcon = (ImageView) convertView.findViewById(R.id.app_running_indicator);
			excludedIcon = (ImageView) convertView.findViewById(R.id.backup_indicator);
			break;
			
		}
		// These four views are looked up after the switch because every layout provides them.
		iconHolder = (RelativeLayout) convertView.findViewById(R.id.icon_placeholder);
		taskIcon = (ImageView) convertView.findViewById(R.id.icon);
		processName = (TextView) convertView.findViewById(R.id.app_name);
		checkmarkIcon = (ImageView) convertView.findViewById(R.id.checkmark_icon);
		// Stores the style's hash as the view id, so a caller holding the view can tell which
		// layout it was inflated for before reusing it.
		convertView.setId(mAdapter.getAdapterPrefs().taskListStyle.hashCode());
		// The holder rides on its view, so it can be fetched back from a reused view with getTag.
		convertView.setTag(this);
	}
	
	private void loadIcon() {
		final Drawable icon = task.getIcon();
		if (icon != null) {
			taskIcon.setImageDrawable(icon);
		} else {
			// Load the icon on a worker thread and apply it through the UI handler
			final Task loadingTask = task;
			new Thread() {
				@Override
				public void run() {
					// Gives the worker thread a Looper before the task's icon is loaded on it.
					Looper.prepare();
					final Drawable icon = loadingTask.getIcon(mAdapter.getContext());
					TaskList.getHandler().post(new Runnable() {
						@Override
						public void run() {
							// Applies the icon only if the holder is still bound to the same task;
							// otherwise the result is dropped, so a slow load cannot show the
							// wrong app's icon.
							if (task == loadingTask) {
								taskIcon.setImageDrawable(icon);
							}
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Picks either the background or the name color, depending on item style, sort type and
	 * showColors. Example: with a Transparent style, colors on, sorting by importance and a task
	 * with importance IMPORTANCE_BACKGROUND (400), the background stays transparent and the name
	 * turns blue.
	 */
	private void setBackground() {
		// A checked task gets a checked background whatever the sort type, and the name's text
		// color is left as it currently is.
		if (task.isChecked) {
			if (mAdapter.getAdapterPrefs().taskItemStyle == TaskItemStyle.Gradient) {
				convertView.setBackgroundResource(R.drawable.panel_background_holo);
			} else {
				convertView.setBackgroundResource(R.drawable.list_checked);
			}
			
		} else {
			// In Transparent style the category color goes on the name text, since the background
			// is a border or transparent.
			if (mAdapter.getAdapterPrefs().taskItemStyle == TaskItemStyle.Transparent) {
				if (mAdapter.getAdapterPrefs().taskListStyle == TaskListStyle.Detailed_Grid) {
					if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
						convertView.setBackgroundResource(R.drawable.border);
					} else {
						convertView.setBackgroundResource(R.drawable.border_black);
					}
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
				
				// With colors off the name takes the theme's main text color and the method stops
				// before any sort-based coloring.
				if (!mAdapter.getAdapterPrefs().showColors) {
					if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.textview_main_light_theme));
					} else {
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.textview_main_dark_theme));
					}
					return;
				}
				
				// The color scheme follows the sort type, so the colors show the same grouping the
				// list is sorted by.
				switch (mAdapter.getTaskList().getSortType()) {
				case IMPORTANCE_LEVEL_ASCENDING:
				case IMPORTANCE_LEVEL_DESCENDING:
					// Importance values 200, 300, 400 and 500 get a category color. Any other
					// value uses the neutral theme color.
					switch (task.processInfo.importance) {
					// IMPORTANCE_FOREGROUND (100) is grouped with default and keeps the neutral
					// color.
					case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_blue));
						break;
					case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
					default:
						if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
							processName.setTextColor(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_light_theme));
						} else {
							processName.setTextColor(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_dark_theme));
						}
						break;
					case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_green));
						break;
					case RunningAppProcessInfo.IMPORTANCE_SERVICE:
						processName.setTextColor(mAdapter.getTaskList().getResources()
								.getColor(R.color.panel_background_light_blue));
						break;
					case RunningAppProcessInfo.IMPORTANCE_EMPTY:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_red));
						break;
					}
					break;
				// Name and memory-size sorts carry no category, so every row gets the plain theme
				// color.
				case NAME_ASCENDING:
				case NAME_DESCENDING:
				case PSS_SIZE_ASCENDING:
				case PSS_SIZE_DESCENDING:
				case RSS_SIZE_ASCENDING:
				case RSS_SIZE_DESCENDING:
					if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
						processName.setTextColor(mAdapter.getTaskList().getResources()
								.getColor(R.color.textview_main_light_theme));
					} else {
						processName.setTextColor(mAdapter.getTaskList().getResources()
								.getColor(R.color.textview_main_dark_theme));
					}
					break;
				case OOM_GROUP_ASCENDING:
				case OOM_GROUP_DESCENDING:
					switch (task.getOomInfo().oomGroup) {
					case FOREGROUND_APPLICATION:
						if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
							processName.setTextColor(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_light_theme));
						} else {
							processName.setTextColor(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_dark_theme));
						}
						break;
					case VISIBLE_APPLICATION:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_light_green));
						break;
					case SECONDARY_SERVER:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_green));
						break;
					case HIDDEN_APPLICATION:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_light_blue));
						break;
					case CONTENT_PROVIDER:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_blue));
						break;
					case EMPTY_APPLICATION:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_red));
						break;
					// Excluded applications share the red used for empty ones.
					case EXCLUDED_APPLICATION:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_red));
						break;
					}
					break;
				default:
					// Any other sort type colors by the task's process type.
					switch (task.processType) {
					case Active_Application:
						if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
							processName.setTextColor(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_light_theme));
						} else {
							processName.setTextColor(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_dark_theme));
						}
						break;
					case Inactive_Application:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_green));
						break;
					case Service:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_blue));
						break;
					case System_Process:
						processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_red));
						break;
					}
					break;
				}
			} else {
				// Outside Transparent style the name always uses the theme's main color, and the
				// category color goes to the background instead.
				if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
					processName.setTextColor(mAdapter.getTaskList().getResources().getColor(R.color.textview_main_light_theme));
				} else {
					processName.setTextColor(mAdapter.getTaskList().getResources()
							.getColor(R.color.textview_main_dark_theme));
				}
				
				// With colors off every unchecked row gets the same plain background.
				if (!mAdapter.getAdapterPrefs().showColors) {
					convertView.setBackgroundResource(R.drawable.item_background);
					return;
				}
				
				switch (mAdapter.getTaskList().getSortType()) {
				case IMPORTANCE_LEVEL_ASCENDING:
				case IMPORTANCE_LEVEL_DESCENDING:
					// As with the text colors, importance values outside 200-500 use the plain
					// item background.
					switch (task.processInfo.importance) {
					case RunningAppProcessInfo.IMPORTANCE_BACKGROUND:
						convertView.setBackgroundResource(R.drawable.panel_background_blue);
						break;
					case RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
					// As in the text branch, foreground and unknown values fall back to the plain
					// item background.
					default:
						convertView.setBackgroundResource(R.drawable.item_background);
						break;
					case RunningAppProcessInfo.IMPORTANCE_VISIBLE:
						convertView.setBackgroundResource(R.drawable.panel_background_green);
						break;
					case RunningAppProcessInfo.IMPORTANCE_SERVICE:
						convertView.setBackgroundResource(R.drawable.panel_background_light_blue);
						break;
					case RunningAppProcessInfo.IMPORTANCE_EMPTY:
						convertView.setBackgroundResource(R.drawable.panel_background_red);
						break;
					}
					break;
				case NAME_ASCENDING:
				case NAME_DESCENDING:
				case PSS_SIZE_ASCENDING:
				case PSS_SIZE_DESCENDING:
				case RSS_SIZE_ASCENDING:
				case RSS_SIZE_DESCENDING:
					convertView.setBackgroundResource(R.drawable.item_background);
					break;
				case OOM_GROUP_ASCENDING:
				case OOM_GROUP_DESCENDING:
					switch (task.getOomInfo().oomGroup) {
					case FOREGROUND_APPLICATION:
						convertView.setBackgroundResource(R.drawable.item_background);
						break;
					case VISIBLE_APPLICATION:
						convertView.setBackgroundResource(R.drawable.panel_background_light_green);
						break;
					case SECONDARY_SERVER:
						convertView.setBackgroundResource(R.drawable.panel_background_green);
						break;
					case HIDDEN_APPLICATION:
						convertView.setBackgroundResource(R.drawable.panel_background_light_blue);
						break;
					case CONTENT_PROVIDER:
						convertView.setBackgroundResource(R.drawable.panel_background_blue);
						break;
					case EMPTY_APPLICATION:
						convertView.setBackgroundResource(R.drawable.panel_background_red);
						break;
					case EXCLUDED_APPLICATION:
						convertView.setBackgroundResource(R.drawable.panel_background_red);
						break;
					}
					break;
				default:
					switch (task.processType) {
					case Active_Application:
						convertView.setBackgroundResource(R.drawable.item_background);
						break;
					case Inactive_Application:
						convertView.setBackgroundResource(R.drawable.panel_background_green);
						break;
					case Service:
						convertView.setBackgroundResource(R.drawable.panel_background_blue);
						break;
					case System_Process:
						convertView.setBackgroundResource(R.drawable.panel_background_red);
						break;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so a hidden checkmark takes no space in the layout.
	 */
	private void setCheckmark() {
		if (task.isChecked) {
			checkmarkIcon.setVisibility(View.VISIBLE);
		} else {
			checkmarkIcon.setVisibility(View.GONE);
		}
	}
	
	private void setExcludedIcon() {
		// The image is set on every bind, and visibility needs both the task's excluded flag and
		// the showExcludedIcon preference.
		excludedIcon.setImageResource(R.drawable.ic_stop);
		if (task.isExcluded && mAdapter.getAdapterPrefs().showExcludedIcon) {
			excludedIcon.setVisibility(View.VISIBLE);
		} else {
			excludedIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses the cached icon if there is one. If the package info can't be found, the default icon
	 * is cached on the task and shown. Otherwise the icon loader fetches it asynchronously, and
	 * both callbacks only store the result on the task, leaving the image view unchanged.
	 */
	private void setIcon() {
		Drawable icon = task.getIcon();
		if (icon != null) {
			taskIcon.setImageDrawable(icon);
		} else {
			PackageInfo packageInfo = task.getPackageInfo(mAdapter.getTaskList().getPackageManager());
			if (packageInfo == null) {
				Drawable theIcon = mAdapter.mAppIconLoader.mIconLoader.getDefaultIcon();
				task.setIcon(theIcon);
				taskIcon.setImageDrawable(theIcon);
			} else {
				mAdapter.mAppIconLoader.loadAppIcon(new AppIconLoader.AppIconLoadListener() {
					@Override
					public void onFailed(ApplicationInfo appInfo, Drawable icon) {
						task.setIcon(icon);
					}
					
					@Override
					public void onFinished(ApplicationInfo appInfo, Drawable icon) {
						task.setIcon(icon);
					}
					
					@Override
					public void onStart(ApplicationInfo appInfo) {
					}
				}, packageInfo.applicationInfo);
			}
		}
	}
	
	private void setIconHolderClickListener() {
		// In Simple_Grid with an icon listener set, the icon area is made inert and transparent;
		// in every other case a click listener is attached.
		if (mAdapter.getAdapterPrefs().taskListStyle == TaskListStyle.Simple_Grid && mAdapter.getOnIconClickListener() != null) {
			iconHolder.setClickable(false);
			iconHolder.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// A new listener replaces the old one on each bind.
			iconHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// The listener is checked again at click time because it may have been removed
					// since binding. The task reported is the holder's current task, not the one
					// bound when the listener was made.
					if (mAdapter.getOnIconClickListener() != null) {
						mAdapter.getOnIconClickListener().onIconClick(task);
					}
				}
			});
		}
	}
	
	private void setNameAndTitle() {
		// The app name is resolved through the package manager, then loadIcon runs, so the name
		// shows even while the icon is still loading.
		processName.setText(task.getAppName(mAdapter.getTaskList().getPackageManager()));
		loadIcon();
	}
	
	/**
	 * The process icon shows only when the preference is on, the list is sorted by name or memory
	 * size, and the API level is Froyo (8) or higher; in every other case it is GONE.
	 */
	private void setProcessIcon() {
		if (mAdapter.getAdapterPrefs().showProcessIcon) {
			if (mAdapter.getTaskList().getSortType() == TaskSorter.SortType.NAME_ASCENDING
					|| mAdapter.getTaskList().getSortType() == TaskSorter.SortType.NAME_DESCENDING
					|| mAdapter.getTaskList().getSortType() == TaskSorter.SortType.PSS_SIZE_ASCENDING
					|| mAdapter.getTaskList().getSortType() == TaskSorter.SortType.PSS_SIZE_DESCENDING
					|| mAdapter.getTaskList().getSortType() == TaskSorter.SortType.RSS_SIZE_ASCENDING
					|| mAdapter.getTaskList().getSortType() == TaskSorter.SortType.RSS_SIZE_DESCENDING) {
				// Tinted with the same process-type colors that setBackground uses, so the icon
				// carries the category when sort-based coloring does not.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					processIcon.setVisibility(View.VISIBLE);
					switch (task.processType) {
					case Active_Application:
						if (mAdapter.getAdapterPrefs().taskListTheme == TaskListTheme.Light_Theme) {
							processIcon.setColorFilter(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_light_theme));
						} else {
							processIcon.setColorFilter(mAdapter.getTaskList().getResources()
									.getColor(R.color.textview_main_dark_theme));
						}
						break;
					case Inactive_Application:
						processIcon.setColorFilter(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_green));
						break;
					case Service:
						processIcon.setColorFilter(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_blue));
						break;
					case System_Process:
						processIcon.setColorFilter(mAdapter.getTaskList().getResources().getColor(R.color.panel_background_red));
						break;
					}
				} else {
					processIcon.setVisibility(View.GONE);
				}
			} else {
				processIcon.setVisibility(View.GONE);
			}
		} else {
			processIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Writes a label that matches the sort type's grouping: the importance name, the OOM group
	 * name, or the process type name. Example: under an OOM group sort the label names the task's
	 * OOM group.
	 */
	private void setProcessTypeStr(TextView textView) {
		switch (mAdapter.getTaskList().getSortType()) {
		case IMPORTANCE_LEVEL_ASCENDING:
		case IMPORTANCE_LEVEL_DESCENDING:
			textView.setText(ProcessInfo.getImportanceLevelName(mAdapter.getContext(), task.processInfo.importance));
			break;
		case OOM_GROUP_ASCENDING:
		case OOM_GROUP_DESCENDING:
			textView.setText(task.getOomInfo().oomGroup.getName(mAdapter.getContext()));
			break;
		default:
			textView.setText(task.processType.getName(mAdapter.getContext()));
			break;
		}
	}
	
	/**
	 * Light face for the info lines and regular for the name; in Simple_Grid all three info views
	 * are null.
	 */
	private void setTypeface() {
		Font.setTypeface(mAdapter.getRobotoLight(), processInfo1, processInfo2, processInfo3);
		Font.setTypeface(mAdapter.getRobotoRegular(), processName);
	}
	
	public View getConvertView() {
		return convertView;
	}
	
	/**
	 * Detailed grid layout: processInfo3 holds the category label and processInfo1 the formatted
	 * resident non-shared memory.
	 */
	public void setDetailedGridItem() {
		setBackground();
		setNameAndTitle();
		setProcessIcon();
		setExcludedIcon();
		setCheckmark();
		setIconHolderClickListener();
		setProcessTypeStr(processInfo3);
		processInfo1.setText(Task.formatFileSize(mAdapter.getContext(), task.getResidentNonSharedMemory()));
	}
	
	/**
	 * Detailed list layout: processInfo2 holds the category label and processInfo3 the memory,
	 * while the version line is hidden.
	 */
	public void setDetailedListItem() {
		setBackground();
		setNameAndTitle();
		setProcessIcon();
		setExcludedIcon();
		setCheckmark();
		setIconHolderClickListener();
		setProcessTypeStr(processInfo2);
		processInfo1.setVisibility(View.GONE);
		processInfo3.setText(Task.formatFileSize(mAdapter.getContext(), task.getResidentNonSharedMemory()));
	}
	
	/**
	 * Entry point after setTask: fonts first, then the setter for the style the holder was built
	 * with. Each setter touches only views its layout provided, so a mismatched style would reach
	 * null views.
	 */
	public void setListItem() {
		setTypeface();
		switch (mAdapter.getAdapterPrefs().taskListStyle) {
		
		case Simple_List:
			setSimpleListItem();
			break;
			
		case Detailed_List:
			setDetailedListItem();
			break;
			
		case Simple_Grid:
			setSimpleGridItem();
			break;
			
		case Detailed_Grid:
			setDetailedGridItem();
			break;
		
		}
	}
	
	/**
	 * Simple grid leaves out the process and excluded icons, since the constructor never looks
	 * them up for this layout.
	 */
	public void setSimpleGridItem() {
		setBackground();
		setNameAndTitle();
		setCheckmark();
		setIconHolderClickListener();
	}
	
	/**
	 * The simple list layout has the version line but no use for it, so it is hidden first.
	 */
	public void setSimpleListItem() {
		processInfo1.setVisibility(View.GONE);
		setBackground();
		setNameAndTitle();
		setProcessIcon();
		setExcludedIcon();
		setCheckmark();
		setIconHolderClickListener();
	}
	
	/**
	 * Rebinding makes any icon load still running for the previous task discard its result.
	 */
	public void setTask(Task task) {
		this.task = task;
	}
	
}
