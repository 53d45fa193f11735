/*
 * Binds one app row or grid cell for AppListAdapter, choosing the layout from the adapter's list
 * style and filling it from an AppInfo. The constructor inflates the layout once and looks up only
 * the views that layout holds, so several fields stay null for some styles. Every later step
 * checks the style or null-checks before touching them. A caller sets the AppInfo and then calls
 * setListItem. Each step reads the adapter's preferences, package manager and context at bind
 * time, so a recycled holder picks up preference changes on its next bind.
 */
package com.valdaza.apps.app.manager.adapter;

import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valdaza.apps.app.manager.adapter.AdapterPrefs.AppItemStyle;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs.AppListStyle;
import com.valdaza.apps.app.manager.adapter.AdapterPrefs.AppListTheme;
import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.app.manager.util.AppUtils;
import com.valdaza.apps.task.manager.types.Task;
import com.valdaza.apps.task.manager.util.TaskLoader;
import com.jrummyapps.appmanager.R;

public class AppViewHolder {

	/**
	 * Owning adapter; it supplies the inflater, preferences, fonts, handler and click listener
	 * used by every step.
	 */
	private AppListAdapter adapter;
	/**
	 * Item currently bound; it stays null until setAppInfo(AppInfo) is called, and every bind step
	 * dereferences it.
	 */
	private AppInfo appInfo;
	private View convertView;
	private RelativeLayout iconHolder;
	private ImageView iconImageView;
	private TextView appName;

	// Infrequent views
	private TextView appVersion;
	private TextView appDate;
	private TextView appSize;

	private ImageView processIcon;
	private ImageView backupIcon;
	private ImageView checkmarkIcon;
	private CheckBox checkBox;

