package com.valdaza.apps.app.manager.appicon;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.cache.memory.MemoryCacheAware;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;

/**
 * Use this class to quickly get icons from cache
 * <br>
 * <br>
 * This class is set to a default cache size of 2MB (2097152 bytes), but can be set to whatever you want.
 * <br><br>
 * 
 * Example:<br>
 * <pre>
 * AppIconLoader.mAppIconCache =
 * new AppIconCache(AppIconCache.DEFAULT_MEMORY_CACHE_SIZE * 8);
 * </pre>
 * <br>
 * Default cache size of 2MB will suffice for most applications
 */

public class AppIconCache {
	
	/** 2MB Cache Size */
	public static final int DEFAULT_MEMORY_CACHE_SIZE = 1024 * 1024 * 2;
	
	/**
	 * This cache is static, so every AppIconCache instance reads and writes the same store.
	 */
	private static MemoryCacheAware<String, Bitmap> sMemoryCache;
	
	/**
	 * This field must stay declared before sAppIconCache. Static fields initialize in text order,
	 * so if it came later, its "= null" would erase the instance that getInstance() had just
	 * created.
	 */
	private static volatile AppIconCache instance = null;
	
	public static AppIconCache sAppIconCache = AppIconCache.getInstance();
	
	/**
	 * Initializes cache with the defined cache size
	 * <br>
	 * <br>
	 * Default Cache Size: 2MB
	 */
	public AppIconCache() {
		this(DEFAULT_MEMORY_CACHE_SIZE);
	}
	
	/**
	 * Initializes cache with user defined cache size
	 * 
	 * @param cacheSize
	 */
	public AppIconCache(int cacheSize) {
		// Each construction replaces the shared store, which drops every bitmap cached so far,
		// including those of the singleton.
		sMemoryCache = new UsingFreqLimitedMemoryCache(cacheSize);
	}
	
	/**
	 * Double-checked locking. It relies on instance being volatile so other threads never see a
	 * partly built object.
	 */
	public static AppIconCache getInstance() {
		if (instance == null) {
			synchronized (AppIconCache.class) {
				if (instance == null) {
					instance = new AppIconCache();
				}
			}
		}
		return instance;
	}
	
	public Bitmap get(String key) {
		return sMemoryCache.get(key);
	}
	
	/**
	 * Gets icon from cache as a drawable
	 * 
	 * @param context
	 * @param key
	 * @return
	 */
	public Drawable get(Context context, String key) {
		return get(context.getResources(), key);
	}
	
	/**
	 * Gets icon from cache as a drawable
	 * 
	 * @param resources
	 * @param key
	 * @return
	 */
	public Drawable get(Resources resources, String key) {
		Bitmap bitmap = get(key);
		// Each hit gets a new drawable, and all of them share the one cached bitmap.
		return bitmap == null ? null : new BitmapDrawable(resources, bitmap);
	}
	
	public void put(String key, Bitmap bitmap) {
		sMemoryCache.put(key, bitmap);
	}
	
	/**
	 * Places a drawable into cache
	 * 
	 * @param key
	 * @param drawable
	 */
	public void put(String key, Drawable drawable) {
		// Drawables without an intrinsic size give no bitmap and are skipped. A later get for this
		// key misses, and the icon is loaded again.
		Bitmap bitmap = AppIcon.drawableToBitmap(drawable);
		if (bitmap != null) {
			put(key, bitmap);
		}
	}
	
}
