/*
 * Loads application icons on background threads and delivers them through listener callbacks
 * posted to a Handler. IconLoader does the work: each asynchronous load starts a thread, resolves
 * an ApplicationInfo when given a package name, and checks the static AppIconCache. On a miss it
 * loads and resizes the icon through AppIcon and stores it. Listeners get onStart and then either
 * onFinished or onFailed. AppIconLoader wraps one IconLoader and adds ImageView helpers that set
 * the drawable from the callbacks and remember it on AppInfo or Task objects, so binding the same
 * object again skips loading.
 */
package com.valdaza.apps.app.manager.appicon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.valdaza.apps.app.manager.types.AppInfo;
import com.valdaza.apps.task.manager.types.Task;
import com.jrummyapps.appmanager.utils.R;

public class AppIconLoader {
	
	/**
	 * Callbacks run on the Handler's thread, not on the loading thread. For one load, onStart is
	 * posted before the outcome, so it runs first.
	 */
	public static interface AppIconLoadListener {
		
		public void onFailed(ApplicationInfo appInfo, Drawable defaultAppIcon);
		
		public void onFinished(ApplicationInfo appInfo, Drawable appIcon);
		
		public void onStart(ApplicationInfo appInfo);
		
	}
	
	/**
	 * Holds the settings shared by all loads: the default icon, the cache switch, and the Handler
	 * that callbacks go through. Its setters return this so calls can be chained.
	 */
	public static class IconLoader {
		
		private AppIconLoadListener mListener;
		
		private Drawable mDefaultIcon;
		
		private PackageManager mPackageManager;
		
		private Handler mHandler;
		
		/**
		 * When true, icons are read from and written to the static mAppIconCache under the package
		 * name. When false, every load hits PackageManager.
		 */
		private boolean mUseAppIconCache;
		
		public IconLoader(Context context) {
			// A no-argument Handler binds to the looper of the constructing thread, so build this
			// on the UI thread if callbacks touch views.
			this(context, new Handler());
		}
		
		public IconLoader(Context context, Handler handler) {
			mDefaultIcon = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
			mPackageManager = context.getPackageManager();
			mHandler = handler;
			mUseAppIconCache = true;
			res = context.getResources();
		}
		
		private Resources res;
		
