/*
 * Wraps a Context and a root ViewGroup so controller classes can call Activity-style accessors
 * without being an Activity. Resources, assets, strings, files and system services are always
 * reached through the application context. Action bar, menu inflater and options-menu calls first
 * check whether the context is an ActionBarSherlock activity or a platform Activity, and return
 * null or false when it is neither. Static helpers convert between dp and pixels using densityDpi
 * / 160, and a single Handler is shared by all instances.
 */
package com.valdaza.apps.views;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.File;

/**
 * Gives a controller object the Context-style accessors of an Activity. mContext may also be a
 * service, as in a floating window; then getActivity() is null.
 */
public class AndroidView {

	/**
	 * The scale is densityDpi / 160. For example, 16dp on a 320dpi screen gives 16 * 2 = 32px.
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * The int cast truncates toward zero: 1.5dp at 240dpi is 2.25px, which becomes 2.
	 */
	public static int convertDpToPx(Context context, float dp) {
		return (int) convertDpToPixel(dp, context);
	}

	/**
	 * This is the inverse of convertDpToPixel. For example, 48px at 480dpi gives 48 / 3 = 16dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static int convertPxToDp(Context context, float px) {
		return (int) convertPixelsToDp(px, context);
	}

	/**
	 * Created when the class is initialized, so it binds to the Looper of whichever thread first
	 * loads AndroidView; that thread must have a Looper, normally the main thread.
	 */
	protected static final Handler sHandler = new Handler();

	public static Handler getHandler() {
		return sHandler;
	}

	/**
	 * The cast assumes the window's top view is a ViewGroup.
	 */
	public static ViewGroup getRootView(Activity context) {
		return (ViewGroup) context.findViewById(android.R.id.content).getRootView();
	}

	protected Context mContext;

	protected ViewGroup mRootView;

	public AndroidView(Activity context) {
		this(context, getRootView(context));		
	}

	public AndroidView(Context context, ViewGroup rootView) {
		mContext = context;
		mRootView = rootView;
	}

	public int convertDpToPx(float dp) {
		return (int) convertDpToPixel(dp, getContext());
	}

	public int convertPxToDp(float px) {
		return (int) convertPixelsToDp(px, getContext());
	}

	/**
	 * Searches only below mRootView, which for the Activity constructor is the whole window.
	 */
	public View findViewById(int resId) {
		return getRootView().findViewById(resId);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ActionBar getActionBar() {
		Activity activity = getActivity();
		if (activity != null) return activity.getActionBar();
		return null;
	}

	public Activity getActivity() {
		return mContext instanceof Activity ? (Activity) mContext : null;
	}

	public ActivityManager getActivityManager() {
		return (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	}

	public Context getApplicationContext() {
		return mContext.getApplicationContext();
	}

	public AssetManager getAssets() {
		return getApplicationContext().getAssets();
	}

	/**
	 * Unwraps one level when mContext is a ContextWrapper, as Activities and Services are; any
	 * other Context is returned as is.
	 */
	public Context getBaseContext() {
		if (mContext instanceof ContextWrapper) return ((ContextWrapper) mContext).getBaseContext();
		return mContext;
	}

	public int getColor(int resId) {
		return getResources().getColor(resId);
	}

	public Context getContext() {
		return mContext;
	}

	public Drawable getDrawable(int resId) {
		return getResources().getDrawable(resId);
	}

	public File getFilesDir() {
		return getApplicationContext().getFilesDir();
	}

	public MenuInflater getMenuInflater() {
		Activity activity = getActivity();
		if (activity != null) return activity.getMenuInflater();
		return null;
	}

	public PackageManager getPackageManager() {
		return getApplicationContext().getPackageManager();
	}

	public Resources getResources() {
		return getApplicationContext().getResources();
	}

	public ViewGroup getRootView() {
		return mRootView;
	}

	public SherlockActivity getSherlockActivity() {
		if (mContext instanceof SherlockActivity) {
			return (SherlockActivity) mContext;
		} else {
			return null;
		}
	}

	public SherlockFragmentActivity getSherlockFragmentActivity() {
		if (mContext instanceof SherlockFragmentActivity) {
			return (SherlockFragmentActivity) mContext;
		} else {
			return null;
		}
	}

	public String getString(int resId) {
		return getApplicationContext().getString(resId);
	}

	public String getString(int resId, Object... formatArgs) {
		return getApplicationContext().getString(resId, formatArgs);
	}

	/**
	 * SherlockActivity is checked before SherlockFragmentActivity. Any other context, including a
	 * plain Activity or a service, yields null.
	 */
	public com.actionbarsherlock.app.ActionBar getSupportActionBar() {
		SherlockActivity sherlockactivity = getSherlockActivity();
		if (sherlockactivity != null) return sherlockactivity.getSupportActionBar();
		SherlockFragmentActivity sherlockfragmentactivity = getSherlockFragmentActivity();
		if (sherlockfragmentactivity != null) return sherlockfragmentactivity.getSupportActionBar();
		return null;
	}

	public com.actionbarsherlock.view.MenuInflater getSupportMenuInflater() {
		SherlockActivity sherlockactivity = getSherlockActivity();
		if (sherlockactivity != null) return sherlockactivity.getSupportMenuInflater();
		SherlockFragmentActivity sherlockfragmentactivity = getSherlockFragmentActivity();
		if (sherlockfragmentactivity != null) return sherlockfragmentactivity.getSupportMenuInflater();
		return null;
	}

	/**
	 * Tries the two Sherlock activity types first, then a platform Activity on Honeycomb or later.
	 * A false return means no menu refresh was requested, as for a service context or an older
	 * platform Activity.
	 */
	public boolean invalidateOptionsMenu() {
		SherlockActivity sherlockactivity = getSherlockActivity();
		if (sherlockactivity != null) {
			sherlockactivity.invalidateOptionsMenu();
			return true;
		}
		SherlockFragmentActivity sherlockfragmentactivity = getSherlockFragmentActivity();
		if (sherlockfragmentactivity != null) {
			sherlockfragmentactivity.invalidateOptionsMenu();
			return true;
		}
		Activity activity = getActivity();
		if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActivity().invalidateOptionsMenu();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Starts the activity through whatever mContext is. From a non-Activity context, Android
	 * requires the intent to carry FLAG_ACTIVITY_NEW_TASK.
	 */
	public void startActivity(Intent intent) {
		getContext().startActivity(intent);
	}

}
