/*
 * Lists a tar archive by running busybox tar -tvf, as root when the app cannot read the file, and
 * parses each output line into a FileInfo with a normalized absolute path. listTarball then
 * appends placeholders for directories that the archive only implies, so listDirectory can browse
 * the flat list one parent at a time. setAppView fills in an icon and label for an APK entry,
 * either from the file on disk or from a web lookup.
 */
package com.valdaza.apps.rom.installer.nandroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.file.FileInfo;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.ui.helper.ImageHelper;
import com.valdaza.apps.util.download.NetworkUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/** Read entries of a tarball */
public class TarReader {

	/**
	 * Parses the date and time columns joined by a space; if they do not match, lastModified stays
	 * at -1.
	 */
	private static final SimpleDateFormat TAR_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static interface ListListener {
		public void addedFile(FileInfo entry);
		public void onFinished(List<FileInfo> entries);
	}

	/**
	 * Each embedded quote becomes '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'
	 * and the whole path stays one literal shell argument.
	 */
	private static String shellQuote(String value) {
		return "'" + value.replace("'", "'\\''") + "'";
	}

	/**
	 * Strips one leading dot, drops a trailing separator and ensures a leading one, so
	 * ./system/app/ becomes /system/app and system becomes /system.
	 */
	private static String correctPath(String path) {
		if (path.startsWith(".")) path = path.substring(1);
		if (path.endsWith(File.separator)) path = path.substring(0, path.length() - 1);
		if (!path.startsWith(File.separator)) path = File.separator + path;
		return path;
	}

	/**
	 * Adds a directory entry for each ancestor that has no line of its own, so that browsing can
	 * reach every file. dirs grows as placeholders are added, so each ancestor is added only once;
	 * for a lone /system/app/Foo.apk it adds /system/app and /system and skips the root.
	 * Placeholders have owner --, blank permissions, size 0 and lastModified -1.
	 */
	private static List<FileInfo> getMissingDirectoriesList(List<FileInfo> entries) {
		List<FileInfo> missingDirs = new ArrayList<FileInfo>();
		List<String> dirs = new ArrayList<String>();
		for (FileInfo entry : entries) {
			if (entry.isDirectory) dirs.add(entry.path);
		}
		for (FileInfo entry : entries) {
			String parentPath = entry.getParent();
			while (parentPath != null) {
				if (!dirs.contains(parentPath) && !parentPath.equals("") && !parentPath.equals(File.separator)) {
					FileInfo md = new FileInfo();
					md.path = parentPath;
					md.filename = parentPath.substring(parentPath.lastIndexOf(File.separator) + 1);
					md.fileType = 'd';
					md.file = new File(md.path);
					md.gid = "--";
					md.uid = "--";
					md.isDirectory = true;
					md.isSymlink = false;
					md.lastModified = -1;
					md.permissionLine = "----------";
					md.size = 0;
					missingDirs.add(md);
					dirs.add(parentPath);
				}
				parentPath = new File(parentPath).getParent();
			}
		}
		return missingDirs;
	}

	/**
	 * A null or root directory is compared as the empty string, so a root listing matches entries
	 * whose parent is null or empty.
	 */
	public static List<FileInfo> listDirectory(List<FileInfo> entries, String directory) {
		List<FileInfo> list = new ArrayList<FileInfo>();
		if (directory == null || directory.equals(File.separator)) directory = "";
		for (FileInfo entry : entries) {
			String parent = entry.getParent();
			if (parent == null) parent = "";
			if (TextUtils.equals(parent, directory)) list.add(entry);
		}
		return list;
	}

	/**
	 * Runs with a 240 000 ms timeout and returns an empty list when there is no output.
	 * Placeholder directories are appended after the parsed entries, so the result is not sorted.
	 */
	public static List<FileInfo> listTarball(File tarball) {
		List<FileInfo> content = new ArrayList<FileInfo>();
		String cmd = RootUtils.getBusyboxUtil() + " tar -tvf " + shellQuote(tarball.getPath());
		Shell.CommandResult cr;
		if (tarball.canRead()) {
			cr = Root.execute(240 * 1000, new String[] { cmd });
		} else {
			cr = Root.executeAsRoot(240 * 1000, new String[] { cmd });
		}
		if (cr.stdout == null) return content;
		// Splitting on runs of CR and LF drops blank lines, and lines that fail to parse are
		// skipped.
		String[] output = cr.stdout.split("[\r\n]+");
		for (String line : output) {
			FileInfo entry = parseStdoutToFileInfo(line);
			if (entry != null) content.add(entry);
		}
		content.addAll(getMissingDirectoriesList(content));
		return content;
	}