		/**
		 * All three notify methods do nothing for a null listener. Otherwise they post to mHandler
		 * so the listener runs on the handler's thread.
		 */
		private void notifyFailed(final AppIconLoadListener listener, final ApplicationInfo appInfo) {
			if (listener == null) return;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFailed(appInfo, mDefaultIcon);
				}
			});
		}
		
		private void notifyFinished(final AppIconLoadListener listener, final ApplicationInfo appInfo, final Drawable appIcon) {
			if (listener == null) return;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onFinished(appInfo, appIcon);
				}
			});
		}
		
		private void notifyStart(final AppIconLoadListener listener, final ApplicationInfo appInfo) {
			if (listener == null) return;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStart(appInfo);
				}
			});
		}
		
		public Drawable getDefaultIcon() {
			return mDefaultIcon;
		}
		
		public PackageManager getPackageManager() {
			return mPackageManager;
		}
		
		/**
		 * Uses the listener from setAppIconLoadListener, which may be null; in that case the icon
		 * is loaded and cached but nobody is told.
		 */
		public void load(ApplicationInfo appInfo) {
			load(appInfo, mListener);
		}
		
		public void load(final ApplicationInfo appInfo, final AppIconLoadListener listener) {
			new Thread() {
				@Override
				public void run() {
					// Each call starts its own thread with no limit, and the thread ends once
					// loadIcon returns.
					Looper.prepare();
					loadIcon(appInfo, listener);
				}
			}.start();
		}
		
		public void load(String packageName) {
			load(packageName, mListener);
		}
		
		public void load(final String packageName, final AppIconLoadListener listener) {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					ApplicationInfo appInfo;
					try {
						// Flag 0 asks only for the basic ApplicationInfo. An uninstalled or
						// unknown package ends here.
						appInfo = mPackageManager.getApplicationInfo(packageName,
								0);
					} catch (PackageManager.NameNotFoundException e) {
						// There is no ApplicationInfo for an unknown package, so onFailed receives
						// null for it together with the default icon.
						notifyFailed(listener, null);
						return;
					}
					loadIcon(appInfo, listener);
				}
			}.start();
		}
		
		public void load(final boolean frozen, final ApplicationInfo appInfo, final AppIconLoadListener listener) {
			new Thread() {
				@Override
				public void run() {
					Looper.prepare();
					loadIcon(frozen, appInfo, listener);
				}
			}.start();
		}
		
		public Drawable loadIcon(ApplicationInfo appInfo) {
			return loadIcon(appInfo, null);
		}
		
		/**
		 * Runs on the calling thread and returns the icon directly, while also notifying the
		 * listener. Order: onStart, then a cache lookup by package name, then a PackageManager
		 * load and a cache store on a miss, then onFinished. A null appInfo returns the default
		 * icon after onFailed.
		 */
		public Drawable loadIcon(ApplicationInfo appInfo, final AppIconLoadListener listener) {
			notifyStart(listener, appInfo);
			if (appInfo == null) {
				notifyFailed(listener, appInfo);
				return mDefaultIcon;
			}
			Drawable appIcon = null;
			if (mUseAppIconCache) {
				appIcon = mAppIconCache.get(res, appInfo.packageName);
			}
			if (appIcon == null) {
				appIcon = AppIcon.loadAppIcon(res, mPackageManager,
						appInfo);
				if (appIcon == null) {
					notifyFailed(listener, appInfo);
					return mDefaultIcon;
				}
				if (mUseAppIconCache) {
					// The cache stores bitmaps, so the drawable is rasterized first. A drawable
					// that cannot be rasterized is not stored and is loaded again next time.
					mAppIconCache.put(appInfo.packageName, appIcon);
				}
			}
			notifyFinished(listener, appInfo, appIcon);
			return appIcon;
		}
		
		/**
		 * Same flow as the other loadIcon, but with a separate cache entry and grayscale
		 * conversion for the frozen variant. Any exception or out-of-memory error during loading
		 * becomes onFailed.
		 */
		public Drawable loadIcon(boolean frozen, ApplicationInfo appInfo, final AppIconLoadListener listener) {
			notifyStart(listener, appInfo);
			if (appInfo == null) {
				notifyFailed(listener, appInfo);
				return mDefaultIcon;
			}
			Drawable appIcon = null;
			String key = appInfo.packageName;
			if (frozen) {
				// Keeps the grayscale icon apart from the colored one in the shared cache: package
				// "pkg" is stored as "pkg" and its frozen form as "pkg::frozen".
				key += "::frozen";
			}
			if (mUseAppIconCache) {
				appIcon = mAppIconCache.get(res, key);
			}
			if (appIcon == null) {
				try {
					appIcon = AppIcon.loadAppIcon(res,
							mPackageManager, appInfo);
					// The loaded icon is rasterized and desaturated with AppIcon.toGrayscale, so
					// the frozen icon has the same scaled size as the colored one.
					appIcon = frozen ? new BitmapDrawable(res, AppIcon.toGrayscale(AppIcon.drawableToBitmap(appIcon))) : appIcon;
				} catch (OutOfMemoryError e) {
					appIcon = null;
				} catch (Exception e) {
					appIcon = null;
				}
				// OutOfMemoryError and other exceptions above leave a null icon. Only a null icon is
				// reported as a failure.
				if (appIcon == null) {
					notifyFailed(listener, appInfo);
					return mDefaultIcon;
				}
				if (mUseAppIconCache) {
					mAppIconCache.put(key, appIcon);
				}
			}
			notifyFinished(listener, appInfo, appIcon);
			return appIcon;
		}
		
		public IconLoader setAppIconLoadListener(AppIconLoadListener listener) {
			this.mListener = listener;
			return this;
		}
		
		public IconLoader setDefaultAppIcon(Drawable defaultIcon) {
			this.mDefaultIcon = defaultIcon;
			return this;
		}
		
		public IconLoader setUseAppIconCache(boolean useAppIconCache) {
			mUseAppIconCache = useAppIconCache;
			return this;
		}
		
	}
	
	/**
	 * The single process-wide cache from AppIconCache.getInstance, shared by every IconLoader
	 * whatever Context built it.
	 */
	public static AppIconCache mAppIconCache = AppIconCache.getInstance();
	
	public static void loadAppIcon(Context context,
			AppIconLoadListener listener, ApplicationInfo appInfo) {
		// Builds a new loader and Handler on each call, so the callbacks run on the calling
		// thread's looper.
		new AppIconLoader(context).loadAppIcon(listener, appInfo);
	}
	
	public static void setAppIconImageView(Context context,
			final ImageView imageView, final AppIconLoadListener listener,
			ApplicationInfo appInfo) {
		// The wrapper sets the image first and then forwards to the caller's listener, which may
		// be null. onStart is forwarded only.
		new AppIconLoader(context).mIconLoader.load(appInfo, new AppIconLoadListener() {
			
			@Override
			public void onFailed(ApplicationInfo info, Drawable defaultAppIcon) {
				imageView.setImageDrawable(defaultAppIcon);
				if (listener != null) listener.onFailed(info, defaultAppIcon);
			}
			
			@Override
			public void onFinished(ApplicationInfo info, Drawable appIcon) {
				imageView.setImageDrawable(appIcon);
				if (listener != null) listener.onFinished(info, appIcon);
			}
			
			@Override
			public void onStart(ApplicationInfo info) {
				if (listener != null) listener.onStart(info);
			}
			
		});
	}
	
	public IconLoader mIconLoader;
	
	public AppIconLoader(Context context) {
		mIconLoader = new IconLoader(context, new Handler());
	}
	
	public Drawable getDefaultAppIcon() {
		return mIconLoader.getDefaultIcon();
	}
	
	public PackageManager getPackageManager() {
		return mIconLoader.getPackageManager();
	}
	
	public void loadAppIcon(ApplicationInfo appInfo) {
		mIconLoader.load(appInfo);
	}
	
	public void loadAppIcon(AppIconLoadListener listener, ApplicationInfo appInfo) {
		mIconLoader.load(appInfo, listener);
	}
	
	public void loadAppIcon(AppIconLoadListener listener, String packageName) {
		mIconLoader.load(packageName, listener);
	}
	
	public void loadAppIcon(String packageName) {
		mIconLoader.load(packageName);
	}
	
	public void setAppIconImageView(final ImageView imageView, ApplicationInfo appInfo) {
		mIconLoader.load(appInfo, new AppIconLoadListener() {
			
			@Override
			public void onFailed(ApplicationInfo appInfo,
					Drawable defaultAppIcon) {
				imageView.setImageDrawable(defaultAppIcon);
				
			}
			
			@Override
			public void onFinished(ApplicationInfo appInfo, Drawable appIcon) {
				imageView.setImageDrawable(appIcon);
				
			}
			
			@Override
			public void onStart(ApplicationInfo appInfo) {
				
				
			}
			
		});
		
	}
	
	public void setAppIconImageView(final ImageView imageView,
			final AppInfo appInfo) {
		// An icon already stored on the AppInfo is shown right away, with no thread or callbacks.
		// The callbacks below store the result there, so the default icon after a failure is also
		// kept and not retried.
		Drawable cachedDrawable = appInfo.getAppIcon();
		if (cachedDrawable != null) {
			imageView.setImageDrawable(cachedDrawable);
			return;
		}
		mIconLoader.load(appInfo.applicationInfo, new AppIconLoadListener() {
			
			@Override
			public void onFailed(ApplicationInfo info,
					Drawable defaultAppIcon) {
				appInfo.setAppIcon(defaultAppIcon);
				imageView.setImageDrawable(defaultAppIcon);
				
			}
			
			@Override
			public void onFinished(ApplicationInfo info, Drawable appIcon) {
				appInfo.setAppIcon(appIcon);
				imageView.setImageDrawable(appIcon);
				
			}
			
			@Override
			public void onStart(ApplicationInfo info) {
				
			}
			
		});
	}
	
	public void setAppIconImageView(final ImageView imageView, String packageName) {

		mIconLoader.load(packageName, new AppIconLoadListener() {

			@Override
			public void onFailed(ApplicationInfo appInfo, Drawable defaultAppIcon) {
				imageView.setImageDrawable(defaultAppIcon);

			}

			@Override
			public void onFinished(ApplicationInfo appInfo, Drawable appIcon) {
				imageView.setImageDrawable(appIcon);
			}

			@Override
			public void onStart(ApplicationInfo appInfo) {

			}

		});
	}
	
	public void setAppIconImageView(final boolean frozen, final ImageView imageView,
			final AppInfo appInfo) {
		Drawable cachedDrawable;
		// Frozen and normal icons are stored in separate fields of AppInfo, matching their
		// separate cache keys.
		if (frozen) {
			cachedDrawable = appInfo.getFrozenIcon();
		} else {
			cachedDrawable = appInfo.getAppIcon();
		}
		if (cachedDrawable != null) {
			imageView.setImageDrawable(cachedDrawable);
			return;
		}
		mIconLoader
				.load(frozen, appInfo.applicationInfo,
						new AppIconLoadListener() {
							
							@Override
							public void onFailed(ApplicationInfo info,
									Drawable defaultAppIcon) {
								// Stores the result in the field that matches the requested
								// variant, so a later call with the same flag takes the early
								// return.
								if (frozen) appInfo.setFrozenIcon(defaultAppIcon); else appInfo.setAppIcon(defaultAppIcon);
								imageView.setImageDrawable(defaultAppIcon);
								
							}
							
							@Override
							public void onFinished(ApplicationInfo info,
									Drawable appIcon) {
								if (frozen) appInfo.setFrozenIcon(appIcon); else appInfo.setAppIcon(appIcon);
								imageView.setImageDrawable(appIcon);
								
							}
							
							@Override
							public void onStart(ApplicationInfo info) {
								
								
							}
							
						});
		
	}
	
	public void setAppIconLoadListener(AppIconLoadListener listener) {
		mIconLoader.setAppIconLoadListener(listener);
	}
	
	public void setDefaultIcon(Drawable defaultIcon) {
		mIconLoader.setDefaultAppIcon(defaultIcon);
	}
	
	/**
	 * Uses the icon stored on the Task if there is one. Otherwise it looks up the package and
	 * loads the icon asynchronously, saving the result on the Task.
	 */
	public void setTaskIconImageView(final ImageView imageView, final Task task) {
		Drawable taskIcon = task.getIcon();
		if (taskIcon != null) {
			imageView.setImageDrawable(taskIcon);
		} else {
			PackageInfo packageInfo = task.getPackageInfo(getPackageManager());
			// With no package info the default icon is set at once on the calling thread, and no
			// loader thread is started.
			if (packageInfo == null) {
				task.setIcon(mIconLoader.getDefaultIcon());
				imageView.setImageDrawable(task.getIcon());
				return;
			}
			mIconLoader.load(packageInfo.applicationInfo,
					new AppIconLoadListener() {
						
						@Override
						public void onFailed(ApplicationInfo appInfo,
								Drawable defaultAppIcon) {
							task.setIcon(defaultAppIcon);
							imageView.setImageDrawable(defaultAppIcon);
						}
						
						@Override
						public void onFinished(ApplicationInfo appInfo,
								Drawable appIcon) {
							task.setIcon(appIcon);
							imageView.setImageDrawable(appIcon);
						}
						
						@Override
						public void onStart(ApplicationInfo appInfo) {
						}
					});
		}
	}
	
	/**
	 * Affects only this instance's IconLoader. The cache itself stays shared.
	 */
	public void setUseAppIconCache(boolean useAppIconCache) {
		mIconLoader.setUseAppIconCache(useAppIconCache);
	}
	
	
	
}
