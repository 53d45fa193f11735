/*
 * Turns app icons and other drawables into bitmaps, scales them to the platform icon size, and
 * makes gray copies. loadAppIcon loads an app's icon and passes it to resizeAppIcon. resizeAppIcon
 * rasterizes the icon through drawableToBitmap and returns a square BitmapDrawable. The platform
 * default icon is used when the icon is null, and also when loading or scaling runs out of memory.
 * The icon size and the default icon are read from resources on first use and kept in static
 * fields after that.
 */
package com.valdaza.apps.ui.helper;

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
	 * -1 means "not read yet"; after the first call to getAppIconSize, the value from the first
	 * Resources passed in is reused for the rest of the process.
	 */
	private static int sAppIconSize = -1;
	private static Drawable sDefaultAppIcon;
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
		
		if (drawable == null) {
			return null;
		}
    
		if (drawable instanceof BitmapDrawable) {
			// The drawable's own bitmap is returned without a copy, so callers get the same bitmap
			// the drawable holds.
			return ((BitmapDrawable)drawable).getBitmap();
		}

		int intrinsicHeight = drawable.getIntrinsicHeight();
		int intrinsicWidth = drawable.getIntrinsicWidth();
    
		// A drawable with no intrinsic size (reporting 0 or -1) cannot be rasterized;
		// resizeAppIcon reads the null result as "keep the original drawable".
		if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
			return null;
		}

		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable
				.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmap);
		
		// The bounds match the bitmap exactly, so the drawable fills the whole canvas.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
    
		return bitmap;
	}
  
	public static int getAppIconSize(Resources res) {
		if (sAppIconSize == -1) {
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
	
	public static Drawable loadAppIcon(Resources res, PackageManager pm, ApplicationInfo app) {
		Drawable icon = null;
		try {
			icon = app.loadIcon(pm);
			icon = resizeAppIcon(res, icon);
		} catch (OutOfMemoryError e) {
			icon = getDefaultAppIcon(res);
		}
		
		return icon;
	}
	
	public static Drawable resizeAppIcon(Resources res, Drawable icon) {
		if (icon == null) {
			return getDefaultAppIcon(res);
		}
		
		Bitmap bitmap = drawableToBitmap(icon);
		
		if (bitmap == null) {
			return icon;
		}
    
		int newSize = getAppIconSize(res);
		// Width and height are both set to the icon size, so the aspect ratio is not kept; a 96x48
		// icon with a 72 px size becomes 72x72.
		bitmap = Bitmap.createScaledBitmap(bitmap, newSize, newSize, false);
    
		return new BitmapDrawable(res, bitmap);
	}
	
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		int width = bmpOriginal.getWidth(), height = bmpOriginal.getHeight();
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,
				bmpOriginal.getConfig());
		Canvas c = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		// Saturation 0 maps every pixel to a gray of matching brightness and leaves alpha
		// unchanged.
		cm.setSaturation(0);
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		c.drawBitmap(bmpOriginal, 0, 0, paint);
		
		return bmpGrayscale;
	}
	
	public static Drawable toGrayscale(Resources res, Bitmap bmpOriginal) {
		return new BitmapDrawable(res, toGrayscale(bmpOriginal));
	}
	
	public static Drawable toGrayscale(Resources res, Drawable drawOriginal) {
		Bitmap bitmap = drawableToBitmap(drawOriginal);
		return new BitmapDrawable(res, bitmap == null ? null : toGrayscale(bitmap));
	}

}
