/*
 * Holds the metadata shown for one file-list entry: path, owner names, permissions, size,
 * modification time, type, icon and selection state. The two file-based constructors read
 * everything from a LocalFile up front and format the date and size into strings once. The
 * no-argument constructor leaves all fields empty for callers to fill through the setters. Derived
 * strings are not refreshed by later setters, so setLastModified and setFileSize leave date and
 * sizeStr unchanged.
 */
package com.valdaza.file.manager.filelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.format.Formatter;

import com.valdaza.file.manager.util.FileType;
import com.valdaza.file.manager.util.ThumbnailUtil;
import com.jrummyapps.android.io.IOHelper;
import com.jrummyapps.android.io.files.LocalFile;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;

public class FileInfo {

    /**
     * SimpleDateFormat isn't thread-safe, so the constructors sharing this one instance must not
     * run concurrently. hh gives hours 1–12, so half past noon prints as "12:30:00 PM".
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.getDefault());

    /**
     * This is null after the no-argument constructor until setFile is called. getCanonicalPath
     * always depends on it, and getFilename does when no name has been set.
     */
    private File file;
    private String path;
    private String permissions;
    private String uid;
    private String gid;
    private String filename;
    private String extension;
    private String displayName;
    private String date;
    /**
     * Milliseconds since the epoch, as returned by File.lastModified; date holds its formatted
     * text.
     */
    private long lastModified;
    private long fileSize;
    private String sizeStr;
    private boolean isDirectory;
    private boolean isSymlink;
    private String symlink;
    /**
     * The icon is chosen at construction; thumbnail is a separate slot that no constructor fills.
     */
    private Drawable fileIcon;
    private Drawable thumbnail;
    private FileType.FileTypes fileType;
    private boolean isSelected;
    // from zip
    private ZipEntry zipEntry;
    public String realPath;
    /**
     * Both file-based constructors set this to Folder, and the no-argument constructor leaves it
     * null.
     */
    public FileSource fileSource;

    public enum FileSource {
        Folder, Zip, Rar, Tar
    }

    public FileInfo() {
    }

    public FileInfo(Context context, File file) {
        // LocalFile wraps the plain File to supply permissions, owner and group names, and symlink
        // handling.
        LocalFile f = new LocalFile(file);
        this.file = file;
        this.path = f.path;
        this.permissions = f.getPermissions();
        this.uid = f.getUidName();
        this.gid = f.getGidName();
        this.filename = f.filename;
        this.isSymlink = f.isSymbolicLink();
        this.lastModified = f.lastModified();
        // SimpleDateFormat.format(Object) accepts the boxed long as milliseconds, so no Date
        // object is needed.
        this.date = SDF.format(lastModified);
        this.fileSize = f.length();
        this.sizeStr = Formatter.formatFileSize(context, fileSize);
        this.isDirectory = f.isDirectory();
        if (f.isSymbolicLink())
            this.symlink = f.readlink().getAbsolutePath();
        this.fileSource = FileSource.Folder;
        this.isSelected = false;
        this.extension = f.getExtension();
        this.fileType = FileType.getFileType(extension);
        // This runs last because the thumbnail helper receives this object, and by now every other
        // field, including extension and fileType, has been assigned.
        this.fileIcon = ThumbnailUtil.getThumbnail(context, this);
    }

    public FileInfo(LocalFile file) {
        this.file = file;
        this.path = file.path;
        this.permissions = file.getPermissions();
        this.uid = file.getUidName();
        this.gid = file.getGidName();
        this.filename = file.filename;
        this.isSymlink = file.isSymbolicLink();
        this.lastModified = file.lastModified();
        this.date = SDF.format(lastModified);
        this.fileSize = file.length();
        // This constructor has no Context parameter, so it takes one from IOHelper for size
        // formatting and for the icon.
        this.sizeStr = Formatter.formatFileSize(IOHelper.getContext(), fileSize);
        this.isDirectory = file.isDirectory();
        if (file.isSymbolicLink())
            this.symlink = file.readlink().getAbsolutePath();
        this.fileSource = FileSource.Folder;
        this.isSelected = false;
        this.extension = file.getExtension();
        this.fileType = FileType.getFileType(extension);
        this.fileIcon = ThumbnailUtil.getThumbnail(IOHelper.getContext(), this);
    }

    public String getCanonicalPath() {
        // Resolves links and relative segments through the filesystem. On IOException it falls
        // back to the stored path, which may not be canonical.
        try {
            return getFile().getCanonicalPath();
        } catch (IOException e) {
            return this.path;
        }
    }

    public String getDate() {
        return date;
    }

    public String getDisplayName() {
        // The display name defaults to the file name on first read and is then cached, so a later
        // setFilename does not change it unless setDisplayName is also called.
        if (displayName == null)
            displayName = getFilename();
        return displayName;
    }

    public String getExtension() {
        return extension;
    }

    public File getFile() {
        return file;
    }

    public Drawable getFileIcon() {
        return fileIcon;
    }

    public long getFileSize() {
        return fileSize;
    }

    public FileType.FileTypes getFileType() {
        return fileType;
    }

    public String getFilename() {
        // Falls back to the File's last path segment only when no name was stored, and caches the
        // result.
        if (filename == null)
            filename = getFile().getName();
        return filename;
    }

    public String getGid() {
        return gid;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getPath() {
        return path;
    }

    public String getPermissions() {
        return permissions;
    }

    public String getSizeStr() {
        return sizeStr;
    }

    public String getSymlink() {
        return symlink;
    }

    public Drawable getThumbnail() {
        return thumbnail;
    }

    public String getUid() {
        return uid;
    }

    public ZipEntry getZipEntry() {
        return zipEntry;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    /**
     * Anything that is not a directory, including special files, counts as a file, so isFile and
     * isDirectory always disagree.
     */
    public boolean isFile() {
        return !isDirectory;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isSymlink() {
        return isSymlink;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFileIcon(Drawable fileIcon) {
        this.fileIcon = fileIcon;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setFileType(FileType.FileTypes fileType) {
        this.fileType = fileType;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public void setSizeStr(String sizeStr) {
        this.sizeStr = sizeStr;
    }

    /**
     * There are two overloads: the String form sets the link target, and the boolean form sets the
     * isSymlink flag.
     */
    public void setSymlink(String symlink) {
        this.symlink = symlink;
    }

    public void setSymlink(boolean isSymlink) {
        this.isSymlink = isSymlink;
    }

    public void setThumbnail(Drawable thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setZipEntry(ZipEntry zipEntry) {
        this.zipEntry = zipEntry;
    }

}