	/**
	 * The columns are permissions, uid/gid, size, date, time and then the name, as in -rw-r--r--
	 * 0/0 1234 <date> <time> ./system/app/Foo.apk. Returns null for lines with fewer than six
	 * columns and for names that reduce to nothing or a single dot.
	 */
	private static FileInfo parseStdoutToFileInfo(String stdout) {
		String[] columns = stdout.split("\\s+");
		if (columns.length < 6) {
			return null;
		}
		char fileType = stdout.charAt(0);
		String path = stdout;
		boolean isSymlink = fileType == 'l';
		String symlinkPath = null;
		if (isSymlink) {
			// For a line ending in ./a -> b, the target is b and the name part stops just before
			// the last ' -> '.
			symlinkPath = stdout.substring(stdout.lastIndexOf(" -> ") + 4);
			path = stdout.substring(0, (stdout.length() - symlinkPath.length() - 4));
		}
		// Starting at the first name token keeps the rest of a name that contains spaces.
		path = path.substring(path.lastIndexOf(columns[5]));
		// Get filename
		String filename;
		String name = path.endsWith(File.separator) ? path.substring(0, path.length() - 1) : path;
		int charAt = name.lastIndexOf(File.separator);
		if (charAt != -1) {
			filename = name.substring(charAt + 1);
		} else {
			filename = name;
		}
		// A name such as "./" leaves no name once its trailing separator is cut, and is
		// dropped.
		if (filename.trim().equals("") || filename.equals(".")) {
			return null;
		}
		boolean isDirectory = false;
		if (fileType == 'd' || path.endsWith(File.separator)) {
			isDirectory = true;
		}
		int size = 0;
		if (!isDirectory) {
			try {
				// Directories keep size 0, and so does any size column that is not a whole int.
				size = Integer.parseInt(columns[2]);
			} catch (NumberFormatException e) {
				size = 0;
			}
		}
		long lastModified = -1;
		try {
			String dateTime = columns[3] + " " + columns[4]; 
			Date lastModifiedDate = TAR_DATE_FORMAT.parse(dateTime);
			lastModified = lastModifiedDate.getTime();
		} catch (ParseException e) {
			lastModified = -1;
		}
		String permissionLine = columns[0].substring(1, columns[0].length());
		String uid = null, gid = null;
		// An owner column of 0/0 gives uid 0 and gid 0; any other shape leaves both null.
		String[] ownerColumns = columns[1].split("/");
		if (ownerColumns.length == 2) {
			uid = ownerColumns[0];
			gid = ownerColumns[1];
		}
		path = correctPath(path);
		FileInfo md = new FileInfo();
		md.path = path;
		md.filename = filename;
		md.file = new File(path);
		md.fileType = fileType;
		md.gid = gid;
		md.uid = uid;
		md.isDirectory = isDirectory;
		md.isSymlink = isSymlink;
		md.symlinkPath = symlinkPath;
		md.lastModified = lastModified;
		md.permissionLine = permissionLine;
		md.size = size;
		return md;
	}

	/**
	 * Returns false and leaves the views untouched when no package name can be found. Returns true
	 * when the views were set right away or a background lookup was started. The file is tried at
	 * the entry path, then under /data, then under /system.
	 */
	public static boolean setAppView(final Context context, final FileInfo info, final ImageView imageView, final TextView textView) {
		String packageName = null;
		File file = null;
		if (info.getFile().exists()) file = info.getFile();
		else if (new File("/data" + info.path).exists()) file = new File("/data" + info.path);
		else if (new File("/system" + info.path).exists()) file = new File("/system" + info.path);
		if (file != null  && file.exists() && file.canRead()) {
			try {
				PackageManager pm = context.getPackageManager();
				// Parse failures are swallowed. A package name read before a later failure skips
				// the file-name guess but still drives the web lookup below.
				PackageInfo pi = pm.getPackageArchiveInfo(file.getPath(), 0);
				packageName = pi.packageName;
				// getPackageArchiveInfo leaves these paths unset, and loadIcon and loadLabel read
				// resources through them.
				pi.applicationInfo.sourceDir = file.getPath();
				pi.applicationInfo.publicSourceDir = file.getPath();
				Drawable draw = ImageHelper.resizeAppIcon(context.getResources(), pi.applicationInfo.loadIcon(pm));
				String label = pi.applicationInfo.loadLabel(pm).toString();
				imageView.setImageDrawable(draw);
				textView.setText(label);
				return true;
			} catch (Exception e) {}
		}
		if (packageName == null) {
			// Guesses the package from the file name, so com.example.app-1.apk gives
			// com.example.app.
			for (String ext : new String[] { "-1.apk", "_1.apk", "-2.apk", "_2.apk" }) {
				if (info.filename.endsWith(ext)) {
					packageName = info.filename.replace(ext, "");
					break;
				}
			}
			if (packageName == null && info.path.startsWith("/mnt/asec/") && info.filename.equals("pkg.apk")) {
				String parent = info.getParent();
				if (parent != null) {
					// For /mnt/asec/com.example.app-1/pkg.apk, the parent's last segment minus its
					// final two characters gives com.example.app.
					packageName = parent.substring(parent.lastIndexOf(File.separator) + 1, parent.length() - 2);
				}
			}
		}
		if (packageName != null) {
			final String url = "http://dev.appaware.com/1/app/show.json?p=" + packageName + "&client_token=YOUR_CLIENT_TOKEN";
			// The Handler binds to the calling thread's Looper, so this method must be called on a
			// thread that has one, and the posted runnables update the views on that thread.
			final Handler handler = new Handler();
			new Thread() {
				@Override
				public void run() {
					try {
						// Any failure while fetching or while reading the icon_full and name
						// fields falls back to the default app icon and the entry's file name.
						JSONObject json = new JSONObject(NetworkUtil.readFromUrl(url));
						final String iconUrl = json.getString("icon_full");
						final String label = json.getString("name");
						handler.post(new Runnable() {
							@Override
							public void run() {
								Picasso.with(context)
									.load(iconUrl)
									.into(imageView);
								textView.setText(label);
							}
						});
					} catch (Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								imageView.setImageResource(android.R.drawable.sym_def_app_icon);
								textView.setText(info.filename);
							}
						});
					}
				}
			}.start();
			return true;
		}
		return false;
	}
}
