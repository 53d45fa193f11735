package android.app.wallpaper;

/**
 * Host shim, not part of the app: Robolectric's wallpaper shadow names this SDK 36 class, which
 * android-all 15 lacks, so WallpaperManager could not even load without it.
 */
public class WallpaperDescription {
}
