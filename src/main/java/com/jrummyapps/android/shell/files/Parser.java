package com.jrummyapps.android.shell.files;

import com.jrummyapps.android.io.permissions.FilePermission;
import com.jrummyapps.android.shell.tools.Box;
import com.jrummyapps.android.shell.tools.BusyBox;
import com.jrummyapps.android.shell.tools.ToyBox;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Parses one line of ls -l output into a FileInfo; column positions differ for BusyBox, ToyBox and
 * any other box. Each getter relies on state set by earlier ones, so use parse() rather than
 * calling them on their own.
 */
final class Parser {

  /**
   * Read once when the class loads; BusyBox dates that show a time instead of a year are given
   * this year.
   */
  private static final int THIS_YEAR = Calendar.getInstance().get(Calendar.YEAR);

  private static final SimpleDateFormat BUSYBOX_DATEFORMAT1 = new SimpleDateFormat("MMM d HH:mm", Locale.ENGLISH);
  private static final SimpleDateFormat BUSYBOX_DATEFORMAT2 = new SimpleDateFormat("MMM d yyyy", Locale.ENGLISH);
  private static final SimpleDateFormat TOOLBOX_DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

  private final String path;
  private final boolean flagI;
  private final boolean flagD;
  private final Box box;

  private char fileType;
  /**
   * The filename of the file
   */
  private String filename;
  /**
   * Whether the file is a directory
   */
  private boolean isDir;
  /**
   * The absolute path of the symbolic link. {@code null} if this file is not a symbolic link.
   */
  private String symlink;
  /**
   * Line output from ls command
   */
  private String line;
  private String[] fields;

  protected Parser(String path, String line, boolean flagI, boolean flagD, Box box) {
    this.path = path;
    this.line = line;
    this.flagI = flagI;
    this.flagD = flagD;
    this.box = box;
  }

  private String getFilename() {
    // index of the last field before the filename, which depends on the ls implementation
    int index = box instanceof BusyBox ? fileType == 'c' ? 8 : 7
        : box instanceof ToyBox ? fileType == 'c' ? 7 : 6
        : fileType == 'c' ? 6
        : isDir || fileType == 'l' || fileType == 's' || fields.length == 5 ? 4 : 5;

    // The filename is everything after the field before it plus one space, found by walking the
    // fields from the start, so names containing spaces survive; e.g. a line ending "12:00 my file"
    // with fields[index] "12:00" gives "my file".
    int position = 0;
    for (int i = 0; i <= index; i++) {
      position = line.indexOf(fields[i], position) + fields[i].length();
    }
    position += 1;
    return line.substring(position);
  }

  /**
   * Must run first: it is what fills fields. With -i it drops the leading inode column so later
   * indices match the plain layout; if that token is not a number, the line is left as is and -1 is
   * returned.
   */
  private long getInode() {
    if (flagI) {
      String[] parts = line.trim().split("\\s+");
      long inode;
      try {
        inode = Long.parseLong(parts[0]);
        line = line.substring(line.indexOf(parts[1]), line.length());
      } catch (NumberFormatException ignored) {
        inode = -1;
      }
      fields = line.split("\\s+");
      return inode;
    }
    fields = line.split("\\s+");
    return -1;
  }

  private long getLastModified()
      throws ParseException {
    // A char device's size column is "major, minor", which splits into two fields and shifts every
    // later column by one.
    int index = fileType == 'c' ? 1 : 0;
    if (box instanceof BusyBox) {
      String text = fields[5 + index] + " " + fields[6 + index] + " " + fields[7 + index];
      if (text.contains(":")) {
        // a time instead of a year means the current year
        Date date = BUSYBOX_DATEFORMAT1.parse(text);
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.YEAR, THIS_YEAR);
        return c.getTime().getTime();
      }
      // A dated entry such as "Jan 5 2015" parses to midnight of that day in the default time
      // zone.
      return BUSYBOX_DATEFORMAT2.parse(text).getTime();
    } else if (box instanceof ToyBox) {
      Date date = TOOLBOX_DATEFORMAT.parse(fields[5 + index] + " " + fields[6 + index]);
      Calendar c = new GregorianCalendar();
      c.setTime(date);
      return c.getTime().getTime();
    } else {
      // In this layout directories, symlinks and sockets have no size column, so the date and time
      // sit one field earlier.
      boolean noSize = isDir || fileType == 'l' || fileType == 's';
      Date date = TOOLBOX_DATEFORMAT.parse(fields[(noSize ? 3 : 4) + index] + " " + fields[(noSize ? 4 : 5) + index]);
      Calendar c = new GregorianCalendar();
      c.setTime(date);
      return c.getTime().getTime();
    }
  }

  private String getPath() {
    if (flagD) {
      return path;
    }
    // With -d the listed path is the entry itself, so the filename is not appended.
    return path.endsWith(File.separator) ? path + filename : path + File.separator + filename;
  }

  private long getSize() {
    long size = 0;
    // These entries have no size column, so their size is 0; an unparseable size also gives 0.
    if (fileType == 'c' || isDir || fileType == 'l' || fileType == 's' || fields.length == 5) {
      return size;
    }
    try {
      int index = box instanceof BusyBox || box instanceof ToyBox ? 4 : 3;
      size = Long.parseLong(fields[index]);
    } catch (NumberFormatException ignored) {
    }
    return size;
  }

  /**
   * Must run before getFilename: it cuts " -> target" off line so the filename excludes the
   * target. A relative target is resolved against path (its parent with -d).
   */
  private String getSymlink() {
    if (fileType == 'l') {
      int index = line.lastIndexOf(" -> ");
      if (index != -1) {
        String val = line.substring(index + 4);
        if (!val.startsWith(File.separator)) {
          val = (flagD ? new File(path).getParent() : path) + File.separator + val;
        }
        line = line.substring(0, index);
        return val;
      }
    }
    return null;
  }

  private boolean isDirectory() {
    if (fileType == 'd')
      return true;

    if (fileType == 'l') {
      File file = new File(symlink);
      if (file.isDirectory())
        return true;

      File parent = file.getParentFile();
      if (parent == null)
        return false;

      // A readable parent means File.isDirectory() was reliable, so the target is not a directory;
      // otherwise fall back to FilePermission.
      if (parent.canRead())
        return false;

      try {
        return FilePermission.from(symlink).fileType == 'd';
      } catch (Exception ignored) {
        return false;
      }
    }
    return false;
  }

  /**
   * Order matters: getInode fills fields, getSymlink trims line, and isDir is set before
   * getFilename, getSize and getLastModified use it.
   */
  protected FileInfo parse()
      throws Exception {
    long inode = getInode();

    String permissions = fields[0];
    fileType = permissions.charAt(0);

    symlink = getSymlink();
    boolean isSymlink = fileType == 'l';

    isDir = isDirectory();

    filename = getFilename();

    String path = getPath();
    // BusyBox and ToyBox output one more column before the owner, so the owner is at 2 instead of
    // 1.
    int ownerIndex = 1 + ((box instanceof BusyBox || box instanceof ToyBox) ? 1 : 0);
    String owner = fields[ownerIndex];
    String group = fields[1 + ownerIndex];
    long size = getSize();
    long lastModified = 0;
    // An unparseable date leaves lastModified at 0.
    try {
      lastModified = getLastModified();
    } catch (ParseException ignored) {
    }

    return new FileInfo(inode,
        fileType,
        symlink,
        isSymlink,
        isDir,
        filename,
        path,
        permissions,
        owner,
        group,
        size,
        lastModified);
  }

}
