/*
 * Describes one file system entry by parsing a single line of `ls -l` output, in either the
 * toolbox short layout or the busybox long layout. Values the file system API can read directly,
 * such as the modification time and size, are preferred to the parsed text where the code allows
 * it. The permission string and owner ids feed the canRead/canWrite/canExecute checks: an
 * ownership flag (owner, group or other) is worked out and then passed to
 * Permission.PermissionInfo. Listing, the "name" forms of the ids and the parent entry all start
 * new LS commands, so they run shell processes. Instances are Parcelable, and writeToParcel and
 * CREATOR must keep the same field order.
 */
package com.valdaza.apps.root.file;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.valdaza.apps.root.Permission;
import com.valdaza.apps.root.exceptions.InvalidPermissionException;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.apps.util.file.FileUtil;
import com.valdaza.apps.util.file.MD5Checksum;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FileInfo implements Parcelable {
	
	public static final String ASC = "asc";
	public static final String DESC = "desc";
	
	public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
		@Override
		public FileInfo createFromParcel(Parcel source) {
			// Reads fields in exactly the order writeToParcel writes them; the File is rebuilt
			// from the path rather than parceled.
			FileInfo i = new FileInfo();
			i.path = source.readString();
			i.filename = source.readString();
			i.isDirectory = source.readInt() == 1;
			i.isSymlink = source.readInt() == 1;
			// fileType travels as a one-character string, so charAt(0) recovers the char.
			i.fileType = source.readString().charAt(0);
			i.permissionLine = source.readString();
			i.uid = source.readString();
			i.gid = source.readString();
			i.symlinkPath = source.readString();
			i.lastModified = source.readLong();
			i.size = source.readLong();
			i.file = new File(i.path);
			i.fileCount = source.readInt();
			i.isSelected = source.readInt() == 1;
			return i;
		}

		@Override
		public FileInfo[] newArray(int size) {
			return new FileInfo[size];
		}
	};
	
	public String path, filename;
	public boolean isDirectory, isSymlink, isSelected;
	public char fileType;
	public String gid, permissionLine, symlinkPath, uid;
	// last modified time of the file in milliseconds since January 1, 1970
	public long lastModified, size;
	public File file;
	public int fileCount = 0;
	
	public FileInfo() {
		
	}
	
	public FileInfo(File folder, String filename) {
		this(new File(folder, filename).getAbsolutePath());
	}
	
	/**
	 * Gets a FileInfo for this file.
	 * @param path The path to get a FileInfo from.
	 * @throws RuntimeException If no file info could be parsed for the path.
	 */
	public FileInfo(String path) throws RuntimeException {
		// ls -d lists the entry itself rather than its contents, and only the first output line is
		// parsed, with listSingle set to true so the given path is kept as is.
		LS ls = new LS().path(path).listSingle(true);
		Shell.CommandResult cr = ls.execute();
		boolean shortFormat = ls.isShortFormat();
		String stdout = cr.stdout.split("[\r\n]+")[0];
		try {
			parseStdout(path, stdout, shortFormat, true);
		} catch (Exception e) {
			// Any parse error, including a bad line or missing fields, becomes a RuntimeException,
			// so a caller of this constructor never gets a half-filled object.
			throw new RuntimeException("Failed getting any file info for '" + path + "'");
		}
	}
	
	public FileInfo(String folder, String filename) {
		this(new File(folder, filename).getAbsolutePath());
	}
	
	public FileInfo(String path, String stdout, boolean shortFormat, boolean listSingle) 
			throws IllegalArgumentException {
		parseStdout(path, stdout, shortFormat, listSingle);
	}
	
	/**
	 * Gets a list of FileInfo's from the path. It will not recurse through
	 * a directory tree if the path represents a directory.
	 * @param path
	 * @return A list of FileInfo's, empty if nothing could be listed.
	 */
	public static List<FileInfo> listFiles(String path) {
		return new LS().path(path).list();
	}
	
	private static long parseBusyboxDate(String[] split) {
		// Busybox long layout is perms, links, uid, gid, size, month, day, time-or-year, name, so
		// fields 5 to 7 hold the date parts.
		String month = split[5].toLowerCase();
		String day = split[6];
		String date = split[7];
		int monthInt = 0;
		// The month is matched by prefix against FileUtil.SHORT_MONTHS, case-insensitively, and
		// the loop index becomes the Calendar month. "Mar" gives 2.
		for (; monthInt < 12; monthInt++) {
			if (month.startsWith(FileUtil.SHORT_MONTHS[monthInt].toLowerCase()))
				break;
		}
				
		int hourInt = 0;
		int minuteInt = 0;
		int yearInt = 1969;
		// ls shows a year instead of a time for older files. In that case the time of day stays
		// 00:00, and the year stays 1969 if it is not a number.
		if (!date.contains(":")) {
			// this will only contain the year
			try {
				yearInt = Integer.parseInt(date);
			} catch (NumberFormatException e) {}
		} else {
			// default is current year; set time of day
			yearInt = Calendar.getInstance().get(Calendar.YEAR);
			// "14:07" gives hour 14 and minute 7. A bad or short field keeps 0 for what was not
			// read.
			String[] timeStamp = date.split(":");
			try {
				hourInt = Integer.parseInt(timeStamp[0]);
				minuteInt = Integer.parseInt(timeStamp[1]);
			} catch (NumberFormatException e) {
			} catch (IndexOutOfBoundsException e) {
			}
		}
		
		// 31 is the day used when the day field is not a number.
		int dayOfMonth = 31;
		try {
			dayOfMonth = Integer.parseInt(day);
		} catch (NumberFormatException e) {}
		
		Calendar cal = Calendar.getInstance();
		cal.set(yearInt, monthInt, dayOfMonth, hourInt, minuteInt, 0);
		return cal.getTime().getTime();
	}
	
	private void parseStdout(String path, String stdout, boolean shortLs, boolean listSingle) 
			throws IllegalArgumentException {
		String[] split = stdout.split("\\s+");
		this.fileType = stdout.charAt(0);
		
		// detection for symlink and directory
		switch (fileType) {
		case 'd': // directory
			this.isDirectory = true;
			break;
		case 'l': // symlink
			// Symlink lines end with " -> target". The target is taken from the last such arrow,
			// and the line is then cut there so that finding the file name below does not take in
			// the target.
			int l = stdout.lastIndexOf(" -> ");
			if (l != -1) {
				isSymlink = true;
				symlinkPath = stdout.substring(l+4);
				if (!symlinkPath.startsWith(File.separator))
					symlinkPath = (listSingle ? new File(path).getParent() : path) + File.separator + symlinkPath;
				stdout = stdout.substring(0, l);
				
				File symlink = new File(symlinkPath);
				if (symlink.isDirectory())
					this.isDirectory = true;
				else {
					File parent = symlink.getParentFile();
					// When the target's parent cannot be read, File.isDirectory cannot answer, so
					// the target is listed with ls -d, which LS runs as root if needed. The first
					// output character tells whether it is a directory.
					if (parent != null && !parent.canRead()) {
						LS ls = new LS();
						ls.listSingle(true).path(symlinkPath);
						Shell.CommandResult cr = ls.execute();
						if (cr.success() && cr.stdout != null)
							this.isDirectory = cr.stdout.charAt(0) == 'd';
					}
				}
			}
			break;
		}
		
		// Only entries that are not directories, symlinks or sockets, and whose line does not have
		// exactly five fields, are treated as having a size column.
		final boolean hasSize = !isDirectory && !isSymlink && fileType != 's' && split.length != 5;
		
		// splittable[] index for file name
		final int fileNameIndex = shortLs ? (hasSize ? 5 : 4) : 7;
		
		try {
			// Takes all text after the last place the field just before the name appears, plus one
			// space, so names with spaces are kept. For "-rw-r--r-- root root 12 D T my file.txt"
			// in short layout this gives "my file.txt".
			filename = stdout.substring(stdout.lastIndexOf(split[fileNameIndex]) + 
											split[fileNameIndex].length() + 1);
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Bad output: " + stdout);
		}
		
		// With listSingle the path names the entry itself. Otherwise it names the listed
		// directory, and the file name is appended without doubling the separator.
		if (listSingle)
			this.path = path;
		else if (path.endsWith(File.separator))
			this.path = path + filename;
		else
			this.path = path + File.separator + filename;
		this.file = new File(this.path);

		this.permissionLine = split[0];
		// if the file's time can't be read, it is parsed from the ls output below
		lastModified = this.file.lastModified();
		// Toolbox output has no link-count column, so its uid and gid are one field earlier than
		// in busybox output.
		this.uid = split[shortLs ? 1 : 2];
		this.gid = split[shortLs ? 2 : 3];
		
		this.size = 0;
		final int sizeIndex = shortLs ? 3 : 4;
		if (hasSize) {
			try {
				this.size = Long.parseLong(split[sizeIndex]);
			} catch (NumberFormatException e) {
				// If the size field is not a number, the size the file system reports is used.
				this.size = new File(this.path).length();
			}
		}
		
		// File.lastModified gives 0 when the file can't be read or does not exist, and only then
		// is the date parsed from the text.
		if (lastModified == 0) {
			if (shortLs) {
				// toolbox ls -l
				final int dateIndex = hasSize ? 4 : 3;
				final int timeIndex = hasSize ? 5 : 4;
				try {
					lastModified = parseToolboxDate(split[dateIndex], split[timeIndex]);
				} catch (ParseException e) {}
			} else if (split.length >= 9) {
				// busybox ls -l
				lastModified = parseBusyboxDate(split);
			}
		}
	}
	
	private static long parseToolboxDate(String timestamp, String date) throws ParseException {
		// The parameters are passed date then time, and they are joined as "date time" to match
		// yyyy-MM-dd HH:mm.
		final Date formattedDate = LS.TOOLBOX_LS_DATE_FORMAT.parse(timestamp + " " + date);
		final Calendar cal = new GregorianCalendar();
		cal.setTime(formattedDate);
		return cal.getTime().getTime();
	}
	
	public boolean canExecute(int userId) {
		// Each can* method builds a Permission.PermissionInfo from the permission string and asks
		// it with the ownership flag for the given user id or for this app.
		final Permission.PermissionInfo PERMISSION_INFO = new Permission.PermissionInfo(permissionLine);
		final int OWNERSHIP_FLAG = getOwnershipFlag(userId);
		return PERMISSION_INFO.canExecute(OWNERSHIP_FLAG);
	}
	
	/**
	 * Determines if this file can be executed by this application.
	 * @param context The context to access the application's gids and uid.
	 */
	public boolean canExecute(Context context) {
		final Permission.PermissionInfo PERMISSION_INFO = new Permission.PermissionInfo(permissionLine);
		final int OWNERSHIP_FLAG = getApplicationOwnershipFlag(context);
		return PERMISSION_INFO.canExecute(OWNERSHIP_FLAG);
	}
	
	public boolean canRead(int userId) {
		final Permission.PermissionInfo PERMISSION_INFO = new Permission.PermissionInfo(permissionLine);
		final int OWNERSHIP_FLAG = getOwnershipFlag(userId);
		return PERMISSION_INFO.canRead(OWNERSHIP_FLAG);
	}
	
	/**
	 * Determines if this file can be read by this application.
	 * @param context The context to access the application's gids and uid.
	 */
	public boolean canRead(Context context) {
		final Permission.PermissionInfo PERMISSION_INFO = new Permission.PermissionInfo(permissionLine);
		final int OWNERSHIP_FLAG = getApplicationOwnershipFlag(context);
		return PERMISSION_INFO.canRead(OWNERSHIP_FLAG);
	}
	
	public boolean canWrite(int userId) {
		final Permission.PermissionInfo PERMISSION_INFO = new Permission.PermissionInfo(permissionLine);
		final int OWNERSHIP_FLAG = getOwnershipFlag(userId);
		return PERMISSION_INFO.canWrite(OWNERSHIP_FLAG);
	}
	
	/**
	 * Determines if this application can write to the file.
	 * @param context The context to access the application's gids and uid.
	 */
	public boolean canWrite(Context context) {
		final Permission.PermissionInfo PERMISSION_INFO = new Permission.PermissionInfo(permissionLine);
		final int OWNERSHIP_FLAG = getApplicationOwnershipFlag(context);
		return PERMISSION_INFO.canWrite(OWNERSHIP_FLAG);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public String formatDate(SimpleDateFormat formatter) {
		return formatter.format(lastModified);
	}
	
	// ownership flags: 1 = user, 2 = group, 3 = other
	protected int getApplicationOwnershipFlag(Context context) {
		int ownershipFlag = Permission.OTHER;
		// only check group and other bits if uid isn't root
		final int MY_UID = android.os.Process.myUid();
		final int FILE_UID = getUid();
		final int FILE_GID = getGid();
		// The app's uid matching the file uid, or the app being uid 0, gives OWNER at once.
		// Otherwise the app's own uid is compared with the file gid.
		if (MY_UID != FILE_UID && MY_UID != 0) {
			if (MY_UID == FILE_GID)
				ownershipFlag = Permission.GROUP;
			else {
				// check if one of this app's gids matches
				PackageManager pm = context.getPackageManager();
				try {
					int[] gids = pm.getPackageGids(context.getPackageName());
					// A package gid equal to the file uid gives OWNER and stops the loop. A gid
					// equal to the file gid gives GROUP but the loop keeps looking for an owner
					// match.
					for (int i = 0, l = gids.length; i < l; i++)
						if (gids[i] == FILE_UID) {
							ownershipFlag = Permission.OWNER;
							break;
						} else if (gids[i] == FILE_GID)
							ownershipFlag = Permission.GROUP;
				} catch (PackageManager.NameNotFoundException e) {}
			}
		} else
			ownershipFlag = Permission.OWNER;
		return ownershipFlag;
	}
	
	public String getCanonicalPath() throws IOException {
		return file.getCanonicalPath();
	}
	
	/**
	 * @return The file extension of the file, e.g. "png" or "apk".
	 */
	public String getExtension() {
		return FileUtil.getExtension(filename);
	}
	
	public File getFile() {
		if (file == null)
			file = new File(path);
		return file;
	}

	public int getFileCount(int timeout) {
		// A count of 0 means either not yet counted or empty, so empty directories are counted
		// again on each call. Entries that are not directories always return 0 here.
		if (fileCount == 0 && isDirectory) {
			if (file != null && file.canRead()) {
				try {
					// The direct File.listFiles path is tried first. If it throws, for example
					// when it returns null, control falls through to a shell listing with the
					// given timeout.
					fileCount = file.listFiles().length;
					return fileCount;
				} catch (Exception e) {
				}
			}
			FileInfo[] files = listFiles(timeout);
			fileCount = 0;
			if (files != null)
				fileCount = files.length;
		}
		return fileCount;
	}
	
	public int getGid() {
		try {
			// The gid field holds a number or a name, depending on the LS id type, and a name is
			// resolved through Process.getUidForName.
			return Integer.parseInt(gid);
		} catch (NumberFormatException e) {
			return android.os.Process.getUidForName(gid);
		}
	}
	
	public String getGidName() {
		try {
			// parseInt acts only as a test. If gid is already a name it throws and the stored
			// value is returned. If gid is numeric, the entry is listed again without -n to get
			// the name.
			Integer.parseInt(gid);
			LS ls = new LS();
			ls.path(path).setIdType(LS.IdType.Name).listSingle(true);
			FileInfo i = ls.list().get(0);
			return i.gid;
		} catch (Exception e) {
			return gid;
		}
	}

	public String getMd5Sum() throws Exception {
		return MD5Checksum.getMD5Checksum(path);
	}
	
	public String getMimeType() {
		return MimeTypeMap
				.getSingleton()
				.getMimeTypeFromExtension(
						getExtension());
	}
	
	/**
	 * @return Returns the numeric representation of the file's permissions.
	 * @throws InvalidPermissionException If the permissions are invalid.
	 */
	public String getMode() throws InvalidPermissionException {
		return Permission.parsePermissionMode(permissionLine);
	}
	
	protected int getOwnershipFlag(int userId) {
		int ownershipFlag = Permission.OTHER;
		// only check group and other bits if userId isn't root
		if (userId != getUid() && userId != 0) {
			if (userId == getGid())
				ownershipFlag = Permission.GROUP;
		} else
			ownershipFlag = Permission.OWNER;
		return ownershipFlag;
	}
	
	public String getParent() {
		// Works on the path text only, with no disk access. A path with no separator is given the
		// root as its parent.
		int last = path.lastIndexOf(File.separator);
		if (last == -1)
			return File.separator;
		return path.substring(0, last);
	}
	
	public FileInfo getParentFile() {
		// Starts an ls command through the String constructor and throws RuntimeException if the
		// parent cannot be parsed.
		return new FileInfo(getParent());
	}
	
	public String getPath() {
		return path;
	}
	
	public int getUid() {
		try {
			return Integer.parseInt(uid);
		} catch (NumberFormatException e) {
			return android.os.Process.getUidForName(uid);
		}
	}
	
	public String getUidName() {
		try {
			// Same lookup as getGidName, but for the owner field.
			Integer.parseInt(uid);
			LS ls = new LS();
			ls.path(path).setIdType(LS.IdType.Name).listSingle(true);
			FileInfo i = ls.list().get(0);
			return i.uid;
		} catch (Exception e) {
			return uid;
		}
	}
	
	public boolean isFile() {
		return !isDirectory;
	}
	
	public boolean isHidden() {
		return filename.startsWith(".");
	}
	
	public String[] list() {
		FileInfo[] files = listFiles();
		int len = files.length;
		String[] list = new String[len];
		for (int i = 0; i < len; i++)
			list[i] = files[i].filename;
		return list;
	}
	
	public FileInfo[] listFiles() {
		// Lists the contents of this entry's path with the default LS settings, which include
		// hidden files and numeric ids. There is no recursion and no timeout.
		return new LS().path(path).list().toArray(new FileInfo[]{});
	}
	
	public FileInfo[] listFiles(int timeout) {
		return new LS().path(path).setTimeout(timeout).list().toArray(new FileInfo[]{});
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeString(filename);
		dest.writeInt(isDirectory ? 1 : 0);
		dest.writeInt(isSymlink ? 1 : 0);
		// Must stay in the same order as createFromParcel; file is not written because it is
		// rebuilt from path.
		dest.writeString("" + fileType);
		dest.writeString(permissionLine);
		dest.writeString(uid);
		dest.writeString(gid);
		dest.writeString(symlinkPath);
		dest.writeLong(lastModified);
		dest.writeLong(size);
		dest.writeInt(fileCount);
		dest.writeInt(isSelected ? 1 : 0);
	}
	
	public static final class FileNameComparator implements Comparator<FileInfo> {
		
		private String direction;
		private boolean listFoldersFirst = true;
		
		public FileNameComparator() {
			this(ASC);
		}
		
		public FileNameComparator(String direction) {
			this.direction = direction;
		}

		@Override
		public int compare(FileInfo lhs, FileInfo rhs) {
			if (lhs.filename.equals(".."))
				return rhs.filename.equals("..") ? 0 : -1;
			if (rhs.filename.equals(".."))
				return 1;
			
			if (listFoldersFirst) {
				if (rhs.isDirectory && !lhs.isDirectory)
					return 1;
				if (lhs.isDirectory && !rhs.isDirectory)
					return -1;
			}
			
			if (TextUtils.equals(direction, ASC))
				return lhs.filename.compareToIgnoreCase(rhs.filename);
			else
				return rhs.filename.compareToIgnoreCase(lhs.filename);
		}
		
		public FileNameComparator setListFoldersFirst(boolean listFoldersFirst) {
			this.listFoldersFirst = listFoldersFirst;
			return this;
		}
	}
}
