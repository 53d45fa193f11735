/*
 * Builds the icons a file browser shows. It maps file types and known directories to bundled
 * drawables, decodes images downsampled toward 64 pixels, and pulls icons from APK files and zip
 * archives. Badged icons are made by scaling a base icon to 72x72 and drawing a 40x40 overlay at
 * its top-left corner through drawBitmapOnBitmap. getThumbnail(File) wraps the file in a FileInfo
 * and hands it to getThumbnail(FileInfo), which picks a folder icon by directory type or defers to
 * getIconFromFileType. All members are static and share only the two constant tables; many methods
 * log a failure, including OutOfMemoryError, and return null, so callers need a fallback.
 */
package com.valdaza.file.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.valdaza.file.manager.filelist.FileInfo;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ThumbnailUtil {

    private static final String TAG = "ThumbnailUtil";

    /**
     * Candidate icon names, tested with contains() against the last segment of an archive entry,
     * so "ic_launcher_" matches any file name that holds that text. A plain "icon.png" is handled
     * separately by getApkIconFromZip.
     */
    private static final String[] COMMON_APPICON_NAMES = new String[] {
            "ic_launcher.png", "app_icon.png", "appicon.png",
            "launcher_icon.png", "launchericon.png", "default_icon.png",
            "main_icon.png", "bt_share.png", "ic_logo.png",
            "ic_main.png", "ic_launcher_"
    };

    /**
     * Rows of {folder name, package name}. A folder name may appear in several rows;
     * getSpecialIcon tries them in order and moves on when a package is not installed.
     */
    private static final String[][] APP_FOLDERS = {
            {"romtoolbox", "com.valdaza.liberty.toolboxprp"},
            {"romtoolbox", "com.valdaza.liberty.toolbox"},
            {"clockworkmod", "com.koushikdutta.rommanager"},
            {"TitaniumBackup", "com.keramidas.TitaniumBackup"},
            {"TunnyBrowser", "mobi.mgeek.TunnyBrowser"},
            {"SpeedSoftware", "com.speedsoftware.rootexplorer"},
            {"App_Manager", "com.valdaza.liberty.toolboxprp"},
            {"App_Manager", "com.valdaza.liberty.toolbox"},
            {"gospel-library", "org.lds.ldssa"}
    };

    /**
     * Decodes the file twice: once for bounds only, then for pixels, using the larger of the two
     * ceil(side / 64) values as the sample size. For a 1000x600 image, width gives ceil(15.6) = 16
     * and height gives ceil(9.4) = 10, so inSampleSize is 16. The decoder may round that down to a
     * power of two, so the result can be somewhat larger than 64 pixels.
     */
    public static Drawable decodeToDrawable(String filePath) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            int height = (int) Math.ceil(options.outHeight / 64f);
            int width = (int) Math.ceil(options.outWidth / 64f);
            // When both ratios are 1 (image at most 64 on each side), inSampleSize keeps its
            // default and the image decodes at full size.
            if (height > 1 || width > 1) {
                if (height > width) {
                    options.inSampleSize = height;
                } else {
                    options.inSampleSize = width;
                }
            }
            options.inJustDecodeBounds = false;
            Bitmap b = BitmapFactory.decodeFile(filePath, options);
            return new BitmapDrawable(b);
        } catch (OutOfMemoryError err) {
            Log.e(TAG, "OutOfMemoryError while loading image: '" + filePath + "'");
        } catch (Exception e) {
            Log.e(TAG, "Failed loading image: '" + filePath + "'");
        }
        return null;
    }

    /**
     * Badges a folder icon with an installed app's icon: the app icon is scaled to 40x40, the
     * background to 72x72, and the first is drawn over the second. An unknown package returns null
     * without logging. A drawable that is not a BitmapDrawable throws ClassCastException, which
     * the general catch logs before returning null.
     */
    public static Drawable drawAppIconOnDrawable(PackageManager pm, Drawable background, String pkgName) {
        try {
            Drawable appIcon = pm.getApplicationIcon(pkgName);
            Bitmap smallAppIcon = ((BitmapDrawable) appIcon).getBitmap();
            smallAppIcon = Bitmap.createScaledBitmap(smallAppIcon, 40, 40, true);
            Bitmap imgBmp = ((BitmapDrawable) background).getBitmap();
            imgBmp = Bitmap.createScaledBitmap(imgBmp, 72, 72, true);
            imgBmp = drawBitmapOnBitmap(imgBmp, smallAppIcon);
            return new BitmapDrawable(imgBmp);
        } catch (PackageManager.NameNotFoundException e) {
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Error getting thumbnail for " + pkgName, e);
        } catch (Exception e) {
            Log.e(TAG, "Error getting thumbnail for " + pkgName, e);
        }
        return null;
    }

    /**
     * The canvas takes the base bitmap's size, cut by a quarter when taller than 73. Both bitmaps
     * are drawn unscaled at the origin, so the cut crops the right and bottom edges rather than
     * shrinking the image. A 100x100 base gives a 75x75 result. The 72x72 bases passed by this
     * class are never cut.
     */
    public static Bitmap drawBitmapOnBitmap(Bitmap bitmap, Bitmap onTopBitmap) {

        int height = bitmap.getHeight();
        int width = bitmap.getWidth();

        if (height > 73) {
            // Compound assignment narrows the double back to int, truncating: 97 - 24.25 = 72.75
            // becomes 72.
            height -= height * .25;
            width -= width * .25;
        }

        Bitmap newBmp = Bitmap.createBitmap(width, height, bitmap.getConfig());
        Canvas canvas = new Canvas(newBmp);
        canvas.drawBitmap(bitmap, 0f, 0f, null);
        canvas.drawBitmap(onTopBitmap, 0f, 0f, null);
        return newBmp;
    }

    /**
     * Decodes a drawable resource at full size (sample size 1) and draws it over the given
     * bitmap's top-left corner, with the same crop rule as drawBitmapOnBitmap. The 12 KB array is
     * scratch storage for the decoder.
     */
    public static Bitmap drawResourceOnBitmap(Resources res, Bitmap bitmap, int resId) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inPurgeable = true;
        opts.inDither = false;
        opts.inInputShareable = true;
        opts.inTempStorage = new byte[12 * 1024];
        Bitmap resBitmap = BitmapFactory.decodeResource(res, resId, opts);
        return drawBitmapOnBitmap(bitmap, resBitmap);
    }

    /**
     * Reads the given entry as a nested archive and scans it. An entry whose name matches a common
     * icon name and decodes is returned at once. A plain "icon.png" is kept while the scan goes on,
     * so a later match replaces it. Returns null if nothing matches or reading fails.
     */
    public static Bitmap getApkIconFromZip(ZipFile zipFile, ZipEntry zipEntry) {

        Bitmap apkIcon = null;
        String[] fileName;
        ZipInputStream s = null;
        try {
            // The entry's own bytes are read as a zip stream, so the entry must itself be an
            // archive, such as an APK stored inside a zip.
            s = new ZipInputStream(zipFile.getInputStream(zipEntry));

			/*
             * look for an app icon
			 */
            while ((zipEntry = s.getNextEntry()) != null) {
                if (zipEntry != null && !zipEntry.isDirectory()) {
                    fileName = zipEntry.getName().split("/");
                    // Only entries exactly three segments deep count;
                    // "res/drawable/ic_launcher.png" splits into {"res", "drawable",
                    // "ic_launcher.png"} and passes.
                    if (fileName.length == 3) {
                        for (String iconName : COMMON_APPICON_NAMES) {
                            if (fileName[2].contains(iconName)) {
                                // ZipInputStream yields only the current entry's bytes, so
                                // decodeStream reads just this file.
                                Bitmap match = BitmapFactory.decodeStream(s);
                                if (match != null) {
                                    return match;
                                }
                            }
                        }
                        if (fileName[2].equals("icon.png")) {
                            apkIcon = BitmapFactory.decodeStream(s);
                        }
                    }
                }
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, "Extracting file: zipEntry is null", npe);
            npe.printStackTrace();
        } catch (FileNotFoundException fnf) {
            Log.e(TAG, "Extracting file: Error opening zip file - FileNotFoundException: ", fnf);
            fnf.printStackTrace();
        } catch (IOException ioe) {
            Log.e(TAG, "Extracting file: Error opening zip file - IOException: ", ioe);
            ioe.printStackTrace();
        } finally {
            // Runs on the early return from inside the loop as well, so the nested stream is
            // closed on every path.
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        return apkIcon;
    }

    /**
     * Reads package metadata from an APK file that need not be installed. Pointing sourceDir and
     * publicSourceDir at the archive lets loadIcon find the icon inside that file. Returns null
     * when the file cannot be parsed as a package or when loading runs out of memory.
     */
    public static Drawable getAppIcon(PackageManager pm, String apk) {
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apk, 0);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appInfo.sourceDir = apk;
                appInfo.publicSourceDir = apk;
            }
            try {
                return appInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OutOfMemoryError while loading icon: '" + apk + "'");
            }
        }
        return null;
    }

    public static Drawable getAppIconFromDexFile(PackageManager pm, FileInfo file) {
        try {

            String filePath = file.getFilename();
            String pkgPath = "/" + filePath.replace("@classes.dex", "").replaceAll("@", "/");
            File pkgFile = new File(pkgPath);
            // The file's own icon is badged only when the derived APK exists and yields an icon;
            // otherwise null is returned.
            if (pkgFile.exists()) {
                Drawable pkgIconDrawable = getAppIcon(pm, pkgPath);
                if (pkgIconDrawable != null) {
                    Bitmap pkgIconBmp = ((BitmapDrawable) pkgIconDrawable)
                            .getBitmap();
                    pkgIconBmp = Bitmap.createScaledBitmap(pkgIconBmp, 40, 40,
                            true);
                    // Same 40-on-72 composition as drawAppIconOnDrawable, but the overlay comes
                    // from the archive rather than an installed package.
                    Bitmap imgBmp = ((BitmapDrawable) file.getFileIcon()).getBitmap();
                    imgBmp = Bitmap.createScaledBitmap(imgBmp, 72, 72, true);
                    imgBmp = drawBitmapOnBitmap(imgBmp,
                            pkgIconBmp);
                    return new BitmapDrawable(imgBmp);
                }
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Error getting thumbnail for " + file.getPath());
        } catch (ClassCastException e) {
            Log.e(TAG, "Error getting thumbnail for " + file.getPath(), e);
        }
        return null;
    }

    /**
     * Streams the archive from the start and decodes the first entry whose name equals entryPath
     * exactly, then stops reading. Returns null when no entry matches, the entry is not a
     * decodable image, or reading fails.
     */
    public static final Bitmap getBitmapFromZip(String filePath, String entryPath) {

        Bitmap bitmap = null;
        ZipInputStream zipInputStream = null;
        try {
            FileInputStream fis = new FileInputStream(filePath);
            zipInputStream = new ZipInputStream(fis);
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                if (zipEntry.getName().equals(entryPath)) {
                    bitmap = BitmapFactory.decodeStream(zipInputStream);
                    break;
                }
            }
            zipInputStream.close();
        } catch (OutOfMemoryError ome) {
            Log.e(TAG, "Error getting bitmap from zipEntry", ome);
        } catch (FileNotFoundException fnf) {
            Log.e(TAG, "Error getting bitmap from zipEntry", fnf);
        } catch (IOException e) {
            Log.e(TAG, "Error getting bitmap from zipEntry", e);
        } finally {
            // When opening the file fails, zipInputStream is still null; the NullPointerException
            // catch absorbs the close on that path.
            try {
                zipInputStream.close();
            } catch (NullPointerException npe) {
            } catch (IOException ioe) {
            }
        }
        return bitmap;
    }

    /**
     * Passing Resources lets the BitmapDrawable set its density from the display; returns null
     * when getBitmapFromZip does.
     */
    public static final Drawable getDrawableFromZip(Resources res, String filePath, String entryPath) {

        Bitmap bm = getBitmapFromZip(filePath, entryPath);
        if (bm != null) {
            return new BitmapDrawable(res, bm);
        }
        return null;
    }

    public static Drawable getIconFromExtension(Resources res, String extension) {

        return getIconFromFileType(res, FileType.getFileType(extension));
    }

    /**
     * Any type without its own case, including enum values added later, falls through to the
     * generic file icon. APK files get the platform-style default app icon.
     */
    public static Drawable getIconFromFileType(Resources res, FileType.FileTypes type) {

        int iconId = 0;

        switch (type) {
            case TEXT:
                iconId = R.drawable.fb_txt;
                break;
            case IMAGE:
                iconId = R.drawable.fb_image;
                break;
            case VIDEO:
                iconId = R.drawable.fb_video;
                break;
            case AUDIO:
                iconId = R.drawable.fb_audio;
                break;
            case ZIP:
                iconId = R.drawable.fb_zip;
                break;
            case FONT:
                iconId = R.drawable.fb_font;
                break;
            case WEB:
                iconId = R.drawable.fb_web;
                break;
            case WORD_DOC:
                iconId = R.drawable.fb_docx;
                break;
            case SPREADSHEET:
                iconId = R.drawable.fb_xls;
                break;
            case SYSTEM:
                iconId = R.drawable.fb_system;
                break;
            case TAR:
                iconId = R.drawable.fb_tar;
                break;
            case SCRIPT:
                iconId = R.drawable.fb_script;
                break;
            case DATABASE:
                iconId = R.drawable.fb_database;
                break;
            case PDF:
                iconId = R.drawable.fb_pdf;
                break;
            case APK:
                iconId = R.drawable.sym_def_app_icon;
                break;
            case JAR:
                iconId = R.drawable.fb_jar;
                break;
            case RAR:
                iconId = R.drawable.fb_rar;
                break;
            default:
                iconId = R.drawable.fb_file;
                break;
        }
        return res.getDrawable(iconId);
    }

    /**
     * Works in two stages. Folders named in APP_FOLDERS are badged with the matching app's icon.
     * Otherwise a few fixed system paths get a script badge or an app badge. Returns null for
     * every other file or folder, so callers must fall back to getThumbnail.
     */
    public static Drawable getSpecialIcon(Context context, PackageManager pm, FileInfo file) {
        Drawable icon = null;

        if (file.isDirectory()) {
            // Folders match by name alone, at any path. The first matching row that yields an
            // icon returns; when its package is missing, a later row with the same name is tried.
            for (String[] folder : APP_FOLDERS) {
                if (file.getFilename().equals(folder[0])) {
                    icon = drawAppIconOnDrawable(pm, file.getFileIcon(), folder[1]);
                    if (icon != null) {
                        return icon;
                    }
                }
            }
        }

        Drawable overlay = null;

        if (file.isDirectory()) {
            String path = file.getPath();

            // Paths are compared with equals(), so they must match exactly; a trailing slash or a
            // different mount path gets no badge.
            if (path.equals("/system/bin") || path.equals("/system/xbin")
                    || path.equals("/data/bin") || path.equals("/data/local/bin")) {

                overlay = context.getResources().getDrawable(R.drawable.fb_script);
            } else if (path.equals("/system/app") || path.equals("/data/app")
                    || path.equals("/data/app-private")) {

                overlay = context.getResources().getDrawable(R.drawable.sym_def_app_icon);
            }
        }

        // Builds the 72x72 base with a 40x40 overlay in the same way as the other badge methods;
        // on OutOfMemoryError icon stays null.
        if (overlay != null) {
            try {
                Bitmap overlayBmp = ((BitmapDrawable) overlay).getBitmap();
                overlayBmp = Bitmap.createScaledBitmap(overlayBmp, 40, 40, true);
                Bitmap imgBmp = ((BitmapDrawable) file.getFileIcon()).getBitmap();
                imgBmp = Bitmap.createScaledBitmap(imgBmp, 72, 72, true);
                imgBmp = drawBitmapOnBitmap(imgBmp, overlayBmp);
                icon = new BitmapDrawable(imgBmp);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "Failed getting icon", e);
            }
        }


        return icon;
    }

    /**
     * Directories get an icon chosen from the type FileType reports for their path, with a plain
     * folder as the default. Files skip the switch and take their icon from their stored file type
     * through getIconFromFileType.
     */
    public static Drawable getThumbnail(Context context, FileInfo file) {

        FileType.Directories dir;
        int iconId = 0;
        Resources res = context.getResources();

        if (file.isDirectory()) {
            dir = FileType.getDirectoryType(file.getPath());
            switch (dir) {
                case PICTURE_DIR:
                    iconId = R.drawable.fb_pic_folder;
                    break;
                case DOWNLOAD_DIR:
                    iconId = R.drawable.fb_download_folder;
                    break;
                case MUSIC_DIR:
                    iconId = R.drawable.fb_audio_folder;
                    break;
                case VIDEO_DIR:
                    iconId = R.drawable.fb_video_folder;
                    break;
                case EXTERNAL_STORAGE_DIR:
                    iconId = R.drawable.fb_sdcard;
                    break;
                case SYSTEM_DIR:
                    iconId = R.drawable.fb_system_folder;
                    break;
                case DOCUMENTS_DIR:
                    iconId = R.drawable.fb_doc_folder;
                    break;
                case FONT_DIR:
                    iconId = R.drawable.fb_font_folder;
                    break;
                default:
                    iconId = R.drawable.fb_folder;
                    break;
            }
        } else {
            return getIconFromFileType(res, file.getFileType());
        }
        return res.getDrawable(iconId);
    }

    /**
     * Builds a short-lived FileInfo from the File, taking the extension from the name, so one icon
     * choice serves both overloads. The directory flag comes from the file system at call time.
     */
    public static Drawable getThumbnail(Context context, File file) {
        String extension = FileUtils.getExtension(file.getName());
        FileInfo item = new FileInfo();
        item.setFilename(file.getName());
        item.setPath(file.getAbsolutePath());
        item.setExtension(extension);
        item.setFileType(FileType.getFileType(extension));
        item.setDirectory(file.isDirectory());
        return getThumbnail(context, item);
    }

    /**
     * Asks the platform for a MICRO_KIND frame of the video at path. Below Froyo it returns null
     * without trying.
     */
    public static Drawable getVidioThumbnail(String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            Bitmap bm = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
            return new BitmapDrawable(bm);
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG, a lossless format, so the quality value of 100 has no effect on
     * the output. Returns false when opening or writing throws; a failure while closing is ignored
     * and does not change the result.
     */
    public static final boolean saveBitmapToFile(Bitmap bm, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }
}
