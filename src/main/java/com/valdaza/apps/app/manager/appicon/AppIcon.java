/*
 * Turns drawables into bitmaps, scales application icons to the platform icon size, and makes
 * grayscale copies of bitmaps. loadAppIcon fetches an icon through PackageManager and passes it to
 * resizeAppIcon, which rasterizes it with drawableToBitmap and then scales it. The grayscale
 * overloads also go through drawableToBitmap. The target size is read once and kept in a static
 * field that every caller shares.
 */
package com.valdaza.apps.app.manager.appicon;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jrummyapps.appmanager.utils.R;

public class AppIcon {
	
	/**
	 * Edge length in pixels that resizeAppIcon scales icons to, where -1 means it has not been
	 * read yet. The first Resources passed to resizeAppIcon fixes this value for every later call
	 * in the process.
	 */
	private static int sAppIconSize = -1;
	
	/**
	 * Convert drawable to bitmap
	 * 
	 * @param drawable
	 * @return
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) return null;
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else {
			int intrinsicHeight = drawable.getIntrinsicHeight();
			int intrinsicWidth = drawable.getIntrinsicWidth();
			// A drawable with no intrinsic size, such as a plain color that reports -1, cannot be
			// sized, so the caller gets null.
			if (intrinsicHeight <= 0 || intrinsicWidth <= 0) return null;
			Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The bounds must match the new bitmap, or the drawable would draw at whatever bounds
			// it already had.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
			return bitmap;
		}
	}
	
	/**
	 * Load and resize application icon
	 * 
	 * @param resources
	 * @param appInfo
	 * @return
	 */
	public static Drawable loadAppIcon(Resources resources,
			PackageManager packageManager, ApplicationInfo appInfo) {
		try {
			return resizeAppIcon(resources, appInfo.loadIcon(packageManager));
		} catch (OutOfMemoryError error) {
			return resources.getDrawable(R.drawable.sym_def_app_icon);
		}
	}
	
	/**
	 * Resize application icon
	 * 
	 * @param resources
	 * @param appIcon
	 * @return
	 */
	public static Drawable resizeAppIcon(Resources resources, Drawable appIcon) {
		if (appIcon == null)
			return resources.getDrawable(R.drawable.sym_def_app_icon);
		Bitmap iconBitmap = drawableToBitmap(appIcon);
		// An icon that cannot be rasterized is returned unscaled, as it was given.
		if (iconBitmap == null) return appIcon;
		if (sAppIconSize == -1)
			sAppIconSize = (int) resources.getDimension(android.R.dimen.app_icon_size);
		// Scales to a square with filtering off. For example, a 192x192 icon with a 48 px size
		// becomes 48x48, and a non-square icon is stretched.
		iconBitmap = Bitmap.createScaledBitmap(iconBitmap, sAppIconSize, sAppIconSize, false);
		return new BitmapDrawable(resources, iconBitmap);
	}
	
	/**
	 * Converts bitmap to grayscale
	 * 
	 * @param bitmapSrc
	 * @return
	 */
	public static Bitmap toGrayscale(Bitmap bitmapSrc) {
		Bitmap bmpGrayscale = Bitmap
				.createBitmap(bitmapSrc.getWidth(), bitmapSrc.getHeight(),
						bitmapSrc.getConfig());
		Paint grey = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps each pixel's color to its luminance and keeps alpha. The source bitmap
		// is not changed; a new bitmap with the same size and config receives the result.
		cm.setSaturation(0);
		ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(cm);
		grey.setColorFilter(colorMatrixColorFilter);
		Canvas canvas = new Canvas(bmpGrayscale);
		canvas.drawBitmap(bitmapSrc, 0, 0, grey);
		return bmpGrayscale;
	}
	
	/**
	 * Converts bitmap to grayscale
	 * 
	 * @param resources
	 * @param bitmap
	 * @return
	 */
	public static Drawable toGrayscale(Resources resources, Bitmap bitmap) {
		return new BitmapDrawable(resources, toGrayscale(bitmap));
	}
	
	/**
	 * Converts drawable to grayscale
	 * 
	 * @param resources
	 * @param drawable
	 * @return
	 */
	public static Drawable toGrayscale(Resources resources, Drawable drawable) {
		Bitmap bitmap = drawableToBitmap(drawable);
		// If the drawable yields no bitmap, the result wraps a null bitmap instead of being null.
		return new BitmapDrawable(resources, bitmap == null ? null : toGrayscale(bitmap));
	}
	
}