	/**
	 * Simple_Grid binds only the checkmark beyond the shared views, leaving version, date, size,
	 * process and backup views null. CheckBox_List binds a CheckBox instead of a checkmark icon.
	 */
	public AppViewHolder(AppListAdapter adapter) {
		this.adapter = adapter;
		switch (this.adapter.getAdapterPrefs().appListStyle) {
			case Simple_List:
				convertView = this.adapter.mInflater.inflate(
						R.layout.lv_item_simple_app, null);
				appVersion = (TextView) convertView
						.findViewById(R.id.app_version);
				processIcon = (ImageView) convertView
						.findViewById(R.id.app_running_indicator);
				backupIcon = (ImageView) convertView
						.findViewById(R.id.backup_indicator);
				checkmarkIcon = (ImageView) convertView
						.findViewById(R.id.checkmark_icon);
				break;
			case Detailed_List:
				convertView = this.adapter.mInflater.inflate(
						R.layout.lv_item_detailed_app, null);
				appVersion = (TextView) convertView
						.findViewById(R.id.app_version);
				appDate = (TextView) convertView
						.findViewById(R.id.last_modified_date);
				appSize = (TextView) convertView.findViewById(R.id.apk_size);
				processIcon = (ImageView) convertView
						.findViewById(R.id.app_running_indicator);
				backupIcon = (ImageView) convertView
						.findViewById(R.id.backup_indicator);
				checkmarkIcon = (ImageView) convertView
						.findViewById(R.id.checkmark_icon);
				break;
			case Simple_Grid:
				convertView = this.adapter.mInflater.inflate(
						R.layout.gv_item_simple_app, null);
				checkmarkIcon = (ImageView) convertView
						.findViewById(R.id.checkmark_icon);
				break;
			case Detailed_Grid:
				convertView = this.adapter.mInflater.inflate(
						R.layout.gv_item_detailed_app, null);
				appVersion = (TextView) convertView
						.findViewById(R.id.app_version);
				appSize = (TextView) convertView.findViewById(R.id.apk_size);
				processIcon = (ImageView) convertView
						.findViewById(R.id.app_running_indicator);
				backupIcon = (ImageView) convertView
						.findViewById(R.id.backup_indicator);
				checkmarkIcon = (ImageView) convertView
						.findViewById(R.id.checkmark_icon);
				break;
			default: // CheckBox_List
				convertView = this.adapter.mInflater.inflate(
						R.layout.lv_item_cloud_app, null);
				iconHolder = (RelativeLayout) convertView
						.findViewById(R.id.icon_placeholder);
				iconImageView = (ImageView) convertView
						.findViewById(R.id.icon);
				appName = (TextView) convertView.findViewById(R.id.app_name);
				appVersion = (TextView) convertView.findViewById(R.id.app_version);
				appDate = (TextView) convertView
						.findViewById(R.id.last_modified_date);
				appSize = (TextView) convertView.findViewById(R.id.app_size);
				checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
				break;
		}
		// Icon holder, icon and name are looked up again for every style, since all five layouts
		// use these ids.
		iconHolder = (RelativeLayout) convertView
				.findViewById(R.id.icon_placeholder);
		iconImageView = (ImageView) convertView
				.findViewById(R.id.icon);
		appName = (TextView) convertView.findViewById(R.id.app_name);
		// The row's id comes from the style's hashCode and the tag holds this holder, so a
		// recycled view carries both its style and its holder.
		convertView.setId(adapter.getAdapterPrefs().appListStyle.hashCode());
		convertView.setTag(this);
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public View getConvertView() {
		return convertView;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	/**
	 * Expects setAppInfo(AppInfo) to have been called first. Each step overwrites what a previous
	 * bind left on the recycled views.
	 */
	public void setListItem() {
		setItemBackground();
		loadIcon();
		setAppInfo();
		setCheckmark();
		setAppLocationIndicator();
		setIconHolderClickListener();
		setBackupIcon();
		setProcessIcon();
		setFonts();
	}

	/**
	 * A non-null cached icon is used directly. Otherwise a worker thread loads it, and the view
	 * keeps its previous drawable until the posted result arrives.
	 */
	private void loadIcon() {
		final PackageManager pm = adapter.mPackageManager;
		final boolean toGrayScale = adapter.mAdapterPrefs.indicateFrozenApps
				&& appInfo.isFrozen(pm);
		final Drawable appIcon = toGrayScale ? appInfo.getFrozenIcon() 
						: appInfo.getAppIcon();
		if(appIcon != null) {
			iconImageView.setImageDrawable(appIcon);
		}
		else {
			final AppInfo requested = appInfo;
			new Thread() {
				public void run() {
					// Gives the worker thread a Looper, so code on it that creates a Handler does
					// not throw.
					Looper.prepare();
					final Resources r = adapter.mContext.getResources();
					final Drawable appIcon = toGrayScale ? requested.getFrozenIcon(r, pm) 
									: requested.getAppIcon(r, pm);
					AppListAdapter.mHandler.post(new Runnable() {
						public void run() {
							// The holder may have been rebound to another app while loading.
							// Comparing against the captured item drops a stale icon instead of
							// showing it on the wrong row.
							if (appInfo == requested) {
								iconImageView.setImageDrawable(appIcon);
							}
						}
					});
				}
			}.start();
		}
	}

	/**
	 * Same grayscale rule as loadIcon, but the adapter's icon loader takes over the loading and
	 * setting of the image.
	 */
	private void setAppIcon() {
		final boolean toGrayScale = adapter.mAdapterPrefs.indicateFrozenApps
				&& appInfo.isFrozen(adapter.mPackageManager);
		adapter.mAppIconLoader.setAppIconImageView(toGrayScale, iconImageView, appInfo);
	}

	private void setAppInfo() {
		appName.setText(appInfo.getAppName(adapter.mPackageManager));
		// Simple_Grid has no version view, so it is skipped. Size and date are set only for the
		// styles whose layouts bound them; Detailed_Grid has a size view but no date view.
		if (adapter.mAdapterPrefs.appListStyle != AppListStyle.Simple_Grid) {
			if (adapter.mAdapterPrefs.showAppVersion) {
				appVersion.setText(appInfo.getShortVersionName());
				appVersion.setVisibility(View.VISIBLE);
			} else {
				appVersion.setVisibility(View.GONE);
			}
		}
		if (adapter.mAdapterPrefs.appListStyle == AppListStyle.Detailed_Grid) {
			appSize.setText(appInfo.getAppSizeStr(adapter.mContext));
		} else if (adapter.mAdapterPrefs.appListStyle == AppListStyle.Detailed_List
				|| adapter.mAdapterPrefs.appListStyle == AppListStyle.CheckBox_List) {
			appSize.setText(appInfo.getAppSizeStr(adapter.mContext));
			appDate.setText(appInfo
					.getLastModifiedDate(adapter.mAdapterPrefs.dateFormat));
		}
	}

	/**
	 * Starts from the theme's default text colour and overrides it for system apps first, then
	 * private apps. For example, with a light theme, Transparent items, colours on and a system
	 * app in Detailed_Grid, the name takes systemAppColor but the version keeps
	 * lightThemeAppColor, because shouldSetVersionColor excludes grid styles.
	 */
	private void setAppLocationIndicator() {
		int versionColor;
		int appNameColor;
		if (adapter.mAdapterPrefs.appListTheme == AppListTheme.Light_Theme) {
			versionColor = adapter.mAdapterPrefs.lightThemeAppColor;
			appNameColor = adapter.mAdapterPrefs.lightThemeAppColor;
		} else {
			versionColor = adapter.mAdapterPrefs.darkThemeAppColor;
			appNameColor = adapter.mAdapterPrefs.darkThemeAppColor;
		}
		if (shouldSetLocationColors()) {
			if (appInfo.isSystemApp()) {
				appNameColor = adapter.mAdapterPrefs.systemAppColor;
				if (shouldSetVersionColor()) {
					versionColor = adapter.mAdapterPrefs.systemAppColor;
				}
			} else if (appInfo.isPrivateApp()) {
				appNameColor = adapter.mAdapterPrefs.privateAppColor;
				if (shouldSetVersionColor()) {
					versionColor = adapter.mAdapterPrefs.privateAppColor;
				}
			}
		}
		appName.setTextColor(appNameColor);
		if (adapter.mAdapterPrefs.appListStyle != AppListStyle.Simple_Grid) {
			appVersion.setTextColor(versionColor);
		}
	}

	/**
	 * The null check covers CheckBox_List, whose layout has no backup indicator.
	 */
	private void setBackupIcon() {
		if (adapter.mAdapterPrefs.appListStyle == AppListStyle.Simple_Grid
				|| backupIcon == null) {
			return;
		}
		if (!adapter.mAdapterPrefs.showBackupIcon) {
			backupIcon.setVisibility(View.GONE);
			return;
		}
		AppUtils.BackupType type = appInfo.getBackupType(adapter.mContext);
		backupIcon.setImageResource(type.getDrawableId());
		backupIcon.setVisibility(View.VISIBLE);
	}

	/**
	 * List styles other than CheckBox_List show a checkmark icon, while CheckBox_List uses its
	 * CheckBox.
	 */
	private void setCheckmark() {
		if(checkmarkIcon != null) {
			checkmarkIcon.setVisibility(appInfo.isChecked ? View.VISIBLE : View.GONE);
		}
		else if(checkBox != null) {
			// The listener reads the appInfo field when it is clicked, not when it is bound, so
			// after recycling it acts on the app bound at that time. Toggling isChecked and
			// notifying the adapter makes the whole list rebind.
			checkBox.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(adapter.mAdapterPrefs.toggleCheckOnIconClick) {
						appInfo.isChecked = !appInfo.isChecked;
						adapter.notifyDataSetChanged();
					}
					else if(adapter.mOnIconClickListener != null) {
						adapter.mOnIconClickListener.onClick(adapter, iconHolder, appInfo);
					}
				}
			});
			checkBox.setChecked(appInfo.isChecked);
		}
	}

	/**
	 * Each case touches only the views bound by that style's layout. For example, Detailed_Grid
	 * has no date view, so no typeface is set on it.
	 */
	private void setFonts() {
		if(!adapter.mUseFonts) {
			return;
		}
		switch (adapter.mAdapterPrefs.appListStyle) {
			case Simple_List:
				appName.setTypeface(adapter.mRobotoRegular);
				appVersion.setTypeface(adapter.mRobotoRegular);
				break;
			case Detailed_List:
				appName.setTypeface(adapter.mRobotoRegular);
				appVersion.setTypeface(adapter.mRobotoRegular);
				appDate.setTypeface(adapter.mRobotoThin);
				appSize.setTypeface(adapter.mRobotoLight);
				break;
			case Simple_Grid:
				appName.setTypeface(adapter.mRobotoRegular);
				break;
			case Detailed_Grid:
				appName.setTypeface(adapter.mRobotoRegular);
				appVersion.setTypeface(adapter.mRobotoLight);
				appSize.setTypeface(adapter.mRobotoLight);
				break;
			case CheckBox_List:
				appName.setTypeface(adapter.mRobotoRegular);
				appVersion.setTypeface(adapter.mRobotoRegular);
				appDate.setTypeface(adapter.mRobotoThin);
				appSize.setTypeface(adapter.mRobotoLight);
				break;
		}
	}

	/**
	 * Disabling the holder in Simple_Grid, or when neither toggle mode nor a listener is set, also
	 * clears its background so it shows no press feedback.
	 */
	private void setIconHolderClickListener() {
		if (adapter.mAdapterPrefs.appListStyle == AppListStyle.Simple_Grid
				|| (!adapter.mAdapterPrefs.toggleCheckOnIconClick 
				&& adapter.mOnIconClickListener == null)) {
			iconHolder.setClickable(false);
			iconHolder.setBackgroundColor(Color.TRANSPARENT);
		} else {
			iconHolder.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The preference is read again at click time, so changing it takes effect
					// without a rebind.
					if (adapter.mAdapterPrefs.toggleCheckOnIconClick) {
						appInfo.isChecked = !appInfo.isChecked;
						adapter.notifyDataSetChanged();
					} else if (adapter.mOnIconClickListener != null) {
						adapter.mOnIconClickListener.onClick(
								adapter, v, appInfo);
					}
				}
			});
		}
	}

	/**
	 * Checked items get a highlight and skip the style switch. CheckBox_List is excluded because
	 * its CheckBox shows the checked state.
	 */
	private void setItemBackground() {
		if (appInfo.isChecked
				&& adapter.mAdapterPrefs.appListStyle != AppListStyle.CheckBox_List) {
			if (adapter.mAdapterPrefs.appItemStyle == AppItemStyle.Gradient) {
				convertView.setBackgroundResource(R.drawable.panel_background_holo);
			} else {
				convertView.setBackgroundResource(R.drawable.list_checked);
			}
			return;
		}
		switch (adapter.mAdapterPrefs.appItemStyle) {
			case Gradient:
				// With Gradient items and app colours on, system apps are marked by this
				// background. shouldSetLocationColors then leaves their text colour alone.
				if (appInfo.isSystemApp() && adapter.mAdapterPrefs.showAppColors) {
					convertView.setBackgroundResource(R.drawable.panel_background_red);
				} else {
					convertView.setBackgroundResource(R.drawable.item_background);
				}
				break;
			case Transparent:
				if (adapter.mAdapterPrefs.appListStyle == AppListStyle.Detailed_Grid
						|| (adapter.mAdapterPrefs.showBorderOnSimpleGrid 
						&& adapter.mAdapterPrefs.appListStyle == AppListStyle.Simple_Grid)) {
					if (adapter.mAdapterPrefs.appListTheme == AppListTheme.Light_Theme) {
						convertView.setBackgroundResource(R.drawable.border);
					} else {
						convertView.setBackgroundResource(R.drawable.border_black);
					}
				} else {
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
				break;
		}
	}

	/**
	 * A row shows the indicator only when TaskLoader's list has a task for the package name. The
	 * null check covers CheckBox_List, which has no indicator view.
	 */
	private void setProcessIcon() {
		if (adapter.mAdapterPrefs.appListStyle == AppListStyle.Simple_Grid
				|| processIcon == null) {
			return;
		}
		if (!adapter.mAdapterPrefs.showProcessIcon) {
			processIcon.setVisibility(View.GONE);
			return;
		}
		Task task = TaskLoader.getTaskFromList(appInfo.packageName);
		if (task == null) {
			processIcon.setVisibility(View.GONE);
		} else {
			processIcon.setVisibility(View.VISIBLE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				setTaskIconColor(task);
			}
		}
	}

	/**
	 * Called only behind the FROYO check in setProcessIcon, which is why the lint warning is
	 * suppressed.
	 */
	@SuppressLint("NewApi")
	private void setTaskIconColor(Task task) {
		switch (task.processType) {
			case Active_Application:
				// Active applications get a dark tint on the light theme and a light tint
				// otherwise. The other process types use fixed tints.
				if (adapter.mAdapterPrefs.appListTheme == AppListTheme.Light_Theme) {
					processIcon.setColorFilter(Color.rgb(11, 11, 11));
				} else {
					processIcon.setColorFilter(Color.rgb(240, 240, 240));
				}
				break;
			case Inactive_Application:
				processIcon.setColorFilter(Color.rgb(47, 95, 98));
				break;
			case Service:
				processIcon.setColorFilter(Color.rgb(0, 51, 204));
				break;
			case System_Process:
				processIcon.setColorFilter(Color.rgb(178, 0, 0));
				break;
		}
	}

	/**
	 * True only when app colours are on and the item style is not Gradient. Because of the early
	 * return, the second showAppColors test is always true.
	 */
	private boolean shouldSetLocationColors() {
		if (!adapter.mAdapterPrefs.showAppColors) {
			return false;
		}
		return (adapter.mAdapterPrefs.appItemStyle == AppItemStyle.Gradient && adapter.mAdapterPrefs.showAppColors) ? false
				: true;
	}

	/**
	 * Version text is recoloured only in list styles and only when versions are shown.
	 */
	private boolean shouldSetVersionColor() {
		return adapter.mAdapterPrefs.showAppVersion
				&& adapter.mAdapterPrefs.appListStyle != AppListStyle.Simple_Grid
				&& adapter.mAdapterPrefs.appListStyle != AppListStyle.Detailed_Grid;
	}

}
