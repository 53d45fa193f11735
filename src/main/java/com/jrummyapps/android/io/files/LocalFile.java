package com.jrummyapps.android.io.files;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.jrummyapps.android.io.IOHelper;
import com.valdaza.apps.util.file.FileType;
import com.jrummyapps.android.io.common.FileUtils;
import com.jrummyapps.android.io.common.MimeTypes;
import com.jrummyapps.android.io.permissions.AndroidFilesystemConfig;
import com.jrummyapps.android.io.permissions.FilePermission;
import com.jrummyapps.android.io.storage.Storage;
import com.jrummyapps.android.shell.files.FileInfo;
import com.jrummyapps.android.shell.files.FileLister;
import com.jrummyapps.android.shell.superuser.check.SuCheck;
import com.jrummyapps.android.shell.tools.RootTools;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocalFile extends File implements FileProxy<LocalFile> {

    private static final String[] FILENAMES_IN_DATA = {
            "adb", "anr", "app", "app-asec", "app-lib", "app-private", "audio", "backup",
            "bootchart", "bugreports", "connectivity", "dalvik-cache", "data", "drm", "fpc",
            "local", "lost+found", "media", "mediarm", "misc", "nfc", "property", "resource-cache",
            "security", "shared", "system", "time", "tombstones", "user",
    };

    private static final String[] FILENAMES_IN_ROOT = {
            "acct", "bin", "cache", "charger", "config", "d", "data", "default.prop", "dev",
            "etc", "file_contexts", "firmware", "fstab." + Build.DEVICE, "home", "init",
            "init." + Build.DEVICE + ".diag.rc", "init." + Build.DEVICE + ".rc",
            "init." + Build.DEVICE + ".usb.rc", "init.environ.rc", "init.rc", "init.trace.rc",
            "init.usb.configfs.rc", "init.usb.rc", "init.zygote32.rc", "init.zygote64_32.rc", "lib",
            "mnt", "oem", "opt", "persist", "proc", "property_contexts", "res", "root",
            "sbin", "sdcard", "seapp_contexts", "selinux_version", "sepolicy",
            "service_contexts", "storage", "su", "sys", "system", "usr", "uventd."
            + Build.DEVICE + ".rc", "uventd.rc", "var", "vendor", "xbin"
    };

    public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
        @Override public LocalFile createFromParcel(Parcel in) {
            return new LocalFile(in);
        }

        @Override public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };

    private static final long serialVersionUID = 6089917750490381624L;

    public final String path;
    public final String filename;

    private FilePermission permissions;
    private FileInfo fileInfo;
    private FileType fileType;
    private String md5;
    private String sha1;
    private Boolean isDirectory;
    private Boolean isSymlink;
    private String symlink;
    private long lastModified = -1;
    private LocalFile absoluteSymlink;
    private Boolean isFileInternalStorage;
    private Boolean isFileRemovableStorage;
    private Boolean isFileOnExternalStorage;
    private Boolean isFileOnRemovableStorage;
    private Boolean isParentSymbolicLink;
    private long size = -1;
    private FileCount fileCount;
    private String fileSize;
    private String shortFileSize;
    private boolean loadedFileInfo;
    private boolean loadedFilePermissions;

    public LocalFile(@NonNull String path) {
        super(path);
        this.path = getAbsolutePath();
        this.filename = getName();
    }

    public LocalFile(@NonNull FileInfo fileInfo) {
        this(fileInfo.path);
        this.fileInfo = fileInfo;
        size = fileInfo.size;
        lastModified = fileInfo.lastModified;
        isDirectory = fileInfo.isDirectory;
        symlink = fileInfo.symlink;
        isSymlink = fileInfo.isSymlink;
    }

    protected LocalFile(@NonNull Parcel in) {
        this(in.readString());
        fileInfo = in.readParcelable(FileInfo.class.getClassLoader());
        permissions = in.readParcelable(FilePermission.class.getClassLoader());
        symlink = in.readString();
        fileSize = in.readString();
        shortFileSize = in.readString();
        md5 = in.readString();
        sha1 = in.readString();
        byte tmpIsDirectory = in.readByte();
        isDirectory = tmpIsDirectory == 2 ? null : tmpIsDirectory != 0;
        byte tmpIsSymlink = in.readByte();
        isSymlink = tmpIsSymlink == 2 ? null : tmpIsSymlink != 0;
        byte tmpIsFileInternalStorage = in.readByte();
        isFileInternalStorage = tmpIsFileInternalStorage == 2 ? null : tmpIsFileInternalStorage != 0;
        byte tmpIsFileRemovableStorage = in.readByte();
        isFileRemovableStorage = tmpIsFileRemovableStorage == 2 ? null : tmpIsFileRemovableStorage != 0;
        byte tmpIsFileOnExternalStorage = in.readByte();
        isFileOnExternalStorage = tmpIsFileOnExternalStorage == 2 ? null : tmpIsFileOnExternalStorage != 0;
        byte tmpIsFileOnRemovableStorage = in.readByte();
        isFileOnRemovableStorage = tmpIsFileOnRemovableStorage == 2 ? null : tmpIsFileOnRemovableStorage != 0;
        byte tmpIsParentSymbolicLink = in.readByte();
        isParentSymbolicLink = tmpIsParentSymbolicLink == 2 ? null : tmpIsParentSymbolicLink != 0;
        fileCount = in.readParcelable(FileCount.class.getClassLoader());
        size = in.readLong();
        lastModified = in.readLong();
        loadedFileInfo = in.readByte() != 0;
        loadedFilePermissions = in.readByte() != 0;
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeParcelable(fileInfo, flags);
        dest.writeParcelable(permissions, flags);
        dest.writeString(symlink);
        dest.writeString(fileSize);
        dest.writeString(shortFileSize);
        dest.writeString(md5);
        dest.writeString(sha1);
        if (isDirectory == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isDirectory ? 1 : 0));
        }
        if (isSymlink == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isSymlink ? 1 : 0));
        }
        if (isFileInternalStorage == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isFileInternalStorage ? 1 : 0));
        }
        if (isFileRemovableStorage == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isFileRemovableStorage ? 1 : 0));
        }
        if (isFileOnExternalStorage == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isFileOnExternalStorage ? 1 : 0));
        }
        if (isFileOnRemovableStorage == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isFileOnRemovableStorage ? 1 : 0));
        }
        if (isParentSymbolicLink == null) {
            dest.writeByte((byte) 2);
        } else {
            dest.writeByte((byte) (isParentSymbolicLink ? 1 : 0));
        }
        dest.writeParcelable(fileCount, flags);
        dest.writeLong(size);
        dest.writeLong(lastModified);
        dest.writeByte((byte) (loadedFileInfo ? 1 : 0));
        dest.writeByte((byte) (loadedFilePermissions ? 1 : 0));
    }

    public LocalFile(File parent, @NonNull String filename) {
        super(parent, filename);
        this.path = getAbsolutePath();
        this.filename = getName();
    }

    public LocalFile(@NonNull String parent, @NonNull String filename) {
        super(parent, filename);
        this.path = getAbsolutePath();
        this.filename = getName();
    }

    public LocalFile(@NonNull File file) {
        super(file.getAbsolutePath());
        this.path = getAbsolutePath();
        this.filename = getName();
    }

    public LocalFile(@NonNull URI uri) {
        super(uri);
        this.path = getAbsolutePath();
        this.filename = getName();
    }

    @Override public boolean exists() {
        return fileInfo != null || super.exists();
    }

    @NonNull @Override public LocalFile getAbsoluteFile() {
        return new LocalFile(getAbsolutePath());
    }

    @NonNull @Override public LocalFile getCanonicalFile() {
        return new LocalFile(getCanonicalPath());
    }

    @NonNull @Override public String getCanonicalPath() {
        if (symlink == null) {
            try {
                symlink = super.getCanonicalPath();
            } catch (IOException e) {
                symlink = path;
            }
        }
        return symlink;
    }

    @Override public String getExtension() {
        int dot = filename.lastIndexOf(".");
        if (dot > 0) {
            return filename.substring(dot + 1);
        }
        return "";
    }

    /**
     * Gets the number of files inside this directory.
     *
     * @return the count of files inside this directory, or 0 if this is not a directory
     */
    public int getFileCount(int timeoutMilliseconds) {
        if (!isDirectory()) {
            return 0;
        }
        if (!canRead()) {
            fileCount = listAndCount(timeoutMilliseconds);
            return fileCount.getCount(true);
        }
        return getFileCount().getCount(true);
    }

    @Override public FileCount getFileCount() {
        if (fileCount == null) {
            int dirs = 0;
            int files = 0;
            int dirhidden = 0;
            int filehidden = 0;

            if (isDirectory() && canRead()) {
                File[] listFiles = listFiles();
                if (listFiles != null) {
                    for (File f : listFiles) {
                        if (f.isDirectory()) {
                            dirs++;
                            if (f.isHidden()) {
                                dirhidden++;
                            }
                        } else {
                            files++;
                            if (f.isHidden()) {
                                filehidden++;
                            }
                        }
                    }
                }
            }
            fileCount = new FileCount(dirs, files, dirhidden, filehidden);
        }

        return fileCount;
    }

    @Nullable public FileInfo getFileInfo() {
        if (loadedFileInfo) {
            return fileInfo;
        }
        if (fileInfo == null) {
            FilePermission permissions = getFilePermissions();
            if (loadedFileInfo) {
                return fileInfo;
            }
            if (permissions != null) {
                fileInfo = new FileInfo(path, permissions);
            } else {
                fileInfo = FileLister.getFileInfo(path);
            }
        }
        loadedFileInfo = true;
        return fileInfo;
    }

    @Nullable public FilePermission getFilePermissions() {
        if (loadedFilePermissions) {
            return permissions;
        }
        if (permissions == null) {
            if (fileInfo == null) {
                try {
                    permissions = FilePermission.from(path);
                } catch (IOException e) {
                    if (!loadedFileInfo) {
                        fileInfo = FileLister.getFileInfo(path);
                        loadedFileInfo = true;
                        if (fileInfo != null) {
                            permissions = fileInfo.getFilePermissions();
                        }
                    }
                }
            } else {
                permissions = fileInfo.getFilePermissions();
            }
        }
        loadedFilePermissions = true;
        return permissions;
    }

    public String getFileSize() {
        if (fileSize == null) {
            fileSize = FileUtils.formatFileSize(length());
        }
        return fileSize;
    }

    @Override public FileType getFileType() {
        if (fileType == null) {
            fileType = FileType.get(this);
        }
        return fileType;
    }

    @Override public String getFilename() {
        int index = filename.lastIndexOf(".");
        if (index != -1) {
            return filename.substring(0, index);
        }
        return filename;
    }

    public int getGid() {
        FilePermission permissions = getFilePermissions();
        if (permissions != null) {
            return permissions.gid;
        }
        return -1;
    }

    public String getGidName() {
        FilePermission permissions = getFilePermissions();
        if (permissions != null) {
            return AndroidFilesystemConfig.getNameForId(permissions.gid);
        }
        return null;
    }

    public long getInode() {
        FilePermission permissions = getFilePermissions();
        if (permissions != null) {
            return permissions.inode;
        }
        return -1;
    }

    public String getMimeType() {
        return MimeTypes.getMimeType(getExtension(), null);
    }

    @Nullable @Override public LocalFile getParentFile() {
        final String parentPath = getParent();
        if (parentPath == null) {
            return null;
        }
        return new LocalFile(parentPath);
    }

    public String getPermissions() {
        FilePermission permissions = getFilePermissions();
        if (permissions != null) {
            return permissions.permissions;
        }
        if (exists()) {
            return "" + (canRead() ? 'r' : '-')
                    + (canWrite() ? 'w' : '-')
                    + (canExecute() ? 'x' : '-');
        }
        return null;
    }

    public String getShortFileSize() {
        if (shortFileSize == null) {
            shortFileSize = FileUtils.formatShortFileSize(length());
        }
        return shortFileSize;
    }

    public char getType() {
        FilePermission permissions = getFilePermissions();

        if (permissions != null) {
            return permissions.fileType;
        } else if (isDirectory()) {
            return 'd';
        } else if (isSymbolicLink()) {
            return 'l';
        } else {
            FileInfo fileInfo = getFileInfo();
            if (fileInfo != null) {
                return fileInfo.type;
            }
        }
        return '-';
    }

    public int getUid() {
        FilePermission permissions = getFilePermissions();
        if (permissions != null) {
            return permissions.uid;
        }
        return -1;
    }

    public String getUidName() {
        FilePermission permissions = getFilePermissions();
        if (permissions != null) {
            return AndroidFilesystemConfig.getNameForId(permissions.uid);
        }
        return null;
    }

    @Override public boolean isDirectory() {
        if (isDirectory == null) {
            LocalFile parent = getParentFile();
            if (parent == null
                    || parent.path.equals(File.separator)
                    || !parent.canRead()) {
                FilePermission permissions = getFilePermissions();
                if (permissions != null && permissions.fileType == 'd') {
                    isDirectory = true;
                    return true;
                }
            }
            isDirectory = super.isDirectory();
        }
        return isDirectory;
    }

    public boolean isExternalStorage() {
        if (isFileInternalStorage == null) {
            isFileInternalStorage = Storage.isPrimaryStorage(this);
        }

        return isFileInternalStorage;
    }

    public boolean isOnExternalStorage() {
        if (isFileOnExternalStorage == null) {
            isFileOnExternalStorage = Storage.isOnPrimaryStorage(this);
        }

        return isFileOnExternalStorage;
    }

    public boolean isOnRemovableStorage() {
        if (isFileOnRemovableStorage == null) {
            isFileOnRemovableStorage = Storage.isOnRemovableStorage(this);
        }

        return isFileOnRemovableStorage;
    }

    public boolean isParentSymbolicLink() {
        if (isParentSymbolicLink == null) {
            LocalFile parentFile = getParentFile();
            isParentSymbolicLink = parentFile != null && parentFile.isSymbolicLink();
        }
        return isParentSymbolicLink;
    }

    public boolean isRemovableStorage() {
        if (isFileRemovableStorage == null) {
            isFileRemovableStorage = Storage.isRemovableStorage(this);
        }

        return isFileRemovableStorage;
    }

    public boolean isSymbolicLink() {
        if (isSymlink == null) {
            isSymlink = !path.equals(getCanonicalPath());
        }
        return isSymlink;
    }

    @Override public long lastModified() {
        if (lastModified == -1) {
            if (fileInfo == null) {
                lastModified = super.lastModified();
            } else {
                lastModified = fileInfo.lastModified;
            }
        }
        return lastModified;
    }

    @Override public long length() {
        if (size != -1) {
            return size;
        }
        if ((path.startsWith("/proc/") || path.startsWith("/acct/")) && !isDirectory()) {
            try {
                // Don't use length for files in /proc, they will be 0
                size = FileUtils.readFileToString(this).length();
                return size;
            } catch (Exception ignored) {
            }
        }

        if (fileInfo != null) {
            size = fileInfo.size;
            return size;
        }

        if (isDirectory()) {
            size = 0;
        } else {
            size = super.length();
        }
        return size;
    }

    @Override public String[] list() {
        if (!canRead() && isDirectory()) {
            LocalFile[] files = listFiles();
            if (files == null) {
                return null;
            }
            String[] filenames = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                filenames[i] = files[i].filename;
            }
            return filenames;
        } else {
            return super.list();
        }
    }

    @Nullable @Override public LocalFile[] listFiles() {
        if (canRead()) {
            File[] files = super.listFiles();
            if (files == null) {
                return null;
            }
            //noinspection UnnecessaryLocalVariable
            LocalFile[] lfiles = toArray(files);
            return lfiles;
        } else if (SuCheck.get().isExecutable) {
            String rawPath = path.endsWith(File.separator) ? path : path + File.separator;
            List<FileInfo> files = FileLister.get().list(rawPath);

            if (files.isEmpty()) {
                return null;
            }

            LocalFile[] lfiles = new LocalFile[files.size()];
            for (int i = 0; i < lfiles.length; i++) {
                lfiles[i] = new LocalFile(files.get(i));
            }
            return lfiles;
        } else {
            LocalFile[] files = listSystemFiles(this);

            if (files == null) {
                return null;
            }

            return files;
        }
    }

    @Override public LocalFile[] listFiles(FileFilter filter) {
        return toArray(super.listFiles(filter));
    }

    @Override public LocalFile[] listFiles(FilenameFilter filter) {
        return toArray(super.listFiles(filter));
    }

    @Nullable @Override public String md5() {
        if (md5 != null) {
            return md5;
        }
        if (isDirectory()) {
            return null;
        }
        if (canRead()) {
            md5 = FileUtils.md5sum(this);
        } else {
            md5 = RootTools.md5sum(this);
        }
        return md5;
    }

    /**
     * Gets the absolute target of a symbolic link.
     *
     * @return the target of the symbolic link. If the file is not a symbolic link, or the target cannot be determined, the original
     * file is returned.
     */
    public LocalFile readlink() {
        if (absoluteSymlink == null) {
            absoluteSymlink = readlink(this);
        }
        return absoluteSymlink;
    }

    public void restat() {
        fileInfo = null;
        loadedFileInfo = false;
        permissions = null;
        loadedFilePermissions = false;
        md5 = null;
        sha1 = null;
        fileCount = null;
        FilePermission permissions = getFilePermissions();
        if (permissions != null) {
            fileInfo = new FileInfo(path, permissions);
            size = fileInfo.size;
            lastModified = fileInfo.lastModified;
            fileSize = null;
            shortFileSize = null;
        }
    }

    public void setFileInfo(FileInfo lsInfo) {
        fileInfo = lsInfo;
    }

    @Nullable @Override public String sha1() {
        if (sha1 != null) {
            return sha1;
        }
        if (isDirectory()) {
            return null;
        }
        if (canRead()) {
            sha1 = FileUtils.sha1(this);
        } else {
            sha1 = RootTools.sha1(this);
        }
        return sha1;
    }

    @Override public String toString() {
        return path;
    }

    public static long length(LocalFile f) {
        long total = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (File child : files) {
                    if (child.isDirectory()) {
                        total += length((LocalFile) child);
                    } else {
                        total += child.length();
                    }
                }
            }
        } else {
            total += f.length();
        }
        return total;
    }

    private FileCount listAndCount(int timeoutMilliseconds) {
        List<FileInfo> fileInfoList = new FileLister.Builder()
                .setTimeout(timeoutMilliseconds)
                .build()
                .list(path + File.separator);
        int dirs = 0;
        int files = 0;
        int dirhidden = 0;
        int filehidden = 0;

        for (FileInfo info : fileInfoList) {
            if (info.isDirectory) {
                dirs++;
                if (info.filename.startsWith(".")) {
                    dirhidden++;
                }
            } else {
                files++;
                if (info.filename.startsWith(".")) {
                    filehidden++;
                }
            }
        }

        return new FileCount(dirs, files, dirhidden, filehidden);
    }

    /**
     * Guesses the contents of a directory that cannot be read, for the root directory and
     * directories under <code>/data</code>, by checking which well-known names exist.
     *
     * @return the guessed files, or {@code null} if no guess can be made.
     */
    private static LocalFile[] listSystemFiles(LocalFile dir) {
        try {
            String path = dir.readlink().path;
            if (path.equals("/")) {
                List<LocalFile> gfiles = new ArrayList<>();
                for (String filename : FILENAMES_IN_ROOT) {
                    LocalFile gfile = new LocalFile(dir, filename);
                    if (gfile.exists()) {
                        gfiles.add(gfile);
                    }
                }
                return gfiles.toArray(new LocalFile[gfiles.size()]);

            } else if (path.startsWith("/data")) {
                if (path.equals("/data")) {
                    List<LocalFile> gfiles = new ArrayList<>();
                    for (String filename : FILENAMES_IN_DATA) {
                        LocalFile gfile = new LocalFile(dir, filename);
                        if (gfile.exists()) {
                            gfiles.add(gfile);
                        }
                    }
                    return gfiles.toArray(new LocalFile[gfiles.size()]);

                } else if (path.equals("/data/data")) {
                    List<LocalFile> gfiles = new ArrayList<>();
                    List<ApplicationInfo> apps = IOHelper.getContext().getPackageManager()
                            .getInstalledApplications(0);
                    for (ApplicationInfo app : apps) {
                        String filename = app.packageName;
                        LocalFile gfile = new LocalFile(dir, filename);
                        if (gfile.exists()) {
                            gfiles.add(gfile);
                        }
                    }
                    return gfiles.toArray(new LocalFile[gfiles.size()]);

                } else if (path.equals("/data/app")) {
                    List<LocalFile> gfiles = new ArrayList<>();
                    List<ApplicationInfo> apps = IOHelper.getContext().getPackageManager()
                            .getInstalledApplications(0);
                    for (ApplicationInfo app : apps) {
                        String pkg = app.packageName;
                        for (int j : new int[]{1, 2}) {
                            String filename = String.format(Locale.ENGLISH, "%s-%d", pkg, j);
                            LocalFile gfile = new LocalFile(dir, filename);
                            if (gfile.exists()) {
                                gfiles.add(gfile);
                            }
                        }
                    }
                    return gfiles.toArray(new LocalFile[gfiles.size()]);

                } else if (TextUtils.equals(dir.getParent(), "/data/app")) {
                    return new LocalFile[]{new LocalFile(dir, "base.apk")};
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * See {@link #readlink()}.
     *
     * @param file A directory or file.
     * @return the file reached by resolving the canonical path until it no longer changes.
     */
    private static LocalFile readlink(LocalFile file) {
        LocalFile newFile = new LocalFile(file.getCanonicalPath());
        if (TextUtils.equals(file.path, newFile.path)) {
            return newFile;
        } else {
            return readlink(newFile);
        }
    }

    private LocalFile[] toArray(File[] files) {
        if (files == null) {
            return null;
        }
        LocalFile[] localFiles = new LocalFile[files.length];
        for (int i = 0; i < localFiles.length; i++) {
            localFiles[i] = new LocalFile(files[i]);
        }
        return localFiles;
    }

}
