/*
 * Holds the display options for the app list as public mutable fields with defaults: detailed
 * grid, dark theme, gradient items and coloured labels. Every setter assigns one field and returns
 * this, so calls can be chained, e.g. new
 * AdapterPrefs().setListStyle(AppListStyle.Simple_Grid).setListTheme(AppListTheme.Light_Theme).
 * Fields without a setter, such as the colours, dateFormat and useFonts, are assigned directly.
 */
package com.valdaza.apps.app.manager.adapter;

import android.graphics.Color;

public class AdapterPrefs {

    public enum AppItemStyle {Transparent, Gradient}
    /**
     * AppListAdapter.getView compares a recycled view's id with appListStyle.hashCode() and reuses
     * the view only when they match.
     */
    public enum AppListStyle {Simple_List, Detailed_List, CheckBox_List, Simple_Grid, Detailed_Grid}
    public enum AppListTheme {Dark_Theme, Light_Theme}

    public boolean showBackupIcon = false, showProcessIcon = true,
	           showBorderOnSimpleGrid = false, toggleCheckOnIconClick = false, 
            indicateFrozenApps = true, showAppVersion = true, showAppColors = true,
            useFonts = true;
    /**
     * ARGB colour ints taken from android.graphics.Color constants.
     */
    public int systemAppColor = Color.RED, darkThemeAppColor = Color.WHITE,
	           lightThemeAppColor = Color.BLACK, privateAppColor = Color.YELLOW;
    public AppListStyle appListStyle = AppListStyle.Detailed_Grid;
    public AppListTheme appListTheme = AppListTheme.Dark_Theme;
    public AppItemStyle appItemStyle = AppItemStyle.Gradient;
    public String dateFormat = "MMM dd, yyyy KK:mm:ss a";
    
    /**
     * Every setter returns this, so several options can be set in one expression.
     */
    public AdapterPrefs setIndicateFrozenApps(boolean indicateFrozenApps) {
        this.indicateFrozenApps = indicateFrozenApps;
        return this;
    }

    public AdapterPrefs setItemStyle(AppItemStyle itemStyle) {
        appItemStyle = itemStyle;
        return this;
    }

    public AdapterPrefs setListStyle(AppListStyle listStyle) {
        appListStyle = listStyle;
        return this;
    }

    public AdapterPrefs setListTheme(AppListTheme listTheme) {
        appListTheme = listTheme;
        return this;
    }

    public AdapterPrefs setToggleOnIconClick(boolean toggleCheckOnIconClick) {
        this.toggleCheckOnIconClick = toggleCheckOnIconClick;
        return this;
    }

    public AdapterPrefs showAppColors(boolean show) {
        showAppColors = show;
        return this;
    }
    
    public AdapterPrefs showAppVersion(boolean show) {
        showAppVersion = show;
        return this;
    }

    public AdapterPrefs showBackupIcon(boolean showBackupIcon) {
        this.showBackupIcon = showBackupIcon;
        return this;
    }

    public AdapterPrefs showProcessIcon(boolean showProcessIcon) {
        this.showProcessIcon = showProcessIcon;
        return this;
    }
}
