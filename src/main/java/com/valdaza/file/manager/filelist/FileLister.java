/*
 * Builds display lists of FileInfo entries for a folder on disk or for one level inside a ZIP, RAR
 * or TAR archive, and measures sizes through a root shell. Folder listings go through LocalFile.
 * Archive listings count the separators in the requested inner path with getFileDepth to choose
 * which entry names are children of that level, drop repeated children, and format the size, date,
 * type and thumbnail for each entry. The ls-line parsers turn toolbox or busybox long-listing
 * output into the same FileInfo shape. The two setters change mAddParent and mOnlyListDirs, which
 * every later listing call reads.
 */
package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.Formatter;
import android.util.Log;

import com.github.junrar.Archive;
import com.github.junrar.exception.RarException;
import com.github.junrar.rarfile.FileHeader;
import com.valdaza.apps.root.Root;
import com.valdaza.apps.root.RootUtils;
import com.valdaza.apps.root.shell.Shell;
import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.FileUtils;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.android.io.files.LocalFile;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileLister {
    private static final String TAG = "FileLister";

    private static final String BUSYBOX = "busybox";
    private static final String TOOLBOX = "toolbox";

    /**
     * Used to format sizes and to load the back icon and thumbnails.
     */
    private Context mContext;
    /**
     * When true, listings put a ".." entry from getParent first; listFiles skips it for a folder
     * that has no parent.
     */
    private boolean mAddParent;
    /**
     * SimpleDateFormat pattern for every displayed date; a new formatter is built each time it is
     * used.
     */
    private String mDateFormat;
    /**
     * When true, entries that are not directories are left out of every listing.
     */
    private boolean mOnlyListDirs;
    /**
     * Busybox command prefix, resolved once per instance; getTarFiles puts it in front of its tar
     * command.
     */
    private String mBusybox;

    public FileLister(Context context, String dateFormat) {
        mContext = context;
        mDateFormat = dateFormat;
        mAddParent = false;
        mBusybox = RootUtils.getBusyboxUtil(mContext);
    }

    public FileLister(Context context) {
        // hh renders hours 1–12 with an AM/PM marker, so noon prints as 12 PM.
        this(context, "MMM dd, yyyy hh:mm:ss a");
    }
    
    /**
     * Counts separator characters, which the archive listers treat as the depth of a path:
     * "docs/sub/" gives 2, "docs/" gives 1, and "" gives 0.
     */
    public static int getFileDepth(String path) {
        int c = 0;
        for (int i = 0, n = path.length(); i < n; i++) {
            if (path.charAt(i) == File.separatorChar) {
                c++;
            }
        }
        return c;
    }

    // Wraps a path in single quotes so the shell takes it literally.
    private static String quoteForShell(String path) {
        return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
    }

    /**
     * Turns one line of long ls output into a FileInfo, or returns null for lines with fewer than
     * five whitespace tokens or on any exception, which is logged. toolType picks the column
     * layout: toolbox lines have no link-count column, so owner and group sit at tokens 1 and 2;
     * busybox lines have one, so they sit at 2 and 3.
     */
    private FileInfo getFileFromLine(String parent, String line, String toolType) {
        try {
            // Names with spaces span several tokens, so the name is cut later from the raw line,
            // not taken from this array.
            final String[] split = line.split("\\s+");
            if (split.length < 5)
                return null;
            char firstChar = line.charAt(0);
            boolean isLink = firstChar == 'l';
            boolean isDirectory = firstChar == 'd';
            String linkDestination = line;

            if (isLink) {
                // A link's target is everything after the last " -> ", so "... sdcard ->
                // /storage/self" gives "/storage/self". A relative target is resolved against
                // parent, and the target decides whether the entry counts as a directory.
                int linkETIndex = linkDestination.lastIndexOf(" -> ") + 4;
                linkDestination = linkDestination.substring(linkETIndex);
                isDirectory = (new File(linkDestination).isAbsolute() ? new File(linkDestination) : new File(parent, linkDestination)).isDirectory();
                int linkNameLength = linkDestination.length();
                // Removes " -> target" (target length plus 4) so that the name taken later is the
                // link's own name.
                line = line.substring(0, line.length() - linkNameLength - 4);
            } else {
                linkDestination = null;
            }
            // Drops the file-type character and keeps the mode bits, for example "rwxr-xr-x".
            final String permissions = split[0].substring(1, split[0].length());
            String uid;
            String gid;

            if (toolType.equals(TOOLBOX)) {
                uid = split[1];
                gid = split[2];
            } else {
                uid = split[2];
                gid = split[3];
            }


            // sizeIndex first marks the token just before the name. Toolbox "drwx root root
            // 2014-01-01 12:00 name" has the time at 4. A regular file adds a size column, so its
            // time moves to 5. Busybox "-rw 1 root root 12 Jan 1 12:00 name" has the time or year
            // at 7.
            int sizeIndex;

            if (toolType.equals(TOOLBOX)) {
                sizeIndex = 4;
               
                if (isDirectory || isLink || firstChar == 's')
                    sizeIndex = 4;
                else if (split.length != 5) {
                    sizeIndex = 5;
                }
            } else {
                // busybox
                sizeIndex = 7;
            }


            // The name is everything after the last occurrence of that token plus one space, so
            // "... 12:00 my file.txt" gives "my file.txt".
            String name = line.substring(line.lastIndexOf(split[sizeIndex]) + split[sizeIndex].length() + 1, line.length());
            String date;
            Calendar cal = Calendar.getInstance();
            File f = new File(parent, name);
            // The filesystem timestamp is preferred. File.lastModified returns 0 when it cannot
            // read one, and only then is the date parsed from the listing columns.
            long lastModified = f.lastModified();


            if (lastModified == 0) {
                if (toolType.equals(TOOLBOX)) {
                    try {
                        // Toolbox dates look like "2014-01-01 12:00". Directories carry them at
                        // tokens 3 and 4, other entries at 4 and 5 because the size column comes
                        // first. A parse failure leaves lastModified at 0.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        Date d;
                        if (isDirectory)
                            d = format.parse(split[3] + " " + split[4]);
                        else
                            d = format.parse(split[4] + " " + split[5]);
                        cal = new GregorianCalendar();
                        cal.setTime(d);
                        lastModified = cal.getTime().getTime();
                    } catch (Exception ignored) {
                    }
                } else if (toolType.equals(BUSYBOX) && split.length >= 9) {
                    String[] months = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
                                        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
                    String m, d, time;
                    int month = 1, day = 1, year = 1970, hour = 0, minute = 0;
                    m = split[5];
                    d = split[6];
                    time = split[7];
                    // month takes the zero-based index that Calendar expects, so "Mar" gives 2. A
                    // name with no match keeps the initial value.
                    for (int i = 0; i < 12; i++) {
                        if (m.toLowerCase().startsWith(months[i].toLowerCase())) {
                            month = i;
                            break;
                        }
                    }
                    // "14:05" gives hour 14 and minute 5 in the current year; "2019" sets only the
                    // year and leaves midnight.
                    if (time.contains(":")) {
                        year = cal.get(Calendar.YEAR);
                        String[] times = time.split(":");
                        try {
                            hour = Integer.parseInt(times[0]);
                            minute = Integer.parseInt(times[1]);
                        } catch (NumberFormatException ignored) {
                        } catch (IndexOutOfBoundsException ignored) {
                        }
                    } else {
                        try {
                            year = Integer.parseInt(time);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    try {
                        day = Integer.parseInt(d);
                    } catch (NumberFormatException ignored) {
                    }
                    // set(year, month, day, hour, minute) does not touch seconds or milliseconds,
                    // so those stay as they were when getInstance() read the current time.
                    cal.set(year, month, day, hour, minute);
                    lastModified = cal.getTime().getTime();
                }
            }
            // If every source failed, lastModified is still 0 and the epoch date is what gets
            // formatted.
            date = new SimpleDateFormat(mDateFormat).format(lastModified);
            long size = 0;
            // The size column is token 3 for toolbox and 4 for busybox. Directories keep 0, and a
            // token that is not a number, such as a device node's "1,", also leaves 0.
            if (!isDirectory) {
                if (toolType.equals(TOOLBOX))
                    sizeIndex = 3;
                else
                    sizeIndex = 4;
                String sizeString = split[sizeIndex];
                if (sizeString != null) {
                    try {
                        size = Long.parseLong(sizeString);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            // Human-readable size string for display, built from the raw byte count.
            String sizeStr = Formatter.formatFileSize(mContext, size);
            String extension = FileUtils.getExtension(name);
            FileType.FileTypes type = FileType.getFileType(extension);

            FileInfo file = new FileInfo();

            file.setDate(date);
            file.setFile(f);
            file.setFilename(name);
            file.setFileSize(size);
            file.setGid(gid);
            file.setLastModified(lastModified);
            file.setPath(f.getAbsolutePath());
            file.setPermissions(permissions);
            file.setSizeStr(sizeStr);
            // Two setSymlink overloads are used. This one gets the link target, which is null for
            // other entries, and the later call gets the link flag.
            file.setSymlink(linkDestination);
            file.setUid(uid);
            file.setDirectory(isDirectory);
            file.setSymlink(isLink);
            file.setExtension(extension);
            file.setFileType(type);
            // Marks the entry as coming from a real folder rather than an archive.
            file.fileSource = FileInfo.FileSource.Folder;
            // Called after the other fields are set, so the thumbnail helper receives a filled-in
            // entry.
            file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));

            return file;
        } catch (Exception e) {
            Log.e(TAG, "Failed parsing " + line);
        }
        return null;
    }
    
    /**
     * Runs "du -Hsk" on the path through su. du prints the size in kilobytes as the first token,
     * so "12\t/path" gives 12 × 1024 = 12288 bytes. A failed command or an unparsable token
     * returns 0.
     */
    public static long getFileSizeWithRoot(Context context, String file) {
        final String busybox = RootUtils.getBusyboxUtil(context);
        String cmd = busybox + " du -Hsk " + quoteForShell(file);
        Shell.CommandResult cr = new Shell("su").run(cmd);
        if (cr.success() && cr.stdout != null) {
            String size = cr.stdout.split("\\s+")[0];
            try {
                return Long.parseLong(size) * 1024;
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed parsing " + cr.stdout);
            }
        }
        return 0;
    }
    
    /**
     * Same kilobyte-to-byte calculation as the overload above. This one finds busybox without a
     * Context and runs the command through Root.executeAsRoot.
     */
    public static long getFileSizeWithRoot(String file) {
        String cmd = RootUtils.getBusyboxUtil() + " du -Hsk " + quoteForShell(file);
        Shell.CommandResult cr = Root.executeAsRoot(new String[] { cmd });
        if (cr.success() && cr.stdout != null) {
            String size = cr.stdout.split("\\s+")[0];
            try {
                return Long.parseLong(size) * 1024;
            } catch (NumberFormatException e) {
                Log.e(TAG, "Failed parsing " + cr.stdout);
            }
        }
        return 0;
    }
    
    /**
     * Splits on runs of CR/LF, so blank lines disappear, and parses each line. Lines that return
     * null are dropped, such as a "total 12" header with only two tokens. Directories are kept
     * even when only directories are requested.
     */
    private List<FileInfo> getFilesFromStdout(String parent, String stdout, String toolType) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        final String[] lines = stdout.split("[\r\n]+");
        for (String line : lines) {
            FileInfo file = getFileFromLine(parent, line, toolType);
            if (file != null) {
                if (file.isDirectory() || !mOnlyListDirs) {
                    files.add(file);
                }
            }
        }
        return files;
    }
    
    /**
     * Wraps the path in a LocalFile and builds the entry from it, with no shell parsing.
     */
    public FileInfo getFileInfo(String file) {
        return new FileInfo(new LocalFile(file));
    }
    
    /**
     * Builds the ".." entry whose path is the parent of path. "a/b/" gives "a", and "/" has no
     * parent so it gives "". It never returns null, so the callers' null checks always pass.
     */
    public FileInfo getParent(String path) {
        File f = new File(path);
        String metaParent = f.getParent();
        FileInfo fileInfo = new FileInfo();
        fileInfo.setDirectory(true);
        fileInfo.setFilename("..");
        fileInfo.setFileIcon(mContext.getResources().getDrawable(R.drawable.fb_back));
        fileInfo.setPath(metaParent == null ? "" : metaParent);
        fileInfo.setFileSize(0);
        fileInfo.setExtension("");
        return fileInfo;
    }

    /**
     * Lists the direct children of path inside a RAR archive. path is "" for the root or ends in
     * "/", because child paths are built as path + name. With path "docs/" the offset is 1, so
     * "docs/a.txt" is kept and named by component 1, "a.txt". Encrypted archives and encrypted
     * entries are skipped.
     */
    public List<FileInfo> getRarFiles(String rarfile, String path) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        int offset = getFileDepth(path);
        if (mAddParent) {
            if (getParent(path) != null) {
                files.add(getParent(path));
            }
        }
        Archive archive = null;
        try {
            archive = new Archive(new File(rarfile));
            if (!archive.isEncrypted()) {
                for (FileHeader entry : archive.getFileHeaders()) {
                    if (!entry.isEncrypted()) {
                        // Headers flagged as Unicode carry their name in the wide field.
                        String entryPath = entry.isUnicode() ? entry.getFileNameW() : entry.getFileNameString();
                        FileInfo file;
                        // Names may use backslashes, which are normalised to '/' so that depth
                        // counting and startsWith work.
                        entryPath = entryPath.replaceAll("\\\\", "/");
                        // Only entries whose separator count equals the depth of path are kept,
                        // which keeps exactly one level.
                        if (getFileDepth(entryPath) != offset)
                            continue;
                        String name;
                        try {
                            name = entryPath.split("/")[offset];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            continue;
                        }
                        
                        // The prefix check keeps entries from sibling folders that happen to be at
                        // the same depth.
                        if (entryPath.startsWith(path)) {
                            boolean add = true;
                            // Drops a name already in the list, including the ".." entry; each
                            // check walks the whole list.
                            for (FileInfo inFile : files) {
                                if (inFile.getFilename().equals(name)) {
                                    add = false;
                                    break;
                                }
                            }
                            if (add) {

                                file = new FileInfo();
                                boolean isDirectory = entry.isDirectory();
                                long length = 0;
                                if (!isDirectory)
                                    length = entry.getUnpSize();
                                
                                String date = new SimpleDateFormat(mDateFormat).format(entry.getMTime().getTime());
                                String fileSize = Formatter.formatFileSize(mContext, length);
                                FileType.FileTypes type;
                                // Directories get a trailing "/" so their path can be passed
                                // straight back in as the next level's path.
                                String filePath = path + name + (isDirectory ? "/" : "");
                                type = FileType.getFileType(FileUtils.getExtension(name));
                                if (!isDirectory && mOnlyListDirs)
                                    continue;
                                file.setPath(filePath);
                                file.setFilename(name);
                                file.setFileSize(length);
                                file.setSizeStr(fileSize);
                                file.setDirectory(isDirectory);
                                file.setDate(date);
                                file.setFileType(type);
                                file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
                                file.fileSource = FileInfo.FileSource.Rar;
                                files.add(file);
                            }
                        }
                    }
                }
            }
            else {
                Log.i(TAG, rarfile + "is encrypted");
            }
        }
        catch (RarException e) {
            Log.e(TAG, "Failed reading " + rarfile, e);
        }
        catch (IOException e) {
            Log.e(TAG, "Failed reading " + rarfile, e);
        }
        catch (Exception e) {
            Log.e(TAG, "Failed reading " + rarfile, e);
        }
        finally {
            if (archive != null) {
                try {
                    archive.close();
                } catch (IOException ignored) {
                }
            }
        }
        return files;
    }

    /**
     * Lists one level of a TAR archive by running busybox "tar -tvf". It uses a normal shell when
     * the file is readable and a root shell otherwise. A line such as "-rw-r--r-- root/root 120
     * 2020-01-02 03:04:05 docs/a.txt" gives the size at token 2, date and time at 3 and 4, and the
     * name starting at token 5.
     */
    public List<FileInfo> getTarFiles(String tarfile, String path) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        int offset = getFileDepth(path);
        File file = new File(tarfile);
        if (mAddParent) {
            if (getParent(path) != null) {
                files.add(getParent(path));
            }
        }
        Shell shell;
        Shell.CommandResult cr;

        if (file.canRead())
            shell = new Shell.BourneShell();
        else
            shell = new Shell.RootShell();
        String cmd = mBusybox + " tar -tvf " + quoteForShell(tarfile);
        cr = shell.run(cmd);
        if (cr.stdout != null) {
            final String[] lines = cr.stdout.split("[\r\n]+");
            for (String line : lines) {
                String[] splits = line.split("\\s+");
                if (splits.length >= 6) {

                    // The path runs from the last occurrence of token 5 to the end of the line, so
                    // names with spaces stay whole.
                    int nameIndex = line.lastIndexOf(splits[5]);
                    String p = line.substring(nameIndex);
                    long size = 0;
                    try {
                        size = Long.parseLong(splits[2]);
                    } catch (NumberFormatException ignored) {}
                    
                    String name;
                    try {
                        // There is no depth-equality check here. The component at offset names the
                        // child, so "docs/sub/x" under "docs/" gives "sub", and the name check
                        // below collapses repeats. A path with too few components is skipped.
                        name = p.split("/")[offset];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        continue;
                    }
                    if (p.startsWith(path)) {
                        boolean add = true;
                        for (FileInfo inFile : files) {
                            if (inFile.getFilename().equals(name)) {
                                add = false;
                                break;
                            }
                        }
                        if (add) {
                            FileInfo entry = new FileInfo();
                            
                            // An entry is treated as a directory if its mode starts with 'd' or
                            // its path ends with "/".
                            boolean isDirectory =
                                (line.charAt(0) == 'd' || line.endsWith("/")) ? true : false;
                            String filePath = path + name + (isDirectory ? "/" : "");
                            if (isDirectory)
                                size = 0;
                            
                            String fileSize = Formatter.formatFileSize(mContext, size);
                            // The raw date token is kept for display if the full timestamp cannot
                            // be parsed below.
                            String date = splits[3];
                            
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                Date d = format.parse(splits[3] + " " + splits[4]);
                                date =
                                    new SimpleDateFormat(mDateFormat).format(d.getTime());
                            } catch (ParseException e) {
                                Log.e(TAG,
                                    "Failed parsing date: " + splits[3] + " " + splits[4], e);
                            }
                            FileType.FileTypes type = FileType.getFileType(FileUtils.getExtension(name));
                            String permissions = splits[0].substring(1, splits[0].length());
                            
                            // Files are dropped here when only directories are requested, after
                            // their fields have been computed.
                            if (!isDirectory && mOnlyListDirs)
                                continue;
                            entry.setPermissions(permissions);
                            entry.setPath(filePath);
                            entry.setFilename(name);
                            entry.setFileSize(size);
                            entry.setSizeStr(fileSize);
                            entry.setDirectory(isDirectory);
                            entry.setDate(date);
                            entry.setFileType(type);
                            entry.fileSource = FileInfo.FileSource.Tar;
                            entry.setFileIcon(ThumbnailUtil.getThumbnail(mContext, entry));
                            files.add(entry);
                        }
                    }
                }
            }
        }
        return files;
    }

    /**
     * Lists one level of a ZIP archive. Explicit directory entries one level down are shown by
     * name. Files nested deeper produce a synthetic folder for their first component below path,
     * and each synthetic folder appears once per path. The root ("" path) and prefix branches
     * below follow the same rules, except for how rightPart is taken.
     */
    public List<FileInfo> getZipFiles(String zipfile, String path) {
        List<FileInfo> files = new ArrayList<FileInfo>();
        int offset = getFileDepth(path);
        if (mAddParent) {
            if (getParent(path) != null) {
                files.add(getParent(path));
            }
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(zipfile);
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                boolean isDirectory = entry.isDirectory();
                String entryName = entry.getName();
                String rightPart;
                String name = "";
                int rightPathCount;
                // Root level, for example: "a.txt" has depth 0 and is listed as a file, and
                // "docs/" is an explicit directory with depth 1, listed as "docs".
                if (path.equals("")) {
                    rightPart = entryName;
                    rightPathCount = getFileDepth(rightPart);
                    name = rightPart;
                    if (isDirectory && rightPathCount == 1) {
                        name = name.replace("/", "");
                    }
                    else if (isDirectory || rightPathCount != 0) {
                        // A nested file such as "docs/sub/b.txt" with offset 0 builds parentPath
                        // "docs/" from splits 0..offset. It becomes a synthetic directory "docs"
                        // unless an entry with that path is already listed.
                        if (!isDirectory && rightPathCount >= 1) {
                            String[] splits = entryName.split("/");
                            int splitLength = splits.length;
                            if (splitLength >= offset) {
                                String parentPath = "";
                                for (int i = 0; i < splitLength && i <= offset; i++) {
                                    parentPath += splits[i] + "/";
                                }
                                boolean add = true;
                                for (FileInfo inFile : files) {
                                    if (inFile.getPath().equals(parentPath)) {
                                        add = false;
                                        break;
                                    }
                                }
                                if (add) {
                                    // The synthetic folder keeps this file's ZipEntry and time,
                                    // and gets length 0 because it is now marked as a directory.
                                    isDirectory = true;
                                    name = splits[offset];
                                    entryName = parentPath;
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                    FileInfo file = new FileInfo();
                    long length = 0;
                    if (!isDirectory)
                        length = entry.getSize();
                    
                    String fileSize = Formatter.formatFileSize(mContext, length);
                    long date = entry.getTime();
                    String dateString = new SimpleDateFormat(mDateFormat).format(date);
                    FileType.FileTypes type = FileType.getFileType(FileUtils.getExtension(name));
                    if (isDirectory || !mOnlyListDirs) {
                        file.setPath(entryName);
                        file.setFilename(name);
                        file.setSizeStr(fileSize);
                        file.setFileSize(length);
                        file.setDirectory(isDirectory);
                        file.setDate(dateString);
                        file.setFileType(type);
                        file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
                        file.setZipEntry(entry);
                        file.fileSource = FileInfo.FileSource.Zip;
                        files.add(file);
                    }
                }
                else if (entryName.startsWith(path)) {
                    rightPart = entryName.substring(path.length(), entryName.length());
                    rightPathCount = getFileDepth(rightPart);
                    name = rightPart;
                    if (isDirectory && rightPathCount == 1) {
                        name = name.replace("/", "");
                    }
                    else if (isDirectory || rightPathCount != 0) {
                        if (!isDirectory && rightPathCount >= 1) {
                            String[] splits = entryName.split("/");
                            int splitLength = splits.length;
                            if (splitLength >= offset) {
                                String parentPath = "";
                                for (int i = 0; i < splitLength && i <= offset; i++) {
                                    parentPath += splits[i] + "/";
                                }
                                boolean add = true;
                                for (FileInfo inFile : files) {
                                    if (inFile.getPath().equals(parentPath)) {
                                        add = false;
                                        break;
                                    }
                                }
                                if (add) {
                                    isDirectory = true;
                                    name = splits[offset];
                                    entryName = parentPath;
                                }
                                else {
                                    continue;
                                }
                            }
                            else {
                                continue;
                            }
                        }
                        else {
                            continue;
                        }
                    }
                    FileInfo file = new FileInfo();
                    long length = 0;
                    if (!isDirectory)
                        length = entry.getSize();
                    
                    String fileSize = Formatter.formatFileSize(mContext, length);
                    long date = entry.getTime();
                    String dateString = new SimpleDateFormat(mDateFormat).format(date);
                    FileType.FileTypes type = FileType.getFileType(FileUtils.getExtension(name));
                    if (isDirectory || !mOnlyListDirs) {
                        file.setPath(entryName);
                        file.setFilename(name);
                        file.setSizeStr(fileSize);
                        file.setFileSize(length);
                        file.setDirectory(isDirectory);
                        file.setDate(dateString);
                        file.setFileType(type);
                        file.setFileIcon(ThumbnailUtil.getThumbnail(mContext, file));
                        file.setZipEntry(entry);
                        file.fileSource = FileInfo.FileSource.Zip;
                        files.add(file);
                    }
                }
            }
        }
        catch (IOException e) {
            Log.e(TAG, "Error opening zip file", e);
        }
        finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException ignored) {
                }
            }
        }
        return files;
    }
    
    /**
     * Lists a folder through LocalFile. A null or empty listing returns only the optional ".."
     * entry, and "/" never gets one because it has no parent.
     */
    public List<FileInfo> listFiles(String folder) {
        Log.d(TAG, "listFiles() called with: path = [" + folder + "]");
        List<FileInfo> files = new ArrayList<FileInfo>();
        if (mAddParent) {
            final String metaParent = new File(folder).getParent();
            if (metaParent != null) {
                files.add(getParent(folder));
            }
        }

        LocalFile f = new LocalFile(folder);
        LocalFile[] list = f.listFiles();

        if (list != null && list.length > 0) {
            for (LocalFile file : list) {
                if (!mOnlyListDirs || file.isDirectory())
                    files.add(new FileInfo(file));
            }
        }

        return files;
    }

    /**
     * getFileInfo runs on a new thread, and the result is posted to a Handler created on the
     * calling thread. That Handler needs the caller to have a Looper, such as the main thread, and
     * onFinshed runs there. onStart is not invoked by this method.
     */
    public void loadFileInfo(final File file, final OnFileLoadListener listener) {
        final Handler h = new Handler();
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                final FileInfo mFileInfo = getFileInfo(file.getAbsolutePath());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFinshed(mFileInfo);
                    }
                });
            }

        }.start();
    }
    
    
    /**
     * Takes effect on the next listing call, since each listing method reads it when it runs.
     */
    public void setAddParent(boolean addParent) {
        mAddParent = addParent;
    }
    
    public void setOnlyListDirs(boolean onlyListDirs) {
        mOnlyListDirs = onlyListDirs;
    }
    
    /**
     * Callback for loadFileInfo; onFinshed receives the loaded entry on the thread that called
     * loadFileInfo.
     */
    public interface OnFileLoadListener {
        public void onStart();
        public void onFinshed(FileInfo file);
    }
}
