/*
 * Converts drawables to bitmaps, scales app icons to the platform launcher icon size, and makes
 * desaturated copies of images. The icon path runs loadAppIcon, then resizeAppIcon, then
 * drawableToBitmap, and scales the result to getAppIconSize. A missing icon or an out-of-memory
 * error falls back to the system default icon. The icon size and the default icon are cached in
 * static fields on first use, so the first Resources passed in decides both values for the rest of
 * the process.
 */
package com.valdaza.apps.helper;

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

public class ImageHelper {

	/**
	 * -1 means the size has not been read yet; any other value is returned as is by
	 * getAppIconSize.
	 */
	private static int sAppIconSize = -1;
	private static Drawable sDefaultAppIcon;
	
	/**
	 * A BitmapDrawable hands back its own bitmap. Any other drawable is rendered at its intrinsic
	 * size into a new ARGB_8888 bitmap. Null input gives null, and so does a drawable whose
	 * intrinsic width or height is not positive, such as one reporting -1.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		} else if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
	
		int intrinsicWidth = drawable.getIntrinsicWidth();
		int intrinsicHeight = drawable.getIntrinsicHeight();
	
		if (!(intrinsicWidth > 0 && intrinsicHeight > 0)) {
			return null;
		}
	
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), 
				drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
	
		Canvas canvas = new Canvas(bitmap);
		// Bounds must match the canvas before draw, or the drawable paints into whatever bounds it
		// already had.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
	
		return bitmap;
	}
	

	public static int getAppIconSize(Resources res) {
		if (sAppIconSize == -1) {
			// getDimension returns pixels as a float, and the cast truncates it, so 72.9 would
			// become 72.
			sAppIconSize = (int) res.getDimension(android.R.dimen.app_icon_size);
		}
		
		return sAppIconSize;
	}
	
	public static Drawable getDefaultAppIcon(Resources res) {
		if (sDefaultAppIcon == null) {
			sDefaultAppIcon = res.getDrawable(android.R.drawable.sym_def_app_icon);
		}
		
		return sDefaultAppIcon;
	}
	
	/**
	 * An OutOfMemoryError from loading or scaling the icon is caught, and the cached default icon
	 * is returned instead.
	 */
	public static Drawable loadAppIcon(Resources res, PackageManager pm, ApplicationInfo appInfo) {
		try {
			return resizeAppIcon(res, appInfo.loadIcon(pm));
		} catch (OutOfMemoryError e) {
			return getDefaultAppIcon(res);
		}
	}
	
	/**
	 * An icon that cannot be rendered to a bitmap comes back unscaled. Any other icon is stretched
	 * to a square of the app icon size without filtering, so a non-square icon loses its aspect
	 * ratio.
	 */
	public static Drawable resizeAppIcon(Resources res, Drawable icon) {
		if (icon == null) {
			return getDefaultAppIcon(res);
		}
		
		Bitmap bitmap = drawableToBitmap(icon);
		if (bitmap == null) return icon;
		int size = getAppIconSize(res);
		bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
		return new BitmapDrawable(res, bitmap);
	}
	
	
	/**
	 * Draws the source through a colour matrix with saturation 0 into a new bitmap of the same
	 * size and config, leaving the source unchanged.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {      
		int width, height;
		height = bmpOriginal.getHeight();
		width = bmpOriginal.getWidth();    

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, bmpOriginal.getConfig());
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(f);
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}
	
	public static Drawable toGrayscale(Resources res, Bitmap bitmap) {      
		return new BitmapDrawable(res, toGrayscale(bitmap));
	}
	
	/**
	 * If the drawable cannot be converted, the result is a BitmapDrawable wrapping a null bitmap
	 * rather than null itself.
	 */
	public static Drawable toGrayscale(Resources res, Drawable drawable) {      
		Bitmap bitmap = drawableToBitmap(drawable);
		return new BitmapDrawable(res, bitmap == null ? null : toGrayscale(bitmap));
	}
}
